/*
 * Declares insert and update of a Question's NumericResponse data on a Connection passed first;
 * deletion takes only two long ids.
 */
package errors;

import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;

import java.sql.Connection;

public interface UploadQuestionDao {
    public void insertUpload(Connection conn, Question q, NumericResponse answer) throws SurveyException;

    public void updateUpload(Connection conn, Question q, NumericResponse answer) throws SurveyException;

    public void deleteUpload(Connection conn, long id, long langId) throws SurveyException;
}
