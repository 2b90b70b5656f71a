package com.bridalix.survey.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * An email to send: one text body of the given content type (text/html or text/plain), from a
 * named sender, to a list of recipients. EmailManager sends it to each recipient in turn; a message
 * that fails is saved with its failed id, unless save is off (a saved message being sent again).
 */
public class Email extends MimeMessage {
	private final String charset;

	private final ArrayList<EmailRecipient> recipients = new ArrayList<EmailRecipient>();

	private long failedId;

	private boolean save = true;

	private String emailType;

	public Email(Session session, String charset) {
		super(session);
		this.charset = MimeUtility.mimeCharset(charset);
	}

	public Email(String fromName, String fromAddress, EmailRecipient[] recipients, String subject, String body,
			String contentType, Session session, String charset) throws EmailCreationException {
		this(session, charset);
		for (int i = 0; recipients != null && i < recipients.length; i++) {
			if (recipients[i] != null)
				addRecipient(recipients[i]);
		}
		createMessage(fromName, fromAddress, subject, body, contentType);
	}

	/**
	 * Sets the sender, the subject and the body; the body is a string of the content type.
	 */
	public void createMessage(String fromName, String fromAddress, String subject, String body, String contentType)
			throws EmailCreationException {
		try {
			setFrom(new InternetAddress(fromAddress, fromName, charset));
			setSubject(subject, charset);
			setContent(body, contentType + "; charset=" + charset);
			emailType = contentType;
		} catch (UnsupportedEncodingException e) {
			throw new EmailCreationException("Email.createMessage(): sender " + fromName + " <" + fromAddress + ">: " + e.toString());
		} catch (MessagingException e) {
			throw new EmailCreationException("Email.createMessage(): " + e.toString());
		}
	}

	public void addRecipient(EmailRecipient recipient) {
		recipients.add(recipient);
	}

	public void addRecipient(String address, String name) throws EmailCreationException {
		try {
			addRecipient(new EmailRecipient(address, name, charset));
		} catch (AddressException e) {
			throw new EmailCreationException("Email.addRecipient(): address " + address + ": " + e.toString());
		} catch (UnsupportedEncodingException e) {
			throw new EmailCreationException("Email.addRecipient(): name " + name + ": " + e.toString());
		}
	}

	/** Makes the given address the only recipient. */
	public void setRecipient(String address, String name) throws EmailCreationException {
		recipients.clear();
		addRecipient(address, name);
	}

	public EmailRecipient[] getRecipientList() {
		return recipients.toArray(new EmailRecipient[recipients.size()]);
	}

	public long getFailedId() { return failedId; }

	public void setFailedId(long failedId) { this.failedId = failedId; }

	public boolean getSave() { return save; }

	public void setSave(boolean save) { this.save = save; }

	/** The content type of the body, e.g. text/html. */
	public String getEmailType() { return emailType; }

	public void setEmailType(String emailType) { this.emailType = emailType; }

	/**
	 * Attaches the file at filePath under the name fileName; the text body becomes the first part
	 * of a multipart message.
	 */
	public void attachFile(String fileName, String filePath) throws IOException, MessagingException {
		MimeMultipart multiPart;
		if (getContent() instanceof MimeMultipart) {
			multiPart = (MimeMultipart) getContent();
		} else {
			multiPart = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(getContent(), getContentType());
			multiPart.addBodyPart(text);
		}
		MimeBodyPart fileBody = new MimeBodyPart();
		fileBody.setDataHandler(new DataHandler(new FileDataSource(filePath)));
		fileBody.setFileName(fileName);
		multiPart.addBodyPart(fileBody);
		setContent(multiPart);
	}

	/** Subject, sender and recipient count, for log lines. */
	public String toLogString() {
		String subject, from;
		try {
			subject = getSubject();
			from = getFrom() == null ? null : getFrom()[0].toString();
		} catch (MessagingException e) {
			subject = from = e.toString();
		}
		return "'" + subject + "' from " + from + " to " + recipients.size() + " recipient(s), failed id " + failedId;
	}
}
