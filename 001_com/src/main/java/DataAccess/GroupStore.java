/*
 * Stores Folder objects under a long id, with create, load, update and delete each reporting
 * failure as SurveyException.
 */
package DataAccess;

import com.bridalix.survey.business.Folder;
import errors.SurveyException;

/**
 * Data access (group store); SurveyGroupStore is the JDBC implementation.
 */
public interface GroupStore {
	void create(Folder group) throws SurveyException;
	Folder load(long id) throws SurveyException;
	void delete(long id) throws SurveyException;
	void update(Folder group) throws SurveyException;
}
