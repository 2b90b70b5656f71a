/*
 * Carries the survey id and respondent id of a deleted respondent. Both start at zero, and the
 * sender sets them through setters after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Sent when a user has deleted one respondent of a survey.
 */
public class RespondentDeletedEvent extends AdminEvent {
	private long surveyId;

	private long respondentId;

	public RespondentDeletedEvent(IEventListener listener) {
		super(listener);
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public long getRespondentId() {
		return respondentId;
	}

	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}
}
