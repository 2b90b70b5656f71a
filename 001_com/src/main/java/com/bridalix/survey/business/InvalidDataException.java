package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * Thrown when given data is not valid.
 */
public class InvalidDataException extends SurveyException
{
	public InvalidDataException(String message)
	{
		super(message);
	}
}
