/*
 * Loads, saves and deletes the rating settings of a question on a Connection the caller supplies.
 * load fills the given QuestionRating, and delete takes both the rating question id and the
 * question id.
 */
package app.survey.data;

import com.bridalix.survey.business.QuestionRating;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (rating store2); RatingQuestionDao is the JDBC implementation.
 */
public interface RatingStore2 {
	void load(QuestionRating question, Connection con) throws SurveyException;
	void save(QuestionRating question, Connection con) throws SurveyException;
	void delete(long ratingQuestionId, long questionId, Connection con) throws SurveyException;
}
