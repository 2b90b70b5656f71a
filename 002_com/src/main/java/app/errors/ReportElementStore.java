/*
 * Declares persistence of report elements within a report. Elements can be added or updated at a
 * column number, saved without one, deleted by element id and listed by report id. One report id
 * can also be linked to another.
 */
package app.errors;

import com.bridalix.survey.business.report.ReportElement;

import java.util.ArrayList;

public abstract interface ReportElementStore
{
	public abstract void addReportElement(ReportElement element, int columnNum,
			long report_id) throws DataAccessException;

	public abstract void updateReportElement(ReportElement element, int columnNum,
			long report_id) throws DataAccessException;

	public abstract void deleteReportElement(long reportElement_id)
			throws DataAccessException;

	public abstract void saveReportElement(ReportElement element, long report_id)
			throws DataAccessException;

	/**
	 * The parameter order is the source report id, then the target.
	 */
	public abstract void linkReportElement(long reportId_from, long reportId_to)
			throws DataAccessException;

	public abstract ArrayList listReportElements(long report_id)
			throws DataAccessException;
}
