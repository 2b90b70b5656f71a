/*
 * Declares insert and update of a Question's ValueList data on a Connection passed first; deletion
 * needs only a question id and a second id.
 */
package errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ValueList;

import java.sql.Connection;

public interface QuestionLogicDao {
    public void insertQuestionLogic(Connection conn, Question q, ValueList answer) throws SurveyException;

    public void updateQuestionLogic(Connection conn, Question q, ValueList answer) throws SurveyException;

    public void deleteQuestionLogic(Connection conn, long questionId, long id) throws SurveyException;
}
