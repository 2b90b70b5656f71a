/*
 * Declares one write operation for a ReportMultipleBean on a question, with row, grand-total and
 * filter-node options.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;

public abstract interface MultipleReportWriter
{
	public abstract void writeMultipleReport(Question question,
			ReportMultipleBean multipleReportBean, boolean row,
			boolean grandTotal, long filterNodeId) throws DataAccessException;
}
