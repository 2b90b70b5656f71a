/*
 * Saves and reloads a user's recent-item list in OPS_RecentItem. storeRecentItems first clears the
 * user's rows through deleteRecentItems, then inserts one row per non-null entry along with its
 * list position. loadRecentItems reads the rows back, sorted by that position, as five-element
 * String arrays. Store and load each take a connection from ConnectionPool2 and close it in their
 * finally blocks.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The items a user used most recently (OPS_RecentItem). An item is a String array of icon path,
 * label, url, resource id and resource type; its list position is stored as ItemIndex.
 */
public class RecentItemDB {

	private static final String insertSql =
		"INSERT INTO OPS_RecentItem (RecentItemId, UserId, ItemIndex, IconPath, Label, Url, " +
		"ResourceId, ResourceType) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The column order here fixes the array layout that loadRecentItems builds: icon path, label,
	 * url, resource id, resource type.
	 */
	private static final String selectSql =
		"SELECT IconPath, Label, Url, ResourceId, ResourceType FROM OPS_RecentItem " +
		"WHERE UserId = ? ORDER BY ItemIndex";

	private static final String deleteSql =
		"DELETE FROM OPS_RecentItem WHERE UserId = ?";

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.RecentItemDB");

	/**
	 * Replaces the stored items of the user with the given list; null entries are skipped.
	 */
	public void storeRecentItems(long userId, ArrayList recentItems) throws PersistenceException {
		Connection connection = null;
		PreparedStatement ps = null;

		try {
			connection = ConnectionPool2.getConnection();
			// Old rows are cleared first, so the new list replaces the stored one rather than
			// adding to it; the call is not given this connection.
			deleteRecentItems(userId);

			ps = connection.prepareStatement(insertSql);
			for (int i = 0; i < recentItems.size(); i++) {
				// Each non-null entry must be a String[] of at least five elements; anything else
				// fails with an unchecked exception that the SQLException catch below does not
				// wrap.
				String[] item = (String[]) recentItems.get(i);
				// Null entries are skipped but still use up their index: [a, null, b] stores
				// ItemIndex 0 and 2, and loading then returns [a, b].
				if (item == null) {
					continue;
				}
				// Each row gets its id from SequenceManager, drawn on the same connection as the
				// insert.
				ps.setLong(1, SequenceManager.nextIdWithConnection(connection, 55));
				ps.setLong(2, userId);
				ps.setInt(3, i);
				ps.setString(4, item[0]);
				ps.setString(5, item[1]);
				ps.setString(6, item[2]);
				// Resource id and type are stored as numbers, with 0 as the default handed to the
				// parse helpers; loading returns them as strings, such as "0".
				ps.setLong(7, Utilities.parseLongOrDefault(item[3], 0L));
				ps.setInt(8, Utilities.parseIntOrDefault(item[4], 0));
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			// A PersistenceException from deleteRecentItems passes through unchanged; only
			// SQLExceptions are wrapped here.
			throw new PersistenceException("RecentItemDB.storeRecentItems(): " + e.toString(), ps);
		} finally {
			// Close failures are only logged, so they cannot replace an exception already thrown
			// from the try block.
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) { log.warn("RecentItemDB.storeRecentItems(): Cannot close PreparedStatement\n" + e.toString()); }
			}
			if (connection != null) {
				try { connection.close(); } catch (SQLException e) { log.warn("RecentItemDB.storeRecentItems(): Cannot close Connection\n" + e.toString()); }
			}
		}
	}

	/**
	 * Returns the items of the user in ItemIndex order; empty when there are none.
	 */
	public ArrayList loadRecentItems(long userId) throws PersistenceException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList items = new ArrayList();

		try {
			connection = ConnectionPool2.getConnection();
			ps = connection.prepareStatement(selectSql);
			ps.setLong(1, userId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// A SQL NULL column becomes a null element in the array.
				items.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3),
						rs.getString(4), rs.getString(5) });
			}
			// Returning inside try still runs the finally block, which closes rs, ps and
			// connection in that order.
			return items;
		} catch (SQLException e) {
			throw new PersistenceException("RecentItemDB.loadRecentItems(): " + e.toString(), ps);
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) { log.warn("RecentItemDB.loadRecentItems(): Cannot close ResultSet\n" + e.toString()); }
			}
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) { log.warn("RecentItemDB.loadRecentItems(): Cannot close PreparedStatement\n" + e.toString()); }
			}
			if (connection != null) {
				try { connection.close(); } catch (SQLException e) { log.warn("RecentItemDB.loadRecentItems(): Cannot close Connection\n" + e.toString()); }
			}
		}
	}

	/**
	 * Removes every row of the user; any failure, checked or unchecked, is rethrown as a
	 * PersistenceException without a statement.
	 */
	public void deleteRecentItems(long userId) throws PersistenceException {
		try {
			DatabaseUtils.updateForId(null, deleteSql, userId);
		} catch (Exception e) {
			throw new PersistenceException("RecentItemDB.deleteRecentItems(): " + e.toString(), null);
		}
	}
}
