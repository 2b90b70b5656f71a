package com.bridalix.survey.panel;

import com.bridalix.survey.util.TimeUtil;

/**
 * The <tt>PanelistSurveyEntry</tt> class represents one entry in the PanelistSurveyLog.
 *
 */
public class PanelistSurveyEntry {

	/**
	 * Entry status value.
	 */
	public static final int ENTRY_STATUS_0 = 0;
	/**
	 * Entry status value.
	 */
	public static final int ENTRY_STATUS_1 = 1;
	/**
	 * Entry status value.
	 */
	public static final int ENTRY_STATUS_2 = 2;
	/**
	 * Entry status value.
	 */
	public static final int ENTRY_STATUS_5 = 5;
	/**
	 * Entry status value.
	 */
	public static final int ENTRY_STATUS_4 = 4;
	/**
	 * Entry status value.
	 */
	public static final int ENTRY_STATUS_3 = 3;

	/**
	 * entryId, respondentId and inviteeId are not constructor arguments and stay 0 until their
	 * setters run.
	 */
	private long entryId;
	private long panelistId;
	private long surveyId;
	private long respondentId;
	private long inviteeId;
	private long entryDate;
	private int entryType;
	/**
	 * Starts at 0, the same value as ENTRY_STATUS_0. The status constants are declared out of
	 * numeric order, so refer to them by name.
	 */
	private int processedStatus;
	private String surveyName;

	/**
	 * Constructor for PanelistSurveyEntry.
	 * @param surveyId -- the surveyId.
	 * @param surveyName -- the surveyName.
	 * @param panelistId
	 * @param entryType
	 */
	public PanelistSurveyEntry(long surveyId, String surveyName, long panelistId, int entryType) {
		this.surveyId = surveyId;
		this.surveyName = surveyName;
		this.panelistId = panelistId;
		this.entryType = entryType;
		// Stamped with the time of construction; setEntryDate replaces it.
		this.entryDate = TimeUtil.getLongTime();
	}

	/**
	 * Gets the entryDate.
	 *
	 * @return long
	 */
	public long getEntryDate() {
		return entryDate;
	}

	/**
	 * Gets the entryType.
	 *
	 * @return int
	 */
	public int getEntryType() {
		return entryType;
	}

	/** Method getId.
	 * @return long
	 */
	public long getId() {
		// Returns entryId, which is set through setId.
		return entryId;
	}

	/**
	 * Gets the inviteeId.
	 *
	 * @return long
	 */
	public long getInviteeId() {
		return inviteeId;
	}

	/**
	 * Gets the panelistId.
	 *
	 * @return long
	 */
	public long getPanelistId() {
		return panelistId;
	}

	/**
	 * Gets the respondentId.
	 *
	 * @return long
	 */
	public long getRespondentId() {
		return respondentId;
	}

	/**
	 * Gets the surveyId.
	 *
	 * @return long
	 */
	public long getSurveyId() {
		return surveyId;
	}

	/**
	 * Gets the surveyName.
	 *
	 * @return String
	 */
	public String getSurveyName() {
		return surveyName;
	}

	/**
	 * Sets the entryDate.
	 *
	 * @param entryDate The entryDate to set
	 */
	public void setEntryDate(long entryDate) {
		this.entryDate = entryDate;
	}

	/**
	 * Sets the entryType.
	 *
	 * @param entryType The entryType to set
	 */
	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}

	/**
	 * Sets the id.
	 *
	 * @param id The id to set
	 */
	public void setId(long id) {
		this.entryId = id;
	}

	/**
	 * Sets the inviteeId.
	 *
	 * @param inviteeId The inviteeId to set
	 */
	public void setInviteeId(long inviteeId) {
		this.inviteeId = inviteeId;
	}

	/**
	 * Sets the panelistId.
	 *
	 * @param panelistId The panelistId to set
	 */
	public void setPanelistId(long panelistId) {
		this.panelistId = panelistId;
	}

	/**
	 * Sets the respondentId.
	 *
	 * @param respondentId The respondentId to set
	 */
	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}

	/**
	 * Sets the surveyId.
	 *
	 * @param surveyId The surveyId to set
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	/**
	 * Sets the surveyName.
	 *
	 * @param surveyName The surveyName to set
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public int getProcessedStatus() {
		return processedStatus;
	}

	public void setProcessedStatus(int processedStatus) {
		this.processedStatus = processedStatus;
	}

}
