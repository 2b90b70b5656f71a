package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

/**
 * ClusterEventHandler3<p>
 *
 * Handles following cluster events:<ul>
 *
 * <li>Event to stop a running task;</li>
 * <li>Events to reload scheduled tasks into this cluster member.</li></ul>
 */
class ClusterEventHandler3 implements ClusterEventListener {

  long taskId;

  @Override
  public void setId(long id) {
    taskId = id;
  }

  @Override
  public long getId() {
    return taskId;
  }

  @Override
  public void handleClusterEvent(ClusterEvent event) {

    //1: stop task event
    if (event.getType() == 1) {
      long id = ((Long)event.getAttribute("taskId")).longValue();
      try {

        if (TaskManager.isScheduled(id)) {
          TaskManager.log.info("Task " + id + " is cancelled. (EVENT_STOP_TASK is received)");
          TaskManager.getTask(id).cancel(); //Cancels this timer task
          TaskManager.scheduledTasks.remove(new Long(id));
        }
        event.setStatus(0); //successful
      }
      catch (TaskException e) {
        Utilities.handleException(null, e, "TaskManager.ClusterEventHandler.handleEvent(): Stop task event, task id " + id);
      }
    }
    //2: start tasks event
    else if (event.getType() == 2) {
      try {
        TaskManager.startTasks();
        event.setStatus(0); //successful
      }
      catch (TaskException e) {
        Utilities.handleException(null, e, "TaskManager.ClusterEventHandler.handleEvent(): start tasks event");
      }
    }
  }
}
