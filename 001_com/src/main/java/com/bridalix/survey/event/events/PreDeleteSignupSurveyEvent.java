/*
 * Admin event linking a signup survey and a panel by id, with the same two fields as
 * NewSignupSurveyEvent. Both read zero until set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreDeleteSignupSurveyEvent extends AdminEvent {
    private long surveyId;
	private long panelId;

    public PreDeleteSignupSurveyEvent(IEventListener listener) {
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
