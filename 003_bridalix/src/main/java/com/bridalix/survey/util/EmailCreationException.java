/*
 * A checked exception with only a message, so callers must catch or declare it.
 */
package com.bridalix.survey.util;

/**
 * Thrown when an Email cannot be created (the 003 name of 001's MessageCreationException).
 */
public class EmailCreationException extends Exception
{
	public EmailCreationException(String message)
	{
		super(message);
	}
}
