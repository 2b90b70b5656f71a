/*
 * Drives Activity's progress reporting in a timed loop: each step checks for a stop, sets the
 * percent to the step number, then sleeps 100 ms, so a full run takes about ten seconds.
 */
package com.bridalix.survey.business.activities;

import com.bridalix.survey.business.Activity;
import com.bridalix.survey.business.ActivityException;

/**
 * Test activity (started from ActivityActionAjax.startTestActivity): counts its percent complete
 * from 1 to 100, one step every 100 ms, and ends early when it is stopped.
 */
public class CounterActivity extends Activity {

   public CounterActivity () {
      className = CounterActivity.class.getName ();
   }

   protected void executeActivity () throws ActivityException {
      for (int i = 1; i <= 100; i++) {
         // A stop seen before step 37 leaves the percent at 36.
         if (isStopPending ()) {
            setStatus ("STOPPED");
            return;
         }
         setPercentComplete (i);
         try {
            Thread.sleep (100);
         } catch (InterruptedException e) {
            throw new ActivityException ("CounterActivity interrupted at " + i + "%");
         }
      }
   }
}
