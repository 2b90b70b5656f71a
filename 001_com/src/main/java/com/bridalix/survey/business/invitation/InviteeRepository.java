package com.bridalix.survey.business.invitation;

import exceptions.RepositoryException;

import com.bridalix.survey.util.StringList;

/**
 * Read access to invitees grouped by invitation id; every lookup can throw RepositoryException.
 */
public interface InviteeRepository {
	
	Invitee getInvitee(long invitationId, long inviteeId) throws RepositoryException;
	
	int getInviteeCount(long invitationId) throws RepositoryException;
	
	
	long[] getInviteeIds(long invitationId) throws RepositoryException;

	StringList getAttributeNames(long invitationId) throws RepositoryException;


}
