package com.bridalix.survey.business;

import errors.SurveyError;

/**
 * This carries only a message.
 */
public class ValidationException2 extends SurveyError 
{
       
	public ValidationException2(String msg) 
	{
		super(msg);
	}	
}
