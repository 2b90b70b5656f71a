/*
 * Carries the survey, respondent id, invitee id and URL parameter map for one respondent's
 * invitation, held as given and changed only through the setters.
 */
package com.bridalix.survey.business;

import java.util.Map;

public class RespondentInvite
{
  SurveyProxy survey;

  long respondentId;
  
  long inviteeId;
  
  Map urlParams;

  /**
   * Leaves both ids at 0 and the URL parameter map null until they are set.
   */
  public RespondentInvite(SurveyProxy survey)
  {
    this.survey = survey;
  }
  
  public RespondentInvite(SurveyProxy survey, long respondentId, long inviteeId)
  {
    this.survey = survey;
    this.respondentId = respondentId;
    this.inviteeId = inviteeId;
  }

  public RespondentInvite(SurveyProxy survey, long respondentId, Map urlParams, long inviteeId)
  {
    this.survey = survey;
    this.urlParams = urlParams;
    this.inviteeId = inviteeId;
    this.respondentId = respondentId;
  }

  public long getInviteeId()
  {
    return inviteeId;
  }

  public void setInviteeId(long inviteeId)
  {
    this.inviteeId = inviteeId;
  }

  public long getRespondentId()
  {
    return respondentId;
  }

  public void setRespondentId(long respondentId)
  {
    this.respondentId = respondentId;
  }

  public SurveyProxy getSurvey()
  {
    return survey;
  }

  public void setSurvey(SurveyProxy survey)
  {
    this.survey = survey;
  }
  
  /**
   * Returns the same map object that was passed in rather than a copy, so changes made through it
   * show here. Returns null if no map was ever given.
   */
  public Map getURLParams()
  {
    return urlParams;
  }
  
  public void setURLParams(Map params)
  {
    this.urlParams = params;
  }
}
