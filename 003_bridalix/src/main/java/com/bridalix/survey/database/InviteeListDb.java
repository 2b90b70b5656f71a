/*
 * Stores invitation lists, their invitee rows and each invitee's named attribute rows in three
 * related tables, and reads them back. Each method borrows a connection from ConnectionPool2, runs
 * its statements, and closes the result set, statement and connection in a finally block, where a
 * failure to close is logged and not thrown. SQLExceptions are rethrown as the unchecked
 * PersistenceException, except in deleteInvitee, which lets them propagate. New list, invitee and
 * attribute ids come from SequenceManager on the same connection that runs the insert. Deletion
 * goes from the dependent rows up: attributes before invitees, invitees before the list row, and
 * permissions before all of them.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.invitation.InviteeList;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.persistence.ListPersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * InviteeListDB maintains CRUD operations for an InviteeList object.
 */

public class InviteeListDb implements ListPersistence
{
	/** logging */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.InviteeListDB");

	/** Query to insert list */
	private static final String SQL_INSERT_LIST =
	    "INSERT INTO OPS_InvitationList (InvitationListId, InvitationListName, SortOn, RemoveDuplicateAddresses) VALUES (?, ?, ?, ?)";
	/** Query to select summaries for invitee lists */
	private static final String SQL_SELECT_LIST_SUMMARIES =
	    "SELECT\tInvitationListId, InvitationListName FROM OPS_InvitationList ";
	/** Query to select invitee list for a given InviteeListId */
	private static final String SQL_SELECT_LIST =
	    "SELECT\tInvitationListName, SortOn, RemoveDuplicateAddresses FROM\tOPS_InvitationList WHERE InvitationListId = ?";
	/** Query to delete an invitee list. */
	private static final String SQL_DELETE_LIST = "DELETE \tFROM OPS_InvitationList WHERE InvitationListId = ?";
	/** Query to update an invitee list. */
	private static final String SQL_UPDATE_LIST =
	    "UPDATE\tOPS_InvitationList SET \tInvitationListName = ?, SortOn = ? WHERE InvitationListId = ? ";
	/** Query to update RemoveDuplicateAddresses field */
	private static final String SQL_UPDATE_REMOVE_DUPLICATES =
	    "UPDATE OPS_InvitationList SET RemoveDuplicateAddresses = ? WHERE\tInvitationListId = ? ";
	/** Query to create a new invitation list member */
	private static final String SQL_INSERT_INVITEE =
	    "INSERT INTO OPS_InvitationListItem (ItemId, Email, InviteeName, SortValue, InvitationListId) VALUES (?, ?, ?, ?, ?)";
	/** Query to select all invitee ids for an invitation list. */
	private static final String SQL_SELECT_ITEM_IDS =
	    "SELECT\tItemId FROM\tOPS_InvitationListItem WHERE InvitationListId = ? ORDER BY Email";
	/** Query to select an invitee. */
	private static final String SQL_SELECT_INVITEE =
	    "SELECT\tItemId, Email, InviteeName, SortValue FROM\tOPS_InvitationListItem WHERE ItemId = ?";
	/** Query to select invitee attributes */
	private static final String SQL_SELECT_INVITEE_ATTRIBUTES =
	    "SELECT\tAttributeName, StringValue FROM\tOPS_InvitationListItemAttr WHERE ItemId = ?";
	/** Query to delete all invitees in a list. */
	private static final String SQL_DELETE_INVITEES = "DELETE FROM OPS_InvitationListItem WHERE InvitationListId = ?";
	/** Query to delete all attributes for all invitees in a list. */
	private static final String SQL_DELETE_INVITEE_ATTRIBUTES_BY_LIST =
	    "DELETE FROM OPS_InvitationListItemAttr WHERE InvitationListId = ?";
	/** Query to delete an invitee */
	private static final String SQL_DELETE_INVITEE = "DELETE FROM OPS_InvitationListItem WHERE ItemId = ?";
	/** Query to delete an invitee's attributes. */
	private static final String SQL_DELETE_INVITEE_ATTRIBUTES =
	    "DELETE FROM OPS_InvitationListItemAttr WHERE ItemId = ?";
	/** Query to update invitee Id */
	private static final String SQL_UPDATE_INVITEE_ID = "UPDATE OPS_InvitationListItem SET ItemId = ? WHERE InvitationListId = ? AND Email = ? AND SortValue = ?";
	/** Query to insert an invitee attribute */
	private static final String SQL_INSERT_INVITEE_ATTRIBUTE =
	    "INSERT INTO OPS_InvitationListItemAttr (ItemAttributeId, AttributeName, StringValue, ItemId, InvitationListId) VALUES (?, ?, ?, ?, ?) ";
	/** Query to count invitees in a list */
	private static final String SQL_COUNT_INVITEES =
	    "SELECT COUNT(Email) FROM OPS_InvitationListItem WHERE InvitationListId = ? GROUP BY InvitationListId";
	/** Query to get attribute names for invitees of a list */
	private static final String SQL_SELECT_ATTRIBUTE_NAMES =
	    "SELECT DISTINCT IA.AttributeName FROM OPS_InvitationListItemAttr IA, OPS_InvitationListItem LI WHERE IA.ItemId  = LI.ItemId AND LI.InvitationListId = ?";
	/* Query to count invitees with the same email in a list */
	private static final String SQL_COUNT_INVITEE_BY_EMAIL = "SELECT COUNT(*) FROM OPS_InvitationListItem WHERE InvitationListId = ? AND Email = ?";

	/**
	 * The id is taken from sequence 26 and written into the list object before the insert runs, so
	 * the list already carries the new id even when the insert then fails.
	 */
	@Override
	public void createList(InviteeList list)
	{
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			long listId = SequenceManager.nextIdWithConnection(con, 26);
			list.setInviteeListId(listId);

			ps = con.prepareStatement(SQL_INSERT_LIST);
			ps.setLong(1, listId);
			ps.setString(2, list.getName());
			// Booleans are stored as 1 or 0. loadList reads any value above 0 as true, so both
			// flags round-trip unchanged.
			if (list.getSortOn())
				ps.setInt(3, 1);
			else
				ps.setInt(3, 0);

			if (list.getRemoveDuplicateAddresses())
				ps.setInt(4, 1);
			else
				ps.setInt(4, 0);

			// Exactly one row should be added
			if (ps.executeUpdate() != 1)
				throw new PersistenceException(
				    2,
				    "InviteeListDb.create(): No rows added for invitee list " + list.getInviteeListId());

		} catch (SQLException e) {
			// Only SQLException is caught here. The PersistenceException thrown for a row count
			// other than 1 is unchecked, so it is not an SQLException; it passes through unchanged
			// while finally still closes both resources.
			throw new PersistenceException("InviteeListDb.create(): " + e.toString(), ps);
		} finally {
			// A close failure is only logged, so it cannot replace the result or an exception
			// already on its way out.
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.create():Cannot close PreparedStatement\n" + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.create():Cannot close Connection\n" + e.getMessage());
				}
		}
	}

	/**
	 * The returned object is built from the requested id, and only the name and the two flags come
	 * from the row. A missing row raises PersistenceException with code 3. A second matching row
	 * is only logged, and the first row's values are kept.
	 */
	@Override
	public InviteeList loadList(long listId)
	{
		InviteeList list = new InviteeList(listId);

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			ps = con.prepareStatement(SQL_SELECT_LIST);
			ps.setLong(1, listId);

			rs = ps.executeQuery();

			// There should be exactly one row
			if (rs.next()) {
				list.setName(rs.getString(1));
				// For example, a stored SortOn of 1 gives true, while 0 or any negative value
				// gives false.
				if (rs.getInt(2) > 0)
					list.setSortOn(true);
				else
					list.setSortOn(false);
				if (rs.getInt(3) > 0)
					list.setRemoveDuplicateAddresses(true);
				else
					list.setRemoveDuplicateAddresses(false);
			} else {
				throw new PersistenceException(
				    3,
				    "InviteeListDb.load(): invitee list id " + listId + " not found in the storage");
			}

			// Check if there are multiple rows returned with
			// a list id that is supposed to be unique to a list.
			if (rs.next())
				log.warn("InviteeListDb.load(): Multiple rows matching invitee list " + listId + " found in the storage");

			// These are closed here and set to null so that the finally block skips them and does
			// not close them a second time.
			rs.close();
			rs = null;
			ps.close();
			ps = null;
		} catch (SQLException e) {
			throw new PersistenceException("InviteeListDb.load(): " + Utilities.getStackTraceAsString(e), ps);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.load():Cannot close ResultSet\n" + e.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.load():Cannot close PreparedStatement\n" + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.load():Cannot close Connection\n" + e.getMessage());
				}
		}

		return list;
	}

	/**
	 * Reads the id and name of every list row with no filter and no ORDER BY, so the order is
	 * whatever the database returns. A table with no lists gives an empty, non-null ArrayList of
	 * ListItem objects.
	 */
	@Override
	public ArrayList loadListItems()
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;

		ArrayList items = new ArrayList();

		try {
			con = ConnectionPool2.getConnection();

			ps = con.prepareStatement(SQL_SELECT_LIST_SUMMARIES);
			rs = ps.executeQuery();

			ListItem item;
			while (rs.next()) {
				item = new ListItem(rs.getLong(1), rs.getString(2));
				items.add(item);
			}

		} catch (SQLException e) {
			throw new PersistenceException("InviteeListDb.loadList(): " + Utilities.getStackTraceAsString(e), ps);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.loadList():Cannot close ResultSet\n" + e.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.loadList():Cannot close PreparedStatement\n" + e.getMessage());
				}

			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.loadList():Cannot close Connection\n" + e.getMessage());
				}
		}

		return items;
	}

	@Override
	public void deleteList(long listId)
	{
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			// First delete the permissions for the list
			UserDB userDb = new UserDB();
			// Permissions of type 9 for this list go first, then the invitees with their
			// attributes, then the list row. deleteInvitees opens its own connection, so these
			// steps do not run on con as one unit, and this method issues no commit or rollback of
			// its own.
			userDb.deletePermissionsOfType(9, listId);

            // Delete all invitees
            deleteInvitees(listId);
            
            // Delete the list
			DatabaseUtils.updateForId(con, SQL_DELETE_LIST, listId);

		} catch (SQLException e) {
			// Only SQLException is wrapped, here with code 2. A PersistenceException raised by
			// deleteInvitees passes through as it is.
			throw new PersistenceException(2, "InviteeListDb.delete(): "
			        + Utilities.getStackTraceAsString(e));
		} finally {
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.delete():Cannot close Connection\n" + e.getMessage());
				}
		}
	}

    /**
     * Remove all attributes and invitation list items for a given invitation list.
     * @param listId id of the invitation list
     */
	public void deleteInvitees(long listId)
	{
		Connection con = null;
		try {
			// Attributes are removed by their own InvitationListId column, which createInvitee
			// fills. A list with no invitees simply affects no rows in either statement.
			con = ConnectionPool2.getConnection();
            
            // delete all attributes first
            DatabaseUtils.updateForId(con, SQL_DELETE_INVITEE_ATTRIBUTES_BY_LIST, listId);
            
            // delete all invitees
            DatabaseUtils.updateForId(con, SQL_DELETE_INVITEES, listId);
		}
        catch (SQLException e) {
				throw new PersistenceException(
				    2, "InviteeListDb.deleteInvitees(): " + Utilities.getStackTraceAsString(e));
		}
		finally {
			if (con != null) {
				try {
					con.close();
				}
                catch (Exception e) {
					log.warn("InviteeListDb.deleteInvitees(): Cannot close Connection\n" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Changes only the name and SortOn. RemoveDuplicateAddresses is left as stored and changes
	 * only through updateRemoveDuplicateAddresses.
	 */
	@Override
	public void updateList(InviteeList list)
	{
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			ps = con.prepareStatement(SQL_UPDATE_LIST);
			ps.setString(1, list.getName());
			if (list.getSortOn())
				ps.setInt(2, 1);
			else
				ps.setInt(2, 0);
			ps.setLong(3, list.getInviteeListId());

			int affected = ps.executeUpdate();

			// Unlike createList, an unexpected row count here is only logged. Zero rows, as for an
			// unknown list id, still returns normally.
			if (affected < 1)
				log.warn("InviteeListDb.update(): No rows updated for invitee list" + list.getInviteeListId());
			else if (affected > 1)
				log.warn("InviteeListDb.update(): multiple rows updated for invitee list" + list.getInviteeListId());
		} catch (SQLException e) {
			throw new PersistenceException("InviteeListDb.update(): " + Utilities.getStackTraceAsString(e), ps);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.update():Cannot close PreparedStatement\n" + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDb.update():Cannot close Connection\n" + e.getMessage());
				}
		}
	}

	/**
	 * Attributes are deleted before the item row, in the same order as deleteInvitees. Both calls
	 * pass a null connection to DatabaseUtils.
	 */
	public void deleteInvitee(long inviteeId) throws SQLException
	{
		// There is no try block here: a checked SQLException reaches the caller as it is, and
		// connection handling is left to DatabaseUtils.
		DatabaseUtils.updateForId(null, SQL_DELETE_INVITEE_ATTRIBUTES, inviteeId);
		DatabaseUtils.updateForId(null, SQL_DELETE_INVITEE, inviteeId);
	}

	/**
	 * Returns null when no row has ItemId equal to inviteeId. listId is used only when a new id
	 * has to be assigned, because the select itself is not filtered by list.
	 */
	public Invitee getInvitee(long listId, long inviteeId) throws PersistenceException
	{
		PreparedStatement ps = null;
		PreparedStatement aps = null;
		ResultSet rs = null;
		ResultSet ars = null;
		Invitee invitee = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(SQL_SELECT_INVITEE);
			ps.setLong(1, inviteeId);
			rs = ps.executeQuery();
			if (rs.next()) {
				invitee = new Invitee();
				long itemId = rs.getLong(1);
				invitee.setInviteeEmail(rs.getString(2));
				invitee.setInviteeName(rs.getString(3));
				// The sort value is read only so it can help pick out the row in the id update
				// below.
				int sortValue = rs.getInt(4);
				// if itemId = 0, it is not yet assigned, so assign a new
				// inviteeId to it
				if (itemId == 0)
				{
					// ItemId can only be 0 here when inviteeId is 0, since the select matches
					// ItemId = inviteeId. The new id comes from sequence 75, the same sequence
					// createInvitee uses. In this branch no attributes are loaded.
					long id = SequenceManager.nextIdWithConnection(con, 75);
					invitee.setInviteeId(id);

					aps = con.prepareStatement(SQL_UPDATE_INVITEE_ID);
					aps.setLong(1, id);
					aps.setLong(2, listId);
					aps.setString(3, invitee.getInviteeEmail());
					aps.setInt(4, sortValue);

					// The update changes every row in this list with the same email and sort value
					// that still has ItemId 0 or any other ItemId. Its row count is not checked.
					aps.executeUpdate();
					aps.close();
					aps = null;

				} else {
					// ItemId should be already set
					invitee.setInviteeId(itemId);
					// Each attribute row becomes one setAttribute call with its name and string
					// value. This runs only for rows that already had an id.
					aps = con.prepareStatement(SQL_SELECT_INVITEE_ATTRIBUTES);
					aps.setLong(1, itemId);
					ars = aps.executeQuery();
					while (ars.next())
						invitee.setAttribute(ars.getString(1), ars.getString(2));
					ars.close();
					ars = null;
					aps.close();
					aps = null;
				}
			}

		} catch (SQLException e) {
			// The statement passed along is always ps, even when the failing statement was aps.
			throw new PersistenceException("InviteeListDB.getInvitee(): " + Utilities.getStackTraceAsString(e), ps);
		} finally {
			// Both result sets and both statements are checked separately, because an exception
			// can leave any mix of them open.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInvitee(): Cannot close ResultSet\n" + e.getMessage());
				}
			if (ars != null)
				try {
					ars.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInvitee(): Cannot close ResultSet\n" + e.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInvitee(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			if (aps != null)
				try {
					aps.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInvitee(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInvitee(): Cannot close Connection\n: " + e.getMessage());
				}
		}

		return invitee;
	}

	public int getInviteeCount(long listId)
	{
		try {
			// With GROUP BY, a list that has no invitees produces no row at all rather than a
			// count of 0. What is returned then depends on how queryIntForId treats an empty
			// result.
			return DatabaseUtils.queryIntForId(null, SQL_COUNT_INVITEES, listId);
		} catch (SQLException e) {
			throw new PersistenceException("InviteeListDB.getInviteeCount(): " + Utilities.getStackTraceAsString(e), null);
		}
	}

	/**
	 * The new id comes from sequence 75 and is set on the invitee before the insert. After this
	 * call, the caller's object holds the id stored in ItemId.
	 */
	public void createInvitee(Invitee invitee, long listId) throws PersistenceException
	{
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			long inviteeId = SequenceManager.nextIdWithConnection(con, 75);
			invitee.setInviteeId(inviteeId);

			ps = con.prepareStatement(SQL_INSERT_INVITEE);
			ps.setLong(1, inviteeId);
			ps.setString(2, invitee.getInviteeEmail());
			ps.setString(3, invitee.getInviteeName());
			// Always set sort value to zero.
			ps.setInt(4, 0);
			ps.setLong(5, listId);

			// The row count from the item insert is not checked, unlike in createList.
			ps.executeUpdate();

			// Create attributes, if any exists
			HashMap attrs = invitee.getAttributes();
			// A null or empty attribute map writes only the item row.
			if (attrs != null && attrs.size() > 0) {
				Set keys = attrs.keySet();
				Iterator it = keys.iterator();
				String key;
				String value;
				while (it.hasNext()) {
					key = (String) it.next();
					value = (String) attrs.get(key);

					// The previous statement is closed before a new one is prepared, so only one
					// statement is open at a time. The last one is closed in finally.
					ps.close();
					ps = con.prepareStatement(SQL_INSERT_INVITEE_ATTRIBUTE);
					// Each attribute gets its own id from sequence 76. The list id is stored with
					// it so that deleteInvitees can remove attributes by list without joining to
					// the item table.
					ps.setLong(1, SequenceManager.nextIdWithConnection(con, 76));
					ps.setString(2, key);
					ps.setString(3, value);
					ps.setLong(4, inviteeId);
					ps.setLong(5, listId);

					ps.execute();
				}
			}

		} catch (SQLException e) {
			// A failure partway through the loop leaves the item row and any attributes already
			// inserted in place. This method issues no rollback.
			throw new PersistenceException("InviteeListDB.createInvitee(): " + Utilities.getStackTraceAsString(e), ps);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.createInvitee(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.createInvitee(): Cannot close Connection\n: " + e.getMessage());
				}
		}
	}

	public long[] getInviteeIds(long listId) throws PersistenceException
	{
		try {
			// Both the count query and the id query take the single list-id parameter. The ids
			// come back ordered by Email, not by ItemId.
			return DatabaseUtils.queryLongArray(null, SQL_COUNT_INVITEES, SQL_SELECT_ITEM_IDS, listId);
		} catch (SQLException e) {
			throw new PersistenceException(
			    2, "InviteeListDb.getInviteeIds(): " + Utilities.getStackTraceAsString(e));
		}
	}

	public StringList getInviteeAttributes(long listId) throws PersistenceException
	{
		StringList attrNames = new StringList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			// The attribute table is joined to the item table on ItemId, so names are found
			// through the items that belong to the list. DISTINCT gives each name once even when
			// many invitees share it. A list with no attributes gives an empty StringList.
			ps = con.prepareStatement(SQL_SELECT_ATTRIBUTE_NAMES);
			ps.setLong(1, listId);
			rs = ps.executeQuery();
			while (rs.next())
				attrNames.add(rs.getString(1));
		} catch (SQLException e) {
			throw new PersistenceException("InviteeListDB.getInviteeAttributes(): " + e.toString(), ps);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInviteeAttributes():Cannot close ResultSet\n" + e.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInviteeAttributes():Cannot close PreparedStatement\n" + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.getInviteeAttributes():Cannot close Connection\n" + e.getMessage());
				}
		}

		return attrNames;
	}

	public boolean inviteeExists(long listId, String email) throws PersistenceException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			// The email is compared exactly as given in the SQL equality test, within this list
			// only.
			ps = con.prepareStatement(SQL_COUNT_INVITEE_BY_EMAIL);
			ps.setLong(1, listId);
			ps.setString(2, email);
			rs = ps.executeQuery();
			if (rs.next()) {
				// COUNT(*) always returns one row, even when the count is 0, so the count decides
				// the answer. For example, two rows with the same email give 2 and so true.
				// Returning inside try still runs the finally block.
				if (rs.getLong(1) > 0)
					return true;

			}
		} catch (SQLException e) {
			throw new PersistenceException("InviteeListDB.inviteeExists(): " + e.toString(), ps);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.inviteeExists():Cannot close ResultSet\n" + e.getMessage());
				}
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.inviteeExists(): Cannot close PreparedStatement\n: " + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.inviteeExists(): Cannot close Connection\n: " + e.getMessage());
				}
		}
		// This is reached when the count is 0 or no row came back.
		return false;
	}

	/**
	 * Method for updating property removeDuplicateAddresses. Does not use InviteeList object.
	 */
	public void updateRemoveDuplicateAddresses(long listId, boolean remove)
	{
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			ps = con.prepareStatement(SQL_UPDATE_REMOVE_DUPLICATES);
			// For example, remove = true stores 1, which loadList reads back as true.
			ps.setInt(1, remove ? 1 : 0);
			ps.setLong(2, listId);

			int affected = ps.executeUpdate();

			// As in updateList, a count of 0 or more than 1 is only logged, and the method returns
			// normally.
			if (affected < 1)
				log.warn("InviteeListDB.updateRemoveDuplicateAddresses(): No rows updated for invitee list" + listId);
			else if (affected > 1)
				log.warn("InviteeListDB.updateRemoveDuplicateAddresses(): multiple rows updated for invitatee list " + listId);
		} catch (SQLException e) {
			throw new PersistenceException("InvitationDB.updateRemoveDuplicateAddresses(): " + e.toString(), ps);
		} finally {
			if (ps != null)
				try {
					ps.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.updateRemoveDuplicateAddresses(): Cannot close PreparedStatement\n: "
					    + e.getMessage());
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
					log.warn("InviteeListDB.updateRemoveDuplicateAddresses(): Cannot close Connectopn\n: " + e.getMessage());
				}
		}

	}
}
