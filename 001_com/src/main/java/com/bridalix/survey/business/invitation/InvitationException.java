package com.bridalix.survey.business.invitation;

import exceptions.BaseException;

/**
 * Passes a description, an optional cause text and optional message parameters straight to
 * BaseException.
 */
public class InvitationException extends BaseException {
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
