/*
 * Admin event carrying the id of an imported survey, which is zero until setSurveyId is called.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class ImportedSurveyEvent extends AdminEvent {
	private long surveyId;

	public ImportedSurveyEvent(IEventListener listener) {
		super(listener);
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
}
