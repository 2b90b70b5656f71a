/*
 * Counts matrix-question responses from the response tables and writes the totals into report
 * beans. loadMatrixRawCountData puts each cell's count either into that cell's own count bean or
 * into the cross-tab array of the group whose column and row range contains the cell. It then
 * stores how many distinct respondents answered the question. loadMatrixRowRatingRawData counts
 * one row across a column range into a frequency array for a rating bean. Both methods build SQL
 * from the shared fragments below, can restrict results to a report's respondents and to completed
 * respondents, and open and close their own pooled connection.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportMatrixBeanPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ReportMatrixBeanDB implements ReportMatrixBeanPersistence {

 protected static Logger log = Logger.getLogger(
   "com.bridalix.survey.database.ReportMatrixBeanDB");

  /**
   * Counts responses per matrix cell for one question. The join to OPS_Respondent lets the
   * completed-date filter be appended. Every fragment ends with a space so the fragments can be
   * concatenated directly.
   */
  private static final String CELL_COUNT_SQL =
    "SELECT Count(*), RM.ColumnPosition, RM.RowPosition " +
    "FROM OPS_ResponseMatrix RM, OPS_Respondent R " +
    "WHERE RM.QuestionId = ? " +
    "AND RM.RespondentId = R.RespondentId ";

  /**
   * Same per-cell count, limited to the respondents listed for a report. Placeholders are question
   * id first, then report id.
   */
  private static final String CELL_COUNT_REPORT_SQL =
    "SELECT Count(*), RM.ColumnPosition, RM.RowPosition " +
    "FROM OPS_ResponseMatrix RM, OPS_ReportRespondent F, OPS_Respondent R " +
    "WHERE RM.QuestionId = ? " +
    "AND F.ReportId = ? " +
    "AND RM.RespondentId = F.RespondentId " +
    "AND RM.RespondentId = R.RespondentId ";

  private static final String CELL_COUNT_ROW_RANGE_SQL =
    "SELECT Count(*), RM.ColumnPosition, RM.RowPosition " +
    "FROM OPS_ResponseMatrix RM, OPS_Respondent R " +
    "WHERE RM.QuestionId = ? " +
    "AND RM.RespondentId = R.RespondentId " +
    "AND RM.ColumnPosition >= ? " +
    "AND RM.ColumnPosition <= ? " +
    "AND RM.RowPosition = ? ";

  /**
   * Here the report id is the fifth and last placeholder, after question id, first column, last
   * column and row. Binding code must follow this order, which differs from CELL_COUNT_REPORT_SQL.
   */
  private static final String CELL_COUNT_REPORT_ROW_RANGE_SQL =
    "SELECT Count(*), RM.ColumnPosition, RM.RowPosition " +
    "FROM OPS_ResponseMatrix RM, OPS_ReportRespondent F, OPS_Respondent R " +
    "WHERE RM.QuestionId = ? " +
    "AND RM.RespondentId = F.RespondentId " +
    "AND RM.RespondentId = R.RespondentId " +
    "AND RM.ColumnPosition >= ? " +
    "AND RM.ColumnPosition <= ? " +
    "AND RM.RowPosition = ? " +
    "AND F.ReportId = ? ";

  /**
   * An aggregate without GROUP BY, so it returns exactly one row, with 0 when nobody answered.
   */
  private static final String RESPONDENT_COUNT_SQL  =
    "SELECT COUNT(DISTINCT(RM.RespondentId)) " +
    "FROM OPS_ResponseMatrix RM, OPS_Respondent R " +
    "WHERE RM.QuestionId = ? " +
    "AND RM.RespondentId = R.RespondentId ";

  private static final String RESPONDENT_COUNT_REPORT_SQL  =
    "SELECT COUNT(DISTINCT(RM.RespondentId)) " +
    "FROM OPS_ResponseMatrix RM, OPS_Respondent R, OPS_ReportRespondent F " +
    "WHERE RM.QuestionId = ? " +
    "AND F.ReportId = ? " +
    "AND RM.RespondentId = R.RespondentId " +
    "AND RM.RespondentId = F.RespondentId ";

  /**
   * Starts with AND, so it must be appended after a WHERE clause and before GROUP_BY_CELL_SQL.
   */
  private static final String COMPLETED_FILTER_SQL =
    "AND R.CompletedDate > 0 ";

  private static final String GROUP_BY_CELL_SQL =
    "GROUP BY RM.ColumnPosition, RM.RowPosition ";

  private static final String ORDER_BY_CELL_SQL =
    "ORDER BY RM.ColumnPosition, RM.RowPosition ";


 /**
  * Loads raw data to the Report Bean.
  * @param q Question.
  * @param bean Bean to store the data.
  * @param includeIncompleteResponses If true, then this will include incomplete
  * responses in the report.
  */
  @Override
  public void loadMatrixRawCountData(
    Question q, ReportMatrixBean bean,
    boolean includeCellData, boolean includeIncompleteResponses,
    boolean groupsAlreadyDone, boolean useReportFilter, long reportId)
    throws PersistenceException {

    // Counts are written only for cells that have at least one response. Every other cell keeps
    // whatever count the bean already holds.
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection conn = null;
    StringBuffer buf = new StringBuffer();
    try {
      conn = ConnectionPool2.getConnection();

      if (includeCellData) {

        // Get count per cell
        if (useReportFilter) {
          buf.append(CELL_COUNT_REPORT_SQL);

        } else {
          buf.append(CELL_COUNT_SQL);
        }

        if (!includeIncompleteResponses) {
          buf.append(COMPLETED_FILTER_SQL);
        }
        buf.append(GROUP_BY_CELL_SQL);
        buf.append(ORDER_BY_CELL_SQL);

        ps = conn.prepareStatement(buf.toString());
        // Bind order matches CELL_COUNT_REPORT_SQL: question id first, then report id only when
        // the report filter is on.
        ps.setLong(1, q.getQuestionId());
        if (useReportFilter) {
          ps.setLong(2, reportId);
        }
        rs = ps.executeQuery();
        while (rs.next()) {
          long count = rs.getLong(1);
          int colPos = rs.getInt(2);
          int rowPos = rs.getInt(3);

          // Find this in one of the report beans
          ReportBean rb = bean.getCellReportBean(colPos, rowPos);
          // A cell that has its own count bean takes the count directly. Any other cell falls
          // through to the group search.
          if ((rb != null) && (rb instanceof ReportCountBean)) {
            ((ReportCountBean)rb).setCount(count);

          } else {
           // Try to find the range row.
           ArrayList groups = bean.getGroupBeans();

           // Because of the break, only the first group whose range contains the cell receives the
           // count. Groups of data type 1 are skipped when groupsAlreadyDone is set.
           for (int i = 0; i < groups.size(); i++) {
             ReportMatrixGroupBean rmgb = (ReportMatrixGroupBean)groups.get(i);

             // Skip groups of data type 1 when these are already done
             if (((rmgb.getDataType() == 1) && (groupsAlreadyDone))) {
                // This has already been done!
             } else {

               ReportCountBean[][] cube =
                 rmgb.getMatrixTableBean().getCrossTabArray();

               int minColumnPos = rmgb.getStartX();
               int minRowPos = rmgb.getStartY();
               int maxColumnPos = rmgb.getEndX();
               int maxRowPos = rmgb.getEndY();

               // Found the range, update
               if ((colPos >= minColumnPos) && (colPos <= maxColumnPos)
                 && (rowPos >= minRowPos) && (rowPos <= maxRowPos)) {

                 // Cross-tab indexes are offsets from the group's start corner. For example, a
                 // group starting at column 3, row 2 stores cell (5, 4) at [2][2].
                 cube[colPos - minColumnPos][rowPos - minRowPos].setCount(count);
                 break;
               }
             }
          }
        }
      }
      // Closing and nulling here keeps the finally block from closing these objects a second time
      // if the next query fails before they are reassigned.
      rs.close();
      ps.close();
      rs = null;
      ps = null;
    }

      // Fill in respondent count
      buf.delete(0, buf.length());
      // The buffer is reused, so it is cleared first to keep the cell query text out of the
      // respondent query.
      if (useReportFilter) {
        buf.append(RESPONDENT_COUNT_REPORT_SQL);

      } else {
        buf.append(RESPONDENT_COUNT_SQL);
      }
      if (!includeIncompleteResponses) {
        buf.append(COMPLETED_FILTER_SQL);
      }

      ps = conn.prepareStatement(buf.toString());
      ps.setLong(1, q.getQuestionId());
      if (useReportFilter) {
        ps.setLong(2, reportId);
      }
      rs = ps.executeQuery();
      // The count query always yields one row, so the result of next() is not checked.
      rs.next();
      (bean).setTotalRespondentCountQuestion(rs.getInt(1));

    } catch (SQLException e) {
      // Any SQL failure is wrapped together with the question id and the statement, and the
      // finally block still releases the resources.
      String s = "ReportMatrixBeanDB.getMatrixRawCountData(): question ";
      throw new PersistenceException(s + q.getQuestionId() + ":"
        + e.toString(), ps);

    } finally {
      // Resources close in reverse order of creation. Close failures are only logged, so they
      // never replace an exception already being thrown.
      if (rs != null) {
        try {
          rs.close();
        } catch(SQLException e) {
          log.warn(
            "ReportMatrixBeanDB.getMatrixRawCountData():Cannot close ResultSet\n"
            + e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch(SQLException e) {
          log.warn(
            "ReportMatrixBeanDB.getMatrixRawCountData(): Cannot close PreparedStatement\n"
            + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch(SQLException e) {
          log.warn(
            "ReportMatrixBeanDB.getMatrixRawCountData():Cannot close Connection\n"
            + e.toString());
        }
      }
    }
  }

  public void loadMatrixRowRatingRawData(
    QuestionMatrix question,
    ReportRatingBean rrb, int xstart, int xend, int row,
    boolean includeIncompleteResponses, boolean useReportFilter, long reportId)
    throws PersistenceException {

    // Counts responses for one matrix row across columns xstart to xend inclusive. The result is
    // stored as a frequency array plus the sum of those counts.
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection conn = null;
    StringBuffer buf = new StringBuffer();
    try {
      conn = ConnectionPool2.getConnection();

      if (useReportFilter) {
        buf.append(CELL_COUNT_REPORT_ROW_RANGE_SQL);

      } else {
        buf.append(CELL_COUNT_ROW_RANGE_SQL);
      }

      if (!includeIncompleteResponses) {
        buf.append(COMPLETED_FILTER_SQL);
      }
      buf.append(GROUP_BY_CELL_SQL);
      buf.append(ORDER_BY_CELL_SQL);

      ps = conn.prepareStatement(buf.toString());
      ps.setLong(1, question.getQuestionId());
      // The column bounds and the row bind to positions 2 to 4. When used, the report id is bound
      // last to match CELL_COUNT_REPORT_ROW_RANGE_SQL.
      ps.setLong(2, xstart);
      ps.setLong(3, xend);
      ps.setLong(4, row);
      if (useReportFilter) {
        ps.setLong(5, reportId);
      }
      rs = ps.executeQuery();

      // One slot per column in the range. For example, xstart 2 and xend 6 give 5 slots, and
      // column 4 lands at index 2. Columns with no responses stay 0.
      int[] cube = new int[xend - xstart + 1];
      // total is the sum of the row's cell counts, not a count of distinct respondents.
      int total = 0;
      while (rs.next()) {
        int count = rs.getInt(1);
        int colPos = rs.getInt(2);

        // Put this to the right position.
        total += count;
        cube[colPos - xstart] = count;
      }

      // Update rating
      rrb.setTotalRespondentCountQuestion(total);
      rrb.setAbsoluteFrequencyArray(cube);

    } catch (SQLException e) {
      String s = "ReportMatrixBeanDB.getMatrixRowRatingRawData(): question ";
      throw new PersistenceException(s + question.getQuestionId() + ":"
        + e.toString(), ps);

    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch(SQLException e) {
          log.warn(
          "ReportMatrixBeanDB.getMatrixRowRatingRawData(): Cannot close ResultSet\n"
          + e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch(SQLException e) {
          log.warn(
            "ReportMatrixBeanDB.getMatrixRowRatingRawData(): Cannot close PreparedStatement\n"
          + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch(SQLException e) {
          log.warn(
          "ReportMatrixBeanDB.getMatrixRowRatingRawData(): Cannot close Connection\n"
          + e.toString());
        }
      }
    }
  }
}
