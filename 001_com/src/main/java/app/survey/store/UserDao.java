/*
 * Stores and loads user records with JDBC, together with each user's resource-permission rows,
 * attribute rows and group memberships. Each public method opens a connection from
 * ConnectionPoolManager, unless the caller passes one in. It prepares a statement whose text comes
 * from Strings.StringTable, maps the rows into User, ListItem or id lists, and closes the result
 * set, statement and connection in a finally block. Any SQLException is wrapped in a
 * SurveyException that carries the failing statement. Insert, find and save pass their one
 * connection to private helpers for permission and attribute rows. Saving deletes those rows and
 * re-inserts them from the in-memory User, so the object's contents replace what was stored.
 */
package app.survey.store;

import errors.SurveyException;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UserInfo;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance state, so any instance behaves the same. The only field besides the SQL
 * constants is the static logger that every method shares.
 */
public class UserDao implements DataStore.UserStore {
	/**
	 * The five parameters are, in order: new id, login, user name, password and encryption key.
	 */
	private static final String INSERT_USER_SQL = "INSERT INTO OPS_User (UserId, Login, UserName, Password, EncryptionKey) VALUES (?, ?, ?, ?, ?)"; 
	/**
	 * The UserId > 0 condition leaves out rows whose id is zero or negative.
	 */
	private static final String SELECT_USER_IDS_SQL = "SELECT UserId, Login, UserName FROM  OPS_User WHERE UserId > 0"; 
	/**
	 * Has the same filter and columns as the unordered list query, with rows sorted by Login.
	 */
	private static final String SELECT_USERS_ORDERED_SQL = 
		"SELECT UserId, Login, UserName " + 
		" FROM  OPS_User WHERE UserId > 0" +
		" ORDER BY Login"; 
	/**
	 * Binds the same pattern to both LIKE parameters. Any wildcards must already be part of the
	 * bound value.
	 */
	private static final String SEARCH_USERS_SQL =
		"SELECT UserId, Login, UserName" +
		" FROM OPS_User WHERE UserId > 0" +
		" AND (Login LIKE ? OR UserName LIKE ?)";
	/**
	 * Joins users to their group-membership rows. The third parameter limits the result to one
	 * group.
	 */
	private static final String SEARCH_USERS_WITH_GROUP_SQL = 
		"SELECT U.UserId, U.Login, U.UserName, UG.UserGroupId" + 
		" FROM \tOPS_User U, OPS_UserGroupMember UG" +
		" WHERE" +
		" \tU.UserId = UG.UserId AND" +
		" \t(U.Login LIKE ? OR U.UserName LIKE ?) AND" +
		" \tUG.UserGroupId = ? ";
	/**
	 * Returns Login, UserName, Password and EncryptionKey as columns 1 to 4 for a single UserId.
	 */
	private static final String SELECT_USER_LOGIN_SQL =
		"SELECT Login, UserName, Password, EncryptionKey" + 
		" FROM\tOPS_User WHERE" + 
		" \tUserId = ?";
	/**
	 * Login comes back as column 1 and UserId as column 2, the reverse of the id-based lookup.
	 */
	private static final String SELECT_USER_BY_LOGIN_SQL =
		"SELECT Login, UserId, UserName, Password, EncryptionKey" + 
		" FROM\tOPS_User WHERE" + 
		" \tLogin = ?";
	/**
	 * UserId is the fifth and last parameter. The first four are the new column values.
	 */
	private static final String UPDATE_USER_SQL = 
		"UPDATE OPS_User SET" +
		" \tLogin = ?," +
		" UserName = ?," +
		" Password = ?," +
		" EncryptionKey = ?" + 
		" WHERE\tUserId = ? ";
	private static final String DELETE_USER_SQL =
		"DELETE FROM OPS_User WHERE UserId = ?";
	private static final String DELETE_USER_GROUP_MEMBERS_SQL =
		"DELETE FROM OPS_UserGroupMember WHERE UserId = ?";
	
	/**
	 * The parameter order is id, resource type, resource id, permission text and owning user.
	 */
	private static final String INSERT_RESOURCE_PERMISSION_SQL =
		"INSERT INTO OPS_ResourcePermission (" +
		" \tResourcePermissionId, ResourceType," +
		" ResourceId, PermissionList, UserId)" +
	 	" VALUES (?, ?, ?, ?, ?)";	 
	/**
	 * Column 1 is the permission row id, followed by type, resource id and the permission text.
	 */
	private static final String SELECT_USER_PERMISSIONS_SQL =
		"SELECT ResourcePermissionId," +
		" ResourceType, ResourceId, PermissionList" + 
		" FROM\tOPS_ResourcePermission WHERE" + 
		" UserId = ?";
	private static final String DELETE_USER_PERMISSIONS_SQL =
		"DELETE FROM OPS_ResourcePermission WHERE UserId = ? ";
	private static final String DELETE_RESOURCE_PERMISSIONS_SQL = 
		"DELETE FROM OPS_ResourcePermission WHERE" +
		" ResourceType = ? AND ResourceId = ?";
	
	private static final String DELETE_RESOURCE_PERMISSION_FOR_USER_SQL =
		"DELETE FROM OPS_ResourcePermission WHERE" +
		" ResourceType = ? AND ResourceId = ? AND UserId = ?";
	/**
	 * Note the parameter order: ResourceId comes first and ResourceType second.
	 */
	private static final String SELECT_USER_IDS_BY_RESOURCE_SQL =
		"SELECT UserId FROM OPS_ResourcePermission" +
		" WHERE ResourceId = ? AND ResourceType = ?";
	/**
	 * The [IDS] marker is plain text inside the SQL. It has to be replaced with a condition
	 * fragment before the statement is prepared, and the resource type is fixed at 2.
	 */
	private static final String SELECT_USER_IDS_BY_RESOURCE_IDS_SQL = 
		"SELECT UserId FROM OPS_ResourcePermission" +
		" WHERE [IDS] ResourceType = 2";
	/**
	 * Finds users who hold type-1 permissions on any group the given user belongs to, by joining
	 * permissions, groups and group members.
	 */
	private static final String SELECT_GROUP_MEMBER_USER_IDS_SQL = 
		"SELECT RP.UserId FROM OPS_ResourcePermission RP, OPS_UserGroup UG, OPS_UserGroupMember UGM" + 
		" WHERE RP.ResourceId = UG.UserGroupId AND RP.ResourceType = 1 AND" + 
		" UG.UserGroupId = UGM.UserGroupId AND UGM.UserId = ? ";
		

	/**
	 * Seven parameters, with UserId last at position 7. Positions 3 to 6 hold the typed value
	 * columns.
	 */
	private static final String INSERT_USER_ATTRIBUTE_SQL = 
		"INSERT INTO OPS_UserAttribute (" +
		"UserAttributeId, AttributeName, StringValue, LongValue," +
		" BigTextValue, FloatValue, UserId)" +
		" VALUES\t(?, ?, ?, ?, ?, ?, ?) ";
	/**
	 * Sets only LongValue for one named attribute of one user. The parameters are value, name and
	 * user id.
	 */
	private static final String UPDATE_USER_ATTRIBUTE_LONG_SQL =
		"UPDATE OPS_UserAttribute SET " +
		"\tLongValue = ? WHERE " +
		"\tAttributeName = ? AND " + 
		"\tUserId = ?";
	private static final String SELECT_USER_ATTRIBUTES_SQL = 
		"SELECT UserAttributeId, AttributeName," +
		" StringValue, LongValue, BigTextValue, FloatValue" + 
		" FROM\tOPS_UserAttribute WHERE" +
		" \tUserId = ? ";
	private static final String SELECT_ATTRIBUTE_NAMES_SQL = 
		"SELECT AttributeName FROM\tOPS_UserAttribute WHERE " +
		"\tUserId = ? ";
	
	private static final String DELETE_USER_ATTRIBUTES_SQL = 
		"DELETE FROM OPS_UserAttribute WHERE " +
		"\tUserId = ? ";
	private static final String DELETE_USER_ATTRIBUTE_SQL = 
		"DELETE FROM OPS_UserAttribute WHERE " +
		"\tAttributeName = ? AND UserId = ? ";
		
	/**
	 * Returns one UserGroupId row per membership of the user.
	 */
	private static final String SELECT_USER_GROUP_IDS_SQL = 
		"SELECT UserGroupId FROM\tOPS_UserGroupMember WHERE UserId = ?";
		
	private static final String COUNT_USER_BY_LOGIN_SQL = 
		"SELECT COUNT(*) FROM\tOPS_User WHERE " +
		"\tLogin = ? ";
	
	/**
	 * Counts attribute rows whose StringValue matches a LIKE pattern that the caller builds.
	 */
	private static final String COUNT_ATTRIBUTE_STRING_SQL = 
		"SELECT COUNT(*) FROM OPS_UserAttribute WHERE StringValue LIKE ?";		

	/**
	 * Counts users with the same UserId > 0 filter as the list queries.
	 */
	private static final String COUNT_USERS_SQL =
		"SELECT COUNT(*) FROM  OPS_User WHERE UserId > 0"; 

	private static final String SELECT_LOGIN_BY_ID_SQL = 
		"SELECT Login FROM OPS_User WHERE UserId = ? ";

	public UserDao() {	
	}

	/**
	* Lists the ids of the user groups this user belongs to.	
	* @return ArrayList of Long ids
	*/
	@Override
	public ArrayList listGroupIds(long userId) throws SurveyException {
		// Result set, statement and connection start as null so the finally block can tell which
		// of them were actually opened.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		// A user with no memberships gets an empty list, not null.
		ArrayList alst = new ArrayList(1);
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(271735));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			while (rs.next()) {			
				// Each group id is boxed as a Long, matching the element type named in the
				// javadoc.
				alst.add(new Long(rs.getLong(1)));
			}			
		} 
		catch(SQLException ex) {
			// The statement is passed along so the exception can report what was being executed.
			throw new SurveyException(Strings.StringTable.get(271268) + ex.toString(), stmt);
		}
		finally {
			// Resources are closed in reverse order of opening, each in its own try. A failing
			// close is only logged, so it can neither skip the remaining closes nor replace an
			// exception already in flight.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271145) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271183) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271229) + ex.getMessage());
				}
			}
		}
		return alst;
	}	

	/**
	* Inserts a user record into the database.	
	*/
	@Override
	public void insertUser(User user) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {		
			conn = ConnectionPoolManager.openConnection();								
			// The id comes from SequenceGenerator with key 6 on the same connection. It is set on
			// the user before the insert so the permission and attribute helpers, and the caller,
			// see the new id.
			long id = SequenceGenerator.nextId(conn, 6);			
			user.setUserId(id);
			stmt = conn.prepareStatement(Strings.StringTable.get(271492));
			stmt.setLong(1, id);
			stmt.setString(2, user.getLogin());
			stmt.setString(3, user.getUserName());
			stmt.setString(4, user.getPassword());
			// The encryption-key column is always written as an empty string, whatever key the
			// User object holds.
			stmt.setString(5, "");
			int res = stmt.executeUpdate();
			// Any row count other than exactly one raises error code 2 with the login appended.
			if (res != 1) {
				throw new SurveyException(2,						
					Strings.StringTable.get(271587) + user.getLogin());				
			}			
			// Permissions are written before attributes, both keyed by the new id.
			// insertPermissions also stores each new permission-row id back into its
			// ResourcePermissions object.
			insertPermissions(conn, user.getResourcePermissionsList(), user.getUserId());
			saveAttributes(conn, user);
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(271717) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271628) + ex.getMessage());
				}
			}				
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271676) + ex.getMessage());
				}
			}
		}
	}

	/**
	* Finds a User using his id.
	* @param userId The id of the user.	
	* @return The user with the id.
	*/
	@Override
	public User findUser(long userId) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		User user;
		try {		
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(112888));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();				
			// Only the first row is mapped. A second row is logged as a warning and otherwise
			// ignored.
			if (rs.next()) {
				user = new User();
				user.setUserId(userId);
				user.setLogin(rs.getString(1));
				user.setUserName(rs.getString(2));
				user.setPassword(rs.getString(3));
				user.setEncryptionKey(rs.getString(4));			
				if(rs.next()) {
					log.warn(Strings.StringTable.get(271445) + userId + Strings.StringTable.get(121856));
				}			
			}
			else {
				// A missing user raises code 3 with error level 1. It is not an SQLException, so
				// it passes through the catch below unchanged, and the finally block still closes
				// everything.
				SurveyException ex2 = new SurveyException(3,						
					Strings.StringTable.get(271416) + userId + Strings.StringTable.get(173901));
				ex2.setErrorLevel(1);
				throw ex2;
			}						
			// The helpers reuse this connection while the first result set is still open. They
			// close only their own statements, not the connection.
			user.setResourcePermissionsList(loadPermissions(conn, user.getUserId()));
			loadAttributes(conn, user);
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(271268) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271145) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271183) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271229) + ex.getMessage());
				}
			}
		}
		return user;
	}

	/**
	* Finds a User using his login.
	* @param login The login.	
	* @return The user with the login or null if not found.
	*/
	@Override
	public User findUserByLogin(String login) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		User user;
		try {		
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(271284));
			stmt.setString(1, login);
			rs = stmt.executeQuery();				
			if (rs.next()) {
				// The login from the database is compared again with String.equals. A row that the
				// query matched but whose Login differs, for example only in letter case, makes
				// the method return null.
				if (!rs.getString(1).equals(login))   // require an exact match of the login
					return null;
				user = new User();
				// The argument is stored as the login. After the equality check it is identical to
				// the stored value.
				user.setLogin(login);
				user.setUserId(rs.getLong(2));
				user.setUserName(rs.getString(3));
				user.setPassword(rs.getString(4));
				user.setEncryptionKey(rs.getString(5));			
				if(rs.next()) {
					log.warn(Strings.StringTable.get(271371) + login + Strings.StringTable.get(77960));
				}			
				// The result set and statement are closed and nulled here, before the helper
				// queries run on the same connection. Nulling them keeps the finally block from
				// closing them a second time.
				rs.close();
				rs = null;
				stmt.close();
				stmt = null;				
				user.setResourcePermissionsList(loadPermissions(conn, user.getUserId()));
				loadAttributes(conn, user);
			}
			else {
				// Returning inside the try still runs the finally block, which closes the
				// statement and connection.
				return null;
			}			

			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(271268) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271145) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271183) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271229) + ex.getMessage());
				}
			}
		}
		return user;
	}
		
	/**
	* Lists all users.	
	* @return ArrayList of all users, the items of the list are of type
	* ListItem
	* @see ListItem
	*/
	@Override
	public ArrayList listUsers() throws SurveyException {
		// Each row becomes a ListItem built from id and login, with the user name attached as its
		// attribute.
		ArrayList alst = new ArrayList(10);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {		
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(270883));
			rs = stmt.executeQuery();				
			while (rs.next()) {
				ListItem li = new ListItem(rs.getLong(1), rs.getString(2));
				li.setAttribute(rs.getString(3));
				alst.add(li);
			}			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(271268) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271145) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271183) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271229) + ex.getMessage());
				}
			}
		}
		return alst;
	}
	
	/* returns a HashMap mapping userId (Long) to User (ListItem) */
	public HashMap mapUsers() throws SurveyException {
		// Uses the same rows as listUsers, keyed by the boxed id. If a duplicate id appeared, the
		// later row would overwrite the earlier one.
		HashMap hmap = new HashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {		
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(270883));
			rs = stmt.executeQuery();				
			while (rs.next()) {
				ListItem li = new ListItem(rs.getLong(1), rs.getString(2));
				li.setAttribute(rs.getString(3));
				hmap.put(new Long(rs.getLong(1)), li);
			}			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(271114) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270946) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270999) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(271060) + ex.getMessage());
				}
			}
		}
		return hmap;
	}

	/**
	* Returns a paginated list of users
	* @param from The start record number of the list
	* @param howMany The number of records in the list
	* @return ArrayList of all users, the items of the list are of type
	* ListItem
	* @see ListItem
	*/
	public ArrayList listUsersPage(int from, int howMany) throws SurveyException {
		// howMany sets the initial capacity. A negative value makes the ArrayList constructor
		// throw IllegalArgumentException before any query runs.
		ArrayList alst = new ArrayList(howMany);
		PagedStatement pagedStatement = null;
		ResultSetReader pResult = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();			
			// PagedStatement takes the query text with from and howMany and returns only that
			// window of rows through its own reader.
			pagedStatement = new PagedStatement(Strings.StringTable.get(270649), from, howMany);
			pagedStatement.prepare(conn);
			pResult = pagedStatement.executeQuery(conn);									
			ListItem li;
			while (pResult.next()) {
				li = new ListItem(pResult.getLong(1), pResult.getString(2));
				li.setAttribute(pResult.getString(3));
				alst.add(li);
			}
		}
		catch(SQLException ex) {
			// No PreparedStatement exists at this level, so null is passed where the other methods
			// pass the statement.
			throw new SurveyException(Strings.StringTable.get(270863) + ex.toString(), null);
		}
		finally {
			// The reader is closed first, then the paged statement through closeStatement, then
			// the connection.
			if (pResult != null) {
				try {
					pResult.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270728) + ex.getMessage());
				}
			}
			if (pagedStatement != null) {
				try {
					pagedStatement.closeStatement();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270770) + ex.getMessage());
				}
			}

			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270820) + ex.getMessage());
				}
			}
		}
		return alst;
	}
	
	/**
	* Finds users by searching from Login or UserName	
	* @param query The search string
	* @return ArrayList of all users matching the query, the items of the list 
	* are of type ListItem
	* @see ListItem
	*/
	public ArrayList searchUsers(String query, long groupId) 
	    throws SurveyException {
		ArrayList alst = new ArrayList(10);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		String q = null;
		try {
			// The search text is wrapped on both sides in the same Strings.StringTable entry. A
			// null query is concatenated as the text "null".
			q = Strings.StringTable.get(81589) + query + Strings.StringTable.get(81589);
			conn = ConnectionPoolManager.openConnection();
			// A positive groupId selects the group-joined statement with three parameters. Zero or
			// a negative id searches all users with two parameters.
			if (groupId > 0) {
				stmt = conn.prepareStatement(Strings.StringTable.get(270160));
				stmt.setString(1, q);
				stmt.setString(2, q);
				stmt.setLong(3, groupId);
			}
			else {
				stmt = conn.prepareStatement(Strings.StringTable.get(270350));
				stmt.setString(1, q);				
				stmt.setString(2, q);
			}
			rs = stmt.executeQuery();				
			while (rs.next()) {
				ListItem li = new ListItem(rs.getLong(1), rs.getString(2));
				li.setAttribute(rs.getString(3));
				alst.add(li);
			}			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(270618) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270450) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270503) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270564) + ex.getMessage());
				}
			}
		}
		return alst;		
	}
	
	/**
	* Returns the number of users	
	* @return user count
	*/
	@Override
	public int countUsers() throws SurveyException {		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;		
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(269921));			
			rs = stmt.executeQuery();				
			// The result of next() is not checked. The count query is expected to return exactly
			// one row.
			rs.next();
			// The count is returned from inside the try, and the finally block still releases all
			// three resources.
			return rs.getInt(1);
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(270131) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269969) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270020) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(270079) + ex.getMessage());
				}
			}
		}		
	}
	

	/**
	* Checks if the login is available
	* @param login
	* @return true if the count found for the login is zero, otherwise false		
	*/
	@Override
	public boolean isLoginAvailable(String login) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;		
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(269698));
			stmt.setString(1, login);
			rs = stmt.executeQuery();				
			rs.next();
			int count = rs.getInt(1);
			// Any nonzero count means the login is taken. A count of zero falls through to the
			// final return true after cleanup.
			if (count != 0) return false;							
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(269896) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269746) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269793) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269848) + ex.getMessage());
				}
			}
		}
		return true;
	}
	
	/**
	* Returns true if the count found for the given prefix is zero		
	*/
	public boolean isPrefixAvailable(String prefix) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;		
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(269459));
			// Unlike searchUsers, the Strings.StringTable entry is appended only after the prefix,
			// not before it.
			stmt.setString(1, prefix + Strings.StringTable.get(81589));
			rs = stmt.executeQuery();				
			rs.next();
			int count = rs.getInt(1);
			if (count != 0) return false;							
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(269673) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269523) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269570) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269625) + ex.getMessage());
				}
			}
		}
		return true;
	}
	

	/**
	* Updates a user in the database	
	*/
	@Override
	public void saveUser(User user) throws SurveyException {
		PreparedStatement stmt = null;		
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(Strings.StringTable.get(269004));
			stmt.setString(1, user.getLogin());
			stmt.setString(2, user.getUserName());
			stmt.setString(3, user.getPassword());
			stmt.setString(4, user.getEncryptionKey());
			stmt.setLong(5, user.getUserId());
			int res = stmt.executeUpdate();
			// Zero or several updated rows are only logged. The method goes on to rewrite
			// attributes and permissions either way.
			if (res < 1)
				log.warn(Strings.StringTable.get(269323) + user.getUserId());
			else if (res > 1)
				log.warn(Strings.StringTable.get(269366) + user.getUserId());

			// Stored attributes and permissions are deleted first and then re-inserted from the
			// User object. Anything missing from the object is gone afterwards, and each
			// permission row gets a fresh id.
			deleteAllAttributes(conn, user.getUserId());
			deletePermissions(conn, user.getUserId());
			saveAttributes(conn, user);
			insertPermissions(conn, user.getResourcePermissionsList(), user.getUserId());
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(269305) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269210) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269415) + ex.getMessage());
				}
			}
		}
	}
	
	
	/**
	* Saves user info in the database	
	*/
	@Override
	public void saveUserDetails(User user) throws SurveyException {
		PreparedStatement stmt = null;		
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			// Uses the same update statement and bindings as saveUser.
			stmt = conn.prepareStatement(Strings.StringTable.get(269004));
			stmt.setString(1, user.getLogin());
			stmt.setString(2, user.getUserName());
			stmt.setString(3, user.getPassword());
			stmt.setString(4, user.getEncryptionKey());
			stmt.setLong(5, user.getUserId());
			int res = stmt.executeUpdate();
			if (res < 1)
				log.warn(Strings.StringTable.get(269100) + user.getUserId());
			else if (res > 1)
				log.warn(Strings.StringTable.get(269152) + user.getUserId());			

			// Only attribute rows are replaced. Permission rows stay as they are, which is the
			// difference from saveUser.
			deleteAllAttributes(conn, user.getUserId());
			saveAttributes(conn, user);
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(269305) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269210) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(269261) + ex.getMessage());
				}
			}
		}
	}
	
	
	/**
	* Deletes a user from the system	
	*/
	@Override
	public void deleteUser(long userId) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();

			// Attribute and permission rows are removed before the two further deletes that
			// follow.
			deleteAllAttributes(conn, userId);
			deletePermissions(conn, userId);

			stmt = conn.prepareStatement(Strings.StringTable.get(268718));
			stmt.setLong(1, userId);
			stmt.executeUpdate();						
			// The first statement is closed and nulled so that the finally block only closes the
			// second one.
			stmt.close();
			stmt = null;

			// delete recent items
			new RecentItemStore().deleteRecentItems(userId);
			
			// Only this second delete's row count is checked. Zero or several rows produce a
			// warning, not an exception.
			stmt = conn.prepareStatement(Strings.StringTable.get(268767));
			stmt.setLong(1, userId);
			
			int res = stmt.executeUpdate();
			if (res < 1) {
				log.warn(Strings.StringTable.get(268805) + userId);     
			}
			else if (res > 1)
				log.warn(Strings.StringTable.get(268848) + userId);
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(268986) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(268897) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(268945) + ex.getMessage());
				}
			}
		}
	}


	@Override
	public void addMembership(int groupId, long userId)	throws SurveyException {
		// Passing a null connection makes the overload open its own connection and close it again.
		addMembership(groupId, userId, null);
	}


	/**
	 * closeConn records whether this method owns the connection. A connection passed in by the
	 * caller is left open for the caller to close.
	 */
	@Override
	public void addMembership(int groupId, long userId, Connection conn)
	throws SurveyException {
		PreparedStatement stmt = null;
		boolean closeConn = false;

		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}

			stmt = conn.prepareStatement(Strings.StringTable.get(268501));
			// The group id is bound as an int in position 1 and the user id as a long in position
			// 2.
			stmt.setInt(1, groupId);
			stmt.setLong(2, userId);
			stmt.executeUpdate();
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(268689) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(268578) + ex.getMessage());
				}
			}
			if (closeConn && conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(268637) + ex.getMessage());
				}
			}
		}
	}




	/* Loads the resource permissions of a user	
	*/
	private ArrayList loadPermissions(Connection conn, long userId)
	    throws SurveyException {		
		// Runs on the caller's connection and closes only its own statement and result set.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList alist = new ArrayList(5);
		ResourcePermissions resourcePerms = null;
		try {
			stmt = conn.prepareStatement(Strings.StringTable.get(268193));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				resourcePerms = new ResourcePermissions();
				// The permission row id in column 1 is stored as the ResourcePermissions
				// timestamp. insertPermissions uses the same field to store the new row id.
				resourcePerms.setTimestamp(rs.getLong(1));
				resourcePerms.setResourceType(rs.getInt(2));
				resourcePerms.setResourceId(rs.getLong(3));
				// Parses the text that insertPermissions wrote with getPermissions().toString().
				// If parsing fails with a BusinessException, the method raises SurveyException
				// with code 2.
				resourcePerms.setPermissionsFromString(rs.getString(4));
				alist.add(resourcePerms);
			}
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(268414) + ex.toString(), stmt);
		}
		catch (BusinessException ex) {
			throw new SurveyException(2, Strings.StringTable.get(268441) + ex.getMessage());
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(268308) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(268357) + ex.getMessage());
				}
			}
		}
		return alist;
	}



	/**
	* Collects ids for the given id and resource type. For folders, surveys
	* and usages the folder and its ancestor folders are queried as well.
	* @param conn may be null, then a connection is opened and closed here.
	*/
	public com.bridalix.survey.util.LongList 
		collectGroupIds(Connection conn, long userId, long resourceType)
		throws SurveyException {		
		// Opens its own connection only when conn is null, and closes it only in that case.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean closeConn = false;
		com.bridalix.survey.util.LongList rset = new com.bridalix.survey.util.LongList();
		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// Type 12 uses a statement bound with only the id. Every other type binds the id
			// followed by resourceType.
			if (resourceType == 12L) {
				if (log.isDebugEnabled())
					log.debug(Strings.StringTable.get(115084) + userId);
				stmt = conn.prepareStatement(Strings.StringTable.get(115129));
				stmt.setLong(1, userId);						
			}
			else {
				if (log.isDebugEnabled())
					log.debug(Strings.StringTable.get(115338) + resourceType +
						Strings.StringTable.get(6243) + userId);
				stmt = conn.prepareStatement(Strings.StringTable.get(115392));
				stmt.setLong(1, userId);
				stmt.setLong(2, resourceType);			
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				Long resourceId = new Long(rs.getLong(1));
				rset.add(resourceId);				
			}
			// These explicit closes are not followed by nulling, so the finally block closes the
			// same objects again. Under JDBC, closing an already closed ResultSet or Statement has
			// no effect.
			rs.close();
			stmt.close();

			// Only types 2, 3 and 11 also collect ancestor folders. For type 2 the userId argument
			// itself is taken as the folder id; for 3 and 11 it is mapped to a folder through
			// SurveyManager2.getSurveyFolderId.
			if (resourceType == 2L ||
				resourceType == 3L ||
				resourceType == 11L) {				
			
				if (log.isDebugEnabled())
					log.debug(Strings.StringTable.get(115476) + resourceType +
					Strings.StringTable.get(6243) + userId);

				/* 
				Collect the folder and all of its ancestor folders.
				*/					  
				long currId;
				com.bridalix.survey.util.LongList nset = new com.bridalix.survey.util.LongList();

				// Type 2 takes the argument itself as the starting folder. Types 3 and 11 map it
				// to a folder with SurveyManager2.getSurveyFolderId. The else branch is never
				// reached inside this if.
				if (resourceType == 2L)
					currId = userId;
				else if (resourceType == 3L ||
							resourceType == 11L)
					currId = SurveyManager2.getSurveyFolderId(userId);
				else 
					currId = 0;

				if (log.isDebugEnabled())
					log.debug(Strings.StringTable.get(115570) + currId);

				// A starting id of 0 is left out of the list, but the loop below still runs,
				// because 0 is not -1.
				if (currId != 0)
					nset.add(new Long(currId));
				// Walks up the parent chain until the parent id is -1, and adds -1 as the last
				// element. Example: folder 5 with parent 3, whose parent is -1, gives the list [5,
				// 3, -1].
				while (currId != -1) {
					currId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), currId).getParentFolderId();
					nset.add(new Long(currId));
				}

				/* 
				Put the collected folder ids into the query and add its results.
				*/
				if (0 < nset.size()) {
					// Builds a condition fragment out of Strings.StringTable entries. It has a
					// separator between consecutive ids, a prefix entry before each id, and two
					// closing parts that include SqlHelper.databaseType(). The fragment then
					// replaces a marker in gSql.
					String gSql = Strings.StringTable.get(115653);
					StringBuffer sb2 = new StringBuffer();

					sb2.append(Strings.StringTable.get(1226));
					// The ids are longs, so only digits and a minus sign are spliced into the SQL
					// text.
					for (int i = 0; i < nset.size(); i++) {
						if (0 < i)
							sb2.append(Strings.StringTable.get(115724));
						sb2.append(Strings.StringTable.get(115729)).append(nset.get(i));
					}
					sb2.append(Strings.StringTable.get(115743));					
					sb2.append(SqlHelper.databaseType()).append(Strings.StringTable.get(115751));
					sb2.append(Strings.StringTable.get(115724));
					sb2.append(SqlHelper.databaseType()).append(Strings.StringTable.get(115782));
					sb2.append(Strings.StringTable.get(115813));

					String finalGSql = StringUtils.replace(gSql, Strings.StringTable.get(115820), sb2.toString());
					if (log.isDebugEnabled())
						log.debug(Strings.StringTable.get(115826) + finalGSql);

					stmt = conn.prepareStatement(finalGSql);	
					rs = stmt.executeQuery();			
					while (rs.next()) {
						// addIfAbsent keeps an id already collected by the first query from
						// appearing twice.
						rset.addIfAbsent(new Long(rs.getLong(1)));				
					}
					rs.close();	
					stmt.close();						
				}
			}
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(116103) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(115901) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(115963) + ex.getMessage());
				}
			}
			if (closeConn && conn != null) {
				try {
					conn.close();
				}
				catch (SQLException ex) {
					log.warn(Strings.StringTable.get(116033) + ex.toString());
				}
			}
		}
		return rset;		
	}




	/* Inserts the resource permissions of a user	
	*/
	private void insertPermissions(Connection conn, ArrayList permissions, long userId)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		ResourcePermissions resourcePerm = null;				
		long rpId;		
		try {
			// A null list inserts nothing. Returning here still runs the finally block, where stmt
			// is still null.
			if (permissions == null)	return;

			for (int i = 0; i < permissions.size(); i++) {
				// insert resource permission
				resourcePerm = (ResourcePermissions)permissions.get(i);							
				// Every permission row gets its own id from SequenceGenerator key 27, and that id
				// is written back to the object as its timestamp.
				rpId = SequenceGenerator.nextId(conn, 27);
				resourcePerm.setTimestamp(rpId);				
				// A new statement is prepared for each row and closed right after its insert, so
				// the finally block only has to close one that failed partway.
				stmt = conn.prepareStatement(Strings.StringTable.get(114844));
				stmt.setLong(1, rpId);			
				stmt.setInt(2, resourcePerm.getResourceType());
				stmt.setLong(3, resourcePerm.getResourceId());
				// The permissions are stored as text, in the form that loadPermissions reads back
				// with setPermissionsFromString.
				stmt.setString(4, resourcePerm.getPermissions().toString());
				stmt.setLong(5, userId);
				log.debug(Strings.StringTable.get(114977) + userId + Strings.StringTable.get(115027)
					+ resourcePerm.getResourceType() + Strings.StringTable.get(115044) + resourcePerm.getResourceId());
				stmt.executeUpdate();
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(115058) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114788) + ex.getMessage());
				}
			}
		}		
	}


	/**
	 * Removes every permission row owned by the user, on the caller's connection. saveUser and
	 * deleteUser call it before writing or removing the user.
	 */
	private void deletePermissions(Connection conn, long userId)
	    throws SurveyException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(Strings.StringTable.get(114735));
			stmt.setLong(1, userId);
			stmt.execute();			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(114702) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114583) + ex.getMessage());
				}
			}
		}
	}

	
	/**
	* @param userId The id of the user
	* @param groupId The group id
	* @param action The value bound as the second parameter
	* @param conn may be null, then a connection is opened and closed here
	*/
	public void removeMembership(long userId, int groupId, long action, Connection conn)
			throws SurveyException {
		PreparedStatement stmt = null;
		boolean closeConn = false;

		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// Binds the group id, the action value and the user id as parameters 1 to 3.
			stmt = conn.prepareStatement(Strings.StringTable.get(114491));
			stmt.setInt(1, groupId);
			stmt.setLong(2, action);
			stmt.setLong(3, userId);			
			stmt.executeUpdate();																		
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(114702) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114583) + ex.getMessage());
				}
			}

			// Closes the connection only if this method opened it.
			if (closeConn && conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114646) + ex.getMessage());
				}
			}
		}
	}


	/**
	* Checks if the user has the attribute with the given name.
	*/
	private boolean attributeExists(Connection conn, String attributeName, long userId)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean exists = false;
		try {
			// Loads every attribute name of the user and compares each one in Java,
			// case-sensitively, with String.equals. It stops at the first match.
			stmt = conn.prepareStatement(Strings.StringTable.get(114289));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (rs.getString(1).equals(attributeName)) {
					exists = true;
					break;
				}
			}
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(114464) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114352) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114404) + ex.getMessage());
				}
			}
		}		
		return exists;
	}


	/*	Load user attributes
	*
	*/
	private void loadAttributes(Connection conn, User user)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Values are written into the UserInfo object the User already holds. Rows whose name
		// matches no special branch fall through to the generic attribute map.
		UserInfo userInfo = user.getUserInfo();
		HashMap chartAttributes = new HashMap();
		String name, value;
		try {
			stmt = conn.prepareStatement(Strings.StringTable.get(114017));
			stmt.setLong(1, user.getUserId());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row is dispatched by its name. Language, email and password key read
				// StringValue (column 3), memo and poll style read BigTextValue (column 5), and
				// folder, created date and last login read LongValue (column 4), matching the
				// columns saveAttributes writes.
				name = rs.getString(2);

				if (name.equals(Strings.StringTable.get(113868))) {
					userInfo.setLanguage(rs.getString(3));				
				}
				else if (name.equals(Strings.StringTable.get(113877))) {
					userInfo.setEmail(rs.getString(3));					
				}
				else if (name.equals(Strings.StringTable.get(113883))) {
					userInfo.setMemo(rs.getString(5));
				}
				else if (name.equals(Strings.StringTable.get(113901))) {
					userInfo.setDefaultFolder(rs.getLong(4));					
				}
				else if (name.equals(Strings.StringTable.get(113912))) {
					userInfo.setCreatedDate(rs.getLong(4));
				}
				else if (name.equals(Strings.StringTable.get(113562))) {
					userInfo.setLastLogin(rs.getLong(4));					
				}
				else if (name.equals(Strings.StringTable.get(113920))) {
					userInfo.setPasswordKey(rs.getString(3));					
				}
				else if (name.startsWith(Strings.StringTable.get(113872))) {
					// chart attribute, stored without its 4-character prefix
					value = rs.getString(3);
					chartAttributes.put(name.substring(4), value);
				}
				else if (name.equals(Strings.StringTable.get(113888))) {
					userInfo.setDefaultPollStyle(rs.getString(5));					
				}
				else {
					userInfo.setAttribute(name, rs.getString(3));					
				}
			}
			/* Don't save empty list of chart attributes */
			if (chartAttributes.size() > 0)
				userInfo.setDefaultChartAttributes(chartAttributes);
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(114257) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114147) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(114198) + ex.getMessage());
				}
			}
		}
	}



	/*	Inserts the user's attributes
	*/
	private void saveAttributes(Connection conn, User user)
	    throws SurveyException {		
		PreparedStatement stmt = null;		
		UserInfo userInfo = user.getUserInfo();	
		String name, value;
		try {
			// One prepared statement is reused for all fixed attributes. Under JDBC a bound
			// parameter keeps its value until it is set again, so each execute inherits every
			// column the previous rows set and this row does not overwrite.
			stmt = conn.prepareStatement(Strings.StringTable.get(113717));
			// The user id goes into position 7 once and stays bound for every fixed row below.
			stmt.setLong(7, user.getUserId());

			/*	Language */
			stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
			name = Strings.StringTable.get(113868);
			stmt.setString(2, name);
			// Concatenating with "" turns a null language into the text "null" rather than SQL
			// NULL.
			stmt.setString(3, "" + userInfo.getLanguage());
			stmt.setLong(4, 0);
			stmt.setString(5, null);
			stmt.setDouble(6, 0);
			stmt.execute();

			/* 	Chart Attributes */
			HashMap chartAttributes = userInfo.getDefaultChartAttributes();
			if (chartAttributes != null && chartAttributes.size() > 0) {
				Iterator it = chartAttributes.keySet().iterator();
				while (it.hasNext()) {
					name = (String)it.next();
					value = (String)chartAttributes.get(name);
					// Chart rows set only id, name and StringValue. LongValue 0, BigTextValue null
					// and FloatValue 0 carry over from the language row.
					stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
					stmt.setString(2, Strings.StringTable.get(113872) + name);
					stmt.setString(3, value);
					stmt.execute();
				}
			}

			/* email */
			String email = userInfo.getEmail();
			// Email is written only when it is non-blank after trimming, so a blank address leaves
			// no row at all.
			if (email != null && !email.trim().equals("")) {
				stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
				stmt.setString(2, Strings.StringTable.get(113877));
				stmt.setString(3, email);
				stmt.execute();
			}

			/* memo */
			String memo = userInfo.getMemo();
			if (memo != null && !memo.trim().equals("")) {
				stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
				stmt.setString(2, Strings.StringTable.get(113883));
				// StringValue is cleared here because the memo goes into BigTextValue. Without
				// this the email or chart value would be copied into this row.
				stmt.setString(3, null);
				stmt.setString(5, memo);
				stmt.execute();
			}

			/* default poll style*/
			String defaultStyle = userInfo.getDefaultPollStyle();
			if (defaultStyle != null && !defaultStyle.trim().equals("")) {
				stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
				stmt.setString(2, Strings.StringTable.get(113888));
				stmt.setString(3, null);
				stmt.setString(5, defaultStyle);
				stmt.execute();
			}

			/* default folder */
			stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
			stmt.setString(2, Strings.StringTable.get(113901));
			// Clearing StringValue and BigTextValue here means the created-date and last-login
			// rows inherit nulls, not the memo or poll-style text.
			stmt.setString(3, null);			
			stmt.setLong(4, userInfo.getDefaultFolder());
			stmt.setString(5, null);
			stmt.execute();	

			/* created date */
			stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
			stmt.setString(2, Strings.StringTable.get(113912));
			// Only the id, the name and LongValue change. Everything else carries over from the
			// default-folder row.
			stmt.setLong(4, userInfo.getCreatedDate());
			stmt.execute();

			/* last login */
			stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
			stmt.setString(2, Strings.StringTable.get(113562));
			stmt.setLong(4, userInfo.getLastLogin());
			stmt.execute();	

			/* password key */
			String passwordKey = userInfo.getPasswordKey();
			if (!Utilities.isNullOrEmpty(passwordKey)) {				
				stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
				stmt.setString(2, Strings.StringTable.get(113920));				
				// LongValue is reset to 0 so the password-key row does not carry the last-login
				// time.
				stmt.setString(3, passwordKey);
				stmt.setLong(4, 0);
				stmt.execute();	
			}

			// The shared statement is closed and nulled before generic attributes are written,
			// which keeps the finally block from closing it twice.
			stmt.close();
			stmt = null;

			/* 	Other user attributes */
			HashMap userAttributes = userInfo.getAttributes();
			if (userAttributes != null && userAttributes.size() > 0) {
				Iterator it2 = userAttributes.keySet().iterator();
				
				while (it2.hasNext()) {
					name = (String)it2.next();
					value = (String)userAttributes.get(name);
					// Each generic attribute uses a fresh statement with all seven parameters
					// bound, so nothing carries over between rows.
					stmt = conn.prepareStatement(Strings.StringTable.get(113717));
					stmt.setLong(7, user.getUserId());
					stmt.setLong(1, SequenceGenerator.nextId(conn, 28));
					stmt.setString(2, name);
					stmt.setString(3, value);
					stmt.setLong(4, 0);
					stmt.setString(5, null);
					stmt.setDouble(6, 0);
					stmt.execute();
					stmt.close();
					stmt = null;
				}	
			}			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(113990) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(113924) + ex.getMessage());
				}
			}
		}		
	}


	public void updateLastLogin(Connection connection, User user)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		boolean createConnection = false;

		try {
			if (connection == null)	{
				createConnection = true;
				connection = ConnectionPoolManager.openConnection();
			}

			// The in-memory user is updated before the database. If the update fails, the object
			// already holds the new time.
			long systemTime = SystemClock.getCurrentTime();
			user.getUserInfo().setLastLogin(systemTime);
			stmt = connection.prepareStatement(Strings.StringTable.get(113477));
			stmt.setLong(1, systemTime);
			// Binds the same name entry that loadAttributes and saveAttributes use for the
			// last-login row.
			stmt.setString(2, Strings.StringTable.get(113562));
			stmt.setLong(3, user.getUserId());
			// The affected row count is not checked. If the user has no such attribute row, no
			// time is stored.
			stmt.execute();
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(113690) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(113573) + ex.getMessage());
				}
			}

			if (createConnection && connection != null) {
				try {
					connection.close();
				}
				catch (SQLException ex) {
					log.warn(Strings.StringTable.get(113633) + ex.toString());
				}
			}
		}
	}


	public void deleteAttribute(String attributeName, long userId)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			// Deletes only when the name is among the user's attributes, as checked by
			// attributeExists on the same connection.
			if (attributeExists(conn, attributeName, userId)) {
				stmt = conn.prepareStatement(Strings.StringTable.get(113269));
				stmt.setString(1, attributeName);
				stmt.setLong(2, userId);
				stmt.execute();
			}
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(113450) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(113340) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {					
					log.warn(Strings.StringTable.get(113400) + ex.getMessage());
				}
			}
		}
	}


	/**
	 * Removes every attribute row of the user on the caller's connection. The save methods call it
	 * before re-inserting.
	 */
	private void deleteAllAttributes(Connection conn, long userId)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(Strings.StringTable.get(113131));
			stmt.setLong(1, userId);			
			stmt.execute();
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(113241) + ex.toString(), stmt);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(113180) + ex.getMessage());
				}
			}
		}
	}


	public boolean userExists(long userId)
	    throws SurveyException {		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;		
		try {
			conn = ConnectionPoolManager.openConnection();
			// Runs the same statement entry as findUser. The user exists if any row comes back,
			// and cleanup still happens in finally.
			stmt = conn.prepareStatement(Strings.StringTable.get(112888));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();				
			if (rs.next())
				return true;
			else
				return false;			
		}
		catch(SQLException ex) {
			throw new SurveyException(Strings.StringTable.get(113109) + ex.toString(), stmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(112968) + ex.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(113012) + ex.getMessage());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception ex) {
					log.warn(Strings.StringTable.get(113064) + ex.getMessage());
				}
			}
		}		
	}


	public String getLogin(long userId)
	    throws SurveyException {		
		try {
			// Passes a null connection to SqlHelper.queryString and maps SQLException to code 2
			// with the user id in the message.
			return SqlHelper.queryString(null, Strings.StringTable.get(112812), userId);
		}
		catch(SQLException ex) {
			throw new SurveyException(2, Strings.StringTable.get(112857) + userId + Strings.StringTable.get(2018) +
				ex.toString());
		}
	}


	/**
	 * A single static logger shared by every method and instance of the class.
	 */
	protected static Logger log = Logger.getLogger(Strings.StringTable.get(112772));

} // UserDao
