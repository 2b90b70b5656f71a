/*
 * Loads option frequencies for a multiple-choice question of one survey into a report bean, then
 * the number of distinct respondents who chose any option. Two queries run in turn on one pooled
 * connection. Each query can be limited to a report's respondents and to completed respondents,
 * and the survey id's placeholder position shifts with the report filter. The frequency array and
 * the count of options present are set on the bean before the respondent query runs.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportMultipleBeanPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportMultipleBeanDB implements ReportMultipleBeanPersistence {

  protected static Logger log = Logger.getLogger(
   "com.bridalix.survey.database.ReportMultipleBeanDB");

  /**
   * Joins OPS_Respondent so results can be limited to one survey and, optionally, to completed
   * respondents. Placeholders are question id, then survey id.
   */
  private static final String OPTION_COUNT_SQL =
    "SELECT\tOP.OptionIndex, COUNT(*) " +
    "FROM \tOPS_ResponseMultipleOption OP, OPS_Respondent R " +
    "WHERE\tOP.QuestionId = ? " +
    "AND \tOP.RespondentId = R.RespondentId " +
    "AND R.SurveyId = ? ";

   /**
    * Counts each respondent once, however many options they picked. As an aggregate without GROUP
    * BY, it returns exactly one row.
    */
   private static final String RESPONDENT_COUNT_SQL =
    "SELECT \tCOUNT(DISTINCT(OP.RespondentId)) " +
    "FROM \t\tOPS_ResponseMultipleOption OP, OPS_Respondent R " +
    "WHERE\t\tOP.QuestionId = ? " +
    "AND \t\tOP.RespondentId = R.RespondentId " +
    "AND R.SurveyId = ? ";


 /**
  * Loads the option frequencies and the respondent count of a question.
  * @param question Question that we are querying.
  * @param bean Loaded bean.
  */
  @Override
  public void loadMultipleRawData(
    Question question, ReportMultipleBean bean,
    boolean includeIncompleteResponses, boolean useReportFilter, long reportId,
    long surveyId)
    throws PersistenceException {

    // The array length comes from the question's option count, so every stored OptionIndex must
    // lie between 0 and count - 1. Options that nobody chose stay 0.
    int count = ((QuestionMultiple)question).getOptionCount();
    int[] array = new int[count];
    int existingOptionCount = 0;
    PreparedStatement ps = null;
    ResultSet rs = null;
    Connection conn = null;

    StringBuffer buf = new StringBuffer();

    try {
      conn = ConnectionPool2.getConnection();

      // Fill in options
      if (useReportFilter) {
        // Report-filtered form, with placeholders for question id, report id and survey id, in
        // that order.
        buf.append(
          "SELECT \tOP.OptionIndex, COUNT(*) " +
          "FROM \tOPS_ResponseMultipleOption OP, OPS_ReportRespondent F, OPS_Respondent R " +
          "WHERE \tOP.QuestionId = ? " +
          "AND F.ReportId = ? " +
          "AND OP.RespondentId = F.RespondentId " +
          "AND\tOP.RespondentId = R.RespondentId " +
          "AND\tR.SurveyId = ? ");

      } else {

        buf.append(OPTION_COUNT_SQL);
      }

      // Appended before GROUP BY, because SQL requires WHERE conditions to come before grouping.
      if (!includeIncompleteResponses) {
        buf.append("AND\tR.CompletedDate > 0 ");
      }
      buf.append("GROUP BY\tOP.OptionIndex ");
      buf.append("ORDER BY\tOP.OptionIndex ");

      ps = conn.prepareStatement(buf.toString());
      ps.setLong(1, question.getQuestionId());
      if (useReportFilter) {
        // The survey id always takes the last placeholder, which is third here and second without
        // the report filter.
        ps.setLong(2, reportId);
        ps.setLong(3, surveyId);

      } else {
        ps.setLong(2, surveyId);
      }
      rs = ps.executeQuery();
      while(rs.next()) {
        // Grouping yields one row per option index, so existingOptionCount ends as the number of
        // options chosen at least once. For example, answers on options 0 and 3 of 5 give 2.
        array[rs.getInt(1)] = rs.getInt(2);
        existingOptionCount++;
      }
      // Nulled after closing so the finally block does not close them again if the second
      // statement fails to prepare.
      rs.close();
      ps.close();
      rs = null;
      ps = null;
      bean.setAbsoluteFrequencyArray(array);
      bean.setExistingOptionCount(existingOptionCount);

      // Get count
      buf.delete(0,buf.length());
      // The buffer is cleared first so the option query text does not carry into the respondent
      // query.
      if (useReportFilter) {
        buf.append(
          "SELECT \tCOUNT(DISTINCT(OP.RespondentId)) " +
          "FROM \tOPS_ResponseMultipleOption OP, OPS_Respondent R, OPS_ReportRespondent F " +
          "WHERE\tOP.QuestionId = ? " +
          "AND \tF.ReportId = ? " +
          "AND \tOP.RespondentId = R.RespondentId " +
          "AND \tOP.RespondentId = F.RespondentId " +
          "AND \tR.SurveyId = ? ");

      } else {
        buf.append(RESPONDENT_COUNT_SQL);
      }
      if (!includeIncompleteResponses) {
        buf.append("AND\tR.CompletedDate > 0 ");
      }
      ps = conn.prepareStatement(buf.toString());
      ps.setLong(1, question.getQuestionId());
      if (useReportFilter) {
        ps.setLong(2, reportId);
        ps.setLong(3, surveyId);

      } else {
        ps.setLong(2, surveyId);
      }

      rs = ps.executeQuery();
      // One row is always returned, so the result of next() is not checked.
      rs.next();
      (bean).setTotalRespondentCountQuestion(rs.getInt(1));

    } catch (SQLException e) {
      // Wrapped together with the question id and the statement, and the finally block still
      // closes everything.
      throw new PersistenceException(
        "ReportMultipleBeanDB.getMultipleRawData(): question "
        + question.getQuestionId() + ":" + e.toString(), ps);

    } finally {
      // Close failures are logged as warnings and not rethrown, so an earlier exception still
      // propagates.
      if (rs != null) {
        try {
          rs.close();
        } catch(SQLException e) {
          log.warn(
          "ReportMultipleBeanDB.getMultipleRawData():Cannot close ResultSet\n"
          + e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch(SQLException e) {
          log.warn(
            "ReportMultipleBeanDB.getMultipleRawData(): Cannot close PreparedStatement\n"
          + e.toString());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch(SQLException e) {
          log.warn(
          "ReportMultipleBeanDB.getMultipleRawData():Cannot close Connection\n"
          + e.toString());
        }
      }
    }
  }
}
