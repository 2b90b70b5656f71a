package com.bridalix.plugin.survey.CSVExportExamplePlugin;

import com.bridalix.survey.plugin.api.ConnectionPool;
import com.bridalix.survey.plugin.api.PluginUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database utility commands. These are generic and not tied to a specific query.
 */

public class DatabaseUtils 
{

	/** Get a single String from the db 
	 * @param conn the db connection. If null, a new one is fetched from the ConnectionPool.
	 * **/
	public static String getString(Connection conn, String sql, long id)
	throws SQLException	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Tracks ownership: only a connection taken from the pool here is closed in the finally
		// block, and a caller's connection stays open.
		boolean newConnection = false;
		try	{
			if (conn==null) {
				newConnection = true;
				conn = ConnectionPool.getConnection();
			}
			stmt = conn.prepareStatement(sql);
			// An id of zero or less is not bound, so the SQL must then have no placeholder. A
			// positive id fills exactly the first placeholder.
			if (0 < id) {
				stmt.setLong(1, id);
			}
			rs = stmt.executeQuery();
			// Only column one of the first row is read and any other rows are ignored. No row at
			// all yields null.
			if (rs.next()) {
				return rs.getString(1);
			}
		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			if (newConnection && conn != null) conn.close();
		}
		return null;
	}


    /** Populate the list with ids
     * @param conn the db connection. If null, a new one is fetched from the ConnectionPool.
     * @param parentId if not positive, it is not bound to the statement. */
	public static LongList loadIds(Connection conn, String sql, long parentId, int initialListCapacity) throws SQLException {
        // The returned list is never null and is empty when the query finds no rows.
        LongList idList = new LongList(initialListCapacity);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean newConnection = false;
        try	{
            if (conn==null) {
                newConnection = true;
                conn = ConnectionPool.getConnection();
            }
            stmt = conn.prepareStatement(sql);
            if (parentId>0) {
                stmt.setLong(1, parentId);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // A SQL NULL in column one is added as 0, since getLong returns 0 for NULL.
                Long id = new Long( rs.getLong(1) );
                idList.add(id);
            }
        } finally {
            // Each close is guarded on its own, so a failure is only logged and the remaining
            // resources are still closed.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    PluginUtil.warn("DatabaseUtils.loadIds():Cannot close ResultSet\n" + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    PluginUtil.warn("DatabaseUtils.loadIds():Cannot close PreparedStatement\n" + e.getMessage());
                }
            }
            if (newConnection && conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    PluginUtil.warn("DatabaseUtils.loadIds():Cannot close Connection\n" + e.getMessage());
                }
            }
        }

        return idList;
    }
}
