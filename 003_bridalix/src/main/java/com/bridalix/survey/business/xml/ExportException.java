/*
 * Exception raised when survey data cannot be exported to XML, carrying only a message.
 */
package com.bridalix.survey.business.xml;

/**
 * Thrown when a survey, its reports or its respondents cannot be written to the XML export.
 */
public class ExportException extends Exception {

	public ExportException(String message) {
		super(message);
	}
}
