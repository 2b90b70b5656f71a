package com.bridalix.survey.view.admin;

import java.util.ArrayList;

/**
 * FolderForm class is a Java Bean to hold user input relating to the folders administration
 * screens. It provides getters and setters for the values.
 * <p>
 * Field constants are used to associate error messages and form field identifiers.
 */
public final class FolderForm extends AdminActionForm {

  // ------------------------------------------------------------------------------------------------------------------- Fields

  protected static final String FIELD_FOLDER_TITLE = "folderTitle"; //$NON-NLS-1$

  protected static final String FIELD_FOLDER_DESCRIPTION = "description"; //$NON-NLS-1$

  // -------------------------------------------------------------------------------------------------------------------- Members

  private String description;

  /**
   * editFolder compares this with the stored parent; only a differing value triggers the access
   * check on the new parent.
   */
  private long parentFolderId;

  /**
   * Passed to createFolder when adding and to addNumber when editing; on the edit screen it is
   * filled from the stored folder's getSize().
   */
  private int sortBy;

  /**
   * Zero means no folder was given. FolderAction.resolveFolderId then uses the user's default
   * folder, -1, or the request parameter. On the content view, ids below -1 become -1 unless the
   * request parameter matches.
   */
  private long folderId;

  private String folderTitle;

  /**
   * Replaced on each content view by the table from AdminTableBuilder.buildListItemsTable.
   */
  private ArrayList subFolders;
  
  private ArrayList surveys;

  private ArrayList polls;
  
  /**
   * Read by deleteSurvey with no default; a value of 0 reaches SurveyManager.getSurvey unchanged.
   */
  private long surveyId;

  // ------------------------------------------------------------------------------------------------------------- Setters

  /**
   * Sets the description of the folder.
   * 
   * @param description
   *          The description of a folder or survey object.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Sets the parent folder identifier.
   * 
   * @param parentFolderId
   *          The parent folder identifier.
   */
  public void setParentFolderId(long parentFolderId) {
    this.parentFolderId = parentFolderId;
  }

  /**
   * Sets the identifier for the sort by option.
   * 
   * @param sortBy
   *          The sort by option identifier.
   */
  public void setSortBy(int sortBy) {
    this.sortBy = sortBy;
  }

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
   * Returns the description of a folder.
   * 
   * @return String Folder description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Returns the parent folder identifier.
   * 
   * @return The parent folder identifier.
   */
  public long getParentFolderId() {
    return parentFolderId;
  }

  /**
   * Returns the identifier for the sort by option.
   * 
   * @return The sort by option identifier.
   */
  public int getSortBy() {
    return sortBy;
  }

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
   * Returns the list of sub folders.
   * 
   * @return List of sub folders.
   */
  public ArrayList getSubFolders() {

    return subFolders;
  }

  /**
   * Sets the list of sub folders.
   * 
   * @param subFolders
   *          List of sub folders.
   */
  public void setSubFolders(ArrayList subFolders) {
    this.subFolders = subFolders;
  }
  
  /**
   * Returns the list of surveys.
   * 
   * @return List of surveys.
   */
  public ArrayList getSurveys() {

    return surveys;
  }

  /**
   * Sets the list of surveys.
   * 
   * @param surveys
   *          List of surveys.
   */
  public void setSurveys(ArrayList surveys) {
    this.surveys = surveys;
  }

  /**
   * Returns the survey identifier.
   * 
   * @return survey ID.
   */
  public long getSurveyId() {

    return surveyId;
  }

  /**
   * Sets the survey identifier.
   * 
   * @param id
   *          The survey identifier.
   */
  public void setSurveyId(long id) {
    this.surveyId = id;
  }

  /**
   * Returns the list of polls.
   * 
   * @return List of polls.
   */
  public ArrayList getPolls() {

    return polls;
  }

  /**
   * Sets the list of polls.
   * 
   * @param polls
   *          List of polls.
   */
  public void setPolls(ArrayList polls) {
    this.polls = polls;
  }
}
