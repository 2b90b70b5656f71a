/*
 * Stores status messages, invitation lists, the invitee items on each list and each item's named
 * attributes through JDBC. Most methods take a pooled connection from ConnectionPoolManager and
 * prepare a statement whose text comes from Strings.StringTable. They bind parameters by position
 * and release the result set, statement and connection in a finally block. SQLExceptions are
 * wrapped in SurveyException, and some wrappers carry the failing statement. New ids come from
 * SequenceGenerator, called with different arguments for status messages, invitee items and item
 * attributes. The methods built on SqlHelper pass a null connection instead of opening one.
 */
package app.survey.store;

import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.invitation.StatusMessage;
import com.bridalix.survey.business.ListItem;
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
import errors.SurveyException;

/**
 * This class is responsible for the invitation list CRUD operations. It also
 * defines the SQL statements used.
 */
public class InvitationListDao implements DataAccess.InvitationListStore
{
	/**
	 * Receives the warnings logged when closing a JDBC resource fails or when a query or update
	 * touches an unexpected number of rows.
	 */
	protected static Logger LOG = Logger.getLogger(Strings.StringTable.get(200983));
	private static final String INSERT_INVITATION_LIST = "INSERT INTO OPS_InvitationList (InvitationListId, InvitationListName, SortOn, RemoveDuplicateAddresses) VALUES (?, ?, ?, ?)";
	private static final String SELECT_INVITATION_LISTS = "SELECT\tInvitationListId, InvitationListName FROM OPS_InvitationList ";
	private static final String SELECT_INVITATION_LIST_BY_ID = "SELECT\tInvitationListName, SortOn, RemoveDuplicateAddresses FROM\tOPS_InvitationList WHERE InvitationListId = ?";
	private static final String DELETE_INVITATION_LIST = "DELETE \tFROM OPS_InvitationList WHERE InvitationListId = ?";
	private static final String UPDATE_INVITATION_LIST = "UPDATE\tOPS_InvitationList SET \tInvitationListName = ?, SortOn = ? WHERE InvitationListId = ? ";
	private static final String UPDATE_REMOVE_DUPLICATES = "UPDATE OPS_InvitationList SET RemoveDuplicateAddresses = ? WHERE\tInvitationListId = ? ";
	private static final String INSERT_INVITATION_LIST_ITEM = "INSERT INTO OPS_InvitationListItem (ItemId, Email, InviteeName, SortValue, InvitationListId) VALUES (?, ?, ?, ?, ?)";
	private static final String SELECT_ITEM_IDS_BY_LIST = "SELECT\tItemId FROM\tOPS_InvitationListItem WHERE InvitationListId = ? ORDER BY Email";
	private static final String SELECT_ITEM_BY_ID = "SELECT\tItemId, Email, InviteeName, SortValue FROM\tOPS_InvitationListItem WHERE ItemId = ?";
	private static final String SELECT_ITEM_ATTRIBUTES = "SELECT\tAttributeName, StringValue FROM\tOPS_InvitationListItemAttr WHERE ItemId = ?";
	private static final String DELETE_ITEMS_BY_LIST = "DELETE FROM OPS_InvitationListItem WHERE InvitationListId = ?";
	private static final String DELETE_ATTRIBUTES_BY_LIST = "DELETE FROM OPS_InvitationListItemAttr WHERE InvitationListId = ?";
	private static final String DELETE_ITEM_BY_ID = "DELETE FROM OPS_InvitationListItem WHERE ItemId = ?";
	private static final String DELETE_ATTRIBUTES_BY_ITEM = "DELETE FROM OPS_InvitationListItemAttr WHERE ItemId = ?";
	/**
	 * Sets the id on every row of the list that has the given email and sort value, so rows that
	 * share both values all get the same id.
	 */
	private static final String UPDATE_ITEM_ID = "UPDATE OPS_InvitationListItem SET ItemId = ? WHERE InvitationListId = ?"
			+ " AND Email = ? AND SortValue = ?";
	private static final String INSERT_ITEM_ATTRIBUTE = "INSERT INTO OPS_InvitationListItemAttr (ItemAttributeId, AttributeName,"
			+ " StringValue, ItemId, InvitationListId) VALUES (?, ?, ?, ?, ?) ";
	/**
	 * COUNT(Email) skips null emails, and because of GROUP BY a list with no items returns no row
	 * at all rather than a row holding zero.
	 */
	private static final String COUNT_ITEMS_BY_LIST = "SELECT COUNT(Email) FROM OPS_InvitationListItem WHERE InvitationListId = ?"
			+ " GROUP BY InvitationListId";
	/**
	 * DISTINCT keeps one copy of each attribute name, even when several items on the list carry
	 * that name.
	 */
	private static final String SELECT_ATTRIBUTE_NAMES_BY_LIST = "SELECT DISTINCT IA.AttributeName FROM OPS_InvitationListItemAttr IA,"
			+ " OPS_InvitationListItem LI WHERE IA.ItemId  = LI.ItemId AND LI.InvitationListId = ?";
	private static final String COUNT_ITEMS_BY_EMAIL = "SELECT COUNT(*) FROM OPS_InvitationListItem WHERE InvitationListId = ?"
			+ " AND Email = ?";

	/**
	 * The new id is set on the message before the insert runs, so the caller's object holds it
	 * even if the insert then fails. The visible and persistent booleans are stored as integers in
	 * parameters 3 and 4; for example, visible true and persistent false bind 1 and 0.
	 */
	@Override
	public void insert(StatusMessage statusMessage) throws SurveyException
	{
		PreparedStatement ps = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			long id = SequenceGenerator.nextId(con, 26);
			statusMessage.setCode(id);
			ps = con.prepareStatement(Strings.StringTable.get(204916));
			ps.setLong(1, id);
			ps.setString(2, statusMessage.getMessage());
			if (statusMessage.isVisible())
			{
				ps.setInt(3, 1);
			}
			else
			{
				ps.setInt(3, 0);
			}
			if (statusMessage.isPersistent())
			{
				ps.setInt(4, 1);
			}
			else
			{
				ps.setInt(4, 0);
			}
			// Any update count other than exactly one counts as a failure and is raised with error
			// code 2, and the message names the assigned code.
			if (ps.executeUpdate() != 1)
			{
				throw new SurveyException(2,
						Strings.StringTable.get(205040) + statusMessage.getCode());
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(205199) + e.toString(), ps);
		}
		finally
		{
			// Resources are closed in the reverse order of opening. A close failure is only
			// logged, so it cannot replace an exception already thrown from the try block.
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(205096) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(205151) + e.getMessage());
				}
			}
		}
	}

	/**
	 * The returned StatusMessage already carries the requested id. A stored integer above zero
	 * maps to true, so 0 or any negative value reads as false. A missing row raises
	 * SurveyException with code 3. Extra rows only log a warning, and the first row's values are
	 * kept.
	 */
	@Override
	public StatusMessage load(long statusMessageId) throws SurveyException
	{
		StatusMessage status = new StatusMessage(statusMessageId);
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(204540));
			ps.setLong(1, statusMessageId);
			rs = ps.executeQuery();
			if (rs.next())
			{
				status.setMessage(rs.getString(1));
				if (rs.getInt(2) > 0)
				{
					status.setVisible(true);
				}
				else
				{
					status.setVisible(false);
				}

				if (rs.getInt(3) > 0)
				{
					status.setPersistent(true);
				}
				else
				{
					status.setPersistent(false);
				}
				if (rs.next())
				{
					LOG.warn(Strings.StringTable.get(204690) + statusMessageId + Strings.StringTable.get(121856));
				}
				// The result set and statement are closed and set to null here, so the finally
				// block skips them and they are not closed twice.
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			else
			{
				throw new SurveyException(3,
						Strings.StringTable.get(204651) + statusMessageId + Strings.StringTable.get(121765));
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(204893) + Utilities.getStackTraceAsString(e), ps);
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
					LOG.warn(Strings.StringTable.get(204749) + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(204794) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(204847) + e.getMessage());
				}
			}
		}
		return status;
	}

	/**
	 * Each row becomes a ListItem built from column 1 as a long id and column 2 as a name. When
	 * there are no rows, the method returns an empty list, not null.
	 */
	@Override
	public ArrayList listLists() throws SurveyException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		ArrayList l = new ArrayList();
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(204288));
			rs = ps.executeQuery();
			while (rs.next())
			{
				l.add(new ListItem(rs.getLong(1), rs.getString(2)));
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(204513) + Utilities.getStackTraceAsString(e), ps);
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
					LOG.warn(Strings.StringTable.get(204357) + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(204406) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(204463) + e.getMessage());
				}
			}
		}
		return l;
	}

	/**
	 * The steps run in a fixed order: assignUser first, then deleteItems for the item-level rows,
	 * then the list's own delete. deleteItems opens its own connection, so the steps span more
	 * than one connection. A SurveyException thrown by deleteItems passes through unchanged,
	 * because only SQLException is caught here.
	 */
	@Override
	public void delete(long listId) throws SurveyException
	{
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			new UserRepository().assignUser(9, listId);
			deleteItems(listId);
			SqlHelper.executeUpdateByLong(con, Strings.StringTable.get(204156), listId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(2, Strings.StringTable.get(204263)
					+ Utilities.getStackTraceAsString(e));
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(204215) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Runs two deletes keyed by the list id on one connection. If the first throws, the second is
	 * never attempted, and the failure is raised with code 2.
	 */
	public void deleteItems(long listId) throws SurveyException
	{
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			SqlHelper.executeUpdateByLong(con, Strings.StringTable.get(203938), listId);
			SqlHelper.executeUpdateByLong(con, Strings.StringTable.get(204004), listId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(2, Strings.StringTable.get(204123)
					+ Utilities.getStackTraceAsString(e));
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(204066) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Writes the message text and the visibility flag (1 or 0) to the row matching getCode(); the
	 * persistent flag is not written here. When no row or several rows are affected, a warning is
	 * logged and nothing is thrown, so the caller gets no error when the code matches nothing.
	 */
	@Override
	public void update(StatusMessage statusMessage) throws SurveyException
	{
		PreparedStatement ps = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(203579));
			ps.setString(1, statusMessage.getMessage());
			if (statusMessage.isVisible())
			{
				ps.setInt(2, 1);
			}
			else
			{
				ps.setInt(2, 0);
			}
			ps.setLong(3, statusMessage.getCode());
			int updated = ps.executeUpdate();
			if (updated < 1)
			{
				LOG.warn(Strings.StringTable.get(203673) + statusMessage.getCode());
			}
			else if (updated > 1)
			{
				LOG.warn(Strings.StringTable.get(203730) + statusMessage.getCode());
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(203896) + Utilities.getStackTraceAsString(e), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(203793) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(203848) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Hands a null connection to SqlHelper for two deletes. An SQLException reaches the caller as
	 * it is, without being wrapped in SurveyException.
	 */
	public void deleteListRows(long listId) throws SQLException
	{
		SqlHelper.executeUpdateByLong(null, Strings.StringTable.get(203471), listId);
		SqlHelper.executeUpdateByLong(null, Strings.StringTable.get(203527), listId);
	}

	/**
	 * Returns null when no row has the given itemId. If the stored id is 0, a new id is drawn and
	 * written back by an update bound as (new id, listId, email, sort value), and attributes are
	 * not read on that path. Otherwise the invitee keeps the stored id and gets every attribute
	 * row for that item.
	 */
	public Invitee loadItem(long listId, long itemId) throws SurveyException
	{
		PreparedStatement ps = null, ps2 = null;
		ResultSet rs = null, rs2 = null;
		Invitee invitee = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(202996));
			ps.setLong(1, itemId);
			rs = ps.executeQuery();
			if (rs.next())
			{
				invitee = new Invitee();
				long id = rs.getLong(1);
				// Column 2 goes to the email and column 3 to the name.
				invitee.setInviteeEmail(rs.getString(2));
				invitee.setInviteeName(rs.getString(3));
				int sortValue = rs.getInt(4);
				if (id == 0)
				{
					// the item has no id yet, so assign a new one
					long iId = SequenceGenerator.nextId(con, 75);
					invitee.setInviteeId(iId);
					ps2 = con.prepareStatement(Strings.StringTable.get(203086));
					ps2.setLong(1, iId);
					ps2.setLong(2, listId);
					ps2.setString(3, invitee.getInviteeEmail());
					ps2.setInt(4, sortValue);
					ps2.executeUpdate();
					ps2.close();
					ps2 = null;
				}
				else
				{
					invitee.setInviteeId(id);
					ps2 = con.prepareStatement(Strings.StringTable.get(203190));
					ps2.setLong(1, id);
					rs2 = ps2.executeQuery();
					while (rs2.next())
					{
						invitee.setAttribute(rs2.getString(1), rs2.getString(2));
					}
					rs2.close();
					rs2 = null;
					ps2.close();
					ps2 = null;
				}
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(203442) + Utilities.getStackTraceAsString(e), ps);
		}
		finally
		{
			// The second result set and statement are closed here as well, because the inner
			// branch can throw before its own close calls run.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(203273) + e.getMessage());
				}
			}
			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(203273) + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(203325) + e.getMessage());
				}
			}
			if (ps2 != null)
			{
				try
				{
					ps2.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(203325) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(203387) + e.getMessage());
				}
			}
		}
		return invitee;
	}

	/**
	 * Any SQLException from SqlHelper is wrapped in SurveyException with a null statement, since
	 * this method holds none of its own.
	 */
	public int countItems(long listId) throws SurveyException
	{
		int count = 0;
		try
		{
			count = SqlHelper.queryIntByLong(null, Strings.StringTable.get(202170), listId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(202962) + Utilities.getStackTraceAsString(e),
					null);
		}
		return count;
	}

	/**
	 * Inserts the item with sort value 0, then one attribute row for each map entry. Each
	 * attribute row gets its own id from a different sequence argument and stores both the item id
	 * and the list id. A null or empty attribute map writes only the item row. For example, an
	 * invitee with two attributes causes three sequence draws and three inserts.
	 */
	public void saveItem(Invitee invitee, long listId) throws SurveyException
	{
		PreparedStatement ps = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			// A fresh id is drawn on every call, so any id the invitee already had is
			// replaced.
			long itemId = SequenceGenerator.nextId(con, 75);
			invitee.setInviteeId(itemId);
			ps = con.prepareStatement(Strings.StringTable.get(202387));
			ps.setLong(1, itemId);
			ps.setString(2, invitee.getInviteeEmail());
			ps.setString(3, invitee.getInviteeName());
			ps.setInt(4, 0);
			ps.setLong(5, listId);
			ps.executeUpdate();
			HashMap m = invitee.getAttributes();
			if (m != null && m.size() > 0)
			{
				Set s = m.keySet();
				for (Iterator i = s.iterator(); i.hasNext();)
				{
					String fieldName = (String) i.next();
					String fieldValue = (String) m.get(fieldName);
					// The previous statement is closed before a new one is prepared, so only one
					// statement is open at a time and the finally block closes just the last one.
					ps.close();
					ps = con.prepareStatement(Strings.StringTable.get(202503));
					long id = SequenceGenerator.nextId(con, 76);
					ps.setLong(1, id);
					ps.setString(2, fieldName);
					ps.setString(3, fieldValue);
					ps.setLong(4, itemId);
					ps.setLong(5, listId);
					ps.execute();
				}
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(202761) + Utilities.getStackTraceAsString(e), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(202638) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(202703) + e.getMessage());
				}
			}
		}
	}

	/**
	 * The array comes straight from SqlHelper. Any SQLException is raised as a SurveyException
	 * with code 2.
	 */
	public long[] getItemIds(long listId) throws SurveyException
	{
		long[] ids = null;
		try
		{
			ids = SqlHelper.queryLongArray(null, Strings.StringTable.get(202170), Strings.StringTable.get(202271), listId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(2, Strings.StringTable.get(202355)
					+ Utilities.getStackTraceAsString(e));
		}
		return ids;
	}

	/**
	 * Collects column 1 of each row as a string, in the order the query returns them. An empty
	 * result gives an empty StringList.
	 */
	public StringList getEmails(long listId) throws SurveyException
	{
		StringList l = new StringList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(201787));
			ps.setLong(1, listId);
			rs = ps.executeQuery();
			while (rs.next())
			{
				l.add(rs.getString(1));
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(202131) + e.toString(), ps);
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
					LOG.warn(Strings.StringTable.get(201939) + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(202000) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(202069) + e.getMessage());
				}
			}
		}
		return l;
	}

	/**
	 * Returns true only when the first row's count is above zero; when the query returns no row,
	 * the method returns false. The return inside the try block still runs the finally block, so
	 * the resources are closed.
	 */
	public boolean containsEmail(long listId, String email) throws SurveyException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(201493));
			ps.setLong(1, listId);
			ps.setString(2, email);
			rs = ps.executeQuery();
			if (rs.next())
			{
				return (rs.getLong(1) > 0);
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(201755) + e.toString(), ps);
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
					LOG.warn(Strings.StringTable.get(201578) + e.getMessage());
				}
			}
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(201632) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(201697) + e.getMessage());
				}
			}
		}
		return false;
	}

	/**
	 * Stores the flag as 1 or 0. As in update, an affected row count other than one is only
	 * logged.
	 */
	public void setRemoveDuplicates(long listId, boolean removeDuplicates) throws SurveyException
	{
		PreparedStatement ps = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(Strings.StringTable.get(201030));
			ps.setInt(1, removeDuplicates ? 1 : 0);
			ps.setLong(2, listId);
			int updated = ps.executeUpdate();
			if (updated < 1)
			{
				LOG.warn(Strings.StringTable.get(201117) + listId);
			}
			else if (updated > 1)
			{
				LOG.warn(Strings.StringTable.get(201198) + listId);
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.get(201445) + e.toString(), ps);
		}
		finally
		{
			if (ps != null)
			{
				try
				{
					ps.close();
				}
				catch (Exception e)
				{
					LOG.warn(Strings.StringTable.get(201288) + e.getMessage());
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
					LOG.warn(Strings.StringTable.get(201370) + e.getMessage());
				}
			}
		}
	}
}
