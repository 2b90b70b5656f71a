/*
 * Runs one stored task on a java.util.Timer and keeps its row in the task store in step with each
 * run. TaskManager loads or builds instances, calls parseParameters and schedules them. Each run
 * does four things in order: in enterprise mode it checks that this cluster member still owns the
 * task, writes RUNNING, calls the subclass hook executeTask, then counts the run and writes
 * COMPLETED or PENDING. A failing executeTask or any unexpected throwable stops the task through
 * TaskManager and writes ERROR.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.TaskManagerDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.TaskPersistence;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.TimerTask;

public class ScheduledTask extends TimerTask {

  protected static Logger log = Logger.getLogger("com.bridalix.survey.business.Task");
  /**
   * Each instance gets its own store accessor from the constructor; run uses it for the executor
   * check and for every status write.
   */
  protected TaskPersistence taskManagerDB = null;
  protected long scheduledTaskId;
  protected String taskName;
  protected String className;
  /**
   * Epoch milliseconds of the first run; TaskManager.scheduleTask resumes a task at startDate +
   * period * runCounter.
   */
  protected long startDate;
  /**
   * In milliseconds; zero or less makes TaskManager schedule a single run.
   */
  protected long period; //period between runs
  protected String taskType;
  protected String parameters;
  /**
   * Zero or less never ends the series in run, because completion there also needs totalRuns > 0.
   */
  protected int totalRuns;
  /**
   * Counts runs whose executeTask returned normally; TaskManager uses it to compute the resume
   * time.
   */
  protected int runCounter;
  protected String status;

  public ScheduledTask() {
    taskManagerDB = new TaskManagerDB();
  }

  public void setScheduledTaskId(long scheduledTaskId)
  {
    this.scheduledTaskId = scheduledTaskId;
  }

  public void setTaskName(String taskName)
  {
    this.taskName = taskName;
  }

  public void setClassName(String className)
  {
    this.className = className;
  }

  public void setStartDate(long startDateInMillis)
  {
    this.startDate = startDateInMillis;
  }

  public void setPeriod(long period)
  {
    this.period = period;
  }

  public void setTaskType(String taskType)
  {
    this.taskType = taskType;
  }

  public void setParameters(String parameters)
  {
    this.parameters = parameters;
  }

  public void setTotalRuns(int totalRuns)
  {
    this.totalRuns = totalRuns;
  }

  public void setRunCounter(int runCounter)
  {
    this.runCounter = runCounter;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public long getScheduledTaskId()
  {
    return this.scheduledTaskId;
  }

  public String getTaskName()
  {
    return this.taskName;
  }

  public String getClassName()
  {
    return this.className;
  }

  public long getStartDate()
  {
    return this.startDate;
  }

  public long getPeriod()
  {
    return this.period;
  }

  public String getTaskType()
  {
    return this.taskType;
  }

  public String getParameters()
  {
    return this.parameters;
  }

  public int getTotalRuns()
  {
    return this.totalRuns;
  }

  public int getRunCounter()
  {
    return this.runCounter;
  }

  public String getStatus()
  {
    return this.status;
  }

  @Override
  public void run() {
    if (log.isDebugEnabled())
      log.debug("Running task '" + this.getTaskName() + "', id: " + getScheduledTaskId() +
                ", hash: " + System.identityHashCode(this));

    boolean taskException = false;
    try {
      //if Enterprise Edition
      if (SystemGlobals.hasEnterpriseFeatures() && !checkExecutor()) {
        // Another member owns the task, so only the local timer and map entry are dropped. Unlike
        // stopTask, no STOPPED status or executor reset is written, so the owner's record stays as
        // it is.
        this.cancel(); //Cancels this timer task
        TaskManager.unscheduleTask(scheduledTaskId);
        log.info("Task <" + this.getTaskName() + "> with id " + scheduledTaskId +
          " is taken over by another executor. Stop the task on this cluster member.");
        return;
      }

      setStatus(TaskManager.RUNNING_STATUS);
      updateTaskStatus();
      try {
        executeTask(); //execute task of the specific type (implementation of a concrete type)!!!
      }
      catch (TaskException ex) {
        // stopTaskIfScheduled writes STOPPED and cancels the timer; ERROR is set afterwards so
        // that it is the status left in the store.
        stopTask();
        setStatus(TaskManager.ERROR_STATUS);
        updateTaskStatus();
        taskException = true;
        Utilities.handleException(null, ex, getClassName() + ".run(): Task <" + this.getTaskName() +
                              ">, id: " + getScheduledTaskId());
      }

      if (!taskException) {
        runCounter++;

        // With totalRuns 3, the third successful run brings runCounter to 3 and completes the
        // task. With totalRuns 0 the task stays PENDING. stopTask writes STOPPED first, and the
        // COMPLETED status set here overwrites it at the update below.
        if (runCounter >= totalRuns && totalRuns > 0) {
          stopTask();
          setStatus(TaskManager.COMPLETED_STATUS);
          log.info("Task <" + this.getTaskName() + "> with id " + scheduledTaskId +
                   " is completed.");
        }
        else {
          setStatus(TaskManager.PENDING_STATUS);
          log.info("Task <" + this.getTaskName() + "> with id " + scheduledTaskId +
                   " is executed (" + runCounter + " times)");
        }
        updateTaskStatus();
      }
    }
    catch (Throwable ex) {
      // Catches everything else, including runtime errors from the executor check, the status
      // writes or executeTask, because an exception escaping run would end this task's Timer
      // thread.
      Utilities.handleException(null, ex, getClassName() + ".run(): Unable to run the task, task <" + this.getTaskName() +
                            ">, id: " + getScheduledTaskId());
      //switching task off, setting ERROR status
      try {
        stopTask();
        setStatus(TaskManager.ERROR_STATUS);
        updateTaskStatus();
      }
      catch (Throwable e) {
        Utilities.handleException(null, e, getClassName() + ".run(): Unable to set task status to ERROR, task <" +
                             this.getTaskName() + ">, id: " + getScheduledTaskId());
      }
    }
  }

  /**
   * Hook for subclasses. Returning normally counts as a successful run; throwing TaskException
   * stops the task with status ERROR. The base version does nothing.
   */
  protected void executeTask() throws TaskException {
    //this method must overriden
  }
  
  /**
   * TaskManager calls this after loading a task from the store and before scheduling it; the base
   * version does nothing.
   */
  protected void parseParameters() {
    //this method may overriden, if needed
  }

  /**
   * If TaskManager throws TaskException, this timer task is cancelled directly so it does not run
   * again; the map entry and the stored status are left unchanged.
   */
  protected void stopTask() {
    try {
      TaskManager.stopTaskIfScheduled(this.scheduledTaskId);
    }
    catch (TaskException ex) {
      this.cancel(); //Cancels this timer task
      Utilities.handleException(null, ex, getClassName() + ".stopTask(): task <" + this.getTaskName() + ">, id: " +
                            getScheduledTaskId());
    }
  }

  /**
   * Returns true only when the stored executor equals this member's system key; a null executor or
   * a store error returns false, which makes run drop the task locally.
   */
  protected boolean checkExecutor() {
    try {
      String executor = taskManagerDB.getExecutor(this.scheduledTaskId);
      if (executor == null || !executor.equals(SystemGlobals.getSystemKey()))
        return false;
      return true;
    }
    catch (PersistenceException e) {
      Utilities.handleException(null, e, getClassName() + ".checkExecutor(): task <" + this.getTaskName() + ">, id: " +
                           getScheduledTaskId());
      return false;
    }
  }

  /**
   * A failed write stops the task, so it does not keep running while its stored status is stale;
   * TaskManager.updateTaskStatus, by contrast, only reports the error.
   */
  protected void updateTaskStatus() {
    try {
      taskManagerDB.updateTaskStatus(this);
    }
    catch (PersistenceException e) {
      stopTask();
      Utilities.handleException(null, e, getClassName() + ".updateTaskStatus(): task <" + this.getTaskName() + ">, id: " +
                           getScheduledTaskId());
    }
  }
}
