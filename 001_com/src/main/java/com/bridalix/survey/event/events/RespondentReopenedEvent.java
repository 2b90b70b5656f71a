/*
 * Carries just the survey id for a reopened respondent. It is set through setSurveyId after
 * construction and stays zero until then.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Sent when a user has reopened a completed respondent of a survey.
 */
public class RespondentReopenedEvent extends AdminEvent {
	private long surveyId;

	public RespondentReopenedEvent(IEventListener listener) {
		super(listener);
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
}
