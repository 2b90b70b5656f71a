/*
 * Mutable bean bundling a Report, a SurveyProxy context and three pairs of lower and upper long
 * bounds, for respondent id, start date and completed date. The setters store values as given with
 * no checks, so a from value may exceed its to value, and any bound never set reads as 0.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.report.Report;

public class ReportCriteria {
  /**
   * Both object fields stay null until their setters are called.
   */
  private Report report;
  private SurveyProxy context;
  private long fromRespondentId;
  private long toRespondentId;
  /**
   * The date bounds are plain long values, and the class applies no unit or time zone conversion
   * to them.
   */
  private long fromStartDate;
  private long toStartDate;
  private long fromCompletedDate;
  private long toCompletedDate;

  public Report getReport() {
    return report;
  }

  public void setReport(Report report) {
    this.report = report;
  }

  public SurveyProxy getContext() {
    return context;
  }

  public void setContext(SurveyProxy context) {
    this.context = context;
  }

  public long getFromRespondentId() {
    return fromRespondentId;
  }

  public void setFromRespondentId(long fromRespondentId) {
    this.fromRespondentId = fromRespondentId;
  }

  public long getToRespondentId() {
    return toRespondentId;
  }

  public void setToRespondentId(long toRespondentId) {
    this.toRespondentId = toRespondentId;
  }

  public long getFromStartDate() {
    return fromStartDate;
  }

  public void setFromStartDate(long fromStartDate) {
    this.fromStartDate = fromStartDate;
  }

  public long getToStartDate() {
    return toStartDate;
  }

  public void setToStartDate(long toStartDate) {
    this.toStartDate = toStartDate;
  }

  public long getFromCompletedDate() {
    return fromCompletedDate;
  }

  public void setFromCompletedDate(long fromCompletedDate) {
    this.fromCompletedDate = fromCompletedDate;
  }

  public long getToCompletedDate() {
    return toCompletedDate;
  }

  public void setToCompletedDate(long toCompletedDate) {
    this.toCompletedDate = toCompletedDate;
  }
}
