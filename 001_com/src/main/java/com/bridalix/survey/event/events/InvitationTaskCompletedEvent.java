/*
 * Admin event identifying a completed task by survey, invitation and task ids. Each id is a plain
 * long set on its own, so any id left unset reads as zero.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class InvitationTaskCompletedEvent extends AdminEvent {
	private long surveyId;
	private long invitationId;
	private long taskId;

	public InvitationTaskCompletedEvent(IEventListener listener) {
		super(listener);
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public long getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(long invitationId) {
		this.invitationId = invitationId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
}
