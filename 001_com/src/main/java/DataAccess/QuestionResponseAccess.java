/*
 * Loads, saves and deletes one answer to a question through a Connection the caller supplies.
 * Nothing is returned, so load works by filling the given Response.
 */
package DataAccess;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Response;
import errors.SurveyException;
import java.sql.Connection;

/**
 * Data access (question response access); QuestionResponseStore is the JDBC implementation.
 */
public interface QuestionResponseAccess {
	void load(Connection con, Question question, Response response) throws SurveyException;
	void save(Connection con, Question question, Response response) throws SurveyException;
	void delete(Connection con, Question question, Response response) throws SurveyException;
}
