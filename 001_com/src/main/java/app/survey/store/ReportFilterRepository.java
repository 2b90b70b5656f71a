/*
 * Persists report filters with their question conditions, and works out which survey respondents a
 * report includes. The filter insert, update and delete methods each open a pooled connection from
 * ConnectionPoolManager and hand every condition row to QuestionConditionDB on that same
 * connection, then add, diff or drop the rows that link a filter to its conditions. The find
 * methods turn a filter, a list of response values or a single question condition into a query
 * through private builder methods, and return the matching respondent ids as keys of a HashMap.
 * syncRespondentLinks rewrites a report's respondent link rows from pass and reject maps, and
 * purgeRespondentLinks removes links in bounded batches. Each method releases what it opened in
 * its own finally block.
 */
package app.survey.store;

import errors.SurveyException;

import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.database.QuestionConditionDB;
import com.bridalix.survey.util.Counter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Implements DataStore.ReportFilterStore with no per-instance state, so each public method stands
 * alone and may be called in any order. The SQL text that is actually prepared is fetched from
 * Strings.StringTable by number on every call. The constants below record the table and column
 * layout that the bound parameters line up with.
 */
public class ReportFilterRepository implements DataStore.ReportFilterStore {

    /**
     * Static logger shared by every instance. In this class it only reports close failures as
     * warnings, plus batch-delete progress at debug and info level.
     */
    protected static Logger log = Logger.getLogger(Strings.StringTable.getString(343597));

    /**
     * Eleven placeholders in the column order listed, with the generated filter id first and the
     * owning report id and LastNDays last.
     */
    private final static String SQL_INSERT_FILTER = "INSERT INTO OPS_ReportFilter " + 
        "(ReportFilterId, ReportFilterName, ReportFilterType, StartDate, StopDate, CompletedStatus, " + 
        "InvitationStatus, ResponseLanguages, LastUpdated, ReportId, LastNDays) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * One link row per condition: the filter id comes first, then the condition id.
     */
    private final static String SQL_INSERT_FILTER_CONDITION = "INSERT INTO OPS_ReportFilter_QuestionCond " + 
		"(" +
		"\t\t\tReportFilterId, QuestionConditionId) VALUES " +
		"\t(?, ?)";

    /**
     * Ten placeholders. The nine SET columns come first and ReportFilterId, the WHERE key, is
     * bound last.
     */
    private final static String SQL_UPDATE_FILTER = "UPDATE OPS_ReportFilter SET" +
        "\t\tReportFilterName = ?, ReportFilterType = ?, StartDate = ?, " +
        "StopDate = ?, CompletedStatus = ?, InvitationStatus = ?, " + 
        "ResponseLanguages = ?, LastUpdated = ?, LastNDays = ? " + 
        "WHERE ReportFilterId = ?";

    /**
     * Condition ids linked to one filter, in ascending order, so conditions reload in a stable
     * order.
     */
    private final static String SQL_SELECT_FILTER_CONDITION_IDS = "SELECT QuestionConditionId FROM" +
		"\tOPS_ReportFilter_QuestionCond " +
		"WHERE  ReportFilterId = ? ORDER BY QuestionConditionId";

    /**
     * Every filter of a report in ascending id order. Its ten columns are read back by position in
     * loadReportFilters, so the column order here matters.
     */
    private final static String SQL_SELECT_FILTERS_BY_REPORT = "SELECT \tReportFilterId, " + 
        "ReportFilterName, ReportFilterType, \t\t\tStartDate, StopDate, CompletedStatus, " +
        "InvitationStatus, ResponseLanguages, LastUpdated, LastNDays " + 
        "FROM OPS_ReportFilter WHERE ReportId = ? ORDER BY ReportFilterId";

    /**
     * Same shape as SQL_SELECT_FILTER_CONDITION_IDS: the ascending condition ids of a single
     * filter.
     */
    private final static String SQL_SELECT_FILTER_CONDITION_IDS_BY_FILTER = "SELECT \tQuestionConditionId " + 
		"FROM\t\tOPS_ReportFilter_QuestionCond " +
		"WHERE \t\tReportFilterId = ? ORDER BY QuestionConditionId";

    /**
     * Removes one filter row by its id. Condition rows are deleted separately, before this runs.
     */
    private final static String SQL_DELETE_FILTER = "DELETE FROM OPS_ReportFilter " + 
		"WHERE ReportFilterId = ?";

    /**
     * Removes every filter row owned by a report in a single statement.
     */
    private final static String SQL_DELETE_FILTERS_BY_REPORT = "DELETE FROM OPS_ReportFilter " +
		"WHERE ReportId = ?";

    /**
     * Joins the link table to the filter table to collect the condition ids of all filters of one
     * report at once.
     */
    private final static String SQL_SELECT_FILTER_CONDITION_IDS_BY_REPORT = "SELECT FC.QuestionConditionId " +
		"FROM\tOPS_ReportFilter_QuestionCond FC, OPS_ReportFilter F " +
		"WHERE  F.ReportId = ? AND F.ReportFilterId = FC.ReportFilterId";

    /**
     * Drops every respondent link of a report. The respondent rows themselves stay in place.
     */
    private final static String SQL_DELETE_REPORT_RESPONDENTS = "DELETE FROM OPS_ReportRespondent WHERE ReportId = ? ";

    /**
     * All respondent ids of a survey. This is the candidate list when every respondent passes or
     * only a reject list applies.
     */
    private final static String SQL_SELECT_SURVEY_RESPONDENT_IDS = "SELECT RespondentId FROM OPS_Respondent " + 
        "WHERE SurveyId = ? ";

    /**
     * The respondent id is bound first and the report id second.
     */
    private final static String SQL_INSERT_REPORT_RESPONDENT = "INSERT INTO OPS_ReportRespondent " + 
        "(RespondentId, ReportId) VALUES (?, ?)";

    /**
     * Respondents of the survey whose CompletedDate is 0 and that also have a report link row.
     */
    private final static String SQL_SELECT_INCOMPLETE_REPORT_RESPONDENT_IDS = "SELECT R.RespondentId FROM OPS_Respondent R, " +
        "OPS_ReportRespondent F WHERE R.SurveyId = ? AND R.CompletedDate = 0 AND R.RespondentId = F.RespondentId";

    /**
     * Deletes by respondent id only, so it removes that respondent's links to every report, not to
     * one report.
     */
    private final static String SQL_DELETE_RESPONDENT_REPORT_LINKS = "DELETE FROM OPS_ReportRespondent " + 
        "WHERE RespondentId = ? ";

    /**
     * Largest number of rows deleteRespondentLinkBatch deletes in one call before
     * purgeRespondentLinks calls it again.
     */
    private final static long DELETE_BATCH_LIMIT = 1000;

    /**
     * Stores a new filter row under a freshly generated id and then creates and links each of its
     * conditions, all on one connection. No commit or rollback is issued here.
     */
    @Override
    public void insertReportFilter(ReportFilter filter, long reportId) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            // The id is set on the caller's filter object before the insert, so the caller can
            // read the new id once the method returns.
            long id = SequenceGenerator.nextId(42);
            filter.setFilterId(id);
            stmt = conn.prepareStatement(Strings.StringTable.getString(349100));
            stmt.setLong(1, filter.getFilterId());
            stmt.setString(2, filter.getFilterName());
            stmt.setInt(3, filter.getFilterType());
            stmt.setLong(4, filter.getStartDate());
            stmt.setLong(5, filter.getStopDate());
            // Parameters 6 and 7 are always bound to 0 whatever the filter holds, both here and in
            // updateReportFilter.
            stmt.setInt(6, 0);
            stmt.setInt(7, 0);
            // The values array is stored as one delimited string. splitValues reverses this when
            // the filter is loaded.
            stmt.setString(8, joinValues(filter.getValues()));
            stmt.setLong(9, filter.getSurveyId());
            stmt.setLong(10, reportId);
            stmt.setInt(11, filter.getLastNDays());
            int updateCount = stmt.executeUpdate();
            stmt.close();
            stmt = null;
            // Exactly one row must have been inserted. Any other count raises an error naming the
            // filter and the report before any condition is written.
            if (updateCount != 1) {
                throw new SurveyException(2, Strings.StringTable.getString(349332) + 
                    filter.getFilterName() + Strings.StringTable.getString(341337) + reportId);
            }
            // A null condition list stores only the filter row. An empty list does the same
            // because the loop never runs.
            ArrayList constraints = filter.getQuestions();
            if (constraints != null) {
                QuestionConditionDB dao = new QuestionConditionDB();
                for (int i = 0; i < constraints.size(); i++) {
                    QuestionCondition constraint = (QuestionCondition) constraints.get(i);
                    // The condition is created before its link row is written, and
                    // getConditionValue is read after create, so whatever value create leaves on
                    // the condition is the one linked to the filter.
                    dao.create(constraint, conn);
                    stmt = conn.prepareStatement(Strings.StringTable.getString(348248));
                    stmt.setLong(1, filter.getFilterId());
                    stmt.setLong(2, constraint.getConditionValue());
                    stmt.executeUpdate();
                    stmt.close();
                    // Statements are set to null right after a successful close so the finally
                    // block only closes one that failed partway through.
                    stmt = null;
                }
            }
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(349487) + 
                Utilities.getStackTraceAsString(e), stmt);
        } finally {
            // Resources are released statement first, then connection. A failing close is only
            // logged, so it never hides the outcome of the try block.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(349382) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(349438) + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the conditions the in-memory filter lists, then the filter row. The condition ids
     * come from the passed object, not from the database, so conditions linked in the database but
     * missing from the object are not deleted here.
     */
    @Override
    public void deleteReportFilter(ReportFilter filter) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            ArrayList constraints = filter.getQuestions();
            if (constraints != null) {
                QuestionConditionDB dao = new QuestionConditionDB();
                for (int i = 0; i < constraints.size(); i++) {
                    QuestionCondition constraint = (QuestionCondition) constraints.get(i);
                    // Each delete runs on the shared connection, which keeps it in the same
                    // session as the filter delete below.
                    dao.delete(constraint.getConditionValue(), conn);
                }
            }
            stmt = conn.prepareStatement(Strings.StringTable.getString(348915));
            stmt.setLong(1, filter.getFilterId());
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(349074) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348969) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(349025) + e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes every filter of a report together with their conditions. First it collects condition
     * ids through a join query, then it deletes the filter rows.
     */
    @Override
    public void deleteReportFilters(long reportId) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet conditionIds = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(Strings.StringTable.getString(348524));
            stmt.setLong(1, reportId);
            conditionIds = stmt.executeQuery();
            QuestionConditionDB dao = new QuestionConditionDB();
            // Conditions are deleted one at a time while the id result set is still open on the
            // same connection.
            while (conditionIds.next()) {
                dao.delete(conditionIds.getLong(1), conn);
            }
            conditionIds.close();
            conditionIds = null;
            stmt.close();
            stmt = null;
            // Filter rows are removed only after all their conditions have gone, so a failure in
            // the loop leaves the filters in place.
            stmt = conn.prepareStatement(Strings.StringTable.getString(348675));
            stmt.setLong(1, reportId);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(348886) + e.toString(), stmt);
        } finally {
            if (conditionIds != null) {
                try {
                    conditionIds.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348723) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348775) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348834) + e.getMessage());
                }
            }
        }
    }

    /**
     * Rewrites the filter row, then brings the stored conditions in line with the filter's
     * condition list by updating, creating or deleting them.
     */
    @Override
    public void updateReportFilter(ReportFilter filter) throws SurveyException {
        ResultSet conditionIds = null;
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(Strings.StringTable.getString(347907));
            stmt.setString(1, filter.getFilterName());
            stmt.setInt(2, filter.getFilterType());
            stmt.setLong(3, filter.getStartDate());
            stmt.setLong(4, filter.getStopDate());
            stmt.setInt(5, 0);
            stmt.setInt(6, 0);
            // Values are joined the same way as on insert. Parameter 10 binds the filter id for
            // the WHERE clause.
            stmt.setString(7, joinValues(filter.getValues()));
            stmt.setLong(8, filter.getSurveyId());
            stmt.setInt(9, filter.getLastNDays());
            stmt.setLong(10, filter.getFilterId());
            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            QuestionConditionDB dao = new QuestionConditionDB();
            // Used as a set of the condition ids currently linked to the filter; the Boolean
            // values are never read.
            HashMap oldIds = new HashMap();
            stmt = conn.prepareStatement(Strings.StringTable.getString(348131));
            stmt.setLong(1, filter.getFilterId());
            conditionIds = stmt.executeQuery();
            while (conditionIds.next()) {
                oldIds.put(new Long(conditionIds.getLong(1)), new Boolean(true));
            }
            conditionIds.close();
            conditionIds = null;
            stmt.close();
            stmt = null;

            // Three-way diff. Example: stored ids {10, 11, 12} and filter conditions with ids 11
            // and 20 give an update of 11, a create and link of 20, and deletes of 10 and 12 in
            // the loop below.
            ArrayList constraints = filter.getQuestions();
            if (constraints != null) {
                for (int i = 0; i < constraints.size(); i++) {
                    QuestionCondition constraint = (QuestionCondition) constraints.get(i);
                    long id = constraint.getConditionValue();
                    if (oldIds.containsKey(new Long(id))) {
                        dao.update(constraint, conn);
                        // Removing a matched id leaves oldIds holding only the ids that no longer
                        // appear in the filter.
                        oldIds.remove(new Long(id));
                    } else {
                        // A condition whose id was not stored is treated as new and gets both a
                        // condition row and a link row, the same as on insert.
                        dao.create(constraint, conn);
                        stmt = conn.prepareStatement(Strings.StringTable.getString(348248));
                        stmt.setLong(1, filter.getFilterId());
                        stmt.setLong(2, constraint.getConditionValue());
                        stmt.executeUpdate();
                        stmt.close();
                        stmt = null;
                    }
                }
            }
            // conditions no longer part of the filter are removed
            Iterator itr = oldIds.keySet().iterator();
            while (itr.hasNext()) {
                long id = ((Long) itr.next()).longValue();
                dao.delete(id, conn);
            }
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(348499) + e.toString(), stmt);
        } finally {
            if (conditionIds != null) {
                try {
                    conditionIds.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348346) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348394) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(348450) + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds one ReportFilter per stored row of the report and fills each with its conditions
     * through a second query per filter. Returns null, not an empty list, when the report has no
     * filters.
     */
    @Override
    public ArrayList loadReportFilters(long reportId) throws SurveyException {
        PreparedStatement stmt = null;
        ResultSet result = null;
        PreparedStatement stmt2 = null;
        ResultSet result2 = null;
        ArrayList filters = new ArrayList(5);
        ReportFilter filter = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(Strings.StringTable.getString(347366));
            stmt.setLong(1, reportId);
            result = stmt.executeQuery();
            while (result.next()) {
                filter = new ReportFilter();
                long id = result.getLong(1);
                filter.setFilterId(id);
                filter.setFilterName(result.getString(2));
                filter.setFilterType(result.getInt(3));
                filter.setStartDate(result.getLong(4));
                filter.setStopDate(result.getLong(5));
                // Columns 6 and 7 are skipped, which matches their fixed 0 binding on insert and
                // update. Column 8 holds the joined values string.
                filter.setValues(splitValues(result.getString(8)));
                filter.setSurveyId(result.getLong(9));
                filter.setLastNDays(result.getInt(10));
                filters.add(filter);
                // One condition-id query is prepared and closed per filter row, while the outer
                // result set stays open on the same connection.
                stmt2 = conn.prepareStatement(Strings.StringTable.getString(347592));
                stmt2.setLong(1, id);
                result2 = stmt2.executeQuery();
                QuestionConditionDB dao = new QuestionConditionDB();
                while (result2.next()) {
                    // Each condition is loaded in full by QuestionConditionDB and appended in the
                    // order the ids come back.
                    QuestionCondition constraint = dao.getCondition(result2.getLong(1), conn);
                    filter.addQuestion(constraint);
                }
                stmt2.close();
                result2.close();
                stmt2 = null;
                result2 = null;
            }
            // Callers must handle a null result for a report that has no filters.
            if (filters.size() == 0) {
                return null;
            } else {
                return filters;
            }
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(347877) + e.toString(), stmt, stmt2);
        } finally {
            if (result2 != null) {
                try {
                    result2.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347712) + e.getMessage());
                }
            }
            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347764) + e.getMessage());
                }
            }
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347712) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347764) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347824) + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the last-N-days filter query for a survey and returns the matching respondent ids as
     * map keys, each mapped to Boolean.TRUE.
     */
    public HashMap findRespondentIdsForFilter(ReportFilter filter, long surveyId) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        HashMap ids = new HashMap();
        try {
            conn = ConnectionPoolManager.openConnection();
            // The current wall-clock time is used as today, so repeated calls move the cutoff
            // forward.
            stmt = buildFindByFilterStatement(conn, filter, surveyId, System.currentTimeMillis());
            result = stmt.executeQuery();
            while (result.next()) {
                ids.put(new Long(result.getLong(1)), new Boolean(true));
            }
            return ids;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(347328) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347138) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347199) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347267) + e.getMessage());
                }
            }
        }
    }

    @Override
    public HashMap findCompletedRespondentIds(ReportFilter filter, long surveyId) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        HashMap result2 = new HashMap();
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = buildCompletedRespondentStatement(conn, filter, surveyId);
            result = stmt.executeQuery();
            while (result.next()) {
                result2.put(new Long(result.getLong(1)), new Boolean(true));
            }
            return result2;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(347105) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346930) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346986) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(347049) + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the ids of respondents in the survey whose stored value matches one of the given
     * strings. Each id appears once as a map key.
     */
    public HashMap findRespondentIdsByValues(long surveyId, String[] values) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        HashMap result2 = new HashMap();
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = buildFindByValuesStatement(conn, surveyId, values);
            result = stmt.executeQuery();
            while (result.next()) {
                result2.put(new Long(result.getLong(1)), new Boolean(true));
            }
            return result2;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(346893) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346704) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346764) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346832) + e.getMessage());
                }
            }
        }
    }

    @Override
    public HashMap findMatchingRespondentIds(Question question, QuestionCondition filter) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        HashMap ids = new HashMap();
        try {
            conn = ConnectionPoolManager.openConnection();
            switch (question.getQuestionType()) {
            case 1:
                stmt = buildRatingStatement(conn,
					    (QuestionRating) question,
					    filter);
                break;
            case 2:
                stmt = buildNumericStatement(conn, 
					     (QuestionNumeric) question,
					     filter);
                break;
            case 3:
                stmt = buildMultipleChoiceStatement(conn, 
							(QuestionMultiple) question,
							filter);
                break;
            case 4:
                stmt = buildMatrixStatement(conn,
					    (QuestionMatrix) question,
					    filter);
                break;
            case 5:
                stmt = buildDropdownStatement(conn,
						      (QuestionDropdown) question,
						      filter);
                break;
            }
            // Any failure here, including building or running the query, is wrapped in a
            // SurveyException by the catch below.
            result = stmt.executeQuery();
            while (result.next()) {
                ids.put(new Long(result.getLong(1)), new Boolean(true));
            }
            return ids;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(346667) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346480) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346540) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346607) + e.getMessage());
                }
            }
        }
    }

    /**
     * Clears every respondent link of a report. It uses the caller's connection when one is given
     * and otherwise opens and closes its own.
     */
    public void deleteRespondentLinks(long reportId, Connection conn) throws SurveyException {
        PreparedStatement stmt = null;
        // Records whether this method opened the connection, so that only a connection it owns
        // gets closed in finally.
        boolean ownConnection = false;
        try {
            if (conn == null) {
                conn = ConnectionPoolManager.openConnection();
                ownConnection = true;
            }
            stmt = conn.prepareStatement(Strings.StringTable.getString(346272));
            stmt.setLong(1, reportId);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(346446) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346325) + e.getMessage());
                }
            }
            // A connection passed in by the caller is left open for the caller to go on using.
            if (ownConnection && conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346389) + e.getMessage());
                }
            }
        }
    }

    public void purgeRespondentLinks(long reportId) throws SurveyException {
        // delete in batches until a batch ends below the limit
        boolean more = true;
        while (more) {
            // Keeps calling while the last batch hit the limit. Example with limit 1000: 2500
            // matching rows give two calls returning true and a third that deletes 500 and returns
            // false.
            more = deleteRespondentLinkBatch(reportId, DELETE_BATCH_LIMIT);
        }
    }

    /**
     * Walks the query result on a fresh connection, deletes up to limit rows one by one, and
     * reports whether at least one more row was left unprocessed.
     */
    private boolean deleteRespondentLinkBatch(long reportId, 
                                              long limit) 
        throws SurveyException {
        PreparedStatement deleteStmt = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        Connection conn = null;
        int count = 0;
        boolean capReached = false;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(Strings.StringTable.getString(345616));
            stmt.setLong(1, reportId);
            result = stmt.executeQuery();
            while (result.next()) {
                // The limit is checked only when another row exists. Exactly 1000 rows therefore
                // delete all of them and return false, while 1001 rows stop at the 1001st row and
                // return true.
                if (count >= limit) {
                    log.debug(Strings.StringTable.getString(345765));
                    capReached = true;
                    break;
                } else {
                    long id = result.getLong(1);
                    // A separate delete is prepared for every row, with that row's id as its only
                    // parameter.
                    deleteStmt = conn.prepareStatement(Strings.StringTable.getString(345913));
                    deleteStmt.setLong(1, id);
                    deleteStmt.executeUpdate();
                    deleteStmt.close();
                    deleteStmt = null;
                    ++count;
                }
            }
            log.info(Strings.StringTable.getString(345970) + count + Strings.StringTable.getString(101619) + reportId);
            // true means the cap stopped the loop while rows remained. false means the result set
            // ran out first.
            return capReached;
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(346226) + e.toString(), 
                                          stmt, 
                                          deleteStmt);
        } finally {
            if (deleteStmt != null) {
                try {
                    deleteStmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346013) + e.getMessage());
                }
            }
            if (result != null) {
                try {
                    result.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346089) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346013) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(346157) + e.getMessage());
                }
            }
        }
    }

    /**
     * Replaces a report's respondent links. passMap maps respondent ids to Counters of matched
     * conditions, count is how many matches a respondent needs, and rejectMap holds ids to
     * exclude. Key -1 in either map stands for every respondent.
     */
    @Override
    public void syncRespondentLinks(HashMap passMap, int count, 
                                    HashMap rejectMap, long reportId, long surveyId) 
        throws SurveyException {

        debugLog(Strings.StringTable.getString(345190));
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs1 = null;
        Connection conn = null;
        try {
            // Old links are cleared first on their own connection, so every return below leaves
            // only the links this call inserts, or none.
            deleteRespondentLinks(reportId, null);
            boolean passMapEmpty = (passMap == null || passMap.size() == 0)?true:false;
            boolean rejectMapEmpty = (rejectMap == null || rejectMap.size() == 0)?true:false;
            // key -1 in the reject map rejects every respondent
            if (! rejectMapEmpty && rejectMap.get(new Long(-1)) != null) {
                // Returning here leaves the report with no respondent links at all.
                debugLog(Strings.StringTable.getString(345218) + reportId);
                return;
            }
            // allValid links every survey respondent. threshold is the match count that key -1
            // adds to each respondent's own Counter.
            boolean allValid = false;
            int threshold = 0;
            // key -1 as the only pass entry matches every respondent
            if (! passMapEmpty && passMap.size() == 1) {
                Counter counter = (Counter) passMap.get(new Long(-1));
                if (counter != null) {
                    if (rejectMapEmpty)
                        allValid = true;
                    // threshold is set even when a reject map is present. In that case allValid
                    // stays false.
                    threshold = counter.getCount();
                }
            }
            // Survey-wide path: taken when every respondent passes, or when there are no pass
            // entries but some rejects. Every survey respondent is then linked unless it appears
            // in rejectMap.
            if (allValid || (passMapEmpty && ! rejectMapEmpty)) {
                conn = ConnectionPoolManager.openConnection();
                stmt = conn.prepareStatement(Strings.StringTable.getString(345438));
                stmt.setLong(1, surveyId);
                rs1 = stmt.executeQuery();
                while (rs1.next()) {
                    long id = rs1.getLong(1);
                    Long idObj = new Long(id);
                    boolean insert = false;
                    // With allValid the reject map is empty, so no lookup is needed.
                    if (allValid)
                        insert = true;
                    else if (rejectMap.get(idObj) == null)
                        insert = true;
                    if (insert) {
                        stmt2 = conn.prepareStatement(Strings.StringTable.getString(345498));
                        stmt2.setLong(1, id);
                        stmt2.setLong(2, reportId);
                        stmt2.executeUpdate();
                        stmt2.close();
                        stmt2 = null;
                        debugLog(Strings.StringTable.getString(345570) + id);
                    }
                }
                stmt.close();
                stmt = null;
                return;
            }
            if (conn != null) {
                conn.close();
                conn = null;
            }
            // With both maps empty nothing is linked, and the report is left with no respondent
            // links.
            if (passMapEmpty)
                return;
            Iterator itr = passMap.keySet().iterator();
            conn = ConnectionPoolManager.openConnection();
            while (itr.hasNext()) {
                Long key = (Long) itr.next();
                boolean insert = true;
                // Only positive keys are respondent ids. Key -1 and any other non-positive key are
                // skipped.
                if (key.longValue() > 0) {
                    Counter counter = 
                        (Counter) passMap.get(key);
                    // A respondent passes only when its own count plus threshold equals count
                    // exactly. Example: count 3 and threshold 1 link a respondent whose Counter is
                    // 2, but skip one whose Counter is 1.
                    if (counter.getCount() + threshold != count) {
                        insert = false;
                    }
                    // A rejected id is never linked, even when its counts match.
                    if (! rejectMapEmpty && rejectMap.get(key) != null)
                        insert = false;
                    if (insert) {
                        stmt2 = conn.prepareStatement(Strings.StringTable.getString(345498));
                        stmt2.setLong(1, key.longValue());
                        stmt2.setLong(2, reportId);
                        stmt2.executeUpdate();
                        stmt2.close();
                        stmt2 = null;
                        debugLog(Strings.StringTable.getString(345570) + key.longValue());
                    }
                }
            }
        } catch (Exception e) {
            throw new SurveyException(Strings.StringTable.getString(345583) + e.toString(), 
                                          stmt, 
                                          stmt2);
        } finally {
            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(345264) + e.getMessage());
                }
            }
            if (rs1 != null) {
                try {
                    rs1.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(345327) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(345264) + e.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.warn(Strings.StringTable.getString(345382) + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a query whose IN-style list has one placeholder per value. Returns null when values
     * is null or empty.
     */
    private PreparedStatement buildFindByValuesStatement(Connection conn, 
							 long surveyId,
							 String[] values) throws SurveyException {
        if (values == null || values.length == 0) {
            return null;
        }
        PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer(Strings.StringTable.getString(344881));
        // The count argument is values.length, which matches the binding loop below that sets one
        // string per value.
        sql.append(Utilities.repeatSeparated(Strings.StringTable.getString(345171), 
                               values.length, 
                               Strings.StringTable.getString(115724)));
        sql.append(Strings.StringTable.getString(214637));
        try {
            stmt = conn.prepareStatement(sql.toString());
            // surveyId takes parameter 1 and the values follow. Example: {"a", "b"} binds "a" to 2
            // and "b" to 3.
            stmt.setLong(1, surveyId);
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 2, values[i]);
            }
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2, 
					  Strings.StringTable.getString(344824) +
					  Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Prepares the last-N-days query with two parameters: the survey id and the earliest time
     * allowed.
     */
    private static PreparedStatement buildFindByFilterStatement(Connection conn, 
                                                                ReportFilter filter, 
                                                                long surveyId, 
                                                                long today) 
        throws SurveyException {
        StringBuffer sql = new StringBuffer();
        int days = filter.getLastNDays();
        PreparedStatement stmt = null;
        sql.append(Strings.StringTable.getString(345033));
        try {
            stmt = conn.prepareStatement(sql.toString());
            int index = 1;
            stmt.setLong(index++, surveyId);
            // The cutoff is today minus days times 86,400,000 milliseconds. Example: lastNDays 7
            // gives 604,800,000 ms before now, and lastNDays 0 gives now itself. The long literal
            // keeps the multiplication in long arithmetic.
            stmt.setLong(index++, today - (days * 86400000L));
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(345111) +
                                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Adds a start clause and a stop clause only for dates above 0. Values of 0 or below leave
     * that end of the range open.
     */
    private static PreparedStatement buildCompletedRespondentStatement(Connection conn, 
                                                                       ReportFilter filter, 
                                                                       long surveyId) 
        throws SurveyException {
        StringBuffer sql = new StringBuffer();
        long start = filter.getStartDate();
        long stop = filter.getStopDate();
        PreparedStatement stmt = null;
        sql.append(Strings.StringTable.getString(344881));
        // When both dates are set, a joining fragment goes between the two clauses, so the stop
        // clause is appended in both cases.
        if (start > 0) {
            sql.append(Strings.StringTable.getString(344946));
            if (stop > 0) {
                sql.append(Strings.StringTable.getString(8157));
            }
        }
        if (stop > 0) {
            sql.append(Strings.StringTable.getString(344962));
        }
        sql.append(Strings.StringTable.getString(214637));
        try {
            stmt = conn.prepareStatement(sql.toString());
            // Parameter positions shift with the clauses present. Start 100 and stop 200 bind to 2
            // and 3, stop alone binds to 2, and with neither only surveyId is bound.
            stmt.setLong(1, surveyId);
            if (start > 0) {
                stmt.setLong(2, start);
                if (stop > 0) {
                    stmt.setLong(3, stop);
                }
            } else if (stop > 0) {
                stmt.setLong(2, stop);
            }
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(344978) +
                                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Builds a rating query with the question id and each option position written straight into
     * the SQL text, so the statement has no parameters. Returns null when the condition has no
     * options.
     */
    private static PreparedStatement buildRatingStatement(Connection conn, 
							  QuestionRating question, 
							  QuestionCondition filter) 
        throws SurveyException {

        ArrayList items = filter.getOptions();
        if (items == null || items.size() == 0) {
            return null;
        }
        PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer();
        sql.append(Strings.StringTable.getString(344740));
        sql.append(Strings.StringTable.getString(344788)).append(question.getQuestionId());
        sql.append(Strings.StringTable.getString(343711));
        // A separator goes before every option after the first, so three options give three
        // fragments joined by two separators.
        for (int i = 0; i < items.size(); i++) {
            QuestionConditionOption item = (QuestionConditionOption) items.get(i);
            if (i > 0) {
                sql.append(Strings.StringTable.getString(115724));
            }
            sql.append(Strings.StringTable.getString(344811)).append(item.getPosition1());
        }
        sql.append(Strings.StringTable.getString(214637));
        try {
            stmt = conn.prepareStatement(sql.toString());
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(344824) +
                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Builds a numeric range query from the first option only. Further options are ignored.
     * Returns null when there are no options.
     */
    private static PreparedStatement buildNumericStatement(Connection conn, 
							   QuestionNumeric question, 
							   QuestionCondition filter) 
        throws SurveyException {
        ArrayList items = filter.getOptions();
        if (items == null || items.size() == 0) {
            return null;
        }
        PreparedStatement stmt = null;
        QuestionConditionOption item = (QuestionConditionOption) items.get(0);
        StringBuffer sql = new StringBuffer();
        sql.append(Strings.StringTable.getString(344575));
        sql.append(Strings.StringTable.getString(344624)).append(question.getQuestionId());
        // Numeric type 1 reads the long bounds. Any other type reads the double bounds.
        if (question.getNumericType() == 1) {
            long minLong = item.getLongValue1();
            long maxLong = item.getLongValue2();
            // A bound equal to its sentinel, Long.MIN_VALUE for the minimum or Long.MAX_VALUE for
            // the maximum, adds no clause, which leaves that side open.
            if (minLong > Long.MIN_VALUE) {
                sql.append(Strings.StringTable.getString(344647)).append(Strings.StringTable.getString(-18647)).append(minLong);
            }
            if (maxLong < Long.MAX_VALUE) {
                sql.append(Strings.StringTable.getString(344647)).append(Strings.StringTable.getString(-18642)).append(maxLong);
            }
        } else {
            double minDouble = item.getDoubleValue1();
            double maxDouble = item.getDoubleValue2();
            // On the double side the sentinels are Double.MIN_VALUE for the minimum and
            // Double.MAX_VALUE for the maximum. Any other value is appended as text.
            if (minDouble != Double.MIN_VALUE) {
                sql.append(Strings.StringTable.getString(344665)).append(Strings.StringTable.getString(-18647)).append(minDouble);
            }
            if (maxDouble != Double.MAX_VALUE) {
                sql.append(Strings.StringTable.getString(344665)).append(Strings.StringTable.getString(-18642)).append(maxDouble);
            }
        }
        try {
            stmt = conn.prepareStatement(sql.toString());
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(344682) +
                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Builds a multiple-choice query from the condition's options, with every id and position
     * written into the SQL text. Condition type 0 uses a single list of positions, and type 2
     * joins one numbered alias per option. Only these two types append any SQL.
     */
    private static PreparedStatement buildMultipleChoiceStatement(Connection conn, 
								  QuestionMultiple question, 
								  QuestionCondition filter) 
        throws SurveyException {
        ArrayList items = filter.getOptions();
        if (items == null || items.size() == 0) {
            return null;
        }
        PreparedStatement stmt = null;
        int count = items.size();
        StringBuffer sql = new StringBuffer();
        int pick = filter.getConditionType();
        // Type 0: one query constrained to the question id and to any of the listed option
        // positions.
        if (pick == 0) {
            sql.append(Strings.StringTable.getString(344342));
            sql.append(Strings.StringTable.getString(343690)).append(question.getQuestionId());
            sql.append(Strings.StringTable.getString(343711));
            for (int i = 0; i < count; i++) {
                QuestionConditionOption item = (QuestionConditionOption) items.get(i);
                if (i > 0) {
                    sql.append(Strings.StringTable.getString(115724));
                }
                sql.append(Strings.StringTable.getString(344395)).append(item.getPosition1());
            }
            sql.append(Strings.StringTable.getString(343756));
        } else if (pick == 2) {
            // Type 2: numbered aliases 2 to count are added after the first, so 3 options add
            // suffixes 2 and 3. Then each option i constrains alias i+1 to its position, and from
            // the second option on also ties that alias to the question id and back to the first
            // alias.
            sql.append(Strings.StringTable.getString(344410));
            for (int i = 0; i < count - 1; i++) {
                sql.append(Strings.StringTable.getString(344470)).append(i + 2);
            }
            sql.append(Strings.StringTable.getString(343856)).append(question.getQuestionId());
            for (int i = 0; i < count; i++) {
                QuestionConditionOption item = (QuestionConditionOption) items.get(i);
                sql.append(Strings.StringTable.getString(343908)).append(i + 1).append(Strings.StringTable.getString(344502)).append(item.getPosition1());
                if (i > 0) {
                    sql.append(Strings.StringTable.getString(343908)).append(i + 1).append(Strings.StringTable.getString(343930)).append(question.getQuestionId());
                    sql.append(Strings.StringTable.getString(343945)).append(i + 1).append(Strings.StringTable.getString(343970));
                }
            }
        }
        try {
            stmt = conn.prepareStatement(sql.toString());
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(344516) +
                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Same two condition-type layouts as the multiple-choice builder, but matched against option
     * text. The text and the question id are bound as parameters instead of being written into the
     * SQL.
     */
    private static PreparedStatement buildDropdownStatement(Connection conn, 
							    QuestionDropdown question, 
							    QuestionCondition filter) 
        throws SurveyException {
        ArrayList items = filter.getOptions();
        if (items == null || items.size() == 0) {
            return null;
        }
        PreparedStatement stmt = null;
        int count = items.size();
        StringBuffer sql = new StringBuffer();
        int pick = filter.getConditionType();
        if (pick == 0) {
            sql.append(Strings.StringTable.getString(344041));
            sql.append(Strings.StringTable.getString(344088));
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    sql.append(Strings.StringTable.getString(115724));
                }
                // Type 0 appends one fixed fragment per option, so the number of text placeholders
                // equals the option count.
                sql.append(Strings.StringTable.getString(344116));
            }
            sql.append(Strings.StringTable.getString(343756));
        } else if (pick == 2) {
            sql.append(Strings.StringTable.getString(344132));
            for (int i = 0; i < count - 1; i++) {
                sql.append(Strings.StringTable.getString(344184)).append(i + 2);
            }
            sql.append(Strings.StringTable.getString(344209));
            for (int i = 0; i < count; i++) {
                // Type 2 numbers its aliases as in the multiple-choice builder. Only the question
                // id for aliases after the first is written into the text here.
                sql.append(Strings.StringTable.getString(344235)).append(i + 1).append(Strings.StringTable.getString(344242));
                if (i > 0) {
                    sql.append(Strings.StringTable.getString(344235)).append(i + 1).append(Strings.StringTable.getString(343930)).append(question.getQuestionId());
                    sql.append(Strings.StringTable.getString(344258)).append(i + 1).append(Strings.StringTable.getString(343970));
                }
            }
        }
        try {
            stmt = conn.prepareStatement(sql.toString());
            // The question id is always parameter 1 and option i's text is parameter i+2. Example:
            // two options bind the id to 1 and the texts to 2 and 3.
            stmt.setLong(1, question.getQuestionId());
            for (int i = 0; i < count; i++) {
                QuestionConditionOption item = (QuestionConditionOption) items.get(i);
                stmt.setString(i + 2, item.getTextValue());
            }
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(344283) +
                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Builds a matrix query in which each option matches a pair of positions, getPosition1 and
     * getPosition2, written into the SQL text. Layouts for condition types 0 and 2 follow the
     * multiple-choice builder.
     */
    private static PreparedStatement buildMatrixStatement(Connection conn, 
							  QuestionMatrix question, 
							  QuestionCondition filter) 
        throws SurveyException {

        ArrayList items = filter.getOptions();
        if (items == null || items.size() == 0) {
            return null;
        }
        PreparedStatement stmt = null;
        int count = items.size();
        StringBuffer sql = new StringBuffer();
        int pick = filter.getConditionType();
        if (pick == 0) {
            sql.append(Strings.StringTable.getString(343645));
            sql.append(Strings.StringTable.getString(343690)).append(question.getQuestionId());
            sql.append(Strings.StringTable.getString(343711));
            for (int i = 0; i < count; i++) {
                QuestionConditionOption item = (QuestionConditionOption) items.get(i);
                if (i > 0) {
                    sql.append(Strings.StringTable.getString(115724));
                }
                // For type 0 each option becomes a bracketed pair clause, and the clauses are
                // joined by the separator.
                sql.append(Strings.StringTable.getString(214635));
                sql.append(Strings.StringTable.getString(343718)).append(item.getPosition1());
                sql.append(Strings.StringTable.getString(343736)).append(item.getPosition2());
                sql.append(Strings.StringTable.getString(214637));
            }
            sql.append(Strings.StringTable.getString(343756));
        } else if (pick == 2) {
            // For type 2 each option constrains alias i+1 on both positions. Aliases after the
            // first are also tied to the question id and to the first alias.
            sql.append(Strings.StringTable.getString(343780));
            for (int i = 0; i < count - 1; i++) {
                sql.append(Strings.StringTable.getString(343832)).append(i + 2);
            }
            sql.append(Strings.StringTable.getString(343856)).append(question.getQuestionId());
            for (int i = 0; i < count; i++) {
                QuestionConditionOption item = (QuestionConditionOption) items.get(i);
                sql.append(Strings.StringTable.getString(343881)).append(i + 1);
                sql.append(Strings.StringTable.getString(343891)).append(item.getPosition1()).append(Strings.StringTable.getString(343908)).append(i + 1);
                sql.append(Strings.StringTable.getString(343916)).append(item.getPosition2());
                sql.append(Strings.StringTable.getString(214637));
                if (i > 0) {
                    sql.append(Strings.StringTable.getString(343908)).append(i + 1).append(Strings.StringTable.getString(343930)).append(question.getQuestionId());
                    sql.append(Strings.StringTable.getString(343945)).append(i + 1).append(Strings.StringTable.getString(343970));
                }
            }
        }
        try {
            stmt = conn.prepareStatement(sql.toString());
            return stmt;
        } catch (Exception e) {
            throw new SurveyException(2,
                          Strings.StringTable.getString(343984) +
                          Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Every debugLog call in syncRespondentLinks passes through here, so its messages are built
     * even though nothing is printed.
     */
    private void debugLog(String message) {
        // debug output is switched off
        if (false) {
            System.out.println(message);
        }
    }

    /**
     * Joins the values with the string-table separator and returns null for a null array. A null
     * element is appended as the text null by StringBuffer.
     */
    private String joinValues(String[] values) {
        if (values == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        String current = null;
        for (int i = 0; i < values.length; i++) {
            current = values[i];
            if (i > 0) {
                buffer.append(Strings.StringTable.getString(333214));
            }
            buffer.append(current);
        }
        return buffer.toString();
    }

    /**
     * Reverses joinValues. StringTokenizer treats each character of the separator as a delimiter
     * and skips empty tokens, so empty elements do not come back and the array can be shorter than
     * the one that was joined.
     */
    private String[] splitValues(String data) {
        if (Utilities.isNullOrEmpty(data)) {
            return null;
        }
        else {
            StringTokenizer tkz = new StringTokenizer(data, Strings.StringTable.getString(333214));
            // countTokens is read before any token is consumed, so the array is sized exactly for
            // the loop below.
            String[] values = new String[tkz.countTokens()];
            int index = 0;
            while (tkz.hasMoreTokens()) {
                values[index] = tkz.nextToken();
                ++index;
            }
            return values;
        }
    }

}
