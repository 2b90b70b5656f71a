package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 *  Keeps track of all users currently logged into the system.
 */
public class UserRegistry {
    /** The logger. */
    private static final Logger LOG = Logger.getLogger(I.I_2.I(1698)); //$NON-NLS-1$

    /**
     * 1000 × 60 × 10 = 600,000 ms.
     */
    public static final long TIMEOUT_MS = 1000 * 60 * 10; // 10 minutes
    
    /** The singleton instance of the manager. */
    private static UserRegistry instance;
    
    /** Storage for the logged in users. */
    private static HashMap users;
    
    /**
     * Read once in the constructor; later changes of the flag are not picked up.
     */
    private boolean clusterEnabled = false;
    private static ClusterEventHandler clusterHandler;

    /**
     *  Default constructor.
     */
    private UserRegistry() {
        users = new HashMap();
        // The listener handles event types 4, 5, 6, 8 and 9 in ClusterEventHandler.onEvent.
        clusterEnabled = SystemGlobals.hasEnterpriseFeatures();
        if (clusterEnabled) {
            clusterHandler = new ClusterEventHandler();
            ClusterNotifier.getInstance().addListener(clusterHandler, 4);
            ClusterNotifier.getInstance().addListener(clusterHandler, 5);
            ClusterNotifier.getInstance().addListener(clusterHandler, 6);
            ClusterNotifier.getInstance().addListener(clusterHandler, 8);
            ClusterNotifier.getInstance().addListener(clusterHandler, 9);
        }
    }

    /**
     *  Returns the singleton instance of the user registry.
     *
     */
    public static UserRegistry getInstance() {
        // The registry is created on first call. Its constructor also replaces the static users
        // map.
        if (instance == null) {
            LOG.info(I.I_2.I(206642)); //$NON-NLS-1$
            instance = new UserRegistry();
        }
        return instance;
    }

    /**
     *  Returns a fully initialized User object for the user specified by
     *  login. If the user is not currently logged into the system, then
     *  null is returned.
     * 
     * @param login  the login name of the user to return
     *
     */
    public synchronized User getUser(String login) {
        User result = null;

        if (login != null) {
            if (users.containsKey(login)) {
                result = (User)users.get(login);
            }
        }
        return result;
    }
    
    /**
     * Removes all logins for the specified user.
     * 
     * @param user     the user whose logins to remove
     */
    private synchronized void removeUserEntries(User user) {
        if (users == null || users.size() == 0)
            return;
        // Matching logins are collected first and removed after the loop. Removing from the
        // HashMap while iterating its key set throws ConcurrentModificationException.
        Vector toRemove = new Vector();
        for (Iterator it = users.keySet().iterator(); it.hasNext(); ) {
            String login = (String)it.next();
            User test = (User)users.get(login);
            // Matching is by user ID, so every login mapped to that ID goes, not just
            // user.getLogin().
            if (test != null && test.getUserId() == user.getUserId()) {
                toRemove.add(login);
            }
        }
        for (int i=0; i < toRemove.size(); i++) {
            removeLogin((String)toRemove.elementAt(i));
        }
        toRemove.removeAllElements();
    }

    
    /**
     * Removes all logins for the specified user.
     * 
     * @param user     the user to remove
     */
    public void removeUser(User user) {
        // Other nodes are notified before the local removal.
        if (clusterEnabled) 
            ClusterNotifier.getInstance().notifyUserChanged(user);
        removeUserEntries(user);
    }

    /**
     *  Returns true if the user is already logged in
     *
     */
    public synchronized boolean containsLogin(String login) {
        if (login != null) {
            if (users.containsKey(login)) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Returns true if the specified user ID is the same as the one referred
     * to by the login.
     * 
     * @param userId    the user ID that is checked against whatever
     *                  the login refers to
     * @param login     the login to check
     */
	public boolean matchesUserId(long userId, String login) {
		User user = getUser(login);
		if (user == null)
			return false;
		if (user.getUserId() == userId)
			return true;
		return false;
	}
    
    
    /**
     * Does nothing if this login is invalid.
     */
    private synchronized void removeLogin(String login) {
        if (login != null && users.containsKey(login))
            users.remove(login); 
    }

    /**
     *  Removes a user login from logged in status.
     *  
     * @param login    the user login to unregister
     *
     */
    public void unregisterLogin(String login) 
    {
        if (clusterEnabled)
            ClusterNotifier.getInstance().notifyMessage(login);
        removeLogin(login);
    }


    /**
     * This uses the same instance lock that registerUser holds.
     */
    private synchronized void putUser(String login, User user) {
        users.put(login, user);
    }


    /**
     *  Registers a user, given the login name and the User object. If another
     *  User with a different user ID is registered with the same login name,
     *  an error occurs. Registering the same user again under the same login
     *  does nothing.
     *  
     * @param login      The unique login name to use to access the system
     * @param user       The fully populated user object
     * 
     * @throws RegistrationException  if login is null or empty string, if user
     *                  is null, or if the user corresponding to the login does
     *                  not match the specified user
     */
    public synchronized void registerUser(String login, User user) throws RegistrationException {
        // A whitespace-only login is rejected, but the login is stored untrimmed.
        if (login == null || login.trim().length() == 0)
            throw new RegistrationException(I.I_2.I(206408)); //$NON-NLS-1$
        if (user == null) {
            throw new RegistrationException(I.I_2.I(206476) + login + I.I_2.I(206529)); //$NON-NLS-1$
        }
        // Same login and same user ID is a no-op, and no cluster notification is sent.
        if (users.containsKey(login)) {
            User existingUser = getUser(login);
            if (user.getUserId() == existingUser.getUserId()) {
                return;
            }
            // The message uses user.getLogin(), which can differ from the login argument.
            throw new RegistrationException(I.I_2.I(206544) + user.getLogin() //$NON-NLS-1$
                + I.I_2.I(206574)
                + I.I_2.I(206599) + login); //$NON-NLS-1$
        }
        // Other nodes are told before the local put.
        if (clusterEnabled)
            ClusterNotifier.getInstance().notifyUser(login, user);
        putUser(login, user);
    }


    /**
     * The whole map is replaced. Null data yields an empty map, and data that is not a HashMap
     * throws ClassCastException.
     */
    private void loadUsers(Serializable data) {
        HashMap savedUsers = (HashMap)data;
        if (savedUsers != null)
            users = savedUsers;
        else
            users = new HashMap();
    }

    class ClusterEventHandler implements ClusterListener {
        long value;
        public void setVersion(long version) { value = version; }

        public long getVersion() { return value; }

        public void onEvent(ClusterEvent evt) {
            // The login is read for every event but used only by types 4 and 5.
            String login = (String)evt.getData(I.I_2.I(291));
            switch (evt.getType()) {
            case 4:
                User user = (User)evt.getData(I.I_2.I(71418));
                instance.putUser(login, user);
                LOG.debug(I.I_2.I(206690) + login);
                evt.cancel();
                break;
            case 6:
                user = (User)evt.getData(I.I_2.I(71418));
                instance.removeUserEntries(user);
                LOG.debug(I.I_2.I(206804) + user);
                evt.cancel();
                break;
            case 5:
                instance.removeLogin(login);
                LOG.debug(I.I_2.I(206745) + login);
                evt.cancel();
                break;
            case 8: {
                Serializable s = (Serializable)evt.getData(I.I_2.I(2896));
                instance.loadUsers(s);
                LOG.debug(I.I_2.I(206865));
                evt.cancel();
                break;
                }
            case 9:
                // Type 9 answers with the current map, and type 8 replaces the local map with a
                // received one.
                evt.putData(I.I_2.I(2896), users);
                evt.cancel();
                break;
            default:
            }
        }
    }

}
