/*
 * Renames RecipientAddress calls: storage id goes through getId and setId, description through
 * getLabel and setLabel, send status through getStatus.
 */
package com.bridalix.survey.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;

/**
 * A recipient of an email as this version's callers name it: RecipientAddress, whose id is the
 * row id of a stored failed recipient and whose label is its description.
 */
public class EmailRecipient extends RecipientAddress {
	public EmailRecipient(String address) throws AddressException {
		super(address);
	}

	/**
	 * Adds the personal name and its charset; both declared exceptions come from the superclass
	 * constructor.
	 */
	public EmailRecipient(String address, String personal, String charset) throws AddressException, UnsupportedEncodingException {
		super(address, personal, charset);
	}

	public long getStorageId() { return getId(); }

	public void setStorageId(long storageId) { setId(storageId); }

	public String getDescription() { return getLabel(); }

	public void setDescription(String description) { setLabel(description); }

	public int getSendStatus() { return getStatus(); }
}
