/*
 * Declares persistence of Invitation objects and their item lists; assignInvitation,
 * findInvitation and saveInvitation take no Connection, while loadInvitationStatus,
 * removeInvitation and clearInvitation run on one the caller supplies.
 */
package errors;

import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationItemList;

import java.sql.Connection;

public interface InvitationDao {
    public void assignInvitation(Invitation invit, long surveyId) throws SurveyException;

    public Invitation findInvitation(long invitationId) throws SurveyException;

    /**
     * The status comes back as an InvitationItemList for a single invitation id.
     */
    public InvitationItemList loadInvitationStatus(long invitationId, Connection conn) throws SurveyException;

    public void removeInvitation(long id, Connection conn) throws SurveyException;

    public void clearInvitation(long id, Connection conn) throws SurveyException;

    public void saveInvitation(Invitation invit) throws SurveyException;
}
