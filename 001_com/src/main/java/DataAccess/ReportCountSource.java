/*
 * Writes counts for one matrix question into the given ReportMatrixBean instead of returning them;
 * the boolean flags and reportId decide which answers are counted.
 */
package DataAccess;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import errors.SurveyException;

/**
 * Data access (report count source); ReportCountLoader is the JDBC implementation.
 */
public interface ReportCountSource {
	void loadMatrixCounts(Question question, ReportMatrixBean questionBean, boolean isDropped, boolean includeIncomplete, boolean skipRatingGroups, boolean filtered, long reportId) throws SurveyException;
}
