/*
 * Survey-side event carrying one respondent id. The id reads zero until setRespondentId runs,
 * since the constructor only passes the listener on to SurveyEvent.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class AbandonedSurveyEvent extends SurveyEvent {
	private long respondentId;

	public AbandonedSurveyEvent(IEventListener listener) {
		super(listener);
	}

	public void setRespondentId(long respondentId) {
		this.respondentId = respondentId;
	}

	public long getRespondentId() {
		return respondentId;
	}
}
