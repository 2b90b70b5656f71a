/*
 * Admin event carrying a loaded survey's id, name and creation type. The constructor sets only the
 * listener, so these read zero or null until set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class LoadSurveyEvent extends AdminEvent {
	private long surveyId;
	/**
	 * Kept as a raw int; nothing here limits its values.
	 */
	private int creationType;
    private String surveyName;

	public LoadSurveyEvent(IEventListener listener) {
		super(listener);
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public long getSurveyId() {
		return surveyId;
	}

    public String getSurveyName() {
        return surveyName;
    }

    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }

	public void setCreationType(int creationType) {
		this.creationType = creationType;
	}

	public int getCreationType() {
		return creationType;
	}
}
