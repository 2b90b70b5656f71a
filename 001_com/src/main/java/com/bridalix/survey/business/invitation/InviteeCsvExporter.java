/*
 * Writes every invitee of one survey from an InviteeSource into a delimited text file, directly
 * when the invitee count is below a configured threshold and otherwise on a low-priority daemon
 * thread. The constructor opens the output writer at once, so the target file exists and is
 * emptied before any export runs. getResult starts writeRecords, which writes a header row and
 * then one row per invitee through writeInvitee and writeField, counting per-invitee failures.
 * After MAX_ERRORS failures the file is closed, deleted and marked truncated. When the settings
 * ask for email, sendReport mails the collected messages and, for a complete export, a zipped copy
 * of the file. resultList is shared by all these steps and returned to the caller.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.ValidationMessage;
import com.bridalix.survey.util.Utilities;

import app.exception.SurveyException;
import strings.StringTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Exports invitees to a csv file, using a background thread for large invitee lists.
 */
public class InviteeCsvExporter {
    protected static Logger log = Logger.getLogger(StringTable.get(205229)); //$NON-NLS-1$
    private static final String LINK = "link";
    /**
     * Number of failed invitees at which the export stops and the partial file is deleted.
     */
    private static final int MAX_ERRORS = 10;
    /**
     * Fallback for asyncThreshold when the configured property cannot be parsed; lists with at
     * least this many invitees are exported on a background thread.
     */
    public static final int DEFAULT_BATCH_SIZE = 500;
    File file;
    long surveyId;
    private InvitationEventListener listener;
    private OutputStreamWriter writer;
    private String encoding;
    private String filePath;
    private InviteeSource source;
    private ExportSettings settings;
    private int errorCount;
    private int asyncThreshold;
    private long ownerId;
    private ItemList resultList;
    /**
     * Set when the error limit aborts the export; sendReport then uses a different body and
     * attaches nothing.
     */
    private boolean truncated = false;

    /**
     * Creates a new InviteeCsvExporter object.
     *
     * @param ownerId  the user id of the exporting user
     * @param file     the csv file to write
     * @param surveyId the id passed to the invitee source
     * @param source   the source of the invitees
     * @param settings the export settings
     * @throws java.io.IOException if the file cannot be opened for writing
     */
    public InviteeCsvExporter(long ownerId, File file, long surveyId, InviteeSource source, ExportSettings settings) throws IOException {
        // A missing file or settings, or a zero survey id, is rejected before anything is opened;
        // source is not checked here.
        if (settings == null || file == null || surveyId == 0) {
            throw new IllegalArgumentException(StringTable.get(225219));
        }
        this.file = file;
        this.surveyId = surveyId;
        this.settings = settings;
        this.source = source;
        encoding = SystemGlobals.getCharacterEncoding();
        resultList = new ItemList();

        filePath = file.getAbsolutePath();
        this.ownerId = ownerId;
        asyncThreshold = Utilities.parseInt(SystemGlobals.getProperty(StringTable.get(225254)),
                DEFAULT_BATCH_SIZE);
        FileStorage.ensureFile(file);
        try {
            // Opening a FileOutputStream empties any existing content at this path, even if
            // getResult is never called afterwards.
            FileOutputStream fostream = new FileOutputStream(file);
            writer = new OutputStreamWriter(fostream, encoding);
        } catch (FileNotFoundException e) {
            Utilities.logError(null, e, StringTable.get(225296));
            throw e;
        }
    }

    /**
     * Runs the csv export either immediately or in a separate thread, depending on the number of invitees to export. Any
     * messages added to the result up to this point will be included in the result sent to the user.
     *
     * @return the result messages of the export
     */
    public ItemList getResult() throws IOException, SurveyException {
        // With the default threshold of 500, a source reporting 499 invitees is written before
        // this returns, while 500 starts InviteeExportThread and returns resultList at once, which
        // the thread keeps adding messages to later.
        if (source.getInviteeCount(surveyId) < asyncThreshold) {
            writeRecords();
        } else {
            new InviteeExportThread().start();
        }
        return resultList;
    }

    /**
     * Associates a listener with this survey exporter.
     *
     * @param listener the listener to notify
     */
    public void setListener(InvitationEventListener listener) {
        this.listener = listener;
    }

    /**
     * Every Exception from the body is caught here, logged and turned into a level-2
     * ValidationMessage, so only the close in the finally block can throw IOException to the
     * caller.
     */
    private void writeRecords() throws IOException {
        try {
            listener.onInvitationFailed(ownerId, surveyId, filePath, source.getClass().getName());

            // The attribute names are read once and reused for the header and every row, so values
            // line up with their columns.
            StringList attributes = source.getAttributeNames(surveyId);
            writeHeader(attributes);
            // The separator after the header lets the first invitee row go without one; later rows
            // write it first (i > 0), so nothing follows the last row.
            writer.write(StringTable.get(77960));

            long[] inviteeIds = source.getInviteeIds(surveyId);
            for (int i = 0; i < inviteeIds.length; i++) {
                // The limit is checked before each invitee, so a tenth failure on the very last
                // invitee ends the loop normally and the file is kept.
                if (errorCount >= MAX_ERRORS) {
                    writer.close();
                    // Clearing the writer makes the flush/close below and the finally block skip
                    // the already closed stream.
                    writer = null;
                    file.delete();
                    truncated = true;
                    listener.onInvitationSkipped(ownerId, surveyId, filePath, source.getClass().getName());
                    break;
                }
                if (i > 0) {
                    writer.write(StringTable.get(77960));
                }
                writeInvitee(inviteeIds[i], attributes);
            }
            // the writer is already closed when the export was aborted
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
            // The report is sent only after the writer is closed, so a complete file is zipped; it
            // also runs for a truncated export.
            if (settings.isSendEmail()) {
                sendReport();
            }
            listener.onInvitationSent(ownerId, surveyId, filePath, source.getClass().getName());
        } catch (Exception e) {
            log.warn(StringTable.get(225115) + Utilities.getStackTraceAsString(e));
            resultList.add(new ValidationMessage(2, StringTable.get(225184)));
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Header columns come in a fixed order (a first fixed column, an optional column when
     * attachments are enabled, a second fixed column, then the attribute names), which
     * writeInvitee must mirror.
     */
    private void writeHeader(StringList attributes) throws IOException {
        writeField(StringTable.get(220136), true);

        if (settings.isAttachFile()) {
            writeField(StringTable.get(225110), false);
        }
        writeField(StringTable.get(220142), false);
        for (int i = 0; i < attributes.size(); i++) {
            writeField(attributes.get(i), false);
        }
    }

    /**
     * Failures for one invitee are logged, recorded with the invitee id as the message parameter
     * and counted toward MAX_ERRORS; fields written before the failure stay in the file.
     */
    private void writeInvitee(long inviteeId, StringList attributes) {
        try {
            Invitee invitee = source.getInvitee(surveyId, inviteeId);
            writeField(invitee.getInviteeEmail(), true);

            if (settings.isAttachFile()) {
                writeField(InvitationTemplates.fillPlaceholders(settings.getSenderName(), invitee), false);
            }
            writeField(invitee.getInviteeName(), false);

            for (int i = 0; i < attributes.size(); i++) {
                String value = invitee.getAttribute(attributes.get(i));
                writeField(value, false);
            }
            // Flushing after each row keeps finished rows on disk if a later invitee fails.
            writer.flush();
        } catch (Exception e) {
            log.warn(StringTable.get(205512) + inviteeId + StringTable.get(205576) + surveyId + StringTable.get(2018) +
                    Utilities.getStackTraceAsString(e));
            String[] params = new String[1];
            params[0] = inviteeId + "";
            resultList.add(new ValidationMessage(2, StringTable.get(205596), params));
            errorCount++;
        }
    }

    /**
     * Every field but the first is preceded by settings.getBody(); a null field writes nothing but
     * keeps its separator, so the column count stays the same.
     */
    private void writeField(String field, boolean first) throws IOException {
        if (!first) {
            writer.write(settings.getBody());
        }
        if (field != null) {
            writer.write(field);
        }
    }

    /**
     * Send the csv file to the configured recipient as an email attachment.
     */
    private void sendReport() {
        try {
            String recipientEmail = settings.getRecipientEmail();
            SurveyMailer mailer = new SurveyMailer(SystemGlobals.getCharacterEncoding());
            String to = Utilities.getSenderName(recipientEmail);
            String from = Utilities.getSenderAddress(StringTable.get(205287));
            StringBuffer body = new StringBuffer();
            // A truncated export gets a file-named message in place of the subject, followed by
            // one line per collected result message.
            if (truncated) {
                body.append(Utilities.getMessage(StringTable.get(205294), settings.getFileName()));
            } else {
                body.append(settings.getSubject());
            }
            body.append(StringTable.get(77960));
            for (int i = 0; i < resultList.size(); i++) {
                ValidationMessage msg = resultList.get(i);
                String message = Utilities.getMessage(msg.getKey(), msg.getArgs(), settings.getFileName());
                body.append(StringTable.get(77960)).append(message);
            }
            MailMessage delivery = mailer.createMessage(from, to, settings.getSenderEmail(), body.toString(),
                    StringTable.get(145063));
            delivery.addRecipient(recipientEmail, "");
            File zipFile = null;
            // Only a complete export is attached, zipped into the temp upload directory under the
            // file name with a pattern removed plus a suffix.
            if (!truncated) {
                String s = file.getName().replaceAll(StringTable.get(205326), "");
                String zipFileName = s + StringTable.get(205331);
                zipFile = new File(FileStorage.getTempUploadDir(), zipFileName);
                FileStorage.ensureFile(zipFile);
                FileStorage.zipFile(zipFile.getAbsolutePath(), file.getAbsolutePath(), file.getName());
                delivery.addAttachment(zipFile.getName(), zipFile.getAbsolutePath());
            }
            mailer.deliver(delivery);

            // delete after it has been attached
            file.delete();
            if (zipFile != null) {
                zipFile.delete();
            }
            if (!truncated) {
                log.info(StringTable.get(205336) + recipientEmail + StringTable.get(205382) + settings.getSenderEmail());
            } else {
                log.info(StringTable.get(205394) + recipientEmail + StringTable.get(205382) + settings.getSenderEmail());
            }
        } catch (Exception e) {
            // Mailing failures are only logged and never reach resultList, which the caller may
            // already hold.
            log.error(StringTable.get(205458) + settings.getSenderEmail() + StringTable.get(175105) +
                    Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Daemon, minimum-priority thread, so a running export does not keep the JVM alive.
     */
    private class InviteeExportThread extends Thread {
        private InviteeExportThread() {
            this.setName(StringTable.get(225377));
            this.setDaemon(true);
            this.setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {
            // don't start the export if the server is already shutting down
            if (SystemGlobals.isAllThreadsStopped()) {
                // Returning here leaves the file as the constructor opened it, empty and never
                // closed.
                return;
            }
            try {
                writeRecords();
            } catch (IOException e) {
                Utilities.logError(null, e, StringTable.get(225312) + surveyId + StringTable.get(2018) + e.toString());
            }
        }
    }
}
