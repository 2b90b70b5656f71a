/*
 * Subclass of the base survey exception that passes its message to the parent.
 */
package com.bridalix.survey.util;

/**
 * Exception carrying a message.
 */
public class SurveyException extends com.bridalix.survey.exception.SurveyException {
   private Throwable cause = null;

   public SurveyException(String message) {
      super(message);
   }

}
