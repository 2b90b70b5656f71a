/*
 * Raised by branch matches and evaluate when the mode index is unknown.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public class InvalidBranchException extends SurveyException {

	public InvalidBranchException(String message) {
		super(message);
	}

}
