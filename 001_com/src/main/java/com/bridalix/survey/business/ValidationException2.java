/*
 * Survey exception that carries only a message, handed to its base class.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public class ValidationException2 extends SurveyException 
{
       
	public ValidationException2(String msg) 
	{
		super(msg);
	}	
}
