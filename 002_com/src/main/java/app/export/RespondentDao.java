package app.export;

import app.errors.DataAccessException;
import app.image.encoder.StringTable;
import com.bridalix.survey.bean.RespondentBean;
import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.CachedItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.InviteeQuery;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import com.bridalix.survey.database.SequenceManager;

/**
 * Data access for respondent rows, their report links, attributes, responses and invitee links.
 * Each public method takes its own pooled connection and closes it in finally. The private helpers
 * that receive a Connection use the caller's and never close it. Failures while closing are only
 * logged as warnings and never replace the exception already in flight.
 */
public class RespondentDao {
  private static final Logger log = Logger.getLogger(StringTable.I(81900));

  private static final String insertRespondentSql 
    = "INSERT INTO OPS_Respondent (" + "\tRespondentId, SurveyId, IPAddress, Ticket, EntryDate, " 
        + "\tCompletedDate, LastResponse, LastUpdated, AttributesExist, LanguageCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  private static final String insertReportRespondentSql 
    = "INSERT INTO OPS_ReportRespondent(ReportId, RespondentId) VALUES (?, ?)";
  
  private static final String selectReportRespondentSql
    = "SELECT RespondentId FROM OPS_ReportRespondent WHERE ReportId = ? AND RespondentId = ?";

  private static final String selectRespondentDetailSql 
    = "SELECT OPS_Respondent.IPAddress, OPS_Respondent.Ticket, OPS_Respondent.EntryDate," 
        + " OPS_Respondent.CompletedDate, OPS_Respondent.LastResponse," 
        + " OPS_Invitee.InviteeId, OPS_Respondent.LanguageCode," 
        + " OPS_Respondent.AttributesExist, OPS_Respondent.SurveyId" 
        + " FROM" + "\tOPS_Respondent left outer join OPS_Invitee on"
        + " OPS_Respondent.RespondentId = OPS_Invitee.RespondentId" + " WHERE " 
        + "\tOPS_Respondent.RespondentId = ? ";

  /**
   * Same columns in the same order as selectRespondentDetailSql, written with the (+) outer-join
   * notation. Readers fetch by position, so the two must change together.
   */
  private static final String selectRespondentDetailOracleSql 
    = "SELECT OPS_Respondent.IPAddress, OPS_Respondent.Ticket, OPS_Respondent.EntryDate," 
        + " OPS_Respondent.CompletedDate, OPS_Respondent.LastResponse," 
        + " OPS_Invitee.InviteeId, OPS_Respondent.LanguageCode," 
        + " OPS_Respondent.AttributesExist, OPS_Respondent.SurveyId" 
        + " FROM" + " OPS_Respondent, OPS_Invitee" 
        + " WHERE" + " OPS_Respondent.RespondentId = OPS_Invitee.RespondentId(+)"
        + " AND OPS_Respondent.RespondentId = ? ";

  private static final String selectReportIdsByRespondentSql = "SELECT ReportId FROM OPS_ReportRespondent WHERE RespondentId = ?";

  private static final String selectRespondentIdsBySurveySql = "SELECT R.RespondentId FROM OPS_Respondent R WHERE R.SurveyId = ? ";

  private static final String selectRespondentIdsOrderedSql 
    = "SELECT R.RespondentId FROM OPS_Respondent R WHERE R.SurveyId = ? ORDER BY R.RespondentId ";

  private static final String selectRespondentIdsByReportSql 
    = "SELECT R.RespondentId FROM OPS_Respondent R, OPS_ReportRespondent RP"
        + " WHERE R.RespondentId = RP.RespondentId AND R.SurveyId = ? AND RP.ReportId = ? ";

  /**
   * Ordered by respondent id so that paging by start row and row count yields stable pages.
   */
  private static final String selectRespondentBeansSql 
    = "SELECT OPS_Respondent.RespondentId, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate," 
        + " OPS_Invitee.InviteeEmail, OPS_Invitee.InviteeId" 
        + " FROM OPS_Respondent left outer join OPS_Invitee on"
        + " OPS_Respondent.RespondentId = OPS_Invitee.RespondentId" 
        + " WHERE SurveyId = ? ORDER BY OPS_Respondent.RespondentId";

  /**
   * Same columns in the same order as selectRespondentBeansSql, written with the (+) outer-join
   * notation. Readers fetch by position, so the two must change together.
   */
  private static final String selectRespondentBeansOracleSql 
    = "SELECT OPS_Respondent.RespondentId, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate," 
        + " OPS_Invitee.InviteeEmail, OPS_Invitee.InviteeId" 
        + " FROM OPS_Respondent, OPS_Invitee" 
        + " WHERE OPS_Respondent.RespondentId = OPS_Invitee.RespondentId(+)" 
        + " AND SurveyId = ? ORDER BY OPS_Respondent.RespondentId";

  private static final String selectLastUpdatedSql = "SELECT LastUpdated FROM OPS_Respondent WHERE RespondentId = ? ";

  private static final String deleteRespondentSql = "DELETE FROM OPS_Respondent WHERE RespondentId = ?";

  /**
   * RespondentId 0 on an invitee means no respondent is linked; the invitee row itself is kept.
   */
  private static final String clearInviteeByRespondentSql = "UPDATE OPS_Invitee SET RespondentId=0 "
      + "WHERE RespondentId = ?";

  private static final String deleteReportRespondentsSql = "DELETE FROM OPS_ReportRespondent WHERE RespondentId = ?";

  private static final String deleteReportRespondentSql = "DELETE FROM OPS_ReportRespondent WHERE RespondentId = ? AND ReportId = ?";

  private static final String updateRespondentSql = "UPDATE OPS_Respondent SET IPAddress = ?, Ticket = ?,"
      + " EntryDate = ?, CompletedDate = ?, LastResponse = ?,"
      + " LastUpdated = ?, AttributesExist = ?, LanguageCode = ?" + " WHERE RespondentId = ? ";

  private static final String selectRespondentIdsSql = "SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ?";

  private static final String deleteSurveyRespondentsSql = "DELETE FROM OPS_Respondent WHERE SurveyId = ?";

  /**
   * A CompletedDate of 0 marks a respondent who has not finished. The counting statements use
   * CompletedDate > 0 for the opposite case.
   */
  private static final String selectIncompleteRespondentIdsSql = "SELECT RespondentId"
      + " FROM OPS_Respondent WHERE SurveyId = ? AND CompletedDate = 0";

  private static final String updateRespondentSurveySql = "UPDATE OPS_Respondent SET SurveyId = ? WHERE RespondentId = ?";

  /* delete question responses */

  private static final String deleteDropdownResponsesSql = "DELETE FROM OPS_ResponseDropdown WHERE RespondentId = ?";

  private static final String deleteEssayNumResponsesSql = "DELETE FROM" + " OPS_ResponseEssayNum WHERE RespondentId = ?";

  private static final String deleteEssayTextResponsesSql = "DELETE FROM" + " OPS_ResponseEssayText WHERE RespondentId = ?";

  private static final String deleteEssayResponsesSql = "DELETE FROM" + " OPS_ResponseEssay WHERE RespondentId = ?";

  private static final String deleteFreeTextResponsesSql = "DELETE FROM" + " OPS_ResponseFreeText WHERE RespondentId = ?";

  private static final String deleteMatrixNumResponsesSql = "DELETE FROM" + " OPS_ResponseMatrixNum WHERE RespondentId = ?";

  private static final String deleteMatrixTextResponsesSql = "DELETE FROM" + " OPS_ResponseMatrixText WHERE RespondentId = ?";

  private static final String deleteMatrixResponsesSql = "DELETE FROM" + " OPS_ResponseMatrix WHERE RespondentId = ?";

  private static final String deleteMultipleOptionNumResponsesSql = "DELETE FROM"
      + " OPS_ResponseMultipleOptionNum WHERE RespondentId = ?";

  private static final String deleteMultipleOptionTextResponsesSql = "DELETE FROM"
      + " OPS_ResponseMultipleOptionText WHERE RespondentId = ?";

  private static final String deleteMultipleOptionResponsesSql = "DELETE FROM"
      + " OPS_ResponseMultipleOption WHERE RespondentId = ?";

  private static final String deleteNumericResponsesSql = "DELETE FROM" + " OPS_ResponseNumeric WHERE RespondentId = ?";

  private static final String deleteRatingResponsesSql = "DELETE FROM" + " OPS_ResponseRating WHERE RespondentId = ?";

  /**
   * Counts only finished respondents of one survey that come from one address.
   */
  private static final String countCompletedFromIpSql = "SELECT count(*) FROM OPS_Respondent"
      + " WHERE SurveyId = ? AND IPAddress = ? AND CompletedDate > 0";

  //attributes

  private static final String insertRespondentAttributeSql = "INSERT INTO OPS_RespondentAttribute "
      + "(RespondentAttributeId, AttributeName, " + "\t\tStringValue, RespondentId) VALUES"
      + "\t(?, ?, ?, ?) ";

  /**
   * Ordered by attribute name, so attributes come back in name order.
   */
  private static final String selectRespondentAttributesSql = "SELECT RespondentAttributeId, AttributeName, "
      + "\t\tStringValue, RespondentId FROM" + "\tOPS_RespondentAttribute WHERE " + "\tRespondentId = ? "
      + "ORDER BY AttributeName";

  private static final String deleteRespondentAttributesSql = "DELETE FROM OPS_RespondentAttribute "
      + "WHERE RespondentId = ? ";

  private static final String deleteRespondentReportsSql = "DELETE FROM OPS_ReportRespondent "
      + "WHERE RespondentId = ? ";

  private static final String moveRespondentsSurveySql = "UPDATE OPS_Respondent SET SurveyId = ? WHERE SurveyId = ?";

  /**
   * Picks only invitees still linked to a respondent, using the same 0 marker.
   */
  private static final String selectInviteeIdsBySurveySql = "SELECT I.InviteeId"
      + " FROM OPS_Invitee I, OPS_Invitation Inv" + " WHERE I.InvitationId = Inv.InvitationId"
      + " AND Inv.SurveyId = ?" + " AND RespondentId != 0";

  private static final String clearInviteeRespondentSql = "UPDATE OPS_Invitee"
      + " SET RespondentId = 0 WHERE InviteeId = ?";

  private static final String selectAttributeNamesBySurveySql = "SELECT DISTINCT"
      + " RA.AttributeName FROM OPS_RespondentAttribute RA, OPS_Respondent R" + " WHERE RA.RespondentId = R.RespondentId"
      + " AND R.SurveyId = ?";

  private static final String selectAttributeNamesByReportSql = "SELECT DISTINCT"
      + " RA.AttributeName FROM OPS_RespondentAttribute RA,"
      + "  OPS_ReportRespondent RR WHERE RA.RespondentId = RR.RespondentId"
      + " AND RR.ReportId = ?";

  private static final String updateDropdownQuestionSql = "UPDATE OPS_ResponseDropdown"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateEssayNumQuestionSql = "UPDATE OPS_ResponseEssayNum"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateEssayTextQuestionSql = "UPDATE OPS_ResponseEssayText"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateEssayQuestionSql = "UPDATE OPS_ResponseEssay"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateFreeTextQuestionSql = "UPDATE OPS_ResponseFreeText"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateMatrixNumQuestionSql = "UPDATE OPS_ResponseMatrixNum"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateMatrixTextQuestionSql = "UPDATE OPS_ResponseMatrixText"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateMatrixQuestionSql = "UPDATE OPS_ResponseMatrix"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateMultipleOptionNumQuestionSql = "UPDATE OPS_ResponseMultipleOptionNum"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateMultipleOptionTextQuestionSql = "UPDATE OPS_ResponseMultipleOptionText"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateMultipleOptionQuestionSql = "UPDATE OPS_ResponseMultipleOption"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateNumericQuestionSql = "UPDATE OPS_ResponseNumeric"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateRatingQuestionSql = "UPDATE OPS_ResponseRating"
      + " SET QuestionId = ? WHERE QuestionId = ?";

  private static final String updateDropdownQuestionForRespondentSql = "UPDATE OPS_ResponseDropdown"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateEssayNumQuestionForRespondentSql = "UPDATE OPS_ResponseEssayNum"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateEssayTextQuestionForRespondentSql = "UPDATE OPS_ResponseEssayText"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateEssayQuestionForRespondentSql = "UPDATE OPS_ResponseEssay"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateFreeTextQuestionForRespondentSql = "UPDATE OPS_ResponseFreeText"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateMatrixNumQuestionForRespondentSql = "UPDATE OPS_ResponseMatrixNum"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateMatrixTextQuestionForRespondentSql = "UPDATE OPS_ResponseMatrixText"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateMatrixQuestionForRespondentSql = "UPDATE OPS_ResponseMatrix"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateMultipleOptionNumQuestionForRespondentSql = "UPDATE OPS_ResponseMultipleOptionNum"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateMultipleOptionTextQuestionForRespondentSql = "UPDATE OPS_ResponseMultipleOptionText"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateMultipleOptionQuestionForRespondentSql = "UPDATE OPS_ResponseMultipleOption"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateNumericQuestionForRespondentSql = "UPDATE OPS_ResponseNumeric"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  private static final String updateRatingQuestionForRespondentSql = "UPDATE OPS_ResponseRating"
      + " SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

  // Number of respondents handled per deletion batch
  private static final long batchSize = 1000;
  // Number of respondents that are moved in each batch
  private static final long chunkSize = 300;

  /**
   * MAX over no rows yields NULL, not 0, so a survey without respondents returns a NULL value.
   */
  private static final String selectMaxLastUpdatedSql = "SELECT MAX(LastUpdated) FROM OPS_Respondent WHERE SurveyId = ?";

  //statements for calculating statistics

  private static final String countEntryDateBetweenSql = "SELECT count(*)"
      + " FROM OPS_Respondent WHERE ? < EntryDate AND EntryDate < ?";

  /**
   * Both bounds are exclusive, as in the entry-date count. The leading 0 < CompletedDate keeps
   * unfinished respondents out even when the lower bound is negative.
   */
  private static final String countCompletedBetweenSql = "SELECT count(*)"
      + " FROM OPS_Respondent WHERE 0 < CompletedDate AND ? < CompletedDate AND CompletedDate < ?";

  /**
   * Respondents whose survey is in group -2, -3 or -5 are left out.
   */
  private static final String countRespondentsOfActiveSurveysSql 
    = "SELECT COUNT(*) FROM OPS_Survey S, OPS_Respondent R "
      + "WHERE R.SurveyId = S.SurveyId AND S.SurveyGroupId <> -2 AND SurveyGroupId <> -3 AND SurveyGroupId <> -5";

  /**
   * Yields one row per matching pair of respondent and 'deletedDate' attribute. A survey carrying
   * that attribute more than once therefore counts its respondents more than once.
   */
  private static final String countRespondentsOfDeletedSurveysSql 
    = "SELECT COUNT(*) FROM OPS_Respondent R, OPS_SurveyAttribute A "
      + "WHERE R.SurveyId = A.SurveyId AND A.AttributeName = 'deletedDate'";
  
  /**
   * Get the respondent id for the specified ticket.
   * 
   * @param respondentId
   *          the respondent id to get the ticket
   * @param ticket
   *          the respondent ticket to verify
   * @return 0 if no row is found, otherwise the value of the first column
   * @exception DataAccessException
   *              if there is a database error.
   */
  public long getRespondentIdByTicket(long respondentId, String ticket) throws DataAccessException {
    // Binds the id first, then the ticket. Returns 0 when the query finds no row; only the first
    // row's first column is read, and any further rows are ignored.
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Prepare the statement
      statement = connection.prepareStatement(StringTable.I(167443));
      statement.setLong(1, respondentId);
      statement.setString(2, ticket);
      resultSet = statement.executeQuery();

      if (!resultSet.next())
        return 0;// no such respondent

      return resultSet.getLong(1);
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(167538) + e.toString(), statement);
    }
    finally {

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167573) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167630) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167695) + e.getMessage());
        }
      }
    }
  }

  /**
   * Loads and returns the details of the respondent with the specified id.
   * 
   * @param item
   *          the Cached Survey to attach the Respondent object.
   * @param respondentId
   *          the respondent id
   * @param loadAnswers
   *          whether to load respondent's answers
   * @return the respondent object.  Null is returned when the respondent is not found.
   * @exception DataAccessException
   *              if there is a database error.
   */
  public Respondent loadRespondent(CachedItem item, long respondentId, boolean loadAnswers)
      throws DataAccessException {
    // The Respondent is built before the query runs, but null is returned when no row matches, so
    // callers must handle null.
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;
    Respondent respondent = null;
 
    boolean attributesExist = false;

    try {
      // Create the respondent object.
      respondent = new Respondent(respondentId, item);

      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // The loop body runs at most once: it either breaks with the cursor on the first row or
      // returns null. Returning from inside try still runs the finally block, so nothing is left
      // open on the not-found path.
      String sql = selectRespondentDetailSql;
      
      // When SystemGlobals.D().E() is true, the query written with the (+) outer-join notation
      // replaces the LEFT OUTER JOIN one. Both select the same columns in the same order.
      if (SystemGlobals.D().E())
        sql = selectRespondentDetailOracleSql;
      
      // Prepare the statement
      while(true){
        statement = connection.prepareStatement(sql);
        statement.setLong(1, respondentId);
        resultSet = statement.executeQuery();
        
        if(resultSet.next())
          break;
        
        return null;
      }
      
        // Column indexes follow the select list of both query variants: IP address, ticket, entry
        // date, completed date, last response, invitee id, language code, attributes flag, survey
        // id. Reordering the SELECT without changing these reads shifts every value. Because of
        // the outer join, InviteeId can be SQL NULL, which getLong reads as 0. The attributes flag
        // is true only for the text "true" in any letter case; NULL or any other text gives false.
        respondent.I(resultSet.getString(1));
        // Respondent IP Address
        
        respondent.B(resultSet.getString(2));
        // Respondent Ticket
        
        respondent.Z(resultSet.getLong(3));
        // Respondent EntryDate
        
        respondent.I(resultSet.getLong(4));
        // Respondent CompletedDate
      
        respondent.Z(resultSet.getInt(5));
        // Respondent LastResponse
        
        respondent.C(resultSet.getLong(6));
        // InviteeId
        
        respondent.Z(resultSet.getString(7));
        // Language Code for i18n
      
        attributesExist = new Boolean(resultSet.getString(8));
        // Are attributes present?
        
        respondent.F(resultSet.getLong(9));
        //survey Id

      // Set the flag to indicate the respondent exists in the database.
      respondent.D(true);

      // The outer join yields one row per invitee row that carries this respondent id. A
      // respondent linked to several invitees therefore returns several rows; only the first is
      // used and the rest only trigger a warning.
      if (resultSet.next()) {
        log.warn(StringTable.I(167203) + respondentId);
      }

      if (loadAnswers) {

        // Load the answers.
        ArrayList questions = item.XI(); // Survey questions
        Answer answer;
        ResponseWriter responseWriter = new ResponseWriter();
        int count;
        int totalQuestions = questions.size();

        // Answers are bounded by both the question list and respondent.N(). List indexes are
        // 0-based while the positions passed to item.U and respondent.I are 1-based, so list entry
        // 0 pairs with position 1.
        for (count = 0; count < totalQuestions && count < respondent.N(); count++) {
          // Get the nth survey question.
          Question question = (Question) questions.get(count);

          // Create a new answer.
          try {
            answer = item.U(count + 1);

          }
          catch (ResponseException pi) {
            // The ResponseException becomes a DataAccessException with code 2, so callers see only
            // the data access type and the message text.
            throw new DataAccessException(2, StringTable.I(167259)
              + pi.getMessage());
          }
          answer.Z(respondentId);

          // Read the answer's responses from the database
          responseWriter.I(connection, question, answer);

          // Add the answer to the respondent.
          if (answer.J())
            // Only do it if the answer has a response.
            respondent.I(count + 1, answer);
        }

        // Set all the answers loaded flag
        respondent.J(true);
      }

      // Fix the question count.
      respondent.I(respondent.N());

      // Reset the respondent's dirty fields.
      respondent.d();

      // Close this statement now, we are about reuse it.
      statement.close();
      // Nulling after the close keeps the finally block from closing it a second time. The same
      // connection stays open for the attribute read below.
      statement = null;

      // Attributes are read only when the row's flag was true. A respondent whose flag is false
      // gets none, even if attribute rows exist.
      if(attributesExist){
        // Next we load the extra attributes that belong to respondent
        loadRespondentAttributes(connection, respondent);
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(167280) + e.toString(), statement);
    }
    finally {

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167302) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167346) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167398) + e.getMessage());
        }
      }
    }

    return respondent;
  }

  /**
   * Remove any respondents from the map that are associated with the specified
   * report id.
   * 
   * @param reportId
   *          the report id
   * @param respondentMap
   *          optional respondentMap to prune with the respondent ids in the
   *          report
   * @exception DataAccessException
   *              if there is a database error.
   */
  public void pruneRespondentMap(long reportId, HashMap respondentMap) throws DataAccessException {
    // Map keys must be Long objects, because the ids are looked up as Long and keys of another
    // numeric type never match. Report respondents that are not in the map are ignored.
    Long respondentId;

    if (log.isDebugEnabled())
      log.debug(StringTable.I(166877) + reportId);

    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Prepare the statement
      statement = connection.prepareStatement(StringTable.I(166911));
      statement.setLong(1, reportId);
      resultSet = statement.executeQuery();

      while (resultSet.next()) {
        respondentId = new Long(resultSet.getLong(1));
        if (respondentMap.get(respondentId) != null)
          respondentMap.remove(respondentId);
      }

      statement.close();
      statement = null;

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(166976) + e.toString(), statement);
    }
    finally {

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167014) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167074) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(167142) + e.getMessage());
        }
      }
    }
  }

  /**
   * Lists the respondents of the specified survey.
   * 
   * @param surveyId
   *          the survey the respondents belong to
   * @param startRow
   *          the first row of data to retrieve
   * @param rowCount
   *          the number of rows of data to return
   * @param getEmail
   *          whether to fill in the invitee e-mail
   * @return the list of respondent beans
   * @exception DataAccessException
   *              if there is a database error.
   */
  public ArrayList listRespondentBeans(long surveyId, int startRow, int rowCount, boolean getEmail)
      throws DataAccessException {
    // rowCount is also the list's initial capacity. A negative value throws
    // IllegalArgumentException before any connection is opened.
    RespondentBean respondentBean;

    ArrayList respondentBeans = new ArrayList(rowCount);

    QueryCursor cursor = null;
    PagedQuery pagedQuery = null;
    Connection connection = null;

    try {
      connection = ConnectionPoolManager.openConnection();
      String sql = selectRespondentBeansSql;
      
      if(SystemGlobals.D().E())
        sql = selectRespondentBeansOracleSql;
      
      // Prepare the query
      pagedQuery = new PagedQuery(sql, startRow, rowCount);
      pagedQuery.I(connection);
      pagedQuery.I(1, surveyId);

      // Execute the query
      cursor = pagedQuery.Z(connection);

      // Get the data
      while (cursor.I()) {
        // Create the respondent object.
        respondentBean = new RespondentBean();

        // Get the data from the recordset
        respondentBean.setRespondentId(cursor.Z(1));
        // Columns follow the select list of both query variants: id, entry date, completed date,
        // e-mail, invitee id.
        respondentBean.setEntryDate(cursor.Z(2));
        respondentBean.setCompletedDate(cursor.Z(3));
        // Without getEmail the e-mail column is never read and the bean keeps its default.
        if (getEmail)
          respondentBean.setEmail(cursor.C(4));
        respondentBean.setInviteeId(cursor.Z(5));
        
        respondentBeans.add(respondentBean);
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(166698) + e.toString(), null);
    }
    finally {
      // The cursor is closed first, then the paged query, then the connection: the reverse of the
      // order they were opened.
      if (cursor != null) {
        try {
          cursor.Z();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166724) + e.getMessage());
        }
      }
      if (pagedQuery != null) {
        try {
          pagedQuery.I();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166772) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166828) + e.getMessage());
        }
      }
    }

    return respondentBeans;
  }

  /**
   * Get the last update of the respondent.
   * 
   * @param respondentId
   *          the respondent id.
   * @return the last time that the respondent was updated, or 0 if no row is found.
   * @exception DataAccessException
   *              if there is a database error.
   */
  public long getLastUpdated(long respondentId) throws DataAccessException {
    // 0 doubles as the no-row result, so a stored LastUpdated of 0 and a missing respondent cannot
    // be told apart.
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;
    long lastUpdated = 0;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Prepare the statement
      statement = connection.prepareStatement(StringTable.I(166416));
      statement.setLong(1, respondentId);
      resultSet = statement.executeQuery();

      // Get the last updated timestamp.
      if (resultSet.next())
        lastUpdated = resultSet.getLong(1);

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(166479) + e.toString(), statement);
    }
    finally {

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166515) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166573) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166639) + e.getMessage());
        }
      }
    }

    return lastUpdated;
  }

  /**
   * Returns a sorted ArrayList of the respondent attribute names for the specified survey or
   * report.
   * 
   * @param survey
   *          the survey
   * @param reportContext
   *          the reportContext
   * @return a sorted list of the respondent attribute names.
   * @exception DataAccessException
   *              if there is a database error.
   */
  public ArrayList listAttributeNames(Survey survey, ReportContext reportContext)
      throws DataAccessException {
    // Names are sorted in Java after the query, in natural String order, which is case-sensitive:
    // "Zip" sorts before "age".
    ArrayList attributeNames = new ArrayList();
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Prepare the statement
      if (reportContext.E() == 0) {
        // When reportContext.E() is 0, names come from the whole survey keyed on survey.nI();
        // otherwise they come from the report keyed on reportContext.Q(). reportContext must not
        // be null, and survey is used only on the first path.
        statement = connection.prepareStatement(StringTable.I(165869));
        statement.setLong(1, survey.nI());
      }
      else {
        statement = connection.prepareStatement(StringTable.I(166010));
        statement.setLong(1, reportContext.Q());
      }

      // Execute the query
      resultSet = statement.executeQuery();

      // Build the list of attribute names
      while (resultSet.next())
        attributeNames.add(resultSet.getString(1));
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(166161) + e.toString(), statement);
    }
    finally {

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166206) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166273) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(166348) + e.getMessage());
        }
      }
    }

    // Sort the list for display on the user interface.
    Collections.sort(attributeNames);
    return attributeNames;
  }

  /**
   * Fill the missing responses of the respondent for the specified survey.
   * 
   * @param respondent
   *          the respondent to load answers
   * @param survey
   *          the survey used by the respondent's filter
   * @exception DataAccessException
   *              if there is a data access error
   * @exception ResponseException
   *              if there is a response error
   */
  public void fillResponses(Respondent respondent, Survey survey) throws ResponseException,
      DataAccessException {
    // Only empty answer slots are loaded; answers already on the respondent are kept. W() and X()
    // are captured before the loop and written back through C() and B() afterwards, so whatever
    // the loop's calls did to them is undone.
    CachedItem item = survey.tI();
    ArrayList questions = item.XI(); // Survey questions
    Answer answer;
    ResponseWriter responseWriter;
    int count;
    long respondentId = respondent.R();
    Connection connection = null;
    int completedDate = respondent.W();
    int lastResponse = respondent.X();

    try {

      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Loop through the answers
      Answer[] answers = respondent.T();
      int totalQuestions = questions.size();

      // answers must hold at least min(question count, N()) entries. A shorter array throws
      // ArrayIndexOutOfBoundsException, which the catch-all below turns into a
      // DataAccessException.
      for (count = 0; count < totalQuestions && count < respondent.N(); count++) {

        // Only fill missing answers
        if (answers[count] == null) {

          // Get the nth survey question.
          Question question = (Question) questions.get(count);

          // Create a new answer.
          answer = item.U(count + 1);
          answer.Z(respondentId);

          // Load the answer's responses
          responseWriter = new ResponseWriter();
          responseWriter.I(connection, question, answer);

          // Add the answer to the respondent.
          if (answer.J())
            // Only do it if the answer has a response.
            respondent.I(count + 1, answer);
        }
      }

      // Set all the answers loaded flag
      respondent.J(true);

      // Reset completion date and last response value
      respondent.C(completedDate);
      respondent.B(lastResponse);

    }
    catch (ResponseException pi) {
      // Rethrown with a prefixed message; the original exception's stack is not carried over.
      throw new ResponseException(StringTable.I(165754) + pi.getMessage());
    }
    catch (Exception e) {
      // Every other exception, runtime ones included, becomes a DataAccessException with code 2
      // and the full stack trace as text.
      throw new DataAccessException(2, StringTable.I(165785) + Utilities.getStackTraceAsString(e));
    }
    finally {
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(165815) + e.getMessage());
        }
      }
    }
  }

  /**
   * Lists the respondent ids of the specified survey.
   * 
   * @param surveyId
   *          the survey the respondents belong to
   * @param afterRespondentId
   *          the respondent id to list after; used only when positive
   * @param includeCompleted
   *          flag to include completed respondents
   * @return an InviteeQuery object with the Long respondent ids.
   * @exception DataAccessException
   *              if there is a database error.
   */
  public InviteeQuery listRespondentIdsAfter(long surveyId, long afterRespondentId,
      boolean includeCompleted) throws DataAccessException {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;
    InviteeQuery inviteeQuery = new InviteeQuery(1000);

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // The SQL is assembled in a fixed order. First comes the base query, using the variant with
      // a second parameter when afterRespondentId is positive. Then comes the optional filter for
      // unfinished respondents, then the closing fragment.
      String sql = StringTable.I(165274);
      if (0 < afterRespondentId)
        sql = StringTable.I(165340);

      if (!includeCompleted)
        sql += StringTable.I(165488);

      sql += StringTable.I(165514);

      // Prepare the statement
      statement = connection.prepareStatement(sql);
      statement.setLong(1, surveyId);
      // This must test the same condition as the choice of base query above, or the parameter
      // count no longer matches the SQL. Zero or a negative id means starting from the beginning.
      if (0 < afterRespondentId)
        statement.setLong(2, afterRespondentId);

      // Execute the query
      resultSet = statement.executeQuery();

      // Get the data
      while (resultSet.next()) {
        // Load the next Long object
        inviteeQuery.I(new Long(resultSet.getLong(1)));
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(165539) + e.toString(), statement);
    }
    finally {
      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(165574) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(165631) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(165696) + e.getMessage());
        }
      }
    }

    return inviteeQuery;
  }

  /**
   * Lists the respondents of the specified survey.
   * 
   * @param surveyId
   *          the survey the respondents belong to
   * @param includeCompleted
   *          flag to include completed respondents
   * @return an InviteeQuery object with the Long respondent ids.
   * @exception DataAccessException
   *              if there is a database error.
   */
  public InviteeQuery listRespondentIds(long surveyId, boolean includeCompleted)
      throws DataAccessException {
    // 0 selects the base query without a lower bound.
    return listRespondentIdsAfter(surveyId, 0L, includeCompleted);
  }

  /**
   * Replace the specified respondent in the database.
   * 
   * @param respondent
   *          the respondent instance to replace.
   * @exception DataAccessException
   *              if there is a data access error
   * @exception ResponseException
   *              if there is a response error
   */
  public void replaceRespondent(Respondent respondent, Survey survey) throws DataAccessException,
      ResponseException {

    if (log.isDebugEnabled())
      log.debug(StringTable.I(165070) + respondent.R());

    Answer answer;
    int count;
    PreparedStatement statement = null;
    Connection connection = null;
    ResponseWriter responseWriter;
    long respondentId = respondent.R();

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Steps run in this order on one connection: this statement, report links, every answer
      // rewritten through ResponseWriter.C, attributes, invitee links. Last comes the same
      // statement that deleteRespondent ends with.
      statement = connection.prepareStatement(StringTable.I(165094));
      statement.setLong(1, respondentId);
      statement.executeUpdate();

      statement.close();
      statement = null;
      // Helper failures arrive as DataAccessException, which the SQLException clause below does
      // not catch. They pass through unchanged while finally still closes the connection.
      deleteReportRespondents(connection, respondentId);

      // Loop through the prepared answers
      ArrayList questions = survey.VI();

      int totalQuestions = questions.size();

      // ResponseWriter.C is called for every position below both limits, not only for changed
      // answers.
      for (count = 0; count < totalQuestions && count < respondent.N(); count++) {

        // Get the nth survey question.
        Question question = (Question) questions.get(count);

        // Read the respondent answer, and use question type from survey
        answer = respondent.I(count + 1, survey);

        // Fill in the answer's responses
        responseWriter = new ResponseWriter();
        responseWriter.C(connection, question, answer);

      }

      // Now delete the extra attributes
      deleteRespondentAttributes(connection, respondentId);

      // Set the invitee's respondent variable to zero.
      clearInviteeRespondents(connection, respondentId);

      statement = connection.prepareStatement(StringTable.I(82513));
      statement.setLong(1, respondentId);

      int result = statement.executeUpdate();
      // A row count other than 1 is only logged; the method still completes and clears the flag
      // below.
      if (result < 1)
        log.warn(StringTable.I(82563) + respondentId);
      else if (result > 1)
        log.warn(StringTable.I(82618)
          + respondentId);

      // Reset the dirty flag in this object.
      respondent.D(false);

      statement.close();
      statement = null;

    }
    catch (ResponseException pi) {
      throw new ResponseException(StringTable.I(165150)
        + pi.getMessage());
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(165070) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(165173) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(165227) + e.getMessage());
        }
      }
    }
  }

  /**
   * Delete the report entries of this particular respondent.
  */
  private void deleteReportRespondents(Connection conn, long respondentId) throws DataAccessException
  {
    // Runs on the caller's connection and leaves it open. The SQL error is reduced to code 2 and
    // its message.
    PreparedStatement statement = null;

    try{
      statement = conn.prepareStatement(StringTable.I(88475));
      statement.setLong(1, respondentId);
      statement.executeUpdate();
    } catch (SQLException se) {
      throw new DataAccessException(2, se.getMessage());
    } finally {
      if ( statement!=null){
          try{ statement.close(); statement = null; }
          catch (Exception e) { log.warn(StringTable.I(164998)+ e.getMessage()); }
      }
    }

  }

  /**
   * Save the specified respondent.
   * 
   * @param respondent
   *          the respondent instance to save.
   * @param item
   *          the cachedSurvey.
   * @exception DataAccessException
   *              if there is a data access error
   */
  public void saveRespondent(Respondent respondent, CachedItem item) throws DataAccessException {
    if (log.isDebugEnabled())
      log.debug(StringTable.I(91262) + respondent.R());

    Answer answer;
    int count;
    PreparedStatement statement = null;
    Connection connection = null;
    ResponseWriter responseWriter;
    // operation is updated before each step and put into the exception message, so a failure names
    // the step that was running.
    String operation = StringTable.I(91307);

    responseWriter = new ResponseWriter();

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      long now = Clock.I();
      // The object receives one more than the LastUpdated value written below: with now = 1000, D
      // receives 1001 while the row stores 1000.
      respondent.D(now + 1);

      // Both branches bind the same getters in the same relative order. The first adds R() and Y()
      // in front; the second binds R() last as the key. updateRespondent binds the second form as
      // well, so the three must change together.
      if (!respondent.c()) {
        operation = StringTable.I(91313);
        statement = connection.prepareStatement(StringTable.I(91335));
        statement.setLong(1, respondent.R());
        statement.setLong(2, respondent.Y());
        statement.setString(3, respondent.K());
        statement.setString(4, respondent.z());
        statement.setLong(5, respondent.S());
        statement.setLong(6, respondent.F());

        // Z is called with X() whenever X() exceeds N(), and this happens before N() is bound.
        if (respondent.X() > respondent.N())
          respondent.Z(respondent.X());

        statement.setInt(7, respondent.N());
        statement.setLong(8, now);
        // Both branches must write the same pair of flag strings, chosen by respondent.Z().
        if (respondent.Z()) {
          statement.setString(9, StringTable.I(73150));
        }
        else {
          statement.setString(9, StringTable.I(73504));
        }
        statement.setString(10, respondent.M());

      }
      else {
        operation = StringTable.I(91530);
        statement = connection.prepareStatement(StringTable.I(90082));
        statement.setString(1, respondent.K());
        statement.setString(2, respondent.z());
        statement.setLong(3, respondent.S());
        statement.setLong(4, respondent.F());
        if (respondent.X() > respondent.N())
          respondent.Z(respondent.X());
        statement.setInt(5, respondent.N());
        statement.setLong(6, now);
        if (respondent.Z()) {
          statement.setString(7, StringTable.I(73150));
        }
        else {
          statement.setString(7, StringTable.I(73504));
        }
        statement.setString(8, respondent.M());
        statement.setLong(9, respondent.R());

      }

      int result = statement.executeUpdate();
      // Row counts other than 1 are only logged; the answers are still written.
      if (result < 1)
        log.warn(StringTable.I(91557) + respondent.R());
      if (result > 1)
        log.warn(StringTable.I(91614) + respondent.R());

      // Mark the respondent as stored in the database.
      respondent.D(true);

      // Loop through the prepared answers
      ArrayList questions = item.XI();

      // Positions W() through X() inclusive are visited only when both are positive. Positions are
      // 1-based, hence count - 1 for the list: with W() = 3 and X() = 5, list indexes 2, 3 and 4
      // are used.
      if (respondent.W() > 0 && respondent.X() > 0) {

        for (count = respondent.W(); count <= respondent.X(); count++) {

          if (!respondent.F(count)) {
            // Get the nth survey question.
            Question question = (Question) questions.get(count - 1);

            answer = respondent.D(count);
            // A null answer is skipped, but the N() check below still runs for that position.
            if (answer != null) {
              if (log.isDebugEnabled())
                log.debug(StringTable.I(91681) + count
                  + StringTable.I(91722) + respondent.R() + StringTable.I(91740)
                  + respondent.Y());

              responseWriter.Z(connection, question, answer);
            }
            if (count > respondent.N())
              respondent.Z(count);
          }
        }
      }

      // Covers positions 1 through item.WI(), independent of the range above. G(count) is called
      // for every position where both F and H hold, whether or not D(count).J() was true.
      if (item.T() > 0) {
        for (count = 1; count <= item.WI(); count++) {
          if (respondent.F(count) && respondent.H(count)) {

            if (respondent.D(count).J()) {
              operation = StringTable.I(91754) + count;
              respondent.I(item.V(count), count);
            }

            //needs to reset the flag
            respondent.G(count);

          }
        }

      }

      // Save the extra attributes that belong to this respondent.
      if (respondent.Z() && respondent.C()) {
        // Delete-then-insert replaces the whole attribute set, and only when both Z() and C()
        // hold; otherwise stored attributes are left as they are.
        operation = StringTable.I(91780);
        deleteRespondentAttributes(connection, respondent.R());
        operation = StringTable.I(91798);
        saveRespondentAttributes(connection, respondent);
      }

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(91815) + operation + StringTable.I(2865) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(91845) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(91898) + e.getMessage());
        }
      }
    }
  }

  /**
   * Add the respondent to the specified reports.
   * 
   * @param reportIds
   *          the ids of the reports
   * @param respondentId
   *          the respondent id to add
   * @exception DataAccessException
   *              if there is a database error.
   */
  public void addRespondentsToReport(ArrayList reportIds, long respondentId)
      throws DataAccessException {
    if (log.isDebugEnabled())
      log.debug(StringTable.I(91083) + respondentId);

    PreparedStatement statement = null;
    Connection connection = null;

    try {

      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Every element must be a Long; anything else throws ClassCastException, which is not
      // wrapped. Unlike addRespondentToReport, there is no check for an existing link here. An
      // empty list opens and closes a connection and writes nothing.
      for (int i = 0; i < reportIds.size(); i++) {
        statement = connection.prepareStatement(StringTable.I(90903));
        statement.setLong(1, ( (Long) reportIds.get(i)).longValue());
        statement.setLong(2, respondentId);

        statement.executeUpdate();

        statement.close();
        statement = null;
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(91083) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(91125) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(91197) + e.getMessage());
        }
      }
    }
  }

  /**
   * Add the specified respondent to the specified report.
   * 
   * @param reportId
   *          the report id
   * @param respondentId
   *          the respondent id to add
   * @exception DataAccessException
   *              if there is a database error.
   */
  public void addRespondentToReport(long reportId, long respondentId) throws DataAccessException {
    if (log.isDebugEnabled())
      log.debug(StringTable.I(90875) + respondentId);

    PreparedStatement statement = null;
    Connection connection = null;

    try {

      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Nothing to do when the count query finds a match
      long count = SqlHelper.Z(connection, StringTable.I(90565), reportId, respondentId);
      // Returning here still closes the connection in finally.
      if (count > 0)
        return;
      statement = connection.prepareStatement(StringTable.I(90903));
      statement.setLong(1, reportId);
      statement.setLong(2, respondentId);

      statement.executeUpdate();

      statement.close();
      statement = null;
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(90875)
        + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(90974)
            + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(91032)
            + e.getMessage());
        }
      }
    }
  }

  /**
   * Removes the specified respondent from the specified report.
   * 
   * @param reportId
   *          the report id
   * @param respondentId
   *          the respondent id to remove
   * @exception DataAccessException
   *              if there is a database error.
   */
  public void removeRespondentFromReport(long reportId, long respondentId)
      throws DataAccessException {
    if (log.isDebugEnabled())
      log.debug(StringTable.I(90537) + reportId);

    PreparedStatement statement = null;
    Connection connection = null;

    try {

      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // Nothing to do when the count query finds no match
      long count = SqlHelper.Z(connection, StringTable.I(90565), reportId, respondentId);

      // Returns before preparing anything when the count is 0. The delete binds reportId first,
      // then respondentId.
      if (count == 0)
        return;

      if (log.isDebugEnabled())
        log.debug(StringTable.I(90651) + reportId);

      statement = connection.prepareStatement(StringTable.I(90693));
      statement.setLong(1, reportId);
      statement.setLong(2, respondentId);

      statement.executeUpdate();

      statement.close();
      statement = null;
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(90537) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(90766) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(90824) + e.getMessage());
        }
      }
    }
  }

  /**
   * Update the specified respondent.
   * 
   * @param respondent
   *          the respondent instance to save.
   * @exception DataAccessException
   *              if there is a database error
   */
  public void updateRespondent(Respondent respondent) throws DataAccessException {
    PreparedStatement statement = null;
    Connection connection = null;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      long now = Clock.I();

      // As in saveRespondent, D receives one more than the value written as LastUpdated.
      respondent.D(now + 1);

      // Same parameter layout as the update branch of saveRespondent. Answers are not touched
      // here.
      statement = connection.prepareStatement(StringTable.I(90082));
      statement.setString(1, respondent.K());
      statement.setString(2, respondent.z());
      statement.setLong(3, respondent.S());
      statement.setLong(4, respondent.F());

      if (respondent.X() > respondent.N())
        respondent.Z(respondent.X());

      statement.setInt(5, respondent.N());
      statement.setLong(6, now);
      if (respondent.Z()) {
        statement.setString(7, StringTable.I(73150));
      }
      else {
        statement.setString(7, StringTable.I(73504));
      }
      statement.setString(8, respondent.M());
      statement.setLong(9, respondent.R());

      int result = statement.executeUpdate();
      if (result < 1)
        log.warn(StringTable.I(90266) + respondent.R());
      if (result > 1)
        log.warn(StringTable.I(90328) + respondent.R());

      // Save the extra attributes that belong to this respondent.
      if (respondent.Z() && respondent.C()) {
        deleteRespondentAttributes(connection, respondent.R());
        saveRespondentAttributes(connection, respondent);
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(90400) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(90428) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(90486) + e.getMessage());
        }
      }
    }
  }

  /**
   * Deletes the respondents of the specified survey together with their responses,
   * attributes and invitee links.
   * 
   * @param surveyId
   *          the survey whose respondents are deleted.
   * @exception DataAccessException
   *              if there is a database error
   */
  public void deleteSurveyRespondents(long surveyId) throws DataAccessException {
    PreparedStatement statement1 = null;
    PreparedStatement statement2 = null;
    Connection connection = null;
    ResultSet resultSet = null;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // This result set stays open while other statements run on the same connection for each row.
      statement1 = connection.prepareStatement(StringTable.I(89762));
      statement1.setLong(1, surveyId);
      resultSet = statement1.executeQuery();

      while (resultSet.next()) {
        // Get the respondent's id.
        long respondentId = resultSet.getLong(1);

        // Same statement as deleteReportRespondents, prepared again for every respondent.
        statement2 = connection.prepareStatement(StringTable.I(88475));
        statement2.setLong(1, respondentId);
        statement2.executeUpdate();

        // done with this prepared statement, we can close it now
        statement2.close();
        statement2 = null;

        // Child records must be deleted.
        deleteRespondentResponses(connection, respondentId);
        deleteRespondentAttributes(connection, respondentId);
        clearInviteeRespondents(connection, respondentId);
      }

      // Runs once after all per-respondent cleanup, keyed on surveyId instead of a respondent id.
      statement2 = connection.prepareStatement(StringTable.I(89821));
      statement2.setLong(1, surveyId);

      statement2.execute();

      statement2.close();
      statement2 = null;
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(89867) + e.toString(), statement1, statement2);
    }
    finally {

      // statement2 can still be open when a per-row step failed, so it is closed before the result
      // set and statement1.
      if (statement2 != null) {
        try {
          statement2.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89902) + e.getMessage());
        }
      }

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89967) + e.getMessage());
        }
      }

      if (statement1 != null) {
        try {
          statement1.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89902) + e.getMessage());
        }
      }

      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(90024) + e.getMessage());
        }
      }
    }
  }

  /**
   * Transfer a set of respondents from one survey to another
   * 
   * @param fromSurveyId
   *          the id of the source survey
   * @param toSurveyId
   *          the id of the destination survey
   * @param idMap
   *          a list of question id pairs from the source and destination surveys
   * @throws DataAccessException
   *  
   */
  public void transferSurveyRespondents(long fromSurveyId, long toSurveyId, long[][] idMap)
      throws DataAccessException {
    PreparedStatement statement = null;
    Connection connection = null;

    boolean more = false;
    int total = 0;

    try {

      //update question ids
      log.debug(StringTable.I(89513));
      // Runs before any connection is opened here and covers all rows at once rather than one
      // respondent at a time. Each statement inside opens and closes its own connection.
      remapQuestionIds(idMap);

      log.debug(StringTable.I(89562));

      // Repeat until no batch reports remaining respondents
      more = true;
      while (more) {
        // The loop ends only when a batch reaches the end of its query without hitting the limit.
        // Each respondent a batch processes must therefore stop matching the query keyed on
        // fromSurveyId. Otherwise the same rows come back on every call and the loop never ends.
        more = deleteRespondentBatch(fromSurveyId, batchSize);
      }
      log.debug(StringTable.I(89613));
      // The connection is opened only after all batches are done; each batch used its own.
      connection = ConnectionPoolManager.openConnection();

      statement = connection.prepareStatement(StringTable.I(89672));
      statement.setLong(1, toSurveyId);
      statement.setLong(2, fromSurveyId);
      // The row count is only logged.
      int result = statement.executeUpdate();
      log.info(StringTable.I(89730) + result + StringTable.I(88641) + fromSurveyId);

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(88651) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88685) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88805) + e.getMessage());
        }
      }
    }
  }

  /**
   * Delete a batch of the respondents of a given survey.
   * 
   * @param fromSurveyId
   *          the id of the survey whose respondents we're deleting
   * @param maxRespondents
   *          the maximum number of respondents that will be deleted
   * @return true if there are still respondents left to delete, false if all have been deleted.
   * @throws DataAccessException
   *  
   */
  private boolean deleteRespondentBatch(long fromSurveyId, long maxRespondents) throws DataAccessException {
    Connection connection = null;
    PreparedStatement statement = null;
    PreparedStatement statement2 = null;
    ResultSet resultSet = null;
    int count = 0;
    boolean more = false;
    try {
      connection = ConnectionPoolManager.openConnection();

      statement = connection.prepareStatement(StringTable.I(88966));
      statement.setLong(1, fromSurveyId);

      resultSet = statement.executeQuery();
      // The limit is tested before a row is handled, so the row that trips it is only looked at
      // and never processed. With a limit of 1000, exactly 1000 matching rows give one call that
      // returns false. 1001 rows give 1000 processed and true, then 1 on the next call.
      while (resultSet.next()) {
        //check row limit
        if (count >= maxRespondents) {
          log.debug(StringTable.I(89107));
          //we still have more respondents to delete
          more = true;
          break;
        }
        
         long respondentId = resultSet.getLong(1);//respondent we're about to delete

        statement2 = connection.prepareStatement(StringTable.I(89197));
        statement2.setLong(1, respondentId);
        statement2.executeUpdate();
        statement2.close();
        statement2 = null;

        count++;
      }
      log.debug(StringTable.I(89257) + count);
      return more;

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(89314) + e.toString(), statement,
        statement2);
    }
    finally {
      if (statement2 != null) {
        try {
          statement2.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89345) + e.getMessage());
        }
      }

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89406) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89345) + e.getMessage());
        }
      }

      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(89459) + e.getMessage());
        }
      }
    }
  }

  /**
   * Transfer respondents from one survey to another in batches.
   * 
   * @param fromSurveyId
   *          the id of the source survey
   * @param toSurveyId
   *          the id of the destination survey
   * @param idMap
   *          a list of question id pairs from the source and destination surveys
   * @throws DataAccessException
   */

  public void transferRespondentsInBatches(long fromSurveyId, long toSurveyId, long[][] idMap)
      throws DataAccessException {
    boolean more = true;
    int count = 0;

    // Each call takes up to chunkSize (300) respondents on a fresh connection. 700 respondents
    // take three calls, handling 300, 300 and 100.
    while (more) {
      more = transferRespondentBatch(fromSurveyId, toSurveyId, idMap, chunkSize);
    }

  }

  /**
   * Return the number of survey respondents of a given survey.
   * 
   * @param fromSurveyId
   *          the id of the source survey
   * @throws DataAccessException
   */
  public long countSurveyRespondents(long fromSurveyId) throws DataAccessException {
    long count = 0;
    try {
      count = SqlHelper.I(null, StringTable.I(88862), fromSurveyId, 0L);
    }
    catch (SQLException e) {
      // The SQLException is reported with code 2 and the full stack trace as text.
      throw new DataAccessException(2, StringTable.I(88925) + Utilities.getStackTraceAsString(e));
    }
    return count;
  }

  /**
   * Transfer a batch of a given survey's respondents to another survey.
   * 
   * @param fromSurveyId
   *          the id of the source survey
   * @param toSurveyId
   *          the id of the destination survey
   * @param idMap
   *          a list of question id pairs from the source and destination surveys
   * @param maxRespondents
   *          the maximum number of respondents that will be moved
   * @return true if there are still respondents left to be moved, false if all have been moved.
   * @throws DataAccessException
   */
  private boolean transferRespondentBatch(long fromSurveyId, long toSurveyId, long[][] idMap,
      long maxRespondents) throws DataAccessException {
    PreparedStatement statement = null;
    PreparedStatement statement2 = null;
    Connection connection = null;
    ResultSet resultSet = null;
    int count = 0;
    boolean more = false;
    try {

      log.debug(StringTable.I(88172));
      connection = ConnectionPoolManager.openConnection();

      statement = connection.prepareStatement(StringTable.I(88254));
      statement.setLong(1, fromSurveyId);

      resultSet = statement.executeQuery();
      // The limit works as in deleteRespondentBatch: the row that trips it is left for the next
      // call. The outer loop ends only if each moved respondent stops matching the query keyed on
      // fromSurveyId.
      while (resultSet.next()) {
        //check row limit
        if (count >= maxRespondents) {
          log.debug(StringTable.I(88335));
          //we still have more respondents to copy
          more = true;
          break;
        }

        long respondentId = resultSet.getLong(1);//respondent we're about to process

        statement2 = connection.prepareStatement(StringTable.I(88475));
        statement2.setLong(1, respondentId);
        statement2.executeUpdate();
        statement2.close();
        statement2 = null;

        // This opens its own pooled connections while this method's connection and result set stay
        // open, so the pool must allow at least two connections at once. The answer rows are
        // remapped before the respondent is bound to toSurveyId in the next statement.
        remapRespondentQuestionIds(respondentId, idMap);

        statement2 = connection.prepareStatement(StringTable.I(88536));
        statement2.setLong(1, toSurveyId);
        statement2.setLong(2, respondentId);
        statement2.executeUpdate();
        statement2.close();
        statement2 = null;

        count++;
      }
      log.info(StringTable.I(88598) + count + StringTable.I(88641) +
          fromSurveyId);
      return more;

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(88651) + e.toString(), statement,
        statement2);
    }
    finally {
      if (statement2 != null) {
        try {
          statement2.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88685) + e.getMessage());
        }
      }

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88749) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88685) + e.getMessage());
        }
      }

      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88805) + e.getMessage());
        }
      }
    }
  }

  /**
    Delete all respondent responses from the database 
 */
  private void deleteRespondentResponses(Connection connection, long respondentId)
      throws DataAccessException {
    PreparedStatement statement = null;

    // Thirteen statements run, each bound to the respondent id and closed before the next is
    // prepared. On failure the one in flight is closed in finally. The caller's connection is
    // never closed here.
    try {

      // Run each per-respondent statement in turn.
      statement = connection.prepareStatement(StringTable.I(87327));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87383));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87439));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87495));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87552));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87605));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87662));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87720));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87774));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87839));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87905));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(87967));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;

      statement = connection.prepareStatement(StringTable.I(88022));
      statement.setLong(1, respondentId);
      statement.execute();
      statement.close();
      statement = null;
    }

    catch (Exception ex) {
      // Any exception, runtime ones included, is wrapped here.
      throw new DataAccessException(StringTable.I(88076) + ex.toString(), statement);
    }

    finally {

      if (statement != null) {

        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(88109) + e.getMessage());
        }
      }
    }
  }

  /**
   * Remap question ids.
   * 
   * @param idMap
   *          an array of [oldId, newId] pairs
   * @throws DataAccessException
   *  
   */
  private void remapQuestionIds(long[][] idMap) throws DataAccessException {
    PreparedStatement statement = null;
    Connection connection = null;
    try {
      String[] sqlList = {StringTable.I(86077), StringTable.I(86145),
          StringTable.I(86213), StringTable.I(86281), StringTable.I(86350),
          StringTable.I(86415), StringTable.I(86484), StringTable.I(86554),
          StringTable.I(86620), StringTable.I(86697),
          StringTable.I(86775), StringTable.I(86849), StringTable.I(86916),
          };
      // Every pair runs all thirteen statements before the next pair starts, each on a fresh
      // pooled connection, so 4 pairs cost 52 open-prepare-execute-close rounds. An empty idMap
      // opens nothing.
      for (int i = 0; i < idMap.length; i++) {
        long oldId = idMap[i][0];
        long newId = idMap[i][1];

        for (int j = 0; j < sqlList.length; j++) {
          String sql = sqlList[j];

          connection = ConnectionPoolManager.openConnection();
          log.debug(StringTable.I(86982));

          statement = connection.prepareStatement(sql);
          statement.setLong(1, newId);
          statement.setLong(2, oldId);

          log.debug(StringTable.I(87031) + sql + StringTable.I(87070) + newId + StringTable.I(87078) + oldId
            + StringTable.I(1234));
          statement.execute();

          log.debug(StringTable.I(87086));
          statement.close();
          statement = null;

          log.debug(StringTable.I(87129));
          connection.close();
          connection = null;
        }

      }
    }
    catch (Exception ex) {
      throw new DataAccessException(StringTable.I(87178) + ex.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(87210) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(87272) + e.getMessage());
        }
      }
    }
  }

  /**
   * Remap the question ids of a given respondent.
   * 
   * @param respondentId
   *          the id of the respondent being transferred
   * @param idMap
   *          an array of [oldId, newId] pairs
   * @throws DataAccessException
   *  
   */
  private void remapRespondentQuestionIds(long respondentId, long[][] idMap)
      throws DataAccessException {
    PreparedStatement statement = null;
    Connection connection = null;
    try {
      String[] sqlList = {StringTable.I(84720),
          StringTable.I(84809), StringTable.I(84898),
          StringTable.I(84987), StringTable.I(85077),
          StringTable.I(85163), StringTable.I(85253),
          StringTable.I(85344), StringTable.I(85431),
          StringTable.I(85529),
          StringTable.I(85628), StringTable.I(85723),
          StringTable.I(85811),};
      // Same pattern as remapQuestionIds, with the respondent id bound as the third parameter. 4
      // pairs cost 52 connections for every single respondent moved.
      for (int i = 0; i < idMap.length; i++) {
        long oldId = idMap[i][0];
        long newId = idMap[i][1];

        for (int j = 0; j < sqlList.length; j++) {
          String sql = sqlList[j];

          connection = ConnectionPoolManager.openConnection();

          statement = connection.prepareStatement(sql);
          statement.setLong(1, newId);
          statement.setLong(2, oldId);
          statement.setLong(3, respondentId);

          statement.execute();

          statement.close();
          statement = null;

          connection.close();
          connection = null;
        }

      }
    }
    catch (Exception ex) {
      throw new DataAccessException(StringTable.I(85898) + ex.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(85940) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(86012) + e.getMessage());
        }
      }
    }
  }

  /**
   * Load any extra attributes that belong to the respondent.
   */
  private void loadRespondentAttributes(Connection connection, Respondent respondent)
      throws DataAccessException {
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {
      statement = connection.prepareStatement(StringTable.I(84411));
      statement.setLong(1, respondent.R());

      resultSet = statement.executeQuery();

      int count = 0;
      while (resultSet.next()) {
        // Only columns 2 and 3 are read.
        respondent.I(resultSet.getString(2), resultSet.getString(3));
        count++;
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(84560) + e.toString(), statement);
    }
    finally {

      if (resultSet != null) {
        try {
          resultSet.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(84598) + e.getMessage());
        }
      }

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(84655) + e.getMessage());
        }
      }
    }
  }

  /**
   * Save the respondent's attributes.
   */
  private void saveRespondentAttributes(Connection connection, Respondent respondent)
      throws DataAccessException {
    PreparedStatement statement = null;

    try {
      String key;
      String value;
      HashMap hashMap = respondent.I();

      // A null or empty map writes nothing. Each entry gets a fresh id from SequenceManager on the
      // same connection. HashMap order is unspecified, so ids are not assigned in key order.
      if (hashMap != null && hashMap.size() > 0) {

        Set keys = hashMap.keySet();
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
          // Get and save each respondent attribute.
          key = (String) iterator.next();
          // Keys and values must be Strings; anything else throws ClassCastException, which is not
          // wrapped.
          value = (String) hashMap.get(key);

          statement = connection.prepareStatement(StringTable.I(84189));
          statement.setLong(1, SequenceManager.nextIdWithConnection(connection, 49));
          statement.setString(2, key);
          statement.setString(3, value);
          statement.setLong(4, respondent.R());

          statement.execute();

          statement.close();
          statement = null;
        }
      }
    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(84314) + e.toString(), statement);
    }
    finally {

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(84347) + e.getMessage());
        }
      }
    }
  }

  /**
   * Delete all extra attributes that belong to the specified respondent.
   */
  private void deleteRespondentAttributes(Connection connection, long respondentId)
      throws DataAccessException {
    PreparedStatement statement = null;

    try {
      // Uses the caller's connection and leaves it open.
      statement = connection.prepareStatement(StringTable.I(84028));
      statement.setLong(1, respondentId);

      statement.execute();

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(84088) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(84122) + e.getMessage());
        }
      }
    }
  }

  /**
   * Clear the invitee links of the specified respondent.
   */
  private void clearInviteeRespondents(Connection connection, long respondentId)
      throws DataAccessException {
    PreparedStatement statement = null;

    try {
      // Uses the caller's connection and leaves it open.
      statement = connection.prepareStatement(StringTable.I(83858));
      statement.setLong(1, respondentId);

      statement.execute();

    }
    catch (SQLException e) {
      throw new DataAccessException(StringTable.I(83915) + e.toString(), statement);
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(83955) + e.getMessage());
        }
      }
    }
  }

  /**
   * Lists the respondent ids of the specified survey.
   * 
   * @param surveyId
   *          the survey the respondents belong to
   * @param maximumRecords
   *          the maximum number of respondents to return
   * @return an InviteeQuery object of respondent ids.
   * @exception DataAccessException
   *              if there is a database error.
   */
  public InviteeQuery listRespondentIdsLimited(long surveyId, int maximumRecords)
      throws DataAccessException {
    // Always starts at row 0; maximumRecords also sizes the InviteeQuery.
    PagedQuery pagedQuery = new PagedQuery(StringTable.I(82824), 0, maximumRecords);
    InviteeQuery inviteeQuery = new InviteeQuery(maximumRecords);
    Connection connection = null;
    QueryCursor cursor = null;
    try {
      connection = ConnectionPoolManager.openConnection();
      pagedQuery.I(connection);
      pagedQuery.I(1, surveyId);
      cursor = pagedQuery.Z(connection);
      while (cursor.I()) {
        long respondentId = cursor.Z(1);
        inviteeQuery.I(new Long(respondentId));
      }
      // Closed and nulled here so the finally block does not close it again.
      cursor.Z();
      cursor = null;
    }
    catch (SQLException e) {
      throw new DataAccessException(2, StringTable.I(82914) + e.toString());
    }
    finally {

      if (cursor != null) {
        try {
          cursor.Z();
        }
        catch (Exception e) {
          log.warn(StringTable.I(82948) + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(83004) + e.getMessage());
        }
      }
    }
    return inviteeQuery;
  }

  /**
   * Delete the specified respondent together with its invitee links, report entries,
   * responses and attributes.
   * 
   * @param respondentId
   *          the respondent id that is being deleted.
   */
  public void deleteRespondent(long respondentId) throws DataAccessException {

    // Links go first, then child rows, then the respondent row last: invitee links, report
    // entries, responses, attributes, respondent. A row count other than 1 in the last step is
    // only logged.
    PreparedStatement statement = null;
    Connection connection = null;

    try {
      // Open the connection
      connection = ConnectionPoolManager.openConnection();

      // clear the set invitee.respondentId to 0 if corresponding
      //to this respondent
      clearInviteeRespondents(connection, respondentId);

      deleteReportRespondents(connection, respondentId);

      // Child records must be deleted.
      deleteRespondentResponses(connection, respondentId);

      deleteRespondentAttributes(connection, respondentId);

      // Finally delete the respondent
      statement = connection.prepareStatement(StringTable.I(82513));
      statement.setLong(1, respondentId);

      int result = statement.executeUpdate();
      if (result < 1)
        log.warn(StringTable.I(82563)
          + respondentId);
      else if (result > 1)
        log.warn(StringTable.I(82618)
          + respondentId);

    }
    catch (SQLException e) {
      throw new DataAccessException(2, StringTable.I(82679));
    }
    finally {

      if (statement != null) {
        try {
          statement.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(82700)
            + e.getMessage());
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (Exception e) {
          log.warn(StringTable.I(82767)
            + e.getMessage());
        }
      }
    }

  }

  /**
    Return the number of respondents who completed a survey in the last hour 
 */
  public int countRecentlyCompleted() throws DataAccessException {
    try {
      // 60 * 60 * 1000 = 3,600,000. Clock.I() is read twice, so the upper bound is taken slightly
      // after the lower one. With a first reading of 10,000,000, the lower bound is 6,400,000 and
      // the upper bound at least 10,000,000.
      long oneHourAgo = Clock.I() - 60 * 60 * 1000;
      long now = Clock.I();
      return SqlHelper.Z(null, StringTable.I(82398), oneHourAgo, now);
    }
    catch (SQLException e) {
      throw new DataAccessException(2, StringTable.I(82472) + e.toString());
    }
  }

  /**
    Return the number of respondents who started a survey in the last hour. 
 */
  public int countRecentlyEntered() throws DataAccessException {
    try {
      // Same window as countRecentlyCompleted, with the two readings of Clock.I() bound lower
      // bound first.
      long oneHourAgo = Clock.I() - 60 * 60 * 1000;
      long now = Clock.I();

      return SqlHelper.Z(null, StringTable.I(82251), oneHourAgo, now);
    }
    catch (SQLException e) {
      throw new DataAccessException(2, StringTable.I(82355) + e.toString());
    }
  }

  /**
    Return the number of respondents currently recorded in the database, calculated as the
    difference of two counts.  
 */
  public int countActiveRespondents() throws DataAccessException {
    try {
      int totalRespondents = SqlHelper.I(null, StringTable.I(81927));

      int inactiveCount = SqlHelper.I(null, StringTable.I(82083));

      // There is no floor at zero: if the second count exceeds the first, the result is negative.
      return (totalRespondents - inactiveCount);
    }
    catch (SQLException e) {
      throw new DataAccessException(2, StringTable.I(82210) + e.toString());
    }
  }
}
