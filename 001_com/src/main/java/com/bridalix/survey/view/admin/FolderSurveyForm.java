package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * FolderSurveyForm class represents the form interface for the survey folder relationship. It
 * holds data for folder and survey administration operations.
 * <p>
 * Field constants are used to associate error messages and form field identifiers.
 */
public final class FolderSurveyForm extends AdminActionForm {

  // ------------------------------------------------------------------------------------------------------------------- Fields

  protected static final String FIELD_NEW_SURVEY_NAME = "newSurveyName"; //$NON-NLS-1$

  protected static final String FIELD_SURVEY_NAME = "surveyName"; //$NON-NLS-1$
  
  protected static final String FIELD_SURVEY_HEADING = "surveyHeading"; //$NON-NLS-1$

  // -------------------------------------------------------------------------------------------------------------------- Members

  /**
   * The folder identifier.
   */
  private long folderId;

  /**
   * The folder title.
   */
  private String folderTitle;

  /**
   * The survey identifier.
   */
  private long surveyId;

  /**
   * The survey name.
   */
  private String surveyName;

  /**
   * The name of the new survey.
   */
  private String newSurveyName;
  
  /**
   * The character encoding, defaulting to the system character encoding.
   */
  private String encoding = SystemGlobals.getCharacterEncoding();

  /**
   * Email address.
   */
  private String email;
  
  /**
   * Flag whether the survey heading equals the survey name.
   */
  private boolean isHeadingEqualName;
  
  /**
   * Survey Header 
   */
  private String surveyHeading;
  
  /**
   * The character encoding of the imported file.
   */
  private String importEncoding;

  /**
   * The uploaded file to import.
   */
  private FormFile importFile;

  /**
   * The type of import: file or URL.
   */
  private int importType;

  /**
   * The URL of external file, which is to be uploaded.
   */
  private String importURL;

  /**
   * The value of the checkbox, showing that a new survey was created with the import action.
   */
  private boolean importNewSurveyNameSelected;

  /**
   * Should surveys report data be exported.
   */
  private boolean exportIncludeReports;

  /**
   * Like exportIncludeReports, this flag is cleared by reset.
   */
  private boolean exportIncludeResponseData;
  
  /**
   * Not cleared by reset; the value set through setIsPoll stays until it is set again.
   */
  private boolean isPoll;
  
  /**
   * Get whether this is a poll
   * 
   * @return the isPoll
   */
  public boolean getIsPoll() {
    // The getter is named getIsPoll, so by JavaBeans rules the property is isPoll. Renaming it to
    // isPoll() would change the property name to poll and break binding by the current name.
    return isPoll;
  }
  
  /**
   * set whether this is a poll
   * 
   * @param isPoll the isPoll to set
   */
  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }

  // ------------------------------------------------------------------------------------------------------------- Setters

  /**
   * Sets the folder identifier.
   * 
   * @param folderId
   *          The folder identifier.
   */
  public void setFolderId(long folderId) {
    this.folderId = folderId;
  }

  /**
   * Sets the folder title.
   * 
   * @param folderTitle
   *          The folder title.
   */
  public void setFolderTitle(String folderTitle) {
    this.folderTitle = folderTitle;
  }

  // -------------------------------------------------------------------------------------------------------------- Getters

  /**
   * Returns the folder identifier.
   * 
   * @return The folder identifier.
   */
  public long getFolderId() {
    return folderId;
  }

  /**
   * Returns the folder title.
   * 
   * @return The folder title.
   */
  public String getFolderTitle() {
    return folderTitle;
  }

  /**
   * Gets the import file encoding parameter.
   * 
   * @return Encoding type.
   */
  public String getImportEncoding() {
    return importEncoding;
  }

  /**
   * Gets the imported file..
   * 
   * @return Import file.
   */
  public FormFile getImportFile() {
    return importFile;
  }

  /**
   * Gets the name of the new survey.
   * 
   * @return The name of new survey.
   */
  public String getNewSurveyName() {
    return newSurveyName;
  }

  /**
   * Gets the type of import: file or URL.
   * 
   * @return The type of import.
   */
  public int getImportType() {
    return importType;
  }

  /**
   * Gets the imported file URL.
   * 
   * @return The URL of file.
   */
  public String getImportURL() {
    return importURL;
  }

  /**
   * Gets the selected value of "Import as a new survey" checkbox.
   * 
   * @return The selected status of checkbox.
   */
  public boolean getImportNewSurveyNameSelected() {
    return importNewSurveyNameSelected;
  }

  /**
   * Sets the import file encoding parameter.
   * 
   * @param importEncoding
   *          The import file encoding.
   */
  public void setImportEncoding(String importEncoding) {
    this.importEncoding = importEncoding;
  }

  /**
   * Sets the file to import.
   * 
   * @param importFile
   *          File, which is to imported.
   */
  public void setImportFile(FormFile importFile) {
    this.importFile = importFile;
  }

  /**
   * Sets the new survey name.
   * 
   * @param newSurveyName
   *          The name of the new survey.
   */
  public void setNewSurveyName(String newSurveyName) {
    this.newSurveyName = newSurveyName;
  }

  /**
   * Sets the type of import: file or URL.
   * 
   * @param importType
   *          The type of import.
   */
  public void setImportType(int importType) {
    this.importType = importType;
  }

  /**
   * Sets the URL address of the file, which is to be imported.
   * 
   * @param importURL
   *          The URL address of the imported file.
   */
  public void setImportURL(String importURL) {
    this.importURL = importURL;
  }

  /**
   * Sets the selected value of "Import as a new survey" checkbox.
   * 
   * @param importNewSurveyNameSelected
   *          The selected status of checkbox.
   */
  public void setImportNewSurveyNameSelected(boolean importNewSurveyNameSelected) {
    this.importNewSurveyNameSelected = importNewSurveyNameSelected;
  }

  /**
   * Returns the survey identifier.
   * 
   * @return The survey identifier.
   */
  public long getSurveyId() {
    return surveyId;
  }

  /**
   * Returns the survey name.
   * 
   * @return The survey name.
   */
  public String getSurveyName() {
    return surveyName;
  }

  /**
   * Sets the survey identifier.
   * 
   * @param surveyId
   *          The survey identifier.
   */
  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  /**
   * Sets the survey name.
   * 
   * @param surveyName
   *          The survey name.
   */
  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }

  /**
   * Resets the fields and values that are viewable in the form.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param request
   *          The request object.
   */
  public void reset(ActionMapping mapping, HttpServletRequest request) {

    // Reset in browser action properties
    folderId = 0L;
    // Struts calls reset before copying request values into the form. Only the fields set here are
    // cleared; encoding, email, surveyHeading, isHeadingEqualName and isPoll
    // keep their values when the same instance is reused.
    folderTitle = null;
    surveyId = 0L;
    surveyName = null;

    // Reset add form fields
    newSurveyName = null;

    // Reset import form field
    importEncoding = null;
    // Clearing the upload keeps a file from an earlier request from being imported again when no
    // new file is sent.
    importFile = null;
    importType = 0;
    importURL = null;
    // An unchecked checkbox sends no value, so this flag must be cleared here; otherwise a true
    // from an earlier request would stay.
    importNewSurveyNameSelected = false;
    exportIncludeReports = false;
    exportIncludeResponseData = false;
  }

  /**
   * @return Returns the email.
   */
  public String getEmail() {
    return email;
  }

  /**
   * @param email
   *          The email to set.
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * Returns the character encoding.
   * 
   * @return The character encoding.
   */
  public String getEncoding() { 
    // Starts as SystemGlobals.getCharacterEncoding() when the form is built and is not touched by
    // reset, so a value set through setEncoding stays for the life of this instance.
    return encoding; 
  } 

  /**
   * Sets the character encoding.
   * 
   * @param encoding
   *          The character encoding.
   */
  public void setEncoding(String encoding) { 
    this.encoding = encoding; 
  } 

  /**
   * @return Returns the exportIncludeReports.
   */
  public boolean getExportIncludeReports() {
    return exportIncludeReports;
  }

  /**
   * @return Returns the exportIncludeResponseData.
   */
  public boolean getExportIncludeResponseData() {
    return exportIncludeResponseData;
  }

  /**
   * @param exportIncludeReports
   *          The exportIncludeReports to set.
   */
  public void setExportIncludeReports(boolean exportIncludeReports) {
    this.exportIncludeReports = exportIncludeReports;
  }

  /**
   * @param exportIncludeResponseData
   *          The exportIncludeResponseData to set.
   */
  public void setExportIncludeResponseData(boolean exportIncludeResponseData) {
    this.exportIncludeResponseData = exportIncludeResponseData;
  }
  
  /**
   * @return the isHeadingEqualName
   */
  public boolean getIsHeadingEqualName() {
    // Same naming rule as getIsPoll: the bean property is isHeadingEqualName, not
    // headingEqualName.
    return isHeadingEqualName;
  }
  /**
   * @param isHeadingEqualName the isHeadingEqualName to set
   */
  public void setIsHeadingEqualName(boolean isHeadingEqualName) {
    this.isHeadingEqualName = isHeadingEqualName;
  }
  /**
   * @return the surveyHeading
   */
  public String getSurveyHeading() {
    return surveyHeading;
  }
  /**
   * @param surveyHeading the surveyHeading to set
   */
  public void setSurveyHeading(String surveyHeading) {
    this.surveyHeading = surveyHeading;
  }
}
