/*
 * Stores matrix question answers for one respondent. Each answered cell gets a parent row, keyed
 * by a generated id, that holds its column position, row position and date, and a separate text or
 * numeric row carries the value under the same id. load reads these rows back with an outer join,
 * so parent rows without a value row still come through. save walks the answer's positions and,
 * for each input cell, runs a parent statement followed by one value statement. deleteResponses
 * runs three updates for the question and respondent. A null connection argument makes a method
 * open and later close its own pooled connection, while a supplied connection is left open and no
 * method commits.
 */
package app.survey.store;

import errors.SurveyException;

import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ResponseMatrixStore implements DataStore.ResponseStore {
  protected static Logger logger = Logger.getLogger(Strings.StringTable.get(154046));

  private final static String INSERT_MATRIX_SQL =
    "INSERT INTO OPS_ResponseMatrix (ResponseMatrixId, QuestionId, RespondentId, ColumnPosition, RowPosition, ResponseDate) VALUES (?, ?, ?, ?, ?, ?)";

  private final static String INSERT_MATRIX_TEXT_SQL =
    "INSERT INTO OPS_ResponseMatrixText (QuestionId, RespondentId, ResponseMatrixId, TextValue) VALUES (?, ?, ?, ?)";

  private final static String INSERT_MATRIX_NUM_SQL =
    "INSERT INTO OPS_ResponseMatrixNum (QuestionId, RespondentId, ResponseMatrixId, \tLongValue, DecValue) VALUES (?, ?, ?, ?, ?)";

  /**
   * The left outer joins keep each OPS_ResponseMatrix row even when it has no text or numeric row;
   * the joined columns are then SQL NULL.
   */
  private final static String SELECT_MATRIX_LEFT_JOIN_SQL =
    "SELECT M.ResponseMatrixId, M.ColumnPosition, M.RowPosition, MT.TextValue, MN.LongValue, MN.DecValue, M.ResponseDate " +
    "FROM OPS_ResponseMatrix M LEFT OUTER JOIN OPS_ResponseMatrixText MT ON M.ResponseMatrixId = MT.ResponseMatrixId LEFT OUTER JOIN OPS_ResponseMatrixNum MN ON M.ResponseMatrixId = MN.ResponseMatrixId " +
    "WHERE M.QuestionId = ? AND M.RespondentId = ?";

  /**
   * This is the same query written in the (+) outer-join notation. Both queries must return the
   * same seven columns in the same order, because load reads them by position.
   */
  private final static String SELECT_MATRIX_OUTER_SQL =
    "SELECT M.ResponseMatrixId, M.ColumnPosition, M.RowPosition, MT.TextValue, MN.LongValue, MN.DecValue, M.ResponseDate " +
    "FROM OPS_ResponseMatrix M, OPS_ResponseMatrixText MT, OPS_ResponseMatrixNum MN " +
    "WHERE M.QuestionId = ? AND M.RespondentId = ? AND MT.ResponseMatrixId(+) = M.ResponseMatrixId AND MN.ResponseMatrixId(+) = M.ResponseMatrixId ";

  private final static String DELETE_MATRIX_SQL =
    "DELETE FROM OPS_ResponseMatrix WHERE QuestionId = ? AND RespondentId = ? ";
  private final static String DELETE_MATRIX_TEXT_SQL =
    "DELETE FROM OPS_ResponseMatrixText WHERE QuestionId = ? AND RespondentId = ? ";
  private final static String DELETE_MATRIX_NUM_SQL =
    "DELETE FROM OPS_ResponseMatrixNum WHERE QuestionId = ? AND RespondentId = ? ";

  /**
   * Rebuilds answer's cell values from every row stored for its question and respondent, and
   * question must be a QuestionMatrix. Each row marks the answer answered, even a row whose
   * position has no cell in the question and is skipped with a warning.
   */
  @Override
  public void load(Connection conn, Question question, MatrixResponse answer) throws SurveyException {
    QuestionMatrix qm = (QuestionMatrix)question;

    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResponseValue value = null;

    boolean connCloseRequired = false;
    ConfigFlags params = SystemGlobals.getErrorReporter();
    try {
      if (conn == null) {
        connCloseRequired = true;
        conn = ConnectionPoolManager.openConnection();
      }

      // use the outer join syntax if oracle
      if (params.isOracleJoin())
        stmt = conn.prepareStatement(SELECT_MATRIX_OUTER_SQL);
      else
        stmt = conn.prepareStatement(SELECT_MATRIX_LEFT_JOIN_SQL);

      stmt.setLong(1, answer.getQuestionId());
      stmt.setLong(2, answer.getRespondentId());
      rs = stmt.executeQuery();

      while(rs.next()) {
        answer.setAnswered(true);
        // Columns 2 and 3 are ColumnPosition and RowPosition, and they are passed to getCell and
        // setValue column first.
        int col = rs.getInt(2);
        int row = rs.getInt(3);
        try {
          QuestionMatrixCell cell = qm.getCell(col, row);
          if (cell == null) {
            logger.warn(Strings.StringTable.get(155116) + col + Strings.StringTable.get(3042) + row + Strings.StringTable.get(150961) + answer.getRespondentId());
            continue;
          }

          value = new ResponseValue();
          // Types 2 and 5 read TextValue, type 6 reads LongValue and type 7 reads DecValue. A
          // missing joined row makes getString return null and getLong or getDouble return 0, so a
          // numeric cell without its value row loads as 0. Any other cell type still stores a
          // ResponseValue with nothing set.
          switch(cell.getType()) {
          case 2:
            value.setTextValue(rs.getString(4));
            break;
          case 5:
            value.setTextValue(rs.getString(4));
            break;
          case 6:
            value.setLongValue(rs.getLong(5));
            break;
          case 7:
            value.setDecimalValue(rs.getDouble(6));
            break;
          }

          answer.setValue(col, row, value);
          // Each row overwrites the response date, so the answer ends with the date of the last
          // row returned. The query has no ORDER BY, so that order is not fixed.
          answer.setResponseDate(rs.getLong(7));
        }
        catch(Exception e) {
          throw new SurveyException(2,
            Strings.StringTable.get(155173) + answer.getRespondentId() + Strings.StringTable.get(2018) + e.toString());
        }
      }
    }
    catch(SQLException e) {
      throw new SurveyException(Strings.StringTable.get(155414) + e.toString(), stmt);
    }
    finally {
      if (rs != null)
        try { rs.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(155257) + e.toString()); }
      if (stmt != null)
        try { stmt.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(155307) + e.toString()); }
      if (connCloseRequired) {
        if (conn != null)
          try { conn.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(155364) + e.toString()); }
      }
    }
  }

  /**
   * Writes every input cell that holds a non-empty value. The first index runs up to
   * getColumnCount and is bound as parameter 4, and the second runs up to getRowCount and is bound
   * as parameter 5. This method neither commits nor rolls back, so after a failure partway,
   * earlier cells remain written unless the caller's connection undoes them.
   */
  @Override
  public void save(Connection conn, Question question, MatrixResponse answer) throws SurveyException {
    QuestionMatrix qm = (QuestionMatrix)question;
    
    PreparedStatement stmt = null;
    
    boolean connCloseRequired = false;
    try {
      if (conn == null) {
        connCloseRequired = true;
        conn = ConnectionPoolManager.openConnection();
      }

      for(int r = 0; r < answer.getColumnCount(); r++) {
        
        for(int c = 0; c < answer.getRowCount(); c++) {
          try {
            ResponseValue value = answer.getCell(r, c);
            QuestionMatrixCell qmcell = qm.getCell(r, c);
            // Null or empty values, positions with no question cell and cells that are not input
            // cells are skipped before any id is taken.
            if (value == null || value.isEmpty() || qmcell == null || !qmcell.isInputCell())
              continue;
            
            // One id per written cell links the parent row to its value row. It is taken on the
            // same connection before either statement runs.
            long matrixId = SequenceGenerator.nextId(conn, 16);

            // insert row for the type of matrix cell, also insert into the corresponding table for the value
            stmt = conn.prepareStatement(Strings.StringTable.get(154464));
            stmt.setLong(1, matrixId);
            stmt.setLong(2, answer.getQuestionId());
            stmt.setLong(3, answer.getRespondentId());
            stmt.setInt(4, r);
            stmt.setInt(5, c);
            stmt.setLong(6, answer.getResponseDate());
            // The parent statement must affect exactly one row. The statement is then closed and
            // nulled before stmt is reused for the value statement.
            if (stmt.executeUpdate() != 1)
              throw new SurveyException(2, Strings.StringTable.get(154609) + qm.getRowCount() + Strings.StringTable.get(150961) + answer.getRespondentId());
            stmt.close(); stmt = null;
            
          // based on cell type, insert into the corresponding table
            switch(qmcell.getType()) {
              case 6:
                long longvalue = value.getLongValue();
                if (longvalue > Long.MIN_VALUE) {
                  stmt = conn.prepareStatement(Strings.StringTable.get(154801));
                  stmt.setLong(1, answer.getQuestionId());
                  stmt.setLong(2, answer.getRespondentId());
                  stmt.setLong(3, matrixId);
                  stmt.setLong(4, longvalue);
                  stmt.setDouble(5, 0.0);
                  stmt.execute();
                }
              break;

              case 7:
                double dblvalue = value.getDecimalValue();
                if (dblvalue != Double.MIN_VALUE) {
                  stmt = conn.prepareStatement(Strings.StringTable.get(154801));
                  stmt.setLong(1, answer.getQuestionId());
                  stmt.setLong(2, answer.getRespondentId());
                  stmt.setLong(3, matrixId);
                  stmt.setLong(4, 0L);
                  stmt.setDouble(5, dblvalue);
                  stmt.execute();
                }
              break;

              case 5:
                String stringvalue = value.getText();
                stmt = conn.prepareStatement(Strings.StringTable.get(154690));
                stmt.setLong(1, answer.getQuestionId());
                stmt.setLong(2, answer.getRespondentId());
                stmt.setLong(3, matrixId);
                stmt.setString(4, stringvalue);
                stmt.execute();
              break;

              case 2:
                String textValue = value.getText();
                stmt = conn.prepareStatement(Strings.StringTable.get(154690));
                stmt.setLong(1, answer.getQuestionId());
                stmt.setLong(2, answer.getRespondentId());
                stmt.setLong(3, matrixId);
                stmt.setString(4, textValue);
                stmt.execute();
              break;
            }

            // Closing the statement after each cell keeps at most one statement open, and nulling
            // it stops the finally block from closing it a second time.
            if (stmt != null) {
              stmt.close();
              stmt = null;
            }
          }
          catch(Exception e) {
            // Every exception in the cell loop is rewrapped with code 2 and its stack trace. That
            // includes SQLException and the SurveyException thrown above, so the outer
            // SQLException handler only sees errors from outside this loop.
            throw new SurveyException(2,
                    Strings.StringTable.get(154925) + Utilities.getStackTraceAsString(e));
          }
        }
      }
    }
    catch(SQLException e) {
      throw new SurveyException(Strings.StringTable.get(155089) + e.toString(), stmt);
    }
    finally {
      if (stmt != null)
        try { stmt.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(154979) + e.toString()); }
      if (connCloseRequired) {
        if (conn != null)
          try { conn.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(155038) + e.toString()); }
      }
    }
  }

  /**
   * Runs three updates in sequence, each bound to questionId and respondentId. If a later update
   * fails, whether the earlier ones persist depends on the connection's commit mode, which this
   * method does not change. The exception carries the statement that failed.
   */
  @Override
  public void deleteResponses(Connection conn, long questionId, long respondentId) throws SurveyException {
    PreparedStatement stmt = null;

    boolean connCloseRequired = false;
    try {
      if (conn == null) {
        connCloseRequired = true;
        conn = ConnectionPoolManager.openConnection();
      }

      stmt = conn.prepareStatement(Strings.StringTable.get(154096));
      stmt.setLong(1, questionId);
      stmt.setLong(2, respondentId);
      stmt.execute();
      // Each statement is closed and nulled before the next one is prepared, so the finally block
      // closes at most the statement that was open when an error occurred.
      stmt.close();
      stmt = null;

      stmt = conn.prepareStatement(Strings.StringTable.get(154174));
      stmt.setLong(1, questionId);
      stmt.setLong(2, respondentId);
      stmt.execute();
      stmt.close();
      stmt = null;

      stmt = conn.prepareStatement(Strings.StringTable.get(154251));
      stmt.setLong(1, questionId);
      stmt.setLong(2, respondentId);
      stmt.execute();
      stmt.close();
      stmt = null;
    }
    catch(SQLException e) {
      throw new SurveyException(Strings.StringTable.get(154436) + e.toString(), stmt);
    }
    finally {
      if (stmt != null)
        try { stmt.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(154325) + e.toString()); }
      if (connCloseRequired) {
        if (conn != null)
          try { conn.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(154384) + e.toString()); }
      }
    }
  }
}
