/*
 * Struts form shared by every FolderAction screen. It carries the folder id, parent id, title,
 * description and sort order for the add and edit screens, and the survey id for deletion. For the
 * content view it also holds the survey, poll and sub-folder lists and whether the user may move
 * folders. A folderId of 0 means no id was given, and FolderAction then falls back to the user's
 * default folder or the request parameter.
 */
package com.bridalix.survey.view.admin;

import java.util.ArrayList;

/**
 * Form for folder functions and screens.
 * 
 */
public final class FolderForm extends AdminActionForm {
    /** Parameter identifiers */
    protected static final String FIELD_FOLDER_TITLE = "folderTitle";
    protected static final String FIELD_FOLDER_DESCRIPTION = "description";

    /** Description of the folder */
    private String description;

    /** Parent folder id */
    private long parentFolderId;

    /** Sorting order of the folder */
    private int sortBy;

    /** Folder Id */
    private long folderId;

    /** Folder Title */
    private String folderTitle;

    /** Used for storing sub folders inside a folder */
    private ArrayList subFolders;

    /** Surveys inside a folder */
    private ArrayList surveys;

    /** Polls inside a folder */
    private ArrayList polls;

    /** SurveyId to be deleted */
    private long surveyId;

    /**
     * Whether this user has permission to move folders
     */
    private boolean folderMoveAccess;

    /**
     * Holds raw text on the edit screen. On the content view it holds the result of
     * Util.displayLineBreaks instead, so the same field's content differs by screen.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * viewAddFolder sets this to the folder being viewed, and addFolder checks access on it and
     * creates the new folder under it. editFolder writes it back onto the folder, so a changed
     * value moves the edited folder.
     */
    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    /**
     * @param sortBy The sortBy to set.
     */
    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * @param folderId The folderId to set.
     */
    public void setFolderId(long folderId) {
        // A value of 0 makes FolderAction.resolveFolderId look up a default instead of using it as
        // an id.
        this.folderId = folderId;
    }

    /**
     * @param folderTitle The folderTitle to set.
     */
    public void setFolderTitle(String folderTitle) {
        this.folderTitle = folderTitle;
    }

    /**
     * @return Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return Returns the parentFolderId.
     */
    public long getParentFolderId() {
        return parentFolderId;
    }

    /**
     * @return Returns the sortBy.
     */
    public int getSortBy() {
        return sortBy;
    }

    /**
     * @return Returns the folderId.
     */
    public long getFolderId() {
        return folderId;
    }

    /**
     * @return Returns the folderTitle.
     */
    public String getFolderTitle() {
        return folderTitle;
    }

    public ArrayList getSubFolders() {
        return subFolders;
    }

    /**
     * In the content view this ends up holding the rows from TableListGenerator.getSubFolders,
     * because those are set after the folder's own list.
     */
    public void setSubFolders(ArrayList subFolders) {
        this.subFolders = subFolders;
    }

    public ArrayList getSurveys() {
        return surveys;
    }

    public void setSurveys(ArrayList surveys) {
        this.surveys = surveys;
    }

    /**
     * Read only by FolderAction.deleteSurvey to pick the survey to remove.
     */
    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public ArrayList getPolls() {
        return polls;
    }

    public void setPolls(ArrayList polls) {
        this.polls = polls;
    }

    /**
     * @return Returns the folderMoveAccess.
     */
    public boolean getFolderMoveAccess() {
        // Filled from hasMoveFolderAccess on each content view, so it reflects the current user
        // only.
        return folderMoveAccess;
    }

    /**
     * @param folderMoveAccess The folderMoveAccess to set.
     */
    public void setFolderMoveAccess(boolean folderMoveAccess) {
        this.folderMoveAccess = folderMoveAccess;
    }
    
}
