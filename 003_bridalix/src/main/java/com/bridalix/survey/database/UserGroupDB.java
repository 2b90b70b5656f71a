/*
 * Stores user groups and their memberships in relational tables through JDBC. Every method takes
 * its own connection from ConnectionPool2 and releases the result set, statement and connection in
 * a finally block, logging close failures instead of throwing them. SQLExceptions are wrapped in
 * PersistenceException together with the statement, which is null if preparing never happened. New
 * group and member row ids come from SequenceManager before each insert. loadGroup fills members
 * by calling getMembers, and deleteGroup clears permissions through UserDB, then member rows, then
 * the group row; the static logger is the only shared state.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.UserGroup;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.UserGroupStorage;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Database implementation of UserGroupStorage.
 * 
 */
public class UserGroupDB implements UserGroupStorage {

	/**
	 * Shared by all instances and used only for warnings: unexpected row counts and failures while
	 * closing JDBC resources.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.UserGroupDB");

	/**
	 * Parameter order in each statement must match the setter calls below: UPDATE_USER_GROUP takes
	 * name, description, then id, and DELETE_GROUP_MEMBER takes the user id before the group id.
	 * SELECT_GROUP_MEMBERS is an inner join, so a member row whose user row is absent is not
	 * returned.
	 */
	private static final String
	INSERT_USER_GROUP = 
		"INSERT INTO OPS_UserGroup (UserGroupId, UserGroupName, Description) "
		+ "VALUES (?, ?, ?)",

	SELECT_USER_GROUP = 
		"SELECT	UserGroupName, Description "
		+ "FROM	OPS_UserGroup "
		+ "WHERE 	UserGroupId = ?",

	SELECT_ALL_USER_GROUPS = 
		"SELECT	UserGroupId, UserGroupName "
		+ "FROM	OPS_UserGroup",

	SELECT_GROUP_MEMBERS =
		"SELECT	U.UserId, U.Login, U.UserName "
		+ "FROM	OPS_UserGroupMember UG, OPS_User U "
		+ "WHERE 	UG.UserGroupId = ? AND UG.UserId = U.UserId",

	DELETE_USER_GROUP = 
		"DELETE FROM OPS_UserGroup WHERE UserGroupId = ?",

	UPDATE_USER_GROUP = 
		"UPDATE	OPS_UserGroup "
		+ "SET 	UserGroupName = ?, "
		+ "		Description = ? "
		+ "WHERE	UserGroupId = ? ",

	DELETE_GROUP_MEMBERS =
		"DELETE FROM OPS_UserGroupMember WHERE UserGroupId = ?",

	INSERT_GROUP_MEMBER =
		"INSERT INTO OPS_UserGroupMember (UserGroupMemberId, UserId, UserGroupId) "
		+ "VALUES (?, ?, ?)",

	DELETE_GROUP_MEMBER =
		"DELETE FROM OPS_UserGroupMember "
		+ "WHERE UserId = ? AND UserGroupId = ?";


	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#getMembers(long)
	 */
	@Override
	public Hashtable getMembers(long userGroupId) {
		PreparedStatement stmt = null;
		ResultSet res = null;
		Connection con = null;

		// Keyed by the Long user id with a ListItem value. An unknown group or a group without
		// members yields an empty table, not an exception.
		Hashtable members = new Hashtable();
		try {
			con = ConnectionPool2.getConnection();
			stmt = con.prepareStatement(SELECT_GROUP_MEMBERS);
			stmt.setLong(1, userGroupId);
			res = stmt.executeQuery();

			while (res.next()) {
				long userId = res.getLong(1);
				// The item carries the user id and login (column 2), with the user name (column 3)
				// kept as its attribute.
				ListItem li = new ListItem(userId, res.getString(2));
				li.setAttribute(res.getString(3));
				// If the same user appears in several member rows, the later row replaces the
				// earlier one under the same key, so each user is listed once.
				members.put(new Long(userId), li);
			}
		}
		catch (SQLException e) {
			// stmt is still null here when getConnection or prepareStatement failed.
			throw new PersistenceException("UserGroupDB.getMembers(): "+e.toString(), stmt);
		}
		finally {
			// Result set, statement and connection are closed in that order, each in its own try,
			// so a failure closing one does not stop the others from being closed.
			if (res != null) {
				try {
					res.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.getMembers():Cannot close ResultSet\n"+e.getMessage());
				}
			}
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.getMembers():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.getMembers():Cannot close Connection\n"+e.getMessage());
				}
			}
		}
		return members;
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#createGroup(com.bridalix.survey.business.UserGroup)
	 */
	@Override
	public void createGroup(UserGroup ug) {
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			// The id is drawn from sequence 29 and set on the caller's object before the insert
			// runs, so the object already carries it even if the insert then fails.
			long userGroupId = SequenceManager.nextId(29);
			ug.setUserGroupId(userGroupId);

			stmt = con.prepareStatement(INSERT_USER_GROUP);
			stmt.setLong(1, userGroupId);
			stmt.setString(2, ug.getName());
			stmt.setString(3, ug.getDescription());

			int res = stmt.executeUpdate();
			// Exactly one inserted row is expected. This PersistenceException is not an
			// SQLException, so it passes the catch below unchanged while the finally still closes
			// everything.
			if (res != 1) {
				throw new PersistenceException(
						2,
						"UserGroupDB.create(): No rows added for user group "+ug.getName());
			}
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.create(): "+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.create():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.create():Cannot close Connection\n"+e.getMessage());
				}
			}
		}	
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#loadGroup(long)
	 */
	@Override
	public UserGroup loadGroup(long groupId) {
		// Only returned once a row was found; a missing group ends in PersistenceException with
		// code 3 rather than an empty object.
		UserGroup group = new UserGroup(); 

		PreparedStatement stmt = null;
		ResultSet res = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			stmt = con.prepareStatement(SELECT_USER_GROUP);	
			stmt.setLong(1, groupId);

			res = stmt.executeQuery();

			if (res.next()) {
				group.setName(res.getString(1));
				group.setDescription(res.getString(2));
				group.setUserGroupId(groupId);

				// A second matching row is only logged; the values of the first row are kept.
				if (res.next()) log.warn("UserGroupDB.load(): Multiple rows matching user group "+groupId+" found in the storage");

				// getMembers takes a second pooled connection while this method still holds its
				// own, so a load briefly needs two connections at once.
				group.setItems(getMembers(groupId));
			}
			else throw new PersistenceException(3, 
					"UserGroupDB.load(): user group with id "+groupId+" not found in the storage");
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.load(): "+e.toString(), stmt);
		}
		finally {
			if (res != null) {
				try {
					res.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.load():Cannot close ResultSet\n"+e.getMessage());
				}
			}
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.load():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.load():Cannot close Connection\n"+e.getMessage());
				}
			}
		}

		return group;
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#loadAsListItem(long)
	 */
	@Override
	public ListItem loadAsListItem(long groupId) {
		PreparedStatement stmt = null;
		ResultSet res = null;
		Connection con = null;

		// On every normal return this has been assigned, because the not-found branch throws.
		ListItem group = null;
		try {
			con = ConnectionPool2.getConnection();
			stmt = con.prepareStatement(SELECT_USER_GROUP);	
			stmt.setLong(1, groupId);

			res = stmt.executeQuery();

			if (res.next()) {
				// Only the name column is used; the description fetched by the shared query is
				// ignored.
				group = new ListItem(groupId, res.getString(1));
				if (res.next()) log.warn("UserGroupDB.loadAsListItem(): Multiple rows matching user group "+groupId+" found in the storage");
			}
			else throw new PersistenceException(3, 
					"UserGroupDB.load(): user group with id "+groupId+" not found in the storage");
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.loadAsListItem(): "+e.toString(), stmt);
		}
		finally {
			if (res != null) {
				try {
					res.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.loadAsListItem():Cannot close ResultSet\n"+e.getMessage());
				}
			}
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.loadAsListItem():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.loadAsListItem():Cannot close Connection\n"+e.getMessage());
				}
			}
		}

		return group;
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#loadAllGroups()
	 */
	@Override
	public ArrayList loadAllGroups() {
		// The capacity of 5 is only an initial size. The query has no ORDER BY, so list order is
		// whatever the database returns, and an empty table gives an empty list.
		ArrayList userGroups = new ArrayList(5);

		PreparedStatement stmt = null;
		ResultSet res = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			stmt = con.prepareStatement(SELECT_ALL_USER_GROUPS);

			res = stmt.executeQuery();

			while (res.next()) {
				// Items hold just id and name; descriptions and members are not loaded here.
				userGroups.add(new ListItem(res.getLong(1), res.getString(2)));
			}
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.loadAllGroups():"+e.toString(), stmt);
		}
		finally {
			if (res != null) {
				try {
					res.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.loadAllGroups():Cannot close ResultSet\n"+e.getMessage());
				}
			}
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.loadAllGroups():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.loadAllGroups():Cannot close Connection\n"+e.getMessage());
				}
			}
		}
		return userGroups;
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#deleteGroup(long)
	 */
	@Override
	public void deleteGroup(long groupId) {
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			// delete permissions granted to this user group
			//
			UserDB permStorage = new UserDB();
			// Permissions are removed first through UserDB, before this method takes its own
			// connection; if that call throws, no member or group rows are deleted.
			permStorage.deletePermissionsOfType(1, groupId); 

			con = ConnectionPool2.getConnection();

			// delete group members
			//
			stmt = con.prepareStatement(DELETE_GROUP_MEMBERS);
			stmt.setLong(1, groupId);
			stmt.executeUpdate();
			// Closing and nulling here lets the variable hold the second statement, keeps the
			// finally from closing this one again, and makes the catch receive null if the next
			// prepare fails.
			stmt.close(); stmt = null;

			// delete user group
			//
			stmt = con.prepareStatement(DELETE_USER_GROUP);
			stmt.setLong(1, groupId);
			int numRows = stmt.executeUpdate();

			// A missing group is only logged, so deleting an unknown id completes without an
			// exception.
			if (numRows < 1) log.warn("UserGroupDB.delete(): No rows removed for user group "+groupId);
			else if (numRows > 1) log.warn("UserGroupDB.delete(): multiple rows removed for user group "+groupId);
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.delete(): "+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.delete():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.delete():Cannot close Connection\n"+e.getMessage());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#updateGroup(com.bridalix.survey.business.UserGroup)
	 */
	@Override
	public void updateGroup(UserGroup userGroup) {
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();
			stmt = con.prepareStatement(UPDATE_USER_GROUP);
			stmt.setString(1, userGroup.getName());
			stmt.setString(2, userGroup.getDescription());
			// The id binds the WHERE clause as the third parameter, after name and description.
			stmt.setLong(3, userGroup.getUserGroupId());

			int numRows = stmt.executeUpdate();
			// Neither zero nor several updated rows raises an error, so updating a group that does
			// not exist returns normally with only a warning.
			if (numRows < 1) {
				log.warn("UserGroupDB.update(): No rows matching user group "+userGroup.getUserGroupId()+" updated in the storage");
			}
			else if (numRows > 1) {
				log.warn("UserGroupDB.update(): multiple rows matching user group "+userGroup.getUserGroupId()+" updated in the storage");
			}
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.update(): "+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.update():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.update():Cannot close Connection\n"+e.getMessage());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#addGroupMember(long, long)
	 */
	@Override
	public void addGroupMember(long userGroupId, long userId) {
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();
			
			// Member row ids come from sequence 30, separate from the group ids drawn in
			// createGroup.
			long groupMemberId = SequenceManager.nextId(30);
			
			// No existing membership is checked, so adding the same user twice inserts a second
			// row unless the database rejects it; getMembers would still show that user once.
			stmt = con.prepareStatement(INSERT_GROUP_MEMBER);
			stmt.setLong(1, groupMemberId);
			stmt.setLong(2, userId);
			stmt.setLong(3, userGroupId);

			int res = stmt.executeUpdate();
			// As in createGroup, a count other than one is turned into PersistenceException code
			// 2.
			if (res != 1) {
				throw new PersistenceException(
						2,
						"UserGroupDB.addGroupMember(): user "+userId+" has not been added to the group "+userGroupId);
			}
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.addGroupMember(): "+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.addGroupMember():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.addGroupMember():Cannot close Connection\n"+e.getMessage());
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.bridalix.survey.persistence.UserGroupStorage#deleteGroupMember(long, long)
	 */
	@Override
	public void deleteGroupMember(long userGroupId, long userId) {
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = ConnectionPool2.getConnection();

			stmt = con.prepareStatement(DELETE_GROUP_MEMBER);
			// The user id binds first because the WHERE clause names UserId before UserGroupId.
			stmt.setLong(1, userId);
			stmt.setLong(2, userGroupId);
			
			int numRows = stmt.executeUpdate();
			// Any count other than one is only logged: zero when the user was not a member, more
			// than one when duplicate membership rows existed.
			if (numRows != 1) {
				log.warn("UserGroupDB.deleteGroupMember(): No rows have been removed for member "+userId+", user group "+userGroupId);
			}
		}
		catch (SQLException e) {
			throw new PersistenceException("UserGroupDB.deleteGroupMember(): "+e.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try { 
					stmt.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.deleteGroupMember():Cannot close PreparedStatement\n"+e.getMessage());
				}
			}
			if (con != null) {
				try { 
					con.close(); 
				}
				catch (Exception e) {
					log.warn("UserGroupDB.deleteGroupMember():Cannot close Connection\n"+e.getMessage());
				}
			}
		}
	}

}
