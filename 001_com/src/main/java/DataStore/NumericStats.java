package DataStore;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.ReportDefinition;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import errors.SurveyException;

/**
 * Data access (numeric stats); NumericStatsCalculator is the JDBC implementation.
 */
public interface NumericStats {
	void computeQuestionStats(ReportDefinition rdefinition, ReportElement relement, ReportNumericBean ndata, Question question, boolean filter, boolean isIntervalNeeded) throws SurveyException;
	void computeTagFieldStats(ReportDefinition rdefinition, ReportElement relement, ReportNumericBean ndata, Question question, boolean filter, boolean isIntervalNeeded, int tagFieldIndex) throws SurveyException;
	void computeMatrixCellStats(ReportDefinition rdefinition, ReportElement relement, ReportNumericBean ndata, Question question, boolean filter, boolean isIntervalNeeded, int row, int column) throws SurveyException;
}
