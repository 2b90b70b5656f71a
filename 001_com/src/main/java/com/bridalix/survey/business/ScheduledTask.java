/*
 * Base class for a timer job whose work comes from subclasses that override executeTask, and whose
 * state is saved through a FileDao. run wraps each execution. When login is enabled, it first
 * cancels the task unless the stored owner address still matches this server's root URL. It then
 * saves a status, runs the work, counts the run and stops the task once maxRuns is reached.
 * Failures in the work or in the bookkeeping are logged, stop the task and are not thrown out of
 * run.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import dao.DataAccessException;
import errors.FileDao;
import app.survey.store.SurveyStore;
import strings.StringTable;

import java.util.TimerTask;

public class ScheduledTask extends TimerTask {

    private static final Logger log = Logger
            .getLogger(StringTable.get(485));

    protected long taskId;

    protected String taskName;

    protected String description;

    protected long repeatInterval;

    protected long startTime;
    
    protected String ownerName;
    
    protected String statusText;
    
    /**
     * Zero or less means no run limit, because the stop test in run also requires maxRuns > 0.
     */
    protected int maxRuns;
    
    /**
     * Incremented only after a run whose executeTask did not throw StateException.
     */
    protected int runCount;
    
    protected String lastStatus;

    /**
     * Used by saveTask to persist this task and by isStillOwned to read the task's owner address
     * by taskId.
     */
    protected FileDao store = null;

    public ScheduledTask() {
        store = new SurveyStore();
    }

    public void setTaskId(long aTaskId) {
        this.taskId = aTaskId;
    }

    public void setTaskName(String aTaskName) {
        this.taskName = aTaskName;
    }
    
    public void setDescription(String aDescription) {
        this.description = aDescription;
    }
    
    public void setRepeatInterval(long anInterval) {
        this.repeatInterval = anInterval;
    }

    public void setStartTime(long aStartTime) {
        this.startTime = aStartTime;
    }

    public void setOwnerName(String aSocketAddress) {
        this.ownerName = aSocketAddress;
    }

    public void setStatusText(String aStatus) {
        this.statusText = aStatus;
    }

    public void setMaxRuns(int numRuns) {
        this.maxRuns = numRuns;
    }

    public void setRunCount(int numRuns) {
        this.runCount = numRuns;
    }

    public void setLastStatus(String aLastStatus) {
        this.lastStatus = aLastStatus;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }
    
    public String getDescription() {
        return description;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getStatusText() {
        return statusText;
    }
    
    public int getMaxRuns() {
        return maxRuns;
    }

    public int getRunCount() {
        return runCount;
    }

    public String getLastStatus() {
        return lastStatus;
    }
    
    // The actual job to be run by the timer, this method wraps the subclass
    // defined task method and gains protection from exceptions thrown in the
    // executed task.
    public void run() {
        // Set when executeTask throws StateException, so that run is neither counted nor saved a
        // second time.
        boolean isError = false;
        try {
            // if this server no longer owns this task
            if (SystemGlobals.isLoginEnabled() && !this.isStillOwned()) {
                // remove it from task manager
                this.cancel();
                // cancel only stops this TimerTask's future runs, so TaskManager is also told to
                // forget the id.
                TaskManager.forgetTask(taskId);
            
                log.info(
                        StringTable.get(-908)
                        + getTaskName()
                        + StringTable.get(65817)
                        + taskId
                        + StringTable.get(65828));
                // Returns without saving, so the stored record now owned elsewhere is left
                // untouched.
                return;
            }

            // A status is saved before the work starts, so the stored record changes even if the
            // work then fails.
            setLastStatus(StringTable.get(65902));
            saveTask();

            try {
                // execute the task
                executeTask();
            } catch (StateException e) {
                // if there is any error stop the task
                this.stopTask();
                // The status is saved after stopTask. If that save fails, saveTask calls stopTask
                // again and only logs.
                setLastStatus(StringTable.get(-1302));
                saveTask();
                isError = true;
                Utilities.logError(null, e,
                        getDescription()
                        + StringTable.get(65910)
                        + getTaskName()
                        + StringTable.get(-1559) + getTaskId());
            }

            // increase the counter to indicate that run completed
            if (!isError) {
                // Counted only on success. For example, a run that threw leaves runCount
                // unchanged.
                runCount++;

                // if we exceeded max then stop this task
                if (runCount >= maxRuns && maxRuns > 0) {
                    this.stopTask();
                    setLastStatus(StringTable.get(-1296));
                    log.info(
                            StringTable.get(-908)
                            + getTaskName()
                            + StringTable.get(65817)
                            + taskId
                            + StringTable.get(65925));
                } else {
                    setLastStatus(StringTable.get(-381));
                    log.info(
                            StringTable.get(-908)
                            + getTaskName()
                            + StringTable.get(65817)
                            + taskId
                            + StringTable.get(65940)
                            + runCount
                            + StringTable.get(65955));
                }
                // One save for both branches persists the new runCount and status.
                saveTask();
            }
        } catch (Throwable e) {
            // any other failure is logged and stops the task
            Utilities.logError(null, e,
                    getDescription()
                    + StringTable.get(65963) + getTaskName()
                    + StringTable.get(-1559) + getTaskId());
            // The recovery steps get their own try, so a failure while stopping or saving is
            // logged instead of escaping run.
            try {
                stopTask();
                this.setLastStatus(StringTable.get(-1302));
                saveTask();
            } catch (Throwable e2) {
                Utilities.logError(null, e2,
                        getDescription()
                        + StringTable.get(66002)
                        + getTaskName() + StringTable.get(-1559)
                        + getTaskId());
            }
        }
    }

    /**
     * Does nothing here, so a task without an override just counts runs until maxRuns.
     */
    protected void executeTask() throws StateException {
        // template method, subclasses override it with the actual work
    }
    
    /**
     * Empty hook that run does not call.
     */
    protected void parseParameters() {
    }
 
    /**
     * Cancels through TaskManager by id. If that throws StateException, it falls back to
     * cancelling only this TimerTask and logs the error.
     */
    protected void stopTask() {
        try {
            TaskManager.cancelTaskById(taskId);
        } catch (StateException e) {
            this.cancel();
            Utilities.logError(null, e,
                    getDescription()
                            + StringTable.get(-1526)
                            + getTaskName()
                            + StringTable.get(-1559)
                            + getTaskId());
        }
    }

    /**
     * Compares the owner address stored for taskId with this server's root URL. A null record, a
     * different address or a read error all return false, which makes run cancel the task.
     */
    protected boolean isStillOwned() {
        try {
            String clusterAddress = store.fileContentOf(taskId);
            if (clusterAddress == null
                    || !clusterAddress.equals(SystemGlobals.getRootUrl())) {
                return false;
            }
        } catch (DataAccessException e) {
            Utilities.logError(null, e,
                    getDescription()
                        + StringTable.get(-1551)
                        + getTaskName()
                        + StringTable.get(-1559)
                        + getTaskId());
            return false;
        }
        return true;
    }

    /**
     * Writes the whole task through the store. On a DataAccessException it stops the task and logs
     * instead of rethrowing, so callers carry on after a failed save.
     */
    protected void saveTask() {
        try {
            store.insertFile(this);
        } catch (DataAccessException e) {
            stopTask();
            Utilities.logError(null, e,
                getDescription()
                    + StringTable.get(-1587)
                    + getTaskName()
                    + StringTable.get(-1559)
                    + getTaskId());
        }
    }
}
