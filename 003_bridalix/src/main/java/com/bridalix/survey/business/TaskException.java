/*
 * Signals failures when scheduling, storing or running tasks.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

public class TaskException extends SurveyException {

  public TaskException(String message) {
    super(message);
  }
}
