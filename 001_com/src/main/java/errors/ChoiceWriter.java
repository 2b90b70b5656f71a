/*
 * Declares one write call that pairs a Question with a RatingQuestion under a section id.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.RatingQuestion;

public interface ChoiceWriter {
    public void writeChoice(Question q, RatingQuestion rq, boolean f1, boolean f2, long sectionId) throws SurveyException;
}
