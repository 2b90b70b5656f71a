/*
 * Brings the system-wide services up once. initialize() is synchronized and guarded by the static
 * started flag, so once a run succeeds, later calls only log and return true. Services are created
 * or reached in a fixed order, then the background cleaners are started, then the timer is reset.
 * Any Throwable stops the sequence. Its message is kept in fatal and false is returned, so a later
 * call runs every step again from the start.
 */
package com.bridalix.survey.business;

import search.LuceneIndex;

import app.panelist.PanelistEventListener;
import app.panelist.SignupSurveyCache;
import cleanup.ReportDrilldownCleaner;
import cleanup.SurveyCleaner;
import cleanup.TrashCleaner;
import com.bridalix.survey.business.report.ReportFileManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.MimeTypeChecker;

/**
 * Initializes the system wide services at startup.
 */
public class SystemStartup {

    protected static Logger logger = Logger.getLogger(I.I_2.I(420234));
    private static boolean started = false;
    /**
     * Starts empty. recordFatalError writes it only while it is still empty, so getFatal reports
     * the first failure, not the latest one.
     */
    static String fatal = "";

    /**
     * Initializes the system and prepares the program for service.
     */
    public static synchronized boolean initialize()
    {
        // Prevent initializing more than once.
        if (started)
        {
            logger.info(I.I_2.I(420278)); return true;
        }

        try {
			logger.info(I.I_2.I(420327));

			UserManager.init();

			// The cluster manager is only created when the enterprise flag is set. Every other
			// step runs regardless of it.
			if (SystemGlobals.hasEnterpriseFeatures()) {
				ClusterManager.getInstance();
			}

			SessionManager.getInstance();

			ReportManager.getInstance();

			TaskManager.getInstance();
			ReportFileManager.getInstance();

			PanelistEventListener.getInstance();

			SignupSurveyCache.getInstance();

			LuceneIndex.getInstance().initialize();
			ResourceNameManager.getSurveyId(I.I_2.I(420349));

			// The survey cleaner is started here and also registered with SystemGlobals as an
			// indefinite thread. The drilldown and trash cleaners are singletons that are started
			// through their own startCleaner calls.
			SurveyCleaner memoryCleaner = new SurveyCleaner();
			memoryCleaner.start();
			SystemGlobals.addIndefiniteThread(memoryCleaner);

			ReportDrilldownCleaner reportDrilldownCleaner = ReportDrilldownCleaner.getInstance();
			reportDrilldownCleaner.startCleaner();

			TrashCleaner trashCleaner = TrashCleaner.getInstance();
			trashCleaner.startCleaner();

			MimeTypeChecker.getInstance();

			SystemGlobals.resetTimer();

			// Set only after every step has returned. A failure part way through leaves the
			// earlier services in place, and the next call runs the whole sequence again.
			started = true;
			return started;
		} catch (Throwable e) {
			recordFatalError(e.getMessage());
			logger.fatal(I.I_2.I(420355) + Utilities.getStackTraceAsString(e));
			started = false;
			return started;
		}
	}

    /**
     * Prevents overwriting fatal error message.
     */
    private static void recordFatalError(String fm)
    {
        if (Utilities.isNullOrEmpty(fatal)) fatal = fm;
    }

    public static String getFatal() { return fatal; }
}
