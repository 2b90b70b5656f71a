/*
 * Runs one low-priority daemon thread that wakes every hour and has FileManager delete upload temp
 * files older than a day. A failed round is logged and the loop goes on, so one error does not
 * stop later cleanings. An interrupt or SystemGlobals.isAllThreadsStopped ends the thread.
 */
package com.bridalix.survey.business.cleanup;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

/**
 * Singleton that runs the scheduled response cleaning: every hour it deletes the files that
 * respondents uploaded to the upload temp folder (RespondentUploadServlet) and that no response
 * took over within a day (FileManager.deleteOldTempFiles).
 */
public class ResponseCleaner {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.cleanup.ResponseCleaner");

	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, so one round runs each hour.
	 */
	private static final long CLEAN_INTERVAL = 60L * 60L * 1000L;
	/**
	 * 86,400,000 ms; a file uploaded at 10:00 is removed by the first round after 10:00 the next
	 * day.
	 */
	private static final long TEMP_FILE_MAX_AGE = 24L * 60L * 60L * 1000L;

	private static ResponseCleaner instance = new ResponseCleaner();

	private Thread thread;

	private ResponseCleaner() {
	}

	public static ResponseCleaner getInstance() {
		return instance;
	}

	/**
	 * Starts the cleaning thread once; later calls return false.
	 */
	public synchronized boolean startThread() {
		// Synchronized together with this null check, so only the first call creates a thread.
		if (thread != null) {
			return false;
		}

		thread = new Thread("ResponseCleanerThread") {
			public void run() {
				while (!SystemGlobals.isAllThreadsStopped()) {
					try {
						sleep(CLEAN_INTERVAL);
					} catch (InterruptedException ie) {
						log.info("ResponseCleanerThread is interrupted, exiting (might be a shutdown).");
						return;
					}
					// The catch sits inside the loop, so an exception ends only the current round
					// and not the thread.
					try {
						FileManager.deleteOldTempFiles(TEMP_FILE_MAX_AGE);
					} catch (Exception e) {
						Utilities.logException((String) null, (Throwable) e, "ResponseCleaner: delete old temp files");
					}
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
		thread.start();
		SystemGlobals.addIndefiniteThread(thread);
		return true;
	}
}
