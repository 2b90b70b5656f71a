/*
 * Keeps the validators of a question on a Connection the caller supplies. loadValidators returns
 * them in an untyped ArrayList for a given survey and language, insertAll writes a whole list
 * under one question id, update rewrites a single Validator, and deleteByQuestion clears them all.
 */
package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Validator;
import errors.SurveyException;
import java.sql.Connection;
import java.util.ArrayList;

/**
 * Data access (question validators); ValidatorStore is the JDBC implementation.
 */
public interface QuestionRelations {
	ArrayList loadValidators(Question q, long surveyId, int languageId, Connection conn) throws SurveyException;
	void insertAll(ArrayList validators, long questionId, Connection conn) throws SurveyException;
	void deleteByQuestion(long questionId, Connection conn) throws SurveyException;
	void update(Validator validator, long questionId, Connection conn) throws SurveyException;
}
