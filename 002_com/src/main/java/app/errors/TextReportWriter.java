/*
 * Declares four ways to write a text question's report: plain, paged over a column count, ranked
 * over a column count, and as a segment bounded by a column count and a row count. All four share
 * the row, grand-total and filter-node flags.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportTextBean;

public abstract interface TextReportWriter
{
	public abstract void writeTextReport(Question question,
			ReportTextBean textReportBean, boolean row, boolean grandTotal,
			long filterNodeId) throws DataAccessException;

	/**
	 * Here columnCount comes before the bean, while writeDropdownReportRanked takes it after the
	 * bean.
	 */
	public abstract void writeTextReportPaged(Question question, int columnCount,
			ReportTextBean textReportBean, boolean row, boolean grandTotal,
			long filterNodeId) throws DataAccessException;

	public abstract void writeTextReportRanked(Question question,
			int columnCount, ReportTextBean textReportBean, boolean row,
			boolean grandTotal, long filterNodeId) throws DataAccessException;

	public abstract void writeTextReportSegment(Question question,
			int columnCount, int rowCount, ReportTextBean textReportBean,
			boolean row, boolean grandTotal, long filterNodeId)
			throws DataAccessException;
}
