/*
 * Builds cross-tabulation counts for a pair of survey questions and stores them in a
 * ReportCrossTabBean. writeCrossTabReport chooses a helper from the two question types and from
 * which question has fewer options or distinct answers. That helper assembles SQL text from
 * StringTable fragments, appending the survey id as literal text when a specific survey is
 * requested. Each helper passes its SQL to queryCrossTab, which binds the two question ids, folds
 * the counted rows into a column-by-row grid of ReportCountBean and writes column names, row names
 * and grid into the bean. Each query opens and closes its own pooled connection, so one report may
 * use up to three.
 */
package app.export;

import app.errors.CrossTabReportWriter;
import app.errors.DataAccessException;
import app.image.encoder.StringTable;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no instance fields, so each call depends only on its arguments and the database.
 */
public class CrossTabBuilder implements CrossTabReportWriter {
    /**
     * Used only in the finally blocks, to log failures to close result sets, statements and
     * connections.
     */
    private static final Logger LOG = Logger.getLogger(StringTable.get(4776));

    /**
     * Each of these texts counts pairs of answers by joining two response tables to OPS_Respondent
     * on RespondentId, with the two question ids bound in order; they select count, first value
     * and second value, the same column layout queryCrossTab reads.
     */
    private static final String SQL_RATING_RATING = "SELECT COUNT(*), R1.Value, R2.Value FROM \tOPS_ResponseRating R1, OPS_ResponseRating R2, OPS_Respondent R WHERE \tR1.QuestionId = ? AND R2.QuestionId = ? AND R.RespondentId = R1.RespondentId AND R.RespondentId = R2.RespondentId  ";  //counts for rating vs rating
    private static final String SQL_RATING_MULTIPLE = "SELECT\tCOUNT(*), Value, OptionIndex FROM \tOPS_ResponseRating RR, OPS_ResponseMultipleOption RM, OPS_Respondent R WHERE R.RespondentId = RR.RespondentId AND R.RespondentId = RM.RespondentId AND RR.QuestionId = ? AND RM.QuestionId = ? ";  //counts for rating vs multiple choice
    private static final String SQL_RATING_DROPDOWN = "SELECT\tCOUNT(*), RR.Value, RD.TextValue FROM OPS_ResponseRating RR, OPS_ResponseDropdown RD, OPS_Respondent R WHERE R.RespondentId = RR.RespondentId AND R.RespondentId = RD.RespondentId AND RR.QuestionId = ? AND RD.QuestionId = ? ";    //counts for rating vs dropdown
    private static final String SQL_MULTIPLE_PAIRS = "SELECT\tCOUNT(*), M1.OptionIndex, M2.OptionIndex FROM \tOPS_ResponseMultipleOption M1, \t\tOPS_ResponseMultipleOption M2, OPS_Respondent R WHERE \tR.RespondentId = M1.RespondentId AND R.RespondentId = M2.RespondentId AND M1.QuestionId = ? AND M2.QuestionId = ? ";  //counts for multiple choice vs multiple choice
    private static final String SQL_MULTIPLE_DROPDOWN = "SELECT\tCOUNT(*), RM.OptionIndex, RD.TextValue FROM \tOPS_ResponseMultipleOption RM, OPS_ResponseDropdown RD, \t\tOPS_Respondent R WHERE \tR.RespondentId = RM.RespondentId AND R.RespondentId = RD.RespondentId AND RM.QuestionId = ? AND RD.QuestionId = ? ";  //counts for multiple choice vs dropdown
    private static final String SQL_DROPDOWN_MULTIPLE = "SELECT\tCOUNT(*), RD.TextValue, RM.OptionIndex FROM \tOPS_ResponseDropdown RD, OPS_ResponseMultipleOption RM, \t\tOPS_Respondent R WHERE \tR.RespondentId = RD.RespondentId AND R.RespondentId = RM.RespondentId AND RD.QuestionId = ? AND RM.QuestionId = ? ";  //counts for dropdown vs multiple choice
    private static final String SQL_DROPDOWN_DROPDOWN = "SELECT\tCOUNT(*), D1.TextValue, D2.TextValue FROM \tOPS_ResponseDropdown D1, OPS_ResponseDropdown D2, \t\tOPS_Respondent R WHERE \tR.RespondentId = D1.RespondentId AND R.RespondentId = D2.RespondentId AND D1.QuestionId = ? AND D2.QuestionId = ? ";
    /**
     * Takes a single question id parameter and yields one number, the count of distinct TextValue
     * entries for that dropdown.
     */
    private static final String SQL_DISTINCT_DROPDOWN = "SELECT\tCOUNT( DISTINCT(TextValue) ) FROM \tOPS_ResponseDropdown RD, OPS_Respondent R WHERE \tRD.QuestionId = ? AND \tR.RespondentId = RD.RespondentId ";

    /**
     * The first question passed to a helper supplies the grid's columns and the second supplies
     * its rows. setFirstQuestionColumn(false) is called exactly when rowq is passed first, and
     * this method never sets it back to true, so otherwise the bean keeps its earlier value. Type
     * pairs that match no branch run no query and leave crossTab untouched.
     */
    public void writeCrossTabReport(Question columnq, Question rowq, ReportCrossTabBean crossTab, boolean completed, boolean specific, long surveyId) throws DataAccessException {
        //question types: 1 = rating, 3 = multiple choice, 5 = dropdown
        int columnType = columnq.getQuestionType();
        int rowType = rowq.getQuestionType();
        // Any pair that includes a rating disables hiding columns; every pair made only of
        // multiple-choice and dropdown questions enables it.
        if( columnType == Question.QUESTION_RATING && rowType == Question.QUESTION_RATING ) {  //pair of ratings
            addRatingPairCounts( (QuestionRating)columnq, (QuestionRating)rowq, crossTab, completed, specific, surveyId );
            crossTab.setHideColumnsAllowed(false);
        } else if( columnType == Question.QUESTION_RATING && rowType == Question.QUESTION_MULTIPLE ) {   //one rating and one multiple choice
            addRatingMultipleCounts( (QuestionRating)columnq, (QuestionMultiple)rowq, crossTab, completed, specific, surveyId );
            crossTab.setHideColumnsAllowed(false);
        } else if( rowType == Question.QUESTION_RATING && columnType == Question.QUESTION_MULTIPLE ) {
            //same query with the questions swapped
            addRatingMultipleCounts( (QuestionRating)rowq, (QuestionMultiple)columnq, crossTab, completed, specific, surveyId );
            crossTab.setFirstQuestionColumn(false);
            crossTab.setHideColumnsAllowed(false);
        } else if( columnType == Question.QUESTION_RATING && rowType == Question.QUESTION_DROPDOWN ) {  //one rating and one dropdown
            addRatingDropdownCounts( (QuestionRating)columnq,(QuestionDropdown)rowq, crossTab, completed, specific, surveyId );
            crossTab.setHideColumnsAllowed(false);
        } else if( rowType == Question.QUESTION_RATING && columnType == Question.QUESTION_DROPDOWN ) { //same query with the questions swapped
            addRatingDropdownCounts( (QuestionRating)rowq, (QuestionDropdown)columnq, crossTab, completed, specific, surveyId );
            crossTab.setFirstQuestionColumn(false);
            crossTab.setHideColumnsAllowed(false);
        } else if( columnType == Question.QUESTION_MULTIPLE && rowType == Question.QUESTION_MULTIPLE ) { //two multiple choice questions
            // On equal option counts the column question stays first. For example, with 3 column
            // options and 5 row options, columnq stays first and the first-question-column flag is
            // left alone.
            if( ((QuestionMultiple)columnq).getOptionCount() <= ((QuestionMultiple)rowq).getOptionCount() ) {  //the question with fewer options goes first
                addMultipleMultipleCounts( (QuestionMultiple)columnq, (QuestionMultiple) rowq, crossTab, completed, specific, surveyId );
            } else {
                addMultipleMultipleCounts( (QuestionMultiple)rowq, (QuestionMultiple) columnq, crossTab, completed, specific, surveyId );
                crossTab.setFirstQuestionColumn(false);
            }
            crossTab.setHideColumnsAllowed(true);
        } else if( columnType == Question.QUESTION_MULTIPLE && rowType == Question.QUESTION_DROPDOWN ) {    //compare option count with the number of distinct dropdown values
            // Needs an extra query for the distinct dropdown count before the crosstab query runs.
            // If the multiple-choice question has more options, the dropdown goes first and
            // supplies the columns.
            if( ((QuestionMultiple)columnq).getOptionCount() <= countDistinctDropdownValues( (QuestionDropdown)rowq, completed, specific, surveyId ) ) {
                addMultipleDropdownCounts( (QuestionMultiple)columnq, (QuestionDropdown)rowq, crossTab, completed, specific, surveyId );
            } else {
                addDropdownMultipleCounts((QuestionDropdown) rowq, (QuestionMultiple) columnq, crossTab, completed, specific, surveyId);
                crossTab.setFirstQuestionColumn(false);
            }
            crossTab.setHideColumnsAllowed(true);
        } else if( columnType == Question.QUESTION_DROPDOWN && rowType == Question.QUESTION_MULTIPLE ) {    //compare option count with the number of distinct dropdown values
            // Mirror of the branch above. Here the multiple-choice question is rowq, so putting it
            // first is the case that clears the first-question-column flag.
            if( ((QuestionMultiple)rowq).getOptionCount() <= countDistinctDropdownValues( (QuestionDropdown)columnq, completed, specific, surveyId ) ) {
                addMultipleDropdownCounts( (QuestionMultiple)rowq, (QuestionDropdown)columnq, crossTab, completed, specific, surveyId );
                crossTab.setFirstQuestionColumn(false);
            } else {
                addDropdownMultipleCounts((QuestionDropdown) columnq, (QuestionMultiple) rowq, crossTab, completed, specific, surveyId);
            }
            crossTab.setHideColumnsAllowed(true);
        } else if( rowType == Question.QUESTION_DROPDOWN && columnType == Question.QUESTION_DROPDOWN ) { //two dropdowns: the one with fewer distinct values goes first
            // Runs two separate distinct-count queries, one per dropdown, each on its own
            // connection, before the crosstab query.
            if( countDistinctDropdownValues( (QuestionDropdown)columnq, completed, specific, surveyId ) <= countDistinctDropdownValues( (QuestionDropdown)rowq, completed, specific, surveyId ) ) {
                addDropdownDropdownCounts( (QuestionDropdown)columnq, (QuestionDropdown)rowq, crossTab, completed, specific, surveyId );
            } else {
                addDropdownDropdownCounts( (QuestionDropdown)rowq, (QuestionDropdown)columnq, crossTab, completed, specific, surveyId );
                crossTab.setFirstQuestionColumn(false);
            }
            crossTab.setHideColumnsAllowed(true);
        }
    }

    //private methods for each combination
    //key 1, rating vs rating
    private void addRatingPairCounts(QuestionRating rq1, QuestionRating rq2, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        // If specific is set, the SQL is several fragments with surveyId between them; otherwise
        // it is one fragment. Then come an optional fragment used when completedOnly is false and
        // two closing fragments, in that order, because they are joined as plain text.
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(322308));
            sql.append( StringTable.get(322345));
            sql.append( StringTable.get(322438));
            sql.append( StringTable.get(322463));
            sql.append( StringTable.get(322486));
            sql.append( StringTable.get(322524));

            sql.append( StringTable.get(318372));
            // surveyId is written into the text as a decimal number; only the two question ids are
            // bound as parameters, in queryCrossTab.
            sql.append( surveyId );
            sql.append( StringTable.get(322563));
        } else {
            sql.append( StringTable.get(322602));
        }

        if( !completedOnly ) sql.append( StringTable.get(165488));

        sql.append( StringTable.get(322830));

        sql.append( StringTable.get(322859));

        // Ratings feed the columns and rq2 the rows. Any SQLException comes back as
        // DataAccessException, and this method sets no flags.
        queryCrossTab( rq1, rq2, sql.toString(), bean );
    }

    //key 2, rating vs multiple
    private void addRatingMultipleCounts(QuestionRating rq1, QuestionMultiple mc, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(321891));
            sql.append( StringTable.get(321928));
            sql.append( StringTable.get(321504));
            sql.append( StringTable.get(320039));
            sql.append( StringTable.get(321544));
            sql.append( StringTable.get(320100));
            sql.append( StringTable.get(318372));
            sql.append( surveyId );
            sql.append( StringTable.get(321567));
        } else {
            sql.append( StringTable.get(322029));
        }

        if( !completedOnly ) sql.append( StringTable.get(165488));

        sql.append( StringTable.get(322263));

        sql.append( StringTable.get(322292));

        queryCrossTab( rq1, mc, sql.toString(), bean );

        // Set only after the query succeeds, so a DataAccessException leaves multipleOn as it was.
        bean.setMultipleOn( mc.getMultipleOn() );
    }

    //key 3, rating vs dropdown
    private void addRatingDropdownCounts(QuestionRating rq1, QuestionDropdown dq, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(321368));
            sql.append( StringTable.get(321409));
            sql.append( StringTable.get(321504));
            sql.append( StringTable.get(320585));
            sql.append( StringTable.get(321544));
            sql.append( StringTable.get(320077));
            sql.append( StringTable.get(318372));
            sql.append( surveyId );
            sql.append( StringTable.get(321567));
        } else {
            sql.append( StringTable.get(321606));
        }

        if( !completedOnly ) sql.append( StringTable.get(318576));

        sql.append( StringTable.get(321837));

        sql.append( StringTable.get(321871));

        queryCrossTab( rq1, dq, sql.toString(), bean );

        // A dropdown question's flag is read through its dropdown object and not from the question
        // itself.
        bean.setMultipleOn( dq.getDropdown().getMultipleOn() );
    }

    //key 4, multiple vs multiple
    private void addMultipleMultipleCounts(QuestionMultiple mc1, QuestionMultiple mc2, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(320977));
            sql.append( StringTable.get(321026));
            sql.append( StringTable.get(321063));
            sql.append( StringTable.get(321137));
            sql.append( StringTable.get(321177));
            sql.append( StringTable.get(321215));
            sql.append( StringTable.get(321238));
            sql.append( StringTable.get(318372));
            sql.append( surveyId );
            sql.append( StringTable.get(321261));
        } else {
            sql.append("SELECT\tCOUNT(*), M1.OptionIndex, M2.OptionIndex FROM \tOPS_ResponseMultipleOption M1, \t\tOPS_ResponseMultipleOption M2, OPS_Respondent R WHERE \tR.RespondentId = M1.RespondentId AND R.RespondentId = M2.RespondentId AND M1.QuestionId = ? AND M2.QuestionId = ? ");
        }

        if( !completedOnly ) sql.append( StringTable.get(318576));

        sql.append( StringTable.get(321300));

        sql.append( StringTable.get(321342));

        queryCrossTab( mc1, mc2, sql.toString(), bean );

        // The flag is true if either multiple-choice question has it set.
        bean.setMultipleOn( mc1.getMultipleOn() || mc2.getMultipleOn() );
    }

    //key 5, multiple vs dropdown
    private void addMultipleDropdownCounts(QuestionMultiple mc, QuestionDropdown dq, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(320434));
            sql.append( StringTable.get(320481));
            sql.append( StringTable.get(319954));
            sql.append( StringTable.get(320544));
            sql.append( StringTable.get(320585));
            sql.append( StringTable.get(320100));
            sql.append( StringTable.get(320077));
            sql.append( StringTable.get(318372));
            sql.append( surveyId );
            sql.append( StringTable.get(320623));
        } else {
            sql.append( StringTable.get(320662));
        }

        if( !completedOnly ) sql.append( StringTable.get(318576));

        sql.append( StringTable.get(320911));

        sql.append( StringTable.get(320951));

        // Multiple-choice option indexes become columns and dropdown text values become rows.
        queryCrossTab( mc, dq, sql.toString(), bean );

        bean.setMultipleOn( mc.getMultipleOn() || dq.getDropdown().getMultipleOn() );
    }

    //key 6, dropdown vs multiple
    private void addDropdownMultipleCounts(QuestionDropdown dq, QuestionMultiple mc, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(319844));
            sql.append( StringTable.get(319891));
            sql.append( StringTable.get(319954));
            sql.append( StringTable.get(319998));
            sql.append( StringTable.get(320039));
            sql.append( StringTable.get(320077));
            sql.append( StringTable.get(320100));
            sql.append( StringTable.get(318372));
            sql.append( surveyId );
            sql.append( StringTable.get(318390));
        } else {
            sql.append( StringTable.get(320123));
        }

        if( !completedOnly ) sql.append( StringTable.get(318576));

        sql.append( StringTable.get(320372));

        sql.append( StringTable.get(320411));

        // Dropdown text values become columns and multiple-choice option indexes become rows.
        queryCrossTab( dq, mc, sql.toString(), bean );

        bean.setMultipleOn( dq.getDropdown().getMultipleOn() || mc.getMultipleOn() );
    }

    //key 7, dropdown vs dropdown
    private void addDropdownDropdownCounts(QuestionDropdown dq1, QuestionDropdown dq2, ReportCrossTabBean bean, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        StringBuffer sql = new StringBuffer();
        if( specific ) {
            sql.append( StringTable.get(319270));
            sql.append( StringTable.get(319315));
            sql.append( StringTable.get(319396));
            sql.append( StringTable.get(319416));
            sql.append( StringTable.get(319457));
            sql.append( StringTable.get(319495));
            sql.append( StringTable.get(319518));
            sql.append( StringTable.get(318372));
            sql.append( surveyId );
            sql.append( StringTable.get(318390));
        } else {
            sql.append( StringTable.get(319541));
        }

        if( !completedOnly ) sql.append( StringTable.get(318576));

        sql.append( StringTable.get(319782));

        sql.append( StringTable.get(319820));

        // dq1 is the dropdown chosen by the caller to go first, the one with no more distinct
        // values than dq2.
        queryCrossTab( dq1, dq2, sql.toString(), bean );

        bean.setMultipleOn( dq1.getDropdown().getMultipleOn() || dq2.getDropdown().getMultipleOn() );
    }

    //main query submission routine
    private void queryCrossTab(Question colq, Question rowq, String sql, ReportCrossTabBean bean) throws DataAccessException {
        // Reads result column 2 as the column value and column 3 as the row value, with the count
        // in column 1. It depends on the rows arriving grouped by column value, because a new
        // column starts whenever the value differs from the row before; a value that reappears
        // later would start a second column with the same name.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        //lists to build up columns and rows in correct order
        ArrayList cols = new ArrayList();
        ArrayList rows = new ArrayList();

        //the query result is first collected in a 2-D arraylist and then copied into the array used for reporting
        ArrayList colList = new ArrayList();     //array of columns; each array element is an arraylist of data for that column (from query results)
        // colIndex and rowIndex always end at one less than the number of distinct columns and
        // rows seen, so an empty result leaves both at -1.
        int colIndex = -1;                  //position of column in question; initialize -1 to start count at zero
        int rowIndex = -1;                  //position of row in question; initialize -1 to start count at zero
        // Rows are shared by all columns, so the map keeps one position for each row value across
        // the whole result, whichever column first saw it.
        HashMap rowIndexMap = new HashMap();       //map of row names to row positions
        ArrayList thisCol;
        String currentColName = null;

        //for each column hit put a ReportCountBean to array list for that column
        try {
            // Resources are declared outside the try so the finally block can close whichever of
            // them were opened.
            con = ConnectionPoolManager.openConnection();
            stmt = con.prepareStatement(sql.toString());

            // Parameter 1 is always the column question and parameter 2 the row question, matching
            // the order of the two QuestionId placeholders in every helper's SQL.
            stmt.setLong(1, colq.getQuestionId());
            stmt.setLong(2, rowq.getQuestionId());

            rs = stmt.executeQuery();

            while (rs.next()) {
                String columnValue = rs.getString(2);   //column
                String rowValue = rs.getString(3);   //row
                // Pairs with a missing value are dropped before any list or index changes, so they
                // add neither a name nor a count.
                if (columnValue == null || rowValue == null) continue;  //skip this row.

                //map values
                ListItem col = new ListItem(0L, columnValue);
                ListItem row = new ListItem(0L, rowValue);
                ReportCountBean countBean = null;

                //if the column changes, start a new column list
                if (!columnValue.equals(currentColName)) {
                    cols.add(col);
                    ++colIndex;
                    thisCol = new ArrayList();   //current col list
                    colList.add(thisCol);
                    for (int k = 0; k < rowIndex + 1; ++k) {
                        thisCol.add(null);  //add as many nulls as there are rows
                    }
                    currentColName = columnValue;
                }

                //get the index of this row (where the value for the current column goes)
                Integer index = (Integer) rowIndexMap.get(rowValue);
                if (index == null) {  //if we have no data for this row yet, put name in row list
                    rows.add(row);
                    ++rowIndex;
                    index = new Integer(rowIndex);
                    rowIndexMap.put(rowValue, index); //put a position for this one
                    //add a null to current column arraylist at the row position
                    ArrayList colX = (ArrayList) colList.get(colIndex);
                    colX.add(null);
                }

                ArrayList colY = (ArrayList) colList.get(colIndex);
                countBean = new ReportCountBean();
                countBean.setCount(rs.getInt(1));
                // A repeated column and row pair would overwrite the earlier count instead of
                // adding to it.
                colY.set(index.intValue(), countBean);
            }

            //second pass: populate 2-D array using arraylist, putting in last row and column
            ReportCountBean[][] counts = new ReportCountBean[colIndex+2][rowIndex+2];
            int j = 0;
            for (int i = 0; i < colList.size(); i++) {
                //get a list for that col
                thisCol = (ArrayList) colList.get(i);
                //pad the column up to the full row count
                while (thisCol.size() < rowIndex + 1) {
                    thisCol.add(null);
                }

                //add the extra cell at the end
                thisCol.add( new ReportCountBean() );
                //put array into counts
                counts[i] = (ReportCountBean[]) thisCol.toArray(counts[i]);
            }
            // The last column is filled entirely with fresh empty beans, including its last cell,
            // so the extra row and column hold no nulls.
            for( j = 0; j < rowIndex + 2; ++j ) {
                counts[ colIndex + 1 ][j] = new ReportCountBean();
            }

            //assign the data into the bean
            ListItem[] data = (ListItem[]) cols.toArray(new ListItem[cols.size()]);
            bean.setColumnNames( data );
            data = (ListItem[]) rows.toArray(new ListItem[rows.size()]);
            bean.setRowNames( data );
            bean.setCrossTabArray( counts );
        } catch( SQLException se ) {
            // Wraps the SQLException with both question ids and the statement, which is still null
            // if the connection or prepare step failed.
            throw new DataAccessException(StringTable.get(318975)+colq.getQuestionId()+StringTable.get(193264)+rowq.getQuestionId()+StringTable.get(2865)+se.toString(), stmt);
        } finally {
            // Each close failure is only logged, so it cannot hide a DataAccessException already
            // being thrown or stop the later resources from closing.
            if( rs != null ) {
                try {
                    rs.close();
                } catch( SQLException se ) {
                    LOG.warn(StringTable.get(319071)+se.toString());
                }
            }
            if( stmt != null ) {
                try {
                    stmt.close();
                } catch( SQLException se ) {
                    LOG.warn(StringTable.get(319134)+se.toString());
                }
            }
            if( con != null ) {
                try {
                    con.close();
                } catch( SQLException se ) {
                    LOG.warn(StringTable.get(319206)+se.toString());
                }
            }
        }
    }

    //count distinct dropdown values
    private int countDistinctDropdownValues(QuestionDropdown q, boolean completedOnly, boolean specific, long surveyId) throws DataAccessException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        StringBuffer sql = new StringBuffer();

        try {
            // The connection is opened before the SQL is built. If opening it fails, no SQL has
            // been built or sent.
            con = ConnectionPoolManager.openConnection();
            if (specific) {
                sql.append(StringTable.get(318197));
                sql.append(StringTable.get(318234));
                sql.append(StringTable.get(318307));
                sql.append(StringTable.get(318333));
                sql.append(StringTable.get(318372));
                sql.append( surveyId );
                sql.append(StringTable.get(318390));
            } else {
                sql.append(StringTable.get(318428));
            }

            // Unlike queryCrossTab's callers, no trailing fragments follow, so this SQL ends with
            // the completedOnly filter when one is added.
            if( !completedOnly ) sql.append( StringTable.get(318576));

            stmt = con.prepareStatement(sql.toString());
            // Only one placeholder is bound; surveyId, when used, is already in the text.
            stmt.setLong(1, q.getQuestionId());

            rs = stmt.executeQuery();

            // The first column of the first row is the count; an empty result returns 0, which
            // makes the other question go second unless its own count is also 0.
            if( rs.next() ) return rs.getInt(1);

            return 0;

        } catch( SQLException se ) {
            // Message carries the question id and the SQLException text; cleanup below still runs
            // before the exception leaves.
            throw new DataAccessException(StringTable.get(318602)+q.getQuestionId()+StringTable.get(2865)+se.toString(), stmt);
        } finally {
            if( rs != null ) {
                try {
                    rs.close();
                } catch( SQLException se ) {
                    LOG.warn(StringTable.get(318725)+se.toString());
                }
            }
            if( stmt != null ) {
                try {
                    stmt.close();
                } catch( SQLException se ) {
                    LOG.warn(StringTable.get(318805)+se.toString());
                }
            }
            if( con != null ) {
                try {
                    con.close();
                } catch( SQLException se ) {
                    LOG.warn(StringTable.get(318894)+se.toString());
                }
            }
        }

    }

}
