/*
 * Declares three write calls that place a Question into a SurveyDocument with ChartAttributes and
 * a Chart2; the variants differ only in adding nothing more, one int index, or a from and to
 * range.
 */
package errors;

import app.report.ChartAttributes;
import app.report.SurveyDocument;
import com.bridalix.survey.business.Question;
import survey.model.Chart2;

public interface SectionWriter {
    public void writeSection(SurveyDocument doc, ChartAttributes att, Chart2 sec, Question q, boolean b, boolean f) throws SurveyException;

    public void writeSectionIndexed(SurveyDocument doc, ChartAttributes att, Chart2 sec, Question q, boolean b, boolean f, int index) throws SurveyException;

    public void writeSectionRange(SurveyDocument doc, ChartAttributes att, Chart2 sec, Question q, boolean b, boolean f, int from, int to) throws SurveyException;
}
