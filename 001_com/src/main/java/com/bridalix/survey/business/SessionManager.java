package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps track of the users bound to session keys.
 *
 */
public class SessionManager {

    protected static Logger logger = Logger.getLogger(Localizer.messageCatalog
            .getMessage(116143));

    /**
     * Timeout value in milliseconds
     */
    public static final long CACHE_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * The map storing the user sessions.
     */
    private static HashMap sessions;

    /**
     * The singleton instance for this class
     */
    private static SessionManager instance;

    // This flag determines if we are a cluster environment or not
    private boolean clustered = false;

    private static ClusterEventHandler clusterHandler;

    /**
     * Constructor for this class.
     */
    private SessionManager() {
        // Replaces the static map with an empty one.
        sessions = new HashMap();
        clustered = SystemGlobals.hasEnterpriseFeatures();

        // Listens for cluster event types 4, 5, 6, 8 and 9, handled in ClusterEventHandler.
        if (clustered) {
            clusterHandler = new ClusterEventHandler();
            ClusterManager.getInstance().registerListener(clusterHandler,
                    4);
            ClusterManager.getInstance().registerListener(clusterHandler,
                    5);
            ClusterManager.getInstance().registerListener(clusterHandler,
                    6);
            ClusterManager.getInstance().registerListener(clusterHandler,
                    8);
            ClusterManager.getInstance().registerListener(clusterHandler,
                    9);
        }
    }

    /**
     * Returns the singleton instance of this class
     *
     * @return SessionManager
     */
    public static SessionManager getInstance() {
        if (instance == null) {
            logger.info(Localizer.messageCatalog
                    .getMessage(116422));
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Returns a {@link com.bridalix.survey.business.User} object
     * corresponding to a specific session key.
     *
     * @param sessionKey The session key to query for
     * @return The {@link com.bridalix.survey.business.User} object stored
     *         with the specified session key, or null if no key in the cache is
     *         found.
     */
    public User get(String sessionKey) {
        User returnUser = null;
        if (sessionKey != null) {
            // A null or unknown key gives null.
            if (sessions.containsKey(sessionKey)) {
                returnUser = (User) sessions.get(sessionKey);
            }
            return returnUser;
        } else {
            return null;
        }
    }

    /**
     * Remove all entries in the hash for a given user object
     *
     * @param user The user to check for
     */
    private synchronized void removeEntriesFor(User user) {
        // Bail out fast if there is nothing in the sessions
        if (sessions == null || sessions.size() == 0)
            return;

        // Keys are collected first and removed afterwards, since removing during keySet iteration
        // throws ConcurrentModificationException. Users match by id, so every session of that user
        // goes, even one holding an older User object.
        Vector entries = new Vector();
        // Get all keys and put them in this list
        for (Iterator it = sessions.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            User sessionUser = (User) sessions.get(key);
            // If the session user's id and the user's id match then
            // add it to the list
            if (sessionUser != null && sessionUser.getUserId() == user.getUserId())
                entries.add(key);
        }

        // Remove these entries
        for (int x = 0; x < entries.size(); x++) {
            String entry = (String) entries.elementAt(x);
            removeEntry(entry);
        }
        entries.removeAllElements();
    }

    /**
     * Invoked after a user is updated. This method will broadcast the event
     * and remove any entries in the cache for this user.
     *
     * @param user
     */
    public void update(User user) {
        // If this is a cluster environment then notify
        // all nodes of the event
        if (clustered && ClusterManager.getInstance() != null) {
            // Broadcast before the local removal; other nodes handle it as type 6.
            ClusterManager.getInstance().broadcastObject(user);
        }
        removeEntriesFor(user);
    }

    /**
     * Returns whether the map contains a certain session key.
     *
     * @param sessionKey The session key to query for
     * @return True if the session key is found. False otherwise
     */
    public boolean contains(String sessionKey) {
        boolean returnVal = false;

        if (sessionKey != null) {
            if (sessions.containsKey(sessionKey)) {
                returnVal = true;
            }
            return returnVal;
        } else
            return false;
    }

    /**
     * Looks up the {@link com.bridalix.survey.business.User} object linked
     * to session key and compares its id with the specified long. The intended
     * usage is to verify that a specified user the one linked to the session
     * key.
     */
    public boolean hasId(long id, String sessionKey) {
        // A null or unknown key gives false.
        User user = get(sessionKey);
        if (user == null)
            return false;
        else if (user.getUserId() == id)
            return true;
        else
            return false;
    }

    /**
     * Remove a {@link com.bridalix.survey.business.User} object stored
     * given the session key
     */
    private synchronized void removeEntry(String sessionKey) {
        if (sessionKey != null && sessions.containsKey(sessionKey))
            sessions.remove(sessionKey);

    }

    /**
     * Remove a {@link com.bridalix.survey.business.User} object stored
     * given the session key
     */
    public void remove(String sessionKey) {
        // If this is a cluster environment then notify
        // all nodes of the event
        if (clustered) {
            // Other nodes remove through type 5, which does not broadcast again.
            ClusterManager.getInstance().broadcastRemoveEntry(sessionKey);
        }

        // Remove here
        removeEntry(sessionKey);
    }

    /**
     * Stores a {@link com.bridalix.survey.business.User} object given the
     * session key.
     *
     */
    private synchronized void storeEntry(String sessionKey, User user) {
        // Synchronized on the instance, as are removals.
        sessions.put(sessionKey, user);
    }

    /*
     * Uses a HashMap with the session key as the key and the user object as the value. If the session key is
     * already registered to a user with the same id then we do nothing (already registered). Otherwise a
     * business lock exception is thrown saying that the key has already been bound.
     */
    public synchronized void register(String sessionKey, User user)
            throws BusinessLockException {
        // Null, empty or whitespace-only keys are rejected.
        if (sessionKey == null || sessionKey.trim().length() == 0)
            throw new BusinessLockException(Localizer.messageCatalog
                    .getMessage(116188));

        // Check here if there is a user and throw an exception
        if (user == null)
            throw new BusinessLockException(Localizer.messageCatalog
                    .getMessage(116256)
                    + sessionKey
                    + Localizer.messageCatalog
                            .getMessage(116309));

        // There already exists such a session so we cannot register the same
        // session twice
        if (sessions.containsKey(sessionKey)) {
            // Registering again with the same user id returns early and keeps the stored User
            // object.
            User firstUser = get(sessionKey);
            // If IDs match then keep the existing entry
            if (user.getUserId() == firstUser.getUserId()) {
                return;
            } else {
                // Here there is a matching problem so we throw the
                // BusinessLockException
                throw new BusinessLockException(Localizer.messageCatalog
                        .getMessage(116324)
                        + user.getLogin()
                        + Localizer.messageCatalog
                                .getMessage(116354)
                        + Localizer.messageCatalog
                                .getMessage(116379)
                        + sessionKey);
            }
        } else {
            // In a cluster environment we need to notify all
            // other nodes of the register
            if (clustered) {
                // Broadcast before the local store; other nodes store through type 4 without
                // broadcasting again.
                ClusterManager.getInstance().broadcastPutEntry(sessionKey,
                        user);
            }
            storeEntry(sessionKey, user);
        }
    }

    /**
     * Load the sessions information on this node.
     *
     * @param ser
     */
    private synchronized void loadSessions(Serializable ser) {
        // A null payload gives an empty map; otherwise the received map replaces the current one
        // without merging.
        HashMap sessionMap = (HashMap) ser;
        if (sessionMap != null) {
            // Put it into here
            this.sessions = sessionMap;
        } else {
            // Initialise with an empty map
            sessions = new HashMap();
        }
    }

    /*
     * Inner class for handling cluster register and removals
     */
    class ClusterEventHandler implements ClusterListener {
        long listenerId;

        @Override
        public void setVersion(long id) {
            this.listenerId = id;
        }

        @Override
        public long getVersion() {
            return this.listenerId;
        }

        @Override
        public void onEvent(ClusterEvent event) {
            // Read for every type, but only types 4 and 5 use it.
            String key = (String) event.getData(Localizer.messageCatalog
                    .getMessage(1200));
            switch (event.getType()) {
                case 4:
                User user = (User) event.getData(Localizer.messageCatalog
                        .getMessage(80283));
                // Handlers call storeEntry and removeEntry, not register and remove, so no
                // broadcast goes back out.
                instance.storeEntry(key, user);
                logger.debug(Localizer.messageCatalog
                        .getMessage(116470)
                        + key);
                // Cancel the event now
                event.cancel();
                break;

                case 5:
                instance.removeEntry(key);
                logger.debug(Localizer.messageCatalog
                        .getMessage(116525)
                        + key);
                event.cancel();
                break;

                case 6:
                user = (User) event.getData(Localizer.messageCatalog
                        .getMessage(80283));
                instance.removeEntriesFor(user);
                logger.debug(Localizer.messageCatalog
                        .getMessage(116584)
                        + user);
                event.cancel();
                break;

                case 9:
                    // Put the session information into the event
                    event.putData(Localizer.messageCatalog
                            .getMessage(4915), sessions);
                    event.cancel();
                    break;

                case 8:
                    // Set the session information using the serialized
                    // data passed in by the event
                    Serializable ser = (Serializable) event.getData(Localizer.messageCatalog
                            .getMessage(4915));

                    instance.loadSessions(ser);
                    logger.debug(Localizer.messageCatalog
                            .getMessage(116645));
                    event.cancel();
                    break;
            }
        }
    }
}
