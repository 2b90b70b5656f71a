/*
 * Admin event with a survey id, a user id and a deletion type code. It matches
 * PostDeleteRespondentsEvent except that it has no trashedSurveyId.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreDeleteRespondentsEvent extends AdminEvent {
	private long surveyId;
	/**
	 * The getUserId and setUserId below override AdminEvent's, so callers of either type get this
	 * field.
	 */
	private long userId;
	private int deletionType;
	
	public PreDeleteRespondentsEvent(IEventListener listener) {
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
}
