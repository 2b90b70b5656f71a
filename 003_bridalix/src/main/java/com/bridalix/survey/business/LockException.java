/*
 * Lock contention error carrying the exception.LockException key and an optional message, with
 * level fixed at 3.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

public class LockException extends SurveyException {
   /**
    * Default constructor
    */
   public LockException () {
      super ("exception.LockException", "");
      level = 3;
   }

   public LockException (String message) {
      super ("exception.LockException", message);
      level = 3;
   }
}
