/*
 * There is only a message constructor, so every throw must describe the failure in its text.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

/**
 * A failure described by its message alone (parsing, reading, uploads).
 */
public class DetailedException extends SurveyException
{
	public DetailedException(String message)
	{
		super(message);
	}
}
