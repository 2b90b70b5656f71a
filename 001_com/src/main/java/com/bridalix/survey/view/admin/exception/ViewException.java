package com.bridalix.survey.view.admin.exception;

import com.bridalix.survey.exception.SurveyException;

/**
 * Its code, not its message, is what the error page translates and shows. Unchecked like its
 * parent: the admin actions throw it from methods that declare nothing.
 */
public class ViewException extends SurveyException {

	public ViewException(String theMessage, String theCode) {
		super(theMessage, theCode);
	}
}
