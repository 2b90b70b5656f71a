package com.bridalix.survey.business;

import com.bridalix.survey.database.UserDB;
import com.bridalix.survey.database.UserGroupDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.PreUserDeleteEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.event.events.UserLogoutEvent;
import com.bridalix.survey.event.events.UserUpdateEvent;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.ValidationMessage;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The User Manager.
 */
public class UserManager
{
	static final Logger logger = Logger.getLogger("global.business.usermanager");
	public static final int GENERAL_USER_ID = -1;
	public static final int DELETION_USER_ID = -2;
	public static final int IMPORT_USER_ID = -3;
	public static final int EXPORT_USER_ID = -4;
	public static final int UPDATE_USER_ID = -5;
	public static String SYSTEM_USER_DELETION_LOGIN = "systemUser.deletion";
	public static String SYSTEM_USER_IMPORT_LOGIN = "systemUser.import";
	public static String SYSTEM_USER_EXPORT_LOGIN = "systemUser.export";
	public static String SYSTEM_USER_GENERAL_LOGIN = "systemUser.general";
	public static String SYSTEM_USER_UPDATE_LOGIN = "systemUser.update";
	/** Default minutes before a password change request expires */
	private static final int DEFAULT_PASSWORD_CHANGE_MINUTES = 30;
	private static final String PASSWORD_CHANGE_EXPIRY_PROPERTY = "bridalix.login.passwordChangeRequestMinutesToExpiration";
	/**
	 * Maps a logged-in user's id (as a Long) to that user's login; an id is present only while the
	 * user is logged in.
	 */
	static Map loginsById;
	private static ClusterEventHandler4 clusterListener;


	static {
		// Class initialization runs this once, and the constructor fills the static fields, so the
		// instance itself is not kept.
		new UserManager(); // create listener
	}

	/**
	 *Constructor for the UserManager object
	 */
	private UserManager()
	{
		// The login cache starts empty on every start; logins are added only through cacheLogin.
		loginsById = Collections.synchronizedMap(new HashMap());
		if (logger.isDebugEnabled()) logger.debug("UserManager.UserManager() isClusterMember: " + SystemGlobals.hasEnterpriseFeatures());
		// Register the cluster listener when running in a cluster
		if (SystemGlobals.hasEnterpriseFeatures()) {
			clusterListener = new ClusterEventHandler4(this);
			// The same handler is registered for both event types 12 and 23.
			ClusterMember.getInstance().addListener(clusterListener, 12);
			ClusterMember.getInstance().addListener(clusterListener, 23);
		}
	}

	/**
	 * Gets the memberships of an user
	 *
	 * @param userId the users id
	 * @return the memeberhsips of the user. If the user is not a member,
	 * the memberships are empty (not null).
	 */
	@SneakyThrows
	public static ArrayList getMemberships(long userId)
	{
		UserDB db = new UserDB();
		try {
			return db.loadUserGroupIds(userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getMembership()");
			throw e;
		}
	}

	/**
	 * Gets the loginCache attribute of the UserManager
	 *
	 * @see #loginsById
	 */
	public static HashMap getLoginCache()
	{
		synchronized (loginsById) {
			return new HashMap(loginsById);
		}
	}

	/**
	 * Gets the loginCache attribute of the UserManager
	 * that contains userName, login pairs
	 * that intersect with a full User List
	 * for the current user
	 * @see #loginsById
	 */
	public static HashMap getLoginMapForList(User2 user)
	{
		// Holds only users who are both visible to the caller and logged in, keyed like the login
		// cache.
		HashMap list_cache = new HashMap();
		ArrayList list = UserManager.getUserListItems(user);
		for (int x = 0; x < list.size(); x++) {
			long id = ((ListItem) list.get(x)).getListItemId();
			Long key = new Long(id);
			synchronized (loginsById) {
				if (loginsById.containsKey(key)) {
					list_cache.put(key, (String)loginsById.get(key));
				}
			}
		}
		return list_cache;
	}

	/**
	 * Returns whether the user is logged in
	 *
	 * @param userId the users id
	 * @return true if the user id is logged in
	 */
	public static boolean isLoggedIn(long userId)
	{
		// Being logged in means having an entry in the login cache.
		return (loginsById.get(new Long(userId)) != null);
	}


	/**
	 * Returns whether the user id is special (negative)
	 *
	 * @param userId the users id
	 * @return true if the user is a system user
	 */
	public static boolean isSpecialUserId(long userId)
	{
		switch (Integer.parseInt("" + userId)) {
		// these are not logins but corresponds to users
		// which are used internally to identify undefined usage of the system
		case GENERAL_USER_ID:
		case DELETION_USER_ID:
		case IMPORT_USER_ID:
		case EXPORT_USER_ID:
		case UPDATE_USER_ID:
			return true;
		default:
			return false;
		}
	}


	/**
	 * Returns whether the user is in the cache with corresponding login
	 *
	 * @param userId the users id
	 * @param login the users login
	 * @return true if the user is logged in and the login corresponds to one
	 * in the cache
	 */
	public static boolean isCachedLogin(long userId, String login)
	{
		// When an entry exists, login must not be null.
		String cached_login = (String) loginsById.get(new Long(userId));
		if (cached_login == null)
		{
			return false;
		}
		else if (login.equals(cached_login))
		{
			return true;
		}
		return false;
	}



	/**
	 * Fetches an user object
	 *
	 * @param user the current user. To protect users from
	 * viewing each other, there is a restriction that you must be
	 * a member or superuser to fetch another users details.
	 * @param userId the users id
	 * @return the user
	 * @exception SurveySecurityException if the user
	 * does not have access rights.
	 */
	@SneakyThrows
	public static User2 getUserById(User2 user, long userId)
	{
		// Negative ids never reach the database or the access check; ids that are not one of the
		// five special ids become the general user.
		if (userId < 0) {
			return createSpecialUser((int)userId, "en");
		}
		// For the current user we dont need a check
		if ((user.getUserId() != userId) && !hasAccessToUser(user, userId, 10))
		{
			throw new SurveySecurityException();
		}
		UserDB db = new UserDB();
		try {
			return db.loadUser(userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUser(User user, long userId)");
			throw e;
		}

	}

	/**
	 * Fetches an user object
	 *
	 * @param user the current user. To protect users from
	 * viewing each other, there is a restriction that you must be
	 * a member or superuser to fetch another users details.
	 * @param login the users login
	 * @return the user
	 * @exception SurveySecurityException if the user
	 * does not have access rights.
	 */
	public static User2 getUserByLoginChecked(User2 user, String login) throws SurveySecurityException, PersistenceException
	{
		UserDB db = new UserDB();
		User2 loginUser = null;
		try {
			loginUser = db.loadUserByLogin(login);
			if (loginUser != null) {
				if (!loginUser.getLogin().equals(login)) throw new SurveySecurityException();
			}
			// A null current user skips the access check, and an unknown login returns null.
			if (user != null) {
				if (loginUser != null) {
					if ((user.getUserId() != loginUser.getUserId())
						   && !hasAccessToUser(user, loginUser.getUserId(), 10))
					{
						throw new SurveySecurityException();
					}
				}
			}
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUser(User user, String login)");
			throw e;
		}
		return loginUser;
	}

	/**
	 * Fetches an user object.
	 *
	 * @param login the users login
	 * @return the user
	 */
	@SneakyThrows
	public static User2 getUserByLogin(String login)
	{
		UserDB db = new UserDB();
		try {
			User2 user = db.loadUserByLogin(login);
			if (user != null)
			{
				if (!user.getLogin().equals(login)) throw new SurveySecurityException();
			}
			return user;
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUser(String login)");
			throw e;
		}
	}

	/**
	 * Any id other than the four listed, including GENERAL_USER_ID, gets the general name.
	 */
	private static String getSpecialUserMessage(int which, String locale)
	{
		switch (which) {
		case DELETION_USER_ID:
			return Utilities.getMessage(SYSTEM_USER_DELETION_LOGIN, locale);
		case IMPORT_USER_ID:
			return Utilities.getMessage(SYSTEM_USER_IMPORT_LOGIN, locale);
		case EXPORT_USER_ID:
			return Utilities.getMessage(SYSTEM_USER_EXPORT_LOGIN, locale);
		case UPDATE_USER_ID:
			return Utilities.getMessage(SYSTEM_USER_UPDATE_LOGIN, locale);
		}
		return Utilities.getMessage(SYSTEM_USER_GENERAL_LOGIN, locale);
	}

	/**
	 * Creates a special user.
	 */
	public static User2 createSpecialUser(int which, String locale)
	{
		String name = getSpecialUserMessage(which, locale);
		User2 user = new User2(name, "");
		int user_id = GENERAL_USER_ID;
		// An id that is not special falls back to GENERAL_USER_ID, so the user id always matches
		// the name chosen above.
		if (isSpecialUserId(which))
		{
			user_id = which;
		}
		user.setUserId(user_id);
		// The login is the localized name, so it differs between locales.
		user.setLogin(name);
		ResourcePermissions resource = new ResourcePermissions();
		resource.setResourceType(0);
		resource.setResourceId(0L);
		resource.addPermission(0);
		user.insertResource(resource);
		return user;
	}

	/**
	 * Get the total user count.
	 */
	@SneakyThrows
	public static int getTotalUserCount()
	{
		UserDB db = new UserDB();
		try {
			return db.getTotalUserCount();
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getTotalUserCount()");
			throw e;
		}
	}

	/**
	 * Fetches an usergroup
	 *
	 * @param user the current user
	 * @param groupId the group id
	 * @return the group
	 */
	@SneakyThrows
	public static UserGroup getUserGroup(User2 user, long groupId)
	{
		AccessControl.checkAccess(user, 1, groupId, 10);
		UserGroupDB db = new UserGroupDB();
		try {
			return db.loadGroup(groupId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUserGroup()");
			throw e;
		}
	}

	/**
	 * Gets the userGroups attribute of the UserManager.
	 *
	 * @return the groups the user has access to
	 */
	@SneakyThrows
	public static ArrayList getUserGroups(User2 user)
	{
		UserGroupDB db = new UserGroupDB();
		// Superusers get every group, and that load is outside the try, so it adds no method
		// trace.
		if (AccessControl.isSuperUser(user)) {
			return db.loadAllGroups();
		}
		// Other callers get one list item for each group they can reach at access level 10.
		ArrayList list = AccessControl.listAccessibleResourceIds(user, 1, 10);
		ArrayList users = new ArrayList(list.size());
		try {
			for (int x = 0; x < list.size(); x++) {
				long id = ((Long) list.get(x)).longValue();
				users.add(db.loadAsListItem(id));
			}
			return users;
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUserGroupList()");
			throw e;
		}
	}

	/**
	 * Returns false if there are no user groups that the current user
	 * has access to.
	 *
	 * @return true or false
	 */
	public static boolean hasUserGroups(User2 user)
	{
		if (AccessControl.isSuperUser(user)) {
			return true;
		}
		ArrayList list = AccessControl.listAccessibleResourceIds(user, 1, 10);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if the user manager can manage the user group
	 *
	 * @return true or false
	 */
	public static boolean canManageGroup(User2 user, long groupId)
	{
		if (AccessControl.isSuperUser(user)) {
			return true;
		}
		// checkAccess signals denial with SurveySecurityException, which becomes false here.
		try {
			AccessControl.checkAccess(user, 1, groupId, 10);
			return true;
		} catch (SurveySecurityException e) {
			return false;
		}
	}

	/**
	 * Gets a page of the list of users
	 *
	 * @param user the current user, must be superuser
	 * @param start the first entry
	 * @param count the number of entries
	 * @return the users
	 */
	@SneakyThrows
	public static ArrayList getUserListPage(User2 user, int start, int count)
	{
		if (AccessControl.isSuperUser(user)) {
			UserDB db = new UserDB();
			try {
				return db.getUsers(start, count);
			} catch(PersistenceException e) {
				e.addMethodCallTrace("UserManager.getUserList()");
				throw e;
			}
		}
		// Non-superusers get a SurveyException, never an empty page.
		throw new SurveyException("User must be superuser.");
	}

	/**
	 * Gets the listItems attribute of the UserManager.
	 *
	 * @param user the current user
	 * @return the sorted users without duplicates
	 */
	@SneakyThrows
	public static ArrayList getUserListItems(User2 user)
	{
		UserDB udb = new UserDB();
		UserGroupDB ugb = new UserGroupDB();
		if (AccessControl.isSuperUser(user)) {
			ArrayList list = udb.loadAllUsers();
			sortListItems(list);
			return list;
		}
		// A user who is in several reachable groups is collected once per group.
		ArrayList groups = AccessControl.listAccessibleResourceIds(user, 1, 10);
		ArrayList users = new ArrayList(groups.size());
		try {
			for (int x = 0; x < groups.size(); x++) {
				long id = ((Long)groups.get(x)).longValue();
				users.addAll(ugb.getMembers(id).values());
			}
			// Sorting by name puts the copies of one user next to each other, so only neighbours
			// need to be compared.
			sortListItems(users);
			// remove duplicate users
			ArrayList duplicates = new ArrayList();
			// For each run of equal ids, every item but the last one is collected.
			for (int x = 1; x < users.size(); x++) {
				if (((ListItem)users.get(x-1)).getListItemId() == ((ListItem)users.get(x)).getListItemId()) {
					duplicates.add(users.get(x-1));
				}
			}
			users.removeAll(duplicates);
			return users;
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUserList()");
			throw e;
		}

	}

	/**
	 * Gets the users matching a substring.
	 *
	 * @param user the current user
	 * @param substring the text to search for
	 * @return the sorted users without duplicates
	 */
	@SneakyThrows
	public static ArrayList searchUsers(User2 user, String substring)
	{
		UserDB db = new UserDB();
		if (AccessControl.isSuperUser(user)) {
			ArrayList list = db.getUsersBySubstring(substring, 0L);
			sortListItems(list);
			return list;
		}
		ArrayList users = new ArrayList();
		ArrayList groups = AccessControl.listAccessibleResourceIds(user, 1, 10);
		try {
			for (int x = 0; x < groups.size(); x++) {
				long id = ((Long)groups.get(x)).longValue();
				// Each reachable group is searched separately, so a user may be found more than
				// once.
				users.addAll(db.getUsersBySubstring(substring, id));
			}
			sortListItems(users);
			// remove duplicate users
			ArrayList duplicates = new ArrayList();
			for (int x = 1; x < users.size(); x++) {
				if (((ListItem)users.get(x-1)).getListItemId() == ((ListItem)users.get(x)).getListItemId()) {
					duplicates.add(users.get(x-1));
				}
			}
			users.removeAll(duplicates);
			return users;
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.getUsersBySubstring()");
			throw e;
		}

	}

	/**
	 * Loads all users into a map.
	 *
	 * @return the map of users
	 * @throws PersistenceException
	 */
	public HashMap getLoginMap() throws PersistenceException
	{
		UserDB db = new UserDB();
		try {
			return db.loadAllUsersIntoMap();
		} catch(PersistenceException pe) {
			pe.addMethodCallTrace("UserManager.isUniqueLogin()");
			throw pe;
		}
	}

	/**
	 * Checks if the user name is unique.
	 *
	 * @param login the login to check
	 * @return if the name is unique
	 */
	@SneakyThrows
	public static boolean isUniqueLogin(String login)
	{
		UserDB db = new UserDB();
		try {
			return db.isUniqueLogin(login);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.isUniqueLogin()");
			throw e;
		}
	}

	/**
	 * Checks if the email is unique.
	 *
	 * @param email
	 * @return if the email is unique
	 * @throws PersistenceException
	 */
	public static boolean isUniqueEmail(String email) throws PersistenceException
	{
		UserDB db = new UserDB();
		try {
			return db.isUniqueEmail(email);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.isUniqueEmail()");
			throw e;
		}
	}

	/**
	 * Adds an user to a group
	 *
	 * @param user the current user
	 * @param groupId the group id
	 * @param userId the id of the user to add
	 */
	@SneakyThrows
	public static void addGroupMember(User2 user, long groupId, long userId)
	{
		AccessControl.checkAccess(user, 1, groupId, 10);
		UserGroupDB db = new UserGroupDB();
		try {
			db.addGroupMember(groupId, userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.addGroupMember()");
			throw e;
		}
	}

	/**
	 * Add an user to the cache
	 *
	 * @param userId the users id
	 * @param login the users login
	 */
	public static void cacheLogin(long userId, String login)
	{
		loginsById.put(new Long(userId), login);
	}


	/**
	 * Creates an user
	 *
	 * @param caller the current user
	 * @param user the user to create
	 */
	@SneakyThrows
	public static void createUser(User2 caller, User2 user)
	{
		// A non-superuser may create users only if they can reach at least one group.
		if (!AccessControl.isSuperUser(caller)) {
			ArrayList groups = getUserGroups(caller);
			if (groups == null || groups.size() == 0) {
				throw new SurveySecurityException();
			}
		}
		// The creation date is set before the insert so that it is stored with the user.
		user.getPreferences().setCreatedDate(TimeUtil.getLongTime());
		UserDB db = new UserDB();
		try {
			db.createUser(user);
			// The event is sent only after the insert succeeds, and the new id is read after the
			// insert.
			NewUserEvent event = new NewUserEvent(null);
			event.setUserId(caller.getUserId());
			event.setNewUserId(user.getUserId());
			event.setNewUserLogin(user.getLogin());
			EventBusManager.instance().send(event, 1, 0);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.createUser()");
			throw e;
		}
	}

	/**
	 * Creates an usergroup.
	 *
	 * @param user the current user
	 * @param group the group to create
	 */
	@SneakyThrows
	public static void createUserGroup(User2 user, UserGroup group)
	{
		AccessControl.checkSuperUser(user);
		UserGroupDB db = new UserGroupDB();
		try {
			db.createGroup(group);
			// The resource name is updated only if the group was stored.
			ResourceNameManager.setResourceName(1, group.getUserGroupId(), group.getName());
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.createUserGroup()");
			throw e;
		}
	}

	/**
	 * Deletes an user to a group
	 *
	 * @param user the current user
	 * @param groupId the group id
	 * @param userId the id of the user to remove
	 */
	@SneakyThrows
	public static void removeGroupMember(User2 user, long groupId, long userId)
	{
		AccessControl.checkAccess(user, 1, groupId, 10);
		UserGroupDB db = new UserGroupDB();
		try {
			db.deleteGroupMember(groupId, userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.deleteGroupMember()");
			throw e;
		}
	}

	/**
	 * Deletes an user
	 *
	 * @param user the current user
	 * @param userId the id of the user to delete
	 */
	@SneakyThrows
	public static void deleteUser(User2 user, long userId)
	{
		if (!hasAccessToUser(user, userId, 10))
		{
			throw new SurveySecurityException();
		}
		UserDB db = new UserDB();
		try {
			// The user is logged out before anything is deleted.
			if (isLoggedIn(userId))
			{
				logoutUser(userId);
			}
			UserDeletedEvent event = null;
			PreUserDeleteEvent event1 = new PreUserDeleteEvent(null);
			event1.setUserId(user.getUserId());
			event1.setDeletedUserId(userId);
			EventBusManager event_manager = EventBusManager.instance();
			// The pre-delete event goes out while the user and the user's data still exist.
			event_manager.send(event1, 1, 1, userId);
			// The user is loaded before the row is deleted because the deleted event below needs
			// its login, email, memo and name; this call repeats the access check.
			User2 del_user = getUserById(user, userId);
			// Locks and the panel are released before the user row is removed.
			LockManager.getInstance().releaseUserLocks(del_user);
			PanelManager.getInstance().deletePanel(del_user);
			db.deleteUser(userId);
			event = new UserDeletedEvent(null);
			event.setUserId(user.getUserId());
			event.setDeletedUserId(del_user.getUserId());
			event.setDeletedUserEmail(del_user.getPreferences().getEmail());
			event.setDeletedUserLogin(del_user.getLogin());
			event.setDeletedUserMemo(del_user.getPreferences().getMemo());
			event.setDeletedUserName(del_user.getUserName());
			// The deleted event is sent only after the database delete succeeds.
			event_manager.send(event, 1, 2, userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.deleteUser()");
			throw e;
		}

	}

	/**
	 * Deletes an usergroup.
	 *
	 * @param user the current user
	 * @param groupId the group id
	 */
	@SneakyThrows
	public static void deleteUserGroup(User2 user, long groupId)
	{
		AccessControl.checkSuperUser(user);
		UserGroupDB db = new UserGroupDB();
		try {
			db.deleteGroup(groupId);
			// The resource name is removed only after the group delete succeeds.
			ResourceNameManager.removeResourceName(1, groupId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.deleteUserGroup()");
			throw e;
		}
	}

	/**
	 * Deletes an attribute of a user.
	 *
	 * @param attName the attribute name
	 * @param userId the users id
	 */
	@SneakyThrows
	public static void deleteUserAttribute(String attName, long userId)
	{
		UserDB db = new UserDB();
		try {
			db.deleteAttribute(attName, userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.deleteUserAttribute()");
			throw e;
		}
	}
	/**
	 * Logs out an user from the system
	 *
	 * @param userId the users id
	 */
	public static void logoutUser(long userId)
	{
		// The entry is removed locally first, then the event is sent, then other cluster members
		// are told.
		loginsById.remove(new Long(userId));
		UserLogoutEvent event = new UserLogoutEvent(null);
		event.setUserId(userId);
		// The logged-out user is also the user recorded on the event.
		event.setLoggedOutUserId(userId);
		EventBusManager.instance().send(event, 1, 5);

		// cluster update, remove user from clusterCache
		if (SystemGlobals.hasEnterpriseFeatures()) {
			ClusterMember.getInstance().castRemoveOnlineUser(userId);
		}
	}


	/**
	 * Update the expiry date of a password reset request.
	 *
	 * @param user the user
	 */
	@SneakyThrows
	public static void setPasswordChangeRequestExpiryDate(User2 user)
	{
		UserDB db = new UserDB();
		try {
			// The property is in minutes; 60000 ms per minute turns the default of 30 into
			// 1,800,000 ms.
			db.updatePasswordExpiry(null, user, 60000L * Utilities.toInt(SystemGlobals.getProperty(PASSWORD_CHANGE_EXPIRY_PROPERTY), DEFAULT_PASSWORD_CHANGE_MINUTES));
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.setPasswordChangeRequestExpiryDate()");
			throw e;
		}
	}

	/**
	 * Updates the last login date for the current user.
	 *
	 * @param user the user
	 */
	@SneakyThrows
	public static void updateLastLogin(User2 user)
	{
		UserDB db = new UserDB();
		try {
			db.updateLastLogin(null, user);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.updateLastLogin()");
			throw e;
		}
	}

	/**
	 * Update a long attribute
	 *
	 * @param userId the users id
	 * @param key the attribute name
	 * @param val the attribute value
	 */
	public static void updateLongAttribute(long userId, String key, long val) throws PersistenceException
	{
		UserDB db = new UserDB();
		try {
			db.updateLongAttribute(null, userId, key, val, true);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.updateLongAttribute()");
			throw e;
		}
	}

	/** Update an attribute
	 *
	 * @param userId the users id
	 * @param key the attribute name
	 * @param val the attribute value
	 */
	public static void updateStringAttribute(long userId, String key, String val) throws PersistenceException
	{
		UserDB db = new UserDB();
		try {
			db.updateStringAttribute(null, userId, key, val, true);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.updateStringAttribute()");
			throw e;
		}
	}


	/**
	 * Updates the current user.
	 *
	 * @param user the user
	 */
	@SneakyThrows
	public static void updateThisUser(User2 user)
	{
		UserDB db = new UserDB();
		try {
			// There is no access check, so the caller must pass the logged-in user.
			db.updateCommonInfo(user);
			UserUpdateEvent event = new UserUpdateEvent(null);
			event.setUserId(user.getUserId());
			event.setUpdatedUserId(user.getUserId());
			event.setUpdatedUserLogin(user.getLogin());
			// The actor and the updated user are the same id.
			EventBusManager.instance().send(event, 1, 3, user.getUserId());
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.updateThisUser()");
			throw e;
		}
	}

	/**
	 * Verify that we do not exceed the user limit.
	 *
	 * @return true if the user count is above the limit
	 */
	public static boolean isUserLimitReached()
	{
		// Strictly greater: with a maximum of 100, 100 users returns false and 101 returns true.
		return getTotalUserCount() > SystemGlobals.getMaxUsers();
	}

	/**
	 * Checks if an user id exists.
	 *
	 * @param userId the users id
	 * @return true if the user exists
	 */
	@SneakyThrows
	public static boolean userExists(long userId)
	{
		UserDB db = new UserDB();
		try {
			return db.userExists(userId);
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.userExists(long userId)");
			throw e;
		}
	}


	/**
	 * Updates an user
	 *
	 * @param caller the current user
	 * @param user the user to update
	 */
	@SneakyThrows
	public static void updateUser(User2 caller, User2 user, boolean logout, long callerId)
	{
		if (!hasAccessToUser(caller, user.getUserId(), 10)) throw new SurveySecurityException();
		// Users who edit their own account with logout set stay logged in; others are logged out
		// before the update.
		if (logout && (user.getUserId() != callerId)) logoutUser(user.getUserId());
		UserDB db = new UserDB();
		try {
			db.updateUser(user);
			UserUpdateEvent event = new UserUpdateEvent(null);
			event.setUserId(caller.getUserId());
			event.setUpdatedUserId(user.getUserId());
			event.setUpdatedUserLogin(user.getLogin());
			EventBusManager.instance().send(event, 1, 3, user.getUserId());
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.updateUser()");
			throw e;
		}
	}


	/**
	 * Updates an usergroup.
	 *
	 * @param user the current user
	 * @param group the group to update
	 */
	@SneakyThrows
	public static void updateUserGroup(User2 user, UserGroup group)
	{
		AccessControl.checkSuperUser(user);
		UserGroupDB db = new UserGroupDB();
		try {
			db.updateGroup(group);
			ResourceNameManager.setResourceName(1, group.getUserGroupId(), group.getName());
		} catch(PersistenceException e) {
			e.addMethodCallTrace("UserManager.updateUserGroup()");
			throw e;
		}
	}

	/**
	 * Gets the accessToUser attribute of the UserManager.
	 *
	 * @param user the current user
	 * @param userId the id of the user to check
	 * @param minAccess the requested access level
	 * @return true if the current user has access to one of the users groups
	 */
	public static boolean hasAccessToUser(User2 user, long userId, int minAccess)
	{
		// first check if the current user is a superuser
		if (AccessControl.isSuperUser(user)) return true;
		// The caller has access if any one of the target's groups is reachable.
		boolean hasAccess = false;
		// then simply check if there is access to the group
		ArrayList list = getMemberships(userId);
		for (int x = 0; x < list.size(); x++) {
			long id = ((Long) list.get(x)).longValue();
			try {
				AccessControl.checkAccess(user, 1, id, 10);
				hasAccess = true;
			} catch (SurveySecurityException e) {
				// don't throw exceptions
			}
		}
		return hasAccess;
	}

	/**
	 * Builds an password policy according to the system properties
	 *
	 * @param password the password to check
	 * @return the policy with the results for the password
	 */
	public static QuestionRules buildPasswordPolicy(String password)
	{
		QuestionRules policy = new QuestionRules();
		// A null or empty password gets a policy with nothing set.
		if (Utilities.isNullOrEmpty(password)) {
			return policy;
		}
		// A missing property makes parseInt(null) throw NumberFormatException, as does a
		// non-numeric value, so the default is kept.
		int count = 8;
		try {
			count = Integer.parseInt(SystemGlobals.getProperty("bridalix.users.pw.minLength"));
		} catch (NumberFormatException e) {
		}
		// The QuestionRules fields hold the password rules: each limit goes in one field and its
		// pass flag in a matching flag.
		policy.setMinRows(count);
		// With the default of 8, a three-character password gets false for this flag.
		policy.setRequiredSet(count <= password.length());
		count = 1;
		try {
			count = Integer.parseInt(SystemGlobals.getProperty("bridalix.users.pw.minRequiredCharacters"));
		} catch (NumberFormatException e) {
		}
		// The default of one required character applies when the property is missing or
		// non-numeric.
		policy.setMaxRows(count);
		policy.setUniqueSet(count <= Utilities.countCharacters(password));

		// Digit, special, upper-case and lower-case limits default to 0, so their flags are true
		// unless a property is set.
		count = 0;
		try {
			count = Integer.parseInt(SystemGlobals.getProperty("bridalix.users.pw.minRequiredDigits"));
		} catch (NumberFormatException e) {
		}
		policy.setMinColumns(count);
		policy.setHiddenSet(count <= Utilities.countDigits(password));


		count = 0;
		try {
			count = Integer.parseInt(SystemGlobals.getProperty("bridalix.users.pw.minRequiredSpecial"));
		} catch (NumberFormatException e) {
		}
		policy.setMaxColumns(count);
		policy.setRandomizedSet(count <= Utilities.countSpecialCharacters(password));

		count = 0;
		try {
			count = Integer.parseInt(SystemGlobals.getProperty("bridalix.users.pw.minRequiredUppercase"));
		} catch (NumberFormatException e) {
		}
		policy.setMinLength(count);
		policy.setLockedSet(count <= Utilities.countUppercase(password));

		count = 0;
		try {
			count = Integer.parseInt(SystemGlobals.getProperty("bridalix.users.pw.minRequiredLowercase"));
		} catch (NumberFormatException e) {
		}
		policy.setMaxLength(count);
		policy.setVisibleSet(count <= Utilities.countLowercase(password));
		return policy;
	}

	/**
	 * Handles a user event; does nothing here.
	 *
	 * @param currentUserId the current user
	 * @param currentMessage the message of the event
	 */
	public static void onUserEvent(long currentUserId, ValidationMessage currentMessage)
	{
	}

	/**
	 * Init for Class Loader
	 */
	public static void init() {}

	/**
	 * Sort the current list items to create the list
	 */
	private static void sortListItems(ArrayList items)
	{
		// Sorting by name is what makes the adjacent-duplicate removal in the list methods work.
		Collections.sort(items, new ListItemNameComparator2());
	}

}
