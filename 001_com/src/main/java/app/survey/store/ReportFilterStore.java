/*
 * Stores report filters and their question conditions through JDBC, and works out which survey
 * respondents a report covers. No connection is held between calls: each method takes one from
 * ConnectionPoolManager when it needs it. Statements, result sets and connections are closed in
 * finally blocks, and close failures are logged as warnings. Condition rows are written, read and
 * removed through QuestionConditionDao on the same connection, while this class writes the link
 * rows that pair a filter id with a condition rule id. findReport, findRespondentIdsBySurvey and
 * buildReport each return a map keyed by respondent id. mergeReport separately rewrites a report's
 * respondent rows from a map of per-respondent counters.
 */
package app.survey.store;

import app.report.ReportSpec;
import app.strings.StringTable;
import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.Counter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import errors.SurveyException;
import errors.ReportDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Persistence for report filters, their question conditions and report respondents.
 */
public class ReportFilterStore implements ReportDao
{
    /**
     * Logger named by a string-table entry; it carries the close-failure warnings and the per-pass
     * messages of the batch delete.
     */
    private static final Logger log = Logger.getLogger(StringTable.lookup(3181));

    private static final String INSERT_REPORT_FILTER_SQL =
            "INSERT INTO OPS_ReportFilter "
                    + "(ReportFilterId, ReportFilterName, ReportFilterType, StartDate, StopDate, "
                    + "CompletedStatus, InvitationStatus, ResponseLanguages, LastUpdated, ReportId) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_FILTER_CONDITION_SQL =
            "INSERT INTO OPS_ReportFilter_QuestionCond "
                    + "(\t\t\tReportFilterId, "
                    + "QuestionConditionId) "
                    + "VALUES \t"
                    + "(?, ?)";
    private static final String UPDATE_REPORT_FILTER_SQL =
            "UPDATE OPS_ReportFilter SET\t\t"
                    + "ReportFilterName = ?, ReportFilterType = ?, "
                    + "StartDate = ?, StopDate = ?, "
                    + "CompletedStatus = ?, InvitationStatus = ?, "
                    + "ResponseLanguages = ?, "
                    + "LastUpdated = ? "
                    + "WHERE ReportFilterId = ?";
    private static final String SELECT_FILTER_CONDITIONS_SQL =
            "SELECT QuestionConditionId FROM\tOPS_ReportFilter_QuestionCond "
                    + "WHERE  ReportFilterId = ? " + "ORDER BY QuestionConditionId";
    private static final String SELECT_REPORT_FILTERS_SQL =
            "SELECT \tReportFilterId, ReportFilterName, ReportFilterType, "
                    + "\t\t\tStartDate, StopDate, CompletedStatus, InvitationStatus, "
                    + "ResponseLanguages, LastUpdated " + "FROM OPS_ReportFilter "
                    + "WHERE ReportId = ? " + "ORDER BY ReportFilterId";
    private static final String SELECT_FILTER_CONDITION_IDS_SQL =
            "SELECT \tQuestionConditionId FROM\t\tOPS_ReportFilter_QuestionCond "
                    + "WHERE \t\tReportFilterId = ? " + "ORDER BY QuestionConditionId";
    private static final String DELETE_REPORT_FILTER_SQL =
            "DELETE FROM OPS_ReportFilter " + "WHERE ReportFilterId = ?";

    private static final String DELETE_REPORT_FILTERS_BY_REPORT_SQL =
            "DELETE FROM OPS_ReportFilter WHERE ReportId = ?";

    private static final String SELECT_FILTER_CONDITION_IDS_BY_REPORT_SQL =
            "SELECT FC.QuestionConditionId FROM\tOPS_ReportFilter_QuestionCond FC, OPS_ReportFilter F "
                    + "WHERE  F.ReportId = ? " + "AND F.ReportFilterId = FC.ReportFilterId";

    private static final String DELETE_REPORT_RESPONDENTS_SQL =
            "DELETE FROM OPS_ReportRespondent " + "WHERE ReportId = ? ";

    private static final String SELECT_SURVEY_RESPONDENT_IDS_SQL =
            "SELECT RespondentId FROM OPS_Respondent " + "WHERE SurveyId = ? ";

    private static final String INSERT_REPORT_RESPONDENT_SQL =
            "INSERT INTO OPS_ReportRespondent "
                    + "(RespondentId, ReportId) "
                    + "VALUES (?, ?)";

    private static final String SELECT_INCOMPLETE_RESPONDENT_IDS_SQL =
            "SELECT R.RespondentId FROM OPS_Respondent R, OPS_ReportRespondent F "
                    + "WHERE R.SurveyId = ? AND R.CompletedDate = 0 "
                    + "AND R.RespondentId = F.RespondentId";

    private static final String DELETE_REPORT_RESPONDENT_BY_ID_SQL =
            "DELETE FROM OPS_ReportRespondent " + "WHERE RespondentId = ? ";

    /**
     * Most rows deleteConditionsBatch removes on one connection before clearFilterConditions
     * starts another pass.
     */
    private static final long BATCH_SIZE = 1000;

    /**
     * Assigns a new id from SequenceGenerator and writes the filter row. Then, for each condition,
     * it stores the condition through QuestionConditionDao and writes a link row pairing the
     * filter id with the condition's rule id, all on one connection.
     */
    public void insertReport(ReportSpec filter, long reportId) throws SurveyException
    {
        PreparedStatement stmt = null;
        Connection con = null;

        try
        {
            con = ConnectionPoolManager.openConnection();

            long id = SequenceGenerator.nextId(42);

            // The id is set on the caller's object before the insert runs, so it stays set even if
            // a later step fails.
            filter.setId(id);

            stmt = con.prepareStatement(StringTable.lookup(200577));
            stmt.setLong(1, filter.getId());
            stmt.setString(2, filter.getName());
            stmt.setInt(3, filter.getType());
            stmt.setLong(4, filter.getStartTime());
            stmt.setLong(5, filter.getEndTime());
            // Positions 6 and 7 are always written as 0 without reading anything from the filter;
            // updateReport does the same.
            stmt.setInt(6, 0);
            stmt.setInt(7, 0);
            // Response languages are stored as one separator-joined string that split turns back
            // into an array in listReports; a null array stores null.
            stmt.setString(8, join(filter.getNames()));
            stmt.setLong(9, filter.getNumber());
            stmt.setLong(10, reportId);

            int numberOfUpdatedRows = stmt.executeUpdate();

            // Closing and nulling here lets the condition loop reuse the variable without finally
            // closing the same statement twice.
            stmt.close();
            stmt = null;

            // Exactly one inserted row is expected; any other count aborts before any condition is
            // written.
            if (numberOfUpdatedRows != 1)
            {
                throw new SurveyException(2, StringTable.lookup(200795) + filter.getName() + StringTable.lookup(193239) + reportId);
            }

            ArrayList conditions = filter.getItems();

            if (conditions != null)
            {
                QuestionConditionDao conditionDao = new QuestionConditionDao();

                for (int i = 0; i < conditions.size(); i++)
                {
                    ValidatorSettings condition = (ValidatorSettings) conditions.get(i);

                    // The link row below reads getRuleId() only after insertZone has run on the
                    // same connection.
                    conditionDao.insertZone(condition, con);

					// A fresh statement is prepared per condition and closed at once, so at most
					// one is open if an exception reaches finally.
					stmt = con.prepareStatement(StringTable.lookup(199725));
					stmt.setLong(1, filter.getId());
					stmt.setLong(2, condition.getRuleId());
					stmt.executeUpdate();
					stmt.close();
					stmt = null;
				}
			}
		}
		catch (Exception e)
		{
			// The failing statement, which may be null, is passed to SurveyException together with
			// the stack trace text.
			throw new SurveyException(StringTable.lookup(200845) + Utilities.getStackTraceAsString(e), stmt);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(200871) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(200927) + e.getMessage());
				}
			}
		}
	}

    /**
     * Removes each condition listed in the filter's items through deleteZone, then runs one
     * statement bound with the filter id. The loop only reaches conditions present in the items
     * list.
     */
    public void saveReport(ReportSpec filter) throws SurveyException
    {
        PreparedStatement stmt = null;
        Connection con = null;

        try
        {
            con = ConnectionPoolManager.openConnection();
            // A null item list skips the loop, but the filter-id statement still runs.
            ArrayList conditions = filter.getItems();

            if (conditions != null)
            {
                QuestionConditionDao conditionDao = new QuestionConditionDao();

                for (int i = 0; i < conditions.size(); i++)
                {
                    ValidatorSettings condition = (ValidatorSettings) conditions.get(i);

                    conditionDao.deleteZone(condition.getRuleId(), con);
                }
            }

            stmt = con.prepareStatement(StringTable.lookup(200392));
            stmt.setLong(1, filter.getId());
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        }
        catch (Exception e)
        {
            throw new SurveyException(StringTable.lookup(200446) + e.toString(), stmt);
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch(Exception e)
                {
                    log.warn(StringTable.lookup(200472) + e.getMessage());
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (Exception e)
                {
                    log.warn(StringTable.lookup(200528) + e.getMessage());
                }
            }
        }
    }

	/**
	 * Works in two steps on one connection. First it selects the condition ids of the report's
	 * filters and deletes each through deleteZone. Then it runs a statement bound with the report
	 * id.
	 */
	public void deleteReport(long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;

		try
		{
			con = ConnectionPoolManager.openConnection();

			stmt = con.prepareStatement(StringTable.lookup(200001));
			stmt.setLong(1, reportId);

			rs = stmt.executeQuery();

			QuestionConditionDao conditionDao = new QuestionConditionDao();

			while (rs.next())
			{
				conditionDao.deleteZone(rs.getLong(1), con);
			}

			// The cursor and statement are closed before stmt is reused, keeping only one open at
			// a time.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			stmt = con.prepareStatement(StringTable.lookup(200152));
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(200200) + e.toString(), stmt);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(200229) + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(200281) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(200340) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Rewrites the filter row, then reconciles its conditions with the stored links. Ids that are
	 * both stored and in the items are updated, new ids are inserted and linked, and stored ids
	 * missing from the items are deleted.
	 */
	public void updateReport(ReportSpec filter) throws SurveyException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;

		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.lookup(199399));
			stmt.setString(1, filter.getName());
			stmt.setInt(2, filter.getType());
			stmt.setLong(3, filter.getStartTime());
			stmt.setLong(4, filter.getEndTime());
			// Same fixed zeros as insertReport, here at positions 5 and 6.
			stmt.setInt(5, 0);
			stmt.setInt(6, 0);
			stmt.setString(7, join(filter.getNames()));
			stmt.setLong(8, filter.getNumber());
			stmt.setLong(9, filter.getId());
			// The update count is not checked, so an unknown filter id changes no row and the
			// condition sync still runs.
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			QuestionConditionDao conditionDao = new QuestionConditionDao();
			// Keys are the stored condition ids, and a key still present after the loop marks a
			// condition to delete. For example, stored {10, 11} with items {10, 12} updates 10,
			// inserts and links 12, then deletes 11.
			HashMap conditions = new HashMap();

			// Get existing conditions
			stmt = con.prepareStatement(StringTable.lookup(199608));
			stmt.setLong(1, filter.getId());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				conditions.put(new Long(rs.getLong(1)), new Boolean(true));
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			// Insert and update new or changed conditions
			ArrayList conds = filter.getItems();
			if (conds != null)
			{
				for (int i = 0; i < conds.size(); i++)
				{
					ValidatorSettings cond = (ValidatorSettings) conds.get(i);
					long id = cond.getRuleId();

					// Removing the key after updateZone keeps the id out of the delete pass. An id
					// listed twice in the items is updated the first time; its key is then gone,
					// so the second time it is inserted and linked.
					if (conditions.containsKey(new Long(id)))
					{
						conditionDao.updateZone(cond, con);
						conditions.remove(new Long(id));
					}
					else
					{
						// An item whose rule id was not stored goes through insertZone and gets a
						// new link row bound with the filter id.
						conditionDao.insertZone(cond, con);
						stmt = con.prepareStatement(StringTable.lookup(199725));
						stmt.setLong(1, filter.getId());
						stmt.setLong(2, cond.getRuleId());
						stmt.executeUpdate();
						stmt.close();
						stmt = null;
					}
				}
			}

			// Delete removed conditions
			Iterator it = conditions.keySet().iterator();

			while (it.hasNext())
			{
				Long id = (Long) it.next();

				conditionDao.deleteZone(id.longValue(), con);
			}
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(199823) + e.toString(), stmt);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199848) + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199896) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199952) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Loads every filter of a report. For each filter row, a second query fetches its condition
	 * ids and findZone loads each one into the filter, so the work is one extra query per filter
	 * plus one findZone call per condition.
	 */
	public ArrayList listReports(long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		ArrayList reports = new ArrayList(5);
		ReportSpec filter = null;
		Connection con = null;

		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.lookup(198869));
			stmt.setLong(1, reportId);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				filter = new ReportSpec();
				long filterId = rs.getLong(1);

				filter.setId(filterId);
				filter.setName(rs.getString(2));
				filter.setType(rs.getInt(3));
				filter.setStartTime(rs.getLong(4));
				filter.setEndTime(rs.getLong(5));
				// Columns 6 and 7 are not read; column 8 is split back into the language array.
				filter.setNames(split(rs.getString(8)));
				filter.setNumber(rs.getLong(9));

				// The filter is added before its conditions load; if loading fails, the whole list
				// is discarded with the exception.
				reports.add(filter);

				stmt2 = con.prepareStatement(StringTable.lookup(199084));
				stmt2.setLong(1, filterId);
				rs2 = stmt2.executeQuery();

				QuestionConditionDao conditionDao = new QuestionConditionDao();

				while (rs2.next())
				{
					filter.addItem(conditionDao.findZone(rs2.getLong(1), con));
				}

				stmt2.close();
				rs2.close();
				stmt2 = null;
				rs2 = null;
			}

			// Returns null rather than an empty list when the report has no filters, so callers
			// must check for null.
			if (reports.size() == 0)
			{
				return null;
			}

			return reports;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(199204) + e.toString(), stmt, stmt2);
		}
		finally
		{
			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199234) + e.getMessage());
				}
			}
			if (stmt2 != null)
			{
				try
				{
					stmt2.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199286) + e.getMessage());
				}
			}
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199234) + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199286) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(199346) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Runs the date-filtered respondent query and maps each respondent id from column 1 to Boolean
	 * true, so the map works as a set and repeated ids collapse to one key. reportId is bound at
	 * position 1 by buildFindReportStatement, whose parameter for it is named surveyId.
	 */
	public HashMap findReport(ReportSpec filter, long reportId) throws SurveyException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap respondents = new HashMap();

		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = buildFindReportStatement(con, filter, reportId);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				respondents.put(new Long(rs.getLong(1)), new Boolean(true));
			}

			return respondents;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(198661) + e.toString(), stmt);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198694) + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198750) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198813) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the same set-shaped map as findReport, for respondents matched by survey id and
	 * invitation ids. With null or empty invitation ids the builder returns null, executeQuery
	 * then throws, and the failure comes back as SurveyException.
	 */
	public HashMap findRespondentIdsBySurvey(long surveyId, String[] invitationIds) throws SurveyException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap respondents = new HashMap();

		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = buildFindRespondentsStatement(con, surveyId, invitationIds);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				respondents.put(new Long(rs.getLong(1)), new Boolean(true));
			}

			return respondents;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(198435) + e.toString(), stmt);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198472) + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198532) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198600) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Picks a query builder by question type 1 to 5 and casts the question to the matching
	 * subtype. If the type number and the class disagree, the ClassCastException is wrapped as
	 * SurveyException. Builders return null for a condition with no items, and executeQuery on
	 * that null also ends in SurveyException.
	 */
	public HashMap buildReport(Question question, ValidatorSettings condition) throws SurveyException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap respondents = new HashMap();

		try
		{
			con = ConnectionPoolManager.openConnection();

			switch (question.getQuestionType())
			{
				case 1:
					stmt = buildEssayConditionQuery(con, (QuestionRating) question, condition);
					break;
				case 2:
					stmt = buildTextConditionQuery(con, (QuestionNumeric) question, condition);
					break;
				case 3:
					stmt = buildOptionConditionQuery(con, (QuestionMultiple) question, condition);
					break;
				case 4:
					stmt = buildMatrixConditionQuery(con, (QuestionMatrix) question, condition);
					break;
				case 5:
					stmt = buildDropdownConditionQuery(con, (QuestionDropdown) question, condition);
					break;
				default:
					break;
			}

			rs = stmt.executeQuery();

			while (rs.next())
			{
				// Column 1 of each row becomes a key with value true; duplicates collapse.
				respondents.put(new Long(rs.getLong(1)), new Boolean(true));
			}

			return respondents;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(198211) + e.toString(), stmt);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198248) + e.getMessage());
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198308) + e.getMessage());
				}
			}
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198375) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Uses the caller's connection when one is given and leaves it open. With null it opens its
	 * own, and shouldClose makes finally close it.
	 */
	public void deleteReportRespondents(long reportId, Connection con) throws SurveyException
	{
		PreparedStatement stmt = null;
		boolean shouldClose = false;

		try
		{
			if (con == null)
			{
				con = ConnectionPoolManager.openConnection();
				shouldClose = true;
			}

			stmt = con.prepareStatement(StringTable.lookup(198003));
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(198056) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198090) + e.getMessage());
				}
			}
			if (shouldClose && con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(198154) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Each pass opens a fresh connection and deletes up to BATCH_SIZE rows. The loop ends on the
	 * first pass whose select yields no more than BATCH_SIZE rows.
	 */
	public void clearFilterConditions(long reportId) throws SurveyException
    {
        // Repeat until a batch ends without leftover rows
        while (deleteConditionsBatch(reportId, BATCH_SIZE))
        {
        }
    }

	/**
	 * Selects ids bound by reportFilterId and deletes them one statement at a time until batchSize
	 * deletes are done. It returns true only when another row was fetched after the limit. With
	 * 2500 selected rows it deletes 1000 and returns true; with exactly 1000 it deletes all and
	 * returns false, because the limit is checked only when the next row arrives.
	 */
	private boolean deleteConditionsBatch(long reportFilterId, long batchSize)
		throws SurveyException
	{
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		Connection con = null;
		int count = 0;
		boolean endSelectWithData = false;

		try
		{
			con = ConnectionPoolManager.openConnection();

			stmt = con.prepareStatement(StringTable.lookup(197347));
			stmt.setLong(1, reportFilterId);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				// Stop if the batch size has been reached - but indicate there is still data to select
				if (count >= batchSize)
				{
					log.debug(StringTable.lookup(197496));
					endSelectWithData = true;
					break;
				}

				long id = rs.getLong(1);

				// One statement per id, closed immediately, so only the outer cursor stays open
				// across the deletes.
				stmt2 = con.prepareStatement(StringTable.lookup(197644));
				stmt2.setLong(1, id);
				stmt2.executeUpdate();
				stmt2.close();
				stmt2 = null;
				count++;
			}

			// The logged count covers this pass only.
			log.info(
				StringTable.lookup(197701) + count
					+ StringTable.lookup(85691) + reportFilterId);

			return endSelectWithData;
		}
		catch (Exception e)
		{
			throw new SurveyException(StringTable.lookup(197744) + e.toString(), stmt, stmt2);
		}
		finally
		{
			if (stmt2 != null)
			{
				try
				{
					stmt2.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(197790) + e.getMessage());
				}
			}

			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(197866) + e.getMessage());
				}
			}

			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(197790) + e.getMessage());
				}
			}

			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					log.warn(StringTable.lookup(197934) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Clears the report's respondent rows, then inserts by one of three routes. No rows are
	 * inserted when existingRespondents holds key -1, or when both maps are empty. Every survey
	 * respondent is inserted when respondents holds only the -1 Counter and existingRespondents is
	 * empty. When respondents is empty but existingRespondents is not, survey respondents missing
	 * from existingRespondents are inserted. Otherwise each positive id whose Counter plus offset
	 * equals count, and which existingRespondents lacks, is inserted. Values in respondents must
	 * be Counter objects.
	 */
	public void mergeReport(HashMap respondents, int count, HashMap existingRespondents, long reportId, long surveyId)
    throws SurveyException
    {
        printDebug(StringTable.lookup(196921));

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        Connection con = null;
        boolean delete = false;
        int offset = 0;

        try
        {
            // Delete all existing report respondent relationships
            // Any respondents in the new filter will subsequently be added
            deleteReportRespondents(reportId, null);

            boolean allSurveyRespondents = (respondents == null)
                    || (respondents.size() == 0);

            boolean allRelevantExistingRespondents = (existingRespondents == null)
                    || (existingRespondents.size() == 0);

            // Nothing more is inserted when the existing respondents hold the -1 key
            if (!allRelevantExistingRespondents
                    && existingRespondents.get(new Long(-1)) != null)
            {
            	printDebug(StringTable.lookup(196949) + reportId);
                return;
            }

            boolean includeAllSurveyRespondents = false;

            // A set whose only key is -1 carries the completed respondent offset
            if (!allSurveyRespondents && respondents.size() == 1)
            {
                // A lone entry counts as the offset only when key -1 holds a Counter; a size-1 map
                // holding an ordinary id falls through with offset 0.
                Counter count2 = (Counter) respondents.get(new Long(-1));

                if (count2 != null)
                {
                    if (allRelevantExistingRespondents)
                    {
                        includeAllSurveyRespondents = true;
                    }

                    // The offset is added to each respondent's counter in the final loop.
                    offset = count2.getCount();
                }
            }

            // Insert every survey respondent, or only those missing from the existing respondents
            if (includeAllSurveyRespondents || allSurveyRespondents && !allRelevantExistingRespondents)
            {
                // The connection opened here is closed only by finally, since this branch returns
                // after its scan.
                con = ConnectionPoolManager.openConnection();

                stmt = con.prepareStatement(StringTable.lookup(196995));
                stmt.setLong(1, surveyId);
                rs = stmt.executeQuery();

                Long id = null;

                while (rs.next())
                {
                    long respondentId = rs.getLong(1);
                    id = new Long(respondentId);
                    // The delete flag decides insertion: true means the respondent is inserted
                    // into the report.
                    delete = false;

                    if (includeAllSurveyRespondents)
                    {
                        delete = true;
                    }
                    else
                    {
                        // When not including all, only survey respondents absent from
                        // existingRespondents are inserted.
                        if (existingRespondents.get(id) == null)
                        {
                            delete = true;
                        }
                    }

                    if (delete)
                    {
                        stmt2 = con.prepareStatement(StringTable.lookup(197055));
                        stmt2.setLong(1, respondentId);
                        stmt2.setLong(2, reportId);
                        stmt2.executeUpdate();
                        stmt2.close();
                        stmt2 = null;
                        printDebug(StringTable.lookup(197127) + respondentId);
                    }
                }

                stmt.close();
                stmt = null;
                return;
            }

            if (con != null)
            {
                con.close();
                con = null;
            }

            // An empty respondents map reaches this point only when existingRespondents is empty
            // too, so nothing is inserted.
            if (allSurveyRespondents)
            {
                return;
            }

            Iterator it = respondents.keySet().iterator();
            con = ConnectionPoolManager.openConnection();

            // Insert each new respondent whose count matches and that is not among the existing respondents
            while (it.hasNext())
            {
                Long id = (Long) it.next();
                delete = true;

                // Keys at or below zero, including the -1 offset key, are skipped.
                if (id.longValue() > 0)
                {
                    // Run a sanity check for completed respondent offset
                    Counter count2 = (Counter) respondents.get(id);

                    // A respondent is inserted only when its counter plus offset equals count
                    // exactly. With count 3 and offset 0, a counter of 3 inserts and a counter of
                    // 2 does not.
                    if (count2.getCount() + offset != count)
                    {
                        delete = false;
                    }

                    // Respondents already in existingRespondents are not inserted again.
                    if (!allRelevantExistingRespondents
                            && existingRespondents.get(id) != null)
                    {
                        delete = false;
                    }

                    if (delete)
                    {
                        stmt2 = con.prepareStatement(StringTable.lookup(197055));
                        stmt2.setLong(1, id.longValue());
                        stmt2.setLong(2, reportId);
                        stmt2.executeUpdate();
                        stmt2.close();
                        stmt2 = null;
                        printDebug(StringTable.lookup(197127) + id.longValue());
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new SurveyException(StringTable.lookup(197140) + e.toString(), stmt, stmt2);
        }
        finally
        {
            if (stmt2 != null)
            {
                try
                {
                    stmt2.close();
                }
                catch (Exception e)
                {
                    log.warn(StringTable.lookup(197173) + e.getMessage());
                }
            }

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    log.warn(StringTable.lookup(197236) + e.getMessage());
                }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    log.warn(StringTable.lookup(197173) + e.getMessage());
                }
            }

            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (Exception e)
                {
                    log.warn(StringTable.lookup(197291) + e.getMessage());
                }
            }
        }
    }

	/**
	 * Builds a query with the survey id at position 1 and one repeated fragment per invitation id,
	 * joined by the string-table separator. Invitation i binds at position i + 2, so three ids use
	 * positions 2, 3 and 4. Returns null for null or empty ids instead of throwing.
	 */
	private PreparedStatement buildFindRespondentsStatement(
		Connection con,
		long surveyId,
		String[] invitationIds)
		throws SurveyException
	{
		if (invitationIds == null)
		{
			return null;
		}

		if (invitationIds.length == 0)
		{
			return null;
		}

		StringBuffer sql = null;

		sql = new StringBuffer(StringTable.lookup(196750));

		sql.append(Utilities.repeat(StringTable.lookup(196902), invitationIds.length, StringTable.lookup(195572)));
		sql.append(StringTable.lookup(325));

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			stmt.setLong(1, surveyId);
			for (int i = 0; i < invitationIds.length; i++)
			{
				stmt.setString(i + 2, invitationIds[i]);
			}

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(196693) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Appends a start fragment when startTime is positive and an end fragment when endTime is
	 * positive, with a joining fragment between them when both are. A value of 0 or less means no
	 * bound, and the parameter positions follow the same choice.
	 */
	private static PreparedStatement buildFindReportStatement(
		Connection con,
		ReportSpec filter,
		long surveyId)
		throws SurveyException
	{
		StringBuffer sql = new StringBuffer();
		long startTime = filter.getStartTime();
		long endTime = filter.getEndTime();

		sql.append(StringTable.lookup(196750));

		// Handle filter by date
		if (startTime > 0)
		{
			sql.append(StringTable.lookup(196815));

			if (endTime > 0)
			{
				sql.append(StringTable.lookup(4824));
			}
		}

		if (endTime > 0)
		{
			sql.append(StringTable.lookup(196831));
		}

		sql.append(StringTable.lookup(325));

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());
			stmt.setLong(1, surveyId);

			// Start 100 with end 200 binds 100 at 2 and 200 at 3; start 0 with end 200 binds 200
			// at 2; with neither bound, only position 1 is used.
			if (startTime > 0)
			{
				stmt.setLong(2, startTime);
				if (endTime > 0)
				{
					stmt.setLong(3, endTime);
				}
			}
			else
			{
				if (endTime > 0)
				{
					stmt.setLong(2, endTime);
				}
			}

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(196847) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Writes the question id and each item's row number directly into the SQL text rather than
	 * binding them, with the separator before every row after the first. Returns null for a
	 * condition with no items.
	 */
	private static PreparedStatement buildEssayConditionQuery(
		Connection con,
		QuestionRating question,
		ValidatorSettings condition)
		throws SurveyException
	{
		ArrayList conditions = condition.getItems();

		if (conditions == null || conditions.size() == 0)
		{
			return null;
		}

		StringBuffer sql = null;

		sql = new StringBuffer();

		sql.append(StringTable.lookup(196609));
		sql.append(StringTable.lookup(196657) + question.getQuestionId());
		sql.append(StringTable.lookup(195565));

		for (int i = 0; i < conditions.size(); i++)
		{
			CellValueRange row = (CellValueRange) conditions.get(i);

			if (i > 0)
			{
				sql.append(StringTable.lookup(195572));
			}

			sql.append(StringTable.lookup(196680) + row.getRow());
		}

		sql.append(StringTable.lookup(325));

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(196693) + Utilities.getStackTraceAsString(e));
		}
	}

	private static PreparedStatement buildTextConditionQuery(
		Connection con,
		QuestionNumeric question,
		ValidatorSettings condition)
		throws SurveyException
	{
		ArrayList conditions = condition.getItems();

		if (conditions == null || conditions.size() == 0)
		{
			return null;
		}

		StringBuffer sql = null;
		// Only the first item's range is used; later items are ignored.
		CellValueRange criteria = (CellValueRange) conditions.get(0);

		sql = new StringBuffer();
		sql.append(StringTable.lookup(196434));
		sql.append(StringTable.lookup(196483) + question.getQuestionId());

		// Numeric type 1 reads long bounds, and any other type reads double bounds. Each bound
		// goes into the text only when it differs from the sentinel tested below, so a range left
		// at both sentinels adds no bound fragment.
		if (question.getNumericType() == 1)
		{
			long minLong = criteria.getMinLong();
			long maxLong = criteria.getMaxLong();

			if (minLong > Long.MIN_VALUE)
			{
				sql.append(StringTable.lookup(196506) + StringTable.lookup(196524) + minLong);
			}

			if (maxLong < Long.MAX_VALUE)
			{
				sql.append(StringTable.lookup(196506) + StringTable.lookup(196529) + maxLong);
			}
		}
		else
		{
			double minDouble = criteria.getMinDouble();
			double maxDouble = criteria.getMaxDouble();

			if (minDouble != Double.MIN_VALUE)
			{
				sql.append(StringTable.lookup(196534) + StringTable.lookup(196524) + minDouble);
			}

			if (maxDouble != Double.MAX_VALUE)
			{
				sql.append(StringTable.lookup(196534) + StringTable.lookup(196529) + maxDouble);
			}
		}

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(196551) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Comparison 0 emits one row fragment per item between an opening and a closing fragment.
	 * Comparison 2 emits numbered fragments, one extra per item beyond the first. Row numbers and
	 * the question id are written into the text, so nothing is bound.
	 */
	private static PreparedStatement buildOptionConditionQuery(
		Connection con,
		QuestionMultiple question,
		ValidatorSettings condition)
		throws SurveyException
	{
		ArrayList conditions = condition.getItems();

		if (conditions == null || conditions.size() == 0)
		{
			return null;
		}

		StringBuffer sql = null;
		int count = conditions.size();

		sql = new StringBuffer();

		int type = condition.getComparison();

		if (type == 0)
		{
			sql.append(StringTable.lookup(196201));
			sql.append(StringTable.lookup(195544) + question.getQuestionId());
			sql.append(StringTable.lookup(195565));

			for (int i = 0; i < count; i++)
			{
				CellValueRange row = (CellValueRange) conditions.get(i);

				if (i > 0)
				{
					sql.append(StringTable.lookup(195572));
				}

				sql.append(StringTable.lookup(196254) + row.getRow());
			}

			sql.append(StringTable.lookup(195615));
		}
		else if (type == 2)
		{
			sql.append(StringTable.lookup(196269));

			// With three items, this loop appends suffixes 2 and 3. The loop below then emits
			// items numbered 1 to 3 and adds two more fragments carrying the question id for items
			// 2 and 3.
			for (int i = 0; i < count - 1; i++)
			{
				sql.append(StringTable.lookup(196329) + (i + 2));
			}

			sql.append(StringTable.lookup(195715) + question.getQuestionId());

			for (int i = 0; i < count; i++)
			{
				CellValueRange row = (CellValueRange) conditions.get(i);
				sql.append(StringTable.lookup(195767) + (i + 1) + StringTable.lookup(196361) + row.getRow());

				if (i > 0)
				{
					sql.append(
						StringTable.lookup(195767) + (i + 1) + StringTable.lookup(195789) + question.getQuestionId());
					sql.append(
						StringTable.lookup(195804) + (i + 1) + StringTable.lookup(195829));
				}
			}
		}

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(196375) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Uses the same fragment shapes as the option builder, but item texts are bound as parameters.
	 * The question id goes at position 1 and item i's text at i + 2, so three items use positions
	 * 2 to 4. In comparison 2 the question id also appears in the text for items after the first.
	 */
	private static PreparedStatement buildDropdownConditionQuery(
		Connection con,
		QuestionDropdown question,
		ValidatorSettings condition)
		throws SurveyException
	{
		ArrayList conditions = condition.getItems();

		if (conditions == null || conditions.size() == 0)
		{
			return null;
		}

		StringBuffer sql = null;
		int count = conditions.size();

		sql = new StringBuffer();

		int type = condition.getComparison();

		if (type == 0)
		{
			sql.append(StringTable.lookup(195900));
			sql.append(StringTable.lookup(195947));

			for (int i = 0; i < count; i++)
			{
				if (i > 0)
				{
					sql.append(StringTable.lookup(195572));
				}

				sql.append(StringTable.lookup(195975));
			}

			sql.append(StringTable.lookup(195615));
		}
		else if (type == 2)
		{
			sql.append(StringTable.lookup(195991));

			for (int i = 0; i < count - 1; i++)
			{
				sql.append(StringTable.lookup(196043) + (i + 2));
			}

			sql.append(StringTable.lookup(196068));

			for (int i = 0; i < count; i++)
			{
				sql.append(StringTable.lookup(196094) + (i + 1) + StringTable.lookup(196101));

				if (i > 0)
				{
					sql.append(
						StringTable.lookup(196094) + (i + 1) + StringTable.lookup(195789) + question.getQuestionId());
					sql.append(
						StringTable.lookup(196117) + (i + 1) + StringTable.lookup(195829));
				}
			}
		}

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			stmt.setLong(1, question.getQuestionId());

			for (int i = 0; i < count; i++)
			{
				CellValueRange row = (CellValueRange) conditions.get(i);
				// Items are bound in list order, the same order their fragments were appended.
				stmt.setString(i + 2, row.getText());
			}

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(196142) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Works like the option builder, but each item contributes both a row and a column, written
	 * into the text between two fixed fragments.
	 */
	private static PreparedStatement buildMatrixConditionQuery(
		Connection con,
		QuestionMatrix question,
		ValidatorSettings condition)
		throws SurveyException
	{
		ArrayList conditions = condition.getItems();

		if (conditions == null || conditions.size() == 0)
		{
			return null;
		}

		StringBuffer sql = null;
		int count = conditions.size();

		sql = new StringBuffer();

		int type = condition.getComparison();

		if (type == 0)
		{
			sql.append(StringTable.lookup(195499));
			sql.append(StringTable.lookup(195544) + question.getQuestionId());
			sql.append(StringTable.lookup(195565));

			for (int i = 0; i < count; i++)
			{
				CellValueRange row = (CellValueRange) conditions.get(i);

				if (i > 0)
				{
					sql.append(StringTable.lookup(195572));
				}

				sql.append(StringTable.lookup(317));
				sql.append(StringTable.lookup(195577) + row.getRow());
				sql.append(StringTable.lookup(195595) + row.getColumn());
				sql.append(StringTable.lookup(325));
			}

			sql.append(StringTable.lookup(195615));
		}
		else if (type == 2)
		{
			sql.append(StringTable.lookup(195639));

			for (int i = 0; i < count - 1; i++)
			{
				sql.append(StringTable.lookup(195691) + (i + 2));
			}

			sql.append(StringTable.lookup(195715) + question.getQuestionId());

			for (int i = 0; i < count; i++)
			{
				CellValueRange row = (CellValueRange) conditions.get(i);
				sql.append(StringTable.lookup(195740) + (i + 1));
				// The item's row goes into the text next to that item's number, so item 2's row
				// pairs with suffix 2.
				sql.append(
					StringTable.lookup(195750) + row.getRow() + StringTable.lookup(195767) + (i + 1));
				sql.append(StringTable.lookup(195775) + row.getColumn());
				sql.append(StringTable.lookup(325));

				if (i > 0)
				{
					sql.append(
						StringTable.lookup(195767) + (i + 1) + StringTable.lookup(195789) + question.getQuestionId());
					sql.append(
						StringTable.lookup(195804) + (i + 1) + StringTable.lookup(195829));
				}
			}
		}

		try
		{
			PreparedStatement stmt = con.prepareStatement(sql.toString());

			return stmt;
		}
		catch (Exception e)
		{
			throw new SurveyException(2, StringTable.lookup(195843) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * The local flag is the constant false, so calls print nothing.
	 */
	private void printDebug(String s)
	{
		final boolean DEBUG = false;

		if (DEBUG)
		{
			System.out.println(s);
		}
	}

	/**
	 * Joins the array with the string-table separator. A null array gives null, and StringBuffer
	 * appends a null element as the text null.
	 */
	private String join(String[] languages)
	{
		if (languages == null)
		{
			return null;
		}

		StringBuffer langs = new StringBuffer();

		for (int i = 0; i < languages.length; i++)
		{
			String language = languages[i];

			if (i > 0)
			{
				langs.append(StringTable.lookup(185580));
			}

			langs.append(language);
		}

		return langs.toString();
	}

	/**
	 * Reverses join with StringTokenizer, which drops empty tokens, so adjacent separators yield
	 * no empty entries and an element that contained the separator comes back as several. Input
	 * that Utilities.isNullOrEmpty accepts returns null.
	 */
	private String[] split(String languages)
	{
		if (Utilities.isNullOrEmpty(languages))
		{
			return null;
		}

		StringTokenizer st = new StringTokenizer(languages, StringTable.lookup(185580));
		// countTokens sizes the array exactly before any token is consumed.
		String[] si = new String[st.countTokens()];
		int index = 0;

		while (st.hasMoreTokens())
		{
			si[index] = st.nextToken();
			index++;
		}

		return si;
	}
}
