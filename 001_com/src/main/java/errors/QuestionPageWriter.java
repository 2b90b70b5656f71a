/*
 * Declares one write call for a Question on an int page, together with a ScaleQuestion.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.ScaleQuestion;

public interface QuestionPageWriter {
    public void writePage(Question q, int page, ScaleQuestion sq, boolean b, boolean f, long sectionId) throws SurveyException;
}
