/*
 * Carries the delete responses page's choice between deleting all respondents and deleting only
 * incomplete ones, stored as the radio button value in deleteStatus, along with the survey id and
 * the two confirmation messages. setDeleteAll and getDeleteAll translate between that string and a
 * boolean for DeleteResponsesAction.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

public class DeleteResponsesForm extends AdminActionForm {

	/** Delete all responses radio button value. */
	private String deleteAllValue = "deleteAll";
	
	/** Delete incomplete responses radio button value. */
	private String deleteIncompleteValue = "deleteIncomplete";

	/** Survey whose responses will be deleted. */
	private long surveyId;

	/** Specifies whether all respondents or only incomplete respondents will be deleted. */
	private String deleteStatus;

	/** Message to show when deleting all. */
	private String deleteAllMessage;
	
	/** Message to show when deleting incomplete. */
	private String deleteIncompleteMessage;
	
	
	/**
	 * @return the deleteAllMessage
	 */
	public String getDeleteAllMessage() {
		return deleteAllMessage;
	}

	/**
	 * @return the deleteIncompleteMessage
	 */
	public String getDeleteIncompleteMessage() {
		return deleteIncompleteMessage;
	}

	
	/**
	 * @param deleteAllMessage the deleteAllMessage to set
	 */
	public void setDeleteAllMessage(String deleteAllMessage) {
		this.deleteAllMessage = deleteAllMessage;
	}

	/**
	 * @param deleteIncompleteMessage the deleteIncompleteMessage to set
	 */
	public void setDeleteIncompleteMessage(String deleteIncompleteMessage) {
		this.deleteIncompleteMessage = deleteIncompleteMessage;
	}

	
	/**
	 * Returns the survey id.
	 * @return the surveyId
	 */
	public long getSurveyId() {
		return surveyId;
	}

	/**
	 * Sets the survey id.
	 * @param surveyId the surveyId to set
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	
	/**
	 * Returns true if all responses will be deleted, false otherwise.
	 * @return the deleteAll
	 */
	public boolean getDeleteAll() {
		// Compares against deleteAllValue, so deleteStatus must be set before this is called; any
		// value other than "deleteAll" reads as false.
		if (deleteStatus.equals(deleteAllValue)) {
			return true;
		}
		else {
			return false;
		}
	}

	
	/**
	 * @return the deleteStatus
	 */
	public String getDeleteStatus() {
		return deleteStatus;
	}

	
	/**
	 * Sets should all respondents be deleted.
	 * @param deleteAll the deleteAll to set
	 */
	public void setDeleteAll(boolean deleteAll) {
		// true stores "deleteAll" and false stores "deleteIncomplete", the two radio button
		// values.
		if (deleteAll) {
			this.deleteStatus = deleteAllValue;
		}
		else {
			this.deleteStatus = deleteIncompleteValue;
		}
	}

	/**
	 * @param deleteStatus the deleteStatus to set
	 */
	public void setDeleteStatus(String deleteStatus) {
		// Receives the raw submitted radio value; it is not checked against the two known values,
		// and getDeleteAll treats anything but "deleteAll" as false.
		this.deleteStatus = deleteStatus;
	}
	
}
