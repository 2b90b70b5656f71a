/*
 * Stores and reads user accounts in relational tables through JDBC, together with each user's
 * resource permissions, named attributes and group memberships. Each public method opens a
 * connection from ConnectionPoolManager unless it is handed one, and closes its result set,
 * statement and any connection it opened in a finally block, logging close failures instead of
 * rethrowing them; a SQLException is wrapped in SurveyException. The private helpers
 * loadResourcePermissions, insertResourcePermissions, deleteResourcePermissions,
 * loadUserAttributes, insertUserAttributes and deleteGroupMemberships work on the caller's
 * connection and never close it. That lets saveUser, findUser, findUserByName, updateUser and the
 * delete methods chain several of them over one connection. assignUserRole and updateLastLogin
 * take an optional connection and close it only when they opened it themselves.
 */
package app.survey.store;

import strings.StringTable;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserInfo;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import errors.SurveyException;
import errors.UserDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class UserRepository implements UserDao {
	private static final Logger logger = Logger.getLogger(StringTable.text(3181));

	private static final String INSERT_USER = "INSERT INTO OPS_User (UserId, Login, UserName, Password, EncryptionKey) VALUES (?, ?, ?, ?, ?)";

	private static final String SELECT_USERS_BASIC = "SELECT\tUserId, Login, UserName FROM  OPS_User ";

	private static final String SELECT_USERS_BY_LOGIN_OR_NAME = "SELECT\tUserId, Login, UserName FROM OPS_User WHERE\tLogin LIKE ? OR UserName LIKE ?";

	/**
	 * Inner join through the membership table: the first two placeholders take the same LIKE
	 * pattern for login and user name, the third takes the group id, and the group id is also
	 * returned as a fourth column.
	 */
	private static final String SELECT_USERS_IN_GROUP = "SELECT\tU.UserId, U.Login, U.UserName, UG.UserGroupId FROM \tOPS_User U, OPS_UserGroupMember UG WHERE \tU.UserId = UG.UserId AND \t(U.Login LIKE ? OR U.UserName LIKE ?) AND \tUG.UserGroupId = ? ";

	private static final String SELECT_PASSWORD_BY_ID = "SELECT\tLogin, UserName, Password, EncryptionKey FROM\tOPS_User WHERE \tUserId = ?";

	private static final String SELECT_BY_LOGIN = "SELECT\tLogin, UserId, UserName, Password, EncryptionKey FROM\tOPS_User WHERE \tLogin = ?";

	private static final String UPDATE_USER = "UPDATE\tOPS_User SET \tLogin = ?, "
			+ "\t\tUserName = ?, " + "\t\tPassword = ?, " + "\t\tEncryptionKey = ? " + "WHERE\tUserId = ? ";

	private static final String DELETE_USER = "DELETE FROM OPS_User WHERE UserId = ?";

	private static final String DELETE_USER_GROUP_MEMBERS = "DELETE FROM OPS_UserGroupMember WHERE UserId = ?";

	private static final String INSERT_RESOURCE_PERMISSION = "INSERT INTO OPS_ResourcePermission ( "
			+ "\tResourcePermissionId, ResourceType, ResourceId, PermissionList, UserId) VALUES (?, ?, ?, ?, ?)";

	private static final String SELECT_RESOURCE_PERMISSIONS = "SELECT\tResourcePermissionId, ResourceType, ResourceId, PermissionList FROM\tOPS_ResourcePermission WHERE UserId = ?";

	private static final String DELETE_RESOURCE_PERMISSIONS_BY_USER = "DELETE FROM OPS_ResourcePermission WHERE UserId = ? ";

	private static final String DELETE_RESOURCE_PERMISSIONS_BY_RESOURCE = "DELETE FROM OPS_ResourcePermission WHERE ResourceType = ? AND ResourceId = ?";

	private static final String INSERT_USER_ATTRIBUTE = "INSERT INTO OPS_UserAttribute (UserAttributeId, AttributeName, "
			+ "\t\tStringValue, LongValue, BigTextValue, FloatValue, UserId) VALUES" + "\t(?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Placeholders in order are the new LongValue, the AttributeName and the UserId, so only the
	 * numeric column of one named attribute changes.
	 */
	private static final String UPDATE_USER_ATTRIBUTE_LONG = "UPDATE OPS_UserAttribute SET " + "\tLongValue = ? " + "WHERE "
			+ "\tAttributeName = ? AND " + "\tUserId = ?";

	private static final String SELECT_USER_ATTRIBUTES = "SELECT UserAttributeId, AttributeName, "
			+ "\t\tStringValue, LongValue, BigTextValue, FloatValue " + "FROM\tOPS_UserAttribute " + "WHERE "
			+ "\tUserId = ? ";

	/**
	 * Used directly by updateUser and deleteUser to clear every attribute row of one user before
	 * re-inserting or removing the account.
	 */
	private static final String DELETE_USER_ATTRIBUTES = "DELETE FROM OPS_UserAttribute WHERE \tUserId = ? ";

	private static final String SELECT_GROUP_IDS_BY_USER = "SELECT\tUserGroupId FROM\tOPS_UserGroupMember WHERE UserId = ?";

	private static final String COUNT_USERS_BY_LOGIN = "SELECT\tCOUNT(*) FROM\tOPS_User WHERE \tLogin = ? ";

	private static final String COUNT_ATTRIBUTE_VALUE = "SELECT COUNT(*) FROM OPS_UserAttribute WHERE StringValue LIKE ?";

	private static final String COUNT_ALL_USERS = "SELECT\tCOUNT(*) FROM  OPS_User";

	/**
	 * Returns the first column of every row the group query yields for groupId, each boxed as a
	 * Long; a group with no rows gives an empty list.
	 */
	public ArrayList listUsersOf(long groupId) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		ArrayList userIds = new ArrayList(1);

		try {
			conn = ConnectionPoolManager.openConnection();

			stmt = conn.prepareStatement(StringTable.text(121823));
			stmt.setLong(1, groupId);
			rs = stmt.executeQuery();
			while (rs.next())
				userIds.add(new Long(rs.getLong(1)));

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(121233) + e.toString(), stmt);

		} finally {
			// Each close has its own try, so a failing result-set close still lets the statement
			// and then the connection be released; close errors are only logged.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121249) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121287) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121333) + e.getMessage());
				}
			}
		}

		return userIds;
	}

	/**
	 * Allocates the id, inserts the account row, then adds permissions and attributes, all on the
	 * one connection opened here.
	 */
	public void saveUser(User user) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			// Assign unique id to new user
			long id = SequenceIdAllocator.nextId(conn, 6);
			// The id is stored on the user before any insert, because insertResourcePermissions
			// and insertUserAttributes read it back through getUserId.
			user.setUserId(id);

			// Insert user information
			stmt = conn.prepareStatement(StringTable.text(121580));
			stmt.setLong(1, id);
			stmt.setString(2, user.getLogin());
			stmt.setString(3, user.getUserName());
			stmt.setString(4, user.getPassword());
			// The fifth parameter is bound to an empty string, not to a value taken from the user
			// object.
			stmt.setString(5, "");
			// Exactly one inserted row is expected; any other count raises error code 2 with the
			// login appended to the message.
			if (stmt.executeUpdate() != 1)
				throw new SurveyException(2, StringTable.text(121675) + user.getLogin());

			// Assign resource access
			insertResourcePermissions(conn, user.getResourcePermissionsList(), user.getUserId());

			// Assign user attributes
			insertUserAttributes(conn, user);

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(121716) + e.toString(), stmt);

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121734) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121782) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the account row, then fills permissions and attributes through the private loaders on
	 * the same connection, while this method's result set and statement are still open.
	 */
	public User findUser(long userId) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		User user;

		try {
			conn = ConnectionPoolManager.openConnection();

			// Execute query
			stmt = conn.prepareStatement(StringTable.text(116260));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			// No row means the id is unknown and raises error code 3; a second row is only logged
			// below, and the values of the first row are kept.
			if (!rs.next())
				throw new SurveyException(3, StringTable.text(121504) + userId
						+ StringTable.text(112709));

			user = new User();
			user.setUserId(userId);
			user.setLogin(rs.getString(1));
			user.setUserName(rs.getString(2));
			user.setPassword(rs.getString(3));
			user.setEncryptionKey(rs.getString(4));
			if (rs.next())
				logger.warn(StringTable.text(121533) + userId + StringTable.text(112786));
			// Permissions are read before attributes; both helpers reuse conn and close only their
			// own statements.
			user.setResourcePermissionsList(loadResourcePermissions(conn, user.getUserId()));
			loadUserAttributes(conn, user);

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(121233) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121249) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121287) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121333) + e.getMessage());
				}
			}
		}

		return user;
	}

	/**
	 * Unlike findUser, a user that is not found yields null instead of an exception, and the
	 * finally block still releases everything after such an early return.
	 */
	public User findUserByName(String login) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		User user;

		try {
			conn = ConnectionPoolManager.openConnection();

			// Execute query
			stmt = conn.prepareStatement(StringTable.text(121372));
			stmt.setString(1, login);
			rs = stmt.executeQuery();
			// Both an empty result and a row whose stored login differs from the argument under
			// String.equals give null, for example a stored "Bob" when "bob" was asked for and the
			// database match ignores case.
			if (!rs.next())
				return null;

			// Check login
			if (!rs.getString(1).equals(login))
				return null;
			user = new User();
			user.setLogin(login);
			user.setUserId(rs.getLong(2));
			user.setUserName(rs.getString(3));
			user.setPassword(rs.getString(4));
			user.setEncryptionKey(rs.getString(5));
			if (rs.next())
				logger.warn(StringTable.text(121459) + login + StringTable.text(68806));

			// The lookup's result set and statement are closed and nulled before the loaders run,
			// so finally does not close them a second time and only the loaders' own statements
			// are open on conn meanwhile.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			// Get user resource access permissions and user attributes
			user.setResourcePermissionsList(loadResourcePermissions(conn, user.getUserId()));
			loadUserAttributes(conn, user);

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(121233) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121249) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121287) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121333) + e.getMessage());
				}
			}
		}

		return user;
	}

	/**
	 * Builds one ListItem per row, with column 1 as its id, column 2 as its text and column 3 as
	 * its attribute; an empty table gives an empty list.
	 */
	public ArrayList listUsers() throws SurveyException {
		ArrayList userList = new ArrayList(10);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.text(121186));
			rs = stmt.executeQuery();
			while (rs.next()) {
				ListItem li = new ListItem(rs.getLong(1), rs.getString(2));
				li.setAttribute(rs.getString(3));
				userList.add(li);
			}

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(121233) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121249) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121287) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121333) + e.getMessage());
				}
			}
		}

		return userList;

	}

	public ArrayList searchUsers(String searchString, long groupId) throws SurveyException {
		ArrayList userList = new ArrayList(10);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			// The search text is placed between two copies of the same string-table text and bound
			// as both patterns, so login and user name are matched against one pattern.
			String ss = StringTable.text(72641) + searchString + StringTable.text(72641);

			conn = ConnectionPoolManager.openConnection();

			// A positive groupId selects the group-restricted query with three parameters, e.g.
			// groupId 5 binds pattern, pattern, 5; zero or a negative id searches all users with
			// only the two patterns.
			if (groupId > 0) {
				stmt = conn.prepareStatement(StringTable.text(120714));
				stmt.setString(1, ss);
				stmt.setString(2, ss);
				stmt.setLong(3, groupId);

			} else {
				stmt = conn.prepareStatement(StringTable.text(120904));
				stmt.setString(1, ss);
				stmt.setString(2, ss);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				ListItem li = new ListItem(rs.getLong(1), rs.getString(2));
				li.setAttribute(rs.getString(3));
				userList.add(li);
			}

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(120987) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121018) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121071) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(121132) + e.getMessage());
				}
			}
		}

		return userList;
	}

	public int countUsers() throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.text(120492));
			rs = stmt.executeQuery();
			// The boolean from next() is not checked; the first column of the current row is read
			// as the count and returned, and finally closes everything only after that value has
			// been taken.
			rs.next();
			return rs.getInt(1);

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(120523) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120552) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120603) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120662) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Opens its own connection, binds login as the only parameter and reads the first column of
	 * the first row as a count.
	 */
	public boolean existsUser(String login) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.text(120269));
			stmt.setString(1, login);
			rs = stmt.executeQuery();
			rs.next();
			int num = rs.getInt(1);
			// True only when no matching row was counted
			if (num == 0)
				return true;
			else
				return false;

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(120317) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120342) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120389) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120444) + e.getMessage());
				}
			}
		}
	}

	public boolean isAttributeValueAvailable(String value) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.text(120030));
			// A string-table text is appended to the value before binding, so the query compares
			// against the value plus that suffix rather than the value alone.
			stmt.setString(1, value + StringTable.text(72641));
			rs = stmt.executeQuery();
			rs.next();
			int num = rs.getInt(1);
			// A count of zero gives true and any positive count gives false, e.g. two matching
			// attribute rows return false.
			if (num == 0)
				return true;
			else
				return false;

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(120094) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120119) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120166) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(120221) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Rewrites the account row, then removes the user's group memberships, resource permissions
	 * and all attribute rows, and re-inserts attributes and permissions from the User object;
	 * memberships are not inserted again by this method.
	 */
	public void updateUser(User user) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.text(119569));
			stmt.setString(1, user.getLogin());
			stmt.setString(2, user.getUserName());
			stmt.setString(3, user.getPassword());
			stmt.setString(4, user.getEncryptionKey());
			stmt.setLong(5, user.getUserId());
			int n = stmt.executeUpdate();
			// Zero or several updated rows only log a warning, and the method goes on to rewrite
			// the child rows in both cases.
			if (n < 1)
				logger.warn(StringTable.text(119894) + user.getUserId());
			else if (n > 1)
				logger.warn(StringTable.text(119937) + user.getUserId());

			deleteGroupMemberships(conn, user.getUserId());

			deleteResourcePermissions(conn, user.getUserId());

			// The update statement is closed and nulled before stmt is reused for the attribute
			// delete, so the finally block closes only the statement currently held.
			stmt.close();
			stmt = null;
			stmt = conn.prepareStatement(DELETE_USER_ATTRIBUTES);
			stmt.setLong(1, user.getUserId());
			stmt.executeUpdate();

			// Old attribute rows were removed just above, so the rows written here replace them
			// instead of being added beside them.
			insertUserAttributes(conn, user);

			insertResourcePermissions(conn, user.getResourcePermissionsList(), user.getUserId());

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(119781) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(119799) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(119986) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Removes dependent rows first (memberships, permissions, attributes, recent items) and the
	 * account row last; the recent-item deletion goes through RecentItemStore and is not given
	 * conn.
	 */
	public void deleteUser(User user) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();
			deleteGroupMemberships(conn, user.getUserId());

			deleteResourcePermissions(conn, user.getUserId());

			stmt = conn.prepareStatement(DELETE_USER_ATTRIBUTES);
			stmt.setLong(1, user.getUserId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			RecentItemStore ris = new RecentItemStore();
			ris.deleteRecentItems(user.getUserId());

			stmt = conn.prepareStatement(StringTable.text(118391));
			stmt.setLong(1, user.getUserId());
			int n = stmt.executeUpdate();
			// A delete count other than 1 is only logged, so deleting a user that no longer exists
			// does not raise an error.
			if (n < 1)
				logger.warn(StringTable.text(119671) + user.getUserId());
			else if (n > 1)
				logger.warn(StringTable.text(119723) + user.getUserId());

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(119781) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(119799) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(119850) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Same sequence as deleteUser keyed by a bare id, except that the attribute delete takes its
	 * query text from the string table instead of DELETE_USER_ATTRIBUTES.
	 */
	public void deleteUserById(long userId) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			// Delete user-group relationships
			deleteGroupMemberships(conn, userId);

			// Delete user-resource relationships
			deleteResourcePermissions(conn, userId);

			stmt = conn.prepareStatement(StringTable.text(118342));
			stmt.setLong(1, userId);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			// Delete recent items of the user
			RecentItemStore ris = new RecentItemStore();
			ris.deleteRecentItems(userId);

			// Delete user
			stmt = conn.prepareStatement(StringTable.text(118391));
			stmt.setLong(1, userId);
			int n = stmt.executeUpdate();
			if (n < 1)
				logger.warn(StringTable.text(118429) + userId);
			else if (n > 1)
				logger.warn(StringTable.text(118472) + userId);

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(118521) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(118539) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(118587) + e.getMessage());
				}
			}
		}
	}

	public void assignUser(int groupId, long userId) throws SurveyException {
		// Passing null makes assignUserRole open a connection itself and close it again when it is
		// done.
		assignUserRole(groupId, userId, null);

	}

	/**
	 * Binds groupId as parameter 1 and userId as parameter 2 and executes the membership
	 * statement; createConnection records whether the connection was opened here, and only then is
	 * it closed, so a connection passed in stays open for the caller.
	 */
	public void assignUserRole(int groupId, long userId, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;
		boolean createConnection = false;

		try {
			// Create database connection
			if (conn == null) {
				createConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

			stmt = conn.prepareStatement(StringTable.text(118125));
			stmt.setInt(1, groupId);
			stmt.setLong(2, userId);
			stmt.executeUpdate();

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(118202) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(118231) + e.getMessage());
				}
			// Release database connection
			if (createConnection && conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(118290) + e.getMessage());
				}
			}
		}

	}

	// ---------------------------------------------------------------------------
	// SQL statement execution methods
	// ---------------------------------------------------------------------------

	/**
	 * Returns list of user-defined resource permissions (ResourcePermissions
	 * class).
	 */
	private ArrayList loadResourcePermissions(Connection conn, long userId) throws SurveyException {
		// Reads every permission row of the user; the list is empty when there are none. A
		// BusinessException raised while filling a ResourcePermissions is rethrown as error code 2.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList permList = new ArrayList(5);

		try {
			stmt = conn.prepareStatement(StringTable.text(117817));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ResourcePermissions rc = new ResourcePermissions();
				// Column 1, the permission row id, is stored through setTimestamp, the same field
				// insertResourcePermissions fills with a freshly allocated id.
				rc.setTimestamp(rs.getLong(1));
				rc.setResourceType(rs.getInt(2));
				rc.setResourceId(rs.getLong(3));
				// A failure while filling a row ends the loop, and the rows already read are
				// dropped along with the exception.
				rc.setPermissionsFromString(rs.getString(4));
				permList.add(rc);
			}

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(117932) + e.toString(), stmt);

		} catch (BusinessException e) {
			throw new SurveyException(2, StringTable.text(117959) + e.getMessage());

		} finally {
			// Release resources
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(118019) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(118068) + e.getMessage());
				}
		}

		return permList;
	}

	/**
	 * Adds user-defined resource permissions to database.
	 */
	private void insertResourcePermissions(Connection conn, ArrayList permList, long userId) throws SurveyException {
		PreparedStatement stmt = null;
		try {
			// Check if there are any permissions to insert
			if (permList == null)
				return;

			// Insert permissions
			for (int i = 0; i < permList.size(); i++) {
				// Each element must be a ResourcePermissions; any other type fails the cast with a
				// ClassCastException that this method does not catch.
				ResourcePermissions rc = (ResourcePermissions) permList.get(i);

				// Assign unique id to new resource permission
				long id = SequenceIdAllocator.nextId(conn, 27);
				// A fresh id from sequence 27 is written back into the caller's object through
				// setTimestamp, so after saveUser or updateUser the in-memory permissions carry
				// their stored row ids.
				rc.setTimestamp(id);

				// One statement is prepared, executed and closed per element, and stmt is nulled
				// after closing so finally only closes one left open by a failure mid-loop; an
				// empty list inserts nothing.
				stmt = conn.prepareStatement(StringTable.text(117602));
				stmt.setLong(1, id);
				stmt.setInt(2, rc.getResourceType());
				stmt.setLong(3, rc.getResourceId());
				// Permissions are stored as the text of their toString, and
				// loadResourcePermissions parses column 4 back with setPermissionsFromString, so
				// the two forms must agree.
				stmt.setString(4, rc.getPermissions().toString());
				stmt.setLong(5, userId);
				stmt.executeUpdate();
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			}

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(117735) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(117761) + e.getMessage());
				}
		}
	}

	/**
	 * Deletes user-defined resource permissions from database.
	 */
	private void deleteResourcePermissions(Connection conn, long userId) throws SurveyException {
		PreparedStatement stmt = null;
		try {
			// Removes every permission row of userId on the caller's connection; having no
			// matching rows is not an error, and conn stays open.
			stmt = conn.prepareStatement(StringTable.text(117453));
			stmt.setLong(1, userId);
			stmt.execute();

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(117506) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(117539) + e.getMessage());
				}
		}
	}

	/**
	 * Loads the user's attributes into its user info.
	 */
	private void loadUserAttributes(Connection conn, User u) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Values go into the UserInfo the user already holds, so the User is changed in place and
		// nothing is returned.
		UserInfo ui = u.getUserInfo();
		HashMap chartAttributes = new HashMap();

		try {
			stmt = conn.prepareStatement(StringTable.text(117179));
			stmt.setLong(1, u.getUserId());
			rs = stmt.executeQuery();
			// Language and email are read from column 3, memo and default poll style from column
			// 5, and default folder, creation date and last login from column 4, the same
			// positions 3, 4 and 5 that insertUserAttributes binds for these names.
			for (; rs.next();) {
				String name = rs.getString(2);
				// Exact-name checks run before the prefix check, and any unmatched name falls
				// through to setAttribute with its column-3 value, so a new fixed attribute needs
				// its own branch placed before the final else.
				if (name.equals(StringTable.text(117034)))
					ui.setLanguage(rs.getString(3));
				else if (name.equals(StringTable.text(117043)))
					ui.setEmail(rs.getString(3));
				else if (name.equals(StringTable.text(117049)))
					ui.setMemo(rs.getString(5));
				else if (name.equals(StringTable.text(117067)))
					ui.setDefaultFolder(rs.getLong(4));
				else if (name.equals(StringTable.text(117078)))
					ui.setCreatedDate(rs.getLong(4));
				else if (name.equals(StringTable.text(116726)))
					ui.setLastLogin(rs.getLong(4));
				else if (name.startsWith(StringTable.text(117038)))
					chartAttributes.put(name.substring(4), rs.getString(3));
				else if (name.equals(StringTable.text(117054)))
					ui.setDefaultPollStyle(rs.getString(5));
				else
					ui.setAttribute(name, rs.getString(3));
			}

			// Prefixed chart names were stored with their first four characters cut off, which
			// gives back the key insertUserAttributes wrote only when that prefix is four
			// characters long; the map is applied only when at least one chart row exists, so
			// otherwise UserInfo keeps its existing chart attributes.
			if (chartAttributes.size() > 0)
				ui.setDefaultChartAttributes(chartAttributes);

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(117311) + e.toString(), stmt);

		} finally {
			// Release resources
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(117343) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(117394) + e.getMessage());
				}
		}
	}

	/**
	 * Adds user attributes to database.
	 */
	private void insertUserAttributes(Connection conn, User u) throws SurveyException {
		PreparedStatement stmt = null;

		UserInfo ui = u.getUserInfo();

		try {
			stmt = conn.prepareStatement(StringTable.text(116881));
			// Parameter 7, the user id, is set once; JDBC keeps parameter values across execute
			// calls, so every row written with this statement shares it.
			stmt.setLong(7, u.getUserId());

			// User interface language
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
			stmt.setString(2, StringTable.text(117034));
			// String concatenation turns a null language into the text "null" rather than a SQL
			// NULL.
			stmt.setString(3, "" + ui.getLanguage());
			// Parameters 4 to 6 are set only here; later rows on this statement inherit them
			// unless they overwrite them, so the order of the blocks below decides which leftover
			// values each row carries.
			stmt.setLong(4, 0L);
			stmt.setString(5, null);
			stmt.setDouble(6, 0);
			stmt.execute();

			// Default chart attributes
			HashMap defChartAttributes = ui.getDefaultChartAttributes();
			// Chart rows reuse the language row's zero long, null big text and zero float, and
			// each key gets the chart prefix put in front of it, which loadUserAttributes strips
			// again.
			if (defChartAttributes != null && defChartAttributes.size() > 0) {
				Set keys = defChartAttributes.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = (String) defChartAttributes.get(key);

					// Save attribute
					stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
					stmt.setString(2, StringTable.text(117038) + key);
					stmt.setString(3, value);
					stmt.execute();
				}
			}

			// Email address
			String email = ui.getEmail();
			// A null or blank email is skipped, so such users get no email row at all.
			if (email != null && !email.trim().equals("")) {
				stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
				stmt.setString(2, StringTable.text(117043));
				stmt.setString(3, email);
				stmt.execute();
			}

			// Memo
			String memo = ui.getMemo();
			if (memo != null && !memo.trim().equals("")) {
				stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
				stmt.setString(2, StringTable.text(117049));
				// The memo goes into parameter 5 with parameter 3 nulled, and parameter 5 keeps
				// the memo text until a later block resets it.
				stmt.setString(3, null);
				stmt.setString(5, memo);
				stmt.execute();
			}

			// Default poll style
			String pollStyle = ui.getDefaultPollStyle();
			if (pollStyle != null && !pollStyle.trim().equals("")) {
				stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
				stmt.setString(2, StringTable.text(117054));
				stmt.setString(3, null);
				stmt.setString(5, pollStyle);
				stmt.execute();
			}

			// Default folder
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
			stmt.setString(2, StringTable.text(117067));
			stmt.setString(3, null);
			stmt.setLong(4, ui.getDefaultFolder());
			stmt.setString(5, null);
			stmt.execute();

			// User creation date
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
			// Creation date and last login set only the id, the name and parameter 4, relying on
			// the nulls left by the folder row; moving these blocks above it would copy email or
			// memo values into them. These three rows are written for every user, even when the
			// value is zero.
			stmt.setString(2, StringTable.text(117078));
			stmt.setLong(4, ui.getCreatedDate());
			stmt.execute();

			// Last login
			stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
			stmt.setString(2, StringTable.text(116726));
			stmt.setLong(4, ui.getLastLogin());
			stmt.execute();
			// The shared statement is closed and nulled here, so finally only closes one left open
			// by a failure.
			stmt.close();
			stmt = null;

			// New user-defined attributes
			HashMap userAttributes = ui.getAttributes();
			// Each user-defined attribute gets a freshly prepared statement with all seven
			// parameters bound, so none of the values left over from the rows above leak into it.
			if (userAttributes != null && userAttributes.size() > 0) {
				Set keys = userAttributes.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = (String) userAttributes.get(key);

					// Insert attribute
					stmt = conn.prepareStatement(StringTable.text(116881));
					stmt.setLong(7, u.getUserId());
					stmt.setLong(1, SequenceIdAllocator.nextId(conn, 28));
					stmt.setString(2, key);
					stmt.setString(3, value);
					stmt.setLong(4, 0L);
					stmt.setString(5, null);
					stmt.setDouble(6, 0);
					stmt.execute();
					stmt.close();
					stmt = null;
				}
			}

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(117086) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(117113) + e.getMessage());
				}
		}

	}

	/**
	 * Updates last login field.
	 */
	public void updateLastLogin(Connection conn, User u) throws SurveyException {
		PreparedStatement stmt = null;
		boolean createConnection = false;

		try {
			// Create database connection if needed
			if (conn == null) {
				// As in assignUserRole, only a connection opened here is closed in finally, and a
				// connection passed in stays open.
				createConnection = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// Update last login field
			long lastLogin = SystemClock.getCurrentTime();
			// The in-memory last-login value is set before the update runs, so it stays changed
			// even when the update throws.
			u.getUserInfo().setLastLogin(lastLogin);
			stmt = conn.prepareStatement(StringTable.text(116641));
			// Parameters are the new time, the last-login attribute name and the user id; the
			// result of execute is not inspected, so the number of changed rows is never checked.
			stmt.setLong(1, lastLogin);
			stmt.setString(2, StringTable.text(116726));
			stmt.setLong(3, u.getUserId());
			stmt.execute();

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(116737) + e.toString(), stmt);

		} finally {
			// Release resources
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(116764) + e.getMessage());
				}
			// Release database connection
			if (createConnection && conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn(StringTable.text(116824) + e.toString());
				}
			}
		}
	}

	/**
	 * Deletes user-user group relationships.
	 */
	private void deleteGroupMemberships(Connection conn, long userId) throws SurveyException {
		PreparedStatement stmt = null;

		try {
			// Runs on the caller's connection and leaves it open; updateUser, deleteUser and
			// deleteUserById call it before they touch the account row.
			stmt = conn.prepareStatement(StringTable.text(116503));
			stmt.setLong(1, userId);
			stmt.execute();

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(116552) + e.toString(), stmt);

		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(116580) + e.getMessage());
				}
		}
	}

	/**
	 * User id checking
	 */
	public boolean userExists(long userId) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;

		try {
			conn = ConnectionPoolManager.openConnection();

			// Execute query
			stmt = conn.prepareStatement(StringTable.text(116260));
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}
			// User id already exists
			else {
				return true;
			}

		} catch (SQLException e) {
			throw new SurveyException(StringTable.text(116340) + e.toString(), stmt);

		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(116362) + e.getMessage());
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(116406) + e.getMessage());
				}
			// Release database connection
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.text(116458) + e.getMessage());
				}
			}
		}
	}

}
