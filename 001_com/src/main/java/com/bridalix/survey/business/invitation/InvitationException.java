package com.bridalix.survey.business.invitation;

import app.exception.SurveyException;

/**
 * Passes a description, an optional cause text and optional message parameters straight to
 * SurveyException.
 */
public class InvitationException extends SurveyException {
	public InvitationException(String description) {
		super(description);
	}

	public InvitationException(String description, String cause) {
		super(description, cause);
	}

	public InvitationException(String description, String cause, String[] parameters) {
		super(description, cause, parameters);
	}

}
