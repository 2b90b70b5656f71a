/*
 * Persists survey users over JDBC: each user is one OPS_User row plus rows in
 * OPS_ResourcePermission and in the name/value table OPS_UserAttribute, and group membership is
 * read from OPS_UserGroupMember. Public methods borrow a connection from ConnectionPool2 and close
 * it in a finally block. Methods that accept a Connection open their own only when given null, and
 * close only that one. Private helpers run on the caller's connection and leave it open, so
 * creating, loading and updating a user chain the main row statement with the permission and
 * attribute helpers on one connection. Updates rewrite a user's attributes, and in updateUser its
 * permissions, by deleting all of them and inserting them again with fresh sequence ids.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.User3;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.UserPersistence;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for accessing user information in the data storage. Implements
 * the create, update, delete and load operations for users, their
 * resource permissions and their attributes.
 */
public class UserDB implements UserPersistence
{
    /**
     * Shared by all instances. Used for warnings when a close fails or a row count is unexpected,
     * and for debug traces in the permission methods.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.UserDB");

    /*
     * User attribute names stored in the common OPS_UserAttribute table.
     */
    private static final String ATTR_DEF_POLL_STYLE = "defPollStyle";
    /**
     * Prefix for extra data rows. storeAttributes writes each extra data key as this prefix plus
     * the key, and loadAttributes strips it again, so a key "source" is stored under the attribute
     * name "rea_source".
     */
    private static final String REA_PREFIX = "rea_";
    /**
     * Attribute row whose StringValue holds the preferences' full name. storeAttributes writes it
     * only when that name is neither null nor empty.
     */
    private static final String ATTR_KEY = "key";
    /**
     * Held in LongValue. updateLastLogin rewrites it by deleting and inserting the row.
     */
    private static final String ATTR_LAST_LOGIN = "last login";
    private static final String ATTR_CREATED = "created";
    /**
     * Its LongValue is read into, and written from, the preferences' modified date.
     */
    private static final String ATTR_DEF_FOLDER = "def folder";
    /**
     * The memo text goes into BigTextValue, with StringValue set to null.
     */
    private static final String ATTR_MEMO = "memo";
    /**
     * Read into and written from the User2 object itself rather than its preferences, using
     * BigTextValue.
     */
    private static final String ATTR_PASSWORD_HISTORY = "password history";

    /**
     * Public, unlike the names above. isUniqueEmail counts rows stored under this name.
     */
    public static final String ATTR_EMAIL = "email";
    public static final String ATTR_LANGUAGE = "lng";
    public static final String ATTR_PW_CHANGE_EXP_DATE = "pw change exp date";

    /**
     * Parameter order: id from sequence 6, login, display name, password, EncryptionKey,
     * LoginAttempts. createUser always writes an empty EncryptionKey and zero attempts.
     */
    private static final String SQL_INSERT_USER =
            "INSERT INTO OPS_User (UserId, Login, UserName, Password, " +
                    "EncryptionKey, LoginAttempts) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * The UserId > 0 condition leaves out rows with a zero or negative id. SQL_COUNT_USERS uses
     * the same condition, so the total count agrees with this list.
     */
    private static final String SQL_SELECT_USER_IDS =
            "SELECT UserId, Login, UserName FROM" +
                    "  OPS_User " +
                    "WHERE UserId > 0";

    /**
     * The same rows sorted by Login. getUsers hands this to LimitedSelect as the base query for
     * paging.
     */
    private static final String SQL_SELECT_USER_IDS_ORDERED =
            "SELECT UserId, Login, UserName " +
                    " FROM" +
                    "  OPS_User " +
                    "WHERE UserId > 0 ORDER BY Login";

    /**
     * Both placeholders receive the same pattern, so a user matches when either the login or the
     * display name contains the search text.
     */
    private static final String SQL_SEARCH_USERS =
            "SELECT UserId, Login, UserName FROM" +
                    " OPS_User " +
                    "WHERE UserId > 0 AND (Login LIKE ? OR UserName LIKE ?)";

    /**
     * Restricts the search to members of one group by joining the membership table. The fourth
     * column, the group id, is not read by getUsersBySubstring, and this query has no UserId > 0
     * condition.
     */
    private static final String SQL_SEARCH_USERS_IN_GROUP =
            "SELECT U.UserId, U.Login, U.UserName, UG.UserGroupId " +
                    "FROM OPS_User U, OPS_UserGroupMember UG " +
                    "WHERE U.UserId = UG.UserId AND " +
                    "(U.Login LIKE ? OR U.UserName LIKE ?) AND UG.UserGroupId = ? ";

    /**
     * loadUser reads the columns by position: EncryptionKey becomes the user's last login text and
     * LoginAttempts its login count. userExists reuses this query only to test whether a row comes
     * back.
     */
    private static final String SQL_SELECT_USER_BY_ID =
            "SELECT Login, UserName, Password, EncryptionKey, LoginAttempts FROM" +
                    "\tOPS_User WHERE UserId = ?";

    /**
     * Login comes first so that loadUserByLogin can compare the stored login with the requested
     * one before it uses the row.
     */
    private static final String SQL_SELECT_USER_BY_LOGIN =
            "SELECT Login, UserId, UserName, Password, EncryptionKey, LoginAttempts " +
                    "FROM" +
                    "\tOPS_User WHERE Login = ?";

    /**
     * The sixth parameter selects the row. The fourth writes User2's last login text back to
     * EncryptionKey, which matches how loadUser reads it.
     */
    private static final String SQL_UPDATE_USER =
            "UPDATE OPS_User SET Login = ?, UserName = ?, Password = ?, " +
                    "EncryptionKey = ?, LoginAttempts = ? WHERE UserId = ? ";

    private static final String SQL_DELETE_USER =
            "DELETE FROM OPS_User WHERE UserId = ?";

    private static final String SQL_DELETE_USER_GROUP_MEMBERS =
            "DELETE FROM OPS_UserGroupMember WHERE UserId = ?";

    /**
     * ResourcePermissionId comes from sequence 27. PermissionList holds the permission set as
     * text, which loadResourcePermissions parses back.
     */
    private static final String SQL_INSERT_PERMISSION =
            "INSERT INTO OPS_ResourcePermission (ResourcePermissionId, " +
                    "ResourceType, ResourceId, PermissionList, UserId) VALUES (?, ?, ?, ?, ?)";

    private static final String SQL_SELECT_PERMISSIONS_BY_USER =
            "SELECT ResourcePermissionId, ResourceType, ResourceId, PermissionList " +
                    "FROM" +
                    "\tOPS_ResourcePermission WHERE UserId = ?";

    private static final String SQL_DELETE_PERMISSIONS_BY_USER =
            "DELETE FROM OPS_ResourcePermission WHERE UserId = ? ";

    /**
     * Removes every user's rows for one resource. Used by deletePermissions and, through it,
     * deletePermissionsOfType.
     */
    private static final String SQL_DELETE_PERMISSIONS_BY_RESOURCE =
            "DELETE FROM OPS_ResourcePermission WHERE ResourceType = ? AND ResourceId = ?";

    private static final String SQL_DELETE_PERMISSION_BY_RESOURCE_AND_USER =
            "DELETE FROM OPS_ResourcePermission WHERE ResourceType = ? AND " +
                    "ResourceId = ? AND UserId = ?";

    /**
     * The parameter order is ResourceId then ResourceType, the reverse of the delete statements
     * above.
     */
    private static final String SQL_SELECT_USERS_BY_RESOURCE =
            "SELECT UserId FROM OPS_ResourcePermission " +
                    "WHERE ResourceId = ? AND ResourceType = ?";

    /**
     * [IDS] is replaced at run time by the folder and permission conditions built in
     * listUserIds. It must stay directly after WHERE so the " AND " those
     * conditions end with joins "ResourceType = 2".
     */
    private static final String SQL_SELECT_USERS_BY_ADMIN_RESOURCE =
            "SELECT UserId FROM OPS_ResourcePermission " +
                    "WHERE [IDS] ResourceType = 2";

    /**
     * Finds the users who hold a resource type 1 permission row on any group the given user
     * belongs to. The join to OPS_UserGroup only requires that the group row exists.
     */
    private static final String SQL_SELECT_USERS_BY_GROUP_READ =
            "SELECT RP.UserId " +
                    "FROM OPS_ResourcePermission RP, OPS_UserGroup UG, OPS_UserGroupMember UGM " +
                    "WHERE RP.ResourceId = UG.UserGroupId AND RP.ResourceType = 1 " +
                    "AND UG.UserGroupId = UGM.UserGroupId AND UGM.UserId = ? ";

    /**
     * Seven parameters: id from sequence 28, name, StringValue, LongValue, BigTextValue,
     * FloatValue and UserId. storeAttributes sets some of them once and relies on the values
     * staying bound between executions.
     */
    private static final String SQL_INSERT_ATTRIBUTE =
            "INSERT INTO OPS_UserAttribute (UserAttributeId, AttributeName, " +
                    "StringValue, LongValue, BigTextValue, FloatValue, UserId) VALUES" +
                    "\t(?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Changes every row with that name for the user, and inserts nothing when no such row exists.
     * A first value must therefore go through the insert path of updateLongAttribute.
     */
    private static final String SQL_UPDATE_LONG_ATTRIBUTE =
            "UPDATE OPS_UserAttribute SET LongValue = ? WHERE AttributeName = ? AND UserId = ?";

    /**
     * Same behaviour as the long update, but for StringValue. It is used when
     * updateStringAttribute is called without checkTransaction.
     */
    private static final String SQL_UPDATE_STRING_ATTRIBUTE =
            "UPDATE OPS_UserAttribute SET StringValue = ? WHERE AttributeName = ? AND UserId = ?";

    private static final String SQL_SELECT_ATTRIBUTES_BY_USER =
            "SELECT UserAttributeId, AttributeName, StringValue, LongValue, " +
                    "BigTextValue, FloatValue FROM" +
                    "\tOPS_UserAttribute WHERE UserId = ? ";

    /**
     * Used by attributeExists. Duplicate rows with the same name raise the count above one.
     */
    private static final String SQL_COUNT_ATTRIBUTE =
            "SELECT count(*) FROM" +
                    " OPS_UserAttribute WHERE UserId = ? AND AttributeName = ?";

    private static final String SQL_DELETE_ATTRIBUTES_BY_USER =
            "DELETE FROM OPS_UserAttribute " +
                    "WHERE UserId = ? ";

    private static final String SQL_DELETE_ATTRIBUTE =
            "DELETE FROM OPS_UserAttribute " +
                    "WHERE AttributeName = ? AND UserId = ? ";

    private static final String SQL_SELECT_GROUP_IDS_BY_USER =
            "SELECT UserGroupId FROM" +
                    "\tOPS_UserGroupMember WHERE UserId = ?";

    private static final String SQL_COUNT_USERS_BY_LOGIN =
            "SELECT COUNT(*) FROM" +
                    "\tOPS_User WHERE Login = ? ";

    /**
     * Counts across all users, so any stored email equal to the argument makes it non-unique,
     * including the user's own email.
     */
    private static final String SQL_COUNT_ATTRIBUTES_BY_EMAIL =
            "SELECT COUNT(*) FROM " +
                    "OPS_UserAttribute WHERE AttributeName = ? AND StringValue = ?";

    private static final String SQL_COUNT_USERS =
            "SELECT COUNT(*) FROM " +
                    " OPS_User WHERE UserId > 0";

    /**
     * Used by getLoginFromId through DatabaseUtils.
     */
    private static final String SQL_SELECT_LOGIN_BY_ID =
            "SELECT Login FROM OPS_User WHERE UserId = ? ";

    /**
     * Loads user group memberships for user with <code>userId</code>.
     * Returns an ArrayList of Long objects containing the User Group ids.
     */
    @Override
    @SneakyThrows
    public ArrayList loadUserGroupIds(long userId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;
        // Initial capacity 1. When the user is in no group, an empty list is returned rather than
        // null. Each id is added as a boxed Long, which callers must cast out of the raw list.
        ArrayList ids = new ArrayList(1);

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_SELECT_GROUP_IDS_BY_USER);
            ps.setLong(1, userId);
            rs = ps.executeQuery();
            while (rs.next()) {
                ids.add(new Long(rs.getLong(1)));
            }
        } catch (SQLException sqle) {
            // @SneakyThrows lets this checked PersistenceException escape even though the
            // signature declares none. The statement is passed along with the message.
            throw new PersistenceException("UserDB.load(): " +
                    sqle.toString(), ps);
        } finally {
            // Closing runs in reverse order of opening. Each close has its own try, so a failure
            // is only logged and the connection is still closed.
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close Connection\n" + e.getMessage());
            }
        }

        return ids;
    }


    /**
     * Stores in the database the <code>User2</code> object passed in.
     * <code>User2</code> object contains user's name, password, the
     * permissions to resources and the user attributes.
     */
    @Override
    public void createUser(User2 u) throws PersistenceException
    {
        PreparedStatement ps = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();

            // The id is drawn on the same connection before the insert and written into u at once.
            // The permission and attribute helpers below, and the caller afterwards, therefore see
            // the new id.
            long uniqueId = SequenceManager.nextIdWithConnection(con, 6);
            u.setUserId(uniqueId);

            ps = con.prepareStatement(SQL_INSERT_USER);
            ps.setLong(1, uniqueId);
            ps.setString(2, u.getLogin());
            ps.setString(3, u.getUserName());
            ps.setString(4, u.getPassword());
            ps.setString(5, "");
            ps.setInt(6, 0);
            int n = ps.executeUpdate();
            // Exactly one inserted row is expected. Any other count is thrown as code 2 before any
            // permissions or attributes are written.
            if (n != 1) {
                throw new PersistenceException(2,
                        "UserDB.create(): " +
                                "No rows added for user " + u.getLogin());
            }

            // Permissions are written before attributes. Both helpers use this connection and
            // leave it open for the finally block to close.
            addPermissions(con, u.getResources(), u.getUserId());
            storeAttributes(con, u);

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.create(): " +
                    sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.create():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.create():Cannot close Connection\n" + e.getMessage());
            }
        }
    }

    /**
     * Loads the user with the given <code>userId</code> from the database.
     * Returns a <code>User2</code> object.
     */
    @Override
    @SneakyThrows
    public User2 loadUser(long userId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        User2 userObject;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_SELECT_USER_BY_ID);
            ps.setLong(1, userId);

            rs = ps.executeQuery();
            // Only the first row is used. A second row with the same id is logged and otherwise
            // ignored.
            if (rs.next()) // there should be exactly one
            {
                userObject = new User2();
                userObject.setUserId(userId);
                userObject.setLogin(rs.getString(1));
                userObject.setUserName(rs.getString(2));
                userObject.setPassword(rs.getString(3));
                userObject.setLastLogin(rs.getString(4));
                userObject.setLoginCount(rs.getInt(5));

                if (rs.next()) {
                    log.warn("UserDB.load(): " +
                            "Multiple rows matching user id " +
                            userId + " found in the storage");
                }
            } else {
                // A missing user is thrown here, not returned as null the way loadUserByLogin does
                // it. The exception carries code 3 and status 1.
                PersistenceException pe = new PersistenceException(3,
                        "UserDB.load(): user with id " +
                                userId + " not found in the storage.");
                pe.setStatus(1);
                throw pe;
            }
            // load permissions
            userObject.setResources(loadResourcePermissions(con,
                    userObject.getUserId()));

            // Loaded after the permissions, on the same connection. The first result set and
            // statement stay open until the finally block.
            loadAttributes(con, userObject);

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.load(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close Connection\n" + e.getMessage());
            }
        }

        return userObject;
    }


    /**
     * Loads the user with the login name passed in. Returns a <code>User2</code> object.
     * Returns <code>null</code> if a user with this login is not found.
     */
    @Override
    public User2 loadUserByLogin(String login) throws PersistenceException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;
        User2 userObject = null;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_SELECT_USER_BY_LOGIN);
            ps.setString(1, login);

            rs = ps.executeQuery();
            if (rs.next()) // there should be exactly one
            {
                // The stored login must equal the argument exactly under Java's case-sensitive
                // String.equals. A row that differs in any character, such as case, is treated as
                // not found.
                if (!rs.getString(1).equals(login)) {
                    return null;
                }

                userObject = new User2();
                userObject.setLogin(login);
                userObject.setUserId(rs.getLong(2));
                userObject.setUserName(rs.getString(3));
                userObject.setPassword(rs.getString(4));
                userObject.setLastLogin(rs.getString(5));
                userObject.setLoginCount(rs.getInt(6));

                if (rs.next()) {
                    log.warn("UserDB.load(): " +
                            "Multiple rows matching: user " +
                            login + "\n");
                }
            } else {
                // Returning inside the try still runs the finally block, so the connection is
                // released on this path too.
                return null; // user not found
            }

            // Closed and set to null here so the finally block does not close them again. Only the
            // helpers' statements are then open on the connection.
            rs.close();
            rs = null;
            ps.close();
            ps = null;

            // load permissions
            userObject.setResources(loadResourcePermissions(con, userObject.getUserId()));
            loadAttributes(con, userObject);

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.load(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close Connection\n" + e.getMessage());
            }
        }

        return userObject;
    }

    /**
     * Loads all users from the data storage, returns an ArrayList of
     * ListItem objects.
     */
    @Override
    @SneakyThrows
    public ArrayList loadAllUsers()
    {
        // The capacity is only a starting size. The list holds one ListItem per user with a
        // positive id.
        ArrayList users = new ArrayList(10);
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_SELECT_USER_IDS);
            rs = ps.executeQuery();
            ListItem item;
            while (rs.next()) {
                // Each ListItem carries the id and the login, and the display name is stored as
                // its attribute.
                item = new ListItem(rs.getLong(1), rs.getString(2));
                item.setAttribute(rs.getString(3));
                users.add(item);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.load(): " +
                    sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.load():Cannot close Connection\n" + e.getMessage());
            }
        }

        return users;
    }

    /**
     * Loads all users from the data storage, returns a HashMap of
     * ListItem objects with id as a key.
     */
    
    public HashMap loadAllUsersIntoMap() throws PersistenceException
    {
        HashMap users = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_SELECT_USER_IDS);
            rs = ps.executeQuery();
            ListItem item;
            while (rs.next()) {
                item = new ListItem(rs.getLong(1), rs.getString(2));
                item.setAttribute(rs.getString(3));
                // Keyed by a boxed Long of the id, so lookups must use Long keys, not Integer
                // ones. A duplicate id would replace the earlier item.
                users.put(new Long(rs.getLong(1)), item);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.loadAllUsersIntoMap(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.loadAllUsersIntoMap():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.loadAllUsersIntoMap():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.loadAllUsersIntoMap():Cannot close Connection\n" + e.getMessage());
            }
        }

        return users;
    }

    /**
     * Loads a page of users from the data storage, sorted by their login, returns an ArrayList of
     * ListItem objects.
     */

    public ArrayList getUsers(int offset, int limit) throws PersistenceException
    {
        // limit also serves as the initial capacity, so a negative limit makes ArrayList throw
        // IllegalArgumentException before any query runs.
        ArrayList users = new ArrayList(limit);
        LimitedSelect select = null;
        LimitedResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();
            // Applying offset and limit is left to LimitedSelect. It is prepared and then executed
            // against this connection, in that order.
            select = new LimitedSelect(SQL_SELECT_USER_IDS_ORDERED, offset, limit);
            select.prepare(con);
            rs = select.executeQuery(con);
            ListItem item;
            while (rs.next()) {
                item = new ListItem(rs.getLong(1), rs.getString(2));
                item.setAttribute(rs.getString(3));
                users.add(item);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.getUsers(): " + sqle.toString(), null);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.getUsers():Cannot close ResultSet\n" + e.getMessage());
            }
            // The select object is closed in the slot that the other methods use for their
            // PreparedStatement.
            if (select != null) try {
                select.close();
            } catch (Exception e) {
                log.warn("UserDB.getUsers():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.getUsers():Cannot close Connection\n" + e.getMessage());
            }
        }

        return users;
    }

    /**
     * Load users by the given string in the name/login.
     * Returns an array list of ListItem objects.
     */
    @SneakyThrows
    public ArrayList getUsersBySubstring(String input, long groupId)
    {
        ArrayList users = new ArrayList(10);
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        Connection con = null;
        ListItem item = null;

        try {
            // Wrapping the input in % turns it into a contains search: "ann" becomes "%ann%",
            // which matches a login such as "joanna". A % or _ typed by the user acts as a LIKE
            // wildcard, and a null input becomes the text "%null%".
            String str = "%" + input + "%";
            con = ConnectionPool2.getConnection();

            // Only a positive groupId selects the group search. Zero or a negative value searches
            // all users with a positive id.
            if (groupId > 0) {
                ps = con.prepareStatement(SQL_SEARCH_USERS_IN_GROUP);
                ps.setString(1, str);
                ps.setString(2, str);
                ps.setLong(3, groupId);
            } else {
                ps = con.prepareStatement(SQL_SEARCH_USERS);
                ps.setString(1, str);
                ps.setString(2, str);
            }

            rs = ps.executeQuery();
            while (rs.next()) {
                item = new ListItem(rs.getLong(1), rs.getString(2));
                item.setAttribute(rs.getString(3));
                users.add(item);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.getUsersBySubstring(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.getUsersBySubstring():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.getUsersBySubstring():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.getUsersBySubstring():Cannot close Connection\n" + e.getMessage());
            }
        }

        return users;
    }

    /**
     * Loads total user amount
     * Returns a <code>int</code> object.
     */
    @Override
    @SneakyThrows
    public int getTotalUserCount()
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_COUNT_USERS);
            rs = ps.executeQuery();
            // COUNT(*) always yields exactly one row, so the result of next() is not checked.
            // Returning from inside the try still runs the finally block.
            rs.next(); // there should be exactly 1 count
            return rs.getInt( 1 );
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.getTotalUserCount(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.getTotalUserCount():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.getTotalUserCount():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.getTotalUserCount():Cannot close Connection\n" + e.getMessage());
            }
        }
    }

    /**
     * Checks if the user login entered is indeed unique
     * Returns a <code>boolean</code> object.
     */
    @Override
    @SneakyThrows
    public boolean isUniqueLogin(String login)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_COUNT_USERS_BY_LOGIN);
            ps.setString(1, login);
            rs = ps.executeQuery();
            rs.next(); // there should be exactly 1 count
            // The database decides whether the logins are equal. Any existing row, including the
            // caller's own, makes the login non-unique.
            if (rs.getInt(1) != 0) {
                return false; // the login is already taken
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.isUniqueLogin(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.isUniqueLogin():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.isUniqueLogin():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.isUniqueLogin():Cannot close Connection\n" + e.getMessage());
            }
        }

        // Reached only when the count was zero.
        return true;
    }

    /**
     * Checks if the user email entered is indeed unique
     */

    public boolean isUniqueEmail(String email) throws PersistenceException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();
            ps = con.prepareStatement(SQL_COUNT_ATTRIBUTES_BY_EMAIL);
            // The attribute name is bound as the first parameter, so only rows stored under the
            // email name are counted.
            ps.setString(1, ATTR_EMAIL);
            ps.setString(2, email);
            rs = ps.executeQuery();
            rs.next(); // there should be exactly 1 count
            if (rs.getInt(1) != 0) {
                return false; // the email is already in use
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.isUniqueEmail(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.isUniqueEmail():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.isUniqueEmail():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.isUniqueEmail():Cannot close Connection\n" + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Updates user's data and permissions.
     */
    @Override
    public void updateUser(User2 u) throws PersistenceException
    {
        PreparedStatement ps = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(SQL_UPDATE_USER);
            ps.setString(1, u.getLogin());
            ps.setString(2, u.getUserName());
            ps.setString(3, u.getPassword());
            ps.setString(4, u.getLastLogin());
            ps.setInt(5, u.getLoginCount());
            ps.setLong(6, u.getUserId());

            // A missing or duplicated row is only logged. The attribute and permission rewrite
            // below runs either way.
            int n = ps.executeUpdate();
            if (n < 1) {
                log.warn("UserDB.update(): No rows updated for user " +
                        u.getUserId());
            } else if (n > 1) {
                log.warn("UserDB.update(): multiple rows updated for user " +
                        u.getUserId());
            }

            // update the user attributes and permissions
            deleteAttributes(con, u.getUserId());
            // Both deletes run before any insert, so the reinserted rows never sit next to the old
            // ones. addPermissions gives every permission a new id, so ids held from before the
            // update no longer match stored rows.
            deleteUserPermissions(con, u.getUserId());
            storeAttributes(con, u);
            addPermissions(con, u.getResources(), u.getUserId());

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.update(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.update(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.update(): Cannot close Connection\n: " + e.getMessage());
            }
        }
    }

    /**
     * Updates user's data, not including the permissions.
     */
    @Override
    @SneakyThrows
    public void updateCommonInfo(User2 u)
    {
        PreparedStatement ps = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(SQL_UPDATE_USER);
            ps.setString(1, u.getLogin());
            ps.setString(2, u.getUserName());
            ps.setString(3, u.getPassword());
            ps.setString(4, u.getLastLogin());
            ps.setInt(5, u.getLoginCount());
            ps.setLong(6, u.getUserId());

            // The OPS_User row is written exactly as in updateUser, and the row count is only
            // logged.
            int n = ps.executeUpdate();

            if (n < 1) {
                log.warn("UserDB.updateCommonInfo() no rows updated for user " + u.getUserId());
            } else if (n > 1) {
                log.warn("UserDB.updateCommonInfo() multiple rows updated for user " + u.getUserId());
            }

            // update the user attributes
            deleteAttributes(con, u.getUserId());
            // Permission rows are left untouched. Only the attributes are deleted and written
            // again.
            storeAttributes(con, u);

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.update(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.update(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.update(): Cannot close Connectopn\n: " + e.getMessage());
            }
        }
    }

    /**
     * Deletes the user with the given Id from the database, together with
     * its attributes, permissions, group memberships and recent items.
     */
    @Override
    public void deleteUser(long userId) throws PersistenceException
    {
        PreparedStatement ps = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();

            // Dependent rows are removed first and the OPS_User row last: attributes, permissions,
            // group memberships, recent items, then the user.
            deleteAttributes(con, userId);

            deleteUserPermissions(con, userId);

            ps = con.prepareStatement(SQL_DELETE_USER_GROUP_MEMBERS);
            ps.setLong(1, userId);
            ps.executeUpdate();
            // Closed and set to null before ps is reused, so the finally block only closes the
            // last statement.
            ps.close(); // release
            ps = null;

            // delete user from the list of recent items
            RecentItemDB rdb = new RecentItemDB();
            // Called with just the user id, not with this connection.
            rdb.deleteRecentItems(userId);

            ps = con.prepareStatement(SQL_DELETE_USER);
            ps.setLong(1, userId);

            int n = ps.executeUpdate();
            // Zero or several removed rows are logged, not thrown, so deleting an unknown id
            // completes quietly.
            if (n < 1)
            {
                // no such user in the db
                log.warn("UserDB.delete(): no rows removed for user " + userId);
            } else if (n > 1) {
                log.warn("UserDB.delete(): multiple rows removed for user " + userId);
            }

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.delete(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.delete():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.delete():Cannot close Connection\n" + e.getMessage());
            }
        }
    }


    /**
     * Deletes all permissions that refer to this resource, according
     * to its resource type and id numbers.
     */
    @Override
    public void deletePermissionsOfType(int resourceType, long resourceId) throws PersistenceException
    {
        // Passing null makes deletePermissions open and close its own connection.
        deletePermissions(resourceType, resourceId, null);
    }

    /**
     * Deletes all permissions that refer to this resource, according
     * to its resource type and id numbers. Opens its own connection
     * if <code>con</code> is null.
     */
    @Override
    public void deletePermissions(int resourceType, long resourceId, Connection con) throws PersistenceException
    {
        PreparedStatement ps = null;
        // closeCon records whether this method opened the connection. A connection supplied by the
        // caller is never closed here.
        boolean closeCon = false;

        try {
            if (con == null) {
                closeCon = true;
                con = ConnectionPool2.getConnection();
            }

            ps = con.prepareStatement(SQL_DELETE_PERMISSIONS_BY_RESOURCE);
            ps.setInt(1, resourceType);
            ps.setLong(2, resourceId);

            // The number of removed rows is ignored. Removing nothing is not an error.
            ps.executeUpdate();

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.deletePermissions(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.deletePermissions():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (closeCon && con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.deletePermissions():Cannot close Connection\n" + e.getMessage());
            }
        }
    }

    /**
     * Loads user's Permissions
     */

    private ArrayList loadResourcePermissions(Connection con, long userId)
            throws PersistenceException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        // The list is empty, not null, when the user has no permission rows.
        ArrayList permissions = new ArrayList(5);

        try {
            ps = con.prepareStatement(SQL_SELECT_PERMISSIONS_BY_USER);
            ps.setLong(1, userId);
            rs = ps.executeQuery();
            ResourcePermissions rp;

            while (rs.next()) {
                rp = new ResourcePermissions();
                // The row id is kept as the permission's timestamp, the same field that
                // addPermissions fills with a newly drawn id.
                rp.setTimestamp(rs.getLong(1));
                rp.setResourceType(rs.getInt(2));
                rp.setResourceId(rs.getLong(3));
                // Parses the stored text. A parse failure arrives as a BusinessException and is
                // rethrown as a PersistenceException with code 2 and no statement.
                rp.setPermissionsFromString(rs.getString(4));
                permissions.add(rp);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.loadPermissions(): " + sqle.toString(), ps);
        } catch (BusinessException be) {
            throw new PersistenceException(2,
                    "UserDB.loadPermissions(): Error while parsing " +
                            "permissions\n " + be.getMessage());
        } finally {
            // Only the result set and statement are closed. The connection belongs to the caller.
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.loadPermissions():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.loadPermissions():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }

        return permissions;
    }

    /**
     * Loads users that have permissions on a resource according to resourceId and resourceType.
     * For resource type 12, resourceId is a user id and the users with permissions
     * on that user's groups are loaded.
     * For resource types 2, 3 and 11 users with admin rights on the folder or its
     * ancestor folders are added.
     * Returns a LongList with the user's IDs.
     */
    @SneakyThrows
    public LongList listUserIds(Connection con, long resourceId, long resourceType)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean closeCon = false;
        // The result holds each id in the order found. Duplicates can come only from the first
        // query, because the admin step adds an id only if it is absent.
        LongList userIds = new LongList();

        try {
            if (con == null) {
                closeCon = true;
                con = ConnectionPool2.getConnection();
            }
            // With type 12, resourceId is read as a user id. The query finds users with type 1
            // rows on that user's groups, and the admin step below never runs.
            if (resourceType == 12L) {
                if (log.isDebugEnabled()) log.debug("UserDB.loadUsersWithReadPermissions(): user " + resourceId);
                //load users with permissions on the groups of this user
                ps = con.prepareStatement(SQL_SELECT_USERS_BY_GROUP_READ);
                ps.setLong(1, resourceId);
            } else {
                if (log.isDebugEnabled()) log.debug("UserDB.loadUsersWithReadPermissions(): resource type=" + resourceType + ", id=" + resourceId);
                //load users with access to this resource
                ps = con.prepareStatement(SQL_SELECT_USERS_BY_RESOURCE);
                ps.setLong(1, resourceId);
                ps.setLong(2, resourceType);
            }
            rs = ps.executeQuery();

            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }

            // Closed here because ps and rs are reassigned for the admin query. The finally block
            // closes whichever pair is current, and closing a JDBC object that is already closed
            // has no effect.
            rs.close();
            ps.close();

            if (resourceType == 2L || resourceType == 3L ||
                    resourceType == 11L) {
                // Check if the resource has parent folder with admin rights.

                if (log.isDebugEnabled()) log.debug("UserDB.loadUsersWithReadPermissions(): Check admin rights of parent folder for resource type=" + resourceType + ", id=" + resourceId);

                LongList folderIds = new LongList();
                long folderId = 0;

                // For type 2 the resource is itself a folder. For types 3 and 11, the containing
                // folder is looked up through SurveyManager2.
                if (resourceType == 2L) {
                    folderId = resourceId; //current folder
                } else if (resourceType == 3L || resourceType == 11L) {
                    folderId = SurveyManager2.getSurveyFolderId(resourceId); //parent folder
                }

                if (log.isDebugEnabled()) log.debug("UserDB.loadUsersWithReadPermissions(): Checking ancestor admin access for folder: "+folderId);
                //the collection of all folders for admin-checking purposes
                if (folderId != 0) {
                    folderIds.add(folderId);
                }

                //find all ancestor folders and add them to the collection
                while (folderId != -1) {
                    // Moves up one parent at a time as the system user and adds each parent,
                    // including the final -1 that ends the loop. For example, folder 7 under
                    // folder 3 under the top gives the list 7, 3, -1.
                    folderId = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), folderId).getParentFolderId();
                    folderIds.add(folderId);
                }

                if (0 < folderIds.size()) {
                    //run SQL to obtain users with admin rights on the folder or its ancestors
                    String adminUserSql = SQL_SELECT_USERS_BY_ADMIN_RESOURCE;
                    // The ids are appended as text rather than bound as parameters, so the
                    // statement text changes with the folder chain. For 7, 3, -1 it reads: WHERE
                    // (ResourceId = 7 OR ResourceId = 3 OR ResourceId = -1) AND (substring of
                    // PermissionList = '{0,' OR = '{0}') AND ResourceType = 2.
                    StringBuffer resIds = new StringBuffer();
                    resIds.append("(");
                    for (int i = 0; i < folderIds.size(); i++) {
                        if (0 < i) {
                            resIds.append(" OR ");
                        }
                        resIds.append("ResourceId = ").append(folderIds.get(i));
                    }
                    resIds.append(") AND (");
                    // Only rows whose PermissionList starts with "{0," or is exactly "{0}"
                    // qualify, that is, lists whose first entry is 0. DatabaseUtils supplies the
                    // substring function's name for the current database.
                    resIds.append(DatabaseUtils.substringFunctionName()).append("(PermissionList, 1, 3) = '{0,'");
                    resIds.append(" OR ");
                    resIds.append(DatabaseUtils.substringFunctionName()).append("(PermissionList, 1, 3) = '{0}'");
                    resIds.append(") AND ");
                    // The condition text ends with " AND ", which joins it to "ResourceType = 2"
                    // in the template.
                    adminUserSql = StringUtils.replace(adminUserSql, "[IDS]", resIds.toString());

                    if (log.isDebugEnabled()) log.debug("UserDB.loadUsersWithReadPermissions(): Sql for admin rights on ancestors: "+adminUserSql);
                    ps = con.prepareStatement(adminUserSql);
                    rs = ps.executeQuery();

                    // addIfAbsent keeps each id once when a user has both a direct row and a
                    // qualifying row on the folder chain.
                    while (rs.next()) {
                        // the user may already be in the list
                        userIds.addIfAbsent(rs.getLong(1));
                    }
                    rs.close();
                    ps.close();
                }
            }

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.loadUsersWithReadPermissions(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.loadUsersWithReadPermissions():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.loadUsersWithReadPermissions():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (closeCon && con != null) try {
                con.close();
            } catch (SQLException se) {
                log.warn("SurveyPageDB.loadUsersWithReadPermissions(): Cannot close Connection\n" + se.toString());
            }
        }

        return userIds;
    }

    /**
     * Stores a list of ResourcePermissions objects for the given user,
     * assigning each a new id.
     */

    private void addPermissions(Connection con, ArrayList permissions, long userId)
            throws PersistenceException
    {
        PreparedStatement ps = null;
        ResourcePermissions perm;
        long uniqueId;

        try {
            // A null list does nothing, and an empty one inserts nothing.
            if (permissions == null) {
                return;
            }

            for (int i = 0; i < permissions.size(); i++) {
                perm = (ResourcePermissions) permissions.get(i);

                // Each permission draws a new id from sequence 27, and that id overwrites the
                // object's timestamp. The caller's objects end up carrying the ids that were
                // stored.
                uniqueId = SequenceManager.nextIdWithConnection(con, 27);
                perm.setTimestamp(uniqueId);

                // A statement is prepared and closed for each permission. Setting ps to null keeps
                // the finally block from closing it a second time.
                ps = con.prepareStatement(SQL_INSERT_PERMISSION);
                ps.setLong(1, uniqueId);
                ps.setInt(2, perm.getResourceType());
                ps.setLong(3, perm.getResourceId());
                // The stored text is the permission set's toString form. The admin query in
                // listUserIds matches on the first three characters of this text.
                ps.setString(4, perm.getPermissions().toString());
                ps.setLong(5, userId);
                log.debug("UserDB.addPermissions(): Adding permission: User=" + userId + ", Resource type="+perm.getResourceType()+", ResourceId=" + perm.getResourceId());
                ps.executeUpdate();

                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.addPermissions(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.addPermissions():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
    }

    /**
     * Deletes all permissions of the given user from the data storage.
     * NOTE: does not close the connection
     */

    private void deleteUserPermissions(Connection con, long userId)
            throws PersistenceException
    {
        PreparedStatement ps = null;

        try {
            // Removes every permission row of the user, whatever the resource. The caller's
            // connection stays open.
            ps = con.prepareStatement(SQL_DELETE_PERMISSIONS_BY_USER);
            ps.setLong(1, userId);
            ps.execute();

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.deleteUserPermissions(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.deleteUserPermissions():Cannot close PreparedStatement\n" + e.getMessage());
            }
        }
    }

    /**
     * Deletes the permissions of the given user from the data storage
     * which refer to this resource. Opens its own connection
     * if <code>con</code> is null.
     */

    public void deleteUserResourcePermission(long userId, int resourceType,
                                             long resourceId, Connection con)
            throws PersistenceException
    {
        PreparedStatement ps = null;
        boolean closeCon = false;

        try {
            if (con == null) {
                closeCon = true;
                con = ConnectionPool2.getConnection();
            }
            // Removes only this user's rows for this resource. Other users keep their rows for the
            // same resource.
            ps = con.prepareStatement(SQL_DELETE_PERMISSION_BY_RESOURCE_AND_USER);
            ps.setInt(1, resourceType);
            ps.setLong(2, resourceId);
            ps.setLong(3, userId);
            ps.executeUpdate();
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.deleteUserPermissions(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.deleteUserPermissions():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (closeCon && con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.deleteUserPermissions():Cannot close Connection\n" + e.getMessage());
            }
        }
    }

    /**
     * Checks if a user setting (preference) exists.
     * NOTE: does not close the connection
     */

    private boolean attributeExists(Connection con, String attrName, long userId)
            throws PersistenceException
    {
        int num = 0;
        try {
            // Any count above zero counts as existing, including several duplicate rows with the
            // same name.
            num = DatabaseUtils.queryIntForIdAndName(con, SQL_COUNT_ATTRIBUTE, userId, attrName);
        } catch (SQLException sqle) {
            throw new PersistenceException(2,
                    "UserDB.attributeExists(): " + sqle.toString());
        }
        return (0 < num);
    }

    /**
     * Loads user's attributes.
     */

    private void loadAttributes(Connection con, User2 userData)
            throws PersistenceException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Values are written into the preferences object the user already holds, not into a new
        // one.
        User3 attributes = userData.getPreferences();
        String name;
        HashMap extraData = new HashMap();
        try {
            ps = con.prepareStatement(SQL_SELECT_ATTRIBUTES_BY_USER);
            ps.setLong(1, userData.getUserId());
            rs = ps.executeQuery();
            // Each row is dispatched by its name. Language, email, full name, extra data and
            // generic attributes read StringValue (column 3). Memo, password history and
            // defPollStyle read BigTextValue (column 5). The remaining dated values read LongValue
            // (column 4).
            while (rs.next()) {
                name = rs.getString(2);
                if (name.equals(ATTR_LANGUAGE)) {
                    attributes.setLanguage(rs.getString(3));
                } else if (name.equals(ATTR_EMAIL)) {
                    attributes.setEmail(rs.getString(3));
                } else if (name.equals(ATTR_MEMO)) {
                    attributes.setMemo(rs.getString(5));
                } else if (name.equals(ATTR_PASSWORD_HISTORY)) {
                    userData.setPasswordHistory(rs.getString(5));
                } else if (name.equals(ATTR_DEF_FOLDER)) {
                    // The default folder row's LongValue becomes the modified date, which is the
                    // same field storeAttributes writes back under this name.
                    attributes.setModifiedDate(rs.getLong(4));
                } else if (name.equals(ATTR_CREATED)) {
                    attributes.setCreatedDate(rs.getLong(4));
                } else if (name.equals(ATTR_LAST_LOGIN)) {
                    attributes.setLastLogin(rs.getLong(4));
                } else if (name.equals(ATTR_PW_CHANGE_EXP_DATE)) {
                    // The "pw change exp date" row is written by updatePasswordExpiry and
                    // read back as lastActivity.
                    attributes.setLastActivity(rs.getLong(4));
                } else if (name.equals(ATTR_KEY)) {
                    attributes.setFullName(rs.getString(3));
                } else if (name.startsWith(REA_PREFIX)) {
                    extraData.put(name.substring(REA_PREFIX.length()),
                            rs.getString(3));
                } else if (name.equals(ATTR_DEF_POLL_STYLE)) {
                    // defPollStyle carries the country, read from BigTextValue.
                    attributes.setCountry(rs.getString(5));
                } else {
                    // Every name not matched above lands in the generic attribute map with its
                    // StringValue. A row written only with a LongValue, as updateLongAttribute
                    // does, therefore arrives here as a null string.
                    attributes.setAttribute(name, rs.getString(3));
                }
            }
            // Extra data is replaced only when at least one prefixed row exists. Otherwise the
            // preferences keep whatever map they already had.
            if (extraData.size() > 0) {
                attributes.setExtraData(extraData);
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.loadSurveyAttributes(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.loadAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
    }

    /**
     * Stores user's attributes.
     */

    private void storeAttributes(Connection con, User2 userObject)
            throws PersistenceException
    {
        String value;
        PreparedStatement ps = null;
        User3 attr = userObject.getPreferences();
        try {
            // One statement is reused for the fixed attributes, and JDBC keeps parameter values
            // between executions. Each row therefore sets only what differs from the row before
            // it.
            ps = con.prepareStatement(SQL_INSERT_ATTRIBUTE);
            // The user id is bound once and reused for every row written through this statement.
            ps.setLong(7, userObject.getUserId());

            ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
            ps.setString(2, ATTR_LANGUAGE);
            // Always written, even when the language is empty. The "" + concatenation turns a null
            // language into the text "null".
            ps.setString(3, "" + attr.getLanguage());
            ps.setLong(4, 0L);
            ps.setString(5, null);
            ps.setDouble(6, 0.0);
            ps.execute();

            //now, write extra retrieval data to the db
            HashMap extraData = attr.getExtraData();
            // Extra data rows inherit LongValue 0, BigTextValue null and FloatValue 0.0 from the
            // language row.
            if (extraData != null && extraData.size() > 0) {
                Iterator iter = extraData.keySet().iterator();
                String fieldName;
                String fieldValue;
                while (iter.hasNext()) {
                    fieldName = (String) iter.next();
                    fieldValue = (String) extraData.get(fieldName);
                    ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                    ps.setString(2, REA_PREFIX + fieldName);
                    ps.setString(3, fieldValue);
                    ps.execute();
                }
            }

            value = attr.getEmail();
            // Values that are blank after trimming are skipped, so an email made only of spaces is
            // not stored.
            if (value != null && !value.trim().equals("")) {
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, ATTR_EMAIL);
                ps.setString(3, value);
                ps.execute();
            }

            value = attr.getMemo();
            if (value != null && !value.trim().equals("")) {
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, ATTR_MEMO);
                // StringValue is cleared because it still holds the previous row's text.
                // BigTextValue stays set until the default folder row clears it.
                ps.setString(3, null);
                ps.setString(5, value);
                ps.execute();
            }

            value = userObject.getPasswordHistory();
            if (value != null && !value.trim().equals("")) {
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, ATTR_PASSWORD_HISTORY);
                ps.setString(3, null);
                ps.setString(5, value);
                ps.execute();
            }

            value = attr.getCountry();
            if (value != null && !value.trim().equals("")) {
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, ATTR_DEF_POLL_STYLE);
                ps.setString(3, null);
                ps.setString(5, value);
                ps.execute();
            }

            // Always written. This row sets BigTextValue back to null and sets LongValue, and the
            // created and last login rows below inherit the null StringValue and BigTextValue.
            ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
            ps.setString(2, ATTR_DEF_FOLDER);
            ps.setString(3, null);
            ps.setLong(4, attr.getModifiedDate());
            ps.setString(5, null);
            ps.execute();

            ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
            ps.setString(2, ATTR_CREATED);
            ps.setLong(4, attr.getCreatedDate());
            ps.execute();

            ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
            ps.setString(2, ATTR_LAST_LOGIN);
            ps.setLong(4, attr.getLastLogin());
            ps.execute();

            // Written only for a non-empty full name. LongValue is reset to 0 because it still
            // holds the last login time.
            String fullName = attr.getFullName();
            if (!Utilities.isNullOrEmpty(fullName)) {
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, ATTR_KEY);
                ps.setString(3, fullName);
                ps.setLong(4, 0L);
                ps.execute();
            }
            // The shared statement is closed before the generic attributes. Each of those gets a
            // fresh statement with every parameter set explicitly.
            ps.close();
            ps = null;

            HashMap attributes = attr.getAttributes();

            if (attributes != null && attributes.size() > 0) {
                Iterator iter = attributes.keySet().iterator();
                String key;

                while (iter.hasNext()) {
                    key = (String) iter.next();
                    // Values are cast to String, so a value of another type in the map fails with
                    // a ClassCastException.
                    value = (String) attributes.get(key);

                    ps = con.prepareStatement(SQL_INSERT_ATTRIBUTE);
                    ps.setLong(7, userObject.getUserId());
                    ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                    ps.setString(2, key);
                    ps.setString(3, value);
                    ps.setLong(4, 0L);
                    ps.setString(5, null);
                    ps.setDouble(6, 0.0);
                    ps.execute();
                    ps.close();
                    ps = null;
                }
            }

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.storeAttributes(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.storeSurveyAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
    }

    /**
     * Sets a long user attribute (preference) value. If
     * <code>checkTransaction</code> is set, the attribute is deleted and
     * inserted again, otherwise the existing row is updated.
     */
    @SneakyThrows
    public void updateLongAttribute(Connection con, long userId, String attrName,
                                long value, boolean checkTransaction)
    {
        PreparedStatement ps = null;
        boolean closeCon = false;
        try {
            if (con == null) {
                closeCon = true;
                con = ConnectionPool2.getConnection();
            }
            // With checkTransaction, the old row is removed through deleteAttribute, which opens
            // its own connection rather than using con, and a new row is then inserted on con.
            // Without it, existing rows are updated, and nothing is written when none exist.
            if (checkTransaction) {
                //first, get rid of the former stored value
                deleteAttribute(attrName, userId);
                //then insert the new value
                ps = con.prepareStatement(SQL_INSERT_ATTRIBUTE);
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, attrName);
                ps.setString(3, null);
                // The long value goes in LongValue, and StringValue and BigTextValue are null.
                ps.setLong(4, value);
                ps.setString(5, null);
                ps.setDouble(6, 0.0);
                ps.setLong(7, userId);
            } else {
                ps = con.prepareStatement(SQL_UPDATE_LONG_ATTRIBUTE);
                ps.setLong(1, value);
                ps.setString(2, attrName);
                ps.setLong(3, userId);
            }

            ps.execute();
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.updateLongAttribute(), attr: " + attrName + ", value: " + value + ", user: " + userId + ". " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.updateLongAttribute(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
            if (closeCon && con != null) try {
                con.close();
            } catch (SQLException se) {
                log.warn("SurveyPageDB.updateLongAttribute(): Cannot close Connection\n" + se.toString());
            }
        }
    }

    /**
     * Sets a string user attribute (preference) value. If
     * <code>checkTransaction</code> is set, the attribute is deleted and
     * inserted again, otherwise the existing row is updated.
     */

    public void updateStringAttribute(Connection con, long userId, String attrName,
                                 String value, boolean checkTransaction)
            throws PersistenceException
    {
        PreparedStatement ps = null;
        boolean closeCon = false;
        try {
            if (con == null) {
                closeCon = true;
                con = ConnectionPool2.getConnection();
            }
            // Follows the same two paths as updateLongAttribute. Here the value goes in
            // StringValue, with LongValue 0.
            if (checkTransaction) {
                //first, get rid of the former stored value
                deleteAttribute(attrName, userId);
                //then insert the attribute
                ps = con.prepareStatement(SQL_INSERT_ATTRIBUTE);
                ps.setLong(1, SequenceManager.nextIdWithConnection(con, 28));
                ps.setString(2, attrName);
                ps.setString(3, value);
                ps.setLong(4, 0L);
                ps.setString(5, null);
                ps.setDouble(6, 0.0);
                ps.setLong(7, userId);
            } else {
                // Updates every row of that name for the user, and writes nothing when no such row
                // exists.
                ps = con.prepareStatement(SQL_UPDATE_STRING_ATTRIBUTE);
                ps.setString(1, value);
                ps.setString(2, attrName);
                ps.setLong(3, userId);
            }

            ps.execute();

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.updateStringAttribute(), attr: " + attrName + ", value: " + value + ", user: " + userId + ". " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.updateStringAttribute(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
            if (closeCon && con != null) try {
                con.close();
            } catch (SQLException se) {
                log.warn("SurveyPageDB.updateStringAttribute(): Cannot close Connection\n" + se.toString());
            }
        }
    }


    /**
     * Sets the last login attribute to the current time.
     */
    public void updateLastLogin(Connection con, User2 user)
    {
        // The same time value is stored and copied into the preferences, so the in-memory user
        // matches the stored row without a reload. checkTransaction is passed as true, so a user
        // without this row still gets one.
        long lastLogin = TimeUtil.getLongTime();
        updateLongAttribute(con, user.getUserId(), ATTR_LAST_LOGIN, lastLogin, true);
        user.getPreferences().setLastLogin(lastLogin);
    }


    /**
     * Sets the password change expiration date.
     * The date is the current date incremented by the expAfter value given.
     */
    public void updatePasswordExpiry(Connection con, User2 user, long expAfter)
    {
        // For example, if getLongTime returns 1,000,000 and expAfter is 500,000, then 1,500,000 is
        // stored. Both values are in whatever unit TimeUtil uses.
        long expDate = TimeUtil.getLongTime() + expAfter;
        updateLongAttribute(con, user.getUserId(), ATTR_PW_CHANGE_EXP_DATE, expDate, true);
        user.getPreferences().setLastActivity(expDate);
    }


    /**
     * Deletes the given user attribute.
     * Opens and closes its own connection.
     */
    @SneakyThrows
    public void deleteAttribute(String attr, long userId)
    {
        PreparedStatement ps = null;
        Connection con = null;
        try {
            con = ConnectionPool2.getConnection();
            // Counts first and deletes only when a row exists. The delete removes every row of
            // that name for the user.
            if (attributeExists(con, attr, userId)) {
                ps = con.prepareStatement(SQL_DELETE_ATTRIBUTE);
                ps.setString(1, attr);
                ps.setLong(2, userId);
                ps.execute();
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.deleteAttribute(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.deleteAttribute(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.deleteAttribute():Cannot close Connection\n" + e.getMessage());
            }
        }
    }

    /**
     * Deletes the user attributes (preferences).
     * NOTE: does not close the connection
     */

    private void deleteAttributes(Connection con, long userId)
            throws PersistenceException
    {
        PreparedStatement ps = null;

        try {

            // Removes every attribute row of the user, including extra data and generic
            // attributes. The caller's connection stays open.
            ps = con.prepareStatement(SQL_DELETE_ATTRIBUTES_BY_USER);
            ps.setLong(1, userId);

            ps.execute();

        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.deleteAttributes(): " + sqle.toString(), ps);
        } finally {
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.deleteAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
            }
        }
    }

    /**
     * Verifies whether the user with this userId exists in the
     * database.
     */
    @SneakyThrows
    public boolean userExists(long userId)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            con = ConnectionPool2.getConnection();

            ps = con.prepareStatement(SQL_SELECT_USER_BY_ID);
            ps.setLong(1, userId);

            rs = ps.executeQuery();

            // Any returned row is enough, and its columns are not read. Returning inside the try
            // still closes everything in the finally block.
            if (rs.next()) {
                return true;
            }
        } catch (SQLException sqle) {
            throw new PersistenceException("UserDB.userExists(): " + sqle.toString(), ps);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
                log.warn("UserDB.userExists():Cannot close ResultSet\n" + e.getMessage());
            }
            if (ps != null) try {
                ps.close();
            } catch (Exception e) {
                log.warn("UserDB.userExists():Cannot close PreparedStatement\n" + e.getMessage());
            }
            if (con != null) try {
                con.close();
            } catch (Exception e) {
                log.warn("UserDB.userExists():Cannot close Connection\n" + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Returns the login name corresponding to the user's Id.
     */

    public String getLoginFromId(long referredId) throws PersistenceException
    {
        String login = null;
        try {
            // Passes null for the connection and the id as the only parameter. The result,
            // including the result for an unknown id, is whatever DatabaseUtils.queryStringForId
            // returns.
            login = DatabaseUtils.queryStringForId(null, SQL_SELECT_LOGIN_BY_ID, referredId);
        } catch (SQLException sqle) {
            throw new PersistenceException(2,
                    "UserDB.getLoginFromId(), user " + referredId + ": " + sqle.toString());
        }
        return login;
    }

}
