/*
 * Declares one write call for two Questions together with a Matrix.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.Matrix;

public interface QuestionPairWriter {
    public void writePair(Question q1, Question q2, Matrix matrix, boolean b, boolean f, long sectionId) throws SurveyException;
}
