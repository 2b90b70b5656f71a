/*
 * A checked exception that can carry an array of MailRecipient objects. getIndex always returns
 * MailRecipient.STATUS_FAILED, whatever the message or recipients.
 */
package com.bridalix.survey.util;

/**
 * The delivery failure SurveyMailer throws (in 003's EmailManager this is EmailException): it
 * carries the recipients of the message that failed, and every one of them gets the failed status.
 */
public class MatrixItem extends Exception {
	private MailRecipient[] columns;

	public MatrixItem(String message) {
		super(message);
	}

	public void setColumns(MailRecipient[] columns) {
		this.columns = columns;
	}

	public int getIndex() {
		return MailRecipient.STATUS_FAILED;
	}
}
