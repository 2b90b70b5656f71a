/*
 * Moves survey respondents between the database and Respondent objects. It loads a row, and on
 * request its stored answers and attribute variables; writes the row by insert or update; clears
 * or deletes respondents and their links; and links them to reports. loadRespondent,
 * saveResponses, saveRespondent and replaceResponses share state through the Respondent itself:
 * its persisted flag picks insert or update on the next save, and its answered range and filter
 * bits pick which questions are stored. Per-question answer rows are read, stored and deleted
 * through ResponseDB on the caller's connection, while the purge methods move respondents and
 * their answer rows from one survey to another in repeated batches until a batch reports nothing
 * left. Most statement text is fetched from StringTable at run time, and only the outer-join
 * queries pick between two named constants depending on the database.
 */
package app.survey.store;

import com.bridalix.survey.bean.RespondentBean;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.ResponseDB;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import app.report.SurveyDocument;
import com.bridalix.survey.business.report.ReportDefinition;
import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads and writes respondent rows with their responses, attributes, invitee links and report
 * links. Each public method opens its own pooled connection and closes it in finally. Private
 * helpers take the caller's connection and close only their own statements. Failures surface as
 * SurveyException, and close failures only as warnings.
 */
public class RespondentDao {
    /**
     * Shared by every method. Close failures and unexpected row counts are sent here as warnings
     * instead of being thrown, so they do not abort an operation whose main work has already run.
     */
    private static final Logger log	= Logger.getLogger(StringTable.get(79536));

    /**
     * Ten placeholders in column order: respondent id, survey id, IP address, ticket, entry date,
     * completed date, last response index, last-updated time, attributes flag and language code.
     * saveRespondent's insert branch binds its ten values in this same order.
     */
    private static final String insertRespondentSql = "INSERT INTO OPS_Respondent (\tRespondentId, SurveyId, IPAddress, Ticket, EntryDate, \tCompletedDate, LastResponse, LastUpdated, AttributesExist, LanguageCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String insertReportRespondentSql = "INSERT INTO OPS_ReportRespondent(ReportId, RespondentId) VALUES (?, ?)";
    /**
     * A left outer join, so a respondent without an invitee still yields one row, and getLong
     * reads the missing InviteeId as 0. A respondent linked to several invitees yields several
     * rows; loadRespondent keeps the first and logs a warning if a second follows.
     */
    private static final String selectRespondentByIdSql = "SELECT OPS_Respondent.IPAddress, OPS_Respondent.Ticket, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, OPS_Respondent.LastResponse, OPS_Invitee.InviteeId, OPS_Respondent.LanguageCode, OPS_Respondent.AttributesExist, OPS_Respondent.SurveyId FROM\tOPS_Respondent left outer join OPS_Invitee on OPS_Respondent.RespondentId = OPS_Invitee.RespondentId WHERE \tOPS_Respondent.RespondentId = ? ";

    /**
     * Same select list and meaning as the query above, written with the (+) outer-join form.
     * loadRespondent uses it when the error reporter says the database is Oracle.
     */
    private static final String selectRespondentByIdOuterSql = "SELECT OPS_Respondent.IPAddress, OPS_Respondent.Ticket, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, OPS_Respondent.LastResponse, OPS_Invitee.InviteeId, OPS_Respondent.LanguageCode, OPS_Respondent.AttributesExist, OPS_Respondent.SurveyId FROM OPS_Respondent, OPS_Invitee WHERE OPS_Respondent.RespondentId = OPS_Invitee.RespondentId(+) AND OPS_Respondent.RespondentId = ? ";

    /**
     * Report ids linked to one respondent, one row per link.
     */
    private static final String selectReportIdsByRespondentSql = "SELECT ReportId FROM OPS_ReportRespondent WHERE RespondentId = ?";

    /**
     * Unordered form; the next query adds ORDER BY RespondentId so ids come back ascending.
     */
    private static final String selectRespondentIdsSql = "SELECT R.RespondentId FROM OPS_Respondent R WHERE R.SurveyId = ? ";

    private static final String selectRespondentIdsOrderedSql = "SELECT R.RespondentId FROM OPS_Respondent R WHERE R.SurveyId = ? ORDER BY R.RespondentId ";

    /**
     * An inner join on OPS_ReportRespondent, so only respondents that are both in the survey and
     * linked to the report are returned. Survey id binds first and report id second.
     */
    private static final String selectRespondentIdsInReportSql = "SELECT R.RespondentId FROM OPS_Respondent R, OPS_ReportRespondent RP WHERE R.RespondentId = RP.RespondentId AND R.SurveyId = ? AND RP.ReportId = ? ";

    /**
     * Same join as the respondent-by-id query, but for every respondent of a survey in ascending
     * id order. listRespondents reads columns 1 to 5 in this order, with email at 4 and invitee id
     * at 5; the Oracle form follows.
     */
    private static final String selectRespondentListSql = "SELECT OPS_Respondent.RespondentId, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, OPS_Invitee.InviteeEmail, OPS_Invitee.InviteeId FROM OPS_Respondent left outer join OPS_Invitee on OPS_Respondent.RespondentId = OPS_Invitee.RespondentId WHERE SurveyId = ? ORDER BY OPS_Respondent.RespondentId";

    private static final String selectRespondentListOuterSql = "SELECT OPS_Respondent.RespondentId, OPS_Respondent.EntryDate, OPS_Respondent.CompletedDate, OPS_Invitee.InviteeEmail, OPS_Invitee.InviteeId FROM OPS_Respondent, OPS_Invitee WHERE OPS_Respondent.RespondentId = OPS_Invitee.RespondentId(+) AND SurveyId = ? ORDER BY OPS_Respondent.RespondentId";

    /**
     * LastUpdated is the column that the insert and update write with the current time, one below
     * the in-memory lastSaved.
     */
    private static final String selectLastUpdatedByRespondentSql = "SELECT LastUpdated FROM OPS_Respondent WHERE RespondentId = ? ";

    private static final String deleteRespondentSql = "DELETE FROM OPS_Respondent WHERE RespondentId = ?";

    /**
     * Invitee rows are kept and their RespondentId is set to 0. The invitee-id query further down
     * excludes rows whose RespondentId is 0.
     */
    private static final String unlinkInviteesSql = "UPDATE OPS_Invitee SET RespondentId=0 WHERE RespondentId = ?";

    /**
     * One query drops all report links of a respondent; the next drops only its link to one
     * report, with respondent id bound before report id.
     */
    private static final String deleteReportRespondentSql = "DELETE FROM OPS_ReportRespondent WHERE RespondentId = ?";

    private static final String deleteReportRespondentForReportSql = "DELETE FROM OPS_ReportRespondent WHERE RespondentId = ? AND ReportId = ?";

    /**
     * Nine placeholders: the eight column values, then the respondent id in the WHERE clause as
     * the ninth.
     */
    private static final String updateRespondentSql = "UPDATE OPS_Respondent SET IPAddress = ?, Ticket = ?, EntryDate = ?, CompletedDate = ?, LastResponse = ?, LastUpdated = ?, AttributesExist = ?, LanguageCode = ? WHERE RespondentId = ? ";

    /**
     * Reads ids first, then deletes survey-wide. deleteSurveyRespondents follows the same
     * id-then-delete shape.
     */
    private static final String selectRespondentIdsBySurveySql = "SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ?";

    private static final String deleteRespondentsBySurveySql = "DELETE FROM OPS_Respondent WHERE SurveyId = ?";

    /**
     * A CompletedDate of 0 selects incomplete respondents, the counterpart of the CompletedDate >
     * 0 test in the count-by-IP query.
     */
    private static final String selectIncompleteRespondentIdsSql = "SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? AND CompletedDate = 0";

    /**
     * Moves one respondent to another survey; the new survey id binds first.
     */
    private static final String updateRespondentSurveySql = "UPDATE OPS_Respondent SET SurveyId = ? WHERE RespondentId = ?";

    /**
     * Thirteen per-kind response tables, each keyed by RespondentId. The two move groups further
     * down list the same thirteen tables in the same order, so the three groups can be checked
     * against each other line by line.
     */
    private static final String deleteDropdownResponsesSql = "DELETE FROM OPS_ResponseDropdown WHERE RespondentId = ?";
    private static final String deleteEssayNumResponsesSql = "DELETE FROM OPS_ResponseEssayNum WHERE RespondentId = ?";
    private static final String deleteEssayTextResponsesSql = "DELETE FROM OPS_ResponseEssayText WHERE RespondentId = ?";
    private static final String deleteEssayResponsesSql = "DELETE FROM OPS_ResponseEssay WHERE RespondentId = ?";
    private static final String deleteFreeTextResponsesSql = "DELETE FROM OPS_ResponseFreeText WHERE RespondentId = ?";
    private static final String deleteMatrixNumResponsesSql = "DELETE FROM OPS_ResponseMatrixNum WHERE RespondentId = ?";
    private static final String deleteMatrixTextResponsesSql = "DELETE FROM OPS_ResponseMatrixText WHERE RespondentId = ?";
    private static final String deleteMatrixResponsesSql = "DELETE FROM OPS_ResponseMatrix WHERE RespondentId = ?";
    private static final String deleteMultipleOptionNumResponsesSql = "DELETE FROM OPS_ResponseMultipleOptionNum WHERE RespondentId = ?";
    private static final String deleteMultipleOptionTextResponsesSql = "DELETE FROM OPS_ResponseMultipleOptionText WHERE RespondentId = ?";
    private static final String deleteMultipleOptionResponsesSql = "DELETE FROM OPS_ResponseMultipleOption WHERE RespondentId = ?";
    private static final String deleteNumericResponsesSql = "DELETE FROM OPS_ResponseNumeric WHERE RespondentId = ?";
    private static final String deleteRatingResponsesSql = "DELETE FROM OPS_ResponseRating WHERE RespondentId = ?";

    /**
     * Binds survey id, then IP address; only rows with a positive CompletedDate are counted.
     */
    private static final String countCompletedByIpSql = "SELECT count(*) FROM OPS_Respondent WHERE SurveyId = ? AND IPAddress = ? AND CompletedDate > 0";

    /**
     * Four placeholders: a new attribute id, the name, the string value and the owning respondent
     * id. saveVariables binds in this order.
     */
    private static final String insertAttributeSql = "INSERT INTO OPS_RespondentAttribute (RespondentAttributeId, AttributeName, \t\tStringValue, RespondentId) VALUES\t(?, ?, ?, ?) ";
    /**
     * Ordered by AttributeName; loadVariables reads only columns 2 and 3, the name and the value.
     */
    private static final String selectAttributesSql = "SELECT RespondentAttributeId, AttributeName, \t\tStringValue, RespondentId FROM\tOPS_RespondentAttribute WHERE \tRespondentId = ? ORDER BY AttributeName";

    private static final String deleteAttributesSql = "DELETE FROM OPS_RespondentAttribute WHERE RespondentId = ? ";

    /**
     * Same delete as the respondent's report-link delete above, with a trailing space.
     */
    private static final String deleteReportLinksSql = "DELETE FROM OPS_ReportRespondent WHERE RespondentId = ? ";

    /**
     * Moves every respondent of one survey in one statement. The new survey id binds first and the
     * old one second, as in the final step of purgeRespondents.
     */
    private static final String moveSurveyRespondentsSql = "UPDATE OPS_Respondent SET SurveyId = ? WHERE SurveyId = ?";

    /**
     * Invitees are reached through their invitation's survey. Only those whose RespondentId is not
     * 0 are returned.
     */
    private static final String selectInviteeIdsSql = "SELECT I.InviteeId FROM OPS_Invitee I, OPS_Invitation Inv WHERE I.InvitationId = Inv.InvitationId AND Inv.SurveyId = ? AND RespondentId != 0";

    /**
     * Unlinks by invitee id rather than by respondent id, one invitee per call.
     */
    private static final String unlinkInviteeSql = "UPDATE OPS_Invitee SET RespondentId = 0 WHERE InviteeId = ?";

    /**
     * DISTINCT makes each attribute name appear once, however many respondents carry it. The next
     * query does the same for respondents linked to a report.
     */
    private static final String selectAttributeNamesBySurveySql = "SELECT DISTINCT RA.AttributeName FROM OPS_RespondentAttribute RA, OPS_Respondent R WHERE RA.RespondentId = R.RespondentId AND R.SurveyId = ?";

    private static final String selectAttributeNamesByReportSql = "SELECT DISTINCT RA.AttributeName FROM OPS_RespondentAttribute RA,  OPS_ReportRespondent RR WHERE RA.RespondentId = RR.RespondentId AND RR.ReportId = ?";

    /**
     * Reassigns every answer of one question to another across all respondents. The new question
     * id binds first and the old one second, the order moveRespondentAnswers uses.
     */
    private static final String moveDropdownQuestionSql = "UPDATE OPS_ResponseDropdown SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveEssayNumQuestionSql = "UPDATE OPS_ResponseEssayNum SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveEssayTextQuestionSql = "UPDATE OPS_ResponseEssayText SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveEssayQuestionSql = "UPDATE OPS_ResponseEssay SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveFreeTextQuestionSql = "UPDATE OPS_ResponseFreeText SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveMatrixNumQuestionSql = "UPDATE OPS_ResponseMatrixNum SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveMatrixTextQuestionSql = "UPDATE OPS_ResponseMatrixText SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveMatrixQuestionSql = "UPDATE OPS_ResponseMatrix SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveMultipleOptionNumQuestionSql = "UPDATE OPS_ResponseMultipleOptionNum SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveMultipleOptionTextQuestionSql = "UPDATE OPS_ResponseMultipleOptionText SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveMultipleOptionQuestionSql = "UPDATE OPS_ResponseMultipleOption SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveNumericQuestionSql = "UPDATE OPS_ResponseNumeric SET QuestionId = ? WHERE QuestionId = ?";
    private static final String moveRatingQuestionSql = "UPDATE OPS_ResponseRating SET QuestionId = ? WHERE QuestionId = ?";

    /**
     * The same thirteen updates, limited to one respondent: new question id, old question id, then
     * respondent id, the order moveQuestionAnswers binds.
     */
    private static final String moveDropdownRespondentQuestionSql = "UPDATE OPS_ResponseDropdown SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveEssayNumRespondentQuestionSql = "UPDATE OPS_ResponseEssayNum SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveEssayTextRespondentQuestionSql = "UPDATE OPS_ResponseEssayText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveEssayRespondentQuestionSql = "UPDATE OPS_ResponseEssay SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveFreeTextRespondentQuestionSql = "UPDATE OPS_ResponseFreeText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveMatrixNumRespondentQuestionSql = "UPDATE OPS_ResponseMatrixNum SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveMatrixTextRespondentQuestionSql = "UPDATE OPS_ResponseMatrixText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveMatrixRespondentQuestionSql = "UPDATE OPS_ResponseMatrix SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveMultipleOptionNumRespondentQuestionSql = "UPDATE OPS_ResponseMultipleOptionNum SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveMultipleOptionTextRespondentQuestionSql = "UPDATE OPS_ResponseMultipleOptionText SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveMultipleOptionRespondentQuestionSql = "UPDATE OPS_ResponseMultipleOption SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveNumericRespondentQuestionSql = "UPDATE OPS_ResponseNumeric SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";
    private static final String moveRatingRespondentQuestionSql = "UPDATE OPS_ResponseRating SET QuestionId = ? WHERE QuestionId = ? AND RespondentId = ?";

    /**
     * Rows handled per purgeBatch call in purgeRespondents. purgeSmallBatch, which also moves each
     * respondent's answers, uses the smaller size below.
     */
    private static final long purgeBatchSize = 1000;
    private static final long purgeSmallBatchSize = 300;

    /**
     * Newest LastUpdated across a survey's respondents. MAX returns a single NULL row when the
     * survey has none.
     */
    private static final String selectMaxLastUpdatedSql = "SELECT MAX(LastUpdated) FROM OPS_Respondent WHERE SurveyId = ?";

    /**
     * The class has only static final fields, so an instance carries no state between calls.
     */
    public RespondentDao() {
    }

    /**
     * Looks up a respondent by survey id and ticket, bound in that order, and returns the first
     * column of the first row. No match returns 0, and any rows after the first are ignored.
     */
    public long findRespondentId(long surveyId, String ticket)
        throws SurveyException {
        PreparedStatement stmt	= null;
        ResultSet rs	= null;
        Connection conn	= null;
        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(160680));
            stmt.setLong(1, surveyId);
            stmt.setString(2, ticket);

            rs	= stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            }

            return rs.getLong(1);
        } catch (SQLException sqle) {
            // The failing statement is handed to SurveyException together with the driver's
            // message, before finally closes it.
            throw new SurveyException(StringTable.get(160775) + sqle.toString(), stmt);
        } finally {
            // Each resource closes in its own try: result set first, then statement, then
            // connection. A failing close is only logged and never keeps the later ones open; the
            // other methods follow the same pattern.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160810) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160867) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160932) + e.getMessage());
                }
            }
        }
    }

    /**
     * Loads a respondent; returns null when no respondent has the given id.
     */
    public Respondent loadRespondent(Survey2 sInfo, long id, boolean comments)
        throws SurveyException {
        String sql	= null;
        PreparedStatement stmt	= null;
        ResultSet rs	= null;
        Connection conn	= null;
        Respondent rInfo	= null;

        try {
            // Built before the connection is opened. If no row exists, it is discarded and null is
            // returned instead.
            rInfo	= new Respondent(id, sInfo);

            conn	= ConnectionPoolManager.openConnection();

            sql	= selectRespondentByIdSql;
            // alternative outer join syntax
            if (SystemGlobals.getErrorReporter().isOracle()) {
                sql	= selectRespondentByIdOuterSql;
            }
            stmt	= conn.prepareStatement(sql);
            stmt.setLong(1, id);
            rs	= stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // Columns are read by position in select-list order: 1 IP address, 2 ticket, 3 entry
            // date, 4 completed date, 5 last response index, 6 invitee id, 7 language code, 8
            // attributes flag, 9 survey id.
            rInfo.setIpAddress(rs.getString(1));
            rInfo.setTicket(rs.getString(2));

            rInfo.setEntryDate(rs.getLong(3));

            rInfo.setCompletedDate(rs.getLong(4));

            rInfo.setLastResponse(rs.getInt(5));

            rInfo.setInviteeId(rs.getLong(6));

            rInfo.setLanguageCode(rs.getString(7));

            // new Boolean(String) yields true only for the text true in any letter case. Null or
            // any other text gives false, and the variables are then not loaded.
            boolean attributesExist	= (new Boolean(rs.getString(8))).booleanValue();

            rInfo.setSurveyId(rs.getLong(9));

            // Marks the row as stored, so the next saveRespondent takes its update branch instead
            // of inserting.
            rInfo.setPersisted(true);

            // A second row appears, for example, when more than one invitee is linked to this
            // respondent. Only the first row's values are kept; the rest are only logged.
            if (rs.next()) {
                log.warn(StringTable.get(160440) + id);
            }

            if (comments) {
                ArrayList questions	= sInfo.getQuestions();
                ResponseDB matrix	= new ResponseDB();
                int size	= questions.size();

                // Only questions up to the stored last response index are loaded, capped by the
                // question count. With 10 questions and last response 4, list indices 0 to 3, that
                // is questions 1 to 4, are read.
                for (int i=0; (i < size) && (i < rInfo.getLastResponse());
                         i++) {
                    Question thisQuestion	= (Question)questions.get(i);
                    Response slots	= null;

                    try {
                        // The survey supplies the response object for the 1-based index i + 1. The
                        // object gets this respondent's id before ResponseDB fills it on the same
                        // connection.
                        slots = sInfo.getResponse(i + 1);
                    } catch (ResponseException e) {
                        // Wrapped with code 2, so callers see only a SurveyException.
                        throw new SurveyException(2, StringTable.get(160496) + e.getMessage());
                    }

                    slots.setRespondentId(id);
                    matrix.load(conn, thisQuestion, slots);

                    // Responses with no stored row are not set, so saveResponses finds their slots empty
                    // and loads them again.
                    if (slots.isPersisted()) {
                        rInfo.setResponse(i + 1, slots);
                    }
                }

                // Set only when answers were loaded; a load without comments leaves the skipped
                // flag untouched.
                rInfo.setSkipped(true);
            }

            // Positions the respondent at its stored last response and resets the answered state,
            // whether or not answers were loaded.
            rInfo.setCurrentResponse(rInfo.getLastResponse());
            rInfo.resetAnswered();

            // Closed and nulled before loadVariables opens its own statement on the same
            // connection, so finally does not close it a second time.
            stmt.close();
            stmt	= null;

            // Attribute rows are read only when the row's flag says they exist, reusing this
            // connection.
            if(attributesExist) {
                loadVariables(conn, rInfo);
            }

        } catch (SQLException sqle) {
            // Only SQLException is wrapped here; the ResponseException from the loop has already
            // been turned into a SurveyException above.
            throw new SurveyException(StringTable.get(160517) + sqle.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160539) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160583) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160635) + e.getMessage());
                }
            }
        }

        return rInfo;
    }

    /**
     * Removes from ids every id that the survey query returns. Ids not in the map are skipped, and
     * the map is changed in place. Keys must be Long, since a Long key never equals an Integer or
     * String key.
     */
    public void removeCompletedRespondentIds(long surveyId, HashMap ids)
        throws SurveyException {
        PreparedStatement stmt	= null;
        ResultSet rs	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(160148));
            stmt.setLong(1, surveyId);
            rs	= stmt.executeQuery();

            while (rs.next()) {
                Long id	= new Long(rs.getLong(1));

                if (ids.get(id) != null) {
                    ids.remove(id);
                }
            }

            stmt.close();
            stmt	= null;
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(160213) + sqle.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160251) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160311) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160379) + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads one page of a survey's respondents, in ascending id order, into RespondentBean
     * objects. start and rows are handed to PagedQuery, which runs the query on the connection.
     */
    public ArrayList listRespondents(long surveyId, int start, int rows,
                                     boolean withEmail)
        throws SurveyException {
        PagedQuery	query	= null;
        ResultSetReader rs	= null;
        // rows also sizes the result list. A negative value throws IllegalArgumentException here,
        // before any connection is opened.
        ArrayList result	= new ArrayList(rows);
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            // Same outer-join choice as loadRespondent: the ANSI form unless the error reporter
            // says Oracle.
            String sql	= selectRespondentListSql;
            if (SystemGlobals.getErrorReporter().isOracle()) {
                sql	= selectRespondentListOuterSql;
            }
            query	= new PagedQuery(sql, start, rows);
            query.prepare(conn);

            query.setLong(1, surveyId);
            rs	= query.execute(conn);

            while (rs.next()) {
                RespondentBean bean	= new RespondentBean();
                bean.setRespondentId(rs.getLong(1));
                bean.setEntryDate(rs.getLong(2));
                bean.setCompletedDate(rs.getLong(3));
                // Email, column 4, is copied only on request; the invitee id in column 5 is copied
                // either way.
                if(withEmail){
                    bean.setEmail(rs.getString(4));
                }

                bean.setInviteeId(rs.getLong(5));

                result.add(bean);
            }
        } catch (SQLException sqle) {
            // Unlike the other methods, no statement is passed to the exception, because the query
            // is held by PagedQuery.
            throw new SurveyException(StringTable.get(159969) + sqle.toString(), null);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159995) + e.getMessage());
                }
            }

            // PagedQuery is closed between the reader and the connection, keeping the
            // inner-to-outer close order used elsewhere.
            if (query != null) {
                try {
                    query.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160043) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(160099) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Returns the first column of the first row for the respondent id, or 0 when there is none.
     * The statement text is fetched from StringTable.
     */
    public long findRespondentSurveyId(long respondentId)
        throws SurveyException {
        long result	= 0;
        PreparedStatement stmt	= null;
        ResultSet rs	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(159687));
            stmt.setLong(1, respondentId);
            rs	= stmt.executeQuery();

            if (rs.next()) {
                result	= rs.getLong(1);
            }
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(159750) + sqle.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159786) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159844) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159910) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Both overloads pass the report's group count and the value of its getSurveyId method to the
     * private version below, which binds that value only when the group count is nonzero.
     */
    public ArrayList listRespondentIds(SurveyProxy survey, SurveyDocument report)
        throws SurveyException {
        return listRespondentIds(survey, report.getGroupCount(), report.getSurveyId());
    }

    public ArrayList listRespondentIds(SurveyProxy survey, ReportDefinition report)
        throws SurveyException {
        return listRespondentIds(survey, report.getGroupCount(), report.getSurveyId());
    }

    /**
     * With groupCount 0, the survey's own id is bound; any other count selects a different
     * statement and binds reportId instead. Each id is added as a String read by getString, not as
     * a Long.
     */
    private ArrayList listRespondentIds(SurveyProxy survey, int groupCount, long reportId)
        throws SurveyException {
        ArrayList result	= new ArrayList();
        PreparedStatement stmt	= null;
        ResultSet rs	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            if (groupCount == 0) {
                stmt	= conn.prepareStatement(StringTable.get(159140));
                stmt.setLong(1, survey.getSurveyId());
            } else {
                stmt	= conn.prepareStatement(StringTable.get(159281));
                stmt.setLong(1, reportId);
            }

            rs	= stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getString(1));
            }
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(159432) + sqle.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159477) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159544) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159619) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Loads the responses that are not yet held by the respondent, keeping its index range.
     */
    public void saveResponses(Respondent rInfo, SurveyProxy survey)
        throws PipingException, SurveyException {
        Survey2 sInfo	= survey.getSurveyData();
        ArrayList questions	= sInfo.getQuestions();
        long id	= rInfo.getRespondentId();
        Connection conn	= null;

        // Read before the loop and written back after it, so the setResponse calls leave the range
        // as it was. Keep the save and the restore together.
        int min	= rInfo.getFirstAnswered();
        int max	= rInfo.getLastAnswered();

        try {
            conn	= ConnectionPoolManager.openConnection();

            // The array is indexed from 0, so slot i holds question i + 1. Only empty slots are
            // filled; responses already held stay as they are.
            Response[] slots	= rInfo.getResponses();

            int size	= questions.size();

            // Bounded like loadRespondent's loop, by the smaller of the question count and the
            // stored last response index.
            for (int i=0; (i < size) && (i < rInfo.getLastResponse()); i++) {
                if (slots[i] == null) {
                    Question question	= (Question)questions.get(i);
                    Response qInfo	= sInfo.getResponse(i + 1);
                    qInfo.setRespondentId(id);

                    ResponseDB matrix	= new ResponseDB();
                    matrix.load(conn, question, qInfo);

                    // A response with no stored row leaves its slot empty, so a later call tries
                    // it again.
                    if (qInfo.isPersisted()) {
                        rInfo.setResponse(i + 1, qInfo);
                    }
                }
            }

            // Set after the loop, even when no slot was filled.
            rInfo.setSkipped(true);

            rInfo.setFirstAnswered(min);
            rInfo.setLastAnswered(max);
        } catch (ResponseException pe) {
            throw new ResponseException(StringTable.get(159025) + pe.getMessage());
        } catch (Exception e) {
            throw new SurveyException(2, StringTable.get(159056) + Utilities.getStackTraceAsString(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(159086) + e.getMessage());
                }
            }
        }
    }

    /**
     * Collects a survey's respondent ids into a LongList, optionally only those after afterId. The
     * LongList starts with room for 1000 entries.
     */
    public LongList listRespondentIdsPaged(long surveyId, long afterId,
                                           boolean completes)
        throws SurveyException {
        LongList result	= new LongList(1000);
        PreparedStatement stmt	= null;
        ResultSet rs	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            // Statement text is built from StringTable fragments: a base chosen by afterId, an
            // optional fragment when completes is false, and a closing fragment that is always
            // appended. With afterId 0 and completes true, only the first base and the closing
            // fragment are used, and only parameter 1 is bound.
            String sql	= StringTable.get(158545);
            // Only a positive afterId picks the second base and binds parameter 2; 0 and negative
            // values behave the same.
            if (0 < afterId) {
                sql	= StringTable.get(158611);
            }
            if (!completes) {
                sql	+= StringTable.get(158759);
            }

            stmt	= conn.prepareStatement(sql + StringTable.get(158785));
            stmt.setLong(1, surveyId);
            if (0 < afterId) {
                stmt.setLong(2, afterId);
            }

            rs	= stmt.executeQuery();

            while (rs.next()) {
                result.add(new Long(rs.getLong(1)));
            }
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(158810) + sqle.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(158845) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(158902) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(158967) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Passing 0 as afterId takes the no-cursor path of listRespondentIdsPaged.
     */
    public LongList listAllRespondentIds(long surveyId, boolean completes)
        throws SurveyException {
        return listRespondentIdsPaged(surveyId, 0, completes);
    }

    /**
     * Removes everything stored for this respondent and then its own row. It then marks the
     * respondent unmodified, so the next saveRespondent writes the row through the first branch
     * again. Questions are cleared only up to the last index reached, fetched 1-based through
     * loadResponse.
     */
    public void replaceResponses(Respondent rInfo, SurveyProxy survey)
        throws SurveyException, PipingException {
        PreparedStatement stmt	= null;
        Connection conn	= null;
        long id	= rInfo.getRespondentId();

        try {
            conn	= ConnectionPoolManager.openConnection();

            // The first statement runs with the respondent id as its only parameter, before any
            // other step. It is closed and nulled so the variable can hold the final delete later.
            stmt	= conn.prepareStatement(StringTable.get(158341));
            stmt.setLong(1, id);
            stmt.executeUpdate();
            stmt.close();
            stmt	= null;

            // Attribute rows are removed on the same connection, before the answer rows.
            deleteAttributes(conn, id);

            ArrayList slists	= survey.getQuestions();
            int size	= slists.size();

            // ResponseDB deletes each question's rows on this connection, using the response that
            // loadResponse returns for that question.
            for (int i=0; (i < size) && (i < rInfo.getLastResponse()); i++) {
                int qidx	= i + 1;
                Question question	= (Question)slists.get(i);
                Response qInfo	= rInfo.loadResponse(qidx, survey);

                ResponseDB matrix	= new ResponseDB();
                matrix.delete(conn, question, qInfo);
            }

            // Invitee links and report links are handled before the row itself is deleted.
            unlinkInvitees(conn, id);

            deleteReportLinks(conn, id);

            stmt	= conn.prepareStatement(StringTable.get(79563));
            stmt.setLong(1, id);

            // Zero or several deleted rows are only logged; the method still marks the respondent
            // as not stored.
            int rows	= stmt.executeUpdate();

            if (rows < 1) {
                log.warn(StringTable.get(79613) + id);
            } else if (rows > 1) {
                log.warn(StringTable.get(79668) + id);
            }

            rInfo.setPersisted(false);

            stmt.close();
            stmt	= null;
        } catch (ResponseException pe) {
            throw new ResponseException(StringTable.get(158397) + pe.getMessage());
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(158420) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(158444) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(158498) + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes the respondent's attribute rows on the caller's connection, which stays open. An
     * SQLException becomes a SurveyException with code 2 and only the driver's message, without
     * the statement. The same StringTable key is also prepared directly in deleteSurveyRespondents
     * and purgeSmallBatch.
     */
    private void deleteAttributes(Connection conn, long id)
        throws SurveyException {
        PreparedStatement stmt	= null;
        try {
            stmt	= conn.prepareStatement(StringTable.get(85525));
            stmt.setLong(1, id);
            stmt.executeUpdate();
        }	catch(SQLException e) {
            throw new SurveyException(2, e.getMessage());
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                    stmt	= null;
                } catch(Exception e) {
                    log.warn(StringTable.get(158269) + e.getMessage());
                }
            }
        }
    }

    /**
     * Inserts or updates the respondent row and stores its changed responses and variables.
     */
    public void saveRespondent(Respondent rInfo, Survey2 sInfo)
        throws SurveyException {
        // isPersisted decides which statement writes the row. False binds ten values, starting
        // with the respondent and survey ids. True binds nine, with the respondent id last as the
        // row selector. Both branches then store the changed responses, and the variables when
        // they changed.
        if (log.isDebugEnabled()) {
            log.debug(StringTable.get(88184) + rInfo.getRespondentId());
        }

        PreparedStatement stmt	= null;
        Connection conn	= null;

        String sql	= null;
        ResponseDB matrix	= new ResponseDB();
        // where is replaced with a different StringTable text before each phase and appended to
        // the message of any SQLException, so the message shows which phase was running.
        String where	= StringTable.get(88229);

        try {
            conn	= ConnectionPoolManager.openConnection();

            long now	= SystemClock.getCurrentTime();
            // The in-memory lastSaved is set one above the timestamp written to the row: now 1000
            // stores 1000 and sets 1001.
            rInfo.setLastSaved(now + 1);

            if (!rInfo.isPersisted()) {
                where	= StringTable.get(88235);
                sql	= StringTable.get(88257);
                stmt	= conn.prepareStatement(sql);
                stmt.setLong(1, rInfo.getRespondentId());
                stmt.setLong(2, rInfo.getSurveyId());

                stmt.setString(3, rInfo.getIpAddress());
                stmt.setString(4, rInfo.getTicket());

                stmt.setLong(5, rInfo.getEntryDate());

                stmt.setLong(6, rInfo.getCompletedDate());

                // Raises the stored last response index to the last answered one before binding.
                // With last answered 7 and last response 5, 7 is written and kept in memory; a
                // higher last response is never lowered. The update branch below repeats this
                // raise.
                if (rInfo.getLastAnswered() > rInfo.getLastResponse()) {
                    rInfo.setLastResponse(rInfo.getLastAnswered());
                }

                stmt.setInt(7, rInfo.getLastResponse());
                stmt.setLong(8, now);
                // The attributes flag is written as one of two StringTable texts; loadRespondent
                // later reads the column back through Boolean.
                if(rInfo.getAttributesExist())
                    stmt.setString(9, StringTable.get(71044));
                else
                    stmt.setString(9, StringTable.get(71398));

                stmt.setString(10, rInfo.getLanguageCode());
            } else {
                where	= StringTable.get(88452);
                // The update text uses the same StringTable key as updateRespondentRecord, which
                // binds the same nine values.
                sql	= StringTable.get(87132);
                stmt	= conn.prepareStatement(sql);

                stmt.setString(1, rInfo.getIpAddress());
                stmt.setString(2, rInfo.getTicket());
                stmt.setLong(3, rInfo.getEntryDate());

                stmt.setLong(4, rInfo.getCompletedDate());

                if (rInfo.getLastAnswered() > rInfo.getLastResponse()) {
                    rInfo.setLastResponse(rInfo.getLastAnswered());
                }

                stmt.setInt(5, rInfo.getLastResponse());
                stmt.setLong(6, now);
                if(rInfo.getAttributesExist())
                    stmt.setString(7, StringTable.get(71044));
                else
                    stmt.setString(7, StringTable.get(71398));

                stmt.setString(8, rInfo.getLanguageCode());

                stmt.setLong(9, rInfo.getRespondentId());
            }

            // The row count is checked only for logging. With 0 rows, such as an update for a
            // missing row, the respondent is still marked as stored and its answers are still
            // written.
            int rows	= stmt.executeUpdate();

            if (rows < 1) {
                log.warn(StringTable.get(88479) + rInfo.getRespondentId());
            }

            if (rows > 1) {
                log.warn(StringTable.get(88536) + rInfo.getRespondentId());
            }

            // Set before the answers are stored, so a failure while storing them still sends the
            // next save down the update branch.
            rInfo.setPersisted(true);

            ArrayList questions	= sInfo.getQuestions();

            // A bound of 0 means no range is open. The range is inclusive and 1-based while the
            // question list is 0-based, hence i - 1. Questions whose bit is set are skipped here
            // and handled in the branch pass below. lastIndex is raised to i even when no slot is
            // held for that question.
            if ((rInfo.getFirstAnswered() > 0) && (rInfo.getLastAnswered() > 0)) {
                // Example: with first 3, last 5 and question 4's bit set, questions 3 and 5 are
                // stored from list indices 2 and 4, and question 4 is left to the branch pass.
                for (int i=rInfo.getFirstAnswered(); i <= rInfo.getLastAnswered();
                         i++) {
                    Response qInfo	= null;

                    if (!rInfo.getFilterValue(i)) {
                        Question question	= (Question)questions.get(i -
                            1);
                        qInfo	= rInfo.getResponse(i);
                        if (qInfo != null) {
                            if (log.isDebugEnabled()) {
                                log.debug(StringTable.get(88603) + i + StringTable.get(88644) + rInfo.getRespondentId() + StringTable.get(88662) + rInfo.getSurveyId());
                            }

                            // ResponseDB.store writes the held response for this question on the
                            // shared connection.
                            matrix.store(conn, question, qInfo);
                        }

                        if (i > rInfo.getLastResponse()) {
                            rInfo.setLastResponse(i);
                        }
                    }
                }
            }

            // Runs only when the survey has branches. For every question whose bit is set and that
            // the respondent holds, a stored one is first removed through
            // deleteResponsePersistent, and the held slot is then cleared in both cases.
            int rCount	= sInfo.getBranches().size();

            // The filter pass is 1-based and covers every question up to getQuestionCount, not
            // only the answered range.
            if (rCount > 0) {
                for (int i=1; i <= sInfo.getQuestionCount(); i++) {
                    if (rInfo.getFilterValue(i)) {
                        if (rInfo.hasResponse(i)) {
                            if (rInfo.getResponse(i).isPersisted()) {
                                where	= StringTable.get(88676) + i;
                                // deleteResponsePersistent is a Respondent method that gets the
                                // question and its 1-based index. where is set beforehand to
                                // include i, which reaches the message if an SQLException follows.
                                rInfo.deleteResponsePersistent(sInfo.getQuestion(i),
                                                     i);
                            }

                            rInfo.deleteResponse(i);
                        }
                    }
                }
            }

            // Variables are written only when present and changed. Attribute rows stored for this
            // respondent are removed first, then each variable is inserted as a new attribute
            // row.
            if(rInfo.getAttributesExist() && rInfo.isAttributesChanged() ) {
                where	= StringTable.get(88702);

                deleteAttributes(conn, rInfo.getRespondentId());

                where	= StringTable.get(88720);
                saveVariables(conn, rInfo);
            }

        } catch (SQLException sqle) {
            // Only SQLException is wrapped here, with the current where text and the statement. A
            // SurveyException from the helpers passes through as thrown.
            throw new SurveyException(StringTable.get(88737) + where +
                                        StringTable.get(1718) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(88767) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(88820) + e.getMessage());
                }
            }
        }
    }

    /**
     * Links each listed respondent to one report, with one insert per element. Elements must be
     * Long; any other type throws ClassCastException, which is not wrapped. An empty list opens
     * and closes a connection without running anything.
     */
    public void addRespondentsToReport(ArrayList respondentIds, long reportId)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            for (int i=0; i < respondentIds.size(); i++) {
                // Prepared, run and closed again for every element, so stmt is null between
                // iterations and finally closes only one left open by a failure. Respondent id
                // binds first and report id second, as in addRespondentToReport with the same
                // StringTable key.
                stmt	= conn.prepareStatement(StringTable.get(87797));
                stmt.setLong(1, ((Long)respondentIds.get(i)).longValue());
                stmt.setLong(2, reportId);
                stmt.executeUpdate();
                stmt.close();
                stmt	= null;
            }
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(88005) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(88047) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(88119) + e.getMessage());
                }
            }
        }
    }

    /**
     * Inserts one respondent-report link with the same statement text as addRespondentsToReport,
     * binding respondent id first and report id second.
     */
    public void addRespondentToReport(long respondentId, long reportId)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(87797));
            stmt.setLong(1, respondentId);
            stmt.setLong(2, reportId);

            stmt.executeUpdate();

            stmt.close();
            stmt	= null;
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(87868) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87896) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87954) + e.getMessage());
                }
            }
        }
    }

    /**
     * Removes one respondent-report link, binding respondent id first and report id second. The
     * number of rows removed is not checked.
     */
    public void removeRespondentFromReport(long respondentId, long reportId)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(87587));
            stmt.setLong(1, respondentId);
            stmt.setLong(2, reportId);

            stmt.executeUpdate();

            stmt.close();
            stmt	= null;
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(87660) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87688) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87746) + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes the respondent row the same way as saveRespondent's second branch, including the
     * last-index raise and lastSaved, but leaves responses alone.
     */
    public void updateRespondentRecord(Respondent rInfo)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            long now	= SystemClock.getCurrentTime();
            rInfo.setLastSaved(now + 1);

            stmt	= conn.prepareStatement(StringTable.get(87132));
            stmt.setString(1, rInfo.getIpAddress());
            stmt.setString(2, rInfo.getTicket());
            stmt.setLong(3, rInfo.getEntryDate());

            stmt.setLong(4, rInfo.getCompletedDate());

            if (rInfo.getLastAnswered() > rInfo.getLastResponse()) {
                rInfo.setLastResponse(rInfo.getLastAnswered());
            }

            stmt.setInt(5, rInfo.getLastResponse());
            stmt.setLong(6, now);
            if(rInfo.getAttributesExist())
                stmt.setString(7, StringTable.get(71044));
            else
                stmt.setString(7, StringTable.get(71398));

            stmt.setString(8, rInfo.getLanguageCode());
            stmt.setLong(9, rInfo.getRespondentId());

            // As in saveRespondent, 0 or several updated rows are only logged; a respondent with
            // no row stays without one, since only an update is run.
            int rows	= stmt.executeUpdate();
            if (rows < 1) {
                log.warn(StringTable.get(87316) + rInfo.getRespondentId());
            }
            if (rows > 1) {
                log.warn(StringTable.get(87378) + rInfo.getRespondentId());
            }

            // Same variable rewrite as the last step of saveRespondent, run on this connection.
            if(rInfo.getAttributesExist() && rInfo.isAttributesChanged() ) {
                deleteAttributes(conn, rInfo.getRespondentId());

                saveVariables(conn, rInfo);
            }

        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(87450) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87478) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87536) + e.getMessage());
                }
            }
        }
    }

    /**
     * For each id that the survey query returns, clears its attribute rows, answer rows, invitee
     * links and report links on one connection. A final statement bound with the survey id runs
     * after the loop.
     */
    public void deleteSurveyRespondents(long surveyId)
        throws SurveyException {
        PreparedStatement stmt	= null;
        PreparedStatement stmt2	= null;
        Connection conn	= null;
        ResultSet rs	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(86812));
            stmt.setLong(1, surveyId);
            rs	= stmt.executeQuery();

            while (rs.next()) {
                long id	= rs.getLong(1);

                // This relies on the connection allowing other statements to run while rs is still
                // open. stmt2 is closed and nulled per id, so finally sees only one left open by a
                // failure.
                stmt2	= conn.prepareStatement(StringTable.get(85525));
                stmt2.setLong(1, id);
                stmt2.executeUpdate();
                stmt2.close();
                stmt2	= null;

                // Per-id helper order is answers, invitee links, then report links. The attribute
                // statement above reuses the StringTable key of deleteAttributes inline.
                deleteResponses(conn, id);

                unlinkInvitees(conn, id);

                deleteReportLinks(conn, id);
            }

            stmt2	= conn.prepareStatement(StringTable.get(86871));
            stmt2.setLong(1, surveyId);
            stmt2.execute();
            stmt2.close();
            stmt2	= null;
        } catch (SQLException sqle) {
            // Both statements go to the exception, since the failure may be in the id query or in
            // a per-id statement.
            throw new SurveyException(StringTable.get(86917) + sqle.toString(), stmt,
                                        stmt2);
        } finally {
            // Close order here is stmt2, then the result set, then the id query, then the
            // connection.
            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(86952) + e.getMessage());
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87017) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(86952) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(87074) + e.getMessage());
                }
            }
        }
    }

    /**
     * First moves answer rows from old to new question ids across all respondents. It then runs
     * purgeBatch on the old survey until a call returns false, and finally runs one statement
     * binding newSurvey then oldSurvey and logs its row count. Its own connection is opened only
     * for that last step.
     */
    public void purgeRespondents(long oldSurvey, long newSurvey, long[][] links)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            log.debug(StringTable.get(86563));
            // links holds pairs of old and new question ids; an empty array moves nothing.
            // moveRespondentAnswers uses its own connections.
            moveRespondentAnswers(links);
            log.debug(StringTable.get(86612));

            // repeat until a batch reports nothing left
            while (purgeBatch(oldSurvey, purgeBatchSize)) {
            }

            log.debug(StringTable.get(86663));

            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(86722));
            stmt.setLong(1, newSurvey);
            stmt.setLong(2, oldSurvey);
            int rcount	= stmt.executeUpdate();

            log.info(StringTable.get(86780) + rcount + StringTable.get(85691) + oldSurvey);
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(85701) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85735) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85855) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs one per-row statement for up to batchSize ids from the old survey's query, on one
     * connection, and returns whether the query had rows left. With exactly 1000 rows and a batch
     * size of 1000, all are handled and false is returned; with 1001, the last row is read but not
     * processed, and true is returned.
     */
    private boolean purgeBatch(long oldSurvey, long batchSize)
        throws SurveyException {
        Connection conn	= null;
        PreparedStatement stmt	= null;
        PreparedStatement stmt2	= null;
        ResultSet rs	= null;
        int count	= 0;
        boolean loop	= false;

        try {
            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(86016));
            stmt.setLong(1, oldSurvey);

            rs	= stmt.executeQuery();

            while (rs.next()) {
                // The check runs before processing, so the row that trips it is read but not
                // handled. The next call starts over with a fresh query.
                if (count >= batchSize) {
                    log.debug(StringTable.get(86157));
                    loop	= true;
                    break;
                }

                long id	= rs.getLong(1);

                stmt2	= conn.prepareStatement(StringTable.get(86247));
                stmt2.setLong(1, id);
                stmt2.executeUpdate();
                stmt2.close();
                stmt2	= null;
                count++;
            }

            log.debug(StringTable.get(86307) + count);
            return loop;
        } catch (SQLException sqle) {
            // Both statements go to the exception, since either the id query or the per-row
            // statement may have failed.
            throw new SurveyException(StringTable.get(86364) + sqle.toString(), stmt,
                                        stmt2);
        } finally {
            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(86395) + e.getMessage());
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(86456) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(86395) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(86509) + e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike purgeRespondents, answers are moved per respondent inside each batch, and no
     * survey-wide statement runs before or after the loop.
     */
    public void purgeRespondentsFully(long oldSurvey, long newSurvey,
                                      long[][] links)
        throws SurveyException {
        // repeat until a batch reports nothing left
        while (purgeSmallBatch(oldSurvey, newSurvey, links,
                               purgeSmallBatchSize)) {
        }
    }

    /**
     * Hands the single-value query and the survey id to QueryHelper. An SQLException becomes a
     * SurveyException with code 2 and the full stack trace text.
     */
    public long countRespondents(long surveyId)
        throws SurveyException {
        try {
            return QueryHelper.queryLong(null,
                                         StringTable.get(85912),
                                         surveyId, 0);
        } catch (SQLException sqle) {
            throw new SurveyException(2,
                                        StringTable.get(85975) + Utilities.getStackTraceAsString(sqle));
        }
    }

    /**
     * For up to batchSize ids from the old survey's query, runs the attribute-delete statement,
     * moves the respondent's answers through moveQuestionAnswers, then runs a statement binding
     * newSurvey and the id. Like purgeBatch, it returns true when rows were left over.
     */
    private boolean purgeSmallBatch(long oldSurvey, long newSurvey,
                                    long[][] links, long batchSize)
        throws SurveyException {
        PreparedStatement stmt	= null;
        PreparedStatement stmt2	= null;
        Connection conn	= null;
        ResultSet rs	= null;
        int count	= 0;
        boolean loop	= false;

        try {
            log.debug(StringTable.get(85222));

            conn	= ConnectionPoolManager.openConnection();

            stmt	= conn.prepareStatement(StringTable.get(85304));
            stmt.setLong(1, oldSurvey);

            rs	= stmt.executeQuery();

            while (rs.next()) {
                if (count >= batchSize) {
                    log.debug(StringTable.get(85385));
                    loop	= true;
                    break;
                }

                long id	= rs.getLong(1);

                stmt2	= conn.prepareStatement(StringTable.get(85525));
                stmt2.setLong(1, id);
                stmt2.executeUpdate();
                stmt2.close();
                stmt2	= null;

                // moveQuestionAnswers opens its own connection per statement, separate from conn
                // and the still-open rs. With 2 links, that is 26 opens per respondent, or 7800
                // for a full batch of 300.
                moveQuestionAnswers(id, links);
                stmt2	= conn.prepareStatement(StringTable.get(85586));
                stmt2.setLong(1, newSurvey);
                stmt2.setLong(2, id);
                stmt2.executeUpdate();
                stmt2.close();
                stmt2	= null;
                count++;
            }

            // Logged at info with the count handled in this call, which is at most batchSize.
            log.info(StringTable.get(85648) + count + StringTable.get(85691) + oldSurvey);
            return loop;
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(85701) + sqle.toString(), stmt,
                                        stmt2);
        } finally {
            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85735) + e.getMessage());
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85799) + e.getMessage());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85735) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85855) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs thirteen single-parameter statements for one respondent on the caller's connection.
     * stmt is cleared after each close, so the exception and finally refer only to the statement
     * that failed. Any exception, not only SQLException, becomes a SurveyException.
     */
    private void deleteResponses(Connection conn, long id)
        throws SurveyException {
        PreparedStatement stmt	= null;

        try {
            // If one statement fails, the later ones are skipped and those already run are not
            // undone here. Callers get a SurveyException that carries the failing statement.
            stmt	= conn.prepareStatement(StringTable.get(84377));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84433));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84489));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84545));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84602));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84655));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84712));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84770));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84824));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84889));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(84955));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(85017));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt	= null;

            stmt	= conn.prepareStatement(StringTable.get(85072));
            stmt.setLong(1, id);
            stmt.execute();
            stmt.close();
            stmt = null;
        } catch (Exception sqle) {
            throw new SurveyException(StringTable.get(85126) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(85159) + e.getMessage());
                }
            }
        }
    }

    /**
     * For each link row, with index 0 holding the old question id and index 1 the new one, runs
     * each of the thirteen statements with the new id bound first and the old id second. Each run
     * opens and closes its own pooled connection, so 3 links give 39 runs and 39 connections.
     */
    private void moveRespondentAnswers(long[][] links)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            // Thirteen statement texts in a fixed order; each link runs all of them before the
            // next link starts.
            String[] sql	= { StringTable.get(83127),
                                    StringTable.get(83195),
                                    StringTable.get(83263),
                                    StringTable.get(83331),
                                    StringTable.get(83400),
                                    StringTable.get(83465),
                                    StringTable.get(83534),
                                    StringTable.get(83604), StringTable.get(83670),
                                    StringTable.get(83747),
                                    StringTable.get(83825),
                                    StringTable.get(83899), StringTable.get(83966) };

            for (int i = 0; i < links.length; i++) {
                // A row shorter than two entries throws ArrayIndexOutOfBoundsException, which the
                // catch below wraps like an SQL error. A null links array fails the same way, with
                // NullPointerException.
                long oldQ	= links[i][0];
                long newQ	= links[i][1];

                for (int j = 0; j < sql.length; j++) {
                    String thisSql	= sql[j];

                    // A connection is opened per statement and closed right after it, so none is
                    // held between runs. finally closes only one left open by a failure.
                    conn	=
                        ConnectionPoolManager.openConnection();
                    log.debug(StringTable.get(84032));
                    stmt	= conn.prepareStatement(thisSql);
                    stmt.setLong(1, newQ);
                    stmt.setLong(2, oldQ);

                    log.debug(StringTable.get(84081) + thisSql + StringTable.get(84120) + newQ + StringTable.get(84128) + oldQ + StringTable.get(325));
                    stmt.execute();
                    log.debug(StringTable.get(84136));
                    stmt.close();
                    stmt	= null;

                    log.debug(StringTable.get(84179));
                    conn.close();
                    conn	= null;
                }
            }
        } catch (Exception sqle) {
            // The catch takes any Exception, so runtime failures also surface as a SurveyException
            // carrying the open statement.
            throw new SurveyException(StringTable.get(84228) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(84260) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(84322) + e.getMessage());
                }
            }
        }
    }

    /**
     * The same loop as moveRespondentAnswers, limited to one respondent. Each statement binds the
     * new question id, the old one, then id, on its own connection.
     */
    private void moveQuestionAnswers(long id, long[][] links)
        throws SurveyException {
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            String[] sql	= { StringTable.get(81770),
                                    StringTable.get(81859),
                                    StringTable.get(81948),
                                    StringTable.get(82037),
                                    StringTable.get(82127),
                                    StringTable.get(82213),
                                    StringTable.get(82303),
                                    StringTable.get(82394),
                                    StringTable.get(82481),
                                    StringTable.get(82579),
                                    StringTable.get(82678),
                                    StringTable.get(82773), StringTable.get(82861) };

            for (int i = 0; i < links.length; i++) {
                long oldQ	= links[i][0];
                long newQ	= links[i][1];

                for (int j = 0; j < sql.length; j++) {
                    conn	=
                        ConnectionPoolManager.openConnection();
                    stmt	= conn.prepareStatement(sql[j]);
                    stmt.setLong(1, newQ);
                    stmt.setLong(2, oldQ);
                    stmt.setLong(3, id);

                    stmt.execute();
                    stmt.close();
                    stmt	= null;

                    conn.close();
                    conn	= null;
                }
            }
        } catch (Exception sqle) {
            throw new SurveyException(StringTable.get(82948) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(82990) + e.getMessage());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(83062) + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the respondent's attribute rows on the caller's connection and passes column 2 as the
     * name and column 3 as the value to setAttribute, one call per row in the query's order. With
     * no rows, no setAttribute call is made.
     */
    private void loadVariables(Connection conn, Respondent rInfo)
        throws SurveyException {
        PreparedStatement stmt	= null;
        ResultSet rs	= null;

        try {
            stmt	= conn.prepareStatement(StringTable.get(81461));
            stmt.setLong(1, rInfo.getRespondentId());

            rs	= stmt.executeQuery();

            while(rs.next()) {
                rInfo.setAttribute(rs.getString(2), rs.getString(3));
            }

        }	catch(SQLException e) {
            throw new SurveyException(StringTable.get(81610) + e.toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                    rs	= null;
                } catch(Exception e) {
                    log.warn(StringTable.get(81648) + e.getMessage());
                }
            }

            if(stmt != null) {
                try {
                    stmt.close();
                    stmt	= null;
                } catch(Exception e) {
                    log.warn(StringTable.get(81705) + e.getMessage());
                }
            }
        }
    }

    /**
     * Inserts one attribute row per entry of the respondent's attribute map; a null or empty map
     * inserts nothing. Entries come in HashMap iteration order, which is unspecified.
     */
    private void saveVariables(Connection conn, Respondent rInfo)
        throws SurveyException {
        PreparedStatement stmt	= null;

        try {
            HashMap variables	= rInfo.getAttributes();

            if(variables != null && variables.size() > 0) {

                String name	= null;

                for(Iterator i=variables.keySet().iterator();i.hasNext();) {
                    name	= (String)i.next();

                    // Values are cast to String. Any other type throws ClassCastException, which
                    // is not wrapped, while finally still closes the statement.
                    String value	= (String)variables.get(name);

                    stmt	= conn.prepareStatement(StringTable.get(81239));
                    // Each row gets a new id from SequenceIdAllocator on this same connection,
                    // bound first, followed by name, value and respondent id.
                    stmt.setLong(1, SequenceIdAllocator.nextId(conn, 49));
                    stmt.setString(2, name);
                    stmt.setString(3, value);
                    stmt.setLong(4, rInfo.getRespondentId());

                    stmt.execute();
                    stmt.close();
                    stmt = null;
                }
            }

        }	catch(SQLException e) {
            throw new SurveyException(StringTable.get(81364) + e.toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception e) {
                    log.warn(StringTable.get(81397) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs one StringTable statement bound with the respondent id on the caller's connection,
     * which it leaves open. replaceResponses, deleteSurveyRespondents and deleteRespondent call it
     * among their other delete steps.
     */
    private void unlinkInvitees(Connection conn, long id)
        throws SurveyException {
        PreparedStatement stmt	= null;

        try {
            stmt	= conn.prepareStatement(StringTable.get(81078));
            stmt.setLong(1, id);
            stmt.execute();
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(81138) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(81172) + e.getMessage());
                }
            }
        }
    }

    /**
     * Same shape as unlinkInvitees, with a different statement key. replaceResponses and
     * deleteSurveyRespondents call it right after unlinkInvitees, while deleteRespondent calls it
     * first.
     */
    private void deleteReportLinks(Connection conn, long id)
        throws SurveyException {
        PreparedStatement stmt	= null;

        try {
            stmt	= conn.prepareStatement(StringTable.get(80908));
            stmt.setLong(1, id);
            stmt.execute();
        } catch (SQLException sqle) {
            throw new SurveyException(StringTable.get(80965) + sqle.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(81005) + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads one page of a survey's respondent ids with PagedQuery, starting at 0; rows sizes both
     * the page and the LongList.
     */
    public LongList listRespondentIdsOfSurvey(long surveyId, int rows)
        throws SurveyException {
        // Built before the try, so finally can close it unconditionally. A failure in its
        // constructor propagates unwrapped.
        PagedQuery query	= new PagedQuery(StringTable.get(79874), 0, rows);
        LongList result	= new LongList(rows);
        Connection conn	= null;
        ResultSetReader rows2	= null;

        try {
            conn	= ConnectionPoolManager.openConnection();
            query.prepare(conn);

            query.setLong(1, surveyId);
            rows2	= query.execute(conn);

            while (rows2.next()) {
                long id	= rows2.getLong(1);
                result.add(new Long(id));
            }

            // Closed and nulled on success so finally skips it; on failure, finally closes it.
            rows2.close();
            rows2	= null;
        } catch (SQLException sqle) {
            throw new SurveyException(2,
                                        StringTable.get(79964) + sqle.toString());
        } finally {
            if (rows2 != null) {
                try {
                    rows2.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(79998) + e.getMessage());
                }
            }
            try {
                query.close();
            } catch (Exception e) {
                // Reuses the warning text from listRespondents for a failed PagedQuery close.
                log.warn(StringTable.get(160043) + e.getMessage());
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(80054) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Deletes a respondent together with all responses
     */
    public void deleteRespondent(long respondentId)
        throws SurveyException{
        PreparedStatement stmt	= null;
        Connection conn	= null;

        try {
            // Report links, attributes, answer rows and invitee links are cleared on this one
            // connection. The row itself is then deleted with the same statement text that
            // replaceResponses uses last.
            conn	= ConnectionPoolManager.openConnection();

            deleteReportLinks(conn, respondentId);

            deleteAttributes(conn, respondentId);

            deleteResponses(conn, respondentId);

            unlinkInvitees(conn, respondentId);

            stmt = conn.prepareStatement(StringTable.get(79563));
            stmt.setLong(1, respondentId);
            int rows	= stmt.executeUpdate();
            // As in replaceResponses, 0 or several deleted rows are only logged.
            if (rows < 1) {
                log.warn(StringTable.get(79613) + respondentId);
            } else if (rows > 1) {
                log.warn(StringTable.get(79668) + respondentId);
            }

        } catch (SQLException ex) {
            // Only SQLException is caught, and it is replaced by a fixed message with code 2, so
            // the driver's details are not carried. A SurveyException from the helpers passes
            // through with its own message.
            throw new SurveyException(2, StringTable.get(79729));
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(79750) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(79817) + e.getMessage());
                }
            }
        }
    }
}
