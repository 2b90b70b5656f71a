/*
 * Declares storage of reports as ReportContext objects: adding, saving, fetching and deleting by
 * report id, and listing a session's reports with an isRow flag.
 */
package app.errors;

import com.bridalix.survey.business.report.ReportContext;

import java.util.ArrayList;

public abstract interface ReportItemStore
{
	public abstract void addReportItem(ReportContext context) throws DataAccessException;

	public abstract ReportContext getReportItem(long reportId) throws DataAccessException;

	public abstract ArrayList listReportItems(long sessionId, boolean isRow)
			throws DataAccessException;

	public abstract void deleteReportItem(long reportId) throws DataAccessException;

	public abstract void saveReportItem(ReportContext context) throws DataAccessException;
}
