/*
 * A SurveyException subtype, so callers can catch access refusals apart from other survey
 * failures.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * Thrown when a user may not see or change a resource.
 */
public class AccessDeniedException extends SurveyException
{
	public AccessDeniedException()
	{
		// The no-argument form passes a null message.
		super(null);
	}

	public AccessDeniedException(String message)
	{
		super(message);
	}
}
