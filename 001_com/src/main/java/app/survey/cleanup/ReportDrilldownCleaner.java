/*
 * Runs one weekly daemon thread that, on Saturday at 23:00 local time, goes through report id
 * pairs older than 90 days. For each pair it evicts the drawing's cached record and calls
 * ReportManager.linkReport, pausing one second between pairs. startCleaner creates and starts the
 * thread once; runCleanupNow then runs the same cleanup on the caller's thread. In enterprise mode
 * only the cluster coordinator runs the scheduled cleanup. The thread's running flag makes a call
 * that arrives while a run is marked in progress return at once.
 */
package app.survey.cleanup;

import app.report.ReportManager;
import app.survey.store.ReportDao;

import app.strings.StringTable;

import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongPairList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.Calendar;

/**
 * ----------------------------------------------------------------------------
 *
 * This class cleans up the drilldown reports weekly.
 */
public class ReportDrilldownCleaner
{
    private static final Logger logger          = Logger.getLogger(StringTable.I(1698));

    private static final long   PAUSE_MS        = 1000L;

    private static final int    TARGET_DAY      = Calendar.SATURDAY;
    private static final int    TARGET_HOUR     = 23;

    /**
     * 90 days is 7776000000 ms, beyond int range, so the product is computed in long.
     */
    private static final long   RETENTION_MS    = 90L * 24L * 60L  * 60L * 1000L;

    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance.
     */
    private static ReportDrilldownCleaner instance = new ReportDrilldownCleaner();

    /**
     * Null until startCleaner; nothing here resets it, so startCleaner succeeds only once and
     * runCleanupNow throws before that.
     */
    private ReportDrilldownCleanerThread cleanerThread;

    private ReportDrilldownCleaner()
    {
    }

    public static ReportDrilldownCleaner getInstance()
    {
        return instance;
    }

    public synchronized boolean startCleaner()
    {
        if(cleanerThread != null)
            return false; // already running

        cleanerThread = new ReportDrilldownCleanerThread();
        cleanerThread.start();

        return true; // started
    }

    /**
     * Runs the cleanup on the calling thread and blocks until it ends; it returns true even when
     * cleanOldReports returned early because a run was already in progress.
     */
    public synchronized boolean runCleanupNow() throws IllegalAccessException
    {
        if(cleanerThread == null)
            // not running and, in consequence, no ready thread instance to clean up
            throw new IllegalAccessException(StringTable.I(369340));

        cleanerThread.cleanOldReports();
        return true; // started
    }

    /**
     * ------------------------------------------------------------------------
     *
     * The thread that deletes the old report drilldown files at a weekly
     * schedule.
     */
    private class ReportDrilldownCleanerThread extends Thread
    {
        private boolean running = false;

        /**
         * Creates a new isntance.
         */
        protected ReportDrilldownCleanerThread()
        {
            super();
            setPriority(Thread.MIN_PRIORITY);
            setName(StringTable.I(370798));
            setDaemon(true);
        }

        /**
         * Returns true in standalone mode, and in enterprise mode only on the node that
         * ClusterNotifier reports as coordinator.
         */
        private boolean isCleanupAllowed()
        {
            if(SystemGlobals.hasEnterpriseFeatures())
            {
                // the current node has to be the coordinator
                if(ClusterNotifier.getInstance().isCoordinator())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // stand alone mode; go ahead
                return true;
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            while(true)
            {
                try
                {
                    // The thread ends once SystemGlobals.isAllThreadsStopped() is true, checked before each
                    // wait.
                    if(SystemGlobals.isAllThreadsStopped())
                    {
                        logger.info(StringTable.I(370575));
                        return;
                    }

                    try
                    {
                        // The wait is recomputed on every loop, so after an interrupt the thread
                        // sleeps until the same weekly slot again.
                        sleep(millisUntilNextRun());
                    }
                    catch(InterruptedException ie)
                    {
                        logger.warn(new StringBuffer()
                                    .append(StringTable.I(370628))
                                    .append(Utilities.getStackTraceAsString(ie))
                                    .toString());
                        continue;
                    }

                    logger.debug(StringTable.I(370688));

                    // On a non-coordinator node the slot is skipped and only logged.
                    if(isCleanupAllowed())
                        cleanOldReports();
                    else
                        logger.info((StringTable.I(370723)));
                }
                catch(Exception ex)
                {
                    Utilities.logException(
                            null,
                            ex,
                            StringTable.I(370688));

                    if(!isAlive())
                        start();
                }
            } // while true
        }

        protected void cleanOldReports()
        {
            if(running)
            {
                logger.info(StringTable.I(370288));
                return;
            }

            try
            {
                logger.info(StringTable.I(370459));
                running = true;

                // Reports whose pairs come back for a cutoff of now minus 90 days are processed,
                // e.g. those dated 100 days ago.
                long minTime = SystemClock.getCurrentTime() - RETENTION_MS;
                ReportDao dao = new ReportDao();

                LongPairList reports = dao.getReportIdPairs(minTime);

                for(int i = 0; i < reports.size(); i++)
                {
                    // Stops between items once SystemGlobals.isAllThreadsStopped() is true.
                    if(SystemGlobals.isAllThreadsStopped())
                        break;

                    long drilldownId = reports.getFirst(i);
                    long drawingId = reports.getSecond(i);

                    // Any cached record for the drawing is evicted before linkReport is called for
                    // the pair.
                    if(CacheRegistry.getRecord( drawingId ) != null)
                        CacheRegistry.removeRecord(drawingId);

                    ReportManager.linkReport(drilldownId, drawingId);

                    // One second per pair, so 500 pairs take at least about 500 seconds.
                    Thread.sleep(PAUSE_MS); // throttle
                }
            }
            catch(Throwable e)
            {
                // Catches Throwable, so an interrupt during the pause also ends the run here.
                Utilities.logException(null, e,
                        StringTable.I(370527));
            }
            finally
            {
                logger.info(StringTable.I(370400));
                // Cleared in finally so a failed run does not block later runs.
                running = false;
            }
        }

        /**
         * Sets the target day and hour inside the current calendar week, whose start depends on
         * the locale. If that moment is already past, it moves one week ahead. Example: now
         * Saturday 23:30, target Saturday 23:00 has passed, so it waits about 6 days 23.5 hours.
         * If now equals the target exactly, the result is 0 and the run starts immediately.
         */
        private long millisUntilNextRun()
        {
            Calendar now = Calendar.getInstance();
            Calendar runTime = Calendar.getInstance();
            long millis;

            runTime.set(Calendar.DAY_OF_WEEK,   TARGET_DAY);
            runTime.set(Calendar.HOUR_OF_DAY,   TARGET_HOUR);
            runTime.set(Calendar.MINUTE,        0);
            runTime.set(Calendar.SECOND,        0);
            runTime.set(Calendar.MILLISECOND,   0);

            /*
             * ---***------------------------------------------------------
             *  1        2            3            4             5
             *  now=4                 runTime=3
             */
            // don't run this week, but plan ahead to next week
            if(now.after(runTime))
                runTime.add(Calendar.WEEK_OF_YEAR, 1);

            millis = runTime.getTimeInMillis() - now.getTimeInMillis();

            logger.info(new StringBuffer()
                        .append(StringTable.I(370240))
                        .append(runTime.getTime().toString())
                        .append(StringTable.I(369623))
                        .append(Utilities.formatDuration(millis))
                        .toString());

            return millis;
        }

        /**
         * Returns the flag state designating whether this process is currently running.
         */
        protected boolean isRunning()
        {
            return running;
        }

    }

}
