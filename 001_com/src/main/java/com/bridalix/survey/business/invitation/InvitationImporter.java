package com.bridalix.survey.business.invitation;

import strings.StringTable;
import errors.SurveyException;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InviteeImportEvent;
import com.bridalix.survey.util.ByteArrayTokenizer;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Creates invitees from a delimited file and hands each of them to a visitor.
 * A header line, if present, names the columns; without one the first column is
 * the name, the second the email and the rest are numbered attributes.
 * The input file is deleted after the import.
 */
public class InvitationImporter {

	public static final long defaultLimit = 500;

	private static final Logger log = Logger.getLogger(StringTable.getString(1698));

	/**
	 * Passed to reader.mark before the first line is read; the mark holds only while no more than
	 * this many characters have been read since.
	 */
	private static final int READ_AHEAD_LIMIT = 1000000;
	// The header name for the column that contains the email address
	public static final String EMAIL_ATTRIBUTE = "email";
	// The header name for the column that contains the name
	public static final String NAME_ATTRIBUTE = "name";

	private InvitationListener progressListener;
	private BufferedReader reader;
	/**
	 * Starts at 1, and readHeader adds one for each line it reads before the first empty line. A
	 * three-line file gives 4.
	 */
	private long recordCount = 1;
	/**
	 * Set from countDelimiters on the header candidate line; doImport reads exactly this many
	 * values per row.
	 */
	private long columnCount = 0;
	// Which column position the email address comes in
	private int emailColumn = 1;
	private boolean hasHeader = false;
	private char delimiter = ',';
	private ArrayList headerNames = null;
	private long invitationId;
	private String encoding;
	private File file;
	private String filePath;
	private InvitationVisitor visitor;
	private long importIdentifier;
	private boolean headerRead;

	/**
	 * The default value for delimiter.
	 */
	public static final char DEFAULT_DELIMITER = ',';

	/**
	 * Only the first character of delimiter is used, and null means a comma. The reader opened
	 * here is the one doImport reads and closes. A missing file is reported, then rethrown.
	 */
	public InvitationImporter(long importIdentifier, File uploadedFile, String delimiter, long invitationId, InvitationVisitor visitor)
		throws IOException
	{
		this.file = uploadedFile;
		this.filePath = file.getAbsolutePath();
		this.visitor = visitor;
		this.importIdentifier = importIdentifier;
		if (delimiter == null) {
			this.delimiter = DEFAULT_DELIMITER;
		} else {
			this.delimiter = delimiter.charAt(0);
		}
		this.invitationId = invitationId;
		this.encoding = SystemGlobals.getCharacterEncoding();
		try {
			this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
		} catch (FileNotFoundException fnf) {
			Utilities.logError(null, fnf, StringTable.getString(285120));
			throw fnf;
		}
	}

	/**
	 * Reads the header. This needs to be done before import.
	 * @throws IOException - problem reading the file
	 */
	public synchronized void readHeader() throws IOException {
		if (headerRead) {
			return;
		}
		// A second reader scans the file so the main reader stays at the start for doImport.
		BufferedReader headerOnlyReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
		String line = headerOnlyReader.readLine();
		boolean headerFound = false;
		try {
			// Scanning stops at the first null or empty line. Lines after the first are trimmed,
			// so whitespace-only lines also stop it.
			while (!Utilities.isNullOrEmpty(line)) {
				recordCount++;

				if (!headerFound) {
					char firstCharacter = line.charAt(0);
					if (Utilities.isByteOrderMark(firstCharacter)) {
						// Discard the byte order mark
						log.debug(StringTable.getString(279717) + firstCharacter + StringTable.getString(279775) + Character.getType(firstCharacter) + StringTable.getString(279800));
						line = line.substring(1);
					}
					byte[] bytes = line.getBytes(encoding);
					ByteArrayTokenizer tok = new ByteArrayTokenizer(bytes, bytes.length, delimiter);
					columnCount = tok.countDelimiters();
					String colName = tok.nextString(encoding);
					boolean foundEmail = false;
					// Only the first line can be the header: it is one when its first value is not
					// blank.
					if (!Utilities.isNullOrEmpty(colName)) {
						hasHeader = true;
						headerNames = new ArrayList();
						do {
							// An empty name anywhere in the header closes the main reader and
							// leaves headerRead false, so importInvitees then throws at its null
							// check.
							if (colName == null || colName.equals("")) {
								closeReader();
								log.warn(StringTable.getString(284964) + filePath);
								return;
							}
							headerNames.add(colName);
							// emailColumn counts from 1 up to the matching column. For example,
							// the match in the third position gives 3.
							if (colName.toLowerCase().equals(StringTable.getString(284746))) {
								foundEmail = true;
							} else if (!foundEmail) {
								emailColumn++;
							}
							if (tok.hasMore()) {
								colName = tok.nextString(encoding);
							} else {
								break;
							}
						} while (true);
						// A header without the matching column is rejected the same way as an
						// empty name.
						if (!foundEmail) {
							closeReader();
							log.warn(StringTable.getString(285050) + filePath);
							return;
						}
					}
					headerFound = true;
				}
				line = headerOnlyReader.readLine();
				if (line != null) {
					line = line.trim();
				}
			}
			// Set only when the whole scan finished without rejecting the header.
			headerRead = true;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			headerOnlyReader.close();
		}
	}

	public void setProgressListener(InvitationListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Imports invitees. When done, the input file will be deleted.
	 * @param background - true if the import should be done in a background thread, which means that this method
	 * returns before importing
	 * @throws IOException - problem reading the file
	 * @throws SurveyException
	 */
	public void importInvitees(boolean background) throws IOException, SurveyException {
		// The reader is null after closeReader, which a rejected header or any finished import has
		// run, so an importer can be used only once.
		if (reader == null) {
			throw new NullPointerException(StringTable.getString(284949));
		}
		if (!headerRead) {
			readHeader();
			if (reader == null) {
				throw new NullPointerException(StringTable.getString(284949));
			}
		}
		// In the background case, the thread reports errors itself and this method throws nothing
		// from the import.
		if (background) {
			InviteeImportThread importThread = new InviteeImportThread();
			importThread.start();
		} else {
			doImport();
		}
	}

	/**
	 * Returns the line count gathered while reading the header.
	 * @throws IllegalAccessException - the header has not been read yet
	 */
	public long getRecordCount() throws IllegalAccessException {
		if (!headerRead) {
			throw new IllegalAccessException(StringTable.getString(284886));
		}
		return recordCount;
	}

	/**
	 * The finally block always closes the reader, posts status 3 and deletes the file. Status 2 is
	 * posted before a failure is rethrown.
	 */
	private void doImport() throws IOException, SurveyException {
		if (progressListener != null) {
			progressListener.onInviteeRemoved(importIdentifier, invitationId, filePath);
			postEvent(1);
		}
		try {

			reader.mark(READ_AHEAD_LIMIT);
			String line = reader.readLine();
			// An empty first line imports nothing, but the finally block still runs.
			if (Utilities.isNullOrEmpty(line)) {
				log.info(StringTable.getString(284610));
				return;
			}
			char firstCharacter = line.charAt(0);
			if (Utilities.isByteOrderMark(firstCharacter)) {
				// Discard the byte order mark
				log.debug(StringTable.getString(284679) + firstCharacter + StringTable.getString(279775) + Character.getType(firstCharacter) + StringTable.getString(279800));
				line = line.substring(1);
			}
			// With a header the first line is skipped. Without one it is the first data row, with
			// the BOM removed but untrimmed.
			if (hasHeader) {
				line = reader.readLine();
			}
			// Rows after the first empty line are not imported, which matches readHeader's count.
			while (!Utilities.isNullOrEmpty(line)) {
				byte[] bytes = line.getBytes(encoding);
				ByteArrayTokenizer tok = new ByteArrayTokenizer(bytes, bytes.length, delimiter);

				Invitee invitee = new Invitee();
				invitee.setInvitationId(invitationId);
				invitee.generateIdKey();

				// The header line fixes the column count for every row, so any extra values in a
				// row are not read.
				for (int i = 1; i <= columnCount; i++) {
					String colValue = tok.nextString(encoding);
					if (hasHeader) {
						String colName = (String)headerNames.get(i - 1);
						if (colName.toLowerCase().equals(StringTable.getString(284746))) {
							invitee.setInviteeEmail(colValue);
						} else if (colName.toLowerCase().equals(StringTable.getString(284752))) {
							invitee.setInviteeName(colValue);
						} else {
							invitee.setAttribute(colName, colValue);
						}
					} else {
						if (i == 1) {
							invitee.setInviteeEmail(colValue);
						} else if (i == 2) {
							invitee.setInviteeName(colValue);
						} else {
							// Columns from the third on get numbered attributes. Column 3 gets
							// suffix 1, column 4 suffix 2.
							invitee.setAttribute(StringTable.getString(284757) + (i - 2), colValue);
						}
					}
				}
				visitor.visitInvitee(invitationId, invitee);
				line = reader.readLine();
				if (line != null) {
					line = line.trim();
				}
			}
		} catch (IOException ioe) {
			log.warn(StringTable.getString(284767) + ioe.toString());
			postEvent(2);
			throw ioe;
		} catch (SurveyException se) {
			se.appendDetail(StringTable.getString(284839) + invitationId);
			postEvent(2);
			throw se;
		} finally {
			closeReader();
			if (progressListener != null) {
				progressListener.onInviteeAdded(importIdentifier, invitationId, filePath);
			}
			postEvent(3);
			// Registers deletion at JVM exit in case the immediate delete below fails.
			file.deleteOnExit();
			file.delete();
		}
	}

	private void closeReader() throws IOException {
			reader.close();
			reader = null;
	}

	/**
	 * Status 1 is posted at the start (only with a listener), 2 on failure, and 3 always at the
	 * end.
	 */
	private void postEvent(int status) {
		InviteeImportEvent evt = new InviteeImportEvent(invitationId, importIdentifier, null);
		evt.setStatus(status);
		EventBusManager.instance().send(evt, 3, 5, invitationId);
	}

	/**
	 * A daemon thread at the lowest priority, so it never keeps the JVM running.
	 */
	private class InviteeImportThread extends Thread {

		private InviteeImportThread() {
			setName(StringTable.getString(285205));
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		public void run() {
			if (SystemGlobals.isAllThreadsStopped()) {
				return;
			}
			// Errors are reported here, not rethrown; doImport's finally has already closed the
			// reader and deleted the file.
			try {
				doImport();
			} catch (IOException ioe) {
				Utilities.logError(null, ioe, StringTable.getString(285136) + invitationId + StringTable.getString(811) + ioe.toString());
			} catch (SurveyException se) {
				Utilities.logError(null, se, StringTable.getString(285136) + invitationId + StringTable.getString(811) + se.toString());
			}

		}

	}

}
