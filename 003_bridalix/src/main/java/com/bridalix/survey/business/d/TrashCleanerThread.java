/*
 * Runs the weekly trash cleanup for TrashCleaner. The thread sleeps until the configured day and
 * hour, then, if this server may clean, walks the trash folder tree. It deletes surveys trashed
 * more than 30 days ago together with their respondents, language copies, cache entries and
 * uploaded files, and it removes subfolders left empty. TrashCleaner.runCleanupNow can call
 * deleteSurveys from another thread, so a synchronized running flag keeps two cleanups from
 * overlapping. Schedule and pause values are read from the TrashCleaner fields each time they are
 * used.
 */
package com.bridalix.survey.business.d;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SurveyDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.LongList;

import java.util.ArrayList;
import java.util.Calendar;

class TrashCleanerThread extends Thread {

	private boolean cleanupRunning = false;

	final TrashCleaner trashCleaner;

	protected TrashCleanerThread(TrashCleaner trashCleaner) {
		super();
		this.trashCleaner = trashCleaner;
		setPriority(Thread.MIN_PRIORITY);
		setName("TrashCleanerThread");
		setDaemon(true);
	}

	public void run() {

		while (true) {
			try {
				if (SystemGlobals.isAllThreadsStopped()) {
					// stop all background threads
					TrashCleaner.log.info("TrashCleanerThread.run(): stop the thread.");
					return;
				}

				try {
					// The stop check is repeated after this sleep, because a stop can be requested
					// while the thread sleeps for up to a week.
					sleep(calculateSleepTime());
				} catch (InterruptedException ie) {
					TrashCleaner.log
							.info("TrashCleanerThread.sleep() thread is interrupted, exiting (might be a shutdown).");
					break;
				}

				if (SystemGlobals.isAllThreadsStopped()) {
					// stop all background threads
					TrashCleaner.log.info("TrashCleanerThread.run(): stop the thread.");
					return;
				}

				TrashCleaner.log.debug("TrashCleanerThread.run()");
				// On a cluster member that is not the controller the cleanup is skipped, and the
				// thread sleeps until the next week's slot.
				if (!shouldRunCleanup()) {
					continue;
				}
				deleteSurveys();
			} catch (Exception ex) {
				Utilities.logException((String) null, (Throwable) ex, "TrashCleanerThread.run()");
				// try to restart.
				if (!this.isAlive()) {
					this.start();
				}
			}
		}
	}

	/**
	 * For cluster servers, only cluster controller can run the cleaner; For point version, the
	 * cleaner will always run the deletion
	 */
	private boolean shouldRunCleanup() {
		if (SystemGlobals.hasEnterpriseFeatures()) {
			ClusterMember cluster = ClusterMember.getInstance();
			if (cluster.isClusterController())
				return true;
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Deletes expired surveys and empty folders from the trash can, unless a deletion is
	 * already running.
	 */
	final void deleteSurveys() {
		String message = "TrashCleanerThread.deleteSurveys(): method is already under execution, ignore the additional call.";
		// This unsynchronized check is only a quick exit; tryMarkDeleting repeats it under the
		// lock, so only one caller proceeds.
		if (isDeleting()) {
			TrashCleaner.log.info(message);
			return;
		}

		// mark the deletion as running
		if (!tryMarkDeleting(true)) {
			TrashCleaner.log.info(message);
			return;
		}

		// trash can folder
		deleteTrashFolders(-4L);

		// deleteTrashFolders catches exceptions itself, so the flag is reset even after a cleanup
		// that failed.
		tryMarkDeleting(false);
	}

	/**
	 * Each subfolder is cleaned recursively before this level checks whether it is empty and
	 * deletes it; then this folder's expired surveys are deleted. An exception ends the work on
	 * this folder only, and the caller's loop goes on with the next sibling.
	 */
	private void deleteTrashFolders(long folderId) {
		try {
			User2 systemUser = SystemGlobals.getSystemUser();
			SurveyFolder folder = com.bridalix.survey.business.SurveyManager2
					.getSurveyFolder(systemUser, folderId);

			// first delete child folders if any
			for (ListItem item : (ArrayList<ListItem>) folder.getSubFolders()) {
				deleteTrashFolders(item.getListItemId());

				SurveyFolder childFolder = com.bridalix.survey.business.SurveyManager2
						.getSurveyFolder(systemUser, item.getListItemId());
				if (childFolder.isEmpty()) {
					String folderName = childFolder.getFolderName();
					TrashCleaner.log.info("About to delete trash-folder  " + folderName);
					com.bridalix.survey.business.SurveyManager2
							.deleteSurveyFolder(systemUser, item.getListItemId());
					TrashCleaner.log.info("trash-folder deleted successfully: " + folderName);
				}
			}

			// now delete the surveys in the folder if any need to be deleted
			ArrayList surveys = folder.getSurveys();
			if (surveys != null && 0 < surveys.size()) {
				for (int i = 0; i < surveys.size(); i++) {
					long surveyId = ((ListItem) surveys.get(i)).getListItemId();

					if (isTrashedSurveyExpired(surveyId)) {
						TrashCleaner.log.info("About to delete trashed survey " + surveyId);
						// Database rows are deleted first, then the folder's survey list is
						// updated, then the uploaded files on disk are removed.
						deleteSurvey(surveyId);
						folder.removeSurvey(surveyId);
						TrashCleaner.log.info("trashed survey " + surveyId
								+ " was deleted successfully");
						// if the survey has uploaded files, delete those files too
						FileManager.deleteSurveyFolder(surveyId);
						TrashCleaner.log.info("Uploaded files for trashed survey " + surveyId
								+ " was deleted successfully");
					}
				}
			}
		} catch (Exception ex) {
			Utilities.logException((String) null, (Throwable) ex, "TrashCleanerThread.deleteSurveys()");
		}
	}

	/**
	 * Returns true if the survey was trashed more than 30 days ago. A survey with neither
	 * deletion attribute set is not treated as expired.
	 */
	private boolean isTrashedSurveyExpired(long surveyId) throws PersistenceException {
		SurveyDB sdb = new SurveyDB();
		String deletedBy = sdb.getAttribute(surveyId, "deletedBy");
		String lastDeleted = sdb.getAttribute(surveyId, "deletedDate");

		long deletedDate = 0;
		try {
			deletedDate = Long.parseLong(lastDeleted);
		} catch (Exception ex) {
			// ignore, deletedDate remains 0
		}

		// if deletedDate is 0 and deletedBy is empty, the survey was not trashed
		if (deletedDate == 0 && Utilities.isNullOrEmpty(deletedBy)) {
			return false;
		}

		// 30 days
		if (2592000000L < TimeUtil.getLongTime() - deletedDate) {
			// 2,592,000,000 ms is 30 days. If deletedBy is set but the date is 0, the age equals
			// the current time, so the survey counts as expired.
			return true;
		}

		return false;
	}

	/**
	 * Respondents and language copies are deleted before the main survey's rows, and the cache
	 * entry is cleared last. A PersistenceException gets this method added to its trace and is
	 * rethrown, leaving the later steps undone.
	 */
	private void deleteSurvey(long surveyId) throws PersistenceException {
		try {
			deleteRespondents(surveyId);

			deleteSurveyLanguages(surveyId);
			SurveyDB sdb = new SurveyDB();
			sdb.deleteSurveyWithQuestions(surveyId);
			// remove survey object from cache
			CacheManager.removeSurvey(surveyId);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("TrashCleaner.deleteSurvey()");
			throw e;
		}
	}

	private void deleteSurveyLanguages(long surveyId) throws PersistenceException {
		User2 systemUser = SystemGlobals.getSystemUser();
		ArrayList languages = SurveyManager2.getSurvey(systemUser, surveyId).getSurveyLanguages();
		SurveyDB sdb = new SurveyDB();
		SurveyProxy survey;
		for (int i = 0; i < languages.size(); i++) {
			survey = SurveyManager2.getSurveyForLanguage(systemUser, surveyId,
					(String) languages.get(i));
			// The language lookup can return the main survey itself; it is skipped here because
			// deleteSurvey deletes it afterwards.
			if (survey != null && survey.getSurveyId() != surveyId) {
				sdb.deleteSurveyWithQuestions(survey.getSurveyId());
			}
		}

	}

	private void deleteRespondents(long surveyId) throws PersistenceException {

		LongList ids;
		RespondentDB rDb = new RespondentDB();
		try {
			while (true) {
				// Ids are fetched again after each batch. Because the fetched respondents are
				// deleted, the loop ends when a null or empty batch comes back.
				ids = rDb.getRespondentIds(surveyId, 100);

				if ((ids == null) || (ids.size() == 0))
					break;

				for (int i = 0; i < ids.size(); i++) {
					// delete each resp and sleep for sometime, so we do not
					// overwhelm
					// the database with huge number of deletes done in
					// succession.
					rDb.deleteRespondent(ids.get(i));

					try {
						// With the 200 ms default pause, 1,000 respondents add at least 200
						// seconds. An interrupt only logs a warning, and deletion continues.
						sleep(trashCleaner.respondentDeletionInterval);
					} catch (InterruptedException ie) {
						TrashCleaner.log
								.warn("TrashCleanerThread.deleteRespondents() thread is interrupted while sleeping: "
										+ Utilities.getStackTraceAsString(ie));
					}
				}
			}
		} catch (PersistenceException e) {
			e.addMethodCallTrace("TrashCleaner.deleteRespondents()");
			throw e;
		}
	}

	private long calculateSleepTime() {
		Calendar current = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		// Moves today's date to the configured weekday and hour within the current Calendar week.
		// Example for Saturday 03:00: on Wednesday 10:00 the target is that Saturday; on Saturday
		// 05:00 the target has already passed, so a week is added.
		next.set(Calendar.DAY_OF_WEEK, trashCleaner.dayToRun);
		next.set(Calendar.HOUR_OF_DAY, trashCleaner.hourToRun);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);

		if (current.after(next)) {
			next.add(Calendar.WEEK_OF_YEAR, 1);
		}

		long sleepTime = next.getTimeInMillis() - current.getTimeInMillis();
		// The fallback is 604,800,000 ms, one week.
		if (sleepTime < 0) {
			// fall back to one week
			sleepTime = 7 * 24 * 60 * 60 * 1000L;
		}

		TrashCleaner.log.info("TrashCleanerThread: next execution - " + next.getTime().toString()
				+ ", sleep time: " + Utilities.formatDuration(sleepTime));

		TrashCleaner.log.debug("TrashCleanerThread: respondent deletion inverval: "
				+ trashCleaner.respondentDeletionInterval);

		return sleepTime;

	}

	protected boolean isDeleting() {
		return this.cleanupRunning;
	}

	/**
	 * Setting the flag to true fails while a cleanup already holds it; setting it to false always
	 * succeeds.
	 */
	private synchronized boolean tryMarkDeleting(boolean run) {
		if (run && this.cleanupRunning) {
			return false;
		}

		this.cleanupRunning = run;
		return true;
	}

}
