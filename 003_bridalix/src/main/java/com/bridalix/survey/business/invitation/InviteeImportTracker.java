/*
 * Saves each imported invitee into the invitee list with the given id through InviteeListDb,
 * skipping an invitee whose email already exists in the list unless duplicates are allowed.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.database.InviteeListDb;

/**
 * Stores imported invitees into an invitee list; ResourceManager hands it to its imports.
 */
public class InviteeImportTracker implements InviteeHandler {
	public void saveInvitee(long inviteeListId, Invitee invitee, boolean allowDuplicates) {
		InviteeListDb db = new InviteeListDb();
		// The duplicate test compares email addresses, and the invitee is created in the same call
		// that checked.
		if (allowDuplicates || !db.inviteeExists(inviteeListId, invitee.getInviteeEmail()))
			db.createInvitee(invitee, inviteeListId);
	}
}
