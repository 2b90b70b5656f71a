/*
 * Carries the context a piping lookup needs (survey id, respondent id, URL parameters and invitee
 * id) and turns it into the business-layer RespondentInvite through a static helper. All four
 * fields are package-visible and each has a public setter.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;

import java.util.Map;

public class PipingSource
{

  long surveyId;
  long respondentId;
  Map urlParams;
  long inviteeId;

  public PipingSource(long surveyId, long respondentId, Map params, long inviteeId)
  {
    this.surveyId = surveyId;
    this.respondentId = respondentId;
    this.urlParams = params;
    this.inviteeId = inviteeId;
  }

  public long getInviteeId() {
    return inviteeId;
  }

  public void setInviteeId(long inviteeId) {
    this.inviteeId = inviteeId;
  }

  public long getRespondentId() {
    return respondentId;
  }

  public void setRespondentId(long respondentId) {
    this.respondentId = respondentId;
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

  public void setURLParams(Map params) {
    this.urlParams = params;
  }

  /**
   * Returns null for a null source. Otherwise it builds a RespondentInvite from the source's
   * current getter values, so any setter calls made before this point take effect.
   */
  protected static RespondentInvite getBusinessPipingSource(PipingSource src)
  {
    if (src == null)
    {
      return null;
    }

    // The survey is loaded under the system user rather than any caller's account.
    SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), src.getSurveyId());
    long respondentId = src.getRespondentId();
    long inviteeId = src.getInviteeId();
    Map urlParams = src.getURLParams();
    
    return new com.bridalix.survey.business.RespondentInvite(survey, respondentId, urlParams, inviteeId);
  }

}
