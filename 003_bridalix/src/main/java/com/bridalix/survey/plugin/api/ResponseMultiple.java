package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.RespondentManager;

/**
 * Response to a multiple choice question.
 */
public class ResponseMultiple extends Response {

  private com.bridalix.survey.business.MultipleResponse multipleResponse = null;

  protected ResponseMultiple(long surveyId, long respondentId, int questionNo) {
    super(surveyId, respondentId, questionNo);
  }

  /**
   * If the question isn't a multiple choice question, the cast of the loaded
   * response fails and a SurveySystemException is thrown.
   */
  public void setOptionValue(int optionNo, boolean value) throws SurveySystemException {
    getMultipleResponse().setOptionValue(optionNo, value);
  }

  /**
   * Sets the text of the 'other' option, which is the last option.
   *
   * @throws IllegalArgumentException if the question has no 'other' field.
   */
  public void setOtherValue(String textValue) throws SurveySystemException {
    com.bridalix.survey.business.QuestionMultiple question = null;

    try {
      // A question that is not QuestionMultiple fails this cast and is wrapped as
      // SurveySystemException.
      question = (com.bridalix.survey.business.QuestionMultiple)SurveyManager.getBusinessSurvey(surveyId).getQuestionAt(questionNo);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }

    com.bridalix.survey.business.MultipleResponse response = getMultipleResponse();
    // The 'other' option is always the last one. With 4 options its index is 3; with no options it
    // is -1.
    int otherIndex = response.getOptionCount() - 1;
    com.bridalix.survey.business.QuestionMultipleOption option = question.getOption(otherIndex);

    // The check runs after the response is loaded, and this IllegalArgumentException is thrown
    // unwrapped.
    if (option.getHasField() == false)
      throw new IllegalArgumentException("Unable to set 'other' value. 'Other' filed is not available.");

    // The text is stored as given; a null is not replaced here.
    response.setOtherValue(otherIndex, new com.bridalix.survey.business.ResponseValue(textValue));
  }

  /**
   * If the question isn't a multiple choice question, the cast of the loaded
   * response fails and a SurveySystemException is thrown.
   */
  public boolean getOptionValue(int optionNo) throws SurveySystemException {
    return getMultipleResponse().getOptionValue(optionNo);
  }

  public boolean[] getOptionValues() throws SurveySystemException {
    return getMultipleResponse().getOptionValues();
  }

  public String getOtherValue() throws SurveySystemException  {
    com.bridalix.survey.business.MultipleResponse response = getMultipleResponse();

    // Unlike setOtherValue, this does not check isOtherAvailable. It returns the last option's
    // text, or null if that option has no value.
    com.bridalix.survey.business.ResponseValue responseValue = response.getOptionResponseValue(response.getOptionCount()-1);
    if (responseValue != null)
      return responseValue.getTextValue();
    else
      return null;
  }

  public void clearOptionValues() throws SurveySystemException {
    getMultipleResponse().clearOptionValues();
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
    // Gives the same object to the base class so that inherited getters read what the option
    // setters change.
    this.multipleResponse = getMultipleResponse();
    super.setResponseObject(this.multipleResponse);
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
    this.multipleResponse = null;
    super.releaseBusinessObject();
  }

  /**
   * Returns the kept multiple choice response, or loads it.
   */
  protected com.bridalix.survey.business.MultipleResponse getMultipleResponse() throws SurveySystemException {
    if (this.multipleResponse != null)
      return this.multipleResponse;

    try {
      com.bridalix.survey.business.SurveyProxy survey = SurveyManager.getBusinessSurvey(surveyId);
      com.bridalix.survey.business.Respondent resp = RespondentManager.getOrLoadRespondent(survey, respondentId, true);

      // If the loaded response is not a MultipleResponse, the cast fails and surfaces as
      // SurveySystemException.
      return (com.bridalix.survey.business.MultipleResponse)resp.loadResponse(questionNo, survey);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

}
