/*
 * Survey-side event carrying one survey id, zero until setSurveyId runs.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PollImpressionEvent extends SurveyEvent {
	private long surveyId;
	
	public PollImpressionEvent(IEventListener listener) {
		super(listener);
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
}
