/*
 * Declares storage of result data on a caller-supplied Connection, which is the only parameter of
 * insertResults and deleteResults, the first parameter of removeResult and the second parameter of
 * the other methods.
 */
package errors;

import com.bridalix.survey.business.ChoiceSelection;
import com.bridalix.survey.business.Survey2;

import java.sql.Connection;

public interface ResultDao {
    public void insertResult(Survey2 s, Connection conn) throws SurveyException;

    public void insertResults(Connection conn) throws SurveyException;

    public void deleteResults(Connection conn) throws SurveyException;

    /**
     * insertResultSet and deleteResultSet both take a ChoiceSelection followed by a trailing id.
     */
    public void insertResultSet(ChoiceSelection result, Connection conn, long id) throws SurveyException;

    public void insertResultRow(long id, Connection conn, long langId) throws SurveyException;

    public void removeResult(Connection conn, long id) throws SurveyException;

    public void deleteResultSet(ChoiceSelection result, Connection conn, long langId) throws SurveyException;
}
