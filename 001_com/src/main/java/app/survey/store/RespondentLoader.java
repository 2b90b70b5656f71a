/*
 * Loads a survey's respondents one at a time, each with its attributes and stored answers, for a
 * caller that loops on nextRespondent and reads getRespondent. During construction the code
 * chooses a mode from ConfigEntry checks. In cache mode it builds a list of respondent ids through
 * RespondentDao and loads each one through RespondentManager.getNotCachedRespondent. Otherwise it
 * opens the respondent query and thirteen answer queries, all ordered by respondent id and limited
 * to ids above lastRespondentId, and wraps each answer cursor in a ResultSetContainer that caches
 * the current row. For every respondent row, the loaders move each container forward to the
 * matching rows and copy them into Response objects. After four minutes the cursors are reopened,
 * resuming after the last loaded id, and closeResources releases every cursor, statement and
 * connection.
 */
package app.survey.store;

import app.report.SurveyDocument;
import strings.StringTable;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Streams Respondent objects (with attributes and answers) out of the datastore
 * one at a time. In cached mode it delegates to RespondentManager.getNotCachedRespondent;
 * in database mode it opens a bank of result sets and walks them in lockstep
 * with the Respondent result set.
 */
public class RespondentLoader {

    // loader modes
    private static final int MODE_CACHE    = 1;
    /**
     * This is the default, and detectMode keeps it unless any of ConfigEntry's C, D or E token
     * checks is true.
     */
    private static final int MODE_DATABASE = 2;

    // connection strategies
    private static final int CONNECTION_NONE   = 0;
    /**
     * In this mode openConnections opens sharedConnection plus one more connection stored at index
     * 0 of connections, and connectionFor hands sharedConnection to every bank.
     */
    private static final int CONNECTION_SINGLE = 1;
    /**
     * In this mode connectionFor gives each bank its own connection from connections, and
     * openConnections opens SLOT_COUNT of them in addition to sharedConnection.
     */
    private static final int CONNECTION_POOLED = 2;

    // re-open the cursors every 4 minutes
    private static final long REFRESH_INTERVAL_MS = 240000L;
    // rows fetched per round trip
    private static final int FETCH_SIZE = 50;

    // index into `containers` and `statements` for each SQL bank
    private static final int SLOT_0  = 0;  // attributes
    private static final int SLOT_1  = 1;  // question states
    private static final int SLOT_2  = 2;  // numerics
    private static final int SLOT_3  = 3;  // multiple answer flags
    private static final int SLOT_4  = 4;  // multiple answer texts
    private static final int SLOT_5  = 5;  // free-text answers
    private static final int SLOT_6  = 6;  // matrix placeholder cells
    private static final int SLOT_7  = 7;  // matrix numeric cells
    private static final int SLOT_8  = 8;  // matrix text cells
    private static final int SLOT_9  = 9;  // essay placeholder rows
    private static final int SLOT_10 = 10; // essay numeric values
    private static final int SLOT_11 = 11; // essay text values
    private static final int SLOT_12 = 12; // free-text piping values
    /**
     * This sets the size of the containers, statements and connections lists, and closeResources
     * walks indexes 0 to 12 of each.
     */
    private static final int SLOT_COUNT = 13;

    // respondent query; columns map to the reads in nextRespondent
    private static final String SQL_RESPONDENT =
        "SELECT R.RespondentId, R.IPAddress, R.Ticket, R.EntryDate, " +
        "R.CompletedDate, R.LastResponse, I.InviteeId, " +
        "R.LanguageCode, R.AttributesExist, R.SurveyId " +
        "FROM OPS_Respondent R " +
        "left outer join OPS_Invitee I on R.RespondentId = I.RespondentId " +
        "WHERE R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentId ";

    // attribute bank lookup
    private static final String SQL_ATTRIBUTES =
        "SELECT RA.RespondentAttributeId, RA.AttributeName, " +
        "RA.StringValue, RA.RespondentId " +
        "FROM OPS_Respondent R, OPS_RespondentAttribute RA " +
        "WHERE R.RespondentId = RA.RespondentId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID ";

    // essay placeholder rows (no value yet, just existence)
    private static final String SQL_ESSAY =
        "SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, " +
        "RE.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseEssay RE " +
        "WHERE R.RespondentId = RE.RespondentId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

    /**
     * Bank 11 uses this query, and because of the inner join only essay fields that have a text
     * row appear. Column 3 is FieldIndex, 4 is RespondentId and 5 is TextValue, matching kinds11
     * and the reads in loadEssayTexts.
     */
    private static final String SQL_ESSAY_TEXT =
        "SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, " +
        "RE.RespondentId, RET.TextValue " +
        "FROM OPS_Respondent R, OPS_ResponseEssay RE, " +
        "OPS_ResponseEssayText RET " +
        "WHERE R.RespondentId = RE.RespondentId " +
        "AND RE.ResponseEssayId = RET.ResponseEssayId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

    /**
     * Bank 10 uses this query, and only essay fields with a numeric row appear. Column 5 is
     * LongValue and 6 is DecValue, which loadEssayNumbers picks between by field type.
     */
    private static final String SQL_ESSAY_NUM =
        "SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, " +
        "RE.RespondentId, REN.LongValue, REN.DecValue " +
        "FROM OPS_Respondent R, OPS_ResponseEssay RE, " +
        "OPS_ResponseEssayNum REN " +
        "WHERE R.RespondentId = RE.RespondentId " +
        "AND RE.ResponseEssayId = REN.ResponseEssayId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

    // rating values
    @SuppressWarnings("unused")
    private static final String SQL_RATING =
        "SELECT RT.QuestionId, RT.Value, RT.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseRating RT " +
        "WHERE R.RespondentId = RT.RespondentId " +
        "AND R.SurveyId = ? " +
        " AND R.RespondentId > ? ORDER BY R.RespondentID ";

    // multiple-answer flags
    private static final String SQL_MULTI =
        "SELECT RMO.ResponseMultipleOptionId, RMO.QuestionId, " +
        "RMO.OptionIndex, RMO.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseMultipleOption RMO " +
        "WHERE R.RespondentId = RMO.RespondentId " +
        "AND R.SurveyId = ?  AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID, RMO.QuestionId, RMO.OptionIndex ";

    /**
     * Bank 4 uses this query, joining option flags to their text rows, so options without text are
     * absent. Column 4 is RespondentId and 5 is TextValue.
     */
    private static final String SQL_MULTI_TEXT =
        "SELECT RMO.ResponseMultipleOptionId, RMO.QuestionId, " +
        "RMO.OptionIndex, RMO.RespondentId, RMOT.TextValue " +
        "FROM OPS_Respondent R, " +
        "OPS_ResponseMultipleOption RMO, " +
        "OPS_ResponseMultipleOptionText RMOT " +
        "WHERE R.RespondentId = RMO.RespondentId " +
        "AND RMO.ResponseMultipleOptionId = RMOT.ResponseMultipleOptionId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID, RMO.QuestionId, RMO.OptionIndex ";

    // numeric values
    @SuppressWarnings("unused")
    private static final String SQL_NUMERIC =
        "SELECT RN.QuestionId, RN.LongValue, RN.DecValue, " +
        "RN.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseNumeric RN " +
        "WHERE R.RespondentId = RN.RespondentId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID ";

    // dropdown values
    @SuppressWarnings("unused")
    private static final String SQL_DROPDOWN =
        "SELECT RD.QuestionId, RD.TextValue, RD.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseDropdown RD " +
        "WHERE R.RespondentId = RD.RespondentId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID ";

    // matrix cells
    @SuppressWarnings("unused")
    private static final String SQL_MATRIX =
        "SELECT RM.ResponseMatrixId, RM.QuestionId, " +
        "RM.RowPosition, RM.ColumnPosition, RM.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseMatrix RM " +
        "WHERE R.RespondentId = RM.RespondentId " +
        "AND R.SurveyId = ? " +
        "AND R.RespondentId > ? ORDER BY R.RespondentID ";

    /**
     * Bank 7 uses this query. Columns 3 and 4 are row and column, 5 is RespondentId, 6 is
     * LongValue and 7 is DecValue. It is ordered only by respondent, which is enough because each
     * cell is written by its own position.
     */
    private static final String SQL_MATRIX_NUM =
        "SELECT RM.ResponseMatrixId, RM.QuestionId, " +
        "RM.RowPosition, RM.ColumnPosition, RM.RespondentId, " +
        "RMN.LongValue, RMN.DecValue  " +
        "FROM OPS_Respondent R, OPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixNum RMN " +
        "WHERE R.RespondentId = RM.RespondentId " +
        "AND RM.ResponseMatrixId = RMN.ResponseMatrixId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID ";

    /**
     * Bank 8 uses this query, with the same first five columns as the numeric matrix query and
     * TextValue in column 6.
     */
    private static final String SQL_MATRIX_TEXT =
        "SELECT RM.ResponseMatrixId, RM.QuestionId, " +
        "RM.RowPosition, RM.ColumnPosition, RM.RespondentId, " +
        "RMT.TextValue " +
        "FROM OPS_Respondent R, OPS_ResponseMatrix RM, " +
        "OPS_ResponseMatrixText RMT " +
        "WHERE R.RespondentId = RM.RespondentId " +
        "AND RM.ResponseMatrixId = RMT.ResponseMatrixId " +
        "AND R.SurveyId = ? AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID ";

    // lookup free text values
    private static final String SQL_FREE_TEXT =
        "SELECT RF.TextValue, RF.QuestionId, RF.RespondentId " +
        "FROM OPS_Respondent R, OPS_ResponseFreeText RF " +
        "WHERE R.RespondentId = RF.RespondentId " +
        "AND R.SurveyId = ?  AND R.RespondentId > ? " +
        "ORDER BY R.RespondentID ";

    /**
     * This fragment joins OPS_ReportRespondent and ends in AND, so it can stand in front of a
     * query's own conditions. A query that carries it has three placeholders in order: report id,
     * survey id, last respondent id.
     */
    private static final String SQL_REPORT_FILTER =
        " , OPS_ReportRespondent RR " +
        "WHERE RR.RespondentId = R.RespondentId " +
        "AND RR.ReportId = ? AND ";

    /**
     * This supplies the survey id, the questions and the survey data, and nextRespondent returns
     * false at once when it is null.
     */
    private SurveyProxy survey;
    // optional report filter, restricts respondents to those of the report
    private SurveyDocument filter;
    // closed with the other resources; not opened in this class
    private Connection mainConnection;
    // time the connections were opened, so we know when to refresh
    private long lastRefreshTime;
    // the respondent currently being loaded
    private Respondent currentRespondent;
    // the cursor over the respondent query
    private ResultSet respondentResults;

    // the banks and their containers/statements/connections
    private ArrayList containers;
    /**
     * These are the per-bank PreparedStatements, stored by openSlot so that closeResources can
     * close them.
     */
    private ArrayList statements;
    private PreparedStatement respondentStatement;
    /**
     * Every query runs on this connection unless connectionMode is CONNECTION_POOLED. It is opened
     * with auto-commit off and switched back to auto-commit before it is closed.
     */
    private Connection sharedConnection;
    /**
     * These are the per-bank connections. Single mode fills only index 0, pooled mode fills all
     * thirteen, and the other entries stay null.
     */
    private ArrayList connections;
    // maps question id to the 1-based index used in the interview
    private HashMap questionIndexMap;

    // id of the last loaded respondent; queries resume after it
    private long lastRespondentId = 0;
    // ids to walk through when in cache mode
    private LongList pending;

    // defaults
    private int mode = MODE_DATABASE;
    /**
     * configureConnectionMode overwrites this during initialize, so the initializer here only
     * matters before that call.
     */
    private int connectionMode = CONNECTION_SINGLE;
    /**
     * This is set only when a cursor runs out after at least one respondent was returned, so an
     * empty survey leaves it false while nextRespondent returns false.
     */
    private boolean exhausted;
    /**
     * This becomes true once any respondent was read, in either mode, and it gates the exhausted
     * flag.
     */
    private boolean hasCurrent;
    // index into `pending` used in cache mode
    private int position;

    private static final Logger log = Logger.getLogger(StringTable.lookup(3181));

    /**
     * Without a filter every respondent of the survey is eligible. All setup runs here, so in
     * database mode the connections and cursors are already open when the constructor returns.
     */
    public RespondentLoader(SurveyProxy survey) throws SurveyException {
        this.survey = survey;
        initialize();
    }

    /**
     * A filter with a positive group count limits loading to that report's respondents, while a
     * null filter or zero groups gives the same result as the one-argument constructor.
     */
    public RespondentLoader(SurveyProxy survey, SurveyDocument filter) throws SurveyException {
        this.survey = survey;
        this.filter = filter;
        initialize();
    }

    /**
     * This returns null before the first nextRespondent, after a call that returned false, and
     * after a call that threw, because nextRespondent clears it first.
     */
    public Respondent getRespondent() {
        return currentRespondent;
    }

    /**
     * This moves to the next respondent and fills currentRespondent, returning true when one was
     * loaded. In cache mode the work is delegated and the database cursors are never touched.
     */
    public boolean nextRespondent() throws SurveyException {
        currentRespondent = null;
        if (survey == null) {
            return false;
        }
        if (mode == MODE_CACHE) {
            return nextCachedRespondent();
        }

        // This may close and reopen every cursor. The new queries bind lastRespondentId, so the
        // first row they return is the respondent after the last one handed out.
        refreshIfStale();

        Respondent interview;
        String languageCode = null;
        long languageId = 0;
        int entryKind = 0;

        try {
            // respondent cursor
            try {
                // When next() finds no row, exhausted is set only if some respondent was already
                // returned. An SQLException from next() also ends the walk with false.
                if (!respondentResults.next()) {
                    if (hasCurrent) {
                        exhausted = true;
                    }
                    return false;
                }
            } catch (SQLException sqlEx) {
                return false;
            }

            hasCurrent = true;
            long id = respondentResults.getLong(1);
            // The getters below follow the column order of the respondent query: 1 id, 2 IP
            // address, 3 ticket, 4 entry date, 5 completed date, 6 last response, 7 invitee id.
            interview = new Respondent(id, survey.getSurveyData());
            interview.setIpAddress(respondentResults.getString(2));
            interview.setTicket(respondentResults.getString(3));
            interview.setEntryDate(respondentResults.getLong(4));
            interview.setCompletedDate(respondentResults.getLong(5));
            interview.setLastResponse(respondentResults.getInt(6));
            // The invitee comes from a left outer join, so a respondent without one gets 0,
            // because getLong returns 0 for SQL NULL.
            interview.setInviteeId(respondentResults.getLong(7));
            interview.setLanguageCode(respondentResults.getString(8));
            // Column 9 is R.AttributesExist and column 10 is R.SurveyId, and the latter is what
            // setSurveyId receives below.
            languageCode = respondentResults.getString(9);
            languageId = respondentResults.getLong(10);
            // Boolean parsing gives 1 only for the text "true" in any case. For example "TRUE"
            // gives 1, while "1", "yes" or null give 0, and then attributes are not loaded.
            entryKind = new Boolean(languageCode).booleanValue() ? 1 : 0;
            interview.setSurveyId(languageId);
            interview.setPersisted(true);
        } catch (SQLException sqlEx) {
            // Any failed column read becomes SurveyException code 2 with the driver message
            // appended to a StringTable text.
            throw new SurveyException(
                2,
                StringTable.lookup(305689) + sqlEx.getMessage());
        }

        // This is set before any bank is read, because alignContainer and isCurrentRow compare
        // each bank row against currentRespondent's id.
        currentRespondent = interview;

        if (entryKind == 1) {
            loadAttributes(interview);
        }

        loadAllAnswers(interview);

        // This is recorded only after every bank loaded, so a loader exception leaves it at the
        // previous id, and a later refresh restarts with this respondent.
        lastRespondentId = interview.getRespondentId();
        return true;
    }

    public boolean isExhausted() throws SurveyException {
        return exhausted;
    }

    /**
     * This closes the respondent cursor, the bank cursors, the bank statements, sharedConnection,
     * the per-bank connections and then mainConnection. Each field or list entry is nulled once
     * closed, so a second call skips them. The first SQLException stops the rest and is rethrown
     * as SurveyException code 2.
     */
    public void closeResources() throws SurveyException {
        // Dropping the id list makes any later nextCachedRespondent return false.
        pending = null;

        try {
            if (respondentResults != null) {
                respondentResults.close();
                respondentResults = null;
            }

            if (containers != null) {
                for (int i = 0; i < SLOT_COUNT; i++) {
                    ResultSetContainer slot = (ResultSetContainer) containers.get(i);
                    if (slot != null) {
                        ResultSet rs = slot.getResultSet();
                        if (rs != null) {
                            rs.close();
                            // Clearing the cursor also clears the container's cached values, while
                            // its closed and exhausted flags stay as they were.
                            slot.setResultSet(null);
                        }
                    }
                }
            }

            if (statements != null) {
                for (int i = 0; i < SLOT_COUNT; i++) {
                    PreparedStatement ps = (PreparedStatement) statements.get(i);
                    if (ps != null) {
                        ps.close();
                        statements.set(i, null);
                    }
                }
            }

            if (sharedConnection != null) {
                // openConnections turned auto-commit off, and it is turned back on before the
                // connection is closed.
                sharedConnection.setAutoCommit(true);
                sharedConnection.close();
                sharedConnection = null;
            }

            if (connections != null) {
                for (int i = 0; i < SLOT_COUNT; i++) {
                    Connection conn = (Connection) connections.get(i);
                    if (conn != null) {
                        conn.close();
                        connections.set(i, null);
                    }
                }
            }

            if (mainConnection != null) {
                mainConnection.setAutoCommit(true);
                mainConnection.close();
                mainConnection = null;
            }
        } catch (SQLException sqlEx) {
            throw new SurveyException(2, sqlEx.getMessage());
        }
    }

    /**
     * Order matters here: the mode and connection strategy are fixed first. Cache mode only builds
     * the id list and returns, leaving containers, statements and connections null. Database mode
     * builds the question index, sizes the three lists, creates containers, opens connections and
     * then runs the queries, since openSlot needs all of them.
     */
    private void initialize() throws SurveyException {
        detectMode();
        configureConnectionMode();

        if (mode == MODE_CACHE) {
            try {
                initFilter();
            } catch (SurveyException se) {
                throw new SurveyException(2, se.getMessage());
            } catch (app.exception.SurveyException se) {
                throw new SurveyException(2, se.getMessage());
            }
            return;
        }

        buildQuestionIndex();

        containers = new ArrayList(SLOT_COUNT);
        // ArrayList.set throws for an index at or past size, so each list is first filled with
        // SLOT_COUNT nulls before slots are assigned by index.
        padWithNulls(containers, SLOT_COUNT);
        statements = new ArrayList(SLOT_COUNT);
        padWithNulls(statements, SLOT_COUNT);
        connections = new ArrayList(SLOT_COUNT);
        padWithNulls(connections, SLOT_COUNT);

        initContainers();
        openConnections();
        runQueries();
    }

    // column kinds: 0 int, 1 long, 2 string, 3 double
    private void initContainers() {
        // Each kinds array has one entry per SELECT column, in order, and readColumns uses it to
        // pre-read every column of a fetched row. For example {1, 2, 2, 1} reads
        // RespondentAttributeId as long, AttributeName and StringValue as strings, and
        // RespondentId as long.
        int[] kinds0 = {1, 2, 2, 1};
        ResultSetContainer slot0 = newContainer(StringTable.lookup(305321), kinds0);
        containers.set(SLOT_0, slot0);

        // Bank 1 rows are QuestionId (long), state code (int) and RespondentId (long), as
        // loadQuestionStates reads them.
        int[] kinds1 = {1, 0, 1};
        ResultSetContainer slot1 = newContainer(StringTable.lookup(305353), kinds1);
        containers.set(SLOT_1, slot1);

        // Bank 2 rows are QuestionId, a long value, a double value and RespondentId, matching the
        // columns 1, 2, 3 and 4 that loadNumericAnswers reads.
        int[] kinds2 = {1, 1, 3, 1};
        ResultSetContainer slot2 = newContainer(StringTable.lookup(305379), kinds2);
        containers.set(SLOT_2, slot2);

        int[] kinds3 = {1, 1, 0, 1};
        ResultSetContainer slot3 = newContainer(StringTable.lookup(305406), kinds3);
        containers.set(SLOT_3, slot3);

        // Bank 4 has the five columns of the multiple-option text query, ending with the text in
        // column 5.
        int[] kinds4 = {1, 1, 0, 1, 2};
        ResultSetContainer slot4 = newContainer(StringTable.lookup(305434), kinds4);
        containers.set(SLOT_4, slot4);

        // Bank 5 rows are QuestionId, text and RespondentId, as loadFreeTexts reads them.
        int[] kinds5 = {1, 2, 1};
        ResultSetContainer slot5 = newContainer(StringTable.lookup(305466), kinds5);
        containers.set(SLOT_5, slot5);

        int[] kinds6 = {1, 1, 0, 0, 1};
        ResultSetContainer slot6 = newContainer(StringTable.lookup(305494), kinds6);
        containers.set(SLOT_6, slot6);

        // Bank 7 has seven columns: matrix id, question, row, column, respondent, long value and
        // decimal value.
        int[] kinds7 = {1, 1, 0, 0, 1, 1, 3};
        ResultSetContainer slot7 = newContainer(StringTable.lookup(305520), kinds7);
        containers.set(SLOT_7, slot7);

        int[] kinds8 = {1, 1, 0, 0, 1, 2};
        ResultSetContainer slot8 = newContainer(StringTable.lookup(305549), kinds8);
        containers.set(SLOT_8, slot8);

        int[] kinds9 = {1, 1, 0, 1};
        ResultSetContainer slot9 = newContainer(StringTable.lookup(305579), kinds9);
        containers.set(SLOT_9, slot9);

        int[] kinds10 = {1, 1, 0, 1, 1, 3};
        ResultSetContainer slot10 = newContainer(StringTable.lookup(305604), kinds10);
        containers.set(SLOT_10, slot10);

        int[] kinds11 = {1, 1, 0, 1, 2};
        ResultSetContainer slot11 = newContainer(StringTable.lookup(305632), kinds11);
        containers.set(SLOT_11, slot11);

        // Bank 12 starts with the text column, then QuestionId and RespondentId, which is why
        // loadFreeTextValues reads the string from column 1.
        int[] kinds12 = {2, 1, 1};
        ResultSetContainer slot12 = newContainer(StringTable.lookup(305661), kinds12);
        containers.set(SLOT_12, slot12);
    }

    /**
     * A null list is left alone, and otherwise count null entries are appended after any entries
     * already present.
     */
    private void padWithNulls(ArrayList list, int count) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            list.add(null);
        }
    }

    /**
     * Cache mode is chosen when the config entry built from the system error reporter passes any
     * of the C, D or E token checks. Otherwise database mode stays.
     */
    private void detectMode() {
        mode = MODE_DATABASE;
        ConfigEntry entry = ConfigEntry.of(SystemGlobals.getErrorReporter());
        if (entry.nameContainsTokenD()
            || entry.nameContainsTokenE()
            || entry.nameContainsTokenC()) {
            mode = MODE_CACHE;
        }
    }

    /**
     * E is tested before D, and each selects CONNECTION_NONE with its own debug message. Every
     * other entry, including one that passes only the C check, gets CONNECTION_SINGLE.
     */
    private void configureConnectionMode() {
        ConfigEntry entry = ConfigEntry.of(SystemGlobals.getErrorReporter());
        if (entry.nameContainsTokenE()) {
            connectionMode = CONNECTION_NONE;
            log.debug(StringTable.lookup(305108));
            return;
        }
        if (entry.nameContainsTokenD()) {
            connectionMode = CONNECTION_NONE;
            log.debug(StringTable.lookup(305183));
            return;
        }
        log.debug(StringTable.lookup(305253));
        connectionMode = CONNECTION_SINGLE;
    }

    private void openConnections() throws SurveyException {
        // CONNECTION_NONE is only chosen together with cache mode, and cache mode returns from
        // initialize before reaching this method.
        if (connectionMode == CONNECTION_NONE) {
            return;
        }

        // The extra connections are 1 in single mode or SLOT_COUNT (13) in pooled mode, always in
        // addition to sharedConnection.
        int count = 1;
        if (connectionMode == CONNECTION_POOLED) {
            count = SLOT_COUNT;
        }

        try {
            sharedConnection = ConnectionPoolManager.openConnection();
            sharedConnection.setAutoCommit(false);

            for (int i = 0; i < count; i++) {
                Connection conn = ConnectionPoolManager.openConnection();
                conn.setAutoCommit(false);
                connections.set(i, conn);
            }
        } catch (SQLException sqlEx) {
            throw new SurveyException(2, StringTable.lookup(305084));
        }

        // The refresh clock starts only after all connections opened, and refreshIfStale measures
        // elapsed time from here.
        lastRefreshTime = SystemClock.getCurrentTime();
    }

    /**
     * With no filter, or a filter with zero groups, every respondent id of the survey is listed.
     * Otherwise listRespondentIdsPaged receives the filter's survey id as its second argument, and
     * the detailed flag is true in every branch.
     */
    private void initFilter() throws SurveyException, app.exception.SurveyException {
        boolean detailed = true;
        RespondentDao dao = new RespondentDao();
        if (filter == null) {
            pending = dao.listAllRespondentIds(survey.getSurveyId(), detailed);
            return;
        }
        if (filter.getGroupCount() == 0) {
            pending = dao.listAllRespondentIds(survey.getSurveyId(), detailed);
            return;
        }
        pending = dao.listRespondentIdsPaged(survey.getSurveyId(), filter.getSurveyId(), detailed);
    }

    private void runQueries() throws SurveyException {
        try {
            // The respondent cursor opens first, and then banks 0 to 12 each fetch their first row
            // inside openSlot.
            respondentResults = openResultSet(SQL_RESPONDENT, respondentStatement);

            openSlot(StringTable.lookup(303387), 0, SLOT_0);
            openSlot(StringTable.lookup(303626), 0, SLOT_1);
            openSlot(StringTable.lookup(303826), 0, SLOT_2);
            openSlot(SQL_MULTI, 0, SLOT_3);
            // SLOT_0 and SLOT_1 serve here only as the numbers 0 and 1 for nextRow. Banks 0 to 11
            // start with 0, and bank 12 starts with 1, which pre-reads column 1 as a string.
            openSlot(SQL_MULTI_TEXT, SLOT_0, SLOT_4);
            openSlot(StringTable.lookup(304043), SLOT_0, SLOT_5);
            openSlot(StringTable.lookup(304248), SLOT_0, SLOT_6);
            openSlot(SQL_MATRIX_NUM, SLOT_0, SLOT_7);
            openSlot(SQL_MATRIX_TEXT, SLOT_0, SLOT_8);
            openSlot(StringTable.lookup(304493), SLOT_0, SLOT_9);
            openSlot(SQL_ESSAY_NUM, SLOT_0, SLOT_10);
            openSlot(SQL_ESSAY_TEXT, SLOT_0, SLOT_11);
            openSlot(StringTable.lookup(304746), SLOT_1, SLOT_12);
        } catch (SQLException sqlEx) {
            // Any failure closes whatever was opened so far and is then rethrown as
            // SurveyException code 2 with the exception text.
            closeResources();
            throw new SurveyException(
                2,
                StringTable.lookup(304952) + sqlEx.toString());
        } catch (Exception ex) {
            closeResources();
            throw new SurveyException(
                2,
                StringTable.lookup(305009) + ex.toString());
        }
    }

    private void refreshIfStale() throws SurveyException {
        // A reopen happens only after strictly more than 240000 ms. For example, if the
        // connections opened at t=0, a call at t=240000 keeps the cursors and one at t=240001
        // reopens everything.
        if (REFRESH_INTERVAL_MS < SystemClock.getCurrentTime() - lastRefreshTime) {
            closeResources();
            openConnections();
            runQueries();
        }
    }

    private ResultSetContainer newContainer(String sql, int[] columnKinds) {
        ResultSetContainer container = new ResultSetContainer(sql, columnKinds);
        // Containers start open, and openSlot marks one closed when its first fetch finds no row.
        container.setClosed(false);
        return container;
    }

    private boolean nextCachedRespondent() {
        if (mode != MODE_CACHE) {
            throw new IllegalStateException(StringTable.lookup(303299));
        }

        // A null list, whether never built or cleared by closeResources, ends the walk without
        // touching exhausted.
        if (pending == null) {
            return false;
        }

        // At the end of the list, exhausted is set only if at least one respondent was returned.
        if (pending.size() <= position) {
            if (hasCurrent) {
                exhausted = true;
            }
            return false;
        }

        Long id = pending.get(position);
        hasCurrent = true;

        try {
            // A PersistenceException leaves position unchanged, so the next call tries the same id
            // again.
            currentRespondent = RespondentManager.getNotCachedRespondent(survey, id.longValue());
            // Advances only after getNotCachedRespondent returns.
            position++;
        } catch (PersistenceException se) {
            // The failure is rewrapped with code 2 and a call-trace entry, keeping only the
            // message.
            PersistenceException pe = new PersistenceException(2, se.getMessage());
            pe.addMethodCallTrace(StringTable.lookup(303370));
            throw pe;
        }

        return true;
    }

    /**
     * Parameters are bound by the report filter. Without filter groups, 1 is the survey id and 2
     * is lastRespondentId. With groups, 1 is the filter's survey id, 2 the survey id and 3
     * lastRespondentId. For example, survey 7, filter survey 3 and last id 120 bind 3, 7 and 120.
     */
    private ResultSet openResultSet(String sql, PreparedStatement ps) throws SQLException {
        long sessionId = survey.getSurveyId();
        int paramIndex = 2;
        int argIndex = 1;
        int valueIndex = 1;

        String rewritten = rewriteSql(sql);
        if (filter != null) {
            // with a report filter the report id takes the first parameter
            if (0 < filter.getGroupCount()) {
                valueIndex = 2;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(StringTable.lookup(303103) + rewritten);
        }

        PreparedStatement statement = sharedConnection.prepareStatement(rewritten);
        // The fetch size of 50 rows per round trip is set on both the statement and the result
        // set.
        statement.setFetchSize(FETCH_SIZE);
        statement.setLong(valueIndex, sessionId);
        if (filter != null) {
            if (0 < filter.getGroupCount()) {
                statement.setLong(argIndex, filter.getSurveyId());
                paramIndex = 3;
            }
        }
        statement.setLong(paramIndex, lastRespondentId);

        ResultSet result = statement.executeQuery();
        result.setFetchSize(FETCH_SIZE);
        return result;
    }

    /**
     * The SQL changes only when the filter has groups, through a regular-expression replaceAll
     * whose pattern and replacement both come from StringTable. In every other case the text
     * passes through unchanged.
     */
    private String rewriteSql(String sql) {
        String rewritten = sql;
        if (filter != null) {
            if (0 < filter.getGroupCount()) {
                rewritten = sql.replaceAll(StringTable.lookup(303148), StringTable.lookup(303154));
                log.debug(StringTable.lookup(303245) + rewritten);
            }
        }
        return rewritten;
    }

    /**
     * Parameters are bound exactly as in openResultSet, but on connectionFor(slot). The statement
     * is stored before binding so closeResources can close it even if binding or execution fails.
     * The first row is fetched here, so each container starts on its first row, or closed when the
     * result is empty.
     */
    private ResultSetContainer openSlot(String sql, int advanceDelta, int slot) throws SQLException {
        long sessionId = survey.getSurveyId();
        int paramIndex = 2;
        int argIndex = 1;
        int valueIndex = 1;

        String rewritten = rewriteSql(sql);
        if (filter != null) {
            // with a report filter the report id takes the first parameter
            if (0 < filter.getGroupCount()) {
                valueIndex = 2;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(StringTable.lookup(303103) + rewritten);
        }

        Connection conn = connectionFor(slot);
        PreparedStatement statement = null;

        statement = conn.prepareStatement(rewritten);
        statements.set(slot, statement);
        statement.setFetchSize(FETCH_SIZE);
        statement.setLong(valueIndex, sessionId);
        if (filter != null) {
            if (0 < filter.getGroupCount()) {
                statement.setLong(argIndex, filter.getSurveyId());
                paramIndex = 3;
            }
        }
        statement.setLong(paramIndex, lastRespondentId);

        ResultSet result = statement.executeQuery();
        result.setFetchSize(FETCH_SIZE);

        ResultSetContainer container = (ResultSetContainer) containers.get(slot);
        container.setResultSet(result);
        // An empty result marks the container closed, so alignContainer and isCurrentRow skip this
        // bank for every respondent until the next refresh.
        if (!container.nextRow(advanceDelta)) {
            container.setClosed(true);
        }
        return container;
    }

    /**
     * Only pooled mode uses per-bank connections, and every other mode returns sharedConnection.
     */
    private Connection connectionFor(int slot) throws SQLException {
        if (connectionMode == CONNECTION_POOLED) {
            return (Connection) connections.get(slot);
        }
        return sharedConnection;
    }

    /**
     * Maps question id (Long) to its position 1..getQuestionCount(). If an id repeats, the later
     * position wins. Keys are Long, so lookups must box to Long as indexOfQuestion does.
     */
    private void buildQuestionIndex() throws SurveyException {
        if (questionIndexMap == null) {
            questionIndexMap = new HashMap();
        }

        // getQuestionCount is called again on each pass, and positions start at 1. For example,
        // three questions with ids 40, 41 and 52 map to 1, 2 and 3.
        for (int i = 1; i <= survey.getQuestionCount(); i++) {
            long id = survey.getQuestionAt(i).getQuestionId();
            questionIndexMap.put(new Long(id), new Integer(i));
        }
    }

    // bank 0 -- respondent attributes (key, name, value, key)
    private void loadAttributes(Respondent interview) throws SurveyException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_0);
        try {
            int respIdCol = 4;
            int multiAnswerMode = 0;
            // The result of alignContainer is not used here, and the isCurrentRow check below
            // decides whether the current row belongs to this respondent.
            alignContainer(container, respIdCol, multiAnswerMode);
            if (!isCurrentRow(container, respIdCol)) {
                return;
            }
            // All loaders share this loop shape: handle the current row, advance, and stop at the
            // first row of another respondent. That row stays current for the next respondent's
            // alignContainer.
            do {
                String name = container.readString(2);
                String value = container.readString(3);
                interview.setAttribute(name, value);
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(303055) + sqlEx.getMessage());
        }
    }

    // banks 1..N -- answers for the current respondent
    private void loadAllAnswers(Respondent interview) throws SurveyException {
        // The banks run in this order: essays (11, then 10, then 9), ratings (1), multiple choice
        // (3, then 4), numerics (2), dropdowns (5), matrix (6, then 7, then 8) and bank 12 last.
        // Each writes into the Response that loadResponse returns for the question and then stores
        // it with setResponse.
        loadTextPlaceholders(interview);
        loadQuestionStates(interview);
        loadMultipleFlags(interview);
        loadNumericAnswers(interview);
        loadFreeTexts(interview);
        loadMatrixCells(interview);
        loadFreeTextValues(interview);
    }

    // bank 9 + banks 10/11 -- essay placeholders, numerics, and text values
    private void loadTextPlaceholders(Respondent interview) throws SurveyException {
        int respIdCol = 4;
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_9);
        // Banks 11 and 10 are read only when bank 9 has a row for this respondent, because the
        // method returns before calling them otherwise.
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        try {
            // Bank 10 runs after bank 11, so for a field present in both, its setFieldValue call
            // is the later one.
            loadEssayTexts(interview, respIdCol);
            loadEssayNumbers(interview, respIdCol);
            do {
                long questionId = container.readLong(2);
                int qIndex = indexOfQuestion(questionId);
                Response slots = interview.loadResponse(qIndex, survey);
                int slotIndex = container.readInt(3);
                // Only items with tag field type 2 get a ResponseValue from the placeholder row.
                // Other items keep whatever banks 11 and 10 stored.
                if (survey.getQuestionAt(qIndex).getTagFieldAt(slotIndex).getFieldType() == 2) {
                    slots.setFieldValue(slotIndex, new ResponseValue());
                    interview.setResponse(qIndex, slots);
                }
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302941) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302983) + pe.getMessage());
        }
    }

    /**
     * An unknown id gives 0, which lies outside the 1-based positions that buildQuestionIndex
     * stores. The lookup key must be a Long, because an Integer key would never match.
     */
    private int indexOfQuestion(long id) {
        Integer resolved = (Integer) questionIndexMap.get(new Long(id));
        if (resolved != null) {
            return resolved.intValue();
        }
        return 0;
    }

    /**
     * Kinds other than 4 and 5 still store an empty ResponseValue and mark the question complete.
     */
    private void loadEssayNumbers(Respondent interview, int respIdCol)
        throws SurveyException, SQLException, ResponseException {
        // Each row is one essay field, where column 3 is FieldIndex, 5 is LongValue and 6 is
        // DecValue.
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_10);
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        do {
            long questionId = container.readLong(2);
            int qIndex = indexOfQuestion(questionId);
            Response slots = interview.loadResponse(qIndex, survey);
            int slotIndex = container.readInt(3);
            ResponseValue value = new ResponseValue();
            int kind = survey.getQuestionAt(qIndex).getTagFieldAt(slotIndex).getFieldType();
            // kind 4 reads LongValue, kind 5 reads DecValue
            switch (kind) {
                case 4:
                    long lng = container.readLong(5);
                    value.setLongValue(lng);
                    break;
                case 5:
                    double dbl = container.readDouble(6);
                    value.setDecValue(dbl);
                    break;
                default:
                    break;
            }
            slots.setFieldValue(slotIndex, value);
            // Among the essay loaders only this one marks the Response persisted, while
            // loadEssayTexts and the bank 9 loop do not.
            slots.setPersisted(true);
            interview.setResponse(qIndex, slots);
        } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
    }

    /**
     * There is no field-type check here, so every bank 11 row stores its text in the field named
     * by column 3.
     */
    private void loadEssayTexts(Respondent interview, int respIdCol)
        throws SurveyException, SQLException, ResponseException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_11);
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        do {
            long questionId = container.readLong(2);
            int qIndex = indexOfQuestion(questionId);
            Response slots = interview.loadResponse(qIndex, survey);
            int slotIndex = container.readInt(3);
            String text = container.readString(5);
            ResponseValue value = new ResponseValue();
            value.setTextValue(text);
            slots.setFieldValue(slotIndex, value);
            interview.setResponse(qIndex, slots);
        } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
    }

    /**
     * Columns: QuestionId 1, state 2, RespondentId 3. The slots for these questions must be
     * RatingResponse, or the cast throws ClassCastException.
     */
    private void loadQuestionStates(Respondent interview) throws SurveyException {
        // RespondentId is column 3 in bank 1, so alignment and the loop check read column 3 rather
        // than 4.
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_1);
        int respIdCol = 3;
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        try {
            do {
                long questionId = container.readLong(1);
                int qIndex = indexOfQuestion(questionId);
                Response slots = interview.loadResponse(qIndex, survey);
                int stateCode = container.readInt(2);
                // Same rule as the other loaders: the cast fails with ClassCastException unless
                // loadResponse returned this subtype.
                RatingResponse state = (RatingResponse) slots;
                // The state code is stored unchanged as the rating. For example, a row (question
                // 40, state 3) sets the rating of question 40's position to 3.
                state.setRatingValue(stateCode);
                state.setPersisted(true);
                interview.setResponse(qIndex, slots);
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302828) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302871) + pe.getMessage());
        }
    }

    /**
     * Each bank 3 row marks one option index of a question as chosen, and its rows come sorted by
     * question and option index.
     */
    private void loadMultipleFlags(Respondent interview) throws SurveyException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_3);
        int respIdCol = 4;
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        try {
            do {
                long questionId = container.readLong(2);
                int qIndex = indexOfQuestion(questionId);
                Response slots = interview.loadResponse(qIndex, survey);
                int optionIdx = container.readInt(3);
                // The cast needs the question's Response to be a MultipleResponse. A
                // ClassCastException is not among the exceptions caught below, so it leaves the
                // method unchanged.
                MultipleResponse answer = (MultipleResponse) slots;
                answer.setOptionValue(optionIdx, true);
                answer.setPersisted(true);
                interview.setResponse(qIndex, slots);
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));

            // Bank 4 texts load after the flags, and only when bank 3 had a row for this
            // respondent. Their SQL and response errors get this method's messages.
            loadMultipleTexts(interview, respIdCol);
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302699) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302750) + pe.getMessage());
        }
    }

    /**
     * The text from column 5 goes into the option's text value, separate from the true flag that
     * bank 3 set.
     */
    private void loadMultipleTexts(Respondent interview, int respIdCol)
        throws SurveyException, SQLException, ResponseException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_4);
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        do {
            long questionId = container.readLong(2);
            int qIndex = indexOfQuestion(questionId);
            Response slots = interview.loadResponse(qIndex, survey);
            int optionIdx = container.readInt(3);
            String text = container.readString(5);
            MultipleResponse answer = (MultipleResponse) slots;
            ResponseValue value = new ResponseValue();
            value.setTextValue(text);
            answer.setOptionTextValue(optionIdx, value);
            answer.setPersisted(true);
            interview.setResponse(qIndex, slots);
        } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
    }

    /**
     * Line type 1 reads LongValue (column 2) and line type 2 reads DecValue (column 3). Any other
     * type stores an empty ResponseValue, still marked complete. The question must be a QuestionNumeric
     * or the cast throws.
     */
    private void loadNumericAnswers(Respondent interview) throws SurveyException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_2);
        int respIdCol = 4;
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        try {
            do {
                // Bank 2 starts with QuestionId, so it is read from column 1, unlike the banks
                // that start with a row id.
                long questionId = container.readLong(1);
                int qIndex = indexOfQuestion(questionId);
                ResponseValue value = new ResponseValue();
                // The question is fetched and cast before the Response is loaded, so a question
                // that is not a QuestionNumeric fails here before loadResponse runs.
                QuestionNumeric question = (QuestionNumeric) survey.getQuestionAt(qIndex);

                if (question.getNumericType() == 1) {
                    long lng = container.readLong(2);
                    value.setLongValue(lng);
                }
                if (question.getNumericType() == 2) {
                    double dbl = container.readDouble(3);
                    value.setDecValue(dbl);
                }

                Response slots = interview.loadResponse(qIndex, survey);
                NumericResponse answer = (NumericResponse) slots;
                answer.setNumericValue(value);
                answer.setPersisted(true);
                interview.setResponse(qIndex, slots);
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302584) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302628) + pe.getMessage());
        }
    }

    /**
     * Bank 5 rows fill dropdown selections, where column 2's text becomes the selected value and
     * the Response must be a DropdownResponse.
     */
    private void loadFreeTexts(Respondent interview) throws SurveyException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_5);
        int respIdCol = 3;
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        try {
            do {
                long questionId = container.readLong(1);
                int qIndex = indexOfQuestion(questionId);
                Response slots = interview.loadResponse(qIndex, survey);
                String text = container.readString(2);
                DropdownResponse value = (DropdownResponse) slots;
                value.setSelectedValue(text);
                value.setPersisted(true);
                interview.setResponse(qIndex, slots);
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302467) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302512) + pe.getMessage());
        }
    }

    private void loadMatrixCells(Respondent interview) throws SurveyException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_6);
        // RespondentId is column 5 in banks 6, 7 and 8, so this one value also serves the numeric
        // and text loaders called below.
        int respIdCol = 5;
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        try {
            do {
                long questionId = container.readLong(2);
                int qIndex = indexOfQuestion(questionId);
                Response slots = interview.loadResponse(qIndex, survey);
                int rowPos = container.readInt(3);
                int colPos = container.readInt(4);
                MatrixResponse matrix = (MatrixResponse) slots;
                // setCellValue and getCellType both take the column before the row, while the
                // query gives the row in column 3 and the column in column 4. Every bank 6 row
                // starts as an empty ResponseValue.
                matrix.setCellValue(colPos, rowPos, new ResponseValue());
                matrix.setPersisted(true);
                interview.setResponse(qIndex, slots);
            } while (container.nextRow(0) && isCurrentRow(container, respIdCol));

            // Numbers load before texts, and neither runs when bank 6 has no row for this
            // respondent.
            loadMatrixNumbers(interview, respIdCol);
            loadMatrixTexts(interview, respIdCol);
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302354) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302397) + pe.getMessage());
        }
    }

    private void loadMatrixTexts(Respondent interview, int respIdCol)
        throws SurveyException, SQLException, ResponseException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_8);
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        do {
            long questionId = container.readLong(2);
            int qIndex = indexOfQuestion(questionId);
            Response slots = interview.loadResponse(qIndex, survey);
            int rowPos = container.readInt(3);
            int colPos = container.readInt(4);
            MatrixResponse matrix = (MatrixResponse) slots;
            ResponseValue value = new ResponseValue();
            QuestionMatrix question = (QuestionMatrix) survey.getQuestionAt(qIndex);
            int kind = question.getCellType(colPos, rowPos);

            // only cell kinds 2 and 5 take the TextValue column
            if (kind == 2 || kind == 5) {
                value.setTextValue(container.readString(6));
                matrix.setCellValue(colPos, rowPos, value);
            }

            // This line runs for every row, including cells whose kind is not 2 or 5. Those cells
            // keep what bank 6 or 7 stored, but the matrix is still flagged persisted.
            matrix.setPersisted(true);
            interview.setResponse(qIndex, slots);
        } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
    }

    private void loadMatrixNumbers(Respondent interview, int respIdCol)
        throws SurveyException, SQLException, ResponseException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_7);
        if (!alignContainer(container, respIdCol, 0)) {
            return;
        }
        do {
            long questionId = container.readLong(2);
            int qIndex = indexOfQuestion(questionId);
            Response slots = interview.loadResponse(qIndex, survey);
            int rowPos = container.readInt(3);
            int colPos = container.readInt(4);
            MatrixResponse matrix = (MatrixResponse) slots;
            ResponseValue value = new ResponseValue();
            QuestionMatrix question = (QuestionMatrix) survey.getQuestionAt(qIndex);
            // cell kind 6 reads LongValue, kind 7 reads DecValue
            int kind = question.getCellType(colPos, rowPos);
            if (kind == 6) {
                int lng = container.readInt(6);
                value.setLongValue(lng);
            }
            // The cell type is read again, and because kinds 6 and 7 exclude each other, at most
            // one of the two values is set.
            kind = question.getCellType(colPos, rowPos);
            if (kind == 7) {
                double dbl = container.readDouble(7);
                value.setDecValue(dbl);
            }
            // Every row writes its cell, so a kind other than 6 or 7 replaces the bank 6 entry
            // with another empty ResponseValue.
            matrix.setCellValue(colPos, rowPos, value);
            matrix.setPersisted(true);
            interview.setResponse(qIndex, slots);
        } while (container.nextRow(0) && isCurrentRow(container, respIdCol));
    }

    /**
     * Bank 12 is the only bank advanced with nextRow(1), so column 1 (the text) is cached first on
     * each fetch. setResponseValue sets a whole-question value, and it runs after all other banks
     * for this respondent.
     */
    private void loadFreeTextValues(Respondent interview) throws SurveyException {
        ResultSetContainer container = (ResultSetContainer) containers.get(SLOT_12);
        int respIdCol = 3;
        int firstCol = 1;
        try {
            if (!alignContainer(container, respIdCol, firstCol)) {
                return;
            }
            do {
                String text = container.readString(firstCol);
                long questionId = container.readLong(2);
                int qIndex = indexOfQuestion(questionId);
                Response slots = interview.loadResponse(qIndex, survey);
                ResponseValue value = new ResponseValue();
                value.setTextValue(text);
                slots.setResponseValue(value);
                slots.setPersisted(true);
                interview.setResponse(qIndex, slots);
            } while (container.nextRow(firstCol) && isCurrentRow(container, respIdCol));
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302237) + sqlEx.getMessage());
        } catch (ResponseException pe) {
            throw new SurveyException(
                2,
                StringTable.lookup(302282) + pe.getMessage());
        }
    }

    /**
     * This moves the container past rows of respondents with smaller ids, then reports whether the
     * row it stops on is the current respondent's, relying on every bank being sorted by
     * RespondentId like the respondent query. For example, with current id 12 and rows 9, 10, 12
     * it skips two rows and returns true. With rows 9, 15 it stops at 15, returns false and leaves
     * 15 for a later respondent.
     */
    private boolean alignContainer(ResultSetContainer container, int respIdCol, int advanceDelta)
        throws SurveyException {
        try {
            if (container.isClosed()) {
                return false;
            }
            // Exhausted means the last fetch found no row, so there is nothing left to compare.
            if (container.isExhausted()) {
                return false;
            }
            long respondentId = currentRespondent.getRespondentId();
            long rowId = container.readLong(respIdCol);
            // If the cursor runs out while skipping, the method returns false and the container is
            // now exhausted for every later respondent.
            while (respondentId > rowId) {
                if (!container.nextRow(advanceDelta)) {
                    return false;
                }
                rowId = container.readLong(respIdCol);
            }
            // A row with a larger id stays current and is matched when that respondent's turn
            // comes.
            if (respondentId != rowId) {
                return false;
            }
            return true;
        } catch (SQLException sqlEx) {
            throw new SurveyException(
                2,
                StringTable.lookup(302189) + sqlEx.getMessage());
        }
    }

    /**
     * This does not test isExhausted. The loops call it after nextRow returned true through &&, so
     * a row is on the cursor then.
     */
    private boolean isCurrentRow(ResultSetContainer container, int respIdCol) throws SQLException {
        if (container.isClosed()) {
            return false;
        }
        long id = container.readLong(respIdCol);
        if (id == currentRespondent.getRespondentId()) {
            return true;
        }
        return false;
    }

    /**
     * This wraps one bank's cursor with closed and exhausted flags and per-row value caches keyed
     * by 1-based column. nextRow clears the caches and pre-reads every column by its declared
     * kind, so the loaders' later reads of the current row are answered from the caches.
     */
    public class ResultSetContainer {

        /**
         * The indexes list holds boxed 0 to 30, so a column number above 30 makes indexes.get
         * throw IndexOutOfBoundsException.
         */
        private static final int MAX_INDEX = 30;
        private static final int KIND_INT    = 0;
        private static final int KIND_LONG   = 1;
        private static final int KIND_STRING = 2;
        private static final int KIND_DOUBLE = 3;

        private ResultSet resultSet;
        /**
         * Only the owner sets this flag, through setClosed in newContainer and openSlot, and
         * nextRow never changes it.
         */
        private boolean closed;
        /**
         * This becomes true when next() returns false and false again after a later successful
         * next().
         */
        private boolean exhausted;

        // row-level caches keyed by column position
        private HashMap intCache;
        private HashMap longCache;
        private HashMap stringCache;
        private HashMap doubleCache;
        /**
         * These are the Integer keys for every cache lookup, built once in the constructor so each
         * read reuses the same boxed column number.
         */
        private ArrayList indexes;

        /**
         * This holds the wasNull result of the latest cache miss, so a cache hit leaves it as it
         * was.
         */
        private boolean lastWasNull;
        private String sql;
        private int[] columnKinds;

        public ResultSetContainer(String sql, int[] columnKinds) {
            this.sql = sql;
            this.columnKinds = columnKinds;

            indexes = new ArrayList();
            for (int i = 0; i <= MAX_INDEX; i++) {
                indexes.add(new Integer(i));
            }

            intCache    = new HashMap();
            longCache   = new HashMap();
            stringCache = new HashMap();
            doubleCache = new HashMap();
        }

        /**
         * A positive extraStringCol reads that column as a string before the typed pass. Without a
         * result set it returns false and leaves exhausted unchanged.
         */
        protected boolean nextRow(int extraStringCol) throws SQLException {
            clearCaches();
            if (resultSet != null) {
                boolean hasRow = resultSet.next();
                exhausted = !hasRow;
                if (hasRow) {
                    readColumns(extraStringCol);
                }
                return hasRow;
            }
            return false;
        }

        /**
         * Column i+1 is read as columnKinds[i], so the array needs at least as many entries as the
         * query has columns. The loop breaks at once only when extraStringCol equals columnCount +
         * 1.
         */
        private void readColumns(int extraStringCol) throws SQLException {
            ResultSetMetaData meta = resultSet.getMetaData();
            int columnCount = meta.getColumnCount();

            if (0 < extraStringCol) {
                // For bank 12, column 1 is also of string kind, so the typed pass finds it already
                // cached and does not read the cursor again.
                readString(extraStringCol);
            }

            for (int i = 0; i < columnCount; i++) {
                if (0 < extraStringCol && extraStringCol == columnCount + 1) {
                    break;
                }
                // A kind outside 0 to 3 matches none of the branches, and that column is not
                // pre-read.
                int kind = columnKinds[i];
                if (kind == KIND_INT) {
                    readInt(i + 1);
                }
                if (kind == KIND_LONG) {
                    readLong(i + 1);
                }
                if (kind == KIND_STRING) {
                    readString(i + 1);
                }
                if (kind == KIND_DOUBLE) {
                    readDouble(i + 1);
                }
            }
        }

        protected boolean wasNull() {
            return lastWasNull;
        }

        protected boolean isExhausted() {
            return exhausted;
        }

        protected boolean isClosed() {
            return closed;
        }

        /**
         * A cached value is returned without touching the cursor. SQL NULL caches 0, because
         * getLong returns 0 for it, and wasNull then reports true.
         */
        protected long readLong(int column) throws SQLException {
            Integer key = (Integer) indexes.get(column);
            Long value = (Long) longCache.get(key);
            if (value != null) {
                return value.longValue();
            }
            long raw = resultSet.getLong(column);
            longCache.put(key, new Long(raw));
            lastWasNull = resultSet.wasNull();
            return raw;
        }

        /**
         * SQL NULL caches 0.0, and lastWasNull is set from the cursor right after the read.
         */
        protected double readDouble(int column) throws SQLException {
            Integer key = (Integer) indexes.get(column);
            Double value = (Double) doubleCache.get(key);
            if (value != null) {
                return value.doubleValue();
            }
            double raw = resultSet.getDouble(column);
            doubleCache.put(key, new Double(raw));
            lastWasNull = resultSet.wasNull();
            return raw;
        }

        /**
         * This follows the same caching as readLong, and a NULL integer is cached as 0.
         */
        protected int readInt(int column) throws SQLException {
            Integer key = (Integer) indexes.get(column);
            Integer value = (Integer) intCache.get(key);
            if (value != null) {
                return value.intValue();
            }
            int raw = resultSet.getInt(column);
            intCache.put(key, new Integer(raw));
            lastWasNull = resultSet.wasNull();
            return raw;
        }

        /**
         * A NULL string is cached as null, which this lookup cannot tell apart from a miss, so
         * each later read of that column goes back to the cursor.
         */
        protected String readString(int column) throws SQLException {
            Integer key = (Integer) indexes.get(column);
            String value = (String) stringCache.get(key);
            if (value != null) {
                return value;
            }
            String raw = resultSet.getString(column);
            stringCache.put(key, raw);
            lastWasNull = resultSet.wasNull();
            return raw;
        }

        protected ResultSet getResultSet() {
            return resultSet;
        }

        protected void setClosed(boolean closed) {
            this.closed = closed;
        }

        /**
         * The caches are cleared so values from the old cursor never answer reads on the new one,
         * while the closed and exhausted flags are left as they were.
         */
        protected void setResultSet(ResultSet resultSet) {
            this.resultSet = resultSet;
            clearCaches();
        }

        private void clearCaches() {
            if (stringCache != null) {
                stringCache.clear();
            }
            if (longCache != null) {
                longCache.clear();
            }
            if (intCache != null) {
                intCache.clear();
            }
            if (doubleCache != null) {
                doubleCache.clear();
            }
        }
    }
}
