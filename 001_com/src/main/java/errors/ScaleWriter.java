/*
 * Declares write calls for a Question with an ItemList at several scopes: the whole scale, a row,
 * the cell at a row and column, or the item at a row; each also takes two flags and a section id.
 */
package errors;

import com.bridalix.survey.business.Question;
import survey.model.ItemList;

public interface ScaleWriter {
    public void writeScale(Question q, ItemList list, boolean b, boolean f, long sectionId) throws SurveyException;

    public void writeScaleRow(Question q, int row, ItemList list, boolean b, boolean f, long sectionId) throws SurveyException;

    public void writeScaleCell(Question q, int row, int col, ItemList list, boolean b, boolean f, long sectionId) throws SurveyException;

    public void writeScaleItem(Question q, int row, ItemList list, boolean b, boolean f, long sectionId) throws SurveyException;
}
