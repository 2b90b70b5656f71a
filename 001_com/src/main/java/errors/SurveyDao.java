/*
 * Declares save, rename, find and clear of Survey2 objects; find and clear address a survey by
 * long id.
 */
package errors;

import com.bridalix.survey.business.Survey2;

public interface SurveyDao {
    public void saveSurvey(Survey2 s) throws SurveyException;

    public void renameSurvey(Survey2 s, String name) throws SurveyException;

    public Survey2 findSurvey(long surveyId) throws SurveyException;

    public void clearSurvey(long id) throws SurveyException;
}
