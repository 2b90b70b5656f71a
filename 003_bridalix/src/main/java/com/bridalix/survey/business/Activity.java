package com.bridalix.survey.business;

import com.bridalix.survey.database.ActivityManagerDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

/**
 * An Activity object executes an asynchronous task who's nature is specified by the subclass.
 */
public class Activity implements Runnable {
   /**
    * Logger object for this class
    */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.business.Activity");

   /**
    * Object that manages communication with activity table in database
    */
   protected ActivityManagerDB activityManagerDB = null;

   protected long activityId;
   protected String activityName;
   protected String className;
   protected String parameters;

   /**
    * Status of the activity, valid states: {@code "NOT_YET_STARTED", "RUNNING", "STOPPED", "COMPLETED", "ERROR"}
    */
   protected String status = "NOT_YET_STARTED";

   /**
    * Holds the id of the user that started the activity
    */
   protected long userId;

   /**
    * Percentage of activity completed
    */
   protected int percentComplete;

   /**
    * Message of the activity status
    */
   protected String message;

   /**
    * Message details
    */
   protected String messageDetail;

   /**
    * File associated with the activity
    */
   protected String file;

   /**
    * Indicates whether activity has been flagged for stopping
    */
   protected boolean stopPending = false;

   /**
    * Identifier of the executor running this activity
    */
   protected String Executor;

   /**
    * Date in milliseconds when this activity started
    */
   protected long startDate;

   /**
    * Date in milliseconds when this activity finished
    */
   protected long completedDate;

   /**
    * Thread that checks if an activity has been flagged for stopping
    */
   Thread stopCheckerThread;

   /**
    * Constructor for Activity that initializes the ActivityManagerDB object
    */
   public Activity () {
      // Each activity creates and owns its own database manager for reading and writing its row in
      // the activity table.
      activityManagerDB = new ActivityManagerDB ();
   }

   /**
    * Sets id of the activity
    *
    * @param activityId the id of the activity
    */
   public void setActivityId (long activityId) {
      this.activityId = activityId;
   }

   /**
    * Sets name of the activity
    *
    * @param activityName the name of the activity
    */
   public void setActivityName (String activityName) {
      this.activityName = activityName;
   }

   /**
    * Sets parameters of the activity
    *
    * @param parameters String that holds the parameters of the activity
    */
   public void setParameters (String parameters) {
      this.parameters = parameters;
   }

   /**
    * Sets status of the activity
    *
    * @param status String containing status of the activity
    */
   public void setStatus (String status) {
      this.status = status;
   }

   /**
    * Get status of the activity
    *
    * @return status String containing status of the activity.
    */
   public String getStatus () {
      return status;
   }

   /**
    * Gets id of the activity
    *
    * @return activityId id of the activity
    */
   public long getActivityId () {
      return activityId;
   }

   /**
    * Gets name of the activity
    *
    * @return activityName name of the activity
    */
   public String getActivityName () {
      return activityName;
   }

   /**
    * Gets name of the class used to execute the activity
    *
    * @return className name of the class used to execute the activity
    */
   public String getClassName () {
      return className;
   }

   /**
    * Gets the type of the activity.
    *
    * @return activity type string
    */
   public String getActivityType () {
      return "activity";
   }

   /**
    * Gets parameter of the activity
    *
    * @return parameters Strings containing parameters of the activity
    */
   public String getParameters () {
      return parameters;
   }

   /**
    * Gets id of the user that started the activity
    *
    * @return userId long userId of the user that started the activity
    */
   public long getUserId () {
      return userId;
   }

   /**
    * Sets id of the user that started the activity
    */
   public void setUserId (long userId) {
      this.userId = userId;
   }

   /**
    * Gets the percent complete of the activity from the database
    */
   public int getPercentComplete () {
      // Reads the value stored in the database, not the percentComplete field, so a value set only
      // through setPercentCompleteFromObject is never returned here.
      return activityManagerDB.getPercentComplete (getActivityId ());
   }

   /**
    * Sets the percentage completed by the activity in database
    *
    * @param percentComplete the value for percentComplete
    * @throws PersistenceException
    */
   public void setPercentComplete (int percentComplete) throws PersistenceException {
      // The field is updated before the database write, so it keeps the new value even when the
      // write throws.
      this.percentComplete = percentComplete;
      activityManagerDB.setPercentComplete (getActivityId (), percentComplete);
   }

   /**
    * Get the message of the status
    */
   public String getMessage () {
      return message;
   }

   /**
    * Set the message of the status
    */
   public void setMessage (String message) {
      this.message = message;
   }

   /**
    * Get the message details
    */
   public String getMessageDetail () {
      return messageDetail;
   }

   /**
    * Set the message details, truncated to 255 characters
    */
   public void setMessageDetail (String s) {
      this.messageDetail = Utilities.truncate (s, 255);
   }

   /**
    * Get the file of the activity
    */
   public String getFile () {
      return file;
   }

   /**
    * Set the file of the activity
    */
   public void setFile (String file) {
      this.file = file;
   }

   public boolean isStopPending () {
      return stopPending;
   }

   public void setStopPending (boolean stopPending) {
      this.stopPending = stopPending;
   }

   public String getExecutor () {
      return Executor;
   }

   public void setExecutor (String s) {
      Executor = s;
   }

   public long getStartDate () {
      return startDate;
   }

   public void setStartDate (long startDate) {
      this.startDate = startDate;
   }

   public long getCompletedDate () {
      return completedDate;
   }

   public void setCompletedDate (long completedDate) {
      this.completedDate = completedDate;
   }

   /**
    * Parses the parameters of the activity; implemented by subclasses.
    */
   protected void parseParameters () {
   }

   /**
    * Drives the lifecycle RUNNING, then COMPLETED, STOPPED or ERROR, and saves each final status.
    * No exception leaves this method: ActivityException is handled by the inner catch and every
    * other throwable by the outer catch.
    */
   public void run () {
      try {
         setStatus ("RUNNING");
         // RUNNING is saved before the stop checker starts, so the checker never runs for an
         // activity still recorded as NOT_YET_STARTED.
         saveActivityStatus ();

         // Start pending stop checker thread
         startStopChecker ();

         // Only ActivityException is caught here and records its message and detail. Any other
         // throwable goes to the outer handler, which sets ERROR without a message.
         try {
            // execute the activity
            executeActivity ();

            // A STOPPED status set while executeActivity ran is kept rather than overwritten with
            // COMPLETED.
            if (!"STOPPED".equals (getStatus ())) {
               setStatus ("COMPLETED");
            }
            // The completed date is set only on this path; on the error paths it keeps its earlier
            // value.
            setCompletedDate (TimeUtil.getLongTime ());
            saveActivityStatus ();
            stopPendingStopCheckerThread ();
         } catch (ActivityException ae) {
            log.info ("error in activity" + getActivityName ());
            // The subclass gets a chance to halt its work before the ERROR status is recorded.
            stopActivity ();

            // stop pending stop checker thread
            stopPendingStopCheckerThread ();

            setStatus ("ERROR");
            setMessage (ae.getMessage ());
            setMessageDetail (Utilities.getErrorDetail ());
            saveActivityStatus ();
            Utilities.logError (null, ae, getClassName () + ".run(): Activity <" + getActivityName () + ">, id: " + getActivityId ());
         }
      } catch (Throwable ex) {
         log.info ("Error in activity" + getActivityName ());
         Utilities.logError (null, ex, getClassName () + ".run(): Unable to run the activity, activity <" + getActivityName () + ">, id: " + getActivityId ());

         // This is nested so that a failure while recording ERROR is only logged. The checker is
         // interrupted in both branches.
         try {
            stopActivity ();

            // stop pending stop checker thread
            stopPendingStopCheckerThread ();

            setStatus ("ERROR");
            saveActivityStatus ();
         } catch (Throwable t) {
            // stop pending stop checker thread
            stopPendingStopCheckerThread ();

            Utilities.logError (null, t, getClassName () + ".run(): Unable to set activity status to ERROR, activity <" + getActivityName () + ">, id: " + getActivityId ());
         }
      }
   }

   /**
    * Interrupts only a live checker that is not already interrupted. It may be called repeatedly,
    * and does nothing if no checker has been started.
    */
   public void stopPendingStopCheckerThread () {
      if (stopCheckerThread != null && stopCheckerThread.isAlive () && !stopCheckerThread.isInterrupted ()) {
         stopCheckerThread.interrupt ();
      }
   }

   private void startStopChecker () {
      // Each run replaces the reference with a new checker. Its thread name is the activity name
      // plus " pendingStopChecker".
      stopCheckerThread = new PendingStopChecker (this, getActivityName () + " pendingStopChecker");
      stopCheckerThread.start ();
   }

   /**
    * This is an activity specific task that puts the necessary code to execute within the activity.
    *
    * @throws ActivityException
    */
   protected void executeActivity () throws ActivityException {
   }

   /**
    * This hook is for subclasses. Besides the error paths in run, it is also called when the
    * status cannot be saved.
    */
   protected void stopActivity () {
   }

   /**
    * Returns true only when the stored executor equals this system's key. A null executor or a
    * database error counts as false.
    */
   protected boolean checkExecutor () {
      try {
         String executor = activityManagerDB.getExecutor (activityId);
         if (executor == null || !executor.equals (SystemGlobals.getSystemKey ())) {
            return false;
         }
         return true;
      } catch (PersistenceException pe) {
         Utilities.logError (null, pe, getClassName () + ".checkExecutor(): activity <" + getActivityName () + ">, id: " + getActivityId ());
         return false;
      }
   }

   /**
    * Updates activity status in the database
    */
   protected void saveActivityStatus () {
      try {
         // A failed write halts the activity through stopActivity but is not rethrown, so run
         // continues with its remaining steps.
         activityManagerDB.updateActivityStatus (this);
      } catch (PersistenceException e) {
         stopActivity ();

         Utilities.logError (null, e, getClassName () + ".updateActivityStatus(): activity <" + getActivityName () + ">, id: " + getActivityId ());
      }
   }

   /**
    * Sets only the in-memory field, with no database write, unlike setPercentComplete.
    */
   public void setPercentCompleteFromObject (int percentComplete) {
      this.percentComplete = percentComplete;
   }

   public int getMaxConcurrentActivityCount () {
      return 0;
   }
}
