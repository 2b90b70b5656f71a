/*
 * Wraps one respondent's answer to one question, identified by survey id, respondent id and
 * question number, and forwards reads and writes to the business-layer response. getResponseObject
 * is the single route to that object: it returns the one kept through keepBusinessObject or
 * setResponseObject, and otherwise loads it through the respondent on every call. Setters and
 * getters convert between strings and ResponseValue objects, with numbered types choosing how a
 * value is stored and rendered. Subclasses add access for specific question types and keep their
 * own typed reference alongside this one.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.ResponseValue;

/**
 * A respondent's response to one question.
 */
public class Response {

  /**
   * Protected so subclasses can load their typed response for the same survey, respondent and
   * question.
   */
  protected int questionNo;

  protected long respondentId;

  protected long surveyId;

  /**
   * Null until an object is kept; while null, getResponseObject loads a fresh object on each call.
   */
  private com.bridalix.survey.business.Response responseObject;

  protected Response(long surveyId, long respondentId, int questionNo) {
    this.surveyId = surveyId;
    this.respondentId = respondentId;
    this.questionNo = questionNo;
  }

  /**
   * <p>Sets free text.</p>
   */
  public void setFreeText(String text) throws SurveySystemException {
    // Free text goes into a separate free value, apart from the indexed values used by the in-text
    // and essay methods.
    getResponseObject().setFreeValue(new ResponseValue(text));
  }

  public String getErrorMessage() throws SurveySystemException {
    return PipingString.toString(getResponseObject().getErrorText());
  }

  public String getErrorMessage(int index) throws SurveySystemException {
    // A missing value at the index yields null rather than an exception.
    com.bridalix.survey.business.ResponseValue value = getResponseObject().getValue(index);
    if (value != null)
      return PipingString.toString(value.getErrorText());
    else
      return null;
  }

  public String getFreeText() throws SurveySystemException {
    com.bridalix.survey.business.Response response = getResponseObject();
    // Returns null when no free value has been set.
    if (response.getFreeValue() != null)
      return response.getFreeValue().getTextValue();
    else
      return null;
  }

  public long getQuestionNo() {
    return questionNo;
  }

  public long getRespondentId() {
    return respondentId;
  }

  public long getResponseDate() throws SurveySystemException {
    return getResponseObject().getResponseDate();
  }

  /**
   * @return true if the response is persisted.
   */
  public boolean isPersisted() throws SurveySystemException {
    return getResponseObject().isPersisted();
  }

  public boolean isValid() throws SurveySystemException {
    return getResponseObject().isValid();
  }

  public boolean isValid(int index) throws SurveySystemException {
    com.bridalix.survey.business.ResponseValue value = getResponseObject().getValue(index);
    // An index with no stored value counts as valid, so an unanswered field reports true.
    if (value != null)
      return value.getValid();
    else
      return true;
  }

  public boolean hasBusinessObject() {
    if (responseObject == null)
      return false;

    return true;
  }

  /**
   * <p>Forces Surveyor to keep and reuse the business-layer response object.
   * The object will then be available until {@link #releaseBusinessObject()} is
   * called.</p>
   *
   * @see #releaseBusinessObject()
   */
  public void keepBusinessObject() throws SurveySystemException {
    try {
      // The respondent is loaded with false as the last argument, whereas getResponseObject passes
      // true.
      com.bridalix.survey.business.SurveyProxy survey = SurveyManager.getBusinessSurvey(surveyId);
      com.bridalix.survey.business.Respondent resp = RespondentManager.getOrLoadRespondent(survey, respondentId, false);

      responseObject = resp.loadResponse(questionNo, survey);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * <p>Allow Surveyor to release any business-layer response object kept with
   * {@link #keepBusinessObject()}.</p>
   *
   * <p>Please ensure that the cached object is persisted.</p>
   *
   * @see {@link #keepBusinessObject()}
   */
  public void releaseBusinessObject() {
    responseObject = null;
  }

  /**
   * Lets subclasses set the kept response object.
   */
  protected void setResponseObject(com.bridalix.survey.business.Response response) {
    responseObject = response;
  }

  /**
   * <p>Returns the kept business-layer response object, or loads it.</p>
   */
  protected com.bridalix.survey.business.Response getResponseObject() throws SurveySystemException {
    if (responseObject != null)
      return responseObject;

    try {
      com.bridalix.survey.business.SurveyProxy survey = SurveyManager.getBusinessSurvey(surveyId);
      com.bridalix.survey.business.Respondent resp = RespondentManager.getOrLoadRespondent(survey, respondentId, true);

      return resp.loadResponse(questionNo, survey);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Type 2 is a boolean value, stored only when the value is "true".
   */
  public void setIntextResponse(int index, int questionType, String value) throws SurveySystemException {
    // The response is fetched outside the try, so a loading failure arrives already as a
    // SurveySystemException.
    com.bridalix.survey.business.Response response = getResponseObject();

    if (value == null)
      value = "";
    try {
      com.bridalix.survey.business.ResponseValue rv = null;

      // For type 2, only a case-insensitive "true" builds a value. Any other text, including the
      // empty string that replaced a null, leaves rv null, and setValue then receives null for
      // that index. For example, "TRUE" stores a value and "false" stores null.
      if (questionType == 2) {
        if (value.equalsIgnoreCase("true"))
          rv = new com.bridalix.survey.business.ResponseValue(value);
      }
      else {
        rv = new com.bridalix.survey.business.ResponseValue(value);
      }

      response.setValue(index, rv);
    }
    catch (IllegalArgumentException e) {
      // An IllegalArgumentException from setValue is rethrown as is; every other failure is
      // wrapped.
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   *
   * @throws IllegalArgumentException if the field type is unknown.
   */
  public String getIntextResponse(int index, int fieldType) throws SurveySystemException {
    com.bridalix.survey.business.Response response = getResponseObject();

    try {
      com.bridalix.survey.business.ResponseValue value = response.getValue(index);

      if (value != null) {
        // fieldType picks the rendering: 1 and 3 return the text, 2 returns "true" whatever was
        // stored, 4 renders a long and 5 a double.
        switch (fieldType) {
        case 1:
        case 3:
          return value.getTextValue();

        case 2:
          return "" + true;

        case 4:
          // An invalid entry skips numeric conversion and returns its raw text.
          if (value.getValid() == false)
            return value.getTextValue();
          else {
            String intext = value.getTextValue();
            long longValue = value.getLongValue();
            // Long.MIN_VALUE marks a missing number: a stored 42 returns "42", otherwise the raw
            // text, or null if there is none.
            if (longValue > Long.MIN_VALUE)
              return longValue + "";
            if (intext != null)
              return intext;
            return null;
          }

        case 5:
          if (value.getValid() == false)
            return value.getTextValue();
          else {
            String intext = value.getTextValue();
            double doubleValue = value.getDoubleValue();
            // Any double other than Double.MIN_VALUE is returned in Java's string form, for
            // example 2.5 as "2.5"; otherwise the text or null is returned.
            if (doubleValue != Double.MIN_VALUE)
              return doubleValue + "";
            if (intext != null)
              return intext;
            return null;
          }

        default:
          throw new IllegalArgumentException("Invalid in-text element type: " + fieldType);
        }
      }
      else {
         // With no stored value, type 2 reads as "false" and every other type, including unknown
         // ones, returns null without throwing.
         switch (fieldType) {
         case 2:
           return "" + false;
         }
      }

      return null;
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void deleteIntextResponse(int index) throws SurveySystemException {
    // Calls the business layer's essay deletion; deleteEssayResponse below routes here, so both
    // remove the value at the same index.
    getResponseObject().deleteEssayResponse(index);
  }

  /**
   * Type 2 is a boolean value, stored only when the value is "true".
   */
  public void setEssayResponse(int index, int questionType, String value) throws SurveySystemException {
    // Same storage rules as setIntextResponse, including the type 2 boolean handling.
    com.bridalix.survey.business.Response response = getResponseObject();

    if (value == null)
      value = "";

    try {
      com.bridalix.survey.business.ResponseValue rv = null;

      if (questionType == 2) {
        if (value.equalsIgnoreCase("true"))
          rv = new com.bridalix.survey.business.ResponseValue(value);
      }
      else {
        rv = new com.bridalix.survey.business.ResponseValue(value);
      }

      response.setValue(index, rv);
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   *
   * @throws IllegalArgumentException if the field type is unknown.
   */
  public String getEssayResponse(int index, int fieldType) throws SurveySystemException {
    // Same rendering as getIntextResponse; only the exception message differs.
    com.bridalix.survey.business.Response response = getResponseObject();

    try {
      com.bridalix.survey.business.ResponseValue value = response.getValue(index);
      if (value != null) {
        switch (fieldType) {
        case 3:
        case 1:
          return value.getTextValue();
        case 2:
          return "" + true;
        case 4:
          if (value.getValid() == false)
            return value.getTextValue();
          else {
            String intext = value.getTextValue();
            long longValue = value.getLongValue();
            if (longValue > Long.MIN_VALUE)
              return longValue + "";
            if (intext != null)
              return intext;
            return null;
          }

        case 5:
          if (value.getValid() == false)
            return value.getTextValue();
          else {
            String intext = value.getTextValue();
            double doubleValue = value.getDoubleValue();
            if (doubleValue != Double.MIN_VALUE)
              return doubleValue + "";
            if (intext != null)
              return intext;
            return null;
          }

        default:
          throw new IllegalArgumentException("Invalid in-text field type: " + fieldType);
        }
      }
      else {
         switch (fieldType) {
         case 2:
           return "" + false;
         }
      }

      return null;
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void deleteEssayResponse(int index) throws SurveySystemException {
    deleteIntextResponse(index);
  }

}
