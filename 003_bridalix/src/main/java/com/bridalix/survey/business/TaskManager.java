/*
 * Manages persisted scheduled tasks through static state and methods. Class initialization creates
 * the singleton, whose constructor schedules a delayed LoadTasksTask; that task calls startTasks,
 * which reads the tasks for this member's system key and puts each one on its own daemon Timer,
 * recording it in scheduledTasks by id. Every status change is written to the TaskPersistence
 * store. In enterprise mode a ClusterEventHandler3 handles stop-task (1) and start-tasks (2)
 * events, and deleteTask and stopTask broadcast a stop before stopping locally. shutdown cancels
 * the pending work.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.TaskManagerDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.TaskPersistence;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TaskManager {

  protected static Logger log = Logger.getLogger("com.bridalix.survey.business.TaskManager");

  public static final String RUNNING_STATUS = "RUNNING";
  public static final String PENDING_STATUS = "PENDING";
  public static final String COMPLETED_STATUS = "COMPLETED";
  public static final String ERROR_STATUS = "ERROR";
  public static final String STOPPED_STATUS = "STOPPED";
  public static final String NOT_FOUND_STATUS = "NOT_FOUND";
  public static final String NOT_SCHEDULED_STATUS = "NOT SCHEDULED";

  /**
   * Keyed by Long id and shared with ClusterEventHandler3 and ScheduledTask.run. An entry here is
   * what isScheduled tests and what makes scheduleTask refuse a second schedule of the same id.
   */
  static Hashtable scheduledTasks = new Hashtable(); //map<taskId(Long)>Task> of tasks that are scheduled
  /**
   * Tasks with no store row, kept only so that shutdown can cancel them.
   */
  private static ArrayList nonPersistentTasks = new ArrayList();
  /**
   * Holds every Timer created here, one per scheduled or non-persistent task, so that shutdown can
   * cancel each one.
   */
  private static ArrayList timers = new ArrayList();
  private static TaskPersistence taskManagerDB = new TaskManagerDB();
  private static TaskManager instance;
  private static ClusterEventHandler3 clusterEventHandler;
  /**
   * Kept so that shutdown can cancel the delayed load if it has not run yet.
   */
  private static TimerTask loadTasksTask;

  private TaskManager() {
    log.info("Initialize TaskManager ");

    //start timer to load all scheduled tasks in 10 minutes
    log.info("Timer for scheduled tasks is started");
    scheduleLoadTasksTask();
  }

  /**
   * Returns the instance built by the static initializer; it is not created lazily.
   */
  public static TaskManager getInstance() {
    return instance;
  }

  static {
    // Creating the instance has a side effect: it schedules the delayed task load. In enterprise
    // mode one handler is then registered for event type 1, which stops a task, and type 2, which
    // reloads tasks.
    if (TaskManager.instance == null) {
      synchronized (TaskManager.class) {
        if (TaskManager.instance == null) {
          TaskManager.instance = new TaskManager();
        }

        if ((TaskManager.clusterEventHandler == null) && SystemGlobals.hasEnterpriseFeatures()) {
          TaskManager.clusterEventHandler = new ClusterEventHandler3();
          //add listener to the instance of Cluster Member (1: stop task event, 2: start tasks event)
          ClusterMember.getInstance().addListener((ClusterEventListener)TaskManager.clusterEventHandler, 1);
          ClusterMember.getInstance().addListener((ClusterEventListener)TaskManager.clusterEventHandler, 2);
        }
      }
    }
  }

  /**
   * Returns a snapshot array in Hashtable iteration order; later map changes do not affect it.
   */
  public static ScheduledTask[] getScheduledTasksArray() {
    ScheduledTask[] tasks = new ScheduledTask[scheduledTasks.size()];
    return (ScheduledTask[])scheduledTasks.values().toArray(tasks);
  }

  public static boolean isScheduled(long taskId) {
    if (scheduledTasks.containsKey(new Long(taskId)))
      return true;
    return false;
  }

  /**
   * Reads every stored task, scheduled or not, and wraps store errors in TaskException.
   */
  public static ScheduledTask[] getAllTasks() throws TaskException {
    try {
      return taskManagerDB.getAllTasks();
    }
    catch (PersistenceException e) {
      throw new TaskException("TaskManager.getAllTasks()\n" + e.toString());
    }
  }

  /**
   * Prefers the in-memory instance, so callers that cancel it stop the TimerTask that is actually
   * running. The store fallback returns a new, unscheduled object with its parameters already
   * parsed. Returns null when neither source has the id.
   */
  public static ScheduledTask getTask(long id) {
    try {
      ScheduledTask task = (ScheduledTask)scheduledTasks.get(new Long(id)); //return task, if it is scheduled
      //get task description by DAO, if it is not scheduled
      if (task != null)
        return task;

      task = taskManagerDB.getTask(id);
      if (task != null) {
        task.parseParameters(); //init parameters from a String Buffer
        return task;
      }
      //return null, if task is not reflected in the database
      return null;
    }
    catch (PersistenceException e) {
      throw new TaskException("TaskManager.getTask()\n" + e.toString());
    }
  }

  /**
   * Outside enterprise mode, a task scheduled in this JVM reports its in-memory status. Otherwise,
   * and for tasks that are not scheduled, the store is read; a null or empty stored status becomes
   * NOT_FOUND.
   */
  public static String getTaskStatus(long id) {
    try {
      //in case of Non-Enterprise edition
      if (!SystemGlobals.hasEnterpriseFeatures()) {
        ScheduledTask task = (ScheduledTask)scheduledTasks.get(new Long(id)); //return task, if it is scheduled
        //get task description by DAO, if it is not scheduled
        if (task != null)
          return task.getStatus();
      }

      String status = taskManagerDB.getTaskStatus(id);
      if (!Utilities.isNullOrEmpty(status))
        return status;
      //return NOT_FOUND, if task is not reflected in the database
      return NOT_FOUND_STATUS;
    }
    catch (PersistenceException e) {
      throw new TaskException("TaskManager.getTaskStatus()\n" + e.toString());
    }
  }

  public static String getTaskExecutor(long id) {
    try {
      return new TaskManagerDB().getExecutor(id);
    }
    catch (PersistenceException e) {
      throw new TaskException("TaskManager.getTaskExecutor()\n" + e.toString());
    }
  }

  /**
   * Tasks already in the map are skipped, so repeated calls from the cluster event and from
   * LoadTasksTask do not schedule a task twice. COMPLETED and STOPPED tasks are skipped too. If
   * one task fails to schedule, it is marked ERROR and the loop goes on; a store failure or any
   * other exception ends the call as a TaskException.
   */
  public static void startTasks() throws TaskException {
    try {
      log.debug("TaskManager.startTasks(): start getTasksToSchedule");

      ScheduledTask[] tasksToSchedule = taskManagerDB.getTasksToSchedule(SystemGlobals.getSystemKey());

      for (int i = 0; i < tasksToSchedule.length; i++) {
        ScheduledTask currentTask = tasksToSchedule[i];

        long currentTaskId = currentTask.getScheduledTaskId();
        if (scheduledTasks.containsKey(new Long(currentTaskId)))
          continue;
        if (COMPLETED_STATUS.equals(currentTask.getStatus()) || STOPPED_STATUS.equals(currentTask.getStatus()))
          continue;

        currentTask.parseParameters(); //init parameters from a String Buffer

        try {
          log.debug("TaskManager.scheduleTask(): task " + currentTask.getScheduledTaskId());
          scheduleTask(currentTask);
        }
        catch (TaskException e) {
          //eat the exception and continue. The handlers of the application will handle it
          taskManagerDB.updateStatus(currentTask.getScheduledTaskId(), ERROR_STATUS);
          Utilities.handleException(null, e, "TaskManager.startTasks() could not schedule task <" +
                               currentTask.getTaskName() + ">");
        }
      }
    }
    catch (PersistenceException e) {
      throw new TaskException("TaskManager.startTasks()\n" + Utilities.getStackTraceAsString(e));
    }
    catch (Exception e) {
      throw new TaskException("TaskManager.startTasks()\n" + Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Preconditions: the task is non-null and not already in the map, else TaskException. A task
   * whose runCounter has reached totalRuns (for example 5 of 5) is marked COMPLETED, has its
   * executor cleared and gets no Timer; a task with runCounter 0 always gets past this check.
   */
  private static void scheduleTask(ScheduledTask task) throws TaskException {
    if (log.isDebugEnabled())
      log.debug("TaskManager.scheduleTask()");

    if (task == null) {
      throw new TaskException("TaskManager.scheduleTask(): Attempt to scheduled a NULL task.");
    }

    if (scheduledTasks.containsKey(new Long(task.getScheduledTaskId()))) {
      throw new TaskException("TaskManager.scheduleTask(): Attempt to schedule a task that is already scheduled.");
    }

    if (task.getRunCounter() >= task.getTotalRuns() && task.getRunCounter() > 0) {
      if (log.isDebugEnabled())
        log.debug("TaskManager.scheduleTask() [RunCounter >= TotalRuns && RunCounter > 0]");
      //set completed status
      task.setStatus(COMPLETED_STATUS);
      //update database
      updateTaskStatus(task);
      //reset executor
      try {
        taskManagerDB.setExecutor(task.getScheduledTaskId(), null);
      }
      catch (PersistenceException e) {
        log.warn("TaskManager.scheduleTask(): Unable to reset executor for completed task " + task.getTaskName() +
          ", id " + task.getScheduledTaskId());
      }

      log.info("TaskManager.scheduleTask(): Attempt to schedule a task that is already completed (run counter is bigger than total runs). Ignore..");

      return;
    }

    // Resumes the series where it stopped. For example, start 1,000,000 ms, period 60,000 and
    // runCounter 2 give 1,120,000. java.util.Timer runs a task whose first time is already past
    // straight away.
    long taskTime = task.getStartDate() + task.getPeriod() * task.getRunCounter();

    if (log.isDebugEnabled())
      log.debug("TaskManager.scheduleTask() task is scheduled. Time: " + taskTime + ", taskID: " + task.getScheduledTaskId());

    // One daemon Timer per task, named after it, so the timer threads do not keep the JVM alive.
    Timer timer = new Timer("Task: " + task.getTaskName(), true);
    if (task.getPeriod() > 0) {
      log.warn("TaskManager.scheduleTask() Period > 0");
      // Timer.schedule with a period uses fixed delay: each run starts one period after the
      // previous one actually ran.
      timer.schedule(task, new Date(taskTime), task.getPeriod());
    }
    else { //schedule only one single time
      timer.schedule(task, new Date(taskTime));
    }
    timers.add(timer);
    // The map entry is added only after the Timer accepted the task, then PENDING is written to
    // the store.
    scheduledTasks.put(new Long(task.getScheduledTaskId()), task);

    //update task status here
    task.setStatus(PENDING_STATUS);
    updateTaskStatus(task);

    log.info("Task <" + task.getTaskName() + "> is scheduled. Next execution: " + new Date(taskTime));
  }

  /**
   * In enterprise mode the task is first written to the store under this member's system key;
   * updateTaskPersistent throws unless the status is STOPPED, ERROR or COMPLETED. scheduleTask
   * then throws if this JVM already runs the task.
   */
  public static void startTask(long id) {
    if (log.isDebugEnabled())
      log.debug("TaskManager.startTask() TaskId: " + id);
    //getTask - get task from hashtable or get it from POF (if not in the hashtable)
    ScheduledTask task = getTask(id);

    if (task == null)
      throw new TaskException("TaskManager.startTask(): task " + id + " not found.");

    if (SystemGlobals.hasEnterpriseFeatures())
      updateTaskPersistent(task); //save task in the storage
    scheduleTask(task);

    if (log.isDebugEnabled()) {
      log.debug("Task " + task.getScheduledTaskId() + " (hash: " + System.identityHashCode(task) +
                ") is now scheduled. All scheduled tasks: ");
      logScheduledTasks();
    }
  }

  /**
   * Schedules a one-shot task with no store row; it never enters scheduledTasks, so the stop,
   * status and delete methods do not see it, but shutdown still cancels it.
   */
  public static void scheduleNonPersistentTask(TimerTask task, Date dateTime, String taskName) throws TaskException {
    if (task == null) {
      throw new TaskException("TaskManager.scheduleTask(): Attempt to scheduled a NULL task.");
    }

    Timer timer = new Timer(taskName == null ? "Non-persisted task (no name)" :
                            taskName + " (non-persistent)", true);
    timer.schedule(task, dateTime);

    nonPersistentTasks.add(task);
    timers.add(timer);
  }

  //delete task from the system and database
  public static void deleteTask(long id) {

    //in case of Enterprise Edition, sent message into cluster
    if (SystemGlobals.hasEnterpriseFeatures())
      ClusterMember.getInstance().castStopTask(id);

    // Broadcasting happens first, then this member's copy is stopped, which writes STOPPED before
    // the row is deleted. If the delete fails, the task stays stopped in the store and
    // TaskException is thrown.
    stopTaskIfScheduled(id); //cancel in any case

    //delete from POF
    try {
      taskManagerDB.delete(id);
    }
    catch (PersistenceException e) {
      throw new TaskException("TaskManager.deleteTask()\n" + Utilities.getStackTraceAsString(e));
    }

    log.info("Task " + id + " is removed from the storage.");
  }

  /**
   * A null task raises NullPointerException, not TaskException. The other members are told first,
   * then the local copy is stopped.
   */
  public static void stopTask(ScheduledTask task) {
    if (task == null) {
      throw new NullPointerException("TaskManager.stopTask(): Attempt to stop a NULL task.");
    }

    if (SystemGlobals.hasEnterpriseFeatures())
      ClusterMember.getInstance().castStopTask(task.getScheduledTaskId());
    stopTaskIfScheduled(task.getScheduledTaskId());
  }

  /**
   * Also works for a task that is not scheduled: it is loaded from the store, marked STOPPED and
   * has its executor cleared. A COMPLETED task is left untouched. An unknown id returns quietly.
   */
  protected static void stopTaskIfScheduled(long taskId) {
    if (log.isDebugEnabled())
      log.debug("TaskManager.stopTaskIfScheduled() taskId: " + taskId);

    ScheduledTask ts = getTask(taskId);

    if (ts == null)
      return; //returns wihtout exception, if the task is not found and could not be stopped (removed)

    if ("COMPLETED".equals(ts.getStatus())) {
      log.info("TaskManager.stopTaskIfScheduled(): Unable to stop task " + taskId +
               ". The task is already completed.");
      return;
    }

    ts.setStatus(STOPPED_STATUS); //update status in the persistent storage
    try {
      taskManagerDB.setExecutor(taskId, null); //reset executor
    }
    catch (PersistenceException e) {
      Utilities.handleException(null, e, "TaskManager.stopTaskIfScheduled():  " +
                           "Unable to reset executor for task " + ts.getTaskName() +
                           ", id " + ts.getScheduledTaskId());
    }
    updateTaskStatus(ts); //in case it stopped
    log.info("Task <" + ts.getTaskName() + "> is stopped..");

    // When the task is scheduled, getTask returned the map's instance, so this cancels the
    // TimerTask that is actually running.
    if (isScheduled(taskId)) {
      ts.cancel(); //Cancels this timer task
      scheduledTasks.remove(new Long(ts.getScheduledTaskId()));
    }
  }

  //unschedule taskId without stopping
  protected static void unscheduleTask(long taskId) {
    // Only removes the map entry; it neither cancels the TimerTask nor writes a status.
    // ScheduledTask.run cancels itself before calling this.
    if (isScheduled(taskId))
      scheduledTasks.remove(new Long(taskId));
  }

  //create a new task
  public static void createTask(ScheduledTask task) {

    // New tasks are stored as STOPPED under this member's system key, so startTasks skips them
    // until startTask is called.
    if (task == null) {
      throw new TaskException("TaskManager.createTask(): Attempt to create an empty task.");
    }

    try {
      task.setStatus(STOPPED_STATUS);
      taskManagerDB.create(task, SystemGlobals.getSystemKey());
    }
    catch (PersistenceException e) {
      throw new TaskException(e.toString());
    }
    log.info("New task <" + task.getTaskName() + "> is created.");
  } //createTask

  /**
   * Any status other than STOPPED, ERROR or COMPLETED throws, and that includes NOT_FOUND for an
   * unknown id. A store failure during the update is not thrown: the task is marked ERROR and the
   * error is reported.
   */
  public static void updateTaskPersistent(ScheduledTask task) throws TaskException {
    if (log.isDebugEnabled())
      log.debug("TaskManager.updateTaskPersistent() taskID: " + task.getScheduledTaskId());

    String status = getTaskStatus(task.getScheduledTaskId());

    if (!STOPPED_STATUS.equals(status) &&
        !ERROR_STATUS.equals(status) &&
        !COMPLETED_STATUS.equals(status)) {
      throw new TaskException("TaskManager.startTask(): Unable to update task " + task.getScheduledTaskId() +
                              ", the task must be stopped before updating.");
    }

    try {
      taskManagerDB.updateTask(task, SystemGlobals.getSystemKey());
    }
    catch (PersistenceException e) {
      task.setStatus(ERROR_STATUS);
      updateTaskStatus(task);
      Utilities.handleException(null, e, "TaskManager.updateTaskPersistent(): Task " + task.getTaskName() +
                           ", id " + task.getScheduledTaskId());
    }
  }

  //update status in the database
  public static void updateTaskStatus(ScheduledTask task) {
    // Store errors are reported and swallowed, so callers continue as if the write had succeeded.
    if (log.isDebugEnabled())
      log.debug("TaskManager.updateTaskStatus()");
    //if task in the POF
    try {
      taskManagerDB.updateTaskStatus(task);
    }
    catch (PersistenceException e) {
      Utilities.handleException(null, e, "TaskManager.updateTaskStatus(): Task " + task.getTaskName() +
                           ", id " + task.getScheduledTaskId());
    }
  }

  //this method should be called, when shutting down the server
  public static void shutdown() {

    // The steps run in order: cancel the delayed loader, cancel each scheduled task, cancel
    // non-persistent tasks whose scheduled time is still ahead, then cancel every Timer. No status
    // is written to the store.
    if (loadTasksTask != null)
      loadTasksTask.cancel();

    Iterator it = scheduledTasks.values().iterator();
    while (it.hasNext()) {
      ScheduledTask task = (ScheduledTask)it.next();
      task.cancel();
    }

    for (int i = 0; i < nonPersistentTasks.size(); i++) {
      TimerTask nonPersistentTask = (TimerTask)nonPersistentTasks.get(i);

      if (nonPersistentTask == null)
        continue;

      if (System.currentTimeMillis() < nonPersistentTask.scheduledExecutionTime()) {
        nonPersistentTask.cancel();
      }
    }

    for (int i = 0; i < timers.size(); i++) {
      Timer timer = (Timer)timers.get(i);
      timer.cancel();
    }
  }

  /**
   * Logs each in-memory task at info level whatever the log level; the time shown is the task's
   * start date.
   */
  public static void logScheduledTasks() {

    //for non-debug mode
    ScheduledTask[] tasks = getScheduledTasksArray();

    for (int i = 0; i < tasks.length; i++) {
      ScheduledTask task = tasks[i];

      log.info(task.getTaskName() + " (taskId: " + task.getScheduledTaskId() + ", hash: " +
               System.identityHashCode(task) +
               "): " + task.getStatus() + ", next run: " + new Date(task.getStartDate()));
    }
  }

  public static void logAllScheduledTasks() {
    // The message is built only when debug logging is on.
    if (log.isDebugEnabled()) {
      Iterator it = scheduledTasks.values().iterator();
      StringBuffer buf = new StringBuffer("All scheduled tasks:");
      while (it.hasNext()) {
        ScheduledTask task = (ScheduledTask)it.next();
        buf.append("\t- ").append(task.getTaskName()).append(", id ").append(task.getScheduledTaskId());
      }
      log.debug(buf.toString());
    }
  }

  /**
   * Schedules LoadTasksTask 600000 ms after TimeUtil.getLongTime(). Because it is a non-persistent
   * task, shutdown can cancel it. A TaskException here is only logged, so construction still
   * completes.
   */
  private void scheduleLoadTasksTask() {
    try {
      log.info("Start TimerTask that loads all stored tasks");
      loadTasksTask = new LoadTasksTask(this);
      //schedule to run now + 10 minutes
      Date startDate = new Date(TimeUtil.getLongTime() + 600000); // in 10 minutes (10*60*1000)
      scheduleNonPersistentTask(loadTasksTask, startDate, "Load Tasks Delayed Task");
    }
    catch (TaskException ex) {
      log.error("TaskException.scheduleLoadTasksTask()" + Utilities.getStackTraceAsString(ex));
    }
  }
}
