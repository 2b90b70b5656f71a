/*
 * Invitees belong to an invitation. create, loadInvitationInvitees, deleteAll, loadList and
 * getInviteeCount take the invitation id; the other methods take the invitee id.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.invitation.Invitee;
import java.util.ArrayList;

/**
 * The store operations that InviteeDao implements.
 */
public interface InviteeStore {
	void create(Invitee invitee, long invitationId) throws PersistenceException;
	Invitee load(long inviteeId) throws PersistenceException;
	ArrayList loadInvitationInvitees(long invitationId) throws PersistenceException;
	void delete(long inviteeId) throws PersistenceException;
	void deleteAll(long invitationId) throws PersistenceException;
	void update(Invitee invitee) throws PersistenceException;
	/**
	 * fromRow and range select one page of the invitation's invitees, which getInviteeCount lets a
	 * caller size.
	 */
	ArrayList loadList(long invitationId, int fromRow, int range) throws PersistenceException;
	int getInviteeCount(long invitationId) throws PersistenceException;
}
