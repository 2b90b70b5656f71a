/*
 * Exception raised when SPSS output cannot be produced, carrying only a message.
 */
package com.bridalix.survey.business.report.spss;

/**
 * Thrown when SPSS data cannot be written, for example for a variable of an unsupported type.
 */
public class SpssException extends Exception {

	public SpssException(String message) {
		super(message);
	}
}
