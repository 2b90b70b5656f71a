package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * An event that is thrown after a user sends invitations manually.
 *
 */
public class InvitationSentManuallyEvent extends AdminEvent {

    /**
     * surveyId and invitationId read 0 until set. No value is set by the constructor.
     */
    private long surveyId;
    private long invitationId;
    private long[] invitees;

    public InvitationSentManuallyEvent(IEventListener aEventListener) {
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
        // The caller's array is stored as is, not copied, so later changes to it show through
        // getInvitees. Null stays null.
        this.invitees = invitees;
    }
}
