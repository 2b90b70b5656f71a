package com.bridalix.survey.business;

import app.survey.store.SurveyStore;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  Manages scheduled background tasks. Tasks are scheduled with a
 *  java.util.Timer.
 */
public class TaskManager {
    /** The logger object. */
    private static final Logger LOG = Logger.getLogger(I.I_2.I(485)); //$NON-NLS-1$
    
    /**
     * Public status names offered to callers. The methods in this class set and compare statuses
     * through I.I_2 lookups rather than through these fields.
     */
    public static final String STATUS_RUNNING = "RUNNING";

    public static final String STATUS_PENDING = "PENDING";
    
    public static final String STATUS_COMPLETED = "COMPLETED";

    public static final String STATUS_ERROR = "ERROR";

    public static final String STATUS_STOPPED = "STOPPED";
    
    public static final String STATUS_NOT_FOUND = "NOT_FOUND";
    public static final String STATUS_NOT_SCHEDULED = "NOT SCHEDULED";
    
    /** Task timer. */
    private static Timer timer;
    /** Tasks currently scheduled on the timer, keyed by task ID. */
    private static Hashtable tasks = new Hashtable();
    /** Task storage and retrieval. */
    private static Store.FileDao fileDao = new SurveyStore();

    /** This singleton instance. */
    private static TaskManager instance;
    
    /**
     * This is created only when SystemGlobals.isLoginEnabled() is true while the class loads, and
     * stays null otherwise.
     */
    private static ClusterEventHandler clusterHandler;

    /**
     *  Hide default constructor.
     */
    private TaskManager() {
        LOG.info(I.I_2.I(-58)); //$NON-NLS-1$
        // The timer must exist before scheduleReload runs, because scheduleAt puts the reload task
        // straight onto it.
        timer = new Timer();
        
        LOG.info(I.I_2.I(-34)); //$NON-NLS-1$
        scheduleReload();
    }

    /**
     * Returns the singleton instance of the task manager.
     */
    public static TaskManager getInstance() {
        // The static initializer fills this in when the class loads, so callers never see it
        // unset.
        return instance;
    }

    /**
     * Returns all tasks that are currently scheduled.
     * 
     * @return  an array of ScheduledTask
     * @see  #loadAllTasks()   loadAllTasks
     * 
     */
    public static ScheduledTask[] getAllTasks() {
        // This is a snapshot of the in-memory map only. Tasks that are stored but not scheduled
        // are left out; see loadAllTasks.
        ScheduledTask[] taskArray = new ScheduledTask[tasks.size()];
        return (ScheduledTask[])tasks.values().toArray(taskArray);
    }
    
    public static boolean isScheduled(long taskId) {
        // This checks the in-memory map only, never storage.
        if (tasks.containsKey(new Long(taskId)))
            return true;
        return false;
    }

    /**
     * Returns all tasks that have been stored.
     * 
     * @return  an array of ScheduledTask objects
     * @throws StateException  if the data access layer throws an error
     * 
     * @see #getAllTasks()  getAllTasks
     * 
     */
    public static ScheduledTask[] loadAllTasks() throws StateException {
        try {
            return fileDao.listFiles();
        }
        catch (Store.DataAccessException e) {
            throw new StateException(I.I_2.I(-85) + e.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Returns the ScheduledTask from the cache or loads it from
     * storage if it is not currently scheduled.
     * 
     * @param taskId  the ID of the task to return
     * @return  the task or null if it does not exist
     * 
     * @throws StateException  if storage access fails
     * 
     */
    public static ScheduledTask getTask(long taskId) throws StateException {
        try {
            // The cached instance wins, so callers get the same object the timer is running.
            ScheduledTask task = (ScheduledTask)tasks.get(new Long(taskId));
            if (task != null) 
                return task;                
            
            task = fileDao.findFile(taskId);
            if (task != null) {
                // Tasks read from storage need their parameters parsed before use. Both paths into
                // scheduleTask get their task through a parseParameters call first.
                task.parseParameters();
                return task;
            }
            else
                return null;
        }
        catch (Store.DataAccessException e) {
            throw new StateException(I.I_2.I(-108) + e.toString()); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns the current status of a task. When clustering is not enabled
     * the status of a cached task is returned; otherwise the status is
     * read from storage.
     * 
     * @param taskId  ID of the task
     * @return  the status
     * @throws StateException  if the data access layer throws an error
     */
    public static String getTaskStatus(long taskId) throws  StateException {
        try {
            // When this flag is on, the same flag that gates cluster notifications, the cache is
            // bypassed and the status is always read from storage.
            if (!SystemGlobals.isLoginEnabled()) {
                ScheduledTask task = (ScheduledTask)tasks.get(new Long(taskId));
                if (task != null)
                    return task.getLastStatus();
            }

            // A null or empty stored value falls back to the fixed default below, so this never
            // returns null.
            String status = fileDao.fileNameOf(taskId);
            if (!Utilities.isNullOrEmpty(status))
                return status;
            return I.I_2.I(-147);
        }
        catch (Store.DataAccessException e) {
            throw new StateException(I.I_2.I(-137) + e.toString()); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns the task status as read by a new store instance.
     */
    public static String getStoredTaskStatus(long taskId) throws StateException
    {
        try
        {
            // This reads through a fresh store rather than the shared fileDao.
            SurveyStore store =  new SurveyStore();
            return store.findLabel(taskId);
        }
        catch ( Store.DataAccessException ex ) {
            throw new StateException(I.I_2.I(-178) + ex.toString()); //$NON-NLS-1$
        }
    }
    
    /**
     * Loads the stored tasks and schedules those that are not yet
     * scheduled. This method is run by a timer after the TaskManager
     * starts up.
     * 
     * @throws StateException  if the data access layer throws an error
     */
    public static void scheduleStoredTasks() throws StateException
    {
        try {
        	LOG.debug(I.I_2.I(-340)); //$NON-NLS-1$
        	
            // Only tasks stored under the current root URL are considered.
            ScheduledTask[] scheduledTasks = fileDao.findFilesByName(SystemGlobals.getRootUrl());
            
            ScheduledTask task;
            long taskId;
            for (int i = 0; i < scheduledTasks.length; i++)
            {
                task = scheduledTasks[i];
                taskId = task.getTaskId();
                
                // The map check keeps scheduleTask from throwing on tasks this node already runs.
                // That is why repeated reloads do not double-schedule.
                if (!tasks.containsKey(new Long(taskId)) 
                        && !I.I_2.I(-1296).equals(task.getLastStatus())  
                            && !I.I_2.I(-1310).equals(task.getLastStatus()) )
                {
					task.parseParameters();
                    try {
                    	LOG.debug(I.I_2.I(-289) + task.getTaskId()); //$NON-NLS-1$
                        scheduleTask( task );
                    }
                    catch (StateException ex) {
                        // Only this task's stored status is changed to record the failure.
                        fileDao.updateFileName(task.getTaskId(),
                                               I.I_2.I(-1302));
                        // continue to schedule other tasks
                        Utilities.logError(null, ex, I.I_2.I(-255) + task.getTaskName() + I.I_2.I(1728)); //$NON-NLS-1$
                    }
                }
            }
            
        }
        catch (Store.DataAccessException e)
        {
            // A storage failure aborts the whole reload. The stack trace travels inside the
            // message text.
            throw new StateException(I.I_2.I(-204) //$NON-NLS-1$
                                    + Utilities.getStackTraceAsString(e) );
        } catch (Exception e) {
            // An unchecked exception escaping a TimerTask ends the Timer thread and every task on
            // it. Everything is therefore wrapped into StateException, which the reload task
            // catches.
            throw new StateException(I.I_2.I(-204) //$NON-NLS-1$
                                    + Utilities.getStackTraceAsString(e) );
        }
    }
   

    /**
     * Schedules a task for execution. A task that has reached its
     * maximum number of runs is marked and not scheduled.
     * 
     * @param task  the task to be scheduled
     * @throws StateException
     * 
     * @see #loadAllTasks()  loadAllTasks
     * 
     */
    private static void scheduleTask(ScheduledTask task) throws StateException
    {
        // Preconditions: the task is non-null and not already in the map.
        if (task == null)
            throw new StateException ( I.I_2.I(-772) ); //$NON-NLS-1$
        
        // A java.util.Timer accepts a TimerTask only once; a second schedule throws
        // IllegalStateException. This check also keeps one map entry per ID.
        if (tasks.containsKey(new Long(task.getTaskId())))
            throw new StateException ( I.I_2.I(-667) ); //$NON-NLS-1$
        
        // Because runCount > 0 is required, a task that has never run is always scheduled, even
        // when maxRuns is 0.
        if (task.getRunCount() >= task.getMaxRuns() && task.getRunCount() > 0)
        {
            task.setLastStatus(I.I_2.I(-1296));
            persistTask(task);
            try {
                // A failure here is only logged; the new status has already been persisted.
                fileDao.setFileName(task.getTaskId(), null);
            }
            catch (Store.DataAccessException ex) {
                LOG.warn(I.I_2.I(-585) + task.getTaskName() + I.I_2.I(-1354) + task.getTaskId()); //$NON-NLS-1$
            }
            LOG.info(I.I_2.I(-512)); //$NON-NLS-1$
            return;
        }

        // The first run time is getStartTime() plus getRepeatInterval() multiplied by the run
        // count. For example, 1,000,000 + 60,000 × 3 = 1,180,000 ms since the epoch. A time
        // already in the past runs at once.
        long schedTime = task.getStartTime() + (task.getRepeatInterval() * task.getRunCount());
        
        // A positive getRepeatInterval() becomes the fixed-delay period in ms. Zero or a negative value
        // schedules a single run, since Timer rejects a period that is not positive.
        if (task.getRepeatInterval() > 0)
            timer.schedule(task, new Date(schedTime), task.getRepeatInterval());
        else 
            timer.schedule(task, new Date(schedTime));

        // The task enters the map only after timer.schedule succeeds, so a rejected task leaves no
        // entry.
        tasks.put(new Long(task.getTaskId()), task);
        
        task.setLastStatus(I.I_2.I(-381));
        persistTask(task);
        
        LOG.info(I.I_2.I(-908) + task.getTaskName() //$NON-NLS-1$
                + I.I_2.I(-373) + new Date(schedTime)); //$NON-NLS-1$
    }


    /**
     * Reschedules a task. When clustering is enabled the stored task
     * is updated first.
     * 
     * @param taskId  ID of the task
     * @throws StateException   if the job cannot be rescheduled
     * @see #scheduleTask(ScheduledTask)  scheduleTask
     * 
     */
    public static void rescheduleTask(long taskId) throws StateException {
        // getTask returns the cached instance when there is one. In that case scheduleTask throws,
        // so this succeeds only for tasks that are not in the map.
        ScheduledTask task = getTask(taskId);
        if (task == null)
            throw new StateException(I.I_2.I(-710) + taskId + I.I_2.I(-679)); //$NON-NLS-1$
        // updateTask requires the current status to be one of three values, otherwise it throws
        // before scheduling.
        if (SystemGlobals.isLoginEnabled())
            updateTask(task);
        scheduleTask(task);
    }

    /**
     * Executes the specified task starting at a given date and time.
     * This method is used internally by the task manager.
     * 
     * @param task
     * @param startAt
     * @throws IllegalArgumentException
     * @throws IllegalStateException  if the timer has been cancelled
     */
    public static void scheduleAt(TimerTask task, Date startAt) throws StateException {
        if (task == null)
            throw new StateException(I.I_2.I(-772)); //$NON-NLS-1$

        // This throws IllegalStateException once the timer is cancelled, and NullPointerException
        // after shutdown() has cleared it.
        timer.schedule(task, startAt);
    }

    /**
     * Permanently removes a task from being executed. This involves also
     * removing the task from persistent storage and cancelling the
     * task. Do not use this to cancel a task; use cancelTask instead.
     * 
     * @param taskId  ID of the task
     * 
     * @see #cancelTask(ScheduledTask)  cancelTask
     * 
     */
    public static void deleteTask(long taskId) throws StateException {
        // Order: other nodes are told first, then the local task is cancelled, then the stored
        // record is removed. A storage failure leaves the task cancelled but still stored.
        if (SystemGlobals.isLoginEnabled()) 
            ClusterNotifier.getInstance().notifyDeleteId(taskId);
        
        cancelTaskById(taskId);
        
        try {
            fileDao.deleteFileById(taskId);
        }
        catch (Store.DataAccessException e) {
            throw new StateException(I.I_2.I(-834) + Utilities.getStackTraceAsString(e) ); //$NON-NLS-1$
        }
        LOG.info(I.I_2.I(-808) + taskId + I.I_2.I(-802)); //$NON-NLS-1$
    }
    

    /**
     * Cancels a task so that it will not be executed again. The task
     * will remain in the persisted tasks repository.
     * 
     * @param task  the task to cancel
     * @throws NullPointerException  if task is null
     * 
     */
    public static void cancelTask( ScheduledTask task ) throws StateException
    {
        // Unlike the other entry points, a null task raises NullPointerException, not
        // StateException.
        if (task == null)
            throw new NullPointerException ( I.I_2.I(-887) ); //$NON-NLS-1$

        if (SystemGlobals.isLoginEnabled()) 
            ClusterNotifier.getInstance().notifyDeleteId(task.getTaskId());
        cancelTaskById(task.getTaskId());
    }
    
    /**
     * Cancels a task so that it will not be executed again. The task
     * will remain in the persisted tasks repository.
     * 
     * @param taskId  ID of the task to cancel
     * 
     */
    protected static void cancelTaskById(long taskId) throws StateException
    {
        // getTask may load the task from storage. An unknown ID returns quietly.
        ScheduledTask task = getTask(taskId);
        
        if (task == null)
            return;
        
        // A task with this status is left untouched: nothing is written and nothing is cancelled.
        if (I.I_2.I(-1296).equals(task.getLastStatus()) ) {
            LOG.info(I.I_2.I(-1068) + taskId + I.I_2.I(-1012)); //$NON-NLS-1$
            return;
        }
        
        task.setLastStatus(I.I_2.I(-1310));
        try
        {
            // A failure is logged and cancellation carries on.
            fileDao.setFileName(taskId, null);
        }
        catch (Store.DataAccessException e)
        {
            Utilities.logError(null, e, I.I_2.I(-979) + task.getTaskName() + I.I_2.I(-1354) + task.getTaskId()); //$NON-NLS-1$
        }

        persistTask(task);
        LOG.info(I.I_2.I(-908) + task.getTaskName() + I.I_2.I(-901)); //$NON-NLS-1$
        // A task loaded from storage but absent from the map has nothing on the timer, so only
        // mapped tasks are cancelled.
        if (isScheduled(taskId)) {
            task.cancel();
            tasks.remove(new Long(task.getTaskId()));
        }
    }
    
    
    /**
     * Removes the consideration of a task. The task will not be stopped;
     * only its reference is removed.
     * 
     * @param taskId  ID of the task to forget
     */
    protected static void forgetTask(long taskId) {
        // The TimerTask keeps running. Only the map entry goes, so isScheduled and getAllTasks
        // stop seeing it.
        if (isScheduled(taskId))
            tasks.remove(new Long(taskId));
    }
    
    
    /**
     * Stores a new task. The task is not scheduled by this method.
     * 
     * @param task  the task to be stored
     * @throws StateException   if the task is null or cannot be stored
     * 
     * @see #loadAllTasks()  loadAllTasks
     * @see #scheduleTask(ScheduledTask)  scheduleTask
     * 
     */
    public static void storeTask( ScheduledTask task ) throws StateException {
        if (task == null)
            throw new StateException(I.I_2.I(-1152));

        try
        {
            // The status is set before saving so the stored record carries it. It is the same
            // lookup value that cancelTaskById sets.
            task.setLastStatus(I.I_2.I(-1310));
            fileDao.saveFile(task, SystemGlobals.getRootUrl());
        }
        catch (Store.DataAccessException e)
        {
            throw new StateException( e.toString() );
        }
        LOG.info(I.I_2.I(-1093) + task.getTaskName() + I.I_2.I(-1082)); //$NON-NLS-1$
    }

    public static void updateTask( ScheduledTask task ) throws StateException {
        // The status comes from the cache or from storage, following the rules of getTaskStatus.
        String status = getTaskStatus(task.getTaskId());
        if (!I.I_2.I(-1310).equals(status) && !I.I_2.I(-1302).equals(status)
                     && !I.I_2.I(-1296).equals(status) )
            throw new StateException(I.I_2.I(-1286) + task.getTaskId() + I.I_2.I(-1238)); //$NON-NLS-1$
        
        try
        {
            fileDao.updateFile(task, SystemGlobals.getRootUrl());
        }
        catch (Store.DataAccessException e)
        {
            // Failure is not thrown. The task is marked, persisted and logged, so rescheduleTask
            // still goes on to schedule it.
            task.setLastStatus(I.I_2.I(-1302));
            persistTask(task);
            Utilities.logError(null, e, I.I_2.I(-1194) + task.getTaskName() + I.I_2.I(-1354) + task.getTaskId()); //$NON-NLS-1$
        }
    }


    /**
     * Stores the current state of the task.
     * 
     * @param task  the task to persist
     */
    public static void persistTask(ScheduledTask task) {
        try
        {
            // Errors are logged, never thrown, so callers continue even when the state was not
            // saved.
            fileDao.insertFile(task);
        }
        catch (Store.DataAccessException e)
        {
            Utilities.logError(null, e, I.I_2.I(-1348) + task.getTaskName() + I.I_2.I(-1354) + task.getTaskId()); //$NON-NLS-1$
        }
    }
    
    /**
     * Stops the task timer.
     */
    public static void shutdown() {
        // There is no restart. Afterwards timer is null, and scheduleAt or scheduleTask will throw
        // NullPointerException.
        timer.cancel();
        timer = null;
    }
    
    
    public static void logAllTasks() {
        // The string is built only when debug output would be written.
        if (LOG.isDebugEnabled()) {
            Iterator i = tasks.values().iterator();
            StringBuffer sb = new StringBuffer(I.I_2.I(-1379)); //$NON-NLS-1$
            ScheduledTask task;
            while (i.hasNext()) {
                task = (ScheduledTask)i.next();
                sb.append(I.I_2.I(-1358)).append(task.getTaskName()) //$NON-NLS-1$
                    .append(I.I_2.I(-1354)).append(task.getTaskId()); //$NON-NLS-1$
                
            }
            LOG.debug(sb.toString());
        }
    }
    
    private void scheduleReload() {
        try {
            LOG.info(I.I_2.I(-1461)); //$NON-NLS-1$
            // Stored tasks load 10 × 60 × 1000 = 600,000 ms after startup, not in the constructor.
            scheduleAt(new TimerTask() {
                public void run() {
                    try {
                        scheduleStoredTasks();
                        LOG.info(I.I_2.I(65539)); //$NON-NLS-1$
                    } catch (StateException e) {
                        // scheduleStoredTasks wraps every exception into StateException, so this
                        // catch keeps the timer thread alive.
                        LOG.fatal(I.I_2.I(65569) + Utilities.getStackTraceAsString(e));  //$NON-NLS-1$
                    }
                }},
                new Date(SystemClock.getCurrentTime() + 10 * 60 * 1000) // 10 minutes after startup
            );
            
        } catch (StateException e) {
            LOG.error(I.I_2.I(-1417) + Utilities.getStackTraceAsString(e)); //$NON-NLS-1$
        }
    }
    
    
    /** Creates the singleton instance and registers for cluster events. */
    static {
        // Class loading builds the instance eagerly, so getInstance needs no lock. The flag is
        // read once here, and later changes are not seen.
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null)
                    instance = new TaskManager();
                if (clusterHandler == null && SystemGlobals.isLoginEnabled()) { 
                    clusterHandler = new ClusterEventHandler();
                    // Event types 1 and 2 are the ones handled in ClusterEventHandler.onEvent.
                    ClusterNotifier.getInstance().addListener(clusterHandler, 1);
                    ClusterNotifier.getInstance().addListener(clusterHandler, 2);
                }
            }
        }
    }
    
    static class ClusterEventHandler implements ClusterListener {
        /**
         * This holds the listener version despite its name. It is separate from the local taskId
         * in onEvent.
         */
        long taskId;
        public void setVersion(long version) {
            taskId = version;
        }

        public long getVersion() {
            return taskId;
        }

        public void onEvent(ClusterEvent evt) {
            // Type 1 cancels the local timer copy and drops its map entry. Storage is not touched.
            if (evt.getType() == 1) {
                long taskId = ((Long)evt.getData(I.I_2.I(65627))).longValue();
                try {
                    if (TaskManager.isScheduled(taskId)) {
                        LOG.info(I.I_2.I(-808) + taskId + I.I_2.I(65634)); //$NON-NLS-1$
                        TaskManager.getTask(taskId).cancel();
                        tasks.remove(new Long(taskId));
                    }
                    // Status 0 is set only after handling completes. A StateException leaves it
                    // unset.
                    evt.setStatus(0);
                    
                } catch (StateException se) {
                    Utilities.logError(null, se, I.I_2.I(65679) + taskId); //$NON-NLS-1$
                }
                
            } else if (evt.getType() == 2) {

                try {
                    // Tasks already in the map are skipped, so repeated events do not
                    // double-schedule.
                    scheduleStoredTasks();
                    evt.setStatus(0);
                    
                } catch (StateException se) {
                    Utilities.logError(null, se, I.I_2.I(65752)); //$NON-NLS-1$
                }
                
            }
        }
        
    }
}
