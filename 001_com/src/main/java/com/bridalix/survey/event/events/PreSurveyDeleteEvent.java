/*
 * Admin event carrying a survey's id and name. Nothing ties the two together, so a listener gets
 * whatever pair the sender set, with zero and null as defaults.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreSurveyDeleteEvent extends AdminEvent {
    private long surveyId;
    private String surveyName;

    public PreSurveyDeleteEvent(IEventListener listener) {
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
}
