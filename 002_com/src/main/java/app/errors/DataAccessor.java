/*
 * Declares the stored operations on invitations. Insert, load and update take only an id or the
 * invitation, while listing and both deletes run on a Connection the caller supplies.
 * DataAccessException is the only checked failure any of them declares.
 */
package app.errors;

import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationList;

import java.sql.Connection;

/**
 * Persistence contract for invitations of a survey (app.export.InvitationDao).
 */
public abstract interface DataAccessor
{
	public abstract void insert(Invitation invitation, long surveyId)
			throws DataAccessException;

	public abstract Invitation load(long invitationId) throws DataAccessException;

	public abstract InvitationList listBySurvey(long surveyId, Connection c)
			throws DataAccessException;

	public abstract void deleteInvitation(long invitationId, Connection c)
			throws DataAccessException;

	public abstract void deleteBySurvey(long surveyId, Connection c)
			throws DataAccessException;

	public abstract void update(Invitation invitation) throws DataAccessException;
}
