/*
 * Computes descriptive statistics for numeric survey answers and writes them into a
 * ReportNumericBean: total sum, count, minimum, maximum, average, a frequency distribution over
 * intervals, median and variance. There are three public entry points: a whole numeric question,
 * one tag field of a question, and one matrix cell. Each picks query texts by the answer's value
 * type and by whether interval calculation is asked for, looks up a report rule, and hands
 * everything to runStatistics. runStatistics opens one pooled connection, runs the aggregate query
 * and derives interval boundaries through intervalsFor. It then counts each interval and lets one
 * of the three apply methods fetch median and variance over that same connection. Query texts come
 * partly from the SQL constants below and partly from numbered string-table fragments joined with
 * the survey id.
 */
package app.survey.store;

import errors.SurveyException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportDefinition;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportRules;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.util.DoublePairList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Concrete implementation that operates with the numeric stats of question.
 */
public class NumericStatsCalculator implements DataStore.NumericStats {
	
	// Statics.
	
	protected static Logger LOG = Logger.getLogger(Strings.StringTable.getString(366662));

	
	/**
	 * Aggregates the whole-number answers of one question into a single row: column 1 sum, column
	 * 2 count, column 3 min and column 4 max, the column order runStatistics reads. Its only
	 * parameter is the question id. The inner join to OPS_Respondent keeps only answers whose
	 * RespondentId has a respondent row. The text ends in a space after the last condition, so a
	 * further condition can be appended directly.
	 */
	private static final String SUM_LONG_NUMERIC =
		"SELECT SUM(RN.LongValue), " +
		"\t\tCOUNT(RN.LongValue), " +
		"\t\tMIN(RN.LongValue), " +
		"\t\tMAX(RN.LongValue) " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";
	
	/**
	 * Same four aggregates and single question-id parameter as SUM_LONG_NUMERIC, taken from the
	 * DecValue column instead of LongValue.
	 */
	private static final String SUM_DEC_NUMERIC =
		"SELECT SUM(RN.DecValue), " +
		"\t\tCOUNT(RN.DecValue), " +
		"\t\tMIN(RN.DecValue), " +
		"\t\tMAX(RN.DecValue) " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";
	
	/**
	 * Aggregates the decimal values of one numbered field of an essay-style answer. Parameter 1 is
	 * the question id and parameter 2 the field index, the order runStatistics binds when it gets
	 * a tag field index above -1. OPS_ResponseEssay supplies the field index and the respondent,
	 * and OPS_ResponseEssayNum the number itself, joined on ResponseEssayId.
	 */
	private static final String SUM_DEC_ESSAY =
		"SELECT SUM(REN.DecValue), " +
		"\t\tCOUNT(REN.DecValue), " +
		"\t\tMIN(REN.DecValue), " +
		"\t\tMAX(REN.DecValue) " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tREN.QuestionId = ? AND " +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";
	
	/**
	 * Whole-number counterpart of SUM_DEC_ESSAY with the same two parameters. computeTagFieldStats
	 * uses it when the tag field type is not 5 and no interval calculation is needed.
	 */
	private static final String SUM_LONG_ESSAY =
		"SELECT SUM(REN.LongValue), " +
		"\t\tCOUNT(REN.LongValue), " +
		"\t\tMIN(REN.LongValue), " +
		"\t\tMAX(REN.LongValue) " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tREN.QuestionId = ? AND " +
		" \tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";
	
	/**
	 * Aggregates the whole-number answers of one matrix cell. After the question id it takes the
	 * column position and then the row position, in that order. The question id is matched on the
	 * number table RMN, while the cell position is matched on RM.
	 */
	private static final String SUM_LONG_MATRIX =
		"SELECT SUM(RMN.LongValue), " +
		"\t\tCOUNT(RMN.LongValue), " +
		"\t\tMIN(RMN.LongValue), " +
		"\t\tMAX(RMN.LongValue) " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRMN.QuestionId = ? AND" +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";
	
	/**
	 * Decimal counterpart of SUM_LONG_MATRIX, with the same three parameters in the same order.
	 */
	private static final String SUM_DEC_MATRIX =
		"SELECT SUM(RMN.DecValue), " +
		"\t\tCOUNT(RMN.DecValue), " +
		"\t\tMIN(RMN.DecValue), " +
		"\t\tMAX(RMN.DecValue) " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRMN.QuestionId = ? AND" +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND" +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	/**
	 * Counts and sums the decimal answers of a question that fall in one half-open interval:
	 * parameters are question id, lower bound and upper bound. Because the upper bound is
	 * exclusive, a value on a boundary is counted only in the interval that starts there. For
	 * example, with [0,5) and [5,10) the value 5 goes to the second.
	 */
	private static final String COUNT_SUM_DEC_NUMERIC_RANGE =
		"SELECT COUNT(RN.DecValue), SUM(RN.DecValue) " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND" +
		"\tRN.DecValue >= ? AND " +
		"\tRN.DecValue < ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Whole-number counterpart of COUNT_SUM_DEC_NUMERIC_RANGE, with the same half-open bounds and
	 * parameter order.
	 */
	private static final String COUNT_SUM_LONG_NUMERIC_RANGE =
		"SELECT COUNT(RN.LongValue), SUM(RN.LongValue) " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.LongValue >= ? AND " +
		"\tRN.LongValue < ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Per-interval count and sum for one tag field. Parameters are question id, lower bound, upper
	 * bound and then the field index as parameter 4, which is the order runStatistics binds in its
	 * interval loop. Unlike SUM_DEC_ESSAY, it matches the question id on RE rather than on REN.
	 */
	private static final String COUNT_SUM_DEC_ESSAY_RANGE =
		"SELECT COUNT(REN.DecValue), SUM(REN.DecValue) " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND " +
		"\tREN.DecValue >= ? AND " +
		"\tREN.DecValue < ? AND " +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";

	/**
	 * Whole-number counterpart of COUNT_SUM_DEC_ESSAY_RANGE: same four parameters, same half-open
	 * range test on LongValue.
	 */
	private static final String COUNT_SUM_LONG_ESSAY_RANGE =
		"SELECT COUNT(REN.LongValue), SUM(REN.LongValue) " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND " +
		"\tREN.LongValue >= ? AND " +
		"\tREN.LongValue < ? AND" +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";

	/**
	 * Per-interval count and sum for one matrix cell. After the question id and the two bounds,
	 * the SQL takes the column position as parameter 4 and the row position as parameter 5.
	 */
	private static final String COUNT_SUM_DEC_MATRIX_RANGE =
		"SELECT COUNT(RMN.DecValue), SUM(RMN.DecValue) " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRMN.DecValue >= ? AND " +
		"\tRMN.DecValue < ? AND " +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	/**
	 * Whole-number counterpart of COUNT_SUM_DEC_MATRIX_RANGE, with the same five parameters in the
	 * same order.
	 */
	private static final String COUNT_SUM_LONG_MATRIX_RANGE =
		"SELECT COUNT(RMN.LongValue), SUM(RMN.LongValue) " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRMN.LongValue >= ? AND " +
		"\tRMN.LongValue < ? AND" +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	/**
	 * Lists each whole-number answer of a question as its own row, with no ORDER BY. queryMedian
	 * picks rows by position, so a list used for a median needs an ordering appended first.
	 */
	private static final String VALUE_LONG_NUMERIC =
		"SELECT RN.LongValue " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Lists the whole-number answers of one matrix cell; the parameters are question id, column
	 * position and row position.
	 */
	private static final String VALUE_LONG_MATRIX =
		"SELECT RMN.LongValue " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND" +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	/**
	 * Lists the whole-number answers of one tag field; the parameters are question id and field
	 * index.
	 */
	private static final String VALUE_LONG_ESSAY =
		"SELECT REN.LongValue " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND" +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";


	/**
	 * Decimal counterpart of VALUE_LONG_NUMERIC: one row per answer, with the question id as the
	 * only parameter.
	 */
	private static final String VALUE_DEC_NUMERIC =
		"SELECT RN.DecValue\t " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Decimal counterpart of VALUE_LONG_MATRIX, taking question id, column position and row
	 * position.
	 */
	private static final String VALUE_DEC_MATRIX =
		"SELECT RMN.DecValue " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";


	/**
	 * Decimal counterpart of VALUE_LONG_ESSAY, taking question id and field index.
	 */
	private static final String VALUE_DEC_ESSAY =
		"SELECT REN.DecValue " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND " +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";


	/**
	 * Sample variance from the one-pass formula (sum of squares minus squared sum over n) divided
	 * by (n - 1). For answers 2, 4 and 6: sum of squares 56, sum 12, 144/3 = 48, (56 - 48)/2 = 4.
	 * With a single answer the divisor is zero. runStatistics reaches the variance step only when
	 * min is below max, which takes at least two answers.
	 */
	private static final String VARIANCE_SUM_LONG_NUMERIC =
		"SELECT " +
		"(SUM(RN.LongValue*RN.LongValue) - " +
		"(((SUM(RN.LongValue))*(SUM(RN.LongValue)))/COUNT(*))) " +
		"\t\t\t\t/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Variance through the database's VAR aggregate instead of the explicit formula, over the same
	 * rows and with the same single parameter.
	 */
	private static final String VAR_LONG_NUMERIC =
		"SELECT VAR(RN.LongValue) AS Variance " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Same formula, with the squared sum and the numerator cast to double. This makes the division
	 * by COUNT(*) and by COUNT(*) - 1 operate on double values rather than on the column's own
	 * type. applyQuestionStats uses it for whole-number output without interval calculation when
	 * useCastVariance is set and useVarFunction is not.
	 */
	private static final String CAST_VARIANCE_LONG_NUMERIC =
		"SELECT " +
		"CAST (SUM(RN.LongValue*RN.LongValue) - " + 
		"\t\t( CAST ((SUM(RN.LongValue))*(SUM(RN.LongValue)) AS double) /COUNT(*)) AS double)     " + 
		"/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Sample variance of one matrix cell by the explicit formula, with parameters question id,
	 * column position and row position. applyMatrixCellStats uses it for whole-number cells
	 * without interval calculation when neither variance flag is set.
	 */
	private static final String VARIANCE_LONG_MATRIX =
		"SELECT (SUM(RMN.LongValue*RMN.LongValue) - " +
		"(((SUM(RMN.LongValue))*(SUM(RMN.LongValue)))/COUNT(*))) " +
		"\t\t\t\t/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	/**
	 * VAR-aggregate form for one matrix cell. applyMatrixCellStats prefers it whenever
	 * useVarFunction is set, whatever useCastVariance says.
	 */
	private static final String VAR_LONG_MATRIX =
		"SELECT VAR(RMN.LongValue) AS Variance " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	/**
	 * Cast form for one matrix cell, chosen when only useCastVariance is set. Unlike its siblings
	 * it gives the result column no alias; queryVariance reads column 1 by position, so the result
	 * is still found.
	 */
	private static final String CAST_VARIANCE_LONG_MATRIX =
		"SELECT " +
		"CAST ((SUM(RMN.LongValue*RMN.LongValue) -" +
		"(CAST (((SUM(RMN.LongValue))*(SUM(RMN.LongValue))) AS double " +
		"\t) /COUNT(*))) AS double )/ (COUNT(*) - 1) " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";

	
	
	/**
	 * Explicit-formula variance of one tag field, with parameters question id and field index.
	 * applyTagFieldStats falls back to it for whole-number output without interval calculation
	 * when neither flag is set.
	 */
	private static final String VARIANCE_LONG_ESSAY =
		"SELECT (SUM(REN.LongValue*REN.LongValue) - " +
		"(((SUM(REN.LongValue))*(SUM(REN.LongValue)))/COUNT(*))) " +
		"\t\t\t\t/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND " +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";

	/**
	 * VAR-aggregate variance of one tag field, over the same rows and parameters as
	 * VARIANCE_LONG_ESSAY.
	 */
	private static final String VAR_LONG_ESSAY =
		"SELECT VAR(REN.LongValue) AS Variance " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND " +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";

	/**
	 * Cast variant for one tag field, the same double casts as CAST_VARIANCE_LONG_NUMERIC.
	 * applyTagFieldStats uses it for whole-number output without interval calculation when only
	 * useCastVariance is set.
	 */
	private static final String CAST_VARIANCE_LONG_ESSAY_UPPER =
	"SELECT CAST (( SUM(REN.LongValue*REN.LongValue) - " +
	"\t( CAST ((SUM(REN.LongValue))*(SUM(REN.LongValue)) AS DOUBLE)/COUNT(*))) AS DOUBLE) " +
	"\t/ (COUNT(*) - 1) AS Variance " +
	"FROM " +
	"\tOPS_ResponseEssay RE, " +
	"OPS_ResponseEssayNum REN, " +
	"OPS_Respondent R " +
	"WHERE" +
	"\tRE.QuestionId = ? AND " +
	"\tRE.FieldIndex = ? AND " +
	"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
	"\tRE.RespondentId = R.RespondentId ";

	
	/**
	 * Explicit-formula sample variance over the decimal answers of a question; the question id is
	 * the only parameter.
	 */
	private static final String VARIANCE_DEC_NUMERIC =
		"SELECT (SUM(RN.DecValue*RN.DecValue) - " +
		"(((SUM(RN.DecValue))*(SUM(RN.DecValue)))/COUNT(*))) " +
		"\t\t\t\t/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseNumeric RN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRN.QuestionId = ? AND " +
		"\tRN.RespondentId = R.RespondentId ";

	/**
	 * Decimal variance of one matrix cell. applyMatrixCellStats uses it for every decimal cell
	 * without interval calculation, whatever the two variance flags say.
	 */
	private static final String VARIANCE_DEC_MATRIX =
		"SELECT (SUM(RMN.DecValue*RMN.DecValue) - " +
		"(((SUM(RMN.DecValue))*(SUM(RMN.DecValue)))/COUNT(*))) " +
		"\t\t\t\t/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseMatrix RM, " +
		"OPS_ResponseMatrixNum RMN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRM.QuestionId = ? AND " +
		"\tRM.ColumnPosition = ? AND " +
		"\tRM.RowPosition = ? AND " +
		"\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
		"\tRM.RespondentId = R.RespondentId ";



	/**
	 * Decimal variance of one tag field. applyTagFieldStats uses it for decimal output without
	 * interval calculation, independent of the variance flags.
	 */
	private static final String VARIANCE_DEC_ESSAY =
		"SELECT (SUM(REN.DecValue*REN.DecValue) - " +
		"(((SUM(REN.DecValue))*(SUM(REN.DecValue)))/COUNT(*))) " +
		"\t\t\t\t/ (COUNT(*) - 1) AS Variance " +
		"FROM " +
		"\tOPS_ResponseEssay RE, " +
		"OPS_ResponseEssayNum REN, " +
		"OPS_Respondent R " +
		"WHERE" +
		"\tRE.QuestionId = ? AND " +
		"\tRE.FieldIndex = ? AND " +
		"\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
		"\tRE.RespondentId = R.RespondentId ";

	/**
	 * Number of equal-width intervals intervalsFromRange builds when the report target gives no
	 * boundaries. Whole-number data spanning fewer than this many units instead gets one interval
	 * per value.
	 */
	private static final int INTERVAL_COUNT = 10;
	

	/**
	 * @see DataStore.NumericStats#computeQuestionStats
	 */
	@Override
	public void computeQuestionStats(ReportDefinition rdefinition, ReportElement relement, ReportNumericBean ndata, Question question, boolean filter, boolean isIntervalNeeded) throws SurveyException {
		
		// needed variables
		long surveyId = rdefinition.getSurveyId();
		// The cast below requires the question to be a QuestionNumeric. Two texts are built side
		// by side. mainQuery must yield sum, count, min and max in columns 1 to 4. intervalQuery
		// must yield count and sum for one range, with question id, lower bound and upper bound as
		// its first three parameters, because runStatistics reads and binds them that way.
		StringBuffer mainQuery = new StringBuffer();
		StringBuffer intervalQuery = new StringBuffer();
		
		
		// 1. prerequisitive is to construct a SQL query based on the question input type
		// =======================================================================
		if (((QuestionNumeric)question).getNumericType() == 2) {
			
			// at this point we must check if we need interval calculation or not
			if(isIntervalNeeded) {
				
				// With interval calculation, both queries are assembled from string-table
				// fragments. The survey id is concatenated into the text as a number rather than
				// bound as a parameter. Numeric type 2 selects this set of fragments and any other
				// type the set further below.
				mainQuery.append(Strings.StringTable.getString(374113));
				mainQuery.append(Strings.StringTable.getString(374197));
				mainQuery.append(Strings.StringTable.getString(368503));
				// Every builder in this class places fragment 367281 directly before the survey
				// id, so that fragment and the number following it travel together.
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(374269));
				mainQuery.append(Strings.StringTable.getString(367242));
				intervalQuery.append(Strings.StringTable.getString(374307));
				intervalQuery.append(Strings.StringTable.getString(367145));
				intervalQuery.append(Strings.StringTable.getString(367217));
				intervalQuery.append(Strings.StringTable.getString(374352));
				intervalQuery.append(Strings.StringTable.getString(374375));
				intervalQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				intervalQuery.append(Strings.StringTable.getString(367300));
				intervalQuery.append(Strings.StringTable.getString(367242));
				
			} else {
				
				// Without interval calculation each query is a single fragment, and no survey id
				// is added in this branch.
				mainQuery.append(Strings.StringTable.getString(374397));
				intervalQuery.append(Strings.StringTable.getString(374593));
			}
			
		} else {

			// at this point we must check if we need interval calculation or not
			if(isIntervalNeeded) {
				
				// Same layout as the type-2 branch. Only the leading fragments of each query
				// differ; the joining fragments and the position of the survey id are shared.
				mainQuery.append(Strings.StringTable.getString(374789));
				mainQuery.append(Strings.StringTable.getString(374197));
				mainQuery.append(Strings.StringTable.getString(368503));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(374269));
				mainQuery.append(Strings.StringTable.getString(367242));
				intervalQuery.append(Strings.StringTable.getString(374874));
				intervalQuery.append(Strings.StringTable.getString(367145));
				intervalQuery.append(Strings.StringTable.getString(367217));
				intervalQuery.append(Strings.StringTable.getString(374921));
				intervalQuery.append(Strings.StringTable.getString(374945));
				intervalQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				intervalQuery.append(Strings.StringTable.getString(367300));
				intervalQuery.append(Strings.StringTable.getString(367242));

			} else {

				// Non-interval counterpart for the other numeric types, again one fragment per
				// query.
				mainQuery.append(Strings.StringTable.getString(374968));
				intervalQuery.append(Strings.StringTable.getString(375168));
			}
		}

		
		// 2. build WHERE contents based on filter check
		// =======================================================================		
		if (!filter) {
			
			// 2.1 the response set restriction is added to the WHERE clause
			mainQuery.append(Strings.StringTable.getString(261983));			
			// Both queries get the same restriction, so interval counts are taken over the same
			// rows as the totals in the main query. This matters because runStatistics subtracts
			// the former from the latter to fill the last interval.
			intervalQuery.append(Strings.StringTable.getString(261983));
		}
		
		
		// 3. get the limits based on the recent report definition
		matrixScaleDown.ReportTarget rtarget = null;		
		// Rules are looked up by question id. A question without rules leaves rtarget null, and
		// intervalsFor then falls back to equal-width intervals. A whole question uses the default
		// rule. The three -1 arguments tell runStatistics to bind only the question id and to take
		// integerOutput from the numeric type.
		final ReportRules rules = rdefinition.getElementById(question.getQuestionId());
		if (rules != null)
			rtarget = rules.getDefaultRule();
		
		
		// 4. at last run the statistics
		runStatistics(mainQuery.toString(), intervalQuery.toString(), ndata, rtarget, surveyId, relement, question, filter, isIntervalNeeded, -1, -1, -1);
	}

	/**
	 * @see DataStore.NumericStats#computeTagFieldStats
	 */
	@Override
	public void computeTagFieldStats(ReportDefinition rdefinition, ReportElement relement, ReportNumericBean ndata, Question question, boolean filter, boolean isIntervalNeeded, int tagFieldIndex) throws SurveyException {

		// needed variables
		long surveyId = rdefinition.getSurveyId();
		StringBuffer mainQuery = new StringBuffer();
		StringBuffer intervalQuery = new StringBuffer();		
		// The field at tagFieldIndex decides two things here: its type picks the decimal set (5)
		// or the whole-number set of queries, and its tag id later selects the report rule.
		final QuestionTagField qtf = question.getTagFieldAt(tagFieldIndex);
		
		
		// 1. build the query based on the question input type
		// ======================================================================
		if(qtf.getTagFieldType() == 5) {

			// at this point we must check if we need interval calculation or not
			if(isIntervalNeeded) {
				
				// Interval branch for type 5: fragments only, with the survey id concatenated
				// after fragment 367281 in both queries.
				mainQuery.append(Strings.StringTable.getString(373398));
				mainQuery.append(Strings.StringTable.getString(373483));
				mainQuery.append(Strings.StringTable.getString(363394));
				mainQuery.append(Strings.StringTable.getString(371240));
				mainQuery.append(Strings.StringTable.getString(371264));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(373579));
				mainQuery.append(Strings.StringTable.getString(370702));
				intervalQuery.append(Strings.StringTable.getString(373617));
				intervalQuery.append(Strings.StringTable.getString(370513));
				intervalQuery.append(Strings.StringTable.getString(373664));
				intervalQuery.append(Strings.StringTable.getString(373689));
				intervalQuery.append(Strings.StringTable.getString(373713));
				intervalQuery.append(Strings.StringTable.getString(371240));
				intervalQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				intervalQuery.append(Strings.StringTable.getString(371264));
				intervalQuery.append(Strings.StringTable.getString(370741));
				intervalQuery.append(Strings.StringTable.getString(370702));
				
			} else {

				// just return the min., max., etc. data
				mainQuery.append(SUM_DEC_ESSAY);
				// Without interval calculation the class's own constants are used. SUM_DEC_ESSAY
				// takes question id and field index. COUNT_SUM_DEC_ESSAY_RANGE takes question id,
				// lower bound, upper bound and field index, the order runStatistics binds for a
				// tag field.
				intervalQuery.append(COUNT_SUM_DEC_ESSAY_RANGE);
			}
			
		} else {
		
			// at this point we must check if we need interval calculation or not
			if(isIntervalNeeded) {
			
				// Interval branch for the other field types. It shares most joining fragments with
				// the type-5 branch and differs in the leading ones.
				mainQuery.append(Strings.StringTable.getString(373736));
				mainQuery.append(Strings.StringTable.getString(373825));
				mainQuery.append(Strings.StringTable.getString(363394));
				mainQuery.append(Strings.StringTable.getString(371240));
				mainQuery.append(Strings.StringTable.getString(371264));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(373579));
				mainQuery.append(Strings.StringTable.getString(370702));
				intervalQuery.append(Strings.StringTable.getString(373920));
				intervalQuery.append(Strings.StringTable.getString(373969));
				intervalQuery.append(Strings.StringTable.getString(373664));
				intervalQuery.append(Strings.StringTable.getString(374064));
				intervalQuery.append(Strings.StringTable.getString(374089));
				intervalQuery.append(Strings.StringTable.getString(371240));
				intervalQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				intervalQuery.append(Strings.StringTable.getString(371264));
				intervalQuery.append(Strings.StringTable.getString(370741));
				intervalQuery.append(Strings.StringTable.getString(370702));
				
			} else {

				// just return the min., max., etc. data
				mainQuery.append(SUM_LONG_ESSAY);
				// Whole-number constants with the same parameter layout as the decimal pair above.
				intervalQuery.append(COUNT_SUM_LONG_ESSAY_RANGE);
			}
		}
		
		
		// 2. build WHERE contents based on filter check
		// =======================================================================		
		if (!filter) {
			
			// 2.1 the response set restriction is added to the WHERE clause
			mainQuery.append(Strings.StringTable.getString(261983));			
			// Same restriction on both texts, keeping interval counts and totals over one set of
			// rows.
			intervalQuery.append(Strings.StringTable.getString(261983));
		}
		
		
		// 3. at last run the statistics		
		
		matrixScaleDown.ReportTarget rtarget = null;
		
		// A tag field's rule is looked up by the field's tag id within the question's rules; no
		// rules or no matching rule leaves rtarget null.
		final ReportRules rules = rdefinition.getElementById(question.getQuestionId());
		if (rules != null)
			rtarget = rules.getRule(qtf.getTagId());		
		
		// Passing the field index with row and column at -1 makes runStatistics bind the index as
		// parameter 2. runStatistics also takes integerOutput from whether the field type equals
		// 4.
		runStatistics(mainQuery.toString(), intervalQuery.toString(), ndata, rtarget, surveyId, relement, question, filter, isIntervalNeeded, tagFieldIndex, -1, -1);		
	}

	/**
	 * @see DataStore.NumericStats#computeMatrixCellStats
	 */
	@Override
	public void computeMatrixCellStats(ReportDefinition rdefinition, ReportElement relement, ReportNumericBean ndata, Question question, boolean filter, boolean isIntervalNeeded, int row, int column) throws SurveyException {
		
		
		// needed variables
		long surveyId = rdefinition.getSurveyId();
		// The question must be a QuestionMatrix for the cast below, and getCell(row, column) must
		// return the cell whose type (7 or other) chooses the decimal or the whole-number query
		// set.
		StringBuffer mainQuery = new StringBuffer();
		StringBuffer intervalQuery = new StringBuffer();
		
		
		// 1. build the query based on the question input type
		// ======================================================================
		if (((QuestionMatrix)question).getCell(row, column).getType() == 7) {

			// at this point we must check if we need interval calculation or not
			if(isIntervalNeeded) {
			
				// Interval branch for type-7 cells: fragments only, with the survey id
				// concatenated after fragment 367281 in both queries.
				mainQuery.append(Strings.StringTable.getString(372751));
				mainQuery.append(Strings.StringTable.getString(372836));
				mainQuery.append(Strings.StringTable.getString(372933));
				mainQuery.append(Strings.StringTable.getString(361348));
				mainQuery.append(Strings.StringTable.getString(372958));
				mainQuery.append(Strings.StringTable.getString(372982));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(373030));
				mainQuery.append(Strings.StringTable.getString(369714));
				intervalQuery.append(Strings.StringTable.getString(373068));
				intervalQuery.append(Strings.StringTable.getString(368961));
				intervalQuery.append(Strings.StringTable.getString(364146));
				intervalQuery.append(Strings.StringTable.getString(373115));
				intervalQuery.append(Strings.StringTable.getString(373139));
				intervalQuery.append(Strings.StringTable.getString(364171));
				intervalQuery.append(Strings.StringTable.getString(364199));
				intervalQuery.append(Strings.StringTable.getString(373162));
				intervalQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				intervalQuery.append(Strings.StringTable.getString(358108));
				intervalQuery.append(Strings.StringTable.getString(369714));
				
			} else {

				// just return the min., max., etc. data
				mainQuery.append(SUM_DEC_MATRIX);
				// Non-interval constants for the decimal case. Each takes the question id first
				// and the cell position after it; the range query has the two bounds between them.
				intervalQuery.append(COUNT_SUM_DEC_MATRIX_RANGE);
			}
			
		} else {
			
			// at this point we must check if we need interval calculation or not
			if(isIntervalNeeded) {
			
				// Interval branch for other cell types. It shares the joining fragments with the
				// type-7 branch; only the leading fragments of each query differ.
				mainQuery.append(Strings.StringTable.getString(373211));
				mainQuery.append(Strings.StringTable.getString(372836));
				mainQuery.append(Strings.StringTable.getString(372933));
				mainQuery.append(Strings.StringTable.getString(361348));
				mainQuery.append(Strings.StringTable.getString(372958));
				mainQuery.append(Strings.StringTable.getString(372982));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(373030));
				mainQuery.append(Strings.StringTable.getString(369714));
				intervalQuery.append(Strings.StringTable.getString(373300));
				intervalQuery.append(Strings.StringTable.getString(368961));
				intervalQuery.append(Strings.StringTable.getString(364146));
				intervalQuery.append(Strings.StringTable.getString(373349));
				intervalQuery.append(Strings.StringTable.getString(373374));
				intervalQuery.append(Strings.StringTable.getString(364171));
				intervalQuery.append(Strings.StringTable.getString(364199));
				intervalQuery.append(Strings.StringTable.getString(373162));
				intervalQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				intervalQuery.append(Strings.StringTable.getString(358108));
				intervalQuery.append(Strings.StringTable.getString(369714));
				
			} else {

				// just return the min., max., etc. data
				mainQuery.append(SUM_LONG_MATRIX);
				// Whole-number constants with the same parameter layout as the decimal pair above.
				intervalQuery.append(COUNT_SUM_LONG_MATRIX_RANGE);
			}
		}
		
		
		// 2. build WHERE contents based on filter check
		// =======================================================================		
		if (!filter) {
			
			// 2.1 the response set restriction is added to the WHERE clause
			mainQuery.append(Strings.StringTable.getString(261983));			
			// Same restriction on both texts, so interval counts and totals cover the same rows.
			intervalQuery.append(Strings.StringTable.getString(261983));
		}
		
		
		// 3. at last run the statistics		
		matrixScaleDown.ReportTarget rtarget = null;		
		// Matrix rules are keyed per cell by Utilities.getCellKey, called with the column before
		// the row; a missing rule set leaves rtarget null.
		final ReportRules rules = rdefinition.getElementById(question.getQuestionId());
		if (rules != null)
			rtarget = rules.getAnswerRule(Utilities.getCellKey(column, row));
		
		// Passing row and column makes runStatistics bind them as parameters 2 and 3 and take
		// integerOutput from whether the cell type equals 6.
		runStatistics(mainQuery.toString(), intervalQuery.toString(), ndata, rtarget, surveyId, relement, question, filter, isIntervalNeeded, -1, row, column);		
	}

	/**
	 * This is the metod where all the database operation occurs. The input paramteres define how exactly we shall implement our
	 * business logic on the given database SQL statements.
	 */
	private void runStatistics (
			final String mainQuery, final String intervalQuery,
			final ReportNumericBean ndata,
			final matrixScaleDown.ReportTarget rtarget,
			long surveyId,
			ReportElement relement,
			Question question,
			boolean filter,
			boolean isIntervalNeeded,
			int tagFieldIndex, int row, int column) throws SurveyException {
		
		// ps and rs serve the main query, ps2 and rs2 the per-interval queries. All are declared
		// outside the try, so the finally block can close whatever is still open when an exception
		// leaves early.
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;
		Connection conn = null;
		// Starts true and is overwritten below by whichever case applies. It decides how interval
		// boundaries are rounded and which median and variance queries the apply methods build.
		boolean integerOutput = true;
		
		// One pooled connection is opened here and used for every query of this call, including
		// those the apply methods run; it is closed only in the finally block.
		try {
			// 1. open database connection
			// =====================================================================

			conn = ConnectionPoolManager.openConnection();


			// 2. prepare query
			ps = conn.prepareStatement(mainQuery);

			
			
			// 3. fill up prepared statement variables
			// =====================================================================

			// general sql - a question #ID
			ps.setLong(1, question.getQuestionId());

			// tagFieldIndex, row and column use -1 for "not given". Parameter 1 is the question id
			// in every case; a tag field adds its index as parameter 2.
			if (tagFieldIndex > -1) {

				// tag field specific sql - a tag field index
				ps.setInt(2, tagFieldIndex);
				
				// set the proper output value
				integerOutput = question.getTagFieldAt(tagFieldIndex).getTagFieldType() == 4;
				
			}
			// These are separate ifs, so a call with both a tag field index and a row would bind
			// parameter 2 twice with the row winning. None of the three entry points passes both.
			if (row > -1) {

				// matrix cell specific sql - a row, col combination
				ps.setInt(2, row);
				ps.setInt(3, column);
				
				// set the proper output value
				integerOutput = ((QuestionMatrix)question).getCell(row, column).getType() == 6;
			}

			// Only a plain question reaches this case, and its integerOutput is true just for
			// numeric type 1.
			if (tagFieldIndex == -1 && row == -1) {

				// set the proper output value
				integerOutput = ((QuestionNumeric)question).getNumericType() == 1;
			}


			// 4. run the query
			rs = ps.executeQuery();
			
			// Stays 0 when the main query returns no row, which later makes the interval step
			// store an empty list.
			long totalResponses = 0;
			if (rs.next()) {

				// A SQL NULL sum, as an aggregate gives over no rows, is read as 0 by getDouble.
				ndata.setTotalSum(rs.getDouble(1));
				totalResponses = rs.getLong(2);
				ndata.setTotalRespondentCountQuestion(totalResponses);
				
				// Min, max and average are set only when at least one answer exists. The interval
				// step checks the same count before reading getMin and getMax.
				if(totalResponses>0) {
					ndata.setMin(new Double(rs.getDouble(3)));
					ndata.setMax(new Double(rs.getDouble(4)));
					
					// Average is total sum over count; for example, sum 45 over 6 answers gives
					// 7.5.
					ndata.setAverage(new Double(ndata.getTotalSum() / totalResponses));
				}
			}
			
			// The main query is expected to give one row. A second row is only logged, and the
			// first row's values are kept.
			if (rs.next())
				LOG.warn(Strings.StringTable.getString(372164)+question.getQuestionId());
			// The main statement is closed and nulled before the interval work, so the finally
			// block does not close it a second time.
			rs.close();
			ps.close();
			rs = null;
			ps = null;
			
			
			// 5. prepare interval data, if one is needed
			// =====================================================================
			
			// check if we need interval calculation or not
			if(!relement.getReportType(2)) {
				
				// When the report element does not ask for report type 2, an empty distribution is
				// stored and median and variance are not set here. isIntervalNeeded only changed
				// which query text was built.
				ndata.setIntervalRangeNumberArray(new DoublePairList());
				
			} else {
				
				// With no answers an empty interval list is stored, and median and variance are
				// left untouched.
				if(totalResponses==0) {	
					ndata.setIntervalRangeNumberArray(new DoublePairList());
				} else {
			
					boolean zeroData = false;
					// Min at or above max means every answer has the same value. With all answers
					// equal to 5, the median becomes 5 and the variance 0 without any further
					// query.
					boolean equalityOccured = ndata.getMin().doubleValue()>=ndata.getMax().doubleValue();
					
					// all answers share one value: no intervals, zero variance
					if (zeroData || equalityOccured) {
						
						ndata.setIntervalRangeNumberArray(new DoublePairList());
						ndata.setMedian(ndata.getMin());
						ndata.setVariance(new Double(0d));
						
					} else {
										
						// variables
						final DoublePairList intervals = intervalsFor(relement, rtarget, integerOutput, ndata.getMin(), ndata.getMax());
						// The boundaries come from the report target or from min and max. Their
						// count fixes the length of both per-interval arrays.
						final int intervalCount = intervals.size();			
						int[] absoluteFreqArr = new int[intervalCount];
						double[] sumArr = new double[intervalCount];			
						// Running totals of what the first intervalCount - 1 queries found, used
						// afterwards to derive the last interval.
						long totalIntervalFreq = 0L;	
						double totalSum = 0.0;
	
						// calculate the absolute frequency and sum per intervals
						for (int a = 0; a < intervalCount - 1; a++) {
							
							// Only the first intervalCount - 1 intervals are queried, each with a
							// freshly prepared statement. It is bound with question id, lower
							// bound and upper bound, then the tag field index as 4, or row and
							// column as 4 and 5.
							ps2 = conn.prepareStatement(intervalQuery);
							ps2.setLong(1, question.getQuestionId());
							ps2.setDouble(2, intervals.getFirst(a));
							ps2.setDouble(3, intervals.getSecond(a));
	
							if (tagFieldIndex > -1)
								ps2.setInt(4, tagFieldIndex);
							if (row > -1) {
								ps2.setInt(4, row);
								ps2.setInt(5, column);
							}
	
							rs2 = ps2.executeQuery();
							// When the range query returns no row, this interval keeps the arrays'
							// default of 0 for both count and sum.
							if (rs2.next()) {
								
								absoluteFreqArr[a] = rs2.getInt(1);
								sumArr[a] = rs2.getDouble(2);
							}
	
							totalIntervalFreq += absoluteFreqArr[a];
							totalSum += sumArr[a];
							
							// Closed and nulled on each pass, so the next pass and the finally
							// block see no stale statement.
							rs2.close();
							ps2.close();
							rs2 = null;
							ps2 = null;
						}
						// the last interval takes whatever the others did not count
						absoluteFreqArr[intervalCount - 1] = (int)(ndata.getTotalRespondentCountQuestion() - totalIntervalFreq);
						sumArr[intervalCount - 1] = ndata.getTotalSum() - totalSum;
						
						// The bean receives the boundaries together with the two parallel arrays;
						// index a of each describes the same interval.
						ndata.setIntervalRangeNumberArray(intervals);
						ndata.setAbsoluteFrequencyArray(absoluteFreqArr);
						// Median and variance are fetched only on this path, after a distribution
						// over at least two distinct values. A plain question additionally needs
						// getGetItemName() to return 2; otherwise its median and variance stay
						// unset.
						ndata.setSumArray(sumArr);
						
						// last, calculate the median & variance values
						if (tagFieldIndex > -1)
							applyTagFieldStats(conn, ndata, question, tagFieldIndex, integerOutput, isIntervalNeeded, surveyId, filter);
						else if (row > -1)
							applyMatrixCellStats(conn, ndata, question, row, column, integerOutput, isIntervalNeeded, surveyId, filter);
						else if(question.getGetItemName() == 2)
							applyQuestionStats(conn, ndata, question, integerOutput, isIntervalNeeded, surveyId, filter);
					}
				}
			}
		}
		catch (SQLException sqe) {
			
			// Only SQLException is caught here. The bean is flagged as not calculable and the
			// error is logged with both query texts, so database errors in this method reach the
			// caller only through that flag. A SurveyException from the median or variance helpers
			// still propagates.
			ndata.setUnableToCalculate(true);
			
			// create error
			String errorDetails = Strings.StringTable.getString(372617)+question.getQuestionId()+Strings.StringTable.getString(372698)+Strings.StringTable.getString(372720)+mainQuery+Strings.StringTable.getString(372735)+intervalQuery;
			Utilities.logError(null, sqe, errorDetails);
		}
		finally {

			// Each resource is closed on its own, statements and results before the connection
			// they belong to. A close failure is only logged, so the remaining ones still get
			// closed.
			if (rs2 != null) {
				try { rs2.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(372271)+sqe.toString());
				}
			}
			
			if (ps2 != null) {
				try { ps2.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(372338)+sqe.toString());
				}
			}
			
			if (rs != null) {
				try { rs.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(372413)+sqe.toString());
				}
			}
			
			if (ps != null) {
				try { ps.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(372479)+sqe.toString());
				}
			}
			
			if (conn != null) {
				try { conn.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(372553)+sqe.toString());
				}
			}
		}
	}

	/**
	 * Uses the report target's boundaries when a target exists and holds at least one entry;
	 * otherwise builds equal steps between min and max.
	 */
	private DoublePairList intervalsFor(
			ReportElement relement, matrixScaleDown.ReportTarget rtarget,
			boolean integerOutput,
			double min, double max) {
		
		// determine if the rule is not null, and not empty
		if (rtarget != null && rtarget.getCount() > 0)
			return intervalsFromTarget(rtarget, integerOutput, min, max);
		return intervalsFromRange(relement, integerOutput, min, max);
	}

	/**
	 * Builds consecutive pairs from the target's boundary values, read from getAbsoluteFrequencies
	 * for whole-number output and from getSums otherwise. It extends the list at either end to
	 * reach min and max. Boundaries 10, 20 and 30 with min 5 and max 40 give (5,10), (10,20),
	 * (20,30), (30,40). With min 10 and max 30 only the two middle pairs remain. It relies on
	 * intervalsFor having checked that getCount() is at least 1.
	 */
	private DoublePairList intervalsFromTarget(
			matrixScaleDown.ReportTarget rtarget,
			boolean integerOutput,
			double min, double max) {
		
		final DoublePairList intervals = new DoublePairList();
		
		// put the X coordinates inside the intervals
		final int[] afxArr = rtarget.getAbsoluteFrequencies();
		final double[] sxArr = rtarget.getSums();
		final int periodCount = rtarget.getCount();
		
		// min
		double posFirst = integerOutput ? afxArr[0] : sxArr[0];
		// A lower pair is added only when min lies below the first boundary, so no empty leading
		// interval appears.
		if (min < posFirst)
			intervals.addPair(min, posFirst);
		
		// the interval middle
		for (int a = 0; a < periodCount - 1; a++) {
			// A count of n boundary values gives n - 1 inner pairs, each starting where the
			// previous one ended.
			if (integerOutput)
				intervals.addPair(afxArr[a], afxArr[a+1]);
			else
				intervals.addPair(sxArr[a], sxArr[a+1]);
		}
		
		// max
		final int latestIndex = periodCount - 1;
		double posLatest = (integerOutput ? afxArr[latestIndex] : sxArr[latestIndex]);
		
		// Likewise, an upper pair is added only when max exceeds the last boundary, and its upper
		// bound is max itself.
		if (max > posLatest)
			intervals.addPair(posLatest, max);
		
		return intervals;
	}

	/**
	 * Splits min to max into INTERVAL_COUNT pairs of equal width, rounded to the element's
	 * precision. Whole-number data spanning fewer than INTERVAL_COUNT units is the exception: it
	 * gets one pair per value.
	 */
	private DoublePairList intervalsFromRange(
			ReportElement relement, boolean integerOutput,
			double min, double max) {
		
		// 1. set initial interval range
		// ---------------------------------------------------------------
		double span = max - min;
		// The raw width is a tenth of the span; for example, min 3 and max 47 give span 44 and
		// width 4.4.
		double interval = span / (double)INTERVAL_COUNT;		
		// Precision is the number of decimal places used for non-whole output. Whole-number output
		// rounds the width to 0 places and leaves start at min, so in the example start is 3.
		int prec = relement.getNumericPrecision();
		
		// round the start and the interval width to the precision
		double start = integerOutput ? min : roundTo(min, prec);
		// Rounding can move start above min: min 1.27 at precision 1 rounds to 1.3, so start steps
		// down one unit of the last place to 1.2. If ten rounded widths no longer reach max, the
		// width grows by one such unit. In the example, width 4.4 rounds to 4, and 3 + 40 = 43 <
		// 47 raises it to 5.
		interval = integerOutput ? roundTo(interval, 0) : roundTo(interval, prec);
		
		// rounding up must not leave values below the first interval
		if (!integerOutput && start > min)
			start -= prec > 0 ? 1 / Math.pow(10, prec) : 1;
		
		// this will cover the round up inequality..
		if (start + INTERVAL_COUNT * interval < max)
			interval += !integerOutput && prec > 0 ? 1 / Math.pow(10, prec) : 1;
		
		
		// 2. put the X coordinates inside the intervals
		// ---------------------------------------------------------------
		final DoublePairList intervals = new DoublePairList();			
		// Whole-number data spanning fewer than ten units gets unit-wide pairs instead, ignoring
		// the width computed above. Min 2 and max 6 give (2,3), (3,4), (4,5), (5,6), (6,7).
		if (integerOutput && span < INTERVAL_COUNT) {
			
			for (long a = (long)start; a <= max; a++) { 
				intervals.addPair(a, a + 1);
			}
			
		} else {
			
			// Otherwise exactly ten pairs are made. from and to advance by repeated addition, and
			// each bound is rounded on output to 0 or prec places so accumulated floating-point
			// error does not show. The example continues as (3,8), (8,13) up to (48,53).
			int prec2 = integerOutput ? 0 : prec;
			double from = start;
			double to = start + interval;
			for (int a = 0; a < INTERVAL_COUNT; a++) {
				intervals.addPair(roundTo(from, prec2), roundTo(to, prec2));
				from += interval;
				to += interval;
			}
		}
		
		return intervals;
	}

	/**
	 * Builds a value-list query for the median and a variance query for one tag field. It appends
	 * the same restriction to both when filter is off, runs them on the caller's open connection,
	 * and stores both results in ndata.
	 */
	private void applyTagFieldStats (
			Connection conn,
			ReportNumericBean ndata, Question question, int tagFieldIndex,			
			boolean integerOutput, boolean isIntervalNeeded,
			long surveyId, boolean filter) throws SurveyException {
		
		double median = 0.0;
		double variance = 0.0;
		StringBuffer mainQuery = new StringBuffer();
		StringBuffer varQuery = new StringBuffer();		
		// Two configuration flags choose among variance query forms, but only for whole-number
		// output; the decimal branches use one fixed form each.
		final ConfigFlags uai = SystemGlobals.getErrorReporter();
		final boolean _5 = uai.useVarFunction();
		final boolean _7 = uai.useCastVariance();
		
		
		if (integerOutput) {
			
			if(isIntervalNeeded) {
				
				// Interval branch: the median list is built from fragments, with the survey id
				// after fragment 367281 as in the other builders.
				mainQuery.append(Strings.StringTable.getString(370491));
				mainQuery.append(Strings.StringTable.getString(370513));
				mainQuery.append(Strings.StringTable.getString(370609));
				mainQuery.append(Strings.StringTable.getString(370633));
				mainQuery.append(Strings.StringTable.getString(370656));
				mainQuery.append(Strings.StringTable.getString(370702));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(370741));
				
				// The useVarFunction check runs first, so it takes precedence over useCastVariance when
				// both are set.
				if (_5)
					varQuery.append(Strings.StringTable.getString(370780));
				else if (_7) {
					varQuery.append(Strings.StringTable.getString(370819));
					varQuery.append(Strings.StringTable.getString(370870));
					varQuery.append(Strings.StringTable.getString(370955));
				} else {
					varQuery.append(Strings.StringTable.getString(370986));					
					varQuery.append(Strings.StringTable.getString(371086));					
				}
				// Whatever the flags chose, the variance query continues with the same fragments,
				// so only its leading part depends on them.
				varQuery.append(Strings.StringTable.getString(371118));
				varQuery.append(Strings.StringTable.getString(371214));
				varQuery.append(Strings.StringTable.getString(371240));
				varQuery.append(Strings.StringTable.getString(371264));
				varQuery.append(Strings.StringTable.getString(370702));		
				varQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				varQuery.append(Strings.StringTable.getString(370741));
				
			} else {

				// Without interval calculation the median list is one fragment. For the variance,
				// useVarFunction again wins over useCastVariance, and the plain formula
				// VARIANCE_LONG_ESSAY is the fallback.
				mainQuery.append(Strings.StringTable.getString(371311));				
				
				if (_5)
					varQuery.append(Strings.StringTable.getString(371534));
				else if (_7) {
					varQuery.append(CAST_VARIANCE_LONG_ESSAY_UPPER);
				} else 
					varQuery.append(VARIANCE_LONG_ESSAY);
				
			}
			
		} else {
			
			if(isIntervalNeeded) {
				
				// Decimal interval branch: both texts from fragments, with the survey id
				// concatenated after 367281.
				mainQuery.append(Strings.StringTable.getString(371775));
				mainQuery.append(Strings.StringTable.getString(370513));
				mainQuery.append(Strings.StringTable.getString(370609));
				mainQuery.append(Strings.StringTable.getString(370633));
				mainQuery.append(Strings.StringTable.getString(371264));
				mainQuery.append(Strings.StringTable.getString(370702));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(370741));
				
				varQuery.append(Strings.StringTable.getString(371796));
				varQuery.append(Strings.StringTable.getString(367638));
				varQuery.append(Strings.StringTable.getString(370513));
				varQuery.append(Strings.StringTable.getString(370609));
				varQuery.append(Strings.StringTable.getString(370633));
				varQuery.append(Strings.StringTable.getString(371264));
				varQuery.append(Strings.StringTable.getString(370702));
				varQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				varQuery.append(Strings.StringTable.getString(370741));
			} else {

				mainQuery.append(Strings.StringTable.getString(371892));				
				// VARIANCE_DEC_ESSAY takes question id and field index, the two parameters
				// queryVariance binds for a tag field.
				varQuery.append(VARIANCE_DEC_ESSAY);
			}
		}

		// apply filter changes
		if(!filter) {
			// The restriction goes in before the ordering fragment below, which is the last piece
			// added to mainQuery.
			mainQuery.append(Strings.StringTable.getString(261983));
			varQuery.append(Strings.StringTable.getString(261983));
		}
		
		// order by logic
		if (integerOutput)
			mainQuery.append(Strings.StringTable.getString(372115));			
		else
			mainQuery.append(Strings.StringTable.getString(372140));
		
		// query data
		median = queryMedian(conn, mainQuery.toString(), question, tagFieldIndex, -1, -1);	
		// The median is stored before the variance is queried. If queryVariance throws, this
		// median stays in ndata while the variance keeps its earlier value.
		ndata.setMedian(new Double(median));
		
		variance = queryVariance (conn, varQuery.toString(), question, tagFieldIndex, -1, -1);
		ndata.setVariance(new Double(variance));
	}

	/**
	 * Matrix-cell counterpart of applyTagFieldStats. It binds row and column after the question id
	 * and takes its non-interval variance texts from the matrix constants.
	 */
	private void applyMatrixCellStats (
			Connection conn,
			ReportNumericBean ndata, Question question, int row, int column,
			boolean integerOutput, boolean isIntervalNeeded,
			long surveyId, boolean filter) throws SurveyException {
		
	
		double median = 0.0;
		double variance = 0.0;
		StringBuffer mainQuery = new StringBuffer();
		StringBuffer varQuery = new StringBuffer();		
		// The same two flags as in applyTagFieldStats; they matter only for whole-number cells.
		final ConfigFlags uai = SystemGlobals.getErrorReporter();
		final boolean _5 = uai.useVarFunction();
		final boolean _7 = uai.useCastVariance();
		
		if (integerOutput) {
			
			
			if(isIntervalNeeded) {
			
				// Interval branch: fragments with the survey id after 367281 in both texts.
				mainQuery.append(Strings.StringTable.getString(368939));
				mainQuery.append(Strings.StringTable.getString(368961));
				mainQuery.append(Strings.StringTable.getString(364146));
				mainQuery.append(Strings.StringTable.getString(369059));
				mainQuery.append(Strings.StringTable.getString(369087));
				mainQuery.append(Strings.StringTable.getString(369112));
				mainQuery.append(Strings.StringTable.getString(369161));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(358108));
				
				if (_5)
					varQuery.append(Strings.StringTable.getString(369199));
				else if (_7) {
					varQuery.append(Strings.StringTable.getString(369238));
					varQuery.append(Strings.StringTable.getString(369348));
				} else {
					varQuery.append(Strings.StringTable.getString(369391));
					varQuery.append(Strings.StringTable.getString(367638));
				}
				// Flag-independent remainder of the variance query, appended after whichever
				// leading part was chosen.
				varQuery.append(Strings.StringTable.getString(369491));
				varQuery.append(Strings.StringTable.getString(369590));
				varQuery.append(Strings.StringTable.getString(369615));
				varQuery.append(Strings.StringTable.getString(369642));
				varQuery.append(Strings.StringTable.getString(369666));
				varQuery.append(Strings.StringTable.getString(369714));		
				varQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				varQuery.append(Strings.StringTable.getString(358108));
		
			} else {

				// Without interval calculation the precedence is VAR_LONG_MATRIX if useVarFunction
				// is set, else CAST_VARIANCE_LONG_MATRIX if useCastVariance is set, else
				// VARIANCE_LONG_MATRIX.
				mainQuery.append(Strings.StringTable.getString(369753));
				
				if (_5)
					varQuery.append(VAR_LONG_MATRIX);					
				else if (_7)
					varQuery.append(CAST_VARIANCE_LONG_MATRIX);
				else
					varQuery.append(VARIANCE_LONG_MATRIX);
					
			}
			
		} else {
			
			
			if(isIntervalNeeded) {
				// Decimal interval branch, assembled from fragments like the whole-number one.
				mainQuery.append(Strings.StringTable.getString(370008));
				mainQuery.append(Strings.StringTable.getString(368961));
				mainQuery.append(Strings.StringTable.getString(364146));
				mainQuery.append(Strings.StringTable.getString(369059));
				mainQuery.append(Strings.StringTable.getString(369087));
				mainQuery.append(Strings.StringTable.getString(369112));
				mainQuery.append(Strings.StringTable.getString(369714));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(358108));
				
				varQuery.append(Strings.StringTable.getString(370029));
				varQuery.append(Strings.StringTable.getString(367638));
				varQuery.append(Strings.StringTable.getString(368961));
				varQuery.append(Strings.StringTable.getString(370125));
				varQuery.append(Strings.StringTable.getString(369615));
				varQuery.append(Strings.StringTable.getString(369642));
				varQuery.append(Strings.StringTable.getString(369666));
				varQuery.append(Strings.StringTable.getString(370149));
				varQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				varQuery.append(Strings.StringTable.getString(358108));
		
			} else {

				mainQuery.append(Strings.StringTable.getString(370187));				
				// Decimal cells without interval calculation take VARIANCE_DEC_MATRIX regardless
				// of the flags.
				varQuery.append(VARIANCE_DEC_MATRIX);					
				
			}
		}

		// apply filter changes
		if(!filter) {
			// Same restriction for both texts, added ahead of the ordering fragment.
			mainQuery.append(Strings.StringTable.getString(261983));
			varQuery.append(Strings.StringTable.getString(261983));
		}
		
		// order by logic
		if (integerOutput)
			mainQuery.append(Strings.StringTable.getString(370442));
		else
			mainQuery.append(Strings.StringTable.getString(370467));

		// query data
		median = queryMedian(conn, mainQuery.toString(), question, -1, row, column);		
		ndata.setMedian(new Double(median));
		
		// The median is already stored when the variance is queried, so a failure here leaves only
		// the variance unchanged.
		variance = queryVariance (conn, varQuery.toString(), question, -1, row, column);
		ndata.setVariance(new Double(variance));		
	}

	/**
	 * Counterpart for a whole numeric question, binding only the question id. Here several
	 * non-interval variance texts come from fragments rather than from the class constants.
	 */
	private void applyQuestionStats (
			Connection conn,
			ReportNumericBean ndata, Question question,
			boolean integerOutput, boolean isIntervalNeeded,
			long surveyId, boolean filter) throws SurveyException {
	

		double median = 0.0;
		double variance = 0.0;
		StringBuffer mainQuery = new StringBuffer();
		StringBuffer varQuery = new StringBuffer();		
		// The same two flags, consulted only for whole-number output.
		final ConfigFlags uai = SystemGlobals.getErrorReporter();
		final boolean _5 = uai.useVarFunction();
		final boolean _7 = uai.useCastVariance();
		
		if (integerOutput) {
			
			
			if(isIntervalNeeded) {
			
				// Interval branch: fragments with the survey id after 367281.
				mainQuery.append(Strings.StringTable.getString(367124));
				mainQuery.append(Strings.StringTable.getString(367145));
				mainQuery.append(Strings.StringTable.getString(367217));
				mainQuery.append(Strings.StringTable.getString(367242));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(367300));
				
				if (_5)
					varQuery.append(Strings.StringTable.getString(367339));				
				else if (_7) {
					varQuery.append(Strings.StringTable.getString(367377));
					varQuery.append(Strings.StringTable.getString(367424));
					varQuery.append(Strings.StringTable.getString(367508));
				} else {
					varQuery.append(Strings.StringTable.getString(367542));
					varQuery.append(Strings.StringTable.getString(367638));
				}
				// Flag-independent remainder of the variance query, appended after the chosen
				// leading part.
				varQuery.append(Strings.StringTable.getString(367672));
				varQuery.append(Strings.StringTable.getString(367745));
				varQuery.append(Strings.StringTable.getString(367242));
				varQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				varQuery.append(Strings.StringTable.getString(367300));
		
			} else {

				mainQuery.append(Strings.StringTable.getString(367771));
				
				// Without interval calculation, the VAR form and the plain formula come from
				// fragments, while the cast form is CAST_VARIANCE_LONG_NUMERIC; useVarFunction
				// takes precedence.
				if (_5)
					varQuery.append(Strings.StringTable.getString(367901));
				else if (_7) {
					varQuery.append(CAST_VARIANCE_LONG_NUMERIC);
				} else 
					varQuery.append(Strings.StringTable.getString(368048));
				
			}
			
		} else {

			
			if(isIntervalNeeded) {
				// Decimal interval branch, assembled from fragments.
				mainQuery.append(Strings.StringTable.getString(368286));
				mainQuery.append(Strings.StringTable.getString(367145));
				mainQuery.append(Strings.StringTable.getString(367217));
				mainQuery.append(Strings.StringTable.getString(367242));
				mainQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				mainQuery.append(Strings.StringTable.getString(367300));
				
				varQuery.append(Strings.StringTable.getString(368307));
				varQuery.append(Strings.StringTable.getString(368399));
				varQuery.append(Strings.StringTable.getString(368432));
				varQuery.append(Strings.StringTable.getString(368503));
				varQuery.append(Strings.StringTable.getString(367242));
				varQuery.append(Strings.StringTable.getString(367281)).append(surveyId);
				varQuery.append(Strings.StringTable.getString(367300));
			} else {

				mainQuery.append(Strings.StringTable.getString(368528));				
				// The decimal non-interval variance is a single fragment, regardless of the flags.
				varQuery.append(Strings.StringTable.getString(368658));
				
			}
		}

		// apply filter changes
		if(!filter) {
			// Same restriction for both texts, added ahead of the ordering fragment.
			mainQuery.append(Strings.StringTable.getString(261983));
			varQuery.append(Strings.StringTable.getString(261983));
		}
		
		// order by logic
		if (integerOutput)
			mainQuery.append(Strings.StringTable.getString(368892));
		else
			mainQuery.append(Strings.StringTable.getString(368916));
		
		// query data
		median = queryMedian(conn, mainQuery.toString(), question, -1, -1, -1);	
		ndata.setMedian(new Double(median));
		
		// Called with all three indexes at -1, so queryVariance binds only the question id.
		variance = queryVariance (conn, varQuery.toString(), question, -1, -1, -1);
		ndata.setVariance(new Double(variance));		
	}

	/**
	 * Reads the median from a value list the caller has already ordered; rows are picked by
	 * position, so an unordered list gives a meaningless result.
	 */
	private double queryMedian(Connection conn, String sql, Question question, int tagFieldIndex, int row, int column) throws SurveyException {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		// A scrollable read-only result is requested because the row count comes from jumping to
		// the last row, and the middle row is then reached by absolute position; a forward-only
		// cursor allows neither.
		try {
			
			// fill up params
			ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setLong(1, question.getQuestionId());
			
			// The else-if makes a tag field index take precedence over row and column; parameter 1
			// is the question id in every case.
			if (tagFieldIndex > -1) {
				ps.setInt(2, tagFieldIndex);
			} else if (row > -1) {
				ps.setInt(2, row);
				ps.setInt(3, column);
			}
			
			rs = ps.executeQuery();
			
			int rowCount;
			// last() is false for an empty result, and the median is then reported as 0.
			if (!rs.last())
				return 0d;
			rowCount = rs.getRow();
			
			if (rowCount == 1)
				return rs.getDouble(1);
			
			// Rows are numbered from 1. With 4 rows this moves to row 2 and averages rows 2 and 3.
			// With 5 rows it moves to row 2 and the next() below reads row 3, the middle one.
			rs.absolute(rowCount / 2);
			if (rowCount % 2 == 0) {
				
				// average of the two middle values
				double firstVal = rs.getDouble(1);
				rs.next();
				return (firstVal + rs.getDouble(1)) / 2;
			}
			rs.next();
			return rs.getDouble(1);
		}
		catch (SQLException sqe) {
			// Database errors are rethrown as SurveyException carrying the statement, so
			// runStatistics, which catches only SQLException, lets them reach the caller.
			throw new SurveyException(Strings.StringTable.getString(367087)+ sqe.toString(), ps);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(366958) + sqe.toString());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(367018) + sqe.toString());
				}
			}
		}
	}
	
	/**
	 * Runs an aggregate variance query and returns its first column; the parameters are bound the
	 * same way as in queryMedian.
	 */
	private double queryVariance(Connection conn, String sql, Question question, int tagFieldIndex, int row, int column) throws SurveyException {
			
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			
			// fill up params
			ps = conn.prepareStatement(sql);
			ps.setLong(1, question.getQuestionId());
			
			if (tagFieldIndex > -1) {
				ps.setInt(2, tagFieldIndex);
			} else if (row > -1) {
				ps.setInt(2, row);
				ps.setInt(3, column);
			}
			
			rs = ps.executeQuery();
			// A variance query must return a row. Having none is reported as a SurveyException
			// rather than a variance of 0.
			if (!rs.next())
				throw new SurveyException(2, Strings.StringTable.getString(366715));
			// The value is read by position, so a variance query without an alias works too;
			// getDouble reads a SQL NULL as 0.
			return rs.getDouble(1);
		}
		catch (SQLException sqe) {
			// SQL errors become a SurveyException carrying the statement, as in queryMedian.
			throw new SurveyException(Strings.StringTable.getString(366920) + sqe.toString(), ps);
		}
		finally {
			if (rs != null) {
				try { rs.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(366787) + sqe.toString());
				}
			}
			if (ps != null) {
				try { ps.close(); }
				catch (SQLException sqe) {
					LOG.warn(Strings.StringTable.getString(366849) + sqe.toString());
				}
			}
		}
	}
	
	/**
	 * Rounds half up to the given number of decimal places. roundTo(3.14159, 2) gives 3.14,
	 * roundTo(0.125, 2) gives 0.13, and places 0 rounds to a whole number. A negative places value
	 * rounds to tens and beyond, so roundTo(47, -1) gives 50.
	 */
	public static double roundTo(double num, int places) {
		
		double toPowersOfTen = Math.pow(10, places);
		if (toPowersOfTen <= 0)
			toPowersOfTen = 1;
		return (Math.round(num * toPowersOfTen)) / toPowersOfTen;
	}
}
