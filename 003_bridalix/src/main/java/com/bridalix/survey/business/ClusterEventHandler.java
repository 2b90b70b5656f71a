/*
 * Applies lock changes received from other cluster members to the shared LockManager. Each handled
 * event type maps to one of putLock, removeLock, removeLocksOfUser or replaceLocks; type 9 instead
 * answers with the current lock map. Every handled event is marked consumed.
 */
package com.bridalix.survey.business;

import java.io.Serializable;

class ClusterEventHandler implements ClusterEventListener {
   long              id;
   final LockManager manager;

   ClusterEventHandler (LockManager manager) {
      this.manager = manager;
   }

   public void setId (long id) {
      this.id = id;
   }

   public long getId () {
      return id;
   }

   /**
    * Types outside the switch are left untouched and stay unconsumed. The lockId attribute is read
    * for every type, though only cases 4 and 5 use it.
    */
   public void handleClusterEvent (ClusterEvent event) {
      String resourceId = (String) event.getAttribute ("lockId");

      switch (event.getType ()) {
        case 4:
           User2   u = (User2) event.getAttribute ("user");

           // putLock stores the lock without the contention check that setLock does, so a remote
           // lock replaces any local holder of the same resource.
           LockManager.instance.putLock (resourceId, u);

           LockManager.log.debug ("ClusterEventHandler.handleEvent: set lock on resource " + resourceId);
           event.markConsumed ();
           break;

        case 5:
           LockManager.instance.removeLock (resourceId);

           LockManager.log.debug ("ClusterEventHandler.handleEvent: release lock on resource " + resourceId);
           event.markConsumed ();
           break;

        case 6:
           User2 user = (User2) event.getAttribute ("user");

           LockManager.instance.removeLocksOfUser (user);

           LockManager.log.debug ("ClusterEventHandler.handleEvent: release all locks for user " + user);

           event.markConsumed ();
           break;

        case 8:
           Serializable cache = (Serializable) event.getAttribute ("cache");

           LockManager.instance.replaceLocks (cache);

           LockManager.log.debug ("ClusterEventHandler.handleEvent: set lock cache ");

           event.markConsumed ();
           break;

        case 9:
           event.setAttribute ("cache", LockManager.locks);
           event.markConsumed ();
           break;
      }
   }
}
