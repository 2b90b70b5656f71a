package DataAccess;

import com.bridalix.survey.business.invitation.InvitationList;
import com.bridalix.survey.business.invitation.InvitationRecord;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (invitation store); InvitationRepository is the JDBC implementation.
 */
public interface InvitationStore {
	void insert(InvitationRecord invitationRecord, long surveyId) throws SurveyException;
	InvitationRecord find(long invitationId) throws SurveyException;
	InvitationList findBySurvey(long surveyId, Connection connection) throws SurveyException;
	void deleteById(long invitationId, Connection connection) throws SurveyException;
	void deleteBySurvey(long surveyId, Connection connection) throws SurveyException;
	void update(InvitationRecord invitationRecord) throws SurveyException;
}
