/*
 * Writes a survey's invitees to a file as rows of separated fields and, if the settings ask for
 * it, mails a report to a recipient with the file zipped and attached. The constructor opens the
 * file; export runs exportRows inline for small lists or on a background thread for large ones.
 * exportRows writes the header and one row per invitee id from the repository, stops after too
 * many failed rows, then closes the file and calls sendReport. Progress goes to the listener, and
 * problems are collected in the shared messages list.
 */
package com.bridalix.survey.business.invitation;

import app.exception.SurveyException;

import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.ValidationMessage;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class InviteeListExporter {
  private static final Logger LOGGER = Logger.getLogger(I.I_2.I(1698));

  private static final String LINK = "link";
  /**
   * When this many rows have failed, the next row aborts the export instead of being written.
   */
  private static final int MAX_ERRORS = 10;

  public static final int DEFAULT_BATCH_SIZE = 500;

  /**
   * Raised by writeInvitee for each row that throws; checked before every row in exportRows.
   */
  private int errorCount;

  private ItemList messages;

  /**
   * Set only when the error limit ends the export; sendReport then sends no attachment and uses a
   * different opening line.
   */
  private boolean aborted = false;

  private InvitationEventListener listener;
  /**
   * Set to null once closed, so later steps and the finally block know whether a close is still
   * needed.
   */
  private OutputStreamWriter writer;

  private String characterEncoding;

  private String absolutePath;

  private InviteeRepository repository;

  private ExportSettings settings;
  private int threshold;

  private long invitationId;

  File file;
  long surveyId;


  public InviteeListExporter(long invitationId, File file, long surveyId, 
      InviteeRepository repository, ExportSettings settings) 
      throws IOException {
    
    // The repository and invitationId are not checked here; a surveyId of zero is rejected.
    if (settings == null || file == null || surveyId == 0) {
      throw new IllegalArgumentException(I.I_2.I(280827));
    }

    this.file = file;
    this.surveyId = surveyId;
    this.settings = settings;
    this.repository = repository;
    characterEncoding = SystemGlobals.getCharacterEncoding();
    messages = new ItemList();
    absolutePath = file.getAbsolutePath();
    this.invitationId = invitationId;

    // Falls back to 500 when the property cannot be parsed as a number.
    threshold = Utilities.parseInt(SystemGlobals.getProperty(I.I_2.I(280862)), DEFAULT_BATCH_SIZE);

    // Opening the stream here creates or truncates the file before any row is written.
    FileStorage.ensureFile(file);

    try {
      FileOutputStream fos = new FileOutputStream(file);

      writer = new OutputStreamWriter(fos, characterEncoding);
    }
    catch (FileNotFoundException ex) {
      Utilities.logException(null, ex, I.I_2.I(280904));
      throw ex;
    }
  }


  public ItemList export() throws IOException, SurveyException {
    // With the default threshold of 500, a survey with 499 invitees is exported before export
    // returns, while one with 500 is handed to the background thread.
    if (repository.getInviteeCount(this.surveyId) < threshold) {
      //Small lists are exported right away.
      exportRows();
    }
    else {
      //Larger lists are exported on a background thread.
      InviteeExportThread thread = new InviteeExportThread();

      thread.start();
    }

    // The same list that exportRows fills is returned, so in the background case messages appear
    // after this method has returned.
    return messages;
  }


  /**
   * Must be called before export, since exportRows calls the listener first; with no listener that
   * first call throws, and the exception is only logged and recorded as an error message.
   */
  public void setProgressListener(InvitationEventListener listener) {
    this.listener = listener;
  }


  private void exportRows() throws IOException {
    try {
      listener.onInvitationFailed(invitationId, surveyId, absolutePath, repository.getClass().getName());
      StringList attributeNames = repository.getAttributeNames(this.surveyId);
      writeHeader(attributeNames);
      writer.write(I.I_2.I(68806));

      long inviteeIds[] = repository.getInviteeIds(surveyId);

      for (int k = 0; k < inviteeIds.length; k++) {
        // The limit is checked before each row: if rows 0 to 9 all fail, the export aborts at row
        // 10, but if the tenth failure is on the last row, the loop simply ends.
        if (errorCount < MAX_ERRORS) {
          if (k > 0) {
            writer.write(I.I_2.I(68806));
          }

          writeInvitee(inviteeIds[k], attributeNames);
        }
        else {
          // The partial file is closed and deleted, so sendReport must not try to zip it; the
          // aborted flag tells it so.
          writer.close();
          writer = null;
          file.delete();
          aborted = true;
          listener.onInvitationSkipped(invitationId, surveyId, absolutePath, repository.getClass().getName());
          break;
        }
      }

      if (writer != null) {
        writer.flush();
        writer.close();
        writer = null;
      }

      // sendReport catches its own exceptions, so the sent callback below runs whether or not the
      // mail went out.
      if (settings.isSendEmail()) {
        sendReport();
      }

      listener.onInvitationSent(invitationId, surveyId, absolutePath, repository.getClass().getName());
    }
    catch (Exception ex) {
      LOGGER.warn(I.I_2.I(280723) + Utilities.getStackTraceAsString(ex));
      // Any failure outside a single row, such as a repository or listener error, ends up here as
      // one general message.
      messages.add(new ValidationMessage(2, I.I_2.I(280792)));
    }
    finally {
      if (writer != null) {
        writer.close();
      }
    }
  }


  /**
   * The column order must match writeInvitee exactly: email, then the optional column, then name,
   * then the attributes.
   */
  private void writeHeader(StringList columnNames) throws IOException {
    //Write the required fields and zero or more optional fields.
    writeField(I.I_2.I(280068), true);

    if (settings.isAttachFile()) {
      writeField(I.I_2.I(280718), false);
    }

    writeField(I.I_2.I(79454), false);

    // The header takes its attribute columns from the same list passed to writeInvitee, so row
    // values line up with their headings.
    for (int k = 0; k < columnNames.size(); k++) {
      writeField(columnNames.get(k), false);
    }
  }


  private void writeInvitee(long inviteeId, StringList columnNames) {
    //Write the required fields and zero or more optional fields.
    try {
      // A missing invitee or a failed write for one row is caught below and counted, and the
      // remaining rows are still attempted.
      Invitee invitee = repository.getInvitee(this.surveyId, inviteeId);

      writeField(invitee.getInviteeEmail(), true);  //Mandatory (fixed location)

      if (settings.isAttachFile()) {
        writeField(InvitationTemplates.fillPlaceholders(settings.getSenderName(), invitee), false); //Optional
      }

      writeField(invitee.getInviteeName(), false);  //Mandatory (fixed location)

      //Optional fields
      for (int k = 0; k < columnNames.size(); k++) {
        writeField(invitee.getAttribute(columnNames.get(k)), false);
      }
      
      writer.flush();  //Force out after each row
    }
    catch (Exception ex) {
      LOGGER.warn(I.I_2.I(279492) + inviteeId + I.I_2.I(279556) + surveyId + I.I_2.I(811) + Utilities.getStackTraceAsString(ex));
      String[] blankInvite = {"" + inviteeId};
      // The invitee id is passed as the message argument so the report can name the row that
      // failed.
      messages.add(new ValidationMessage(2, I.I_2.I(279576), blankInvite));
      errorCount++;
    }
  }


  /**
   * A null value writes nothing, but the separator is still written, so later columns keep their
   * positions.
   */
  private void writeField(String value, boolean isFirst) throws IOException {
    if (!isFirst) {
      writer.write(settings.getBody());
    }

    if (value != null) {
      writer.write(value);
    }
  }


  /**
   * Builds the report text (subject or abort notice, then every collected message), attaches the
   * zipped file when the export was not aborted, and delivers it. Any failure is logged and not
   * rethrown.
   */
  private void sendReport() {
    try {
      String recipientEmail = settings.getRecipientEmail();
      MailSender emailSender = new MailSender(SystemGlobals.getCharacterEncoding());
      String recipientName = Utilities.getSenderName(recipientEmail);
      String senderName = Utilities.getSenderAddress(I.I_2.I(279277));
      StringBuffer message = new StringBuffer();

      if (aborted) {
        message.append(Utilities.getMessage(I.I_2.I(279284), settings.getFileName()));
      }
      else {
        message.append(settings.getSubject());
      }

      message.append(I.I_2.I(68806));
 
      for (int i=0; i < messages.size(); i++) {
        ValidationMessage item = messages.get(i);
        String nextMessage = Utilities.getMessage(item.getKey(), item.getArgs(), settings.getFileName());
        message.append(I.I_2.I(68806)).append(nextMessage);
      }

      SurveyMimeMessage email = emailSender.createMessage(
          senderName, recipientName, settings.getSenderEmail(), message.toString(), I.I_2.I(243937));

      email.addRecipient(recipientEmail, "");

      File zipFile = null;

      if (!aborted) {
        // The zip name is the export file name with the pattern removed and a fixed suffix added;
        // the zip is placed in the temporary upload directory.
        String zippedFileName = file.getName().replaceAll(I.I_2.I(279272), "");

        zipFile = new File(FileStorage.getTempUploadDir(), 
            zippedFileName + I.I_2.I(245718));

        FileStorage.ensureFile(zipFile);
        FileStorage.zipFile(zipFile.getAbsolutePath(), file.getAbsolutePath(), file.getName());
        email.attachFile(zipFile.getName(), zipFile.getAbsolutePath());
      }

      emailSender.deliver(email);

      // The export file and the zip are deleted only after deliver returns; if delivery throws,
      // both stay on disk.
      file.delete();

      if (zipFile != null) {
        zipFile.delete();
      }

      if (!aborted) {
        LOGGER.info(I.I_2.I(279316) + recipientEmail + I.I_2.I(279362) + settings.getSenderEmail());
      }
      else {
        LOGGER.info(I.I_2.I(279374) + recipientEmail + I.I_2.I(279362) + settings.getSenderEmail());
      }
    }
    catch (Exception ex) {
      LOGGER.error(I.I_2.I(279438) + settings.getSenderEmail() + I.I_2.I(151417) + Utilities.getStackTraceAsString(ex));
    }
  }


  /**
   * Runs exportRows for lists at or above the threshold; it is a daemon at minimum priority, so it
   * does not keep the JVM alive.
   */
  private class InviteeExportThread extends Thread {
    private InviteeExportThread() {
       super();

       setName(I.I_2.I(280985));

       setDaemon(true);
       setPriority(Thread.MIN_PRIORITY);
    }


    public void run() {
      // When all threads have been told to stop, no rows are written and the writer opened by the
      // constructor stays open.
      if (SystemGlobals.isAllThreadsStopped()) {
        return;
      }

      try {
        exportRows();
      }
      catch (IOException ex) {
        Utilities.logException(null, ex, I.I_2.I(280920) + surveyId + I.I_2.I(811) + ex.toString());
      }
    }
  }
}
