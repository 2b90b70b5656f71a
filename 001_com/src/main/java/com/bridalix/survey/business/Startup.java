/*
 * Runs the one-time boot sequence that creates the application's service singletons and starts the
 * cleanup jobs. start is synchronized and guarded by the started flag, so a repeated call only
 * logs and returns. The cluster notifier is created only when enterprise features are on. The flag
 * is set only after every step has finished. If a step throws, started stays false and a later
 * call runs the whole sequence again.
 */
package com.bridalix.survey.business;

import app.notify.SignupSurveyManager;
import app.notify.SurveyEventListener;
import app.report.ReportManager;
import app.report.ReportWriteQueue;
import app.survey.cleanup.AbandonedSurveyCleaner;
import app.survey.cleanup.ReportDrilldownCleaner;
import app.survey.cleanup.TrashCleaner;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.util.FileTypeChecker;

public class Startup
{
    private static final Logger logger = Logger.getLogger(I.I_2.I(485));

    private static boolean started = false;

    /**
     * Holding the class lock for the whole sequence stops two threads from running the boot steps
     * at the same time.
     */
    public static synchronized void start()
    {
        if (started)
        {
            logger.info(I.I_2.I(369263));
            return;
        }

        // The steps below run in a fixed order, and each getInstance call forces that service's
        // singleton to be created.
        logger.info(I.I_2.I(369312));

        // Kick off synchronization manager

        if (SystemGlobals.hasEnterpriseFeatures())
        {
            ClusterNotifier.getInstance();
        }

        UserRegistry.getInstance();

        // Kick-off report manager
        ReportManager.getInstance();

        // Kick-off scheduled tasks
        TaskManager.getInstance();

        // Kick-off report write queues
        ReportWriteQueue.getInstance();
        
        // Kick-off survey event listener
        SurveyEventListener.getInstance();

        // Kick-off signup survey manager
        SignupSurveyManager.getInstance();

        // Cache lookups
        LookupCache.findId(I.I_2.I(369334));

        // Start cleaners
        new AbandonedSurveyCleaner().start();        
        ReportDrilldownCleaner.getInstance().startCleaner();
        TrashCleaner.getInstance().startCleaner();


        // The last step before the flag is set. If it or any earlier step throws, the startup
        // counts as not done.
        FileTypeChecker.getInstance();

        // Now started
        started = true;

    } //start()

} //class Startup
