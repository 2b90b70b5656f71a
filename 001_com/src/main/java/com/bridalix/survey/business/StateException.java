/*
 * Survey exception that carries only a message, handed to its base class.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public class StateException extends SurveyException 
{
     
	public StateException(String msg)
	{
		super(msg);
	}
}
