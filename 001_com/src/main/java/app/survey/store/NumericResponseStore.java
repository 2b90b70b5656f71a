/*
 * Reads, writes and deletes the stored answer to one numeric question for one respondent through
 * JDBC, using an integer value, a decimal value and a response date. load expects at most one
 * matching row and only warns about extra ones. Each method takes an optional connection: given
 * null, it opens one from ConnectionPoolManager and closes it in its finally block; otherwise it
 * leaves the caller's connection open, and it never commits. SQL errors are rethrown as
 * SurveyException together with the statement, while failures to close a result set, statement or
 * connection are only logged.
 */
package app.survey.store;

import errors.SurveyException;

import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NumericResponseStore implements DataStore.NumericResponseHandler {
  protected static Logger logger = Logger.getLogger(Strings.StringTable.get(155588));

  private final static String INSERT_NUMERIC_SQL =
    "INSERT INTO OPS_ResponseNumeric (QuestionId, RespondentId, LongValue, DecValue, ResponseDate) VALUES (?, ?, ?, ?, ?)";

  private final static String SELECT_NUMERIC_SQL =
     "SELECT LongValue, DecValue, ResponseDate FROM OPS_ResponseNumeric WHERE QuestionId = ? AND RespondentId = ?";

  private final static String DELETE_NUMERIC_SQL =
    "DELETE FROM OPS_ResponseNumeric WHERE QuestionId = ? AND RespondentId = ?";

  /**
   * Fills answer from the first row that matches its question and respondent ids, and question
   * must be a QuestionNumeric or the cast throws ClassCastException. When no row matches, the
   * answer is left untouched, so its answered flag and value keep whatever they held before.
   */
  @Override
  public void load(Connection conn, Question question, NumericResponse answer) throws SurveyException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ResponseValue value = null;

    boolean connCloseRequired = false;
    try {
      if (conn == null) {
        connCloseRequired = true;
        conn = ConnectionPoolManager.openConnection();
      }

      stmt = conn.prepareStatement(Strings.StringTable.get(156275));
      stmt.setLong(1, answer.getQuestionId());
      stmt.setLong(2, answer.getRespondentId());
      rs = stmt.executeQuery();

      // Column 1 is read for an integer question and column 2 for a decimal question, and column 3
      // always supplies the response date. For any other numeric type the answer is still marked
      // answered and gets a ResponseValue with nothing set.
      if (rs.next()) {
        answer.setAnswered(true);
        value = new ResponseValue();
        if ( ((QuestionNumeric)question).getNumericType() == QuestionNumeric.INTEGER_TYPE)
          value.setLongValue(rs.getLong(1));
        else if ( ((QuestionNumeric)question).getNumericType() == QuestionNumeric.DECIMAL_TYPE)
          value.setDecimalValue(rs.getDouble(2));
        answer.setValue(value);
        answer.setResponseDate(rs.getLong(3));

        // A second matching row is never read into the answer; it only triggers a warning with the
        // question id.
        if (rs.next())
          logger.warn(Strings.StringTable.get(156383) + answer.getQuestionId());
      }
    }
    catch(SQLException e) {
      throw new SurveyException(Strings.StringTable.get(156620) + e.toString(), stmt);
    }
    finally {
      if (rs != null)
        try { rs.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(156463) + e.toString()); }
      if (stmt != null)
        try { stmt.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(156512) + e.toString()); }
      if (connCloseRequired) {
        if (conn != null)
          try { conn.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(156570) + e.toString()); }
      }
    }
  }

  /**
   * Writes the answer with a single update that must affect exactly one row. A null or empty value
   * returns before any connection is opened.
   */
  @Override
  public void save(Connection conn, Question question, NumericResponse answer) throws SurveyException {
    if (answer.getValue() == null || answer.getValue().isEmpty())
      return;

    PreparedStatement stmt = null;
    int valueType = ((QuestionNumeric)question).getNumericType();

    boolean connCloseRequired = false;
    try {
      if (conn == null) {
        connCloseRequired = true;
        conn = ConnectionPoolManager.openConnection();
      }

      ResponseValue value = answer.getValue();
      if (value != null && !value.isEmpty()) {
        long longVal = value.getLongValue();
        double decimalVal = value.getDecimalValue();
        // Because && binds tighter than ||, a row is written only for type 1 with a long above
        // Long.MIN_VALUE, or for type 2 with a decimal other than Double.MIN_VALUE. Any other
        // type, or a value still at its type's marker, writes nothing and raises no error.
        if (valueType == 1  && longVal > Long.MIN_VALUE ||
            valueType == 2 && decimalVal != Double.MIN_VALUE) {
          stmt = conn.prepareStatement(Strings.StringTable.get(155939));
          stmt.setLong(1, answer.getQuestionId());
          stmt.setLong(2, answer.getRespondentId());
          // The column the type does not use is stored as 0 instead of its marker. For example, an
          // integer answer of 42 whose decimal still equals Double.MIN_VALUE binds 42 and 0 as
          // parameters 3 and 4.
          if (valueType == 1 && decimalVal == Double.MIN_VALUE)
            decimalVal = 0;
          if (valueType == 2 && longVal == Long.MIN_VALUE)
            longVal = 0;
          
          stmt.setLong(3, longVal);
          stmt.setDouble(4, decimalVal);
          stmt.setLong(5, answer.getResponseDate());
          // Any count other than exactly one affected row is reported as a SurveyException with
          // code 2 and the question id; the finally block still closes the statement.
          if (stmt.executeUpdate() != 1)
            throw new SurveyException(2, Strings.StringTable.get(156056) + answer.getQuestionId() + Strings.StringTable.get(156114));
        }
      }
    }
    catch(SQLException e) {
      throw new SurveyException(Strings.StringTable.get(156247) + e.toString(), stmt);
    }
    finally {
      if (stmt != null)
        try { stmt.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(156135) + e.toString()); }
      if (connCloseRequired) {
        if (conn != null)
          try { conn.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(156195) + e.toString()); }
      }
    }

  }

  /**
   * Runs one update bound to questionId and respondentId. Zero affected rows passes silently, and
   * more than one only logs a warning because the update has already run by then.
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

      stmt = conn.prepareStatement(Strings.StringTable.get(155639));
      stmt.setLong(1, questionId);
      stmt.setLong(2, respondentId);
      int rows = stmt.executeUpdate();
      if (rows > 1)
        logger.warn(Strings.StringTable.get(155713) + questionId + Strings.StringTable.get(150961) + respondentId);
    }
    catch(SQLException e) {
      throw new SurveyException(Strings.StringTable.get(155910) + e.toString(), stmt);
    }
    finally {
      if (stmt != null)
        try { stmt.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(155799) + e.toString()); }
      if (connCloseRequired) {
        if (conn != null)
          try { conn.close(); } catch(SQLException e) { logger.warn(Strings.StringTable.get(155858) + e.toString()); }
      }
    }
  }
}
