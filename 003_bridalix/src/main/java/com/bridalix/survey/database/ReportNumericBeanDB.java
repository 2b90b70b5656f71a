/*
 * Computes summary statistics for numeric survey answers by running SQL aggregates against the
 * response tables. It covers three cases: top-level numeric questions, single numeric fields of
 * multi-field questions, and single cells of matrix questions. Each public load method builds a
 * stats query and a range query and hands both to runNumericQueries, which fills the
 * ReportNumericBean with sum, count, min, max and average. The queries use either long or decimal
 * columns, may be limited to the report's respondents, and may be limited to completed
 * respondents. When the report element has report type 2 and the values differ, the range is split
 * into intervals (from cached boundaries or ten computed buckets), values are counted per
 * interval, and median and variance are loaded on the same connection. Field index, column and row
 * travel as -1 when unused, and they decide which JDBC parameter positions are filled.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportNumericLoader;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.DoubleRangeList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.TypedList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Component in the persistence layer that is capable of storing and/or loading
 * Business Objects to and/or from a database.
 */
public class ReportNumericBeanDB implements ReportNumericLoader {
	/**
	 * The logger.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportNumericBeanDB");

	/**
	 * Stats queries return one row of SUM, COUNT, MIN and MAX, with the question id as parameter
	 * 1. The join to OPS_Respondent lets callers append a completed-date condition on R, and each
	 * string ends in a space so appended clauses stay separate.
	 */
	private static final String numericLongStatsSql = "SELECT SUM(RN.LongValue), COUNT(RN.LongValue), "
			+ "MIN(RN.LongValue), MAX(RN.LongValue) FROM OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	private static final String numericDecStatsSql = "SELECT SUM(RN.DecValue), "
			+ "COUNT(RN.DecValue), MIN(RN.DecValue), MAX(RN.DecValue) FROM "
			+ "OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * Essay field variants take the field index as parameter 2, which matches the ps.setInt(2,
	 * fieldNum) call in runNumericQueries.
	 */
	private static final String essayDecStatsSql = "SELECT SUM(REN.DecValue), COUNT(REN.DecValue), MIN(REN.DecValue), MAX(REN.DecValue) "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE REN.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	private static final String essayLongStatsSql = "SELECT SUM(REN.LongValue), COUNT(REN.LongValue), MIN(REN.LongValue), MAX(REN.LongValue) "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE REN.QuestionId = ? AND  \tRE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	/**
	 * Matrix variants take the column as parameter 2 and the row as parameter 3, the order in
	 * which runNumericQueries binds them.
	 */
	private static final String matrixLongStatsSql = ""
			+ "SELECT SUM(RMN.LongValue), COUNT(RMN.LongValue), MIN(RMN.LongValue), MAX(RMN.LongValue) "
			+ "FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RMN.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String matrixDecStatsSql = "SELECT SUM(RMN.DecValue), COUNT(RMN.DecValue), "
			+ "MIN(RMN.DecValue), MAX(RMN.DecValue) FROM OPS_ResponseMatrix RM, "
			+ "OPS_ResponseMatrixNum RMN, OPS_Respondent R WHERE RMN.QuestionId = ? AND "
			+ "RM.ColumnPosition = ? AND RM.RowPosition = ? AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	/**
	 * Range queries count and sum the values in the half-open interval [start, end): parameter 1
	 * is the question id, 2 the inclusive start and 3 the exclusive end.
	 */
	private static final String numericDecRangeSql = "SELECT COUNT(RN.DecValue), SUM(RN.DecValue) "
			+ "FROM OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.DecValue >= ? AND "
			+ "RN.DecValue < ? AND RN.RespondentId = R.RespondentId ";

	private static final String numericLongRangeSql = "SELECT COUNT(RN.LongValue), SUM(RN.LongValue) "
			+ "FROM OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.LongValue >= ? AND "
			+ "RN.LongValue < ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * For essay fields the field index comes after the two bounds, as parameter 4. That is why the
	 * range loop binds fieldNum at position 4 while the stats query binds it at position 2.
	 */
	private static final String essayDecRangeSql = ""
			+ "SELECT COUNT(REN.DecValue), SUM(REN.DecValue) "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND REN.DecValue >= ? AND REN.DecValue < ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	private static final String essayLongRangeSql = ""
			+ "SELECT COUNT(REN.LongValue), SUM(REN.LongValue) "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND REN.LongValue >= ? AND REN.LongValue < ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	/**
	 * Matrix range queries put the column at position 4 and the row at position 5, after the
	 * bounds.
	 */
	private static final String matrixDecRangeSql = ""
			+ "SELECT COUNT(RMN.DecValue), SUM(RMN.DecValue) "
			+ "FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RMN.DecValue >= ? AND RMN.DecValue < ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String matrixLongRangeSql = ""
			+ "SELECT COUNT(RMN.LongValue), SUM(RMN.LongValue) "
			+ "FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RMN.LongValue >= ? AND RMN.LongValue < ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	// SQL strings for getting median values
	private static final String numericLongValuesSql = "SELECT RN.LongValue FROM "
			+ "OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * The value-list queries carry no ORDER BY. The median loaders append the completed-date
	 * filter first and the ORDER BY last, and queryMedian depends on that sort.
	 */
	private static final String matrixLongValuesSql = ""
			+ "SELECT RMN.LongValue FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String essayLongValuesSql = ""
			+ "SELECT REN.LongValue FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	private static final String numericDecValuesSql = "SELECT RN.DecValue FROM OPS_ResponseNumeric RN, OPS_Respondent R "
			+ "WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	private static final String matrixDecValuesSql = ""
			+ "SELECT RMN.DecValue FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String essayDecValuesSql = ""
			+ "SELECT REN.DecValue FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	// SQL strings for getting variance values
	private static final String numericLongVarianceSql = "SELECT (SUM(RN.LongValue*RN.LongValue) - "
			+ "(((SUM(RN.LongValue))*(SUM(RN.LongValue)))/COUNT(*))) / (COUNT(*) - 1) AS Variance "
			+ "FROM OPS_ResponseNumeric RN, OPS_Respondent R "
			+ "WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * Used only for unfiltered long top-level questions, when the ConfigFlags variance-function
	 * flag and its version check both pass, and only after the VAR and CAST choices are ruled out.
	 */
	private static final Object varianceFunctionSql = "SELECT VARIANCE(RN.LongValue) AS Variance "
			+ "FROM OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId";

	/**
	 * The VAR-function forms are chosen first whenever ConfigFlags.useVarFunction() is true.
	 */
	private static final String numericLongVarFnSql = "SELECT VAR(RN.LongValue) AS Variance "
			+ "FROM OPS_ResponseNumeric RN, OPS_Respondent R WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * The CAST forms compute the same sample variance, (sum of squares - sum squared / n) / (n -
	 * 1), but convert the squared sum and the numerator to double before dividing. Example with
	 * values 2, 4, 6: sum of squares 56, sum 12, 144 / 3 = 48, (56 - 48) / 2 = 4.
	 */
	private static final String numericLongCastVarianceSql = "SELECT CAST (SUM(RN.LongValue*RN.LongValue) - "
			+ "(CAST ((SUM(RN.LongValue))*(SUM(RN.LongValue)) AS double) /COUNT(*)) AS double) / "
			+ "(COUNT(*) - 1) AS Variance FROM OPS_ResponseNumeric RN, OPS_Respondent R "
			+ "WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * Plain arithmetic form, used when neither the VAR function nor the CAST form is enabled.
	 * queryVariance reads the result by column position 1, so the alias, or its absence in the
	 * matrix CAST form, does not affect the value read.
	 */
	private static final String matrixLongVarianceSql = ""
			+ "SELECT (SUM(RMN.LongValue*RMN.LongValue) - (((SUM(RMN.LongValue))*(SUM(RMN.LongValue)))/COUNT(*))) / (COUNT(*) - 1) AS Variance "
			+ "FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? "
			+ "AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String matrixLongVarFnSql = ""
			+ "SELECT VAR(RMN.LongValue) AS Variance "
			+ "FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? "
			+ "AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String matrixLongCastVarianceSql = ""
			+ "SELECT CAST ((SUM(RMN.LongValue*RMN.LongValue) -(CAST (((SUM(RMN.LongValue))*(SUM(RMN.LongValue))) AS double) /COUNT(*)))"
			+ " AS double )/ (COUNT(*) - 1) FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? "
			+ "AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String essayLongVarianceSql = ""
			+ "SELECT (SUM(REN.LongValue*REN.LongValue) - (((SUM(REN.LongValue))*(SUM(REN.LongValue)))/COUNT(*))) / (COUNT(*) - 1) AS Variance "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	private static final String essayLongVarFnSql = ""
			+ "SELECT VAR(REN.LongValue) AS Variance "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	private static final String essayLongCastVarianceSql = ""
			+ "SELECT CAST (( SUM(REN.LongValue*REN.LongValue) - (CAST ((SUM(REN.LongValue))*(SUM(REN.LongValue)) AS DOUBLE)/COUNT(*))) "
			+ "AS DOUBLE) / (COUNT(*) - 1) AS Variance "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	// SQL that uses doubles
	private static final String numericDecVarianceSql = "SELECT (SUM(RN.DecValue*RN.DecValue) - "
			+ "(((SUM(RN.DecValue))*(SUM(RN.DecValue)))/COUNT(*))) / "
			+ "(COUNT(*) - 1) AS Variance FROM OPS_ResponseNumeric RN, OPS_Respondent R "
			+ "WHERE RN.QuestionId = ? AND RN.RespondentId = R.RespondentId ";

	/**
	 * Decimal columns always use the plain arithmetic form, for every question kind; no dialect
	 * flag is consulted for them.
	 */
	private static final String matrixDecVarianceSql = "SELECT (SUM(RMN.DecValue*RMN.DecValue) - "
			+ "(((SUM(RMN.DecValue))*(SUM(RMN.DecValue)))/COUNT(*))) / "
			+ "(COUNT(*) - 1) AS Variance FROM OPS_ResponseMatrix RM, "
			+ "OPS_ResponseMatrixNum RMN, OPS_Respondent R "
			+ "WHERE RM.QuestionId = ? AND RM.ColumnPosition = ? AND RM.RowPosition = ? "
			+ "AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND RM.RespondentId = R.RespondentId ";

	private static final String essayDecVarianceSql = ""
			+ "SELECT (SUM(REN.DecValue*REN.DecValue) - (((SUM(REN.DecValue))*(SUM(REN.DecValue)))/COUNT(*))) / (COUNT(*) - 1) AS Variance "
			+ "FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
			+ "WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.ResponseEssayId = REN.ResponseEssayId AND RE.RespondentId = R.RespondentId ";

	// The number of intervals into which the range is divided.
	private static final int bucketCount = 10;

	/**
	 * The class holds no instance fields. Each load call obtains its own connection and closes it
	 * before returning.
	 */
	public ReportNumericBeanDB() {
	}

	/**
	 * Loads the statistics for this numeric question.
	 */
	@Override
	public void loadNumericStats(Report report, ReportElement reel,
			ReportNumericBean bean, Question question,
			boolean includeIncomplete, boolean isFiltered)
			throws PersistenceException {
		// In filtered SQL the report id is pasted in as a literal rather than bound. It therefore
		// takes no parameter slot, and the positional bindings in runNumericQueries are the same
		// for filtered and unfiltered queries.
		long reportId = report.getReportId();
		// Two builders are filled in step: statsSql for the totals and rangeSql for the
		// per-interval counts. Both must filter the same respondents.
		StringBuffer statsSql = new StringBuffer();
		StringBuffer rangeSql = new StringBuffer();
		// Numeric type 2 selects the DecValue column and any other type reads LongValue. The
		// question must be a QuestionNumeric, or this cast throws ClassCastException.
		if (((QuestionNumeric) question).getNumericType() == 2) {
			// Filtered variants join OPS_ReportRespondent F so that only respondents linked to
			// this report id are aggregated.
			if (isFiltered) {
				statsSql.append("SELECT SUM(RN.DecValue),  COUNT(RN.DecValue),  "
						+ "MIN(RN.DecValue),  MAX(RN.DecValue) ");
				statsSql.append("FROM \tOPS_ResponseNumeric RN, OPS_ReportRespondent F, OPS_Respondent R ");
				statsSql.append("WHERE RN.QuestionId = ? ");
				statsSql.append(" AND F.ReportId = " + reportId);
				statsSql.append(" AND RN.RespondentId = F.RespondentId");
				statsSql.append(" AND RN.RespondentId = R.RespondentId ");
				rangeSql.append("SELECT COUNT(RN.DecValue), SUM(RN.DecValue) ");
				rangeSql.append("FROM \tOPS_ResponseNumeric RN, OPS_Respondent R, OPS_ReportRespondent F ");
				rangeSql.append("WHERE\tRN.QuestionId = ? ");
				rangeSql.append(" AND RN.DecValue >= ? ");
				rangeSql.append(" AND RN.DecValue < ? ");
				rangeSql.append(" AND F.ReportId = " + reportId);
				rangeSql.append(" AND RN.RespondentId = F.RespondentId ");
				rangeSql.append(" AND RN.RespondentId = R.RespondentId ");
			} else {
				statsSql.append(numericDecStatsSql);
				rangeSql.append(numericDecRangeSql);
			}
		} else {
			if (isFiltered) {
				statsSql.append("SELECT SUM(RN.LongValue), COUNT(RN.LongValue), MIN(RN.LongValue), MAX(RN.LongValue) ");
				statsSql.append("FROM \tOPS_ResponseNumeric RN, OPS_ReportRespondent F, OPS_Respondent R ");
				statsSql.append("WHERE RN.QuestionId = ? ");
				statsSql.append(" AND F.ReportId = " + reportId);
				statsSql.append(" AND RN.RespondentId = F.RespondentId");
				statsSql.append(" AND RN.RespondentId = R.RespondentId ");
				rangeSql.append("SELECT COUNT(RN.LongValue), SUM(RN.LongValue) ");
				rangeSql.append("FROM \tOPS_ResponseNumeric RN, OPS_Respondent R, OPS_ReportRespondent F ");
				rangeSql.append("WHERE\tRN.QuestionId = ? ");
				rangeSql.append(" AND RN.LongValue >= ? ");
				rangeSql.append(" AND RN.LongValue < ? ");
				rangeSql.append(" AND F.ReportId = " + reportId);
				rangeSql.append(" AND RN.RespondentId = F.RespondentId ");
				rangeSql.append(" AND RN.RespondentId = R.RespondentId ");
			} else {
				statsSql.append(numericLongStatsSql);
				rangeSql.append(numericLongRangeSql);
			}
		}
		// The completed-date condition goes on both queries. The last bucket's count is derived by
		// subtracting the range counts from the stats total, which only balances if both queries
		// see the same respondents.
		if (!includeIncomplete) {
			statsSql.append(" AND R.CompletedDate > 0 ");
			rangeSql.append(" AND R.CompletedDate > 0 ");
		}
		// bucket counting information is cached by the report so get it
		TypedList bc = null;
		// For top-level questions the cached entry is keyed by question id, and its general data
		// list supplies the bucket boundaries. A missing entry leaves bc null, so the intervals
		// are computed instead.
		ReportAttributes ra = report.getCachedEntry(question.getQuestionId());
		if (ra != null)
			bc = ra.getData();
		// Passing -1 for field, column and row makes runNumericQueries bind only the question id
		// and take the long/decimal choice from the numeric type.
		runNumericQueries(statsSql.toString(), rangeSql.toString(), bean, bc,
				reportId, reel, question, includeIncomplete, isFiltered, -1,
				-1, -1);

	}

	/**
	 * Loads the statistics for one field of this question.
	 */
	@Override
	public void loadNumericStatsByField(Report report, ReportElement reel,
			ReportNumericBean bean, Question question,
			boolean includeIncomplete, boolean isFiltered, int fieldNum)
			throws PersistenceException {
		// Same construction as the top-level loader, with the field index added as a bound
		// parameter in both queries.
		long reportId = report.getReportId();
		StringBuffer statsSql = new StringBuffer();
		StringBuffer rangeSql = new StringBuffer();
		// The tag field at fieldNum decides the column: type 5 reads DecValue and any other type
		// reads LongValue.
		QuestionTagField field = question.getTagFieldAt(fieldNum);
		if (field.getTagFieldType() == 5) {
			if (isFiltered) {
				statsSql.append("SELECT SUM(REN.DecValue), COUNT(REN.DecValue), MIN(REN.DecValue), MAX(REN.DecValue) ");
				statsSql.append("FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_ReportRespondent F, OPS_Respondent R ");
				statsSql.append("WHERE RE.QuestionId = ? ");
				statsSql.append(" AND RE.FieldIndex = ? ");
				statsSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				statsSql.append(" AND F.ReportId = " + reportId);
				statsSql.append(" AND RE.RespondentId = F.RespondentId");
				statsSql.append(" AND RE.RespondentId = R.RespondentId ");
				rangeSql.append("SELECT COUNT(REN.DecValue), SUM(REN.DecValue) ");
				rangeSql.append("FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R, OPS_ReportRespondent F ");
				rangeSql.append("WHERE\tRE.QuestionId = ? ");
				rangeSql.append(" AND REN.DecValue >= ? ");
				rangeSql.append(" AND REN.DecValue < ? ");
				// The field index follows the two bounds, so the range loop binds it at position
				// 4.
				rangeSql.append(" AND RE.FieldIndex = ? ");
				rangeSql.append(" AND F.ReportId = " + reportId);
				rangeSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				rangeSql.append(" AND RE.RespondentId = F.RespondentId ");
				rangeSql.append(" AND RE.RespondentId = R.RespondentId ");
			} else {
				statsSql.append(essayDecStatsSql);
				rangeSql.append(essayDecRangeSql);
			}
		} else {
			if (isFiltered) {
				statsSql.append("SELECT SUM(REN.LongValue), COUNT(REN.LongValue), MIN(REN.LongValue), MAX(REN.LongValue) ");
				statsSql.append("FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_ReportRespondent F, OPS_Respondent R ");
				statsSql.append("WHERE RE.QuestionId = ? ");
				statsSql.append(" AND RE.FieldIndex = ? ");
				statsSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				statsSql.append(" AND F.ReportId = " + reportId);
				statsSql.append(" AND RE.RespondentId = F.RespondentId");
				statsSql.append(" AND RE.RespondentId = R.RespondentId ");
				rangeSql.append("SELECT COUNT(REN.LongValue), SUM(REN.LongValue) ");
				rangeSql.append("FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R, OPS_ReportRespondent F ");
				rangeSql.append("WHERE\tRE.QuestionId = ? ");
				rangeSql.append(" AND REN.LongValue >= ? ");
				rangeSql.append(" AND REN.LongValue < ? ");
				rangeSql.append(" AND RE.FieldIndex = ? ");
				rangeSql.append(" AND F.ReportId = " + reportId);
				rangeSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				rangeSql.append(" AND RE.RespondentId = F.RespondentId ");
				rangeSql.append(" AND RE.RespondentId = R.RespondentId ");
			} else {
				statsSql.append(essayLongStatsSql);
				rangeSql.append(essayLongRangeSql);
			}
		}
		if (!includeIncomplete) {
			statsSql.append(" AND R.CompletedDate > 0 ");
			rangeSql.append(" AND R.CompletedDate > 0 ");
		}
		//
		// bucket counting information is cached by the report
		//
		TypedList bc = null;
		// Bucket boundaries for a field are cached under the field's tag string, inside the
		// question's cached entry.
		ReportAttributes ra = report.getCachedEntry(question.getQuestionId());
		if (ra != null)
			bc = ra.getBarchartData(field.getTagString());
		// fieldNum is passed on so the field index gets bound and isStdLongQuery is recomputed
		// from the tag field type.
		runNumericQueries(statsSql.toString(), rangeSql.toString(), bean, bc,
				reportId, reel, question, includeIncomplete, isFiltered,
				fieldNum, -1, -1);
	}

	/**
	 * Loads the statistics for one cell of a matrix question.
	 */
	@Override
	public void loadMatrixNumericStats(Report report, ReportElement reel,
			ReportNumericBean bean, Question question,
			boolean includeIncomplete, boolean isFiltered, int col, int row)
			throws PersistenceException {
		// Same construction for one matrix cell, with column and row as bound parameters.
		long reportId = report.getReportId();
		StringBuffer statsSql = new StringBuffer();
		StringBuffer rangeSql = new StringBuffer();
		// Cell type 7 reads DecValue and other types read LongValue. The question must be a
		// QuestionMatrix for this cast and for getCell.
		if (((QuestionMatrix) question).getCell(col, row).getType() == 7) {
			if (isFiltered) {
				statsSql.append("SELECT SUM(RMN.DecValue), COUNT(RMN.DecValue), MIN(RMN.DecValue), MAX(RMN.DecValue) ");
				statsSql.append("FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_ReportRespondent F, OPS_Respondent R ");
				statsSql.append("WHERE RM.QuestionId = ? ");
				statsSql.append("AND RM.ColumnPosition = ? ");
				statsSql.append("AND RM.RowPosition = ? ");
				statsSql.append("AND\tRM.ResponseMatrixId = RMN.ResponseMatrixId ");
				statsSql.append(" AND F.ReportId = " + reportId);
				statsSql.append(" AND RM.RespondentId = F.RespondentId");
				statsSql.append(" AND RM.RespondentId = R.RespondentId ");
				rangeSql.append("SELECT COUNT(RMN.DecValue), SUM(RMN.DecValue) ");
				rangeSql.append("FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R, OPS_ReportRespondent F ");
				rangeSql.append("WHERE\tRM.QuestionId = ? ");
				rangeSql.append("AND \tRMN.DecValue >= ? ");
				rangeSql.append("AND \tRMN.DecValue < ? ");
				rangeSql.append("AND \tRM.ColumnPosition = ? ");
				rangeSql.append("AND \tRM.RowPosition = ? ");
				rangeSql.append("AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId ");
				rangeSql.append(" AND F.ReportId = " + reportId);
				rangeSql.append(" AND RM.RespondentId = F.RespondentId ");
				rangeSql.append(" AND RM.RespondentId = R.RespondentId ");
			} else {
				statsSql.append(matrixDecStatsSql);
				rangeSql.append(matrixDecRangeSql);
			}
		} else {
			if (isFiltered) {
				statsSql.append("SELECT SUM(RMN.LongValue), COUNT(RMN.LongValue), MIN(RMN.LongValue), MAX(RMN.LongValue) ");
				statsSql.append("FROM OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_ReportRespondent F, OPS_Respondent R ");
				statsSql.append("WHERE RM.QuestionId = ? ");
				statsSql.append("AND\tRM.ColumnPosition = ? ");
				statsSql.append("AND RM.RowPosition = ? ");
				statsSql.append("AND\tRM.ResponseMatrixId = RMN.ResponseMatrixId ");
				statsSql.append(" AND F.ReportId = " + reportId);
				statsSql.append(" AND RM.RespondentId = F.RespondentId");
				statsSql.append(" AND RM.RespondentId = R.RespondentId ");
				rangeSql.append("SELECT COUNT(RMN.LongValue), SUM(RMN.LongValue) ");
				rangeSql.append("FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R, OPS_ReportRespondent F ");
				rangeSql.append("WHERE\tRM.QuestionId = ? ");
				rangeSql.append("AND \tRMN.LongValue >= ? ");
				rangeSql.append("AND \tRMN.LongValue < ? ");
				rangeSql.append("AND \tRM.ColumnPosition = ? ");
				rangeSql.append("AND \tRM.RowPosition = ? ");
				rangeSql.append("AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId ");
				rangeSql.append(" AND F.ReportId = " + reportId);
				rangeSql.append(" AND RM.RespondentId = F.RespondentId ");
				rangeSql.append(" AND RM.RespondentId = R.RespondentId ");
			} else {
				statsSql.append(matrixLongStatsSql);
				rangeSql.append(matrixLongRangeSql);
			}
		}
		if (!includeIncomplete) {
			statsSql.append(" AND R.CompletedDate > 0 ");
			rangeSql.append(" AND R.CompletedDate > 0 ");
		}
		// bucket counting information is cached by the report
		TypedList bc = null;
		// Cached boundaries for a cell are looked up by Utilities.cellKey(row, col), with the row
		// first, while the queries bind the column before the row.
		ReportAttributes ra = report.getCachedEntry(question.getQuestionId());
		if (ra != null)
			bc = ra.getPiechartData(Utilities.cellKey(row, col));
		// Both col and row are passed; runNumericQueries treats col > -1 as the matrix case.
		runNumericQueries(statsSql.toString(), rangeSql.toString(), bean, bc,
				reportId, reel, question, includeIncomplete, isFiltered, -1,
				col, row);
	}

	/**
	 * Get the statistics for this question
	 */
	private void runNumericQueries(String statsSql, String rangeSql,
			ReportNumericBean bean, TypedList bc, long reportId,
			ReportElement reel, Question question, boolean includeIncomplete,
			boolean isFiltered, int fieldNum, int col, int row)
			throws PersistenceException {
		// Runs the stats query first. Then, only when intervals are wanted, it runs one range
		// query per bucket except the last, all on a single pooled connection that the finally
		// block closes. SQLException is caught here: the bean is marked unable to calculate and
		// the error is logged, not rethrown. A PersistenceException from the median or variance
		// helpers passes through to the caller.
		PreparedStatement ps = null;
		//
		// Resultsets for the statistics
		ResultSet statsRs = null;
		//
		// PreparedStatement & Resultset for the bar chart range query
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;
		//
		Connection conn = null;
		// respNum stays 0 when the stats query returns no row, which leads to the empty-interval
		// branch below.
		long respNum;
		// Defaults to long; whichever case applies below overwrites it.
		boolean isStdLongQuery = true;
		try {
			conn = ConnectionPool2.getConnection();
			ps = conn.prepareStatement(statsSql);
			ps.setLong(1, question.getQuestionId());
			//
			// set boolean for iteration through result set
			//
			if (fieldNum > -1) { // for multianswer numeric fields only
				// The field index is parameter 2 of every field stats query.
				ps.setInt(2, fieldNum);
				// For fields, only tag field type 4 counts as long for interval building.
				isStdLongQuery = question.getTagFieldAt(fieldNum)
						.getTagFieldType() == 4;
			}
			if (col > -1) { // for matrix questions cells
				ps.setInt(2, col);
				ps.setInt(3, row);
				// Matrix cells count as long only for cell type 6.
				isStdLongQuery = ((QuestionMatrix) question).getCell(col, row)
						.getType() == 6;
			}
			if (fieldNum == -1 && col == -1) { // for top level only
				// Top-level questions count as long only for numeric type 1.
				isStdLongQuery = ((QuestionNumeric) question).getNumericType() == 1;
			}
			statsRs = ps.executeQuery();
			respNum = 0;
			// SUM over no rows yields SQL NULL, which getDouble reads as 0. So with a count of 0
			// the total is 0 and min, max and average stay unset.
			if (statsRs.next()) {
				bean.setTotalSum(statsRs.getDouble(1));
				respNum = statsRs.getLong(2);
				bean.setTotalRespondentCountQuestion(respNum);
				if (respNum > 0) {
					bean.setMin(new Double(statsRs.getDouble(3)));
					bean.setMax(new Double(statsRs.getDouble(4)));
					// The average is the sum divided by the non-null count; for example, a total
					// of 50 from 4 answers gives 12.5.
					bean.setAverage(new Double(bean.getTotalSum() / respNum));
				}
			}
			// An aggregate without GROUP BY returns one row. A second row is only logged, and the
			// first row's values are kept.
			if (statsRs.next()) {
				// extra rows retrieved - should not happen
				log.warn("ResponseNumericDB.getNumericDataFromDB(): Multiple rows retrieved "
						+ "when getting numeric stats for question "
						+ question.getQuestionId());
			}
			// Closing and nulling the stats statement here keeps the finally block from closing it
			// again. It also releases the statement before the range statements are prepared on
			// the same connection.
			statsRs.close();
			ps.close();
			statsRs = null;
			ps = null;

			// Intervals, frequencies, median and variance are produced only when the report
			// element has report type 2. Otherwise the bean gets an empty range list and keeps
			// just the basic stats.
			if (!reel.getReportType(2)) {
				bean.setIntervalRangeNumberArray(new DoubleRangeList());
			} else if (!(respNum == 0)) {
				boolean throwNotApplic = false;
				boolean throwTooFew = false;
				// When min equals max there is nothing to split. The median becomes that value and
				// the variance 0 without any query; for example, three answers of 7 give median 7
				// and variance 0.
				if (bean.getMin().doubleValue() >= bean.getMax().doubleValue()) {
					throwTooFew = true;
				}
				if (throwNotApplic || throwTooFew) {
					// All values are equal, so no interval ranges are needed.
					bean.setIntervalRangeNumberArray(new DoubleRangeList());
					if (throwTooFew) {
						bean.setMedian(bean.getMin());
						bean.setVariance(new Double(0.0));
					}
				} else {
					//
					// See if cached bucket counting information should be
					// used
					DoubleRangeList intervalArray;
					// Cached bucket boundaries are used when present; otherwise intervals are
					// computed from min and max.
					intervalArray = chooseIntervals(reel, bc, isStdLongQuery,
							bean.getMin().doubleValue(), bean.getMax()
									.doubleValue());

					// Get number of respondents in each interval of
					// intervalArray. The last interval gets the remaining
					// count and sum.
					int bucketCount = intervalArray.size();
					// This local bucketCount is the real number of intervals chosen. It shadows
					// the static constant and can differ from 10, for example with cached
					// boundaries or on the small long-range path.
					int[] frequency = new int[bucketCount];
					double[] frequencySum = new double[bucketCount];
					long freqSum = 0;
					double freqSumSum = 0;

					// Only the first bucketCount - 1 intervals are queried, with a fresh statement
					// prepared and closed for each. Binding order: question id, start, end, then
					// the field index at 4, or the column at 4 and the row at 5.
					for (int i = 0; i < bucketCount - 1; i++) {
						ps2 = conn.prepareStatement(rangeSql);
						ps2.setLong(1, question.getQuestionId());
						ps2.setDouble(2, intervalArray.getStart(i));
						ps2.setDouble(3, intervalArray.getEnd(i));
						if (fieldNum > -1) {
							ps2.setInt(4, fieldNum);
						}
						if (col > -1) {
							ps2.setInt(4, col);
							ps2.setInt(5, row);
						}
						rs2 = ps2.executeQuery();
						// A missing row leaves the bucket at 0, the array default.
						if (rs2.next()) {
							frequency[i] = rs2.getInt(1);
							frequencySum[i] = rs2.getDouble(2);
						}
						freqSum += frequency[i];
						freqSumSum += frequencySum[i];
						rs2.close();
						ps2.close();
						rs2 = null;
						ps2 = null;
					}
					// The last bucket takes whatever the earlier buckets did not count. This
					// includes values equal to max, which a half-open range ending at max would
					// miss. Example: 20 answers with 17 counted in the first nine buckets leaves 3
					// for the last. The remainder is narrowed to int.
					frequency[bucketCount - 1] = (int) (bean
							.getTotalRespondentCountQuestion() - freqSum);
					frequencySum[bucketCount - 1] = bean.getTotalSum()
							- freqSumSum;
					// The range list, the counts and the sums share indexes: entry i of each array
					// belongs to interval i.
					bean.setIntervalRangeNumberArray(intervalArray);
					bean.setAbsoluteFrequencyArray(frequency);
					bean.setSumArray(frequencySum);
					//
					// Now do the median and variance
					// This must be done here since we only
					// do median and variance for graphical report elements
					if (fieldNum > -1) { // for multianswer numeric fields only
						// The -1 sentinels choose the loader: field first, then matrix cell, then
						// the top-level numeric case. All three reuse the open connection.
						loadFieldMedianVariance(conn, bean, question, fieldNum,
								isStdLongQuery, isFiltered, reportId,
								includeIncomplete);
					} else if (col > -1) { // for matrix questions cells
						loadMatrixMedianVariance(conn, bean, question, col,
								row, isStdLongQuery, isFiltered, reportId,
								includeIncomplete);
					} else if (question.getQuestionType() == Question.QUESTION_NUMERIC) { // for top level only
						// A top-level question whose type is not QUESTION_NUMERIC gets no median
						// or variance here.
						loadNumericMedianVariance(conn, bean, question,
								isStdLongQuery, isFiltered, reportId,
								includeIncomplete);
					}
				} // end else
			} else {
				// No answers at all: the bean gets an empty range list and no frequency arrays.
				bean.setIntervalRangeNumberArray(new DoubleRangeList());
			}
		} catch (SQLException ex) {
			// A failed query leaves the bean partly filled, so setUnableToCalculate marks it. The
			// log message includes both SQL strings, with the report id literal visible in the
			// filtered ones.
			bean.setUnableToCalculate(true);
			Utilities.logException(null, ex,
					"ResponseNumericDB.getNumericDataFromDB(): cannot get numeric stats for question "
							+ question.getQuestionId()
							+ ". SQL query failed: " + "\n1. SQL query: "
							+ statsSql + "\n2. SQL query: " + rangeSql);
		} finally {
			// Resources are closed range statement first, then the stats statement, then the
			// connection. Each close failure is only logged, so the remaining closes still run.
			if (rs2 != null) {
				try {
					rs2.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getNumericDataFromDB(): Cannot close ResultSet2\n"
							+ ex.toString());
				}
			}
			if (ps2 != null) {
				try {
					ps2.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getNumericDataFromDB(): Cannot close PreparedStatement2\n"
							+ ex.toString());
				}
			}
			if (statsRs != null) {
				try {
					statsRs.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getNumericDataFromDB(): Cannot close ResultSet\n"
							+ ex.toString());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getNumericDataFromDB(): Cannot close PreparedStatement\n"
							+ ex.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getNumericRawData(): Cannot close Connection\n"
							+ ex.toString());
				}
			}
		}
	}

	/*
	 * This method chooses the interval values used to summarize the numeric
	 * data. If cached bucket counts are supplied (i.e. bucketCounts != null
	 * and not empty) they are used, else they are calculated.
	 */
	private DoubleRangeList chooseIntervals(ReportElement reel,
			TypedList bucketCounts, boolean isStdLongQuery, double min,
			double max) {
		// A cached list that is non-null but empty counts as no cache.
		if (bucketCounts != null && bucketCounts.size() > 0) {
			return intervalsFromCounts(bucketCounts, isStdLongQuery, min, max);
		} else {
			return intervalsFromRange(reel, isStdLongQuery, min, max);
		}
	}

	/*
	 * Assertion: bucketCounts != null && bucketCounts.size() > 0.
	 */
	private DoubleRangeList intervalsFromCounts(TypedList bucketCounts,
			boolean isStdLongQuery, double min, double max) {
		// Cached entries are boundaries: n entries give n - 1 inner ranges. A leading range is
		// added when min lies below the first boundary, and a trailing one when max lies above the
		// last. Example with long boundaries 10, 20, 30, min 5 and max 42: ranges 5-10, 10-20,
		// 20-30 and 30-42.
		DoubleRangeList intervalArray = new DoubleRangeList();
		// Only one of the two arrays is read, chosen by isStdLongQuery, and it must hold at least
		// size() entries.
		int[] ints = bucketCounts.getInts();
		double[] doubles = bucketCounts.getDoubles();
		int len = bucketCounts.size();
		// calculate the leftside range
		double firstEntry;
		if (isStdLongQuery)
			firstEntry = ints[0];
		else
			firstEntry = doubles[0];
		// The leading range is skipped when min is at or above the first boundary, since no value
		// lies below it.
		if (min < firstEntry) {
			intervalArray.addRange(min, firstEntry);
		}
		// calculate (len - 1) ranges
		for (int i = 0; i < len - 1; i++) {
			if (isStdLongQuery) {
				intervalArray.addRange(ints[i], ints[i + 1]);
			} else {
				intervalArray.addRange(doubles[i], doubles[i + 1]);
			}
		}
		// calculate the rightside range
		double lastEntry;
		if (isStdLongQuery)
			lastEntry = ints[len - 1];
		else
			lastEntry = doubles[len - 1];
		// Likewise, the trailing range is added only when some value lies above the last boundary.
		if (max > lastEntry) {
			intervalArray.addRange(lastEntry, max);
		}
		return intervalArray;
	}

	/*
	 * No cached bucket counts available, must calculate the ranges.
	 */
	private DoubleRangeList intervalsFromRange(ReportElement reel,
			boolean isStdLongQuery, double min, double max) {
		//
		double interval = (max - min) / bucketCount;
		// The raw width is (max - min) / 10. For long values the width is rounded to a whole
		// number; for decimal values both min and the width are rounded to the element's numeric
		// precision.
		int digitsRightOfDecimal = reel.getNumericPrecision();
		double unroundedMin = min;
		if (isStdLongQuery) { // rounded for values
			interval = roundToPrecision(interval, 0);
		} else {
			min = roundToPrecision(min, digitsRightOfDecimal);
			// If rounding pushed min above the true minimum, min is lowered by one unit of the
			// last kept digit so the first interval still starts at or below it. Example at
			// precision 1: min 1.25 rounds to 1.3, which is above 1.25, so min becomes 1.2.
			if (min > unroundedMin) {
				double roundingAdjust = 1d / 1d;
				if (digitsRightOfDecimal > 0) {
					roundingAdjust = 1d / Math.pow(10, digitsRightOfDecimal);
				}
				min = min - roundingAdjust; // now rounded value will be within
											// range
			}
			interval = roundToPrecision(interval, digitsRightOfDecimal);
		}
		// we may need to add to the interval value to ensure the range covers
		// all possible values after rounding. Now endpoint of last interval is
		// beginning of first + (bucketCount * interval)
		if ((min + bucketCount * interval) < (max)) {
			// Rounding can shrink the width so that ten intervals stop short of max; the width
			// then grows by one unit, 1 for long values or 10^-precision for decimals. Example for
			// long values 3 to 47: 44 / 10 = 4.4 rounds to 4, and 3 + 40 = 43 < 47, so the width
			// becomes 5. The intervals then run 3-8 through 48-53.
			double roundingAdjust = 1d / 1d;
			if (!(isStdLongQuery) && (digitsRightOfDecimal > 0)) {
				roundingAdjust = 1d / Math.pow(10, digitsRightOfDecimal);
			}
			interval = interval + roundingAdjust; // now rounded value will be
													// within range
		}
		//
		DoubleRangeList intervalArray = new DoubleRangeList();
		// Long values spanning less than ten get one interval per integer from min through max,
		// and the width is not used. Example: min 2 and max 6 give 2-3, 3-4, 4-5, 5-6 and 6-7,
		// five intervals.
		if (isStdLongQuery && (max - min) < bucketCount) {
			long i = (long) min;
			while (i <= max) {
				intervalArray.addRange(i, i + 1);
				i++;
			}
		} else {
			int digits;
			if (isStdLongQuery) {
				digits = 0;
			} else {
				digits = digitsRightOfDecimal;
			}
			// Each interval's ends are rounded to the same digits after the width is added, so
			// consecutive intervals share a boundary value.
			double tempMin = min;
			double tempMax = min + interval;
			for (int i = 0; i < bucketCount; i++) {
				intervalArray.addRange(roundToPrecision(tempMin, digits),
						roundToPrecision(tempMax, digits));
				tempMin += interval;
				tempMax += interval;
			}
		}
		return intervalArray;
	}

	/**
	 * Builds a value query for the median and a variance query for one field, both binding
	 * question id then field index, and stores both results on the bean. The long branch chooses
	 * among VAR, CAST and plain arithmetic by ConfigFlags; the decimal branch always uses plain
	 * arithmetic.
	 */
	private void loadFieldMedianVariance(Connection conn,
			ReportNumericBean bean, Question question, int fieldNum,
			boolean isStdLongQuery, boolean isFiltered, long reportId,
			boolean includeIncomplete) throws PersistenceException {
		double median = 0;
		double variance = 0;
		StringBuffer varianceSql = new StringBuffer();
		StringBuffer medianSql = new StringBuffer();
		ConfigFlags cf = SystemGlobals.getErrorReporter();
		// The flags are read on each call from SystemGlobals.getErrorReporter(), and VAR takes
		// precedence when both VAR and CAST are set.
		boolean supportsVarFn = cf.useVarFunction();
		boolean supportsCastVariance = cf.useCastVariance();
		if (isStdLongQuery) {
			if (isFiltered) {
				medianSql
						.append("SELECT REN.LongValue ");
				medianSql
						.append("FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R, OPS_ReportRespondent F ");
				medianSql.append("WHERE\tRE.QuestionId = ?");
				medianSql.append(" AND RE.FieldIndex = ?");
				medianSql
						.append(" AND RE.ResponseEssayId = REN.ResponseEssayId");
				medianSql.append(" AND RE.RespondentId = R.RespondentId ");
				medianSql.append(" AND F.ReportId = " + reportId);
				medianSql.append(" AND RE.RespondentId = F.RespondentId ");
				if (supportsVarFn) {
					varianceSql.append("SELECT VAR(REN.LongValue) AS Variance ");
				} else if (supportsCastVariance) {
					varianceSql
							.append("SELECT CAST (( SUM(REN.LongValue*REN.LongValue) - ");
					varianceSql
							.append("\t( CAST ((SUM(REN.LongValue))*(SUM(REN.LongValue)) AS DOUBLE)/COUNT(*))) AS DOUBLE) ");
					varianceSql.append("\t/ (COUNT(*) - 1) AS Variance ");
				} else {
					varianceSql
							.append("SELECT (SUM(REN.LongValue*REN.LongValue) - "
									+ "(((SUM(REN.LongValue))*(SUM(REN.LongValue)))/COUNT(*))) ");
					varianceSql.append("\t\t/ (COUNT(*) - 1) AS Variance ");
				}
				varianceSql
						.append(" FROM OPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R, OPS_ReportRespondent F ");
				varianceSql.append(" WHERE RE.QuestionId = ? ");
				varianceSql.append(" AND RE.FieldIndex = ? ");
				varianceSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				varianceSql.append(" AND RE.RespondentId = R.RespondentId ");
				varianceSql.append(" AND F.ReportId = " + reportId);
				varianceSql.append(" AND RE.RespondentId = F.RespondentId ");
			} else {
				medianSql.append(essayLongValuesSql);
				if (supportsVarFn) {
					varianceSql.append(essayLongVarFnSql);
				} else if (supportsCastVariance) {
					varianceSql.append(essayLongCastVarianceSql);
				} else {
					varianceSql.append(essayLongVarianceSql);
				}
			}
		} else {
			if (isFiltered) {
				medianSql.append("SELECT REN.DecValue ");
				medianSql.append("FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R, OPS_ReportRespondent F ");
				medianSql.append("WHERE\tRE.QuestionId = ?");
				medianSql.append(" AND RE.FieldIndex = ?");
				medianSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				medianSql.append(" AND RE.RespondentId = R.RespondentId ");
				medianSql.append(" AND F.ReportId = " + reportId);
				medianSql.append(" AND RE.RespondentId = F.RespondentId ");
				varianceSql.append("SELECT (SUM(REN.DecValue*REN.DecValue) - "
						+ "(((SUM(REN.DecValue))*(SUM(REN.DecValue)))/COUNT(*))) ");
				varianceSql.append("\t\t\t\t/ (COUNT(*) - 1) AS Variance ");
				varianceSql
						.append("FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R, OPS_ReportRespondent F ");
				varianceSql.append("WHERE\tRE.QuestionId = ?");
				varianceSql.append(" AND RE.FieldIndex = ?");
				varianceSql.append(" AND RE.ResponseEssayId = REN.ResponseEssayId ");
				varianceSql.append(" AND RE.RespondentId = R.RespondentId ");
				varianceSql.append(" AND F.ReportId = " + reportId);
				varianceSql.append(" AND RE.RespondentId = F.RespondentId ");
			} else {
				medianSql.append(essayDecValuesSql);
				varianceSql.append(essayDecVarianceSql);
			}
		}
		// The completed-date filter must be appended before the ORDER BY, which has to end the
		// median statement.
		if (!includeIncomplete) {
			// append conditions to getMedianFromDb SQL query string
			medianSql.append(" AND R.CompletedDate > 0 ");
			// append conditions to getVarianceFromDb SQL query string
			varianceSql.append(" AND R.CompletedDate > 0 ");
		}
		// queryMedian picks rows by position, so the value list must be sorted ascending on the
		// same column it selects.
		if (isStdLongQuery) {
			medianSql.append(" ORDER BY REN.LongValue ");
		} else {
			medianSql.append(" ORDER BY REN.DecValue ");
		}
		// Median first, then variance, each with its own statement on the caller's connection,
		// which this method leaves open.
		median = queryMedian(conn, medianSql.toString(), question, fieldNum,
				-1, -1);
		bean.setMedian(new Double(median));
		// get the variance
		variance = queryVariance(conn, varianceSql.toString(), question,
				fieldNum, -1, -1);
		bean.setVariance(new Double(variance));
	}

	/**
	 * Same steps as the field loader for one matrix cell; both queries bind question id, column
	 * and row in that order.
	 */
	private void loadMatrixMedianVariance(Connection conn,
			ReportNumericBean bean, Question question, int col, int row,
			boolean isStdLongQuery, boolean isFiltered, long reportId,
			boolean includeIncomplete) throws PersistenceException {
		double median = 0;
		double variance = 0;
		StringBuffer varianceSql = new StringBuffer();
		StringBuffer medianSql = new StringBuffer();
		ConfigFlags cf = SystemGlobals.getErrorReporter();
		boolean supportsVarFn = cf.useVarFunction();
		boolean supportsCastVariance = cf.useCastVariance();
		if (isStdLongQuery) {
			if (isFiltered) {
				medianSql.append("SELECT RMN.LongValue ");
				medianSql.append("FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R, OPS_ReportRespondent F ");
				medianSql.append("WHERE\tRM.QuestionId = ? ");
				medianSql.append(" AND RM.ColumnPosition = ? ");
				medianSql.append(" AND RM.RowPosition = ? ");
				medianSql.append(" AND RM.ResponseMatrixId = RMN.ResponseMatrixId ");
				medianSql.append("AND RM.RespondentId = R.RespondentId ");
				medianSql.append(" AND F.ReportId = " + reportId);
				medianSql.append(" AND RM.RespondentId = F.RespondentId ");
				if (supportsVarFn) {
					varianceSql.append("SELECT VAR(RMN.LongValue) AS Variance ");
				} else if (supportsCastVariance) {
					varianceSql
							.append("SELECT CAST ((SUM(RMN.LongValue*RMN.LongValue) -"
									+ "(CAST (((SUM(RMN.LongValue))*(SUM(RMN.LongValue))) AS double ");
					varianceSql.append(") /COUNT(*))) AS double )/ (COUNT(*) - 1) ");
				} else {
					varianceSql
							.append("SELECT (SUM(RMN.LongValue*RMN.LongValue) "
									+ "- (((SUM(RMN.LongValue))*(SUM(RMN.LongValue)))/COUNT(*))) ");
					varianceSql.append("\t\t\t\t/ (COUNT(*) - 1) AS Variance ");
				}
				varianceSql
						.append(" FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R, OPS_ReportRespondent F ");
				varianceSql.append(" WHERE\tRM.QuestionId = ?");
				varianceSql.append(" AND RM.ColumnPosition = ?");
				varianceSql.append(" AND RM.RowPosition = ?");
				varianceSql.append(" AND RM.ResponseMatrixId = RMN.ResponseMatrixId");
				varianceSql
						.append(" AND RM.RespondentId = R.RespondentId ");
				varianceSql.append(" AND F.ReportId = " + reportId);
				varianceSql.append(" AND RM.RespondentId = F.RespondentId ");
			} else {
				medianSql.append(matrixLongValuesSql);
				if (supportsVarFn) {
					varianceSql.append(matrixLongVarFnSql);
				} else if (supportsCastVariance) {
					varianceSql.append(matrixLongCastVarianceSql);
				} else {
					varianceSql.append(matrixLongVarianceSql);
				}
			}
		} else {
			if (isFiltered) {
				medianSql.append("SELECT RMN.DecValue ");
				medianSql.append("FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R, OPS_ReportRespondent F ");
				medianSql.append("WHERE\tRM.QuestionId = ? ");
				medianSql.append(" AND RM.ColumnPosition = ? ");
				medianSql.append(" AND RM.RowPosition = ? ");
				medianSql.append(" AND RM.ResponseMatrixId = RMN.ResponseMatrixId ");
				medianSql.append(" AND RM.RespondentId = R.RespondentId ");
				medianSql.append(" AND F.ReportId = " + reportId);
				medianSql.append(" AND RM.RespondentId = F.RespondentId ");
				varianceSql.append("SELECT (SUM(RMN.DecValue*RMN.DecValue) - "
						+ "(((SUM(RMN.DecValue))*(SUM(RMN.DecValue)))/COUNT(*))) ");
				varianceSql.append("\t\t\t\t/ (COUNT(*) - 1) AS Variance ");
				varianceSql
						.append("FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R, OPS_ReportRespondent F ");
				varianceSql.append("WHERE\tRM.QuestionId = ?");
				varianceSql.append(" AND RM.ColumnPosition = ?");
				varianceSql.append(" AND RM.RowPosition = ?");
				varianceSql.append(" AND RM.ResponseMatrixId = RMN.ResponseMatrixId");
				varianceSql.append(" AND RM.RespondentId = R.RespondentId");
				varianceSql.append(" AND F.ReportId = " + reportId);
				varianceSql.append(" AND RM.RespondentId = F.RespondentId ");
			} else {
				medianSql.append(matrixDecValuesSql);
				varianceSql.append(matrixDecVarianceSql);
			}
		}
		if (!includeIncomplete) {
			// append conditions to getMedianFromDb SQL query string
			medianSql.append(" AND R.CompletedDate > 0 ");
			// append conditions to getVarianceFromDb SQL query string
			varianceSql.append(" AND R.CompletedDate > 0 ");
		}
		if (isStdLongQuery) {
			medianSql.append(" ORDER BY RMN.LongValue ");
		} else {
			medianSql.append(" ORDER BY RMN.DecValue ");
		}
		median = queryMedian(conn, medianSql.toString(), question, -1, col, row);
		bean.setMedian(new Double(median));
		// get the variance
		variance = queryVariance(conn, varianceSql.toString(), question, -1,
				col, row);
		bean.setVariance(new Double(variance));
	}

	/**
	 * Top-level version, binding only the question id. Only this loader also considers the
	 * VARIANCE function, and only for unfiltered long queries, after VAR and CAST.
	 */
	private void loadNumericMedianVariance(Connection conn,
			ReportNumericBean bean, Question question, boolean isStdLongQuery,
			boolean isFiltered, long reportId, boolean includeIncomplete)
			throws PersistenceException {
		double median = 0;
		double variance = 0;
		StringBuffer varianceSql = new StringBuffer();
		StringBuffer medianSql = new StringBuffer();
		ConfigFlags cf = SystemGlobals.getErrorReporter();
		boolean supportsVarFn = cf.useVarFunction();
		boolean supportsCastVariance = cf.useCastVariance();
		boolean supportsVarianceFunction = cf.useVarianceFunction()
				&& cf.checkVersion(5, 6);
		if (isStdLongQuery) {
			if (isFiltered) {
				medianSql.append("SELECT RN.LongValue ");
				medianSql.append("FROM \tOPS_ResponseNumeric RN, OPS_Respondent R, OPS_ReportRespondent F ");
				medianSql.append("WHERE\tRN.QuestionId = ? ");
				medianSql.append(" AND RN.RespondentId = R.RespondentId ");
				medianSql.append(" AND F.ReportId = " + reportId);
				medianSql.append(" AND RN.RespondentId = F.RespondentId ");
				if (supportsVarFn) {
					varianceSql.append("SELECT VAR(RN.LongValue) AS Variance ");
				} else if (supportsCastVariance) {
					varianceSql
							.append("SELECT CAST (SUM(RN.LongValue*RN.LongValue) - ");
					varianceSql
							.append("\t\t( CAST ((SUM(RN.LongValue))*(SUM(RN.LongValue)) AS double) /COUNT(*)) AS double) ");
					varianceSql.append("    / (COUNT(*) - 1) AS Variance ");
				} else {
					varianceSql
							.append("SELECT (SUM(RN.LongValue*RN.LongValue) - (((SUM(RN.LongValue))*(SUM(RN.LongValue)))/COUNT(*))) ");
					varianceSql.append("\t\t\t\t/ (COUNT(*) - 1) AS Variance ");
				}
				varianceSql
						.append(" FROM \tOPS_ResponseNumeric RN, OPS_Respondent R, OPS_ReportRespondent F ");
				varianceSql.append(" WHERE\tRN.QuestionId = ? ");
				varianceSql.append(" AND RN.RespondentId = R.RespondentId ");
				varianceSql.append(" AND F.ReportId = " + reportId);
				varianceSql.append(" AND RN.RespondentId = F.RespondentId ");
			} else {
				medianSql.append(numericLongValuesSql);
				if (supportsVarFn) {
					varianceSql.append(numericLongVarFnSql);
				} else if (supportsCastVariance) {
					varianceSql.append(numericLongCastVarianceSql);
				} else if (supportsVarianceFunction) {
					// varianceFunctionSql is declared as Object, so StringBuffer.append(Object)
					// adds its string form.
					varianceSql.append(varianceFunctionSql);
				} else {
					varianceSql.append(numericLongVarianceSql);
				}
			}
		} else {
			if (isFiltered) {
				medianSql.append("SELECT RN.DecValue\t ");
				medianSql.append("FROM \tOPS_ResponseNumeric RN, OPS_Respondent R, OPS_ReportRespondent F ");
				medianSql.append("WHERE\tRN.QuestionId = ? ");
				medianSql.append(" AND RN.RespondentId = R.RespondentId ");
				medianSql.append(" AND F.ReportId = " + reportId);
				medianSql.append(" AND RN.RespondentId = F.RespondentId ");
				varianceSql.append("SELECT (SUM(RN.DecValue*RN.DecValue) - "
						+ "(((SUM(RN.DecValue))*(SUM(RN.DecValue)))/COUNT(*))) ");
				varianceSql.append("\t\t\t/ (COUNT(*) - 1) AS Variance ");
				varianceSql
						.append("FROM OPS_ResponseNumeric RN, OPS_Respondent R, OPS_ReportRespondent F ");
				varianceSql.append("WHERE RN.QuestionId = ? ");
				varianceSql.append(" AND RN.RespondentId = R.RespondentId ");
				varianceSql.append(" AND F.ReportId = " + reportId);
				varianceSql.append(" AND RN.RespondentId = F.RespondentId ");
			} else {
				medianSql.append(numericDecValuesSql);
				varianceSql.append(numericDecVarianceSql);
			}
		}
		if (!includeIncomplete) {
			// append conditions to getMedianFromDb SQL query string
			medianSql.append(" AND R.CompletedDate > 0 ");
			// append conditions to getVarianceFromDb SQL query string
			varianceSql.append(" AND R.CompletedDate > 0 ");
		}
		if (isStdLongQuery) {
			medianSql.append(" ORDER BY RN.LongValue ");
		} else {
			medianSql.append(" ORDER BY RN.DecValue ");
		}
		median = queryMedian(conn, medianSql.toString(), question, -1, -1, -1);
		bean.setMedian(new Double(median));
		// get the variance
		variance = queryVariance(conn, varianceSql.toString(), question, -1,
				-1, -1);
		bean.setVariance(new Double(variance));
	}

	/**
	 * Returns the median of an ordered single-column query using a scrollable cursor. last() gives
	 * the row count, absolute(rows / 2) moves to the lower middle, and next() reaches the upper
	 * middle. With 4 rows it averages rows 2 and 3; with 5 rows it returns row 3; with no rows it
	 * returns 0.
	 */
	private double queryMedian(Connection conn, String sql, Question question,
			int fieldNum, int col, int row) throws PersistenceException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// A scroll-insensitive result set is required because last() and absolute() are not
			// allowed on a forward-only one.
			ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			// Parameters bind in order: question id, then either the field index or column and
			// row, matching the WHERE clauses the loaders build.
			int colNum = 1;
			ps.setLong(colNum++, question.getQuestionId());
			if (fieldNum > -1) { // for multianswer numeric fields
				ps.setInt(colNum++, fieldNum);
			} else if (col > -1) { // for matrices columns and rows
				ps.setInt(colNum++, col);
				ps.setInt(colNum++, row);
			}
			rs = ps.executeQuery();
			int middle;
			int rows = 0;
			if (rs.last()) {
				rows = rs.getRow();
				// A single row returns at once, because middle would be 0 and absolute(0) moves
				// before the first row.
				if (rows == 1) {
					return rs.getDouble(1);
				}
				// Integer division: 4 rows and 5 rows both give middle 2.
				middle = rows / 2;
			} else {
				return 0;
			}
			rs.absolute(middle);
			if (rows % 2 == 0) {
				double mid1 = rs.getDouble(1);
				rs.next();
				return ((mid1 + rs.getDouble(1)) / 2);
			} else {
				rs.next();
				return rs.getDouble(1);
			}
		} catch (SQLException ex) {
			// SQL errors become a PersistenceException that carries the statement;
			// runNumericQueries does not catch it.
			throw new PersistenceException(
					"ResponseNumericDB.getMedianFromDb():" + ex.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getMedianFromDb():Cannot close ResultSet\n"
							+ ex.toString());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getMedianFromDb(): Cannot close PreparedStatement\n"
							+ ex.toString());
				}
			}
		}
	}

	/**
	 * Reads the single aggregate row; column 1 holds the sample variance from whichever SQL form
	 * was chosen. Binding follows the same order as queryMedian.
	 */
	private double queryVariance(Connection conn, String sql,
			Question question, int fieldNum, int col, int row)
			throws PersistenceException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			int varNum = 1;
			ps.setLong(varNum++, question.getQuestionId());
			if (fieldNum > -1) { // for multianswer numeric fields
				ps.setInt(varNum++, fieldNum);
			} else if (col > -1) { // for matrices columns and rows
				ps.setInt(varNum++, col);
				ps.setInt(varNum++, row);
			}
			rs = ps.executeQuery();
			// A SQL NULL variance is read as 0 by getDouble.
			if (rs.next()) {
				return rs.getDouble(1);
			} else {
				// An empty result raises a PersistenceException with code 2 instead of returning
				// 0.
				throw new PersistenceException(2,
						"ResponseNumericDB.getVarianceFromDb(): No number retrieved for VARIANCE");
			}
		} catch (SQLException ex) {
			throw new PersistenceException(
					"ResponseNumericDB.getVarianceFromDb()" + ex.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getVarianceFromDb():Cannot close ResultSet\n"
							+ ex.toString());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					log.warn("ResponseNumericDB.getVarianceFromDb(): Cannot close PreparedStatement\n"
							+ ex.toString());
				}
			}
		}
	}

	/**
	 * Rounds the given value to a certain number of digits right of the
	 * decimal.
	 * 
	 * @param numToSave
	 *            number to be rounded
	 * @param saveNum
	 *            integer that specifies number of digits right of the decimal
	 */
	public static double roundToPrecision(double numToSave, int saveNum) {
		// compute factor
		double factor = Math.pow(10, saveNum);
		// Math.pow underflows to 0 for very negative digit counts, so the factor falls back to 1.
		// Rounding works on the scaled value: 3.14159 at 2 digits becomes 314.159, rounds to 314
		// and divides back to 3.14. Halves round toward positive infinity, and a negative count
		// rounds to tens or more, so 47 at -1 gives 50.
		if (factor <= 0)
			factor = 1;
		// return rounded double
		return Math.round(numToSave * factor) / factor;
	}
}
