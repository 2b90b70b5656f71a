package DataAccess;

import com.bridalix.survey.business.invitation.StatusMessage;
import errors.SurveyException;
import java.util.ArrayList;

/**
 * Data access (invitation list store); InvitationListDao is the JDBC implementation.
 */
public interface InvitationListStore {
	void insert(StatusMessage statusMessage) throws SurveyException;
	StatusMessage load(long statusMessageId) throws SurveyException;
	ArrayList listLists() throws SurveyException;
	void delete(long listId) throws SurveyException;
	void update(StatusMessage statusMessage) throws SurveyException;
}
