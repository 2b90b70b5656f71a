package com.bridalix.survey.business.invitation;

import app.errors.DataAccessException;
import strings.StringDecoder;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.InviteeImportEvent;
import com.bridalix.survey.util.CsvLineParser;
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
 * Imports an invitee file and passes each imported line to a record consumer.
 * The import runs either in the calling thread or in a separate thread.
 */
public class InviteeImporter {

    public final static long MAX_BATCH_SIZE = 500;

    private final static Logger LOG = Logger.getLogger(StringDecoder.decode(2845));

    /**
     * Number of characters the file reader may read past its mark before the mark is dropped.
     */
    private static final int MARK_READ_LIMIT = 1000000;

    public static final String EMAIL_FIELD = "email", /* Field names for specific fields. */
            NAME_FIELD = "name";

    /**
     * Default separator character.
     */
    public static final char DEFAULT_SEPARATOR = ',';

    private ImportListener listener;
    private BufferedReader fileReader;
    private File file;
    private RecordConsumer consumer;
    private long importId;
    private long groupId;
    private String filePath;
    /**
     * lineCount starts at 1 and load() adds one per non-empty line, so a three-line file reports
     * 4. Without a header row, columnCount ends as the field count of the last scanned line.
     */
    private long lineCount = 1, columnCount = 0;
    private int columnIndex = 1; // 1-based position of the key column in the header row
    private boolean hasHeader = false, loaded; // loaded stays false until load() has scanned the file
    private char separator = DEFAULT_SEPARATOR;
    private ArrayList headerNames = null; // Column names in the CSV file

    /**
     * Character encoding of the import file.
     */
    private String encoding;

    /**
     * Creates a new InviteeImporter. Opens the import file and
     * initializes the separator character.
     *
     * @param importId the ID of the import file
     * @param file the file to be imported
     * @param separatorText the CSV field separator
     * @param groupId the ID of the group owning the imported invitees
     * @param consumer receives the imported invitees
     *
     * @throws IOException
     */
    public InviteeImporter(long importId, File file, String separatorText, long groupId, RecordConsumer consumer)
            throws IOException {
        this.file = file;
        this.filePath = file.getAbsolutePath();
        this.consumer = consumer;
        this.importId = importId;

        // Only the first character of separatorText is used. Null falls back to a comma, and an
        // empty string throws StringIndexOutOfBoundsException.
        if (separatorText == null) {
            this.separator = DEFAULT_SEPARATOR;
        } else {
            this.separator = separatorText.charAt(0);
        }

        this.groupId = groupId;
        this.encoding = SystemGlobals.getCharacterEncoding();

        // This reader is kept for importLines(). load() opens its own reader, so scanning does not
        // move this one. A missing file is logged and the exception is rethrown.
        try {
            this.fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), encoding));
        } catch (FileNotFoundException e) {
            Utilities.logError(null, e, StringDecoder.decode(291477));
            throw e;
        }
    }

    //------------------------------------------------------------------------------
    // IMPORT FILE LOAD
    //------------------------------------------------------------------------------
    /**
     * Scans the import file, counting its lines and reading the header row
     * if the file has one.
     *
     * @throws IOException
     */
    public synchronized void load() throws IOException {
        // Repeated calls after a successful scan do nothing. After an invalid header, loaded stays
        // false.
        if (loaded) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), this.encoding));
        String line = reader.readLine();
        int headerRow = 0;
        try {
            // The scan stops at the first empty line, so lines after a blank line are neither
            // counted nor imported.
            while (!Utilities.isNullOrEmpty(line)) {
                lineCount++;
                // until a header row has been recognised, each line is checked for one
                if (headerRow == 0) {
                    char checkAscii = line.charAt(0);
                    // drop a leading invisible character such as a byte order mark
                    if (Utilities.isIgnorableChar(checkAscii)) {
                        LOG.debug(new StringBuffer().append(StringDecoder.decode(111601)).append(checkAscii)
                                .append(StringDecoder.decode(111659)).append(Character.getType(checkAscii))
                                .append(StringDecoder.decode(111684)).toString());
                        line = line.substring(1);
                    }
                    // columnCount is recomputed for each line until a header is found. From then
                    // on it equals headerNames.size(), which importLines() relies on when indexing
                    // headerNames.
                    byte[] buf = line.getBytes(encoding);
                    CsvLineParser clp = new CsvLineParser(buf, buf.length, separator);
                    columnCount = clp.getFieldCount();
                    String fieldName = clp.nextField(encoding);
                    boolean lastField = false;
                    // A first field that isDataField rejects marks this line as the header.
                    if (!Utilities.isDataField(fieldName)) {
                        hasHeader = true;
                        headerNames = new ArrayList();
                        int keyColumnFound = 0;
                        do {
                            if (fieldName == null
                                    || fieldName.equals("")) {
                                // an empty column name makes the header invalid
                                closeReader();
                                // Returning here leaves loaded false and fileReader null, so a
                                // later start2() throws NullPointerException. The finally block
                                // still closes the scan reader.
                                LOG.warn(StringDecoder.decode(291321) + filePath);
                                return;
                            }
                            headerNames.add(fieldName);
                            // Only the first matching column counts. columnIndex counts up to the
                            // key column, so a key column in third place leaves it at 3.
                            if (fieldName.toLowerCase().equals(StringDecoder.decode(291103))) {
                                keyColumnFound = 1;
                            } else if (keyColumnFound == 0) {
                                columnIndex++;
                            }
                            if (clp.hasMoreFields()) {
                                fieldName = clp.nextField(encoding);
                            } else {
                                lastField = true;
                            }
                        } while (!lastField);
                        if (keyColumnFound == 0) {
                            // a header without the key column is not valid
                            closeReader();
                            LOG.warn(StringDecoder.decode(291407) + filePath);
                            return;
                        }
                        // header line was seen so set the flag.
                        headerRow = 1;
                    }
                }
                // Lines after the first are trimmed; the first line is not.
                line = reader.readLine();
                if (line != null) {
                    line = line.trim();
                }
            }
            loaded = true;
        } catch (IOException e) {
            throw e;
        } finally {
            // This also runs on the early returns for an invalid header.
            reader.close();
        }
    }

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }

    /**
     * Starts importing the invitee file, loading it first if needed. When
     * requested, the import runs in a new daemon thread created with
     * MIN_PRIORITY.
     *
     * @param separateThread true if import must be threaded.
     *
     * @throws IOException
     * @throws DataAccessException
     */
    public void start2(boolean separateThread) throws IOException, DataAccessException {
        if (fileReader == null) {
            throw new NullPointerException(StringDecoder.decode(291306));
        }
        if (!loaded) {
            load();
        }
        if (fileReader == null) {
            throw new NullPointerException(StringDecoder.decode(291306));
        }
        // In a separate thread, exceptions from importLines() are only logged and never reach the
        // caller.
        if (separateThread) {
            (new InviteeImportThread()).start();
        } else {
            importLines();
        }
    }

    /**
     * Returns the line counter set by load().
     * @return
     * @throws java.lang.IllegalAccessException if the file has not been loaded
     */
    public long getLineCount() throws IllegalAccessException {
        // The returned count is one more than the number of lines scanned.
        if (!loaded) {
            throw new IllegalAccessException(StringDecoder.decode(291243));
        }
        return lineCount;
    }

    private void importLines() throws IOException, DataAccessException {
        // Without a listener no started event is sent, but the finally block always sends the
        // ended event.
        if (listener != null) {
            listener.importStarted(importId, this.groupId, this.filePath);
            sendEvent(1); // started
        }
        try {
            this.fileReader.mark(MARK_READ_LIMIT);
            String line = this.fileReader.readLine();

            // Check for empty file
            if (Utilities.isNullOrEmpty(line)) {
                // An empty first line still runs the finally block: the reader is closed, the end
                // is reported and the file is deleted.
                LOG.info(StringDecoder.decode(290967));
                return;
            }
            // drop a leading invisible character such as a byte order mark
            char checkAscii = line.charAt(0);
            if (Utilities.isIgnorableChar(checkAscii)) {
                LOG.debug(new StringBuffer().append(StringDecoder.decode(291036))
                        .append(checkAscii)
                        .append(StringDecoder.decode(111659)).append(Character.getType(checkAscii))
                        .append(StringDecoder.decode(111684)).toString());
                line = line.substring(1);
            }
            // With a header the first line is discarded, so stripping its leading character has no
            // effect.
            if (hasHeader) {
                // skip the header row
                line = this.fileReader.readLine();
            }
            while (!Utilities.isNullOrEmpty(line)) {
                byte[] buf = line.getBytes(encoding);
                CsvLineParser clp = new CsvLineParser(buf, buf.length, separator);
                Invitee invitee = new Invitee();
                invitee.setGroupId(this.groupId);
                invitee.generateSurveyCode();
                // Fields are read by position. With a header, the column name decides where each
                // field goes. Without one, columns 1 and 2 are fixed and the rest become numbered
                // attributes.
                for (int i = 1; i <= columnCount; i++) {
                    String field = clp.nextField(encoding);
                    if (hasHeader) {
                        String cellHeader = (String) headerNames.get(i - 1);
                        if (cellHeader.toLowerCase().equals(StringDecoder.decode(291103))) {
                            invitee.setFirstName(field);
                        } else if (cellHeader.toLowerCase().equals(StringDecoder.decode(291109))) {
                            invitee.setEmail(field);
                        } else {
                            // Use csv header as the attribute name
                            invitee.putAttribute(cellHeader, field);
                        }
                    } else if (i == 1) {
                        // Always store column 1 as the Invitee first name
                        invitee.setFirstName(field);
                    } else if (i == 2) {
                        // Always store column 2 as the Invitee email
                        invitee.setEmail(field);
                    } else {
                        // For any other columns without header, number the
                        // attributes from 1 onward.
                        int attrNo = i - 2; // because first 2 columns are fixed
                        // Without a header, column 5 becomes the attribute with suffix 3.
                        invitee.putAttribute(StringDecoder.decode(291114) + attrNo, field);
                    }
                }//end - Each row of data cells
                //
                // Pass the invitee record on
                //
                consumer.consume(groupId, invitee);
                //
                // get next line
                //
                line = this.fileReader.readLine();
                if (line != null) {
                    line = line.trim();
                }
            }//endwhile - Each data line
        } catch (IOException e1) {
            LOG.warn(StringDecoder.decode(291124) + e1.toString());
            // A failure sends status 2 here and then status 3 from the finally block.
            sendEvent(2); // failed
            throw e1;
        } catch (DataAccessException dae) {
            dae.addMessage(StringDecoder.decode(291196) + groupId);
            sendEvent(2); // failed
            throw dae;
        } finally {
            closeReader();
            if (listener != null) {
                listener.importEnded(this.importId, this.groupId, this.filePath);
            }
            sendEvent(3); // ended
            // deleteOnExit registers removal at JVM exit in case the immediate delete fails. The
            // file is removed whether the import succeeded or failed.
            file.deleteOnExit();
            file.delete();
        }
    }

    private void closeReader() throws IOException {
        fileReader.close();
        fileReader = null;
    }

    /**
     * Status 1 means started, 2 failed and 3 ended.
     */
    private void sendEvent(int status) {
        InviteeImportEvent iie = new InviteeImportEvent(this.groupId, this.importId, null);
        iie.setStatus(status);
        EventBusManager.instance().send(iie, 3, 5, this.groupId);
    }

    private class InviteeImportThread extends Thread {

        private InviteeImportThread() {
            super();

            setName(StringDecoder.decode(291562));
            // A daemon thread does not keep the JVM alive, so an import can stop part way at
            // shutdown.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            if (SystemGlobals.isWritable()) {
                return;
            }

            try {
                importLines();
            } catch (IOException ioe) {
                Utilities.logError(null, ioe, StringDecoder.decode(291493)
                        + groupId + StringDecoder.decode(1953) + ioe.toString());
            } catch (DataAccessException dae) {
                Utilities.logError(null, dae, StringDecoder.decode(291493) + groupId + StringDecoder.decode(1953) + dae.toString());
            }
        }
    }
}
