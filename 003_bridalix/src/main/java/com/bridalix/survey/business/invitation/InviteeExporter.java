/*
 * Export runs in a fixed order: listeners hear that the export started, writeFile writes the
 * heading row and one line per invitee id from the reader, and if that worked and mailing was
 * asked for, sendFile zips and mails the file. Each listener then hears once, either complete or
 * failed. Problems are collected in messages, which export returns. startExport runs the same
 * steps on a daemon thread and discards those messages, so asynchronous callers learn the outcome
 * only through listeners.
 */
package com.bridalix.survey.business.invitation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.ValidationMessage;

/**
 * Writes the invitees that a reader gives for one object (an invitation, a panel sample, an
 * invitee list) to a delimited file: name, the invitee's survey link if asked for, email, then the
 * attributes, one invitee a line. If the options ask for it the file is mailed as a zip. Listeners
 * are told when the export starts, completes or fails (referenceId is the caller's key, such as a
 * timestamp).
 */
public class InviteeExporter {
	private static final Logger log = Logger.getLogger("com.bridalix.survey.business.invitation.InviteeExporter");

	/** After this many invitees that cannot be written the export stops and the file is deleted. */
	private static final int MAX_ERRORS = 10;

	private final long referenceId;

	private final File file;

	private final long objectId;

	private final InviteeRepository reader;

	private final InviteeExportOptions options;

	/**
	 * Listeners must be added before export starts; the list is read without locking at the start
	 * and at the end of export.
	 */
	private final ArrayList<ReferenceEventListener> listeners = new ArrayList<ReferenceEventListener>();

	/**
	 * One list for the whole instance, so every call of export adds to it and returns it.
	 */
	private final ItemList messages = new ItemList();

	public InviteeExporter(long referenceId, File file, long objectId, InviteeRepository reader, InviteeExportOptions options) {
		this.referenceId = referenceId;
		this.file = file;
		this.objectId = objectId;
		this.reader = reader;
		this.options = options;
	}

	public void addListener(ReferenceEventListener listener) {
		listeners.add(listener);
	}

	/** Exports on a background thread. */
	public void startExport() {
		Thread thread = new Thread("InviteeExporter") {
			public void run() {
				export();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Exports on the calling thread and returns the messages about invitees that could not be
	 * written (or about the whole export failing).
	 */
	public ItemList export() {
		String path = file.getAbsolutePath();
		String readerName = reader.getClass().getName();
		for (ReferenceEventListener l : listeners)
			l.inviteeExportStarted(referenceId, objectId, path, readerName);
		// done stays false unless writeFile returns true and mailing, when asked for, throws
		// nothing.
		boolean done = false;
		try {
			done = writeFile();
			if (done && options.getSendEmail())
				sendFile();
		} catch (Exception e) {
			log.warn("InviteeExporter.export(): export of " + objectId + " failed: " + Utilities.getStackTraceAsString(e));
			messages.add(new ValidationMessage(ValidationMessage.TYPE_ERROR, "inviteeExport.failed"));
			done = false;
		}
		for (ReferenceEventListener l : listeners) {
			if (done)
				l.inviteeExportComplete(referenceId, objectId, path, readerName);
			else
				l.inviteeExportFailed(referenceId, objectId, path, readerName);
		}
		return messages;
	}

	/** False when too many invitees failed; the file is then deleted. */
	private boolean writeFile() throws Exception {
		String delimiter = options.getDelimiter();
		StringList attributes = reader.getAttributeNames(objectId);
		long[] ids = reader.getInviteeIds(objectId);
		int errors = 0;
		// The file is written in the system character encoding; an existing file at this path is
		// overwritten.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), SystemGlobals.getCharacterEncoding());
		try {
			// With a link column and attributes "city" and "zip" the heading row is
			// name,link,email,city,zip.
			StringBuffer line = new StringBuffer("name");
			if (options.getIncludeInviteeLink())
				line.append(delimiter).append("link");
			line.append(delimiter).append("email");
			for (int k = 0; k < attributes.size(); k++)
				line.append(delimiter).append(attributes.get(k));
			out.write(line.append("\n").toString());
			// errors < MAX_ERRORS is checked before each invitee, so after ten failures the
			// remaining ids are never read.
			for (int i = 0; i < ids.length && errors < MAX_ERRORS; i++) {
				try {
					Invitee invitee = reader.getInvitee(objectId, ids[i]);
					// Values are written as they are with only nulls replaced by "", so a value
					// containing the delimiter or a line break shifts the columns of that line.
					line = new StringBuffer(field(invitee.getInviteeName()));
					if (options.getIncludeInviteeLink())
						line.append(delimiter).append(field(InvitationUtil.replaceKeys(options.getSurveyUrl(), invitee)));
					line.append(delimiter).append(field(invitee.getInviteeEmail()));
					for (int k = 0; k < attributes.size(); k++)
						line.append(delimiter).append(field(invitee.getAttribute(attributes.get(k))));
					out.write(line.append("\n").toString());
				} catch (Exception e) {
					log.warn("InviteeExporter.writeFile(): invitee " + ids[i] + " of " + objectId + ": " + Utilities.getStackTraceAsString(e));
					// The message carries the failing invitee id as its parameter, so the caller
					// can show which invitees are missing from the file.
					messages.add(new ValidationMessage(ValidationMessage.TYPE_ERROR, "inviteeExport.inviteeFailed", new String[] { "" + ids[i] }));
					errors++;
				}
			}
		} finally {
			// The writer is closed before the file can be deleted, including when an invitee
			// throws something this loop does not catch.
			out.close();
		}
		// errors can only reach MAX_ERRORS here when the loop was cut short.
		if (errors >= MAX_ERRORS) {
			file.delete();
			return false;
		}
		return true;
	}

	private static String field(String value) {
		return value == null ? "" : value;
	}

	/** Mails the file, zipped, to the options' address; without an address nothing is sent. */
	private void sendFile() throws Exception {
		String to = options.getEmail();
		if (Utilities.isNullOrEmpty(to)) {
			log.warn("InviteeExporter.sendFile(): no address to send the export of " + objectId + " to");
			return;
		}
		// The zip is placed next to the export file, named after it with ".zip" appended, and
		// holds a single entry with the file's own name.
		File zip = new File(file.getAbsolutePath() + ".zip");
		FileManager.zipFile(zip.getAbsolutePath(), file.getAbsolutePath(), file.getName());
		try {
			String charset = SystemGlobals.getCharacterEncoding();
			EmailManager manager = new EmailManager(charset);
			// The sender address is derived from the recipient address by Utilities.
			String from = Utilities.getSenderAddress(to);
			Email email = manager.createEmail(Utilities.getSenderName(from), from, options.getEmailSubject(),
					options.getEmailMessage(), "text/plain");
			email.addRecipient(to, "");
			MimeBodyPart text = new MimeBodyPart();
			// The message is passed to createEmail and also used as the first body part; a null
			// message becomes an empty text part.
			text.setText(options.getEmailMessage() == null ? "" : options.getEmailMessage(), charset);
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new FileDataSource(zip)));
			attachment.setFileName(zip.getName());
			MimeMultipart content = new MimeMultipart();
			content.addBodyPart(text);
			content.addBodyPart(attachment);
			email.setContent(content);
			// A failed send cannot be stored for a later try: only text emails are stored.
			email.setSave(false);
			manager.sendEmail(email);
		} finally {
			// Runs whether or not the send worked; only the zip is removed and the unzipped export
			// file stays.
			zip.delete();
		}
	}
}
