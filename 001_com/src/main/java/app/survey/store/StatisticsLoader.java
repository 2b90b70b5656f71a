/*
 * Computes summary statistics for numeric survey answers and stores them on a Chart2: sum, count,
 * the two range aggregates, mean, per-bucket counts and sums, median and variance. Three public
 * entry points cover plain text or numeric questions, tagged essay fields and numeric matrix
 * cells. Each one assembles a stats query text and a bucket query text, looks up any stored value
 * groups, and hands everything to runStatsQueries, passing -1 for the indexes that do not apply.
 * runStatsQueries opens one pooled connection and runs the aggregate query. It then builds bucket
 * ranges, counts each range, and calls the matching load*Stats method, which runs the median and
 * variance queries on that same connection. Placeholder positions in every query must match the
 * order in which the code binds them.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.DoublePairList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import app.report.ChartAttributes;
import app.report.SurveyDocument;
import app.report.ValueStore;
import app.filter.TypedArray;
import errors.SectionWriter;
import errors.SurveyException;
import survey.model.Chart2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * StatisticsLoader - generates the mean, median, variance and
 * mean buckets for a question.
 */
public class StatisticsLoader implements SectionWriter
{

    /**
     * Logger shared by all instances; its name is read from the string table, and it records
     * failed closes and any stats query that returns more than one row.
     */
    private static final Logger LOG = Logger.getLogger(StringTable.get(3181));

    // statistics queries for Numeric Questions
    private static final String numericLongStatsSql    =
          "SELECT SUM(RN.LongValue), \t\tCOUNT(RN.LongValue), \t\tMIN(RN.LongValue), \t\tMAX(RN.LongValue) "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Decimal-column aggregates in the order SUM, COUNT, MIN, MAX, which runStatsQueries reads by
     * position 1 to 4; the single placeholder is the question id, and the join to OPS_Respondent
     * keeps only answers whose respondent row exists.
     */
    private static final String numericDecStatsSql    =
          "SELECT SUM(RN.DecValue), \t\tCOUNT(RN.DecValue), \t\tMIN(RN.DecValue), \t\tMAX(RN.DecValue) "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    // statistics queries for Essay Questions
    private static final String essayDecStatsSql    =
          "SELECT SUM(REN.DecValue), \t\tCOUNT(REN.DecValue), \t\tMIN(REN.DecValue), \t\tMAX(REN.DecValue) "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tREN.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * Essay form over the integer column: placeholder 1 is the question id and placeholder 2 the
     * tag field index, the same order runStatsQueries binds them in for tagged questions.
     */
    private static final String essayLongStatsSql    =
          "SELECT SUM(REN.LongValue), \t\tCOUNT(REN.LongValue), \t\tMIN(REN.LongValue), \t\tMAX(REN.LongValue) "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tREN.QuestionId = ? AND  \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    // statistics queries for Matrix Questions
    private static final String matrixLongStatsSql    =
          "SELECT SUM(RMN.LongValue), \t\tCOUNT(RMN.LongValue), \t\tMIN(RMN.LongValue), \t\tMAX(RMN.LongValue) "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRMN.QuestionId = ? AND\tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Matrix form: placeholders are question id, then column position, then row position, matching
     * the setLong/setInt sequence runStatsQueries uses when columnIndex is above -1.
     */
    private static final String matrixDecStatsSql    =
          "SELECT SUM(RMN.DecValue), \t\tCOUNT(RMN.DecValue), \t\tMIN(RMN.DecValue), \t\tMAX(RMN.DecValue) "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRMN.QuestionId = ? AND\tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND\tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    // SQL to generate buckets
    // ------------------------------
    private static final String numericDecBucketSql    =
          "SELECT COUNT(RN.DecValue), SUM(RN.DecValue) "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND\tRN.DecValue >= ? AND \tRN.DecValue < ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Bucket queries return COUNT then SUM for answers in the half-open range lower <= value <
     * upper, so a value sitting on a shared boundary is counted once, in the higher bucket.
     * Placeholders here are question id, lower bound, upper bound.
     */
    private static final String numericLongBucketSql    =
          "SELECT COUNT(RN.LongValue), SUM(RN.LongValue) "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.LongValue >= ? AND \tRN.LongValue < ? AND \tRN.RespondentId = R.RespondentId ";


    /**
     * Essay bucket forms bind the tag field index after the two bounds, as placeholder 4, which is
     * why runStatsQueries sets index 4 rather than 2 for tagged questions inside the bucket loop.
     */
    private static final String essayDecBucketSql    =
          "SELECT COUNT(REN.DecValue), SUM(REN.DecValue) "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tREN.DecValue >= ? AND \tREN.DecValue < ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * Integer-column counterpart of the essay bucket query with the same placeholder order:
     * question id, lower bound, upper bound, tag field index.
     */
    private static final String essayLongBucketSql    =
          "SELECT COUNT(REN.LongValue), SUM(REN.LongValue) "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tREN.LongValue >= ? AND \tREN.LongValue < ? AND\tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * Matrix bucket forms take column and row as placeholders 4 and 5, after the question id and
     * the two bounds.
     */
    private static final String matrixDecBucketSql    =
          "SELECT COUNT(RMN.DecValue), SUM(RMN.DecValue) "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRMN.DecValue >= ? AND \tRMN.DecValue < ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Integer-column counterpart of the matrix bucket query; placeholder order is identical to the
     * decimal one.
     */
    private static final String matrixLongBucketSql    =
          "SELECT COUNT(RMN.LongValue), SUM(RMN.LongValue) "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRMN.LongValue >= ? AND \tRMN.LongValue < ? AND\tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";


    // SQL to find the Median ----------------------------
    private static final String numericLongValueSql
        = "SELECT RN.LongValue "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Selects one value per matrix answer, with no ordering of its own; placeholders are question
     * id, column, row.
     */
    private static final String matrixLongValueSql
        = "SELECT RMN.LongValue "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND\tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Essay value list for one tag field; placeholders are question id then field index.
     */
    private static final String essayLongValueSql
        = "SELECT REN.LongValue "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND\tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * Decimal values for a plain numeric question; the only placeholder is the question id.
     */
    private static final String numericDecValueSql
        = "SELECT RN.DecValue\t "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Decimal values for one matrix cell; placeholders are question id, column, row.
     */
    private static final String matrixDecValueSql
        = "SELECT RMN.DecValue "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Decimal values for one essay field; placeholders are question id then field index.
     */
    private static final String essayDecValueSql
        = "SELECT REN.DecValue "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    // variance queries

    private static final String numericLongFormulaVarianceSql =
          "SELECT (SUM(RN.LongValue*RN.LongValue) - (((SUM(RN.LongValue))*(SUM(RN.LongValue)))/COUNT(*))) \t\t\t\t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Uses the database's own VAR aggregate; the load*Stats methods choose this family only when
     * the configuration check for the VAR function is true.
     */
    private static final String numericLongFnVarianceSql =
          "SELECT VAR(RN.LongValue) AS Variance "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Same sample-variance arithmetic as the formula form, but the squared sum and the numerator
     * are cast to double, so dividing by COUNT is not done in integer arithmetic.
     */
    private static final String numericLongCastVarianceSql =
          "SELECT CAST (SUM(RN.LongValue*RN.LongValue) - \t\t( CAST ((SUM(RN.LongValue))*(SUM(RN.LongValue)) AS double) /COUNT(*)) AS double)     / (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Sample variance as (Σx² − (Σx)²/n)/(n − 1). For answers 2, 4, 6: Σx² = 56, Σx = 12, n = 3,
     * so (56 − 144/3)/2 = (56 − 48)/2 = 4. Placeholders are question id, column, row.
     */
    private static final String matrixLongFormulaVarianceSql =
          "SELECT (SUM(RMN.LongValue*RMN.LongValue) - (((SUM(RMN.LongValue))*(SUM(RMN.LongValue)))/COUNT(*))) \t\t\t\t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * VAR aggregate for one matrix cell; placeholders are question id, column, row.
     */
    private static final String matrixLongFnVarianceSql =
          "SELECT VAR(RMN.LongValue) AS Variance "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Cast form for matrix cells; its result column has no alias, which queryScalar does not need
     * because it reads column 1 by position.
     */
    private static final String matrixLongCastVarianceSql =
          "SELECT CAST ((SUM(RMN.LongValue*RMN.LongValue) -(CAST (((SUM(RMN.LongValue))*(SUM(RMN.LongValue))) AS double \t) /COUNT(*))) AS double )/ (COUNT(*) - 1) "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Formula form for integer essay fields. If the column divides as integers, (Σx)²/n truncates:
     * for answers 1 and 2 that gives (5 − 9/2)/1 = (5 − 4)/1 = 1, whereas the cast form computes
     * (5 − 4.5)/1 = 0.5.
     */
    private static final String essayLongFormulaVarianceSql =
          "SELECT (SUM(REN.LongValue*REN.LongValue) - (((SUM(REN.LongValue))*(SUM(REN.LongValue)))/COUNT(*))) \t\t\t\t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * VAR aggregate for one essay field; placeholders are question id then field index.
     */
    private static final String essayLongVarianceFnSql =
          "SELECT VAR(REN.LongValue) AS Variance "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * Cast form for integer essay fields, with the same arithmetic as the numeric cast form.
     */
    private static final String essayLongCastVarianceSql =
          "SELECT CAST (( SUM(REN.LongValue*REN.LongValue) - \t( CAST ((SUM(REN.LongValue))*(SUM(REN.LongValue)) AS DOUBLE)/COUNT(*))) AS DOUBLE) \t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    /**
     * Decimal formula variance for plain numeric questions; among these constants the decimal
     * families have only the formula form, with no VAR or CAST variant.
     */
    private static final String numericDecFormulaVarianceSql =
          "SELECT (SUM(RN.DecValue*RN.DecValue) - (((SUM(RN.DecValue))*(SUM(RN.DecValue)))/COUNT(*))) \t\t\t\t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseNumeric RN, OPS_Respondent R "
        + "WHERE\tRN.QuestionId = ? AND \tRN.RespondentId = R.RespondentId ";

    /**
     * Decimal formula variance for one matrix cell; placeholders are question id, column, row.
     */
    private static final String matrixDecFormulaVarianceSql =
          "SELECT (SUM(RMN.DecValue*RMN.DecValue) - (((SUM(RMN.DecValue))*(SUM(RMN.DecValue)))/COUNT(*))) \t\t\t\t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN, OPS_Respondent R "
        + "WHERE\tRM.QuestionId = ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.ResponseMatrixId = RMN.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";

    /**
     * Decimal formula variance for one essay field; placeholders are question id then field index.
     */
    private static final String essayDecFormulaVarianceSql =
          "SELECT (SUM(REN.DecValue*REN.DecValue) - (((SUM(REN.DecValue))*(SUM(REN.DecValue)))/COUNT(*))) \t\t\t\t/ (COUNT(*) - 1) AS Variance "
        + "FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayNum REN, OPS_Respondent R "
        + "WHERE\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = REN.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";

    // constants
    // ---------

    private static final int BUCKET_COUNT = 10;


    /**
     * Generate sets for the mean, median, variance and mean buckets for a non-tagged, non-matrix question.
     *
     * @param document the survey document.
     * @param chartAttributes the status of the graph
     * @param r Chart
     * @param question - the question.
     */
    public void writeSection(SurveyDocument document, ChartAttributes chartAttributes,
                Chart2 r, Question question, boolean forceSkipped, boolean alternateVersions)
        throws SurveyException
    {
        // find the statement type
        // -----------------------
        long documentId = document.getSurveyId();

        // The stats and bucket texts are built side by side. Whatever fragments are chosen, the
        // question id must stay the first placeholder, because runStatsQueries always binds it at
        // position 1.
        StringBuffer statsSql = new StringBuffer();
        StringBuffer bucketSql = new StringBuffer();

        // The cast assumes the question is a TextQuestion; any other type throws
        // ClassCastException here. Line type 2 selects the first pair of texts and every other
        // line type selects the second pair.
        if (((TextQuestion)question).getLineType() == 2)
        {
            // Alternate form: the survey id is appended into the SQL text as a literal number, not
            // bound as a parameter, so it does not shift the positions runStatsQueries binds.
            if (alternateVersions == true)
            {
                statsSql.append(StringTable.get(329894));
                statsSql.append(StringTable.get(329978));
                statsSql.append(StringTable.get(324284));
                statsSql.append(StringTable.get(323062)).append(documentId);
                statsSql.append(StringTable.get(330050));
                statsSql.append(StringTable.get(323023));

                bucketSql.append(StringTable.get(330088));
                bucketSql.append(StringTable.get(322926));
                bucketSql.append(StringTable.get(322998));
                bucketSql.append(StringTable.get(330133));
                bucketSql.append(StringTable.get(330156));
                bucketSql.append(StringTable.get(323062)).append(documentId);
                bucketSql.append(StringTable.get(323081));
                bucketSql.append(StringTable.get(323023));
            }
            else
            {
                // Without alternate versions each query is one string-table text.
                statsSql.append(StringTable.get(330178));
                bucketSql.append(StringTable.get(330374));
            }
        }
        else
        {
            // Same fragment pattern as the branch above, with different opening fragments for both
            // queries; the survey id is again appended inline.
            if (alternateVersions == true)
            {
                statsSql.append(StringTable.get(330570));
                statsSql.append(StringTable.get(329978));
                statsSql.append(StringTable.get(324284));
                statsSql.append(StringTable.get(323062)).append(documentId);
                statsSql.append(StringTable.get(330050));
                statsSql.append(StringTable.get(323023));

                bucketSql.append(StringTable.get(330655));
                bucketSql.append(StringTable.get(322926));
                bucketSql.append(StringTable.get(322998));
                bucketSql.append(StringTable.get(330702));
                bucketSql.append(StringTable.get(330726));
                bucketSql.append(StringTable.get(323062)).append(documentId);
                bucketSql.append(StringTable.get(323081));
                bucketSql.append(StringTable.get(323023));
            }
            else
            {
                statsSql.append(StringTable.get(330749));

                bucketSql.append(StringTable.get(330949));
            }
        }
        // When forceSkipped is false, one shared fragment is appended to both queries so the
        // totals and the bucket counts cover the same answers. If only one query received it, the
        // last bucket, filled as total minus counted, would not add up.
        if (!forceSkipped)
        {
              statsSql.append(StringTable.get(158759));
              bucketSql.append(StringTable.get(158759));
        }

        // find the stored value groups used for the buckets.
        // -------------------------------------
        TypedArray filters = null;
        // Stored value groups, when present and non-empty, replace the even split of min..max as
        // bucket boundaries. A null ValueStore leaves filters null, and computeBuckets falls back
        // to the range split.
        ValueStore ds = document.getQuestion(question.getQuestionId());
        if (ds != null)
            filters = ds.getValues();

        // Passing -1 for tag index, column and row marks a plain question: runStatsQueries binds
        // only the question id and takes isInteger from the line type.
        runStatsQueries(statsSql.toString(), bucketSql.toString(), r, filters,
                documentId, chartAttributes, question, forceSkipped,
                alternateVersions, -1, -1, -1);
    }


    /**
     * Generate sets for the mean, median and buckets for a tagged question.
     *
     */
    public void writeSectionIndexed(SurveyDocument document, ChartAttributes chartAttributes,
                Chart2 r, Question question, boolean forceSkipped, boolean alternateVersions,
                int tagFieldIndex)
        throws SurveyException
    {
        // Question id, tag field and the survey id fix the queries; the tag field is fetched by
        // index and must exist, since its type is read directly.
        long documentId = document.getSurveyId();
        StringBuffer statsSql = new StringBuffer();
        StringBuffer bucketSql = new StringBuffer();
        // find the statement type
        // -----------------------
        QuestionTagField tf = question.getTagFieldAt(tagFieldIndex);
        // Tag field type 5 selects the decimal essay queries and any other type the integer ones.
        // runStatsQueries separately treats only type 4 as integer when it sizes buckets and
        // builds the median and variance SQL.
        if (tf.getTagFieldType() == 5)
        {
            // Alternate form with the survey id appended inline; the decimal and integer branches
            // share most fragments and differ in a few leading ones.
            if (alternateVersions == true)
            {
                statsSql.append(StringTable.get(329179));
                statsSql.append(StringTable.get(329264));
                statsSql.append(StringTable.get(319282));
                statsSql.append(StringTable.get(327021));
                statsSql.append(StringTable.get(327045));
                statsSql.append(StringTable.get(323062)).append(documentId);
                statsSql.append(StringTable.get(329360));
                statsSql.append(StringTable.get(326483));

                bucketSql.append(StringTable.get(329398));
                bucketSql.append(StringTable.get(326294));
                bucketSql.append(StringTable.get(329445));
                bucketSql.append(StringTable.get(329470));
                bucketSql.append(StringTable.get(329494));
                bucketSql.append(StringTable.get(327021));
                bucketSql.append(StringTable.get(323062)).append(documentId);
                bucketSql.append(StringTable.get(327045));
                bucketSql.append(StringTable.get(326522));
                bucketSql.append(StringTable.get(326483));
            }
            else
            {
                // Placeholders: the stats query takes question id and tag index; the bucket query
                // takes question id, lower bound, upper bound, then tag index.
                statsSql.append(essayDecStatsSql);
                bucketSql.append(essayDecBucketSql);
            }
        }
        else
        {
            if (alternateVersions == true)
            {
                statsSql.append(StringTable.get(329517));
                statsSql.append(StringTable.get(329606));
                statsSql.append(StringTable.get(319282));
                statsSql.append(StringTable.get(327021));
                statsSql.append(StringTable.get(327045));
                statsSql.append(StringTable.get(323062)).append(documentId);
                statsSql.append(StringTable.get(329360));
                statsSql.append(StringTable.get(326483));

                bucketSql.append(StringTable.get(329701));
                bucketSql.append(StringTable.get(329750));
                bucketSql.append(StringTable.get(329445));
                bucketSql.append(StringTable.get(329845));
                bucketSql.append(StringTable.get(329870));
                bucketSql.append(StringTable.get(327021));
                bucketSql.append(StringTable.get(323062)).append(documentId);
                bucketSql.append(StringTable.get(327045));
                bucketSql.append(StringTable.get(326522));
                bucketSql.append(StringTable.get(326483));
            }
            else
            {
                statsSql.append(essayLongStatsSql);
                bucketSql.append(essayLongBucketSql);
            }
        }
        // Same shared filter fragment on both queries when forceSkipped is false, keeping counts
        // and totals consistent.
        if (!forceSkipped)
        {
              statsSql.append(StringTable.get(158759));
              bucketSql.append(StringTable.get(158759));
        }

        // find the stored value groups used for the buckets.
        // -------------------------------------
        TypedArray filters = null;
        // Groups for a tagged field are looked up by the field's tag string, so each tag field can
        // carry its own bucket boundaries.
        ValueStore ds = document.getQuestion(question.getQuestionId());
        if (ds != null)
            filters = ds.getPrimaryArray(tf.getTagString());

        // tagFieldIndex is forwarded so it is bound as placeholder 2 of the stats query and
        // placeholder 4 of each bucket query.
        runStatsQueries(statsSql.toString(), bucketSql.toString(), r, filters,
            documentId, chartAttributes, question, forceSkipped,
            alternateVersions, tagFieldIndex, -1, -1);
    }


    /**
     * Generate sets for the mean, median and bucket for a numeric matrix question.
     *
     */
    public void writeSectionRange(SurveyDocument document, ChartAttributes chartAttributes,
                Chart2 r, Question question, boolean forceSkipped, boolean alternateVersions,
                int columnIndex, int rowIndex)
        throws SurveyException
    {
        // The question must be a QuestionMatrix, because the cell type below is read through that
        // cast; cell type 7 selects the decimal matrix queries and any other type the integer
        // ones.
        long documentId = document.getSurveyId();
        StringBuffer statsSql = new StringBuffer();
        StringBuffer bucketSql = new StringBuffer();
        // find the statement type
        // ------------------------------------------------------
        if (((QuestionMatrix)question).getCell(columnIndex, rowIndex).getType() == 7)
        {
            // Alternate form with the survey id appended inline; it differs from the integer
            // branch only in a few fragments of each query.
            if (alternateVersions == true)
            {
                statsSql.append(StringTable.get(328532));
                statsSql.append(StringTable.get(328617));
                statsSql.append(StringTable.get(328714));
                statsSql.append(StringTable.get(317287));
                statsSql.append(StringTable.get(328739));
                statsSql.append(StringTable.get(328763));
                statsSql.append(StringTable.get(323062)).append(documentId);
                statsSql.append(StringTable.get(328811));
                statsSql.append(StringTable.get(325495));

                bucketSql.append(StringTable.get(328849));
                bucketSql.append(StringTable.get(324742));
                bucketSql.append(StringTable.get(319980));
                bucketSql.append(StringTable.get(328896));
                bucketSql.append(StringTable.get(328920));
                bucketSql.append(StringTable.get(320005));
                bucketSql.append(StringTable.get(320033));
                bucketSql.append(StringTable.get(328943));
                bucketSql.append(StringTable.get(323062)).append(documentId);
                bucketSql.append(StringTable.get(314097));
                bucketSql.append(StringTable.get(325495));
            }
            else
            {
                // Placeholders: question id, column, row for stats; question id, lower bound,
                // upper bound, column, row for buckets.
                statsSql.append(matrixDecStatsSql);
                bucketSql.append(matrixDecBucketSql);
            }
        }
        else
        {
            if (alternateVersions == true)
            {
                statsSql.append(StringTable.get(328992));
                statsSql.append(StringTable.get(328617));
                statsSql.append(StringTable.get(328714));
                statsSql.append(StringTable.get(317287));
                statsSql.append(StringTable.get(328739));
                statsSql.append(StringTable.get(328763));
                statsSql.append(StringTable.get(323062)).append(documentId);
                statsSql.append(StringTable.get(328811));
                statsSql.append(StringTable.get(325495));

                bucketSql.append(StringTable.get(329081));
                bucketSql.append(StringTable.get(324742));
                bucketSql.append(StringTable.get(319980));
                bucketSql.append(StringTable.get(329130));
                bucketSql.append(StringTable.get(329155));
                bucketSql.append(StringTable.get(320005));
                bucketSql.append(StringTable.get(320033));
                bucketSql.append(StringTable.get(328943));
                bucketSql.append(StringTable.get(323062)).append(documentId);
                bucketSql.append(StringTable.get(314097));
                bucketSql.append(StringTable.get(325495));
            }
            else
            {
                statsSql.append(matrixLongStatsSql);
                bucketSql.append(matrixLongBucketSql);
            }
        }
        // Shared filter fragment appended to both queries when forceSkipped is false.
        if (!forceSkipped)
        {
              statsSql.append(StringTable.get(158759));
              bucketSql.append(StringTable.get(158759));
        }

        // find the stored value groups used for the buckets.
        // -------------------------------------
        TypedArray filters = null;
        // Matrix groups are keyed by cellKey(rowIndex, columnIndex), row first, while getCell
        // takes column first. Keep each call's argument order when changing either one.
        ValueStore ds = document.getQuestion(question.getQuestionId());
        if (ds != null)
            filters = ds.getSecondaryArray(Utilities.cellKey(rowIndex, columnIndex));

        // Both column and row are forwarded; runStatsQueries reads rowIndex only when columnIndex
        // is above -1.
        runStatsQueries(statsSql.toString(), bucketSql.toString(), r, filters,
            documentId, chartAttributes, question, forceSkipped,
            alternateVersions, -1, columnIndex, rowIndex);
    }


    /**
     * This method is called by all the write* methods.
     */
    private void runStatsQueries(String statsSql, String bucketSql,
                Chart2 r, TypedArray filters, long documentId,
                ChartAttributes chartAttributes,
                Question question, boolean forceSkipped,
                boolean alternateVersions, int tagFieldIndex,
                int columnIndex, int rowIndex)
        throws SurveyException
    {
        // All JDBC handles start null so the finally block can tell which were opened and close
        // only those.
        PreparedStatement statsStmt = null;
        ResultSet statsRS = null;
        PreparedStatement bucketStmt = null;
        ResultSet bucketRS = null;
        Connection conn = null;

        // go to do the computation
        // ---------------------------------
        try
        {
            // One pooled connection serves the stats query, every bucket query, and the median and
            // variance queries in load*Stats. It is closed in finally on every path, including the
            // early returns below.
            conn = ConnectionPoolManager.openConnection();


            // isInteger decides whether bucket bounds are whole numbers and which median and
            // variance SQL the load*Stats methods build; it is reassigned below for each question
            // kind.
            boolean isInteger = true;
            // execute the statistics query
            statsStmt = conn.prepareStatement(statsSql);
            // Placeholder 1 is always the question id; the extra placeholders depend on which
            // index is not -1.
            statsStmt.setLong(1, question.getQuestionId());
            long totalAnswers = 0;

            // Tagged field: bind the field index as placeholder 2, and treat only tag field type 4
            // as integer.
            if (tagFieldIndex > -1)
            {
                       statsStmt.setInt(2, tagFieldIndex);
                     int fieldType = question.getTagFieldAt(tagFieldIndex).getTagFieldType();
                       isInteger = (fieldType == 4);
            }
            // Matrix cell: column and row are placeholders 2 and 3, and only cell type 6 counts as
            // integer.
            if (columnIndex > -1)
            {
                   statsStmt.setInt(2, columnIndex);
                   statsStmt.setInt(3, rowIndex);
                isInteger = (((QuestionMatrix)question).getCell(columnIndex, rowIndex).getType() == 6);
            }
            // Plain question: with neither index set, integer-ness comes from the TextQuestion
            // line type, and only line type 1 counts as integer.
            if (tagFieldIndex == -1 && columnIndex == -1)
                isInteger = (((TextQuestion)question).getLineType() == 1);

            statsRS = statsStmt.executeQuery();
            // Columns are read by position: 1 is SUM and 2 is COUNT; 3 and 4 are the next two
            // aggregates, MIN and MAX in the inline queries. The sum (setScale) and the count
            // (setFirstId) are kept because the last bucket is later derived from them.
            if (statsRS.next())
            {
                r.setScale(statsRS.getDouble(1));
                totalAnswers = statsRS.getLong(2);
                r.setFirstId(totalAnswers);
                // With no answers only sum and count are set. The mean is not computed, which
                // avoids a division by zero, and the method returns below before any bucket work.
                if (totalAnswers > 0)
                {
                    // Column 3 goes through setStep and column 4 through setAverage; later code
                    // treats these as the lower and upper ends of the value range. The mean is sum
                    // / count, for example sum 120 over 8 answers gives 15.0, stored through
                    // setMinimum.
                    r.setStep(new Double(statsRS.getDouble(3)));
                    r.setAverage(new Double(statsRS.getDouble(4)));
                    r.setMinimum(new Double((r.getScale() / totalAnswers)));
                }
            }
            // A one-row result is expected; a second row is only logged, and the first row's
            // values stay in use.
            if (statsRS.next())
                   LOG.warn(new StringBuffer().append(StringTable.get(327945)).append(question.getQuestionId()).toString());

            // Close the statement
            // -------------------
            statsRS.close();
            statsStmt.close();
              // Nulling the handles after closing stops the finally block from closing them a
              // second time.
              statsRS = null;
            statsStmt = null;

            // ***************************************************
            // execute the bucket queries
            // ***************************************************
            if (!chartAttributes.isFlagSet(2))
            {
                // Bucketing is skipped unless chart flag 2 is set. The chart then gets an empty
                // bucket list and, because of the early return, no median or variance is loaded.
                r.setStyle(new DoublePairList());
                return;
            }

            // check to see there are no buckets to generate, which is true if there are
            // no answers or all the answers are the same.
            // ------------------------------------------------------------------------
            boolean failed = false;
            // With no answers, the bucket list is empty and no further
            // queries run.
            if (totalAnswers == 0)
            {
                       r.setStyle(new DoublePairList());
                       r.getStyle();
                return;
            }

            // If column 3 is not below column 4, every answer has the same value and there is no
            // range to split. For example, answers 5, 5, 5 give 5 and 5.
            boolean allSame = ((r.getStep()).doubleValue() >= (r.getAverage()).doubleValue());

            if (failed || allSame)
            {
                       // For identical answers the median is that common value and the variance is
                       // 0. They are stored through setMaximum and setMedian, the same two setters
                       // the load*Stats methods use for median and variance, so this pairing must
                       // stay consistent.
                       r.setStyle(new DoublePairList());
                    r.setMaximum(r.getStep());
                    r.setMedian(new Double(0.0));
                return;
            }

            // Create the buckets
            // ------------------------
            DoublePairList buckets = computeBuckets(chartAttributes, filters, isInteger,
                                            (r.getStep()).doubleValue(),
                                            (r.getAverage()).doubleValue());

            // execute the query for each bucket and store
            // this into the chart bar array.
            // -----------------------------------------------------
            int counts[] = new int[buckets.size()];
            // counts and sums have one slot per bucket, with index i matching bucket i; all but
            // the last slot are filled by query and the last by subtraction.
            double sums[] = new double[buckets.size()];
            long tCount = 0;
            double tSum = 0;
            // Queries run for every bucket except the last, each with a fresh statement. With
            // bounds [0,10), [10,20), …, [90,100), only the first nine are queried.
            for (int bkt_i = 0; bkt_i < buckets.size() - 1; bkt_i++)
            {
                  bucketStmt = conn.prepareStatement(bucketSql);
                bucketStmt.setLong(1, question.getQuestionId());
                // Bounds are bound as doubles for both integer and decimal columns; the SQL
                // compares lower-inclusive and upper-exclusive.
                bucketStmt.setDouble(2, buckets.getFirst(bkt_i));
                bucketStmt.setDouble(3, buckets.getSecond(bkt_i));

                // Placeholder positions follow the bucket SQL: the tag index is 4, or column is 4
                // and row is 5 for matrix cells.
                if (tagFieldIndex > -1)
                       bucketStmt.setInt(4, tagFieldIndex);
                if (columnIndex > -1)
                {
                     bucketStmt.setInt(4, columnIndex);
                     bucketStmt.setInt(5, rowIndex);
                }
                 bucketRS = bucketStmt.executeQuery();
                // A bucket whose query returns no row keeps 0 in its slot.
                if (bucketRS.next())
                {
                       counts[bkt_i] = bucketRS.getInt(1);
                    sums[bkt_i] = bucketRS.getDouble(2);
                }
                // Running totals of the queried buckets, needed for the remainder below.
                tCount += counts[bkt_i];
                tSum += sums[bkt_i];

                bucketRS.close();
                  bucketStmt.close();
                 bucketRS = null;
                bucketStmt = null;
            }

            // the last bucket takes whatever the other buckets did not count
            counts[buckets.size() - 1] = (int)(r.getFirstId() - tCount);
            // The last bucket's sum is likewise the total minus the queried sums. Example: 50
            // answers summing 600, with the queried buckets holding 45 answers summing 500, leave
            // 5 answers and 100. This also picks up answers equal to the top bound, which the
            // exclusive upper limit would otherwise drop.
            sums[buckets.size() - 1] = (r.getScale() - tSum);
            // Bucket ranges, counts and sums go to the chart as parallel arrays, index i of each
            // describing the same bucket.
            r.setStyle(buckets);
            r.setIndexes(counts);
            r.setValues(sums);

            // find the median and variance value.
            // ---------------------------------------------------------------
            if (tagFieldIndex > -1)
            {
                // Median and variance use the same connection and the same sentinel order: tag
                // index first, then column. A plain question gets them only when it is a numeric
                // question; other plain questions keep no median or variance.
                loadEssayStats(conn, r, question, tagFieldIndex, isInteger,
                               alternateVersions, documentId, forceSkipped);
            }
            else if (columnIndex > -1)
            {
                loadMatrixStats(conn, r, question, columnIndex, rowIndex, isInteger,
                                alternateVersions, documentId, forceSkipped);
            }
            else if (question.getQuestionType() == Question.QUESTION_NUMERIC)
            {
                loadNumericStats(conn, r, question, isInteger, alternateVersions,
                                 documentId, forceSkipped);
            }
        }
        catch (SQLException sqle)
        {
            // SQL errors are not rethrown: the chart is flagged through setShowLabels(true), the
            // failure is logged with both query texts, and the caller sees a normal return. A
            // SurveyException from the median or variance helpers is not caught here and
            // propagates after finally runs.
            r.setShowLabels(true);
            Utilities.logException(null, sqle,
                                   new StringBuffer().append(StringTable.get(328052)).append(question.getQuestionId())
                                   .append(StringTable.get(328133)).append(StringTable.get(328155)).append(statsSql)
                                   .append(StringTable.get(328170)).append(bucketSql).toString());
        }
        finally
        {
                         // Each handle is closed on its own, with failures logged rather than
                         // thrown, so one failed close does not keep the connection from being
                         // closed.
                         if (bucketRS != null)
                            try { bucketRS.close(); }
                catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(328186)).append(sqle.toString()).toString()); }

                         if (bucketStmt != null)
                            try { bucketStmt.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(328253)).append(sqle.toString()).toString()); }

                         if (statsRS != null)
                            try { statsRS.close(); }
                catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(328328)).append(sqle.toString()).toString()); }

                         if (statsStmt != null)
                            try { statsStmt.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(328394)).append(sqle.toString()).toString()); }

                         // The connection is closed last, after every statement and result set
                         // that used it.
                         if (conn != null)
                            try { conn.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(328468)).append(sqle.toString()).toString()); }
        }
    }

    /**
     * Computes the actual buckets.
     *
     * @param min the minimum value
     * @param max the maximum value
     * @return a list of value pairs which indicate the value ranges.
     */
    private DoublePairList computeBuckets(ChartAttributes chartAttributes,
            TypedArray filters, boolean isInteger, double min, double max)
    {
        // if we have groups, use those for buckets
        if (filters != null && filters.size() > 0)
            return bucketsFromTyped(filters, isInteger, min, max);
        // Stored groups, if any, take precedence; otherwise the span from min to max is split by
        // value range.
        return computeRangeBuckets(chartAttributes, isInteger, min, max);
    }

    /**
     * Constructs buckets based on stored filter groups.
     *
     * @param filters the table of stored groupings.
     * @param min the minimum allowed value.
     * @param max the maximum allowed value.
     * @return the pair list of the value ranges.
     */
    private DoublePairList bucketsFromTyped(TypedArray filters,
            boolean isInteger, double min, double max)
    {
        // Stored values act as ordered boundaries. Each adjacent pair becomes one bucket, and
        // extra buckets are added at either end when min or max falls outside. Example: groups 10,
        // 20, 30 with min 5 and max 35 give [5,10), [10,20), [20,30), [30,35).
        DoublePairList buckets = new DoublePairList();
        // Both arrays are fetched; isInteger chooses which one supplies the boundaries.
        int vals[] = filters.getIntValues();
        double vals2[] = filters.getDoubleValues();
        int vCount = filters.size();

        // handle bottom values if not covered
        double v = isInteger ? vals[0] : vals2[0];
        // Reading index 0 needs at least one value, which computeBuckets ensures by checking
        // size() > 0 before calling.
        if (min < v)
               buckets.addPair(min, v);
        // Consecutive values form the inner buckets, so n values give n − 1 of them; a single
        // value gives none, leaving only the end buckets.
        for (int i = 0; i < vCount - 1; i++)
        {
            if (isInteger)
                buckets.addPair(vals[i], vals[i + 1]);
            else
                buckets.addPair(vals2[i], vals2[i + 1]);
        }

        // handle top values if not covered
        int idx = vCount - 1;
        v = isInteger ? vals[idx] : vals2[idx];
        // If max lies above the last boundary, a top bucket reaches to max. runStatsQueries fills
        // the last bucket by remainder, so answers equal to max are still counted.
        if (max > v)
               buckets.addPair(v, max);

        return buckets;
    }

    /**
     * Computes buckets based on a value range.
     *
     */
    private DoublePairList computeRangeBuckets(ChartAttributes chartAttributes,
            boolean isInteger, double min, double max)
    {
        // Ten equal steps across min..max before rounding; for example, min 0 and max 95 give an
        // incr of 9.5.
        double range = max - min;
        double incr = range / (double)BUCKET_COUNT;

        int decimals = chartAttributes.getDecimals();
        double startV = min;
        double increment = 0;

        // round the expected start and increment
        // ----------------------------------------
        if (isInteger)
        {
            // Integer increments are rounded to whole numbers, so roundTo(9.5, 0) is 10, and the
            // start stays at min.
            increment = roundTo(incr, 0);
        }
        else
        {
            // The decimal start is rounded to the chart's decimal places and moved down one unit
            // if rounding pushed it above min, so the first bucket still includes min. With 1
            // decimal, min 1.27 rounds to 1.3 and then becomes 1.2.
            startV = roundTo(min, decimals);
            if (startV > min)
            {
                double frac = 1;
                // With zero or negative decimals the unit stays 1.
                if (decimals > 0)
                    frac = 1 / Math.pow(10, decimals);
                startV -= frac;
            }
            // The increment is rounded to the same places: with min 1.23, max 9.87 and 1 decimal,
            // incr 0.864 becomes 0.9.
            increment = roundTo(incr, decimals);
        }

        // adjust for small 'off' ranges
        // ----------------------------------------
        if ((startV + ((double)BUCKET_COUNT * increment)) < max)
        {
            // If ten rounded increments fall short of max, the increment grows by one unit so the
            // buckets reach it. For min 0 and max 104 the increment is 10; 0 + 100 < 104, so it
            // becomes 11 and the buckets end at 110.
            double frac = 1;
            if (isInteger == false && decimals > 0)
                frac = 1 / Math.pow(10, decimals);
            increment += frac;
        }


        DoublePairList result = new DoublePairList();
        // Integer ranges under ten get one bucket per value from the start through max inclusive,
        // so there can be fewer than ten. Min 3 and max 7 give [3,4), [4,5), [5,6), [6,7), [7,8);
        // the increment computed above is not used on this path.
        if (isInteger && (range < (double)BUCKET_COUNT))
        {
            // if integer and 'small' range, just do groups of 1
            for (long v = (long)startV; v <= max; v++)
                   result.addPair(v, v + 1);
        }
        else
        {
            // Otherwise there are exactly BUCKET_COUNT buckets, each [start, start + increment).
            // With start 1.2 and increment 0.9, the tenth bucket is [9.3, 10.2).
            int places = (isInteger ? 0 : decimals);
            double start = startV;
            double end = start + increment;

            for (int i = 0; i < BUCKET_COUNT; i++)
            {
                // Each bound is re-rounded, so floating-point drift from repeated addition does
                // not show in the bounds.
                double start1 = roundTo(start, places);
                double end1 = roundTo(end, places);
                result.addPair(start1, end1);
                start += increment; end += increment;
            }
        }

        return result;
    }


    /**
     * Sets the median and variance for an essay question.
     * <P>
     * Called by runStatsQueries.
     *
     * @param conn the connection object.
     * @param r the chart object.
     * @param question the question
     * @param tagIndex the 0 based question tag index
     * @exception SurveyException thrown if an error occurs.
     */
    private void loadEssayStats(Connection conn, Chart2 r,
                            Question question, int tagIndex, boolean isInteger,
                            boolean alternateVersions, long documentId,
                            boolean forceSkipped)
     throws SurveyException
    {
        double median = 0;
        double variance = 0;

        // Median and variance default to 0; both queries bind the question id and the tag index,
        // with column and row passed as -1.
        StringBuffer medianSql = new StringBuffer();
        StringBuffer varianceSql = new StringBuffer();
        // The configuration entry built from SystemGlobals decides the variance SQL. If
        // nameContainsTokenE() is true the VAR aggregate is used, otherwise if
        // nameContainsTokenA() is true the CAST form, otherwise the plain formula, checked in that
        // order.
        ConfigEntry ce = ConfigEntry.of(SystemGlobals.getErrorReporter());
        boolean varFunctionSupported = ce.nameContainsTokenE();
        boolean castSupported = ce.nameContainsTokenA();

        // Integer answers choose among three variance forms; the decimal branch below has no VAR
        // or CAST choice.
        if (isInteger)
        {
            // Alternate form: the survey id is appended inline after a shared fragment, the same
            // pattern the write* methods use.
            if (alternateVersions == true)
            {
                medianSql.append(StringTable.get(326272));
                medianSql.append(StringTable.get(326294));
                medianSql.append(StringTable.get(326390));
                medianSql.append(StringTable.get(326414));
                medianSql.append(StringTable.get(326437));
                medianSql.append(StringTable.get(326483));
                medianSql.append(StringTable.get(323062)).append(documentId);
                medianSql.append(StringTable.get(326522));

                // Only the opening fragments differ between the three variance forms; the common
                // closing fragments are appended after this choice.
                if (varFunctionSupported)
                    varianceSql.append(StringTable.get(326561));
                else if (castSupported)
                {
                    varianceSql.append(StringTable.get(326600));
                    varianceSql.append(StringTable.get(326651));
                    varianceSql.append(StringTable.get(326736));
                }
                else
                {
                    varianceSql.append(StringTable.get(326767));
                    varianceSql.append(StringTable.get(326867));
                }

                varianceSql.append(StringTable.get(326899));
                varianceSql.append(StringTable.get(326995));
                varianceSql.append(StringTable.get(327021));
                varianceSql.append(StringTable.get(327045));
                varianceSql.append(StringTable.get(326483));
                varianceSql.append(StringTable.get(323062)).append(documentId);
                varianceSql.append(StringTable.get(326522));
            }
            else
            {
                // The non-alternate integer path takes the CAST and formula forms from the class
                // constants and the VAR form from the string table.
                medianSql.append(StringTable.get(327092));

                if (varFunctionSupported)
                    varianceSql.append(StringTable.get(327315));
                else if (castSupported)
                    varianceSql.append(essayLongCastVarianceSql);
                else
                    varianceSql.append(essayLongFormulaVarianceSql);
            }
        }
        else
        {
            if (alternateVersions == true)
            {
                medianSql.append(StringTable.get(327556));
                medianSql.append(StringTable.get(326294));
                medianSql.append(StringTable.get(326390));
                medianSql.append(StringTable.get(326414));
                medianSql.append(StringTable.get(327045));
                medianSql.append(StringTable.get(326483));
                medianSql.append(StringTable.get(323062)).append(documentId);
                medianSql.append(StringTable.get(326522));

                varianceSql.append(StringTable.get(327577));
                varianceSql.append(StringTable.get(323419));
                varianceSql.append(StringTable.get(326294));
                varianceSql.append(StringTable.get(326390));
                varianceSql.append(StringTable.get(326414));
                varianceSql.append(StringTable.get(327045));
                varianceSql.append(StringTable.get(326483));
                varianceSql.append(StringTable.get(323062)).append(documentId);
                varianceSql.append(StringTable.get(326522));
            }
            else
            {
                medianSql.append(StringTable.get(327673));
                varianceSql.append(essayDecFormulaVarianceSql);
            }
        }

        // The shared filter fragment used on the stats and bucket queries is appended here too
        // when forceSkipped is false, so median and variance cover the same answers as the counts.
        if (forceSkipped == false)
        {
              medianSql.append(StringTable.get(158759));
              varianceSql.append(StringTable.get(158759));
        }

        // finish the query
        // --------------------------------
        if (isInteger)
            medianSql.append(StringTable.get(327896));
        else
            medianSql.append(StringTable.get(327921));

        // ------------------------------------------
        median = queryMedian(conn, medianSql.toString(), question,
                             tagIndex, -1, -1);
        // The median is stored through setMaximum and the variance below through setMedian;
        // runStatsQueries uses the same pairing for the all-identical case.
        r.setMaximum(new Double(median));


        // queryScalar throws SurveyException when no row comes back, and runStatsQueries does not
        // catch it.
        variance = queryScalar(conn, varianceSql.toString(), question,
                               tagIndex, -1, -1);
        r.setMedian(new Double(variance));
    }


    /**
     * Sets the median and variance for an numeric matrix question.
     *
     * @param conn the connection object.
     * @param r the chart object.
     * @param question the question
     * @param column the question column
     * @param row the question row
     * @exception SurveyException thrown if an error occurs.
     */
    private void loadMatrixStats(Connection conn, Chart2 r,
                            Question question, int column, int row,
                            boolean isInteger, boolean alternateVersions,
                            long documentId, boolean forceSkipped)
     throws SurveyException
    {
        double median = 0;
        double variance = 0;

        StringBuffer medianSql = new StringBuffer();
        StringBuffer varianceSql = new StringBuffer();
        // Same VAR, CAST or formula choice as for essay fields, with column and row bound instead
        // of a tag index.
        ConfigEntry ce = ConfigEntry.of(SystemGlobals.getErrorReporter());
        boolean varFunctionSupported = ce.nameContainsTokenE();
        boolean castSupported = ce.nameContainsTokenA();

        if (isInteger)
        {
            // Alternate form: the survey id is appended inline into both the median and variance
            // texts.
            if (alternateVersions == true)
            {
                medianSql.append(StringTable.get(324720));
                medianSql.append(StringTable.get(324742));
                medianSql.append(StringTable.get(319980));
                medianSql.append(StringTable.get(324840));
                medianSql.append(StringTable.get(324868));
                medianSql.append(StringTable.get(324893));
                medianSql.append(StringTable.get(324942));
                medianSql.append(StringTable.get(323062)).append(documentId);
                medianSql.append(StringTable.get(314097));

                if (varFunctionSupported)
                    varianceSql.append(StringTable.get(324980));
                else if (castSupported)
                {
                    varianceSql.append(StringTable.get(325019));
                    varianceSql.append(StringTable.get(325129));
                }
                else
                {
                    varianceSql.append(StringTable.get(325172));
                    varianceSql.append(StringTable.get(323419));
                }

                varianceSql.append(StringTable.get(325272));
                varianceSql.append(StringTable.get(325371));
                varianceSql.append(StringTable.get(325396));
                varianceSql.append(StringTable.get(325423));
                varianceSql.append(StringTable.get(325447));
                varianceSql.append(StringTable.get(325495));
                varianceSql.append(StringTable.get(323062)).append(documentId);
                varianceSql.append(StringTable.get(314097));
            }
            else
            {
                // The non-alternate integer path takes all three variance forms from the class
                // constants.
                medianSql.append(StringTable.get(325534));

                if (varFunctionSupported)
                    varianceSql.append(matrixLongFnVarianceSql);
                else if (castSupported)
                    varianceSql.append(matrixLongCastVarianceSql);
                else
                    varianceSql.append(matrixLongFormulaVarianceSql);
            }
        }
        else
        {
            if (alternateVersions == true)
            {
                medianSql.append(StringTable.get(325789));
                medianSql.append(StringTable.get(324742));
                medianSql.append(StringTable.get(319980));
                medianSql.append(StringTable.get(324840));
                medianSql.append(StringTable.get(324868));
                medianSql.append(StringTable.get(324893));
                medianSql.append(StringTable.get(325495));
                medianSql.append(StringTable.get(323062)).append(documentId);
                medianSql.append(StringTable.get(314097));

                varianceSql.append(StringTable.get(325810));
                varianceSql.append(StringTable.get(323419));
                varianceSql.append(StringTable.get(324742));
                varianceSql.append(StringTable.get(325906));
                varianceSql.append(StringTable.get(325396));
                varianceSql.append(StringTable.get(325423));
                varianceSql.append(StringTable.get(325447));
                varianceSql.append(StringTable.get(325930));
                varianceSql.append(StringTable.get(323062)).append(documentId);
                varianceSql.append(StringTable.get(314097));
            }
            else
            {
                // Decimal cells always use the formula constant for variance.
                medianSql.append(StringTable.get(325968));
                varianceSql.append(matrixDecFormulaVarianceSql);
            }
        }

        // Shared filter fragment, keeping median and variance on the same answers as the counts.
        if (forceSkipped == false)
        {
              medianSql.append(StringTable.get(158759));
              varianceSql.append(StringTable.get(158759));
        }

        // finish the query
        // --------------------------------
        if (isInteger)
            medianSql.append(StringTable.get(326223));
        else
            medianSql.append(StringTable.get(326248));

        // ------------------------------------------
        median = queryMedian(conn, medianSql.toString(), question,
                             -1, column, row);
        // Median is stored through setMaximum, matching the essay and numeric paths.
        r.setMaximum(new Double(median));


        // Both column and row are bound, as placeholders 2 and 3.
        variance = queryScalar(conn, varianceSql.toString(), question,
                               -1, column, row);
        r.setMedian(new Double(variance));
    }


    /**
     * Sets the median and variance for a numeric question.
     *
     * @param conn the connection object.
     * @param r the chart object.
     * @param question the question
     * @exception SurveyException thrown if an error occurs.
     */
    private void loadNumericStats(Connection conn, Chart2 r,
                            Question question, boolean isInteger,
                            boolean alternateVersions, long documentId,
                            boolean forceSkipped)
     throws SurveyException
    {
        double median = 0;
        double variance = 0;

        StringBuffer medianSql = new StringBuffer();
        StringBuffer varianceSql = new StringBuffer();
        // Same VAR, CAST or formula choice as the other load methods, using only the question id
        // as a parameter.
        ConfigEntry ce = ConfigEntry.of(SystemGlobals.getErrorReporter());
        boolean varFunctionSupported = ce.nameContainsTokenE();
        boolean castSupported = ce.nameContainsTokenA();

        if (isInteger)
        {
            if (alternateVersions == true)
            {
                // Alternate form: the survey id is appended inline after the same shared fragment
                // in both the median and variance texts.
                medianSql.append(StringTable.get(322905));
                medianSql.append(StringTable.get(322926));
                medianSql.append(StringTable.get(322998));
                medianSql.append(StringTable.get(323023));
                medianSql.append(StringTable.get(323062)).append(documentId);
                medianSql.append(StringTable.get(323081));

                if (varFunctionSupported)
                    varianceSql.append(StringTable.get(323120));
                else if (castSupported)
                {
                    varianceSql.append(StringTable.get(323158));
                    varianceSql.append(StringTable.get(323205));
                    varianceSql.append(StringTable.get(323289));
                }
                else
                {
                    varianceSql.append(StringTable.get(323323));
                    varianceSql.append(StringTable.get(323419));
                }

                varianceSql.append(StringTable.get(323453));
                varianceSql.append(StringTable.get(323526));
                varianceSql.append(StringTable.get(323023));
                varianceSql.append(StringTable.get(323062)).append(documentId);
                varianceSql.append(StringTable.get(323081));
            }
            else
            {
                // Here only the CAST form comes from a class constant; the VAR and formula texts
                // come from the string table.
                medianSql.append(StringTable.get(323552));

                if (varFunctionSupported)
                    varianceSql.append(StringTable.get(323682));
                else if (castSupported)
                    varianceSql.append(numericLongCastVarianceSql);
                else
                    varianceSql.append(StringTable.get(323829));
            }
        }
        else
        {
            if (alternateVersions == true)
            {
                medianSql.append(StringTable.get(324067));
                medianSql.append(StringTable.get(322926));
                medianSql.append(StringTable.get(322998));
                medianSql.append(StringTable.get(323023));
                medianSql.append(StringTable.get(323062)).append(documentId);
                medianSql.append(StringTable.get(323081));

                varianceSql.append(StringTable.get(324088));
                varianceSql.append(StringTable.get(324180));
                varianceSql.append(StringTable.get(324213));
                varianceSql.append(StringTable.get(324284));
                varianceSql.append(StringTable.get(323023));
                varianceSql.append(StringTable.get(323062)).append(documentId);
                varianceSql.append(StringTable.get(323081));
            }
            else
            {
                medianSql.append(StringTable.get(324309));
                // Decimal answers have no VAR or CAST choice; one string-table text is used.
                varianceSql.append(StringTable.get(324439));
            }
        }

        // Shared filter fragment appended when forceSkipped is false.
        if (forceSkipped == false)
        {
              medianSql.append(StringTable.get(158759));
              varianceSql.append(StringTable.get(158759));
        }

        // finish the query
        // --------------------------------
        if (isInteger)
            medianSql.append(StringTable.get(324673));
        else
            medianSql.append(StringTable.get(324697));

        // ------------------------------------------
        median = queryMedian(conn, medianSql.toString(), question,
                             -1, -1, -1);
        // Median is stored through setMaximum, matching the essay and matrix paths.
        r.setMaximum(new Double(median));


        // Tag index, column and row are all -1, so only the question id is bound.
        variance = queryScalar(conn, varianceSql.toString(), question,
                               -1, -1, -1);
        r.setMedian(new Double(variance));
    }


    /**
     * This method queries for the median.
     * The median cannot be run simultaneously, so it runs its
     * own query.
     *
     * @param conn the active connection object
     * @param sql the sql statement to run
     * @param tagIndex - the 0 based index of the question field.
     * @return the median value.
     * @exception SurveyException thrown if a database error occurs.
     */
    private double queryMedian(Connection conn, String sql, Question question,
                            int tagIndex, int column, int row)
        throws SurveyException
    {
        // The median is found by position in the result: the cursor jumps to the last row to count
        // rows, then back to the middle. The result is the median only if the query returns the
        // values in ascending or descending order.
        PreparedStatement medianStmt = null;
        ResultSet medianRS = null;

        // Execute the median query
        // -----------------------------------
        try
        {

            // A scroll-insensitive, read-only result set is required, because last() and
            // absolute() move the cursor freely; a forward-only cursor rejects them.
            medianStmt = conn.prepareStatement(sql,
                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                                    ResultSet.CONCUR_READ_ONLY);
            // The tag index takes precedence over the column; at most one of the two sets of extra
            // parameters is bound.
            medianStmt.setLong(1, question.getQuestionId());
            if (tagIndex > -1)
                medianStmt.setInt(2, tagIndex);
            else if (column > -1)
            {
                medianStmt.setInt(2, column);
                medianStmt.setInt(3, row);
            }

            int rowCount, rowPos;
              medianRS = medianStmt.executeQuery();
            // last() returns false on an empty result, so no answers give a median of 0.
            if (medianRS.last() == false)
                return 0;

            // if only one pos
            rowCount = medianRS.getRow();
            // On the last row, getRow() equals the row count; a single row is its own median.
            if (rowCount == 1)
                   return medianRS.getDouble(1);

            // go to middle position
            // ---------------------------
            rowPos = rowCount / 2;

            // absolute() is 1-based. For 5 rows, rowPos is 2 and next() below lands on row 3, the
            // middle. For 4 rows, rows 2 and 3 are averaged.
            medianRS.absolute(rowPos);
            if (rowCount % 2 == 0)
            {
                double d1 = medianRS.getDouble(1);
                medianRS.next();
                double d2 = medianRS.getDouble(1);
                // Even count: for example, middle values 10 and 15 give 12.5.
                return (d1 + d2) / 2.0;
            }

            medianRS.next();
            return medianRS.getDouble(1);
        }
        catch (SQLException sqle)
        {
            // SQL errors are wrapped in SurveyException with the statement attached; unlike errors
            // in runStatsQueries, this reaches the caller.
            throw new SurveyException(new StringBuffer().append(StringTable.get(322739)).append(sqle.toString()).toString(), medianStmt);
        }
        finally
        {
                         if (medianRS != null)
                            try { medianRS.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(322776)).append(sqle.toString()).toString()); }

                         if (medianStmt != null)
                            try { medianStmt.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(322836)).append(sqle.toString()).toString()); }
        }
    }

    /**
     * Runs a query that returns a single value.
     *
     * @param conn the active connection object
     * @param sql the sql statement to run
     * @param tagIndex - the 0 based index of the question field.
     * @return the value of the scalar
     * @exception SurveyException thrown if a database error occurs or no row is returned.
     */
    private double queryScalar(Connection conn, String sql, Question question,
                            int tagIndex, int column, int row)
        throws SurveyException
    {
        // Runs a one-value query with the same parameter rules as queryMedian and returns column 1
        // of its first row.
        PreparedStatement varianceStmt = null;
        ResultSet varianceRS = null;

        // Execute the scalar query
        // -----------------------------------
        try
        {
            varianceStmt = conn.prepareStatement(sql);
            varianceStmt.setLong(1, question.getQuestionId());
            if (tagIndex > -1)
                   varianceStmt.setInt(2, tagIndex);
            else if (column > -1)
            {
                varianceStmt.setInt(2, column);
                varianceStmt.setInt(3, row);
            }

            varianceRS = varianceStmt.executeQuery();
            // An empty result is treated as an error with code 2 rather than as 0.
            if (varianceRS.next() == false)
            {
                throw new SurveyException(2,
                                          StringTable.get(322496));
            }

            // A SQL NULL in column 1 reads as 0 through getDouble.
            return varianceRS.getDouble(1);
        }
        catch (SQLException sqle)
        {
            throw new SurveyException(new StringBuffer().append(StringTable.get(322568)).append(sqle.toString()).toString(), varianceStmt);
        }
        finally
        {
                         if (varianceRS != null)
                            try { varianceRS.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(322606)).append(sqle.toString()).toString()); }

                         if (varianceStmt != null)
                            try { varianceStmt.close(); }
                            catch (SQLException sqle) { LOG.warn(new StringBuffer().append(StringTable.get(322668)).append(sqle.toString()).toString()); }
        }
    }


    /**
     * Rounds to the decimal amount
     *
     * @param r the number to round
     * @param decimals the number of decimal places
     * @return the rounded number
     */
    public static double roundTo(double r, int decimals)
    {

        // Scales by 10^decimals, rounds to the nearest whole number with Math.round, and scales
        // back: roundTo(0.864, 1) is round(8.64) = 9, then 0.9.
        double p = Math.pow((double)10,(double)decimals);

        // Math.pow underflows to 0.0 for very negative decimals such as -400; this guard then
        // falls back to rounding to whole numbers instead of dividing by zero.
        if (p <= 0)
            p = 1;

        // Math.round sends halves toward positive infinity, so 2.5 becomes 3 but -2.5 becomes -2.
        double i = (double)Math.round(r*p);
        return i/p;
    }
}
