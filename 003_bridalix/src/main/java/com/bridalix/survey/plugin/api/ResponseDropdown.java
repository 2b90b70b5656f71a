package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.RespondentManager;

import java.util.ArrayList;

/**
 * Response to a dropdown question.
 */
public class ResponseDropdown extends Response {

  /**
   * Set only by keepBusinessObject, and handed to the base class so that both views hold the same
   * instance.
   */
  private com.bridalix.survey.business.DropdownResponse dropdownResponse = null;

  protected ResponseDropdown(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }

  public void setSelectedValue(String value) throws SurveySystemException {
    getDropdownResponse().setSelectedValue(value);
  }

  public ArrayList getSelectedValues() throws SurveySystemException {
    return getDropdownResponse().getSelectedValues();
  }

  public void clearSelectedValue() throws SurveySystemException {
    getDropdownResponse().clearSelectedValue();
  }

  public void deleteSelectedValue(String value) throws SurveySystemException {
    getDropdownResponse().deleteSelectedValue(value);
  }

  /**
   * <p>Forces Surveyor to keep and reuse the business-layer response object.
   * The object will then be available until {@link #releaseBusinessObject()} is
   * called.</p>
   *
   * @see #releaseBusinessObject()
   */
  @Override
  public void keepBusinessObject() throws SurveySystemException {
    // Loads first, then gives the same object to the base class. Base getters such as getFreeText
    // then read the instance the dropdown setters change.
    this.dropdownResponse = getDropdownResponse();
    super.setResponseObject(this.dropdownResponse);
  }

  /**
   * <p>Allow Surveyor to release any business-layer response object kept with
   * {@link #keepBusinessObject()}.</p>
   *
   * <p>Please ensure that the cached object is persisted.</p>
   *
   * @see {@link #keepBusinessObject()}
   */
  @Override
  public void releaseBusinessObject() {
    this.dropdownResponse = null;
    // Clears both references. Clearing only one would leave this class or the base still using the
    // old object.
    super.releaseBusinessObject();
  }

  /**
   * Returns the kept dropdown response, or loads it.
   */
  protected com.bridalix.survey.business.DropdownResponse getDropdownResponse() throws SurveySystemException {
    if (this.dropdownResponse != null)
      return this.dropdownResponse;

    try {
      com.bridalix.survey.business.SurveyProxy survey = SurveyManager.getBusinessSurvey(surveyId);
      com.bridalix.survey.business.Respondent resp = RespondentManager.getOrLoadRespondent(survey, respondentId, true);

      // If the loaded response is not a DropdownResponse, the cast fails and surfaces as
      // SurveySystemException.
      return (com.bridalix.survey.business.DropdownResponse)resp.loadResponse(questionNo, survey);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

}
