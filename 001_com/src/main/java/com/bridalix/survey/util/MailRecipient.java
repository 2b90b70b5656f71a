/*
 * Extends a JavaMail internet address with per-recipient delivery state that the sending code sets
 * and reads: a status from the STATUS_ constants, a tracking id and a numeric message id. The
 * three-argument constructor parses the address, then sets the display name in the given charset.
 */
package com.bridalix.survey.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Internet address that also carries a delivery status, a tracking id and a message id.
 */
public class MailRecipient extends InternetAddress
	{
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_SENT = 1;
	public static final int STATUS_RETRY = 2;
	public static final int STATUS_FAILED = 3;

	/**
	 * Starts at 0, equal to STATUS_PENDING, until setStatus is called.
	 */
	private int status;

	private String trackingId;
	private long messageId;

	public MailRecipient()
		{
		}

	public MailRecipient(String addr) throws AddressException
		{
		super(addr);
		}

	public MailRecipient(String addr, String name, String charset) throws AddressException, UnsupportedEncodingException
		{
		super(addr);
		setPersonal(name, charset);
		}

	public void setStatus(int newStatus)
		{ status = newStatus; }
	
	public int getStatus()
		{ return status; }
	
	public void setTrackingId(String trackingId)
		{ this.trackingId = trackingId; }

	public void setMessageId(long messageId)
		{ this.messageId = messageId; }

	public String getTrackingId()
		{ return trackingId; }

	public long getMessageId()
		{ return messageId; }
	}
