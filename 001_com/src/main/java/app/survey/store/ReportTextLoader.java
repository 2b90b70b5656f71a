/*
 * Loads respondents' text answers for one survey question in four variants: essay fields, free
 * text, matrix cells and multiple-choice options. Each loader opens a connection through
 * ConnectionPoolManager and builds its SQL in a StringBuffer from either a set of
 * single-respondent fragments or a base query. It appends a shared filter when open responses are
 * excluded, then a closing fragment, and binds the question id, any position indexes and, for a
 * single respondent, the respondent id. Every row becomes a ListItem of respondent id and text,
 * and the list is handed to the caller's ReportTextBean. SQL errors become SurveyException with
 * the question id in the message; close errors are logged.
 */
package app.survey.store;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import errors.SurveyException;

public class ReportTextLoader implements DataAccess.ReportTextReader {

  // Private Constants -------------------------------------------------------------------------------------------

  protected static Logger log = Logger.getLogger(Strings.StringTable.get(360459));

  /**
   * Joins each essay row to its text and to the respondent table, so only responses whose
   * respondent row exists are returned. The pieces are concatenated without spaces, so the leading
   * tab on each piece is what separates the keywords. The trailing space lets further conditions
   * be appended.
   */
  private static final String essayQuerySql =
      "SELECT RE.RespondentId, RET.TextValue FROM " +
      "\tOPS_ResponseEssay RE, " +
      "OPS_ResponseEssayText RET, " +
      "OPS_Respondent R " +
      "WHERE" +
      "\tRET.QuestionId = ? AND " +
      "\tRE.FieldIndex = ? AND " +
      "\tRE.ResponseEssayId = RET.ResponseEssayId AND " +
      "\tRE.RespondentId = R.RespondentId ";

  /**
   * Binds three parameters in order: question id, column position and row position. The query ends
   * after the respondent join with a trailing space, ready for appended conditions.
   */
  private static final String matrixQuerySql =
      "SELECT RM.RespondentId, RMT.TextValue FROM " +
      " \tOPS_ResponseMatrix RM, " +
      "OPS_ResponseMatrixText RMT, " +
      "OPS_Respondent R " +
      "WHERE " +
      "\tRM.QuestionId = ? AND" +
      "\tRM.ColumnPosition = ? AND" +
      "\tRM.RowPosition = ? AND" +
      "\tRM.ResponseMatrixId = RMT.ResponseMatrixId AND" +
      "\tRM.RespondentId = R.RespondentId ";

  /**
   * Binds the question id, then the option index. The inner join to the option text table means an
   * option row with no stored text yields no result row.
   */
  private static final String multipleOptionQuerySql =
      "SELECT RMO.RespondentId, RMT.TextValue FROM " +
      "\tOPS_ResponseMultipleOption RMO, " +
      "OPS_ResponseMultipleOptionText RMT, " +
      "OPS_Respondent R " +
      "WHERE" +
      "\tRMO.QuestionId = ?  AND" +
      "\tRMO.OptionIndex = ?  AND " +
      "\tRMO.ResponseMultipleOptionId = RMT.ResponseMultipleOptionId AND" +
      "\tRMO.RespondentId = R.RespondentId ";

  /**
   * The text sits in the response row itself, so only the question id is bound before any appended
   * filters.
   */
  private static final String freeTextQuerySql =
      "SELECT FT.RespondentId, FT.TextValue FROM " +
      "\tOPS_ResponseFreeText FT, " +
      "OPS_Respondent R " +
      "WHERE" +
      "\tFT.QuestionId = ? AND " +
      "\tFT.RespondentId = R.RespondentId ";

  // Public Methods ----------------------------------------------------------------------------------------------

  @Override
  public void loadEssayText(Question question,
                            int fieldIndex,
                            ReportTextBean essayTextBean,
                            boolean includeOpenResponses,
                            boolean specificRespondentOnly,
                            long respondentId) 
      throws SurveyException {
    
    // All three handles start as null so the finally block closes only what was opened, in reverse
    // order of opening.
    PreparedStatement sqlStatement = null;
    ResultSet results = null;
    Connection conn = null;

    StringBuffer essayResponseQuery = new StringBuffer();

    try {

      conn = ConnectionPoolManager.openConnection();

      // For a single respondent, eight fragments replace the base query. The binding below assumes
      // they hold the question id and field index placeholders first and the respondent id
      // placeholder third.
      if (specificRespondentOnly) {
        essayResponseQuery.append(Strings.StringTable.get(362419));
        essayResponseQuery.append(Strings.StringTable.get(362459));
        essayResponseQuery.append(Strings.StringTable.get(362556));
        essayResponseQuery.append(Strings.StringTable.get(362583));
        essayResponseQuery.append(Strings.StringTable.get(362607));
        essayResponseQuery.append(Strings.StringTable.get(362654));
        essayResponseQuery.append(Strings.StringTable.get(362675));
        essayResponseQuery.append(Strings.StringTable.get(362714));
      }
      else {
        essayResponseQuery.append(Strings.StringTable.get(362753));
      }

      // All four loaders append this same fragment when open responses are to be left out. No
      // parameter is bound for it or for the closing fragment, so neither may add placeholders.
      if (!includeOpenResponses) {
        essayResponseQuery.append(Strings.StringTable.get(360885));
      }

      essayResponseQuery.append(Strings.StringTable.get(362996));

      sqlStatement = conn.prepareStatement(essayResponseQuery.toString());
      sqlStatement.setLong(1, question.getQuestionId());
      sqlStatement.setInt(2, fieldIndex);

      // The respondent id is bound only in the single-respondent case. JDBC rejects a parameter
      // index beyond the statement's placeholders, so the flag and the query shape must agree.
      if (specificRespondentOnly) {
        sqlStatement.setLong(3, respondentId);
      }

      results = sqlStatement.executeQuery();

      // Rows are kept in the order the database returns them. An empty result still produces an
      // empty list, which is passed to the bean.
      ArrayList textValueList = new ArrayList();
      ListItem obj = null;

      // Column 1 is read as the respondent id and column 2 as the text, so every query variant
      // must select them in that order.
      while (results.next()) {
        obj = new ListItem(results.getLong(1), results.getString(2));
        textValueList.add(obj);
      }

      // pull the list to the bean
      essayTextBean.setTextArray(textValueList);
    }
    catch (SQLException e) {
      // On failure the bean is left untouched, because setTextArray is only reached after every
      // row has been read. The question id in the message identifies the failing query.
      throw new SurveyException(Strings.StringTable.get(363210) + question.getQuestionId() + Strings.StringTable.get(3201) +
          e.toString(), sqlStatement);
    }
    finally {
      if (results != null) {
        try {
          results.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(363023) + e.toString());
        }
      }
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(363082) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(363150) + e.toString());
        }
      }
    }
  }

  /**
   * Works like the essay loader but has no position index, so the respondent id, when used, is
   * parameter two instead of three.
   */
  @Override
  public void loadFreeText(Question question, ReportTextBean freeTextBean, boolean includeOpenResponses, boolean specificRespondentOnly, long respondentId) 
      throws SurveyException {
    
    PreparedStatement sqlStatement = null;
    ResultSet results = null;
    Connection conn = null;

    StringBuffer freeTextQuery = new StringBuffer();

    try {
      conn = ConnectionPoolManager.openConnection();

      // For a single respondent, six fragments replace the base query, and one of them is also
      // used by the matrix and multiple-option builders. They must place the question id
      // placeholder before the respondent id placeholder.
      if (specificRespondentOnly) {
        freeTextQuery.append(Strings.StringTable.get(361787));
        freeTextQuery.append(Strings.StringTable.get(361825));
        freeTextQuery.append(Strings.StringTable.get(361898));
        freeTextQuery.append(Strings.StringTable.get(360787));
        freeTextQuery.append(Strings.StringTable.get(361923));
        freeTextQuery.append(Strings.StringTable.get(361961));
      }
      else {
        freeTextQuery.append(Strings.StringTable.get(361999));
      }

      if (!includeOpenResponses) {
        freeTextQuery.append(Strings.StringTable.get(360885));
      }

      freeTextQuery.append(Strings.StringTable.get(362147));

      sqlStatement = conn.prepareStatement(freeTextQuery.toString());
      sqlStatement.setLong(1, question.getQuestionId());

      if (specificRespondentOnly) {
        sqlStatement.setLong(2, respondentId);
      }

      results = sqlStatement.executeQuery();

      ArrayList textValueList = new ArrayList();
      ListItem obj = null;

      while (results.next()) {
        obj = new ListItem(results.getLong(1), results.getString(2));
        textValueList.add(obj);
      }

      // pull the list to the bean
      freeTextBean.setTextArray(textValueList);
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(362370) + question.getQuestionId() + Strings.StringTable.get(3201) +
          e.toString(), sqlStatement);
    }
    finally {

      if (results != null) {
        try {
          results.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(362174) + e.toString());
        }
      }
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(362236) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(362307) + e.toString());
        }
      }
    }
  }

  /**
   * A matrix cell is addressed by column and row position, bound as parameters two and three,
   * which moves the respondent id to parameter four.
   */
  @Override
  public void loadMatrixText(Question question,
                             int columnIndex,
                             int rowIndex,
                             ReportTextBean matrixTextBean,
                             boolean includeOpenResponses,
                             boolean specificRespondentOnly,
                             long respondentId) 
      throws SurveyException {
    
    PreparedStatement sqlStatement = null;
    ResultSet results = null;
    Connection conn = null;

    StringBuffer matrixQuery = new StringBuffer();

    try {
      // open a connection to the database
      conn = ConnectionPoolManager.openConnection();

      // The nine single-respondent fragments must expose four placeholders in the order question,
      // column, row, respondent.
      if (specificRespondentOnly) {
        matrixQuery.append(Strings.StringTable.get(361183));
        matrixQuery.append(Strings.StringTable.get(361222));
        matrixQuery.append(Strings.StringTable.get(361321));
        matrixQuery.append(Strings.StringTable.get(361348));
        matrixQuery.append(Strings.StringTable.get(361375));
        matrixQuery.append(Strings.StringTable.get(361399));
        matrixQuery.append(Strings.StringTable.get(360787));
        matrixQuery.append(Strings.StringTable.get(361447));
        matrixQuery.append(Strings.StringTable.get(361485));
      }
      else {
        // Inline base query with the same text as matrixQuerySql. It has three placeholders, and
        // each piece after an AND begins with a tab that serves as the separator.
        matrixQuery.append("SELECT RM.RespondentId, RMT.TextValue FROM " +
            " \tOPS_ResponseMatrix RM, " +
            "OPS_ResponseMatrixText RMT, " +
            "OPS_Respondent R " +
            "WHERE " +
            "\tRM.QuestionId = ? AND" +
            "\tRM.ColumnPosition = ? AND" +
            "\tRM.RowPosition = ? AND" +
            "\tRM.ResponseMatrixId = RMT.ResponseMatrixId AND" +
            "\tRM.RespondentId = R.RespondentId ");
      }

      if (!includeOpenResponses) {
        matrixQuery.append(Strings.StringTable.get(360885));
      }

      matrixQuery.append(Strings.StringTable.get(361523));

      sqlStatement = conn.prepareStatement(matrixQuery.toString());
      sqlStatement.setLong(1, question.getQuestionId());
      sqlStatement.setInt(2, columnIndex);
      sqlStatement.setInt(3, rowIndex);

      if (specificRespondentOnly) {
        sqlStatement.setLong(4, respondentId);
      }

      results = sqlStatement.executeQuery();

      ArrayList textValueList = new ArrayList();
      ListItem obj = null;

      while (results.next()) {
        obj = new ListItem(results.getLong(1), results.getString(2));
        textValueList.add(obj);
      }

      // pull the list to the bean
      matrixTextBean.setTextArray(textValueList);
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(361740) + question.getQuestionId() + Strings.StringTable.get(3201) +
          e.toString(), sqlStatement);
    }
    finally {

      if (results != null) {
        try {
          results.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(361550) + e.toString());
        }
      }
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(361610) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(361679) + e.toString());
        }
      }
    }
  }

  /**
   * One option is addressed by its index, bound second, so the respondent id becomes parameter
   * three when a single respondent is requested.
   */
  @Override
  public void loadMultipleOptionText(Question question,
                                     int optionIndex,
                                     ReportTextBean multipleOptionTextBean,
                                     boolean includeOpenResponses,
                                     boolean specificRespondentOnly,
                                     long respondentId) 
      throws SurveyException {
    
    PreparedStatement sqlStatement = null;
    ResultSet results = null;
    Connection conn = null;

    StringBuffer multipleOptionQuery = new StringBuffer();

    try {
      conn = ConnectionPoolManager.openConnection();

      // Nine fragments are used here, including the one shared with the free-text and matrix
      // builders.
      if (specificRespondentOnly) {
        multipleOptionQuery.append(Strings.StringTable.get(360509));
        multipleOptionQuery.append(Strings.StringTable.get(360549));
        multipleOptionQuery.append(Strings.StringTable.get(360624));
        multipleOptionQuery.append(Strings.StringTable.get(360668));
        multipleOptionQuery.append(Strings.StringTable.get(360695));
        multipleOptionQuery.append(Strings.StringTable.get(360721));
        multipleOptionQuery.append(Strings.StringTable.get(360787));
        multipleOptionQuery.append(Strings.StringTable.get(360807));
        multipleOptionQuery.append(Strings.StringTable.get(360846));
      }
      else {
        // Unlike the other loaders, this one takes its base query from the class constant, so
        // editing multipleOptionQuerySql changes this path directly.
        multipleOptionQuery.append(multipleOptionQuerySql);
      }

      if (!includeOpenResponses) {
        multipleOptionQuery.append(Strings.StringTable.get(360885));
      }

      multipleOptionQuery.append(Strings.StringTable.get(360910));

      sqlStatement = conn.prepareStatement(multipleOptionQuery.toString());
      sqlStatement.setLong(1, question.getQuestionId());
      sqlStatement.setInt(2, optionIndex);

      if (specificRespondentOnly) {
        sqlStatement.setLong(3, respondentId);
      }

      results = sqlStatement.executeQuery();

      ArrayList textValueList = new ArrayList();
      ListItem obj = null;

      while (results.next()) {

        obj = new ListItem(results.getLong(1), results.getString(2));
        textValueList.add(obj);
      }

      // pull the list in the bean
      multipleOptionTextBean.setTextArray(textValueList);
    }
    catch (SQLException e) {
      throw new SurveyException(Strings.StringTable.get(361134) + question.getQuestionId() + Strings.StringTable.get(3201) +
          e.toString(), sqlStatement);
    }
    finally {
      // Close errors are logged and swallowed so that a close failure does not hide a
      // SurveyException thrown from the catch block above.
      if (results != null) {
        try {
          results.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(360938) + e.toString());
        }
      }
      if (sqlStatement != null) {
        try {
          sqlStatement.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(361000) + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        }
        catch (SQLException e) {
          log.warn(Strings.StringTable.get(361071) + e.toString());
        }
      }
    }
  }
}
