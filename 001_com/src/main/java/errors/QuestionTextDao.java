/*
 * Declares insert and update of a Question's MultipleResponse data on a Connection passed first;
 * deletion needs only the question id and the answer id.
 */
package errors;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.Question;

import java.sql.Connection;

public interface QuestionTextDao {
    public void insertText(Connection conn, Question q, MultipleResponse ans) throws SurveyException;

    public void updateText(Connection conn, Question q, MultipleResponse ans) throws SurveyException;

    public void deleteText(Connection conn, long questionId, long answerId) throws SurveyException;
}
