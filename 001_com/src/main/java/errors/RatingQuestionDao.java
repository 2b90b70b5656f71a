/*
 * Declares insert and update of a Question's MatrixResponse data on a Connection passed first;
 * deletion takes only two long ids.
 */
package errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.MatrixResponse;

import java.sql.Connection;

public interface RatingQuestionDao {
    public void insertRating(Connection conn, Question q, MatrixResponse answer) throws SurveyException;

    public void updateRating(Connection conn, Question q, MatrixResponse answer) throws SurveyException;

    public void deleteRating(Connection conn, long id, long langId) throws SurveyException;
}
