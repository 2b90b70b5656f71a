/*
 * Admin event tracking one invitee import. The invitation id and import identifier are fixed by
 * the constructor and have no setters, while the status changes through setStatus.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class InviteeImportEvent extends AdminEvent {
	/**
	 * Status codes for setStatus. A new event reads status 0, which matches none of them until a
	 * status is set.
	 */
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_COMPLETED = 3;
	
	private long invitationId;
	private int status;
	private long importIdentifier;
	
	public InviteeImportEvent(long invitationId, long importIdentifier, IEventListener listener) {
		super(listener);
		this.invitationId = invitationId;
		this.importIdentifier = importIdentifier;
	}
	
	public long getInvitationId() {
		return invitationId;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getImportIdentifier() {
		return importIdentifier;
	}
}
