package com.bridalix.survey.business.invitation;

import app.survey.store.InvitationListStore;

import errors.SurveyException;

/**
 * Saves each imported invitee through the invitation list store
 */
public class InviteeSaver implements InvitationVisitor {

	public void visitInvitee(long id, Invitee invitee) throws SurveyException {
		// A new store is created for every invitee. The invitee is saved only when the store's
		// check returns false.
		InvitationListStore store = new InvitationListStore();
		// Don't want duplicate emails for an invitation
		if (!store.hasEmail(id, invitee.getInviteeEmail())) {
			store.saveItem(invitee, id);
		}
	}

}
