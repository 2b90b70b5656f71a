package com.bridalix.survey.plugin.api;

/**
 * Used internally to protect security where needed
 */
public class SurveySecurityException extends Exception
{
	/**
	 * Keeps the business-layer cause so that callers can tell a denial apart from a system error.
	 */
	public SurveySecurityException(Throwable th)
	{
		super(th);
	}

	public SurveySecurityException()
	{
		super();
	}

	public SurveySecurityException(String message)
	{
		super(message);
	}

}
