package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * An event that is thrown before a user sends a custom invitation email.
 *
 */
public class PreSendCustomInvitationMessageEvent extends AdminEvent {

    private long surveyId;
    private long invitationId;
    /**
     * invitees is null until setInvitees is called.
     */
    private long[] invitees;

    public PreSendCustomInvitationMessageEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @param aSurveyId The surveyId to set.
     */
    public void setSurveyId(long aSurveyId) {
        surveyId = aSurveyId;
    }

    /**
     * @return Returns the surveyId.
     */
    public long getSurveyId() {
        return surveyId;
    }

    /**
     * @return Returns the invitationId.
     */
    public long getInvitationId() {
        return invitationId;
    }

    public long[] getInvitees() {
        return invitees;
    }

    /**
     * @param aInvitationId The invitationId to set.
     */
    public void setInvitationId(long aInvitationId) {
        invitationId = aInvitationId;
    }

    public void setInvitees(long[] invitees) {
        // This stores the caller's array itself, not a copy. The sender and listeners share it, so
        // edits by either side are visible to the other.
        this.invitees = invitees;
    }
}
