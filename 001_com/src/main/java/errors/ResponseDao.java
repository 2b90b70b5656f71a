/*
 * Declares storage of TableRow responses under a long id; listResponses is the only method that
 * takes a Connection, and the bulk calls exchange raw ArrayLists keyed by survey id.
 */
package errors;

import com.bridalix.survey.business.TableRow;

import java.sql.Connection;
import java.util.ArrayList;

public interface ResponseDao {
    /**
     * insertResponse and updateResponse place a row by int index under the id.
     */
    public void insertResponse(TableRow row, int index, long id) throws SurveyException;

    public void deleteResponses(long id) throws SurveyException;

    public void clearResponses(long id) throws SurveyException;

    public void updateResponse(TableRow row, int index, long id) throws SurveyException;

    public ArrayList listResponses(long surveyId, Connection conn) throws SurveyException;

    public void saveResponses(ArrayList list, long surveyId) throws SurveyException;

    public void insertResponseText(TableRow row, String text, long id) throws SurveyException;
}
