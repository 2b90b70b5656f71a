/*
 * A SurveyException subtype, so callers can catch lock conflicts apart from other survey failures.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * Thrown when an object is locked by another user or session.
 */
public class BusinessLockException extends SurveyException
{
	public BusinessLockException()
	{
		// The no-argument form passes a null message.
		super(null);
	}

	public BusinessLockException(String message)
	{
		super(message);
	}
}
