/*
 * Carries the data of a survey's report list page and of the copy, rename and auto-create screens
 * between the page and ReportListAction. The action puts the report table, question choices and
 * base-report options into it for display. It then reads the submitted report id, new name, base
 * report id and prefix back from it. Unsubmitted numeric fields stay 0 and text fields stay null,
 * and the action passes them on unchanged.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.OptionBean;

import java.util.ArrayList;

/**
 *
 * Form bean for the list of all reports for a survey and for the
 * basic report copy, rename and auto creation pages.
 *
 */
public class ReportListForm extends AdminActionForm
{
  /**
   * form element name of the new name field when renaming or copying a report
   */
  public static final String FIELD_ELEMENT_NEW_NAME = "newReportName";

  /**
   * id for the survey the list of reports belongs to
   */
  private long surveyId;

  /**
   * report table which contains information for each individual report
   */
  private ArrayList reportTable;

  /**
   * id of the report which is being copied or renamed
   */
  private long reportId;

  /**
   * The name of the selected report
   */
  private String reportName;

  /**
   * bean with all the reports which are available as basis to generate auto reports from
   */
  private OptionBean[] reportBeans;

  /**
   * The base report id defaults to 0 if no report was chosen, and it reaches ReportGenerator
   * unchanged.
   */
  private long baseReportId;
  /**
   * The prefix is handed to ReportGenerator as submitted. It is null if the field was never
   * posted.
   */
  private String autoReportPrefix;

  /**
   * The new name is prefilled by the copy and rename screens and checked by validateReportName
   * before any copy or rename uses it.
   */
  private String newReportName;

  /**
   * @return The new name for the report which is being renamed or copied
   */
  public String getNewReportName()
  {
    return newReportName;
  }

  /**
   * Set the new name for the report which is being renamed or copied
   *
   * @param newReportName - the new name of the report
   */
  public void setNewReportName(String newReportName)
  {
    this.newReportName = newReportName;
  }

  public long getSurveyId()
  {
    return surveyId;
  }

  public void setSurveyId(long surveyId)
  {
    this.surveyId = surveyId;
  }

  public ArrayList getReportTable()
  {
    return reportTable;
  }

  /**
   * On the list page this receives the TableBean built by TableListGenerator.getReportList.
   */
  public void setReportTable(ArrayList reportTable)
  {
    this.reportTable = reportTable;
  }

  public long getReportId()
  {
    return reportId;
  }

  public String getReportName()
  {
    return reportName;
  }

  public void setReportId(long reportId)
  {
    this.reportId = reportId;
  }

  public void setReportName(String reportName)
  {
    this.reportName = reportName;
  }

  public OptionBean[] getReportBeans()
  {
    return reportBeans;
  }

  public void setReportBeans(OptionBean[] reportBeans)
  {
    this.reportBeans = reportBeans;
  }

  public long getBaseReportId()
  {
    return baseReportId;
  }

  public void setBaseReportId(long baseReportId)
  {
    this.baseReportId = baseReportId;
  }

  public String getAutoReportPrefix()
  {
    return autoReportPrefix;
  }

  public void setAutoReportPrefix(String autoReportPrefix)
  {
    this.autoReportPrefix = autoReportPrefix;
  }
}
