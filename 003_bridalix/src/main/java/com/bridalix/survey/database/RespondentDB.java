/*
 * Persists survey respondents together with the data attached to them: the respondent row,
 * name/value attributes, links to reports, the invitee reference, and the answers spread over
 * per-type response tables. Most public methods borrow a connection from ConnectionPool2, run the
 * fixed SQL held in the static strings, and close result set, statement and connection in their
 * finally block. Private helpers that take a Connection reuse the caller's connection and leave it
 * open. Single answers are read, stored and deleted through ResponseDB one question at a time,
 * while bulk deletion and trashing address the response tables directly by respondent or question
 * id. Methods that declare no checked exceptions wrap failures and rethrow them undeclared through
 * sneakyThrow.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.bean.RespondentBean;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentFilter;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/** Database Layer for Respondent.
 *
 */
public class RespondentDB {
	/**
	 * Class-wide logger. Most debug messages are guarded by isDebugEnabled, so their string
	 * concatenation is skipped when debug output is off.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.RespondentDB");

	/**
	 * The column order fixes the bind positions used by the insert branch of storeRespondent: 1
	 * id, 2 survey, 3 IP address, 4 ticket, 5 entry date, 6 completed date, 7 last response, 8
	 * last updated, 9 the "true"/"false" attributes flag, 10 language code.
	 */
	private final static String insertRespondentSql =
		"INSERT INTO OPS_Respondent (" +
		"	RespondentId, SurveyId, IPAddress, Ticket, EntryDate, " +
		"	CompletedDate, LastResponse, LastUpdated, AttributesExist, LanguageCode) "+
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Links a report to a respondent. createFlag inserts it only after an existence check;
	 * addIncludedToReportsFlag inserts without one.
	 */
	private final static String insertReportRespondentSql =
		"INSERT INTO OPS_ReportRespondent(ReportId, RespondentId) " +
		"VALUES (?, ?)";

	/**
	 * Used only as an existence probe. createFlag and deleteFlag pass it to
	 * DatabaseUtils.queryIntForIdPair and bind the report id first and the respondent id second.
	 */
	private final static String selectReportRespondentSql =
		"SELECT RespondentId FROM OPS_ReportRespondent WHERE ReportId = ? AND RespondentId = ?";

	/**
	 * The left outer join still yields a row for a respondent without an invitee, and the missing
	 * InviteeId reads back as 0 through ResultSet.getLong. loadRespondent reads the nine columns
	 * by position, so the select list must keep this order.
	 */
	private static final String selectRespondentWithInviteeSql =
		"SELECT OPS_Respondent.IPAddress, OPS_Respondent.Ticket, " +
		"OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, " +
		"OPS_Respondent.LastResponse, OPS_Invitee.InviteeId, OPS_Respondent.LanguageCode, OPS_Respondent.AttributesExist, " +
		"OPS_Respondent.SurveyId " +
		"FROM" +
		"	OPS_Respondent left outer join OPS_Invitee on OPS_Respondent.RespondentId = OPS_Invitee.RespondentId " +
		"WHERE " +
		"	OPS_Respondent.RespondentId = ? ";

	/**
	 * Returns the same columns as selectRespondentWithInviteeSql but uses the (+) outer join
	 * syntax. loadRespondent chooses it when the error reporter reports an Oracle database.
	 */
	private static final String selectRespondentWithInviteeOracleSql =
		"SELECT OPS_Respondent.IPAddress, OPS_Respondent.Ticket, " +
		"OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, " +
		"OPS_Respondent.LastResponse, OPS_Invitee.InviteeId, OPS_Respondent.LanguageCode, OPS_Respondent.AttributesExist, " +
		"OPS_Respondent.SurveyId " +
		"FROM " +
		"OPS_Respondent, OPS_Invitee " +
		"WHERE " +
		"OPS_Respondent.RespondentId = OPS_Invitee.RespondentId(+) " +
		"AND OPS_Respondent.RespondentId = ? ";

	/**
	 * excludeReportIds uses this to find every report the respondent is linked to.
	 */
	private final static String selectReportIdsByRespondentSql =
		"SELECT ReportId FROM OPS_ReportRespondent WHERE RespondentId = ?";

	/**
	 * Base query for loadRespondentIds, which appends an optional completed filter and then the
	 * ORDER BY clause. That is why it ends with a space and has no ORDER BY of its own.
	 */
	private final static String selectRespondentIdsBySurveySql =
		"SELECT R.RespondentId FROM " +
		"OPS_Respondent R " +
		"WHERE R.SurveyId = ? ";

	/**
	 * Already ordered, so getRespondentIds can let LimitedSelect take the first rows and get the
	 * lowest ids.
	 */
	private final static String selectOrderedRespondentIdsBySurveySql =
		"SELECT R.RespondentId FROM " +
		"OPS_Respondent R " +
		"WHERE R.SurveyId = ? " +
		"ORDER BY R.RespondentId ";

	/**
	 * Report variant for loadRespondentIds. The survey id binds to position 1 and the report id to
	 * position 2. Only respondents with a link row for that report come back.
	 */
	private final static String selectRespondentIdsByReportSql =
		"SELECT R.RespondentId FROM " +
		"OPS_Respondent R, OPS_ReportRespondent RP " +
		"WHERE R.RespondentId = RP.RespondentId " +
		"AND R.SurveyId = ? " +
		"AND RP.ReportId = ? ";

    /**
     * loadList and loadFilteredList read the columns by position: 1 RespondentId, 2 EntryDate, 3
     * CompletedDate, 4 InviteeEmail, 5 InviteeId. buildFilterQuery splits this text at " WHERE "
     * and, when counting, cuts it at "ORDER BY OPS_Respondent", so both substrings must appear
     * exactly once.
     */
    private final static String selectRespondentListSql =
		"SELECT " +
		"OPS_Respondent.RespondentId, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, " +
		"OPS_Invitee.InviteeEmail, OPS_Invitee.InviteeId " +
		"FROM " +
		"OPS_Respondent left outer join OPS_Invitee on OPS_Respondent.RespondentId = OPS_Invitee.RespondentId " +
		"WHERE " +
		"SurveyId = ? " +
		"ORDER BY " +
		"OPS_Respondent.RespondentId";

  /**
   * The Oracle form of selectRespondentListSql. It has the same five columns and the same " WHERE
   * " and "ORDER BY OPS_Respondent" markers that buildFilterQuery depends on.
   */
  private final static String selectRespondentListOracleSql =
		"SELECT " +
		"OPS_Respondent.RespondentId, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, " +
		"OPS_Invitee.InviteeEmail, OPS_Invitee.InviteeId " +
		"FROM " +
		"OPS_Respondent, OPS_Invitee " +
		"WHERE " +
  	"OPS_Respondent.RespondentId = OPS_Invitee.RespondentId(+) " +
  	"AND SurveyId = ? " +
  	"ORDER BY OPS_Respondent.RespondentId";

	/**
	 * getLastUpdatedDate reads this. The value is the time storeRespondent or updateRespondentInfo
	 * last wrote the row.
	 */
	private final static String selectLastUpdatedSql =
	 "SELECT LastUpdated FROM OPS_Respondent WHERE RespondentId = ? ";

	/**
	 * Removes only the respondent row. Callers delete the dependent attribute, report and response
	 * rows first.
	 */
	private final static String deleteRespondentSql =
		"DELETE FROM OPS_Respondent WHERE RespondentId = ?";

  // Clear references in Invitee that still refer to me
	private final static String clearInviteeRespondentSql =
		"UPDATE OPS_Invitee SET RespondentId=0 WHERE RespondentId = ?";

	/**
	 * deleteRespondentRecord runs this directly as its first step. deleteReportRespondent runs the
	 * same statement through deleteReportRespondentsSql.
	 */
	private final static String deleteRespondentReportsSql =
		"DELETE FROM OPS_ReportRespondent WHERE RespondentId = ?";

	/**
	 * Binds the respondent id first and the report id second, the reverse of
	 * selectReportRespondentSql.
	 */
	private final static String deleteReportRespondentSql =
		"DELETE FROM OPS_ReportRespondent WHERE RespondentId = ? AND ReportId = ?";

	/**
	 * Positions 1 to 8 carry the values and position 9 is the key. storeRespondent and
	 * updateRespondentInfo bind them identically, so a column change here must be made in both.
	 */
	private final static String updateRespondentSql =
		"UPDATE OPS_Respondent " +
		"SET IPAddress = ?, Ticket = ?, EntryDate = ?, CompletedDate = ?, " +
		"LastResponse = ?, LastUpdated = ?, AttributesExist = ?, LanguageCode = ? " +
		"WHERE RespondentId = ? ";


	/**
	 * deleteRespondents walks these ids to clean up each respondent's dependent rows before
	 * deleting the survey's rows in bulk.
	 */
	private final static String selectRespondentIdsSql =
		"SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ?";

	/**
	 * Runs only after every respondent of the survey has had its dependent rows removed.
	 */
	private final static String deleteSurveyRespondentsSql =
		"DELETE FROM OPS_Respondent WHERE SurveyId = ?";

	/**
	 * Throughout this class a CompletedDate of 0 marks an unfinished respondent, and a positive
	 * value marks a completed one.
	 */
	private static final String selectIncompleteRespondentsSql =
		"SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? AND CompletedDate = 0";

	/**
	 * Moves one respondent row to another survey. trashIncompleteRespondentsBatch runs it after
	 * that respondent's responses have been retargeted.
	 */
	private static final String moveRespondentSurveySql =
		"UPDATE OPS_Respondent SET SurveyId = ? WHERE RespondentId = ?";

	/**
	 * The deletes from here on each clear one response table for one respondent. deleteResponses
	 * runs all of them in a fixed order.
	 */
	private final static String deleteDropdownResponsesSql =
		"DELETE FROM OPS_ResponseDropdown WHERE RespondentId = ?";

	private final static String deleteEssayNumResponsesSql =
		"DELETE FROM OPS_ResponseEssayNum WHERE RespondentId = ?";

	private final static String deleteEssayTextResponsesSql =
		"DELETE FROM OPS_ResponseEssayText WHERE RespondentId = ?";

	private final static String deleteEssayResponsesSql =
		"DELETE FROM OPS_ResponseEssay WHERE RespondentId = ?";

	private final static String deleteFreeTextResponsesSql =
		"DELETE FROM OPS_ResponseFreeText WHERE RespondentId = ?";

 	private final static String deleteFileResponsesSql =
		"DELETE FROM OPS_ResponseFile WHERE RespondentId = ?";

	private final static String deleteMatrixNumResponsesSql =
		"DELETE FROM OPS_ResponseMatrixNum WHERE RespondentId = ?";

	private final static String deleteMatrixTextResponsesSql =
		"DELETE FROM OPS_ResponseMatrixText WHERE RespondentId = ?";

	private final static String deleteMatrixResponsesSql =
		"DELETE FROM OPS_ResponseMatrix WHERE RespondentId = ?";

	private final static String deleteMultipleOptionNumSql =
		"DELETE FROM OPS_ResponseMultipleOptionNum WHERE RespondentId = ?";

	private final static String deleteMultipleOptionTextSql =
		"DELETE FROM OPS_ResponseMultipleOptionText WHERE RespondentId = ?";

	private final static String deleteMultipleOptionResponsesSql =
		"DELETE FROM OPS_ResponseMultipleOption WHERE RespondentId = ?";

	private final static String deleteNumericResponsesSql =
		"DELETE FROM OPS_ResponseNumeric WHERE RespondentId = ?";

	private final static String deleteRatingResponsesSql =
		"DELETE FROM OPS_ResponseRating WHERE RespondentId = ?";

	/**
	 * Only completed respondents (CompletedDate > 0) count, so unfinished sessions from the same
	 * address are ignored.
	 */
	private static final String countCompletedByIpSql =
		"SELECT count(*) FROM OPS_Respondent WHERE SurveyId = ? AND IPAddress = ? AND CompletedDate > 0";

	/**
	 * The attribute id is bound by storeAttributes from SequenceManager rather than generated by
	 * the database.
	 */
	private static final String insertAttributeSql =
		"INSERT INTO OPS_RespondentAttribute (RespondentAttributeId, AttributeName, StringValue, RespondentId) VALUES" +
		"	(?, ?, ?, ?) ";

	/**
	 * Orders by name, so loadAttributes hands attributes to the respondent alphabetically.
	 */
	private static final String selectAttributesSql =
		"SELECT RespondentAttributeId, AttributeName, StringValue, RespondentId FROM" +
		"	OPS_RespondentAttribute WHERE RespondentId = ? ORDER BY AttributeName";

	private static final String deleteAttributesSql =
		"DELETE FROM OPS_RespondentAttribute WHERE RespondentId = ? ";

	private static final String deleteReportRespondentsSql =
		"DELETE FROM OPS_ReportRespondent WHERE RespondentId = ? ";

	/**
	 * Selects invitees of the survey's invitations that still point at a respondent. Resetting an
	 * invitee sets its RespondentId to 0, which removes it from this query, so repeated batches
	 * keep making progress.
	 */
	private static final String selectInviteesToResetSql =
 		"SELECT I.InviteeId FROM OPS_Invitee I, OPS_Invitation Inv WHERE I.InvitationId = Inv.InvitationId AND Inv.SurveyId = ? AND RespondentId != 0";

	/**
	 * Updates one invitee at a time by its id, as selected by selectInviteesToResetSql.
	 */
	private static final String resetInviteeSql =
		"UPDATE OPS_Invitee SET RespondentId = 0 WHERE InviteeId = ?";

	/**
	 * Returns distinct names in no guaranteed order. getRespondentAttributeNames sorts them in
	 * Java afterwards.
	 */
	private static final String selectAttributeNamesBySurveySql =
		"SELECT DISTINCT RA.AttributeName FROM OPS_RespondentAttribute RA, OPS_Respondent R WHERE RA.RespondentId = R.RespondentId AND R.SurveyId = ?";

	/**
	 * Limits names to respondents linked to the report. It is chosen when the report has at least
	 * one filter.
	 */
	private static final String selectAttributeNamesByReportSql =
		"SELECT DISTINCT RA.AttributeName FROM OPS_RespondentAttribute RA, OPS_ReportRespondent RR WHERE RA.RespondentId = RR.RespondentId AND RR.ReportId = ?";

	/**
	 * MAX over no rows yields SQL NULL. getLastRespondentUpdated passes 0 as the default value to
	 * the query helper.
	 */
	private static final String selectMaxLastUpdatedSql =
		"SELECT MAX(LastUpdated) FROM OPS_Respondent WHERE SurveyId = ?";

	/**
	 * Both bounds are exclusive, so a respondent who entered exactly at either limit is not
	 * counted.
	 */
	private static final String countStartedBetweenSql =
		"SELECT count(*) FROM OPS_Respondent WHERE ? < EntryDate AND EntryDate < ?";

	/**
	 * Requires a positive CompletedDate as well as both exclusive bounds, so unfinished
	 * respondents never count.
	 */
	private static final String countCompletedBetweenSql =
		"SELECT count(*) FROM OPS_Respondent WHERE 0 < CompletedDate AND ? < CompletedDate AND CompletedDate < ?";

	/**
	 * Counts respondents of surveys outside the three excluded SurveyGroupId values.
	 * getTotalRespondentCount subtracts the result of the next query from this one.
	 */
	private static final String countSurveyRespondentsSql =
	  "SELECT COUNT(*) FROM OPS_Survey S, OPS_Respondent R WHERE R.SurveyId = S.SurveyId AND S.SurveyGroupId <> -2 AND SurveyGroupId <> -3 AND SurveyGroupId <> -5";
	/**
	 * Counts respondents whose survey carries a 'deletedDate' attribute.
	 */
	private static final String countDeletedSurveyRespondentsSql =
		"SELECT COUNT(*) FROM OPS_Respondent R, OPS_SurveyAttribute A WHERE R.SurveyId = A.SurveyId AND A.AttributeName = 'deletedDate'";

	/**
	 * Has four placeholders, bound in this order by isStored: survey id, entry date, completed
	 * date, and the value of the "Client id" attribute.
	 */
	private static final String countMobileDuplicatesSql =
	  "SELECT COUNT(*) FROM OPS_Respondent R, OPS_RespondentAttribute A WHERE R.SurveyId = ? AND R.RespondentId = A.RespondentId AND A.AttributeName = 'Client id' AND R.EntryDate = ? AND R.CompletedDate = ? AND A.StringValue = ?";

  /**
   * Moves every respondent row of one survey in a single statement. trashRespondents runs it after
   * responses and invitees have been handled.
   */
  private static final String moveSurveyRespondentsSql =
		"UPDATE OPS_Respondent SET SurveyId = ? WHERE SurveyId = ?";

  /**
   * The statements from here on retarget every response row of a question, whoever answered it.
   * trashResponses runs each of them once per question id pair, binding the new id first and the
   * old id second.
   */
  private static final String updateDropdownQuestionSql =
	  "UPDATE OPS_ResponseDropdown SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateEssayNumQuestionSql =
		"UPDATE OPS_ResponseEssayNum SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateEssayTextQuestionSql =
		"UPDATE OPS_ResponseEssayText SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateEssayQuestionSql =
		"UPDATE OPS_ResponseEssay SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateFreeTextQuestionSql =
		"UPDATE OPS_ResponseFreeText SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateMatrixNumQuestionSql =
		"UPDATE OPS_ResponseMatrixNum SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateMatrixTextQuestionSql =
		"UPDATE OPS_ResponseMatrixText SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateMatrixQuestionSql =
		"UPDATE OPS_ResponseMatrix SET QuestionId = ? WHERE QuestionId = ?";
		
	private static final String updateMultipleOptionNumQuestionSql =
		"UPDATE OPS_ResponseMultipleOptionNum SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateMultipleOptionTextQuestionSql =
		"UPDATE OPS_ResponseMultipleOptionText SET QuestionId = ? WHERE QuestionId = ?";
		
	private static final String updateMultipleOptionQuestionSql =
		"UPDATE OPS_ResponseMultipleOption SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateNumericQuestionSql =
		"UPDATE OPS_ResponseNumeric SET QuestionId = ? WHERE QuestionId = ?";

	private static final String updateRatingQuestionSql =
		"UPDATE OPS_ResponseRating SET QuestionId = ? WHERE QuestionId = ?";
		
	/**
	 * This group adds a third placeholder, so only one respondent's rows for the question move.
	 * trashIncompleteResponses binds the respondent id there.
	 */
	private static final String updateDropdownQuestionForRespondentSql =
	  "UPDATE OPS_ResponseDropdown SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateEssayNumQuestionForRespondentSql =
		"UPDATE OPS_ResponseEssayNum SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateEssayTextQuestionForRespondentSql =
		"UPDATE OPS_ResponseEssayText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateEssayQuestionForRespondentSql =
		"UPDATE OPS_ResponseEssay SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateFreeTextQuestionForRespondentSql =
		"UPDATE OPS_ResponseFreeText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateMatrixNumQuestionForRespondentSql =
		"UPDATE OPS_ResponseMatrixNum SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateMatrixTextQuestionForRespondentSql =
		"UPDATE OPS_ResponseMatrixText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateMatrixQuestionForRespondentSql =
		"UPDATE OPS_ResponseMatrix SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
		
	private static final String updateMultipleOptionNumQuestionForRespondentSql =
		"UPDATE OPS_ResponseMultipleOptionNum SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateMultipleOptionTextQuestionForRespondentSql =
		"UPDATE OPS_ResponseMultipleOptionText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateMultipleOptionQuestionForRespondentSql =
		"UPDATE OPS_ResponseMultipleOption SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateNumericQuestionForRespondentSql =
		"UPDATE OPS_ResponseNumeric SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	private static final String updateRatingQuestionForRespondentSql =
		"UPDATE OPS_ResponseRating SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

	/**
	 * The most invitees one resetInvitees call resets. trashRespondents calls it repeatedly until
	 * a call returns false.
	 */
	private static final long resetBatchSize = 1000;
	/**
	 * The most incomplete respondents one trashIncompleteRespondentsBatch call moves.
	 * trashIncompleteRespondents repeats calls until one returns false.
	 */
	private static final long trashBatchSize = 300;

	/**
	 * Sets RespondentId to 0 in every invitee row that points at this respondent, so the invitee
	 * row stays while the respondent goes. It runs on the caller's connection, which stays open;
	 * only its own statement is closed here.
	 */
	private void clearInviteeReference(Connection con, long respondentId) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(RespondentDB.clearInviteeRespondentSql);
			ps.setLong(1, respondentId);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException(2, e.getMessage());
		} finally {
			if (null != ps) {
				try {
					ps.close();
					ps = null;
				} catch (Exception e) {
					log.warn("RespondentDB.clearInviteeReference(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		}
	}
	/**
	 * Returns the number of Respondents who have completed the survey
	 * with the same IP Address.
	 *
	 * @param surveyId			Id of the survey
	 * @param ipAddress			IP Address to be checked
	 * @exception PersistenceException	in case of a database error.
	 * @return	long				number of completed sessions with this IP Address
	 */

	public long getIpAddressCount(long surveyId, String ipAddress) throws PersistenceException {
		// count(*) always returns exactly one row, so the no-row branch only guards and returns 0.
		// Example: three completed sessions from one address in the survey return 3, whatever the
		// number of incomplete ones.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(countCompletedByIpSql);
			ps.setLong(1, surveyId);
			ps.setString(2, ipAddress);
			rs = ps.executeQuery();
			if (false == rs.next()) {
				return 0;
			}
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.getIpAddressCount(): " + e.toString(), ps);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getIpAddressCount():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getIpAddressCount():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getIpAddressCount():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads the Respondent from the database.
	 *
	 * @param survey			<code>Survey</code> object with data
	 * @param respondentId		Id of the Respondent to be loaded
	 * @param	loadResponses 	if true load all responses for the respondent
	 */

	public Respondent loadRespondent(Survey2 survey, long respondentId, boolean loadResponses) throws PersistenceException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection con = null;

		try {
			// The Respondent is built before the query but is dropped when no row matches. In that
			// case the method returns null instead of throwing.
			Respondent respondent = new Respondent(respondentId, survey);
			con = ConnectionPool2.getConnection();

			String select = selectRespondentWithInviteeSql;
			if (SystemGlobals.getErrorReporter().isOracle()) {
				select = selectRespondentWithInviteeOracleSql;
			}
			ps = con.prepareStatement(select);
			ps.setLong(1, respondentId);
			rs = ps.executeQuery();
			if (false == rs.next()) {
				return null;
			}

			// The columns are read by position, matching the select list of both SQL variants.
			respondent.setIpAddress(rs.getString(1));
			respondent.setTicket(rs.getString(2));
			respondent.setEntryDate(rs.getLong(3));
			respondent.setCompletedDate(rs.getLong(4));
			respondent.setLastResponse(rs.getInt(5));
			respondent.setInviteeId(rs.getLong(6));
			respondent.setLanguageCode(rs.getString(7));
			// Boolean(String) is true only for "true" in any letter case. Null or any other text
			// gives false, and attributes are then not loaded.
			Boolean attributesExist = new Boolean(rs.getString(8));
			respondent.setSurveyId(rs.getLong(9));
			respondent.setPersisted(true);

			// A respondent linked to several invitees yields several rows. Only the first row's
			// values are used; the extra rows are only logged.
			if (rs.next()) {
				log.warn("RespondentDB.load(): Multiple rows matching respondent " + respondentId);
			}

			// Walks question indexes from 0 up to, but not including, the stored last response,
			// and asks the survey for the matching 1-based response object. Example: with 10
			// questions and lastResponse 3, responses 1, 2 and 3 are loaded; lastResponse 0 loads
			// nothing.
			if (loadResponses) {
				ArrayList questions = survey.getQuestions();
				ResponseDB responseDB = new ResponseDB();
				int qCount = questions.size();
				Response response;
				Question question;

				for (int qNo = 0; qNo < qCount && qNo < respondent.getLastResponse(); qNo++) {
					question = (Question) questions.get(qNo);
					try {
						response = survey.getResponse(qNo+1);
					} catch (ResponseException ex) {
						throw new PersistenceException(2, "RespondentDB.load() " + ex.getMessage());
					}
					response.setRespondentId(respondentId);
					responseDB.load(con, question, response);
					// Only responses that ResponseDB found in the database are attached to the
					// respondent; the other slots stay empty.
					if (response.isPersisted()) {
						respondent.setResponse(qNo+1, response);
					}
				}
				respondent.setSkipped(true);
			}

			respondent.setCurrentResponse(respondent.getLastResponse());
			respondent.resetAnswered();
			
			// The statement is closed before loadAttributes prepares its own on the same
			// connection. Setting ps to null keeps the finally block from closing it a second
			// time.
			ps.close();ps = null;

			// Load attributes
			if (attributesExist.booleanValue()) {
				loadAttributes(con, respondent);
			}
			return respondent;

		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.load(): " + e.toString(), ps);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.load():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.load():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.load():Cannot close Connection\n" + e.getMessage());
				}
			}
		}

	}

	/**
	 * Knocks out reports from the obtained list of reports when the 
	 * given respondent is excluded from that report.
	 * 
	 * @param	respondentId		Id of the Respondent
	 * @param	reports		HashMap of reports keyed by report id
	 * @exception PersistenceException		in case of a Database error.
	 */
	public void excludeReportIds(long respondentId, HashMap reports) throws PersistenceException {
		if(log.isDebugEnabled()){
			log.debug("RespondentDB.excludeReportIds(): " + respondentId);
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();

			ps = con.prepareStatement(selectReportIdsByRespondentSql);
			ps.setLong(1, respondentId);
			rs = ps.executeQuery();

			// Removes from the caller's map, in place, every report id linked to the respondent.
			// Keys must be Long objects for the lookup to match. Example: a map with keys 3, 5 and
			// 8 and links for 5 and 9 is left with 3 and 8.
			while (rs.next()) {
				Long reportId = new Long(rs.getLong(1));
				if (reports.get(reportId) != null) {
					// This report should be excluded
					reports.remove(reportId);
				}
			}
			ps.close();ps = null;

		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.getIncludedReportIds(): " + e.toString(), ps);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getIncludedReportIds():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getIncludedReportIds():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getIncludedReportIds():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads a list of Respondents from the database.
	 *
	 * @param surveyId		Id of the Survey
	 * @param fromRow		start from this row.
	 * @param howMany		number of rows to return
	 * @param withEmail		when true include the Email address if the person
	 * received an invitation.
	 */

	public ArrayList loadList(long surveyId, int fromRow, int howMany, boolean withEmail) throws PersistenceException {
		// Sizes the list for a full page; fewer rows just leave it shorter.
		ArrayList list = new ArrayList(howMany);
		Connection con = null;
		LimitedSelect stmt = null;
		LimitedResultSet lrs = null;

		try {
			con = ConnectionPool2.getConnection();
			String select = selectRespondentListSql;
			if (SystemGlobals.getErrorReporter().isOracle()) {
				select = selectRespondentListOracleSql;
			}
			// LimitedSelect does the paging with fromRow and howMany. The survey id, the only
			// placeholder, is bound through it as parameter 1.
			stmt = new LimitedSelect(select, fromRow, howMany);
			stmt.prepare(con);
			stmt.setLongParameter(1, surveyId);

			lrs = stmt.executeQuery(con);

			while (lrs.next()) {
				RespondentBean bean = new RespondentBean();
				bean.setRespondentId(lrs.getLong(1));
				bean.setEntryDate(lrs.getLong(2));
				bean.setCompletedDate(lrs.getLong(3));
				// The e-mail is read only when requested. The invitee id is always set, and it is
				// 0 for a respondent without an invitee.
				if (withEmail) {
					bean.setEmail(lrs.getString(4));
				}
				bean.setInviteeId(lrs.getLong(5));
				list.add(bean);
			}

		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.loadList(): " + e.toString(), null);
		} finally {
			if (null != lrs) {
				try {
					lrs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadList():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadList():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadList():Cannot close Connection\n" + e.getMessage());
				}
			}
		}

		return list;
	}


    /**
     * Without criteria this falls back to loadList, with isNotified deciding whether e-mails are
     * read. Otherwise buildFilterQuery rewrites the list SQL. Its conditions are written in as
     * literals, so the survey id stays the only placeholder, at position 1.
     */
    public ArrayList loadFilteredList(RespondentFilter filter) throws PersistenceException {
        long surveyId = filter.getSurveyId();
        if (!filter.hasCriteria()) {
            return loadList(surveyId, filter.getFromRow(), filter.getRange(), filter.isNotified());
        }

        ArrayList list = new ArrayList(filter.getRange());
        LimitedSelect stmt = null;
        LimitedResultSet lrs = null;
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            String select = selectRespondentListSql;
            if (SystemGlobals.getErrorReporter().isOracle()) {
                select = selectRespondentListOracleSql;
            }
            String sql = buildFilterQuery(filter, select, false);
            stmt = new LimitedSelect(sql, filter.getFromRow(), filter.getRange());
            stmt.prepare(con);
            stmt.setLongParameter(1, surveyId);

            lrs = stmt.executeQuery(con);

            while (lrs.next()) {
                RespondentBean bean = new RespondentBean();
                bean.setRespondentId(lrs.getLong(1));
                bean.setEntryDate(lrs.getLong(2));
                bean.setCompletedDate(lrs.getLong(3));
                if (filter.isNotified()) {
                    bean.setEmail(lrs.getString(4));
                }
                bean.setInviteeId(lrs.getLong(5));
                list.add(bean);
            }

        } catch (SQLException e) {
            throw new PersistenceException("RespondentDB.loadList(): " + e.toString(), null);
        } finally {
            if (null != lrs) {
                try {
                    lrs.close();
                } catch (Exception e) {
                    log.warn("RespondentDB.loadList():Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn("RespondentDB.loadList():Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (null != con) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn("RespondentDB.loadList():Cannot close Connection\n" + e.getMessage());
                }
            }
        }
        return list;
    }


    /**
     * Counts the rows that the same filter would list in loadFilteredList, using the count form
     * from buildFilterQuery. The method declares no checked exceptions, so SQL failures become a
     * PersistenceException that leaves undeclared through sneakyThrow.
     */
    public long countResponses(RespondentFilter filter) {
        try {
            String select = selectRespondentListSql;
            if (SystemGlobals.getErrorReporter().isOracle()) {
                select = selectRespondentListOracleSql;
            }
            try {
                String sql = buildFilterQuery(filter, select, true);
                if (log.isDebugEnabled()) {
                    log.debug("InviteeDB.getInvitees(): using Sql:\n " + sql);
                }
                // Binds the survey id to the single placeholder and passes 0 as the default value.
                return DatabaseUtils.queryLongOrDefault(null, sql, filter.getSurveyId(), 0);
            } catch (SQLException e) {
                throw new PersistenceException("RespondentDB.getRespondentCount(): " + e.toString(), null);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Splits the list SQL at " WHERE " into the select/from head and the "SurveyId = ? ORDER BY
     * ..." tail, then puts the filter conditions, joined with AND, in front of the tail. Example:
     * with only completedOnly set, the result is head + " WHERE  0 < OPS_Respondent.CompletedDate
     * AND SurveyId = ? ORDER BY OPS_Respondent.RespondentId".
     */
    private String buildFilterQuery(RespondentFilter filter, String origQuery, boolean countOnly) {
        String[] origSql = origQuery.split(" WHERE ");

        StringBuffer filterSql = new StringBuffer();

        // Records whether a condition has been written, so " AND " goes only between conditions
        // and once before the original tail.
        boolean and = false;
        // Each numeric bound is applied only when it is positive, so 0 means no bound. Bounds are
        // inclusive and written into the SQL as number literals.
        if (0 < filter.getMinEntryDate()) {
            filterSql.append(" " + filter.getMinEntryDate() + " <= OPS_Respondent.RespondentId ");
            and = true;
        }
        if (0 < filter.getMaxEntryDate()) {
            filterSql.append(and? " AND ": "");
            filterSql.append(" OPS_Respondent.RespondentId <= " + filter.getMaxEntryDate() + " ");
            and = true;
        }
        if (0 < filter.getMinCompletedDate()) {
            filterSql.append(and? " AND ": "");
            filterSql.append(filter.getMinCompletedDate() + " <= OPS_Respondent.EntryDate ");
            and = true;
        }
        if (0 < filter.getMaxCompletedDate()) {
            filterSql.append(and? " AND ": "");
            filterSql.append(" OPS_Respondent.EntryDate <= " + filter.getMaxCompletedDate() + " ");
            and = true;
        }
        // Setting both completedOnly and incompleteOnly produces "0 < CompletedDate" together with
        // "0 = CompletedDate", which no row satisfies.
        if (filter.isCompletedOnly()) {
            filterSql.append(and? " AND ": "");
            filterSql.append(" 0 < OPS_Respondent.CompletedDate ");
            and = true;
        }
        if (filter.isIncompleteOnly()) {
            filterSql.append(and? " AND ": "");
            filterSql.append(" 0 = OPS_Respondent.CompletedDate ");
            and = true;
        }
        if (!Utilities.isNullOrEmpty(filter.getEmail())) {
            filterSql.append(and? " AND ": "");
            // quotes are doubled so the value stays inside the SQL literal
            filterSql.append(" OPS_Invitee.InviteeEmail LIKE '%" + filter.getEmail().replace("'", "''") + "%' ");
            and = true;
        }

        if (countOnly) {
            // For counting, the regex replaces everything between SELECT and FROM with count(*).
            // Its character class covers letters, spaces, dots, commas, underscores, parentheses
            // and asterisks, which covers the whole select list. The tail is also cut before its
            // ORDER BY, leaving only the SurveyId condition.
            origSql[0] = origSql[0].replaceFirst("(?i)SELECT [a-zA-Z \\.,_()*]+ FROM", "SELECT count(*) FROM ");
            origSql[1] = origSql[1].split("ORDER BY OPS_Respondent")[0];
        }

        // With no conditions, this rebuilds the original query unchanged, apart from the ORDER BY
        // removed when counting.
        return origSql[0] + " WHERE " + (and ? filterSql.toString() + " AND ": "") +
            origSql[1];
    }




	/**
	 *	Returns the value of LastUpdated field for the Respondent
	 */

	public long getLastUpdatedDate(long respondentId) {
		// Returns 0 when no row exists for the id. SQL failures become a PersistenceException that
		// leaves undeclared through sneakyThrow, since the method declares none.
		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			Connection con = null;
			long lastUpdated = 0;

			try {
				con = ConnectionPool2.getConnection();
				ps = con.prepareStatement(selectLastUpdatedSql);
				ps.setLong(1, respondentId);
				rs = ps.executeQuery();
				if (rs.next()) {
					lastUpdated = rs.getLong(1);
				}
			} catch (SQLException e) {
				throw new PersistenceException("RespondentDB.getLastUpdatedDate(): " + e.toString(), ps);
			} finally {
				if (null != rs) {
					try {
						rs.close();
					} catch (Exception e) {
						log.warn("RespondentDB.getLastUpdatedDate():Cannot close ResultSet\n" + e.getMessage());
					}
				}
				if (null != ps) {
					try {
						ps.close();
					} catch (Exception e) {
						log.warn("RespondentDB.getLastUpdatedDate():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (null != con) {
					try {
						con.close();
					} catch (Exception e) {
						log.warn("RespondentDB.getLastUpdatedDate():Cannot close Connection\n" + e.getMessage());
					}
				}
			}

			return lastUpdated;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Returns a list of used attributes that can be reported on,
	 * sorted (from A to Z).
	 */
	public ArrayList getRespondentAttributeNames(SurveyProxy surveyProxy, Report report) throws PersistenceException {
		ArrayList response = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		
		try {
			con = ConnectionPool2.getConnection();
			// A null report, or one with no filters, takes attribute names from every respondent
			// of the survey. Otherwise only respondents linked to the report are used.
			if(report == null || report.getFilterCount() == 0) {				
				ps = con.prepareStatement(selectAttributeNamesBySurveySql);
				ps.setLong(1, surveyProxy.getSurveyId());				
			} else {
				ps = con.prepareStatement(selectAttributeNamesByReportSql);
				ps.setLong(1, report.getReportId());
			}
			rs = ps.executeQuery();
			
			while(rs.next()) {
				response.add(rs.getString(1));
			}
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.getRespondentAttributeNames(): " + e.toString(), ps);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getRespondentAttributeNames():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getRespondentAttributeNames():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.getRespondentAttributeNames():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
		
		// Sorts in String natural order, so capitals come before lower case: "age" and "Zip" come
		// out as "Zip", "age".
		Collections.sort(response);
		return response;
	}
	/**
	 * Loads all the responses for this Respondent that have not been loaded yet.
	 */
	public void loadResponses(Respondent respondent, SurveyProxy surveyProxy) {
		// Fills only the response slots that are still null, for question numbers 1 to
		// lastResponse, and uses one connection for all ResponseDB loads. The responses array is
		// indexed from 0, while survey responses are numbered from 1.
		try {
			Survey2 survey = surveyProxy.getSurveyData();
			ArrayList list = survey.getQuestions();

			long respondentId = respondent.getRespondentId();
			Connection con = null;

			// The values are captured before loading so they can be put back afterwards.
			int oldFirstAnswered = respondent.getFirstAnswered();
			int oldLastAnswered = respondent.getLastAnswered();

			try {
				con = ConnectionPool2.getConnection();
				Response[] responses = respondent.getResponses();
				Response response;
				Question question;

				int questionCount = list.size();

				for (int qNo=0; qNo < questionCount && qNo < respondent.getLastResponse(); qNo++) {
					if (null == responses[qNo]) {
						question = (Question) list.get(qNo);
						response = survey.getResponse(qNo+1);
						response.setRespondentId(respondentId);
						ResponseDB responseDB = new ResponseDB();
						responseDB.load(con, question, response);
						if (response.isPersisted()) {
							respondent.setResponse(qNo+1, response);
						}
					}
				}
				respondent.setSkipped(true);

				// Restore firstAnswered and lastAnswered, they may have changed
				respondent.setFirstAnswered(oldFirstAnswered);
				respondent.setLastAnswered(oldLastAnswered);
			} catch (ResponseException ex) {
				throw new ResponseException("RespondentDB.loadResponses()\n " + ex.getMessage());
			} catch (Exception e) {
				throw new PersistenceException(2, "RespondentDB.loadResponses() " + Utilities.getStackTraceAsString(e));
			} finally {
				if (null != con) {
					try {
						con.close();
					} catch (Exception e) {
						log.warn("RespondentDB.loadResponses():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	
	/**
	 * Loads a list of Respondent IDs for a certain Survey.
	 *
	 * @return returns a LongList of Respondent IDs.
	 */
	public LongList loadRespondentIds(long surveyId, long reportId, boolean includeIncomplete) throws PersistenceException {
		LongList response = new LongList(1000);

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			// Builds the SQL by appending pieces. Example: report 0 with includeIncomplete false
			// gives "... WHERE R.SurveyId = ?  AND R.CompletedDate > 0  ORDER BY R.RespondentId",
			// with one placeholder. A positive report id adds the join and a second placeholder.
			String sql = selectRespondentIdsBySurveySql;
			if (reportId > 0) {
				sql = selectRespondentIdsByReportSql;
			}
			if (!includeIncomplete) {
				sql = sql + " AND R.CompletedDate > 0 ";
			}
			sql = sql + " ORDER BY R.RespondentId";
			ps = con.prepareStatement(sql);
			ps.setLong(1, surveyId);
			if (reportId > 0) {
				ps.setLong(2, reportId);
			}
			rs = ps.executeQuery();

			while (rs.next()) {
				// Ids come in ascending order because ORDER BY is always appended.
				response.add(new Long(rs.getLong(1)));
			}
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.loadRespondentIds(): " + e.toString(), ps);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadRespondentIds():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadRespondentIds():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadRespondentIds():Cannot close Connection\n" + e.getMessage());
				}
			}
		}

		return response;
	}

	/**
	 * Loads a list of Respondent IDs for a certain Survey. Optionally only
	 * return IDs of completed respondents.
	 *
	 * @param	surveyId			the Survey ID
	 * @param	includeIncomplete		also return IDs of incomplete Respondents
	 *
	 * @return returns a LongList of Respondent IDs.
	 */
		
	public LongList loadSurveyRespondentIds(long surveyId, boolean includeIncomplete) throws PersistenceException {
		// A report id of 0 makes loadRespondentIds use the survey-wide query with no report join.
		return loadRespondentIds(surveyId, 0, includeIncomplete);
	}
	
	/** Deletes this respondent from the Survey. Does not delete the original
		* invitee information. All completion information and response data is discarded.
		*/
	   
	public void deleteRespondentRecord(Respondent respondent, SurveyProxy surveyProxy) throws ResponseException, PersistenceException {
		// Removes dependent rows before the respondent row, all on one connection: report links,
		// the invitee reference, each answer through ResponseDB, attributes, report links again
		// through deleteReportRespondent, and last the respondent itself. Answers are removed
		// question by question only up to lastResponse, whereas deleteRespondent clears the
		// response tables by respondent id.
		if(log.isDebugEnabled()){
			log.debug("RespondentDB.delete(): " + respondent.getRespondentId());
		}
		PreparedStatement ps = null;
		Connection con = null;
		ResponseException re = null;

		long respondentId = respondent.getRespondentId();
		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(RespondentDB.deleteRespondentReportsSql);
			ps.setLong(1, respondentId);
			ps.executeUpdate();
			ps.close();ps = null;

			// Clearing the invitee reference keeps the invitee row while no longer pointing it at
			// a respondent that is about to be removed.
			clearInviteeReference(con, respondentId);

			ArrayList questions = surveyProxy.getQuestions();

			Question question;
			int qNo;
			Response response;

			int questionCount = questions.size();

			for (int i=0; i< questionCount && i < respondent.getLastResponse(); i++) {
				qNo = i+1;
				question = (Question) questions.get(i);
				// The response object comes from the respondent for the 1-based question number,
				// and ResponseDB.delete removes its stored rows.
				response = respondent.loadResponse(qNo, surveyProxy);

				ResponseDB responseDB = new ResponseDB();
				responseDB.delete(con, question, response);
			}

			deleteAttributes(con, respondentId);
			deleteReportRespondent(con, respondentId);
			// The respondent row goes last, after every row that refers to it has been deleted.
			ps = con.prepareStatement(deleteRespondentSql);
			ps.setLong(1, respondentId);
			int rows = ps.executeUpdate();
			if(rows < 1) {
				log.warn("RespondentDB.delete(): No rows removed for respondent " + respondentId);
			} else if (rows > 1) {
				log.warn("RespondentDB.delete(): multiple rows removed for respondent " + respondentId);
			}
			// Marks the respondent as not persisted, so a later storeRespondent inserts a new row
			// instead of updating.
			respondent.setPersisted(false);
			ps.close();ps = null;
		} catch (ResponseException e) {
			re = e;
			// Rethrown as a new ResponseException whose message is prefixed with the method name.
			throw new ResponseException("RespondentDB.delete() " + re.getMessage());
			
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.delete(): " + e.toString(), ps);
		} finally {

			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.delete():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.delete():Cannot close Connection\n" + e.getMessage());
				}
			}
		}

	}

	/**
	 * Stores this Respondent in the database.
	 *  
	 * @param respondent			respondent to store
	 * @param survey			            survey to store this respondent into.
	 * 
	 */
	public void storeRespondent(Respondent respondent, Survey2 survey) throws PersistenceException {
		// Writes the respondent row with an insert or an update chosen by isPersisted. It then
		// stores the answered responses, removes responses of filtered questions, and rewrites
		// attributes when they changed, all on one connection. actionDone names the current step
		// and is put into the exception message when a SQL statement fails.
		if(log.isDebugEnabled()){
			log.debug("RespondentDB.store() called, respondent id: " + respondent.getRespondentId());
		}
		PreparedStatement ps = null;
		Connection con = null;
		ResponseDB responseDB = new ResponseDB();
		String actionDone = "start";
		
		try {
			con = ConnectionPool2.getConnection();
			long now = TimeUtil.getLongTime();
			// The object's lastSaved is set one unit past the LastUpdated value written to the row
			// below.
			respondent.setLastSaved(now + 1);

			if (!respondent.isPersisted()) {
				// Insert it
				actionDone = "insert new respondent";
				ps = con.prepareStatement(RespondentDB.insertRespondentSql);
				ps.setLong(1, respondent.getRespondentId());
				ps.setLong(2, respondent.getSurveyId());
				ps.setString(3, respondent.getIpAddress());
				ps.setString(4, respondent.getTicket());
				ps.setLong(5, respondent.getEntryDate());
				ps.setLong(6, respondent.getCompletedDate());
				// Before binding, lastResponse is raised to lastAnswered when that is higher.
				// Example: lastResponse 4 and lastAnswered 6 stores 6; lastResponse 7 and
				// lastAnswered 6 keeps 7.
				if (respondent.getLastAnswered() > respondent.getLastResponse()) {
					respondent.setLastResponse(respondent.getLastAnswered());
				}
				ps.setInt(7, respondent.getLastResponse());
				ps.setLong(8, now);
				if (respondent.getAttributesExist()) {
					ps.setString(9, "true");
				} else {
					ps.setString(9, "false");
				}
				ps.setString(10, Utilities.truncate(respondent.getLanguageCode(), 10));
			} else {
				// Update the respondent
				actionDone = "update existing respondent";
				ps = con.prepareStatement(RespondentDB.updateRespondentSql);
				ps.setString(1, respondent.getIpAddress());
				ps.setString(2, respondent.getTicket());
				ps.setLong(3, respondent.getEntryDate());
				ps.setLong(4, respondent.getCompletedDate());
				if (respondent.getLastAnswered() > respondent.getLastResponse()) {
					respondent.setLastResponse(respondent.getLastAnswered());
				}
				ps.setInt(5, respondent.getLastResponse());
				ps.setLong(6, now);
				if (respondent.getAttributesExist()) {
					ps.setString(7, "true");
				} else {
					ps.setString(7, "false");
				}
				ps.setString(8, Utilities.truncate(respondent.getLanguageCode(), 10));
				ps.setLong(9, respondent.getRespondentId());
			}

			// The row count is only logged. Zero or several affected rows do not stop the method.
			int rows = ps.executeUpdate();
			if(rows < 1) {
				log.warn("RespondentDB.store(): No records updated for respondent " + respondent.getRespondentId());
			}
			if(rows > 1) {
				log.warn("RespondentDB.store(): More than one record updated for respondent " + respondent.getRespondentId());
			}

			// Set even when no row was affected, so the next call for this object takes the update
			// branch.
			respondent.setPersisted(true);

			ArrayList questions = survey.getQuestions();
			Question question;

			// Stores responses for question numbers firstAnswered through lastAnswered inclusive,
			// only when both are positive, and skips questions whose respondent filter value is
			// true. Example: firstAnswered 2 and lastAnswered 4 with question 3 filtered stores
			// questions 2 and 4, using list indexes 1 and 3.
			if (respondent.getFirstAnswered() > 0 && respondent.getLastAnswered() > 0) {
				for (int qNo = respondent.getFirstAnswered(); qNo <= respondent.getLastAnswered(); qNo++) {
					if (false == respondent.getFilterValue(qNo)) {
						question = (Question) questions.get(qNo - 1);
						Response response = respondent.getResponse(qNo);
						if (null != response) {
							if(log.isDebugEnabled()){
								log.debug("RespondentDB.store(): storing response: " + qNo + ", respondent id: " + respondent.getRespondentId() + ", survey id: " + respondent.getSurveyId());
							}
							responseDB.store(con, question, response);
						}
						// lastResponse may rise here after the row has already been written. The
						// new value reaches the database on the next storeRespondent or
						// updateRespondentInfo.
						if (qNo > respondent.getLastResponse()) {
							respondent.setLastResponse(qNo);
						}
					}
				}
			}

			// Loop through all filtered questions and delete their responses
			if (survey.getBranches().size() > 0) {
				// Runs only when the survey has branches. Every question number from 1 to the
				// question count is checked, and a response is removed when the respondent's
				// filter value is true and a response exists.
				for (int qNo = 1; qNo <= survey.getQuestionCount(); qNo++) {
					if (log.isDebugEnabled()){
						log.debug("RespondentDB.store(): r=" + respondent.getRespondentId() +
								", qNo=" + qNo +
								", r filter=" + respondent.getFilterValue(qNo) +
								", s filter=" + survey.getFilterArray().get(qNo-1));
					}
					if (true == respondent.getFilterValue(qNo) && true == respondent.hasResponse(qNo)) {
						// Branching type 1 removes the response unconditionally. Type 2 removes it
						// only when the survey's filter array is also true at index qNo-1. Any
						// other type removes nothing.
						if (survey.getBranchingType() == 1) {
							actionDone = deleteFilteredResponse(respondent, survey, actionDone, qNo);
						} else if(survey.getBranchingType() == 2) {
							if (true == survey.getFilterArray().get(qNo-1)) { 							// delete it
								actionDone = deleteFilteredResponse(respondent, survey, actionDone, qNo);
							}
						}
					}
				}
			}

			// Update attributes
			if (respondent.getAttributesExist() && respondent.isAttributesChanged()) {
				
				// Attributes are replaced as a whole: all stored rows are deleted, then every
				// current attribute is inserted with a fresh id.
				actionDone = "delete attributes";
				deleteAttributes(con, respondent.getRespondentId());

				actionDone = "store attributes";
				storeAttributes(con, respondent);
			}

		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.store(): action " + actionDone + ":" + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.store():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.store():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}
	/**
	 * Deletes the stored copy through the respondent only when the response is persisted, and
	 * always drops the in-memory response. The returned label changes only when a database delete
	 * was attempted, so storeRespondent's error message names the question. storeRespondent calls
	 * this only after hasResponse(qNo) is true.
	 */
	private String deleteFilteredResponse(Respondent respondent, Survey2 survey, String actionDone, int qNo) 
		throws PersistenceException {
		
		if (respondent.getResponse(qNo).isPersisted()) {
			actionDone = "delete filtered response " + qNo;
			respondent.deleteResponsePersistent(survey.getQuestion(qNo), qNo);
		}
		respondent.deleteResponse(qNo);
		return actionDone;
	}
	
	public void addIncludedToReportsFlag(ArrayList reports, long respondentId) throws PersistenceException {
		if(log.isDebugEnabled()){
			log.debug("RespondentDB.addIncludedToReportsFlag(): " + respondentId);
		}
		PreparedStatement ps = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			// Inserts one link row for each element, which must be a Long report id. Unlike
			// createFlag, it does not look for an existing link first. An empty list opens and
			// closes the connection without running a statement.
			for (int i = 0; i < reports.size(); i++) {
				ps = con.prepareStatement(insertReportRespondentSql);
				ps.setLong(1, ((Long) reports.get(i)).longValue());
				ps.setLong(2, respondentId);
				ps.executeUpdate();
				ps.close();
				ps = null;
			}
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.addIncludedToReportsFlag(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.addIncludedToReportsFlag():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.addIncludedToReportsFlag():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}
	
	public void createFlag(long reportId, long respondentId)
	throws PersistenceException {
		if(log.isDebugEnabled()){
			log.debug("RespondentDB.createFlag(): " + respondentId);
		}
		PreparedStatement ps = null;
		Connection con = null;
		
		try {
			con = ConnectionPool2.getConnection();			

			/**
			 * Check if flag exists
			 */			
			if (DatabaseUtils.queryIntForIdPair(con,
				selectReportRespondentSql, reportId, respondentId) > 0L) {
				return;
			}

			ps = con.prepareStatement(insertReportRespondentSql);
			ps.setLong(1, reportId);
			ps.setLong(2, respondentId);
			ps.executeUpdate();
			ps.close();
			ps = null;

		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.createFlag(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.createFlag():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.createFlag():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	public void deleteFlag(long respondentId, long reportId)
	throws PersistenceException {
		if(log.isDebugEnabled()){
			log.debug("RespondentDB.deleteFlag(): " + respondentId);
		}
		PreparedStatement ps = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();

			// Check if flag exists at all
			if(DatabaseUtils.queryIntForIdPair(con,
				selectReportRespondentSql, reportId, respondentId) == 0) {
				return;
			}

			if(log.isDebugEnabled()){
				log.debug("RespondentDB.deleteFlag(): deleting flag " + respondentId);
			}
			ps = con.prepareStatement(deleteReportRespondentSql);
			ps.setLong(1, respondentId);
			ps.setLong(2, reportId);
			ps.executeUpdate();
			ps.close();
			ps = null;
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.deleteFlag(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteFlag():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteFlag():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Updates the following properties only: ipAddress, ticket, entryDate, 
	 * completedDate, lastResponse, lastSaved, lastUpdated, attributesExist and languageCode.
	 * 
	 * @param	respondent		respondent which attributes/properteis has to be updated in db.
	 */
	public void updateRespondentInfo(Respondent respondent) {
		// Runs only the UPDATE branch of storeRespondent plus the attribute rewrite; no responses
		// are touched. A respondent that was never inserted only produces the "No records updated"
		// warning. Failures are rethrown undeclared through sneakyThrow.
		try {
			PreparedStatement ps = null;
			Connection con = null;
			try {
				con = ConnectionPool2.getConnection();
				long now = TimeUtil.getLongTime();
				respondent.setLastSaved(now + 1);

				// Update the respondent
				ps = con.prepareStatement(RespondentDB.updateRespondentSql);
				ps.setString(1, respondent.getIpAddress());
				ps.setString(2, respondent.getTicket());
				ps.setLong(3, respondent.getEntryDate());
				ps.setLong(4, respondent.getCompletedDate());
					
				// Applies the same lastResponse raise as storeRespondent, so the stored value is
				// never below lastAnswered.
				if (respondent.getLastAnswered() > respondent.getLastResponse()) {
					respondent.setLastResponse(respondent.getLastAnswered());
				}
				ps.setInt(5, respondent.getLastResponse());
				ps.setLong(6, now);
				if (respondent.getAttributesExist()) {
					ps.setString(7, "true");
				} else {
					ps.setString(7, "false");
				}
				ps.setString(8, Utilities.truncate(respondent.getLanguageCode(), 10));
				ps.setLong(9, respondent.getRespondentId());

				int rows = ps.executeUpdate();
				if(rows < 1) {
					log.warn("RespondentDB.updateInfo(): No records updated for respondent " + respondent.getRespondentId());
				}
				if(rows > 1) {
					log.warn("RespondentDB.updateInfo(): More than one record updated for respondent " + respondent.getRespondentId());
				}

				// Update attributes
				if (respondent.getAttributesExist() && respondent.isAttributesChanged()) {
					deleteAttributes(con, respondent.getRespondentId());
					storeAttributes(con, respondent);
				}

			} catch (SQLException e) {
				throw new PersistenceException("RespondentDB.updateInfo(): " + e.toString(), ps);
			} finally {
				if (null != ps) {
					try {
						ps.close();
					} catch (Exception e) {
						log.warn("RespondentDB.updateInfo():Cannot close PreparedStatement\n" + e.getMessage());
					}
				}
				if (null != con) {
					try {
						con.close();
					} catch (Exception e) {
						log.warn("RespondentDB.updateInfo():Cannot close Connection\n" + e.getMessage());
					}
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** Deletes all Respondents for a certain Survey.
	 *
	 * @param	surveyId		Id of the survey
	 */
	public void deleteRespondents(long surveyId) throws PersistenceException {

		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		Connection con = null;
		ResultSet rs = null;
		long respondentId;
		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(RespondentDB.selectRespondentIdsSql);
			ps.setLong(1, surveyId);
			rs = ps.executeQuery();
			// Walks the survey's respondent ids with the result set still open, and runs each
			// respondent's clean-up on the same connection: invitee reference, all response
			// tables, attributes and report links.
			while (rs.next()) {
				respondentId = rs.getLong(1);

				//clear foreign keys
				ps2 = con.prepareStatement(clearInviteeRespondentSql);
				ps2.setLong(1, respondentId);
				ps2.executeUpdate();
				ps2.close();ps2 = null;
				
				deleteResponses(con, respondentId);
				deleteAttributes(con, respondentId);
				deleteReportRespondent(con, respondentId);
			}
			// With every dependent row gone, one statement removes all respondent rows of the
			// survey.
			ps2 = con.prepareStatement(RespondentDB.deleteSurveyRespondentsSql);
			ps2.setLong(1, surveyId);
			ps2.execute();
			ps2.close();ps2 = null;
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.deleteRespondents(): " + e.toString(), ps, ps2);
		} finally {
			if (null != ps2) {
				try {
					ps2.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteRespondents():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteRespondents():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteRespondents():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteRespondents():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/** Trashes all Respondents for a certain Survey to the trash survey.
	 *
	 * @param	surveyId              Id of the survey
	 * @param	targetSurveyId        Id of the trash survey
	 * @param	questionIds           pairs of original and trash question ids
	 */
	public void trashRespondents(long surveyId, long targetSurveyId, long[][] questionIds) throws PersistenceException {
		PreparedStatement ps = null;
		Connection con = null;
		log.debug("RespondentDB.trashRespondents(): trash responses"); 
		// Runs in this order: responses first, then invitees in batches, then the respondent rows.
		// Responses are retargeted by question id pair for all respondents at once, so a question
		// appearing in questionIds moves every answer to it.
		trashResponses(questionIds);
		
		// reset the invitees of this survey in batches
		log.debug(" - RespondentDB.trashRespondents(): reset invitees");
		boolean moreInviteesToReset;
    // Each call resets up to resetBatchSize invitees and returns true while more are left. The
    // loop stops at the first false.
    do {
      moreInviteesToReset = resetInvitees(surveyId, resetBatchSize);
		} while(moreInviteesToReset);
	    
		log.debug(" - RespondentDB.trashRespondents(): trash all respondents ");
		try {
			con = ConnectionPool2.getConnection();
			// One UPDATE moves every respondent of the survey to the trash survey, and the number
			// of affected rows is logged.
			ps = con.prepareStatement(RespondentDB.moveSurveyRespondentsSql);
			ps.setLong(1, targetSurveyId);
			ps.setLong(2, surveyId);
			int rows = ps.executeUpdate();
			log.info("Number of respondents trashed: " + rows + ", survey " + surveyId);
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.trashRespondents(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.trashRespondents():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.trashRespondents():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	private boolean resetInvitees(long surveyId, long maxCount) throws PersistenceException {
		Connection con = null;
    PreparedStatement ps = null;
    PreparedStatement ps2 = null;
    ResultSet rs = null;
    long inviteeId;
    // true when the batch limit was reached and more invitees remain
    boolean moreInviteesToReset = false;
    
    // count the invitees that were reset
    int resetCount = 0;
    // Resets at most maxCount invitees per call, each with its own statement on the same
    // connection while the cursor stays open. Example: with 2,000 matching invitees and maxCount
    // 1000, the first call resets 1000, sees a 1001st row and returns true; the second call resets
    // the rest and returns false.
    try {
	    con = ConnectionPool2.getConnection();
	    ps = con.prepareStatement(selectInviteesToResetSql);
	    ps.setLong(1, surveyId);
	    rs = ps.executeQuery();
			while (rs.next()) {
        // stop when the batch limit is reached
        if(resetCount >= maxCount) {
          log.debug("RespondentDB.resetInvitees(): break the loop and return, there are more invitees to reset");
          // return and signify that there are more invitees to process
          moreInviteesToReset = true;
          break;
        }
        
	      inviteeId = rs.getLong(1);
	      ps2 = con.prepareStatement(resetInviteeSql);
	      ps2.setLong(1, inviteeId);
	      ps2.executeUpdate();
	      ps2.close();ps2 = null;
        resetCount++;
      }
	    log.debug("RespondentDB.resetInvitees(): number of invitees reset: " + resetCount);
	  } catch (SQLException e) {
      throw new PersistenceException("RespondentDB.resetInvitees(): " + e.toString(), ps, ps2);
    } finally {
      if (null != ps2) {
        try {
          ps2.close();
        } catch (Exception e) {
          log.warn("RespondentDB.resetInvitees():Cannot close PreparedStatement\n" + e.getMessage());
        }
      }
      if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.resetInvitees():Cannot close ResultSet\n" + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.resetInvitees():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.resetInvitees():Cannot close Connection\n" + e.getMessage());
				}
			}
		}
		return moreInviteesToReset;
	}

	/** Trashes incomplete Respondents for a certain Survey to the trash survey.
	 *
	 * @param	surveyId              Id of the survey
	 * @param	targetSurveyId        Id of the trash survey
	 * @param	questionIds           pairs of original and trash question ids
	 */
	public void trashIncompleteRespondents(long surveyId, long targetSurveyId, long[][] questionIds) 
	  throws PersistenceException {
    boolean moreRespondentsToTrash;
    // Repeats batches of trashBatchSize until a batch reports nothing left. Each moved respondent
    // leaves the source survey, so the next select no longer returns it. Example: 650 incomplete
    // respondents are moved in batches of 300, 300 and 50.
    do {
      moreRespondentsToTrash = trashIncompleteRespondentsBatch(surveyId, targetSurveyId, questionIds, 
          trashBatchSize);
    } while(moreRespondentsToTrash); 
	}
	/**
	 * Returns the latest LastUpdated value among the respondents of the survey.
	 *  
	 * @param surveyId id of the survey that is checked
	 * @return date(long)
	 */
	public long getLastRespondentUpdated(long surveyId) throws PersistenceException {
	  try {
	    // Passes 0 as the default value. A SQLException is wrapped with its stack trace as text.
	    return DatabaseUtils.queryLongOrDefault(null, RespondentDB.selectMaxLastUpdatedSql, surveyId, 0);
	  } catch (SQLException e) {
	      throw new PersistenceException(2, "RespondentDB.getLastRespondentUpdated() " + Utilities.getStackTraceAsString(e));
	  }
	}

	private boolean trashIncompleteRespondentsBatch(long surveyId, long targetSurveyId, long[][] questionIds,
	      long maxCount) throws PersistenceException {

		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		Connection con = null;
		ResultSet rs = null;
		long respondentId;
    boolean moreRespondentsToTrash = false;
    
		// Handles each incomplete respondent in turn: clears its invitee reference, moves its
		// responses for every question pair to the trash questions, then moves the respondent row
		// to the target survey. Completed respondents stay in the source survey. Returns true when
		// a row beyond maxCount was seen.
		try {
		  log.debug("RespondentDB.trashIncompleteRespondents(): select incomplete respondents to trash");
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(selectIncompleteRespondentsSql);
			ps.setLong(1, surveyId);
			rs = ps.executeQuery();
			int count = 0;
			while (rs.next()) {
			  // stop when the batch limit is reached
			  if(count >= maxCount) {
          log.debug("RespondentDB.trashIncompleteRespondents(): break the loop and return " + 
            "(max count is reached), there are more incomplete respondents to trash");
          // return and signify that there are more respondents to trash
          moreRespondentsToTrash = true;
          break;
        }
        
			  respondentId = rs.getLong(1);
				//clear foreign keys
				ps2 = con.prepareStatement(clearInviteeRespondentSql);
				ps2.setLong(1, respondentId);
				ps2.executeUpdate();
				ps2.close();ps2 = null;
			  // trashIncompleteResponses borrows its own connections, so these response updates
			  // run apart from this method's connection and open cursor.
			  trashIncompleteResponses(respondentId, questionIds);
			  ps2 = con.prepareStatement(RespondentDB.moveRespondentSurveySql);
        ps2.setLong(1, targetSurveyId);
        ps2.setLong(2, respondentId);
        ps2.executeUpdate();
        ps2.close();ps2 = null;
			  count++;
			}
			
			// Logs the count for this batch only, not the running total across batches.
			log.info("Number of incomplete respondents trashed: " + count + ", survey " + surveyId);
    } catch (SQLException e) {
      throw new PersistenceException("RespondentDB.trashRespondents(): " + e.toString(), ps, ps2);
		} finally {
		  if (null != ps2) {
        try {
          ps2.close();
        } catch (Exception e) {
          log.warn("RespondentDB.trashRespondents():Cannot close PreparedStatement\n" + e.getMessage());
        }
      }
      if (null != rs) {
        try {
          rs.close();
        } catch (Exception e) {
          log.warn("RespondentDB.trashRespondents():Cannot close ResultSet\n" + e.getMessage());
        }
      }
      if (null != ps) {
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("RespondentDB.trashRespondents():Cannot close PreparedStatement\n" + e.getMessage());
        }
      }
      if (null != con) {
        try {
          con.close();
        } catch (Exception e) {
          log.warn("RespondentDB.trashRespondents():Cannot close Connection\n" + e.getMessage());
        }
      }
    }
    return moreRespondentsToTrash;
	}
	/**
	 * Deletes all the responses for the given Respondent.
	 */
	private void deleteResponses(Connection con, long respondentId) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Runs one DELETE per response table on the caller's connection, fourteen in all. In
			// each family the Num and Text tables are cleared before the base table of the same
			// name; keep that order when adding tables. Any exception, not just SQLException,
			// becomes a PersistenceException.
			ps = con.prepareStatement(RespondentDB.deleteDropdownResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteFreeTextResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

		  ps = con.prepareStatement(RespondentDB.deleteFileResponsesSql);
      ps.setLong(1, respondentId);
      ps.execute();
      ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteEssayNumResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteEssayTextResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteEssayResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteMatrixNumResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteMatrixTextResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;
			
			ps = con.prepareStatement(RespondentDB.deleteMatrixResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;	
			
			ps = con.prepareStatement(RespondentDB.deleteMultipleOptionNumSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;
			
			ps = con.prepareStatement(RespondentDB.deleteMultipleOptionTextSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteMultipleOptionResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteNumericResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;

			ps = con.prepareStatement(RespondentDB.deleteRatingResponsesSql);
			ps.setLong(1, respondentId);
			ps.execute();
			ps.close();ps = null;
		} catch (Exception e) {
			throw new PersistenceException("RespondentDB.deleteResponses(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteResponses():Cannot close PreparedStatement\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Moves the responses of the given questions to their trash questions.
	 */
	private void trashResponses(long[][] questionsId) throws PersistenceException { 
		PreparedStatement ps = null;
		Connection con = null;
		try {
      // For each pair, element [i][0] is the original question id and [i][1] is its trash
      // counterpart, and all thirteen update statements run for it. Every statement borrows and
      // returns its own pooled connection. Example: 4 question pairs make 52 statements and 52
      // connection borrows. An empty array runs nothing.
      String[] updateQuestionSql = { 
          updateDropdownQuestionSql,
          updateFreeTextQuestionSql,
          updateEssayNumQuestionSql,
          updateEssayTextQuestionSql,
          updateEssayQuestionSql,
          updateMatrixNumQuestionSql,
          updateMatrixTextQuestionSql,
          updateMatrixQuestionSql,
          updateMultipleOptionNumQuestionSql,
          updateMultipleOptionTextQuestionSql,
          updateMultipleOptionQuestionSql,
          updateNumericQuestionSql,
          updateRatingQuestionSql,
      };
			
      for (int i=0; i<questionsId.length; i++) {
        long qId = questionsId[i][0];
        long trashQId =  questionsId[i][1];
        
        for(int j=0; j<updateQuestionSql.length; j++) {
          String updateSql = updateQuestionSql[j];
          // The connection is taken inside the inner loop and closed right after its statement, so
          // no connection stays open across statements.
          con = ConnectionPool2.getConnection();
          log.debug("RespondentDB.trashResponses() got new connection");
          ps = con.prepareStatement(updateSql);
          ps.setLong(1, trashQId);
          ps.setLong(2, qId);
          log.debug("RespondentDB.trashResponses() command=" + updateSql + " (newQ " + trashQId + ", oldQ " + qId + ")");
          ps.execute();
          log.debug("RespondentDB.trashResponses() closing stmt");
          ps.close(); 
          ps = null;
          log.debug("RespondentDB.trashResponses() closing connection");
          con.close(); 
          con = null;
        }
      }
		} catch (Exception e) {
        throw new PersistenceException("RespondentDB.trashResponses(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.trashResponses():Cannot close PreparedStatement\n" + 
					    e.getMessage());
				}
			}
			if (null != con) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("RespondentDB.trashResponses():Cannot close Connection\n" + 
					    e.getMessage());
				}
			}
		}
	}

	/**
   * Trashes incomplete responses for the given Respondent to the trash survey.
   */
  private void trashIncompleteResponses(long respondentId, long[][] questionsId) throws PersistenceException {
    PreparedStatement ps = null;
    Connection con = null;
    try {
      // Works the same way as trashResponses, but binds the respondent id as the third parameter,
      // so only this respondent's rows for each question move. Each of the thirteen statements per
      // pair uses a freshly borrowed connection.
      String[] updateQuestionSql = {
          updateDropdownQuestionForRespondentSql,
          updateFreeTextQuestionForRespondentSql,
          updateEssayNumQuestionForRespondentSql,
          updateEssayTextQuestionForRespondentSql,
          updateEssayQuestionForRespondentSql,
          updateMatrixNumQuestionForRespondentSql,
          updateMatrixTextQuestionForRespondentSql,
          updateMatrixQuestionForRespondentSql,
          updateMultipleOptionNumQuestionForRespondentSql,
          updateMultipleOptionTextQuestionForRespondentSql,
          updateMultipleOptionQuestionForRespondentSql,
          updateNumericQuestionForRespondentSql,
          updateRatingQuestionForRespondentSql,
      };
      
      for (int i=0; i<questionsId.length; i++) {
        long qId = questionsId[i][0];
        long trashQId =  questionsId[i][1];
        
        for(int j=0; j<updateQuestionSql.length; j++) {
          String updateSql = updateQuestionSql[j];
          con = ConnectionPool2.getConnection();
          ps = con.prepareStatement(updateSql);
          ps.setLong(1, trashQId);
          ps.setLong(2, qId);
          ps.setLong(3, respondentId);
          ps.execute();
          ps.close(); 
          ps = null;
          con.close(); 
          con = null;
        }
      }
    } catch (Exception e) {
        throw new PersistenceException("RespondentDB.trashIncompleteResponses(): " + e.toString(), ps);
    } finally {
      if (null != ps) {
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("RespondentDB.trashIncompleteResponses():Cannot close PreparedStatement\n" + 
              e.getMessage());
        }
      }
      if (null != con) {
        try {
          con.close();
        } catch (Exception e) {
          log.warn("RespondentDB.trashIncompleteResponses():Cannot close Connection\n" + 
              e.getMessage());
        }
      }
    }
  }

	/**
	 * Loads the attributes for the Respondent.
	 */
	private void loadAttributes(Connection con, Respondent respondent) throws PersistenceException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Reads the name and value columns (2 and 3) in name order and passes each pair to
			// respondent.setAttribute. Runs on the caller's connection, which stays open.
			ps = con.prepareStatement(selectAttributesSql);
			ps.setLong(1, respondent.getRespondentId());
			rs = ps.executeQuery();
			
			String name, value;
			while (rs.next()) {
				name = rs.getString(2);
				value = rs.getString(3);
				respondent.setAttribute(name, value);
			}

		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.loadSurveyAttributes(): " + e.toString(), ps);
		} finally {
			if (null != rs) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage());
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.loadAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Stores attributes for this respondent.
	 */
	private void storeAttributes(Connection con, Respondent respondent) throws PersistenceException {
		PreparedStatement ps = null;

		try {
			// Inserts one row per map entry in the map's iteration order, which HashMap leaves
			// unspecified. A null or empty map inserts nothing. Callers delete the old rows first,
			// as storeRespondent and updateRespondentInfo do.
			HashMap attributes = respondent.getAttributes();
			if (null != attributes && attributes.size() > 0) {
				Iterator keys = attributes.keySet().iterator();
				String name;
				String value;
				while (keys.hasNext()) {
					name = (String) keys.next();
					value = (String) attributes.get(name);

					ps = con.prepareStatement(insertAttributeSql);
					// Each new attribute id comes from SequenceManager on the same connection, one
					// call per inserted row.
					ps.setLong(1, SequenceManager.nextIdWithConnection(con, 49));
					ps.setString(2, name);
					ps.setString(3, value);
					ps.setLong(4, respondent.getRespondentId());
					ps.execute();
					ps.close();ps = null;
				}
			}
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.storeAttributes(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("respondent.storeAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Deletes all attributes for this respondent.
	 */
	private void deleteAttributes(Connection con, long respondentId) throws PersistenceException {
		PreparedStatement ps = null;

		try {
			// Removes every attribute row of the respondent on the caller's connection. No rows to
			// delete is not an error.
			ps = con.prepareStatement(deleteAttributesSql);
			ps.setLong(1, respondentId);
			ps.execute();
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.deleteAttributes(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		}

	}

	/**
	 * Delete all related reports for this Respondent.
	 */
	private void deleteReportRespondent(Connection con, long respondentId) throws PersistenceException {
		PreparedStatement ps = null;
		try {
			// Removes every report link of the respondent on the caller's connection, whatever the
			// report.
			ps = con.prepareStatement(deleteReportRespondentsSql);
			ps.setLong(1, respondentId);
			ps.execute();
		} catch (SQLException e) {
			throw new PersistenceException("RespondentDB.deleteReportRespondent(): " + e.toString(), ps);
		} finally {
			if (null != ps) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("RespondentDB.deleteReportRespondent(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			}
		}
	}

  public LongList getRespondentIds(long surveyId, int howMany) throws PersistenceException {
    // Returns up to howMany of the survey's lowest respondent ids in ascending order, starting at
    // row 0. The LimitedSelect is created before the try, so the finally block closes it without a
    // null check.
    LimitedSelect stmt = new LimitedSelect(RespondentDB.selectOrderedRespondentIdsBySurveySql, 0, howMany);
    LongList list = new LongList(howMany);
    Connection con = null;
    LimitedResultSet lrs = null;

    try {
      con = ConnectionPool2.getConnection();
      stmt.prepare(con);
      stmt.setLongParameter(1, surveyId);

      lrs = stmt.executeQuery(con);

      long rId;
      while (lrs.next()) {
        rId = lrs.getLong(1);
        list.add(new Long(rId));
      }
      // Closed and set to null here, so the finally block only closes it when an exception came
      // first.
      lrs.close(); lrs = null;

    } catch (SQLException e) {
        throw new PersistenceException(2, "RespondentDB.getRespondentIDs(): " + e.toString());
    } finally {
        if (null != lrs) {
            try {
                lrs.close();
            } catch (Exception e) {
                log.warn("RespondentDB.getRespondentIDs():Cannot close resultSet\n" + e.getMessage());
            }
        }
        try {
            stmt.close();
        } catch (Exception e) {
            log.warn("RespondentDB.getRespondentIDs():Cannot close PreparedStatement\n" + e.getMessage());
        }
        if (null != con) {
            try {
                con.close();
            } catch (Exception e) {
                log.warn("RespondentDB.getRespondentIDs():Cannot close Connection\n" + e.getMessage());
            }
        }
    }

    return list;
  }
  
  public void deleteRespondent(long respondentId) throws PersistenceException {
    PreparedStatement ps = null;
    Connection con = null;
    try {
      con = ConnectionPool2.getConnection();
      // Removes one respondent by id without needing a Respondent object, on one connection:
      // report links, invitee reference, rows in every response table, attributes, and finally the
      // respondent row.
      deleteReportRespondent(con, respondentId);
      clearInviteeReference(con, respondentId);
      deleteResponses(con, respondentId);
      deleteAttributes(con, respondentId);
      ps = con.prepareStatement(deleteRespondentSql);
      ps.setLong(1, respondentId);
      int rows = ps.executeUpdate();
      if(rows < 1) {
        log.warn("RespondentDB.deleteRespondent(): No rows removed for respondent " + respondentId);
      } else if (rows > 1) {
        log.warn("RespondentDB.deleteRespondent(): multiple rows removed for respondent " + respondentId);
      }
    } catch (SQLException e) {
      throw new PersistenceException(2, "can't get connection");
    } finally {
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("RespondentDB.deleteRespondent(): Cannot close PreparedStatement\n: " + e.getMessage());
        }
      }
      if (null != con) {
        try {
          con.close();
        } catch (Exception e) {
          log.warn("RespondentDB.deleteRespondent():Cannot close Connection\n" + e.getMessage());
        }
      }
    }
  }


  public int getStartedLastHourCount() {
    try {
      // An hour is 1000 * 60 * 60 = 3,600,000 time units, computed in int arithmetic, well below
      // the int limit. Example: at time 10,000,000 the window runs from 6,400,000 to 10,000,000,
      // both excluded. The current time is read twice, so the upper limit may fall slightly later.
      long hourMillis = 1000 * 60 * 60;
      long lowerLimit = TimeUtil.getLongTime() - hourMillis;
      long higherLimit = TimeUtil.getLongTime();

      try {
        // The two time limits are bound to the query's two placeholders in order, lower then
        // upper.
        return DatabaseUtils.queryIntForIdPair(null, countStartedBetweenSql,
           lowerLimit, higherLimit);
      } catch (SQLException e) {
        throw new PersistenceException(2, "RespondentDB.getStartedLastHourCount(): " + e.toString());
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public int getCompletedLastHourCount() {
    try {
      // Uses the same one-hour window as getStartedLastHourCount, applied to CompletedDate, which
      // must also be positive.
      long hourMillis = 1000 * 60 * 60;
      long lowerLimit = TimeUtil.getLongTime() - hourMillis;
      long higherLimit = TimeUtil.getLongTime();

      try {
        return DatabaseUtils.queryIntForIdPair(null, countCompletedBetweenSql,
           lowerLimit, higherLimit);
      } catch (SQLException e) {
        throw new PersistenceException(2, "RespondentDB.getCompletedLastHourCount(): " + e.toString());
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public int getTotalRespondentCount() {
    try {
      log.debug("RespondentDB.getTotalRespondentCount(): start");
      try {
        // Both queries are count(*) and each returns one row. Example: 500 respondents in the
        // included survey groups minus 40 in surveys marked with 'deletedDate' gives 460.
        return DatabaseUtils.queryInt(null, countSurveyRespondentsSql)
         - DatabaseUtils.queryInt(null, countDeletedSurveyRespondentsSql);
      } catch (SQLException e) {
        throw new PersistenceException(2, "RespondentDB.getTotalRespondentCount(): " + e.toString());
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }
  /**
    * Returns true if the given mobile respondent is the duplicate of an already
    * existing respondent inside of the survey.
    *
    * <p>A respondent is a duplicate when another respondent of the survey has
    * the same entry date, completed date and "Client id" attribute.
    *
    */
  public boolean isStored(Respondent respondent) throws PersistenceException {
    try {
        // Any nonzero count means a duplicate. The query does not exclude the respondent's own id,
        // so a respondent already stored with these values matches itself.
        return DatabaseUtils.queryIntForIdTripleAndName(null, countMobileDuplicatesSql,
           respondent.getSurveyId(), respondent.getEntryDate(), respondent.getCompletedDate(),
           respondent.getAttribute("Client id")) != 0;
    } catch (SQLException e) {
        throw new PersistenceException(2, "RespondentDB.isMobileRespondentDuplicate(): " + e.toString());
    }
  }

  /**
   * Rethrows the given exception without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At call sites written as "throw sneakyThrow(t)", T is inferred as RuntimeException, so the
    // compiler demands no throws clause. The unchecked cast is erased at run time, so the original
    // Throwable is thrown unchanged. The method never returns normally; its return type only lets
    // callers write a throw statement.
    throw (T) thrown;
  }

}
