/*
 * A SurveyException subtype with only a message constructor, which callers can catch apart from
 * others.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * Thrown when survey data does not fit what the caller expects.
 */
public class SurveyDataException extends SurveyException
{
	public SurveyDataException(String message)
	{
		super(message);
	}
}
