/*
 * Declares one write operation for a count report on a question and page, with row, grand-total
 * and filter-node options.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportCountBean;

public abstract interface CountReportWriter
{
	public abstract void writeCountReport(Question question, int page,
			ReportCountBean countReportBean, boolean row, boolean grandTotal,
			long filterNodeId) throws DataAccessException;
}
