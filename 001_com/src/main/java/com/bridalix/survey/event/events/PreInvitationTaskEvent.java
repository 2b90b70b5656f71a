package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * PreInvitationTaskEvent is fired when an invitation is about to be sent.
 *
 */
public class PreInvitationTaskEvent extends AdminEvent {
    /**
     * No id is set by the constructor.
     */
    private long surveyId;
    private long invitationId;
    /**
     * taskId, surveyId and invitationId are set independently and read 0 until set. Nothing checks
     * that they belong together.
     */
    private long taskId;

    public PreInvitationTaskEvent(IEventListener aEventListener) {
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

    /**
     * @param aInvitationId The invitationId to set.
     */
    public void setInvitationId(long aInvitationId) {
        invitationId = aInvitationId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
