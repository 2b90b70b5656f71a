/*
 * Invitation records keyed by survey id and invitation id. No method declares a checked exception,
 * and the list read and both deletes run on a connection the caller supplies.
 */
package com.bridalix.survey.persistence;

import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationList;
import java.sql.Connection;

/**
 * The store operations that InvitationDB implements.
 */
public interface DataAccess {
	void create(Invitation invitation, long surveyId);
	Invitation load(long invitationId);
	InvitationList getInvitations(long surveyId, Connection connection);
	void delete(long invitationId, Connection connection);
	void deleteInvitationsOfSurvey(long surveyId, Connection connection);
	void update(Invitation invitation);
}
