/*
 * Declares three write paths for a numeric report: plain, ranked and paged. Each takes the whole
 * ReportContext and the ReportElement being written as well as the question. None of them takes a
 * filter node id.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.databean.ReportNumericBean;

public abstract interface NumericReportWriter
{
	public abstract void writeNumericReport(ReportContext context,
			ReportElement reportItem, ReportNumericBean numericReport,
			Question question, boolean row, boolean grandTotal)
			throws DataAccessException;

	public abstract void writeNumericReportRanked(ReportContext context,
			ReportElement reportItem, ReportNumericBean numericReport,
			Question question, boolean row, boolean grandTotal, int columnNumber)
			throws DataAccessException;

	/**
	 * The paged form takes a column number and then a node count.
	 */
	public abstract void writeNumericReportPaged(ReportContext context,
			ReportElement reportItem, ReportNumericBean numericReport,
			Question question, boolean row, boolean grandTotal, int columnNum,
			int nodes) throws DataAccessException;
}
