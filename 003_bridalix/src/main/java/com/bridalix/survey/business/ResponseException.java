/*
 * Carries only a message, which it passes up to SurveyException; no cause is kept.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/**
 * A response could not be made or read (for example a question number outside the survey).
 */
public class ResponseException extends SurveyException {
	public ResponseException(String message) {
		super(message);
	}
}
