/*
 * Stores StatusMessage objects as invitation lists under a long list id. listLists returns them
 * all in an untyped ArrayList, so callers cast its elements.
 */
package DataAccess;

import com.bridalix.survey.business.invitation.StatusMessage;
import errors.SurveyException;
import java.util.ArrayList;

/**
 * Data access (invitation list store); InvitationListDao is the JDBC implementation.
 */
public interface InvitationListStore {
	void insert(StatusMessage list) throws SurveyException;
	StatusMessage load(long listId) throws SurveyException;
	ArrayList listLists() throws SurveyException;
	void delete(long listId) throws SurveyException;
	void update(StatusMessage list) throws SurveyException;
}
