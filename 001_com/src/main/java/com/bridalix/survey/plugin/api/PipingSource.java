package com.bridalix.survey.plugin.api;

import errors.SurveyException;

import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;

import java.util.Map;

/**
 * Used to specify source for values used in piped expressions. 
 * Once created and initialized, the PipingSource object can
 * be passed to a PipingUtils method in order to have a text
 * field processed for piped expressions.
 */
public class PipingSource {
  /**
   * Survey that results will be drawn from for piped values.
   */
  long surveyId;
  /**
   * Id of respondent who answered survey.
   */
  long inviteeId;
  /**
   * Id of the invitee.
   */
  long respondentId;
  /**
   * Map object that contains URL parameters for 
   * survey respondent.
   */
  Map urlParams;

  public PipingSource(long  surveyId, long respondentId, 
                      Map urlParams, long inviteeId) {
    this.surveyId = surveyId;
    this.inviteeId = respondentId;
    this.urlParams = urlParams;
    this.respondentId = inviteeId;
  }
  public long getInviteeId() {
    return respondentId;
  }
  public void setInviteeId(long respondentId) {
    this.respondentId = respondentId;
  }
  public long getRespondentId() {
    return inviteeId;
  }
  public void setRespondentId(long inviteeId) {
    this.inviteeId = inviteeId;
  }
  public long getSurveyId() {
    return surveyId;
  }
  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }
  public Map getURLParams() {
    return urlParams;
  }
  public void setURLParams(Map urlParams) {
    this.urlParams = urlParams;
  }
  
  /**
   * Converts PipingSource object to an instance of 
   * <em>IdRange</em> from the com.bridalix.survey.business package.
   * @param pipingSource a PipingSource object to convert
   * @return converted business class representation of pipingSource,
   * or null if pipingSource is null
   * @throws SurveyException if the business survey can't be loaded
   */
  protected static IdRange getBusinessPipingSource(PipingSource pipingSource) 
  throws SurveyException {    
    // A null source gives a null IdRange instead of an exception, and that null is passed on to
    // the renderer.
    if (pipingSource == null) return null;
    // The survey is loaded as the guest user, not as the caller's own account. A survey that can't
    // be loaded throws SurveyException out of this method.
    Survey businessSurvey = 
      SurveyManager.getSurvey(
                              SystemGlobals.getGuestUser(), 
                              pipingSource.getSurveyId()
                              );
    long respondentId = pipingSource.getRespondentId();
    long inviteeId = pipingSource.getInviteeId();
    Map urlParams = pipingSource.getURLParams();
    // Argument order matters: IdRange takes the survey, then the respondent id, the URL
    // parameters, and last the invitee id.
    return 
      new IdRange(
                  businessSurvey, 
                  respondentId,
                  urlParams,
                  inviteeId
                  );
  }
 
}
