package DataAccess;

import com.bridalix.survey.business.SurveyGroup;
import errors.SurveyException;

/**
 * Data access (group store); SurveyGroupStore is the JDBC implementation.
 */
public interface GroupStore {
	void create(SurveyGroup group) throws SurveyException;
	SurveyGroup load(long id) throws SurveyException;
	void delete(long id) throws SurveyException;
	void update(SurveyGroup group) throws SurveyException;
}
