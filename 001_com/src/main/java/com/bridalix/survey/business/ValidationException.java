/*
 * A SurveyException that carries a validation error message unchanged.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public class ValidationException extends SurveyException {

	public ValidationException(String error) {
		super(error);
	}
}
