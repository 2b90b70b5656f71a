/*
 * Stores a report's filters under the report id, along with the respondent sets those filters
 * produce. The find methods return untyped HashMaps of respondent ids, one for a whole filter
 * within a survey and one for a single question condition. syncRespondentLinks takes a pass map, a
 * count and a reject map and applies them to a report within its survey.
 */
package DataStore;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.report.ReportFilter;
import errors.SurveyException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access (report filter store); app.survey.store.ReportFilterRepository is the JDBC implementation.
 */
public interface ReportFilterStore {
	void insertReportFilter(ReportFilter filter, long reportId) throws SurveyException;
	void deleteReportFilter(ReportFilter filter) throws SurveyException;
	void deleteReportFilters(long reportId) throws SurveyException;
	void updateReportFilter(ReportFilter filter) throws SurveyException;
	ArrayList loadReportFilters(long reportId) throws SurveyException;
	HashMap findCompletedRespondentIds(ReportFilter filter, long surveyId) throws SurveyException;
	HashMap findMatchingRespondentIds(Question question, QuestionCondition filter) throws SurveyException;
	void syncRespondentLinks(HashMap passMap, int count, HashMap rejectMap, long reportId, long surveyId) throws SurveyException;
}
