package com.bridalix.survey.business.invitation;

import errors.SurveyException;

/**
 * An interface for classes visiting the invitees of an invitation.
 */
public interface InvitationVisitor {
	/**
	 * Implementations may throw SurveyException to report a failure for the invitee being visited.
	 */
	public void visitInvitee(long inviteId, Invitee invitee) throws SurveyException;
}
