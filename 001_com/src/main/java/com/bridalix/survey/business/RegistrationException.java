/*
 * A SurveyException subtype with a message-only constructor, which callers can catch on its own.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * Thrown when an object cannot be registered.
 */
public class RegistrationException extends SurveyException
{
	public RegistrationException(String message)
	{
		super(message);
	}
}
