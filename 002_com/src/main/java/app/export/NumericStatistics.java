/*
 * Computes sum, count, minimum, maximum, average, interval frequencies, median and variance of
 * numeric survey answers and stores them in a ReportNumericBean. There are three public
 * writeNumericReport overloads: plain numeric question, essay tag field and matrix cell. Each
 * picks a long or decimal query pair, optionally extends it with detail and summary fragments,
 * looks up the frequency table stored for that answer in the ReportContext, and hands everything
 * to runStatistics. runStatistics opens one pooled connection, reads the totals, derives interval
 * borders and counts each interval, then calls one fill helper that reuses the same connection for
 * median and variance. Parameters are bound by position, so every query must take the question id
 * first, then the tag index or the column and row, with interval bounds placed between these in
 * the count queries.
 */
package app.export;

import app.errors.DataAccessException;
import app.errors.NumericReportWriter;
import encoder.StringTable;
import stats.FrequencyTable;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportData;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.NumericIntervalSet;
import com.bridalix.survey.util.UserAgentInfo;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Calculates sum, count, min, max, average, interval frequencies,
 * median and variance of numeric answers for reports.
 */
public class NumericStatistics implements NumericReportWriter
{

    /**
     * Logger for failed closes and for summary queries that return more than one row; its name
     * comes from StringTable.
     */
    private static final Logger logger = Logger.getLogger(StringTable.get(4776));

    /**
     * Summary queries for plain numeric answers select sum, count, minimum and maximum of one
     * column and take the question id as their only parameter. The inner join with OPS_Respondent
     * keeps only answers whose respondent row exists. The leading tab of each joined piece is the
     * only separator after words such as WHERE or AND, so edits must keep whitespace between the
     * concatenated pieces.
     */
    private final static String numericLongSummary =
        "SELECT SUM(RN.LongValue), " +
        "\t\tCOUNT(RN.LongValue), " +
        "\t\tMIN(RN.LongValue), " +
        "\t\tMAX(RN.LongValue) FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Decimal twin of numericLongSummary. runStatistics reads the four columns by position as sum,
     * count, min and max, so the select order must stay as it is.
     */
    private final static String numericDecSummary =
        "SELECT SUM(RN.DecValue), " +
        "\t\tCOUNT(RN.DecValue), " +
        "\t\tMIN(RN.DecValue), " +
        "\t\tMAX(RN.DecValue) FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Summary for an essay tag field. Its parameters are the question id and then the field index,
     * the order runStatistics binds when a tag position is given.
     */
    private final static String essayDecSummary =
        "SELECT SUM(REN.DecValue), " +
        "\t\tCOUNT(REN.DecValue), " +
        "\t\tMIN(REN.DecValue), " +
        "\t\tMAX(REN.DecValue) FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tREN.QuestionId = ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Long-valued variant of essayDecSummary with the same two parameters in the same order.
     */
    private final static String essayLongSummary =
        "SELECT SUM(REN.LongValue), " +
        "\t\tCOUNT(REN.LongValue), " +
        "\t\tMIN(REN.LongValue), " +
        "\t\tMAX(REN.LongValue) FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tREN.QuestionId = ? AND  " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Summary for one matrix cell. Its parameters are question id, column position and row
     * position, in the order runStatistics binds them for a matrix call.
     */
    private final static String matrixLongSummary =
        "SELECT SUM(RMN.LongValue), " +
        "\t\tCOUNT(RMN.LongValue), " +
        "\t\tMIN(RMN.LongValue), " +
        "\t\tMAX(RMN.LongValue) FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRMN.QuestionId = ? AND" +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    /**
     * Decimal variant of matrixLongSummary with the same three parameters.
     */
    private final static String matrixDecSummary =
        "SELECT SUM(RMN.DecValue), " +
        "\t\tCOUNT(RMN.DecValue), " +
        "\t\tMIN(RMN.DecValue), " +
        "\t\tMAX(RMN.DecValue) FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRMN.QuestionId = ? AND" +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND" +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    /**
     * Per-interval count and sum. Each query counts and sums values in the half-open range lower
     * <= value < upper, so a value equal to an upper border falls into the next interval.
     * runStatistics binds question id, lower and upper as parameters one to three.
     */
    private final static String numericDecCountSum =
        "SELECT COUNT(RN.DecValue), " +
        "SUM(RN.DecValue) FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND" +
        "\tRN.DecValue >= ? AND " +
        "\tRN.DecValue < ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Long-column variant of numericDecCountSum with the same three parameters.
     */
    private final static String numericLongCountSum =
        "SELECT COUNT(RN.LongValue), " +
        "SUM(RN.LongValue) FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.LongValue >= ? AND " +
        "\tRN.LongValue < ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Essay variant of the interval query. The bounds sit at positions two and three and the field
     * index moves to position four, which is where runStatistics binds it inside the interval
     * loop.
     */
    private final static String essayDecCountSum =
        "SELECT COUNT(REN.DecValue), " +
        "SUM(REN.DecValue) FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tREN.DecValue >= ? AND " +
        "\tREN.DecValue < ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Long variant of essayDecCountSum with the identical parameter order.
     */
    private final static String essayLongCountSum =
        "SELECT COUNT(REN.LongValue), " +
        "SUM(REN.LongValue) FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tREN.LongValue >= ? AND " +
        "\tREN.LongValue < ? AND" +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Matrix variant of the interval query. The bounds are at two and three, then the column at
     * four and the row at five.
     */
    private final static String matrixDecCountSum =
        "SELECT COUNT(RMN.DecValue), " +
        "SUM(RMN.DecValue) FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRMN.DecValue >= ? AND " +
        "\tRMN.DecValue < ? AND " +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    /**
     * Long variant of matrixDecCountSum with the same five parameters.
     */
    private final static String matrixLongCountSum =
        "SELECT COUNT(RMN.LongValue), " +
        "SUM(RMN.LongValue) FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRMN.LongValue >= ? AND " +
        "\tRMN.LongValue < ? AND" +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    /**
     * Value lists select only the answer column, with the same joins and filters as the summaries.
     * They add no ordering of their own.
     */
    private final static String numericLongValues =
        "SELECT RN.LongValue FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Matrix cell values; the parameters are question id, column and row.
     */
    private final static String matrixLongValues =
        "SELECT RMN.LongValue FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND" +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    private final static String essayLongValues =
        "SELECT REN.LongValue FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND" +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    private final static String numericDecValues =
        "SELECT RN.DecValue\t FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    private final static String matrixDecValues =
        "SELECT RMN.DecValue FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    private final static String essayDecValues =
        "SELECT REN.DecValue FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Sample variance by the one-pass formula: the sum of squares minus the squared sum over n,
     * all divided by n minus 1. With the values 2, 4, 6: the sum of squares is 56 and the sum is
     * 12, so 144 / 3 = 48, 56 - 48 = 8, and 8 / 2 = 4. The divisor becomes zero when only one row
     * matches.
     */
    private final static String numericLongVariance =
        "SELECT (SUM(RN.LongValue*RN.LongValue) - (((SUM(RN.LongValue))*(SUM(RN.LongValue)))/COUNT(*))) " +
        "\t\t\t\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Same statistic through the database VAR aggregate instead of the explicit formula.
     */
    private final static String numericLongVar =
        "SELECT VAR(RN.LongValue) AS Variance FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";


    /**
     * Formula variant that casts the squared sum and the numerator to double before dividing. It
     * is meant for databases where requiresCast reports true.
     */
    private final static String numericLongVarianceCast =
        "SELECT CAST (SUM(RN.LongValue*RN.LongValue) - " +
        "\t\t( CAST ((SUM(RN.LongValue))*(SUM(RN.LongValue)) AS double) /COUNT(*)) AS double)" +
        "     / (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    /**
     * Matrix cell variance by the explicit formula, with the parameters question id, column and
     * row. fillMatrixStatistics uses it in summary mode when neither VAR nor casting is chosen.
     */
    private final static String matrixLongVariance =
        "SELECT (SUM(RMN.LongValue*RMN.LongValue) - (((SUM(RMN.LongValue))*(SUM(RMN.LongValue)))/COUNT(*))) " +
        "\t\t\t\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    /**
     * Matrix VAR variant. It is picked first whenever supportsVarFunction reports true.
     */
    private final static String matrixLongVar =
        "SELECT VAR(RMN.LongValue) AS Variance FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";


    /**
     * Matrix cast variant. It is picked when VAR is not supported but requiresCast is true.
     */
    private final static String matrixLongVarianceCast =
        "SELECT CAST ((SUM(RMN.LongValue*RMN.LongValue) -(CAST (((SUM(RMN.LongValue))*(SUM(RMN.LongValue))) AS double " +
        "\t) /COUNT(*))) AS double )/ (COUNT(*) - 1) FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    /**
     * Essay tag variance by the explicit formula; the parameters are question id and then field
     * index.
     */
    private final static String essayLongVariance =
        "SELECT (SUM(REN.LongValue*REN.LongValue) - (((SUM(REN.LongValue))*(SUM(REN.LongValue)))/COUNT(*))) " +
        "\t\t\t\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    private final static String essayLongVar =
        "SELECT VAR(REN.LongValue) AS Variance FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Essay cast variant. fillTagStatistics uses it in summary mode when VAR is not supported and
     * a cast is required.
     */
    private final static String essayLongVarianceCast =
        "SELECT CAST (( SUM(REN.LongValue*REN.LongValue) - " +
        "\t( CAST ((SUM(REN.LongValue))*(SUM(REN.LongValue)) AS DOUBLE)/COUNT(*))) AS DOUBLE) " +
        "\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";

    /**
     * Decimal variance by the explicit formula. The fill helpers never switch their decimal
     * queries on VAR or cast support; that choice exists only for long values.
     */
    private final static String numericDecVariance =
        "SELECT (SUM(RN.DecValue*RN.DecValue) - (((SUM(RN.DecValue))*(SUM(RN.DecValue)))/COUNT(*))) " +
        "\t\t\t\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseNumeric RN, " +
        "OPS_Respondent R WHERE" +
        "\tRN.QuestionId = ? AND " +
        "\tRN.RespondentId = R.RespondentId ";

    private final static String matrixDecVariance =
        "SELECT (SUM(RMN.DecValue*RMN.DecValue) - (((SUM(RMN.DecValue))*(SUM(RMN.DecValue)))/COUNT(*))) " +
        "\t\t\t\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN, " +
        "OPS_Respondent R WHERE" +
        "\tRM.QuestionId = ? AND " +
        "\tRM.ColumnPosition = ? AND " +
        "\tRM.RowPosition = ? AND " +
        "\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND " +
        "\tRM.RespondentId = R.RespondentId ";

    private final static String essayDecVariance =
        "SELECT (SUM(REN.DecValue*REN.DecValue) - (((SUM(REN.DecValue))*(SUM(REN.DecValue)))/COUNT(*))) " +
        "\t\t\t\t/ (COUNT(*) - 1) AS Variance FROM " +
        "\tOPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN, " +
        "OPS_Respondent R WHERE" +
        "\tRE.QuestionId = ? AND " +
        "\tRE.FieldIndex = ? AND " +
        "\tRE.ResponseEssayId = REN.ResponseEssayId AND " +
        "\tRE.RespondentId = R.RespondentId ";


    // number of intervals when the borders are taken from the value range
    private static final int intervalCount = 10;

    /**
     * avg, min, max
     * use long or dec columns based on numerictype
     * use interval size based on required
     *
     */
    public void writeNumericReport(
        ReportContext context,
        ReportElement re,
        ReportNumericBean rnb,
        Question q,
        boolean summary, boolean detail)

        throws DataAccessException {
        // The report id is concatenated into the detail query text rather than bound, so
        // runStatistics only has to bind question-level parameters.
        long reportId = context.getReportId();

        StringBuffer buf = new StringBuffer(); //query for showing statistics for this numeric or for a row or column of this matrix
        StringBuffer buf1 = new StringBuffer(); //query for the interval of this numeric, or interval of a row-column pair of this matrixItem
        // The cast requires q to be a QuestionNumeric; any other Question subtype throws
        // ClassCastException before any query runs.
        boolean dec = ((QuestionNumeric) q).getNumericType()
            == 2; //is this a decimal-numeric;
        //otherwise long-numeric
        if (dec) {
            // Detail mode assembles both queries from StringTable fragments, with the report id
            // appended after one of them. Summary mode takes a single fragment each. Whatever is
            // assembled must still take the question id as its first parameter, and the interval
            // query must take the lower and upper bounds as its second and third.
            if (detail) {
                buf.append(StringTable.get(336420));
                buf.append(StringTable.get(336504));
                buf.append(StringTable.get(330810));
                buf.append(StringTable.get(329588) + reportId);
                buf.append(StringTable.get(336576));
                buf.append(StringTable.get(329549));
                buf1.append(StringTable.get(336614));
                buf1.append(StringTable.get(329452));
                buf1.append(StringTable.get(329524));
                buf1.append(StringTable.get(336659));
                buf1.append(StringTable.get(336682));
                buf1.append(StringTable.get(329588) + reportId);
                buf1.append(StringTable.get(329607));
                buf1.append(StringTable.get(329549));
            } else {
                buf.append(StringTable.get(336704));
                buf1.append(StringTable.get(336900));
            }
        } else {
            if (detail) {
                buf.append(StringTable.get(337096));
                buf.append(StringTable.get(336504));
                buf.append(StringTable.get(330810));
                buf.append(StringTable.get(329588) + reportId);
                buf.append(StringTable.get(336576));
                buf.append(StringTable.get(329549));
                buf1.append(StringTable.get(337181));
                buf1.append(StringTable.get(329452));
                buf1.append(StringTable.get(329524));
                buf1.append(StringTable.get(337228));
                buf1.append(StringTable.get(337252));
                buf1.append(StringTable.get(329588) + reportId);
                buf1.append(StringTable.get(329607));
                buf1.append(StringTable.get(329549));

            } else {
                buf.append(StringTable.get(337275));
                buf1.append(StringTable.get(337475));
            }
        }
        // When summary is false, the same extra fragment goes onto both queries, so both are
        // filtered alike. This matters because the last interval is computed as the total minus
        // the counted intervals, so totals and interval counts must cover the same rows.
        if (!summary) {
            buf.append(StringTable.get(165488));
            buf1.append(StringTable.get(165488));
        }
        // ft stays null when the context holds no entry for this question. A null table makes
        // intervals fall back to borders taken from the value range.
        FrequencyTable ft = null;
        ReportData rd = context.getEntry(q.getQuestionId());
        if (rd != null) {
            ft = rd.getExtra();
        }
        // Passing -1 for tag, column and row tells runStatistics to bind only the question id and
        // to decide integral from the numeric type.
        runStatistics(buf.toString(), buf1.toString(), rnb, ft, reportId, re, q,
                      summary, detail, -1, -1, -1);
    }

    public void writeNumericReport(
        ReportContext context,
        ReportElement re,
        ReportNumericBean rnb, Question nq,
        boolean summary,
        boolean detail, int tagIndex)
        throws DataAccessException {
        long reportId = context.getReportId();

        StringBuffer buf = new StringBuffer(); //query for showing statistics for this numeric or for a row or column of this matrix
        StringBuffer intervalBuff = new StringBuffer(); //query for the interval of this numeric, or interval of a row-column pair of this matrixItem
        // tagIndex must address an existing tag field. The same index is later bound as the
        // FieldIndex parameter, so tag positions and stored field indexes must follow one
        // numbering.
        QuestionTagField qtf = nq.getTagFieldAt(tagIndex);
        boolean dec = qtf.getTagFieldType() == 5; //decimal essay tag field
        if (dec) {
            // Detail queries are assembled from fragments, as in the numeric overload. Summary
            // mode uses the static essay strings, whose parameter order runStatistics relies on:
            // question id and field index for the totals, and question id, lower, upper, field
            // index for the counts.
            if (detail) {
                buf.append(StringTable.get(335705));
                buf.append(StringTable.get(335790));
                buf.append(StringTable.get(325808));
                buf.append(StringTable.get(333547));
                buf.append(StringTable.get(333571));
                buf.append(StringTable.get(329588) + reportId);
                buf.append(StringTable.get(335886));
                buf.append(StringTable.get(333009));
                intervalBuff.append(StringTable.get(335924));
                intervalBuff.append(StringTable.get(332820));
                intervalBuff.append(StringTable.get(335971));
                intervalBuff.append(StringTable.get(335996));
                intervalBuff.append(StringTable.get(336020));
                intervalBuff.append(StringTable.get(333547));
                intervalBuff.append(StringTable.get(329588) + reportId);
                intervalBuff.append(StringTable.get(333571));
                intervalBuff.append(StringTable.get(333048));
                intervalBuff.append(StringTable.get(333009));
            } else {
                buf.append(essayDecSummary);
                intervalBuff.append(essayDecCountSum);
            }
        } else {
            if (detail) {
                buf.append(StringTable.get(336043));
                buf.append(StringTable.get(336132));
                buf.append(StringTable.get(325808));
                buf.append(StringTable.get(333547));
                buf.append(StringTable.get(333571));
                buf.append(StringTable.get(329588) + reportId);
                buf.append(StringTable.get(335886));
                buf.append(StringTable.get(333009));
                intervalBuff.append(StringTable.get(336227));
                intervalBuff.append(StringTable.get(336276));
                intervalBuff.append(StringTable.get(335971));
                intervalBuff.append(StringTable.get(336371));
                intervalBuff.append(StringTable.get(336396));
                intervalBuff.append(StringTable.get(333547));
                intervalBuff.append(StringTable.get(329588) + reportId);
                intervalBuff.append(StringTable.get(333571));
                intervalBuff.append(StringTable.get(333048));
                intervalBuff.append(StringTable.get(333009));
            } else {
                buf.append(essayLongSummary);
                intervalBuff.append(essayLongCountSum);
            }
        }
        // Both queries get the same fragment so the remainder interval stays consistent with the
        // totals.
        if (!summary) {
            buf.append(StringTable.get(165488));
            intervalBuff.append(StringTable.get(165488));
        }

        // use the frequency borders of this tag field, if available
        FrequencyTable ft = null;
        // The section is looked up by the tag's id, while the queries filter by its position.
        ReportData rd = context.getEntry(nq.getQuestionId());
        if (rd != null) {
            ft = rd.getSection(qtf.getTagId());
        }

        // Only the tag position is set; column and row stay -1, so parameter two is the field
        // index.
        runStatistics(buf.toString(), intervalBuff.toString(), rnb, ft, reportId,
                      re, nq, summary, detail, tagIndex, -1, -1);
    }

    /**
     * avg, min, max
     * use long or dec columns based on matritemtype
     * use interval size based on required
     */
    public void writeNumericReport(
        ReportContext context,
        ReportElement re,
        ReportNumericBean rnb, Question mq,
        boolean summary, boolean detail, int colPos, int rowPos)
        throws DataAccessException {
        long reportId = context.getReportId();

        StringBuffer buf = new StringBuffer();
        StringBuffer intervalBuff = new StringBuffer();
        // The cast requires mq to be a MatrixQuestion. The item's type code picks the decimal or
        // long queries, and runStatistics later reads the same item again to decide integral.
        boolean dec = ((MatrixQuestion) mq).getMatrixItem(colPos, rowPos).getType()
            == 7;
        if (dec) {
            // Detail queries are built from fragments with the report id appended. Summary mode
            // uses the static matrix strings, which take question id, column and row.
            if (detail) {
                buf.append(StringTable.get(335058));
                buf.append(StringTable.get(335143));
                buf.append(StringTable.get(335240));
                buf.append(StringTable.get(323813));
                buf.append(StringTable.get(335265));
                buf.append(StringTable.get(335289));
                buf.append(StringTable.get(329588) + reportId);
                buf.append(StringTable.get(335337));
                buf.append(StringTable.get(332021));

                intervalBuff.append(StringTable.get(335375));
                intervalBuff.append(StringTable.get(331268));
                intervalBuff.append(StringTable.get(326506));
                intervalBuff.append(StringTable.get(335422));
                intervalBuff.append(StringTable.get(335446));
                intervalBuff.append(StringTable.get(326531));
                intervalBuff.append(StringTable.get(326559));
                intervalBuff.append(StringTable.get(335469));
                intervalBuff.append(StringTable.get(329588) + reportId);
                intervalBuff.append(StringTable.get(320623));
                intervalBuff.append(StringTable.get(332021));
            } else {
                buf.append(matrixDecSummary);
                intervalBuff.append(matrixDecCountSum);
            }
        } else {
            if (detail) {
                buf.append(StringTable.get(335518));
                buf.append(StringTable.get(335143));
                buf.append(StringTable.get(335240));
                buf.append(StringTable.get(323813));
                buf.append(StringTable.get(335265));
                buf.append(StringTable.get(335289));
                buf.append(StringTable.get(329588) + reportId);
                buf.append(StringTable.get(335337));
                buf.append(StringTable.get(332021));

                intervalBuff.append(StringTable.get(335607));
                intervalBuff.append(StringTable.get(331268));
                intervalBuff.append(StringTable.get(326506));
                intervalBuff.append(StringTable.get(335656));
                intervalBuff.append(StringTable.get(335681));
                intervalBuff.append(StringTable.get(326531));
                intervalBuff.append(StringTable.get(326559));
                intervalBuff.append(StringTable.get(335469));
                intervalBuff.append(StringTable.get(329588) + reportId);
                intervalBuff.append(StringTable.get(320623));
                intervalBuff.append(StringTable.get(332021));
            } else {
                buf.append(matrixLongSummary);
                intervalBuff.append(matrixLongCountSum);
            }
        }

        // Both queries get the same fragment, as in the other overloads, so totals and interval
        // counts match.
        if (!summary) {
            buf.append(StringTable.get(165488));
            intervalBuff.append(StringTable.get(165488));
        }

        // use the frequency borders of this matrix item, if available
        FrequencyTable ft = null;
        ReportData rd = context.getEntry(mq.getQuestionId());
        if (rd != null) {
            // The matrix key is built with row before column, whereas the query parameters put
            // column before row.
            ft = rd.getItem(Utilities.getMatrixKey(rowPos, colPos));
        }

        // A tag index of -1 marks a matrix call; runStatistics binds column then row after the
        // question id.
        runStatistics(buf.toString(), intervalBuff.toString(), rnb, ft, reportId,
                      re, mq, summary, detail, -1, colPos, rowPos);
    }

    /**
     * Runs the summary query, then the per-interval queries, and fills the bean.
     *
     * @param query    summary query (sum, count, min, max)
     * @param query1   per-interval count and sum query
     */
    private void runStatistics(
        String query, String query1,
        ReportNumericBean rnb, FrequencyTable ft,
        long reportId,
        ReportElement re,
        Question q, boolean summary, boolean detail,
        int questionTagPosition, int columnPosition, int rowPosition)
        throws DataAccessException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        PreparedStatement intervalPstmt = null;
        ResultSet intervalRs = null;
        Connection conn = null;

        // totalRowCount stays 0 when the summary returns no row, which leads to the empty-interval
        // return further down.
        double dblSum;
        long totalRowCount = 0;
        // true when the values are whole numbers
        boolean integral = true;
        try {
            // One connection serves the summary, every interval query, and the fill helper's
            // median and variance queries. It is closed only in the finally block, so the helpers
            // must not close it.
            conn = ConnectionPoolManager.openConnection();
            pstmt = conn.prepareStatement(query);
            // Parameter one is always the question id. The branches below add the tag index, or
            // the column and row, matching the static query strings.
            pstmt.setLong(1, q.getQuestionId());

            // A tag call binds the field index and counts values as whole numbers only for tag
            // field type 4.
            if (questionTagPosition > -1) {
                pstmt.setInt(2, questionTagPosition);
                integral = (q.getTagFieldAt(questionTagPosition).getTagFieldType() == 4);
            }

            // A matrix call binds column and row, and integral comes from the item type. Callers
            // set either a tag position or a column, never both, so parameter two is bound only
            // once.
            if (columnPosition > -1) {
                pstmt.setInt(2, columnPosition);
                pstmt.setInt(3, rowPosition);
                integral = (((MatrixQuestion) q).getMatrixItem(
                    columnPosition, rowPosition).getType() == 6);
            }

            // With neither set, the answer is a plain numeric question and its numeric type
            // decides integral.
            if (questionTagPosition == -1 && columnPosition == -1) {
                integral = (((QuestionNumeric) q).getNumericType() == 1);
            }


            rs = pstmt.executeQuery();

            // Columns are read by position: sum, count, min, max. An empty aggregate sum comes
            // back as SQL NULL, which getDouble reads as 0.
            if (rs.next()) {
                dblSum = rs.getDouble(1);
                rnb.setTotalSum(dblSum);
                totalRowCount = rs.getLong(2);
                rnb.setTotalRespondentCountQuestion(totalRowCount);
                // Min, max and average are set only when at least one value exists; otherwise they
                // stay unset and the checks below return before reading them. Example: a sum of 30
                // over 4 rows gives an average of 7.5.
                if (totalRowCount > 0) {
                    rnb.setMin(new Double(rs.getDouble(3)));
                    rnb.setMax(new Double(rs.getDouble(4)));
                    rnb.setAverage(
                        new Double(rnb.getTotalSum() / totalRowCount));
                }
            }
            // An aggregate without grouping returns one row. A second row is only logged, and the
            // first row's values are kept.
            if (rs.next()) {
                logger.warn(
                    StringTable.get(334471) +
                    q.getQuestionId());
            }
            rs.close();
            pstmt.close();
            // Nulling after the explicit close lets the finally block close only what is still
            // open.
            rs = null;
            pstmt = null;

            //check for do not want interval information
            if (!re.getReportType(2)) {
                NumericIntervalSet nins = new NumericIntervalSet();
                rnb.setIntervalRangeNumberArray(nins);
                return;
            }

            // No answers: store an empty interval set and stop before min and max, which were
            // never set, are read.
            if (totalRowCount == 0) {
                //set empty interval set
                NumericIntervalSet nins = new NumericIntervalSet();
                rnb.setIntervalRangeNumberArray(nins);

                nins = rnb.getIntervalRangeNumberArray();
                return;
            }

            //check that there is a range available
            if (( (rnb.getMin()).doubleValue())
                >=
                ( (rnb.getMax()).doubleValue()))
                //data is uniformly the same
            {
                //set empty interval set
                NumericIntervalSet nins = new NumericIntervalSet();
                // Min not below max means every value is the same. The median is then that value
                // and the variance is 0, so no further queries run. Reaching the fill helpers
                // therefore implies the summary counted at least two values.
                rnb.setIntervalRangeNumberArray(nins);
                //if data uniformly the same, then
                //median is the minimum and variance is 0
                rnb.setMedian(rnb.getMin());
                rnb.setVariance(new Double(0));

                return;
            }

            // Borders come from the stored frequency table when it has any, and otherwise from the
            // min–max range.
            NumericIntervalSet nins = intervals(re, ft, integral, rnb.getMin(),
                                                rnb.getMax());


            // nia holds the per-interval counts and nda the per-interval sums, indexed like the
            // interval set.
            int nLen = nins.size();
            int[] nia = new int[nLen];
            double[] nda = new double[nLen];
            long countSum = 0;
            double doubleSum = 0;

            // the last interval is filled from the totals below
            for (int axis = 0; axis <= nLen - 2; axis++) {
                // Each interval gets its own prepared statement, closed before the next pass.
                // Bounds are bound as doubles even for long columns. The tag index, or the column
                // and row, follow the bounds at four and five, unlike the summary query where they
                // start at two.
                intervalPstmt = conn.prepareStatement(query1);
                intervalPstmt.setLong(1, q.getQuestionId());
                intervalPstmt.setDouble(2, nins.getLower(axis));
                intervalPstmt.setDouble(3, nins.getUpper(axis));
                if (questionTagPosition > -1) {
                    intervalPstmt.setInt(4, questionTagPosition);
                }

                if (columnPosition > -1) {
                    intervalPstmt.setInt(4, columnPosition);
                    intervalPstmt.setInt(5, rowPosition);
                }

                intervalRs = intervalPstmt.executeQuery();

                // If no row comes back, the slot keeps the 0 it got when the array was created.
                if (intervalRs.next()) {
                    nia[axis] = intervalRs.getInt(1);
                    nda[axis] = intervalRs.getDouble(2);
                }

                // Running totals over the queried intervals; the remainder computation below needs
                // them.
                countSum += nia[axis];
                doubleSum += nda[axis];

                intervalRs.close();
                intervalPstmt.close();
                intervalRs = null;
                intervalPstmt = null;
            }

            //cast long to int should cause no problem
            nia[nLen - 1] = (int)
                ( (rnb.getTotalRespondentCountQuestion()) -
                 countSum);
            // The last interval is never queried; it gets the total count and sum minus everything
            // counted so far. Because the queries use value < upper, this remainder also picks up
            // values equal to the maximum. Example: 20 values summing to 300, with the first
            // intervals counting 17 values summing to 240, leaves 3 values summing to 60 for the
            // last one.
            nda[nLen - 1] = ( (rnb.getTotalSum()) - doubleSum);
            // The bean receives the interval set and both arrays, which share the same indexes.
            rnb.setIntervalRangeNumberArray(nins);
            rnb.setAbsoluteFrequencyArray(nia);
            rnb.setSumArray(nda);

            // The fill helper matches the kind of call. A plain question gets median and variance
            // only when its question type is 2.
            if (questionTagPosition > -1) {
                fillTagStatistics(
                    conn, rnb, q, questionTagPosition, integral, detail, reportId, summary);
            } else if (columnPosition > -1) {
                fillMatrixStatistics(
                    conn, rnb, q, columnPosition, rowPosition, integral, detail, reportId, summary);
            } else {
                if (q.getQuestionType() == 2) {
                    fillNumericStatistics(conn, rnb, q, integral, detail, reportId, summary);
                }
            }
        } catch (SQLException e) {
            // mark the result as not calculable and log the failing queries
            rnb.setUnableToCalculate(true);
            // SQL failures mark the bean and are logged together with both query texts, but are
            // not rethrown. A DataAccessException from a fill helper passes on to the caller after
            // the finally block runs.
            Utilities.logError(
                null,
                e,
                StringTable.get(334578) +
                q.getQuestionId() +
                StringTable.get(334659) +
                StringTable.get(334681) +
                query +
                StringTable.get(334696) + query1);

        } finally {
            // Each resource is closed on its own, so a failing close is logged without stopping
            // the others. The interval objects are non-null here only when an exception left the
            // interval loop midway.
            if (intervalRs != null) {
                try {
                    intervalRs.close();
                } catch (SQLException ignore) {
                    logger.warn(StringTable.get(334712) + ignore.toString());
                }
            }

            if (intervalPstmt != null) {
                try {
                    intervalPstmt.close();
                } catch (SQLException ignore) {
                    logger.warn(StringTable.get(334779) + ignore.toString());
                }
            }

            // rs and pstmt are still set only when the summary stage threw before its explicit
            // close.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                    logger.warn(StringTable.get(334854) + ignore.toString());
                }
            }

            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException ignore) {
                    logger.warn(StringTable.get(334920) + ignore.toString());
                }
            }

            // The connection is closed last, after everything created from it.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignore) {
                    logger.warn(StringTable.get(334994) + ignore.toString());
                }
            }
        }
    }

    /**
     * Takes the interval borders from the frequency table if it has any,
     * otherwise from the value range.
     */
    private NumericIntervalSet intervals(
        ReportElement re, FrequencyTable ft,
        boolean integral, double min, double max) {
        NumericIntervalSet nins;

        // A missing table, or one with no borders, falls back to borders taken from the min–max
        // range.
        if (ft == null || ft.getBorderCount() <= 0) {
            nins = intervalsFromRange(re, integral, min, max);
        } else {
            nins = intervalsFromFrequencies(ft, integral, min, max);
        }
        return nins;
    }

    /**
     * get set of intervals based on FrequencyTable information
     */
    private NumericIntervalSet intervalsFromFrequencies(
        FrequencyTable ft,
        boolean integral,
        double min,
        double max) {
        NumericIntervalSet nins = new NumericIntervalSet();

        // ftLen must be at least 1, since the first and last borders are read unconditionally;
        // intervals only calls this method when that holds.
        int ftLen = ft.getBorderCount();
        // Both border arrays are fetched, and integral decides which one is used.
        int[] ia = ft.getLongBorders();
        double[] da = ft.getDecBorders();

        int axis = 0;
        double basebase; //will be used as a base for subsequent ranges
        // Example with borders 10, 20, 30 and values from 5 to 42: the intervals are 5–10, 10–20,
        // 20–30 and 30–42. With min at 10 or above the first one is left out, and with max at 30
        // or below the last one is.
        if (integral) {
            //initial range
            basebase = ia[axis];
            // The leading interval exists only when some value lies below the first border.
            if (min < basebase) {
                nins.add(min, basebase);
            }

            //inner ranges
            for (axis = 0; axis < ftLen - 1; axis++) {
                // Consecutive borders form the inner intervals, ftLen minus one of them.
                nins.add(ia[axis], ia[axis + 1]);
            }
            axis = ftLen - 1;
            //final range
            basebase = ia[axis];
            // The trailing interval exists only when values exceed the last border. Its upper end
            // is the maximum itself, which the remainder count in runStatistics covers.
            if (max > basebase) {
                nins.add(basebase, max);
            }
        } else //dec type
        {
            //initial range
            basebase = da[axis];
            // Same layout, using the decimal borders.
            if (min < basebase) {
                nins.add(min, basebase);
            }

            //inner ranges
            for (axis = 0; axis < ftLen - 1; axis++) {
                nins.add(da[axis], da[axis + 1]);
            }
            axis = ftLen - 1;
            //final range
            basebase = da[axis];
            if (max > basebase) {
                nins.add(basebase, max);
            }
        }
        return nins;
    }

    /**
     * get list of intervals based on the value range
     */
    private NumericIntervalSet intervalsFromRange(
        ReportElement re,
        boolean integral,
        double min,
        double max) {
        // The span over ten gives the raw width. Example: min 0 and max 95 give a width of 9.5.
        double span = max - min;
        double range = span / intervalCount;
        double roundedrange;
        // The precision is the report element's number of decimal places; it affects only decimal
        // values, since whole numbers use 0.
        int precision = re.getNumericPrecision();
        double basebase = min;

        if (integral) {
            // Whole numbers round the width to an integer, and the start stays at min. 9.5 becomes
            // 10 because Math.round rounds halves up.
            roundedrange = roundToPrecision(range, 0);
        } else {
            // start at or just below the minimum
            basebase = roundToPrecision(min, precision);
            if (basebase > min) {
                double pp = 1;
                // A precision of 0 or below keeps a step of 1.
                if (precision > 0) {
                    pp = 1.0 / Math.pow(10, precision);
                }
                basebase = basebase - pp;
            }
            // The width is rounded to the same precision. Example: min 1.234 and max 5.678 give a
            // raw width of 0.4444, which becomes 0.4 at precision 1.
            roundedrange = roundToPrecision(range, precision);
        }
        // widen the intervals by one unit when they do not reach the maximum
        if (basebase + roundedrange * intervalCount < max) {
            // Ten rounded widths may fall short of the maximum. Whole-number example: min 0, max
            // 94, width 9.4 rounds to 9; ten steps reach only 90, so the width grows to 10 and the
            // last interval ends at 100. Decimal example: start 1.2, width 0.4 reaches 5.2 <
            // 5.678, so the width grows to 0.5 and the tenth interval ends at 6.2.
            double pp = 1;
            if (!integral && precision > 0) {
                pp = 1.0 / Math.pow(10, precision);
            }

            roundedrange += pp;
        }

        NumericIntervalSet borders = new NumericIntervalSet();
        // Whole-number spans under ten get one unit-wide interval per value, from the minimum
        // through the maximum; the computed width is not used here. Example: values 3 to 8 give
        // six intervals, 3–4 up to 8–9.
        if (integral && span < intervalCount) {
            // small whole-number range: one interval per value
            for (long rlong = (long) basebase; rlong <= max; rlong++) {
                borders.add(rlong, (rlong + 1));
            }
        } else {
            // Otherwise exactly ten intervals of the rounded width are built. Each border is
            // rounded again at the same precision, which hides floating-point drift from the
            // repeated additions.
            int prec = integral ? 0 : precision;

            double limit = basebase + roundedrange;
            for (int sslock = 0; sslock < intervalCount; sslock++) {
                borders.add(roundToPrecision(basebase, prec),
                            roundToPrecision(limit, prec));
                // Start and limit advance together, so adjacent intervals share a border and leave
                // no gap.
                basebase = basebase + roundedrange;
                limit = limit + roundedrange;
            }
        }
        return borders;
    }

    /**
     * Queries median and variance of a numeric essay tag field.
     */
    private void fillTagStatistics(
        Connection conn,
        ReportNumericBean rnb,
        Question q,
        int tagIndex,
        boolean integral,
        boolean detail, long reportId, boolean summary) throws DataAccessException {
        double longSum = 0;
        double decSum = 0;

        StringBuffer queryBuf = new StringBuffer();
        StringBuffer queryBuf1 = new StringBuffer();
        // The global UserAgentInfo picks the variance query form: VAR support is checked first,
        // then whether casts are required, and otherwise the plain formula is used. The choice
        // applies only to whole-number values.
        UserAgentInfo userAgentInfo = SystemGlobals.getFileSender();
        boolean useVar = userAgentInfo.supportsVarFunction();
        boolean useCast = userAgentInfo.requiresCast();

        if (integral) {
            // Detail queries come from StringTable fragments with the report id appended. They
            // must take the question id and then the field index, since queryMedian and
            // queryVariance bind exactly those.
            if (detail) {
                queryBuf.append(StringTable.get(332798));
                queryBuf.append(StringTable.get(332820));
                queryBuf.append(StringTable.get(332916));
                queryBuf.append(StringTable.get(332940));
                queryBuf.append(StringTable.get(332963));
                queryBuf.append(StringTable.get(333009));
                queryBuf.append(StringTable.get(329588) + reportId);
                queryBuf.append(StringTable.get(333048));
                if (useVar) {
                    queryBuf1.append(StringTable.get(333087));
                } else if (useCast) {
                    queryBuf1.append(StringTable.get(333126));
                    queryBuf1.append(StringTable.get(333177));
                    queryBuf1.append(StringTable.get(333262));
                } else {
                    queryBuf1.append(StringTable.get(333293));
                    queryBuf1.append(StringTable.get(333393));
                }
                queryBuf1.append(StringTable.get(333425));
                queryBuf1.append(StringTable.get(333521));
                queryBuf1.append(StringTable.get(333547));
                queryBuf1.append(StringTable.get(333571));
                queryBuf1.append(StringTable.get(333009));
                queryBuf1.append(StringTable.get(329588) + reportId);
                queryBuf1.append(StringTable.get(333048));
            } else {
                queryBuf.append(StringTable.get(333618));
                if (useVar) {
                    queryBuf1.append(StringTable.get(333841));
                } else if (useCast) {
                    queryBuf1.append(essayLongVarianceCast);
                } else {
                    queryBuf1.append(essayLongVariance);
                }
            }
        } else {
            if (detail) {
                queryBuf.append(StringTable.get(334082));
                queryBuf.append(StringTable.get(332820));
                queryBuf.append(StringTable.get(332916));
                queryBuf.append(StringTable.get(332940));
                queryBuf.append(StringTable.get(333571));
                queryBuf.append(StringTable.get(333009));
                queryBuf.append(StringTable.get(329588) + reportId);
                queryBuf.append(StringTable.get(333048));
                queryBuf1.append(StringTable.get(334103));
                queryBuf1.append(StringTable.get(329945));
                queryBuf1.append(StringTable.get(332820));
                queryBuf1.append(StringTable.get(332916));
                queryBuf1.append(StringTable.get(332940));
                queryBuf1.append(StringTable.get(333571));
                queryBuf1.append(StringTable.get(333009));
                queryBuf1.append(StringTable.get(329588) + reportId);
                queryBuf1.append(StringTable.get(333048));
            } else {
                queryBuf.append(StringTable.get(334199));
                queryBuf1.append(essayDecVariance);
            }
        }
        // When summary is false, the same extra fragment is appended to both queries, matching
        // what the summary and interval queries received in the caller.
        if (!summary) {
            queryBuf.append(StringTable.get(165488));
            queryBuf1.append(StringTable.get(165488));
        }

        // A final fragment chosen by integral is appended to the median query only. queryMedian
        // picks rows by position, so this query must return the values in ascending order.
        if (integral) {
            queryBuf.append(StringTable.get(334422));
        } else {
            queryBuf.append(StringTable.get(334447));
        }
        // Both queries reuse the caller's connection. A failure throws DataAccessException, which
        // runStatistics does not catch.
        double dblMedian = queryMedian(
            conn, queryBuf.toString(), q, tagIndex, -1, -1);
        rnb.setMedian(new Double(dblMedian));

        // runStatistics calls these helpers only after its summary found min below max, so at
        // least two answers were counted there.
        double dblVariance = queryVariance(
            conn, queryBuf1.toString(), q, tagIndex, -1, -1);
        rnb.setVariance(new Double(dblVariance));
    }

    /**
     * Queries median and variance of a numeric matrix item.
     */
    private void fillMatrixStatistics(
        Connection conn,
        ReportNumericBean rnb,
        Question q,
        int colPos,
        int rowPos,
        boolean integral,
        boolean detail, long reportId, boolean summary) throws DataAccessException {
        double longSum = 0;
        double decSum = 0;

        StringBuffer queryBuf = new StringBuffer();
        StringBuffer queryBuf1 = new StringBuffer();
        // Same VAR, cast or formula selection as the tag helper; the queries here take question
        // id, column and row.
        UserAgentInfo userAgentInfo = SystemGlobals.getFileSender();
        boolean useVar = userAgentInfo.supportsVarFunction();
        boolean useCast = userAgentInfo.requiresCast();

        if (integral) {
            if (detail) {
                queryBuf.append(StringTable.get(331246));
                queryBuf.append(StringTable.get(331268));
                queryBuf.append(StringTable.get(326506));
                queryBuf.append(StringTable.get(331366));
                queryBuf.append(StringTable.get(331394));
                queryBuf.append(StringTable.get(331419));
                queryBuf.append(StringTable.get(331468));
                queryBuf.append(StringTable.get(329588) + reportId);
                queryBuf.append(StringTable.get(320623));
                if (useVar) {
                    queryBuf1.append(StringTable.get(331506));
                } else if (useCast) {
                    queryBuf1.append(StringTable.get(331545));
                    queryBuf1.append(StringTable.get(331655));
                } else {
                    queryBuf1.append(StringTable.get(331698));
                    queryBuf1.append(StringTable.get(329945));
                }
                queryBuf1.append(StringTable.get(331798));
                queryBuf1.append(StringTable.get(331897));
                queryBuf1.append(StringTable.get(331922));
                queryBuf1.append(StringTable.get(331949));
                queryBuf1.append(StringTable.get(331973));
                queryBuf1.append(StringTable.get(332021));
                queryBuf1.append(StringTable.get(329588) + reportId);
                queryBuf1.append(StringTable.get(320623));
            } else {
                queryBuf.append(StringTable.get(332060));
                if (useVar) {
                    queryBuf1.append(matrixLongVar);
                } else if (useCast) {
                    queryBuf1.append(matrixLongVarianceCast);
                } else {
                    queryBuf1.append(matrixLongVariance);
                }
            }
        } else {
            if (detail) {
                queryBuf.append(StringTable.get(332315));
                queryBuf.append(StringTable.get(331268));
                queryBuf.append(StringTable.get(326506));
                queryBuf.append(StringTable.get(331366));
                queryBuf.append(StringTable.get(331394));
                queryBuf.append(StringTable.get(331419));
                queryBuf.append(StringTable.get(332021));
                queryBuf.append(StringTable.get(329588) + reportId);
                queryBuf.append(StringTable.get(320623));
                queryBuf1.append(StringTable.get(332336));
                queryBuf1.append(StringTable.get(329945));
                queryBuf1.append(StringTable.get(331268));
                queryBuf1.append(StringTable.get(332432));
                queryBuf1.append(StringTable.get(331922));
                queryBuf1.append(StringTable.get(331949));
                queryBuf1.append(StringTable.get(331973));
                queryBuf1.append(StringTable.get(332456));
                queryBuf1.append(StringTable.get(329588) + reportId);
                queryBuf1.append(StringTable.get(320623));
            } else {
                queryBuf.append(StringTable.get(332494));
                queryBuf1.append(matrixDecVariance);
            }
        }
        if (!summary) {
            queryBuf.append(StringTable.get(165488));
            queryBuf1.append(StringTable.get(165488));
        }

        // As in the tag helper, only the median query gets this ordering-related tail, which
        // queryMedian depends on.
        if (integral) {
            queryBuf.append(StringTable.get(332749));
        } else {
            queryBuf.append(StringTable.get(332774));
        }
        // Column and row are passed through so queryMedian binds them at positions two and three.
        double dblMedian = queryMedian(
            conn, queryBuf.toString(), q, -1, colPos, rowPos);
        rnb.setMedian(new Double(dblMedian));

        double dblVariance = queryVariance(
            conn, queryBuf1.toString(), q, -1, colPos, rowPos);
        rnb.setVariance(new Double(dblVariance));
    }

    /**
     * Queries median and variance of a numeric question.
     */
    private void fillNumericStatistics(
        Connection conn,
        ReportNumericBean rnb,
        Question q,
        boolean integral,
        boolean detail, long reportId, boolean summary) throws DataAccessException {
        double longSum = 0;
        double decSum = 0;

        StringBuffer queryBuf = new StringBuffer();
        StringBuffer queryBuf1 = new StringBuffer();
        // Same dialect selection as the other helpers; these queries take only the question id.
        UserAgentInfo userAgentInfo = SystemGlobals.getFileSender();
        boolean useVar = userAgentInfo.supportsVarFunction();
        boolean useCast = userAgentInfo.requiresCast();

        if (integral) {
            if (detail) {
                queryBuf.append(StringTable.get(329431));
                queryBuf.append(StringTable.get(329452));
                queryBuf.append(StringTable.get(329524));
                queryBuf.append(StringTable.get(329549));
                queryBuf.append(StringTable.get(329588) + reportId);
                queryBuf.append(StringTable.get(329607));
                if (useVar) {
                    queryBuf1.append(StringTable.get(329646));
                } else if (useCast) {
                    queryBuf1.append(StringTable.get(329684));
                    queryBuf1.append(StringTable.get(329731));
                    queryBuf1.append(StringTable.get(329815));
                } else {
                    queryBuf1.append(StringTable.get(329849));
                    queryBuf1.append(StringTable.get(329945));
                }

                queryBuf1.append(StringTable.get(329979));
                queryBuf1.append(StringTable.get(330052));
                queryBuf1.append(StringTable.get(329549));
                queryBuf1.append(StringTable.get(329588) + reportId);
                queryBuf1.append(StringTable.get(329607));
            } else {
                queryBuf.append(StringTable.get(330078));
                if (useVar) {
                    queryBuf1.append(StringTable.get(330208));
                } else if (useCast) {
                    queryBuf1.append(numericLongVarianceCast);
                } else {
                    queryBuf1.append(StringTable.get(330355));
                }
            }
        } else {
            if (detail) {
                queryBuf.append(StringTable.get(330593));
                queryBuf.append(StringTable.get(329452));
                queryBuf.append(StringTable.get(329524));
                queryBuf.append(StringTable.get(329549));
                queryBuf.append(StringTable.get(329588) + reportId);
                queryBuf.append(StringTable.get(329607));
                queryBuf1.append(StringTable.get(330614));
                queryBuf1.append(StringTable.get(330706));
                queryBuf1.append(StringTable.get(330739));
                queryBuf1.append(StringTable.get(330810));
                queryBuf1.append(StringTable.get(329549));
                queryBuf1.append(StringTable.get(329588) + reportId);
                queryBuf1.append(StringTable.get(329607));
            } else {
                queryBuf.append(StringTable.get(330835));
                queryBuf1.append(StringTable.get(330965));
            }
        }
        if (!summary) {
            queryBuf.append(StringTable.get(165488));
            queryBuf1.append(StringTable.get(165488));
        }

        if (integral) {
            queryBuf.append(StringTable.get(331199));
        } else {
            queryBuf.append(StringTable.get(331223));
        }
        // -1 for all positions makes queryMedian and queryVariance bind only the question id.
        double dblMedian = queryMedian(
            conn, queryBuf.toString(), q, -1, -1, -1);
        rnb.setMedian(new Double(dblMedian));

        double dblVariance = queryVariance(
            conn, queryBuf1.toString(), q, -1, -1, -1);
        rnb.setVariance(new Double(dblVariance));
    }

    /**
     * Returns the median of the ordered values selected by the query, 0 if there are none.
     */
    private double queryMedian(
        Connection pConn,
        String sql,
        Question q,
        int tagIndex,
        int colPos,
        int rowPos)
        throws DataAccessException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            // last() and absolute() below need a scrollable result set; on a forward-only one,
            // JDBC rejects these calls with an SQLException.
            pstmt = pConn.prepareStatement(sql,
                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                  ResultSet.CONCUR_READ_ONLY);
            pstmt.setLong(1, q.getQuestionId());
            // The tag index takes precedence over column and row; callers set only one kind.
            if (tagIndex > -1) {
                pstmt.setInt(2, tagIndex);
            } else if (colPos > -1) {
                pstmt.setInt(2, colPos);
                pstmt.setInt(3, rowPos);
            }

            resultSet = pstmt.executeQuery();
            int row = 0;
            // last() moves to the final row, so getRow gives the row count. A false result means
            // there are no rows, and the median is reported as 0.
            if (resultSet.last()) {
                row = resultSet.getRow();
            } else {
                return 0;
            }

            //  1 row only
            if (row == 1) {
                // With a single row, that value is the median.
                return resultSet.getDouble(1);
            }

            // absolute(row / 2) lands on the lower middle row for even counts and just before the
            // middle for odd ones. Four rows: rows 2 and 3 are read and averaged. Five rows: the
            // cursor is placed on row 2, then next() reads row 3.
            resultSet.absolute(row / 2);
            if (row % 2 == 0) {
                double a = resultSet.getDouble(1);
                resultSet.next();
                double b = resultSet.getDouble(1);
                return (a + b) / 2;
            } else {
                resultSet.next();
                return resultSet.getDouble(1);
            }
        } catch (SQLException e) {
            // SQL errors become a DataAccessException carrying the statement. The finally block
            // still closes the result set and statement, but not the connection, which belongs to
            // the caller.
            throw new DataAccessException(
                StringTable.get(329265) +
                e.toString(), pstmt);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    logger.warn(
                        StringTable.get(329302) +
                        e.toString());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.warn(
                        StringTable.get(329362) +
                        e.toString());
                }
            }
        }
    }

    /**
     * Returns the single value selected by the variance query.
     */
    private double queryVariance(
        Connection pConn,
        String sql,
        Question q,
        int tagIndex,
        int colPos,
        int rowPos)
        throws DataAccessException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            pstmt = pConn.prepareStatement(sql);
            pstmt.setLong(1, q.getQuestionId());
            if (tagIndex > -1) {
                pstmt.setInt(2, tagIndex);
            } else if (colPos > -1) {
                pstmt.setInt(2, colPos);
                pstmt.setInt(3, rowPos);
            }

            resultSet = pstmt.executeQuery();
            // The variance query yields one aggregate row, and getDouble turns an SQL NULL into 0.
            // No row at all is reported as a DataAccessException rather than as a value.
            if (resultSet.next()) {
                return resultSet.getDouble(1);
            } else {
                throw new DataAccessException(2, StringTable.get(329022));
            }
        } catch (SQLException e) {
            throw new DataAccessException(
                StringTable.get(329094) +
                e.toString(), pstmt);
        } finally {
            // Only what this method opened is closed; the connection is left to runStatistics.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    logger.warn(
                        StringTable.get(329132) +
                        e.toString());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    logger.warn(
                        StringTable.get(329194) +
                        e.toString());
                }
            }
        }
    }

    /**
     *    Round a double to a given precision
     */
    public static double roundToPrecision(double val, int prec) {
        // pp is 10 raised to prec, for example 100 for prec 2 and 0.1 for prec -1.
        double pp = Math.pow(10, prec);

        // Math.pow returns 0 only when a very negative prec underflows. The guard then rounds to
        // whole numbers instead of dividing by zero.
        if (pp <= 0) {
            pp = 1;
        }

        // Scale, round half up with Math.round, then scale back. Example: 3.14159 at prec 2 gives
        // round(314.159) = 314, so 3.14. At prec 0, 2.5 gives 3 and -2.5 gives -2.
        double result = Math.round(val * pp) / pp;
        return result;
    }
}
