package cleanup;

import Strings.StringTable;

import com.bridalix.survey.exception.SurveyException;

import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SurveyDB;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.AbandonedSurveyEvent;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Thread to handle stray respondents.
 * If a respondent has no answering activity for more than
 * IDLE_THRESHOLD_MS, the respondent is either abandoned or logged.
 *
 */
public class SurveyCleaner extends Thread {
    protected static Logger logger = Logger.getLogger(StringTable.get(422005));

    public boolean flag      = false;

    /** Cleanup interval time in milliseconds. */
    private long intervalMillis;

    private HashMap activeSurveys;

    // Constants

    /** If an in-progress, unfinished respondent hasn't been active in this time, it is handled. */
    private static final long IDLE_THRESHOLD_MS         = 15l * 60 * 1000;

    /** Cleanup interval in milliseconds (normally 2 minutes) */
    private static final long DEFAULT_INTERVAL_MS       = 2l * 60 * 1000;

    /** Number of iterations before the survey caches are refreshed. */
    private static final int INITIAL_COUNT = 1;

    // Fields

    /** The day of last file cleanup. */
    private int lastCleanupDay = 0;

    // Methods

    /**
     * Create a survey cleaner thread with default intervals.
     */
    public SurveyCleaner() {
        // The default interval is 2 minutes (120,000 ms), and no constructor sets any other value.
        this.intervalMillis = DEFAULT_INTERVAL_MS;

        setPriority(Thread.NORM_PRIORITY);
        setName(StringTable.get(423717));

        // As a daemon, this thread does not keep the VM alive. The loop also returns by itself
        // once shutdown is flagged.
        setDaemon(true);
    }

    /**
     * Each pass classifies idle respondents, abandons or logs them, refreshes survey dates in
     * cluster mode and prunes old generated files. An exception ends the pass; it is logged and
     * the loop retries after one second.
     */
    public void run() {
        // Both lists are reused across passes and cleared after their handler runs, so a
        // respondent is handled only in the pass that classified it.
        ArrayList endList = new ArrayList();
        ArrayList logList = new ArrayList();
        int refreshCount = 0;

        while (true) {  // loop out when the system is exiting
            try {
                // Checked first, so no cache work starts once shutdown has begun.
                if (SystemGlobals.isAllThreadsStopped()) return;
                if (logger != null && !SystemGlobals.isAllThreadsStopped()) {
                    logger.debug(StringTable.get(423551));
                }
                activeSurveys = CacheManager.getRespondentKeys();

                if (!SystemGlobals.isAllThreadsStopped() && logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(423581) + activeSurveys.toString());
                }

                // The keys of the active map are respondent ids. toArray takes a snapshot, so
                // changes to the map during the pass do not disturb this iteration.
                classifySurveys(activeSurveys.keySet().toArray(), endList, logList);
                abandonRespondents(endList);
                endList.clear();
                logInactive(logList);
                logList.clear();

                refreshCount = refreshSurveyCaches(refreshCount);

                // Delete generated files over 180 days old, once a day
                cleanupOldFiles();

                try {
                    // An interrupt during this sleep ends the loop, and with it the thread.
                    sleep(this.intervalMillis);
                } catch (InterruptedException ie) {
                    logger.warn(StringTable.get(423598));
                    break;
                }
            } catch (Exception e) {
                Utilities.logException(null, e, StringTable.get(423551));
                // Wait a little before retrying.
                try { sleep(1000); } catch (InterruptedException iex) {
                                     logger.warn(StringTable.get(423662) +
                                        Utilities.getStackTraceAsString(iex));
                                   }
                if (!isAlive()) start();
            }
        }
    }

    /**
     * Investigate each active respondent.
     * Add them to one of the lists, or neither of them.
     * @param cachedIds
     * @param toBeAbandoned   the list of respondents to abandon
     * @param toBeLogged      the list of respondents to log
     */
    private void classifySurveys(Object[] cachedIds, ArrayList toBeAbandoned, ArrayList toBeLogged) {
        boolean isFinished, isInactive, hasAnswers, hasProgress, isWaiting;
        RespondentDB respondentDao;
        Respondent respondent;

        respondentDao = new RespondentDB();

        // A respondent idle for no more than IDLE_THRESHOLD_MS (15 minutes = 900,000 ms) goes into
        // neither list.
        for (int i = 0; i < cachedIds.length; i++) {
            String respondentId = (String)cachedIds[i];
            respondent = CacheManager.getRespondentByKey(respondentId);
            // A null means the id is still a key in the active map but no respondent is found for
            // it, so it is skipped.
            if (respondent == null) {
                // Nothing to do.
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(423054) + respondent.getRespondentId());
                }

                // Check the time since the last activity on the respondent.

                if (SystemClock.getCurrentTime() - respondent.getAccessTime() > IDLE_THRESHOLD_MS) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(423069));
                    }

                    // Any one of these five flags keeps the respondent from being abandoned; it is
                    // logged and evicted instead.
                    isInactive = !RespondentManager.isRespondentActive(respondent);
                    isFinished = respondent.isPartial();
                    hasAnswers = respondent.getCompletedDate() > 0;
                    hasProgress = respondent.getPageCount() >=
                            SystemGlobals.getMaxStoreAttempt();
                    isWaiting = hasPendingLink(respondent);

                    if (isFinished || isInactive || hasAnswers || hasProgress || isWaiting) {
                        toBeLogged.add(respondent);
                        if (logger.isDebugEnabled()) {
                            logger.debug(StringTable.get(423087) + isFinished + StringTable.get(423128) + isInactive
                                    + StringTable.get(423147) + hasAnswers + StringTable.get(423164) + hasProgress
                                    + StringTable.get(423192) + isWaiting);
                        }
                    }
                    else if (!SystemGlobals.hasEnterpriseFeatures()) {
                        // Outside cluster mode, an idle respondent with none of the flags is
                        // abandoned directly.
                        toBeAbandoned.add(respondent);
                        logger.debug(StringTable.get(423226) + respondent.getPageCount());
                    }
                    else if (respondent.isPersisted()) {
                        // We have a timed survey, compare the stored update time to the cached one.

                        try {
                            // In cluster mode only timed respondents are decided. A stored update
                            // newer than the cached one means the record changed after this cache
                            // last saw it, so the respondent is only logged. Untimed respondents
                            // in cluster mode go into neither list.
                            long mostRecentUpdate = respondentDao.getLastUpdatedDate(respondent.getRespondentId());
                            if (mostRecentUpdate > respondent.getLastSaved()) {
                                toBeLogged.add(respondent);
                                logger.debug(StringTable.get(423287));
                            }
                            else {
                                toBeAbandoned.add(respondent);
                                logger.debug(StringTable.get(423351) + respondent.getPageCount() + StringTable.get(423370));
                            }
                        } catch (SurveyException sx) {
                            // If the lookup fails, the respondent is evicted and left out of both
                            // lists.
                            respondent.incrementPageCount();
                            logger.warn(StringTable.get(423423) + respondent.getRespondentId() +
                                        StringTable.get(423497) + Utilities.getStackTraceAsString(sx));
                        }
                    } else {
                        toBeLogged.add(respondent);
                        logger.debug(StringTable.get(423514));
                    }
                }
            }
        }
    }

    /**
     * Reload the dates of all cached surveys.
     * @param refreshCount  the number of iterations done so far
     * @return the next mark in the count
     */
    private int refreshSurveyCaches(int refreshCount) {
        SurveyDB surveyStore;
        HashMap surveyCache;
        String surveyId;
        Survey2 s;

        // Only cluster mode reloads survey dates. Otherwise the count passes through unchanged.
        if (!SystemGlobals.hasEnterpriseFeatures()) return refreshCount;

        // With INITIAL_COUNT at 1, the first call returns 1 and skips, and the next call reloads
        // and returns 0. Dates therefore reload every second pass, roughly every 4 minutes at the
        // default interval.
        if (refreshCount < INITIAL_COUNT) {
            return ++refreshCount;
        }
        
        surveyStore = new SurveyDB();

        // Iterates over a copy of the cache map, so concurrent changes to the live cache do not
        // affect this loop.
        surveyCache = (HashMap) CacheManager.getSurveyKeys().clone();
        for (Iterator iterator = surveyCache.keySet().iterator();
                iterator.hasNext();) {
            surveyId = (String) iterator.next();
            s = CacheManager.getSurveyByKey(surveyId);
            if (s != null) {
                try {
                    // The null is cast to select the Connection overload. A failure for one survey
                    // is logged and the remaining surveys still reload.
                    surveyStore.findRespondentCount(s, (Connection) null);
                } catch (Exception ex) {
                    Utilities.logException(null, ex, StringTable.get(422938) + surveyId);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(422992) + surveyId);
                }
            }
        }

        return 0;
    }

    /**
     * For each respondent, evict it from the cache.
     * If neither finished nor stored, close its survey and log.
     * @param logList
     */
    private void logInactive(ArrayList logList) {
        User2 user = SystemGlobals.getSystemUser();

        for (int i = 0; i < logList.size(); i++) {
            Respondent respondent = (Respondent)logList.get(i);

            try {
                // Every listed respondent is evicted from the respondent cache, whatever the flags
                // below say.
                RespondentManager.evictRespondentFromCache(respondent.getRespondentId());

                boolean closedOrExpired, completed, saved, partial;

                closedOrExpired = respondent.isPartial();
                saved = respondent.isFlagged();
                partial = respondent.isMarked();
                // Only respondents that are neither finished nor stored close their survey and get
                // an info line. All others are just evicted.
                completed = !closedOrExpired && !saved;

                if (completed) {
                    try {
                         SurveyProxy survey;

                        survey = SurveyManager2.getSurvey(user, respondent.getSurveyId());
                        // A failure to load or close the survey is ignored, so the log line below
                        // is still written.
                        survey.decrementInProgressRespondentCount();

                    } catch (Exception ex) {
                    }

                    if (respondent.getCompletedDate() > 0) {
                        logger.info(StringTable.get(422510) + respondent.getRespondentId() + StringTable.get(422723));
                    }
                    else {
                        String waitString = completed ? (StringTable.get(422787) + respondent.getPageCount() + StringTable.get(422796)) : "";
                        String partialString = partial ? StringTable.get(422823) : "";
                        logger.info(StringTable.get(422510) + respondent.getRespondentId() + StringTable.get(422853) + waitString
                                + partialString);
                    }
                }
            }
            catch (Exception e) {
                // A failure on one respondent is logged and the loop continues with the next.
                Utilities.logException(null, e, StringTable.get(422883) + respondent.getRespondentId() + StringTable.get(101619) + respondent.getSurveyId());
            }
        }
    }

    /** @param toBeMarkedAbandoned  respondents to abandon */
    private void abandonRespondents(ArrayList toBeMarkedAbandoned) {
        User2 user = SystemGlobals.getSystemUser();

        for (int i = 0; i < toBeMarkedAbandoned.size(); i++) {
            Respondent respondent = (Respondent)toBeMarkedAbandoned.get(i);

            // Unlocked before anything else, so the lock is released even if the survey lookup or
            // store below fails.
            respondent.setFinishClicked(false);

            try {
                SurveyProxy survey = SurveyManager2.getSurvey(user, respondent.getSurveyId());

                try {
                    // The store, section reorder and abandon event apply only to respondents the
                    // respondent manager still counts as active. Eviction and the log line apply to
                    // every respondent that gets this far.
                    if (RespondentManager.isRespondentActive(respondent)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(StringTable.get(422439) + respondent.getRespondentId());
                        }

                        RespondentManager.storeLiveRespondent(survey, respondent.getRespondentId());

                        // Close the survey if no data was submitted
                        if (respondent.getCompletedDate() == 0) {
                            survey.decrementInProgressRespondentCount();
                        }

                        AbandonedSurveyEvent event = new AbandonedSurveyEvent(null);
                        event.setSurveyId(survey.getSurveyId());
                        event.setRespondentId(respondent.getRespondentId());
                        EventBusManager.instance().send(event, 0, 8,
                            survey.getSurveyId());
                    }

                    RespondentManager.evictRespondentFromCache(respondent.getRespondentId());

                    // Progress above 1 is logged at info level; anything lower is logged only at
                    // debug.
                    if (respondent.getPageCount() > 1) {
                        logger.info(StringTable.get(422510) + respondent.getRespondentId() +
                                    StringTable.get(422547) + respondent.getPageCount()
                                    + StringTable.get(422575));
                    }
                    else {
                        logger.debug(StringTable.get(422510) + respondent.getRespondentId() +
                                    StringTable.get(422547) + respondent.getPageCount()
                                    + StringTable.get(422575));
                    }
                }
                catch (SurveyException ex) {
                    // A SurveyException from the steps above becomes a warning. Other failures,
                    // including those from the survey lookup, go to the outer handler.
                    logger.warn(StringTable.get(422585) + respondent.getRespondentId() +
                                StringTable.get(422639) + Utilities.getStackTraceAsString(ex));
                }
            } catch (Exception e) {
                Utilities.logException(null, e, StringTable.get(422680) + respondent.getRespondentId() + StringTable.get(101619) + respondent.getSurveyId());
            }
        }
    }

    /** Check if there is a way to get out of the survey.
     * @param respondent
     * @return true if there is a pending link, next or invitation to go to.
     */
    private boolean hasPendingLink(Respondent respondent) {
        // Without a survey that loads and is open there is no way out, so the result is false.
        SurveyProxy survey = null;
        try {
            survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), respondent.getSurveyId());
        } catch (SurveyException ex1) {
            Utilities.logException(null, ex1, StringTable.get(422258) + respondent.getSurveyId());
            return false;
        }

        if (survey.getMultipleSubmissions()) {
            return false;
        }

        BitSet featureFlags = survey.getPreventMethods();
        long nextId;

        // Errors in either check are logged and count as no pending link.
        if (featureFlags.get(1)) {
            try {
                nextId = SurveyManager2.getIpAddressCount(survey.getSurveyId(), respondent.getIpAddress());

                // Any positive next id counts as a pending link.
                if (nextId > 0) {
                    return true;
                }
            } catch (SurveyException ex) {
                Utilities.logException(null, ex, StringTable.get(422299) + respondent.getRespondentId() +
                            StringTable.get(101619) +
                            respondent.getSurveyId());
            }
        }

        if (featureFlags.get(3)) {
            long entryCount;
            try {
                entryCount = Invitation.getCompletedRespondentId(respondent.getInviteeId());

                if (entryCount > 0 && entryCount != respondent.getRespondentId()
                    || entryCount == -1) {
                    return true;
                }
            } catch (SurveyException ex2) {
                Utilities.logException(null, ex2, StringTable.get(422365) + respondent.getRespondentId() + StringTable.get(101619) +
                            respondent.getSurveyId());
            }
        }

        return false;
    }

    private void cleanupOldFiles() throws IOException {
if (logger.isDebugEnabled()) logger.debug(StringTable.get(422069));

        // Runs at most once per calendar day. lastCleanupDay starts at 0, which no day of month
        // equals, so the first pass always cleans.
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ==
            lastCleanupDay)
            return;

        lastCleanupDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        File cssDir = FileManager.getFailedInterviewerDataFolder();
        // Only files in the failed interviewer data folder whose lowercased name ends with the
        // configured suffix are candidates.
        File[] generatedFiles = cssDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(StringTable.get(423741));
            } } );

        long now = SystemClock.getCurrentTime();

        // The l suffix keeps the 180-day product (15,552,000,000 ms) in long, since it exceeds int
        // range. A file that cannot be deleted is logged and the rest are still checked.
        for (int i = 0; i < generatedFiles.length; i++) {
            File currFile = generatedFiles[i];

            // 180 * 24 * 60 * 60 * 1000 = 180 days in milliseconds
            if (180l * 24 * 60 * 60 * 1000 < (now - currFile.lastModified())) {
                if (!currFile.delete()) {
                    logger.error(StringTable.get(422135) +
                                 currFile.getCanonicalPath());
                }
            }
        }
if (logger.isDebugEnabled()) logger.debug(StringTable.get(422194));
    }
}
