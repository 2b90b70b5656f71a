package com.bridalix.survey.business;

/**
 * A survey exception carrying just an error message.
 */
public class ValidationException extends SurveyErrors.SurveyException {

	public ValidationException(String error) {
		super(error);
	}
}
