/*
 * Runs a daemon loop that sweeps the respondent cache every two minutes. classifyRespondents sorts
 * respondents idle longer than fifteen minutes into a store list and a drop list.
 * storeAndRemoveFromCache stores and evicts the first list, and removeFromCache only evicts the
 * second. With enterprise features it also refreshes cached survey respondent counts every second
 * pass, and once per calendar day it deletes failed interviewer zip files older than 180 days. The
 * loop ends when SystemGlobals reports all threads stopped or when the normal sleep is
 * interrupted.
 */
package com.bridalix.survey.business.d;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SurveyDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.AbandonedSurveyEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;

public class RespondentCleanerThread extends Thread {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.thread.RespondentCleanerThread");

    public boolean enabled = false;

    /**
     * The constructor overwrites this initial value with defaultSleepInterval, so each pass sleeps
     * 120,000 ms.
     */
    private long sleepInterval = 2 * 60 * 1000L;
    /**
     * Refreshed from CacheManager at the start of each pass; only its key set is used, and it is
     * copied to an array before classification.
     */
    private HashMap respondentMap;

    // respondent expires in 15 minutes
    private static final long respondentTimeout = 15 * 60 * 1000L;

    // checks respondents map every 2 minutes
    private static final long defaultSleepInterval = 2 * 60 * 1000L;

    // updates the respondent counts only every second loop
    private static final int countUpdateInterval = 1;

    /**
     * Day of month of the last failed-data cleanup; it starts at 0, which never matches
     * Calendar.DATE (1 to 31), so the first pass always cleans.
     */
    private int lastCleanDay = 0;

    public RespondentCleanerThread() {
        super();

        this.sleepInterval = defaultSleepInterval;
        setPriority(Thread.NORM_PRIORITY);
        setName("RespondentCleanerThread" );
        // As a daemon thread it does not keep the JVM running at shutdown.
        setDaemon(true);
    }

    /**
     * Periodically checks the cached respondents. Timed-out respondents are
     * removed from the cache, some of them after being stored into the
     * database.
     */
    public void run() {

        // this loop does the cache clean up operation every 2 minutes
        ArrayList respondentsToStore = new ArrayList();
        // Both working lists are created once, filled by classifyRespondents and cleared right
        // after they are processed in each pass.
        ArrayList partialRespondents = new ArrayList();
        // Pass counter handed to updateRespondentCounts, which returns the value to keep for the
        // next pass.
        int respondentCountUpdateInterval = 0;
        while (true) {
            try {
                // Checked before any work, so a stop request ends the thread at the start of the
                // next pass.
                if (SystemGlobals.isAllThreadsStopped()) {
                    // stop all background threads
                    return;
                }

                if (log != null && !SystemGlobals.isAllThreadsStopped())
                    log.debug("RespondentCleanerThread.run()");

                // check respondents
                respondentMap = CacheManager.getRespondentKeys();
                if (!SystemGlobals.isAllThreadsStopped())
                    if (log.isDebugEnabled())
                        log.debug("Respondent map: " + respondentMap.toString());

                // Copying the keys into an array gives classification a fixed set to walk, even if
                // the cache changes meanwhile.
                Object[] keys = respondentMap.keySet().toArray();
                classifyRespondents(keys, respondentsToStore, partialRespondents);

                // store respondents and remove them from cache
                storeAndRemoveFromCache(respondentsToStore);
                respondentsToStore.clear();

                // remove partial/not storable respondents from cache
                removeFromCache(partialRespondents);
                partialRespondents.clear();

                // respondent counts are only updated for enterprise system
                respondentCountUpdateInterval = updateRespondentCounts(respondentCountUpdateInterval);

                // clean up the failed data folder
                cleanInterviewerFailedDataFolder();

                // sleep
                try {
                    RespondentCleanerThread.sleep(this.sleepInterval);
                } catch (InterruptedException ie) {
                    log.info("RespondentCleanerThread.sleep() thread is interrupted, exiting (might be a shutdown).");
                    break;
                }
            } catch (Exception ex) {
                // Any exception aborts the rest of the pass, including the two-minute sleep; after
                // a one-second pause the loop starts a new pass.
                Utilities.logException((String) null, (Throwable) ex, "RespondentCleanerThread.run()");

                // try to restart.
                try {
                    RespondentCleanerThread.sleep(1000L);
                } catch (InterruptedException ie) {
                    log.warn("RespondentCleanerThread.sleep() thread is interrupted:" + Utilities.getStackTraceAsString(ie));
                }
                if (!this.isAlive()) {
                    this.start();
                }
            }
        }
    }

    /**
     * Only respondents idle longer than respondentTimeout are classified. Example: last access at
     * 10:00 and a pass at 10:16 gives 16 minutes, more than 15, so the respondent is classified;
     * at 10:14 it is left for a later pass. Enterprise respondents whose database check fails go
     * into neither list and stay cached.
     */
    private void classifyRespondents(Object[] respondentKeys, ArrayList respondentsToStore, ArrayList respondentsToDelete) {
        // One database helper is reused for every cluster check in this pass.
        RespondentDB respondentDb = new RespondentDB();
        for (int i = 0; i < respondentKeys.length; i++) {
            Respondent respondent = CacheManager.getRespondentByKey((String) respondentKeys[i]);
            // The key may have been evicted since the snapshot, so a missing respondent is
            // skipped.
            if (respondent == null) {
                continue;
            }
            if (log.isDebugEnabled())
                log.debug("\t- respondent " + respondent.getRespondentId());

            // if respondent not accessed for 15 minutes, we store it
            long elapsedTime = TimeUtil.getLongTime() - respondent.getAccessTime();
            if (elapsedTime > RespondentCleanerThread.respondentTimeout) {
                if (log.isDebugEnabled())
                    log.debug("\t\t has timed out.");

                // Any one of the five conditions below sends the respondent to the drop list;
                // storing is considered only when all of them are false.
                boolean isNotStorable = !RespondentManager.isRespondentActive(respondent);
                boolean isLoadedByAdmin = respondent.isPartial();
                boolean isCompleted = respondent.getCompletedDate() > 0;
                // The page count serves as the store-attempt counter. It is incremented when the
                // enterprise last-updated lookup fails, and once it reaches
                // SystemGlobals.getMaxStoreAttempt() the respondent is dropped without storing.
                boolean maxStoreAttempsReached = respondent.getPageCount() >= SystemGlobals.getMaxStoreAttempt();
                // Evaluated for every timed-out respondent, and it may query the database for the
                // survey, IP counts and invitations.
                boolean isMultipleSubmissionRejected = isMultipleSubmissionRejected(respondent);

                // respondents that are removed without storing
                if (isLoadedByAdmin || isNotStorable || isCompleted || maxStoreAttempsReached || isMultipleSubmissionRejected) {

                    // delete from cache
                    respondentsToDelete.add(respondent);
                    if (log.isDebugEnabled()) {
                        log.debug("\t\t delete from cache: isLoadedByAdmin = " + isLoadedByAdmin + ", isNotStorable = "
                                + isNotStorable + ", isCompleted = " + isCompleted + ", maxStoreAttempsReached = "
                                + maxStoreAttempsReached + ", isMultipleSubmissionRejected = " + isMultipleSubmissionRejected);
                    }
                } else { // normal case

                    // for point version, store and delete
                    if (!SystemGlobals.hasEnterpriseFeatures()) {
                        // add to store list
                        respondentsToStore.add(respondent);
                        log.debug("\t\t store and delete from cache, current storeAttemptCount = " + respondent.getPageCount());
                    } // end point version
                    // for enterprise version, before storing and deleting, we need to check
                    // if the respondent is already updated by another cluster server
                    // in which situation just delete it from cache but NOT STORE
                    else if (respondent.isPersisted()) { // enterprise version
                        try {
                            // If another server wrote later, for example database time 1,000
                            // against lastSaved 900, storing would overwrite newer data, so the
                            // cached copy is only dropped. Equal or older database times lead to a
                            // store.
                            if (respondentDb.getLastUpdatedDate(respondent.getRespondentId()) > respondent.getLastSaved()) {
                                // respondent already updated by another cluster server
                                // just delete, not store
                                respondentsToDelete.add(respondent);
                                log.debug("\t\t respondent was updated by another server, delete from cache.");
                            } else {
                                respondentsToStore.add(respondent);
                                log.debug("\t\t tried to store " + respondent.getPageCount()
                                        + " times, store and delete from cache (cluster check).");
                            }

                        } catch (PersistenceException pe) {
                            // After a failed lookup the respondent is in neither list and remains
                            // cached. The raised count makes a later pass drop it once the maximum
                            // attempt count is reached.
                            respondent.incrementPageCount();
                            log
                                    .warn("RespondentCleanerThread: Attempt to get last updated time for respondent "
                                            + respondent.getRespondentId() + " failed. Cause:\n"
                                            + Utilities.getStackTraceAsString(pe));
                        }
                    } // end enterprise version
                    else {
                        // In enterprise mode a respondent that was never persisted is dropped
                        // without storing.
                        respondentsToDelete.add(respondent);
                        log.debug("\t\t not persisted, delete from cache.");
                    }
                }
            }
        }
    }
    
    /*
     * updates the respondent counts of the cached surveys from the database
     */
    private int updateRespondentCounts(int respondentCountUpdateInterval) {
        // only do this for enterprise system
        if (!SystemGlobals.hasEnterpriseFeatures())
            return respondentCountUpdateInterval;
        
        // only do this when respondentCountUpdateInterval reaches countUpdateInterval
        if(respondentCountUpdateInterval < countUpdateInterval) {
            // With countUpdateInterval 1, one pass moves the counter from 0 to 1. The next pass
            // finds 1, refreshes the counts and returns 0, so counts are refreshed every second
            // pass.
            return respondentCountUpdateInterval + 1;
        }
        
        SurveyDB surveyDb = new SurveyDB();
        // copy the cache survey map
        HashMap cacheSurveysMap = (HashMap) CacheManager.getSurveyKeys().clone();
        // Iterates a shallow clone of the survey key map, so changes to the cache during the loop
        // do not affect iteration.
        for (Object key : cacheSurveysMap.keySet()) {
            // A survey evicted since the clone was made comes back null and is skipped.
            Survey2 survey = CacheManager.getSurveyByKey((String) key);
            if (survey != null) {
                try {
                    // Failures are logged per survey, so one failing survey does not stop the
                    // rest.
                    surveyDb.findRespondentCount(survey, (Connection) null);
                } catch (Exception ex) {
                    //don't worry about the exception
                    Utilities.logException((String) null, (Throwable) ex, "RespondentCleanerThread: findRespondentCount, survey " + key);
                }
                if (log.isDebugEnabled())
                    log.debug("RespondentCleanerThread: Update respondent counts for survey " + key);
            }
        }
        return 0;
    }

    /**
     * Evicts every listed respondent. Only those neither partial nor flagged also have their
     * survey's in-progress count decremented and their removal logged. A failure for one
     * respondent is logged and the loop moves on to the next.
     */
    private void removeFromCache(ArrayList respondentsToRemove) {
        User2 systemUser = SystemGlobals.getSystemUser();// user to remove not storable
        for (int i = 0; i < respondentsToRemove.size(); i++) {
            Respondent respondent = (Respondent) respondentsToRemove.get(i);
            try {
                RespondentManager.evictRespondentFromCache(respondent.getRespondentId());
                boolean isPartial = respondent.isPartial();
                boolean isFlagged = respondent.isFlagged();
                boolean isPanelistProfileRespondent = respondent.isMarked();
                boolean shouldRemoveFromSurvey = !isPartial && !isFlagged;
                if (shouldRemoveFromSurvey) {
                    try {
                        // A failure to load the survey or to decrement the count is ignored, so
                        // the eviction already done stands.
                        SurveyManager2.getSurvey(systemUser, respondent.getSurveyId()).decrementInProgressRespondentCount();
                    } catch (Exception ex) { // this shouldn't stop the process
                    }
                    if (respondent.getCompletedDate() > 0) {
                        log.info("RespondentCleanerThread: respondent " + respondent.getRespondentId()
                                + " has been removed from cache. Respondent has already completed.");
                    } else {
                        String tryCount = shouldRemoveFromSurvey ? ", after " + respondent.getPageCount()
                                + " failed attempts to store." : "";
                        String panelistProfileRepsondent = isPanelistProfileRespondent ? ", panelist profile respondent" : "";
                        log.info("RespondentCleanerThread: respondent " + respondent.getRespondentId()
                                + " has been removed from cache " + tryCount + panelistProfileRepsondent);
                    }
                }
            } catch (Exception exception) {
                Utilities.logException((String) null, (Throwable) exception, "RespondentCleanerThread: remove from cache: respondent"
                        + respondent.getRespondentId() + ", survey " + respondent.getSurveyId());
            }
        }
    }

    /**
     * Stores each listed respondent as the system user, sends an abandoned-survey event and then
     * evicts it. If storing throws, eviction is skipped and the respondent stays cached, so a
     * later pass classifies it again.
     */
    private void storeAndRemoveFromCache(ArrayList respondentsToStore) {
        SurveyProxy survey = null;
        User2 systemUser = SystemGlobals.getSystemUser();// user to store the respondents
        for (int i = 0; i < respondentsToStore.size(); i++) {
            Respondent respondent = (Respondent) respondentsToStore.get(i);
            respondent.setFinishClicked(false);
            try {
                survey = SurveyManager2.getSurvey(systemUser, respondent.getSurveyId());
                try {
                    // Activity is checked again here; an inactive respondent is evicted without
                    // being stored and without an event.
                    if (RespondentManager.isRespondentActive(respondent)) {
                        if (log.isDebugEnabled())
                            log.debug("RespondentCleanerThread.storeAndRemoveFromCache(): Storing respondent "
                                    + respondent.getRespondentId());
                        RespondentManager.storeLiveRespondent(survey, respondent.getRespondentId());
                        // Completed respondents (completed date above 0) leave the in-progress
                        // count unchanged.
                        if (respondent.getCompletedDate() == 0)
                            survey.decrementInProgressRespondentCount();
                        // send event - abandoned survey
                        AbandonedSurveyEvent event = new AbandonedSurveyEvent(null);
                        event.setSurveyId(survey.getSurveyId());
                        event.setRespondentId(respondent.getRespondentId());
                        EventBusManager.instance().send(event, 0, 8,
                                survey.getSurveyId());
                    }
                    // remove from cache only after the above execution
                    RespondentManager.evictRespondentFromCache(respondent.getRespondentId());

                    // A save at the second or a later attempt is logged at info; a first-attempt
                    // save is logged only at debug.
                    if (respondent.getPageCount() > 1) {
                        log.info("RespondentCleanerThread: respondent " + respondent.getRespondentId()
                                + " was successfully saved at " + respondent.getPageCount() + " attempt.");
                    } else
                        log.debug("RespondentCleanerThread: respondent " + respondent.getRespondentId()
                                + " was successfully saved at " + respondent.getPageCount() + " attempt.");
                } catch (PersistenceException pe) {
                    log.warn("RespondentCleanerThread: Attempt to store respondent " + respondent.getRespondentId()
                            + " failed. Increase attempt count. Cause:\n" + Utilities.getStackTraceAsString(pe));
                }
            } catch (Exception exception) {
                Utilities.logException((String) null, (Throwable) exception, "RespondentCleanerThread: store respondent "
                        + respondent.getRespondentId() + ", survey " + respondent.getSurveyId());
            }
        }
    }

    /**
     * If multiple submissions are not allowed, checks whether the respondent is
     * rejected by the IP address check or by the invitation check.
     */
    private boolean isMultipleSubmissionRejected(Respondent respondent) {
        SurveyProxy survey = null;
        try {
            survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), respondent.getSurveyId());
        } catch (PersistenceException pe2) {
            Utilities.logException((String) null, (Throwable) pe2, "RespondentCleanerThread: getting survey " + respondent.getSurveyId());
            // If the survey cannot be loaded, the respondent counts as not rejected.
            return false;
        }
        // check multiple submission
        if (survey.getMultipleSubmissions())
            return false;

        BitSet preventMethods = survey.getPreventMethods();
        // prevent by IP address
        if (preventMethods.get(1)) {
            try {
                // Any earlier submission from the same IP address for this survey rejects the
                // respondent. A lookup failure is logged and falls through to the invitation
                // check.
                if (SurveyManager2.getIpAddressCount(survey.getSurveyId(), respondent.getIpAddress()) > 0) {
                    return true;
                }
            } catch (PersistenceException e) {
                Utilities.logException((String) null, (Throwable) e,
                        "RespondentCleanerThread: check ip restricted multiple submission " + respondent.getRespondentId()
                                + ", survey " + respondent.getSurveyId());
            }

        }
        // prevent by invitation
        if (preventMethods.get(3)) {
            try {
                long completedRespondent = com.bridalix.survey.business.invitation.Invitation.getCompletedRespondentId(respondent
                        .getInviteeId());
                // Example: the invitee's completed respondent id is 57 and this respondent is 42,
                // so someone else already completed and this one is rejected. A value of 42, or 0,
                // is not rejected by this branch.
                if (completedRespondent > 0 && completedRespondent != respondent.getRespondentId()) {
                    return true;
                } else if (completedRespondent == -1) {
                    // do not know if it is completed, so could be
                    return true;
                }
            } catch (PersistenceException e) {
                Utilities.logException((String) null, (Throwable) e, "RespondentCleanerThread: check invitation restricted multiple submission "
                        + respondent.getRespondentId() + ", survey " + respondent.getSurveyId());
            }

        }
        // Reached when neither prevention check found a match or both lookups failed.
        return false;
    }

    /**
     * Runs at most once per day of month. lastCleanDay is set before the folder is listed, so if
     * the cleanup fails later in this method it is not retried until the date changes.
     */
    private void cleanInterviewerFailedDataFolder() throws IOException {
        if (log.isDebugEnabled())
            log.debug("RespondentCleanerThread.cleanInterviewerFailedDataFolder(): start");
        // clean up once a day only
        if (Calendar.getInstance().get(Calendar.DATE) == lastCleanDay)
            return;
        lastCleanDay = Calendar.getInstance().get(Calendar.DATE);

        // get all files under the folder
        File folder = FileManager.getFailedInterviewerDataFolder();
        // Only names ending in zip, compared without regard to case, are listed.
        File[] files = folder.listFiles(new ZipFileFilter(this));
        long currentTime = TimeUtil.getLongTime();;
        // failedRecLifetime is 180 days
        final long failedRecLifetime = ((long) 1000) * 60 * 60 * 24 * 180;
        // 180 days is 15,552,000,000 ms: a file last modified 181 days ago is deleted, and one
        // modified 179 days ago is kept.
        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            // check the last modified time for each file
            if (failedRecLifetime < currentTime - file.lastModified()) {
                // if it has expired from the last modified time, remove it
                boolean success = file.delete();
                // A failed delete is logged, and the remaining files are still processed.
                if (!success) {
                    log.error("RespondentCleanerThread.run(): file could not be deleted: " + file.getCanonicalPath());
                }
            }
        }
        if (log.isDebugEnabled())
            log.debug("RespondentCleanerThread.cleanInterviewerFailedDataFolder(): end");
    }

}
