/*
 * Brings the system's managers, search index, caches and cleaner threads up in a fixed order. init
 * is synchronized and guarded by a flag, so calls after a success return true without redoing
 * work. The flag is set only after every step completes. Any Throwable stops the sequence, records
 * the first error message and makes init return false.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.cleanup.ReportCleaner;
import com.bridalix.survey.business.cleanup.ResponseCleaner;
import com.bridalix.survey.business.d.RespondentCleanerThread;
import com.bridalix.survey.business.d.TrashCleaner;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.business.report.ReportFileManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.FileTypeManager;

/**
 * Initialize managers and other system classes into a known state.
 */
public class InitSystem {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.InitSystem");
	private static boolean initialized = false;
	/**
	 * Starts empty and keeps only the first failure message, since setInitError ignores later
	 * ones.
	 */
	static String initError = "";

	public static synchronized boolean init() {
		if (initialized) {
			log.info("InitSystem.init(): resources are already loaded.");
			return true;
		}

		try {
			log.info("Initializing managers");
			UserManager.init();

			if (SystemGlobals.hasEnterpriseFeatures()) {
				// Cluster membership is created before LockManager, whose constructor registers
				// its cluster listeners with ClusterMember when enterprise features are on.
				ClusterMember.getInstance();
			}

			LockManager.getInstance();
			ReportManager.getInstance();
			TaskManager.getInstance();

			ReportFileManager.getInstance();
			PanelistManager.getInstance();
			PanelManager.getInstance();

			// Initialize the search index
			SearchIndexManager.getInstance().init ();

			// Initialize the resource name lookup
			ResourceNameManager.getSurveyId ("dummy");

			Thread t = new RespondentCleanerThread();
			t.start();
			SystemGlobals.addIndefiniteThread(t);

			// Start scheduled response cleaning
			ResponseCleaner.getInstance().startThread();

			// Start scheduled trash cleaning
			TrashCleaner.getInstance().startThread();

			// Start scheduled report cleaning
			ReportCleaner.getInstance().startThread();

			// Initialize the file type cache
			FileTypeManager.getInstance ();
			
			SystemGlobals.resetTimer();

			initialized = true;
		} catch (Throwable t) {
			// getMessage may be null; setInitError stores it only if no earlier error was
			// recorded.
			setInitError(t.getMessage());
			log.fatal("Could not initialize system\n" + Utilities.getStackTraceAsString(t));
			initialized = false;
		}

		return initialized;
	}

	private static void setInitError(String errorMessage) {
		if (Utilities.isNullOrEmpty(initError)) {
			initError = errorMessage;
		}
	}

	public static String getInitError() {
		return initError;
	}
}
