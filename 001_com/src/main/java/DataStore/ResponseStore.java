/*
 * Loads, saves and deletes matrix answers through a Connection the caller supplies. load fills the
 * given MatrixResponse, and deleteResponses goes by question id and respondent id.
 */
package DataStore;

import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (response store); ResponseMatrixStore is the JDBC implementation.
 */
public interface ResponseStore {
	void load(Connection conn, Question question, MatrixResponse answer) throws SurveyException;
	void save(Connection conn, Question question, MatrixResponse answer) throws SurveyException;
	void deleteResponses(Connection conn, long questionId, long respondentId) throws SurveyException;
}
