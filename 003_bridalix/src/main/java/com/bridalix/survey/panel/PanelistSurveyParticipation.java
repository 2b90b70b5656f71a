/*
 * Carries the data of one panelist's participation in one survey: survey identity, invitee and
 * respondent ids, dates, progress and visit information, and some free text. Each field is set and
 * read on its own, and no method checks or derives a value except getDescription, which replaces a
 * null description.
 */
package com.bridalix.survey.panel;

/**
 * The <tt>PanelistSurveyParticipation</tt> class represents one participation to one survey.
 *
 */
public class PanelistSurveyParticipation {

	private long inviteeId;
	private long respondentId;
	private long surveyId;
	private long startDate;
	/**
	 * Progress, page index and visit count are longs with no range checks; their setters store any
	 * value, including negative ones.
	 */
	private long progress;
	private long completedDate;
	private long pageIndex;
	private long visitCount;

	private String surveyName;
	private String note;
	private String description;
	private String languageCode;

	public long getCompletedDate() {
		return completedDate;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getProgress() {
		return progress;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setCompletedDate(long newCompletedDate) {
		completedDate = newCompletedDate;
	}

	public void setStartDate(long newStartDate) {
		startDate = newStartDate;
	}

	public void setProgress(long newProgress) {
		progress = newProgress;
	}

	public void setSurveyId(long newSurveyId) {
		surveyId = newSurveyId;
	}

	public void setSurveyName(String newSurveyName) {
		surveyName = newSurveyName;
	}

	public long getInviteeId() {
		return inviteeId;
	}

	public void setInviteeId(long newInviteeId) {
		inviteeId = newInviteeId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getRespondentId() {
		return respondentId;
	}

	public void setRespondentId(long newRespondentId) {
		respondentId = newRespondentId;
	}

	public String getDescription() {
		// A null description reads as "", so callers can use the result as a String without a null
		// check. getNote, getSurveyName and getLanguageCode get no such default and may return
		// null.
		return description == null ? "" : description;
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String newLanguageCode) {
		languageCode = newLanguageCode;
	}

	public void setPageIndex(long newPageIndex) {
		pageIndex = newPageIndex;
	}

	public long getPageIndex() {
		return pageIndex;
	}

	public long getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(long newVisitCount) {
		visitCount = newVisitCount;
	}
}
