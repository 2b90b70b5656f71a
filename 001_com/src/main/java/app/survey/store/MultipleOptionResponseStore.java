/*
 * Saves, loads and deletes one respondent's answers to a multiple-choice question. Each selected
 * option is stored as one row keyed by a generated option id, and an option's text or numeric tag
 * value goes into a side row that carries the same id. Loading joins these back with outer joins,
 * so options without a tag value still appear. Each method takes an optional connection: a null
 * one is replaced by a pooled connection that the method closes, while a given one stays open for
 * the caller. SQL failures are rethrown as SurveyException, and close failures are only logged.
 */
package app.survey.store;

import app.survey.text.StringTable;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;

public class MultipleOptionResponseStore implements DataAccess.ResponseRepository {

  /**
   * Logger for warnings raised when closing result sets, statements or connections fails.
   */
  protected static Logger log = Logger.getLogger(StringTable.decode(152342));

  private static final String insertOptionSql = "INSERT INTO OPS_ResponseMultipleOption (ResponseMultipleOptionId, QuestionId, RespondentId, OptionIndex, ResponseDate) VALUES (?, ?, ?, ?, ?)";

  private static final String insertOptionTextSql = "INSERT INTO OPS_ResponseMultipleOptionText " +
                                                    "\t\t(QuestionId, RespondentId, ResponseMultipleOptionId, " +
                                                    "\t\tTextValue) VALUES (?, ?, ?, ?)";

  private static final String insertOptionNumSql = "INSERT INTO OPS_ResponseMultipleOptionNum " +
                                                   "\t(QuestionId, RespondentId, ResponseMultipleOptionId, " +
                                                   "\tLongValue, DecValue) VALUES (?, ?, ?, ?, ?)";

  /**
   * Columns come back as option id, option index, text value, long value, decimal value and
   * response date; loadResponses reads columns 2 to 6 by position, so this order must hold. The
   * outer joins keep options with no text or numeric row, whose columns then read as null.
   */
  private static final String loadResponsesSql = "SELECT O.ResponseMultipleOptionId, O.OptionIndex, OT.TextValue, RON.LongValue, RON.DecValue, O.ResponseDate " +
                                                 "FROM OPS_ResponseMultipleOption O LEFT OUTER JOIN OPS_ResponseMultipleOptionText OT " +
                                                 "\tON O.ResponseMultipleOptionId = OT.ResponseMultipleOptionId " +
                                                 "LEFT OUTER JOIN OPS_ResponseMultipleOptionNum RON " +
                                                 "\tON O.ResponseMultipleOptionId = RON.ResponseMultipleOptionId " +
                                                 "WHERE O.QuestionId = ? AND O.RespondentId = ?";

  /**
   * Same six columns in the same order as loadResponsesSql, with the outer joins written in the
   * (+) form, so the row reading below works with either query.
   */
  private static final String loadResponsesOracleSql = "SELECT O.ResponseMultipleOptionId, O.OptionIndex, OT.TextValue, RON.LongValue, RON.DecValue, O.ResponseDate " +
                                                       "FROM OPS_ResponseMultipleOption O, OPS_ResponseMultipleOptionText OT, " +
                                                       "\t\tOPS_ResponseMultipleOptionNum RON " +
                                                       " WHERE  O.QuestionId = ? AND O.RespondentId = ? " +
                                                       "AND OT.ResponseMultipleOptionId(+) = O.ResponseMultipleOptionId " +
                                                       "AND RON.ResponseMultipleOptionId(+) = O.ResponseMultipleOptionId ";

  private static final String deleteOptionSql = "DELETE FROM OPS_ResponseMultipleOption WHERE QuestionId = ? AND RespondentId = ? ";

  private static final String deleteOptionTextSql = "DELETE FROM OPS_ResponseMultipleOptionText WHERE QuestionId = ? AND RespondentId = ? ";

  private static final String deleteOptionNumSql = "DELETE FROM OPS_ResponseMultipleOptionNum WHERE QuestionId = ? AND RespondentId = ? ";

  public MultipleOptionResponseStore() {}

  /**
   * Marks each stored option as selected and restores its tag value. A null conn opens a pooled
   * connection that is closed here; a passed-in connection is left open for the caller. When no
   * rows are found, answers is left untouched, answered flag included.
   */
  @Override
  public void loadResponses(Connection conn, Question question, MultipleResponse answers)
      throws SurveyException {

    PreparedStatement pstmt = null;
    ResultSet rs = null;

    // Set only when this method opened the connection itself; the finally block closes conn in
    // that case alone.
    boolean openedConnection = false;

    // Read once before the try; it decides which join syntax the load query uses.
    ConfigFlags agentInfo = SystemGlobals.getErrorReporter();

    try {
      if (conn == null) {
        openedConnection = true;
        conn = ConnectionPoolManager.openConnection();
      }

      // The choice between the two equivalent queries rests only on the database flags. Both bind
      // the question id, then the respondent id.
      if (agentInfo.useOracleJoinSyntax()) {
        pstmt = conn.prepareStatement(loadResponsesOracleSql);
      }
      else {
        pstmt = conn.prepareStatement(loadResponsesSql);
      }

      pstmt.setLong(1, answers.getQuestionId());
      pstmt.setLong(2, answers.getRespondentId());

      rs = pstmt.executeQuery();

      // Every row marks the question answered and selects one option. Example: rows with option
      // indexes 0 and 2 set options 0 and 2 to true and leave the other options as they were.
      while (rs.next()) {
        answers.setAnswered(true);
        int index = rs.getInt(2);
        // Any failure while applying a row ends the load and is rethrown as SurveyException code
        // 2. That covers a question that is not a QuestionMultiple and an index it has no
        // option for.
        try {
          QuestionMultipleOption mo = ( (QuestionMultiple) question).getOption(index);
          answers.setOptionValue(index, true);

          // get tag field data
          if (mo.hasField) {
            QuestionTagField field = mo.getTagField();
            ResponseValue av = new ResponseValue();

            // Types 1 and 3 read the text column, 4 the long column and 5 the decimal column. A
            // null number reads as 0 through JDBC. Any other type still stores a ResponseValue with
            // nothing set.
            switch (field.getTagFieldType()) {
              case 1:
                av.setTextValue(rs.getString(3));
                break;
              case 3:
                av.setTextValue(rs.getString(3));
                break;
              case 4:
                av.setLongValue(rs.getLong(4));
                break;
              case 5:
                av.setDecimalValue(rs.getDouble(5));
                break;
            }
            answers.setOptionTextValue(index, av);
          }

          // Each row overwrites the response date, so with several rows the date of the last row
          // read is kept.
          answers.setResponseDate(rs.getLong(6));

        }
        catch (Exception ex) {
          throw new SurveyException(2, StringTable.decode(153481)  +
                                               Utilities.getStackTraceAsString(ex));
        }

      }

    }
    catch (java.sql.SQLException ex) {
      // Reached only by SQL failures outside the per-row block: opening the connection, preparing,
      // binding, executing or advancing the result set.
      throw new SurveyException(StringTable.decode(153723) + ex.toString(), pstmt);
    }
    finally {
      // Closes are tried one by one; a failure is logged with its stack trace and does not stop
      // the next close.
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException ex1) {
          log.warn(StringTable.decode(153560) + Utilities.getStackTraceAsString(ex1));
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException ex2) {
          log.warn(StringTable.decode(153612) + Utilities.getStackTraceAsString(ex2));
        }
      }
      if (openedConnection && conn != null) {
        try {
          conn.close();
        }
        catch (SQLException ex4) {
          log.warn(StringTable.decode(153671) + Utilities.getStackTraceAsString(ex4));
        }
      }
    }
  }

  /**
   * Inserts one option row for each selected option in index order, plus a tag row for options
   * that carry a value. The question must be a QuestionMultiple; the cast runs before the try, so
   * a mismatch is thrown before any connection is opened. This method issues no commit or
   * rollback, so rows already written are not undone here when a later insert fails.
   */
  @Override
  public void saveResponses(Connection conn, Question question, MultipleResponse answers)
      throws SurveyException {
    QuestionMultiple mcq = (QuestionMultiple) question;
    PreparedStatement pstmt = null;

    boolean openedConnection = false;

    try {
      if (conn == null) {
        openedConnection = true;
        conn = ConnectionPoolManager.openConnection();
      }

      long optionId;
      int rowsAffected;
      int optionIndex;

      // Worked example: with four options of which 1 and 3 are selected, indexes 0 and 2 are
      // skipped and two option ids are drawn, one per inserted row.
      for (optionIndex = 0; optionIndex < answers.getOptionCount(); optionIndex++) {
        if (!answers.getOptionValue(optionIndex)) {
          continue;
        }

        // The id drawn from sequence 15 on the same connection links the option row to its tag row
        // written below.
        optionId = SequenceGenerator.nextId(conn, 15);
        pstmt = conn.prepareStatement(StringTable.decode(152792));

        // Binds in order: generated id, question id, respondent id, option index, response date.
        pstmt.setLong(1, optionId);
        pstmt.setLong(2, answers.getQuestionId());
        pstmt.setLong(3, answers.getRespondentId());
        pstmt.setInt(4, optionIndex);
        pstmt.setLong(5, answers.getResponseDate());

        rowsAffected = pstmt.executeUpdate();

        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }

        // Checked after the statement is closed; a count other than one stops the save with code
        // 2, which as a SurveyException passes the SQLException handler below and leaves earlier
        // options' rows in place.
        if (rowsAffected != 1) {
          throw new SurveyException(2, StringTable.decode(152934));
        }

        // insert any tag field type data to the appropriate table
        ResponseValue av = answers.getOptionTextValue(optionIndex);
        QuestionMultipleOption mo = mcq.getOption(optionIndex);
        QuestionTagField field = mo.getTagField();

        // A tag row is written only when the option has a tag field and the answer holds a
        // non-empty value; otherwise the option row stands alone.
        if (field != null && av != null && !av.isEmpty()) {
          try {
            // Types 1 and 3 write the text; types 4 and 5 write one numeric row carrying both the
            // long and decimal columns. Any other type writes nothing and leaves pstmt null.
            switch (field.getTagFieldType()) {
              case 1: {
                /* store the response value in the table */
                pstmt = conn.prepareStatement(StringTable.decode(152999));

                pstmt.setLong(1, answers.getQuestionId());
                pstmt.setLong(2, answers.getRespondentId());
                pstmt.setLong(3, optionId);
                pstmt.setString(4, av.getTextValue());

                pstmt.execute();
                break;
              }
              case 3: {
                /* store the response value in the table */
                pstmt = conn.prepareStatement(StringTable.decode(152999));

                pstmt.setLong(1, answers.getQuestionId());
                pstmt.setLong(2, answers.getRespondentId());
                pstmt.setLong(3, optionId);
                pstmt.setString(4, av.getTextValue());

                pstmt.execute();
                break;
              }
              case 4: {

                long intVal = av.getLongValue();

                // A value of Long.MIN_VALUE is never written. Both numeric columns go on one row,
                // so the decimal column gets whatever the ResponseValue holds.
                if (intVal > Long.MIN_VALUE) {
                  /* store the response value in the table */
                  pstmt = conn.prepareStatement(StringTable.decode(153130));

                  pstmt.setLong(1, answers.getQuestionId());
                  pstmt.setLong(2, answers.getRespondentId());
                  pstmt.setLong(3, optionId);
                  pstmt.setLong(4, intVal);
                  pstmt.setDouble(5, av.getDecimalValue());

                  pstmt.execute();
                }
                break;
              }
              case 5: {

                double decVal = av.getDecimalValue();

                // A decimal equal to Double.MIN_VALUE is not written. The long column takes the
                // ResponseValue's long as it stands.
                if (decVal != Double.MIN_VALUE) {
                  /* store the response value in the table */
                  pstmt = conn.prepareStatement(StringTable.decode(153130));

                  pstmt.setLong(1, answers.getQuestionId());
                  pstmt.setLong(2, answers.getRespondentId());
                  pstmt.setLong(3, optionId);
                  pstmt.setLong(4, av.getLongValue());
                  pstmt.setDouble(5, decVal);

                  pstmt.execute();
                }
                break;
              }
            }
          }
          catch (Exception ex) {
            // Any failure writing the tag row, a SQLException included, becomes code 2 here
            // instead of reaching the outer SQLException handler.
            throw new SurveyException(2,
                                                 StringTable.decode(153271) + Utilities.getStackTraceAsString(ex));
          }

          // Closed after each option so at most one statement is open at a time; a close failure
          // here is a SQLException and goes to the outer handler.
          if (pstmt != null) {
            pstmt.close();
            pstmt = null;
          }
        }
      } // for each possible option
    }
    catch (java.sql.SQLException ex) {
      // Covers SQL failures from drawing the id, preparing, binding, executing and closing,
      // reported with the statement current at that moment.
      throw new SurveyException(StringTable.decode(153452) + ex.toString(), pstmt);
    }
    finally {
      // Closes a statement left open when an exception left the loop part way through an option.
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException ex1) {
          log.warn(StringTable.decode(153339) + Utilities.getStackTraceAsString(ex1));
        }
      }
      if (openedConnection && conn != null) {
        try {
          conn.close();
        }
        catch (SQLException ex3) {
          log.warn(StringTable.decode(153399) + Utilities.getStackTraceAsString(ex3));
        }
      }
    }
  }

  /**
   * Runs three deletes in a fixed order on one connection, each bound to question id then
   * respondent id. Matching no rows is not an error, since no update count is checked, and no
   * commit or rollback is issued here.
   */
  @Override
  public void deleteResponses(Connection conn, long questionId, long respondentId)
      throws SurveyException {
    PreparedStatement pstmt = null;

    boolean openedConnection = false;

    try {
      if (conn == null) {
        openedConnection = true;
        conn = ConnectionPoolManager.openConnection();
      }

      pstmt = conn.prepareStatement(StringTable.decode(152394));
      pstmt.setLong(1, questionId);
      pstmt.setLong(2, respondentId);

      pstmt.execute();
      // The first two statements are closed and nulled as soon as they run, so finally only has
      // the last one to close.
      pstmt.close();
      pstmt = null;

      pstmt = conn.prepareStatement(StringTable.decode(152480));
      pstmt.setLong(1, questionId);
      pstmt.setLong(2, respondentId);

      pstmt.execute();
      pstmt.close();
      pstmt = null;

      pstmt = conn.prepareStatement(StringTable.decode(152565));
      pstmt.setLong(1, questionId);
      pstmt.setLong(2, respondentId);

      pstmt.execute();
    }
    catch (java.sql.SQLException ex) {
      // A failure in any delete stops the ones after it; deletes that already ran are not undone
      // here.
      throw new SurveyException(StringTable.decode(152762) + ex.toString(), pstmt);
    }
    finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException ex1) {
          log.warn(StringTable.decode(152647) + Utilities.getStackTraceAsString(ex1));
        }
      }
      // A caller's connection is left open; only one opened by this method is closed.
      if (openedConnection && conn != null) {
        try {
          conn.close();
        }
        catch (SQLException ex3) {
          log.warn(StringTable.decode(152708) + Utilities.getStackTraceAsString(ex3));
        }
      }
    }
  }
}
