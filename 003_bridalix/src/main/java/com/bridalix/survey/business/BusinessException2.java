package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/**
 * An exception for business objects.
 */
public class BusinessException2 extends SurveyException
{
	/**
	 * Only passes the message on to SurveyException.
	 */
	public BusinessException2(String message)
	{
		super(message);
	}
}
