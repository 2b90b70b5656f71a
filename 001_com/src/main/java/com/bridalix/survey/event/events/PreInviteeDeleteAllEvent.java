/*
 * Admin event carrying one invitation id. It is held in a package-private field and stays zero
 * until setInvitationId runs.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreInviteeDeleteAllEvent extends AdminEvent {
	long invitationId;
	
	public PreInviteeDeleteAllEvent(IEventListener listener) {
		super(listener);
	}

	public long getInvitationId() {
		return invitationId;
	}

	public void setInvitationId(long invitationId) {
		this.invitationId = invitationId;
	}
}
