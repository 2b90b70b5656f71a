/*
 * Holds the basic options of the report being worked on, for the report pages to fill and read.
 * The fields are only stored and returned, with no checks or derived values. Unset fields keep
 * Java's defaults: 0 for the ids and the recalculation value, false for the two flags, and null
 * for strings and lists. Whoever fills the form is therefore responsible for keeping related
 * values, such as the survey id and survey name, consistent.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 *
 * Form bean class for the report pages. Holds values for the basic report
 * options of the report in work.
 *
 */
public class ReportForm extends AdminActionForm
{
  /**
   * form element name of the report name field
   */
  public static final String FIELD_ELEMENT_NAME = "reportName";

  /**
   * id for the survey the report has been created for
   */
  private long surveyId;

  private long reportId;
  /**
   * The creation date is kept as text, so any formatting must happen before it is set. The last
   * recalculation value is a plain long.
   */
  private String createdDate;
  private long lastRecalculated;

  /**
   * name of the report being modified
   */
  private String reportName;
  private String surveyName;
  private String reportLanguage;
  private String languageCode;
  /**
   * This field has no access modifier, so classes in this package can read and replace it
   * directly, besides going through the accessors.
   */
  ArrayList surveyLanguages;
  private String description;
  private String createdBy;
  private String templateName;

  /**
   * This is a raw ArrayList, so the element type is not fixed here and the code filling it and the
   * page reading it must agree on it.
   */
  private ArrayList reportFileTable;

  private boolean isPublic;
  private boolean isPollReport;

  /**
   * @return true if the report is public, false otherwise
   */
  public boolean getIsPublic()
  {
    // The getter is named getIsPublic rather than isPublic, so JavaBeans introspection sees a
    // property called "isPublic". Pages and request parameters must use that name to bind it.
    return isPublic;
  }

  /**
   * set if the report is public or not
   *
   * @param isPublic - true if the report is public, false otherwise
   */
  public void setIsPublic(boolean isPublic)
  {
    this.isPublic = isPublic;
  }


  /**
   * @return list of the languages available for the survey
   */
  public ArrayList getSurveyLanguages()
  {
    return surveyLanguages;
  }

  /**
   * set which languages are available for the survey
   *
   * @param surveyLanguages list of the survey languages
   */
  public void setSurveyLanguages(ArrayList surveyLanguages)
  {
    this.surveyLanguages = surveyLanguages;
  }

  /**
   * The report language and the language code are separate fields with independent setters, and
   * nothing here keeps them in step.
   */
  public String getReportLanguage()
  {
    return reportLanguage;
  }

  public String getReportName()
  {
    return reportName;
  }

  public void setReportLanguage(String reportLanguage)
  {
    this.reportLanguage = reportLanguage;
  }

  public void setReportName(String reportName)
  {
    this.reportName = reportName;
  }

  public long getReportId()
  {
    return reportId;
  }

  public long getSurveyId()
  {
    return surveyId;
  }

  public void setReportId(long reportId)
  {
    this.reportId = reportId;
  }

  public void setSurveyId(long surveyId)
  {
    this.surveyId = surveyId;
  }

  public String getSurveyName()
  {
    return surveyName;
  }

  public void setSurveyName(String surveyName)
  {
    this.surveyName = surveyName;
  }

  public String getCreatedBy()
  {
    return createdBy;
  }

  public String getCreatedDate()
  {
    return createdDate;
  }

  public String getDescription()
  {
    return description;
  }

  public long getLastRecalculated()
  {
    return lastRecalculated;
  }

  public void setCreatedBy(String createdBy)
  {
    this.createdBy = createdBy;
  }

  public void setCreatedDate(String createdDate)
  {
    this.createdDate = createdDate;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setLastRecalculated(long lastRecalculated)
  {
    this.lastRecalculated = lastRecalculated;
  }

  public ArrayList getReportFileTable()
  {
    return reportFileTable;
  }

  public void setReportFileTable(ArrayList reportFileTable)
  {
    this.reportFileTable = reportFileTable;
  }

  public String getLanguageCode()
  {
    return languageCode;
  }

  public void setLanguageCode(String languageCode)
  {
    this.languageCode = languageCode;
  }

  public String getTemplateName()
  {
    return templateName;
  }

  public void setTemplateName(String templateName)
  {
    this.templateName = templateName;
  }

  /**
   * The setter and getter follow the same getIsX naming as isPublic, so this bean property is
   * called "isPollReport".
   */
  public void setIsPollReport(boolean isPollReport)
  {
    this.isPollReport = isPollReport;
  }

  public boolean getIsPollReport()
  {
    return isPollReport;
  }
}
