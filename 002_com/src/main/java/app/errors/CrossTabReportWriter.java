/*
 * Declares one write operation for a cross-tab report that pairs a row question with a column
 * question, with row, grand-total and filter-node options.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;

public abstract interface CrossTabReportWriter
{
	public abstract void writeCrossTabReport(Question rowQuestion,
			Question columnQuestion, ReportCrossTabBean crossTabReportBean,
			boolean row, boolean grandTotal, long filterNodeId)
			throws DataAccessException;
}
