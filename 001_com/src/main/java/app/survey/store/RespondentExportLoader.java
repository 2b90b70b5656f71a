package app.survey.store;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.report.ReportDefinition;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.persistence.PersistenceException;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Streams the respondents of a survey for export, each with all its answers. In JDBC_MODE one
 * cursor lists respondents and thirteen container cursors, one per answer query, are walked in
 * step with it like a merge join. Every query is sorted ascending by respondent id and gets the
 * same filters, so each container only ever moves forward. In SINGLE_ROW_MODE respondents are
 * fetched one at a time from a list of ids.
 */
public class RespondentExportLoader {

	protected static Logger logger = Logger.getLogger(Strings.StringTable.lookup(248326));

	/**
	 * Age in milliseconds after which connections and result sets are
	 * reopened. The value is 4 minutes.
	 */
	private static final long REFRESH_INTERVAL = 1000 * 60 * 4;

	/** Fetch size used for statements and result sets. */
	private static final int FETCH_SIZE = 50;

	/** Container index of the respondent attribute query. */
	private static final int CONTAINER_ATTRIBUTE_INDEX = 0;

	/** Container index of the rating query. */
	private static final int CONTAINER_RATING_INDEX = 1;

	/** Container index of the numeric query. */
	private static final int CONTAINER_NUMERIC_INDEX = 2;

	/** Container index of the multiple option query. */
	private static final int CONTAINER_MULTIPLE_OPTION_INDEX = 3;

	/** Container index of the multiple option text query. */
	private static final int CONTAINER_MULTIPLE_OPTION_TEXT_INDEX = 4;

	/** Container index of the dropdown query. */
	private static final int CONTAINER_DROPDOWN_INDEX = 5;

	/** Container index of the matrix query. */
	private static final int CONTAINER_MATRIX_INDEX = 6;

	/** Container index of the matrix number query. */
	private static final int CONTAINER_MATRIX_NUMBER_INDEX = 7;

	/** Container index of the matrix text query. */
	private static final int CONTAINER_MATRIX_TEXT_INDEX = 8;

	/** Container index of the essay query. */
	private static final int CONTAINER_ESSAY_MARK_INDEX = 9;

	/** Container index of the essay number query. */
	private static final int CONTAINER_ESSAY_NUM_INDEX = 10;

	/** Container index of the essay text query. */
	private static final int CONTAINER_ESSAY_TEXT_INDEX = 11;

	/** Container index of the free text query. */
	private static final int CONTAINER_FREETEXT_INDEX = 12;

	/** Number of result set containers. */
	private static final int CONTAINERS_COUNT = 13;

	/** Export mode where respondents are loaded one by one from a list of ids. */
	private static final int SINGLE_ROW_MODE = 1;

	/** Export mode where respondents are read from open JDBC cursors. */
	private static final int JDBC_MODE = 2;

	/** Fetch mode without any connections of its own. */
	private static final int FETCH_MODE_NONE = 0;

	/** Fetch mode with one connection shared by all containers. */
	private static final int FETCH_MODE_SHARED = 1;

	/** Fetch mode with one connection per container. */
	private static final int FETCH_MODE_PARALLEL = 2;

	/** All tokens that are replaced in the queries before they are run. */
	private static final String ALL_TOKENS = "TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D";

	/**
	 * Column order must match the indexes read in nextRow, from 1 (respondent id) to 10 (survey
	 * id). The outer join keeps respondents without an invitee. Sorting by RespondentId is what
	 * lets the containers be walked in step.
	 */
	private static final String BASE_QUERY = "SELECT R.RespondentId, R.IPAddress, R.Ticket, R.EntryDate, R.CompletedDate, R.LastResponse, I.InviteeId, R.LanguageCode, R.AttributesExist, R.SurveyId FROM OPS_Respondent R left outer join OPS_Invitee I on R.RespondentId = I.RespondentId WHERE R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentId ";

	/**
	 * Like every container query, this one is sorted by respondent id first and carries the same
	 * filters and tokens as BASE_QUERY. The column holding RespondentId is the secondIdColumn its
	 * loader passes, 4 here.
	 */
	private static final String ATTRIBUTE_QUERY = "SELECT RA.RespondentAttributeId, RA.AttributeName, RA.StringValue, RA.RespondentId FROM OPS_Respondent R, OPS_RespondentAttribute RA WHERE R.RespondentId = RA.RespondentId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String ESSAY_QUERY = "SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, RE.RespondentId, RE.ResponseDate FROM OPS_Respondent R, OPS_ResponseEssay RE WHERE R.RespondentId = RE.RespondentId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

	private static final String ESSAY_TEXT_QUERY = "SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, RE.RespondentId, RET.TextValue FROM OPS_Respondent R, OPS_ResponseEssay RE, OPS_ResponseEssayText RET WHERE R.RespondentId = RE.RespondentId AND RE.ResponseEssayId = RET.ResponseEssayId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

	private static final String ESSAY_NUM_QUERY = "SELECT RE.ResponseEssayId, RE.QuestionId, RE.FieldIndex, RE.RespondentId, REN.LongValue, REN.DecValue FROM OPS_Respondent R, OPS_ResponseEssay RE, OPS_ResponseEssayNum REN WHERE R.RespondentId = RE.RespondentId AND RE.ResponseEssayId = REN.ResponseEssayId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID, RE.QuestionId, RE.FieldIndex ";

	private static final String RATING_QUERY = "SELECT RT.QuestionId, RT.Value, RT.RespondentId, RT.ResponseDate FROM OPS_Respondent R, OPS_ResponseRating RT WHERE R.RespondentId = RT.RespondentId AND R.SurveyId = ?  AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String MULTI_OPTION_QUERY = "SELECT RMO.ResponseMultipleOptionId, RMO.QuestionId, RMO.OptionIndex, RMO.RespondentId, RMO.ResponseDate FROM OPS_Respondent R, OPS_ResponseMultipleOption RMO WHERE R.RespondentId = RMO.RespondentId AND R.SurveyId = ?  AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID, RMO.QuestionId, RMO.OptionIndex ";

	private static final String MULTI_OPTION_TEXT_QUERY = "SELECT RMO.ResponseMultipleOptionId, RMO.QuestionId, RMO.OptionIndex, RMO.RespondentId, RMOT.TextValue FROM OPS_Respondent R, OPS_ResponseMultipleOption RMO, OPS_ResponseMultipleOptionText RMOT WHERE R.RespondentId = RMO.RespondentId AND RMO.ResponseMultipleOptionId = RMOT.ResponseMultipleOptionId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID, RMO.QuestionId, RMO.OptionIndex ";

	private static final String NUMERIC_QUERY = "SELECT RN.QuestionId, RN.LongValue, RN.DecValue, RN.RespondentId, RN.ResponseDate FROM OPS_Respondent R, OPS_ResponseNumeric RN WHERE R.RespondentId = RN.RespondentId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String DROPDOWN_QUERY = "SELECT RD.QuestionId, RD.TextValue, RD.RespondentId, RD.ResponseDate FROM OPS_Respondent R, OPS_ResponseDropdown RD WHERE R.RespondentId = RD.RespondentId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String MATRIX_QUERY = "SELECT RM.ResponseMatrixId, RM.QuestionId, RM.RowPosition, RM.ColumnPosition, RM.RespondentId, RM.ResponseDate FROM OPS_Respondent R, OPS_ResponseMatrix RM WHERE R.RespondentId = RM.RespondentId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String MATRIX_NUMBER_QUERY = "SELECT RM.ResponseMatrixId, RM.QuestionId, RM.RowPosition, RM.ColumnPosition, RM.RespondentId, RMN.LongValue, RMN.DecValue  FROM OPS_Respondent R, OPS_ResponseMatrix RM, OPS_ResponseMatrixNum RMN WHERE R.RespondentId = RM.RespondentId AND RM.ResponseMatrixId = RMN.ResponseMatrixId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String MATRIX_TEXT_QUERY = "SELECT RM.ResponseMatrixId, RM.QuestionId, RM.RowPosition, RM.ColumnPosition, RM.RespondentId, RMT.TextValue FROM OPS_Respondent R, OPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT WHERE R.RespondentId = RM.RespondentId AND RM.ResponseMatrixId = RMT.ResponseMatrixId AND R.SurveyId = ? AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String FREE_TEXT_QUERY = "SELECT RF.TextValue, RF.QuestionId, RF.RespondentId, RF.ResponseDate FROM OPS_Respondent R, OPS_ResponseFreeText RF WHERE R.RespondentId = RF.RespondentId AND R.SurveyId = ?  AND R.RespondentId > ? TO_RESP_ID FROM_START_D TO_START_D FROM_COMPL_D TO_COMPL_D ORDER BY R.RespondentID ";

	private static final String REPORT_JOIN_CLAUSE = " , OPS_ReportRespondent RR WHERE RR.RespondentId = R.RespondentId AND RR.ReportId = ? AND ";

	/** Optional clause for use when max respondent id is limited. */
	private static final String MAX_ID_CLAUSE = " AND R.RespondentId <= ? ";

	/** Token to be replaced in queries when later id limit clause is applied. */
	private static final String RESP_ID_TO_TOKEN = "TO_RESP_ID";

	/**
	 * Optional clause for use when start date is used for respondent
	 * selection.
	 */
	private static final String FROM_ENTRY_DATE_CLAUSE = " AND R.EntryDate >= ? ";

	/** Token to be replaced in queries when entry date clause is applied. */
	private static final String FROM_START_DATE_TOKEN = "FROM_START_D";

	/** Optional clause for use when to date is used for respondent selection. */
	private static final String TO_ENTRY_DATE_CLAUSE = " AND R.EntryDate <= ? ";

	/** Token to be replaced in queries when entry date clause is applied. */
	private static final String TO_START_DATE_TOKEN = "TO_START_D";

	/**
	 * Optional clause for use when completion date from is used for respondent
	 * selection.
	 */
	private static final String FROM_COMPL_DATE_CLAUSE = " AND R.CompletedDate >= ? ";

	/**
	 * Token to be replaced in queries when completion date from clause is
	 * applied.
	 */
	private static final String FROM_COMPL_DATE_TOKEN = "FROM_COMPL_D";

	/**
	 * Optional clause for use when completion date to is used for respondent
	 * selection.
	 */
	private static final String TO_COMPL_DATE_CLAUSE = " AND R.CompletedDate <= ? ";

	/**
	 * Token to be replaced in queries when completion date to clause is
	 * applied.
	 */
	private static final String TO_COMPL_DATE_TOKEN = "TO_COMPL_D";

	/** System property name for parallel result sets in exports. */
	private static final String PARALLEL_RESULTSETS_PROPERTY = "bridalix.persistence.useParallellResultsetsForExports";

	/** The target survey. */
	private SurveyProxy survey;

	/** The report, or null to export all respondents. */
	private ReportDefinition report;

	private Connection connection;

	/** Time of last start and reset of underlying JDBC objects. */
	private long loadedAt;

	/** My separate cursors. */
	private ArrayList containers;

	/** Statements for indexed positions in this.containers. */
	private ArrayList statements;

	/** The main cursor. */
	private PreparedStatement mainStatement;

	/** Connection to open on mainStatement. */
	private Connection mainConnection;

	/** Separate connections to open for this.containers. */
	private ArrayList connections;

	/** My index of all question ids to question numbers. */
	private HashMap idIndexMap;

	/** Id of last loaded respondent. */
	private long lastId = 0;

	/** Id of first respondent to include. Default is 0. */
	private long startId = 0;

	/** Id of last respondent to include. Default is 0, which means no limit. */
	private long endId = 0;

	/**
	 * If positive, from this entry date (inclusive). Not used when an end id
	 * is given.
	 */
	private long fromEntryDate;

	/**
	 * If positive, to this entry date (inclusive). Not used when an end id is
	 * given.
	 */
	private long toEntryDate;

	/**
	 * If positive, from this completion date (inclusive). Not used when an end
	 * id or an entry date filter is given.
	 */
	private long fromComplDate;

	/**
	 * If positive, to this completion date (inclusive). Not used when an end
	 * id or an entry date filter is given.
	 */
	private long toComplDate;

	private long checkpointId;

	/** Stream of all ids to export. Only used in mode SINGLE_ROW_MODE. */
	private LongList rowStream;

	/** The current respondent. */
	private Respondent currentRow;

	/** The current main cursor on the main statement. */
	private ResultSet currentResult;

	/**
	 * Mode for export logic. JDBC_MODE reads respondents from open cursors,
	 * SINGLE_ROW_MODE loads them one by one.
	 */
	private int exportMode = JDBC_MODE;

	/**
	 * Fetch mode. Default is 1. Mode 0 opens no connections, mode 1 uses one
	 * connection for all containers, mode 2 one connection per container.
	 */
	private int fetchMode = 1;

	/** Flag that is set when no more rows follow after rows have been read. */
	private boolean endReached = false;

	/** Flag that is set after any row has been loaded. */
	private boolean hasRows;

	/**
	 * Number of rows read. Only used in mode SINGLE_ROW_MODE, as position in
	 * rowStream.
	 */
	private int rowsRead;

	/** Constructor with basic survey data specified. */
	public RespondentExportLoader(SurveyProxy survey) throws SurveyException {
		this.survey = survey;
		this.initialize();
	}

	/**
	 * Constructor with report data specified. Note that the report will be used
	 * to limit exported respondents.
	 */
	public RespondentExportLoader(SurveyProxy survey, ReportDefinition report)
			throws SurveyException {
		this.survey = survey;
		this.report = report;
		this.initialize();
	}

	/** Constructor with respondent ids specified. */
	public RespondentExportLoader(SurveyProxy survey, long startId, long endId)
			throws SurveyException {
		this.survey = survey;
		this.startId = startId;
		this.endId = endId;
		this.initialize();
	}

	/**
	 * Constructor with report data and respondent ids specified. Note that the
	 * report will be used to limit exported respondents.
	 */
	public RespondentExportLoader(SurveyProxy survey, ReportDefinition report,
			long startId, long endId) throws SurveyException {
		this.survey = survey;
		this.report = report;
		this.startId = startId;
		this.endId = endId;
		this.initialize();
	}

	/**
	 * Constructor with report data and respondent selection criteria specified.
	 * Note that the report will be used to limit exported respondents.
	 */
	public RespondentExportLoader(ReportCoordinates coordinates)
			throws SurveyException {
		// The coordinates map as follows: sheet is the survey, left the start id, top the end id,
		// right and bottom the entry date range, and offsets X and Y the completion date range.
		this.survey = coordinates.getSheet();
		this.report = coordinates.getReport();
		this.startId = coordinates.getLeft();
		this.endId = coordinates.getTop();
		this.fromEntryDate = coordinates.getRight();
		this.toEntryDate = coordinates.getBottom();
		this.fromComplDate = coordinates.getOffsetX();
		this.toComplDate = coordinates.getOffsetY();
		this.initialize();
	}

	/** @return the current respondent */
	public Respondent getCurrentRow() {
		return currentRow;
	}

	/**
	 * Moves to the next respondent and loads it with all its answers. Returns false when no
	 * further respondent follows or the main cursor fails to move. currentRow is cleared first, so
	 * getCurrentRow returns null after a false result.
	 */
	public boolean nextRow() throws SurveyException {
		this.currentRow = null;
		if (this.survey == null)
			return false;
		if (exportMode == SINGLE_ROW_MODE)
			return nextSingleRow();
		// May close and reopen every cursor. They restart after lastId, so the respondent
		// following the last one returned still comes next.
		refreshIfStale();
		Respondent respondent;
		Boolean attributesExist;
		ResultSet rs = this.currentResult;
		String message = null;
		long id = 0;
		try {
			try {
				if (!rs.next()) {
					// endReached is set only if some row came before; an export that finds no
					// respondent at all never reports its end.
					if (hasRows)
						this.endReached = true;
					return false;
				}
			} catch (SQLException e) {
				// A failing next() ends the stream without throwing, and endReached stays unset.
				return false;
			}
			hasRows = true;
			id = rs.getLong(1);
			if (logger.isDebugEnabled())
				logger.debug(Strings.StringTable.lookup(265075) + id);
			respondent = new Respondent(id, this.survey.getSurveyData());
			respondent.setIpAddress(rs.getString(2));
			respondent.setTicket(rs.getString(3));
			// getLong and getInt return 0 for SQL NULL, so a missing completion date, or a missing
			// invitee from the outer join, reads as 0.
			respondent.setEntryDate(rs.getLong(4));
			respondent.setCompletedDate(rs.getLong(5));
			respondent.setLastResponse(rs.getInt(6));
			respondent.setInviteeId(rs.getLong(7));
			respondent.setLanguageCode(rs.getString(8));
			// Boolean(String) is true only for "true" in any case; null or any other text skips
			// attribute loading.
			attributesExist = new Boolean(rs.getString(9));
			respondent.setSurveyId(rs.getLong(10));
			respondent.setPersisted(true);
		} catch (SQLException e) {
			message = Strings.StringTable.lookup(265125);
			throw new SurveyException(2, message + e.getMessage());
		}
		// Must be set before attributes and details are loaded, because alignContainer and
		// matchesCurrentRow compare against this respondent's id.
		this.currentRow = respondent;
		if (attributesExist)
			loadAttributes(respondent);
		if (logger.isDebugEnabled())
			logger.debug(Strings.StringTable.lookup(265156)
					+ respondent.getRespondentId());
		loadDetails(respondent);
		// Recorded only after all details are loaded; a refresh resumes strictly after this id.
		this.lastId = respondent.getRespondentId();
		return true;
	}

	public boolean isEndReached() throws SurveyException {
		return this.endReached;
	}

	/**
	 * Closes result sets, then statements, then connections, setting each slot to null, so a
	 * second call does nothing more. In SINGLE_ROW_MODE the lists are never created, and only the
	 * id list is dropped.
	 */
	public void releaseResources() throws SurveyException {
		rowStream = null;
		try {
			if (currentResult != null) {
				currentResult.close();
				currentResult = null;
			}
			if (this.containers != null) {
				for (int i = 0; i < CONTAINERS_COUNT; i++) {
					ResultSetContainer container = (ResultSetContainer) this.containers
							.get(i);
					if (container != null) {
						ResultSet rs = container.getResultSet();
						if (rs != null) {
							rs.close();
							container.setResultSet(null);
						}
					}
				}
			}
			if (statements != null)
				for (int i = 0; i < CONTAINERS_COUNT; i++) {
					PreparedStatement ps = (PreparedStatement) statements.get(i);
					if (ps != null) {
						ps.close();
						statements.set(i, null);
					}
				}
			if (mainConnection != null) {
				// Autocommit was switched off in openConnections; it is switched back on before
				// the connection is closed.
				mainConnection.setAutoCommit(true);
				mainConnection.close();
				mainConnection = null;
			}
			if (connections != null) {
				for (int i = 0; i < CONTAINERS_COUNT; i++) {
					Connection con = (Connection) connections.get(i);
					if (con != null) {
						con.close();
						connections.set(i, null);
					}
				}
			}
			if (connection != null) {
				connection.setAutoCommit(true);
				connection.close();
				connection = null;
			}
		} catch (SQLException e) {
			throw new SurveyException(2, e.getMessage());
		}
	}

	/**
	 * Order matters. The lists are filled with null slots before createContainers and
	 * openConnections set entries by index, and the containers exist before openQueries attaches
	 * result sets to them.
	 */
	private void initialize() throws SurveyException {
		chooseExportMode();
		chooseFetchMode();

		// SINGLE_ROW_MODE needs only the id list; no index, containers, statements or connections
		// are created.
		if (exportMode == SINGLE_ROW_MODE) {
			try {
				loadRowStream();
			} catch (SurveyException dae) {
				throw new SurveyException(2, dae.getMessage());
			} catch (AccessDeniedException e) {
				throw new SurveyException(2, e.getMessage());
			}
			return;
		}
		buildIdIndex();
		this.containers = new ArrayList(CONTAINERS_COUNT);
		// new ArrayList(n) only reserves capacity and has size 0; without these nulls every set(i,
		// ...) would throw IndexOutOfBoundsException.
		fillWithNulls(this.containers, CONTAINERS_COUNT);
		this.statements = new ArrayList(CONTAINERS_COUNT);
		fillWithNulls(this.statements, CONTAINERS_COUNT);
		this.connections = new ArrayList(CONTAINERS_COUNT);
		fillWithNulls(this.connections, CONTAINERS_COUNT);
		createContainers();
		openConnections();
		openQueries();
	}

	/** Column types per query: 0 int, 1 long, 2 string, 3 double. */
	private void createContainers() {
		// Each array lists the column types of one query in select order. It needs an entry for
		// every column the query returns, since captureColumns indexes it by column. Example: the
		// attribute query returns RespondentAttributeId, AttributeName, StringValue and
		// RespondentId, so long, string, string, long.
		int[] colTypes = new int[] { 1, 2, 2, 1 };
		ResultSetContainer rc = createContainer(Strings.StringTable
				.lookup(264707), colTypes);
		// The slot must equal the matching CONTAINER_*_INDEX constant, because openQueries and the
		// loaders fetch containers by those constants.
		containers.set(0, rc);
		int[] colTypes2 = new int[] { 1, 0, 1, 1 };
		ResultSetContainer rc2 = createContainer(Strings.StringTable
				.lookup(264739), colTypes2);
		containers.set(1, rc2);
		int[] colTypes3 = new int[] { 1, 1, 3, 1, 1 };
		ResultSetContainer rc3 = createContainer(Strings.StringTable
				.lookup(264765), colTypes3);
		containers.set(2, rc3);
		int[] colTypes4 = new int[] { 1, 1, 0, 1, 1 };
		ResultSetContainer rc4 = createContainer(Strings.StringTable
				.lookup(264792), colTypes4);
		containers.set(3, rc4);
		int[] colTypes5 = new int[] { 1, 1, 0, 1, 2 };
		ResultSetContainer rc5 = createContainer(Strings.StringTable
				.lookup(264820), colTypes5);
		containers.set(4, rc5);
		int[] colTypes6 = new int[] { 1, 2, 1, 1 };
		ResultSetContainer rc6 = createContainer(Strings.StringTable
				.lookup(264852), colTypes6);
		containers.set(5, rc6);
		int[] colTypes7 = new int[] { 1, 1, 0, 0, 1, 1 };
		ResultSetContainer rc7 = createContainer(Strings.StringTable
				.lookup(264880), colTypes7);
		containers.set(6, rc7);
		int[] colTypes8 = new int[] { 1, 1, 0, 0, 1, 1, 3 };
		ResultSetContainer rc8 = createContainer(Strings.StringTable
				.lookup(264906), colTypes8);
		containers.set(7, rc8);
		int[] colTypes9 = new int[] { 1, 1, 0, 0, 1, 2 };
		ResultSetContainer rc9 = createContainer(Strings.StringTable
				.lookup(264935), colTypes9);
		containers.set(8, rc9);
		int[] colTypes10 = new int[] { 1, 1, 0, 1, 1 };
		ResultSetContainer rc10 = createContainer(Strings.StringTable
				.lookup(264965), colTypes10);
		containers.set(9, rc10);
		int[] colTypes11 = new int[] { 1, 1, 0, 1, 1, 3 };
		ResultSetContainer rc11 = createContainer(Strings.StringTable
				.lookup(264990), colTypes11);
		containers.set(10, rc11);
		int[] colTypes12 = new int[] { 1, 1, 0, 1, 2 };
		ResultSetContainer rc12 = createContainer(Strings.StringTable
				.lookup(265018), colTypes12);
		containers.set(11, rc12);
		// The free text query starts with TextValue, hence the leading string type.
		int[] colTypes13 = new int[] { 2, 1, 1, 1 };
		ResultSetContainer rc13 = createContainer(Strings.StringTable
				.lookup(265047), colTypes13);
		containers.set(12, rc13);
	}

	private void fillWithNulls(ArrayList list, int n) {
		if (list == null)
			return;
		for (int i = 0; i < n; i++)
			list.add((Object) null);
	}

	/**
	 * SINGLE_ROW_MODE is chosen when the property matches the looked-up value or for the listed
	 * database conditions; JDBC_MODE otherwise.
	 */
	private void chooseExportMode() {
		exportMode = JDBC_MODE;
		boolean override = Strings.StringTable.lookup(80263).equalsIgnoreCase(
				SystemGlobals.getProperty(Strings.StringTable.lookup(264271)));
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();
		if (override
		|| (userAgent.isMySql() && userAgent.getMajorVersion() <= 3)
		|| (userAgent.isSqlServer() && userAgent.getMajorVersion() < 9)
		|| userAgent.needsOneByOneTraversal())
			exportMode = SINGLE_ROW_MODE;
		logger.debug(Strings.StringTable.lookup(264624) + (exportMode == SINGLE_ROW_MODE ? Strings.StringTable.lookup(264682) : Strings.StringTable.lookup(264698)));
	}

	/**
	 * Decides whether separate connections are opened for the result set
	 * containers. The fetch mode is set to 0 when the property override is
	 * set or for some database versions, and to 1 otherwise.
	 */
	private void chooseFetchMode() {
		// Every case that sets fetch mode 0 also sets SINGLE_ROW_MODE in chooseExportMode, since
		// both use the same property and the same database checks. Fetch mode 0 therefore never
		// meets the cursor export path. Only modes 0 and 1 are chosen here.
		if (Strings.StringTable.lookup(80263).equalsIgnoreCase(
				SystemGlobals.getProperty(Strings.StringTable.lookup(264271)))) {
			fetchMode = 0;
			logger.debug(Strings.StringTable.lookup(264329));
			return;
		}
		ConfigFlags userAgent = SystemGlobals.getErrorReporter();
		if (userAgent.isSqlServer() &&
				userAgent.getMajorVersion() < 9) {
			fetchMode = 0;
			logger.debug(Strings.StringTable.lookup(264411));
			return;
		}
		if (userAgent.isMySql() &&
				userAgent.getMajorVersion() <= 3) {
			fetchMode = 0;
			logger.debug(Strings.StringTable.lookup(264486));
			return;
		}
		logger.debug(Strings.StringTable.lookup(264556));
		fetchMode = 1;
	}

	/**
	 * Opens the main connection plus one connection, or one per container in fetch mode 2, all
	 * with autocommit off.
	 */
	private void openConnections() throws SurveyException {
		// Fetch mode 0 doesn't use the connections at all.
		if (this.fetchMode == 0)
			return;

		// Default fetch mode is 1.
		int count = 1;
		// Fetch mode 2 opens one connection per container.
		if (this.fetchMode == 2)
			count = CONTAINERS_COUNT;
		try {
			mainConnection = ConnectionPoolManager.openConnection();
			mainConnection.setAutoCommit(false);
			for (int i = 0; i < count; i++) {
				Connection con = ConnectionPoolManager.openConnection();
				con.setAutoCommit(false);
				connections.set(i, con);
			}
		} catch (SQLException e) {
			// On failure, the connections already opened stay in their fields and slots, where
			// releaseResources can close them.
			throw new SurveyException(2, Strings.StringTable
					.lookup(264247));
		}
		// Set only once all connections are open; the refresh age counts from here.
		this.loadedAt = SystemClock.getCurrentTime();
	}

	private void loadRowStream() throws SurveyException,
			AccessDeniedException {
		boolean completedRespondents = true;
		RespondentDao disk = new RespondentDao();
		// Without a report, or with a report that has no groups, the id list covers the whole
		// survey.
		if (this.report == null)
			rowStream = disk.listAllRespondentIds(this.survey.getSurveyId(),
					completedRespondents);
		else if (this.report.getGroupCount() == 0)
			rowStream = disk.listAllRespondentIds(
					this.survey.getSurveyId(), completedRespondents);
		else {
			rowStream = disk
					.listRespondentIdsPaged(
							this.survey.getSurveyId(),
							report.getSurveyId(), completedRespondents);
		}
	}

	/**
	 * Opens the main cursor and all thirteen container cursors with the same filters and resume
	 * id, so they cover the same respondents. Any failure releases everything opened so far before
	 * the error is raised.
	 */
	private void openQueries() throws SurveyException {
		try {
			currentResult = openResultSet(BASE_QUERY, mainStatement);
			openContainer(ATTRIBUTE_QUERY, 0, CONTAINER_ATTRIBUTE_INDEX);
			openContainer(RATING_QUERY, 0, CONTAINER_RATING_INDEX);
			openContainer(NUMERIC_QUERY, 0, CONTAINER_NUMERIC_INDEX);
			openContainer(MULTI_OPTION_QUERY, 0, CONTAINER_MULTIPLE_OPTION_INDEX);
			openContainer(MULTI_OPTION_TEXT_QUERY, 0, CONTAINER_MULTIPLE_OPTION_TEXT_INDEX);
			openContainer(DROPDOWN_QUERY, 0, CONTAINER_DROPDOWN_INDEX);
			openContainer(MATRIX_QUERY, 0, CONTAINER_MATRIX_INDEX);
			openContainer(MATRIX_NUMBER_QUERY, 0, CONTAINER_MATRIX_NUMBER_INDEX);
			openContainer(MATRIX_TEXT_QUERY, 0, CONTAINER_MATRIX_TEXT_INDEX);
			openContainer(ESSAY_QUERY, 0, CONTAINER_ESSAY_MARK_INDEX);
			openContainer(ESSAY_NUM_QUERY, 0, CONTAINER_ESSAY_NUM_INDEX);
			openContainer(ESSAY_TEXT_QUERY, 0, CONTAINER_ESSAY_TEXT_INDEX);
			// Free text passes 1, so its TextValue column is read first on every advance.
			openContainer(FREE_TEXT_QUERY, 1, CONTAINER_FREETEXT_INDEX);
		} catch (SQLException e) {
			releaseResources();
			throw new SurveyException(2, Strings.StringTable
					.lookup(249932)
					+ e.toString());
		} catch (Exception e) {
			releaseResources();
			throw new SurveyException(2, Strings.StringTable
					.lookup(249989)
					+ e.toString());
		}
	}

	/**
	 * Reopens connections and queries once they are older than
	 * REFRESH_INTERVAL, resuming after the last loaded respondent.
	 */
	private void refreshIfStale() throws SurveyException {
		// Example: with loadedAt at 1,000,000 ms, a call at 1,240,001 ms is past the 240,000 ms
		// interval and reopens all cursors; a call at exactly 1,240,000 does not.
		if ((REFRESH_INTERVAL < SystemClock.getCurrentTime() - this.loadedAt)) {
			releaseResources();
			openConnections();
			openQueries();
		}
	}

	/*
	 * Creates a result set container that is not yet marked as done.
	 */
	private ResultSetContainer createContainer(String label, int[] columnModes) {
		ResultSetContainer container = new ResultSetContainer(label, columnModes);
		container.setDone(false);
		return container;
	}

	/**
	 * Each call takes the id at position rowsRead in rowStream and fetches that respondent whole.
	 */
	private boolean nextSingleRow() {
		if (exportMode != SINGLE_ROW_MODE)
			throw new IllegalStateException(Strings.StringTable.lookup(249844));
		if (this.rowStream == null)
			return false;
		if (this.rowStream.size() <= this.rowsRead) {
			if (hasRows)
				endReached = true;
			return false;
		}
		Long x = this.rowStream.get(this.rowsRead);
		hasRows = true;
		try {
			this.currentRow = QuotaManager.fetchRespondent(survey, x.longValue());
			this.rowsRead++;
		} catch (PersistenceException dae) {
			PersistenceException pe = new PersistenceException(2, dae.getMessage());
			pe.addMethodCallTrace(Strings.StringTable.lookup(249915));
			throw pe;
		}
		return true;
	}

	/**
	 * Binding order follows the placeholders left by buildSql. Without report groups: 1 is the
	 * survey id, 2 the resume id, then the filter values. With report groups: 1 is the report's
	 * survey id, 2 the survey id, 3 the resume id, and filters start at 4. Example: an entry date
	 * filter without groups binds the from date at 3 and the to date at 4.
	 */
	private ResultSet openResultSet(String base, PreparedStatement ps) throws SQLException {
		long surveyId = survey.getSurveyId();
		int min = 2;
		int pos = 1;
		int idFilters = 1;
		base = buildSql(base);
		if (report != null) {
			if (0 < report.getGroupCount()) {
				pos = 2;
				min = 3;
			}
		}
		if (logger.isDebugEnabled())
			logger.debug(Strings.StringTable.lookup(249459) + base);
		ps = mainConnection.prepareStatement(base);
		ps.setFetchSize(FETCH_SIZE);
		ps.setLong(pos, surveyId);
		if (report != null)
			if (0 < report.getGroupCount()) {
				ps.setLong(idFilters, report.getSurveyId());
				min = 3;
			}
		// Queries use RespondentId > ?, so the resume id itself is excluded.
		ps.setLong(min, resumeId());
		// Filters are exclusive in this order: end id, then entry dates, then completion dates.
		// Only the first one present binds parameters, matching the clauses buildSql inserted.
		if (hasEndIdFilter())
			ps.setLong(min + 1, this.endId);
		else if (hasEntryDateFilter()) {
			ps.setLong(min + 1, this.fromEntryDate);
			ps.setLong(min + 2, this.toEntryDate);
		} else if (hasComplDateFilter()) {
			ps.setLong(min + 1, this.fromComplDate);
			ps.setLong(min + 2, this.toComplDate);
		}
		ResultSet rs = ps.executeQuery();
		rs.setFetchSize(FETCH_SIZE);
		return rs;
	}

	/**
	 * Replaces and removes query tokens for properly running the statement
	 * against the DBMS.
	 * 
	 * @param base
	 *            is the SQL string with tokens.
	 * @return a SQL string with all tokens replaced (no ALL_TOKENS remaining).
	 */
	private String buildSql(String base) {
		// Every token must be replaced or removed; any token left over would reach the database as
		// SQL text. Clauses are inserted at their tokens' positions, so the parameter numbering in
		// openResultSet and openContainer stays valid.
		String query = base;
		// Report groups rewrite the query here. This is also the case in which openResultSet and
		// openContainer bind an extra leading parameter.
		if (report != null)
			if (0 < report.getGroupCount())
				query = query.replaceAll(Strings.StringTable.lookup(249504),
						Strings.StringTable.lookup(249510));
		if (hasEndIdFilter())
			query = query.replaceFirst(Strings.StringTable.lookup(249601),
					Strings.StringTable.lookup(249612));
		else
			query = query.replaceFirst(Strings.StringTable.lookup(249601), "");
		// When either entry bound is positive, both clauses are inserted, and both values are
		// bound.
		if (hasEntryDateFilter()) {
			query = query.replaceFirst(Strings.StringTable.lookup(249638),
					Strings.StringTable.lookup(249651));
			query = query.replaceFirst(Strings.StringTable.lookup(249674),
					Strings.StringTable.lookup(249685));
		} else {
			query = query.replaceFirst(Strings.StringTable.lookup(249638), "");
			query = query.replaceFirst(Strings.StringTable.lookup(249674), "");
		}
		if (hasComplDateFilter()) {
			query = query.replaceFirst(Strings.StringTable.lookup(249708),
					Strings.StringTable.lookup(249721));
			query = query.replaceFirst(Strings.StringTable.lookup(249748),
					Strings.StringTable.lookup(249759));
		} else {
			query = query.replaceFirst(Strings.StringTable.lookup(249708), "");
			query = query.replaceFirst(Strings.StringTable.lookup(249748), "");
		}
		logger.debug(Strings.StringTable.lookup(249786) + query);
		return query;
	}

	/**
	 * Precedence: an end id disables both date filters, and an entry date filter disables the
	 * completion date filter.
	 */
	private boolean hasComplDateFilter() {
		return !hasEndIdFilter() && !hasEntryDateFilter()
				&& (0 < this.fromComplDate || 0 < this.toComplDate);
	}

	private boolean hasEntryDateFilter() {
		return !hasEndIdFilter()
				&& (0 < this.fromEntryDate || 0 < this.toEntryDate);
	}

	private boolean hasEndIdFilter() {
		return 0 < this.endId;
	}

	/**
	 * Opens the query of the container at the given index and moves it to its
	 * first row, marking it as done when there is none.
	 */
	private ResultSetContainer openContainer(String base, int rowIdColumn, int mode) throws SQLException {
		// Binds parameters as openResultSet does, but prepares on connectionAt(mode). Here mode is
		// the container index, and also the slot used in statements and, in fetch mode 2, in
		// connections.
		long surveyId = survey.getSurveyId();
		int min = 2;
		int pos = 1;
		int idFilters = 1;
		base = buildSql(base);
		if (report != null) {
			if (0 < report.getGroupCount()) {
				pos = 2;
				min = 3;
			}
		}
		if (logger.isDebugEnabled())
			logger.debug(Strings.StringTable.lookup(249459) + base);
		Connection con = connectionAt(mode);
		PreparedStatement ps = con.prepareStatement(base);
		// Stored before execution, so releaseResources closes the statement even when the query
		// fails.
		statements.set(mode, ps);
		ps.setFetchSize(FETCH_SIZE);
		ps.setLong(pos, surveyId);
		if (report != null)
			if (0 < report.getGroupCount()) {
				ps.setLong(idFilters, report.getSurveyId());
				min = 3;
			}
		ps.setLong(min, resumeId());
		if (hasEndIdFilter())
			ps.setLong(min + 1, this.endId);
		else if (hasEntryDateFilter()) {
			ps.setLong(min + 1, this.fromEntryDate);
			ps.setLong(min + 2, this.toEntryDate);
		} else if (hasComplDateFilter()) {
			ps.setLong(min + 1, this.fromComplDate);
			ps.setLong(min + 2, this.toComplDate);
		}
		ResultSet rs = ps.executeQuery();
		rs.setFetchSize(FETCH_SIZE);
		ResultSetContainer container = (ResultSetContainer) this.containers
				.get(mode);
		container.setResultSet(rs);
		// The first row is loaded at once; an empty result marks the container done, which isEmpty
		// reports.
		boolean hasRow = container.advance(rowIdColumn);
		if (!hasRow)
			container.setDone(true);
		return container;
	}

	/**
	 * The larger of lastId and startId. Example: with startId 100 and nothing loaded, rows after
	 * 100 are read; once respondent 250 is loaded, rows after 250.
	 */
	private long resumeId() {
		return (this.lastId < this.startId) ? this.startId : this.lastId;
	}

	/**
	 * In every mode but 2, all container statements and the main statement share mainConnection
	 * and are open on it at the same time.
	 */
	private Connection connectionAt(int i) throws SQLException {
		if (fetchMode == 2)
			return (Connection) connections.get(i);
		return this.mainConnection;
	}

	/**
	 * Maps each question id to its 1-based question number in the survey.
	 */
	private void buildIdIndex() throws SurveyException {
		if (idIndexMap == null)
			idIndexMap = new HashMap();
		for (int i = 1; i <= survey.getQuestionCount(); i++) {
			long id = survey.getQuestionAt(i).getQuestionId();
			idIndexMap.put(new Long(id), new Integer(i));
		}
	}

	/**
	 * Reads every attribute row of the current respondent: column 2 is the name, column 3 the
	 * value, column 4 the respondent id.
	 */
	private void loadAttributes(Respondent respondent)
			throws SurveyException {
		if (logger.isDebugEnabled())
			logger.debug(Strings.StringTable.lookup(249277)
					+ respondent.getRespondentId());
		ResultSetContainer container = (ResultSetContainer) this.containers
				.get(CONTAINER_ATTRIBUTE_INDEX);
		try {
			int secondIdColumn = 4;
			alignContainer(container, secondIdColumn, 0);
			// The result of alignContainer is not used; this check decides instead.
			if (matchesCurrentRow(container, secondIdColumn)) {
				if (logger.isDebugEnabled())
					logger.debug(Strings.StringTable.lookup(249331)
							+ respondent.getRespondentId());
				String attID;
				String attValue;
				do {
					attID = container.readString(2);
					attValue = container.readString(3);
					respondent.setAttribute(attID, attValue);
				} while (container.advance(0)
						&& matchesCurrentRow(container, secondIdColumn));
				return;
			}
		} catch (SQLException e) {
			throw new SurveyException(2, Strings.StringTable
					.lookup(249409)
					+ e.getMessage());
		}
	}

	/**
	 * Each loader consumes the rows of its own containers for this respondent and leaves them on a
	 * later respondent's row.
	 */
	private void loadDetails(Respondent respondent)
			throws SurveyException {
		loadEssayMarks(respondent);
		loadRatings(respondent);
		loadMultipleOptions(respondent);
		loadNumerics(respondent);
		loadDropdowns(respondent);
		loadMatrixCells(respondent);
		loadFreeText(respondent);
	}

	/**
	 * Essay rows come in three containers. The text and number queries join OPS_ResponseEssay
	 * under the same filters, so each of their rows has a matching mark row. If the mark container
	 * holds nothing for this respondent, neither do the other two.
	 */
	private void loadEssayMarks(Respondent respondent)
			throws SurveyException {
		ResultSetContainer container = (ResultSetContainer) this.containers
				.get(CONTAINER_ESSAY_MARK_INDEX);
		int secondIdColumn = 4;
		if (!alignContainer(container, secondIdColumn, 0))
			return;
		try {
			// Texts and numbers load before the mark loop. The loop itself only adds an empty
			// value, with its timestamp, for tag fields of type 2.
			loadEssayTexts(respondent, secondIdColumn);
			loadEssayNumbers(respondent, secondIdColumn);
			long questionID;
			int questionIndex, tfi, tft;
			do {
				questionID = container.readLong(2);
				questionIndex = questionIndex(questionID);
				Response item = respondent.loadResponse(questionIndex, survey);
				tfi = container.readInt(3);
				tft = survey.getQuestionAt(questionIndex).getTagFieldAt(tfi)
						.getFieldType();
				if (tft == 2) {
					ResponseValue ans = new ResponseValue();
					item.setFieldValue(tfi, ans);
					long timestamp = container.readLong(5);
					item.setResponseDate(timestamp);
					respondent.setResponse(questionIndex, item);
				}
			} while (container.advance(0)
					&& matchesCurrentRow(container, secondIdColumn));
		} catch (SQLException e) {
			throw new SurveyException(2, Strings.StringTable
					.lookup(249159)
					+ e.getMessage());
		} catch (ResponseException e) {
			throw new SurveyException(2, Strings.StringTable
					.lookup(249203)
					+ e.getMessage());
		}
	}

	/**
	 * Column 5 is LongValue and column 6 DecValue. Type 4 reads the long, type 5 the double, and
	 * any other type stores an empty value.
	 */
	private void loadEssayNumbers(Respondent respondent, int secondIdColumn)
			throws SQLException, ResponseException, SurveyException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_ESSAY_NUM_INDEX);
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		long questionID;
		int questionIndex, tfi;
		do {
			questionID = rs.readLong(2);
			questionIndex = questionIndex(questionID);
			Response item = respondent.loadResponse(questionIndex, survey);
			tfi = rs.readInt(3);
			ResponseValue ans = new ResponseValue();
			int tft = survey.getQuestionAt(questionIndex).getTagFieldAt(tfi)
					.getFieldType();
			if (tft == 4)
				ans.setLongValue(rs.readLong(5));
			else if (tft == 5)
				ans.setDecValue(rs.readDouble(6));
			item.setFieldValue(tfi, ans);
			item.setPersisted(true);
			respondent.setResponse(questionIndex, item);
		} while (rs.advance(0)
				&& matchesCurrentRow(rs, secondIdColumn));
	}

	/** Called from loadEssayMarks once its container is aligned. */
	private void loadEssayTexts(Respondent respondent, int secondIdColumn)
			throws SurveyException, SQLException, ResponseException {
		ResultSetContainer container = (ResultSetContainer) this.containers
				.get(CONTAINER_ESSAY_TEXT_INDEX);
		if (!alignContainer(container, secondIdColumn, 0))
			return;
		long questionID;
		int questionIndex, tfi;
		do {
			questionID = container.readLong(2);
			questionIndex = questionIndex(questionID);
			Response item = respondent.loadResponse(questionIndex, survey);
			tfi = container.readInt(3);
			String textValue = container.readString(5);
			ResponseValue ans = new ResponseValue();
			ans.setTextValue(textValue);
			item.setFieldValue(tfi, ans);
			respondent.setResponse(questionIndex, item);
		} while (container.advance(0)
				&& matchesCurrentRow(container, secondIdColumn));
	}

	/**
	 * RATING_QUERY returns QuestionId, Value, RespondentId and ResponseDate, so the respondent id
	 * is column 3 and the timestamp column 4.
	 */
	private void loadRatings(Respondent respondent)
			throws SurveyException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_RATING_INDEX);
		int secondIdColumn = 3;
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		try {
			do {
				long questionID = rs.readLong(1);
				int questionIndex = questionIndex(questionID);
				Response item = respondent.loadResponse(questionIndex, survey);
				int value = rs.readInt(2);
				((RatingResponse) item).setRatingValue(value);
				long timestamp = rs.readLong(4);
				((RatingResponse) item).setResponseDate(timestamp);
				item.setPersisted(true);
				respondent.setResponse(questionIndex, item);
			} while (rs.advance(0)
					&& matchesCurrentRow(rs, secondIdColumn));
		} catch (SQLException e) {
			String message = Strings.StringTable.lookup(249042);
			throw new SurveyException(2, message + e.getMessage());
		} catch (ResponseException e) {
			String message = Strings.StringTable.lookup(249087);
			throw new SurveyException(2, message
					+ e.getMessage());
		}
	}

	/**
	 * Flags each chosen option, then loads the option texts. The text query joins
	 * OPS_ResponseMultipleOption, so a text row always has an option row, and the option loop
	 * aligns first.
	 */
	private void loadMultipleOptions(Respondent respondent)
			throws SurveyException {
		ResultSetContainer container = (ResultSetContainer) this.containers
				.get(CONTAINER_MULTIPLE_OPTION_INDEX);
		int secondIdColumn = 4;
		if (!alignContainer(container, secondIdColumn, 0))
			return;
		try {
			long questionID;
			int questionIndex, optionIndex;
			do {
				questionID = container.readLong(2);
				questionIndex = questionIndex(questionID);
				Response item = respondent.loadResponse(questionIndex, survey);
				optionIndex = container.readInt(3);
				((MultipleResponse) item).setOptionValue(optionIndex, true);
				long timestamp = container.readLong(5);
				item.setResponseDate(timestamp);
				item.setPersisted(true);
				respondent.setResponse(questionIndex, item);
			} while (container.advance(0) && matchesCurrentRow(container, secondIdColumn));
			// Runs after the flags, so texts attach to an item whose options are already set.
			loadMultipleOptionTexts(respondent, secondIdColumn);
		} catch (SQLException e) {
			String message = Strings.StringTable.lookup(248909);
			throw new SurveyException(2, message + e.getMessage());
		} catch (ResponseException e) {
			String message = Strings.StringTable.lookup(248962);
			throw new SurveyException(2, message + e.getMessage());
		}
	}

	/** Called from loadMultipleOptions after the options are loaded. */
	private void loadMultipleOptionTexts(
			Respondent respondent, int secondIdColumn)
			throws SurveyException, SQLException, ResponseException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_MULTIPLE_OPTION_TEXT_INDEX);
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		long questionID;
		int questionIndex, optionIndex;
		do {
			questionID = rs.readLong(2);
			questionIndex = questionIndex(questionID);
			Response item = respondent.loadResponse(questionIndex, survey);
			optionIndex = rs.readInt(3);
			String text = rs.readString(5);
			ResponseValue ans = new ResponseValue();
			ans.setTextValue(text);
			((MultipleResponse) item).setOptionTextValue(optionIndex, ans);
			item.setPersisted(true);
			respondent.setResponse(questionIndex, item);
		} while (rs.advance(0)
				&& matchesCurrentRow(rs, secondIdColumn));
	}

	/**
	 * Value type 1 reads LongValue and type 2 reads DecValue; any other type stores an empty
	 * value.
	 */
	private void loadNumerics(Respondent respondent)
			throws SurveyException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_NUMERIC_INDEX);
		int secondIdColumn = 4;
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		try {
			do {
				long questionID = rs.readLong(1);
				int questionIndex = questionIndex(questionID);
				ResponseValue ans = new ResponseValue();
				QuestionNumeric nq = (QuestionNumeric) survey
						.getQuestionAt(questionIndex);
				if (nq.getNumericType() == 1)
					ans.setLongValue(rs.readLong(2));
				if (nq.getNumericType() == 2)
					ans.setDecValue(rs.readDouble(3));
				Response item = respondent.loadResponse(questionIndex, survey);
				((NumericResponse) item).setNumericValue(ans);
				long timestamp = rs.readLong(5);
				item.setResponseDate(timestamp);
				item.setPersisted(true);
				respondent.setResponse(questionIndex, item);
			} while (rs.advance(0) && matchesCurrentRow(rs, secondIdColumn));
		} catch (SQLException e) {
			String message = Strings.StringTable.lookup(248790);
			throw new SurveyException(2, message + e.getMessage());
		} catch (ResponseException e) {
			String message = Strings.StringTable.lookup(248836);
			throw new SurveyException(2, message + e.getMessage());
		}
	}

	/**
	 * Each row sets the dropdown response's selected value; a later row for the question replaces it.
	 */
	private void loadDropdowns(Respondent respondent)
			throws SurveyException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_DROPDOWN_INDEX);
		int secondIdColumn = 3;
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		try {
			do {
				long questionID = rs.readLong(1);
				int questionIndex = questionIndex(questionID);
				Response item = respondent.loadResponse(questionIndex, survey);
				String value = rs.readString(2);
				((DropdownResponse) item).setSelectedValue(value);
				long timestamp = rs.readLong(4);
				item.setResponseDate(timestamp);
				item.setPersisted(true);
				respondent.setResponse(questionIndex, item);
			} while (rs.advance(0) && matchesCurrentRow(rs, secondIdColumn));
		} catch (SQLException e) {
			String message = Strings.StringTable.lookup(248669);
			throw new SurveyException(2, message + e.getMessage());
		} catch (ResponseException e) {
			String message = Strings.StringTable.lookup(248716);
			throw new SurveyException(2, message + e.getMessage());
		}
	}

	/**
	 * Each cell row first gets an empty value. The number and text passes then replace it with a
	 * typed value for cells of the matching type. Number and text rows join OPS_ResponseMatrix, so
	 * they only exist where a cell row exists.
	 */
	private void loadMatrixCells(Respondent respondent)
			throws SurveyException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_MATRIX_INDEX);
		int secondIdColumn = 5;
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		try {
			do {
				long questionID = rs.readLong(2);
				int questionIndex = questionIndex(questionID);
				Response item = respondent.loadResponse(questionIndex, survey);
				int row = rs.readInt(3);
				int col = rs.readInt(4);
				// setCellValue takes the column before the row.
				ResponseValue ans = new ResponseValue();
				((MatrixResponse) item).setCellValue(col, row, ans);
				long timestamp = rs.readLong(6);
				item.setResponseDate(timestamp);
				((MatrixResponse) item).setPersisted(true);
				respondent.setResponse(questionIndex, item);
			} while (rs.advance(0) && matchesCurrentRow(rs, secondIdColumn));
			loadMatrixNumbers(respondent, secondIdColumn);
			loadMatrixTexts(respondent, secondIdColumn);
		} catch (SQLException e) {
			String message = Strings.StringTable.lookup(248552);
			throw new SurveyException(2, message + e.getMessage());
		} catch (ResponseException e) {
			String message = Strings.StringTable.lookup(248597);
			throw new SurveyException(2, message + e.getMessage());
		}
	}

	/** Called from loadMatrixCells after the cells are loaded. */
	private void loadMatrixTexts(Respondent respondent, int secondIdColumn)
			throws SurveyException, SQLException, ResponseException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_MATRIX_TEXT_INDEX);
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		long questionID;
		int questionIndex, row, col, cellType;
		do {
			questionID = rs.readLong(2);
			questionIndex = questionIndex(questionID);
			Response item = respondent.loadResponse(questionIndex, survey);
			row = rs.readInt(3);
			col = rs.readInt(4);
			MatrixResponse matrix = (MatrixResponse) item;
			ResponseValue ans = new ResponseValue();
			cellType = ((QuestionMatrix) survey
					.getQuestionAt(questionIndex))
					.getCellType(col, row);
			// Only cell types 2 and 5 take text; other cells keep what the cell and number passes
			// stored.
			if ((cellType == 2) || (cellType == 5)) {
				ans.setTextValue(rs.readString(6));
				matrix.setCellValue(col, row, ans);
			}
			matrix.setPersisted(true);
			respondent.setResponse(questionIndex, item);
		} while (rs.advance(0) && matchesCurrentRow(rs, secondIdColumn));
	}

	/** Called from loadMatrixCells after the cells are loaded. */
	private void loadMatrixNumbers(Respondent respondent, int secondIdColumn)
			throws SurveyException, SQLException, ResponseException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_MATRIX_NUMBER_INDEX);
		if (!alignContainer(rs, secondIdColumn, 0))
			return;
		long questionID;
		int questionIndex, row, col;
		do {
			questionID = rs.readLong(2);
			questionIndex = questionIndex(questionID);
			Response item = respondent.loadResponse(questionIndex, survey);
			row = rs.readInt(3);
			col = rs.readInt(4);
			MatrixResponse matrix = (MatrixResponse) item;
			ResponseValue ans = new ResponseValue();
			QuestionMatrix mtx = (QuestionMatrix) survey
					.getQuestionAt(questionIndex);
			// Type 6 reads LongValue from column 6 and type 7 reads DecValue from column 7. Any
			// other type still overwrites the cell with an empty value.
			if (mtx.getCellType(col, row) == 6)
				ans.setLongValue(rs.readLong(6));
			if (mtx.getCellType(col, row) == 7)
				ans.setDecValue(rs.readDouble(7));
			matrix.setCellValue(col, row, ans);
			matrix.setPersisted(true);
			respondent.setResponse(questionIndex, item);
		} while (rs.advance(0) && matchesCurrentRow(rs, secondIdColumn));
	}

	/**
	 * integerColumn 1 makes alignment and every advance read TextValue first. The respondent id is
	 * column 3 and the timestamp column 4.
	 */
	private void loadFreeText(Respondent respondent)
			throws SurveyException {
		ResultSetContainer rs = (ResultSetContainer) this.containers
				.get(CONTAINER_FREETEXT_INDEX);
		int secondIdColumn = 3;
		int integerColumn = 1;
		try {
			if (!alignContainer(rs, secondIdColumn, integerColumn))
				return;
			do {
				String value = rs.readString(integerColumn);
				long questionID = rs.readLong(2);
				int questionIndex = questionIndex(questionID);
				Response item = respondent.loadResponse(questionIndex, survey);
				ResponseValue ans = new ResponseValue();
				ans.setTextValue(value);
				item.setResponseValue(ans);
				long timestamp = rs.readLong(4);
				item.setResponseDate(timestamp);
				item.setPersisted(true);
				respondent.setResponse(questionIndex, item);
			} while (rs.advance(integerColumn) && matchesCurrentRow(rs, secondIdColumn));
		} catch (SQLException e) {
			String message = Strings.StringTable.lookup(248431);
			throw new SurveyException(2, message + e.getMessage());
		} catch (ResponseException e) {
			String message = Strings.StringTable.lookup(248478);
			throw new SurveyException(2, message + e.getMessage());
		}
	}

	/**
	 * Questions are numbered from 1, so 0 means the id is not among the survey's questions.
	 */
	private int questionIndex(long questionID) {
		Integer index = (Integer) idIndexMap.get(new Long(questionID));
		if (index != null)
			return index.intValue();
		return 0;
	}

	/**
	 * Move forward in a result set within a container, until the respondent is
	 * found.
	 */
	private boolean alignContainer(ResultSetContainer container,
			int secondIdColumn, int integerColumn) throws SurveyException {
		try {
			if (container.isEmpty())
				return false;
			if (container.isExhausted())
				return false;
			long respID = currentRow.getRespondentId();
			long attrID = container.readLong(secondIdColumn);
			// Rows of lower respondent ids are skipped. Example: the current respondent is 42 and
			// the container is on 40; it advances past 41 and stops on 43, returns false, and the
			// row of 43 stays current for the next respondent. True only when the container sits
			// on a row of the current respondent.
			while (respID > attrID) {
				if (!container.advance(integerColumn))
					return false;
				attrID = container.readLong(secondIdColumn);
			}
			if (respID != attrID)
				return false;
		} catch (SQLException e) {
			throw new SurveyException(2, Strings.StringTable
					.lookup(248381)
					+ e.getMessage());
		}
		return true;
	}

	/**
	 * Used as a loop condition after advance; the && runs it only when advance moved onto a row.
	 */
	private boolean matchesCurrentRow(ResultSetContainer container,
			int secondIdColumn) throws SQLException {
		if (container.isEmpty())
			return false;
		if (container.readLong(secondIdColumn) == currentRow.getRespondentId())
			return true;
		return false;
	}

	/**
	 * Inner class to provide some convenience and caching of a ResultSet.
	 */
	public class ResultSetContainer {
		/** Maximum index in columnIndexes. */
		private static final int MAX_COLUMN_INDEX = 30;

		/** Column type read as int. */
		private static final int TYPE_INT = 0;

		/** Column type read as long. */
		private static final int TYPE_LONG = 1;

		/** Column type read as string. */
		private static final int TYPE_STRING = 2;

		/** Column type read as double. */
		private static final int TYPE_DOUBLE = 3;

		/** JDBC result set for this container, to be advanced manually. */
		private ResultSet resultSet;

		/** True if the container had no rows when its query was opened. */
		private boolean done;

		/** True once the result set has no more rows. */
		private boolean exhausted;

		/** Dataset position -> integer value caching. */
		private HashMap intCache;

		/** Dataset position -> long value caching. */
		private HashMap longCache;

		/** Dataset position -> string value caching. */
		private HashMap stringCache;

		/** Dataset position -> double value caching. */
		private HashMap doubleCache;

		/** Integer keys for the column caches. */
		private ArrayList columnIndexes;

		/** Flag that's true if latest JDBC null value was found. */
		private boolean lastWasNull;

		/** For debugging. */
		private String label;

		/** Column types. */
		private int[] columnKinds;

		/**
		 * Constructor with a label and the types of the columns.
		 */
		public ResultSetContainer(String label, int[] modes) {
			// Keys 0 to MAX_COLUMN_INDEX are built once and reused as cache keys; reading a column
			// above 30 throws IndexOutOfBoundsException.
			setLabel(label);
			this.columnKinds = modes;
			this.columnIndexes = new ArrayList();
			for (int i = 0; i <= MAX_COLUMN_INDEX; i++)
				this.columnIndexes.add(new Integer(i));
			this.intCache = new HashMap();
			this.longCache = new HashMap();
			this.stringCache = new HashMap();
			this.doubleCache = new HashMap();
		}

		/** Move to next item in the result set. */
		protected boolean advance(int second) throws SQLException {
			// Caches are cleared before moving, so values of the previous row are never returned,
			// even when no row follows.
			this.clearCaches();
			if (resultSet != null) {
				boolean hasNext = resultSet.next();
				// exhausted tracks the latest move; done reflects only the first one, made when
				// the query was opened.
				exhausted = !hasNext;
				if (hasNext)
					captureColumns(second);
				return hasNext;
			}
			return false;
		}

		/**
		 * Reads the columns of the current row into the caches, first the
		 * given string column when it is positive.
		 */
		private void captureColumns(int second) throws SQLException {
			// Reads every column of the new row into the caches, so later reads of this row are
			// served from the caches.
			int colCount = this.resultSet.getMetaData().getColumnCount();
			// A positive column is read as a string before the others; the free text container
			// passes 1.
			if (second > 0)
				readString(second);
			for (int i = 0; i < colCount; i++) {
				if (second > 0 && second == colCount + 1)
					continue;
				int type = this.columnKinds[i];
				if (type == TYPE_INT) readInt(i + 1);
				if (type == TYPE_LONG) readLong(i + 1);
				if (type == TYPE_STRING) readString(i + 1);
				if (type == TYPE_DOUBLE) readDouble(i + 1);
			}
		}

		/**
		 * Reflects the last value actually fetched from the ResultSet; a cache hit leaves it
		 * unchanged.
		 */
		protected boolean wasNull() {
			return this.lastWasNull;
		}

		protected boolean isExhausted() {
			return this.exhausted;
		}

		protected boolean isEmpty() {
			return this.done;
		}

		/**
		 * A SQL NULL is cached as 0, and wasNull is true afterwards.
		 */
		protected long readLong(int col) throws SQLException {
			Integer offs = (Integer) this.columnIndexes
					.get(col);
			Long value = (Long) this.longCache.get(offs);
			if (value != null)
				return value.longValue();
			value = new Long(resultSet.getLong(col));
			this.longCache.put(offs, value);
			lastWasNull = resultSet.wasNull();
			return value.longValue();
		}

		protected double readDouble(int col)
				throws SQLException {
			Integer offs = (Integer) columnIndexes
					.get(col);
			Double value = (Double) this.doubleCache.get(offs);
			if (value != null)
				return value.doubleValue();
			value = new Double(resultSet.getDouble(col));
			this.doubleCache.put(offs, value);
			lastWasNull = resultSet.wasNull();
			return value.doubleValue();
		}

		protected int readInt(int col) throws SQLException {
			Integer offs = (Integer) columnIndexes
					.get(col);
			Integer value = (Integer) this.intCache.get(offs);
			if (value != null)
				return value.intValue();
			value = new Integer(resultSet.getInt(col));
			this.intCache.put(offs, value);
			lastWasNull = resultSet.wasNull();
			return value.intValue();
		}

		/** Read a string value, cached for the current row. */
		 protected String readString(int col) throws SQLException {
			Integer offs = (Integer) columnIndexes
					.get(col);
			// A null string is stored too, but get returns null for it, so that column is read
			// again from the ResultSet on the next call.
			String value = (String) this.stringCache.get(offs);
			if (value != null)
				return value;
			value = resultSet.getString(col);
			this.stringCache.put(offs, value);
			lastWasNull = resultSet.wasNull();
			return value;
		}

		protected ResultSet getResultSet() {
			return resultSet;
		}

		protected void setDone(boolean b) {
			this.done = b;
		}

		protected void setResultSet(ResultSet resultSet) {
			this.resultSet = resultSet;
			this.clearCaches();
		}

		private void clearCaches() {
			if (this.stringCache != null)
				this.stringCache.clear();
			if (this.longCache != null)
				this.longCache.clear();
			if (this.intCache != null)
				this.intCache.clear();
			if (this.doubleCache != null)
				this.doubleCache.clear();
		}

		/** Set label for debugging. */
		public void setLabel(String label) {
			this.label = label;
		}

		/** Fetch label for debugging. */
		public String getLabel() {
			return this.label;
		}
	}
}
