/*
 * Survey event that carries what a save screen needs: the respondent's id, the screen's content
 * string and a raw map of resources. Each value is set and read through plain accessors after
 * construction, and the listener goes to the survey event base.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

import java.util.HashMap;

public class DisplaySurveySaveScreenEvent extends SurveyEvent {

  private HashMap resources;

  private String saveScreenContent;
  private long respondentId;

  public DisplaySurveySaveScreenEvent(IEventListener eventListener) {
    super(eventListener);
  }

  public void setRespondentId(long respondentId) {
    this.respondentId = respondentId;
  }

  public long getRespondentId() {
    return respondentId;
  }

  public void setSaveScreenContent(String saveScreenContent) {
    this.saveScreenContent = saveScreenContent;
  }

  public String getSaveScreenContent() {
    return saveScreenContent;
  }

  public void setResources(HashMap resources) {
    this.resources = resources;
  }

  public HashMap getResources() {
    return resources;
  }

}
