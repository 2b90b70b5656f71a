/*
 * Runs survey imports off the caller's thread. importStream packs the user, stream, target id and
 * format string into an ImportThread task and passes it to one static ThreadPool that every
 * AsyncImporter shares. The pool is sized from a system property, with 5 used as the fallback. The
 * task imports the stream through SurveyXml, may rename and store the result, and then releases
 * the survey lock. If any Throwable escapes, the task logs it and mails the user a notice that
 * includes the import's start time.
 */
package survey.xml;

import strings.StringTable;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Utilities;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AsyncImporter {

	private static final Logger		log					= Logger.getLogger(StringTable.get(497137));

	/**
	 * Fallback passed to Utilities.parseInt when the pool-size property is read in the static
	 * initializer.
	 */
	private static final int		DEFAULT_POOL_SIZE	= 5;

	/**
	 * Stored at construction and copied into each task, so all imports started through one
	 * instance run as this user.
	 */
	private User2					user;

	/**
	 * Created once when the class loads, so its size is fixed for the life of the class, whatever
	 * later changes are made to the property.
	 */
	private static ThreadPool		threadPool;

	static {
		int poolSize = Utilities.parseInt(SystemGlobals.getProperty(StringTable.get(497160)), DEFAULT_POOL_SIZE);
		threadPool = new ThreadPool(StringTable.get(497203), poolSize);
	}

	public AsyncImporter(User2 user) {
		this.user = user;
	}

	/**
	 * Only hands a task to the pool. The task reads the stream later, so the caller must leave it
	 * open after this returns. parentId becomes the task's surveyId.
	 */
	public void importStream(InputStream ins, long parentId, String importAs) {
		ImportThread t = new ImportThread(user, ins, parentId, importAs);
		threadPool.execute(t);
	}

	private class ImportThread extends Thread {

		private User2		user;
		private InputStream	stream;
		private long		surveyId;
		/**
		 * Set only when an import actually starts. sendResultEmail formats it as the start time
		 * shown in the failure mail.
		 */
		private Date		startDate;
		private String		format;

		private ImportThread(User2 user, InputStream stream, long surveyId, String format) {
			super();
			setName(StringTable.get(497611));
			this.user = user;
			this.stream = stream;
			this.surveyId = surveyId;
			this.format = format;
			setPriority(Thread.MIN_PRIORITY);
			setDaemon(true);
		}

		/**
		 * Runs the import job; on failure the user is sent an e-mail.
		 */
		public void run() {
			try {
				// While the global stop flag is set, the import is skipped and only a debug line
				// is written. No mail is sent.
				if (!SystemGlobals.isAllThreadsStopped()) {
					startDate = new Date(SystemClock.getCurrentTime());
					String act = StringTable.get(258053);
					// A non-empty format replaces the default action string. After the import it
					// also becomes the survey's name, and the survey is stored with its children.
					if (!Utilities.isNullOrEmpty(format))
						act = format;
					log.debug(StringTable.get(497471));
					// The two int arguments are passed through unchanged to
					// SurveyXml.importSurveyStream.
					SurveyProxy survey = SurveyXml.importSurveyStream(user, stream, surveyId, 1, 2, act);
					try {
						if (!Utilities.isNullOrEmpty(format)) {
							survey.setSurveyName(format);
							log.debug(StringTable.get(497520));
							SurveyManager2.updateSurveyAndChildren(user, survey);
						}
					}
					finally {
						// The finally block releases the lock even when renaming or storing
						// throws. If importSurveyStream itself throws, there is no survey here to
						// release.
						survey.releaseLock();
					}
				}
				else {
					log.debug(StringTable.get(497411));
				}
			}
			catch (Throwable e) {
				// Throwable is caught, so failures in the import, the rename, the storing and the
				// lock release all end here: they are logged with the survey id and followed by
				// one mail attempt.
				Utilities.logError(user, e, StringTable.get(497568) + surveyId);
				sendResultEmail();
			}
		}

		private void sendResultEmail() {
			try {
				MailSender mailer = new MailSender(SystemGlobals.getCharacterEncoding());
				String from = user.getPreferences().getEmail();
				// With no e-mail address in the user's preferences, nothing is sent and only a
				// warning is logged.
				if (from == null) {
					log.warn(StringTable.get(497223));
					return;
				}
				String originator = Utilities.getSenderName(from);
				String encoding = Utilities.getSenderAddress(originator);
				String userLang = user.getPreferences().getLanguage();
				// A missing preferred language falls back to a fixed string-table entry. The same
				// value also picks the Locale for the date format.
				if (userLang == null) {
					userLang = StringTable.get(74851);
				}
				String subject = Utilities.getText(StringTable.get(497312), userLang);
				// The date is shown in medium style and the time in short style, in the user's
				// language.
				DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale(userLang));
				String startTime = "" + dateFormat.format(startDate);
				String text = Utilities.getMessage(StringTable.get(497345), startTime, userLang);
				RecipientAddress to = new RecipientAddress(from);
				SurveyMimeMessage m = mailer.createMessage(encoding, originator, subject, text, StringTable.get(375255));
				m.addRecipient(to);
				mailer.deliver(m);
			}
			catch (Throwable e) {
				// Mail failures are only logged, so run still ends normally and nothing is thrown
				// back to the pool.
				Utilities.logError(user, e, StringTable.get(497371) + surveyId);
			}
		}

		protected void finalize() throws Throwable {
		}
	}
}
