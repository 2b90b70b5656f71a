/*
 * Declares three write calls for a Question in a Section that narrow step by step: the whole form,
 * one row, or the cell at one row and column; each also carries two flags and a section id.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.Section;

public interface FormWriter {
    public void writeForm(Question q, Section sec, boolean b, boolean f, long sectionId) throws SurveyException;

    public void writeFormRow(Question q, Section sec, int row, boolean b, boolean f, long sectionId) throws SurveyException;

    public void writeFormCell(Question q, Section sec, int row, int col, boolean b, boolean f, long sectionId) throws SurveyException;
}
