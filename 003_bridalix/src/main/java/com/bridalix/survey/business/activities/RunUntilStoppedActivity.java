/*
 * Keeps a test activity running until the activity is asked to stop or the system stops all its
 * threads, then marks it STOPPED. It checks both conditions every half second, so a stop request
 * takes effect within about 500 ms.
 */
package com.bridalix.survey.business.activities;

import com.bridalix.survey.business.Activity;
import com.bridalix.survey.business.ActivityException;
import com.bridalix.survey.business.SystemGlobals;

/**
 * Test activity (started from ActivityActionAjax.startTestActivity): runs until it is stopped or
 * the system stops its threads.
 */
public class RunUntilStoppedActivity extends Activity {

   /**
    * The class name is stored in the inherited className field so that the Activity base class can
    * refer to this activity type.
    */
   public RunUntilStoppedActivity () {
      className = RunUntilStoppedActivity.class.getName ();
   }

   protected void executeActivity () throws ActivityException {
      while (!isStopPending () && !SystemGlobals.isAllThreadsStopped ()) {
         try {
            Thread.sleep (500);
         } catch (InterruptedException e) {
            // An interrupt ends the activity with an ActivityException, so the status is then
            // never set to STOPPED.
            throw new ActivityException ("RunUntilStoppedActivity interrupted");
         }
      }
      setStatus ("STOPPED");
   }
}
