/*
 * Declares storage of report data tied to ReportNode records. Data can be saved against a report
 * map id, added, updated, deleted and listed by report item id, and read back as a HashMap keyed
 * on a node or on a question. Column maps can be merged between ids.
 */
package app.errors;

import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.ReportNode;

import java.util.ArrayList;
import java.util.HashMap;

public abstract interface ReportDataStore
{
	public abstract void saveReportData(ReportNode reportNode,
			long reportMapId) throws DataAccessException;

	public abstract void addReportData(ReportNode reportNode)
			throws DataAccessException;

	public abstract void deleteReportData(long reportItemId)
			throws DataAccessException;

	public abstract void updateReportData(ReportNode reportNode)
			throws DataAccessException;

	public abstract ArrayList listReportData(long reportItemId)
			throws DataAccessException;

	/**
	 * The raw HashMap returned fixes no key or value type, so callers must cast what they read.
	 */
	public abstract HashMap getReportDataMap(ReportNode reportNode,
			long reportMapId) throws DataAccessException;

	/**
	 * Keyed on a question and a column QuestionCondition rather than on a report node.
	 */
	public abstract HashMap getQuestionReportMap(Question question,
			QuestionCondition columnFilterNode) throws DataAccessException;

	/**
	 * The target column map id comes before the source id in the parameter list.
	 */
	public abstract void mergeReportMaps(HashMap map, int columnCount,
			HashMap columnMap, long toColumnMapId, long fromColumnMapId)
			throws DataAccessException;
}
