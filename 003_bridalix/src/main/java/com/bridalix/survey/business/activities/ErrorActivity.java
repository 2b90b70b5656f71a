/*
 * Fails at once in executeActivity and does no other work, so it exercises only Activity's error
 * path; the message includes getActivityName so that separate runs can be told apart.
 */
package com.bridalix.survey.business.activities;

import com.bridalix.survey.business.Activity;
import com.bridalix.survey.business.ActivityException;

/**
 * Test activity (started from ActivityActionAjax.startTestActivity): simulates an error, so the
 * activity ends with the status ERROR and the exception's message.
 */
public class ErrorActivity extends Activity {

   public ErrorActivity () {
      className = ErrorActivity.class.getName ();
   }

   protected void executeActivity () throws ActivityException {
      throw new ActivityException ("Simulated error of the test activity " + getActivityName ());
   }
}
