package com.bridalix.survey.business;

import errors.SurveyError;

/**
 * This carries only a message.
 */
public class StateException extends SurveyError 
{
     
	public StateException(String msg)
	{
		super(msg);
	}
}
