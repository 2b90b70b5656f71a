/*
 * Admin event carrying an invitation id and a user id.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreDeleteInvitationEvent extends AdminEvent {
	/**
	 * These fields are package-private, so other classes in this package can reach them without
	 * the accessors. The user accessors override AdminEvent's.
	 */
	long invitationId;
	long userId;

	public PreDeleteInvitationEvent(IEventListener listener) {
		super(listener);
	}

	public long getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(long invitationId) {
		this.invitationId = invitationId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
