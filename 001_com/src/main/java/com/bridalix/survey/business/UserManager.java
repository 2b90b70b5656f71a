package com.bridalix.survey.business;

import errors.DataAccessException;
import app.notify.SignupSurveyManager;
import app.survey.store.UserGroupDao;
import app.survey.store.UserRepository;
import text.StringTable;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.PreUserDeleteEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.event.events.UserUpdateEvent;
import com.bridalix.survey.util.ChangeRecord;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Methods to access User objects in the database.
 */
public class UserManager {
    private static final Logger log = Logger.getLogger(StringTable.get(207081));

	/** Cache of list item names, keyed by list item id. */
	private static Map listItemNames;

	/** Ids of the system users. */
	public final static int SYSTEM_USER_GET_EMAIL	= -1;
	public final static int SYSTEM_USER_CONTAINS_KEY = -2;
	public final static int SYSTEM_USER_EQUALS = -3;
	public final static int SYSTEM_USER_GET = -4;

	/*
	 * Templates for the system user logins.
	 */
	public static String containsKeyLogin = StringTable.get(207109);
	public static String equalsLogin = StringTable.get(207129);
	public static String getLogin = StringTable.get(207147);
	public static String getEmailLogin = StringTable.get(207165);

	static {
		// The constructor fills the static fields, and ClusterEventHandler is an inner class that
		// needs an enclosing instance. This throwaway instance exists only to supply that
		// instance. The static fields it sets are declared without initializers so that class
		// initialization does not reset them after this block runs; adding "= null" to
		// clusterEventHandler would wipe the handler.
		new UserManager();
	}

	/** Handler for cluster events relating to list item names. */
	private static ClusterEventHandler clusterEventHandler;

	/** Sets up the name cache and registers for cluster events. */
	private UserManager() {
		listItemNames = Collections.synchronizedMap(new HashMap());
		if (SystemGlobals.isLoginEnabled()) {
			// Listener types 10 and 11 match the put and remove cases handled in
			// ClusterEventHandler.onEvent.
			clusterEventHandler = new ClusterEventHandler();
			ClusterNotifier.getInstance().addListener(clusterEventHandler, 10);
			ClusterNotifier.getInstance().addListener(clusterEventHandler, 11);
		}
	}

	/** Loads an array containing the list ids of the specified user.
	 *
	 * @param listId The id to look up.
	 * @return An array of list ids.
	 */
	public static ArrayList loadListItemIds(long listId) throws DataAccessException {
	    UserRepository userRepository = new UserRepository();
	    try {
	        return userRepository.listUsersOf(listId);
	    } catch (DataAccessException e) {
	        e.appendMessage(StringTable.get(259436));
	        throw e;
	    }
	}

	/** Returns the cache of list item names.
	 *
	 * @return A HashMap with list item ids as keys and list item names as values.
	 */
	public static HashMap getListItemNames() {
		synchronized (listItemNames) {
			return new HashMap(listItemNames);
		}
	}

    /**
     *  Gets the list item names for the list items that the specified user has access to.
     *
     * @param user The user.
     * @return A map containing &lt;List Item Id, List Item Name&gt; pairs.
     * @throws DataAccessException
     */
    public static HashMap getUserListItemNames(User user) throws DataAccessException {
        HashMap ret = new HashMap();
        // Only list items whose name is already in the cache are returned. Names are never loaded
        // here, so an uncached item is silently left out.
        ArrayList listItems = getListItemsForUser(user);
        for (int i=0; i<listItems.size(); i++) {
            ListItem listItem = (ListItem)listItems.get(i);
            long id = listItem.getListItemId();
            Long key = new Long(id);
            synchronized (listItemNames) {
                if (listItemNames.containsKey(key)) {
                    ret.put(key, listItemNames.get(key));
                }
            }
        }
        return ret;
    }

	public static boolean hasListItemName(long id) {
		Long idId = new Long(id);
		// An id that maps to a null name counts as absent.
		if (listItemNames.get(idId) != null) {
			return true;
		}
		return false;
	}

	public static boolean isSystemUserId(long id) {
		int iid = Integer.parseInt(id+"");
		switch (iid) {
		case SYSTEM_USER_GET:
			return true;
		case SYSTEM_USER_EQUALS:
			return true;
		case SYSTEM_USER_CONTAINS_KEY:
			return true;
		case SYSTEM_USER_GET_EMAIL:
			return true;
		}
		return false;
	}

	public static boolean isListItemNamed(long id, String name) {
		Long idId = new Long(id);
		String oldName = (String)listItemNames.get(idId);
		// When the id is cached, name must be non-null, or equals throws a NullPointerException.
		if (oldName == null) {			// the id hasn't been seen yet
			return false;
		}
		if (name.equals(oldName)) {		// the name hasn't changed
			return true;
		}
		return false;
	}

	/**
	 * Loads a user, or creates a system user for negative ids.
	 *
	 * @throws DataAccessException
	 * @throws SurveyException
	 */
	public static User getUser(User cuser, long id) throws DataAccessException, SurveyException {

		// Negative ids never reach the database or the access check. Any negative value becomes a
		// system user, and unknown ones end up with id -1.
		if (id < 0) {					// is this a system user id?
			return createSystemUser((int)id,
					StringTable.get(74851));	// do the work in a common method
		}

		// ok, not a system user id, must be a regular user.
		if(cuser.getUserId() != id && !hasAccess(cuser, id, 10))
			throw new SurveyException();

		UserRepository userRepository = new UserRepository();
		try {
			return userRepository.findUser(id);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259392));
			throw e;
		}
	}

	/**
	 * Loads a user by login, checking the current user's access.
	 *
	 * @throws SurveyException
	 * @throws DataAccessException
	 */
	public static User getUserByLoginChecked(User cuser, String loginArg) throws DataAccessException, SurveyException {

	    UserRepository userRepository = new UserRepository();
		try {
			final User user = userRepository.findUserByName(loginArg);
			if (user != null && !loginArg.equals(user.getLogin()))
				throw new SurveyException();
			if(cuser != null && user!= null) {
				if(cuser.getUserId() != user.getUserId()
						&& !hasAccess(cuser, user.getUserId(), 10))
					throw new SurveyException();
			}
			return user;
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259347));
			throw e;
		}
	}

    /** Loads a user by login without checking permissions. */
    static public User getUserByLogin(String loginArg) throws DataAccessException, SurveyException {
        UserRepository userRepository = new UserRepository();
        try {
            User user = userRepository.findUserByName(loginArg);
            if (user != null && !loginArg.equals(user.getLogin()))
                throw new SurveyException();
            return user;
        } catch (DataAccessException e) {
            e.appendMessage(StringTable.get(259313));
            throw e;
        }
    }


	/** Creates a system user. */
	public static User createSystemUser(int id, String systemLogin) {
		// The login is built before the id is normalised. An unknown id uses the same
		// getEmailLogin template as SYSTEM_USER_GET_EMAIL, which matches the -1 it is reset to.
		// For example, -7 gives the getEmailLogin login and id -1.
		String login = createSystemLogin(id, systemLogin);

		User u = new User(login, "");
		if (!isSystemUserId(id))
			id = -1;					// what kind of id is this???

		u.setUserId(id);
		u.setLogin(login);

		// The system user gets a single permission entry with resource type, resource id and
		// permission all set to 0.
		ResourcePermissions res = new ResourcePermissions();
		res.setResourceType(0);
		res.setResourceId(0);
		res.setPermission(0);
		u.addResourcePermissions(res);
		return u;
	}

    /** Returns how many users are accounted for in the system so far.
     *
     * @return      The number of users.
     * @exception   DataAccessException
     */
    public static int countUsers() throws DataAccessException {
        UserRepository userRepository = new UserRepository();
        try {
            return userRepository.countUsers();
        } catch (DataAccessException e) {
            e.appendMessage(StringTable.get(259281));
            throw e;
        }
    }

	/**
	 * Gets the user list item.
	 *
	 * @param cuser The current user.
	 * @param listId The list of the user entry.
	 * @return A ListItemGroup object for the user list item
	 */
	public static ListItemGroup getUserItem(User cuser, long listId) throws DataAccessException, SurveyException {
		AccessControl.requirePermission(cuser, 1, listId, 10);

		UserGroupDao userGrpDao = new UserGroupDao();
		try {
		    return userGrpDao.findList(listId);
		} catch (DataAccessException e) {
		    e.appendMessage(StringTable.get(259254));
		    throw e;
		}
	}

	/**
	 * Gets all groups for the current user.
	 * If the user is ADMIN then all the groups in the system are returned.
	 *
	 * @param cuser The current user.
	 * @return ArrayList of all groups for the user.
	 */
	public static ArrayList getListItems(User cuser) throws DataAccessException {

		UserGroupDao userGrpDao = new UserGroupDao();
		ArrayList	groups;
		if (AccessControl.isAdmin(cuser)) {
			// Failures on the admin path propagate without the appended message that the per-list
			// path adds.
			groups = userGrpDao.listAll();
		} else {
	     	// group permissions
			ArrayList listIds = AccessControl.getResourceIds(cuser, 1, 10);
			groups = new ArrayList(listIds.size());
			try {
				// One lookup per permitted list id, in the order getResourceIds returns them. A
				// failure on any id aborts the whole call.
				for (int i = 0; i < listIds.size(); i++) {
					long listId = ((Long) listIds.get(i)).longValue();
						groups.add(userGrpDao.findListItem(listId));
				}
			} catch (DataAccessException e) {
				e.appendMessage(StringTable.get(259223));
				throw e;
			}
		}
		return groups;
	}

	public static boolean hasListItems(User cuser) {
		boolean rc = false;

		if (AccessControl.isAdmin(cuser)) {		// is user an OVERALL ADMIN
			return true;
		} else {								// user is not an OVERALL ADMIN
	     	// group permissions
			ArrayList listIds = AccessControl.getResourceIds(cuser, 1, 10);
			if (listIds.size() > 0) {
				return true;
			}
		}
		return rc;
	}

	/**
	 * Determine if the current user has access to the specified id.
	 *
	 * @param cuser - current user
	 * @param surveyId - the id to check
	 * @return true if the user has access
	 *         false if they do not have access
	 */
	public static boolean canAccess(User cuser, long surveyId) {
		if (AccessControl.isAdmin(cuser)) {
			return true;
		}
		try {
			// A denied permission is reported as false rather than thrown.
			AccessControl.requirePermission(cuser, 1, surveyId, 10);
			return true;
		} catch (SurveyException e) {
			return false;
		}
	}

	/**
	 * Returns an ArrayList containing all list items visible to the current user
	 * given authorization. Admin users are allowed to view any item.
	 *
	 * @param cuser - The current user logged in.
	 */
	public static ArrayList getListItemsForUser(User cuser) throws DataAccessException {
	    UserRepository userRepository = new UserRepository();
	    UserGroupDao userGroupDao = new UserGroupDao();
	    ArrayList unique = null;

        if (AccessControl.isAdmin(cuser)) {
            ArrayList result = userRepository.listUsers();
            sortByListItemName(result);
            return result;
        } else {
     	// group permissions
            ArrayList listIds = AccessControl.getResourceIds(cuser, 1, 10);
            ArrayList tempList = new ArrayList(listIds.size());
             try {
                for (int i=0; i<listIds.size(); i++) {
                    long listId = ((Long)listIds.get(i)).longValue();
                    HashMap users = userGroupDao.findListItems(listId);
                    tempList.addAll(users.values());
                 }
                 sortByListItemName(tempList);
            // filter out the duplicate user list items
                 unique = new ArrayList();
                 // After sorting by name, entries with the same id are expected to sit next to
                 // each other. Each entry whose id equals the next one's is collected, so for ids
                 // [5, 5, 7] the first 5 is collected. removeAll then drops every element that
                 // equals a collected one, according to ListItem.equals.
                 for (int i=1; i<tempList.size(); i++) {
                     long id1 = ((ListItem)tempList.get(i-1)).getListItemId();
                     long id2 = ((ListItem)tempList.get(i)).getListItemId();
                     if (id1 == id2)
                         unique.add(tempList.get(i-1));
                 }
                 tempList.removeAll(unique);
            } catch (DataAccessException e) {
                e.appendMessage(StringTable.get(259197));
                throw e;
            }
            return tempList;
         }
	}

	/**
	 * Similar to getListItemsForUser except that only list items
	 * which match the search criteria are returned. Admin users
	 * are allowed to view any item.
	 *
	 * @param cuser The current user.
	 * @param searchKey The search criteria.
	 * @return An ArrayList of items that match the search criteria.
	 */

	public static ArrayList searchListItems(User cuser, String searchKey) throws DataAccessException {

	  	UserRepository userRepository = new UserRepository();

		if (AccessControl.isAdmin(cuser)) {
			ArrayList result = userRepository.searchUsers(searchKey, 0);
			sortByListItemName(result);
			return result;
		} else {
	     	// group permissions
			ArrayList result = new ArrayList();
			ArrayList listIds = AccessControl.getResourceIds(cuser, 1, 10);
			try {
				for (int i=0; i<listIds.size(); i++) {
					long listId = ((Long)listIds.get(i)).longValue();
					result.addAll(userRepository.searchUsers(searchKey, listId));
				}
				sortByListItemName(result);
				// filter out the duplicate user list items
				ArrayList unique = new ArrayList();
				// The same adjacent-duplicate filter as in getListItemsForUser. It relies on the
				// name sort placing entries with the same id next to each other.
				for (int i=1; i<result.size(); i++) {
					long id1 = ((ListItem)result.get(i-1)).getListItemId();
					long id2 = ((ListItem)result.get(i)).getListItemId();
					if (id1 == id2)
						unique.add(result.get(i-1));
				}
				result.removeAll(unique);
			} catch (DataAccessException e) {
				e.appendMessage(StringTable.get(259163));
				throw e;
			}
			return result;
		}
	}

	/**
	 * Checks whether there exists a user with the specified login.
	 *
	 * @param login The login to be checked.
	 * @return True if a user exists with the specified login; false otherwise.
	 */
	public static boolean isLoginTaken(String login) throws DataAccessException {
		UserRepository userRepository = new UserRepository();
		try {
			return userRepository.existsUser(login);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259135));
			throw e;
		}
	}

	/**
	 * Return whether the value is available to be used in a user account.
	 *
	 * @throws DataAccessException
	 */
	public static boolean isAttributeValueAvailable(String value) throws DataAccessException {
	    UserRepository userRepository = new UserRepository();
		try {
			return userRepository.isAttributeValueAvailable(value);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259107));
			throw e;
		}
	}

	/**
	 * Add a user to a list item.
	 * Note that a user can belong to multiple groups.
	 *
	 * @param cuser The current user.
	 * @param userId The userId to be added.
	 * @param listId The list item to add user to.
	 */
	public static void addUserToGroup(User cuser, long userId, long listId) throws DataAccessException, SurveyException {
		AccessControl.requirePermission(cuser, 1, listId, 10);

		UserGroupDao	userGrpDao = new UserGroupDao();
		try {
			userGrpDao.insertListItem(userId, listId);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259078));
			throw e;
		}
	}

	/**
	 * Updates the local cache first, then tells other machines when login is enabled. Remote
	 * handlers update their own maps without re-broadcasting.
	 */
	public static void putListItemName(long id, String name) {
		listItemNames.put(new Long(id), name);
		if (SystemGlobals.isLoginEnabled()) {
			ClusterNotifier.getInstance().notifyUpdate(id, name);
		}
	}

	/**
	 * Create a user.
	 *
	 * @param cuser The current user.
	 * @param user The new user to be created.
	 */
	public static void createUser(User cuser, User user) throws DataAccessException, SurveyException {

		if (!AccessControl.isAdmin(cuser)) {
			// check whether user is authorized to add users
			ArrayList groups = getListItems(cuser);
			// A non-admin may create users only while holding permission on at least one group.
			if ((groups == null) || (groups.size() == 0))
				throw new SurveyException();
		}

		// set account created date
		user.getUserInfo().setCreatedDate(SystemClock.getCurrentTime());
		UserRepository userRepository = new UserRepository();
		try {
		    userRepository.saveUser(user);
		    // The event is built after saveUser, so it carries the new user's id as it stands once
		    // saved.
		    NewUserEvent newUserEvent = new NewUserEvent(null);
		    newUserEvent.setUserId(cuser.getUserId());
		    newUserEvent.setNewUserId(user.getUserId());
		    newUserEvent.setNewUserLogin(user.getLogin());
		    EventBusManager.instance().send(newUserEvent, 1, 0);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259053));
			throw e;
		}
	}

	/**
	 * Creates a user list item.
	 *
	 * @param cuser The current user.
	 * @param item The user list entry to be created.
	 */
	public static void createUserEntry(User cuser, ListItemGroup item) throws DataAccessException, SurveyException {
		AccessControl.requireAdmin(cuser);

		UserGroupDao userGrpDao = new UserGroupDao();
		try {
			userGrpDao.saveList(item);
			LookupCache.store(1, item.getListId(), item.getName());
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(259023));
			throw e;
		}
	}

	/**
	 * Delete a user from the list item. A user can be a part of several list items.
	 */
	public static void removeUserFromGroup(User cuser, long userId, long listId) throws DataAccessException, SurveyException {
		AccessControl.requirePermission(cuser, 1, listId, 10);

		UserGroupDao 	userGrpDao  = new UserGroupDao();
		try {
			userGrpDao.deleteListItem(userId, listId);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(258991));
			throw e;
		}
	}

	/**
	 * Delete a user with the specified id.
	 *
	 * @param cuser The current user.
	 * @param userId The id of the user to be deleted.
	 */
	public static void deleteUser(User cuser, long userId) throws DataAccessException, SurveyException {

		if (!hasAccess(cuser, userId, 10)) {
			throw new SurveyException();
		}
		UserRepository userRepository = new UserRepository();
		try {
			// The cached name is dropped, with a cluster notice, before the pre-delete event. It
			// is dropped even if a later step fails.
			if (hasListItemName(userId))
				removeListItemName(userId);
			PreUserDeleteEvent e = new PreUserDeleteEvent(null);
			e.setUserId(cuser.getUserId());
			e.setDeletedUserId(userId);
			EventBusManager ebm = EventBusManager.instance();
			ebm.send(e, 1, 1, userId);
		    // The user is loaded before the record is deleted so that UserDeletedEvent can still
		    // carry the deleted user's email, login, memo and name. Reordering after
		    // deleteUserById would lose them. getUser repeats the access check already done above.
		    User deletedUser =  getUser(cuser, userId);
		    SignupSurveyManager.getInstance().completeSignup(deletedUser);
			userRepository.deleteUserById(userId);
	        UserDeletedEvent ude = new UserDeletedEvent(null);
	        ude.setUserId(cuser.getUserId());
	        ude.setDeletedUserId(deletedUser.getUserId());
	        ude.setDeletedUserEmail(deletedUser.getUserInfo().getEmail());
	        ude.setDeletedUserLogin(deletedUser.getLogin());
	        ude.setDeletedUserMemo(deletedUser.getUserInfo().getMemo());
	        ude.setDeletedUserName(deletedUser.getUserName());
		    ebm.send(ude, 1, 2, userId);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(212500));
			throw e;
		}
	}

	/**
	 * Delete a user list item.
	 *
	 * @param cuser The current user.
	 * @param id The id of the list item to be deleted.
	 */
	public static void deleteUserEntry(User cuser, long id) throws DataAccessException, SurveyException {
		// check whether user is authorized to delete list items
		AccessControl.requireAdmin(cuser);

		UserGroupDao userGrpDao = new UserGroupDao();
		try {
			userGrpDao.deleteList(id);
			LookupCache.remove(1, id);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(212470));
			throw e;
		}
	}

	public static void removeListItemName(long id) {
		listItemNames.remove(new Long(id));

		// tell other machines to remove this item name too
		if (SystemGlobals.isLoginEnabled()) {
			ClusterNotifier.getInstance().notifyDropped(id);
		}
	}

	public static void onListItemChanged(long iid, ChangeRecord record) {
	}

	/**
	 * Saves the user record through the repository.
	 *
	 * @param user The user to be saved in the database.
	 */
	public static void createUserRecord(User user) throws DataAccessException {
	    UserRepository userRepository = new UserRepository();
		try {
			userRepository.saveUser(user);
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(212440));
			throw e;
		}
	}

	/**
	 * Update an existing user in the database.
	 *
	 */
	public static void updateUser(User user) throws DataAccessException {
	    UserRepository userRepository = new UserRepository();
		try {
	        userRepository.updateUser(user);
	        UserUpdateEvent ue = new UserUpdateEvent(null);
	        ue.setUserId(user.getUserId());
	        ue.setUpdatedUserId(user.getUserId());
	        ue.setUpdatedUserLogin(user.getLogin());
	        EventBusManager.instance().send(ue,
	                1,
	                3, user.getUserId());
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(212411));
			throw e;
		}
	}

	/**
	 * Checks whether the number of users in the system has surpassed
	 * the number of allowed users.
	 */
	public static boolean isOverUserLimit() throws DataAccessException {
		// The check is strictly greater than. With a feature level of 100, a count of 100 is not
		// over the limit, but 101 is.
		return countUsers() >
			SystemGlobals.getFeatureLevel();
	}

	/**
	 * Determines whether a user exists and is active.
	 */
	public static boolean isUserActive(long id) throws DataAccessException {
		UserRepository userRepository = new UserRepository();
		try {
			boolean isActive = userRepository.userExists(id);
			return isActive;
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(212375));
			throw e;
		}
	}

	/**
	 * Update an existing user record in the database.
	 *
	 * @param cuser The current user. Must have access to the updated user.
	 * @param user The user that will be updated.
	 */
	public static void updateUserRecord(User cuser, User user) throws DataAccessException, SurveyException {
		if(!hasAccess(cuser, user.getUserId(), 10))
					throw new SurveyException();
		UserRepository userRepository = new UserRepository();
		try {
			userRepository.updateUser(user);
	        UserUpdateEvent ue = new UserUpdateEvent(null);
	        ue.setUserId(cuser.getUserId());
	        ue.setUpdatedUserId(user.getUserId());
	        ue.setUpdatedUserLogin(user.getLogin());
	        EventBusManager.instance().send(ue,
	                1,
	                3, user.getUserId());
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(212350));
			throw e;
		}

	}

	/**
	 * Update an existing user list item in the database.
	 *
	 * @param cuser The current user.
	 * @param item The user list item that will be updated.
	 */
	public static void updateUserEntry(User cuser, ListItemGroup item) throws DataAccessException, SurveyException {
		AccessControl.requireAdmin(cuser);

		UserGroupDao userGrpDao = new UserGroupDao();
		try {
			userGrpDao.updateList(item);
			LookupCache.store(1, item.getListId(), item.getName());
		} catch (DataAccessException e) {
			e.appendMessage(StringTable.get(207480));
			throw e;
		}
	}

	/**
	 * Checks to see if the current user has access to any of the lists of the specified user.
	 *
	 * @param cuser - Current user
	 * @param userId - id of the user entry
	 * @param permission - requested permission
	 *
	 * @return true if user has access, false otherwise
	 */
	public static boolean hasAccess(User cuser, long userId, int permission) throws DataAccessException {
		// admins can access everyone
		if (AccessControl.isAdmin(cuser))
			return true;

		long listId;
		ArrayList listIds;
		boolean accessAllowed =  false;

		// A user in no lists yields false for non-admins. Every list is checked; access is granted
		// if any one permission check passes.
		listIds = loadListItemIds(userId);
		for (int i = 0; i < listIds.size(); i++) {
			listId = ((Long) listIds.get(i)).longValue();
			try {
				AccessControl.requirePermission(cuser, 1, listId, 10);
				accessAllowed = true;
			} catch (SurveyException e) {
			}
		}
		return accessAllowed;
	}

	/**
	 * Sorts ListItems by name.
	 */
	private static void sortByListItemName(ArrayList array) {
		Collections.sort(array, new Comparator() {
			public int compare(Object a, Object b) {
				ListItem i1 = (ListItem)a;
				ListItem i2 = (ListItem)b;
				// Every list item name must be non-null, or compareTo throws a
				// NullPointerException. Collections.sort is stable, so equal names keep their
				// prior order.
				return i1.getListItemName().compareTo(i2.getListItemName());
			}
		});
	}

	private static String createSystemLogin(int id, String systemLogin) {
		String rc;
		switch (id) {
	    case SYSTEM_USER_GET_EMAIL:
	    	rc = Utilities.format(getEmailLogin, systemLogin);
	    	break;
	    case SYSTEM_USER_CONTAINS_KEY:
	    	rc = Utilities.format(containsKeyLogin, systemLogin);
	    	break;
	    case SYSTEM_USER_EQUALS:
	    	rc = Utilities.format(equalsLogin, systemLogin);
	    	break;
	    case SYSTEM_USER_GET:
	    	rc = Utilities.format(getLogin, systemLogin);
	    	break;
	    default:
	    	rc = Utilities.format(getEmailLogin, systemLogin);
		}
		return rc;
	}

	/** Listener for cluster events about list item names. */
	class ClusterEventHandler implements ClusterListener {
		long lastListItemId;

		public void setVersion(long version) {
			lastListItemId = version;
		}

		public long getVersion() {
			return lastListItemId;
		}

		/**
		 * Applies remote name changes straight to the local map rather than through
		 * putListItemName or removeListItemName, so the change is not broadcast to the cluster
		 * again. Any failure is logged and swallowed, so one bad event cannot break the notifier.
		 * The id in the log message may be null if reading the data failed.
		 */
		public void onEvent(ClusterEvent e) {
			Long id = null;
			try {
				id = (Long) e.getData(StringTable.get(73591));
				switch (e.getType()) {
				case 10:
					String name = (String) e.getData(StringTable.get(73676));
					listItemNames.put(id, name);
					log.debug(StringTable.get(259464) +
							id +
							StringTable.get(259507) +
							name);
					e.cancel();
					break;
				case 11:
					listItemNames.remove(id);
					log.debug(StringTable.get(259535) +
							id +
							StringTable.get(259581));
					e.cancel();
					break;
				}
			} catch (Exception ex) {
				Utilities.logError(null, ex,
						StringTable.get(259600) +
						e.getType() +
						StringTable.get(259676) +
						id);
			}
		}
	}
}
