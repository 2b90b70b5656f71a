package DataAccess;

import com.bridalix.survey.business.Question;
import errors.SurveyException;
import java.sql.Connection;

/**
 * A response container that also keeps uploaded documents for a question; QuestionResponseStore
 * loads, saves and deletes them through it when the question has a document mode.
 */
public interface DocumentResponses {
	void loadDocuments(Connection con, Question question) throws SurveyException;
	void saveDocuments(Connection con, Question question) throws SurveyException;
	void deleteDocuments(Connection con, long questionId) throws SurveyException;
}
