/*
 * Declares three ways to write a dropdown question's report: plain, ranked over a column count,
 * and paged by question node id and page number. All three share the row, grand-total and
 * filter-node flags.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;

public abstract interface DropdownReportWriter
{
	public abstract void writeDropdownReport(Question question,
			ReportDropdownBean dropdownReport, boolean row, boolean grandTotal,
			long filterNodeId) throws DataAccessException;

	public abstract void writeDropdownReportRanked(Question question,
			ReportDropdownBean dropdowReportBean, int columnCount,
			boolean row, boolean grandTotal, long filterNodeId)
			throws DataAccessException;

	public abstract void writeDropdownReportPaged(Question question,
			ReportDropdownBean dropdownReport, int questionNodeId,
			int pageNum, boolean row, boolean grandTotal, long filterNodeId)
			throws DataAccessException;
}
