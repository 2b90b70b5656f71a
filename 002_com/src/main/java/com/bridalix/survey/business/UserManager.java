package com.bridalix.survey.business;

import app.errors.DataAccessException;
import export.ResourcePermissionDao;
import export.UserDao;
import deletion.UserDeletionHandler;
import security.PermissionException;
import strings.StringDecoder;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.PreUserDeleteEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.event.events.UserUpdateEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.ExportMessage;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jgroups.Address;

/**
 * A class for getting, editing and removing users and resources from the DB. 
 */
public class UserManager
{
	//* STATIC VARIABLES
	
    private static final Logger log = Logger.getLogger(StringDecoder.decode(216268));
	/**
	 * Reserved negative ids for system users. isReservedUserId accepts exactly these five values,
	 * -1 to -5.
	 */
	public static final int TYPE_ADD = -1;
	public static final int TYPE_ADD_ALL = -2;
	public static final int TYPE_ADD_RESOURCE_PERMISSIONS = -3;
	public static final int TYPE_APPEND = -4;
	public static final int TYPE_CONTAINS_KEY = -5;
	public static String keyDebug = StringDecoder.decode(216296);
	public static String keyEquals = StringDecoder.decode(216316);	
	public static String keyGet = StringDecoder.decode(216334);
	public static String keyGetEmail = StringDecoder.decode(216352);	
	public static String keyGetListItemId = StringDecoder.decode(216371);
	
	//* INSTANCE VARIABLES

	// Stores ListItem names (= User names) as a key/value pairs (long/String)
	private static Map itemNameCache;
	private static ClusterEventHandler clusterHandler;
	static {
		// Runs the private constructor once at class load. This creates itemNameCache and, in a
		// cluster, registers the handler. ClusterEventHandler is an inner class, so an instance is
		// needed to create it.
		new UserManager();
	}
	
	//* CONSTRUCTORS

	/**
	 * Private constructor. UserManager class is used in a static way.
	 */
	private UserManager()
	{
		itemNameCache = Collections.synchronizedMap(new HashMap()); // Create an empty HashMap
		if (log.isDebugEnabled()) {
			log.debug(StringDecoder.decode(266706) +
					SystemGlobals.isClusterEnabled());
		}
		if (SystemGlobals.isClusterEnabled()) {
			clusterHandler = new ClusterEventHandler();
			// Registered for type 12, which replaces the whole cache, and type 23, which sends
			// this node's cache, as handled in onClusterEvent.
			ClusterCacheManager.getInstance().addHandler(clusterHandler, 12);
			ClusterCacheManager.getInstance().addHandler(clusterHandler, 23);
		}
	}

	//* PUBLIC METHODS
	
	/**
	 * Returns a list of Ids of the user's group.
	 * @param userId
	 * @return user group id list (Long), an empty list if none were found
	 */
	public static ArrayList getMemberUserIds(long userId) throws DataAccessException
	{
		UserDao dao = new UserDao();
		try {
			return dao.getMemberUserIds(userId);
		} catch(DataAccessException ex) {
			// Context is added to the exception and the same instance is rethrown; every DAO call
			// in this class follows this pattern.
			ex.addDetail(StringDecoder.decode(266678));
			throw ex;
		}
	}

	/**
	 * Returns a list of listItems in cache.
	 * @param none
	 * @return HashMap of list items in cache.
	 */
	public static HashMap getItemNameCache()
	{
		// Returns a copy taken under the map's lock.
		synchronized (itemNameCache) {
			return new HashMap(itemNameCache);
		}
	}

	/**
	 * Returns item names from cache for a ArrayList of listItemIds
		where User is allowed to view.
	 * @param user
	 * @return names cache of corresponding items
	 */
	public static HashMap getItemNames(User user) throws DataAccessException
	{
		// Only ids already present in the name cache appear. Uncached items are left out, so the
		// result can be smaller than the item list.
		HashMap nameCache = new HashMap();
		ArrayList listItems = getListItems(user);
		for (int i = 0;i < listItems.size();i++)
		{
			ListItem item = (ListItem)listItems.get(i);
			long listItemId = item.getListItemId();
			Long itemId = new Long(listItemId);
			synchronized (itemNameCache) {
				if (itemNameCache.containsKey(itemId))
				{
					String name = (String)itemNameCache.get(itemId);
					nameCache.put(itemId,name);
				}
			}
		}
		return nameCache;
	}
	
	/**
	 * Checks if listItemId exists in cache of names.
	 * @param listItemId
	 * @return boolean
	 */
	public static boolean hasItemName(long listItemId)
	{
		Long itemId = new Long(listItemId);
		boolean result = (itemNameCache.get(itemId) != null);
		return result;
	}
	
	/**
	 * Checks if a given id is preserved to system users.
	 * @param id
	 * @return boolean
	 */
	public static boolean isReservedUserId(long id)
	{
		// Converting through a string makes ids outside the int range throw NumberFormatException
		// instead of wrapping. For example, -3 gives true and -6 gives false.
		switch(Integer.parseInt(id+""))
		{
			case TYPE_ADD_ALL :
				return true;
			case TYPE_ADD_RESOURCE_PERMISSIONS :
				return true;
			case TYPE_ADD :
				return true;
			case TYPE_APPEND :
				return true;
			case TYPE_CONTAINS_KEY	 :
				return true;
			default :
					return false;    	
		}
	}
	
	/**
	 * Checks if listItemId is named to a given String
	 * @param listItemId, String name
	 * @return boolean
	 */
	public static boolean isItemNamed(long listItemId,String name)
	{
		Long itemId = new Long(listItemId);
		String cacheName = (String)itemNameCache.get(itemId);
		// The comparison is case-sensitive. A null name throws NullPointerException when the id is
		// cached.
		if (cacheName == null)
			return false;
		if (name.equals(cacheName)) 
			return true;
		return false;
	}
	/**
	 * Returns a User for a given Id.
	 * @param userId
	 * @return User
	 * @Exception DataAccessException, AccessDeniedException
	 */
	public static User getUser(User user, long userId) throws DataAccessException, AccessDeniedException
	{
		// Every negative id yields a system user with no permission check and no DB lookup. See
		// createSystemUser for how the id is normalised.
		if(userId < 0) // negative ids belong to system users
			return createSystemUser((int)userId, StringDecoder.decode(77040));
		
		if (user.getUserId() != userId && !hasUserPermission(user, userId, 10))
			throw new AccessDeniedException();
		UserDao dao = new UserDao();
		try {
			return dao.getUser(userId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266634));
			throw ex;
		}
	}
	
	/**
	 * Returns a User for a given email address (login).
	 * @param login
	 * @return User
	 * @Exception DataAccessException, AccessDeniedException
	 */
	public static User getUserByLogin(User user, String login) throws DataAccessException, AccessDeniedException
	{
		UserDao dao = new UserDao();
		try {
			User loginUser = dao.getUserByLogin(login);
			if (loginUser != null && !loginUser.getLogin().equals(login))
				throw new AccessDeniedException();
			// A null requesting user skips the permission check. Access also passes when the
			// requester is the user that was found.
			if (user != null && (loginUser != null && (user.getUserId() != loginUser.getUserId()) && 
				!hasUserPermission(user, loginUser.getUserId(), 10)))  
				throw new AccessDeniedException();
			return loginUser;
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266589));
			throw ex;
		}
	}
	
	/**
	 * Returns a User for a given email address (login).
	 * @param login
	 * @return User
	 * @Exception DataAccessException, AccessDeniedException
	 */
	public static User getUserByLogin(String login) throws DataAccessException, AccessDeniedException
	{
		// Unlike the overload above, this one does no permission check, only the lookup itself.
		UserDao dao = new UserDao();
		try {
			User loginUser = dao.getUserByLogin(login);
			if (loginUser != null && !loginUser.getLogin().equals(login))
				throw new AccessDeniedException();
			return loginUser;
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266555));
			throw ex;
		}
	}

	/**
	 * Returns a User for a given userId (not addaptable to other Users - insteed of getUser).
	 * @param userId
	 * @param login
	 * @return User
	 */
	public static User createSystemUser(int userId, String login)
	{
		// The key is built from the original id before it is normalised. So -7 gets the default
		// key format yet ends up with id -1.
		String key = buildKeyName(userId,login);
		User user = new User(key,"");
		if (!isReservedUserId(userId))
			userId = -1;
		user.setUserId(userId);
		user.setLogin(key);
		ResourcePermissions item = new ResourcePermissions();
		item.setResourceType(0);
		item.setResourceId(0);
		item.setPermission(0);
		user.addResourcePermissions(item);
		return user;
	}	

	/**
	 * Returns number of users in DB.
	 * @param none
	 * @return int
	 */
	public static int getUserCount() throws DataAccessException
	{
		UserDao dao = new UserDao();
		try {
			return dao.getUserCount();
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266523));
			throw ex;
		}
	}
    
	/**
	 * Returns a ResourcePermission.
	 * @param user, ResourcePermission id
	 * @return ResourcePermission
	 */
	public static ResourcePermission getResourcePermission(User user, long resourceId) throws DataAccessException, AccessDeniedException
	{
        // User is allowed to see it if the user is its owner
		PermissionChecker.checkPermission(user, 1, resourceId, 10);
		ResourcePermissionDao dao = new ResourcePermissionDao();
		try {
			return dao.getResourcePermission(resourceId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266496));
			throw ex;
		}
	}
    
	/**
	 * Returns a list of resource permissions for a 
		given user. If the given user is an administrator, returns 
		resource permissions for all users in the DB.
	 * @param user
	 * @return ArrayList of res. permissions
	 */
	public static ArrayList getResourcePermissions(User user) throws DataAccessException
	{
        ResourcePermissionDao dao = new ResourcePermissionDao();
        // Get all resource permissions if the user is an administrator
        if (PermissionChecker.isAdministrator(user)) {
        	return dao.getAllResourcePermissions();
        }
        // Otherwise, get the user id's of all users whose data the logged in 
        // user owns
        ArrayList ids = PermissionChecker.getAllowedIds(user, 1, 10);
        // Create new resource permission object and ...
        ArrayList perms = new ArrayList(ids.size());
        // ... add permissions for all users / owners to it 
        try {
	        // One DAO call is made per allowed id, and the result keeps the order of ids.
	        for (int i = 0; i < ids.size(); i++) {
	        	perms.add(dao.getResourcePermissionsById(
	        			((Long)ids.get(i)).longValue()));
	        }
        } catch(DataAccessException ex) {
        	ex.addDetail(StringDecoder.decode(266465));
        	throw ex;
        }
        return perms;
	}

	/**
	 * Checks if User can manage other User(s).
	 * @param user
	 * @return boolean
	 */	
	public static boolean canManageUsers(User user)
	{
		// An administrator can manage all users
        if (PermissionChecker.isAdministrator(user)) {
            return true;
        }
        // Otherwise, check whether the user may administer any other users
        if (PermissionChecker.getAllowedIds(user, 1, 10).size() > 0) {
            return true;
        }
		return false;
	}
	
	/**
	 * Checks if User can manage another User.
	 * @param user
	 * @return boolean
	 */	
	public static boolean canManageUser(User user, long userId)
	{
		// An administrator can manage all users
        if (PermissionChecker.isAdministrator(user)) {
            return true;
        }
        // Otherwise, check the permission on the given user
        try {
        	// checkPermission signals denial by throwing, which is turned into false here.
        	PermissionChecker.checkPermission(user, 1,
        			userId, 10);
        	return true;
        } catch (AccessDeniedException ex) {
        	return false;
        }
	}

	/**
	 * Returns a list of User in the DB according to given start and max 
		values (specifying bounds for the data to return). 
	 * @param user, start, max
	 * @return ArrayList of Users
	 */
	public static ArrayList getUsers(User user, int start, int max) throws DataAccessException, PermissionException
	{
		// Only administrators may list users; anyone else gets PermissionException.
		if (!PermissionChecker.isAdministrator(user)) {
			throw new PermissionException(StringDecoder.decode(266441));
		}
		UserDao dao = new UserDao();
		try {
			return dao.getUsers(start, max);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266415));
			throw ex;
		}
	}

	/** 
	 * Returns a list of ListItem significant to user. For administrators, the
	 * list of returned items contains all list items in the system.
	 * Items are sorted by name.
	 * 
	 * @param user
	 * @return ArrayList ListItems for a given user
	 */
	public static ArrayList getListItems(User user) throws DataAccessException
	{
        UserDao dao = new UserDao();
		ResourcePermissionDao permDao = new ResourcePermissionDao();
        if (PermissionChecker.isAdministrator(user)) {
        	// Get all list items if the user is administrator
        	ArrayList l = dao.getAllListItems();
            sortByName(l);
        	return l;
        }
        // Otherwise, get only the list items the user has a permission to
        ArrayList ids = PermissionChecker.getAllowedIds(user, 1, 10);
        ArrayList tempItems = new ArrayList(ids.size());
        try {
	        for (int i = 0; i < ids.size(); i++) {
	        	HashMap items = permDao.getListItemsByUserId(
	        			((Long)ids.get(i)).longValue());
	        	tempItems.addAll(items.values());
	        }
	        // Sort by name
            sortByName(tempItems);
            // Remove items which appear twice
            ArrayList deleteList = new ArrayList();
            // Duplicates are found only when they sit next to each other after the name sort. The
            // earlier of each adjacent pair is marked, leaving the later copy.
            for(int i = 1; i < tempItems.size(); i++) {
            	ListItem curItem = (ListItem)tempItems.get(i-1);
            	ListItem nextItem = (ListItem)tempItems.get(i);
	            if(curItem.getListItemId() == nextItem.getListItemId()) {
	            	deleteList.add(tempItems.get(i-1));
	            }
	        }
            tempItems.removeAll(deleteList);
        } catch(DataAccessException ex) {
        	ex.addDetail(StringDecoder.decode(266415));
        	throw ex;
        }
        return tempItems;
	}

	/**
	 * Returns a list of ListItem by given id substring.
	 * @param a list item substring
	 * @return ArrayList of items
	 */
	public static ArrayList searchListItems(User user, String idSubstr) throws DataAccessException
	{
		UserDao dao = new UserDao();
		if (PermissionChecker.isAdministrator(user)) {
			ArrayList l = dao.searchListItems(idSubstr, 0);
			sortByName(l);
			return l;
		}
		ArrayList listItems = new ArrayList();
		ArrayList ids = PermissionChecker.getAllowedIds(user, 1, 10);
		try {
			for (int i = 0; i < ids.size(); i++) {
				ArrayList userListItems = dao.searchListItems(idSubstr, ((Long)ids.get(i)).longValue());
				listItems.addAll(userListItems);
			}
			sortByName(listItems);
			// Remove items which appear twice
			ArrayList deleteList = new ArrayList();
            // Same adjacent-pair removal as in getListItems.
            for(int i = 1; i < listItems.size(); i++) {
            	ListItem curItem = (ListItem)listItems.get(i-1);
            	ListItem nextItem = (ListItem)listItems.get(i);
	            if(curItem.getListItemId() == nextItem.getListItemId()) {
	            	deleteList.add(listItems.get(i-1));
	            }
	        }
			listItems.removeAll(deleteList);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266381));
			throw ex;
		}
		return listItems;
	}

	/**
	 * Checks if a given login is taken.
	 * @param login
	 * @return boolean
	 */
	public static boolean isLoginTaken(String login) throws DataAccessException
	{
		UserDao dao = new UserDao();
		try {
			return dao.isLoginTaken(login);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266353));
			throw ex;
		}
	}

	/**
	 * Reserves a login.
	 * @param login
	 * @return boolean (if reserve successful or not)
	 */
	public static boolean reserveLogin(String login) throws DataAccessException
	{
		UserDao dao = new UserDao();
		try {
			return dao.reserveLogin(login);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266325));
			throw ex;
		}
	}

	/**
	 * Links a userId to a resource, for this, the requester 
	 * should have permission on the target userId.
	 * @param requester's Id, resource Id
	 */
	public static void linkUserResource(User user, long userId, long resourceId) throws DataAccessException, AccessDeniedException
	{
		PermissionChecker.checkPermission(user, 1, userId, 10);
		ResourcePermissionDao dao = new ResourcePermissionDao();
		try {
			dao.addLink(userId, resourceId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266296));
			throw ex;
		}
	}

	/**
	 * Caches a ListItem name.
	 * @param name, listItemId 
	 * No rights are needed to cache a ListItem name!
	 */
	public static void cacheItemName(long listItemId, String name)
	{
		// No permission is checked, and an existing name for the id is overwritten. Only this
		// node's cache changes.
		itemNameCache.put(new Long(listItemId),name);
	}
	
	/**
	 * Adds a User to a DB. 
	 * @param user requesting user, aUser user to add
	 */
	public static void createUser(User user, User aUser) throws DataAccessException, AccessDeniedException
	{
        // Check permissions only if the user is not an administrator
        if (!PermissionChecker.isAdministrator(user)) {
            ArrayList resPerms = getResourcePermissions(user);
            // A non-administrator needs at least one resource permission to create users. A null
            // or empty list denies access.
            if (resPerms == null || resPerms.size() == 0) {
                throw new AccessDeniedException();
            }
        }
        // The created date is stamped before the insert so that it is stored with the row.
        aUser.getUserInfo().setCreatedDate(Clock.now());
        UserDao dao = new UserDao();
        try {
        	dao.addUser(aUser);
			// The event is sent only after addUser returns without error. The new user's id is
			// read after the insert.
			NewUserEvent event = new NewUserEvent(null);
			event.setUserId(user.getUserId());
			event.setNewUserId(aUser.getUserId());
			event.setNewUserLogin(aUser.getLogin());
			com.bridalix.survey.event.EventBusManager.instance().send(event, 1, 0);
        } catch(DataAccessException ex) {
        	ex.addDetail(StringDecoder.decode(266271));
        	throw ex;
        }
	}

	/**
	 * Adds a ResourcePermission to a DB.
	 * @param user, resourcePermission
	 */
	public static void addResourcePermission(User user, ResourcePermission res) throws DataAccessException, AccessDeniedException
	{
		PermissionChecker.checkAdministrator(user);
		ResourcePermissionDao dao = new ResourcePermissionDao();
		try {
			dao.addResourcePermission(res);
			// The permission cache is updated only after the DB write succeeds, so a failed write
			// leaves it unchanged.
			PermissionCache.put(1, res.getResourceType(), res.getResourceId());
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266241));
			throw ex;
		}
	}
	
	/**
	 * Removes a link between a userId and a resource.
	 * @param user
	 */
	public static void unlinkUserResource(User user, long userId, long resourceId) throws DataAccessException, AccessDeniedException
	{
		PermissionChecker.checkPermission(user, 1, userId, 10);
		ResourcePermissionDao dao = new ResourcePermissionDao();
		try {
			dao.removeLink(userId, resourceId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(266209));
			throw ex;
		}
	}
	
	/**
	 * Deletes a User from the DB.
	 * @param user of id, deleted id
	 */
	public static void deleteUser(User user, long deleteId) throws DataAccessException, AccessDeniedException
	{
		if (!hasUserPermission(user, deleteId, 10))
			throw new AccessDeniedException();

		UserDao dao = new UserDao();
		try {
			// The name is dropped from the cache, and in a cluster from the other nodes, before
			// any other delete step.
			if (hasItemName(deleteId))
				removeFromCache(deleteId);
			// pre userId DB delete call
			PreUserDeleteEvent event = new PreUserDeleteEvent(null);
			event.setUserId(user.getUserId());
			event.setDeletedUserId(deleteId);
			EventBusManager manager = EventBusManager.instance();
			// The pre-delete event goes out before the user is loaded or removed.
			manager.send(event, 1, 1, deleteId);
			// if the call was successful
			User deletedUser = getUser(user, deleteId);
			// Do special deletion actions for the user
			UserDeletionHandler.getInstance().handleDeletion(deletedUser);
			// The user is loaded and the deletion handler is run before the row is removed, since
			// both work on the stored user.
			dao.deleteUser(deleteId);
			// The event is filled from the user loaded earlier, because the row is gone by this
			// point.
			UserDeletedEvent deleteEvent = new UserDeletedEvent(null);
			deleteEvent.setUserId(user.getUserId());
			deleteEvent.setDeletedUserId(deletedUser.getUserId());
			deleteEvent.setDeletedUserEmail(deletedUser.getUserInfo().getEmail());
			deleteEvent.setDeletedUserLogin(deletedUser.getLogin());
			deleteEvent.setDeletedUserMemo(deletedUser.getUserInfo().getMemo());
			deleteEvent.setDeletedUserName(deletedUser.getUserName());
			manager.send(deleteEvent, 1, 2, deleteId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(219569));
			throw ex;
		}
	}

	/**
	 * Removes all permissions associated with a user.
	 * @param user, userId
	 */
	public static void removeUserPermissions(User user, long userId) throws DataAccessException, AccessDeniedException
	{
		PermissionChecker.checkAdministrator(user);
		ResourcePermissionDao dao = new ResourcePermissionDao();
		try {
			dao.removeAllPermissions(userId);
			// Cached permissions for the user are removed only after the DB delete succeeds.
			PermissionCache.remove(1, userId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(219539));
			throw ex;
		}

	}
	
	/**
	 * Removes a ListItem name from the Hash cache.
	 * @param listItemId
	 */
	public static void removeFromCache(long deleteId)
	{
		itemNameCache.remove(new Long(deleteId));
		// if clustering is used all other nodes has to clear their cache 
		if (SystemGlobals.isClusterEnabled()) {
			// Tells the other nodes to drop the same id from their caches.
			ClusterCacheManager.getInstance().sendTimeoutEvent(deleteId);
		}
	}
	
	/**
	 * Saves a given User into the DB.
	 * @param user
	 * @exception DataAccessException
	 */
	public static void saveUser(User user) throws DataAccessException
	{
		UserDao dao = new UserDao();
		try {
			dao.saveUser(null, user);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(219509));
			throw ex;
		}
	}

	/**
	 * Updates a given user - updates only user data, 
	 * no login / userId / userInfo data.
	 * @param a User
	 * @exception DataAccessException
	 */
	public static void updateUser(User updateUser) throws DataAccessException
	{
		// No permission check is done here. The updated user is also recorded as the acting user
		// in the event.
		UserDao dao = new UserDao();
		try {
			dao.updateUser(updateUser);
			UserUpdateEvent event = new UserUpdateEvent(null);
			event.setUserId(updateUser.getUserId());
			event.setUpdatedUserId(updateUser.getUserId());
			event.setUpdatedUserLogin(updateUser.getLogin());
			EventBusManager.instance().send(event, 1, 3, updateUser.getUserId());
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(219480));
			throw ex;
		}
	}

	/**
	 * Checks if the allowed number of users has been reached.
	 * @return boolean
	 */
	public static boolean isUserLimitReached() throws DataAccessException
	{
		// The comparison is strictly greater. With a maximum of 10, a count of 10 is not yet
		// reached but 11 is.
		return getUserCount() > SystemGlobals.getMaxUserCount();
	}

	/**
	 * Checks if a user exists in the DB.
	 * @param userId
	 * @return boolean
	 */	
	public static boolean userExists(long userId) throws DataAccessException
	{
		UserDao dao = new UserDao();
		try {
			return dao.userExists(userId);
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(219444));
			throw ex;
		}
	}

	/** 
	 * Updates a User into DB. - Change only UserName and Users data (createdData, password, ..)
	 * @param userId, User with old userId, User with new properties
	 */
	public static void updateUser(User callUser, User updateUser) throws DataAccessException, AccessDeniedException
	{
		// Requires permission on the target user; administrators always pass.
		if (!hasUserPermission(callUser, updateUser.getUserId(), 10))
			throw new AccessDeniedException();
		UserDao dao = new UserDao();
		try {
			dao.updateUserDetails(updateUser);
			UserUpdateEvent event = new UserUpdateEvent(null);
			event.setUserId(callUser.getUserId());
			event.setUpdatedUserId(updateUser.getUserId());
			event.setUpdatedUserLogin(updateUser.getLogin());
			EventBusManager.instance().send(event, 1, 3, updateUser.getUserId());
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(219419));
			throw ex;
		}
	}

	/** 
	 * Updates a ResourcePermission into the DB.
	 * @param user, ResourcePermission
	 */
	public static void updateResourcePermission(User user, ResourcePermission res) throws DataAccessException, AccessDeniedException
	{
		PermissionChecker.checkAdministrator(user);
		ResourcePermissionDao dao = new ResourcePermissionDao();
		try {
			dao.updateResourcePermission(res);
			PermissionCache.put(1, res.getResourceType(), res.getResourceId());
		} catch(DataAccessException ex) {
			ex.addDetail(StringDecoder.decode(216685));
			throw ex;
		}
	}

	/**
	 * Checks a permission for a given callUser allowed / works on a targetId. 
	 * @param callUser, targetId
	 * @return boolean
	 **/
	public static boolean hasUserPermission(User callUser, long targetId, int permission) throws DataAccessException
	{
		// Administrators pass without any group lookup.
		if (PermissionChecker.isAdministrator(callUser))
			return true;
		boolean permAllow = false;
		// Access to any one member of the target's group is enough. An empty group denies a
		// non-administrator.
		ArrayList owners = getMemberUserIds(targetId);
		for (int i = 0; i < owners.size(); i++)
		{
			long ownerId = ((Long)owners.get(i)).longValue();
			try {
				PermissionChecker.checkPermission(callUser, 1, ownerId, 10);
				permAllow = true;
			} catch(AccessDeniedException ex) {
				// no permission on this member, keep checking the others
			}
		}
		return permAllow;
	}
	
	public static void handleEvent(long id, ExportMessage message) { }

	public static void reset() { }
	
	//* PRIVATE METHODS

	/**
	 * Sorts ArrayList of ListItem by the name attribute.
	 * @param ArrayList of ListItem
	 */
	private static void sortByName(ArrayList array)
	{
		// Names compare case-insensitively. Collections.sort is stable, so equal names keep their
		// input order. A null name throws NullPointerException.
		Collections.sort(array, new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{
				ListItem item1 = (ListItem)obj1;
				ListItem item2 = (ListItem)obj2;
				return item1.getListItemName().compareToIgnoreCase(item2.getListItemName());
			}
		});	
	}

	/**
	 * Private UserManager build key method.
	 * @param userId, data
	 */
	private static String buildKeyName(int type,String keyName)
	{
		// TYPE_ADD has no case of its own and, like any unlisted id, uses the default format.
		switch(type)
		{
			case TYPE_ADD_ALL :
				return Utilities.formatMessage(keyDebug,keyName);
			case TYPE_ADD_RESOURCE_PERMISSIONS :
				return Utilities.formatMessage(keyEquals,keyName);
			case TYPE_APPEND :
				return Utilities.formatMessage(keyGet,keyName);
			case TYPE_CONTAINS_KEY :
				return Utilities.formatMessage(keyGetListItemId,keyName);
			default :
				return Utilities.formatMessage(keyGetEmail,keyName);    	
		}
	}
	
	//* PRIVATE CLASSES	

	class ClusterEventHandler implements ClusterEventListener
	{
		// Used for temporary storage of the listItem id on cluster event 
		// listener calls
		long listItemId;
		/**
		 * Sets listItemId to be sent -> cluster event listener 
		 * @param long value, listitemId
		 */
		public void setListItemId(long value)
		{
			listItemId = value;
		}
	
		/**
		 * @return listItemId sent -> cluster event listener
		 */
		public long getListItemId2()
		{
			return listItemId;
		}
		
		/**
		 * Handles cluster events that update or replace the item name cache.
		 * 
		 * @param ClusterEvent
		 */
		public void onClusterEvent(ClusterEvent ev)
		{
			// Declared outside the try so the error log can include it. It stays null if reading
			// the data fails.
			Long itemId = null;
			try {
				itemId = (Long)ev.getData(StringDecoder.decode(75780));
				// Event types other than 10, 11, 12 and 23 are ignored and not cancelled.
				switch(ev.getType()) 
				{
					case 10:					
						String itemName = (String)ev.getData(StringDecoder.decode(75865));
						itemNameCache.put(itemId, itemName);						
						log.debug(StringDecoder.decode(266750) +
								itemId + StringDecoder.decode(266793) + itemName);
						ev.cancel(); 
						break;					
					case 11:
						itemNameCache.remove(itemId);
						log.debug(StringDecoder.decode(266821) +
							itemId + StringDecoder.decode(266867));
						ev.cancel();
						break;					
					case 12:										
						log.debug(StringDecoder.decode(266934) +
							((HashMap)ev.getData(StringDecoder.decode(4321))).size());
						replaceItemNameCache((HashMap)ev.getData(StringDecoder.decode(4321)));
						ev.cancel();
						break;					
					case 23:										
						log.debug(StringDecoder.decode(266886) +
							(Address)ev.getData(StringDecoder.decode(4512)));
						// Replies with this node's whole name cache.
						ClusterCacheManager.getInstance().sendMapEvent(getItemNameCache());
						ev.cancel();
						break;
				}
			} catch(Exception ex) {
				// Any failure is logged and swallowed, so it never escapes the listener.
				Utilities.logException(null,ex,StringDecoder.decode(266994) +
						ev.getType()+StringDecoder.decode(267070) +
						itemId);
			}
		}										
		
		/** 
		 * Private synchronized HashMap replacing method 
		 ***/
		private void replaceItemNameCache(HashMap newCache)
		{
			// Replaces the entries under the map's lock rather than swapping the reference.
			synchronized (itemNameCache) {
				itemNameCache.clear();
				itemNameCache.putAll(newCache);
			}
		}
	}

} // end of UserManager
