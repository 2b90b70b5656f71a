package com.bridalix.survey.view.admin.exception;

import app.exception.SurveyException;

/**
 * Its code, not its message, is what the error page translates and shows.
 */
public class ViewException extends SurveyException {

	public ViewException(String theMessage, String theCode) {
		super(theMessage, theCode);
	}
}
