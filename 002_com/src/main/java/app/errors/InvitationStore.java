/*
 * Declares storage for invitees: adding one under a project id, and fetching, updating, deleting
 * and sending one by id. A session's invitations can be listed whole, listed one page at a time,
 * or counted.
 */
package app.errors;

import com.bridalix.survey.business.invitation.Invitee;

import java.util.ArrayList;

public abstract interface InvitationStore
{
	public abstract void addInvitation(Invitee invitee, long projectId)
			throws DataAccessException;

	public abstract Invitee getInvitation(long invitationId)
			throws DataAccessException;

	/**
	 * The raw ArrayList leaves the element type unchecked, so callers must cast each element.
	 */
	public abstract ArrayList listInvitations(long sessionId)
			throws DataAccessException;

	public abstract void deleteInvitation(long inviteeId)
			throws DataAccessException;

	public abstract void sendInvitation(long invitationId)
			throws DataAccessException;

	public abstract void updateInvitation(Invitee invitee)
			throws DataAccessException;

	public abstract ArrayList listInvitationsPage(long sessionId,
			int invitationNum, int page) throws DataAccessException;

	public abstract int countInvitations(long sessionId)
			throws DataAccessException;
}
