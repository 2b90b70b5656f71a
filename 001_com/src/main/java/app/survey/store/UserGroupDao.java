/*
 * Reads and writes user groups and their memberships through JDBC, presenting each group as a
 * ListItemGroup and each member as a ListItem. Every method takes its SQL text from StringTable,
 * binds parameters by position, and closes the result set, statement and connection in that order
 * in a finally block, logging close failures rather than throwing them. New group and membership
 * keys come from SequenceIdAllocator before the insert runs. findList is the one method that calls
 * another: it loads the group row and then fills its items through findListItems. Depending on the
 * method, a row count other than one either throws SurveyException with a code or only logs a
 * warning.
 */
package app.survey.store;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ListItemGroup;
import com.bridalix.survey.util.Logger;
import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import errors.SurveyException;
import errors.ListDao;

/**
 * Data access for user groups stored as lists. Every method opens its own pooled connection and
 * closes it before returning, and SQL failures reach callers wrapped as SurveyException
 * together with the statement.
 */
public class UserGroupDao implements ListDao
{

	/**
	 * Named by a StringTable entry; the methods use it only to warn about failed closes and
	 * unexpected row counts.
	 */
	private static final Logger log = Logger.getLogger(StringTable.get(3181));

	/*
	 * INSERT statement for inserting a new record to the table that is used to describe
	 * user groups
	 */
	private static final String 	insertUserGroupSql =
		"INSERT "
		+ "INTO OPS_UserGroup (UserGroupId, UserGroupName, Description) "
		+ "VALUES (?, ?, ?)";
	
	/*
	 * SELECT statement for selecting one row from the table that is used to describe
	 * user groups.
	 */
	private static final String 	selectUserGroupSql =
		"SELECT"
		+ "	UserGroupName, Description "
		+ "FROM"
		+ "	OPS_UserGroup "
		+ "WHERE "
		+ "	UserGroupId = ?";
		
	/*
	 * SELECT statement for selecting user group IDs and names
	 */
	private static final String 	selectAllUserGroupsSql =
		"SELECT"
		+ "	UserGroupId, UserGroupName "
		+ "FROM"
		+ "	OPS_UserGroup";
	
	/*
	 * SELECT statement for selecting members of a user group
	 */
	private static final String 	selectGroupMembersSql =
		"SELECT"
		+ "	U.UserId, U.Login, U.UserName "
		+ "FROM"
		+ "	OPS_UserGroupMember UG, OPS_User U "
		+ "WHERE "
		+ "	UG.UserGroupId = ? AND UG.UserId = U.UserId";
	
	/*
	 * DELETE statement deleting a row fomr the table that describes user groups.
	 */
	private static final String 	deleteUserGroupSql =
		"DELETE "
		+ "FROM OPS_UserGroup "
		+ "WHERE UserGroupId = ?";
	
	/*
	 * UPDATE statement for updating a row in the table that describes user groups
	 */
	private static final String 	updateUserGroupSql =
		"UPDATE"
		+ "	OPS_UserGroup "
		+ "SET "
		+ "	UserGroupName = ?, "
		+ "		Description = ? "
		+ "WHERE"
		+ "	UserGroupId = ? ";

	/*
	 * DELETE statement for deleting all members of a user group
	 */
	private static final String 	deleteAllMembersSql =
		"DELETE "
		+ "FROM OPS_UserGroupMember "
		+ "WHERE UserGroupId = ?";
	
	/*
	 * INSERT statement for adding a new member to a user group
	 */
	private static final String 	insertMemberSql =
		"INSERT "
		+ "INTO OPS_UserGroupMember (UserGroupMemberId, UserId, UserGroupId) "
		+ "VALUES (?, ?, ?)";
		
	/*
	 * DELETE statement deleting an existing member from a user group
	 */
	private static final String 	deleteMemberSql =
		"DELETE "
		+ "FROM OPS_UserGroupMember "
		+ "WHERE "
		+ "UserId = ? AND UserGroupId = ?";


	/**
	 * Returns the members of one group, keyed by their id as a Long. Each row gives the id from
	 * column 1, the name from column 2 and an attribute from column 3. A repeated id replaces the
	 * earlier entry, and a group with no rows yields an empty table rather than an error.
	 */
	public Hashtable findListItems(long listId) throws SurveyException
	{
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection con = null;
		Hashtable members = new Hashtable();
		try
		{
			con = ConnectionPoolManager.openConnection();

			stmt = con.prepareStatement(StringTable.get(212039));
			stmt.setLong(1, listId);

			result = stmt.executeQuery();

			while(result.next())
			{
				long id = result.getLong(1);
				ListItem item = new ListItem(id, result.getString(2));
				item.setAttribute(result.getString(3));
				members.put(new Long(id), item);
			}
			
		} 
		catch(SQLException sqle)
		{
			// The statement is passed along so the exception carries the SQL that failed; stmt is
			// still null if the failure came before prepareStatement returned.
			throw new SurveyException(StringTable.get(212167) + sqle.toString(), stmt);
		}
		finally
		{
			// Resources close in reverse order of opening, each in its own try. A failure closing
			// one still lets the next close, and it never replaces an exception already on its way
			// out.
			if(result != null)
			{
				try
				{
					result.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(212194) + e.getMessage());
				}
			}
		
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(212243) + e.getMessage());
				}
			}
			
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(212300) + e.getMessage());
				}
			}
		}
		return members;
	}
	
	
	/**
	 * Stores a new group and writes its allocated id back into the given list.
	 */
	public void saveList(ListItemGroup list) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection con = null;

		try
		{
			con = ConnectionPoolManager.openConnection();

			// The id is taken from sequence 29 and set on the list before the insert runs, so if
			// the insert fails the list still holds an id that no row has.
			long listId = SequenceIdAllocator.nextId(29);
			list.setListId(listId);

			stmt = con.prepareStatement(StringTable.get(211780));
			stmt.setLong(1, listId);
			stmt.setString(2, list.getName());
			stmt.setString(3, list.getDescription());
			
			int ret = stmt.executeUpdate();
			
			// An insert that reports anything other than exactly one row is treated as a failure
			// with code 2, with the group name in the message.
			if(ret != 1)
			{
				throw new SurveyException(2, 
					StringTable.get(211865) + list.getName());
			}
		}
		catch(SQLException sqle)
		{
			throw new SurveyException
				(StringTable.get(211917) + sqle.toString(), stmt);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211940) + e.getMessage());
				}
			}
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(211993) + e.getMessage());
				}
			}
		}
	}

		
	/**
	 * Builds a group from its row and its members. Example: for id 7 with a matching row, name and
	 * description come from columns 1 and 2, the id is set back to 7, and the items come from
	 * findListItems(7).
	 */
	public ListItemGroup findList(long listId) throws SurveyException
	{
		ListItemGroup group = new ListItemGroup();
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(211186));
			stmt.setLong(1, listId);
			result = stmt.executeQuery();
		
			// No row means no such group, so this throws code 3 rather than returning an empty
			// group.
			if(!result.next())
				throw new SurveyException(3,
					StringTable.get(211262) + listId + StringTable.get(113156));
		
			group.setName((result.getString(1)));
			group.setDescription(result.getString(2));
			group.setListId(listId);

			// A second row is only logged; the group keeps the values of the first.
			if(result.next())
				log.warn(StringTable.get(211566) + listId + StringTable.get(112786));
			// findListItems opens its own connection, so during this call two pooled connections
			// are held at once. Its failures arrive already wrapped as SurveyException.
			group.setItems(findListItems(listId));
		}
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(211621) + sqle.toString(), stmt);
		}
		finally
		{
			if(result != null)
			{
				try
				{
					result.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211642) + e.getMessage());
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211685) + e.getMessage());
				}
			}
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(211736) + e.getMessage());
				}
			}
		}
		return group;
	}
	
        
	/**
	 * Runs the same statement as findList but returns only a ListItem whose id is the argument
	 * itself and whose name is column 1. A missing row throws code 3, so a normal return is never
	 * null.
	 */
	public ListItem findListItem(long listId) throws SurveyException
	{
		ListItem member = null;
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(211186));
			stmt.setLong(1, listId);
			result = stmt.executeQuery();
		
			if(!result.next())
				throw new SurveyException(3,
					StringTable.get(211262) + listId + StringTable.get(113156));
		
			member = new ListItem(listId, result.getString(1));
			
			if(result.next())
				log.warn(StringTable.get(211302) + listId + StringTable.get(112786));
		}
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(211367) + sqle.toString(), stmt);
		}
		finally
		{
			if(result != null)
			{
				try
				{
					result.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211398) + e.getMessage());
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211451) + e.getMessage());
				}
			}
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(211512) + e.getMessage());
				}
			}
		}
		return member;
	}
        
	/**
	 * Returns one ListItem per row, with id and name from columns 1 and 2, in the order the
	 * database delivers them. The capacity of 5 is only a starting size, and an empty result gives
	 * an empty list.
	 */
	public ArrayList listAll() throws SurveyException
	{
		ArrayList allGroups = new ArrayList(5);
		PreparedStatement stmt = null;
		ResultSet result = null;
		Connection con = null;
		try
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(210939));
			
			result = stmt.executeQuery();

			while(result.next())
			{
				ListItem member = new ListItem(result.getLong(1), result.getString(2));
				allGroups.add(member);
			}
		}
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(210992) +  sqle.toString(), stmt);
		}
		finally
		{
			if(result != null)
			{
				try
				{
					result.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211021) + e.getMessage());
				}
			}
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(211073) + e.getMessage());
				}
			}
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(211133) + e.getMessage());
				}
			}
		}
		return allGroups;
        }

	public void deleteList(long listId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection con = null;

		try 
		{
            // The list's permissions (type 1) go before any row is removed, so they are gone
            // even if the deletes below fail or remove nothing.
            UserRepository tracker = new UserRepository();
            tracker.assignUser(1, listId);

			// Two statements run in turn on one connection. The count from the first is not
			// checked, so a group with no members deletes without complaint.
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(210601));
			stmt.setLong(1, listId);
			stmt.executeUpdate();

			// The first statement is closed and cleared before the second is prepared. This way
			// finally closes only the current statement, and a failure in the second step reports
			// that statement.
			stmt.close();
			stmt = null;

			stmt = con.prepareStatement(StringTable.get(210655));
			stmt.setLong(1, listId);
			int ret = stmt.executeUpdate();
			
			// Removing zero rows or several rows is only logged; the method returns normally
			// either way.
			if(ret < 1)
				log.warn(StringTable.get(210703) + listId);
			else if(ret > 1)
				log.warn(StringTable.get(210757) + listId);
		} 
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(210817) + sqle.toString(), stmt);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(210840) + e.getMessage());
				}
			}
			
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(210893) + e.getMessage());
				}
			}
		}
	}


	/**
	 * Rewrites the name and description of the group whose id the list holds; the id itself is
	 * never changed. Parameter positions are name, description, then id.
	 */
	public void updateList(ListItemGroup list) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection con = null;
		try 
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(210261));

			stmt.setString(1, list.getName());
			stmt.setString(2, list.getDescription());
			stmt.setLong(3, list.getListId());

			int ret = stmt.executeUpdate();
			// A missing group, or a match on more than one row, is logged as a warning rather than
			// thrown, so callers cannot tell it from success.
			if(ret < 1)
				log.warn(StringTable.get(210347) + list.getListId() + StringTable.get(210398));
			else if(ret > 1)
				log.warn(StringTable.get(210422) + list.getListId() + StringTable.get(210398));
		} 
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(210479) + sqle.toString(), stmt);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(210502) + e.getMessage());
				}
			}
			
			if(con != null)
			{
				try
				{
					con.close();
				} 
				catch(Exception e)
				{
					log.warn(StringTable.get(210555) + e.getMessage());
				}
			}
		}	
	}
	
		
	/**
	 * Adds one member: a fresh membership id from sequence 30 goes in position 1, then the item id
	 * and the group id in positions 2 and 3.
	 */
	public void insertListItem(long listId, long itemId) throws SurveyException	
	{
		PreparedStatement stmt = null;
		Connection con = null;
		try 
		{
			con = ConnectionPoolManager.openConnection();

			long memberId = SequenceIdAllocator.nextId(30);

			stmt = con.prepareStatement(StringTable.get(209955));
			stmt.setLong(1, memberId);
			stmt.setLong(2, itemId);
			stmt.setLong(3, listId);
			
			int ret = stmt.executeUpdate();
			// Anything but exactly one inserted row throws code 2, naming both ids.
			if(ret != 1)
				throw new SurveyException(2,
					StringTable.get(210045) + itemId + StringTable.get(210081) + listId);
		} 
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(210115) + sqle.toString(), stmt);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(210146) + e.getMessage());
				}
			}
			
			if(con != null)
			{
				try
				{
					con.close();	
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(210207) + e.getMessage());	
				}
			}
		}
	}
	

	/**
	 * Removes one item's membership in one group. The binding order is item id first, then group
	 * id, the reverse of the method's arguments.
	 */
	public void deleteListItem(long listId, long itemId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection con = null;
		try 
		{
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(209646));
			
			stmt.setLong(1, itemId);
			stmt.setLong(2, listId);

			int ret = stmt.executeUpdate();
			// Removing nothing, as for an item not in the group, or more than one row only logs a
			// warning.
			if(ret != 1)
				log.warn(StringTable.get(209715) + itemId + StringTable.get(209786) + listId);
		}
		catch(SQLException sqle)
		{
			throw new SurveyException(StringTable.get(209800) + sqle.toString(), stmt);
		}
		finally
		{
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(209834) + e.getMessage());
				}
			}
			
			if(con != null)
			{
				try
				{
					con.close();	
				}
				catch(Exception e)
				{
					log.warn(StringTable.get(209898) + e.getMessage());	
				}
			}
		}
	}
}
