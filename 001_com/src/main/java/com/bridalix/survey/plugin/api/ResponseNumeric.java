package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;

/**
 * Preliminary API. Response to a numeric question.
 */
public class ResponseNumeric extends Response {

  protected ResponseNumeric(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }

  /**
   * Sets a numeric value.
   * @param value Value to set.
   * @throws SurveySystemException
   */
  public void setValue(String value)
      throws SurveySystemException {
    // The text is stored as given. This method does no parsing or range check.
    getNumericResponse().setValue(
        new ResponseValue(value));
  }

  /**
   * Returns current value of the numeric question response by the
   * specified respondent.
   * @param type Response value type: 1 returns the number as a long,
   * 2 as a double.
   * @return
   * @throws SurveySystemException
   */
  public String getValue(int type)
      throws SurveySystemException {
    NumericResponse r = getNumericResponse();
    ResponseValue piping = r.getNumericValue();
    // No answer yet returns null for every type.
    if (piping == null) return null;
    String textValue = piping.getTextValue();
    String result = null;
    // Validity of the whole answer decides the result. An invalid answer returns the entered text
    // unchanged, whatever the type.
    if (r.isValid()) {
      if (type == 1) {
        long l = piping.getLongValue();
        // Long.MIN_VALUE means no number, so the entered text is returned. If that text is null as
        // well, result stays null.
        if (l > Long.MIN_VALUE)
          result = "" + l;
        else {
          if (textValue != null)
            return textValue;
        }
      } else if (type == 2) {
        double d = piping.getDoubleValue();
        // Double.MIN_VALUE is the smallest positive double and marks no number. For example, 2.5
        // returns "2.5".
        if (d != Double.MIN_VALUE)
          result = "" + d;
        else {
          if (textValue != null)
            return textValue;
        }
      }
    } else
      return textValue;

    // A valid answer with a type other than 1 or 2 returns null rather than throwing.
    return result;
  }

  private NumericResponse numericResponse = null;
  
  public void keepBusinessObject() throws SurveySystemException {
    numericResponse = getNumericResponse();
    super.setResponseObject(numericResponse);
  }

  public void releaseBusinessObject() {
    numericResponse = null;
    super.releaseBusinessObject();
  }
  
  // Subroutines.
  //

  protected NumericResponse getNumericResponse() throws SurveySystemException {
    if (numericResponse != null)
      return numericResponse;
    else {
      try {
        SurveyProxy businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
        return (NumericResponse)RespondentManager.getOrLoadRespondent(
            businessSurvey, respondentId, true).loadResponse(questionNo, businessSurvey);
      } catch (Throwable e) {
        throw new SurveySystemException(e);
      }
    }
  }

}
