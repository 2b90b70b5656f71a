package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.RespondentManager;

import java.util.HashMap;

/**
 * Provides access to information about a respondent.
 */
public class Respondent {

  /**
   * Prefix for respondent data names ({@link #setAttribute(String, String)}).
   */
  private static final String ATTRIBUTE_PREFIX = "opdata_";

  /**
   * Only the ids are held. All other state is read from the business respondent, which is looked
   * up on every call unless it is kept.
   */
  private long respondentId;

  private long surveyId;

  /**
   * The business-layer respondent object. This field is only set while the
   * business-layer object is kept via {@link #keepBusinessObject()}.
   *
   * @see com.bridalix.survey.business.Respondent
   */
  private com.bridalix.survey.business.Respondent businessRespondent;

  /**
   * Protected, so instances come from this package or from subclasses.
   */
  protected Respondent(long surveyId, long respondentId) {
    this.respondentId = respondentId;
    this.surveyId = surveyId;
  }

  /**
   * <p>Set a respondent data/attribute. Only names starting with the prefix
   * ("opdata_") are stored; other names are ignored.</p>
   * <p>The name given when the data is retrieved with <code>getAttribute(String
   * name)</code> must match the given name parameter.</p>
   */
  public void setAttribute(String name, String value) throws SurveySystemException {
    // A null name, or a name without the exact, case-sensitive prefix, is ignored silently rather
    // than rejected.
    if (name != null && name.startsWith(ATTRIBUTE_PREFIX)) {
      com.bridalix.survey.business.Respondent resp = getBusinessRespondent();

      // If no business respondent is returned, the call does nothing.
      if (resp != null)
        resp.setAttribute(name, value);
    }
  }

  /**
   * <p>Modify the finish clicked state.</p>
   */
  public void setFinishClicked(boolean finished) throws SurveySystemException {
    // Unless keepBusinessObject was called, each setter fetches the respondent again. Keeping it
    // makes successive setters act on one instance.
    getBusinessRespondent().setFinishClicked(finished);
  }

  /**
   * <p>Modify value of the blocked state.</p>
   */
  public void setBlocked(boolean blocked) throws SurveySystemException {
    getBusinessRespondent().setBlocked(blocked);
  }

  public void setThankYouNote(String note) throws SurveySystemException {
    getBusinessRespondent().setThankYouNote(note);
  }

  /**
   * <p>Retrieve a respondent data/attribute.</p>
   *
   * @return value of a respondent data value with the given name.
   *
   * @see #ATTRIBUTE_PREFIX
   */
  public String getAttribute(String name) throws SurveySystemException {
    return getBusinessRespondent().getAttribute(name);
  }

  /**
   * <p>Retrieve all respondent data/attributes.</p>
   */
  public HashMap getAttributes() throws SurveySystemException {
    return getBusinessRespondent().getAttributes();
  }

  /**
   * <p>Get availability state of respondent data/attribute.</p>
   */
  public boolean getAttributesExist() throws SurveySystemException {
    return getBusinessRespondent().getAttributesExist();
  }

  public String getUserData(int index) throws SurveySystemException {
    return getBusinessRespondent().getUserData(index);
  }

  /**
   * @throws IllegalArgumentException if the questionNo is outside of question numbers.
   */
  public void setCurrentResponse(int questionNo) throws SurveySystemException {
    com.bridalix.survey.business.Respondent resp = getBusinessRespondent();
    // Question numbers are 1-based and inclusive. With 5 filter entries, 1 to 5 are accepted and 0
    // or 6 throw.
    int maxQuestionNo = resp.getFilterArray().size();

    if (questionNo >= 1 && questionNo <= maxQuestionNo)
      resp.setCurrentResponse(questionNo);
    else
      throw new IllegalArgumentException("Invalid currentResponse: " + questionNo +
                                         ", number of questions: " + maxQuestionNo);
  }

  public long getCompletedDate() throws SurveySystemException {
    return getBusinessRespondent().getCompletedDate();
  }

  public long getInviteeId() throws SurveySystemException {
    return getBusinessRespondent().getInviteeId();
  }

  public int getCurrentResponse() throws SurveySystemException {
    return getBusinessRespondent().getCurrentResponse();
  }

  public long getEntryDate() throws SurveySystemException {
    return getBusinessRespondent().getEntryDate();
  }

  public String getIpAddress() throws SurveySystemException {
    return getBusinessRespondent().getIpAddress();
  }

  public String getLanguageCode() throws SurveySystemException {
    return getBusinessRespondent().getLanguageCode();
  }

  public int getLastResponse() throws SurveySystemException {
    return getBusinessRespondent().getLastResponse();
  }

  public int getNextQuestion() throws SurveySystemException {
    return getBusinessRespondent().getNextQuestion();
  }

  public long getRespondentId() {
    return respondentId;
  }

  public boolean getBlocked() throws SurveySystemException {
    return getBusinessRespondent().getBlocked();
  }

  public boolean getFinishClicked() throws SurveySystemException {
    return getBusinessRespondent().getFinishClicked();
  }

  public String getThankYouNote() throws SurveySystemException {
    return getBusinessRespondent().getThankYouNote();
  }

  /**
   * Returns the response wrapper matching the question type of the given question.
   */
  public Response getResponse(int questionNo) throws SurveySystemException {
    Response result = null;
    com.bridalix.survey.business.Respondent resp = getBusinessRespondent();
    // Called outside the try, so whatever this throws is not wrapped by the handlers below.
    com.bridalix.survey.business.SurveyProxy survey = SurveyManager.getBusinessSurvey(surveyId);

    try {
      com.bridalix.survey.business.Response response = null;

      // The response is loaded before the wrapper is chosen. The wrapper holds only ids and loads
      // the response again when used.
      response = resp.loadResponse(questionNo, survey);

      // Type codes select the wrapper: 1 rating, 2 numeric, 3 multiple, 4 matrix, 5 dropdown. Any
      // other type gets a plain Response.
      switch (survey.getQuestionAt(questionNo).getQuestionType()) {
      case 1:
        result = new ResponseRating(surveyId, respondentId, questionNo);
        break;

      case 2:
        result = new ResponseNumeric(surveyId, respondentId, questionNo);
        break;

      case 3:
        result = new ResponseMultiple(surveyId, respondentId, questionNo);
        break;

      case 4:
        result = new ResponseMatrix(surveyId, respondentId, questionNo);
        break;

      case 5:
        result = new ResponseDropdown(surveyId, respondentId, questionNo);
        break;

      default:
        result = new Response(surveyId, respondentId, questionNo);
      }

      // An unsaved empty response is stored on the respondent
      if (response.isPersisted() == false &&  response.isEmpty() == true)
        resp.setResponse(questionNo, response);

      return result;
    }
    catch (IllegalArgumentException e) {
      // IllegalArgumentException passes through unwrapped; every other failure becomes
      // SurveySystemException.
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public long getSurveyId() {
    return surveyId;
  }

  public String getTicket() throws SurveySystemException {
    return getBusinessRespondent().getTicket();
  }

  /**
   * @return true if the question is filtered out for this respondent.
   */
  public boolean isFilteredOut(int questionNo) throws SurveySystemException {
    return getBusinessRespondent().getFilterValue(questionNo);
  }

  /**
   * @return true if the respondent is persisted.
   */
  public boolean isPersisted() throws SurveySystemException {
    return getBusinessRespondent().isPersisted();
  }

  /**
   * <p>Delete the response to the given question.</p>
   */
  public void deleteResponse(int questionNo) throws SurveySystemException {
    com.bridalix.survey.business.Respondent resp = getBusinessRespondent();

    try {
      resp.deleteResponsePersistent(SurveyManager.getBusinessSurvey(surveyId).getQuestionAt(questionNo), questionNo);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public boolean hasBusinessObject() {
    if (businessRespondent == null)
      return false;

    return true;
  }

  /**
   * <p>Forces Surveyor to keep and reuse the business-layer respondent object.</p>
   *
   * <p>The object will then be available until {@link #releaseBusinessObject()} is
   * called.</p>
   *
   * @see #releaseBusinessObject()
   */
  public void keepBusinessObject() throws SurveySystemException {
    try {
      // Passes false as the last argument. The per-call lookup in getBusinessRespondent passes
      // true.
      businessRespondent = RespondentManager.getOrLoadRespondent(SurveyManager.getBusinessSurvey(surveyId), respondentId, false);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * <p>Allow Surveyor to release any business-layer respondent object kept with
   * {@link #keepBusinessObject()}.</p>
   *
   * <p>Please ensure that the cached object is persisted.</p>
   *
   * @see {@link #keepBusinessObject()}
   */
  public void releaseBusinessObject() {
    // Only drops the reference. Nothing is saved here, so unsaved changes on the kept object are
    // not persisted by this call.
    businessRespondent = null;
  }

  /**
   * <p>Returns the kept business-layer respondent object, or loads it.</p>
   */
  private com.bridalix.survey.business.Respondent getBusinessRespondent() throws SurveySystemException {
    // A kept object is always preferred. Otherwise a lookup happens on every call and its result
    // is not stored.
    if (businessRespondent != null)
      return businessRespondent;

    try {
      return RespondentManager.getOrLoadRespondent(SurveyManager.getBusinessSurvey(surveyId), respondentId, true);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

}
