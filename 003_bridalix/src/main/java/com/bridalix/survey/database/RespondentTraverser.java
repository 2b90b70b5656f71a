/*
 * Walks the respondents of one survey in ascending respondent-id order and hands each next() call
 * a fully populated Respondent. In the default mode, one query over OPS_Respondent drives the
 * walk. Thirteen ResultSetReader cursors run beside it, one per kind of attribute or response row,
 * all filtered and sorted the same way. Each cursor moves forward only while its rows belong to
 * the current respondent. When parallel result sets are switched off by configuration, or the
 * database is MySQL with major version 3 or lower, SQL Server below major version 9, or flagged by
 * needsOneByOneTraversal, all ids are loaded up front instead and each respondent is fetched on
 * its own through RespondentManager. Callers construct, loop next() and getRespondent(), and then
 * call close(); the shared connection and all queries are rebuilt, resuming after the last
 * delivered respondent, once they have been open longer than four minutes.
 */
package com.bridalix.survey.database;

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
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
* Traverses through a ResultSet of joined respondents and responses. When 
* the data is fetched, the respondents won't be fully populated.  Rather 
* each next() call will use the already open ResultSet, load response data 
* and populate it to the next respondent.
*/
public class RespondentTraverser {

	// Criteria part
    private long fromRespondentId = 0;
    /**
     * Inclusive upper respondent-id bound, where 0 means no bound; fromRespondentId above is an
     * exclusive lower bound because every query compares R.RespondentId > ?. Any value above zero
     * makes the date fields below be ignored.
     */
    private long toRespondentId = 0;
	/**
	 * Entry-date bounds checked against R.EntryDate; they take effect only when toRespondentId is
	 * 0 and at least one of the two is above zero.
	 */
	private long fromStartDate;
	private long toStartDate;
	/**
	 * Completion-date bounds checked against R.CompletedDate; they take effect only when neither
	 * the respondent-id bound nor a start-date bound is in use.
	 */
	private long fromCompletedDate;
	private long toCompletedDate;
    /**
     * When set and its getFilterCount() is above zero, every query is joined with
     * OPS_ReportRespondent so only that report's respondents are read, and the report id becomes
     * the first bound parameter.
     */
    private Report report;
	private LongList respondentIds; // used in modeONE_BY_ONE
	
	// Database access part
    private PreparedStatement preparedStatement;
    private Connection connection;
    private ResultSet resultSet;
    /**
     * readers, statements and connections are parallel lists of READER_COUNT slots indexed by the
     * READER_* constants; they stay null in one-by-one mode.
     */
    private ArrayList connections;
    private ArrayList statements;
    private ArrayList readers;
    private HashMap questionIndexMap; // contains <questionId, index> 
	/**
	 * Id of the respondent most recently returned by next(); getFromRespondentId uses it so
	 * queries rebuilt by reopenIfExpired skip everything already delivered.
	 */
	private long lastRespondentId = 0;
	
	// Logic part
    private SurveyProxy survey;
    /**
     * moveToCurrentRespondent and isCurrentRespondent compare each reader row's respondent id
     * against this object, so it must be assigned before any response loading starts.
     */
    private Respondent respondent; // the main focus respondent
    private Connection mainConnection;
	/**
	 * Set by openConnections; reopenIfExpired rebuilds everything once the time elapsed since then
	 * exceeds CONNECTION_TIMEOUT_MS.
	 */
	private long connectionTime;
	private int traverserMode = MODE_ALL;
    private int connectionMode = CONNECTION_SINGLE;
	/**
	 * afterLast becomes true only when the end is reached after at least one respondent was
	 * returned, and started records that first success; with zero respondents isAfterLast() stays
	 * false.
	 */
	private boolean afterLast;
    private boolean started;
	/**
	 * Position in respondentIds of the next id to load; it advances only after a successful load.
	 */
	private int singleIndex;  // used in modeONE_BY_ONE

    // Used as traverser modes
    private static final int MODE_ONE_BY_ONE = 1;
    private static final int MODE_ALL = 2;
    // Used as connection modes
	private static final int CONNECTION_NONE = 0;
	/**
	 * In CONNECTION_NONE nothing is opened; in CONNECTION_SINGLE the main query and every reader
	 * share the one connection that getConnectionAt returns.
	 */
	private static final int CONNECTION_SINGLE = 1;
	private static final int CONNECTION_MULTIPLE = 2;
	
	// The connections are reopened after this time has passed, to avoid 
	//   pooled connections timing out during the traversal.
	private static final long CONNECTION_TIMEOUT_MS = 4L * 60L * 1000L; 

    // Used as result set fetch size
    private static final int FETCH_SIZE = 50;
    
    // Used as ResultSetReader type
    private static final int READER_RESPONDENT_ATTRIBUTES = 0;
    private static final int READER_RESPONSE_RATING = READER_RESPONDENT_ATTRIBUTES + 1;
    private static final int READER_RESPONSE_NUMERIC = READER_RESPONSE_RATING + 1;
    private static final int READER_RESPONSE_MULTIPLE = READER_RESPONSE_NUMERIC + 1;
    private static final int READER_RESPONSE_MULTIPLE_TEXT = READER_RESPONSE_MULTIPLE + 1;
    private static final int READER_RESPONSE_DROPDOWN = READER_RESPONSE_MULTIPLE_TEXT + 1;
    private static final int READER_RESPONSE_MATRIX = READER_RESPONSE_DROPDOWN + 1;
    private static final int READER_RESPONSE_MATRIX_NUM = READER_RESPONSE_MATRIX + 1;
	private static final int READER_RESPONSE_MATRIX_TEXT = READER_RESPONSE_MATRIX_NUM + 1;
    private static final int READER_RESPONSE_ESSAY = READER_RESPONSE_MATRIX_TEXT + 1;
    private static final int READER_RESPONSE_ESSAY_NUM = READER_RESPONSE_ESSAY + 1;
	private static final int READER_RESPONSE_ESSAY_TEXT = READER_RESPONSE_ESSAY_NUM + 1;
	private static final int READER_RESPONSE_FREE_TEXT = READER_RESPONSE_ESSAY_TEXT + 1;
	/**
	 * Equals 13, one slot for each READER_* index 0 through 12; it sizes the reader, statement and
	 * connection lists and bounds the loops in close().
	 */
	private static final int READER_COUNT = READER_RESPONSE_FREE_TEXT + 1;

	/** The placeholders used in the select statements.*/
	private static final String FILTER_PLACEHOLDERS = 
		"TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D";

	/**
	 * Every select here binds the survey id and then the exclusive lower respondent id; the five
	 * placeholder words are turned into clauses or removed by getSelectSql. All are ordered by
	 * respondent id ascending so every reader walks in step with this main query. The outer join
	 * keeps respondents without an invitee, and getLong then yields 0 for the null InviteeId.
	 */
	private static final String SQL_RESPONDENTS = 
    	"SELECT R.RespondentId, R.IPAddress, R.Ticket, R.EntryDate, " +
		"R.CompletedDate, R.LastResponse, I.InviteeId, R.LanguageCode, R.AttributesExist, R.SurveyId " +
		"FROM OPS_Respondent R " +
		"left outer join OPS_Invitee I on R.RespondentId = I.RespondentId " +
    	"WHERE R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
    	"ORDER BY R.RespondentId ";

	/**
	 * Respondent id is column 4, and name and value are columns 2 and 3, as
	 * loadRespondentAttributes reads them.
	 */
	private static final String SQL_RESPONDENT_ATTRIBUTES = 
    	"SELECT RA.RespondentAttributeId, RA.AttributeName, RA.StringValue, RA.RespondentId " +
    	"FROM OPS_Respondent R, OPS_RespondentAttribute RA " +
    	"WHERE R.RespondentId = RA.RespondentId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * One row per answered essay field, carrying only ids and ResponseDate; SQL_ESSAY_TEXT and
	 * SQL_ESSAY_NUM join these same rows, so every text or number row has a matching row here.
	 */
	private static final String SQL_ESSAY = 
		"SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, RE.RespondentId, RE.ResponseDate " +
		"FROM OPS_Respondent R, OPS_ResponseEssay RE " +
		"WHERE R.RespondentId = RE.RespondentId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

	/**
	 * Layout matches SQL_ESSAY up to respondent id at column 4, with the text value at column 5.
	 */
	private static final String SQL_ESSAY_TEXT = 
		"SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, RE.RespondentId, RET.TextValue " +
		"FROM OPS_Respondent R, OPS_ResponseEssay RE, OPS_ResponseEssayText RET " +
		"WHERE R.RespondentId = RE.RespondentId AND RE.ResponseEssayId = RET.ResponseEssayId " + 
    	"AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

	/**
	 * Respondent id at column 4, with the long and decimal values at columns 5 and 6; the
	 * question's field type decides which one is read.
	 */
	private static final String SQL_ESSAY_NUM = 
		"SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, RE.RespondentId, REN.LongValue, REN.DecValue " +
		"FROM OPS_Respondent R, OPS_ResponseEssay RE, OPS_ResponseEssayNum REN " +
		"WHERE R.RespondentId = RE.RespondentId AND RE.ResponseEssayId = REN.ResponseEssayId " + 
    	"AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

	/**
	 * Columns: question id, rating value, respondent id (3), response date (4).
	 */
	private static final String SQL_RATING = 
		"SELECT RT.QuestionId, RT.Value, RT.RespondentId, RT.ResponseDate " + 
		"FROM OPS_Respondent R, OPS_ResponseRating RT " + 
		"WHERE R.RespondentId = RT.RespondentId " + 
        "AND R.SurveyId = ? " + 
		" AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * One row per selected option; respondent id is column 4, and the extra sort keys keep a
	 * respondent's rows grouped by question and option.
	 */
	private static final String SQL_MULTIPLE_OPTION = 
		"SELECT RMO.ResponseMultipleOptionId, RMO.QuestionId, RMO.OptionIndex, RMO.RespondentId, RMO.ResponseDate " + 
		"FROM OPS_Respondent R, OPS_ResponseMultipleOption RMO " + 
		"WHERE R.RespondentId = RMO.RespondentId " + 
        "AND R.SurveyId = ? " + 
		" AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID, RMO.QuestionId, RMO.OptionIndex ";

	/**
	 * Joins the option rows with their free-text values; respondent id is column 4 and the text is
	 * column 5.
	 */
	private static final String SQL_MULTIPLE_OPTION_TEXT = 
		"SELECT RMO.ResponseMultipleOptionId, RMO.QuestionId, RMO.OptionIndex, RMO.RespondentId, RMOT.TextValue " + 
		"FROM OPS_Respondent R, OPS_ResponseMultipleOption RMO, OPS_ResponseMultipleOptionText RMOT " + 
		"WHERE R.RespondentId = RMO.RespondentId AND RMO.ResponseMultipleOptionId = RMOT.ResponseMultipleOptionId " +
    	"AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID, RMO.QuestionId, RMO.OptionIndex ";

	/**
	 * Columns: question id, long value, decimal value, respondent id (4), response date (5).
	 */
	private static final String SQL_NUMERIC = 
		"SELECT RN.QuestionId, RN.LongValue, RN.DecValue, RN.RespondentId, RN.ResponseDate " + 
		"FROM OPS_Respondent R, OPS_ResponseNumeric RN " + 
		"WHERE R.RespondentId = RN.RespondentId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * Columns: question id, selected text, respondent id (3), response date (4).
	 */
	private static final String SQL_DROPDOWN = 
		"SELECT RD.QuestionId, RD.TextValue, RD.RespondentId, RD.ResponseDate " + 
		"FROM OPS_Respondent R, OPS_ResponseDropdown RD " + 
		"WHERE R.RespondentId = RD.RespondentId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * One row per answered matrix cell, with the row and column positions at columns 3 and 4 and
	 * the respondent id at column 5.
	 */
	private static final String SQL_MATRIX = 
		"SELECT RM.ResponseMatrixId, RM.QuestionId, RM.RowPosition, RM.ColumnPosition, RM.RespondentId, RM.ResponseDate " + 
		"FROM OPS_Respondent R, OPS_ResponseMatrix RM " + 
		"WHERE R.RespondentId = RM.RespondentId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * Same first five columns as SQL_MATRIX, then the long value at column 6 and the decimal value
	 * at column 7.
	 */
	private static final String SQL_MATRIX_NUM = 
		"SELECT RM.ResponseMatrixId, RM.QuestionId, RM.RowPosition, RM.ColumnPosition, RM.RespondentId, RMN.LongValue, RMN.DecValue  " + 
		"FROM OPS_Respondent R, OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN " + 
		"WHERE R.RespondentId = RM.RespondentId AND RM.ResponseMatrixId = RMN.ResponseMatrixId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * Same first five columns as SQL_MATRIX, then the cell text at column 6.
	 */
	private static final String SQL_MATRIX_TEXT = 
		"SELECT RM.ResponseMatrixId, RM.QuestionId, RM.RowPosition, RM.ColumnPosition, RM.RespondentId, RMT.TextValue " + 
		"FROM OPS_Respondent R, OPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT " + 
		"WHERE R.RespondentId = RM.RespondentId AND RM.ResponseMatrixId = RMT.ResponseMatrixId " + 
        "AND R.SurveyId = ? " + 
		"AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
		"ORDER BY R.RespondentID ";

	/**
	 * Text comes first here, so the respondent id is column 3 and the date is column 4; its reader
	 * is driven with value column 1 instead of 0.
	 */
	private static final String SQL_FREE_TEXT = 
		"SELECT RF.TextValue, RF.QuestionId, RF.RespondentId, RF.ResponseDate " +
		"FROM OPS_Respondent R, OPS_ResponseFreeText RF " + 
    	"WHERE R.RespondentId = RF.RespondentId " + 
        "AND R.SurveyId = ? " + 
		" AND R.RespondentId > ? " + 
    	"TO_RESP_ID " + 
    	"FROM_START_D " +
    	"TO_START_D " +
    	"FROM_COMPL_D " +
    	"TO_COMPL_D " +
    	"ORDER BY R.RespondentID ";

    /**
     * Substituted for the word WHERE, so the report table joins the FROM list and its ReportId
     * parameter becomes the first ? of the statement.
     */
    private static final String REPORT_FILTER_JOIN = 
    	" , OPS_ReportRespondent RR " +
		"WHERE RR.RespondentId = R.RespondentId AND RR.ReportId = ? AND ";

	/**
	 * Each clause below replaces its placeholder word when its filter is in use, and otherwise the
	 * word is replaced by an empty string.
	 */
	private static final String TO_RESP_ID_CLAUSE = 
		" AND R.RespondentId <= ? "; 

	private static final String TO_RESP_ID_PLACEHOLDER = 
		"TO_RESP_ID";
	
	private static final String FROM_START_DATE_CLAUSE = 
		" AND R.EntryDate >= ? "; 

	private static final String FROM_START_DATE_PLACEHOLDER = 
		"FROM_START_D";
	
	private static final String TO_START_DATE_CLAUSE = 
		" AND R.EntryDate <= ? "; 

	private static final String TO_START_DATE_PLACEHOLDER = 
		"TO_START_D";

	private static final String FROM_COMPL_DATE_CLAUSE = 
		" AND R.CompletedDate >= ? "; 

	private static final String FROM_COMPL_DATE_PLACEHOLDER = 
		"FROM_COMPL_D";
	
	private static final String TO_COMPL_DATE_CLAUSE = 
		" AND R.CompletedDate <= ? "; 

	private static final String TO_COMPL_DATE_PLACEHOLDER = 
		"TO_COMPL_D";
	
	
	/**
	 * Binds the survey id twice, once for the outer query and once for the subquery;
	 * AttributesExist is stored as the text 'true' or 'false'.
	 */
	private static final String SQL_RESPONDENTS_WITHOUT_ATTRIBUTES = 
		"SELECT R.RespondentId FROM OPS_Respondent R " +
		"WHERE R.SurveyId = ? " +
		"AND R.AttributesExist = 'true' " +
		"AND R.RespondentId NOT IN " +
		"(SELECT RE.RespondentId FROM OPS_RespondentAttribute RA, OPS_Respondent RE " +
			"WHERE RE.SurveyId = ? AND RE.RespondentId = RA.RespondentId)";

	/**
	 * Parameter 1 is the new flag text and parameter 2 the respondent id.
	 */
	private static final String SQL_UPDATE_ATTRIBUTES_EXIST = 
		"UPDATE OPS_Respondent SET AttributesExist = ? WHERE RespondentId = ?";
	
	/**
	 * Any value other than "false" in any letter case, including an absent property, keeps
	 * parallel result sets enabled.
	 */
	private static final String PROPERTY_PARALLEL_RESULTSETS = 
		"bridalix.persistence.useParallellResultsetsForExports";

    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.RespondentTraverserDB");

    /**
     * Traverses every respondent of the survey. Each constructor runs init(), which already
     * queries the database and opens connections, so close() must follow.
     */
    public RespondentTraverser(SurveyProxy s) throws PersistenceException {
        this.survey = s;
        init();
    }

    public RespondentTraverser(SurveyProxy s, Report report) throws PersistenceException {
        this.survey = s;
        this.report = report;
        init();
    }
    	
    /**
     * fromRespondentId is exclusive and toRespondentId inclusive; for example, 100 and 200 yield
     * respondents 101 through 200, and 0 as the upper bound removes that limit.
     */
    public RespondentTraverser(SurveyProxy s, long fromRespondentId, long toRespondentId) throws PersistenceException {
        this.survey = s;
        this.fromRespondentId = fromRespondentId;
        this.toRespondentId = toRespondentId;
        init();
    }
    
    public RespondentTraverser(SurveyProxy s, Report report, long fromRespondentId, long toRespondentId) throws PersistenceException {
        this.survey = s;
        this.report = report;
        this.fromRespondentId = fromRespondentId;
        this.toRespondentId = toRespondentId;
        init();
    }

    /**
     * The only constructor that also fills the date bounds; all criteria are copied before init()
     * builds the queries from them.
     */
    public RespondentTraverser(ReportCriteria criteria) throws PersistenceException {
    	survey = criteria.getContext();
        report = criteria.getReport();
        fromRespondentId = criteria.getFromRespondentId();
        toRespondentId = criteria.getToRespondentId();
    	fromStartDate = criteria.getFromStartDate();
    	toStartDate = criteria.getToStartDate();
    	fromCompletedDate = criteria.getFromCompletedDate();
    	toCompletedDate = criteria.getToCompletedDate();
        init();
    }

    /**
     * Returns the respondent loaded by the last successful next(); it is null before the first
     * call and after next() returns false.
     */
    public Respondent getRespondent() {
        return respondent;
    }

    /**
     * Moves to the next respondent in the traversal.
     * When the traversal mode is one by one, the respondent is loaded 
     * on its own - in other modes, it is read from the open result sets.
     */
    public boolean next() throws PersistenceException {
		// Cleared first so that any false return leaves getRespondent() null rather than showing
		// the previous respondent.
		respondent = null;
        if (survey == null) {
        	return false;
        }
        // One-by-one mode has no open result sets, so it skips the connection-age check and the
        // reader logic entirely.
        if (traverserMode == MODE_ONE_BY_ONE) {
            return nextOneByOne();
        }

		// Runs before the read so an expired connection is replaced; the rebuilt queries start
		// after lastRespondentId, so the next row is the following respondent.
		reopenIfExpired();
		
		// load respondent data from 'respondent' recordset
		Respondent r;
		long rid;
		boolean attributesExist;
        try {
        	// Iterate the respondent ResultSet
            r = null;
    		try {
    			if (!resultSet.next()) {
    				// The started check means an empty traversal never sets afterLast.
    				if (started) {
						afterLast = true;
					}
    				return false;
    			}
    		}
    		catch (java.sql.SQLException e) {
    			// A failure while advancing is passed on and leaves afterLast unset.
    			throw new PersistenceException(2, "RespondentTraverserDB.next(): " + e.getMessage());
    		}

    		started = true;
            rid = resultSet.getLong(1);
            if (log.isDebugEnabled()) {
            	log.debug("RespondentTraverserDB.next(): loading respondent " + rid);
            }
            // The Respondent is built from survey.getSurveyData(), and setPersisted(true) below
            // marks it as loaded from storage.
            r = new Respondent(rid, survey.getSurveyData());
            r.setIpAddress(resultSet.getString(2));
            r.setTicket(resultSet.getString(3));
            r.setEntryDate(resultSet.getLong(4));
            r.setCompletedDate(resultSet.getLong(5));
            r.setLastResponse(resultSet.getInt(6));
			r.setInviteeId(resultSet.getLong(7));
			r.setLanguageCode(resultSet.getString(8));
			// new Boolean(String) is true only for "true" in any letter case, so a null column or
			// "false" yields false.
			attributesExist = new Boolean(resultSet.getString(9)).booleanValue();
			long respSurveyId = resultSet.getLong(10);
            r.setSurveyId(respSurveyId);
            r.setPersisted(true);
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException(2, "RespondentTraverserDB.next(): " + e.getMessage());
        }

		// Must be assigned before the attribute and response loaders run, because they compare
		// reader rows against this field.
		respondent = r;

		// load respondent attributes
		if (attributesExist) {
			loadRespondentAttributes(r);
		}
		
		// Load question responses. This method will iterate the different ResultSets of question data. 
		if (log.isDebugEnabled()) {
			log.debug("RespondentTraverserDB.next(): loading question responses, r = " + r.getRespondentId());
		}
		// Each loader consumes its rows for this respondent and leaves its reader on the first row
		// of a later respondent.
		loadResponses(r);

		// Recorded last, after all rows are consumed, so a later reopen resumes just after this
		// respondent.
		lastRespondentId = r.getRespondentId();
        return true;
    }


    /**
     * True only once next() has run past the final respondent after returning at least one.
     */
    public boolean isAfterLast() {
		return afterLast;
    }

    /**
     * Closes, in order, the main result set, each reader's result set, each reader statement, the
     * shared connection and the connection list, and nulls every slot it closes. A repeated call
     * therefore skips what is already closed, which lets reopenIfExpired call this and then
     * rebuild. In one-by-one mode the lists are null, so only respondentIds is dropped.
     */
    public void close() throws PersistenceException {
		respondentIds = null;
		try {
			// resultset
            if (resultSet != null) {
                resultSet.close();
                resultSet = null;
            }
			
			// readers
			if (readers != null) {
	            // The loops rely on each list holding READER_COUNT slots, which init fills with
	            // nulls before anything else.
	            for (int i = 0; i < READER_COUNT; i++) {
	    			ResultSetReader reader = (ResultSetReader) readers.get(i);
	    			if (reader != null) {
		    			ResultSet rs = reader.getResultSet();
		    			if (rs != null) {
		    				rs.close();
			    			reader.setResultSet(null);
		    			}
	    			}
	            }
			}
            
			// statements
            if (statements != null) {
                for (int i = 0; i < READER_COUNT; i++) {
    				PreparedStatement stmnt = (PreparedStatement) statements.get(i);
    				if (stmnt != null) {
    					stmnt.close();
    					statements.set(i, null);
    				}
                }
            }
            if (connection != null) {
				// Auto-commit is switched back on before closing, undoing the setAutoCommit(false)
				// made in openConnections.
				connection.setAutoCommit(true);
                connection.close();
                connection = null;
            }

			// connections
            if (connections != null) {
                for (int i = 0; i < READER_COUNT; i++) {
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
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException(2, e.getMessage());
        }
    }


    /**
     * Order matters here: the attribute flags are corrected before any query reads them, and the
     * modes are chosen before any connection is opened. In the default mode the question map, the
     * pre-filled lists and the readers must exist before initResultSets, which needs an open
     * connection and the reader objects.
     */
    private void init() throws PersistenceException {
		// fix respondents
		fixAttributeFlags();
		
		setTraverserMode();
		setConnectionMode();

		if (traverserMode == MODE_ONE_BY_ONE) {
	        try {
				initOneByOne();
			}
			catch (PersistenceException e) {
				// Any failure while loading the ids is rethrown as a PersistenceException with
				// code 2 and the same message.
				throw new PersistenceException(2, e.getMessage());
			}
			catch (SurveySecurityException e) {
				throw new PersistenceException(2, e.getMessage());
			}
			return;
		}
		
		// getQuestionIndex depends on this map when the response loaders convert question ids to
		// positions.
		buildQuestionIndexMap();
		readers = new ArrayList(READER_COUNT);
		// ArrayList.set throws on an index beyond the current size, so each list is first filled
		// with READER_COUNT nulls to make the READER_* indexes valid.
		addNullPlaceholders(readers, READER_COUNT);
        statements = new ArrayList(READER_COUNT);
		addNullPlaceholders(statements, READER_COUNT);
        connections = new ArrayList(READER_COUNT);
		addNullPlaceholders(connections, READER_COUNT);

		createReaders();
		openConnections();
		initResultSets();
	}
	
	/**
	 * Loads respondents flagged with attributes but without any attributes 
	 * and turns their AttributesExist to false.
	 */
	private void fixAttributeFlags() throws PersistenceException {
		if (survey == null) {
			return;
		}
		
		LongList ids = DatabaseUtils.loadIdsInRange(null, SQL_RESPONDENTS_WITHOUT_ATTRIBUTES, 
				survey.getSurveyId(), survey.getSurveyId());
		// A null id list is treated the same as an empty one, so nothing is updated.
		for (int i = 0; ids != null && i < ids.size(); i++) {
			try {
				int count = DatabaseUtils.updateForNameAndId(null, SQL_UPDATE_ATTRIBUTES_EXIST, "false", ids.get(i).longValue());
				// Each update targets one respondent id, so a count other than 1 is only logged
				// and the loop continues.
				if (count != 1) {
					log.warn("RespondentTraverserDB.fixRespondentAttributeFlag: number of updated respondents: " + count);
				}
			}
			catch (SQLException e) {
				// The first SQL failure stops the loop; flags already updated stay updated.
				throw new PersistenceException(2, 
					"RespondentTraverserDB.fixRespondentAttributeFlag(): \n" + e.toString());
			}
		}
	}
	
	// Column types: 0 = int, 1 = long, 2 = string, 3 = double
	private void createReaders() {
		ResultSetReader reader;
		
		// 0 respondent attributes
		reader = createReader("respondentAttributesRSContainer", new int[] {
			1,	// attributeId
			2,	// name
			2,	// value
			1 });	// respondent id
		readers.set(READER_RESPONDENT_ATTRIBUTES, reader); 

		// 1 rating
		reader = createReader("responseRatingRSContainer", new int[] {
			1,	// questionId
			0,	// value
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_RATING, reader); 

		// 2 numeric
		reader = createReader("responseNumericRSContainer", new int[] {
			1,	// questionId
			1,	// longValue
			3,	// doubleValue
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_NUMERIC, reader); 

		// 3 multiple
		reader = createReader("responseMultipleRSContainer", new int[] {
			1,	// multipleResponseId
			1,	// questionId
			0,	// optionIndex
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_MULTIPLE, reader); 

		// 4 multiple text
		reader = createReader("responseMultipleTextRSContainer", new int[] {
			1,	// multipleResponseId
			1,	// questionId
			0,	// optionIndex
			1,	// respondentId
			2 });	// textValue
		readers.set(READER_RESPONSE_MULTIPLE_TEXT, reader); 

		// 5 dropdown
		reader = createReader("responseDropdownRSContainer", new int[] {
			1,	// questionId
			2,	// textValue
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_DROPDOWN, reader); 

		// 6 matrix
		reader = createReader("responseMatrixRSContainer", new int[] {
			1,	// matrixResponseId
			1,	// questionId
			0,	// rowPosition
			0,	// columnPosition
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_MATRIX, reader); 

		// 7 matrix num
		reader = createReader("responseMatrixNumRSContainer", new int[] {
			1,	// matrixResponseId
			1,	// questionId
			0,	// rowPosition
			0,	// columnPosition
			1,	// respondentId
			1,	// longValue
			3 });	// doubleValue
		readers.set(READER_RESPONSE_MATRIX_NUM, reader); 

		// 8 matrix text
		reader = createReader("responseMatrixTextRSContainer", new int[] {
			1,	// matrixResponseId
			1,	// questionId
			0,	// rowPosition
			0,	// columnPosition
			1,	// respondentId
			2 });	// textValue
		readers.set(READER_RESPONSE_MATRIX_TEXT, reader); 

		// 9 essay
		reader = createReader("responseEssayRSContainer", new int[] {
			1,	// essayResponseId
			1,	// questionId
			0,	// fieldIndex
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_ESSAY, reader); 

		// 10 essay num
		reader = createReader("responseEssayNumRSContainer", new int[] {
			1,	// essayResponseId
			1,	// questionId
			0,	// fieldIndex
			1,	// respondentId
			1,	// longValue
			3 });	// doubleValue
		readers.set(READER_RESPONSE_ESSAY_NUM, reader); 

		// 11 essay text
		reader = createReader("responseEssayTextRSContainer", new int[] {
			1,	// essayResponseId
			1,	// questionId
			0,	// fieldIndex
			1,	// respondentId
			2 });	// textValue
		readers.set(READER_RESPONSE_ESSAY_TEXT, reader); 

		// 12 free text
		reader = createReader("responseFreeTextRSContainer", new int[] {
			2,	// textValue
			1,	// questionId
			1,	// respondentId
			1 });	// responseDate
		readers.set(READER_RESPONSE_FREE_TEXT, reader); 
	}
	
	/**
	 * A null list is ignored; otherwise size nulls are appended to whatever the list already
	 * holds.
	 */
	private void addNullPlaceholders(ArrayList list, int size) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < size; i++) {
			list.add(null);
		}
	}

    /**
     * Starts from MODE_ALL and falls back to one-by-one when parallel result sets are disabled or
     * the database is unsuitable. For example, MySQL with major version 3 or SQL Server with major
     * version 8 switches to one-by-one, while MySQL 4 or SQL Server 9 keeps MODE_ALL unless
     * needsOneByOneTraversal() says otherwise.
     */
    private void setTraverserMode() {
        this.traverserMode = MODE_ALL;
		// "false".equalsIgnoreCase(null) is false, so a missing property counts as enabled.
		boolean configParallelRS = !"false".equalsIgnoreCase(SystemGlobals.getProperty(PROPERTY_PARALLEL_RESULTSETS));
		ConfigFlags p = SystemGlobals.getErrorReporter();
        if (!configParallelRS || (p.isMySql() && (p.getMajorVersion() <= 3)) 
        		|| (p.isSqlServer() && (p.getMajorVersion() < 9)) || p.needsOneByOneTraversal()) {
            traverserMode = MODE_ONE_BY_ONE;
		}
		log.debug("RespondentTraverserDB.setTraverserMode(): Traversermode: " + 
				(traverserMode == MODE_ONE_BY_ONE ? "MODE_ONE_BY_ONE" : "MODE_ALL"));
	}
	
	/**
	 * Picks CONNECTION_NONE under the same configuration and version conditions that also force
	 * one-by-one mode in setTraverserMode, so init never reaches openConnections with no
	 * connections.
	 */
	private void setConnectionMode() {
		boolean configParallelRS = !"false".equalsIgnoreCase(SystemGlobals.getProperty(PROPERTY_PARALLEL_RESULTSETS));
		if (!configParallelRS) {
            connectionMode = CONNECTION_NONE;
			log.debug("RespondentTraverserDB.setConnectionMode(): using no connections, by configuration");
			return;
		}

		ConfigFlags p = SystemGlobals.getErrorReporter();
		if (p.isSqlServer() && (p.getMajorVersion() < 9)) {
			connectionMode = CONNECTION_NONE;
			log.debug("RespondentTraverserDB.setConnectionMode(): SQL Server using no connections");
			return;		
		}
		
		if (p.isMySql() && (p.getMajorVersion() <= 3)) {
			connectionMode = CONNECTION_NONE;
			log.debug("RespondentTraverserDB.setConnectionMode(): MySQL using no connections");
			return;
		}
		
		log.debug("RespondentTraverserDB.setConnectionMode(): using single connections");
        connectionMode = CONNECTION_SINGLE;
	}
	
	
	/**
	 * Opens the shared connection used by the main query and the readers, plus connectionCount
	 * entries in the connection list, all with auto-commit off.
	 */
	private void openConnections() throws PersistenceException {
		if (connectionMode == CONNECTION_NONE) {
			return;
		}

		// In CONNECTION_SINGLE only one entry of the connection list is filled;
		// CONNECTION_MULTIPLE would fill all READER_COUNT slots.
		int connectionCount = 1;
		if (connectionMode == CONNECTION_MULTIPLE) {
			connectionCount = READER_COUNT;
		}
		try {
			connection = ConnectionPool2.getConnection();
            connection.setAutoCommit(false);
			for (int i = 0; i < connectionCount; i++) {
				Connection conn = ConnectionPool2.getConnection();
				conn.setAutoCommit(false);
				connections.set(i, conn);
			}
		}
		catch (SQLException e) {
			// The SQLException text is not carried into the message.
			throw new PersistenceException(2, 
				"Can't get db connection");
		}
		
		// Taken after the connections are opened, so the four-minute age measured by
		// reopenIfExpired starts here.
		connectionTime = TimeUtil.getLongTime();
	}
    
	/**
	 * Ids are loaded in ascending order; a report with no filters is treated like having no report
	 * at all, and a filtered report supplies only its own respondent ids.
	 */
	private void initOneByOne() throws PersistenceException {
		boolean sortAsc = true;
		RespondentDB respondentDB = new RespondentDB();
		if (report == null) {
			respondentIds = respondentDB.loadSurveyRespondentIds(survey.getSurveyId(), sortAsc);
			return;
		}

		if (report.getFilterCount() == 0) {
			respondentIds = respondentDB.loadSurveyRespondentIds(survey.getSurveyId(), sortAsc);
		}
		else {
			respondentIds = respondentDB.loadRespondentIds(survey.getSurveyId(), report.getReportId(), sortAsc);
		}
	}

    /**
     * The main respondent result set is opened first, then each reader runs its query and moves to
     * its first row.
     */
    private void initResultSets() throws PersistenceException {
        try {
            // The first and main resultset, to iterate respondents
            resultSet = getResultSet(SQL_RESPONDENTS, preparedStatement);

            // Load readers
			loadReader(SQL_RESPONDENT_ATTRIBUTES, 0, READER_RESPONDENT_ATTRIBUTES);
			loadReader(SQL_RATING, 0, READER_RESPONSE_RATING);
            loadReader(SQL_NUMERIC, 0, READER_RESPONSE_NUMERIC);
            loadReader(SQL_MULTIPLE_OPTION, 0, READER_RESPONSE_MULTIPLE);
            loadReader(SQL_MULTIPLE_OPTION_TEXT, 0, READER_RESPONSE_MULTIPLE_TEXT);
            loadReader(SQL_DROPDOWN, 0, READER_RESPONSE_DROPDOWN);
            loadReader(SQL_MATRIX, 0, READER_RESPONSE_MATRIX);
            loadReader(SQL_MATRIX_NUM, 0, READER_RESPONSE_MATRIX_NUM);
			loadReader(SQL_MATRIX_TEXT, 0, READER_RESPONSE_MATRIX_TEXT);
            loadReader(SQL_ESSAY, 0, READER_RESPONSE_ESSAY);
            loadReader(SQL_ESSAY_NUM, 0, READER_RESPONSE_ESSAY_NUM);
			loadReader(SQL_ESSAY_TEXT, 0, READER_RESPONSE_ESSAY_TEXT);
            // Free text is the only reader driven with value column 1, because its text is the
            // first select column.
            loadReader(SQL_FREE_TEXT, 1, READER_RESPONSE_FREE_TEXT);
        }
        catch (java.sql.SQLException e) {
			// Any failure closes everything opened so far before the PersistenceException is
			// thrown.
			close();
            throw new PersistenceException(2, 
				"RespondentTraverserDB.initResultSets(): Database error \n" + e.toString());
        }
        catch (Exception e) {
			close();
            throw new PersistenceException(2, 
                    "RespondentTraverserDB.initResultSets(): Could not initialize recordsets. \n" + e.toString());
        }
    }
    
	/**
	 * Compares current time to opening time for this Traverser. If that delta is 
	 * getting to big, we close down the connections and reopen them.
	 */
	private void reopenIfExpired() throws PersistenceException {
		long now = TimeUtil.getLongTime();
		// Checked on each next() call in the default mode, so a slow caller between calls can also
		// trigger the rebuild.
		if (CONNECTION_TIMEOUT_MS < now - connectionTime) {
			close();
			openConnections();
			initResultSets();
		}
	}
    

    /**
     * Readers start as not empty; loadReader flags them empty when their query returns no rows.
     */
    private ResultSetReader createReader(String cursorName, int[] columnTypes) {
		ResultSetReader reader = new ResultSetReader(this, cursorName, columnTypes);
		reader.setEmpty(false);
		return reader;
    }

    
    /**
     * Loads respondentIds[singleIndex] on its own through RespondentManager and advances the
     * index; there are no readers to synchronise in this mode.
     */
    private boolean nextOneByOne() throws PersistenceException {
        if (traverserMode != MODE_ONE_BY_ONE) {
            throw new IllegalStateException("RespondentTraverserDB.nextOneByOneMode() can't be called in this mode.");
        }
		
        // respondentIds is null when close() has already run, so traversal simply ends.
        if (respondentIds == null) {
            return false;
        }
		
        // Example: with 3 ids, singleIndex 3 ends the traversal and, after earlier successes, sets
        // afterLast.
        if (respondentIds.size() <= singleIndex) {
			if (started) {
				afterLast = true;
			}
            return false;
        }

        Long id = respondentIds.get(singleIndex);
        started = true;
        try {
            respondent = RespondentManager.getNotCachedRespondent(survey, id.longValue());
            // Incremented only after a successful load, so after a thrown exception the next call
            // retries the same id.
            singleIndex++;
        }
        catch (PersistenceException e) {
            PersistenceException pe = new PersistenceException(2, e.getMessage());
            pe.addMethodCallTrace("nextSingleMode()");
            throw pe;
        }
        return true;
    }


    /**
     * Parameter order follows getSelectSql's text. Without report filters: survey id ?1, lower
     * respondent id ?2, then any extra bounds. With report filters the report id takes ?1 and
     * everything shifts by one; for example, report 7 with toRespondentId 500 binds 7, survey id,
     * from id, 500.
     */
    private ResultSet getResultSet(String sql, PreparedStatement pstmnt) throws java.sql.SQLException {
        long sid = survey.getSurveyId();
        int idx = 2;
		int surveySqlIdx = 1;
		int reportSqlIdx = 1;
		sql = getSelectSql(sql);
        // surveySqlIdx moves to 2 only when REPORT_FILTER_JOIN was inserted, because that join's
        // ReportId ? now comes first.
        if (report != null && 0 < report.getFilterCount()) {
        	surveySqlIdx = 2;
        }

        if (log.isDebugEnabled()) {
            log.debug("RespondentTraverserDB.getResultSet(): Sql = " + sql);
        }

        // The statement is prepared on the shared connection, the same one the readers use in
        // single-connection mode.
        pstmnt = connection.prepareStatement(sql);
		pstmnt.setFetchSize(FETCH_SIZE);
        pstmnt.setLong(surveySqlIdx, sid);
        if (report != null && 0 < report.getFilterCount()) {
            pstmnt.setLong(reportSqlIdx, report.getReportId());
			idx = 3;
        }
		
		// Bound to the larger of fromRespondentId and lastRespondentId, so a rebuilt query skips
		// respondents already returned.
		pstmnt.setLong(idx, getFromRespondentId());
		// The if/else chain follows the same precedence as getSelectSql, so the number of bound
		// values always equals the number of ? inserted: the respondent-id bound first, then start
		// dates, then completed dates.
		if (usesToRespondentId()) {
			pstmnt.setLong(idx + 1, toRespondentId);
		}

		else if (usesStartDateFilter()) {
			pstmnt.setLong(idx + 1, fromStartDate);
			pstmnt.setLong(idx + 2, toStartDate);
		}

		else if (usesCompletedDateFilter()) {
			pstmnt.setLong(idx + 1, fromCompletedDate);
			pstmnt.setLong(idx + 2, toCompletedDate);
		}
            
        ResultSet rs = pstmnt.executeQuery();
		// A fetch size of 50 hints how many rows the driver fetches per round trip.
		rs.setFetchSize(FETCH_SIZE);
        return rs;
    }
    
    /**
     * Rewrites one SQL constant for the active criteria. Example: with no report, toRespondentId
     * 0, and start dates 1000 and 2000, TO_RESP_ID and both completion placeholders become empty,
     * while FROM_START_D and TO_START_D become " AND R.EntryDate >= ? " and " AND R.EntryDate <= ?
     * ".
     */
    private String getSelectSql(String sql) {
    	String filteredSql;
        if (report != null && 0 < report.getFilterCount()) {
        	// replaceAll replaces every "WHERE"; each select constant here contains the word once.
        	filteredSql = sql.replaceAll("WHERE", REPORT_FILTER_JOIN);        	
        }
        else {
        	filteredSql = sql;
        }

		boolean useToRespondentId = usesToRespondentId();
		boolean useStartDate = usesStartDateFilter();
		boolean useCompletedDate = usesCompletedDateFilter();
    	// replace from and to respondent and dates with question marks
		// TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D
    	String replaced1, replaced2, replaced3, replaced4, replaced5;
		// replaceFirst treats the placeholder as a regular expression, which matches plainly
		// because the placeholders hold only letters and underscores; each appears once per query.
		if (useToRespondentId) {
			replaced1 = filteredSql.replaceFirst(TO_RESP_ID_PLACEHOLDER, TO_RESP_ID_CLAUSE);
		}
		else {
			replaced1 = filteredSql.replaceFirst(TO_RESP_ID_PLACEHOLDER, "");
		}
		
		if (useStartDate) {
			replaced2 = replaced1.replaceFirst(FROM_START_DATE_PLACEHOLDER, FROM_START_DATE_CLAUSE);
			replaced3 = replaced2.replaceFirst(TO_START_DATE_PLACEHOLDER, TO_START_DATE_CLAUSE);			
		}
		else {
			replaced2 = replaced1.replaceFirst(FROM_START_DATE_PLACEHOLDER, "");
			replaced3 = replaced2.replaceFirst(TO_START_DATE_PLACEHOLDER, "");			
			
		}

		if (useCompletedDate) {
			replaced4 = replaced3.replaceFirst(FROM_COMPL_DATE_PLACEHOLDER, FROM_COMPL_DATE_CLAUSE);
			replaced5 = replaced4.replaceFirst(TO_COMPL_DATE_PLACEHOLDER, TO_COMPL_DATE_CLAUSE);			
		}
		else {
			replaced4 = replaced3.replaceFirst(FROM_COMPL_DATE_PLACEHOLDER, "");
			replaced5 = replaced4.replaceFirst(TO_COMPL_DATE_PLACEHOLDER, "");			
			
		}
    	if (log.isDebugEnabled()) {
            log.debug("RespondentTraverserDB.getSelectSQL() after replacements: " + replaced5);
    	}

		return replaced5;
    }

	/**
	 * Completion dates apply only when neither of the higher-priority filters is in use and at
	 * least one completion bound is above zero.
	 */
	private boolean usesCompletedDateFilter() {
		return !usesToRespondentId() && !usesStartDateFilter() && (0 < fromCompletedDate || 0 < toCompletedDate);
	}

	/**
	 * Example: fromStartDate 1000 with toRespondentId 0 uses the date filter, but any
	 * toRespondentId above zero disables it.
	 */
	private boolean usesStartDateFilter() {
		return !usesToRespondentId() && (0 < fromStartDate || 0 < toStartDate);
	}
	
	/**
	 * Zero or negative means no upper respondent-id bound.
	 */
	private boolean usesToRespondentId() {
		return 0 < toRespondentId;
	}

	/**
	 * Loads a ResultSet of question response data and iterates it, starts at first response.
	 */
    private ResultSetReader loadReader(String sql, int firstColumnIndex, int readerIndex) throws java.sql.SQLException {
		// execute, set reader and iterate to first
        long sid = survey.getSurveyId();
		// Parameter indexes follow the same scheme as getResultSet, so each reader query sees
		// exactly the same respondents as the main query.
		int idx = 2;
		int surveySqlIdx = 1;
		int reportSqlIdx = 1;
		sql = getSelectSql(sql);
        if (report != null && 0 < report.getFilterCount()) {
        	surveySqlIdx = 2;
        }

        if (log.isDebugEnabled()) {
            log.debug("RespondentTraverserDB.getResultSet(): Sql = " + sql);
        }

		// In single-connection mode every reader statement shares the main query's connection.
		Connection conn = getConnectionAt(readerIndex);
		PreparedStatement pstmnt = null;
        pstmnt = conn.prepareStatement(sql);
		// Kept in statements so close() can close it by reader index.
		statements.set(readerIndex, pstmnt);
		pstmnt.setFetchSize(FETCH_SIZE);
        pstmnt.setLong(surveySqlIdx, sid);
        if (report != null && 0 < report.getFilterCount()) {
            pstmnt.setLong(reportSqlIdx, report.getReportId());
			idx = 3;
        }
		
		pstmnt.setLong(idx, getFromRespondentId());
		if (usesToRespondentId()) {
			pstmnt.setLong(idx + 1, toRespondentId);
		}

		else if (usesStartDateFilter()) {
			pstmnt.setLong(idx + 1, fromStartDate);
			pstmnt.setLong(idx + 2, toStartDate);
		}
		
		else if (usesCompletedDateFilter()) {
			pstmnt.setLong(idx + 1, fromCompletedDate);
			pstmnt.setLong(idx + 2, toCompletedDate);
		}
		
        ResultSet rs = pstmnt.executeQuery();
		rs.setFetchSize(FETCH_SIZE);
        ResultSetReader reader = (ResultSetReader) readers.get(readerIndex);
		reader.setResultSet(rs);
		// Positions the reader on its first row; an empty result marks it empty so
		// moveToCurrentRespondent returns false at once for every respondent.
		if (!reader.next(firstColumnIndex)) {
			reader.setEmpty(true);
		}
		return reader;
    }
	
	/**
	 * Example: fromRespondentId 100 and nothing returned yet gives 100; after respondent 150 was
	 * delivered it gives 150, so queries ask for RespondentId > 150.
	 */
	private long getFromRespondentId() {
		return lastRespondentId < fromRespondentId ? fromRespondentId : lastRespondentId;
	}

	/**
	 * Returns connection for the given reader index. Which one depends on 
	 * the connection mode we are in. One of the connections is the one used 
	 * in the main ResultSet so closing it would be a bad thing.
	 */
	private Connection getConnectionAt(int index) {
		// Any mode other than CONNECTION_MULTIPLE returns the shared connection.
		if (connectionMode == CONNECTION_MULTIPLE) {
			return (Connection) connections.get(index);
		}
		else return connection;
	}

	/**
	 * Maps each question id to its 1-based position from 1 to getQuestionCount(); a repeated
	 * question id keeps the later position.
	 */
	private void buildQuestionIndexMap() {
		if (questionIndexMap == null) {
			questionIndexMap = new HashMap();
		}

		for (int i = 1; i <= survey.getQuestionCount(); i++) {
			long id = survey.getQuestionAt(i).getQuestionId();
			questionIndexMap.put(new Long(id), new Integer(i));
		}
	}

    /**
     * Adds every attribute row of the current respondent as a name and value pair, leaving the
     * reader on the first row of a later respondent.
     */
    private void loadRespondentAttributes(Respondent r) throws PersistenceException {
        if (log.isDebugEnabled()) {
            log.debug("RespondentTraverserDB.getRespondentAttributes(): r = " + r.getRespondentId());
        }
        ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONDENT_ATTRIBUTES);
        try {
			int respondentIdColumn = 4;
			// The boolean result is not used; the isCurrentRespondent check below decides whether
			// this respondent has rows.
			moveToCurrentRespondent(reader, respondentIdColumn, 0);
			if (!isCurrentRespondent(reader, respondentIdColumn)) {
            	return;
			}
			
            if (log.isDebugEnabled()) {
                log.debug("RespondentTraverserDB.getRespondentAttributes(): Looping through values. r = " + r.getRespondentId());
            }
			// do-while because the reader is already on a matching row; the loop stops at the
			// first row of another respondent or at the end.
			do { 
                r.setAttribute(reader.readString(2), reader.readString(3));
			}
			while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn)); 
            
        }
        catch (java.sql.SQLException e) {
            throw new PersistenceException(2, "RespondentTraverserDB.getRespondentAttributes(): " + e.getMessage());
        }
    }
    
	/**
	 * Every loader has its own reader and consumes only this respondent's rows, so the order here
	 * does not change which rows are read.
	 */
	private void loadResponses(Respondent r) throws PersistenceException {
		// from all readers, load data that belongs to this respondent
		loadEssayResponses(r);
		loadRatingResponses(r);
		loadMultipleChoiceResponses(r);
		loadNumericResponses(r);
		loadDropdownResponses(r);
		loadMatrixResponses(r);
		loadFreeTextResponses(r);
	}
	
	/**
	 * Essay rows are processed only when the plain essay reader has a row for this respondent;
	 * since the text and numeric rows join those same essay rows, this also covers them. Text and
	 * numeric values are loaded first, and this loop then adds empty values for fields of type 2
	 * along with the response date.
	 */
	private void loadEssayResponses(Respondent r) throws PersistenceException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_ESSAY);
		int respondentIdColumn = 4;
		if (!moveToCurrentRespondent(reader, respondentIdColumn, 0)) {
			return;
		}

		try {
			loadEssayTextResponses(r, respondentIdColumn);
			loadEssayNumResponses(r, respondentIdColumn);
			do { 
    			// Converts the stored question id to the survey position that Respondent and
    			// survey.getQuestionAt use.
    			int sequence = getQuestionIndex(reader.readLong(2));
                Response response = r.loadResponse(sequence, survey);
    			
				int fieldIndex = reader.readInt(3);
				// Only fields of type 2 get a value from this reader, and it is an empty
				// ResponseValue; other field types get their values from the text and numeric
				// readers.
				if (survey.getQuestionAt(sequence).getTagFieldAt(fieldIndex).getFieldType() == 2) {
					response.setFieldValue(fieldIndex, new ResponseValue());
					long responseDate = reader.readLong(5); 
					response.setResponseDate(responseDate);
					r.setResponse(sequence, response);
				}
			} while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn)); 
            
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getEssayResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getEssayResponses(): Could not create respondent: \n" + e.getMessage());
		}
	}
	
	/**
	 * Reads numeric essay fields: type 4 takes the long value from column 5 and type 5 the decimal
	 * from column 6. Any other type still stores an empty ResponseValue for the field.
	 */
	private void loadEssayNumResponses(Respondent r, int respondentIdColumn) throws PersistenceException, java.sql.SQLException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_ESSAY_NUM);
		if (!moveToCurrentRespondent(reader, respondentIdColumn, 0)) {
			return;
		}

		do { 
			int sequence = getQuestionIndex(reader.readLong(2));
			Response response = r.loadResponse(sequence, survey);
			int fieldIndex = reader.readInt(3);
			
			ResponseValue rv = new ResponseValue();
			int fieldType = survey.getQuestionAt(sequence).getTagFieldAt(fieldIndex).getFieldType();
			switch (fieldType) {
				case 4:
					rv.setLongValue(reader.readLong(5));
					break;
				case 5:
					rv.setDecValue(reader.readDouble(6));
					break;
				default:
					break;
			}
			response.setFieldValue(fieldIndex, rv);
			response.setPersisted(true);
			r.setResponse(sequence, response);
		} while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn));
	}
	
	/**
	 * Stores each essay text row as a text value on its field, whatever the field's type.
	 */
	private void loadEssayTextResponses(Respondent r, int rIdColumn) throws PersistenceException, java.sql.SQLException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_ESSAY_TEXT);
		if (!moveToCurrentRespondent(reader, rIdColumn, 0)) {
			return;
		}

		do { 
			int sequence = getQuestionIndex(reader.readLong(2));
			Response response = r.loadResponse(sequence, survey);
			int fieldIndex = reader.readInt(3);
			String textValue = reader.readString(5);
			ResponseValue rv = new ResponseValue();
			rv.setTextValue(textValue);
			response.setFieldValue(fieldIndex, rv);
			r.setResponse(sequence, response);
		} while (reader.next(0) && isCurrentRespondent(reader, rIdColumn));
	}


	/**
	 * Each row sets the rating value and date on the RatingResponse at that question's position;
	 * the cast relies on loadResponse returning a rating response for that position.
	 */
	private void loadRatingResponses(Respondent r) throws PersistenceException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_RATING);
		// move past old data
		int respondentIdColumn = 3;
		if (!moveToCurrentRespondent(reader, respondentIdColumn, 0)) {
			return;
		}

		try {
			do { 
    			int sequence = getQuestionIndex(reader.readLong(1));
    			
                Response response = r.loadResponse(sequence, survey);
    			int value = reader.readInt(2); 
                RatingResponse rr = (RatingResponse) response;
				rr.setRatingValue(value);
                long responseDate = reader.readLong(4); 
                rr.setResponseDate(responseDate);
    			rr.setPersisted(true);
                r.setResponse(sequence, response);
			} while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn)); 
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getRatingResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getRatingResponses(): could not create response. " + e.getMessage());
		}
	}
	
	/**
	 * Selected options are marked first; the option text rows are then read for the same
	 * respondent. The text step runs only when the respondent has option rows, which holds
	 * whenever text rows exist because those rows join OPS_ResponseMultipleOption.
	 */
	private void loadMultipleChoiceResponses(Respondent r) throws PersistenceException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_MULTIPLE);
		
		// move past old data
		int respondentIdColumn = 4;
		if (!moveToCurrentRespondent(reader, respondentIdColumn, 0)) {
			return;
		}

		try {
			do { 
    			int sequence = getQuestionIndex(reader.readLong(2));
    			
                Response response = r.loadResponse(sequence, survey);
    			int value = reader.readInt(3);
                MultipleResponse mr = (MultipleResponse) response;
				// Each row marks one option index as selected; several rows for the same question
				// build up one MultipleResponse.
				mr.setOptionValue(value, true);
				long responseDate = reader.readLong(5);
				response.setResponseDate(responseDate);
				mr.setPersisted(true);

				r.setResponse(sequence, response);
			} while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn)); 
		
			// and add other fields
			loadMultipleTextResponses(r, respondentIdColumn);
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getMultipleChoiceResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getMultipleChoiceResponses(): could not create response. " + e.getMessage());
		}
	}
	
	/**
	 * Attaches the typed text of an option (column 5) to that option index of the
	 * MultipleResponse.
	 */
	private void loadMultipleTextResponses(Respondent r, int rIdColumn) throws PersistenceException, java.sql.SQLException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_MULTIPLE_TEXT);
		if (!moveToCurrentRespondent(reader, rIdColumn, 0)) {
			return;
		}
		
		do { 
			int sequence = getQuestionIndex(reader.readLong(2));
			Response response = r.loadResponse(sequence, survey);
			int optionIndex = reader.readInt(3);
			String textValue = reader.readString(5);
				
			MultipleResponse mr = (MultipleResponse) response;
			ResponseValue value = new ResponseValue();
			value.setTextValue(textValue);
			mr.setOptionTextValue(optionIndex, value);
			mr.setPersisted(true);
			r.setResponse(sequence, response);
		} while (reader.next(0) && isCurrentRespondent(reader, rIdColumn));
	}
	
	/**
	 * Builds the value from the question's numeric type and then stores it on the NumericResponse
	 * at that position.
	 */
	private void loadNumericResponses(Respondent r) throws PersistenceException {
		int respondentIdColumn = 4;
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_NUMERIC);
		// move past old data
		if (!moveToCurrentRespondent(reader, respondentIdColumn, 0)) {
			return;
		}

		try {
			do { 
    			int sequence = getQuestionIndex(reader.readLong(1));
				ResponseValue value = new ResponseValue();
				// Numeric type 1 reads the long column 2 and type 2 the decimal column 3; any
				// other type leaves the value empty.
				QuestionNumeric qn = ((QuestionNumeric)survey.getQuestionAt(sequence));
				// 1 = integer, 2 = decimal
				if (qn.getNumericType() == 1) {
					value.setLongValue(reader.readLong(2));
				}				
				if (qn.getNumericType() == 2) {
					value.setDecValue( reader.readDouble(3));
				}
				
                Response response = r.loadResponse(sequence, survey);
                NumericResponse nr = (NumericResponse) response;
                nr.setNumericValue(value);
    			
                long responseDate = reader.readLong(5);
                response.setResponseDate(responseDate);
    			nr.setPersisted(true);
                r.setResponse(sequence, response);
			}
			while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn));
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getNumericResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getNumericResponses(): could not create response. " + e.getMessage());
		}
	}
	
	private void loadDropdownResponses(Respondent r) throws PersistenceException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_DROPDOWN);
		// move past old data
		int respondentIdSqlIdx = 3;
		// Column 3 holds the respondent id in the dropdown select.
		if (!moveToCurrentRespondent(reader, respondentIdSqlIdx, 0)) {
			return;
		}

		try {
			do { 
				// load response
    			int sequence = getQuestionIndex(reader.readLong(1));
				
                Response response = r.loadResponse(sequence, survey);
                String value = reader.readString(2);
                DropdownResponse dr = (DropdownResponse) response;
                dr.setSelectedValue(value);
    			
                long responseDate = reader.readLong(4);
                response.setResponseDate(responseDate);
    			dr.setPersisted(true);
                r.setResponse(sequence, response);
			} while (reader.next(0) && isCurrentRespondent(reader, respondentIdSqlIdx));
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getDropdownResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getDropdownResponses(): could not create response. " + e.getMessage());
		}
	}
	
	/**
	 * Cell rows first create empty cell values and set dates; numeric and text cell values are
	 * then filled from their own readers, which reuse respondent-id column 5.
	 */
	private void loadMatrixResponses(Respondent r) throws PersistenceException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_MATRIX);
		// move past old data
		int respondentIdColumn = 5;
		if (!moveToCurrentRespondent(reader, respondentIdColumn, 0)) {
			return;
		}

		try {
			do { 
                // load response shell
    			int sequence = getQuestionIndex(reader.readLong(2));
				
                Response response = r.loadResponse(sequence, survey);
                int rowPosition = reader.readInt(3);
    			int columnPosition = reader.readInt(4);
    			
                MatrixResponse mr = (MatrixResponse) response;
				// Note the argument order: column first, then row, matching setCellValue and
				// getCellType elsewhere.
				mr.setCellValue(columnPosition, rowPosition, new ResponseValue());
    			long responseDate = reader.readLong(6);
                response.setResponseDate(responseDate);
				mr.setPersisted(true);

                // add to respondent
                r.setResponse(sequence, response);
			} while (reader.next(0) && isCurrentRespondent(reader, respondentIdColumn));
		
			// add all responses 
			loadMatrixNumResponses(r, respondentIdColumn);
			// Runs after the cell loop so the typed values overwrite the empty placeholders set
			// above.
			loadMatrixTextResponses(r, respondentIdColumn);
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getMatrixResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getMatrixResponses(): could not create response. " + e.getMessage());
		}
	}
	
	/**
	 * Only cells of type 2 or 5 take the text from column 6; for other cell types the row is
	 * consumed without changing the cell.
	 */
	private void loadMatrixTextResponses(Respondent r, int rIdCulumn) throws PersistenceException, java.sql.SQLException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_MATRIX_TEXT);
		if (!moveToCurrentRespondent(reader, rIdCulumn, 0)) {
			return;
		}

		do { 
			int sequence = getQuestionIndex(reader.readLong(2));
			
			Response response = r.loadResponse(sequence, survey);
			int rowPosition = reader.readInt(3);
			int columnPosition = reader.readInt(4);
			
			MatrixResponse mr = (MatrixResponse) response;
			ResponseValue value = new ResponseValue();
			int cellType = ((QuestionMatrix)survey.getQuestionAt(sequence)).getCellType(columnPosition, rowPosition);
			// text cell types
			if ( cellType == 2
				|| cellType == 5) {
				value.setTextValue(reader.readString(6));
				mr.setCellValue(columnPosition, rowPosition, value);
			}
			mr.setPersisted(true);
			r.setResponse(sequence, response);
		} while (reader.next(0) && isCurrentRespondent(reader, rIdCulumn));
	}
	
	/**
	 * Cell type 6 reads the long from column 6 and type 7 the decimal from column 7. The cell is
	 * always replaced, so any other type ends up with an empty value.
	 */
	private void loadMatrixNumResponses(Respondent r, int rIdCulumn) throws PersistenceException, java.sql.SQLException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_MATRIX_NUM);
		if (!moveToCurrentRespondent(reader, rIdCulumn, 0)) {
			return;
		}

		do { 
			int sequence = getQuestionIndex(reader.readLong(2));
			
			Response response = r.loadResponse(sequence, survey);
			int rowPosition = reader.readInt(3);
			int columnPosition = reader.readInt(4);
			
			MatrixResponse mr = (MatrixResponse) response;
			ResponseValue value = new ResponseValue();
			QuestionMatrix qm = (QuestionMatrix) survey.getQuestionAt(sequence);
			// 6 = integer cell, 7 = decimal cell
			if (qm.getCellType(columnPosition, rowPosition) == 6) {
				value.setLongValue(reader.readLong(6));
			}
			if (qm.getCellType(columnPosition, rowPosition) == 7) {
				value.setDecValue(reader.readDouble(7));
			}
			
			mr.setCellValue(columnPosition, rowPosition, value);
			mr.setPersisted(true);
			r.setResponse(sequence, response);

			} while (reader.next(0) && isCurrentRespondent(reader, rIdCulumn));
	}
	
	/**
	 * Stores each free-text answer as the response's single value, together with its date.
	 */
	private void loadFreeTextResponses(Respondent r) throws PersistenceException {
		ResultSetReader reader = (ResultSetReader) readers.get(READER_RESPONSE_FREE_TEXT);
		// move past old data
		int respondentIdColumn = 3;
		// The text is the first select column, and this index is also passed to every reader
		// advance.
		int textValueSqlIdx = 1;
		if (!moveToCurrentRespondent(reader, respondentIdColumn, textValueSqlIdx)) {
			return;
		}

		try {
			do { 
                String textValue = reader.readString(textValueSqlIdx);
				int sequence = getQuestionIndex(reader.readLong(2));
    			
                Response response = r.loadResponse(sequence, survey);
				ResponseValue value = new ResponseValue();
				value.setTextValue(textValue);
				response.setResponseValue(value);

                long responseDate = reader.readLong(4); 
                response.setResponseDate(responseDate);
    			response.setPersisted(true);
                r.setResponse(sequence, response);
			} while (reader.next(textValueSqlIdx) && isCurrentRespondent(reader, respondentIdColumn));
		}
		catch (java.sql.SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.getFreeTextResponses(): " + e.getMessage());
		}
		catch (ResponseException e) {
			throw new PersistenceException(2, 
					"RespondentTraverserDB.getFreeTextResponses(): could not create response. " + e.getMessage());
		}
	}


	/**
	 * Returns the 1-based survey position for the question id, or 0 when the id is not in the map.
	 */
	private int getQuestionIndex(long questionId) {
		Integer questionIndex = (Integer) questionIndexMap.get(new Long(questionId));
		if (questionIndex != null) {
			return questionIndex.intValue();
		}
		return 0;
	}
	
	/** 
	 * Moves the reader's cursor as far as possible without passing the 
	 * current respondent.
	 * @return true if current respondent has data in this set
	 */
	private boolean moveToCurrentRespondent(ResultSetReader reader, int rIdColumn, int valueColumn) throws PersistenceException {
		// Relies on every reader query sorting by respondent id ascending. Example: current
		// respondent 42 with the reader on 37 advances through rows until the id is at least 42.
		// Landing on 42 returns true; landing on 45 returns false and leaves that row for
		// respondent 45's turn.
		try {
			if (reader.isEmpty()) {
				return false;
			}

			if (reader.isAfterLast()) {
				return false;
			}

			// Empty and after-last readers return false before any column is read.
			long currentRespondentId = respondent.getRespondentId();
			long recordRespondentId = reader.readLong(rIdColumn);
			while (currentRespondentId > recordRespondentId) {
				// Running off the end while skipping means this respondent and all later ones have
				// no rows here.
				if (!reader.next(valueColumn)) {
					return false;
				}
				recordRespondentId = reader.readLong(rIdColumn);
			}
			// here the recordRespondentId should be equal to currentRespondentId or larger
			if (currentRespondentId == recordRespondentId) {
				// An equal id means the reader now sits on this respondent's first row, which the
				// caller's do-while reads first.
				return true;
			}
			// A larger id means no rows for this respondent; the reader is not moved past that
			// row.
			return false;
		}
		catch (SQLException e) {
			throw new PersistenceException(2, "RespondentTraverserDB.moveToCurrentRespondent(): " + e.getMessage());
		}
	}


	/**
	 * Used as the loop guard after each advance: an empty reader never matches, otherwise the
	 * row's id in the given column is compared with the current respondent's id.
	 */
	private boolean isCurrentRespondent(ResultSetReader reader, int rIdColumn) throws SQLException {
		if (reader.isEmpty()) {
			return false;
		}
		if (reader.readLong(rIdColumn) == respondent.getRespondentId()) {
			return true;
		}
		return false;
	}
}
