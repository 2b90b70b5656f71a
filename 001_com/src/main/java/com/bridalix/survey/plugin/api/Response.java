package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.ItemSlots;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;

/**
 * Preliminary API. A superclass of the API response classes. Defines
 * methods that are common to all question types.
 */
public class Response {

  protected long surveyId;
  protected long respondentId;
  protected int questionNo;
  /**
   * When set, getResponseObject returns this object instead of looking the slots up again. It is
   * set by keepBusinessObject or setResponseObject and cleared by releaseBusinessObject.
   */
  private ItemSlots businessObject;

  protected Response(long surveyId, long respondentId, int questionNo) {
    this.surveyId = surveyId;
    this.respondentId = respondentId;
    this.questionNo = questionNo;
  }

  /**
   * Sets free text response.
   * @param freeText
   * @throws SurveySystemException
   */
  public void setFreeText(String freeText) throws SurveySystemException {
    // The free text is stored as the parent value of the slots, which is where getFreeText reads
    // it back.
    this.getResponseObject().setParent(new PipingValue(freeText));
  }

  /**
   * Returns error message.
   * @return
   * @throws SurveySystemException
   */
  public String getErrorMessage() throws SurveySystemException {
    // The error message for the whole question is the text of the slots, not of any single item.
    return PipingString.toString(getResponseObject().getText());
  }

  /**
   * Returns error message.
   * @param index Sequencial number of a validated value inside question response slots. 
   * @return
   * @throws SurveySystemException
   */
  public String getErrorMessage(int index) throws SurveySystemException {
    PipingValue v = getResponseObject().getItem(index);
    return v != null ? PipingString.toString(v.getPipingString()) : null;
  }

  /**
   * Gets free text response associated with internal question response.
   * @return
   * @throws SurveySystemException
   */
  public String getFreeText() throws SurveySystemException {
    ItemSlots s = this.getResponseObject();
    // Returns null when no free text has ever been set.
    return s.getParent() != null ? s.getParent().getStringValue() : null;
  }

  /**
   * Returns an internal sequence No. of the question.
   */
  public long getQuestionNo() {
    return questionNo;
  }

  /**
   * Returns a respondent internal identifier.
   * @return
   */
  public long getRespondentId() {
    return respondentId;
  }

  /**
   * Returns true if the question response has been persisted.
   * @return
   * @throws SurveySystemException
   */
  public boolean isPersisted() throws SurveySystemException {
    ItemSlots slots = getResponseObject();
    // The persisted state is read from the visible flag of the slots.
    return slots.isVisible();
  }
  /**
   * Returns true if the question response has passed validation.
   * @return
   * @throws SurveySystemException
   */
  public boolean isValid() throws SurveySystemException {
    ItemSlots slots = getResponseObject();
    // Validity of the whole question is read from the enabled flag of the slots.
    return slots.isEnabled();
  }

  /**
   * Returns true if the validated value has passed validation.
   * If there is no item, returns true.
   * @return
   * @throws SurveySystemException
   */
  public boolean isValid(int index) throws SurveySystemException {
    PipingValue item = getResponseObject().getItem(index);
    // An index with no item counts as valid, so callers can test slots that were never filled.
    return item != null ? item.isEnabled() : true;
  }

  /**
   * Returns true if a business object for this question is maintained internally.
   */
  public boolean hasBusinessObject() {
    if (businessObject == null)
      return false;
    else
      return true;
  }

  /**
   * Keeps internal reference to the business layer object. Invoke it
   * prior to table of values repetetevly invoking get/set methods to
   * efficiently maniplate with response values. Call releaseBusinessObject()
   * to release the business resources.
   * @throws SurveySystemException
   */
  public void keepBusinessObject() throws SurveySystemException {
    try {
      Survey businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
      // This lookup passes false as the third argument, while getResponseObject passes true. Any
      // failure, unchecked errors included, is wrapped in SurveySystemException.
      businessObject = RespondentManager.getRespondentSlots(
          businessSurvey, respondentId, false).getItemSlots(questionNo, businessSurvey);
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Releases a business object maintained internall for this object. 
   */
  public void releaseBusinessObject() {
    businessObject = null;
  }

  protected void setResponseObject(ItemSlots businessObject) {
    this.businessObject = businessObject;
  }

  protected ItemSlots getResponseObject() throws SurveySystemException {
    // Without a kept object every call does a fresh survey and respondent lookup. Repeated get/set
    // calls pay that cost each time.
    if (businessObject != null) {
      return businessObject;
    } else {
      try {
        Survey businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
        return RespondentManager.getRespondentSlots(
        businessSurvey, respondentId, true).getItemSlots(questionNo, businessSurvey);
      } catch (Throwable e) {
        throw new SurveySystemException(e);
      }
    }
  }

  /**
   * Sets response to a line question. For type 2 the response is stored
   * only if it matches the string table entry 71044, otherwise the item is cleared.
   * @param type Response data type (1 to 5).
   * @param response
   * @throws IllegalArgumentException
   * @throws SurveySystemException
   */
  public void setIntextResponse(int itemNo, int type, String response)
      throws IllegalArgumentException, SurveySystemException {
    ItemSlots s = getResponseObject();
    // A null response is treated as empty text. It is stored as "" for types other than 2, and
    // compared as "" for type 2.
    if (response == null)
      response = "";

    try {
      PipingValue piping;

      if (type == 2) {
        // The match ignores case. Any other text leaves piping null, so setItem receives null for
        // the item.
        if (response.equalsIgnoreCase(StringTable.getString(71044))) {
          piping = new PipingValue(response);
        } else
          piping = null;
      } else {
        piping = new PipingValue(response);
      }
      s.setItem(itemNo, piping);
            
    } catch (IllegalArgumentException e) {
      // Argument errors are rethrown unwrapped, so callers can tell them from system failures. The
      // Throwable catch below would otherwise wrap them.
      throw e;
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Gets response to a line question.
   * @param type Response data type: 1 or 3 text, 2 string table entry,
   * 4 value as a long, 5 value as a double.
   * @return
   * @throws IllegalArgumentException
   * @throws SurveySystemException
   */
  public String getIntextResponse(int itemNo, int type) throws IllegalArgumentException, SurveySystemException {
    ItemSlots s = getResponseObject();

    try {
      PipingValue piping = s.getItem(itemNo);
      if (piping == null) {
        // An empty item gives string table entry 71398 for type 2 and null for every other type.
        if (type == 2)
          return StringTable.getString(71398);
        return null;
      }
      switch (type) {
        case 1 :
        case 3 :
          return piping.getStringValue();
          
        case 2 :
          // A non-empty type 2 item always returns entry 71044. Only the presence of the stored
          // text matters, not its content.
          return StringTable.getString(71044);

        case 4 :
          {
          if (piping.isEnabled()) {
            String textValue = piping.getStringValue();
            long l = piping.getLongValue();
            // Long.MIN_VALUE is taken to mean no number, and the entered text is returned instead.
            // For example, a long value of 42 returns "42".
            if (l > Long.MIN_VALUE)
              return "" + l;
            else
              return textValue != null ? textValue : null;
          } else
            // Invalid value: return the entered text.
            return piping.getStringValue();
          }

        case 5 :
          {
          if (piping.isEnabled()) {
            String textValue = piping.getStringValue();
            double d = piping.getDoubleValue();
            // Double.MIN_VALUE is the smallest positive double, not the most negative, so the test
            // is != rather than >. That value falls back to the entered text.
            if (d != Double.MIN_VALUE)
              return "" + d;
            else
              return textValue != null ? textValue : null;
          } else
            // Invalid value: return the entered text.
            return piping.getStringValue();
          }

        default :
          // An unknown type throws with the type number appended to the message. The catch below
          // passes it through unwrapped.
          throw new IllegalArgumentException(StringTable.getString(376937) + type);
      }    
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Removes response to the query.
   * @throws SurveySystemException
   */
  public void deleteIntextResponse(int itemNo) throws SurveySystemException {
    ItemSlots s = getResponseObject();
    s.clearItem(itemNo);
  }

  /**
   * Sets response to an essay question. For type 2 the response is stored
   * only if it matches the string table entry 71044, otherwise the item is cleared.
   * @param type Response data type (1 to 5).
   * @param response
   * @throws IllegalArgumentException
   * @throws SurveySystemException
   */
  public void setEssayResponse(int itemNo, int type, String response)
      throws IllegalArgumentException, SurveySystemException {
    ItemSlots s = getResponseObject();
    if (response == null)
      response = "";

    try {
      PipingValue piping;

      if (type == 2) {
        // Same storing rule as setIntextResponse: for type 2 only a case-insensitive match with
        // entry 71044 is kept, otherwise the item receives null.
        if (response.equalsIgnoreCase(StringTable.getString(71044))) {
          piping = new PipingValue(response);
        } else
          piping = null;
      } else {
        piping = new PipingValue(response);
      }
      s.setItem(itemNo, piping);
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Gets response to an essay question.
   * @param type Response data type: 1 or 3 text, 2 string table entry,
   * 4 value as a long, 5 value as a double.
   * @return
   * @throws IllegalArgumentException
   * @throws SurveySystemException
   */
  public String getEssayResponse(int itemNo, int type) throws IllegalArgumentException, SurveySystemException {
    ItemSlots s = getResponseObject();

    try {
      PipingValue piping = s.getItem(itemNo);
      if (piping == null) {
        if (type == 2)
          return StringTable.getString(71398);
        return null;
      }
      switch (type) {
        case 1 :
        case 3 :
          return piping.getStringValue();
          
        case 2 :
          return StringTable.getString(71044);

        case 4 :
          {
          if (piping.isEnabled()) {
            String textValue = piping.getStringValue();
            long l = piping.getLongValue();
            if (l > Long.MIN_VALUE)
              return "" + l;
            else
              return textValue != null ? textValue : null;
          } else
            // Invalid value: return the entered text.
            return piping.getStringValue();
          }

        case 5 :
          {
          if (piping.isEnabled()) {
            String textValue = piping.getStringValue();
            double d = piping.getDoubleValue();
            if (d != Double.MIN_VALUE)
              return "" + d;
            else
              return textValue != null ? textValue : null;
          } else
            // Invalid value: return the entered text.
            return piping.getStringValue();
          }

        default :
          // Same as getIntextResponse except that the message for an unknown type comes from a
          // different string table entry.
          throw new IllegalArgumentException(StringTable.getString(376908) + type);
      }    
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
  }

  /**
   * Removes response to the essay query.
   * @throws SurveySystemException
   */
  public void deleteEssayResponse(int itemNo) throws SurveySystemException {
    // Essay and in-text responses are both removed by clearing the item with that number.
    this.deleteIntextResponse(itemNo);
  }
        
}
