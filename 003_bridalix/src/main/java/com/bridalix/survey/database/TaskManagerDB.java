/*
 * Stores and loads scheduled tasks in the OPS_ScheduledTask table through JDBC, implementing
 * TaskPersistence with no mutable state beyond the static logger. Every public method borrows its
 * own connection from ConnectionPool2, runs one or more prepared statements built from the SQL
 * constants below, and closes result set, statements and connection in a finally block, logging
 * close failures as warnings instead of throwing. SQLExceptions are rethrown as
 * PersistenceException. getTasksToSchedule first claims tasks for an executor, then reads back
 * that executor's active tasks and instantiates each by its stored class name; rows whose class
 * cannot be instantiated are marked ERROR through updateStatus. checkTasksStartDate aligns task
 * start dates with the dates stored in OPS_Invitation.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ScheduledTask;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.TaskPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 *  Handles scheduled tasks in JDBC storage.
 */

public class TaskManagerDB
    implements TaskPersistence {
  /**
   * Shared by all instances; every method below logs close failures and data warnings through it.
   */
  protected static Logger log =
      Logger.getLogger("com.bridalix.survey.database.TaskManagerDB");

  /**
   * Eleven placeholders, bound by position in create(): 1 id, 2 name, 3 class name, 4 start date,
   * 5 period, 6 type, 7 parameters, 8 total runs, 9 run counter, 10 status, 11 executor;
   * reordering the column list requires renumbering those setters.
   */
  private final String insertTaskSql =
      "INSERT INTO OPS_ScheduledTask " +
      "(ScheduledTaskId, " +
      "\t\tTaskName, " +
      "\t\tClassName, " +
      "\t\tStartDate, " +
      "\t\tPeriod, " +
      "\t\tTaskType, " +
      "\t\tParameters, " +
      "\t\tTotalRuns, " +
      "\t\tRunCounter, " +
      "\t\tStatus, " +
      "\t\tExecutor)" +
      "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Returns every row regardless of status or executor; getAllTasks maps columns by name, so the
   * column order of the table does not matter there.
   */
  private final String selectAllTasksSql =
      "SELECT * " +
      "FROM OPS_ScheduledTask";

  /**
   * Read back by column index 1 in getExecutor; a row whose Executor is NULL yields a null string,
   * while a missing row is reported with an exception.
   */
  private final String selectExecutorSql =
      "SELECT Executor " +
      "FROM OPS_ScheduledTask " +
      "WHERE ScheduledTaskId = ? ";

  /**
   * Read by index 1 in getTaskStatus, which returns null both for a missing row and for a NULL
   * Status.
   */
  private final String selectStatusSql =
      "SELECT Status " +
      "FROM OPS_ScheduledTask " +
      "WHERE ScheduledTaskId = ? ";

  /**
   * Active means any status other than COMPLETED, ERROR or STOPPED; a row with a NULL Status fails
   * the != comparisons under SQL null logic and is never returned. It runs after one of the two
   * claim updates so that newly claimed rows are included.
   */
  private final String selectTasksToScheduleSql =
      "SELECT * " +
      "FROM OPS_ScheduledTask " +
      "WHERE Status != 'COMPLETED' " +
      "AND Status != 'ERROR' " +
      "AND Status != 'STOPPED' " +
      "AND Executor = ?";

  /**
   * Bound to a single id; delete() warns on zero or several affected rows rather than failing.
   */
  private final String deleteTaskSql =
      "DELETE " +
      "FROM OPS_ScheduledTask " +
      "WHERE ScheduledTaskId = ?";

  /**
   * Used by getTask, which builds its result from the first row and only warns if another follows.
   */
  private final String selectTaskSql =
      "SELECT * " +
      "FROM OPS_ScheduledTask " +
      "WHERE ScheduledTaskId = ? ";

  /**
   * Assigns an executor to one task, whatever its status.
   */
  private final String updateExecutorByIdSql =
      "UPDATE OPS_ScheduledTask " +
      "SET Executor = ? " +
      "WHERE ScheduledTaskId = ?";

  /**
   * Claims active tasks only where Executor IS NULL, so tasks already owned by another executor
   * keep their owner; there is no id filter, so one call can claim many rows.
   */
  private final String updateExecutorUnownedSql =
      "UPDATE OPS_ScheduledTask " +
      "SET Executor = ? " +
      "WHERE (Status != 'COMPLETED' " +
      "\t\tAND Status != 'ERROR' " +
      "\t\tAND Status != 'STOPPED') " +
      "\tAND (Executor IS NULL) ";

  /**
   * Same active-status filter without the ownership check: it overwrites the executor of every
   * active task, including those held by another executor.
   */
  private final String updateExecutorActiveSql =
      "UPDATE OPS_ScheduledTask " +
      "SET Executor = ? " +
      "WHERE (Status != 'COMPLETED' " +
      "\t\tAND Status != 'ERROR' " +
      "\t\tAND Status != 'STOPPED') ";

  /**
   * Changes only the Status column; updateStatus runs it without checking how many rows matched.
   */
  private final String updateStatusSql =
      "UPDATE OPS_ScheduledTask " +
      "SET Status = ? " +
      "WHERE ScheduledTaskId = ?";

  /**
   * Overwrites every column except the id; placeholders 1 to 10 follow the column order here and
   * 11 is the id, matching the setters in updateTask.
   */
  private final String updateTaskSql =
      "UPDATE OPS_ScheduledTask " +
      "SET " +
      "\tTaskName = ?, " +
      "\t\tClassName = ?, " +
      "\t\tStartDate = ?, " +
      "\t\tPeriod = ?, " +
      "\t\tTaskType = ?, " +
      "\t\tParameters = ?, " +
      "\t\tTotalRuns = ?, " +
      "\t\tRunCounter = ?, " +
      "\t\tStatus = ?, " +
      "\t\tExecutor = ? " +
      "WHERE ScheduledTaskId = ?";

  /**
   * Writes only the run counters and status, leaving name, class, dates, parameters and executor
   * as stored.
   */
  private final String updateTaskStatusSql =
      "UPDATE OPS_ScheduledTask " +
      "SET " +
      "\tTotalRuns = ?, " +
      "\t\tRunCounter = ?, " +
      "\t\tStatus = ? " +
      "WHERE ScheduledTaskId = ?";

  /**
   * Selects task id, invitation date and task start date in that order, which checkTasksStartDate
   * reads by index 1 to 3. A task joined to several invitations with differing dates appears once
   * per such invitation.
   */
  private final String selectStartDateMismatchSql =
      "SELECT I.TaskId, I.InvitationDate, T.StartDate " +
      "FROM OPS_ScheduledTask T, OPS_Invitation I " +
      "WHERE T.ScheduledTaskId = I.TaskId " +
      "AND T.StartDate <> I.InvitationDate ";

  /**
   * Bound with the invitation date first and the task id second.
   */
  private final String updateStartDateSql =
      "UPDATE OPS_ScheduledTask " +
      "SET StartDate = ? " +
      "WHERE ScheduledTaskId = ?";


  /**
   *  Checks the start date for the tasks controlling invitations, and tries to
   *  fix discrepancies.
   */
  public void checkTasksStartDate()
      throws PersistenceException {
    log.info("TaskManager: check start date for scheduled tasks for invitations..");

    Connection con = null;
    PreparedStatement pst = null;
    PreparedStatement pstUpdate = null;
    ResultSet rs = null;
    try {
      // The updates run on this same connection while rs is still open; no commit or transaction
      // is issued here, so they take effect under whatever commit mode the pooled connection has.
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(selectStartDateMismatchSql);
      rs = pst.executeQuery();
      long taskId;
      long invitationDate;
      long invalidStartDate;
      // Each mismatch row is corrected in place: a row with task id 42, invitation date 2000 and
      // start date 1000 sets StartDate of task 42 to 2000. With several differing invitations for
      // one task, each row runs its own update and the one read last wins, since the query has no
      // ORDER BY.
      while (rs.next()) {
        taskId = rs.getLong(1);
        invitationDate = rs.getLong(2);
        invalidStartDate = rs.getLong(3);
        // StartDate and InvitationDate are stored as longs; wrapping them in java.util.Date for
        // the log reads them as milliseconds since the epoch.
        log.info("TaskManager: task " + taskId +
                 " has invalid start date. Update date from '" + new Date(invalidStartDate) +
                 "' to correct date from invitation: " + new Date(invitationDate));
        // A fresh statement is prepared per row and closed and nulled right after, so the finally
        // block only has pstUpdate to close when an exception interrupted an update.
        pstUpdate = con.prepareStatement(updateStartDateSql);
        pstUpdate.setLong(1, invitationDate);
        pstUpdate.setLong(2, taskId);
        pstUpdate.executeUpdate();
        pstUpdate.close();
        pstUpdate = null;
      }
    }
    catch (SQLException e) {
      // Both statements are handed to the exception; pstUpdate is null here unless the failure
      // happened between preparing and closing an update.
      throw new PersistenceException("TaskManager.checkTasksStartDate(): " + e.toString(),
                                     pst, pstUpdate);
    }
    finally {
      // Closing runs in reverse order of opening, each in its own try, so a failing close is only
      // logged and neither stops the remaining closes nor replaces an exception already thrown.
      if (pstUpdate != null) {
        try {
          pstUpdate.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.checkTasksStartDate(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.checkTasksStartDate(): Cannot close ResultSet\n" +
                   e.toString());
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.checkTasksStartDate(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.checkTasksStartDate(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }


  /**
   *  @see com.bridalix.survey.persistence.TaskPersistence#setExecutor(long,
   *      String)
   */
  @Override
  public void setExecutor(long taskId, String executor)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(updateExecutorByIdSql);
      pst.setString(1, executor);
      pst.setLong(2, taskId);
      // The affected row count is ignored, so an unknown task id completes without any warning.
      pst.executeUpdate();
    }
    catch (SQLException e) {
      throw new PersistenceException("TaskManagerDB.setExecutor(): " + e.toString(),
                                     pst);
    }
    finally {
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.setExecutor(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.setExecutor(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }


  /**
   *  @see com.bridalix.survey.persistence.TaskPersistence#getAllTasks()
   */
  @Override
  public ScheduledTask[] getAllTasks()
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    ScheduledTask task;
    Vector v = new Vector();
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(selectAllTasksSql);
      rs = pst.executeQuery();
      while (rs.next()) {
        // Plain ScheduledTask instances are built here rather than the stored ClassName type that
        // getTask and getTasksToSchedule instantiate, and the Executor column is not copied.
        task = new ScheduledTask();
        task.setScheduledTaskId(rs.getLong("ScheduledTaskId"));
        task.setTaskName(rs.getString("TaskName"));
        task.setClassName(rs.getString("ClassName"));
        task.setStartDate(rs.getLong("StartDate"));
        task.setPeriod(rs.getLong("Period"));
        task.setTaskType(rs.getString("TaskType"));
        task.setParameters(rs.getString("Parameters"));
        task.setTotalRuns(rs.getInt("TotalRuns"));
        task.setRunCounter(rs.getInt("RunCounter"));
        task.setStatus(rs.getString("Status"));

        v.add(task);
      }
    }
    catch (SQLException ex) {
      // On failure the method ends here after the finally block; the array below is built only
      // after a complete read.
      throw new PersistenceException("TaskManager.getAllTasks(): " + ex.toString(), pst);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getAllTasks(): Cannot close ResultSet \n" +
                   e.toString());
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getAllTasks(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getAllTasks(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }

    // An empty table yields a zero-length array, not null.
    ScheduledTask[] tasks = (ScheduledTask[]) v.toArray(new ScheduledTask[v.size()]);
    // Clearing the local vector after copying leaves the returned array intact, since toArray
    // filled a separate array.
    v.removeAllElements();
    return tasks;
  }


  /**
   *  @see com.bridalix.survey.persistence.TaskPersistence#getExecutor(long)
   */
  @Override
  public String getExecutor(long scheduledTaskId)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(selectExecutorSql);
      pst.setLong(1, scheduledTaskId);
      rs = pst.executeQuery();

      // Only the first matching row is used, so null returned here can only mean a stored NULL
      // executor.
      if (rs.next()) {
        return rs.getString(1);
      }
      else {
        // Code 3 marks a missing task; being a PersistenceException rather than an SQLException it
        // passes the catch below unchanged while finally still closes the resources.
        throw new PersistenceException(3,
                                       "TaskManagerDB.getExecutor(): No task found in the storage: task id " +
                                       scheduledTaskId);
      }
    }
    catch (SQLException ex) {
      throw new PersistenceException("TaskManagerDB.getExecutor(): " + ex.toString(), pst);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.getExecutor(): Cannot close ResultSet \n" +
                   e.toString());
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.getExecutor(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.getExecutor(): Cannot close Connection\n" +
                   e.toString());
        }
      }

    }
  }


  /**
   *  @see com.bridalix.survey.persistence.TaskPersistence#getTask(long)
   */
  @Override
  public ScheduledTask getTask(long scheduledTaskId)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    ScheduledTask task = null;
    String className = null;
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(selectTaskSql);
      pst.setLong(1, scheduledTaskId);
      rs = pst.executeQuery();

      // The task is created by reflection from ClassName, so the class needs an accessible
      // no-argument constructor; a class that loads but is not a ScheduledTask raises
      // ClassCastException, which none of these catches handle.
      if (rs.next()) {
        className = rs.getString("ClassName");
        try {
          task = (ScheduledTask) Class.forName(className).newInstance();
          task.setScheduledTaskId(rs.getLong("ScheduledTaskId"));
          task.setTaskName(rs.getString("TaskName"));
          task.setClassName(className);
          task.setStartDate(rs.getLong("StartDate"));
          task.setPeriod(rs.getLong("Period"));
          task.setTaskType(rs.getString("TaskType"));
          task.setParameters(rs.getString("Parameters"));
          task.setTotalRuns(rs.getInt("TotalRuns"));
          task.setRunCounter(rs.getInt("RunCounter"));
          task.setStatus(rs.getString("Status"));
        }
        catch (ClassNotFoundException ec) {
          // A class that cannot be loaded or instantiated marks the stored task ERROR through
          // updateStatus, which borrows its own connection, and leaves task null, so the method
          // returns null just as for a missing id.
          updateStatus(rs.getLong("ScheduledTaskId"), "ERROR");
          log.warn("TaskManagerDB.getTask(): Cannot create a task. Invalid classname: " +
                   className + ": " + ec.toString());

        }
        catch (IllegalAccessException ea) {
          updateStatus(rs.getLong("ScheduledTaskId"), "ERROR");
          log.warn("TaskManagerDB.getTask() classname: " +
                   className + ": " + ea.toString());
        }
        catch (InstantiationException ei) {
          updateStatus(rs.getLong("ScheduledTaskId"), "ERROR");
          log.warn("TaskManagerDB.getTask() classname: " +
                   className + ": " + ei.toString());
        }

      }
      else {
        return null;
      }
      // A second row with the same id is only logged; the task built from the first row is still
      // returned.
      if (rs.next()) {
        log.warn("TaskManager.getTask():  Multiple rows found in the storage: task id " +
                 scheduledTaskId + "\n");
      }
      return task;
    }
    catch (SQLException ex) {
      throw new PersistenceException("TaskManager.getTask(): " + ex.toString(), pst);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getTask(): Cannot close ResultSet \n" +
                   e.toString());
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getTask(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getTask(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }


  /**
   *  @see com.bridalix.survey.persistence.TaskPersistence#getTaskStatus(long)
   */
  @Override
  public String getTaskStatus(long scheduledTaskId)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(selectStatusSql);
      pst.setLong(1, scheduledTaskId);
      rs = pst.executeQuery();

      // Returns null both when no row matches and when Status is NULL, unlike getExecutor, which
      // throws for a missing row.
      if (rs.next()) {
        return rs.getString(1);
      }
      else {
        return null;
      }
    }
    catch (SQLException ex) {
      throw new PersistenceException("TaskManagerDB.getTaskStatus(): " + ex.toString(), pst);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.getTaskStatus(): Cannot close ResultSet \n" +
                   e.toString());
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.getTaskStatus(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManagerDB.getTaskStatus(): Cannot close Connection\n" +
                   e.toString());
        }

      }
    }
  }


  /**
   *  @see com.bridalix.survey.persistence.TaskPersistence#getTasksToSchedule(String)
   */
  @Override
  public ScheduledTask[] getTasksToSchedule(String executor)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;

    ScheduledTask task;
    Vector v = new Vector();
    String className = "";

    try {
      con = ConnectionPool2.getConnection();
      // Example: with tasks A (active, no executor), B (active, owned by node2) and C (COMPLETED),
      // calling with node1 claims only A when enterprise features are on, and both A and B when
      // they are off; C is never touched.
      if (SystemGlobals.hasEnterpriseFeatures()) {
        // claim only the active tasks that have no executor yet
        pst = con.prepareStatement(updateExecutorUnownedSql);
        pst.setString(1, executor);
      }
      else {
        // claim all active tasks
        pst = con.prepareStatement(updateExecutorActiveSql);
        pst.setString(1, executor);
      }
      // The claim and the select below are two separate statements with no explicit transaction;
      // the select returns every active row now owned by executor, including rows claimed by
      // earlier calls.
      pst.executeUpdate();
      // Closed and nulled before reuse so that the finally block closes only the select statement.
      pst.close();
      pst = null;

      pst = con.prepareStatement(selectTasksToScheduleSql);
      pst.setString(1, executor);
      rs = pst.executeQuery();

      while (rs.next()) {
        try {
          className = rs.getString("ClassName");

          // A failure for one row marks that row ERROR and skips it, and the loop continues with
          // the next row.
          task = (ScheduledTask) Class.forName(className).newInstance();
          task.setScheduledTaskId(rs.getLong("ScheduledTaskId"));
          task.setTaskName(rs.getString("TaskName"));
          task.setClassName(className);
          // The start date is read first but applied last, after status, whereas getTask sets it
          // right after the class name.
          long d = rs.getLong("StartDate");
          task.setPeriod(rs.getLong("Period"));
          task.setTaskType(rs.getString("TaskType"));
          task.setParameters(rs.getString("Parameters"));
          task.setTotalRuns(rs.getInt("TotalRuns"));
          task.setRunCounter(rs.getInt("RunCounter"));
          task.setStatus(rs.getString("Status"));
          task.setStartDate(d);

          v.add(task);
        }
        catch (ClassNotFoundException ec) {
          // updateStatus borrows its own connection while this result set stays open; a
          // PersistenceException from it is not caught here and ends the method once finally has
          // closed the resources.
          updateStatus(rs.getLong("ScheduledTaskId"), "ERROR");
          log.warn("TaskManagerDB.getTasksToSchedule(): Cannot create a task. Invalid classname: " +
                   className + ": " + ec.toString());
        }
        catch (IllegalAccessException ea) {
          updateStatus(rs.getLong("ScheduledTaskId"), "ERROR");
          log.warn("TaskManagerDB.getTasksToSchedule(): classname: " +
                   className + ": " + ea.toString());
        }
        catch (InstantiationException ei) {
          updateStatus(rs.getLong("ScheduledTaskId"), "ERROR");
          log.warn("TaskManagerDB.getTasksToSchedule(): classname: " +
                   className + ": " + ei.toString());
        }
      }
    }
    catch (SQLException ex) {
      throw new PersistenceException(
          "TaskManager.getTasksToSchedule(): " + ex.toString(), pst);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getTasksToSchedule(): Cannot close ResultSet\n" +
                   e.toString());
        }
      }
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getTasksToSchedule(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.getTasksToSchedule(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }

    // Tasks whose class failed are absent, so the array can be shorter than the number of claimed
    // rows, or empty.
    ScheduledTask[] tasks = (ScheduledTask[]) v.toArray(new ScheduledTask[v.size()]);
    v.removeAllElements();
    return tasks;
  }


  /**
   *  Creates a task in the storage.
   *
   *  @param  task the scheduled task to save
   *  @exception  PersistenceException cannot save the task
   */
  @Override
  public void create(ScheduledTask task, String executor)
      throws PersistenceException {
    Connection con = null;
    PreparedStatement pst = null;

    try {
      con = ConnectionPool2.getConnection();
      // The new id comes from SequenceManager and is stored on the task before the insert, so the
      // passed-in task carries the id even if the insert then fails.
      long id = SequenceManager.nextId(1);
      task.setScheduledTaskId(id);

      pst = con.prepareStatement(insertTaskSql);
      pst.setLong(1, id);
      pst.setString(2, task.getTaskName());
      pst.setString(3, task.getClassName());
      pst.setLong(4, task.getStartDate());
      pst.setLong(5, task.getPeriod());
      pst.setString(6, task.getTaskType());
      pst.setString(7, task.getParameters());
      pst.setInt(8, task.getTotalRuns());
      pst.setInt(9, task.getRunCounter());
      pst.setString(10, task.getStatus());
      // The executor is stored from the argument, not from the task object.
      pst.setString(11, executor);

      int n = pst.executeUpdate();
      // Zero inserted rows raises code 2; being a PersistenceException rather than an SQLException
      // it bypasses the catch below.
      if (n < 1) {
        throw new PersistenceException(2,
                                       "TaskManager.create(): Scheduled task has not been created!");
      }
    }
    catch (SQLException e) {
      throw new PersistenceException("TaskManager.create(): " + e.toString(), pst);
    }
    finally {
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.create(): Cannot close PreparedStatement\n " +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.create(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }


  /**
   *  Deletes a scheduled task with given id from the storage.
   *
   *  @param taskId the scheduled task id
   *  @exception  PersistenceException cannot delete the task from the
   *      storage
   */
  @Override
  public void delete(long taskId)
      throws PersistenceException {

    PreparedStatement pst = null;
    Connection con = null;
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(deleteTaskSql);
      pst.setLong(1, taskId);

      // Zero or several removed rows are only logged, so deleting an unknown id is not an error.
      int n = pst.executeUpdate();
      if (n < 1) {
        log.warn("TaskManager.delete(): Scheduled task " + taskId + " has not been removed!");
      }
      else if (n > 1) {
        log.warn("TaskManagerdelete(): multiple scheduled tasks with id " + taskId +
                 " have been removed");
      }
    }
    catch (SQLException ex) {
      throw new PersistenceException("TaskManager.delete(): " + ex.toString(), pst);
    }
    finally {
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.delete(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e2) {
          log.warn("TaskManager.delete(): Cannot close Connection\n" +
                   e2.toString());
        }
      }
    }
  }


  /**
   *  Update a scheduled task status.
   *
   *  @param taskId the scheduled task id
   *  @param status the scheduled task status
   *  @exception  PersistenceException cannot update the task from the
   *      storage
   */
  @Override
  public void updateStatus(long taskId, String status)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;
    try {
      con = ConnectionPool2.getConnection();
      pst = con.prepareStatement(updateStatusSql);
      pst.setString(1, status);
      pst.setLong(2, taskId);
      // execute() is used and its result ignored, so no row count is checked and an unknown id
      // changes nothing without warning; getTask and getTasksToSchedule rely on this method to
      // mark failed rows ERROR.
      pst.execute();
    }
    catch (SQLException ex) {
      throw new PersistenceException("TaskManager.updateStatus(): " + ex.toString(), pst);
    }
    finally {
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.updateStatus(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.updateStatus(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }


  /**
   *  Updates the scheduled task.
   *
   *  @param  task the scheduled task to save
   *  @exception  PersistenceException cannot update the task
   */
  @Override
  public void updateTask(ScheduledTask task, String executor)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;

    try {
      con = ConnectionPool2.getConnection();

      pst = con.prepareStatement(updateTaskSql);
      pst.setString(1, task.getTaskName());
      pst.setString(2, task.getClassName());

      pst.setLong(3, task.getStartDate());

      pst.setLong(4, task.getPeriod());
      pst.setString(5, task.getTaskType());
      pst.setString(6, task.getParameters());
      pst.setInt(7, task.getTotalRuns());
      pst.setInt(8, task.getRunCounter());
      pst.setString(9, task.getStatus());
      // The executor argument overwrites the stored Executor for this task.
      pst.setString(10, executor);
      pst.setLong(11, task.getScheduledTaskId());

      // Missing or duplicated ids are only logged, never thrown.
      int n = pst.executeUpdate();
      if (n < 1) {
        log.warn(
            "TaskManager.updateTask(): Task to update is not found in the storage, task id " +
            task.getScheduledTaskId());
      }
      else if (n > 1) {
        log.warn(
            "TaskManager.updateTask(): Several tasks have been updated in the storage, task id " +
            task.getScheduledTaskId());
      }
    }
    catch (SQLException e) {
      throw new PersistenceException("TaskManager.updateTask(): " + e.toString(), pst);
    }
    finally {
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.updateTask(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.updateTask(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }


  /**
   *  Updates the scheduled task.
   *
   *  @param  task the scheduled task to save
   *  @exception  PersistenceException cannot update the task
   */
  @Override
  public void updateTaskStatus(ScheduledTask task)
      throws PersistenceException {

    Connection con = null;
    PreparedStatement pst = null;

    try {
      con = ConnectionPool2.getConnection();

      pst = con.prepareStatement(updateTaskStatusSql);

      // Only these three fields are taken from the task; changes made on the object to name,
      // period, start date or parameters are not written, and updateTask covers those.
      pst.setInt(1, task.getTotalRuns());
      pst.setInt(2, task.getRunCounter());
      pst.setString(3, task.getStatus());
      pst.setLong(4, task.getScheduledTaskId());

      // As in updateTask, zero or several matched rows only produce warnings.
      int n = pst.executeUpdate();
      if (n < 1) {
        log.warn(
            "TaskManager.updateTaskStatus(): Task to update not found in the storage, task id " +
            task.getScheduledTaskId());
      }
      else if (n > 1) {
        log.warn(
            "TaskManager.updateTaskStatus(): Several tasks have been updated in the storage, task id " +
            task.getScheduledTaskId());
      }
    }
    catch (SQLException e) {
      throw new PersistenceException("TaskManager.updateTaskStatus(): " + e.toString(), pst);
    }
    finally {
      if (pst != null) {
        try {
          pst.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.updateTaskStatus(): Cannot close PreparedStatement\n" +
                   e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (SQLException e) {
          log.warn("TaskManager.updateTaskStatus(): Cannot close Connection\n" +
                   e.toString());
        }
      }
    }
  }
}
