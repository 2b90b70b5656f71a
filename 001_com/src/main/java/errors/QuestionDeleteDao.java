/*
 * Declares removal and state update of a Question, plus deletion by long id, each on a
 * caller-supplied Connection passed as the first parameter.
 */
package errors;

import com.bridalix.survey.business.Question;

import java.sql.Connection;

public interface QuestionDeleteDao {
    public void removeQuestion(Connection conn, Question q) throws SurveyException;

    public void updateQuestionState(Connection conn, Question q) throws SurveyException;

    public void deleteQuestionById(Connection conn, long id) throws SurveyException;
}
