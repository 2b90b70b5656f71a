/*
 * Writes statistics for one multiple-option question into the given ReportMultipleBean instead of
 * returning them; filterId is paired with the filtered flag.
 */
package DataAccess;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import errors.SurveyException;

/**
 * Data access (multiple option reporter); MultipleOptionReportFiller is the JDBC implementation.
 */
public interface MultipleOptionReporter {
	void fillStatistics(Question q, ReportMultipleBean b, boolean report, boolean filtered, long filterId) throws SurveyException;
}
