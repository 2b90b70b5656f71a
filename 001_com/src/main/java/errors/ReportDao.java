/*
 * Declares storage of ReportSpec objects and the handling of report data as raw HashMaps;
 * buildReport produces a map from a Question and its ValidatorSettings.
 */
package errors;

import app.report.ReportSpec;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ValidatorSettings;

import java.util.ArrayList;
import java.util.HashMap;

public interface ReportDao {
    public void saveReport(ReportSpec report) throws SurveyException;

    public void insertReport(ReportSpec report, long id) throws SurveyException;

    /**
     * Takes two maps, an int flag, a question id and a second id, and returns nothing.
     */
    public void mergeReport(HashMap report1, int flag, HashMap report2, long questionId, long id) throws SurveyException;

    public HashMap buildReport(Question q, ValidatorSettings ans) throws SurveyException;

    public void deleteReport(long questionId) throws SurveyException;

    public void updateReport(ReportSpec report) throws SurveyException;

    /**
     * Returns a HashMap rather than a ReportSpec.
     */
    public HashMap findReport(ReportSpec report, long id) throws SurveyException;

    public ArrayList listReports(long surveyId) throws SurveyException;
}
