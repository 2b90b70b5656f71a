/*
 * Declares one write call for a Question together with a TextQuestion under a section id.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.TextQuestion;

public interface GridWriter {
    public void writeGrid(Question q, TextQuestion text, boolean b, boolean f, long sectionId) throws SurveyException;
}
