/*
 * A SurveyException subtype with a message-only constructor for report failures.
 */
package com.bridalix.survey.business.report;

import app.exception.SurveyException;

/**
 * A failure while building, loading or writing a report.
 */
public class ReportException extends SurveyException
{
	public ReportException(String message)
	{
		super(message);
	}
}
