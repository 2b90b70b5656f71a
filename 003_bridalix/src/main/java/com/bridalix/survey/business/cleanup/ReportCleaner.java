/*
 * Runs one low-priority daemon thread that, once a day, asks ReportDB for the drill-down reports
 * to delete and removes them one by one through ReportManager. The thread sleeps before each
 * round, so the first cleaning happens a full day after startThread. On a server with enterprise
 * features only the cluster controller cleans. Both the sleep and the deletion loop check
 * SystemGlobals.isAllThreadsStopped, so a shutdown ends the work early.
 */
package com.bridalix.survey.business.cleanup;

import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.database.ReportDB;
import com.bridalix.survey.util.IdPairSet;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongPairList;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

/**
 * Singleton that runs the scheduled report cleaning: once a day it deletes the drill-down reports
 * that ReportDB.getDrilldownsToDelete() names (those declared for deletion and those whose cached
 * files are older than 90 days), with their data and files.
 */
public class ReportCleaner {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.cleanup.ReportCleaner");

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day between rounds.
	 */
	private static final long CLEAN_INTERVAL = 24L * 60L * 60L * 1000L;
	// cached drill-down files older than this are deleted
	private static final long DRILLDOWN_MAX_AGE = 90L * 24L * 60L * 60L * 1000L;
	// pause after each deleted report, so the cleaning does not load the database
	private static final long DELETION_INTERVAL = 1000L;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ReportCleaner instance = new ReportCleaner();

	/**
	 * Stays null until startThread runs; after that it is never reset, which is what makes later
	 * calls return false.
	 */
	private Thread thread;

	private ReportCleaner() {
	}

	public static ReportCleaner getInstance() {
		return instance;
	}

	/**
	 * Starts the cleaning thread once; later calls return false.
	 */
	public synchronized boolean startThread() {
		// Being synchronized with this null check keeps two callers from starting two cleaning
		// threads.
		if (thread != null) {
			return false;
		}

		thread = new Thread("ReportCleanerThread") {
			public void run() {
				while (!SystemGlobals.isAllThreadsStopped()) {
					try {
						// Sleeping comes before cleaning, so a restart postpones the next round by
						// a full interval.
						sleep(CLEAN_INTERVAL);
					} catch (InterruptedException ie) {
						log.info("ReportCleanerThread is interrupted, exiting (might be a shutdown).");
						return;
					}
					// in a cluster only the cluster controller cleans
					if (!SystemGlobals.isAllThreadsStopped() && (!SystemGlobals.hasEnterpriseFeatures()
							|| ClusterMember.getInstance().isClusterController())) {
						deleteReports();
					}
				}
			}
		};
		// The thread is registered with SystemGlobals after it starts, so the system can stop it
		// with its other indefinite threads; as a daemon it also never holds the JVM open.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
		thread.start();
		SystemGlobals.addIndefiniteThread(thread);
		return true;
	}

	void deleteReports() {
		try {
			// The cutoff is now minus 90 days, so with now = T, cached files written before T −
			// 7,776,000,000 ms qualify.
			IdPairSet pairs = new ReportDB().getDrilldownsToDelete(TimeUtil.getLongTime() - DRILLDOWN_MAX_AGE);
			// Report pairs are deleted first, then drill-down pairs, through the same loop.
			deleteReports(pairs.getReportPairs());
			deleteReports(pairs.getDrilldownPairs());
		} catch (Exception e) {
			Utilities.logException((String) null, (Throwable) e, "ReportCleaner.deleteReports()");
		}
	}

	private void deleteReports(LongPairList surveyReportIds) throws Exception {
		// The stop flag is checked before each deletion, so a shutdown leaves the remaining
		// reports for a later round.
		for (int i = 0; i < surveyReportIds.size() && !SystemGlobals.isAllThreadsStopped(); i++) {
			// In each pair the first value is the survey id and the second is the drill-down
			// report id.
			log.info("ReportCleaner: delete drill-down report " + surveyReportIds.getSecond(i)
					+ " of survey " + surveyReportIds.getFirst(i));
			ReportManager.deleteDrilldownReport(surveyReportIds.getFirst(i), surveyReportIds.getSecond(i));
			Thread.sleep(DELETION_INTERVAL);
		}
	}
}
