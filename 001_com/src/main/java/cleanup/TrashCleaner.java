/*
 * Empties the survey trash once a week on a daemon thread: it walks the trash folder tree, purges
 * expired surveys with their respondents and language variants, and deletes subfolders left empty.
 * The singleton's constructor reads the hour, weekday and per-deletion pause from system
 * properties. startCleaner creates and starts the thread once, and triggerCleanup runs a cleanup
 * directly on the caller's thread. The thread's loop sleeps until the configured slot and cleans
 * only when enterprise features are off or this node is the cluster coordinator. claimRunning
 * keeps a scheduled run and a triggered run from deleting at the same time.
 */
package cleanup;

import Strings.StringTable;

import com.bridalix.survey.exception.SurveyException;

import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.SurveyDB;

import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

/** Singleton.
 * Cleanup thread to clean out trash on a weekly basis.
 * <p>
 * Runs on a configurable day of week and hour.
 *
 */
public class TrashCleaner {
    protected static Logger logger = Logger.getLogger(StringTable.get(420384));

    /** Default pause time in between database operations */
    private static final long DEFAULT_PAUSE_MS = 200;
    /**
     * Fallbacks for the constructor: Saturday when the weekday property is null or empty, and 3
     * a.m. for the hour.
     */
    private static final int DEFAULT_DAY_OF_WEEK = Calendar.SATURDAY;
    private static final int DEFAULT_HOUR = 3;

    /** Expired is more than this.  30 days. */
    private static final long THIRTY_DAYS_MS = 30l * 24 * 60 * 60 * 1000;

    /**
     * Built at class load, so the properties are read once and later changes to them have no
     * effect.
     */
    private static TrashCleaner INSTANCE = new TrashCleaner();

    private TrashCleanerThread cleanerThread;

    /** Hour of day when cleanup runs. */
    private int hourOfDay;

    /** 1..7 between Sunday and Saturday, including.  Determines day of week to clean. */
    private int dayOfWeek;

    /** How long to wait between each respondent deletion. */
    private long pauseMillis;

    /** Let the constructor be private, so the class can't be instantiated from the outside */
    private TrashCleaner() {
        String weekdayName;

        // The hour goes straight into Calendar.HOUR_OF_DAY, where a value outside 0..23 is rolled
        // by the lenient Calendar into another hour or day; DEFAULT_HOUR is passed as the
        // fallback.
        this.hourOfDay = Utilities.parseInt(
                SystemGlobals.getProperty(StringTable.get(420501)), DEFAULT_HOUR);

        weekdayName = SystemGlobals.getProperty(StringTable.get(420537));
        if (Utilities.isNullOrEmpty(weekdayName)) {
            dayOfWeek = DEFAULT_DAY_OF_WEEK;
        }
        else {
            // Matching uses the lowercased value; each branch maps one looked-up name to a
            // Calendar weekday constant.
            weekdayName = weekdayName.toLowerCase();

            if (weekdayName.equals(StringTable.get(420572))) {
                dayOfWeek = Calendar.MONDAY;
            } else if (weekdayName.equals(StringTable.get(420579))) {
                dayOfWeek = Calendar.TUESDAY;
            } else if (weekdayName.equals(StringTable.get(420587))) {
                dayOfWeek = Calendar.WEDNESDAY;
            } else if (weekdayName.equals(StringTable.get(420597))) {
                dayOfWeek = Calendar.THURSDAY;
            } else if (weekdayName.equals(StringTable.get(420606))) {
                dayOfWeek = Calendar.FRIDAY;
            } else if (weekdayName.equals(StringTable.get(420613))) {
                dayOfWeek = Calendar.SATURDAY;
            } else if (weekdayName.equals(StringTable.get(420622))) {
                dayOfWeek = Calendar.SUNDAY;
            } else {
                // A value that matches no name falls back to Friday, unlike a missing or empty
                // value, which gets DEFAULT_DAY_OF_WEEK, Saturday.
                dayOfWeek = Calendar.FRIDAY;
            }
        }

        // Pause between single respondent deletions in purgeRespondents, with DEFAULT_PAUSE_MS,
        // 200 ms, as the fallback.
        pauseMillis = Utilities.parseLong(SystemGlobals.getProperty(StringTable.get(420629)), DEFAULT_PAUSE_MS);
    }

    /** The only way to obtain an instance. */
    public static TrashCleaner getInstance() {
        return INSTANCE;
    }

    /**
     * Start the trash cleaner thread.
     * Can only be started once in the life of a VM.
     */
    public synchronized boolean startCleaner() {
        // Synchronized, so two callers can't both see null and start two threads; once started,
        // later calls return false.
        if (cleanerThread != null) return false;

        cleanerThread = new TrashCleanerThread();
        cleanerThread.start();
        SystemGlobals.addIndefiniteThread(cleanerThread);

        return true;
    }

    /**
     * Trigger a trash cleanup
     * @throws IllegalAccessException when there is no cleanup thread to activate
     */
    public synchronized boolean triggerCleanup() throws IllegalAccessException {
        // When a thread exists, cleanup runs synchronously on the caller's thread, and because
        // this method locks the singleton, a second trigger waits for the first.
        if (cleanerThread == null) throw new IllegalAccessException(StringTable.get(420437));

        cleanerThread.cleanup();
        return true;
    }

    private class TrashCleanerThread extends Thread {
        /**
         * Changed only through claimRunning; true while a cleanup on any thread walks the trash.
         */
        private boolean cleanupRunning = false;

        protected TrashCleanerThread() {
            setPriority(Thread.MIN_PRIORITY);
            setName(StringTable.get(421327));
            setDaemon(true);
        }

        public void run() {
            // The shutdown flag is checked before and after the long sleep, so a stop during the
            // sleep prevents a late cleanup.
            while (true) {  // loop out when the system is exiting
                try {
                    if (SystemGlobals.isAllThreadsStopped()) {
                        logger.info(StringTable.get(421200));
                        break;
                    }
                    try {
                        // An interrupt ends the thread instead of recomputing the delay.
                        sleep(calculateDelayMs());
                    } catch (InterruptedException ie) {
                        logger.warn(StringTable.get(421243));
                        break;
                    }

                    if (SystemGlobals.isAllThreadsStopped()) {
                        logger.info(StringTable.get(421200));
                        break;
                    }

                    logger.debug(StringTable.get(421302));

                    if (shouldRunCleanup()) {
                        cleanup();
                    }
                } catch (Exception e) {
                    // The error is logged and the loop goes on, sleeping to the next slot again.
                    Utilities.logException(null, e, StringTable.get(421302));
                    if (!isAlive()) start();
                }
            }
        }

        /**
         * Without enterprise features every node cleans; with them only the cluster coordinator
         * does.
         */
        private boolean shouldRunCleanup() {
            if (SystemGlobals.hasEnterpriseFeatures()) {
            return ClusterManager.getInstance().isCoordinator();
            } else {
                return true;
            }
        }

        /**
         * A quick unlocked check first; claimRunning then re-checks and sets the flag under the
         * thread object's lock, so of two callers arriving together only one proceeds.
         */
        private void cleanup() {
            String alreadyRunningMessage = StringTable.get(421101);
            if (isCleanupRunning()) {
                logger.info(alreadyRunningMessage);
                return;
            }

            boolean gotIt = claimRunning(true);

            if (!gotIt) {
                logger.info(alreadyRunningMessage);
                return;
            }

            // Start from the trash folder
            cleanTree(-4L);

            // cleanTree catches Exception itself, so ordinary errors in the walk don't skip this
            // release.
            claimRunning(false);
        }

        /**
         * Depth-first: each subfolder is cleaned before its emptiness is judged, so a folder whose
         * surveys all expired is deleted in the same pass; this folder's own surveys are checked
         * after its subfolders.
         */
        private void cleanTree(long folderId) {
            ArrayList items;
            SurveyFolder folder;
            SurveyFolder childFolder;
            ListItem li;
            String folderName;
            User2 user;

            try {
                user = SystemGlobals.getSystemUser();

                folder = SurveyManager2.getSurveyFolder(user, folderId);
                for (ListItem subFolder : (ArrayList<ListItem>) folder.getSubFolders()) {
                    cleanTree(subFolder.getListItemId());
                    // Reloaded after the recursive clean, so isEmpty sees the deletions just made.
                    childFolder = SurveyManager2.getSurveyFolder(user,
                            subFolder.getListItemId());
                    if (childFolder.isEmpty()) {
                        folderName = childFolder.getFolderName();
                        logger.info(StringTable.get(420925)
                                    + folderName);
                        SurveyManager2.deleteSurveyFolder(user, subFolder.getListItemId());
                        logger.info(StringTable.get(420956)
                                    + folderName);
                    }
                }

                items = folder.getSurveys();
                if (items != null && 0 < items.size()) {
                    for (int i = 0; i < items.size(); i++) {
                        li = (ListItem)items.get(i);
                        // Only surveys that isExpired accepts are purged and removed from the
                        // folder; the rest stay in the trash.
                        if (isExpired(li.getListItemId())) {
                            logger.info(StringTable.get(420992) + li.getListItemId());
                            purgeSurvey(li.getListItemId());
                            folder.removeSurvey(li.getListItemId());
                            logger.info(StringTable.get(421024) + li.getListItemId() +
                                        StringTable.get(421040));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception abandons the rest of this folder but stops here, so the parent
                // goes on with its next subfolder.
                Utilities.logException(null, e, StringTable.get(421066));
            }
        }

        /** @return true if this survey is eligible for deletion from the trash. */
        private boolean isExpired(long surveyId) throws Exception {
            // lastVisited is parsed as epoch milliseconds; attributeValue matters only when that
            // timestamp is missing.
            long lastSeenMillis, age;
            String attributeValue, lastVisited;

            SurveyDB surveyStore = new SurveyDB();
            attributeValue = surveyStore.getAttribute(surveyId, StringTable.get(311660));
            lastVisited = surveyStore.getAttribute(surveyId, StringTable.get(311670));
            lastSeenMillis = 0;
            try {
                // A null, empty or non-numeric value leaves lastSeenMillis at 0.
                lastSeenMillis = Long.parseLong(lastVisited);
            } catch (Exception e) {
                // nothing to do
            }

            // Missing attribute is equivalent to a very long age
            if (lastSeenMillis == 0) {
                // With no timestamp, a survey also lacking attributeValue is kept; if
                // attributeValue is present, the age below is measured from 0, far beyond 30 days,
                // so the survey is purged.
                if (Utilities.isNullOrEmpty(attributeValue)) {
                    // Do not touch this survey.
                    return false;
                }
            }

            // Is it older than 30 days?

            age = SystemClock.getCurrentTime() - lastSeenMillis;
            // Strictly more than 30 days, 2,592,000,000 ms: last seen 31 days ago gives
            // 2,678,400,000 ms and expires, exactly 30 days does not.
            if (THIRTY_DAYS_MS < age) return true;

            return false;
        }

        /**
         * Delete the survey and everything associated with it.
         * <p>
         * This function is not transactional
         * @throws SurveyException on database errors.
         */
        private void purgeSurvey(long surveyId) throws SurveyException {
            // Respondents go first, then language variants, then the survey itself, and the cache
            // entry last; an exception stops the later steps and leaves earlier deletions done.
            try {
                purgeRespondents(surveyId);
                purgeChildren(surveyId);
                SurveyDB surveyStore = new SurveyDB();
                surveyStore.deleteSurveyWithQuestions(surveyId);
                CacheManager.removeSurvey(surveyId);
            } catch (SurveyException sx) {
                // The exception is tagged with this method's name and rethrown to cleanTree, which
                // logs it.
                sx.addMethodCallTrace(StringTable.get(420897));
                throw sx;
            }
        }

        private void purgeChildren(long surveyId) throws SurveyException {
            SurveyProxy language;
            User2 user;
            ArrayList languageCodes;
            SurveyProxy parent;
            SurveyDB surveyStore;

            user = SystemGlobals.getSystemUser();
            // The parent is still loadable here because purgeSurvey deletes its rows only after
            // this method returns.
            parent = SurveyManager2.getSurvey(user, surveyId);
            languageCodes = parent.getSurveyLanguages();

            surveyStore = new SurveyDB();
            // Each language code is resolved to its variant survey; a null lookup is skipped.
            for (int i = 0; i < languageCodes.size(); i++) {
                language = SurveyManager2.getSurveyForLanguage(user, surveyId, (String) languageCodes.get(i));

                // Parent must not be in the list of children.
                if (language != null && language.getSurveyId() != surveyId) {
                    surveyStore.deleteSurveyWithQuestions(language.getSurveyId());
                }
            }
        }

        /**
         * Delete the respondents of the survey in batches.
         * @throws SurveyException on database errors.
         */
        private void purgeRespondents(long surveyId) throws SurveyException {
            RespondentDB respondentDao;
            LongList respondentIds;
            int batchSize;

             respondentDao = new RespondentDB();

            try {
                // Fetches up to 100 ids and deletes them one by one until a fetch returns null or
                // empty, so the loop ends only once deleted respondents stop coming back. Example:
                // 250 respondents take batches of 100, 100 and 50, then an empty fetch, with 250
                // pauses of 200 ms, about 50 seconds.
                do {
                    batchSize = 100;

                    respondentIds = respondentDao.getRespondentIds(
                            surveyId, batchSize);

                    if (respondentIds == null || respondentIds.size() == 0) {
                        break;
                    }

                    for (int i = 0; i < respondentIds.size(); i++) {
                        respondentDao.deleteRespondent(respondentIds.get(
                                i).longValue());

                        try {
                            Thread.sleep(pauseMillis);
                        } catch (InterruptedException ex) {
                            // An interrupt only logs and cuts that pause short; deletion goes on.
                            logger.warn(StringTable.get(420786) + Utilities.getStackTraceAsString(ex));
                        }
                    }

                } while (true);
            } catch (SurveyException sx) {
                sx.addMethodCallTrace(StringTable.get(420864));
                throw sx;
            }
        }

        /** Get the interval until the next cleanup */
        private long calculateDelayMs() {
            // Same weekly slot as the drilldown cleaner but with the configured day and hour; a
            // slot already past this week is pushed a week ahead. Example: Saturday 03:00
            // configured and now Saturday 10:00 gives a past slot, moved to next Saturday, delay 6
            // d 17 h.
            Calendar now, timeslot;
            long delay;

            now = Calendar.getInstance();

            timeslot = Calendar.getInstance();
            timeslot.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            timeslot.set(Calendar.HOUR_OF_DAY, hourOfDay);
            timeslot.set(Calendar.MINUTE, 0);
            timeslot.set(Calendar.SECOND, 0);
            timeslot.set(Calendar.MILLISECOND, 0);

            if (now.after(timeslot)) {
                // skip forward to the next week
                timeslot.add(Calendar.WEEK_OF_YEAR, 1);
            }

            delay = timeslot.getTimeInMillis() - now.getTimeInMillis();

            // 604800000 ms is seven days, the fallback when the slot still lies behind now.
            if (delay < 0) {
                delay = 604800000l;
            }

            logger.info(StringTable.get(420682) + timeslot.getTime().toString() + StringTable.get(420720) + Utilities.formatDuration(delay));
            logger.debug(StringTable.get(420735) + pauseMillis);

            return delay;
        }

        /**
         * @return <code>true</code> if a trash cleanup is running
         */
        protected boolean isCleanupRunning() {
            return cleanupRunning;
        }

        /** Atomically claim the running state so that only one instance of deletions will work at the same time */
        private synchronized boolean claimRunning(boolean running) {
            // Claiming fails only while a cleanup already runs; releasing with false always
            // succeeds.
            if (running && cleanupRunning) return false;

            cleanupRunning = running;
            return true;
        }
    }
}
