/*
 * Admin event that describes a survey invitation by survey id, invitation id and survey name. Each
 * value is filled in by its own setter after the event is built with a listener.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * SurveyInvitationEvent.
 */
public class SurveyInvitationEvent extends AdminEvent {

    /**
     * Both ids default to 0 when their setters are not called.
     */
    private long surveyId;
    private long invitationId;
    /**
     * Null until setSurveyName runs; the string is stored exactly as given.
     */
    private String surveyName;

    public SurveyInvitationEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the surveyName.
     */
    public String getSurveyName() {
        return surveyName;
    }

    /**
     * @param localizedName The localized name to set.
     */
    public void setSurveyName(String localizedName) {
        this.surveyName = localizedName;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public long getInvitationId() {
        return invitationId;
    }

    public void setInvitationId(long invitationId) {
        this.invitationId = invitationId;
    }
}
