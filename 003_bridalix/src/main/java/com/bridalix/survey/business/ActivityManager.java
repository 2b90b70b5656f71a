package com.bridalix.survey.business;

import com.bridalix.survey.database.ActivityManagerDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Static facade over activity storage and an in-memory cache. One instance is built when the class
 * loads, and building it resets stale activities and starts the manager thread.
 */
public class ActivityManager
{
    protected static Logger log   = Logger.getLogger(
                                        "com.bridalix.survey.business.ActivityManager");
    /**
     * <code>STATUS_NOT_YET_STARTED</code> - The activity has been created but not started
     */
    public static final String STATUS_NOT_YET_STARTED    = "NOT_YET_STARTED";

    /**
     * <code>STATUS_QUEUED</code> - The activity has been enqueued and is waiting to be executed.
     */
    public static final String STATUS_QUEUED             = "QUEUED";

    /**
     * <code>STATUS_RUNNING</code> - The activity is currently running
     */
    public static final String STATUS_RUNNING            = "RUNNING";

    /**
     * <code>STATUS_STOP_PENDING</code> - The activity has been stopped and is waiting to die
     */
    public static final String STATUS_STOP_PENDING       = "STOP_PENDING";

    /**
     * <code>STATUS_COMPLETED</code> - The activity has completed successfully
     */
    public static final String STATUS_COMPLETED          = "COMPLETED";

    /**
     * <code>STATUS_ERROR</code> - The activity had an error
     */
    public static final String STATUS_ERROR              = "ERROR";

    /**
     * <code>STATUS_STOPPED</code> - The activity has been stopped
     */
    public static final String STATUS_STOPPED            = "STOPPED";

    /**
     * <code>STATUS_NOT_FOUND</code> - The activity was not found.
     */
    public static final String STATUS_NOT_FOUND          = "NOT_FOUND";

    /**
     * Shared by all static methods here. getActivityExecutor is the one method that builds its own
     * ActivityManagerDB.
     */
    private static ActivityManagerDB activityManagerDB = new ActivityManagerDB();
    private static ActivityManager instance;

    /**
     * Cache of activities keyed by Long activity id. startActivity fills it for activities it
     * starts at once, and getActivity and fetchActivityStatus read it before going to storage.
     * Hashtable locks each single call only, so iterating over values() is not covered.
     */
    static Hashtable activities = new Hashtable();
    /**
     * Activities held back by a concurrency limit. enqueueActivity and deleteActivity lock on this
     * list itself when they add or remove.
     */
    static LinkedList activityQueue = new LinkedList();

    private static ActivityManager managerInstance;

    // create the singleton when the class is loaded
    static
    {
        // Runs the private constructor once at class load, which stores itself in managerInstance.
        // The returned reference is not needed.
        new ActivityManager();
    }

    /**
     * Private constructor of ActivityManager.
     *
     * This is a singleton, therefore anyone who wants to access methods in this object uses the
     * ActivityManager as static object. The constructor is private to prevent other from
     * instantiating this object.
     */
    private ActivityManager()
    {
        // Only one instance may exist. The check below throws on a second construction before a
        // second manager thread can be started.
        log.info("Initialize ActivityManager ");

        //only one instance of this class is allowed, because this creates a thread.
        if (managerInstance != null)
            throw new IllegalStateException("A LuceneManager instance is already created");
        else
            managerInstance = this;

        // Activities still marked active in storage from an earlier run are reset here. A storage
        // failure is only logged, so the manager still starts and its thread still runs.
        try
        {
            activityManagerDB.stopActiveActivities();
        }
        catch (PersistenceException e)
        {
            log.error("ActivityManager: Could not reset Running Activities at startup."
                       + e.getMessage());
        }

        //start the manager thread
        startManagerThread();
    }

    /**
     * This is to create a single instance of the ActivityManager
     *
     * @return The created instance of the singleton ActivityManager
     *         and starts a thread running in the ActivityManager
     */
    public static ActivityManager getInstance()
    {
        // The static block has already set managerInstance, so this normally returns that instance
        // without constructing.
        if(managerInstance != null)
            return managerInstance;
        else
            return new ActivityManager();
    }

    /**
     * This function returns the stored instance of the ActivityManager
     * without creating one
     */
    public static ActivityManager peekInstance()
    {
        return ActivityManager.managerInstance;
    }

    /**
     * Returns all activities
     *
     */
    public static Activity[] getAllActivities() throws ActivityException
    {
        Activity [] localActivitiesList;

        try
        {
            localActivitiesList = activityManagerDB.getAllActivities();
        }
        catch (PersistenceException e)
        {
            // Storage failures are wrapped in a checked ActivityException carrying the storage
            // message.
            throw new ActivityException("ActivityManager.getAllActivities()\n" + e.toString());
        }

        return(localActivitiesList);
    }

    /**
     * This method gets information about all activities that belongs to the specified user.
     *
     * @param userId, user identification.
     * @param status, status activities.
     * @param type, type of the activity, e.g. report generation.
     * @return Array of activities
     */
    public static Activity[] getActivities(long userId, String status, String type)
    {
        Activity [] localActivitiesList;

        try
        {
            localActivitiesList = activityManagerDB.getActivities(userId, status, type);
        }
        catch (PersistenceException e)
        {
            // This method declares no throws, yet ActivityException still reaches callers through
            // sneakyThrow, undeclared.
            throw sneakyThrow(new ActivityException("ActivityManager.getActivities()\n" + e.toString()));
        }

        return(localActivitiesList);
    }

    /**
      * Counts the number of RUNNING activities belonging to the specified user
      * @param userId
      */
    public static int countRunningActivities(long userId)
    {
        // Counts from storage, not from the cache, so it reflects the persisted status. The
        // literal matches STATUS_RUNNING.
        return getActivities(userId,"RUNNING",null).length;
    }

    /**
     * This method retrieves an activity from the cache if possible. Otherwise
     * the activity is retrieved from persistent storage.
     *
     * @param activityId, activity identification.
     * @return The requested activity, null otherwise
     */
    public static Activity getActivity(long activityId)
    {
        Activity activity;

        try
        {
            // On a cache hit the live activity object is returned without reading storage.
            activity = (Activity) activities.get(new Long(activityId));

            if (activity != null)
                return(activity);

            // On a cache miss the activity is loaded from storage and its parameters parsed. The
            // loaded object is not added to the cache.
            activity = activityManagerDB.getActivity(activityId);

            if (activity != null)
                activity.parseParameters();
        }
        catch (PersistenceException e)
        {
            throw sneakyThrow(new ActivityException("ActivityManager.getActivity()\n" + e.toString()));
        }

        return(activity);
    }

    /**
     * This method retrieves the status of an activity.
     * Normally the activity is retreived from the cache.
     *
     * @param activityId, activity identification.
     * @param userId, user identification.
     * @return The status of the activity
     */
    public static ActivityStatus getActivityStatus(long activityId, long userId)
    {
        return fetchActivityStatus(activityId, userId, false);
    }

    /**
    * Normally the activity is retreived from the cache.
    * This method forces the check from the database.
    */
    public static ActivityStatus getActivityStatusFromDatabase(long activityId, long userId) throws ActivityException
    {
        return fetchActivityStatus(activityId, userId, true);
    }

    /**
     * This method retrieves the executor of an activity from the persistent storage.
     *
     * @param activityId, activity identification.
     * @return The executor of this activity.
     */
    public static String getActivityExecutor(long activityId)
            throws ActivityException
    {
        try
        {
            return(new ActivityManagerDB().getExecutor(activityId));
        }
        catch (PersistenceException e)
        {
            throw new ActivityException("ActivityManager.getActivityExecutor()\n" + e.toString());
        }
    }

    /**
     * This method creates new activity and optionally starts it.
     *
     * @param activity, activity creating object
     * @param start, indicates if the activity should be started right away.
     * @return activityId, new activity identification
     */
    public static long createActivity(Activity activity,
                                      boolean start)
    {
        long activityId = 0;

        if (activity == null)
            throw sneakyThrow(new ActivityException(
                "ActivityManager.createActivity(): Attempt to create an empty activity."));

        // The executor and the NOT_YET_STARTED status are set before the insert so they are stored
        // with the new row.
        activity.setExecutor(SystemGlobals.getSystemKey());

        //insert new activity in to the persistent storage
        try
        {
            activity.setStatus(ActivityManager.STATUS_NOT_YET_STARTED);
            activityId = activityManagerDB.create(activity, SystemGlobals.getSystemKey());

            // Starting goes through the normal path (force false), so the activity may be queued
            // instead of run. startActivity rejects an id of 0, so the activity object must carry
            // its id after create.
            if (start)
                startActivity(activity, false);
        }
        catch(PersistenceException e)
        {
            // Both checked exceptions leave this method undeclared. An ActivityException from
            // startActivity is rethrown unchanged.
            throw sneakyThrow(new ActivityException(e.toString()));
        }
        catch(ActivityException e)
        {
            throw sneakyThrow(e);
        }

        log.info("New activity <" + activity.getActivityName() + "> is created (" +
                  activity.getActivityId() + ")" + (start ? ", and started." : ".") +
                  " User: " + activity.getUserId());

        return(activityId);
    }

    /**
     * This method starts an activity, or queues it when the number of
     * concurrent activities is limited.
     *
     * @param activity, activity creating object
     * @param force indicates if the maxConcurrentActivityCount and activity queue should be ingored.
     */
    public static void startActivity(Activity activity, boolean force)
            throws ActivityException
    {
        // An id of 0 means the activity was never stored. For a null activity the message reports
        // -1.
        if (activity == null || activity.getActivityId() == 0)
            throw new ActivityException("ActivityManager.startActivity(): activity " +
                (activity != null ? activity.getActivityId() : -1) + " not found.");

        if (log.isDebugEnabled())
            log.debug("ActivityManager.startActivity() ActivityId: " + activity.getActivityId());

        //add or replace activity in the cache
        if (activity.getMaxConcurrentActivityCount() == 0 || force)
        {
            // A limit of 0 means unlimited, and force skips the limit. Such an activity is cached
            // before its thread starts, so cache-based status lookups can see it while it runs.
            // Each started activity gets its own new thread.
            activities.put(new Long(activity.getActivityId()), activity);

            //start new thread for each activity
            Thread t = new Thread(activity);
            t.start();
        }
        else
        {
            // A queued activity is not cached. Its QUEUED status is persisted, so status lookups
            // find it in storage.
            enqueueActivity(activity);

            activity.setStatus(STATUS_QUEUED);
            updateActivityStatus(activity);
        }
    }

    private static void enqueueActivity(Activity activity)
    {
        // This is the same monitor deleteActivity locks when it removes entries.
        synchronized(activityQueue)
        {
            activityQueue.add(activity);
        }
    }

    /**
      * Deletes an activity with specific activity id
      * @param activityId
      */
    public static void deleteActivity(long activityId)
                throws ActivityException
    {
        try
        {
            // The storage row is deleted first. If that delete fails, the cache and the queue are
            // left untouched.
            activityManagerDB.delete(activityId);
            activities.remove(new Long(activityId));

            //remove from queue
            for (int xx = 0; xx < activityQueue.size(); xx++)
            {
                // Only the first queued entry with this id is removed. The break also stops the
                // loop before it runs on indices that shifted after the removal.
                Activity queuedActivity = (Activity) activityQueue.get(xx);
                if (queuedActivity.getActivityId() == activityId)
                {
                    synchronized(activityQueue)
                    {
                        activityQueue.remove(xx);
                    }
                    break;
                }
            }
        }
        catch(PersistenceException e)
        {
            // Unlike the other wrappers in this class, this one keeps the full stack trace in the
            // message.
            throw new ActivityException("ActivityManager.deleteActivity()\n" + Utilities.getStackTraceAsString(e));
        }
        log.info("Activity " + activityId + " is removed from the storage.");
    }

    /**
     * This method stops a running activity.
     *
     * @param activity The activity to be stopped
     */
    public static void stopActivity(Activity activity)
    {
        if (activity == null)
            throw new NullPointerException(
               "ActivityManager.stopActivity(): Attempt to stop a NULL activity.");

        // The stop-pending flag and the STOPPED status are set and persisted before the activity
        // itself is told to stop.
        activity.setStopPending(true);
        activity.setStatus(ActivityManager.STATUS_STOPPED);
        updateActivityStatus(activity);
        activity.stopActivity();
    }

    /**
     * This method stops a running activity specified by the id
     *
     * @param activityId, activity identification
     */
    public static void stopActivityById(long activityId)
    {
        // getActivity falls back to storage. For an id that is not cached, the stop is therefore
        // applied to a freshly loaded object.
        Activity activity = getActivity(activityId);
        if (activity == null)
            throw new NullPointerException("ActivityManager.stopActivity(): Coult not find activity");
        stopActivity(activity);
    }

    static protected void removeActivityFromCache(long activityId)
    {
        // Drops only the cache entry. Storage and the queue are untouched.
        activities.remove(new Long(activityId));
    }

    /**
     * This method persists the state of an activity.
     *
     * @param activity activity that needs to be persisted
     */
    public static void updateActivityPersistent(Activity activity)
                throws ActivityException
    {
        if (log.isDebugEnabled())
            log.debug("ActivityManager.updateActivityPersistent() activityID: " + activity.getActivityId());

        // Reads the cached status when the activity and user match, otherwise storage. Updates are
        // refused while the activity is RUNNING or cannot be found.
        ActivityStatus activityStatus =
                              getActivityStatus(activity.getActivityId(), activity.getUserId());
        if (STATUS_RUNNING.equals(activityStatus.getStatus())
            || STATUS_NOT_FOUND.equals(activityStatus.getStatus()))
            throw new ActivityException("ActivityManager.startActivity(): Unable " +
                                        "to update activity " + activity.getActivityId() +
                                        ", the activity must exist and not be running.");

        //update activity in the persistent storage.
        try
        {
            activityManagerDB.updateActivity(activity);
        }
        catch(PersistenceException e)
        {
            // A storage failure here is not thrown. The activity is marked ERROR, that status is
            // persisted, and the exception is logged.
            activity.setStatus(STATUS_ERROR);

            updateActivityStatus(activity);
            Utilities.logException(null, e, "ActivityManager." +
                                           "updateActivityPersistent(): Activity " +
                                           activity.getActivityName() +
                                           ", id " + activity.getActivityId());
        }
    }

    /**
      * Updates the activity's status
      * @param activity
      */
    public static void updateActivityStatus(Activity activity)
    {
        if (log.isDebugEnabled())
            log.debug("ActivityManager.updateActivityStatus()");

        //update activity in the persistent storage.
        try
        {
            // Failures are logged only, so callers cannot tell whether the status was saved.
            activityManagerDB.updateActivityStatus(activity);
        }
        catch(PersistenceException e)
        {
            Utilities.logException(null, e, "ActivityManager.updateActivityStatus(): Activity " +
                                           activity.getActivityName() +
                                           ", id " + activity.getActivityId());
        }
    }

    /**
     * Stops all Activities currently residing in memory.
     */
    public static void stopAllActivities()
    {
        // Reaches only cached activities, so queued ones are not stopped. Unlike stopActivity, no
        // status is persisted.
        // The copy is taken under the table's lock (Hashtable's values view copies synchronized).
        Iterator it = new LinkedList(activities.values()).iterator();
        while(it.hasNext())
            ((Activity) it.next()).stopActivity();
    }

    /**
     * Dump names and ID's of all activities currently known to the
     * ActivityManager to the log (DEBUG level).
     */
    public static void logActiveActivities()
    {
        if(log.isDebugEnabled())
        {
            Iterator iter = activities.values().iterator();

            // The whole list is built only at debug level. Entries are separated by tabs on a
            // single line.
            StringBuffer list = new StringBuffer("All active or recently active activities:");
            while(iter.hasNext())
            {
                Activity activity = (Activity) iter.next();
                list.append("\t- ").append(activity.getActivityName()).append(", id ")
                    .append(activity.getActivityId());
            }
            log.debug(list.toString());
        }
    }

    /**
     * Without fromDatabaseOnly, the cache is used only when the cached activity belongs to userId.
     * A cached activity owned by another user falls through to the storage query, which is also
     * given userId.
     */
    private static ActivityStatus fetchActivityStatus(long activityId,
                                                      long userId,
                                                      boolean fromDatabaseOnly)
    {
        ActivityStatus status;

        try
        {
            status = new ActivityStatus();
            if (!fromDatabaseOnly)
            {
                Activity activity = (Activity) activities.get(new Long(activityId));

                if (activity != null && activity.getUserId() == userId)
                {
                    status.setStatus(activity.getStatus());
                    status.setMessage(activity.getMessage());
                    status.setMessageDetail(activity.getMessageDetail());
                    status.setPercentComplete(activity.getPercentComplete());
                    status.setFile(activity.getFile());
                    return(status);
                }
            }
            status = activityManagerDB.getActivityStatus(activityId, userId);
        }
        catch(PersistenceException e)
        {
            throw sneakyThrow(new ActivityException("ActivityManager.getActivityStatus()\n" + e.toString()));
        }
        return(status);
    }

    public void startManagerThread()
    {
        // The thread receives this manager. It is started once per construction, and construction
        // can succeed only once.
        new ActivityManagerThread(this,"ActivityManagerThread").start();
    }

    /**
     * Returns the number of running activities
     */
    public static int getRunningActivityCount(Activity activity) throws ActivityException
    {
        try
        {
            // The count comes from storage for the given activity. Failures become a checked
            // ActivityException naming its id.
            return activityManagerDB.getRunningActivityCount(activity);
        }
        catch(PersistenceException e)
        {
            throw new ActivityException("ActivityManager.getRunningActivityCount() could not get count for activity " + activity.getActivityId() + ". "+ e.toString());
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so a checked exception is thrown
        // without a throws clause. The method never returns; the return type lets callers write
        // "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
