package com.bridalix.survey.business;

/**
 * An object lockable under a string id; acquiring the lock may fail with LockException.
 */
public interface Lockable {
   /**
    * Returns the unique identifier of this object
    */
   public String getLockId ();

   /**
    * Acquires a lock on this object
    */
   public void acquireLock () throws LockException;

   /**
    * Releases a lock on this object 
    */
   public void releaseLock ();
}
