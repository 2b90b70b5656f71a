/*
 * Reads id-to-name lookup tables from the database through pooled connections. loadCatalog fills a
 * caller-supplied list with one map per numbered slot and fills a second map keyed by string.
 * lookupName resolves a single name for a slot number and id. findSurveyIdByCustomId maps a string
 * to a numeric id. Each method opens its own connection and closes the result set, statement and
 * connection in its finally block. Each method wraps any SQLException in a SurveyException.
 */
package app.survey.store;

import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import errors.SurveyException;

/**
 * Keeps no per-instance state, so every call to one of these methods stands alone and shares only
 * the static logger.
 */
public class SurveyLookup implements DataAccess.LookupSource {
    protected static Logger log = Logger.getLogger(Strings.StringTable.get(117179));
    private static final String surveyGroupListSql = "SELECT SurveyGroupId, GroupTitle FROM OPS_SurveyGroup ";
    private static final String surveyListSql = "SELECT SurveyId, SurveyName FROM OPS_Survey ";
    private static final String customIdListSql = "SELECT StringValue, SurveyId FROM OPS_SurveyAttribute WHERE AttributeName = 'customId'";
    private static final String userGroupListSql = "SELECT UserGroupId, UserGroupName FROM OPS_UserGroup";
    private static final String dropdownListSql = "SELECT DropdownId, DropdownName FROM OPS_Dropdown WHERE QuestionId = 0";
    private static final String headerFooterListSql = "SELECT HeaderFooterId, HeaderFooterName FROM OPS_HeaderFooter WHERE Type = ? ";
    private static final String reportListSql = "SELECT ReportId, ReportName FROM OPS_Report";
    private static final String invitationListSql = "SELECT InvitationListId, InvitationListName FROM OPS_InvitationList ";
    private static final String reportPortalListSql = "SELECT ReportPortalId, Name FROM OPS_ReportPortal ";
    private static final String userGroupNameSql = "SELECT UserGroupName FROM OPS_UserGroup WHERE UserGroupId = ?";
    private static final String surveyGroupTitleSql = "SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = ?";
    private static final String surveyNameSql = "SELECT SurveyName FROM OPS_Survey WHERE SurveyId = ?";
    private static final String reportNameSql = "SELECT ReportName FROM OPS_Report WHERE ReportId = ?";
    private static final String dropdownNameSql = "SELECT DropdownName FROM OPS_Dropdown WHERE DropdownId = ?";
    private static final String headerFooterNameSql = "SELECT HeaderFooterName FROM OPS_HeaderFooter WHERE HeaderFooterId = ?";
    private static final String invitationNameSql = "SELECT InvitationListName FROM OPS_InvitationList WHERE InvitationListId = ?";
    private static final String reportPortalNameSql = "SELECT Name FROM OPS_ReportPortal WHERE ReportPortalId = ? ";
    private static final String surveyIdByCustomIdSql = "SELECT SurveyId FROM OPS_SurveyAttribute WHERE AttributeName = 'customId' AND StringValue = ?";

    @Override
    public void loadCatalog(ArrayList catalog, HashMap dynamicLookupGroups)
            throws SurveyException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;

        try {
            // Get database connection...
            conn = ConnectionPoolManager.openConnection();

            // Every map-building block repeats the same pattern: execute the query, put column 1
            // as a Long key and column 2 as the name, then add the map at its slot. An empty
            // result still adds an empty map, never null.
            pstmt = conn.prepareStatement(Strings.StringTable.get(118304));
            rs = pstmt.executeQuery();
            HashMap map = new HashMap();
            while (rs.next()) {
                // A repeated id overwrites the earlier row, so the last row returned for an id
                // wins.
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(1, map);
            rs.close();
            // Setting the closed handles to null stops the finally block from closing them a
            // second time. It also means a failure in the next prepareStatement reports a null
            // statement rather than the closed one.
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118357));
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(2, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118412));
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(3, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118457));
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(4, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118501));
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(5, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118572));
            // The same query text is reused for slots 6, 7, 16 and 17, differing only in this
            // bound parameter (1, 2, 3 and 5).
            pstmt.setLong(1, 1L);
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(6, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118572));
            pstmt.setLong(1, 2L);
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(7, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // Slots without a lookup map keep their position with null
            catalog.add(8, null);

            pstmt = conn.prepareStatement(Strings.StringTable.get(118650));
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(9, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // Slots 10 to 12 must still be added even though they are empty. Without them the list
            // would hold 10 elements and add(13, map) would throw IndexOutOfBoundsException.
            catalog.add(10, null);

            catalog.add(11, null);

            catalog.add(12, null);

            pstmt = conn.prepareStatement(Strings.StringTable.get(118719));
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(13, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // Slots 14 and 15 are placeholders so that the next two maps land at 16 and 17.
            catalog.add(14, null);
            catalog.add(15, null);

            pstmt = conn.prepareStatement(Strings.StringTable.get(118572));
            pstmt.setLong(1, 3L);
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(16, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            pstmt = conn.prepareStatement(Strings.StringTable.get(118572));
            pstmt.setLong(1, 5L);
            rs = pstmt.executeQuery();
            map = new HashMap();
            while (rs.next()) {
                map.put(new Long(rs.getLong(1)), rs.getString(2));
            }
            catalog.add(17, map);
            rs.close();
            rs = null;
            pstmt.close();
            pstmt = null;

            // This query's columns are used the other way round from the slot maps: the string in
            // column 1 becomes the key and the number in column 2 the value. A duplicate string
            // keeps the last row. The statement and result set are left open here for the finally
            // block to close.
            pstmt = conn.prepareStatement(Strings.StringTable.get(118770));
            rs = pstmt.executeQuery();
            while (rs.next()) {
                dynamicLookupGroups.put(rs.getString(1), new Long(rs.getLong(2)));
            }
        } catch (SQLException e) {
            // Anything added to the catalog before the failure stays in it. The exception carries
            // whichever statement was current, or null if the failure came between statements.
            throw new SurveyException(Strings.StringTable.get(119029)
                    + e.toString(), pstmt);
        } finally {
            // Each close has its own try, so a failure closing the result set is only logged and
            // the statement and connection are still closed, in that order.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(118857) + e.toString());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(118912) + e.toString());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(118974) + e.toString());
                }
            }
        }
    }

    /**
     * Returns the name from the first matching row, or null when there is no row. Slot numbers 6
     * and 7 share one query, so both resolve the id against the same source.
     */
    public String lookupName(int groupIndex, long id)
            throws SurveyException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        String name = null;

        try {
            String sql = null;
            // Only slots 1 to 7, 9 and 13 have a query. For any other index, such as lookupName(8,
            // 5), the default branch returns null before a connection is opened.
            switch (groupIndex) {
                case 1:
                    sql = Strings.StringTable.get(117559);
                    break;
                case 2:
                    sql = Strings.StringTable.get(117621);
                    break;
                case 3:
                    sql = Strings.StringTable.get(117684);
                    break;
                case 4:
                    sql = Strings.StringTable.get(117737);
                    break;
                case 5:
                    sql = Strings.StringTable.get(117790);
                    break;
                case 6:
                    sql = Strings.StringTable.get(117849);
                    break;
                case 7:
                    sql = Strings.StringTable.get(117849);
                    break;
                case 9:
                    sql = Strings.StringTable.get(117920);
                    break;
                case 13:
                    sql = Strings.StringTable.get(117997);
                    break;
                default:
                    // The early return still runs the finally block, where all three handles are
                    // null and nothing is closed.
                    return name;
            }

            // Get database connection...
            conn = ConnectionPoolManager.openConnection();

            // Run query...
            pstmt = conn.prepareStatement(sql);
            // The id is bound as the only parameter. The query is expected to return the name in
            // column 1.
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            // Only the first row is read, so if several rows match the id, the others are ignored.
            if (rs.next()) {
                name = rs.getString(1);
            }
        } catch (SQLException e) {
            // The SQL error text is appended to a message from the string table, and the statement
            // in progress is passed along. The statement is null if preparing it failed.
            throw new SurveyException(Strings.StringTable.get(118262)
                    + e.toString(), pstmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(118057) + e.toString());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(118123) + e.toString());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(118196) + e.toString());
                }
            }
        }
        return name;
    }

    /**
     * Returns -1 when no row matches, so callers must treat -1 as "not found" rather than as an
     * id.
     */
    public long findSurveyIdByCustomId(String customId)
            throws SurveyException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        long surveyId = -1;

        try {
            conn = ConnectionPoolManager.openConnection();
            pstmt = conn.prepareStatement(Strings.StringTable.get(117234));
            // The custom id is bound as a parameter rather than concatenated into the query text.
            pstmt.setString(1, customId);
            rs = pstmt.executeQuery();
            // When more than one row matches, only the first returned row's id is used, so the
            // result depends on the row order the database returns.
            if (rs.next()) {
                surveyId = rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.get(117521)
                    + e.toString(), pstmt);
        } finally {
            // The cleanup mirrors the other two methods: result set, then statement, then
            // connection. Each close failure is logged as a warning and never rethrown, so the id
            // found is still returned.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(117328) + e.toString());
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(117390) + e.toString());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.warn(Strings.StringTable.get(117459) + e.toString());
                }
            }
        }
        return surveyId;
    }
}
