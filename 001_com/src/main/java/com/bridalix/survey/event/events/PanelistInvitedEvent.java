package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Survey-side event, not an admin one, linking invitee, invitation, panelist and survey ids; each stays zero
 * until its setter runs.
 */
public class PanelistInvitedEvent extends SurveyEvent {
	private long inviteeId;
	private long surveyId;
	private long panelistId;
	private long invitationId;
	
	public PanelistInvitedEvent(IEventListener listener) {
		super(listener);
	}

	public long getInviteeId() {
		return inviteeId;
	}

	public void setInviteeId(long inviteeId) {
		this.inviteeId = inviteeId;
	}

	public long getPanelistId() {
		return panelistId;
	}

	public void setPanelistId(long panelistId) {
		this.panelistId = panelistId;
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
