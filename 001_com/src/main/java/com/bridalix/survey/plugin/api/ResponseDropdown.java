package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.ValueList;

import java.util.ArrayList;

/**
 * Preliminary API. Response to a drop-down question.
 */
public class ResponseDropdown extends Response {

  protected ResponseDropdown(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }
  
  /**
   * Selects a named option from the drop-down list.
   * @param value Internal option value.
   * @throws SurveySystemException
   */
  public void setSelectedValue(String value) throws SurveySystemException {
    getDropdownResponse().add(value);
  }

  /**
   * Returns values currently selected in this drop down question for the 
   * persisted questionnaire respondent.
   */
  public ArrayList getSelectedValues() throws SurveySystemException {
    return getDropdownResponse().getValues();
  }

  /**
   * Clears all selections.
   * @throws SurveySystemException
   */
  public void clearSelectedValue() throws SurveySystemException {
    getDropdownResponse().clear();
  }

  /** Deletes a named drop down option value.
   * 
   * @param value Internal option value.
   * @throws SurveySystemException
   */
  public void deleteSelectedValue(String value) throws SurveySystemException {
    getDropdownResponse().removeValue(value);
  }

  /**
   * When set, this is the same instance handed to the superclass, so inherited and drop-down
   * methods act on one object.
   */
  private ValueList dropdownResponse = null;
  
  public void keepBusinessObject() throws SurveySystemException {
    // This overrides rather than calls the base keepBusinessObject, so the object is fetched with
    // the same lookup that getDropdownResponse uses.
    dropdownResponse = getDropdownResponse();
    super.setResponseObject(dropdownResponse);
  }

  public void releaseBusinessObject() {
    // Both caches are cleared so neither class keeps the old object.
    dropdownResponse = null;
    super.releaseBusinessObject();
  }
  
  // Subroutines.
  //

  protected ValueList getDropdownResponse() throws SurveySystemException {
    if (dropdownResponse != null)
      return dropdownResponse;
    else {
      try {
        Survey businessSurvey = SurveyManager.getBusinessSurvey(surveyId);
        // The cast assumes this question's slots are a ValueList. A ClassCastException is caught
        // as Throwable and wrapped.
        return (ValueList)RespondentManager.getRespondentSlots(
            businessSurvey, respondentId, true).getItemSlots(questionNo, businessSurvey);
      } catch (Throwable e) {
        throw new SurveySystemException(e);
      }
    }
  }

}
