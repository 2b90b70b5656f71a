package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.TimerTask;

//the class is used only for delayed loading of the schedule
//after the server is up and running
//at the moment, it is scheduled to run after 10 min.
class LoadTasksTask extends TimerTask {
  /**
   * Held, but run() only calls static TaskManager methods.
   */
  final TaskManager taskManager;

  LoadTasksTask(TaskManager manager) {
    super();
    taskManager = manager;
  }

  @Override
  public void run() {
    try {
      TaskManager.startTasks(); //load all tasks from POF to Hastable and schedule them
      TaskManager.log.info("TaskManager: tasks are loaded");
      TaskManager.logScheduledTasks();
    }
    catch (com.bridalix.survey.business.TaskException ex) {
      TaskManager.log.fatal("TaskManager.scheduleLoadTasksTask(): startTasks() failed:" + Utilities.getStackTraceAsString(ex));
    }
  }
}
