/*
 * Declares one write call for a Question with a Grid, four flags and a section id.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.Grid;

public interface MatrixWriter {
    public void writeMatrix(Question q, Grid grid, boolean b, boolean f, boolean f1, boolean f2, long sectionId) throws SurveyException;
}
