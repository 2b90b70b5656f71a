/*
 * Imports a survey document from a stream on a shared pool of background threads. startImport
 * queues an ImportThread holding the requesting user, the stream, the target folder id and an
 * optional encoding; the thread imports the survey into that folder, optionally updates it,
 * releases the survey lock, and on any failure logs the error and mails the user a notice.
 */
package survey.export;

import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.MailRecipient;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class RespondentImporter
{
	public RespondentImporter(User2 user)
	{
		this.user = user;
	}

	protected static Logger log = Logger.getLogger(I.I_2.I(590684));
	private static final int DEFAULT_THREADS = 5;
	private User2 user;

	private static ThreadPool importQueue;
	/**
	 * Pool size comes once from a system property, falling back to DEFAULT_THREADS (5); every
	 * importer shares this pool.
	 */
	static
	{
		int max = Utilities.toInt(SystemGlobals.getProperty(I.I_2.I(590737)), DEFAULT_THREADS);
		importQueue = new ThreadPool(I.I_2.I(590780), max);
	}
	
	/**
	 * The stream is read later on a pool thread, so it has to stay open after this call returns.
	 */
	public void startImport(InputStream is, long folderId, String encoding)
	{
		//Add an import thread to the queue
		ImportThread import_ = new ImportThread(user, is, folderId, encoding);
		importQueue.execute(import_);
	}

	private class ImportThread extends Thread
	{
		private ImportThread(User2 user, InputStream is, long folderId, String encoding)
		{
			this.setName(I.I_2.I(591188));
			this.user = user;
			this.data = is;
			this.folderId = folderId;
			this.encoding = encoding;
			
			this.setPriority(Thread.MIN_PRIORITY);
			this.setDaemon(true);
		}

		private User2 user;
		private InputStream data;
		private long folderId;
		private Date now;
		private String encoding;

		@Override
		public void run()
		{
			try
			{
				// A global stop request ends the import before anything is read, with only a debug
				// log.
				if (SystemGlobals.isAllThreadsStopped())
				{
					log.debug(I.I_2.I(590988));
					return;
				}

				SurveyProxy survey = null;
				now = new Date(SystemClock.getCurrentTime());
				// A fixed default encoding is used when none, or an empty one, was given.
				String enc = I.I_2.I(170134);
				if (Utilities.isNullOrEmpty(encoding) == false)
				{
					enc = encoding;
				}
				log.debug(I.I_2.I(591048));
				// The import runs as a special user built from -3 and the requester's language,
				// not as the requesting user.
				survey = SurveyXmlFacade.importSurveyFromStream(UserManager.createSpecialUser(-3,
						user.getPreferences().getLanguage()), this.data, this.folderId, 
						1, 2, enc);
				// The finally block releases the survey lock whether or not the update below
				// succeeds.
				try
				{
					if (Utilities.isNullOrEmpty(encoding) == false)
					{
						//encoding was manually selected, so it will be changed for the survey
						survey.setSurveyName(encoding);

						log.debug(I.I_2.I(591097));
						SurveyManager2.updateSurveyAndChildren(this.user, survey);
					}
				}
				finally
				{
					survey.releaseLock();
				}
				
			}
			catch (Throwable e)
			{
				// Errors from the import, the update or the lock release are logged with the
				// folder id before the user is notified.
				Utilities.logError(this.user, e, I.I_2.I(591145) + folderId);
				reportFailure();
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
		}

		/***********************************************
		 * Private methods
		 ***********************************************/

		private void reportFailure()
		{
			// Every error is caught and logged, so a failed notice never escapes from run.
			try
			{
				SurveyMailer mailer = new SurveyMailer(SystemGlobals.getCharacterEncoding());
				String mailTo = user.getPreferences().getEmail();
				// Without an address in the user's preferences only a warning is logged and no
				// mail is sent.
				if (mailTo == null)
				{
					log.warn(I.I_2.I(590800));
					return;
				}
				String name = Utilities.getSenderName(mailTo);
				String email = Utilities.getSenderAddress(name);

				String language = user.getPreferences().getLanguage();
				if (language == null)
				{
					language = I.I_2.I(84128);
				}
				String subject = Utilities.getText(I.I_2.I(590889), language);
				DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.SHORT, new Locale(language));
				String startDate = "" + formatter.format(this.now);
				String bodyText = Utilities.getMessage(I.I_2.I(590922), startDate,
						language);

				MailRecipient rep = new MailRecipient(mailTo);
				MailMessage message = mailer.createMessage(email, name, subject, bodyText,
						I.I_2.I(150409));
				message.addRecipient(rep);
				mailer.deliver(message);
			}
			catch (Throwable error)
			{
				Utilities.logError(this.user, error, I.I_2.I(590948)
						+ folderId);
			}
		}
	}

}
