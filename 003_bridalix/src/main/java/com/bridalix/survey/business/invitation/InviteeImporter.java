/*
 * parseHeader reads the file once, fills headings and rowCount, and returns at once on later
 * calls. getRowCount needs that first pass, and startImport always runs it first. runImport reads
 * the file again from the start, skips the heading row when there is one, and turns each line into
 * an Invitee by column position. It then tells the listener, sends an InviteeImportEvent and
 * deletes the file. headings is set in the first pass and read in the second, so the two passes
 * must see the same file.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InviteeImportEvent;
import com.bridalix.survey.util.DelimitedByteReader;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Imports the invitees of a delimited text file (in the form InvitationUtil.validateImport accepts)
 * into an invitation or an invitee list, through an InviteeHandler. If the first field of the first
 * line is an email address, the file has no heading row: column 1 is the email, column 2 the name
 * and further columns are attributes named by their column number. Otherwise the first line holds
 * the headings: "email" and "name" (in any case) are the email and the name, every other heading
 * names an attribute. An empty line ends the file. The file is deleted after the import.
 */
public class InviteeImporter {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.invitation.InviteeImporter");

	private final long referenceId;
	private final File file;
	private final char delimiter;
	private final long objectId;
	private final InviteeHandler handler;
	private final boolean skipDuplicates;
	/**
	 * The encoding is fixed at construction and used both to read lines and to turn each line into
	 * bytes for splitting.
	 */
	private final String encoding = SystemGlobals.getCharacterEncoding();
	private ReferenceListener listener;
	private long surveyId;
	private ArrayList headings;
	/** Data rows up to the first empty line; -1 until the heading row was read. */
	private long rowCount = -1;

	/**
	 * @param referenceId the number the import is known by (its listener gets it back)
	 * @param delimiter only its first character is used; null means a comma
	 * @param objectId the invitation or invitee list the invitees go to
	 * @param skipDuplicates whether invitees whose email address is already there are skipped
	 */
	public InviteeImporter(long referenceId, File file, String delimiter, long objectId, InviteeHandler handler,
			boolean skipDuplicates) {
		this.referenceId = referenceId;
		this.file = file;
		// A delimiter of "\t;" gives a tab, and null or "" gives ','.
		this.delimiter = delimiter == null || delimiter.length() == 0 ? ',' : delimiter.charAt(0);
		this.objectId = objectId;
		this.handler = handler;
		this.skipDuplicates = skipDuplicates;
	}

	/** Told when the import starts and when it ends (also after a failure). */
	public void addListener(ReferenceListener listener) {
		this.listener = listener;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	/** Reads the heading row, if there is one, and counts the data rows. */
	public synchronized void parseHeader() throws IOException {
		// rowCount ≥ 0 marks the header as read, so repeated calls, including the one in
		// startImport, cost nothing.
		if (rowCount >= 0)
			return;
		BufferedReader in = open();
		try {
			String line = firstLine(in);
			long rows = 0;
			if (line != null) {
				String[] fields = split(line);
				if (!Utilities.isValidEmail(fields[0])) {
					headings = new ArrayList();
					for (int i = 0; i < fields.length; i++)
						headings.add(fields[i].toLowerCase());
				}
				else
					rows = 1;
				// Counting stops at the first empty line or the end of the file, matching where
				// runImport stops.
				for (line = in.readLine(); !Utilities.isNullOrEmpty(line); line = in.readLine())
					rows++;
			}
			rowCount = rows;
		} finally {
			in.close();
		}
	}

	/** The number of data rows; parseHeader must have run. */
	public long getRowCount() throws IllegalAccessException {
		// IllegalAccessException is thrown here as a signal that parseHeader has not run yet.
		if (rowCount < 0)
			throw new IllegalAccessException("InviteeImporter.getRowCount(): the file " + file + " has not been read yet");
		return rowCount;
	}

	/**
	 * Imports the file, on a thread of its own when runAsync is set.
	 */
	public void startImport(boolean runAsync) throws IOException {
		parseHeader();
		if (runAsync) {
			// In asynchronous mode an exception is only logged; in synchronous mode it reaches the
			// caller, after the finally block of runImport has run.
			Thread thread = new Thread("InviteeImporter " + referenceId) {
				public void run() {
					// no import is started while the server shuts down
					if (SystemGlobals.isAllThreadsStopped())
						return;
					try {
						runImport();
					} catch (Exception e) {
						log.error("InviteeImporter: import into " + objectId + " failed: " + Utilities.getStackTraceAsString(e));
					}
				}
			};
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		else
			runImport();
	}

	private void runImport() throws IOException {
		if (listener != null)
			listener.referenceStarted(referenceId, objectId, file.getAbsolutePath());
		sendEvent(InviteeImportEvent.STATUS_STARTED);
		// The status starts as error and becomes completed only after the last line is saved, so
		// the event sent in finally reports a failure when a line throws.
		int status = InviteeImportEvent.STATUS_ERROR;
		BufferedReader in = open();
		try {
			String line = firstLine(in);
			// The heading row is only skipped when headings were found; otherwise the first line
			// is already a data row.
			if (headings != null && line != null)
				line = in.readLine();
			for (; !Utilities.isNullOrEmpty(line); line = in.readLine())
				handler.saveInvitee(objectId, toInvitee(split(line.trim())), !skipDuplicates);
			status = InviteeImportEvent.STATUS_COMPLETED;
		} finally {
			in.close();
			// The listener is told "completed" after a failure too, and the file is deleted either
			// way, so a failed import cannot be retried from the same file.
			if (listener != null)
				listener.referenceCompleted(referenceId, objectId, file.getAbsolutePath());
			sendEvent(status);
			file.delete();
		}
	}

	private Invitee toInvitee(String[] fields) {
		Invitee invitee = new Invitee();
		for (int i = 0; i < fields.length; i++) {
			// Without headings the third column becomes attribute "3"; with two headings a third
			// field also gets "3", by its one-based column number.
			String heading = headings == null ? (i == 0 ? "email" : i == 1 ? "name" : "" + (i + 1))
					: i < headings.size() ? (String) headings.get(i) : "" + (i + 1);
			// Only the email is trimmed; names and attribute values keep their spaces.
			if (heading.equals("email"))
				invitee.setInviteeEmail(fields[i].trim());
			else if (heading.equals("name"))
				invitee.setInviteeName(fields[i]);
			else
				invitee.setAttribute(heading, fields[i]);
		}
		// generateIdKey runs after every field is set.
		invitee.generateIdKey();
		return invitee;
	}

	private BufferedReader open() throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
	}

	/** The first line without a byte order mark; null for an empty file. */
	private String firstLine(BufferedReader in) throws IOException {
		String line = in.readLine();
		// A line holding only spaces counts as empty, so parseHeader counts zero rows and
		// runImport saves nothing.
		if (Utilities.isNullOrEmpty(line) || line.trim().length() == 0)
			return null;
		// A byte order mark at the start of the file would otherwise become part of the first
		// heading or email and break the email test and the heading match.
		if (Utilities.isByteOrderMark(line.charAt(0)))
			line = line.substring(1);
		return line;
	}

	private String[] split(String line) throws IOException {
		// The line is encoded back to bytes because DelimitedByteReader works on bytes; fields are
		// decoded with the same encoding.
		byte[] data = line.getBytes(encoding);
		DelimitedByteReader reader = new DelimitedByteReader(data, data.length, delimiter);
		String[] fields = new String[reader.getColumnCount()];
		for (int i = 0; i < fields.length; i++) {
			String field = reader.nextField(encoding);
			// A null field from the reader becomes "", so toInvitee never sees null.
			fields[i] = field == null ? "" : field;
		}
		return fields;
	}

	private void sendEvent(int status) {
		InviteeImportEvent event = new InviteeImportEvent(objectId, referenceId, null);
		event.setStatus(status);
		EventBusManager.instance().send(event, 3, 5, objectId);
	}
}
