/*
 * Runs one low-priority daemon thread that wakes weekly at 23:00 on Saturday and deletes report
 * drilldown pairs older than 90 days. The singleton only creates and starts that thread, at most
 * once, and lets callers request an immediate cleanup on the thread object. run() sleeps until the
 * next slot and then cleans only when this node may: enterprise features are off, or the node is
 * the cluster coordinator. A cleanup loads source and target id pairs, drops each target report
 * from the cache, deletes the pair and pauses one second. The cleanupRunning flag, set by
 * whichever thread is cleaning, turns away an overlapping request.
 */
package cleanup;

import Strings.StringTable;

import errors.SurveyException;

import app.survey.store.ReportDao;

import com.bridalix.survey.business.ClusterManager;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.LongPairList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Calendar;

/**
 * A singleton class that deletes old and irrelevant report drilldowns.
 * The purging occurs weekly at 23:00 on Saturdays.
 *
 */
public class ReportDrilldownCleaner {
    protected static Logger logger = Logger.getLogger(StringTable.get(421346));

    /**
     * Pause after each pair in cleanup(), so a purge of N pairs lasts at least N seconds.
     */
    private static final long SLEEP_MS = 1000;
    private static final int CLEANUP_DAY_OF_WEEK = Calendar.SATURDAY;
    private static final int CUTOFF_HOUR = 23;

    // = 90 * 24 * 3600 * 1000;
    private static final long RETENTION_MS = 90l * 24 * 60 * 60 * 1000;

    /**
     * Created eagerly at class load, so getInstance needs no locking; the thread itself exists
     * only after startCleaner.
     */
    private static ReportDrilldownCleaner INSTANCE = new ReportDrilldownCleaner();

    private ReportDrilldownCleanerThread cleanerThread;

    private ReportDrilldownCleaner() { }

    public static ReportDrilldownCleaner getInstance() {
        return INSTANCE;
    }

    /**
     * Start the cleaner thread.
     * Can only be started once in the life of a VM.
     */
    public synchronized boolean startCleaner() {
        // Synchronized, so the null check and the assignment act as one step; any later call
        // leaves the running thread alone and returns false.
        if (cleanerThread != null) return false;

        cleanerThread = new ReportDrilldownCleanerThread();
        cleanerThread.start();
        SystemGlobals.addIndefiniteThread(cleanerThread);

        return true;
    }

    /**
     * Trigger a drilldown cleanup
     * @throws IllegalAccessException when there is no cleanup thread to activate
     */
    public synchronized boolean runCleanup() throws IllegalAccessException {
        // With a thread present, cleanup runs on the caller's own thread, not the cleaner thread,
        // and this call blocks until it ends.
        if (cleanerThread == null) throw new IllegalAccessException(StringTable.get(420437));

        cleanerThread.cleanup();
        return true;
    }

    private class ReportDrilldownCleanerThread extends Thread {
        /**
         * Written by both the cleaner thread and runCleanup callers; it is the only guard against
         * overlapping cleanups.
         */
        private boolean cleanupRunning = false;

        protected ReportDrilldownCleanerThread() {
            setPriority(Thread.MIN_PRIORITY);
            setName(StringTable.get(421976));
            setDaemon(true);
        }

        /**
         * @return boolean - if cluster mode is on and we are the coordinator or
         * cluster is off wherever this is called.
         */
        private boolean shouldRunCleanup() {
            // Only the coordinator cleans in cluster mode, so the purge happens on one node.
            if (SystemGlobals.hasEnterpriseFeatures()) {
            return ClusterManager.getInstance().isCoordinator();
            } else {
                return true;
            }
        }

        /**
         * Each pass sleeps first and only then cleans, so starting the thread never cleans at
         * once; a non-coordinator pass just sleeps again.
         */
        public void run() {
            while (true) { // loop out when the system is exiting
                try {
                    if (SystemGlobals.isAllThreadsStopped()) {
                        logger.info(StringTable.get(421744));
                        break;
                    }

                    try {
                        // An interrupt ends the thread instead of recomputing the delay.
                        sleep(msUntilNextCleanup());
                    } catch (InterruptedException ex) {
                        logger.warn(StringTable.get(421797));
                        break;
                    }

                    logger.debug(StringTable.get(421866));
                    if (shouldRunCleanup()) {
                        cleanup();
                    } else {
                        logger.info(StringTable.get(421901));
                        continue;
                    }
                } catch (Exception e) {
                    // Errors during shutdown end the loop quietly; others are logged and the loop
                    // sleeps to the next slot again.
                    if (SystemGlobals.isAllThreadsStopped()) break;

                    Utilities.logException(null, e, StringTable.get(421866));

                    if (!isAlive()) {
                        start();
                    }
                }
            }
        }

        protected void cleanup() {
            try {
                if (isCleanupRunning()) {
                    logger.info(StringTable.get(421457));
                    return;
                }

                logger.info(StringTable.get(421628));

                cleanupRunning = true;

                // Pairs of source report id and drilldown report id whose drilldown lies beyond
                // the retention cutoff.
                LongPairList toDelete =
                        loadDrilldownPairs();

                // Checking the shutdown flag per pair lets a long purge stop between deletions.
                for (int i = 0; i < toDelete.size() && !SystemGlobals.isAllThreadsStopped(); i++) {
                    final long sourceId = toDelete.getFirst(i);
                    final long targetId = toDelete.getSecond(i);

                    // The cached drilldown report is dropped before its rows are deleted.
                    if (CacheManager.getReport(targetId) != null)
                        CacheManager.removeReport(targetId);

                    ReportManager.deleteDrilldownReport(sourceId, targetId);
                    sleep(SLEEP_MS);
                }
            } catch (Throwable t) {
                Utilities.logException(null, t, StringTable.get(421696));
            } finally {
                logger.info(StringTable.get(421569));
                cleanupRunning = false;
            }
        }

        private LongPairList loadDrilldownPairs() throws SurveyException {
            // Example: RETENTION_MS is 90 days, 7,776,000,000 ms, so a run at time T asks for
            // pairs older than T minus that.
            long cutoff = SystemClock.getCurrentTime() - RETENTION_MS;
            return new ReportDao().getReportIdPairs(cutoff);
        }

        // returns the interval until the next cleanup
        private long msUntilNextCleanup() {
            long delay;
            Calendar now, timeslot;

            now = Calendar.getInstance();

            // Calendar.set on DAY_OF_WEEK moves to that weekday within now's current week, which
            // may lie before now.
            timeslot = Calendar.getInstance();
            timeslot.set(Calendar.DAY_OF_WEEK, CLEANUP_DAY_OF_WEEK);
            timeslot.set(Calendar.HOUR_OF_DAY, CUTOFF_HOUR);
            timeslot.set(Calendar.MINUTE, 0);
            timeslot.set(Calendar.SECOND, 0);
            timeslot.set(Calendar.MILLISECOND, 0);

            // Example: Wednesday 12:00 in a Sunday-first week gives Saturday 23:00 ahead, delay 3
            // d 11 h; Saturday 23:30 gives a past slot, moved a week, delay 6 d 23.5 h.
            if (now.after(timeslot)) {
                // skip forward to the next week
                timeslot.add(Calendar.WEEK_OF_YEAR, 1);
            }

            delay = timeslot.getTimeInMillis() - now.getTimeInMillis();

            // 604800000 ms is seven days, the fallback sleep if the slot still lies behind now.
            if (delay < 0)
                delay = 604800000l;
            logger.info(StringTable.get(421409) + timeslot.getTime().toString() + StringTable.get(420720) +
                        Utilities.formatDuration(delay));

            return delay;
        }


        /**
         * @return <code>true</code> if a drilldown cleanup is running
         */
        protected boolean isCleanupRunning() {
            return cleanupRunning;
        }
    }
}
