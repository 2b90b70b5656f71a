/*
 * Declares writing of a matrix question's report, with row, grand-total, column-ranking and
 * column-node flags plus a filter node id.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;

public abstract interface MatrixReportWriter
{
	public abstract void writeMatrixReport(Question question,
			ReportMatrixBean matrixReportBean, boolean row, boolean grandTotal,
			boolean columnRanking, boolean columnNode, long filterNodeId)
			throws DataAccessException;
}
