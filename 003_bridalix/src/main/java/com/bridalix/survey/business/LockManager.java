package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * A LockManager is responsible for synchronizing objects.
 * Objects are identified by unique ids.
 */
public class LockManager {
   /**
    * Logger object for this class
    */
   protected static Logger log = Logger.getLogger ("com.bridalix.survey.business.LockManager");

   /**
    * Number of milliseconds until the lock timeouts
    */
   public static final long LOCK_TIMEOUT = 600000;

   /**
    * Map of lock keys to the users holding the locks
    */
   static HashMap locks;

   /**
    * Created on the first getInstance call.
    */
   static LockManager instance;

   private boolean                 clusterEnabled = false;
   private static ClusterEventHandler  clusterHandler;

   private LockManager() {
      // Replaces the shared static lock table. With enterprise features, it listens for cluster
      // event types 4, 5, 6, 8 and 9, which ClusterEventHandler treats as set lock, release lock,
      // release all of a user's locks, replace the table, and supply the table.
      locks = new HashMap ();

      clusterEnabled = SystemGlobals.hasEnterpriseFeatures ();
      if (clusterEnabled) {
         clusterHandler = new ClusterEventHandler (this);

         ClusterMember.getInstance ().addListener (clusterHandler, 4);
         ClusterMember.getInstance ().addListener (clusterHandler, 5);
         ClusterMember.getInstance ().addListener (clusterHandler, 6);
         ClusterMember.getInstance ().addListener (clusterHandler, 8);
         ClusterMember.getInstance ().addListener (clusterHandler, 9);
      }
   }

   public static LockManager getInstance () {
      if (instance == null) {
         log.info ("LockManager does not exist. Create LockManager ");
         instance = new LockManager ();
      }

      return instance;
   }

   /**
    * Returns the User2 object that locked the resource passed as a parameter
    *
    * @param resourceId String that identifies the resource that the user has
    *        locked
    * @return User2 object the locked the resource
    */
   public User2 getLock (String resourceId) {
      // A null id, or an id with no lock, gives null.
      if (resourceId != null) {
         if (locks.containsKey (resourceId)) {
            return (User2) locks.get (resourceId);
         }

         return null;
      }

      return null;
   }

   /**
    * This method removes all locks held by the user that is passed as a
    * parameter.
    *
    * @param user
    */
   final synchronized void removeLocksOfUser (User2 user) {
      if ((locks == null) || (locks.size () == 0)) {
         return;
      }

      // Matching ids are collected first and removed in a second pass. Removing from the HashMap
      // while iterating its key set would throw ConcurrentModificationException.
      Vector v = new Vector();
      Set resourceIds = locks.keySet ();

      for (Iterator it = resourceIds.iterator (); it.hasNext ();) {
         String resourceId = (String) it.next ();
         User2 u = (User2) locks.get (resourceId);

         // Users are compared by user id rather than by object, so a User2 received from another
         // cluster node still matches.
         if ((u != null) && (u.getUserId () == user.getUserId ())) {
            v.add (resourceId);
         }
      }

      for (int i = 0; i < v.size (); i++) {
         removeLock (((String) v.elementAt (i)));
      }

      v.removeAllElements ();
   }

   /**
    * Removes all locks (forcefully) held by a user.
    */
   public void releaseUserLocks (User2 user) {
      if (clusterEnabled && (ClusterMember.getInstance () != null)) {
         // The other nodes are told before the locks are removed here.
         ClusterMember.getInstance ().sendReleaseAllLocks (user);
      }

      removeLocksOfUser (user);
   }

   /**
    * This returns true if the object identified by the key has been locked already.
    *
    * @param key String that identifies the locked object
    * @return {@code True} if object is locked
    */
   public boolean hasLock (String key) {
      if (key != null) {
         if (locks.containsKey (key)) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Utility method to determine if the given user locked the given object.
    */
   public boolean isLockedBy (long userId, String lockId) {
      User2 u = getLock (lockId);

      if (u == null) {
         return false;
      }

      if (u.getUserId () == userId) {
         return true;
      }

      return false;
   }

   /**
    * Removes an existing lock.
    *
    * @param key
    */
   final synchronized void removeLock (String key) {
      if (key != null) {
         if (locks.containsKey (key)) {
            locks.remove (key);
         }
      }
   }

   public void unlock (String key) {
      if (clusterEnabled) {
         ClusterMember.getInstance ().sendReleaseLock (key);
      }

      removeLock (key);
   }

   /**
    * The output looks like "[s1: loginA, r2: loginB]"; a key whose user is null shows nothing
    * after the colon.
    */
   public String describeLocks () {
      StringBuilder sb = new StringBuilder ();
      Iterator iter = locks.keySet ().iterator ();

      sb.append ("[");

      while (iter.hasNext ()) {
         String key = (String) iter.next ();

         sb.append (key).append (": ");

         User2 user = (User2) locks.get (key);

         if (user != null) {
            sb.append (user.getLogin ());
         }

         if (iter.hasNext ()) {
            sb.append (", ");
         }
      }

      sb.append ("]");

      return sb.toString ();
   }

   /**
    * Overwrites any existing holder without checking. It is used both for local locks and for
    * locks received from the cluster.
    */
   synchronized void putLock (String key, User2 u) {
      locks.put (key, u);
   }

   /**
    * Sets a lock for the given user on the object that has the given key.
    *
    * @param key the unique identifying string of the object being locked
    * @throws LockException if lock is contended
    */
   public synchronized void setLock (String key, User2 u) throws LockException {
      // Null, empty and whitespace-only keys are rejected.
      if ((key == null) || key.trim ().isEmpty ()) {
         throw new LockException ("LockManager.setLock(): Attempt to set lock on object without lockId");
      }

      if (u == null) {
         throw new LockException ("LockManager.setLock():Attempt to set lock on object " + key + ": user is null");
      }

      // Locking again with the same user id returns without a cluster broadcast; a different user
      // gets a LockException.
      if (locks.containsKey (key)) {
         User2 otherUser = getLock (key);

         // if the object is locked by the same user then it's ok to lock the object again.
         if (u.getUserId () == otherUser.getUserId ()) {
           return;
         }

         throw new LockException ("LockManager.setLock(): User <" + u.getLogin () + "> is trying to set lock on locked object: " + key);
      }

      if (clusterEnabled) {
         // The cluster is notified before the local table is updated.
         ClusterMember.getInstance ().sendSetLock (key, u);
      }

      putLock (key, u);
   }

   /**
    * Due to the clustered environment we need to replace the internal cache of locks with the one provided.
    */
   final void replaceLocks (Serializable newLocks) {
      // The received map itself becomes the lock table; a null cache resets the table to an empty
      // map.
      HashMap newCache = (HashMap) newLocks;
      if (newCache != null) {
         locks = newCache;
      } else {
         locks = new HashMap();
      }
   }
}
