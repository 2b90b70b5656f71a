/*
 * Carries folder, survey, target-folder, import and export values between Struts pages and the
 * admin actions as a plain bean of getters and setters, with no checks or logic of its own. Struts
 * calls reset before it fills the form from request parameters. That call clears the source
 * folder, the survey, the new name and the import fields. The target folder, encoding, email,
 * heading, export flags and poll flag are left as they were. The encoding starts as the system
 * character encoding when the form is created.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form holding folder and survey data for creating, copying, moving,
 * importing and exporting surveys or polls.
 */
public final class FolderSurveyForm extends AdminActionForm
{
  // Constants
  protected static final String FIELD_NEW_SURVEY_NAME = "newSurveyName";
  protected static final String FIELD_SURVEY_NAME = "surveyName";
  protected static final String FIELD_SURVEY_HEADING = "surveyHeading";

  // Instance variables
  private long folderId;
  private String folderTitle;
  private long surveyId;
  private String surveyName;
  /**
   * reset does not clear this field or the target folder title, so both keep the value from the
   * last request that set them.
   */
  private long targetFolderId;
  private String targetFolderTitle;
  private String newSurveyName;
  /**
   * Set once from SystemGlobals when the form is built. reset does not restore it, so a value
   * passed to setEncoding stays until it is set again.
   */
  private String encoding = SystemGlobals.getCharacterEncoding();
  private String email;
  private boolean isHeadingEqualName;
  private String surveyHeading;
  private String importEncoding;
  /**
   * The file uploaded with a multipart import request. It is null after reset or when the request
   * carries no file.
   */
  private FormFile importFile;
  /**
   * Holds 0 after reset unless the request sends an importType value.
   */
  private int importType;
  private String importURL;
  private boolean importNewSurveyNameSelected;
  private boolean exportIncludeReports;
  private boolean exportIncludeResponseData;
  /**
   * The accessors are named getIsPoll and setIsPoll, so the JavaBeans property name is "isPoll",
   * not "poll". isHeadingEqualName follows the same pattern.
   */
  private boolean isPoll;
  
  public boolean getIsPoll() {
    return isPoll;
  }
  public void setIsPoll(boolean isPoll) {
    this.isPoll=isPoll;
  }

  public void setFolderId(long folderId)
  {
    this.folderId = folderId;
  }

  public void setFolderTitle(String folderTitle)
  {
    this.folderTitle = folderTitle;
  }

  public long getFolderId()
  {
    return folderId;
  }
  public String getFolderTitle()
  {
    return folderTitle;
  }
  
  public String getImportEncoding()
  {
    return importEncoding;
  }

  public FormFile getImportFile()
  {
    return importFile;
  }
  
  public String getNewSurveyName()
  {
    return newSurveyName;
  }

  public int getImportType()
  {
    return importType;
  }

  public String getImportURL()
  {
    return importURL;
  }

  public boolean getImportNewSurveyNameSelected()
  {
    return importNewSurveyNameSelected;
  }

  public void setImportEncoding(String importEncoding)
  {
    this.importEncoding = importEncoding;
  }

  public void setImportFile(FormFile importFile)
  {
    this.importFile = importFile;
  }
  
  public void setNewSurveyName(String newSurveyName)
  {
    this.newSurveyName = newSurveyName;
  }

  public void setImportType(int importType)
  {
    this.importType = importType;
  }

  public void setImportURL(String importURL)
  {
    this.importURL = importURL;
  }

  public void setImportNewSurveyNameSelected(boolean importNewSurveyNameSelected)
  {
    this.importNewSurveyNameSelected = importNewSurveyNameSelected;
  }
  public long getSurveyId() {
    return surveyId;
  }
  public String getSurveyName() {
    return surveyName;
  }
  public void setSurveyId(long surveyId){
    this.surveyId=surveyId;
  }
  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;    
  }
  /**
   * Resetting importNewSurveyNameSelected to false matters because an unchecked HTML checkbox
   * sends no parameter. Without the reset, a box checked once would stay true. Fields not named
   * here keep their current values.
   */
  public void reset(ActionMapping mapping, HttpServletRequest request) {
    folderId = 0;
    folderTitle = null;
    surveyId=0;
    surveyName = null;
    newSurveyName = null;
    importEncoding = null;
    importFile = null;
    importType = 0;
    importURL = null;
    importNewSurveyNameSelected = false;
  }
  public String getEmail() {
    return email;
  }
  public String getEncoding() {
    return encoding;
  }
  public boolean getExportIncludeReports() {
    return exportIncludeReports;
  }
  public boolean getExportIncludeResponseData() {
    return exportIncludeResponseData;
  }
  public void setEmail(String email) {
    this.email=email;
  }
  public void setEncoding(String encoding) {
    this.encoding=encoding;
  }
  public void setExportIncludeReports(boolean exportIncludeReports){
    this.exportIncludeReports=exportIncludeReports;
  }
  public void setExportIncludeResponseData(boolean exportIncludeResponseData){
    this.exportIncludeResponseData=exportIncludeResponseData;
  }
  public boolean getIsHeadingEqualName() {
    return isHeadingEqualName;
  }
  public void setIsHeadingEqualName(boolean isHeadingEqualName) {
    this.isHeadingEqualName=isHeadingEqualName;    
  }
  public String getSurveyHeading() {
    return surveyHeading;
  }
  public void setSurveyHeading(String surveyHeading) {
    this.surveyHeading=surveyHeading;
  }
  public long getTargetFolderId() {
    return targetFolderId;
  }
  public void setTargetFolderId(long targetFolderId) {
    this.targetFolderId=targetFolderId;
    
  }
  public String getTargetFolderTitle() {
    return targetFolderTitle;
  }
  public void setTargetFolderTitle(String targetFolderTitle) {
    this.targetFolderTitle=targetFolderTitle;
  }
}
