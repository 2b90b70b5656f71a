/*
 * Runs report count queries for three kinds of survey answers: single-field dropdowns, indexed
 * fields, and matrix cells picked by column and row. Each public method opens one pooled
 * connection and runs two queries on it in sequence. The first is built from StringTable entries
 * (or the matrixCountSql constant) and fills the bean's data array with one ReportOption2 per
 * result row. The buffer is then emptied and a second query is built whose single value becomes
 * the bean's total respondent count. Both flags shape the two queries the same way:
 * filterRespondent adds text and one trailing respondent-id parameter, and a false exclNoResp
 * appends one shared table entry.
 */
package app.survey.store;

import app.survey.text.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportOption2;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import errors.SurveyException;

public class DropdownReportQueries implements DataAccess.ReportQueries {

  /**
   * Logger shared by all instances; failures to close a result set, statement or connection in the
   * finally blocks are written here at warn level.
   */
  protected static Logger log = Logger.getLogger(StringTable.decode(364059));

  /**
   * The count queries return COUNT(*) in column 1 and the answer text in column 2, and join each
   * response to OPS_Respondent, so a response row with no matching respondent row is not counted.
   * Each ends in a space so more clauses can be appended.
   */
  private static final String dropdownCountSql = "SELECT COUNT(*), RD.TextValue  FROM " +
                                                 "\tOPS_ResponseDropdown RD, OPS_Respondent R WHERE" +
                                                 "\tRD.QuestionId = ? AND " +
                                                 "\tRD.RespondentId = R.RespondentId ";

  private static final String essayCountSql = "SELECT COUNT(*), RET.TextValue FROM " +
                                              "\tOPS_ResponseEssay RE, OPS_ResponseEssayText RET, OPS_Respondent R WHERE" +
                                              "\tRE.QuestionId = ? AND " +
                                              "\tRE.FieldIndex = ? AND " +
                                              "\tRE.ResponseEssayId = RET.ResponseEssayId AND " +
                                              "\tRE.RespondentId = R.RespondentId ";

  private static final String matrixCountSql = "SELECT\tCOUNT(*), RMT.TextValue FROM " +
                                               "\tOPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_Respondent R WHERE" +
                                               "\tRM.QuestionId = ? AND " +
                                               "\tRM.ColumnPosition = ? AND " +
                                               "\tRM.RowPosition = ? AND" +
                                               "\tRM.ResponseMatrixId = RMT.ResponseMatrixId AND " +
                                               "\tRM.RespondentId = R.RespondentId ";

  /**
   * The distinct variants return a single number, how many different respondents answered, so a
   * respondent with several rows for the same question counts once.
   */
  private static final String dropdownDistinctCountSql =
      "SELECT COUNT(DISTINCT(RD.RespondentId)) FROM " +
      "\tOPS_ResponseDropdown RD, OPS_Respondent R WHERE" +
      "\tRD.QuestionId = ? AND " +
      "\tRD.RespondentId = R.RespondentId ";

  private static final String essayDistinctCountSql =
      "SELECT COUNT(DISTINCT(RE.RespondentId)) FROM " +
      "\tOPS_ResponseEssay RE, OPS_Respondent R WHERE" +
      "\tRE.QuestionId = ? AND RE.FieldIndex = ? AND " +
      "\tRE.RespondentId = R.RespondentId ";

  private static final String matrixDistinctCountSql =
      "SELECT COUNT(DISTINCT(RM.RespondentId)) FROM " +
      "\tOPS_ResponseMatrix RM, OPS_Respondent R WHERE" +
      "\tRM.QuestionId = ? AND" +
      "\tRM.ColumnPosition = ? AND " +
      "\tRM.RowPosition = ? AND " +
      "\tRM.RespondentId = R.RespondentId ";

  public DropdownReportQueries() {}

  /**
   * Fills dropdown with one ReportOption2 (count, label) per result row, plus the total
   * respondent count for the question. Parameter 1 is always the question id; respondentId is
   * bound as parameter 2 only when filterRespondent is true.
   */
  @Override
  public void populateDropdownCounts(Question question, ReportDropdownBean dropdown,
                                     boolean exclNoResp, boolean filterRespondent, long respondentId)
      throws SurveyException {
    // Collects the rows of the first query; the whole list is handed to the bean once reading
    // ends.
    ArrayList processedArrayList = new ArrayList();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    Connection connection = null;
    // One buffer serves both queries; it is cleared with delete before the second query is built.
    StringBuffer dropdownCountSqlCopy = new StringBuffer();

    try {
      // Opened once and shared by both queries; it is closed only in finally, so it is released on
      // success and on failure alike.
      connection = ConnectionPoolManager.openConnection();
      //populate Counts
      if (filterRespondent) {
        // The filtered form is assembled from six entries in this order; its placeholders must
        // line up with the binds below, where the respondent id is parameter 2.
        dropdownCountSqlCopy.append(
            StringTable.decode(365737));
        dropdownCountSqlCopy.append(
            StringTable.decode(365769));
        dropdownCountSqlCopy.append(
            StringTable.decode(355792));
        dropdownCountSqlCopy.append(
            StringTable.decode(360787));
        dropdownCountSqlCopy.append(
            StringTable.decode(365842));
        dropdownCountSqlCopy.append(
            StringTable.decode(365880));
      }
      else {
        dropdownCountSqlCopy.append(
            StringTable.decode(365918));
      }
      // Entry 360885 is appended by every query in this class whenever exclNoResp is false, so the
      // count rows and the total in one call follow the same rule.
      if (!exclNoResp) {
        dropdownCountSqlCopy.append(StringTable.decode(360885));
      }
      // These two entries close every variant of the first query and come after the optional
      // exclNoResp text, so they must stay last.
      dropdownCountSqlCopy.append(
          StringTable.decode(366060));
      dropdownCountSqlCopy.append(
          StringTable.decode(366083));

      pstmt =
          connection.prepareStatement(dropdownCountSqlCopy.
                                      toString());
      // Worked binding: question 42 with filterRespondent true and respondent 7 gives setLong(1,
      // 42) then setLong(2, 7); with the flag false only parameter 1 is bound.
      pstmt.setLong(1, question.getQuestionId());
      if (filterRespondent) {
        pstmt.setLong(2, respondentId);
      }
      rs = pstmt.executeQuery();
      // Each row becomes one option: a row with count 3 and text Red yields a ReportOption2 with
      // count 3 and label Red. No rows leave an empty list, which is still set on the bean.
      while (rs.next()) {
        ReportOption2 processedData = new ReportOption2();
        processedData.setCount(rs.getInt(1));
        processedData.setLabel(rs.getString(2));
        processedArrayList.add(processedData);
      }
      // The first statement and result set are closed and their references nulled before reuse, so
      // the finally block only deals with the second pair and never closes one twice.
      rs.close();
      pstmt.close();
      rs = null;
      pstmt = null;
      dropdown.setDataArray(processedArrayList);

      // populate distinct count for question
      dropdownCountSqlCopy.delete(0, dropdownCountSqlCopy.length());
      // The distinct-count query binds in the same order as the first: question id, then
      // respondent id when filtered.
      if (filterRespondent) {
        dropdownCountSqlCopy.append(
            StringTable.decode(366106));
        dropdownCountSqlCopy.append(
            StringTable.decode(355719));
        dropdownCountSqlCopy.append(
            StringTable.decode(366147));
        dropdownCountSqlCopy.append(
            StringTable.decode(362654));
        dropdownCountSqlCopy.append(
            StringTable.decode(366172));
        dropdownCountSqlCopy.append(
            StringTable.decode(366211));
      }
      else {
        dropdownCountSqlCopy.append(
            StringTable.decode(366250));
      }
      if (!exclNoResp) {
        dropdownCountSqlCopy.append(StringTable.decode(360885));
      }
      pstmt =
          connection.prepareStatement(dropdownCountSqlCopy.
                                      toString());
      pstmt.setLong(1, question.getQuestionId());
      if (filterRespondent) {
        pstmt.setLong(2, respondentId);
      }
      rs = pstmt.executeQuery();
      // Only the first row is read; its first column, the count of distinct respondents, becomes
      // the question total.
      rs.next();
      dropdown.setTotalRespondentCountQuestion(rs.getInt(1));

    }
    catch (SQLException ex) {
      // Every SQLException from either query is wrapped with the question id and the statement
      // current at the time, which is null if the failure came before any statement was prepared
      // or between the two queries.
      throw new SurveyException(StringTable.decode(366609) + question.getQuestionId() + StringTable.decode(3201) +
                                           ex.toString(), pstmt);
    }
    finally {
      // Each close is tried on its own and a failure is only logged, so a failed ResultSet close
      // still lets the statement and connection be closed.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException ex1) {
          log.warn(StringTable.decode(366401) + ex1.toString());
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException ex2) {
          log.warn(StringTable.decode(366467) + ex2.toString());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (SQLException ex3) {
          log.warn(StringTable.decode(366542) + ex3.toString());
        }
      }
    } // finally ends here
  }

  /**
   * Same two-query pattern as populateDropdownCounts, narrowed to one field index of the question:
   * question id binds first, fieldIndex second, and the respondent id third when filterRespondent
   * is true. The rows and the total go into the passed bean.
   */
  @Override
  public void populateIndexedCounts(Question question, ReportDropdownBean essay,
                                    int fieldIndex, boolean exclNoResp, boolean filterRespondent, long respondentId)
      throws SurveyException {
    ArrayList processedArrayList = new ArrayList();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    Connection connection = null;
    StringBuffer dropdownCountSqlCopy = new StringBuffer();

    try {
      connection = ConnectionPoolManager.openConnection();
      //populate Counts
      if (filterRespondent) {
        // The filtered build here takes eight entries; the respondent placeholder it adds is bound
        // third, after the field index.
        dropdownCountSqlCopy.append(
            StringTable.decode(365026));
        dropdownCountSqlCopy.append(
            StringTable.decode(362459));
        dropdownCountSqlCopy.append(
            StringTable.decode(365060));
        dropdownCountSqlCopy.append(
            StringTable.decode(362583));
        dropdownCountSqlCopy.append(
            StringTable.decode(362607));
        dropdownCountSqlCopy.append(
            StringTable.decode(362654));
        dropdownCountSqlCopy.append(
            StringTable.decode(362675));
        dropdownCountSqlCopy.append(
            StringTable.decode(362714));
      }
      else {
        dropdownCountSqlCopy.append(
            StringTable.decode(365086));
      }
      if (!exclNoResp) {
        dropdownCountSqlCopy.append(StringTable.decode(360885));
      }
      // Closing entries for the per-value query, appended after the optional exclNoResp text.
      dropdownCountSqlCopy.append(
          StringTable.decode(365321));
      dropdownCountSqlCopy.append(
          StringTable.decode(365345));

      pstmt =
          connection.prepareStatement(dropdownCountSqlCopy.
                                      toString());
      pstmt.setLong(1, question.getQuestionId());
      // Worked binding: question 42, field 2, respondent 7 with filtering gives setLong(1, 42),
      // setInt(2, 2), setLong(3, 7).
      pstmt.setInt(2, fieldIndex);
      if (filterRespondent) {
        pstmt.setLong(3, respondentId);
      }
      rs = pstmt.executeQuery();
      while (rs.next()) {
        ReportOption2 processedData = new ReportOption2();
        processedData.setCount(rs.getInt(1));
        processedData.setLabel(rs.getString(2));
        processedArrayList.add(processedData);
      }
      // The list is set before the statement is closed; it is already complete, so this order
      // differs from populateDropdownCounts without effect.
      essay.setDataArray(processedArrayList);
      rs.close();
      pstmt.close();
      rs = null;
      pstmt = null;

      // populate distinct count for question
      dropdownCountSqlCopy.delete(0, dropdownCountSqlCopy.length());
      if (filterRespondent) {
        dropdownCountSqlCopy.append(
            StringTable.decode(365369));
        dropdownCountSqlCopy.append(
            StringTable.decode(365411));
        dropdownCountSqlCopy.append(
            StringTable.decode(365481));
        dropdownCountSqlCopy.append(
            StringTable.decode(362654));
        dropdownCountSqlCopy.append(
            StringTable.decode(365528));
        dropdownCountSqlCopy.append(
            StringTable.decode(362675));
      }
      else {
        dropdownCountSqlCopy.append(
            StringTable.decode(365567));
      }
      if (!exclNoResp) {
        dropdownCountSqlCopy.append(StringTable.decode(360885));
      }
      pstmt =
          connection.prepareStatement(dropdownCountSqlCopy.
                                      toString());
      pstmt.setLong(1, question.getQuestionId());
      // fieldIndex is bound with setLong here but setInt in the first query; the int widens to the
      // same value.
      pstmt.setLong(2, fieldIndex);
      if (filterRespondent) {
        pstmt.setLong(3, respondentId);
      }
      rs = pstmt.executeQuery();
      // A single row is read; its value becomes the respondent total for this field.
      rs.next();
      essay.setTotalRespondentCountQuestion(rs.getInt(1));

    } // try ends here
    catch (SQLException ex) {
      // The message prefix entry 364976 is shared with populateMatrixCounts, as are the warning
      // entries in the finally block.
      throw new SurveyException(StringTable.decode(364976) + question.getQuestionId() + StringTable.decode(3201) +
                                           ex.toString(), pstmt);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException ex1) {
          log.warn(StringTable.decode(364777) + ex1.toString());
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException ex2) {
          log.warn(StringTable.decode(364840) + ex2.toString());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (SQLException ex3) {
          log.warn(StringTable.decode(364912) + ex3.toString());
        }
      }
    } // finally ends here

  }

  /**
   * Same pattern again for one matrix cell: column and row positions narrow both queries as
   * parameters 2 and 3, with the respondent id fourth when filterRespondent is true.
   */
  @Override
  public void populateMatrixCounts(Question question, ReportDropdownBean matrix,
                                   int columnPos, int rowPos, boolean exclNoResp, boolean filterRespondent,
                                   long respondentId) throws SurveyException {
    ArrayList processedArrayList = new ArrayList();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    Connection connection = null;
    StringBuffer dropdownCountSqlCopy = new StringBuffer();

    try {
      connection = ConnectionPoolManager.openConnection();
      //populate Counts
      if (filterRespondent) {
        // The filtered build takes nine entries; the column, row and respondent placeholders must
        // stay in that order to match the binds.
        dropdownCountSqlCopy.append(
            StringTable.decode(364113));
        dropdownCountSqlCopy.append(
            StringTable.decode(361222));
        dropdownCountSqlCopy.append(
            StringTable.decode(364146));
        dropdownCountSqlCopy.append(
            StringTable.decode(364171));
        dropdownCountSqlCopy.append(
            StringTable.decode(364199));
        dropdownCountSqlCopy.append(
            StringTable.decode(364224));
        dropdownCountSqlCopy.append(
            StringTable.decode(362654));
        dropdownCountSqlCopy.append(
            StringTable.decode(364273));
        dropdownCountSqlCopy.append(
            StringTable.decode(364312));
      }
      else {
        // The unfiltered count starts from matrixCountSql, whose three placeholders take question
        // id, column and row, and whose trailing space lets the appended text join cleanly.
        dropdownCountSqlCopy.append(matrixCountSql);
      }
      if (!exclNoResp) {
        dropdownCountSqlCopy.append(StringTable.decode(360885));
      }
      // Closing entries for the per-value query; they come after the optional exclNoResp text.
      dropdownCountSqlCopy.append(
          StringTable.decode(364351));
      dropdownCountSqlCopy.append(
          StringTable.decode(364375));

      pstmt =
          connection.prepareStatement(dropdownCountSqlCopy.
                                      toString());
      // Worked binding: question 42, column 1, row 3 unfiltered gives setLong(1, 42), setInt(2,
      // 1), setInt(3, 3) and no fourth parameter.
      pstmt.setLong(1, question.getQuestionId());
      pstmt.setInt(2, columnPos);
      pstmt.setInt(3, rowPos);

      if (filterRespondent) {
        pstmt.setLong(4, respondentId);
      }

      rs = pstmt.executeQuery();

      while (rs.next()) {
        ReportOption2 processedData = new ReportOption2();
        processedData.setCount(rs.getInt(1));
        processedData.setLabel(rs.getString(2));
        processedArrayList.add(processedData);
      }
      matrix.setDataArray(processedArrayList);
      rs.close();
      pstmt.close();
      rs = null;
      pstmt = null;

      // populate distinct count for question
      dropdownCountSqlCopy.delete(0, dropdownCountSqlCopy.length());
      if (filterRespondent) {
        dropdownCountSqlCopy.append(
            StringTable.decode(364399));
        dropdownCountSqlCopy.append(
            StringTable.decode(364440));
        dropdownCountSqlCopy.append(
            StringTable.decode(364146));
        dropdownCountSqlCopy.append(
            StringTable.decode(364511));
        dropdownCountSqlCopy.append(
            StringTable.decode(364199));
        dropdownCountSqlCopy.append(
            StringTable.decode(362654));
        dropdownCountSqlCopy.append(
            StringTable.decode(364539));
        dropdownCountSqlCopy.append(
            StringTable.decode(364273));
      }
      else {
        // The unfiltered distinct count comes from one entry and takes the same three leading
        // parameters as the count query.
        dropdownCountSqlCopy.append(
            StringTable.decode(364578));
      }
      if (!exclNoResp) {
        dropdownCountSqlCopy.append(StringTable.decode(360885));
      }
      pstmt =
          connection.prepareStatement(dropdownCountSqlCopy.
                                      toString());
      pstmt.setLong(1, question.getQuestionId());
      // Column and row are bound with setLong here and setInt in the first query; both carry the
      // same int value.
      pstmt.setLong(2, columnPos);
      pstmt.setLong(3, rowPos);
      if (filterRespondent) {
        pstmt.setLong(4, respondentId);
      }
      rs = pstmt.executeQuery();
      // One row is read; its first column is the distinct respondent total for the cell.
      rs.next();
      matrix.setTotalRespondentCountQuestion(rs.getInt(1));

    } // try ends here
    catch (SQLException ex) {
      throw new SurveyException(StringTable.decode(364976) + question.getQuestionId() + StringTable.decode(3201) +
                                           ex.toString(), pstmt);
    }
    finally {
      // Each close runs independently; the connection is closed whenever it was obtained, since
      // this method opened it itself.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException ex1) {
          log.warn(StringTable.decode(364777) + ex1.toString());
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException ex2) {
          log.warn(StringTable.decode(364840) + ex2.toString());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (SQLException ex3) {
          log.warn(StringTable.decode(364912) + ex3.toString());
        }
      }
    } // finally ends here
  }
}
