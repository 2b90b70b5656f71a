/*
 * Raised by the validators for an unknown validator type or an unsupported group type.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.exception.SurveyException;

public class ValidatorException extends SurveyException {


  public ValidatorException(String message) {
    super(message);
  }


}
