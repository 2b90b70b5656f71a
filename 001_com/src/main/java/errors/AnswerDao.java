/*
 * Declares loading and storing of answers for one survey id; the lists go in and come out as raw
 * ArrayLists, so the compiler does not check element types. saveAnswer stores a single
 * QuestionValidator2 instead of a list.
 */
package errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionValidator2;

import java.sql.Connection;
import java.util.ArrayList;

public interface AnswerDao {
    public ArrayList findAnswers(Question q, long surveyId, int index, Connection conn) throws SurveyException;

    public void saveAnswers(ArrayList answers, long surveyId, Connection conn) throws SurveyException;

    public void saveAnswer(QuestionValidator2 answer, long surveyId, Connection conn) throws SurveyException;

    public void deleteAnswers(long surveyId, Connection conn) throws SurveyException;
}
