/*
 * Declares persistence of Question objects within a survey: insert, update and clear address a
 * question by int index and survey id, while findQuestion takes the Survey2 itself and an int id.
 */
package errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Survey2;

import java.util.ArrayList;

public interface QuestionDao {
    public void insertQuestion(Question q, int index, long surveyId) throws SurveyException;

    public Question findQuestion(Survey2 survey, int id) throws SurveyException;

    public void saveQuestion(Question q) throws SurveyException;

    public void updateQuestion(Question q, int index, long surveyId) throws SurveyException;

    public void clearQuestion(Question q, int index, long surveyId) throws SurveyException;

    public void copyQuestion(Question sourceQuestion, Question targetQuestion) throws SurveyException;

    public void renameQuestion(Question q, String s) throws SurveyException;

    /**
     * Works on indexes only, moving from one position to a target position within the same survey
     * id.
     */
    public void moveQuestion(int index, int targetIndex, long surveyId) throws SurveyException;

    public ArrayList listQuestions(Survey2 survey, ArrayList ids) throws SurveyException;

    public boolean existsQuestion(long surveyId) throws SurveyException;
}
