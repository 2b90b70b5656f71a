/*
 * Builds a cross-tabulation of two survey questions' responses from the database and stores it in
 * a ReportCrossTabBean. getCrossTabData picks a builder method from the pair of question types and
 * may reorder the pair. Each builder composes a grouped COUNT(*) query, optionally limited to one
 * report's respondents, and passes it to runCrossTabQuery. That method turns the grouped rows into
 * a two-dimensional count array with an extra total row and column, plus labels for both axes. For
 * pairs involving dropdowns, countDistinctDropdownResponses runs first to decide the order, and
 * every query opens and closes its own pooled connection.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportCrossTabPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ReportCrossTabBeanDB implements ReportCrossTabPersistence {

  /**
   * Used only to log failures when closing result sets, statements and connections.
   */
  protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportCrossTabBeanDB");

  // question types: 1 = rating, 3 = multiple choice, 5 = dropdown
  @Override
  public void getCrossTabData(Question firstQ, Question secondQ, 
                ReportCrossTabBean bean, boolean excludeIncomplete,
                boolean andReportFilter, long reportId) throws PersistenceException {
    // The type codes of the two questions choose the branch; a pair that matches none of the
    // branches returns without touching the bean.
    int firstType = firstQ.getQuestionType();
    int secondType = secondQ.getQuestionType();
    
    // see if one question is a rating
    if (firstType == Question.QUESTION_RATING && secondType == Question.QUESTION_RATING) {
      // Two ratings keep the order they were given, so firstQ supplies the first grouped value.
      buildRatingPairCrossTab((QuestionRating)firstQ, (QuestionRating)secondQ, bean, 
                                excludeIncomplete, andReportFilter, reportId);
      // Pairs that include a rating never allow hiding columns, while pairs made only of
      // multiple-choice and dropdown questions always do.
      bean.setHideColumnsAllowed(false);
      return;
    } else if (firstType == Question.QUESTION_RATING && secondType == Question.QUESTION_MULTIPLE) {
      buildRatingMultipleCrossTab((QuestionRating)firstQ, (QuestionMultiple)secondQ, 
                                  bean, excludeIncomplete, andReportFilter, reportId);
      bean.setHideColumnsAllowed(false);
      return;
    } else if (secondType == Question.QUESTION_RATING && firstType == Question.QUESTION_MULTIPLE) {
      // The rating builder takes the rating first, so the arguments are swapped here, and
      // setFirstQuestionColumn(false) records that the first question passed in is no longer the
      // one placed first.
      buildRatingMultipleCrossTab((QuestionRating)secondQ, (QuestionMultiple)firstQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
      bean.setFirstQuestionColumn(false);
      bean.setHideColumnsAllowed(false);
      return;
    } else if (firstType == Question.QUESTION_RATING && secondType == Question.QUESTION_DROPDOWN) {
      buildRatingDropdownCrossTab((QuestionRating)firstQ, (QuestionDropdown)secondQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
      bean.setHideColumnsAllowed(false);
      return;
    } else if (secondType == Question.QUESTION_RATING && firstType == Question.QUESTION_DROPDOWN) {
      // Same swap as the multiple-choice case: the rating goes first and the flag notes the
      // reversed order.
      buildRatingDropdownCrossTab((QuestionRating)secondQ, (QuestionDropdown)firstQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
      bean.setFirstQuestionColumn(false);
      bean.setHideColumnsAllowed(false);
      return;
    }
    // see if either is a multiple
    else if (firstType == Question.QUESTION_MULTIPLE && secondType == Question.QUESTION_MULTIPLE) {
      // put the question with the fewer amount of options first
      // because this will show up in the columns of the cross-tab
      QuestionMultiple qm1 = (QuestionMultiple)firstQ;
      QuestionMultiple qm2 = (QuestionMultiple)secondQ;
      // With 3 options against 5, 3 <= 5 keeps firstQ first; a tie also keeps the given order.
      if ( qm1.getOptionCount() <= qm2.getOptionCount() ) {
        buildMultiplePairCrossTab((QuestionMultiple)firstQ, (QuestionMultiple)secondQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
      } else {
        buildMultiplePairCrossTab((QuestionMultiple)secondQ, (QuestionMultiple)firstQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
        bean.setFirstQuestionColumn(false);
      }
      bean.setHideColumnsAllowed(true);
      return;
    } else if (firstType == Question.QUESTION_MULTIPLE && secondType == Question.QUESTION_DROPDOWN) {
      // put the question with the fewer amount of responses first
      // because this will show up in the columns of the cross-tab
      QuestionMultiple qm1 = (QuestionMultiple)firstQ;
      QuestionDropdown qd2 = (QuestionDropdown)secondQ;
      // The option count of the multiple-choice question is compared with the number of distinct
      // dropdown answers, which costs one extra query before the cross-tab query.
      if ( qm1.getOptionCount() <= 
            countDistinctDropdownResponses(qd2, excludeIncomplete, andReportFilter, reportId) ) {
        buildMultipleDropdownCrossTab((QuestionMultiple)firstQ, (QuestionDropdown)secondQ, 
                                       bean, excludeIncomplete, andReportFilter, reportId);
      } else {
        // The dropdown goes first through its own builder, which selects the dropdown text as the
        // first grouped value.
        buildDropdownMultipleCrossTab((QuestionDropdown)secondQ, (QuestionMultiple)firstQ, 
                                       bean, excludeIncomplete, andReportFilter, reportId);
        bean.setFirstQuestionColumn(false);
      }
      bean.setHideColumnsAllowed(true);
      return;
    } else if (firstType == Question.QUESTION_DROPDOWN && secondType == Question.QUESTION_MULTIPLE) {
      // put the question with the fewer amount of responses first
      // because this will show up in the columns of the cross-tab
      QuestionMultiple qm2 = (QuestionMultiple)secondQ;
      QuestionDropdown qd1 = (QuestionDropdown)firstQ;
      // Here the multiple-choice question is the second question passed in, so placing it first is
      // the swapped case and clears the first-question flag.
      if ( qm2.getOptionCount() <= 
            countDistinctDropdownResponses(qd1, excludeIncomplete, andReportFilter, reportId) ) {
        buildMultipleDropdownCrossTab((QuestionMultiple)secondQ, (QuestionDropdown)firstQ, 
                                       bean, excludeIncomplete, andReportFilter, reportId);
        bean.setFirstQuestionColumn(false);
      } else {
        buildDropdownMultipleCrossTab((QuestionDropdown)firstQ, (QuestionMultiple)secondQ, 
                                       bean, excludeIncomplete, andReportFilter, reportId);
      }
      bean.setHideColumnsAllowed(true);
      return;
    } 
    // there is no rating or multiple so must be two dropdowns
    else if (firstType == Question.QUESTION_DROPDOWN && secondType == Question.QUESTION_DROPDOWN) {
      // put the question with the fewer amount of responses first
      // because this will show up in the columns of the cross-tab
      QuestionDropdown qd1 = (QuestionDropdown)firstQ;
      QuestionDropdown qd2 = (QuestionDropdown)secondQ;
      // Two extra count queries run here, one per dropdown; equal counts keep the given order.
      if ( countDistinctDropdownResponses(qd1, excludeIncomplete, andReportFilter, reportId) <= 
              countDistinctDropdownResponses(qd2, excludeIncomplete, andReportFilter, reportId) ) {
        buildDropdownPairCrossTab((QuestionDropdown)firstQ, (QuestionDropdown)secondQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
      } else {
        buildDropdownPairCrossTab((QuestionDropdown)secondQ, (QuestionDropdown)firstQ, 
                                   bean, excludeIncomplete, andReportFilter, reportId);
        bean.setFirstQuestionColumn(false);
      }
      bean.setHideColumnsAllowed(true);
      return;
    }
  }
  
  /**
   * Base query without the report filter. It stops after the WHERE conditions so the caller can
   * append the completion condition and then GROUP BY and ORDER BY.
   */
  private static final String RATING_PAIR_COUNT_SQL =
    "SELECT COUNT(*), R1.Value, R2.Value " +
    "FROM " +
    "\tOPS_ResponseRating R1, OPS_ResponseRating R2, OPS_Respondent R " +
    "WHERE " +
    "\tR1.QuestionId = ? AND R2.QuestionId = ? AND R.RespondentId = R1.RespondentId " +
    "AND R.RespondentId = R2.RespondentId  ";
  
  private void buildRatingPairCrossTab(QuestionRating firstQ, QuestionRating secondQ,
                                  ReportCrossTabBean bean, boolean excludeIncomplete,
                                  boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    // The filtered form joins OPS_ReportRespondent and keeps only respondents listed under
    // reportId. reportId is appended as a numeric literal, so the two question ids stay the only
    // bind parameters.
    if (andReportFilter) {
      sql.append("SELECT COUNT(*), R1.Value, R2.Value ");
      sql.append("FROM OPS_ResponseRating R1, OPS_ResponseRating R2, OPS_Respondent R, OPS_ReportRespondent F ");
      sql.append("WHERE R1.QuestionId = ? ");
      sql.append("AND R2.QuestionId = ? ");
      sql.append("AND R.RespondentId = R1.RespondentId ");
      sql.append("AND R.RespondentId = R2.RespondentId  ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND R1.RespondentId = F.RespondentId ");
    } else {
      sql.append(RATING_PAIR_COUNT_SQL);
    }
    if (!excludeIncomplete)
      sql.append(" AND R.CompletedDate > 0 ");
    // Grouping and ordering by the first value makes all rows for one first value arrive
    // consecutively, which runCrossTabQuery needs to build one row per first value.
    sql.append("GROUP BY R1.Value, R2.Value ");
    sql.append("ORDER BY R1.Value, R2.Value ");
    // firstQ's id binds to the first placeholder, the R1 table, and secondQ's id to the second,
    // R2.
    runCrossTabQuery(firstQ, secondQ, sql.toString(), bean);
  }
  
  /**
   * Selects the rating value first and the chosen option index second, matching the argument order
   * of runCrossTabQuery.
   */
  private static final String RATING_MULTIPLE_COUNT_SQL =
    "SELECT" +
    "\tCOUNT(*), Value, OptionIndex " +
    "FROM " +
    "\tOPS_ResponseRating RR, OPS_ResponseMultipleOption RM, OPS_Respondent R " +
    "WHERE R.RespondentId = RR.RespondentId AND R.RespondentId = RM.RespondentId " +
    "AND RR.QuestionId = ? AND RM.QuestionId = ? ";
    
  private void buildRatingMultipleCrossTab(QuestionRating ratingQ, QuestionMultiple multipleQ,
                                             ReportCrossTabBean bean, boolean excludeIncomplete,
                                             boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    if (andReportFilter) {
      sql.append("SELECT COUNT(*), Value, OptionIndex ");
      sql.append("FROM OPS_ResponseRating RR, OPS_ResponseMultipleOption RM, OPS_Respondent R, OPS_ReportRespondent F ");
      sql.append("WHERE R.RespondentId = RR.RespondentId ");
      sql.append("AND R.RespondentId = RM.RespondentId ");
      sql.append("AND RR.QuestionId = ? ");
      sql.append("AND RM.QuestionId = ? ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND RR.RespondentId = F.RespondentId ");
    } else {
      sql.append(RATING_MULTIPLE_COUNT_SQL);
    }
    if (!excludeIncomplete) 
      sql.append(" AND R.CompletedDate > 0 ");
    sql.append("GROUP BY Value, OptionIndex ");
    // Ordering by the rating value alone is enough, because runCrossTabQuery only needs equal
    // first values to be adjacent.
    sql.append("ORDER BY Value ");
    runCrossTabQuery(ratingQ, multipleQ, sql.toString(), bean);
    // Set after the query and taken from the multiple-choice question alone.
    bean.setMultipleOn(multipleQ.getMultipleOn());
  } 
  
  /**
   * Rating value first and dropdown text second, so rating values label the rows of the count
   * array.
   */
  private static final String RATING_DROPDOWN_COUNT_SQL =
    "SELECT\tCOUNT(*), RR.Value, RD.TextValue " +
    "FROM OPS_ResponseRating RR, OPS_ResponseDropdown RD, OPS_Respondent R " +
    "WHERE R.RespondentId = RR.RespondentId AND R.RespondentId = RD.RespondentId " +
    "AND RR.QuestionId = ? AND RD.QuestionId = ? ";
    
  private void buildRatingDropdownCrossTab(QuestionRating ratingQ, QuestionDropdown dropdownQ,
                                             ReportCrossTabBean bean, boolean excludeIncomplete,
                                             boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    if (andReportFilter) {
      sql.append("SELECT\tCOUNT(*), RR.Value, RD.TextValue ");
      sql.append("FROM OPS_ResponseRating RR, OPS_ResponseDropdown RD, OPS_Respondent R, OPS_ReportRespondent F ");
      sql.append("WHERE R.RespondentId = RR.RespondentId ");
      sql.append("AND R.RespondentId = RD.RespondentId ");
      sql.append("AND RR.QuestionId = ? ");
      sql.append("AND RD.QuestionId = ? ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND RR.RespondentId = F.RespondentId ");
    } else {
      sql.append(RATING_DROPDOWN_COUNT_SQL);
    }
    if (!excludeIncomplete) 
      sql.append(" AND\tR.CompletedDate > 0 ");
    sql.append("GROUP BY \tRR.Value, RD.TextValue ");
    sql.append("ORDER BY \tRR.Value ");
    runCrossTabQuery(ratingQ, dropdownQ, sql.toString(), bean);
    // The dropdown question's setting is read through its getDropdown() object.
    bean.setMultipleOn(dropdownQ.getDropdown().getMultipleOn());
  } 
  
  /**
   * The same response table is joined twice under two aliases, one per question, both tied to the
   * same respondent.
   */
  private static final String MULTIPLE_PAIR_COUNT_SQL =
    "SELECT" +
    "\tCOUNT(*), M1.OptionIndex, M2.OptionIndex " +
    "FROM " +
    "\tOPS_ResponseMultipleOption M1, " +
    "\t\tOPS_ResponseMultipleOption M2, OPS_Respondent R " +
    "WHERE " +
    "\tR.RespondentId = M1.RespondentId AND R.RespondentId = M2.RespondentId " +
    "AND M1.QuestionId = ? AND M2.QuestionId = ? ";
    
  /**
   * firstQ is the question with fewer or equal options when called from getCrossTabData.
   */
  private void buildMultiplePairCrossTab(QuestionMultiple firstQ, QuestionMultiple secondQ,
                                   ReportCrossTabBean bean, boolean excludeIncomplete,
                                   boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    if (andReportFilter) {
      sql.append("SELECT\tCOUNT(*), M1.OptionIndex, M2.OptionIndex ");
      sql.append("FROM OPS_ResponseMultipleOption M1, ");
      sql.append("\tOPS_ResponseMultipleOption M2, OPS_Respondent R, OPS_ReportRespondent F ");
      sql.append("WHERE R.RespondentId = M1.RespondentId ");
      sql.append("AND R.RespondentId = M2.RespondentId ");
      sql.append("AND M1.QuestionId = ? ");
      sql.append("AND M2.QuestionId = ? ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND M1.RespondentId = F.RespondentId ");
    } else {
      sql.append(MULTIPLE_PAIR_COUNT_SQL);
    }
    if (!excludeIncomplete) 
      sql.append(" AND\tR.CompletedDate > 0 ");
    sql.append("GROUP BY \tM1.OptionIndex, M2.OptionIndex ");
    sql.append("ORDER BY \tM1.OptionIndex ");
    runCrossTabQuery(firstQ, secondQ, sql.toString(), bean);
    // Turned on if either of the two questions has it on.
    bean.setMultipleOn(firstQ.getMultipleOn() || secondQ.getMultipleOn());
  } 
  
  /**
   * Option index first and dropdown text second; used when the multiple-choice question is placed
   * first.
   */
  private static final String MULTIPLE_DROPDOWN_COUNT_SQL =
    "SELECT" +
    "\tCOUNT(*), RM.OptionIndex, RD.TextValue " + 
    "FROM " +
    "\tOPS_ResponseMultipleOption RM, OPS_ResponseDropdown RD, " +
    "\t\tOPS_Respondent R " +
    "WHERE " +
    "\tR.RespondentId = RM.RespondentId AND R.RespondentId = RD.RespondentId " +
    "AND RM.QuestionId = ? AND RD.QuestionId = ? ";
    
  /**
   * Called when the multiple-choice question has no more options than the dropdown has distinct
   * answers.
   */
  private void buildMultipleDropdownCrossTab(QuestionMultiple multipleQ, QuestionDropdown dropdownQ,
                                             ReportCrossTabBean bean, boolean excludeIncomplete,
                                             boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    if (andReportFilter) {
      sql.append("SELECT\tCOUNT(*), RM.OptionIndex, RD.TextValue ");
      sql.append("FROM \tOPS_ResponseMultipleOption RM, OPS_ResponseDropdown RD, ");
      sql.append("\t\tOPS_Respondent R, OPS_ReportRespondent F ");
      sql.append("WHERE \tR.RespondentId = RM.RespondentId ");
      sql.append("AND R.RespondentId = RD.RespondentId ");
      sql.append("AND RM.QuestionId = ? ");
      sql.append("AND RD.QuestionId = ? ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND RM.RespondentId = F.RespondentId ");
    } else {
      sql.append(MULTIPLE_DROPDOWN_COUNT_SQL);
    }
    if (!excludeIncomplete) 
      sql.append(" AND\tR.CompletedDate > 0 ");
    sql.append("GROUP BY \tRM.OptionIndex, RD.TextValue ");
    sql.append("ORDER BY \tRM.OptionIndex ");
    runCrossTabQuery(multipleQ, dropdownQ, sql.toString(), bean);
    bean.setMultipleOn(multipleQ.getMultipleOn() || dropdownQ.getDropdown().getMultipleOn());
  } 
  
  /**
   * Dropdown text first and option index second; used when the dropdown is placed first.
   */
  private static final String DROPDOWN_MULTIPLE_COUNT_SQL =
    "SELECT" +
    "\tCOUNT(*), RD.TextValue, RM.OptionIndex " +
    "FROM " +
    "\tOPS_ResponseDropdown RD, OPS_ResponseMultipleOption RM, " + 
    "\t\tOPS_Respondent R " +
    "WHERE " +
    "\tR.RespondentId = RD.RespondentId AND R.RespondentId = RM.RespondentId " +
    "AND RD.QuestionId = ? AND RM.QuestionId = ? ";
    
  /**
   * Mirrors buildMultipleDropdownCrossTab with the axes reversed, so dropdown texts become the
   * first-question values.
   */
  private void buildDropdownMultipleCrossTab(QuestionDropdown dropdownQ, QuestionMultiple multipleQ,
                                             ReportCrossTabBean bean, boolean excludeIncomplete,
                                             boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    if (andReportFilter) {
      sql.append("SELECT\tCOUNT(*), RD.TextValue, RM.OptionIndex ");
      sql.append("FROM \tOPS_ResponseDropdown RD, OPS_ResponseMultipleOption RM, ");
      sql.append("\t\tOPS_Respondent R, OPS_ReportRespondent F ");
      sql.append("WHERE \tR.RespondentId = RD.RespondentId ");
      sql.append("AND R.RespondentId = RM.RespondentId ");
      sql.append("AND RD.QuestionId = ? ");
      sql.append("AND RM.QuestionId = ? ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND R.RespondentId = F.RespondentId ");
    } else {
      sql.append(DROPDOWN_MULTIPLE_COUNT_SQL);
    }
    if (!excludeIncomplete) 
      sql.append(" AND\tR.CompletedDate > 0 ");
    sql.append("GROUP BY RD.TextValue, RM.OptionIndex ");
    sql.append("ORDER BY RD.TextValue ");
    runCrossTabQuery(dropdownQ, multipleQ, sql.toString(), bean);
    bean.setMultipleOn(dropdownQ.getDropdown().getMultipleOn() || multipleQ.getMultipleOn());
  } 
  
  /**
   * Both dropdowns come from one table under two aliases, each restricted to its own question id.
   */
  private static final String DROPDOWN_PAIR_COUNT_SQL =
    "SELECT" +
    "\tCOUNT(*), D1.TextValue, D2.TextValue " +
    "FROM " +
    "\tOPS_ResponseDropdown D1, OPS_ResponseDropdown D2, " +
    "\t\tOPS_Respondent R " +
    "WHERE " +
    "\tR.RespondentId = D1.RespondentId AND R.RespondentId = D2.RespondentId " +
    "AND D1.QuestionId = ? AND D2.QuestionId = ? ";
    
  /**
   * firstQ is the dropdown with fewer or equal distinct answers when called from getCrossTabData.
   */
  private void buildDropdownPairCrossTab(QuestionDropdown firstQ, QuestionDropdown secondQ,
                                         ReportCrossTabBean bean, boolean excludeIncomplete,
                                         boolean andReportFilter, long reportId) throws PersistenceException {
    StringBuffer sql = new StringBuffer();
    if (andReportFilter) {
      sql.append("SELECT\tCOUNT(*), D1.TextValue, D2.TextValue ");
      sql.append("FROM \tOPS_ResponseDropdown D1, OPS_ResponseDropdown D2, OPS_ReportRespondent F, ");
      sql.append("\t\tOPS_Respondent R ");
      sql.append("WHERE \tR.RespondentId = D1.RespondentId ");
      sql.append("AND R.RespondentId = D2.RespondentId ");
      sql.append("AND D1.QuestionId = ? ");
      sql.append("AND D2.QuestionId = ? ");
      sql.append("AND F.ReportId = ").append(reportId);
      sql.append(" AND R.RespondentId = F.RespondentId ");
    } else {
      sql.append(DROPDOWN_PAIR_COUNT_SQL);
    }
    if (!excludeIncomplete) 
      sql.append(" AND\tR.CompletedDate > 0 ");
    sql.append("GROUP BY \tD1.TextValue, D2.TextValue ");
    sql.append("ORDER BY \tD1.TextValue ");
    runCrossTabQuery(firstQ, secondQ, sql.toString(), bean);
    bean.setMultipleOn(firstQ.getDropdown().getMultipleOn() || secondQ.getDropdown().getMultipleOn());
  } 

  /**
   * Assumes the "group by" clause in the SQL is first by firstQ then by secondQ.
   */
  private void runCrossTabQuery(Question firstQ, Question secondQ, String sql, 
                                    ReportCrossTabBean bean) throws PersistenceException {
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    Connection conn = null;
    // columnNames gathers the distinct first-question values in arrival order, one per row of the
    // count array; rowNames gathers the distinct second-question values, one per column.
    ArrayList columnNames = new ArrayList();
    ArrayList rowNames = new ArrayList();
    ArrayList countRows = new ArrayList();
    // Both indexes hold the last index used, so -1 means no row or column exists yet.
    int currRow = -1;
    int currCol = -1;
    // Maps each second-question value to its column index in the count array.
    HashMap firstQValues = new HashMap();
    String prevFirstVal = null;
    String firstVal = null;
    String secondVal = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      pstmt = conn.prepareStatement(sql);
      pstmt.setLong(1, firstQ.getQuestionId());
      pstmt.setLong(2, secondQ.getQuestionId());
      
      rset = pstmt.executeQuery();
      Integer colCounter;
      while (rset.next()) {
        firstVal = rset.getString(2);
        secondVal = rset.getString(3);
        // A row with a null value on either side is skipped and counts toward no cell.
        if (firstVal == null || secondVal == null)
          continue;
        ListItem colName = new ListItem(0L, firstVal);
        ListItem rowName = new ListItem(0L, secondVal);
        ReportCountBean countBean = null;
        // A new first value starts a new row, pre-filled with one null for every column seen so
        // far, so the row already has currCol+1 entries.
        if (!firstVal.equals(prevFirstVal)) {
          columnNames.add(colName);
          currRow++;
          countRows.add(new ArrayList());
          ArrayList countRow = (ArrayList)countRows.get(currRow);
          for (int i = 0; i < currCol+1; i++) {
            countRow.add(null);
          }
          prevFirstVal = firstVal;
        }
        colCounter = (Integer)firstQValues.get(secondVal);
        int colCount;
        // An unseen second value takes the next column index and lengthens only the current row;
        // earlier rows are padded after the loop.
        if (colCounter == null) {
          rowNames.add(rowName);
          currCol++;
          colCount = currCol;
          firstQValues.put(secondVal, new Integer(currCol));
          ArrayList countRow = (ArrayList)countRows.get(currRow);
          countRow.add(null);
        } else {
          colCount = colCounter.intValue();
        }
        ArrayList countRow = (ArrayList)countRows.get(currRow);
        countBean = new ReportCountBean();
        if (countBean != null) {
          countBean.setCount(rset.getInt(1));
          // The current row is always at least colCount+1 long at this point, so set never goes
          // out of range.
          countRow.set(colCount, countBean);
        }
      }
      
      // Example: rows (3,"1","A"), (2,"1","B"), (4,"2","A"), (1,"2","C") give row "1" = [3,2] and
      // row "2" = [4,null,1], with currRow=1 and currCol=2, so tab is 3 by 4. With no usable rows
      // tab is 1 by 1 and holds only a total cell.
      ReportCountBean[][] tab = new ReportCountBean[currRow+2][currCol+2];
      // copy the countRows into the cross tab, with an extra row and column
      // for totals
      for (int i = 0; i < countRows.size(); i++) {
        ArrayList countRow = (ArrayList)countRows.get(i);
        // Earlier rows are padded to full width and then given a total cell, so every list holds
        // currCol+2 entries.
        while (countRow.size() < (currCol+1))
          countRow.add(null);
        // add a bean at the end of the row for the row total
        countRow.add(new ReportCountBean());
        // The list has exactly tab[i].length entries, so toArray fills the existing array in
        // place.
        tab[i] = (ReportCountBean[])countRow.toArray(tab[i]);
      }
      // for the row of column totals
      for (int i = 0; i < currCol+2; i++) {
        // The last row is filled with fresh beans for column totals; no totals are computed here.
        tab[currRow+1][i] = new ReportCountBean();
      }
      
      // set the column names and the cross tab array in the bean
      bean.setColumnNames((ListItem[])columnNames.toArray(new ListItem[columnNames.size()]));
      // The names are set only after all rows are read, so a query failure leaves the bean's names
      // and array unset.
      bean.setRowNames((ListItem[])rowNames.toArray(new ListItem[rowNames.size()]));
      bean.setCrossTabArray(tab);
      
    } catch (SQLException se) {
      // The message carries both question ids, and the statement is passed to the exception.
      throw new PersistenceException("ReportCrossTabBeanDB.getCrossTabData(): " +
                                     "Error when getting cross tabulation data for questions " +
                                     firstQ.getQuestionId() + ", " +
                                     secondQ.getQuestionId() + ":" + se.toString(), pstmt);
    } finally {
      // Each close has its own catch, so a failure closing the result set or statement is only
      // logged and the connection still gets closed.
      if (rset != null)
        try { rset.close(); } catch (SQLException se) {
          log.warn("ReportCrossTabBeanDB.getCrossTabData():Cannot close ResultSet\n" + se.toString());
        }
      if (pstmt != null) 
        try { pstmt.close(); } catch (SQLException se) {
          log.warn("ReportCrossTabBeanDB.getCrossTabData(): Cannot close PreparedStatement\n" +
                   se.toString());
        }
      if (conn != null) 
        try { conn.close(); } catch (SQLException se) {
          log.warn("ReportCrossTabBeanDB.getCrossTabData():Cannot close Connection\n" + se.toString());
        } 
    }
  }
  
  private int countDistinctDropdownResponses(QuestionDropdown dropdownQ, boolean andExcludeIncomplete, 
                                              boolean andReportFilter, long reportId) throws PersistenceException {
    // Counts distinct dropdown answers with the same report and completion filters the builders
    // use, so getCrossTabData can order the two questions.
    PreparedStatement pstmt = null;
    ResultSet rset = null;
    Connection conn = null;
    StringBuffer sql = new StringBuffer();
    
    try {
      conn = ConnectionPool2.getConnection();
      // reportId is appended as a numeric literal; the question id is the only bind parameter.
      if (andReportFilter) {
        sql.append("SELECT\tCOUNT( DISTINCT(TextValue) ) ");
        sql.append("FROM \tOPS_ResponseDropdown RD, OPS_Respondent R, OPS_ReportRespondent F ");
        sql.append("WHERE \tRD.QuestionId = ? ");
        sql.append("AND \tR.RespondentId = RD.RespondentId ");
        sql.append("AND F.ReportId = ").append(reportId);
        sql.append(" AND R.RespondentId = F.RespondentId ");
      }
      else {
        sql.append("SELECT\tCOUNT( DISTINCT(TextValue) ) ");
        sql.append("FROM \tOPS_ResponseDropdown RD, OPS_Respondent R ");
        sql.append("WHERE \tRD.QuestionId = ? ");
        sql.append("AND \tR.RespondentId = RD.RespondentId ");
      }
      if (!andExcludeIncomplete) {
        sql.append(" AND\tR.CompletedDate > 0 ");
      }
      pstmt = conn.prepareStatement(sql.toString());
      // The placeholder takes the dropdown question's id.
      pstmt.setLong(1, dropdownQ.getQuestionId());
      rset = pstmt.executeQuery();
      
      // COUNT returns a single row; 0 is returned only if no row comes back.
      if (rset.next()) {
        return rset.getInt(1);
      } 
      return 0;

    } catch (SQLException se) {
      // Failures are wrapped with the dropdown question's id and the statement.
      throw new PersistenceException("ReportCrossTabBeanDB.getDropdownDistinctResponseCount(): " +
                                     "Error getting number of distinct responses for dropdown question " +
                                     dropdownQ.getQuestionId() + ":" + se.toString(), pstmt);
    } finally {
      // Resources close in reverse order of opening, and close failures are only logged.
      if (rset != null)
        try { rset.close(); } catch (SQLException se) {
          log.warn("ReportCrossTabBeanDB.getDropdownDistinctResponseCount():Cannot close ResultSet\n" + 
                   se.toString());
        }
      if (pstmt != null) 
        try { pstmt.close(); } catch (SQLException se) {
          log.warn("ReportCrossTabBeanDB.getDropdownDistinctResponseCount(): Cannot close PreparedStatement\n" +
                   se.toString());
        }
      if (conn != null) 
        try { conn.close(); } catch (SQLException se) {
          log.warn("ReportCrossTabBeanDB.getDropdownDistinctResponseCount():Cannot close Connection\n" + 
                   se.toString());
        } 
    }
  }
}
