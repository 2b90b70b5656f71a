/*
 * Declares insert and update of a Question's QuestionState data on a Connection passed first;
 * deletion takes only a question id and a second id.
 */
package errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionState;

import java.sql.Connection;

public interface ScaleQuestionDao {
    public void insertScale(Connection conn, Question q, QuestionState answer) throws SurveyException;

    public void updateScale(Connection conn, Question q, QuestionState state) throws SurveyException;

    public void deleteScale(Connection conn, long questionId, long langId) throws SurveyException;
}
