/*
 * Stores and reads ScheduledTask records over JDBC, with every SQL text, column name and log
 * message fetched from StringTable by number. Each public method opens its own connection from
 * ConnectionPoolManager, prepares one or two statements, binds parameters by position, and closes
 * the result set, statements and connection in a finally block, where close failures are logged as
 * warnings instead of thrown. SQLExceptions are wrapped in SurveyException together with the
 * statements in use. findFile and findFilesByName create each task reflectively from its stored
 * class name; when that fails they call updateFileName, on a second connection, to write a fixed
 * StringTable value into that row. Apart from the statement texts and the static logger, nothing
 * is shared between calls.
 */
package app.survey.store;

import com.bridalix.survey.business.ScheduledTask;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import errors.FileDao;
import errors.SurveyException;
import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * JDBC implementation of the scheduled task store.
 */
public class SurveyStore implements FileDao {
/**
 * One logger shared by all instances and used for progress messages and for warnings about close
 * failures and unexpected row counts.
 */
private static final Logger log = Logger.getLogger(StringTable.get(3181));
/**
 * The statement texts are resolved when each instance is built, and each one is used by exactly
 * one method. The order in which that method binds parameters defines what the statement must
 * accept. Here that is eleven values, with the new id first and the key last.
 */
private final String INSERT_SQL = StringTable.get(67090);
private final String SELECT_ALL_SQL = StringTable.get(69316);
private final String SELECT_VALUE_SQL = StringTable.get(68983);
private final String SELECT_LABEL_SQL = StringTable.get(68304);
private final String SELECT_BY_KEY_SQL = StringTable.get(67754);
private final String DELETE_SQL = StringTable.get(66775);
private final String SELECT_BY_ID_SQL = StringTable.get(68575);
private final String UPDATE_TEXT_SQL = StringTable.get(69539);
private final String UPDATE_BY_KEY_SQL = StringTable.get(67484);
private final String UPDATE_LABEL_SQL = StringTable.get(67631);
private final String UPDATE_VALUE_SQL = StringTable.get(66567);
/**
 * Takes eleven parameters: nine task fields, then the key as parameter 10 and the task id as
 * parameter 11.
 */
private final String UPDATE_SQL = StringTable.get(66053);
/**
 * Takes four parameters, bound by insertFile: total runs, run counter, status and task id.
 */
private final String UPDATE_STATUS_SQL = StringTable.get(-2014);
private final String SELECT_IDS_SQL = StringTable.get(69820);
private final String UPDATE_SEQUENCE_SQL = StringTable.get(70081);

    /**
     * Updates every row returned by the id query with its stored value,
     * logging each change.
     */
    public void cleanUp() throws SurveyException {
        // Logs once at the start of the pass, before any connection is opened.
        log.info(StringTable.get(69752));
        Connection db = null;
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        try {
            // A single connection serves both the outer query and every per-row update, so the
            // updates run while the result set is still open.
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(SELECT_IDS_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Columns are read by position. Column 1 is the row key, and column 2 is the value
                // written back into that row. Column 3 appears only in the log line.
                long localId = rs.getLong(1);
                long sequenceId = rs.getLong(2);
                long timestamp = rs.getLong(3);
                // Both longs go through new Date(long), so they are logged as epoch milliseconds;
                // for example, 0 prints as the start of 1970 UTC.
                log.info(StringTable.get(69982) + localId + StringTable.get(70001) + new Date(timestamp) + StringTable.get(70045) + new Date(sequenceId));
                // A fresh statement is prepared for each row and closed at once. Setting ps2 to
                // null afterwards keeps the finally block from closing it a second time, so ps2 is
                // non-null there only when a row failed partway.
                ps2 = db.prepareStatement(UPDATE_SEQUENCE_SQL);
                ps2.setLong(1, sequenceId);
                ps2.setLong(2, localId);
                ps2.executeUpdate();
                ps2.close();
                ps2 = null;
            }
        } catch (SQLException ex) {
            // Both statements go into the exception; ps2 is null unless the failure happened
            // inside a row's update.
            throw new SurveyException(StringTable.get(70150) + ex.toString(), ps, ps2);
        } finally {
            // Resources are released in reverse order of creation: the inner statement, the result
            // set, the outer statement, then the connection.
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(70186) + e.toString());
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(70253) + e.toString());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(70186) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(70312) + e.toString());
                }
            }
        }
    }

    /**
     * Writes value into the row keyed by localId. The value is parameter 1 and the key is
     * parameter 2. The affected row count is not checked, so an unknown id passes without notice.
     */
    public void setFileName(long localId, String value) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(UPDATE_TEXT_SQL);
            ps.setString(1, value);
            ps.setLong(2, localId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(69607) + ex.toString(), ps);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69637) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69698) + e.toString());
                }
            }
        }
    }

    /**
     * Returns all scheduled tasks.
     *
     * @return a non-null array of tasks.
     */
    public ScheduledTask[] listFiles() throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Rows are gathered in a Vector because their count is not known until the result set is
        // used up.
        Vector taskList = new Vector();
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(SELECT_ALL_SQL);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Every element is built as a plain ScheduledTask rather than an instance of its
                // stored class name. Unlike findFile, no reflection is involved, so a class that
                // cannot be loaded does not make this method drop or mark a row.
                ScheduledTask task = new ScheduledTask();
                // Columns are read by name. These are the same names that findFile and
                // findFilesByName use, so any change to a column name has to be made in all three.
                task.setScheduledTaskId(rs.getLong(StringTable.get(67877)));
                task.setTaskName(rs.getString(StringTable.get(67893)));
                task.setClassName(rs.getString(StringTable.get(-6062)));
                task.setStartDate(rs.getLong(StringTable.get(67902)));
                task.setPeriod(rs.getLong(StringTable.get(67912)));
                task.setTaskType(rs.getString(StringTable.get(67919)));
                task.setParameters(rs.getString(StringTable.get(67928)));
                task.setTotalRuns(rs.getInt(StringTable.get(67939)));
                task.setRunCounter(rs.getInt(StringTable.get(67949)));
                task.setStatus(rs.getString(StringTable.get(-13162)));
                taskList.add(task);
            }
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(69348) + ex.toString(), ps);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69376) + e.toString());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69428) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69487) + e.toString());
                }
            }
        }
        // toArray fills the array sized from the vector. An empty result set gives a zero-length
        // array, never null.
        ScheduledTask[] taskArray = (ScheduledTask[]) taskList.toArray(new ScheduledTask[taskList.size()]);
        taskList.removeAllElements();
        return taskArray;
    }

    /**
     * Returns the first column of the row with the given id.
     *
     * @param localId   the store key of the row.
     * @return the stored value; throws if no row is found.
     */
    public String fileContentOf(long localId) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(SELECT_VALUE_SQL);
            ps.setLong(1, localId);
            rs = ps.executeQuery();
            // A missing row throws SurveyException with code 3 and the id appended, whereas
            // fileNameOf returns null in the same situation.
            if (!rs.next()) {
                // This SurveyException is not an SQLException, so it skips the catch below; the
                // finally block still closes everything.
                throw new SurveyException(3, StringTable.get(69049) + localId);
            }
            // The value is read before the finally block closes the result set. Reading it after
            // the close would fail.
            return rs.getString(1);
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(69117) + ex.toString(), ps);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69147) + e.toString());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69201) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(69262) + e.toString());
                }
            }
        }
    }

    /**
     * Returns the scheduled task identified by the given key.
     *
     * @param localId   the store key of the task to return.
     * @return the task on success and null if task can't be found.
     */
    public ScheduledTask findFile(long localId) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ScheduledTask task = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(SELECT_BY_ID_SQL);
            ps.setLong(1, localId);
            rs = ps.executeQuery();
            // No matching row gives null, and the finally block still releases the resources.
            if (!rs.next()) {
                return null;
            }
            // The class name is read first because it decides the runtime type of the returned
            // object.
            String taskClassName = rs.getString(StringTable.get(-6062));
            try {
                // Reflection needs an accessible no-argument constructor. If the named class is
                // not a ScheduledTask, the cast throws ClassCastException; neither the inner
                // catches nor the SQLException catch handle it, so it propagates to the caller.
                task = (ScheduledTask) Class.forName(taskClassName).newInstance();
                task.setScheduledTaskId(rs.getLong(StringTable.get(67877)));
                task.setTaskName(rs.getString(StringTable.get(67893)));
                task.setClassName(taskClassName);
                task.setStartDate(rs.getLong(StringTable.get(67902)));
                task.setPeriod(rs.getLong(StringTable.get(67912)));
                task.setTaskType(rs.getString(StringTable.get(67919)));
                task.setParameters(rs.getString(StringTable.get(67928)));
                task.setTotalRuns(rs.getInt(StringTable.get(67939)));
                task.setRunCounter(rs.getInt(StringTable.get(67949)));
                task.setStatus(rs.getString(StringTable.get(-13162)));
            } catch (ClassNotFoundException e) {
                // The reflection exceptions can only come from forName or newInstance, before task
                // is assigned, so task stays null and the method returns null. The row is first
                // marked through updateFileName on a separate connection. A SurveyException from
                // that call propagates.
                updateFileName(rs.getLong(StringTable.get(67877)), StringTable.get(-1302));
                log.warn(StringTable.get(68634) + taskClassName + StringTable.get(811) + e.toString());
            } catch (IllegalAccessException e) {
                updateFileName(rs.getLong(StringTable.get(67877)), StringTable.get(-1302));
                log.warn(StringTable.get(68701) + taskClassName + StringTable.get(811) + e.toString());
            } catch (InstantiationException e) {
                updateFileName(rs.getLong(StringTable.get(67877)), StringTable.get(-1302));
                log.warn(StringTable.get(68701) + taskClassName + StringTable.get(811) + e.toString());
            }
            // A second row for the same key is only logged. The first row decides the result.
            if (rs.next()) {
                log.warn(StringTable.get(68737) + localId + StringTable.get(68806));
            }
            return task;
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(68808) + ex.toString(), ps);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68832) + e.toString());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68880) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68935) + e.toString());
                }
            }
        }
    }

    /**
     * Returns the first column of the row with the given id.
     *
     * @param localId   the store key of the row.
     * @return the value on success and null if no row is found.
     */
    public String fileNameOf(long localId) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(SELECT_LABEL_SQL);
            ps.setLong(1, localId);
            rs = ps.executeQuery();
            // Unlike fileContentOf, an absent row gives null rather than an exception.
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(68368) + ex.toString(), ps);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68400) + e.toString());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68456) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68519) + e.toString());
                }
            }
        }
    }

    /**
     * Updates the rows for the given key, then returns the tasks stored under it.
     * Tasks whose class can't be instantiated are skipped and marked in the store.
     *
     * @param key the key value to look for.
     * @return a non-null array of tasks.
     */
    public ScheduledTask[] findFilesByName(String key) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ScheduledTask task = null;
        Vector taskList = new Vector();
        // Starts as an empty string so the warning in each catch always has a value, even before
        // the first class name is read.
        String taskClassName = "";
        try {
            db = ConnectionPoolManager.openConnection();
            // Before selecting, one of two update statements is run with the key; which one
            // depends on SystemGlobals.hasEnterpriseFeatures(). Its row count is ignored, and the
            // select below sees whatever rows it changed.
            if (SystemGlobals.hasEnterpriseFeatures()) {
                ps = db.prepareStatement(UPDATE_BY_KEY_SQL);
                ps.setString(1, key);
            } else {
                ps = db.prepareStatement(UPDATE_LABEL_SQL);
                ps.setString(1, key);
            }
            ps.executeUpdate();
            // The update statement is closed and nulled before ps is reused. Otherwise it would
            // leak, and the finally block closes only the select statement. If preparing the
            // select fails, the exception is built with a null statement.
            ps.close();
            ps = null;
            ps = db.prepareStatement(SELECT_BY_KEY_SQL);
            ps.setString(1, key);
            rs = ps.executeQuery();
            while (rs.next()) {
                try {
                    taskClassName = rs.getString(StringTable.get(-6062));
                    // Cleared at the start of each row, so a row whose reflection fails cannot
                    // leave the previous row's task in the variable.
                    task = null;
                    task = (ScheduledTask) Class.forName(taskClassName).newInstance();
                    task.setScheduledTaskId(rs.getLong(StringTable.get(67877)));
                    task.setTaskName(rs.getString(StringTable.get(67893)));
                    task.setClassName(taskClassName);
                    // The start date is held in the local interval and set after the other fields.
                    // It comes from the same column that findFile reads directly.
                    long interval = rs.getLong(StringTable.get(67902));
                    task.setPeriod(rs.getLong(StringTable.get(67912)));
                    task.setTaskType(rs.getString(StringTable.get(67919)));
                    task.setParameters(rs.getString(StringTable.get(67928)));
                    task.setTotalRuns(rs.getInt(StringTable.get(67939)));
                    task.setRunCounter(rs.getInt(StringTable.get(67949)));
                    task.setStatus(rs.getString(StringTable.get(-13162)));
                    task.setStartDate(interval);
                    taskList.add(task);
                } catch (ClassNotFoundException e) {
                    // A row whose class cannot be instantiated is left out of the result, marked
                    // through updateFileName on a second connection, and the loop moves on. For
                    // example, three rows where the middle class is missing give a two-element
                    // array, and the middle row is marked.
                    updateFileName(rs.getLong(StringTable.get(67877)), StringTable.get(-1302));
                    log.warn(StringTable.get(67960) + taskClassName + StringTable.get(811) + e.toString());
                } catch (IllegalAccessException e) {
                    updateFileName(rs.getLong(StringTable.get(67877)), StringTable.get(-1302));
                    log.warn(StringTable.get(68038) + taskClassName + StringTable.get(811) + e.toString());
                } catch (InstantiationException e) {
                    updateFileName(rs.getLong(StringTable.get(67877)), StringTable.get(-1302));
                    log.warn(StringTable.get(68038) + taskClassName + StringTable.get(811) + e.toString());
                }
            }
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(68086) + ex.toString(), ps);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68121) + e.toString());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68179) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(68245) + e.toString());
                }
            }
        }
        // Presized toArray; when every row fails or none match, the result is an empty array.
        ScheduledTask[] taskArray = (ScheduledTask[]) taskList.toArray(new ScheduledTask[taskList.size()]);
        taskList.removeAllElements();
        return taskArray;
    }

    /**
     * Inserts a task into the persistent store.
     *
     * @param task      the task to insert.
     * @param key       the key value stored with the task.
     */
    public void saveFile(ScheduledTask task, String key) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        try {
            db = ConnectionPoolManager.openConnection();
            // The id comes from SequenceIdAllocator.nextId(1) and is stored on the caller's task
            // before the insert runs. The task therefore carries the new id even if the insert
            // then fails.
            long newId = SequenceIdAllocator.nextId(1);
            task.setScheduledTaskId(newId);
            // Parameter order must match INSERT_SQL: id, the nine task fields in the order below,
            // then the key as parameter 11.
            ps = db.prepareStatement(INSERT_SQL);
            ps.setLong(1, newId);
            ps.setString(2, task.getTaskName());
            ps.setString(3, task.getClassName());
            ps.setLong(4, task.getStartDate());
            ps.setLong(5, task.getPeriod());
            ps.setString(6, task.getTaskType());
            ps.setString(7, task.getParameters());
            ps.setInt(8, task.getTotalRuns());
            ps.setInt(9, task.getRunCounter());
            ps.setString(10, task.getStatus());
            ps.setString(11, key);
            // A count below one throws SurveyException with code 2. Since this is not an
            // SQLException, it passes through the catch unchanged.
            if (ps.executeUpdate() < 1) {
                throw new SurveyException(2, StringTable.get(67300));
            }
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(67359) + ex.toString(), ps);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(67382) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(67437) + e.toString());
                }
            }
        }
    }

    /**
     * Deletes the task with the given id.
     *
     * @param localId   the store key of the task to delete.
     */
    public void deleteFileById(long localId) throws SurveyException {
        PreparedStatement ps = null;
        Connection db = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(DELETE_SQL);
            ps.setLong(1, localId);
            // A count of zero or more than one is only logged as a warning. The method does not
            // throw, so callers cannot tell a missing id from a successful delete.
            int count = ps.executeUpdate();
            if (count < 1) {
                log.warn(StringTable.get(66831) + localId + StringTable.get(66869));
            } else if (count > 1) {
                log.warn(StringTable.get(66892) + localId + StringTable.get(66947));
            }
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(66966) + ex.toString(), ps);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(66989) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(67043) + e.toString());
                }
            }
        }
    }

    /**
     * Stores the given value for the row with the given id.
     *
     * @param localId   the store key of the row.
     * @param key       the value to store.
     */
    public void updateFileName(long localId, String key) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(UPDATE_VALUE_SQL);
            ps.setString(1, key);
            ps.setLong(2, localId);
            // execute() is used and its result ignored, so the number of affected rows is never
            // checked. findFile and findFilesByName call this method with a fixed table value to
            // mark rows whose class could not be instantiated.
            ps.execute();
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(66633) + ex.toString(), ps);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(66662) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(66722) + e.toString());
                }
            }
        }
    }

    /**
     * Updates a task in the persistent store.
     *
     * @param task      the task to update.
     * @param key       the key value stored with the task.
     */
    public void updateFile(ScheduledTask task, String key) throws SurveyException {
        Connection db = null;
        PreparedStatement ps = null;
        try {
            db = ConnectionPoolManager.openConnection();
            // The key is bound as parameter 10 and the task id last, as parameter 11. The id
            // selects the row, so it must already have been set, for example by saveFile.
            ps = db.prepareStatement(UPDATE_SQL);
            ps.setString(1, task.getTaskName());
            ps.setString(2, task.getClassName());
            ps.setLong(3, task.getStartDate());
            ps.setLong(4, task.getPeriod());
            ps.setString(5, task.getTaskType());
            ps.setString(6, task.getParameters());
            ps.setInt(7, task.getTotalRuns());
            ps.setInt(8, task.getRunCounter());
            ps.setString(9, task.getStatus());
            ps.setString(10, key);
            ps.setLong(11, task.getScheduledTaskId());
            // Zero or several affected rows are only logged, with the task id. No exception
            // reaches the caller in that case.
            int count = ps.executeUpdate();
            if (count < 1) {
                log.warn(StringTable.get(66269) + task.getScheduledTaskId());
            } else if (count > 1) {
                log.warn(StringTable.get(66348) + task.getScheduledTaskId());
            }
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(66431) + ex.toString(), ps);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(66458) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(66516) + e.toString());
                }
            }
        }
    }

    /**
     * Updates the status of a task in the persistent store.
     *
     * @param task      the task being updated.
     */
    public void insertFile(ScheduledTask task) throws SurveyException {
        // Writes only the total runs, run counter and status for the row matching the task's id.
        // All other stored fields stay as they are.
        Connection db = null;
        PreparedStatement ps = null;
        try {
            db = ConnectionPoolManager.openConnection();
            ps = db.prepareStatement(UPDATE_STATUS_SQL);
            ps.setInt(1, task.getTotalRuns());
            ps.setInt(2, task.getRunCounter());
            ps.setString(3, task.getStatus());
            ps.setLong(4, task.getScheduledTaskId());
            // As in updateFile, unexpected row counts produce warnings rather than exceptions.
            int count = ps.executeUpdate();
            if (count < 1) {
                log.warn(StringTable.get(-1912) + task.getScheduledTaskId());
            } else if (count > 1) {
                log.warn(StringTable.get(-1830) + task.getScheduledTaskId());
            }
        } catch (SQLException ex) {
            throw new SurveyException(StringTable.get(-1741) + ex.toString(), ps);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(-1708) + e.toString());
                }
            }
            if (db != null) {
                try {
                    db.close();
                } catch (SQLException e) {
                    log.warn(StringTable.get(-1644) + e.toString());
                }
            }
        }
    }
}
