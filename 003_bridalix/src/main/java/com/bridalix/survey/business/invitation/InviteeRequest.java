package com.bridalix.survey.business.invitation;

/**
 * An invitee import in progress, kept by InvitationManager under the reference number it handed
 * out until the import completes. It names the invitation the invitees go to.
 */
public class InviteeRequest {
	private long inviteeId;

	/** The invitation the import adds invitees to. */
	public void setInviteeId(long inviteeId) {
		this.inviteeId = inviteeId;
	}
}
