package com.bridalix.survey.business.invitation;

/**
 * An listener which is notified, when the contents of an invitation is modified.
 */
public interface InvitationListener {
	/**
	 * The invitee's identifier is passed as text alongside its numeric id.
	 */
	public void onInviteeAdded(long invitationId, long inviteeId, String identifier);

	public void onInviteeRemoved(long invitationId, long inviteeId, String identifier);

}
