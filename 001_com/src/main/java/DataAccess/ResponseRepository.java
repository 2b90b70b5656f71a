/*
 * Loads, saves and deletes answers to a multiple-option question over a Connection the caller
 * supplies. load and save work on a MultipleResponse, and deleteResponses needs only the question
 * id and the respondent id.
 */
package DataAccess;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (response repository); MultipleOptionResponseStore is the JDBC implementation.
 */
public interface ResponseRepository {
	void loadResponses(Connection conn, Question question, MultipleResponse answers) throws SurveyException;
	void saveResponses(Connection conn, Question question, MultipleResponse answers) throws SurveyException;
	void deleteResponses(Connection conn, long questionId, long respondentId) throws SurveyException;
}
