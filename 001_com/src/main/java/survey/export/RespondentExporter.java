/*
 * Runs survey respondent exports on a shared pool of background threads and mails the result.
 * startExport wraps the caller's settings in an ExportThread and queues it. The thread writes a
 * header, the caller's field text and the survey export into a temporary file, zips it into a
 * second temporary file, mails the zip, deletes both files and, if asked, posts an exported event;
 * failures are logged and answered with a failure mail.
 */
package survey.export;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.RespondentsExportedEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.MailRecipient;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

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
 * Exports the respondents of a survey in a background thread and mails the zipped result.
 */
public class RespondentExporter
{
	public RespondentExporter(User2 user, SurveyProxy surveyData, String recipient)
	{
		this.user = user;
		this.surveyData = surveyData;
		this.recipient = recipient;
	}
	protected static Logger log = Logger.getLogger(I.I_2.I(590062));
	private SurveyProxy surveyData;
	private User2 user;
	private String recipient;

	private static final int DEFAULT_THREADS = 5;
	private static ThreadPool exportQueue;

	/**
	 * The pool size is read once at class load from a system property, with Utilities.toInt
	 * supplying DEFAULT_THREADS (5) as the fallback, so all exporters share one pool.
	 */
	static
	{
		int max = Utilities.toInt(SystemGlobals.getProperty(I.I_2.I(590115)), DEFAULT_THREADS);
		exportQueue = new ThreadPool(I.I_2.I(590158), max);
	}
	
	/**
	 * Returns as soon as the task is queued; the export itself, including any failure mail,
	 * happens later on a pool thread.
	 */
	public void startExport(boolean singleEntry, boolean notifyOnExport, boolean includeDeleted,
			String encoding, StringBuffer perFields)
	{
		//Add an export thread to the queue
		ExportThread export = new ExportThread(user, surveyData, recipient, singleEntry,
				notifyOnExport, includeDeleted, encoding, perFields);
		exportQueue.execute(export);
	}

	private class ExportThread extends Thread
	{
		private ExportThread(User2 user, SurveyProxy surveyData, String recipient, boolean singleEntry,
				boolean notifyOnExport, boolean includeDeleted, String encoding, StringBuffer perFields)
		{
			this.user = user;
			this.surveyData = surveyData;
			this.recipient = recipient;
			this.singleEntry = singleEntry;
			this.notifyOnExport = notifyOnExport;
			this.includeDeleted = includeDeleted;
			this.encoding = encoding;
			this.perFields = perFields;
			
			this.setName(I.I_2.I(590459));
			this.setPriority(Thread.MIN_PRIORITY);
			this.setDaemon(true);
			
			// Each thread gets its own SimpleDateFormat, which is not thread-safe and so must not
			// be shared between concurrently running exports.
			dateFormat = new SimpleDateFormat(I.I_2.I(590488));
		}

		private User2 user;
		private SurveyProxy surveyData;
		private String recipient;
		private boolean singleEntry;
		private boolean notifyOnExport;
		private boolean includeDeleted;
		private String encoding;
		private StringBuffer perFields;
		private Date now;
		private SimpleDateFormat dateFormat;

		@Override
		public void run()
		{
			try
			{
				// If a global stop has been requested the export ends here, with no file, mail or
				// event.
				if (SystemGlobals.isAllThreadsStopped())
				{
					return;
				}

				String language = user.getPreferences().getLanguage();
				if (language == null)
				{
					language = I.I_2.I(84128);
				}

				// now feeds the failure mail, while currentDate stamps the file name and the
				// success mail.
				now = new Date(SystemClock.getCurrentTime());
				Date currentDate = new Date(SystemClock.getCurrentTime());
				//Restrict length of the survey name used in the file name
				String name = surveyData.getSurveyName();
				// For example a 35-character name is cut to its first 20 characters, while a
				// 30-character name is kept whole.
				if (name.length() > 30)
				{
					name = name.substring(0, 20);
				}
				String safeName = name.replaceAll(I.I_2.I(380489), "");
				String exportedDataFileName = safeName + I.I_2.I(561607)
						+ dateFormat.format(currentDate);
				String exportedDataZipFileName = exportedDataFileName + I.I_2.I(315951);
				String zipExtension = SystemGlobals.getProperty(I.I_2.I(429896));
				if (zipExtension == null)
				{
					zipExtension = I.I_2.I(423741);
				}
				// The attachment name takes its extension from a system property, with a fixed
				// default when the property is not set.
				String finalExportZipFileName = exportedDataFileName + I.I_2.I(398606)
						+ zipExtension;
				//Both files are created in the temporary folder
				File tempFolder = com.bridalix.survey.business.FileManager.getTempFolder();

				File zipFile = new File(tempFolder, finalExportZipFileName);
				File exportedFile = new File(tempFolder, exportedDataZipFileName);
				// createNewFile leaves an existing file in place; FileOutputStream then truncates
				// it before writing.
				exportedFile.createNewFile();
				zipFile.createNewFile();
				// Export level passed to exportSurvey: 3 normally, 1 when singleEntry is set.
				int doFull = 3;
				if (singleEntry == true)
				{
					doFull = 1;
				}
				OutputStream output = new FileOutputStream(exportedFile);
				// The header from describe must come first, then the caller's field text, then the
				// survey data, all in one stream.
				Utilities.write(output, SurveyXmlFacade.describe(encoding), encoding);

				Utilities.write(output, perFields.toString(), encoding);

				SurveyXmlFacade.exportSurvey(user, surveyData.getSurveyId(), doFull, notifyOnExport, includeDeleted,
						output, null);
				// The stream is closed before zipping so every written byte is on disk when
				// zipFiles reads the file.
				output.close();
				//Now zip data file and send it out by e-mail....
				zipFiles(zipFile.getAbsolutePath(), exportedFile.getAbsolutePath(),
						exportedDataZipFileName);
				String subjectPrefix = Utilities.getText(I.I_2.I(590274), language);
				String subject = subjectPrefix + I.I_2.I(2018) + this.surveyData.getSurveyName();
				String bodyPrefix = Utilities.getText(I.I_2.I(590301), language);
				String bodyBuilder = bodyPrefix + I.I_2.I(181216) + this.surveyData.getSurveyName() + I.I_2.I(590328);
				String bodyWithLines = bodyBuilder
						+ System.getProperty(I.I_2.I(2811)) + System.getProperty(I.I_2.I(2811));
				String fullBody = bodyWithLines
						+ Utilities.getText(I.I_2.I(590332), language);
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT, new Locale(language));
				sendMail(subject, fullBody + I.I_2.I(580508)
						+ formatter.format(currentDate) + I.I_2.I(398606),
						zipFile);
				// sendMail catches its own errors, so these deletions also run when mailing fails.
				exportedFile.delete();
				zipFile.delete();
				if (notifyOnExport == true)
				{
					//Store an application event
					RespondentsExportedEvent event = new RespondentsExportedEvent(null);
					event.setSurveyId(this.surveyData.getSurveyId());
					event.setRespondentCount(this.surveyData.getStoredRespondentCount());
					EventBusManager.instance().send(event, 4, 20);
				}
			}
			catch (Throwable error)
			{
				// Any error above, including a failed file write or zip, is logged with the survey
				// name and id, and the recipient then gets a failure mail without an attachment.
				Utilities.logError(null, error, I.I_2.I(590359) + surveyData.getSurveyName() + I.I_2.I(214635)
						+ surveyData.getSurveyId() + I.I_2.I(214637));

				String language = user.getPreferences().getLanguage();
				if (language == null)
				{
					language = I.I_2.I(84128);
				}

				//There was error attempting to export respondents. Inform caller.
				String surveyName = this.surveyData.getSurveyName();
				String prefix = Utilities.getText(I.I_2.I(590400), language);
				String subject = prefix
						+ I.I_2.I(2018) + surveyName;
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT, new Locale(language));
				String startDate = "" + formatter.format(this.now);
				String[] params =
				{ surveyName, startDate };
				// The message template is filled with the survey name and the export start time,
				// in that order.
				sendMail(subject, Utilities.getMessage(I.I_2.I(590433), params, language), null);
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
		}

		/***********************************************
		 * Private methods
		 ***********************************************/

		private void sendMail(String subject, String body, File attachmentFile)
		{
			// All errors are caught and logged here, so a failed mail never escapes into run,
			// including when it is the failure mail itself.
			try
			{
				String name = Utilities.getSenderName(recipient);
				String email = Utilities.getSenderAddress(name);
				SurveyMailer mailer = new SurveyMailer(SystemGlobals.getCharacterEncoding());
				MailRecipient rep = new MailRecipient(recipient);
				MailMessage message = mailer.createMessage(email, name, subject, body,
						I.I_2.I(150409));
				message.addRecipient(rep);
				if (attachmentFile != null)
				{
					message.addAttachment(attachmentFile.getName(), attachmentFile.getAbsolutePath());
				}
				mailer.deliver(message);
				log.info(I.I_2.I(590178) + this.recipient
						+ I.I_2.I(92837)
						+ subject);
			}
			catch (Throwable error)
			{
				Utilities.logError(null, error, I.I_2.I(590224) + surveyData.getSurveyName()
						+ I.I_2.I(214635) + surveyData.getSurveyId() + I.I_2.I(214637));
			}
		}

		private void zipFiles(String zipFile, String exportedFile, String exportedFileName)
				throws IOException
		{
			// Level 9 is the strongest deflate compression; the zip holds one entry named after
			// the data file.
			ZipOutputStream odlozka = new ZipOutputStream(new FileOutputStream(zipFile));
			odlozka.setLevel(9);
			FileInputStream in = new FileInputStream(exportedFile);
			odlozka.putNextEntry(new ZipEntry(exportedFileName));
			int length;
			byte[] buffer = new byte[1024];
			// read returns -1 at end of file, ending the copy; data moves in 1024-byte chunks.
			while ((length = in.read(buffer)) > 0)
			{
				odlozka.write(buffer, 0, length);
			}
			// The entry is closed before the zip stream so its data is complete before the archive
			// is finished.
			odlozka.closeEntry();
			in.close();
			odlozka.close();
		}
	}

}
