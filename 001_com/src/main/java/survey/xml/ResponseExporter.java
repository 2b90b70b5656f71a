/*
 * Runs a survey's response export in the background and mails the result. startExport wraps the
 * caller's header, content buffer and flags in an ExportThread and hands it to a static ThreadPool
 * shared by every exporter. The thread writes an XML file into the temp upload directory, zips it
 * beside itself, mails the archive to the address held in exportName, deletes both files and
 * optionally posts a RespondentsExportedEvent. Any Throwable in that sequence is logged and turned
 * into a localized failure notice sent to the same address.
 */
package survey.xml;

import app.strings.StringTable;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * Holds the user, survey and target address for one export; each startExport call builds a fresh
 * thread from these, so one exporter can queue several exports with different flags.
 */
public class ResponseExporter
{
    /**
     * One export job; the constructor copies in all the state it needs, and run reads only these
     * fields plus the outer class's static LOG.
     */
    private class ExportThread extends Thread
    {

        public void run()
        {
            try
            {
                // Checked once at the start: when SystemGlobals reports all threads stopped, the
                // job returns at once, with no files, mail or event.
                if(SystemGlobals.isAllThreadsStopped())
                    return;
                // Falls back to a table-supplied language when the user has none, so the Locale
                // and text lookups below always get a non-null code.
                String language = user.getPreferences().getLanguage();
                if(language == null)
                    language = StringTable.getString(74851);
                // startedAt is kept in a field because the catch block formats it in the failure
                // mail; currentTime is a second clock read, used for the file stamp and the
                // success mail.
                startedAt = new Date(SystemClock.getCurrentTime());
                Date currentTime = new Date(SystemClock.getCurrentTime());
                String ruser = survey.getSurveyName();
                // Names longer than 30 characters are cut to their first 20: a 35-character name
                // becomes 20 characters, while a 30-character name stays whole.
                if(ruser.length() > 30)
                    ruser = ruser.substring(0, 20);
                // Removes every match of a table-supplied regular expression from the name before
                // it becomes part of a file name.
                ruser = ruser.replaceAll(StringTable.getString(340597), "");
                // The base is the cleaned survey name, a separator and currentTime formatted by
                // this thread's own fileStampFormat; both the XML file and the archive start with
                // it.
                String exportFileNameBase = (new StringBuilder()).append(ruser).append(StringTable.getString(471307)).append(fileStampFormat.format(currentTime)).toString();
                String responseFileName = (new StringBuilder()).append(exportFileNameBase).append(StringTable.getString(245723)).toString();
                // The archive suffix comes from a system property, or from a table default when
                // the property is unset, and is appended to the same base after a separator.
                String exportFileName = SystemGlobals.getProperty(StringTable.getString(374887));
                if(exportFileName == null)
                    exportFileName = StringTable.getString(340757);
                exportFileName = (new StringBuilder()).append(exportFileNameBase).append(StringTable.getString(340613)).append(exportFileName).toString();
                File tmpDir = FileStorage.getTempUploadDir();
                File responseFile = new File(tmpDir, responseFileName);
                File exportFile = new File(tmpDir, exportFileName);
                // createNewFile makes the file only if it does not yet exist; the FileOutputStream
                // below truncates it either way.
                responseFile.createNewFile();
                exportFile.createNewFile();
                // writePage receives 1 when singleFile is set and 3 otherwise.
                int submitType = 3;
                if(singleFile)
                    submitType = 1;
                // Writes the described header, then the caller's prebuilt content, then whatever
                // SurveyXml.writePage streams for this survey. The stream is closed before zipFile
                // opens the same file for reading, so writing is complete before it is read.
                OutputStream out = new FileOutputStream(responseFile);
                Utilities.write(out, SurveyXml.describe(header));
                Utilities.write(out, content.toString());
                SurveyXml.writePage(user, survey.getSurveyId(), submitType, fireEvent, detailed, out);
                out.close();
                zipFile(exportFile.getAbsolutePath(), responseFile.getAbsolutePath(), responseFileName);
                // Subject and body are localized through Utilities.getText in the chosen language
                // and then joined with the survey name and table-supplied pieces; the body also
                // gets two copies of a system property named by the table.
                String subject = Utilities.getText(StringTable.getString(496727), language);
                subject = (new StringBuilder()).append(subject).append(StringTable.getString(811)).append(survey.getSurveyName()).toString();
                String bodyText = Utilities.getText(StringTable.getString(496754), language);
                bodyText = (new StringBuilder()).append(bodyText).append(StringTable.getString(267069)).append(survey.getSurveyName()).append(StringTable.getString(496781)).toString();
                bodyText = (new StringBuilder()).append(bodyText).append(System.getProperty(StringTable.getString(1565))).append(System.getProperty(StringTable.getString(1565))).toString();
                bodyText = (new StringBuilder()).append(bodyText).append(Utilities.getText(StringTable.getString(496785), language)).toString();
                // Style 2 is DateFormat.MEDIUM for the date and 3 is DateFormat.SHORT for the
                // time, both in the chosen language's Locale.
                DateFormat df = DateFormat.getDateTimeInstance(2, 3, new Locale(language));
                bodyText = (new StringBuilder()).append(bodyText).append(StringTable.getString(489426)).append(df.format(currentTime)).append(StringTable.getString(340613)).toString();
                // sendResultMail catches its own failures, so a mail error still lets both files
                // be deleted and the event be posted.
                sendResultMail(subject, bodyText, exportFile);
                responseFile.delete();
                exportFile.delete();
                if(fireEvent)
                {
                    // The event carries the survey id and the stored respondent count read at this
                    // moment, after the export has been written and mailed.
                    RespondentsExportedEvent e = new RespondentsExportedEvent(null);
                    e.setSurveyId(survey.getSurveyId());
                    e.setRespondentCount(survey.getStoredRespondentCount());
                    EventBusManager.instance().send(e, 4, 20);
                }
            }
            catch(Throwable t)
            {
                // Any Throwable from the steps above lands here: it is logged with the survey name
                // and id, and the same address receives a localized failure notice with no
                // attachment.
                Utilities.logError(null, t, (new StringBuilder()).append(StringTable.getString(496812)).append(survey.getSurveyName()).append(StringTable.getString(336141)).append(survey.getSurveyId()).append(StringTable.getString(336143)).toString());
                String language = user.getPreferences().getLanguage();
                if(language == null)
                    language = StringTable.getString(74851);
                String ruser = survey.getSurveyName();
                String subject = Utilities.getText(StringTable.getString(496853), language);
                subject = (new StringBuilder()).append(subject).append(StringTable.getString(811)).append(ruser).toString();
                DateFormat df = DateFormat.getDateTimeInstance(2, 3, new Locale(language));
                // The start time, in the same MEDIUM/SHORT style, and the survey name become the
                // two arguments of a localized message template.
                String bodyText = (new StringBuilder()).append("").append(df.format(startedAt)).toString();
                String arr[] = {
                    ruser, bodyText
                };
                bodyText = Utilities.getMessage(StringTable.getString(496886), arr, language);
                sendResultMail(subject, bodyText, null);
            }
        }

        protected void finalize()
            throws Throwable
        {
        }

        /**
         * Sends one mail to recipientEmail. The sender name is derived from that address and the
         * sender address from the name, and the file is attached under its own name when one is
         * given. Every Throwable is logged instead of thrown, so callers never see a mail failure.
         */
        private void sendResultMail(String subject, String body, File attachment)
        {
            try
            {
                String fromName = Utilities.getSenderName(recipientEmail);
                String fromMail = Utilities.getSenderAddress(fromName);
                MailSender mailer = new MailSender(SystemGlobals.getCharacterEncoding());
                RecipientAddress recipient = new RecipientAddress(recipientEmail);
                SurveyMimeMessage message = mailer.createMessage(fromMail, fromName, subject, body, StringTable.getString(375255));
                message.addRecipient(recipient);
                if(attachment != null)
                    message.attachFile(attachment.getName(), attachment.getAbsolutePath());
                mailer.deliver(message);
                LOG.info((new StringBuilder()).append(StringTable.getString(496631)).append(recipientEmail).append(StringTable.getString(217390)).append(subject).toString());
            }
            catch(Throwable e)
            {
                Utilities.logError(null, e, (new StringBuilder()).append(StringTable.getString(496677)).append(survey.getSurveyName()).append(StringTable.getString(336141)).append(survey.getSurveyId()).append(StringTable.getString(336143)).toString());
            }
        }

        /**
         * Writes fileName into a new archive at fName as a single entry named zipEntryName. Level
         * 9 is Deflater.BEST_COMPRESSION, and the data is copied 1024 bytes at a time until read
         * returns no more bytes.
         */
        private void zipFile(String fName, String fileName, String zipEntryName)
            throws IOException
        {
            ZipOutputStream jout = new ZipOutputStream(new FileOutputStream(fName));
            jout.setLevel(9);
            FileInputStream src = new FileInputStream(fileName);
            ZipEntry z = new ZipEntry(zipEntryName);
            jout.putNextEntry(new ZipEntry(zipEntryName));
            byte buffer[] = new byte[1024];
            int len;
            while((len = src.read(buffer)) > 0) 
                jout.write(buffer, 0, len);
            jout.closeEntry();
            src.close();
            jout.close();
        }

        private User2 user;
        private SurveyProxy survey;
        private String recipientEmail;
        private boolean singleFile;
        private boolean fireEvent;
        private boolean detailed;
        private String header;
        /**
         * This is the caller's StringBuffer itself, read only when run calls toString, so changes
         * made to it before then end up in the export.
         */
        private StringBuffer content;
        private Date startedAt;
        /**
         * Each thread builds its own SimpleDateFormat, since that class is not safe to share
         * between threads.
         */
        private SimpleDateFormat fileStampFormat;

        /**
         * recipientEmail receives the exporter's exportName. The thread gets a table-supplied
         * name, priority 1 (Thread.MIN_PRIORITY) and daemon status, and a daemon thread does not
         * keep the JVM alive.
         */
        private ExportThread(User2 user, SurveyProxy survey, String recipientEmail, boolean singleFile, boolean fireEvent, boolean detailed, String header, StringBuffer content)
        {
            super();
            this.user = user;
            this.survey = survey;
            this.recipientEmail = recipientEmail;
            this.singleFile = singleFile;
            this.fireEvent = fireEvent;
            this.detailed = detailed;
            this.header = header;
            this.content = content;
            setName(StringTable.getString(496912));
            setPriority(1);
            setDaemon(true);
            fileStampFormat = new SimpleDateFormat(StringTable.getString(496941));
        }

    }


    /**
     * Only stores its arguments; no work starts until startExport.
     */
    public ResponseExporter(User2 user, SurveyProxy survey, String exportName)
    {
        this.user = user;
        this.survey = survey;
        this.exportName = exportName;
    }

    /**
     * Returns at once after queueing the job on the shared pool; its outcome reaches the user only
     * by mail.
     */
    public void startExport(boolean singleFile, boolean fireEvent, boolean detailed, String header, StringBuffer content)
    {
        ExportThread thread = new ExportThread(user, survey, exportName, singleFile, fireEvent, detailed, header, content);
        exportQueue.execute(thread);
    }

    private User2 user;
    private SurveyProxy survey;
    private String exportName;
    private static final Logger LOG = Logger.getLogger(StringTable.getString(496545));
    private static final int DEFAULT_THREADS = 5;
    private static ThreadPool exportQueue;

    /**
     * Sized once per class load from a system property, with 5 given to parseInt as the default;
     * being static, the pool is shared by every ResponseExporter in the JVM.
     */
    static 
    {
        int threads = Utilities.parseInt(SystemGlobals.getProperty(StringTable.getString(496568)), 5);
        exportQueue = new ThreadPool(StringTable.getString(496611), threads);
    }


}
