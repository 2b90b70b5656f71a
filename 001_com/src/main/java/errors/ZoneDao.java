/*
 * Declares insert, update, find and delete of ValidatorSettings on a caller-supplied Connection;
 * find and delete address the settings by question id.
 */
package errors;

import com.bridalix.survey.business.ValidatorSettings;

import java.sql.Connection;

public interface ZoneDao {
    public void insertZone(ValidatorSettings zone, Connection conn) throws SurveyException;

    public void deleteZone(long questionId, Connection conn) throws SurveyException;

    public void updateZone(ValidatorSettings zone, Connection conn) throws SurveyException;

    public ValidatorSettings findZone(long questionId, Connection conn) throws SurveyException;
}
