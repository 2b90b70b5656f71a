/*
 * Loads, saves and deletes the multiple-choice settings of a question on a Connection the caller
 * passes in, so the work can share the caller's transaction. delete takes both the settings id and
 * the question id.
 */
package DataAccess;

import com.bridalix.survey.business.QuestionMultiple;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (multiple choice questions); app.survey.store.QuestionMultipleStore is the JDBC implementation.
 */
public interface QuestionMultipleAccess {
	void load(QuestionMultiple mcq, Connection con) throws SurveyException;
	void save(QuestionMultiple mcq, Connection con) throws SurveyException;
	void delete(long questionMultipleId, long questionId, Connection con) throws SurveyException;
}
