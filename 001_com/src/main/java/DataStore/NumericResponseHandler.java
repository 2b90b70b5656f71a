package DataStore;

import com.bridalix.survey.business.ChoiceAnswer2;
import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (numeric response handler); NumericResponseStore is the JDBC implementation.
 */
public interface NumericResponseHandler {
	void load(Connection conn, Question question, ChoiceAnswer2 answer) throws SurveyException;
	void save(Connection conn, Question question, ChoiceAnswer2 answer) throws SurveyException;
	void deleteResponses(Connection conn, long questionId, long respondentId) throws SurveyException;
}
