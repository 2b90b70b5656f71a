/*
 * Declares writing of a rating report for a question; the last argument is a report node id,
 * whereas most writers here take a filter node id.
 */
package app.errors;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportRatingBean;

public abstract interface RatingReportWriter
{
	public abstract void writeRatingReport(Question question,
			ReportRatingBean ratingReportBean, boolean row, boolean grandTotal,
			long reportNodeId) throws DataAccessException;
}
