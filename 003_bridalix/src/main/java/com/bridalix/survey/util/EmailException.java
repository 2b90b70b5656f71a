/*
 * Checked exception; the recipients array is attached after construction through setRecipients and
 * stays null if that is never called.
 */
package com.bridalix.survey.util;

/**
 * Sending an email failed; it carries the recipients of the failed message.
 */
public class EmailException extends Exception {
	private EmailRecipient[] recipients;

	public EmailException(String message) {
		super(message);
	}

	public void setRecipients(EmailRecipient[] recipients) {
		this.recipients = recipients;
	}

	/** The status the recipients of the failed message get: failed (RecipientAddress.STATUS_FAILED). */
	public int getStatus() {
		return RecipientAddress.STATUS_FAILED;
	}
}
