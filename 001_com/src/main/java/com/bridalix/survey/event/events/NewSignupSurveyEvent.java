/*
 * Admin event linking a signup survey to a panel by their ids. The ids are independent longs, each
 * zero until its setter runs.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class NewSignupSurveyEvent extends AdminEvent {
    private long surveyId;
	private long panelId;

    public NewSignupSurveyEvent(IEventListener listener) {
        super(listener);
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public long getSurveyId() {
        return surveyId;
    }

	public long getPanelId() {
		return panelId;
	}

	public void setPanelId(long panelId) {
		this.panelId = panelId;
	}
}
