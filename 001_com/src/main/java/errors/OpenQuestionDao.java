/*
 * Declares insert, update and clear of a Question's ItemSlots data; in each method the Connection
 * is the first parameter.
 */
package errors;

import com.bridalix.survey.business.ItemSlots;
import com.bridalix.survey.business.Question;

import java.sql.Connection;

public interface OpenQuestionDao {
    public void insertOpen(Connection conn, Question q, ItemSlots answer) throws SurveyException;

    public void updateOpen(Connection conn, Question q, ItemSlots answer) throws SurveyException;

    public void clearOpen(Connection conn, Question q, ItemSlots answer) throws SurveyException;
}
