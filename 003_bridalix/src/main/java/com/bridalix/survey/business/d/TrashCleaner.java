package com.bridalix.survey.business.d;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Calendar;

/**
 * Singleton holding the trash cleanup schedule, read from system properties when the class loads;
 * it starts at most one TrashCleanerThread.
 */
public class TrashCleaner {

	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.business.thread.TrashCleaner");

	/**
	 * Milliseconds to pause after each single respondent deletion; overridden by
	 * bridalix.trashCleaner.respondentDeletionInterval.
	 */
	private static final long DEFAULT_DELETION_INTERVAL = 200;
	// default day to run is Saturday
	private static final int DEFAULT_DAY_TO_RUN = 7;
	/**
	 * Hour of day 0 to 23 in local time, used with Calendar.HOUR_OF_DAY; 3 means 03:00.
	 */
	private static final int DEFAULT_HOUR_TO_RUN = 3;
	// only items trashed more than 30 days ago are deleted
	private static final long trashRetentionPeriod = 30L * 24L * 60L * 60L * 1000L;

	private static TrashCleaner instance = new TrashCleaner();

	private TrashCleanerThread thread;

	int hourToRun = Utilities.toInt(SystemGlobals
			.getProperty("bridalix.trashCleaner.hourToRun"),
			DEFAULT_HOUR_TO_RUN);

	int dayToRun;
	long respondentDeletionInterval;

	private TrashCleaner() {
		String dayToRunStr = SystemGlobals
				.getProperty("bridalix.trashCleaner.dayToRun");
		if (Utilities.isNullOrEmpty(dayToRunStr)) {
			dayToRun = DEFAULT_DAY_TO_RUN;
		} else {
			// Lower-cased, so "Monday" and "MONDAY" both match; only full English day names are
			// recognised.
			dayToRunStr = dayToRunStr.toLowerCase();
			if (dayToRunStr.equals("monday")) {
				dayToRun = Calendar.MONDAY;
			} else if (dayToRunStr.equals("tuesday")) {
				dayToRun = Calendar.TUESDAY;
			} else if (dayToRunStr.equals("wednesday")) {
				dayToRun = Calendar.WEDNESDAY;
			} else if (dayToRunStr.equals("thursday")) {
				dayToRun = Calendar.THURSDAY;
			} else if (dayToRunStr.equals("friday")) {
				dayToRun = Calendar.FRIDAY;
			} else if (dayToRunStr.equals("saturday")) {
				dayToRun = Calendar.SATURDAY;
			} else if (dayToRunStr.equals("sunday")) {
				dayToRun = Calendar.SUNDAY;
			} else {
				// unknown value, run on Friday
				dayToRun = Calendar.FRIDAY;
			}
		}

		respondentDeletionInterval = Utilities.toLong(SystemGlobals
				.getProperty("bridalix.trashCleaner.respondentDeletionInterval"),
				DEFAULT_DELETION_INTERVAL);

	}

	public static TrashCleaner getInstance() {
		return instance;
	}

	/**
	 * Starts the thread for deleting old responses. Call this method once only
	 * before start using this clas.
	 * 
	 * @return true if deletion thread has been started, false otherwise (can be
	 *         called only once).
	 */
	public synchronized boolean startThread() {
		// A second call returns false; synchronized so two concurrent callers cannot start two
		// threads.
		if (this.thread != null) {
			return false;
		}

		thread = new TrashCleanerThread(this);
		thread.start();
		SystemGlobals.addIndefiniteThread(thread);
		return true;
	}

	/**
	 * invoke the trash cleanup at this time.
	 * 
	 * @throws IllegalAccessException if the cleaner thread is not started
	 */
	public synchronized boolean runCleanupNow() throws IllegalAccessException {
		if (this.thread == null)
			throw new IllegalAccessException(
					"The cleaner thread is not yet started. Call startThread() first");

		// Runs on the caller's thread; if a scheduled cleanup is already running, deleteSurveys
		// returns at once and this still returns true.
		thread.deleteSurveys();

		return true;
	}

}
