package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.FileStore;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ExportMessage;
import com.bridalix.survey.util.ExportResult;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import error.CodedException;
import strings.StringTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Exports panel invitees to a file. When the number of invitees to be exported
 * is less than a specific threshold, the export is done in the foreground.
 * Otherwise the export is done by a background thread.
 */
public class InviteeCsvExporter {
  
  private static final Logger LOG = Logger.getLogger(StringTable.get(2845));
  
  private static final String LINK = "link";
  /* Maximum number of errors allowed before the export aborts. */
  private static final int MAX_ERRORS = 10;
  
  /* The default export threshold, i.e. the number of invitees that will trigger the 
  * creation of a background thread. */
  public static final int DEFAULT_BUFFER_SIZE = 500;
  
  /* Export result. */
  private ExportResult result;
  
  /* The output file. */
  File outputFile;
  
  /* The panel ID. */
  long panelId;
  
  /* The settings for the export.*/
  private ExportSettings settings;

  /* File handling variables. */
  private String encoding;
  private String outputPath;
  private OutputStreamWriter writer;
  private BinaryOutput progressListener;
  
  /* The number of invitees from which the export is run in the background. */
  private int threshold;
  
  /* Reader object. */
  private InviteeReader inviteeReader;
  
  /* Panel owner. */
  private long ownerId;
  
  private int errorCount;
  
  private boolean truncated = false;
  
  /**
   * Builds an exporter from given parameters.
   * @param ownerId ID of panel owner.
   * @param output The panel output file.
   * @param panelId ID of the panel.
   * @param reader The reader of the invitees.
   * @param settings Object containing the export settings.
   * @throws IOException
   */
  public InviteeCsvExporter(long ownerId, File output, long panelId, InviteeReader reader, ExportSettings settings) 
  throws IOException {
    // Settings and output must be non-null and panelId non-zero, or IllegalArgumentException is
    // thrown. The reader is not checked.
    if (settings != null && output != null && panelId != 0) {
      this.outputFile = output;
      this.panelId = panelId;
      this.settings = settings;
      this.inviteeReader = reader;
      this.encoding = SystemGlobals.getCharacterEncoding();
      result = new ExportResult();
      outputPath = output.getAbsolutePath();
      this.ownerId = ownerId;
      // DEFAULT_BUFFER_SIZE is passed as the fallback value for the threshold setting.
      threshold = Utilities.parseInt(
          SystemGlobals.getSetting(StringTable.get(287219)), DEFAULT_BUFFER_SIZE);
      FileStore.ensureFileExists(output);
      try {
        // The output file is opened, and so truncated, in the constructor, even if export() is
        // never called. An open failure is logged and rethrown.
        FileOutputStream fos = new FileOutputStream(output);
        writer = new OutputStreamWriter(fos, encoding);
      } catch (FileNotFoundException e) {
        Utilities.logError(null, e, StringTable.get(287261));
        throw e;
      }
    }
    else
      throw new IllegalArgumentException(StringTable.get(287184));
  }
  
  /**
   * Calling this method will result in the export starting. If the number of invitees
   * does not reach the threshold, then this method will return after the file was
   * written. Otherwise the method will return immediately and before the thread has
   * finished its job.
   * @return Export result.
   * @throws IOException
   * @throws CodedException Thrown on an internal error.
   */
  public ExportResult export() throws IOException, CodedException {
    // Runs inline when the count is below the threshold, otherwise in a background thread. With a
    // threshold of 500, 499 invitees run inline and 500 run in the background. In the background
    // case the returned result may still be filling.
    if (inviteeReader.getInviteeCount(panelId) < threshold) {
      writeRows();
    }
    else {
      InviteeExportThread et = new InviteeExportThread();
      et.start();
    }
    return result;
  }
  
  /**
   * Sets a listener for this exporter.
   * @param listener The listener to send messages to.
   */
  public void setProgressListener(BinaryOutput listener) {
    // writeRows calls the listener without a null check, so it must be set before export().
    progressListener = listener;
  }
  
  /**
   * <p>Writes rows to the output file.
   * @throws IOException Thrown when reading or writing failed.
   */
  private void writeRows() throws IOException {
    try {
      progressListener.exportStarted(ownerId, panelId, outputPath,
        inviteeReader.getClass().getName());
      StringList attrs = inviteeReader.getAttributeNames(panelId);
      // Write header first.
      writeHeader(attrs);
      // The line separator goes after the header and before each later row, so the file has no
      // trailing separator.
      writer.write(StringTable.get(70866));
      long[] ids = inviteeReader.getInviteeIds(panelId);
      for (int i=0; i < ids.length; i++) {
        // Once MAX_ERRORS (10) invitees have failed, the file is closed and deleted, the export is
        // marked truncated and the remaining IDs are skipped. writer becomes null, so the flush
        // and close below are skipped.
        if (errorCount < MAX_ERRORS) {
          if (i > 0)
            writer.write(StringTable.get(70866));
          writeInvitee(ids[i],attrs);
        }
        else { 
          // Stop export if there were too many errors.
          writer.close();
          writer = null;
          outputFile.delete();
          truncated = true;
          progressListener.exportAborted(ownerId, panelId, outputPath,
            inviteeReader.getClass().getName());
          break;
        }
      }
      if (writer != null) {
        writer.flush();
        writer.close();
        writer = null;
      }

      // The report is mailed only for a partial export. It is also mailed after an abort, with
      // truncated set.
      if (settings.isPartialExport())
        sendReport();

      progressListener.exportFinished(ownerId, panelId, outputPath,
        inviteeReader.getClass().getName());
    } 
    catch (Exception e) {
      LOG.warn(StringTable.get(287080) + 
        Utilities.getStackTraceAsString(e));
      result.add(
        new ExportMessage(2, StringTable.get(287149)));
    }
    finally {
      if (writer != null)
        writer.close();
    }
  }
  
  /**
   * The column order must match writeInvitee: first name, the optional message copy, email, then
   * each attribute.
   */
  private void writeHeader(StringList attrs) throws IOException {
    writeField(StringTable.get(111952), true);
    
    if (settings.isSendCopy())
      writeField(StringTable.get(287075), false);
    
    writeField(StringTable.get(81818), false);
    for (int i =0; i < attrs.size(); i++) {
      writeField(attrs.get(i), false);
    }
  }
  
  
  /**
   * A failure is counted toward MAX_ERRORS. Fields already written for this invitee remain in the
   * file.
   */
  private void writeInvitee(long inviteeId, StringList attrs) {
    try {
      Invitee i = inviteeReader.getInvitee(panelId, inviteeId);
      writeField(i.getFirstName(), true);
      
      if (settings.isSendCopy())
        writeField(TaskLogger.applyTemplate(settings.getBody(), i), false);
      
      writeField(i.getEmail(), false);
      for (int j =0; j < attrs.size(); j++) {
        writeField(i.getAttribute(attrs.get(j)), false);
      }
      writer.flush();
    } catch (Exception e) {
      LOG.warn(StringTable.get(286963) +
          inviteeId + StringTable.get(287027) + panelId +
          StringTable.get(1953) +
          Utilities.getStackTraceAsString(e));
      String[] params = { inviteeId + "" };
      result.add(
          new ExportMessage(2, StringTable.get(287047), params));
      errorCount++;
    }
  }
  
  /**
   * A separator precedes every field except the first. A null value leaves an empty field.
   */
  private void writeField(String value, boolean first) throws IOException {
    if (!first)
      writer.write(settings.getSeparator());
    if (value != null)
      writer.write(value);
  }
  
  /**
   * Errors here are logged and never thrown, so a mail failure does not fail the export.
   */
  private void sendReport() {
    try {
      String output = settings.getOutputPath();
      
      MailSender mailSender = new MailSender(SystemGlobals.getCharacterEncoding());
      
      String bare = Utilities.stripPath(output);
      String receiver = Utilities.getConfigValue(StringTable.get(286748)); 
      StringBuffer message = new StringBuffer();
      if (truncated) // Use error message
        message.append(Utilities.getLocalizedString(StringTable.get(286755), 
              settings.getTemplate()));
      else // Use success message 
        message.append(settings.getSubject());
      message.append(StringTable.get(70866));
      
      for (int i =0; i < result.size(); i++) {
        ExportMessage m = result.get(i);
        String str = Utilities.getLocalizedString(m.getKey(),
          m.getParameters(), settings.getTemplate());
        message.append(StringTable.get(70866));
        message.append(str);
      }
      
      MailMessage mailMessage = 
        mailSender.createMessage(receiver,
          bare, settings.getSender(), message.toString(),
            StringTable.get(251040));
      mailMessage.setSource(output, "");
      File bfile = null;
      // The file is zipped and attached only when the export was not truncated, since a truncated
      // file has already been deleted.
      if (!truncated) {
        String base = 
          outputFile.getName().replaceAll(StringTable.get(286743), "");
        bfile = new File(
            FileStore.getTempDirectory(), base + StringTable.get(252936));
        FileStore.ensureFileExists(bfile);
        FileStore.zipSingleFile(bfile.getAbsolutePath(), 
            outputFile.getAbsolutePath(), outputFile.getName());
        mailMessage.addAttachment(bfile.getName(), bfile.getAbsolutePath());
        }
      mailSender.send(mailMessage);
      // The output file is deleted after mailing whether or not it was attached.
      outputFile.delete();
      if (bfile != null)
        bfile.delete();
      if (!truncated)
        LOG.info(StringTable.get(286787) + output
            + StringTable.get(286833) + settings.getSender());
      else 
        LOG.info(StringTable.get(286845) + output
            + StringTable.get(286833) + settings.getSender());
    }
    catch (Exception e) {
      LOG.error(StringTable.get(286909) + 
          settings.getSender() + StringTable.get(158070) + Utilities.getStackTraceAsString(e));
    }
  }
  
  // ******* INNER CLASS *******
  
  private class InviteeExportThread extends Thread {
    
    private InviteeExportThread() {
      super();
      setName(StringTable.get(287342));
      // As a daemon thread it does not keep the JVM alive, so an export still running at shutdown
      // can be cut off.
      setDaemon(true);
      this.setPriority(Thread.MIN_PRIORITY);
    }
    
    public void run() {
      if (SystemGlobals.isWritable())
        return;
      try {
        writeRows();
      }
      catch (IOException e) {
        Utilities.logError(null, e,
            StringTable.get(287277) + panelId + StringTable.get(1953) + e.toString());
      }
    }
    
  }
}
