package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import com.bridalix.survey.util.StringList;

/**
 * Read access to invitees grouped by invitation id; every lookup can throw SurveyException.
 */
public interface InviteeRepository {
	
	Invitee getInvitee(long invitationId, long inviteeId) throws SurveyException;
	
	int getInviteeCount(long invitationId) throws SurveyException;
	
	
	long[] getInviteeIds(long invitationId) throws SurveyException;

	StringList getAttributeNames(long invitationId) throws SurveyException;


}
