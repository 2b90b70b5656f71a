/*
 * Keeps UserManager's shared loginsById map (user id to client id) in step with cluster events: it
 * adds an entry when a user comes online, removes one when a user goes offline, and replaces the
 * whole map when a full online-user list arrives. When a member joins, it broadcasts the local
 * login cache through ClusterMember, which is how a new node can receive the full list. Each of
 * these four event types is marked consumed; any other type passes through untouched and
 * unconsumed. Any exception is caught and logged, so a bad event never propagates to the caller.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

import org.jgroups.Address;

class ClusterEventHandler4 implements ClusterEventListener
{
    /**
     * Only stored by setId and returned by getId; nothing in this class reads it.
     */
    long id;
    final UserManager userManager;
    ClusterEventHandler4(UserManager manager){
        this.userManager = manager;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void handleClusterEvent(ClusterEvent ce)
    {
        // Declared outside the try so the catch block can include the user id in its log message,
        // even when a later cast fails.
        Long userId = null;
        try
        {
            userId = (Long) ce.getAttribute("userId");

            String clientId = null;

            switch (ce.getType())
            {
                // a user came online
                case 10:
                    clientId = (String) ce.getAttribute("clientId");
                    // Put replaces any client id already held for the same user, so a repeated
                    // online event leaves one entry.
                    UserManager.loginsById.put(userId, clientId);
                    UserManager.logger.debug("ClusterEventHandler.handleEvent: add user " + userId + " to " +
                               "online users, clientId " + clientId);
                    ce.markConsumed();
                    break;

                // a user went offline
                case 11:
                    UserManager.loginsById.remove(userId);
                    UserManager.logger.debug("ClusterEventHandler.handleEvent: remove user " + userId + " " +
                              "from online users");
                    ce.markConsumed();
                    break;

                // the complete list of online users
                case 12:
                    UserManager.logger.debug("ClusterEventHandler.handleEvent: set online users. Count = " +
                        ((HashMap) ce.getAttribute("onlineUsers")).size());
                    // Replaces the shared map's entries instead of merging, under the map's own
                    // lock.
                    setOnlineUsers((HashMap) ce.getAttribute("onlineUsers"));
                    ce.markConsumed();
                    break;

                // a member joined the cluster
                case 23:
                    UserManager.logger.debug("ClusterEventHandler.handleEvent: member joined " +
                            (Address) ce.getAttribute("memberJoined"));
                    ClusterMember.getInstance().castOnlineUsers(UserManager.getLoginCache());
                    ce.markConsumed();
                    break;
            }

        }
        catch (Exception e)
        {
            // This also catches ClassCastException from the attribute casts above, so a malformed
            // attribute is only logged.
            Utilities.logException(null, e, "UserManager.ClusterEventHandler.handleEvent(): " +
                               "Unable to handle event type " + ce.getType() +
                               " user data: " + userId);
        }
    }

    /**
     * Users missing from the incoming list are dropped; for example, a local map holding users 1
     * and 2 plus an incoming map holding 2 and 3 ends up holding exactly 2 and 3.
     */
    private void setOnlineUsers(HashMap onlineUsers)
    {
        synchronized (UserManager.loginsById) {
            UserManager.loginsById.clear();
            UserManager.loginsById.putAll(onlineUsers);
        }
    }
}
