package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

/**
 * Carries only a message, passed to SurveyException.
 */
public class BusinessException extends SurveyException
{
  /**
   * Creates a new exception with the specified message.
   * 
   * @param message the message describing the exception.
   */
  public BusinessException(String message)
  {
    super(message);
  }
}
