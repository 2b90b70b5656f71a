/*
 * Admin event describing respondents deleted from a survey: the survey id, a second
 * trashedSurveyId, the user id and a deletion type code. All are unset until their setters run.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PostDeleteRespondentsEvent extends AdminEvent {
	private long surveyId;
	private long trashedSurveyId;
	/**
	 * The getUserId and setUserId below override AdminEvent's, so they use this field rather than
	 * the one in AdminEvent.
	 */
	private long userId;
	private int deletionType;
	
	public PostDeleteRespondentsEvent(IEventListener listener) {
		super(listener);
	}

	public int getDeletionType() {
		return deletionType;
	}
	
	public long getSurveyId() {
		return surveyId;
	}

	public long getUserId() {
		return userId;
	}

	public void setDeletionType(int deletionType) {
		this.deletionType = deletionType;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getTrashedSurveyId() {
		return trashedSurveyId;
	}

	public void setTrashedSurveyId(long trashedSurveyId) {
		this.trashedSurveyId = trashedSurveyId;
	}
}
