/*
 * Saves each imported invitee into the invitation with the given id through InviteeDao, skipping
 * an invitee whose email already exists there unless duplicates are allowed.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.database.InviteeDao;

/**
 * Stores imported invitees into an invitation; InvitationManager hands it to its imports.
 */
public class ImportProgress implements InviteeHandler {
	public void saveInvitee(long invitationId, Invitee invitee, boolean allowDuplicates) {
		InviteeDao dao = new InviteeDao();
		// The duplicate test matches on the email address only, so two people with the same email
		// but different names still count as duplicates.
		if (allowDuplicates || !dao.inviteeExists(invitationId, invitee.getInviteeEmail()))
			dao.create(invitee, invitationId);
	}
}
