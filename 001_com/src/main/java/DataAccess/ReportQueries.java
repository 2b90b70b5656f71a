/*
 * Fills a ReportDropdownBean with answer counts for one question in one of three forms: the whole
 * question, one field chosen by fieldIndex, or one matrix cell chosen by columnPos and rowPos. All
 * three take exclNoResp, and all three take respondentId paired with the filterRespondent switch.
 */
package DataAccess;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import errors.SurveyException;

/**
 * Data access (report queries); DropdownReportQueries is the JDBC implementation.
 */
public interface ReportQueries {
	void populateDropdownCounts(Question question, ReportDropdownBean dropdown, boolean exclNoResp, boolean filterRespondent, long respondentId) throws SurveyException;
	void populateIndexedCounts(Question question, ReportDropdownBean essay, int fieldIndex, boolean exclNoResp, boolean filterRespondent, long respondentId) throws SurveyException;
	void populateMatrixCounts(Question question, ReportDropdownBean matrix, int columnPos, int rowPos, boolean exclNoResp, boolean filterRespondent, long respondentId) throws SurveyException;
}
