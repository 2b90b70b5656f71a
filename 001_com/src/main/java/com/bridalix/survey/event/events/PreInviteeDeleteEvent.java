/*
 * Admin event naming one invitee within an invitation by the two ids. Both fields are
 * package-private and read zero until set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreInviteeDeleteEvent extends AdminEvent {
	long invitationId;
	long inviteeId;
	
	public PreInviteeDeleteEvent(IEventListener listener) {
		super(listener);
	}

	public long getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(long invitationId) {
		this.invitationId = invitationId;
	}

	public long getInviteeId() {
		return inviteeId;
	}

	public void setInviteeId(long inviteeId) {
		this.inviteeId = inviteeId;
	}
}
