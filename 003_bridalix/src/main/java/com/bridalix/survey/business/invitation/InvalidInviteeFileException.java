/*
 * Checked exception that carries a message saying why an invitee file cannot be read.
 */
package com.bridalix.survey.business.invitation;

/**
 * An invitee file to import is not in a format that can be read.
 */
public class InvalidInviteeFileException extends Exception {
	public InvalidInviteeFileException(String message) {
		super(message);
	}
}
