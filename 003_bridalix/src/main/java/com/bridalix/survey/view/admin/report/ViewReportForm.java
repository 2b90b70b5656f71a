/*
 * Holds the values a report summary screen shows: report and survey identity, report heading and
 * dates, response counts by status, invitee totals, and whether to show a response rate. It is
 * final and adds no logic. Each getter returns exactly what its setter stored, so any rate or
 * count must be worked out before the form is filled.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

public final class ViewReportForm extends AdminActionForm {
    
  private long reportId;
  private long surveyId;
  private String reportHeading;
  private String reportDescription;
  private String date;
  private long completed;
  private long stored;
  private long ongoing;
  private long inviteeCount;
  private long inviteeCountResponded;
  private String startDate;
  private String stopDate;

  private String surveyName;

  /**
   * Stored as given. It is not derived here from inviteeCountResponded and inviteeCount, so it may
   * disagree with them if the caller sets them apart.
   */
  private int responseRate;
  /**
   * Only a flag for the view. getResponseRate returns the stored rate whatever this flag holds.
   */
  private boolean showResponseRate;
  private boolean accessedByRespondents;
  /**
   * Declared in this class and paired with the overriding getAction and setAction, so the action
   * value is read and written through this field.
   */
  private String action;

  /**
   * Only runs the AdminActionForm constructor. All fields keep their Java defaults of 0, false or
   * null until set.
   */
  public ViewReportForm() {
    super();
  }
  
  /**
   * Writes to this class's own action field, which getAction below returns. The set value and the
   * read value therefore come from the same field.
   */
  @Override
  public void setAction(String action) {
    this.action = action;
  }
  public void setAccessedByRespondents(boolean acc) {
    this.accessedByRespondents = acc;
  }
  public void setCompleted(long completed) {
    this.completed = completed;
  }
  public void setDate(String date) {
    this.date = date;
  }
  public void setInviteeCount(long inviteeCount) {
    this.inviteeCount = inviteeCount;
  }
  public void setInviteeCountResponded(long inviteeCountResponded) {
    this.inviteeCountResponded = inviteeCountResponded;
  }
  public void setOngoing(long ongoing) {
    this.ongoing = ongoing;
  }
  public void setReportDescription(String reportDescription) {
    this.reportDescription = reportDescription;
  }
  public void setReportHeading(String reportHeading) {
    this.reportHeading = reportHeading;
  }
  public void setReportId(long id) {
    this.reportId = id;
  }
  public void setResponseRate(int responseRate) {
    this.responseRate = responseRate;
  }
  public void setShowResponseRate(boolean showResponseRate) {
    this.showResponseRate = showResponseRate;
  }
  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }
  public void setStopDate(String stopDate) {
    this.stopDate = stopDate;
  }
  public void setStored(long stored) {
    this.stored = stored;
  }
  public void setSurveyId(long id) {
    this.surveyId = id;
  }
  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }

  @Override
  public String getAction() {
    return this.action;
  }
  /**
   * The boolean getter uses the get prefix. JavaBeans introspection accepts get as well as is for
   * a boolean property.
   */
  public boolean getAccessedByRespondents() {
    return this.accessedByRespondents;
  }
  public long getCompleted() {
    return this.completed;
  }
  public String getDate() {
    return this.date;
  }
  public long getInviteeCount() {
    return this.inviteeCount;
  }
  public long getInviteeCountResponded() {
    return this.inviteeCountResponded;
  }
  public long getOngoing() {
    return this.ongoing;
  }
  public String getReportDescription() {
    return this.reportDescription;
  }
  public String getReportHeading() {
    return this.reportHeading;
  }
  public long getReportId() {
    return this.reportId;
  }
  /**
   * Returns the int passed to setResponseRate. It is 0 if that setter was never called.
   */
  public int getResponseRate() {
    return this.responseRate;
  }
  public boolean getShowResponseRate() {
    return this.showResponseRate;
  }
  public String getStartDate() {
    return this.startDate;
  }
  public String getStopDate() {
    return this.stopDate;
  }
  public long getStored() {
    return this.stored;
  }
  public long getSurveyId() {
    return this.surveyId;
  }
  public String getSurveyName() {
    return this.surveyName;
  }
}
