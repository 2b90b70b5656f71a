/*
 * Declares save, update, find, list and delete of SurveyDocument records; the listing is per
 * survey id, takes a boolean flag and returns a raw ArrayList.
 */
package errors;

import app.report.SurveyDocument;

import java.util.ArrayList;

public interface PageStoreDao {
    public void savePageRecord(SurveyDocument doc) throws SurveyException;

    public void updatePageRecord(SurveyDocument doc) throws SurveyException;

    public SurveyDocument findPageRecord(long id) throws SurveyException;

    public ArrayList listPageRecords(long surveyId, boolean b) throws SurveyException;

    public void deletePageRecord(long id) throws SurveyException;
}
