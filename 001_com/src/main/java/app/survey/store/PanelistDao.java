/*
 * Stores and reads panelist data over JDBC: panelist rows, unverified registrations, typed
 * attribute values per attribute, history entries and several panel summary listings. New ids come
 * from SequenceIdAllocator under separate sequence numbers (65 for panelists, 66 for attribute
 * values, 67 for history entries, 68 for unverified registrations) and are bound as the first
 * insert parameter. Several methods call others in this class while still holding their own
 * connection: loadPanelist hands off to loadAttributeValues, deleteAllPanelists calls
 * deletePanelist for each id it finds, deletePanelist calls deleteHistory, and listInviteeHistory
 * calls three private lookups per history row. The class keeps no instance state, only static
 * constants built once at class load and the shared logger.
 */
package app.survey.store;

import com.bridalix.survey.util.Logger;

import app.notify.EntryList;
import app.notify.Record;
import app.notify.Response;
import app.notify.ResponseList;
import app.notify.Score;
import app.notify.SurveyInfo;
import app.notify.TaggedValue;
import app.notify.TimedRecord;
import app.notify.ValueList;
import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

/**
 * Data access for panelists, unverified registrations, typed attribute values and history entries.
 * Each public method opens its own pooled connection and releases it in finally. Close failures
 * are only logged as warnings, so they never replace the method's result or exception.
 * SQLException is rethrown as errors.SurveyException with the failing statement attached
 * where one is held.
 */
public class PanelistDao {

    /**
     * Shared logger for close failures and data oddities such as duplicate rows or unexpected
     * update counts; it is assigned in the static initializer at the end of the class.
     */
    private static final Logger LOG;

    private static final String LANGUAGE_CODE_ATTRIBUTE;

    private static final String COUNT_PANELIST_BY_EMAIL_SQL;

    private static final String COUNT_PANELIST_SQL;

    private static final String INSERT_PANELIST_SQL;

    private static final String INSERT_UNVERIFIED_SQL;

    private static final String INSERT_BIG_STRING_ATTRIBUTE_SQL;

    private static final String INSERT_STRING_ATTRIBUTE_SQL;

    private static final String INSERT_DOUBLE_ATTRIBUTE_SQL;

    private static final String INSERT_INT_ATTRIBUTE_SQL;

    private static final String SELECT_PANELIST_SQL;

    private static final String SELECT_PANELIST_ID_BY_EMAIL_SQL;

    private static final String SELECT_REQUESTED_EMAIL_SQL;

    private static final String SELECT_REQUESTED_EMAIL_KEY_SQL;

    private static final String SELECT_PANELIST_ID_RANGE_SQL;

    private static final String SELECT_MIN_PANELIST_ID_SQL;

    private static final String SELECT_MAX_PANELIST_ID_SQL;

    private static final String SELECT_PANELISTS_SQL;

    /**
     * The five kind queries are assembled once at class load from StringTable fragments with
     * SurveyInfo.STATE_CLOSED and some literal numbers spliced in. Their text is therefore fixed
     * for the life of the class and is not rebuilt on each call; listSummariesByKind only chooses
     * among them by kind.
     */
    private static final String QUERY_BY_KIND_1_SQL;

    private static final String QUERY_BY_KIND_4_SQL;

    private static final String QUERY_BY_KIND_5_SQL;

    private static final String QUERY_BY_KIND_2_SQL;

    private static final String QUERY_BY_KIND_3_SQL;

    private static final String SELECT_UNVERIFIED_BY_ID_SQL;

    private static final String SELECT_CUSTOM_ID_ATTRIBUTE_SQL;

    private static final String DELETE_PANELIST_SQL;

    private static final String UPDATE_PANELIST_SQL;

    private static final String UPDATE_REQUESTED_EMAIL_SQL;

    private static final String DELETE_UNVERIFIED_SQL;

    private static final String SELECT_ATTRIBUTE_IDS_SQL;

    private static final String SELECT_ATTRIBUTE_VALUES_SQL;

    private static final String SELECT_INVITEE_KEY_SQL;

    private static final String DELETE_ATTRIBUTES_SQL;

    private static final String DELETE_ATTRIBUTE_SQL;

    /**
     * Used directly as the outer query of listInviteeHistory. Because of its inner joins, a
     * history row appears only when its invitee and survey rows exist and the survey has a 'stop
     * date' attribute, and only entries with EntryType 0 are returned.
     */
    private static final String SELECT_HISTORY_SURVEYS_SQL;

    private static final String SELECT_HISTORY_RESPONDENT_SQL;

    private static final String SELECT_HISTORY_ENTRY_DATE_SQL;

    private static final String INSERT_HISTORY_SQL;

    /**
     * The span between the lower and upper bound that deleteAllPanelists binds for each id window.
     * A smaller value means more range queries over the same ids, each returning fewer rows.
     */
    private static final int BATCH_SIZE = 5000;

    private static final String SELECT_LANGUAGE_CODE_SQL;

    private static final String COUNT_HISTORY_SQL;

    private static final String DELETE_HISTORY_SQL;

    /**
     * Inserts one panelist row from a SurveyInfo after giving it a fresh id. The object is changed
     * in place: its owner id is overwritten before the insert runs, so after a failed insert the
     * caller still holds an object carrying an id that has no row. Eleven parameters are bound in
     * the fixed order below, so any change to the statement's column list must keep that order.
     */
    public void createPanelist(SurveyInfo panelist) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        // A null argument is rejected with error code 2 before any connection is taken from the
        // pool, so nothing needs closing on this path.
        if(panelist == null) {
            throw new errors.SurveyException(2, StringTable.get(213922));
        }
        int count = 0;
        try {
            conn = ConnectionPoolManager.openConnection();
            // The id is allocated before the statement is prepared. If anything fails at this
            // point, stmt is still null, so a wrapped exception from the catch below carries no
            // statement.
            panelist.setOwnerId(SequenceIdAllocator.nextId(65));
            stmt = conn.prepareStatement(StringTable.get(255301));
            stmt.setLong(1, panelist.getOwnerId());
            stmt.setLong(2, panelist.getOpenTime());
            stmt.setString(3, panelist.getCode());
            stmt.setString(4, panelist.getLabel());
            stmt.setString(5, panelist.getUrl());
            stmt.setLong(6, panelist.getCloseTime());
            stmt.setLong(7, panelist.getDuration());
            stmt.setLong(8, panelist.getLastModified());
            stmt.setLong(9, panelist.getDeadline());
            stmt.setString(10, panelist.getEmail());
            stmt.setInt(11, panelist.getStatus());
            count = stmt.executeUpdate();
            // An insert that reports anything but exactly one row counts as a failure. This
            // SurveyException is not an SQLException, so it skips the catch below and reaches the
            // caller unchanged after finally has closed the statement and connection.
            if(count != 1) {
                throw new errors.SurveyException(2, new StringBuffer().append(StringTable.get(255524)).append(panelist.getCode()).append(StringTable.get(255113)).append(panelist.getLabel()).append(StringTable.get(325)).toString());
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(255580)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(255610)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(255673)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Stores an unverified registration and follows the same pattern as createPanelist. A null
     * record is rejected with code 2 before connecting, and the id is drawn from sequence 68.
     */
    public void addUnverifiedPanelist(Record unverified) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        if(unverified == null) {
            throw new errors.SurveyException(2, StringTable.get(254810));
        }
        int count = 0;
        try {
            conn = ConnectionPoolManager.openConnection();
            long unverifiedId = SequenceIdAllocator.nextId(68);
            // The new id is written back into the record and also bound as the first parameter.
            // The caller can then look the registration up with fillUnverifiedPanelist or remove
            // it with deleteUnverifiedPanelist.
            unverified.setId(unverifiedId);
            stmt = conn.prepareStatement(StringTable.get(254858));
            stmt.setLong(1, unverifiedId);
            stmt.setLong(2, unverified.getCreatedAt());
            stmt.setString(3, unverified.getTitle());
            stmt.setString(4, unverified.getDescription());
            stmt.setString(5, unverified.getName());
            stmt.setString(6, unverified.getValue());
            stmt.setLong(7, unverified.getUpdatedAt());
            count = stmt.executeUpdate();
            // As in createPanelist, a row count other than one throws a code-2 error naming the
            // record's description and name. It is not an SQLException, so it bypasses the catch
            // below.
            if(count != 1) {
                throw new errors.SurveyException(2, new StringBuffer().append(StringTable.get(255036)).append(unverified.getDescription()).append(StringTable.get(255113)).append(unverified.getName()).append(StringTable.get(325)).toString());
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(255122)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(255162)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(255235)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Returns null when no row matches panelistId. Otherwise it builds a SurveyInfo from the first
     * row and then attaches its attribute values. The id comes from the argument, not from column
     * 1, and columns 2 to 12 map in order onto the setters below.
     */
    public SurveyInfo loadPanelist(long panelistId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(254387));
            stmt.setLong(1, panelistId);
            rs = stmt.executeQuery();
            if(!rs.next()) {
                return null;
            }
            SurveyInfo percent = new SurveyInfo();
            percent.setOwnerId(panelistId);
            percent.setOpenTime(rs.getLong(2));
            percent.setCode(rs.getString(3));
            percent.setLabel(rs.getString(4));
            percent.setCloseTime(rs.getLong(5));
            percent.setDuration(rs.getLong(6));
            percent.setLastModified(rs.getLong(7));
            percent.setDeadline(rs.getLong(8));
            percent.setEmail(rs.getString(9));
            percent.setUrl(rs.getString(10));
            percent.setStatus(rs.getInt(11));
            percent.setHost(rs.getString(12));
            // Duplicate rows are tolerated: only the first row is used, and a second row produces
            // a warning, not an error.
            if(rs.next()) {
                LOG.warn(new StringBuffer().append(StringTable.get(254603)).append(percent.getOwnerId()).append(StringTable.get(222890)).toString());
            }
            // The result set and statement are closed and nulled here so that finally skips them.
            // loadAttributeValues then takes a second pooled connection while this one is still
            // open, so each call briefly holds two connections.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // Any SurveyException from the attribute load propagates unchanged; finally still
            // returns this method's connection.
            loadAttributeValues(percent);
            return percent;
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(254655)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(254675)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(254717)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(254767)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Reads one page of summaries for a panel through PagedQuery, which receives the page number
     * and page size and is prepared and executed on the same connection. Each row becomes a Score
     * with id, description, name and rank taken from columns 1 to 4. An empty page gives an empty
     * list; the method does not return null.
     */
    public EntryList listPagedSummaries(long panelId, int page, int pageSize) throws errors.SurveyException {
        PagedQuery qry = null;
        ResultSetReader rs = null;
        EntryList summaries = new EntryList(pageSize);
        Connection conn1 = null;
        try {
            conn1 = ConnectionPoolManager.openConnection();
            qry = new PagedQuery(StringTable.get(254097), page, pageSize);
            qry.prepare(conn1);
            qry.setLong(1, panelId);
            rs = qry.execute(conn1);
            // Rows are appended in the order PagedQuery delivers them; this method does no sorting
            // of its own.
            while(rs.next()) {
                Score summary = new Score();
                summary.setId(rs.getLong(1));
                summary.setDescription(rs.getString(2));
                summary.setName(rs.getString(3));
                summary.setRank(rs.getInt(4));
                summaries.addEntry(summary);
            }
        } catch(SQLException ex) {
            // PagedQuery is not a PreparedStatement, so no statement is attached to the wrapped
            // error.
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(254216)).append(ex.toString()).toString(), null);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(254240)).append(ex.getMessage()).toString());
                }
            }
            if(qry != null) {
                try {
                    // close releases the paged query; the result set reader is closed before it
                    // and the connection after it.
                    qry.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(254286)).append(ex.getMessage()).toString());
                }
            }
            if(conn1 != null) {
                try {
                    conn1.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(254340)).append(ex.getMessage()).toString());
                }
            }
        }
        return summaries;
    }

    /**
     * Kind 1 is always allowed. Any other kind needs subquery support (SampleDefinitionManager), or
     * a SurveyException is thrown before a connection is opened. With that support, kinds outside 1 to 5 leave sql
     * null and fail with DatabaseException code 2, also before a connection is opened. Every kind
     * query takes panelId as its only parameter.
     */
    public EntryList listSummariesByKind(long panelId, int kind) throws app.exception.SurveyException {
        // Without subquery support, even an unknown kind such as 9 gets that SurveyException
        // rather than the unknown-kind error.
        if(kind != 1 && !com.bridalix.survey.panel.SampleDefinitionManager.isSubQuerySupported()) {
            // This path throws app.exception.SurveyException. The unknown-kind and database errors
            // further down throw errors.SurveyException instead.
            throw new app.exception.SurveyException(StringTable.get(232010));
        } else {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            EntryList summaries = new EntryList();
            Connection conn1 = null;
            try {
                String sql = null;
                // There is no default branch. Any kind that matches no case leaves sql null for
                // the check just below.
                switch(kind) {
                case 1: // '\001'
                    sql = QUERY_BY_KIND_1_SQL;
                    break;

                case 2: // '\002'
                    sql = QUERY_BY_KIND_2_SQL;
                    break;

                case 3: // '\003'
                    sql = QUERY_BY_KIND_3_SQL;
                    break;

                case 4: // '\004'
                    sql = QUERY_BY_KIND_4_SQL;
                    break;

                case 5: // '\005'
                    sql = QUERY_BY_KIND_5_SQL;
                    break;
                }
                if(sql == null) {
                    throw new errors.SurveyException(2, StringTable.get(232047));
                }
                // The connection is opened only after the kind is known to be valid, so the
                // rejected paths hold no resources.
                conn1 = ConnectionPoolManager.openConnection();
                stmt = conn1.prepareStatement(sql);
                stmt.setLong(1, panelId);
                rs = stmt.executeQuery();
                // A fresh, unseeded Random on each call means kind 1 comes back in a different
                // order on every call. The other kinds never receive sort keys.
                Random rand = new Random();
                while(rs.next()) {
                    Score summary = new Score();
                    // kind 1 is returned in random order via random sort keys
                    if(kind == 1) {
                        summary.setSortKey(rand.nextLong());
                    }
                    summary.setId(rs.getLong(1));
                    summary.setDescription(rs.getString(2));
                    summary.setName(rs.getString(3));
                    summaries.addEntry(summary);
                }
                if(kind == 1) {
                    // Only kind 1 is sorted; every other kind keeps the order in which the query
                    // returns its rows. For example, three kind-1 rows get three random keys and
                    // end up in whatever order those keys sort.
                    summaries.sortEntries();
                }
            } catch(SQLException ex) {
                throw new errors.SurveyException(new StringBuffer().append(StringTable.get(232102)).append(ex.toString()).toString(), stmt);
            } finally {
                if(rs != null) {
                    try {
                        rs.close();
                    } catch(Exception ex) {
                        LOG.warn(new StringBuffer().append(StringTable.get(232132)).append(ex.getMessage()).toString());
                    }
                }
                if(stmt != null) {
                    try {
                        stmt.close();
                    } catch(Exception ex) {
                        LOG.warn(new StringBuffer().append(StringTable.get(232184)).append(ex.getMessage()).toString());
                    }
                }
                if(conn1 != null) {
                    try {
                        conn1.close();
                    } catch(Exception ex) {
                        LOG.warn(new StringBuffer().append(StringTable.get(232244)).append(ex.getMessage()).toString());
                    }
                }
            }
            return summaries;
        }
    }

    /**
     * Fills the given record from the registration row matching the id it already holds, and
     * returns that same record. When no row matches, it returns null and leaves the record
     * untouched, so callers must test the return value rather than the argument. A null argument
     * fails with a NullPointerException inside the try; that exception is not wrapped, but finally
     * still closes the connection.
     */
    public Record fillUnverifiedPanelist(Record unverified) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(231524));
            // The registration is found by the id already set on the record, so that id must be
            // set before this call.
            stmt.setLong(1, unverified.getId());
            rs = stmt.executeQuery();
            if(!rs.next()) {
                return null;
            }
            // Column 1, the id, is not read again. Columns 2 to 7 map onto the same getters, in
            // the same order, that addUnverifiedPanelist binds as parameters 2 to 7.
            unverified.setCreatedAt(rs.getLong(2));
            unverified.setTitle(rs.getString(3));
            unverified.setDescription(rs.getString(4));
            unverified.setName(rs.getString(5));
            unverified.setValue(rs.getString(6));
            unverified.setUpdatedAt(rs.getLong(7));
            // As in loadPanelist, a duplicate id only logs a warning and the first row wins.
            if(rs.next()) {
                LOG.warn(new StringBuffer().append(StringTable.get(231702)).append(unverified.getId()).append(StringTable.get(222890)).toString());
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(231783)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231821)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231881)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231949)).append(ex.getMessage()).toString());
                }
            }
        }
        return unverified;
    }

    /**
     * Deletes every panelist of a panel by walking its id range in windows instead of loading all
     * ids at once. The lowest and highest ids are read first; the ids in each window are then
     * fetched and removed one at a time through deletePanelist. A failure part-way through stops
     * the walk, and panelists already removed stay removed.
     */
    public void deleteAllPanelists(long panelId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int minId = 0;
        int maxId = 0;
        try {
            conn = ConnectionPoolManager.openConnection();
            // Both bounds are fixed before any delete begins. Panelists added later with ids
            // beyond the last window are not visited.
            stmt = conn.prepareStatement(StringTable.get(231137));
            stmt.setLong(1, panelId);
            rs = stmt.executeQuery();
            // For a panel with no panelists, MIN returns SQL NULL, which getInt reads as 0. Since
            // maxId is then also 0, the loop below does not run, so an empty panel is a no-op.
            if(rs.next()) {
                minId = rs.getInt(1);
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
            stmt = conn.prepareStatement(StringTable.get(231196));
            stmt.setLong(1, panelId);
            rs = stmt.executeQuery();
            if(rs.next()) {
                maxId = rs.getInt(1);
            }
            rs.close();
            stmt.close();
            rs = null;
            stmt = null;
            // Example: a minimum of 10 and a maximum of 12000 bind the windows 10 to 5010, 5011 to
            // 10011 and 10012 to 15012. After the third window, endId 15012 is no longer below
            // 12000 and the loop stops. Gaps in the ids just produce windows with fewer rows or
            // none.
            int startId = minId;
            int endId = 0;
            // walk the id range in batches of BATCH_SIZE ids
            while(endId < maxId) {
                endId = startId + BATCH_SIZE;
                // The range statement is prepared again for each window with the panel id and the
                // two bounds. It and its result set are closed and nulled before the next window,
                // so finally only sees what is still open.
                stmt = conn.prepareStatement(StringTable.get(231255));
                stmt.setLong(1, panelId);
                stmt.setInt(2, startId);
                stmt.setInt(3, endId);
                rs = stmt.executeQuery();
                long panelistId;
                // deletePanelist is the loop's update clause, so it runs after each id is read. It
                // opens its own connection, so each delete happens outside this connection while
                // this result set is still open.
                for(; rs.next(); deletePanelist(panelistId)) {
                    panelistId = rs.getLong(1);
                }
                rs.close();
                stmt.close();
                rs = null;
                stmt = null;
                // Starting the next window one past the previous end keeps consecutive bound
                // ranges from sharing an id.
                startId = endId + 1;
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(231349)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231374)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231421)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231476)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Removes one panelist in three steps: a first statement keyed by the id, then the history
     * entries through deleteHistory, then a final statement whose row count is checked.
     * deleteHistory uses a connection of its own; if it throws, the final statement is not
     * executed.
     */
    public void deletePanelist(long panelistId) throws errors.SurveyException {
        Connection conn = null;
        int count = 0;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            QueryHelper.executeUpdate(conn, StringTable.get(230810), panelistId);
            deleteHistory(panelistId);
            // Only this final statement's row count decides the warnings below; the first
            // statement's count is discarded.
            count = QueryHelper.executeUpdate(conn, StringTable.get(230863), panelistId);
            // A count of 0 or more than 1 is only logged, never thrown. Deleting an id that no
            // longer exists therefore returns normally, apart from the warning.
            if(count < 1) {
                LOG.warn(new StringBuffer().append(StringTable.get(230910)).append(panelistId).toString());
            } else
            if(count > 1) {
                LOG.warn(new StringBuffer().append(StringTable.get(230961)).append(panelistId).toString());
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(231018)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231040)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(231092)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Removes one unverified registration. As with deletePanelist, a missing id (count 0) or
     * several matches only log a warning, and the method returns normally.
     */
    public void deleteUnverifiedPanelist(long unverifiedId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            int count = QueryHelper.executeUpdate(conn, StringTable.get(230404), unverifiedId);
            if(count < 1) {
                LOG.warn(new StringBuffer().append(StringTable.get(230471)).append(unverifiedId).toString());
            } else
            if(count > 1) {
                LOG.warn(new StringBuffer().append(StringTable.get(230551)).append(unverifiedId).toString());
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(230637)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(230677)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(230747)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Writes the editable panelist fields back, keyed by the owner id bound last as parameter 9.
     * The update count is ignored, so an id with no row changes nothing and reports no error. A
     * null panelist fails with an unwrapped NullPointerException from inside the try, after the
     * connection is opened; finally still closes it.
     */
    public void updatePanelist(SurveyInfo panelist) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(230036));
            stmt.setString(1, panelist.getCode());
            stmt.setString(2, panelist.getLabel());
            stmt.setString(3, panelist.getUrl());
            stmt.setLong(4, panelist.getDuration());
            stmt.setLong(5, panelist.getLastModified());
            stmt.setLong(6, panelist.getDeadline());
            stmt.setString(7, panelist.getEmail());
            stmt.setInt(8, panelist.getStatus());
            stmt.setLong(9, panelist.getOwnerId());
            stmt.executeUpdate();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(230234)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(230271)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(230341)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Counts matches for the email within one panel. The email is bound first and the panel
     * second, which is the reverse of findPanelistIdByEmail. Returns true only when a count row
     * exists and its value is above zero; a missing row reads as false.
     */
    public boolean existsPanelistEmail(String email, long panelId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(229776));
            stmt.setString(1, email);
            stmt.setLong(2, panelId);
            rs = stmt.executeQuery();
            // The return value is computed before finally runs, so closing the result set,
            // statement and connection afterwards cannot change it.
            return rs.next() && rs.getInt(1) > 0;
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(229853)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229880)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229929)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229986)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Removes a panelist's history entries. execute is used and its result ignored, so a panelist
     * with no history is not an error. When deletePanelist calls this, it runs on a connection
     * separate from the caller's.
     */
    public void deleteHistory(long panelistId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(229574));
            stmt.setLong(1, panelistId);
            stmt.execute();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(229630)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229660)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229721)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Stores a pending email and its key for one panelist. Exactly one updated row is required.
     */
    public void setRequestedEmail(long panelistId, String email, String key) throws errors.SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(225864));
            stmt.setString(1, email);
            stmt.setString(2, key);
            stmt.setLong(3, panelistId);
            int count = stmt.executeUpdate();
            // For an id with no row, the count is 0, so a code-2 SurveyException naming the id is
            // thrown. It is not an SQLException, so it passes the catch below unchanged.
            if(count != 1) {
                throw new errors.SurveyException(2, new StringBuffer().append(StringTable.get(225952)).append(panelistId).toString());
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(226048)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226081)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226147)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Adds one text attribute value row. The four attribute adders share sequence 66 and the same
     * parameter layout: row id, panelist id, attribute id, then the value, which is the only
     * binding that differs by type. No existing value is checked first; loadAttributeValues
     * gathers every row of an attribute into one list.
     */
    public void addStringAttribute(long panelistId, long attributeId, String value) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(229440));
            // Unlike createPanelist, the id is drawn on this method's own connection, the same one
            // that runs the insert.
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 66));
            stmt.setLong(2, panelistId);
            stmt.setLong(3, attributeId);
            stmt.setString(4, value);
            stmt.executeUpdate();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(229243)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229289)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229368)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Same flow as addStringAttribute, differing only in the statement used. It also reuses the
     * same StringTable keys for its error and warning text, so messages from the two methods read
     * alike.
     */
    public void addBigStringAttribute(long panelistId, long attributeId, String value) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(229112));
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 66));
            stmt.setLong(2, panelistId);
            stmt.setLong(3, attributeId);
            stmt.setString(4, value);
            stmt.executeUpdate();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(229243)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229289)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229368)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * The value is bound with setLong; in every other respect the flow matches addStringAttribute.
     */
    public void addIntAttribute(long panelistId, long attributeId, long value) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(228793));
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 66));
            stmt.setLong(2, panelistId);
            stmt.setLong(3, attributeId);
            stmt.setLong(4, value);
            stmt.executeUpdate();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(228927)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228969)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(229044)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * The value is bound with setDouble; the flow and id sequence match the other attribute
     * adders.
     */
    public void addDoubleAttribute(long panelistId, long attributeId, double value) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(228474));
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 66));
            stmt.setLong(2, panelistId);
            stmt.setLong(3, attributeId);
            stmt.setDouble(4, value);
            stmt.executeUpdate();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(228608)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228650)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228725)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Appends one history entry with an id from sequence 67, drawn on this connection. The
     * TimedRecord's created time, id, name, kind, parent id, end time and count are bound in that
     * order as parameters 2 to 8. No duplicate check is made here; hasHistoryEntry is the separate
     * check for an existing entry.
     */
    public void addHistoryEntry(TimedRecord summary) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(228129));
            stmt.setLong(1, SequenceIdAllocator.nextId(conn, 67));
            stmt.setLong(2, summary.getCreatedTime());
            stmt.setLong(3, summary.getId());
            stmt.setString(4, summary.getName());
            stmt.setLong(5, summary.getKind());
            stmt.setLong(6, summary.getParentId());
            stmt.setLong(7, summary.getEndTime());
            stmt.setLong(8, summary.getCount());
            stmt.executeUpdate();
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(228292)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228333)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228407)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Reports whether at least one history entry matches all four values. The result of next is
     * not tested; if no row came back, getInt would throw an SQLException, which is wrapped like
     * any other database error.
     */
    public boolean hasHistoryEntry(long surveyId, long inviteeId, long panelistId, int type) throws errors.SurveyException {
        boolean exists = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(227857));
            stmt.setLong(1, surveyId);
            stmt.setLong(2, inviteeId);
            stmt.setLong(3, panelistId);
            stmt.setInt(4, type);
            // The result set is not tracked for the finally block. Under JDBC, closing the
            // statement there also closes its current result set.
            ResultSet rs = stmt.executeQuery();
            rs.next();
            exists = rs.getInt(1) > 0;
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(227972)).append(ex.toString()).toString(), stmt);
        } finally {
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228006)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(228071)).append(ex.getMessage()).toString());
                }
            }
        }
        return exists;
    }

    /**
     * Builds a panelist's survey history as a flat list of Response objects. Each outer row is one
     * invitation. For each one, the invitee key, survey name and language code are looked up, then
     * the survey's response rows are read, and each response gets its response time from a further
     * query. An invitation with response rows yields one Response per row; one without yields a
     * single Response holding only the invitation fields.
     */
    public ResponseList listInviteeHistory(long panelistId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt3 = null;
        PreparedStatement stmt4 = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        ResultSet rs4 = null;
        ResponseList listRsp = new ResponseList();
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(SELECT_HISTORY_SURVEYS_SQL);
            stmt.setLong(1, panelistId);
            rs2 = stmt.executeQuery();
            // Each outer row is handled completely, including its inner queries, before the next
            // row is read, so the outer result set stays open on this connection throughout.
            while(rs2.next()) {
                long inviteeId = rs2.getLong(1);
                long surveyId = rs2.getLong(2);
                String surveyName = rs2.getString(3);
                long stopDate = rs2.getLong(4);
                // Each lookup opens and closes its own pooled connection while this one stays
                // open, so every outer row costs three extra connection checkouts. Each lookup
                // returns an empty string when no row matches.
                String key = getInviteeKey(inviteeId);
                String testName = getSurveyName(surveyId);
                String testLanguage = getLanguageCode(surveyId);
                boolean found = false;
                // Prepared afresh for every outer row and closed at the end of that row, so at
                // most one inner statement is open at a time.
                stmt3 = conn.prepareStatement(StringTable.get(227295));
                stmt3.setLong(1, panelistId);
                stmt3.setLong(2, surveyId);
                // Reset for each outer row; inside the loop below they are overwritten on every
                // response row.
                long respId = 0L;
                long startDate = 0L;
                rs3 = stmt3.executeQuery();
                while(rs3.next()) {
                    Response rsp = new Response();
                    respId = rs3.getLong(1);
                    startDate = rs3.getLong(2);
                    // One more query per response row. A missing row leaves the response time at 0
                    // rather than failing.
                    stmt4 = conn.prepareStatement(StringTable.get(227407));
                    stmt4.setLong(1, panelistId);
                    stmt4.setLong(2, surveyId);
                    stmt4.setLong(3, respId);
                    long respTime = 0L;
                    rs4 = stmt4.executeQuery();
                    if(rs4.next()) {
                        respTime = rs4.getLong(1);
                    }
                    rs4.close();
                    stmt4.close();
                    rs4 = null;
                    stmt4 = null;
                    // Field mapping: score is the response time, id the invitee, name and comment
                    // the two survey names, count the start date, maxValue the survey id, total
                    // the stop date, description the invitee key, tag the language code and
                    // minValue the response row id. For example, survey 7 with two response rows
                    // gives two Responses that differ only in count, minValue and score.
                    rsp.setScore(respTime);
                    rsp.setId(inviteeId);
                    rsp.setName(surveyName);
                    rsp.setCount(startDate);
                    rsp.setMaxValue(surveyId);
                    rsp.setTotal(stopDate);
                    rsp.setDescription(key);
                    rsp.setComment(testName);
                    rsp.setTag(testLanguage);
                    rsp.setMinValue(respId);
                    listRsp.addResponse(rsp);
                    found = true;
                }
                rs3.close();
                rs3 = null;
                stmt3.close();
                stmt3 = null;
                // found records that at least one Response was added for this invitation, so the
                // placeholder below is skipped.
                if(found) {
                    continue;
                }
                // invited but no response recorded for this survey
                Response rsp = new Response();
                // The placeholder leaves score, count and minValue unset, so Response's own
                // defaults stand in for them.
                rsp.setId(inviteeId);
                rsp.setName(surveyName);
                rsp.setMaxValue(surveyId);
                rsp.setTotal(stopDate);
                rsp.setDescription(key);
                rsp.setComment(testName);
                rsp.setTag(testLanguage);
                listRsp.addResponse(rsp);
            }
        } catch(SQLException ex) {
            // The outer statement is attached even when an inner query failed, so the statement in
            // the error may not be the one that raised it.
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(227526)).append(ex.toString()).toString(), stmt);
        } finally {
            // Close order is result sets first, then statements from innermost outward, then the
            // connection. Each close failure is only logged, so the remaining closes still run.
            if(rs2 != null) {
                try {
                    rs2.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227560)).append(ex.getMessage()).toString());
                }
            }
            if(rs3 != null) {
                try {
                    rs3.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227618)).append(ex.getMessage()).toString());
                }
            }
            if(rs4 != null) {
                try {
                    rs4.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227676)).append(ex.getMessage()).toString());
                }
            }
            if(stmt4 != null) {
                try {
                    stmt4.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227734)).append(ex.getMessage()).toString());
                }
            }
            if(stmt3 != null) {
                try {
                    stmt3.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227734)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227734)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227799)).append(ex.getMessage()).toString());
                }
            }
        }
        return listRsp;
    }

    /**
     * Returns the id of the panelist with this email in the panel, or -1 when none matches. If
     * several match, the first row's id is returned without a warning, unlike loadPanelist. The
     * panel id is bound first and the email second.
     */
    public long findPanelistIdByEmail(long panelId, String email) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long panelistId = -1L;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(227024));
            stmt.setLong(1, panelId);
            stmt.setString(2, email);
            rs = stmt.executeQuery();
            // The early return still passes through finally, which closes everything opened so
            // far.
            if(!rs.next()) {
                return -1L;
            }
            panelistId = rs.getLong(1);
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(227100)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227129)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227182)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(227242)).append(ex.getMessage()).toString());
                }
            }
        }
        return panelistId;
    }

    /**
     * Returns the pending email. It returns null both when no row matches and when the stored
     * value is SQL NULL, so callers cannot tell those cases apart from the result.
     */
    public String getRequestedEmail(long panelistId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(226752));
            stmt.setLong(1, panelistId);
            rs = stmt.executeQuery();
            if(!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(226813)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226846)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226903)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226967)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Same pattern as getRequestedEmail, for the key saved by setRequestedEmail. Null covers both
     * a missing panelist and an unset key.
     */
    public String getRequestedEmailKey(long panelistId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(226465));
            stmt.setLong(1, panelistId);
            rs = stmt.executeQuery();
            if(!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(226529)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226565)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226625)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226692)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Returns the integer in the first column of the first row of a query bound with the panel id.
     * The value is read before finally closes the resources. A result with no row makes getInt
     * throw an SQLException, which is wrapped.
     */
    public int countForPanel(long panelId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(226206));
            stmt.setLong(1, panelId);
            rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(226258)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226290)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226346)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(226409)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    /**
     * Removes one attribute value row for a panelist. Unlike the other methods here, it opens no
     * connection itself: it passes null and both ids to QueryHelper.executeUpdatePair. With no
     * local resources, it needs no finally block. The affected row count is not checked.
     */
    public void deleteAttribute(long panelistId, long attributeId) throws errors.SurveyException {
        try {
            QueryHelper.executeUpdatePair(null, StringTable.get(224389), panelistId, attributeId);
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(224472)).append(ex.toString()).toString(), null);
        }
    }

    /**
     * Looks up a survey's name for listInviteeHistory. The empty-string default covers a missing
     * row, but a row whose name is SQL NULL makes getString return null, so the result can be
     * null.
     */
    private String getSurveyName(long surveyId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String surveyName = "";
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(225556));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();
            if(rs.next()) {
                surveyName = rs.getString(1);
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(225655)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225688)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225743)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225807)).append(ex.getMessage()).toString());
                }
            }
        }
        return surveyName;
    }

    /**
     * Invitee key lookup with the same result rules as getSurveyName: an empty string when no row
     * matches, and null when the stored key is SQL NULL.
     */
    private String getInviteeKey(long inviteeId) throws errors.SurveyException {
        String key = "";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(225301));
            stmt.setLong(1, inviteeId);
            rs = stmt.executeQuery();
            if(rs.next()) {
                key = rs.getString(1);
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(225351)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225383)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225437)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225500)).append(ex.getMessage()).toString());
                }
            }
        }
        return key;
    }

    /**
     * Language code lookup for a survey, with the same empty-or-null result rules as
     * getSurveyName.
     */
    private String getLanguageCode(long surveyId) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String language = "";
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.get(224997));
            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();
            if(rs.next()) {
                language = rs.getString(1);
            }
        } catch(SQLException ex) {
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(225099)).append(ex.toString()).toString(), stmt);
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225130)).append(ex.getMessage()).toString());
                }
            }
            if(stmt != null) {
                try {
                    stmt.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225184)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(225246)).append(ex.getMessage()).toString());
                }
            }
        }
        return language;
    }

    /**
     * Fills the panelist's attribute map. One query lists the attribute ids the panelist has rows
     * for; then, for each id, a second query returns its value rows, which are gathered into a
     * ValueList and stored with putPage under that id. A panelist with no attribute rows gets no
     * entries, while an attribute whose rows all lack a value still gets an empty list.
     */
    private void loadAttributeValues(SurveyInfo panelist) throws errors.SurveyException {
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt1 = conn.prepareStatement(StringTable.get(224511));
            stmt1.setLong(1, panelist.getOwnerId());
            // rs1 is assigned in the loop initializer so that finally can close it if any later
            // step throws.
            for(rs1 = stmt1.executeQuery(); rs1.next();) {
                long attributeId = rs1.getLong(1);
                // The value statement is prepared again for each attribute id and closed before
                // the next one, while the id result set stays open on the same connection.
                stmt2 = conn.prepareStatement(StringTable.get(224593));
                stmt2.setLong(1, panelist.getOwnerId());
                stmt2.setLong(2, attributeId);
                rs2 = stmt2.executeQuery();
                ValueList values = new ValueList();
                while(rs2.next()) {
                    // Each wasNull call must follow its own getter directly, because it reports
                    // only on the last column read. getLong and getDouble return 0 for SQL NULL,
                    // so these flags are what distinguish a stored 0 from an absent value.
                    String strVal = rs2.getString(2);
                    boolean isStrNull = rs2.wasNull();
                    String bigVal = rs2.getString(3);
                    boolean isBigNull = rs2.wasNull();
                    long longVal = rs2.getLong(4);
                    boolean isLongNull = rs2.wasNull();
                    double doubleVal = rs2.getDouble(5);
                    boolean isDoubleNull = rs2.wasNull();
                    TaggedValue value = null;
                    // The first non-null column wins, in the order text, big text, integer,
                    // decimal. For example, a row with null, null, 42, null becomes
                    // TaggedValue(42L), and a row holding both text "a" and integer 5 keeps only
                    // "a".
                    if(!isStrNull) {
                        value = new TaggedValue(strVal);
                    } else if(!isBigNull) {
                        value = new TaggedValue(bigVal);
                    } else if(!isLongNull) {
                        value = new TaggedValue(longVal);
                    } else if(!isDoubleNull) {
                        value = new TaggedValue(doubleVal);
                    }
                    // A row with all four value columns null produces no value and is dropped
                    // rather than added as an empty entry.
                    if(value != null) {
                        values.addValue(value);
                    }
                }
                // Closing and nulling these for each attribute stops finally from closing an
                // already-closed result set and statement.
                rs2.close();
                rs2 = null;
                stmt2.close();
                stmt2 = null;
                panelist.putPage(attributeId, values);
            }

        } catch(SQLException ex) {
            // Only the outer statement is attached to the wrapped error, even when the failure
            // came from a per-attribute value query.
            throw new errors.SurveyException(new StringBuffer().append(StringTable.get(224798)).append(ex.toString()).toString(), stmt1);
        } finally {
            if(rs1 != null) {
                try {
                    rs1.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(224828)).append(ex.getMessage()).toString());
                }
            }
            if(rs2 != null) {
                try {
                    rs2.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(224828)).append(ex.getMessage()).toString());
                }
            }
            if(stmt1 != null) {
                try {
                    stmt1.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(224883)).append(ex.getMessage()).toString());
                }
            }
            if(stmt2 != null) {
                try {
                    stmt2.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(224883)).append(ex.getMessage()).toString());
                }
            }
            if(conn != null) {
                try {
                    conn.close();
                } catch(Exception ex) {
                    LOG.warn(new StringBuffer().append(StringTable.get(224944)).append(ex.getMessage()).toString());
                }
            }
        }
    }

    static  {
        // Runs once when the class is loaded, before any method can use these constants.
        // StringTable is called here, so it must be usable at class-load time. An exception thrown
        // here makes class initialization fail with ExceptionInInitializerError, and later uses of
        // the class then fail with NoClassDefFoundError.
        LOG = Logger.getLogger(StringTable.get(3181));
        LANGUAGE_CODE_ATTRIBUTE = "language code";
        COUNT_PANELIST_BY_EMAIL_SQL = "SELECT COUNT(*) FROM OPS_Panelist WHERE PanelistEmail LIKE ? AND PanelId = ?";
        COUNT_PANELIST_SQL = "SELECT COUNT(*) FROM OPS_Panelist WHERE PanelId = ?";
        INSERT_PANELIST_SQL = "INSERT INTO OPS_Panelist (PanelistId, PanelId, PanelistName, PanelistEmail, Password, CreatedDate, LastLoginDate, LastUpdatedDate, LastRespondedDate, ProfileTicket, PanelistStatus) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        INSERT_UNVERIFIED_SQL = "INSERT INTO OPS_PanelistUnverified (PanelistUnverifiedId, PanelId, RegistrationKey, PanelistName, PanelistEmail, PanelistPassword, RegistrationDate) VALUES (?, ?, ?, ?, ?, ?, ?)";
        INSERT_BIG_STRING_ATTRIBUTE_SQL = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeBigValue) VALUES (?, ?, ?, ?) ";
        INSERT_STRING_ATTRIBUTE_SQL = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeValue) VALUES (?, ?, ?, ?) ";
        INSERT_DOUBLE_ATTRIBUTE_SQL = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeDecValue) VALUES (?, ?, ?, ?) ";
        INSERT_INT_ATTRIBUTE_SQL = "INSERT INTO OPS_PanelistAttribute (PanelistAttributeId, PanelistId, PanelAttributeId, PanelistAttributeIntValue) VALUES (?, ?, ?, ?) ";
        SELECT_PANELIST_SQL = "SELECT PanelistId, PanelId, PanelistName, PanelistEmail, CreatedDate, LastLoginDate, LastUpdatedDate, LastRespondedDate, ProfileTicket, Password, PanelistStatus, RequestedEmail FROM OPS_Panelist WHERE PanelistId = ?";
        SELECT_PANELIST_ID_BY_EMAIL_SQL = "SELECT PanelistId FROM OPS_Panelist WHERE PanelId = ? AND PanelistEmail = ?";
        SELECT_REQUESTED_EMAIL_SQL = "SELECT RequestedEmail FROM OPS_Panelist WHERE PanelistId = ?";
        SELECT_REQUESTED_EMAIL_KEY_SQL = "SELECT RequestedEmailKey FROM OPS_Panelist WHERE PanelistId = ?";
        SELECT_PANELIST_ID_RANGE_SQL = "SELECT PanelistId FROM OPS_Panelist WHERE PanelId = ? AND PanelistId >= ? AND PanelistId <= ?";
        SELECT_MIN_PANELIST_ID_SQL = "SELECT MIN(panelistId) FROM OPS_Panelist WHERE PanelId = ?";
        SELECT_MAX_PANELIST_ID_SQL = "SELECT MAX(panelistId) FROM OPS_Panelist WHERE PanelId = ?";
        SELECT_PANELISTS_SQL = "SELECT PanelistId, PanelistName, PanelistEmail, PanelistStatus FROM OPS_Panelist WHERE PanelId = ? ORDER BY PanelistId";
        // The kind queries all follow the same splice: StringTable fragments around
        // SurveyInfo.STATE_CLOSED, with kinds 4 and 3 also splicing in literal numbers. These
        // values become fixed text in the SQL rather than bound parameters.
        QUERY_BY_KIND_1_SQL = new StringBuffer().append(StringTable.get(223085)).append(SurveyInfo.STATE_CLOSED).toString();
        QUERY_BY_KIND_4_SQL = new StringBuffer().append(StringTable.get(223191)).append(SurveyInfo.STATE_CLOSED).append(StringTable.get(223374)).append(0).append(StringTable.get(223520)).toString();
        QUERY_BY_KIND_5_SQL = new StringBuffer().append(StringTable.get(223191)).append(SurveyInfo.STATE_CLOSED).append(StringTable.get(223570)).toString();
        QUERY_BY_KIND_2_SQL = new StringBuffer().append(StringTable.get(223794)).append(SurveyInfo.STATE_CLOSED).append(StringTable.get(224023)).toString();
        QUERY_BY_KIND_3_SQL = new StringBuffer().append(StringTable.get(223191)).append(SurveyInfo.STATE_CLOSED).append(StringTable.get(224123)).append(3).append(StringTable.get(224293)).append(4).append(StringTable.get(224314)).toString();
        SELECT_UNVERIFIED_BY_ID_SQL = "SELECT PanelistUnverifiedId, PanelId, RegistrationKey, PanelistName, PanelistEmail, PanelistPassword, RegistrationDate FROM OPS_PanelistUnverified WHERE PanelistUnverifiedId = ?";
        SELECT_CUSTOM_ID_ATTRIBUTE_SQL = "SELECT AttributeName FROM OPS_SurveyAttribute WHERE surveyId = ? AND AttributeName LIKE 'customId'";
        DELETE_PANELIST_SQL = "DELETE FROM OPS_Panelist WHERE PanelistId = ? ";
        UPDATE_PANELIST_SQL = "UPDATE OPS_Panelist SET PanelistName = ?, PanelistEmail = ?, Password = ?, LastLoginDate = ?, LastUpdatedDate = ?, LastRespondedDate = ?, ProfileTicket = ?, PanelistStatus = ? WHERE PanelistId = ? ";
        UPDATE_REQUESTED_EMAIL_SQL = "UPDATE OPS_Panelist SET RequestedEmail = ?, RequestedEmailKey = ? WHERE PanelistId = ? ";
        DELETE_UNVERIFIED_SQL = "DELETE FROM OPS_PanelistUnverified WHERE PanelistUnverifiedId = ? ";
        SELECT_ATTRIBUTE_IDS_SQL = "SELECT DISTINCT PanelAttributeId FROM OPS_PanelistAttribute WHERE PanelistId = ? ";
        SELECT_ATTRIBUTE_VALUES_SQL = "SELECT PanelistAttributeId, PanelistAttributeValue, PanelistAttributeBigValue, PanelistAttributeIntValue, PanelistAttributeDecValue FROM OPS_PanelistAttribute WHERE PanelistId = ? AND PanelAttributeId = ?";
        SELECT_INVITEE_KEY_SQL = "Select IdKey FROM OPS_Invitee WHERE InviteeId = ?";
        DELETE_ATTRIBUTES_SQL = "DELETE FROM OPS_PanelistAttribute WHERE PanelistId = ? ";
        DELETE_ATTRIBUTE_SQL = "DELETE FROM OPS_PanelistAttribute WHERE PanelistId = ? AND PanelistAttributeId = ?";
        // listInviteeHistory reads this query's columns by position, so the select list must stay
        // in the order invitee id, survey id, survey name, stop date.
        SELECT_HISTORY_SURVEYS_SQL = "SELECT H.InviteeId, H.SurveyId, S.SurveyName, A.LongValue FROM OPS_PanelistHistory H, OPS_Invitee I, OPS_Survey S, OPS_SurveyAttribute A WHERE H.PanelistId = ? AND H.InviteeId = I.InviteeId AND H.SurveyId = S.SurveyId AND S.SurveyId = A.SurveyId AND AttributeName LIKE 'stop date' AND EntryType = 0";
        SELECT_HISTORY_RESPONDENT_SQL = "SELECT RespondentId, EntryDate FROM OPS_PanelistHistory WHERE PanelistId = ? AND SurveyId = ? AND EntryType = 2";
        SELECT_HISTORY_ENTRY_DATE_SQL = "SELECT EntryDate FROM OPS_PanelistHistory WHERE PanelistId = ? AND SurveyId = ? AND EntryType = 3 AND RespondentId = ?";
        INSERT_HISTORY_SQL = "INSERT INTO OPS_PanelistHistory(PanelistHistoryId, EntryDate, SurveyId, SurveyName, EntryType, PanelistId, InviteeId, RespondentId) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        SELECT_LANGUAGE_CODE_SQL = "SELECT StringValue FROM OPS_SurveyAttribute WHERE AttributeName LIKE 'language code' AND SurveyId = ?";
        COUNT_HISTORY_SQL = "SELECT Count(*) FROM OPS_PanelistHistory WHERE SurveyId = ? AND InviteeId = ? AND PanelistId = ? AND EntryType = ?";
        DELETE_HISTORY_SQL = "DELETE FROM OPS_PanelistHistory WHERE PanelistId = ?";
    }
}
