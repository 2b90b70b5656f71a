package com.bridalix.survey.view.admin.report;

import strings.StringTable;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Carries the survey id and the delete choice. The choice is kept as a string, deleteStatus, that
 * is compared with deleteAllValue.
 */
public class DeleteResponsesForm extends AdminActionForm {
    /**
     * getDeleteAll uses equals, so the option values posted from the page must match these strings
     * exactly.
     */
    private String deleteAllValue = StringTable.getString(479743);
    private String deleteIncompleteValue = StringTable.getString(479753);
    private long surveyId;
    private String deleteStatus;
    private String deleteAllMessage;
    private String deleteIncompleteMessage;

    /**
     * Gets the deleteAllMessage property.
     */
    public String getDeleteAllMessage() {
        return deleteAllMessage;
    }

    /**
     * Gets the deleteIncompleteMessage property.
     */
    public String getDeleteIncompleteMessage() {
        return deleteIncompleteMessage;
    }

    /**
     * Sets the deleteAllMessage property.
     */
    public void setDeleteAllMessage(String deleteAllMessage) {
        this.deleteAllMessage = deleteAllMessage;
    }

    /**
     * Sets the deleteIncompleteMessage property.
     */
    public void setDeleteIncompleteMessage(String deleteIncompleteMessage) {
        this.deleteIncompleteMessage = deleteIncompleteMessage;
    }

    /**
     * Gets the survey id.
     * @return the survey id
     */
    public long getSurveyId() {
        return surveyId;
    }

    /**
     * Sets the survey id.
     * @param surveyId the survey id
     */
    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    /**
     * Gets the 'delete all' flag.
     * @return true if all responses are to be deleted (false means 
     * delete only incomplete responses).
     */
    public boolean getDeleteAll() {
        // deleteStatus must first be set through setDeleteAll or setDeleteStatus. Any value other
        // than deleteAllValue reads as false.
        if (deleteStatus.equals(deleteAllValue)) { 
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the <code>deleteStatus</code> property.
     * @return the delete status property.
     */
    public String getDeleteStatus() {
        return deleteStatus;
    }

    /**
     * Sets the 'delete all' flag.
     * @param deleteStatus true to delete all responses.
     */
    public void setDeleteAll(boolean deleteStatus) {
        // The boolean is stored as one of the two value strings, so getDeleteStatus returns a
        // value that matches one of the page's options.
        if (deleteStatus) { 
            this.deleteStatus = deleteAllValue;
        }
        else {
            this.deleteStatus = deleteIncompleteValue;
        }
    }

    /**
     * Sets the <code>deleteStatus</code> property.
     * @param deleteStatus the delete status property.
     */
    public void setDeleteStatus(String deleteStatus) {
        // Any string is accepted as is. Only an exact match with deleteAllValue counts as 'delete
        // all'.
        this.deleteStatus = deleteStatus;
    }

}
