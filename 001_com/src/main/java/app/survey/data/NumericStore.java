/*
 * Loads, saves and deletes the numeric settings of a question on a Connection the caller supplies.
 * load fills the given QuestionNumeric, and delete takes both the numeric question id and the
 * question id.
 */
package app.survey.data;

import com.bridalix.survey.business.QuestionNumeric;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (numeric store); NumericQuestionDao is the JDBC implementation.
 */
public interface NumericStore {
	void load(QuestionNumeric question, Connection con) throws SurveyException;
	void save(QuestionNumeric question, Connection con) throws SurveyException;
	void delete(long numericQuestionId, long questionId, Connection con) throws SurveyException;
}
