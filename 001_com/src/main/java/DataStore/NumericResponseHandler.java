/*
 * Loads, saves and deletes numeric answers through a Connection the caller passes in, so they can
 * share its transaction. load fills the given NumericResponse, and deleteResponses goes by
 * question id and respondent id.
 */
package DataStore;

import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (numeric response handler); NumericResponseStore is the JDBC implementation.
 */
public interface NumericResponseHandler {
	void load(Connection conn, Question question, NumericResponse answer) throws SurveyException;
	void save(Connection conn, Question question, NumericResponse answer) throws SurveyException;
	void deleteResponses(Connection conn, long questionId, long respondentId) throws SurveyException;
}
