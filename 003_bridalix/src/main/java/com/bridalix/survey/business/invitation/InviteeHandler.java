package com.bridalix.survey.business.invitation;

/**
 * Stores the invitees an InviteeImporter reads: into an invitation (ImportProgress) or into an
 * invitee list (InviteeImportTracker).
 */
public interface InviteeHandler {
	/**
	 * Stores the invitee under the invitation or list objectId; without allowDuplicates an invitee
	 * whose email address is already there is skipped.
	 */
	void saveInvitee(long objectId, Invitee invitee, boolean allowDuplicates);
}
