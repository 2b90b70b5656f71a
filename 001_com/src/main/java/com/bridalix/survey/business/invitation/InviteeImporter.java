package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InviteeImportEvent;
import com.bridalix.survey.util.ByteTokenizer;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import strings.StringTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This class will import and parse the selected csv file.
 */
public class InviteeImporter {
    public static final long BATCH_SIZE = 500;
    protected static Logger log = Logger.getLogger(StringTable.get(219830)); //$NON-NLS-1$ 
    private static final int READ_AHEAD_LIMIT = 1000000;
    public static final String EMAIL_HEADER = "email";
    public static final String NAME_HEADER = "name";
    private ImportListener listener;
    private BufferedReader input;
    /**
     * Starts at 1, and parseHeader adds one per non-empty line. A header plus three rows gives 5.
     */
    private long rowCount = 1;
    /**
     * Taken from the first line examined; every data row is then read for exactly this many
     * fields.
     */
    private long fieldCount = 0;
    /**
     * 1-based position of the key column, counting the columns before it. Headers a,b,key give 3.
     */
    private int columnIndex = 1;
    private boolean hasHeader = false;
    /**
     * A char, so only the first character of the given delimiter is used.
     */
    private char separator = DEFAULT_SEPARATOR;
    private ArrayList headerNames = null;
    private long invitationId;
    private String encoding;
    private File file;
    private String filePath;
    private InviteeHandler handler;
    private long importIdentifier;
    private boolean headerParsed;
    private boolean skipDuplicates;
    private long surveyId;
    public static final char DEFAULT_SEPARATOR = ',';

    /**
     * Creates a new InviteeImporter object.
     *
     * @param importedByUserId the id of the importing user
     * @param file             the csv file to import
     * @param delimiter        the field separator in the csv file
     * @param invitationListId the id of the invitation list to import into
     * @param handler          used to add the invitees to the data store
     * @throws IOException if the file cannot be opened
     */
    public InviteeImporter(long importedByUserId, File file, String delimiter, long invitationListId, InviteeHandler handler)
            throws IOException {
        this(importedByUserId, file, delimiter, invitationListId, handler, true);
    }

    /**
     * Creates a new InviteeImporter object.
     *
     * @param importedByUserId the id of the importing user
     * @param file             the csv file to import
     * @param delimiter        the field separator in the csv file
     * @param invitationListId the id of the invitation list to import into
     * @param handler          used to add the invitees to the data store
     * @param skipDuplicates   whether invitees that already exist are skipped
     * @throws IOException if the file cannot be opened
     */
    public InviteeImporter(long importedByUserId, File file, String delimiter, long invitationListId, InviteeHandler handler,
                           boolean skipDuplicates)
            throws IOException {
        this.file = file;
        this.filePath = file.getAbsolutePath();
        this.handler = handler;
        this.importIdentifier = importedByUserId;
        this.skipDuplicates = skipDuplicates;
        if (delimiter == null) {
            // default to a comma delimiter
            this.separator = ',';
        } else {
            // An empty delimiter string throws StringIndexOutOfBoundsException here.
            this.separator = delimiter.charAt(0);
        }
        this.invitationId = invitationListId;
        encoding = SystemGlobals.getCharacterEncoding();
        try {
            // The file must exist and be readable when the importer is constructed.
            input = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), encoding));
        } catch (FileNotFoundException e) {
            Utilities.logError(null, e, StringTable.get(220943)); //$NON-NLS-1$ 
            throw e;
        }
    }

    /**
     * Parses the first row of the csv file, and determines if it is a header.
     *
     * @throws IOException if the file cannot be read
     */
    public synchronized void parseHeader() throws IOException {
        // After an empty header field or a header with no key column, the main input is closed and
        // headerParsed stays false. The import cannot run after that.
        if (headerParsed) {
            return;
        }
        // open a separate input stream so the main input is left untouched
        BufferedReader headerInput = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
        String line = headerInput.readLine();

        boolean headerDone = false;

        try {
            // Counting stops at the first empty line, so rows after a blank line are not included
            // in rowCount.
            while (!Utilities.isNullOrEmpty(line)) {
                rowCount++;

                if (!headerDone) {
                    char ch = line.charAt(0);
                    if (Utilities.isByteOrderMark(ch)) {
                        log.debug(StringTable.get(220729) + ch + StringTable.get(220089)
                                + Character.getType(ch) + StringTable.get(220114));
                        // remove the BOF 
                        line = line.substring(1);
                    }
                    byte[] data = line.getBytes(encoding);
                    ByteTokenizer reader = new ByteTokenizer(data, data.length, separator);
                    fieldCount = reader.countTokens();

                    String field = reader.readString(encoding);
                    boolean last = false;

                    // treat the row as a header depending on its first field
                    if (!Utilities.isBlank(field)) {
                        hasHeader = true;
                        headerNames = new ArrayList();
                        boolean keyColumnFound = false;

                        do {
                            if (field == null || field.equals("")) {
                                // empty header field
                                closeInput();
                                log.warn(StringTable.get(220787) + filePath);
                                return;
                            }
                            headerNames.add(field);

                            // Header names are compared in lowercase, so the key column matches in
                            // any case.
                            if (field.toLowerCase().equals(StringTable.get(220136))) {
                                keyColumnFound = true;
                            } else {
                                if (!keyColumnFound) {
                                    columnIndex++;
                                }
                            }
                            if (reader.hasMore()) {
                                field = reader.readString(encoding);
                            } else {
                                last = true;
                            }
                        } while (!last);

                        if (!keyColumnFound) {
                            closeInput();
                            log.warn(StringTable.get(220873) + filePath);
                            return;
                        }
                    }
                    headerDone = true;
                }
                line = headerInput.readLine();
                if (line != null) {
                    // Only lines after the first are trimmed, so a line of spaces also ends the
                    // loop.
                    line = line.trim();
                }
            }
            headerParsed = true;
        } catch (IOException e) {
            throw e;
        } finally {
            headerInput.close();
        }
    }

    /**
     * Associates an import listener with this handler.
     *
     * @param listener the listener to notify
     */
    public void setDebugListener(ImportListener listener) {
        this.listener = listener;
    }

    /**
     * @param runAsync whether to import as low priority thread
     * @throws IOException if the file cannot be read
     */
    public void startImport(boolean runAsync) throws IOException, SurveyException {
        // input is null after closeInput, so each importer can run only once.
        if (input == null) {
            throw new NullPointerException(StringTable.get(220714));
        }
        if (!headerParsed) {
            parseHeader();
            if (input == null) {
                throw new NullPointerException(StringTable.get(220714));
            }
        }
        if (runAsync) {
            new InviteeImportThread().start();
        } else {
            runImport();
        }
    }

    public long getRowCount() throws IllegalAccessException {
        if (!headerParsed) {
            throw new IllegalAccessException(StringTable.get(220651));
        }
        return rowCount;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    /**
     * Always closes the input, notifies the listener, sends the final event and deletes the file,
     * even when reading fails.
     */
    private void runImport() throws IOException, SurveyException {
        if (listener != null) {
            listener.started(importIdentifier, invitationId, filePath);
            logEvent(1);
        }
        try {
            String line = null;
            String dataLine = null;

            input.mark(READ_AHEAD_LIMIT);
            dataLine = input.readLine();

            // An empty first line ends the import without an error; the finally block still
            // deletes the file.
            if (Utilities.isNullOrEmpty(dataLine)) {
                log.info(StringTable.get(219953));
                return;
            }
            // Stripping only matters without a header, because with a header this line is replaced
            // by the next one.
            char ch = dataLine.charAt(0);
            if (Utilities.isByteOrderMark(ch)) {
                log.debug(StringTable.get(220022) + ch
                        + StringTable.get(220089) + Character.getType(ch) + StringTable.get(220114));
                // remove the BOF 
                dataLine = dataLine.substring(1);
            }
            if (hasHeader) {
                dataLine = input.readLine();
            }

            while (dataLine != null) {
                line = dataLine;
                byte[] data = line.getBytes(encoding); // re-decode the line with the configured encoding
                String stringLine = new String(data, encoding);

                // Lines that are empty after removing the pattern are skipped without counting as
                // invitees.
                if (stringLine != null &&
                        !Utilities.isNullOrEmpty(stringLine.replaceAll(StringTable.get(220127), ""))) {
                    ByteTokenizer reader = new ByteTokenizer(data, data.length, separator);
                    Invitee invitee = new Invitee();
                    invitee.setInvitationId(invitationId);
                    invitee.generateToken();

                    // i defines the index of the column, starting with 1
                    for (int i = 1; i <= fieldCount; i++) {
                        String fieldValue = reader.readString(encoding);
                        if (hasHeader) {
                            // Fields map to header names by position, and names are compared in
                            // lowercase as in parseHeader.
                            String fieldName = (String) headerNames.get(i - 1);
                            if (fieldName.toLowerCase().equals(StringTable.get(220136))) {
                                invitee.setName(fieldValue.replaceAll(StringTable.get(220127), ""));
                            } else if (fieldName.toLowerCase().equals(StringTable.get(220142))) {
                                invitee.setEmail(fieldValue);
                            } else {
                                invitee.putAttribute(fieldName, fieldValue);
                            }
                        } else {
                            // Without a header, column 1 is the name, column 2 the email, and the
                            // rest are attributes numbered from 1. Column 5 gets suffix 3.
                            if (i == 1) {
                                invitee.setName(fieldValue.replaceAll(StringTable.get(220127), ""));
                            } else if (i == 2) {
                                invitee.setEmail(fieldValue);
                            } else {
                                invitee.putAttribute(StringTable.get(220147) + (i - 2), fieldValue);
                            }
                        }
                    }
                    /*
                     * Last parameter denotes wheather or not to insert all records regardless of duplicate
                     * check.
                     */
                    handler.handle(invitationId, invitee, !skipDuplicates);
                }
                dataLine = input.readLine();
            }
        } catch (IOException e) {
            log.warn(StringTable.get(220157) + e.toString());
            logEvent(2);
            throw e;
        } catch (SurveyException oi) {
            oi.addContext(StringTable.get(220229) + invitationId);
            logEvent(2);
            throw oi;
        } finally {
            closeInput();
            if (listener != null) {
                listener.finished(importIdentifier, invitationId, filePath);
            }
            logEvent(3);
            // Also registered for deletion at JVM exit in case the immediate delete does not
            // succeed.
            file.deleteOnExit();
            file.delete();
        }
    }

    /**
     * Leaves input null, which startImport checks before running.
     */
    private void closeInput() throws IOException { // close open file(s)
        input.close();
        input = null;
    }

    private void logEvent(int status) {
        if (log.isDebugEnabled()) {
            log.debug(StringTable.get(219888) + surveyId + StringTable.get(219929) + invitationId); //$NON-NLS-1$
        }
        InviteeImportEvent event = new InviteeImportEvent(invitationId, importIdentifier, null);
        event.setStatus(status);
        event.setSurveyId(surveyId);
        EventBusManager.instance().send(event, 3, 5, invitationId);
    }


    /**
     * Daemon thread at minimum priority; an import still running at JVM exit can stop partway.
     */
    private class InviteeImportThread extends Thread {
        private InviteeImportThread() {
            this.setName(StringTable.get(221028));
            this.setDaemon(true);
            this.setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {
            // don't start the import if the server is already shutting down
            if (SystemGlobals.isAllThreadsStopped()) {
                return;
            }
            try {
                runImport();
            } catch (IOException e) {
                Utilities.logError(null, e, StringTable.get(220959) + invitationId + StringTable.get(2018) + e.toString());
            } catch (SurveyException oi) {
                Utilities.logError(null, oi, StringTable.get(220959) + invitationId + StringTable.get(2018) + oi.toString());
            }
        }
    }
}
