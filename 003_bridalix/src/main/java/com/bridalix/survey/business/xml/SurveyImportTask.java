/*
 * Runs a survey import on a background daemon thread. The caller's stream goes through
 * SurveyXml.importSurvey with reports, then the optional new name is applied, the survey is saved
 * with SurveyManager2.updateSurvey, and finally the lock that importSurvey leaves on the survey is
 * released and the stream is closed.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.InputStream;

/**
 * Imports a survey document (with its reports) into a folder in a background thread. A new name,
 * if given, replaces the name in the document.
 */
public class SurveyImportTask {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.SurveyImportTask");

	private User2 user;

	public SurveyImportTask(User2 user) {
		this.user = user;
	}

	/**
	 * Returns at once, before any reading. The thread takes over the stream and closes it, so the
	 * caller must neither read nor close it afterwards. Failures are only logged and never reach
	 * the caller.
	 */
	public void startImport(final InputStream is, final long folderId, final String newName) {
		Thread thread = new Thread("Survey import") {
			public void run() {
				SurveyProxy survey = null;
				try {
					// creation type 2, as the older import made the survey: no default reports at creation,
					// the import event adds them only when the document brought none
					survey = SurveyXml.importSurvey(user, is, folderId, SurveyXml.EXPORT_WITH_REPORTS, 2, newName);
					// The name is set again here because importSurvey keeps the document's own
					// name whenever it has one. The trimmed name wins. For example, "  Spring  "
					// becomes "Spring".
					if (!Utilities.isNullOrEmpty(newName))
						survey.setSurveyName(newName.trim());
					SurveyManager2.updateSurvey(user, survey);
					log.info("SurveyImportTask: imported survey '" + survey.getSurveyName() + "' (id " + survey.getSurveyId() + ") into folder " + folderId);
				} catch (Throwable t) {
					log.error("SurveyImportTask: import into folder " + folderId + " failed:\n" + Utilities.getStackTraceAsString(t));
				} finally {
					// survey stays null when importSurvey throws, so a lock is released only for a
					// survey that was actually returned.
					if (survey != null)
						survey.releaseLock();
					try {
						is.close();
					} catch (IOException e) {
						log.warn("SurveyImportTask: could not close the import stream: " + e.getMessage());
					}
				}
			}
		};
		// As a daemon thread, a running import does not keep the JVM alive at shutdown.
		thread.setDaemon(true);
		thread.start();
	}
}
