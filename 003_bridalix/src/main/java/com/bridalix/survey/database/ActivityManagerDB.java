/*
 * Stores and loads activity records in the OPS_Activity table, keyed by an id drawn from
 * SequenceManager. Callers create a row, read rows back as Activity objects, and change single
 * columns such as status, progress and executor as the work runs. Every read that returns Activity
 * objects maps rows through readActivity, but only getActivity builds the instance from the class
 * named in the row's ClassName column. Most methods bind values to the SQL constants below in a
 * fixed placeholder order and wrap any SQLException in PersistenceException, while close failures
 * are only logged through the shared static log. Counting, progress reads and the bulk stop go
 * through DatabaseUtils instead of opening statements here.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Activity;
import com.bridalix.survey.business.ActivityStatus;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A Manager class for handling Activity objects
 */
public class ActivityManagerDB
{
    /**
     * Column list and placeholders pair up by position with the fifteen setX calls in create, so
     * adding or reordering a column means changing both places together; ActivityId is the first
     * placeholder here but the last one in updateAllFieldsSql.
     */
    private static final String insertActivitySql = "INSERT INTO OPS_Activity" + 
                                                    " (ActivityId, ActivityName, Status, UserId, " +
                                                        "ClassName, ActivityType, Parameters, PercentComplete, " +
                                                        "Message, MessageDetail, FileName, StopPending, Executor, StartDate, " +
                                                        "CompletedDate) VALUES " +
                                                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * No WHERE or ORDER BY, so getAllActivities returns every row of every user in whatever order
     * the database yields them.
     */
    private static final String selectAllSql = "SELECT * FROM OPS_Activity";

    // arguments: user id, [status], [activity type], begin time
    private static final String selectByUserSinceSql = "SELECT * FROM OPS_Activity WHERE " +
                                                        "UserId = ? AND ? < StartDate " +
                                                        "ORDER BY StartDate DESC";

    /**
     * The status value binds before the begin time, so getActivities sets the parameters as user
     * id 1, status 2, time 3.
     */
    private static final String selectByUserStatusSinceSql = "SELECT * FROM OPS_Activity WHERE " +
                                                        "UserId = ? AND Status = ? AND ? < StartDate " +
                                                        "ORDER BY StartDate DESC";

    private static final String selectByUserTypeSinceSql = "SELECT * FROM OPS_Activity WHERE " +
                                                        "UserId = ? AND ActivityType = ? AND ? < StartDate " +
                                                        "ORDER BY StartDate DESC";

    /**
     * With both filters the type sits at position 3 and the begin time moves to position 4, which
     * is why that branch of getActivities binds four parameters.
     */
    private static final String selectByUserStatusTypeSinceSql = "SELECT * FROM OPS_Activity WHERE " +
                                                        "UserId = ? AND Status = ? AND ActivityType = ? AND ? < StartDate " +
                                                        "ORDER BY StartDate DESC";
                                                            
    
    /**
     * Selects one column, so getExecutor reads it by index 1 and gets null when the column holds
     * SQL NULL.
     */
    private static final String selectExecutorByIdSql = "SELECT Executor FROM OPS_Activity WHERE " +
                                                        "ActivityId = ? ";
    /**
     * Matching on UserId as well as ActivityId means a caller asking about another user's activity
     * gets the same NOT_FOUND result as for a missing id; getActivityStatus reads the five columns
     * by position in this order.
     */
    private static final String selectStatusByIdAndUserSql = "SELECT Status, PercentComplete, Message, MessageDetail, FileName FROM OPS_Activity WHERE " +
                                                            "ActivityId = ? AND UserId = ? ";
    private static final String selectPercentByIdSql = "SELECT PercentComplete FROM OPS_Activity WHERE " +
                                                        "ActivityId = ? ";
    /**
     * Counts on ClassName rather than ActivityType, so two activities of different types that
     * share a class are counted together.
     */
    private static final String countByStatusAndClassSql = "SELECT count(*) FROM OPS_Activity WHERE " +
                                                        "Status = ? AND ClassName = ? ";
    private static final String deleteByIdSql = "DELETE FROM OPS_Activity WHERE " +
                                                        "ActivityId = ?" ;

    /**
     * Selects every column because getActivity needs ClassName to pick the class and readActivity
     * reads the rest by name.
     */
    private static final String selectByIdSql = "SELECT * FROM OPS_Activity WHERE " +
                                                        "ActivityId = ? ";

    private static final String updateExecutorSql = "UPDATE OPS_Activity SET " + 
                                                        "Executor = ? WHERE " +
                                                        "ActivityId = ?";
    
    private static final String updateStatusSql = "UPDATE OPS_Activity SET " + 
                                                        "Status = ? WHERE " +
                                                        "ActivityId = ?";
    
    /**
     * ActivityId is the fifteenth placeholder and only appears in the WHERE clause, so
     * updateActivity rewrites every other column, including Executor, from the object passed in.
     */
    private static final String updateAllFieldsSql = "UPDATE OPS_Activity SET " + 
                                                        "\tActivityName = ?, Status = ?, UserId = ?, " +
                                                        "ClassName = ?, ActivityType = ?, Parameters = ?, " +
                                                        "PercentComplete = ?, Message = ?, MessageDetail = ?, " +
                                                        "FileName = ?, StopPending = ?, " +
                                                        "Executor = ?, StartDate = ?, CompletedDate = ? " +
                                                        " WHERE ActivityId = ?";
    /**
     * Touches only status, completion date, file and the two message columns; PercentComplete,
     * StopPending and Executor keep their stored values.
     */
    private static final String updateStatusDetailsSql = "UPDATE OPS_Activity SET " + 
                                                        "Status = ?, CompletedDate = ?, " +
                                                        "FileName = ?, Message = ?, " +
                                                        "MessageDetail = ? " +
                                                        "WHERE ActivityId = ?";
    private static final String updatePercentSql = "UPDATE OPS_Activity SET " + 
                                                    "PercentComplete = ? WHERE ActivityId = ?";
    /**
     * The new status binds first and the two statuses it replaces follow; stopActiveActivities
     * passes STOPPED, RUNNING and QUEUED in that order.
     */
    private static final String updateStatusOfStatusesSql = "UPDATE OPS_Activity SET " + 
                                                    "Status = ? WHERE Status = ? OR Status = ?";
    
    
    /**
     * Create an Activity wrapper around an instance of an Activity subclass, save it to the
     * data storage and return its activity id.
     * @param activity Activity instance to be saved to the data storage
     * @param executor An executor id of this activity.
     * @return Assigned activity id
     * @throws PersistenceException if operation failed.
     */
    public long create(Activity activity, String executor) throws PersistenceException
    {
        // Each public method takes its own connection from ConnectionPool2 and closes it before
        // returning, so no transaction spans two calls.
        Connection conn = null;
        PreparedStatement ps = null;

        try
        {
            
            conn = ConnectionPool2.getConnection(); 
            // The id is reserved before the INSERT runs, so a failed insert still consumes a
            // sequence value.
            long activityId = SequenceManager.nextId(79);
            // The id is written into the caller's object before the INSERT; if the INSERT fails
            // the object keeps an id that has no row behind it.
            activity.setActivityId(activityId);
            
                     
            // Placeholders 1 to 15 follow the column order of insertActivitySql; the executor
            // comes from the argument, not from the activity object.
            ps = conn.prepareStatement(insertActivitySql);
            ps.setLong  (1, activityId);
            ps.setString(2, activity.getActivityName( ));
            ps.setString(3, activity.getStatus( ));
            ps.setLong  (4, activity.getUserId( ));
            ps.setString(5, activity.getClassName( ));
            ps.setString(6, activity.getActivityType( ));
            ps.setString(7, activity.getParameters( ));
            ps.setInt   (8, activity.getPercentComplete( ));
            ps.setString(9, activity.getMessage( ));
            ps.setString(10, activity.getMessageDetail( ));
            ps.setString(11, activity.getFile( ));
            // StopPending is stored as the text "true" or "false", and readActivity turns it back
            // with Boolean parsing, where anything other than "true" in any case reads as false.
            ps.setString(12, new Boolean(activity.isStopPending( )).toString( ));
            ps.setString(13, executor);
            ps.setLong  (14, activity.getStartDate( ));
            ps.setLong  (15, activity.getCompletedDate( ));

            // Zero affected rows is reported as a PersistenceException with code 2 rather than
            // returning an id for a row that does not exist.
            if (ps.executeUpdate( ) < 1) {
                throw new PersistenceException(2, "ActivityManager.create(): Activity has not been created!");
            }
            
            return activityId;
        }
        catch (SQLException ex) {
            // Only SQLException is wrapped here; the PersistenceException thrown above passes
            // straight through to the finally block and on to the caller.
            throw new PersistenceException("ActivityManager.create(): " + ex.toString( ), ps);
        }
        finally {
            // Each close is tried on its own and failures are only logged, so a close error
            // neither hides the original exception nor replaces the returned id.
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.create(): Cannot close PreparedStatement\n " + ex.toString( ));
                }
            }
                
            // The connection is closed after its statement, the reverse of the order they were
            // opened in.
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.create(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Delete an activity by its id. If an activity with the specified id doesn't exist in the storage no exception shall
     * be thrown.
     * @param activityId Own activity id (as assigned by ActivityManager)
     * @throws PersistenceException if operation failed.
     */
    public void delete(long activityId) throws PersistenceException
    {
        PreparedStatement ps = null;
        Connection conn = null;
        
        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(deleteByIdSql);
            ps.setLong(1, activityId);
            
            // The affected-row count decides what is logged: 0 gives a warning but no exception,
            // as the Javadoc promises, and more than 1 warns that the id was not unique.
            int count = ps.executeUpdate( );
            if( count < 1) {
                log.warn("ActivityManager.delete(): Activity " + activityId + " has not been deleted!");
            }
            else if (count > 1) {
                log.warn("ActivityManagerdelete(): multiple activities with id " + activityId + " have been deleted");
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.delete(): " + ex.toString( ), ps);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.delete(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.delete(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Retrieve all activities registered in the storage.
     * @return Array of Activity objects
     * @throws PersistenceException if operation failed.
     */
    public Activity[] getAllActivities () throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Starts empty, so an empty table yields a zero-length array rather than null.
        Vector<Activity> activityList = new Vector<Activity>();
        
        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(selectAllSql);
            rs = ps.executeQuery( );
            while (rs.next( ))
            {                
                // A plain Activity is built, not the subclass named in ClassName, so callers of
                // this method get base objects only.
                Activity activity = new Activity();
                // readActivity does not read the ClassName or ActivityType columns, so those
                // fields keep whatever the Activity constructor gives them.
                readActivity(rs, activity);
                activityList.add(activity);
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.getAllActivities(): " + ex.toString( ), ps);
        }
        finally {
            // The result set is closed first, then the statement, then the connection, the reverse
            // of the order they were opened in.
            if (rs != null) {
                try {
                    rs.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getAllActivities(): Cannot close ResultSet \n" + ex.toString( ));
                }
            }
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getAllActivities(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getAllActivities(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
        
        // toArray copies the element references into a new array, so clearing the vector on the
        // next line leaves the returned array intact.
        Activity[] returnList =  activityList.toArray(new Activity[activityList.size()]);
        activityList.removeAllElements();
        
        return returnList;
    }


    /**
     * Retrieve activities of a user registered in the data storage.
     * Optionally, filter by status and activity type.
     * Only activities from the past week will be returned.
     * @param userId A user identifier
     * @param status activity status or null if use don't filter by status
     * @param type activity type or null if user don't filter by type
     * @return An array of Activity objects registered in the storage that match provided criteria.
     * @throws PersistenceException if operation failed.
     */
    public Activity[] getActivities (long userId, String status, String type) throws PersistenceException
    {
        // The product is 604,800,000, which fits in an int, so computing it in int arithmetic
        // before widening to long does not overflow; it equals seven days counted in milliseconds.
        final long WEEK = 7 * 24 * 3600 * 1000;
        // The cutoff is strict because the SQL uses "? < StartDate", so a row whose StartDate
        // equals beginTime is left out.
        long beginTime = TimeUtil.getLongTime( ) - WEEK;
        
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        ArrayList<Activity> list = new ArrayList<Activity>();
        
        try {
            conn = ConnectionPool2.getConnection();

            // Null and empty strings both mean no filter; for example status "RUNNING" with type
            // "" fails this test and the next one picks the status-only query.
            if (Utilities.isNullOrEmpty(status) && Utilities.isNullOrEmpty(type)) {
                ps = conn.prepareStatement(selectByUserSinceSql);
                ps.setLong(1, userId);
                ps.setLong(2, beginTime);
            }
            else if (Utilities.isNullOrEmpty(type)) {
                ps = conn.prepareStatement(selectByUserStatusSinceSql);
                ps.setLong(1, userId);
                ps.setString(2, status);
                ps.setLong(3, beginTime);
            }
            else if (Utilities.isNullOrEmpty(status)) {
                ps = conn.prepareStatement(selectByUserTypeSinceSql);
                ps.setLong(1, userId);
                ps.setString(2, type);
                ps.setLong(3, beginTime);
            }
            else {
                ps = conn.prepareStatement(selectByUserStatusTypeSinceSql);
                ps.setLong(1, userId);
                ps.setString(2, status);
                ps.setString(3, type);
                ps.setLong(4, beginTime);
            }
                    
            // Rows arrive newest first because every filtered query orders by StartDate
            // descending.
            rs = ps.executeQuery( );

            while (rs.next( ))
            {                
                // As in getAllActivities, a plain Activity is built here, so ClassName and
                // ActivityType are not filled from the row.
                Activity activity = new Activity();
                readActivity(rs, activity);
                list.add(activity);
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.getActivities(): " + ex.toString( ), ps);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getActivities(): Cannot close ResultSet \n" + ex.toString( ));
                }
            }
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getActivities(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getActivities(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }

        // Returns a zero-length array when nothing matched the user, filters and time window.
        return list.toArray(new Activity[list.size()]);
    }

    /**
     * Retrieve an activity by its id.
     * @param activityId Own activity id
     * @return Instance of Activity object or null if no activities could be found
     * @throws PersistenceException if operation failed.
     */
    public Activity getActivity(long activityId) throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Activity activity = null;
        
        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(selectByIdSql);
            ps.setLong(1, activityId);
            rs = ps.executeQuery( );
            // No matching row gives null, not an exception.
            if (!rs.next( ))
                return null;

            // The stored ClassName decides the runtime class, so it must name an Activity subclass
            // with an accessible no-argument constructor.
            String classname = rs.getString("ClassName");
            try {
                // The cast is not covered by the catch blocks below; a class that is not an
                // Activity subclass raises ClassCastException, which is not wrapped, though the
                // finally block still closes the resources.
                activity = (Activity)Class.forName(classname).newInstance();
                readActivity(rs, activity);
            }
            catch (ClassNotFoundException ex) {
                // updateStatus takes a second pooled connection while this one and its open result
                // set are still held, and marks the row ERROR; activity stays null, so the caller
                // sees the same null as for a missing id.
                updateStatus(rs.getLong("ActivityId"), "ERROR");
                log.warn("ActivityManagerDB.getActivity(): Cannot create an activity. Invalid classname: " + classname + ": " + ex.toString());
            }
            catch (IllegalAccessException ex ) {
                updateStatus(rs.getLong("ActivityId"), "ERROR");
                log.warn("ActivityManagerDB.getActivity() classname: " + classname + ": " + ex.toString());
            }
            catch( InstantiationException ex) {
                updateStatus(rs.getLong("ActivityId"), "ERROR");
                log.warn("ActivityManagerDB.getActivity() classname: " + classname + ": " + ex.toString());
            }

            // Only the first row is used; a second row with the same id is merely logged.
            if (rs.next( )) {
                log.warn("ActivityManager.getActivity():  Multiple rows found in the storage: activity id " + activityId + "\n");
            }
           
            // Null here means either no row or a class that could not be instantiated; the row's
            // status tells the two apart.
            return activity;
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.getActivity(): " + ex.toString( ), ps);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getActivity(): Cannot close ResultSet \n" + ex.toString( ));
                }
            }
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getActivity(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.getActivity(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Retrieve short activity status for a given activity id and user id of this activity.
     * @param activityId Own activity id
     * @param userId A user identifier
     * @return ActivityStatus object
     * @throws PersistenceException
     */
    public ActivityStatus getActivityStatus(long activityId, long userId) throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        // Created before the query so the not-found branch can return it with only the status text
        // set.
        ActivityStatus status = new ActivityStatus();
        
        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(selectStatusByIdAndUserSql);
            ps.setLong  (1, activityId);
            ps.setLong  (2, userId);
            rs = ps.executeQuery( );
            // Instead of null or an exception, a missing row gives a status of "NOT_FOUND" with
            // the other fields at their defaults.
            if (!rs.next( )) {
                status.setStatus("NOT_FOUND");
                return status;
            }

            // Indexes 1 to 5 follow the select list order of selectStatusByIdAndUserSql: status,
            // percent, message, detail, file.
            status.setStatus(rs.getString(1));
            status.setPercentComplete(rs.getInt(2));
            status.setMessage(rs.getString(3));
            status.setMessageDetail(rs.getString(4));
            status.setFile(rs.getString(5));
            
            return status;
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManagerDB.getActivityStatus(): " + ex.toString( ), ps);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.getActivityStatus(): Cannot close ResultSet \n" + ex.toString( ));
                }
            }
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.getActivityStatus(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.getActivityStatus(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Update activity status.
     * @param activityId Activity Id
     * @param status New activity status
     * @throws PersistenceException if operation failed.
     */
    public void updateStatus(long activityId, String status) throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(updateStatusSql);
            ps.setString(1, status);
            ps.setLong(2, activityId);

            // The affected-row count is not checked, so an unknown id changes nothing and logs
            // nothing.
            ps.execute( );
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.updateStatus(): " + ex.toString( ), ps);
        }
        finally {
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.updateStatus(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.updateStatus(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
        
        return;
   }

    /**
     * Update all fields of this activity in the storage.
     * @param activity Activity object
     */
    public void updateActivity(Activity activity) throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(updateAllFieldsSql);

            ps.setString(1, activity.getActivityName( ));
            ps.setString(2, activity.getStatus( ));
            ps.setLong  (3, activity.getUserId( ));
            ps.setString(4, activity.getClassName( ));
            ps.setString(5, activity.getActivityType( ));
            ps.setString(6, activity.getParameters( ));
            ps.setInt   (7, activity.getPercentComplete( ));
            ps.setString(8, activity.getMessage( ));
            ps.setString(9, activity.getMessageDetail( ));
            ps.setString(10, activity.getFile( ));
            ps.setString(11, new Boolean(activity.isStopPending( )).toString( ));
            // Unlike create, the executor is taken from the activity object, so a null executor on
            // the object clears the stored one.
            ps.setString(12, activity.getExecutor());
            ps.setLong  (13, activity.getStartDate( ));
            ps.setLong  (14, activity.getCompletedDate( ));
            // The id binds to the WHERE clause as the fifteenth parameter; the object must already
            // carry the id that create assigned.
            ps.setLong  (15, activity.getActivityId( ));

            // A missing row only logs a warning, so updating an activity that was never created
            // does not fail.
            int count = ps.executeUpdate( );
            if( count < 1) {
                log.warn("ActivityManager.updateActivity(): Activity to update is not found in the storage, activity id " + activity.getActivityId());
            }
            else if (count > 1) {
                log.warn("ActivityManager.updateActivity(): Several activities have been updated in the storage, activity id " + activity.getActivityId());
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.updateActivity(): " + ex.toString( ), ps);
        }
        finally {
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.updateActivity(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.updateActivity(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    
    /**
     * Update the status, completed date, file, message and message detail of an activity in the storage.
     * The activity id must be set; if no activity with that id is found, a warning is logged.
     * @param activity An instance of Activity with updated information to be saved in the storage
     * @throws PersistenceException if operation failed.
     */
    public void updateActivityStatus(Activity activity) throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(updateStatusDetailsSql);

            // Six parameters in the order of updateStatusDetailsSql, with the id last in the WHERE
            // clause.
            ps.setString(1, activity.getStatus( ));
            ps.setLong  (2, activity.getCompletedDate( ));
            ps.setString(3, activity.getFile( ));
            ps.setString(4, activity.getMessage( ));
            ps.setString(5, activity.getMessageDetail( ));
            ps.setLong  (6, activity.getActivityId( ));

            // Row counts of 0 or more than 1 are only logged, as in updateActivity.
            int count = ps.executeUpdate( );
            if( count < 1) {
                log.warn("ActivityManager.updateActivityStatus(): Activity to update not found in the storage, activity id " + activity.getActivityId());
            }
            else if (count > 1) {
                log.warn("ActivityManager.updateActivityStatus(): Several activities have been updated in the storage, activity id " + activity.getActivityId());
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.updateActivityStatus(): " + ex.toString( ), ps);
        }
        finally {
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.updateActivityStatus(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.updateActivityStatus(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    
    /**
     * Set percentage of completed work for a given activity.
     * @param activityId An activity identifier
     * @param percent Completed percentage, from 0 to 100
     * @throws PersistenceException if operation failed.
     */
    public void setPercentComplete(long activityId, int percent) throws PersistenceException
    {
        // Checked before any connection is taken, so for example 101 or -1 throws
        // IllegalArgumentException without touching the database, while 0 and 100 are accepted.
        if( percent < 0 || percent > 100)
            throw new IllegalArgumentException("Percentage must be between 0, 100");
        
        Connection conn = null;
        PreparedStatement ps = null;
        
        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(updatePercentSql);
            ps.setInt (1, percent);
            ps.setLong(2, activityId);
            
            // An unknown id only logs a warning; no exception is raised.
            int count = ps.executeUpdate( );
            if( count < 1) {
                log.warn("ActivityManager.setPercentComplete(): Activity to update not found in the storage, activity id " + activityId);
            }
            else if (count > 1) {
                log.warn("ActivityManager.setPercentComplete(): Several activities have been updated in the storage, activity id " + activityId);
            }
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManager.setPercentComplete(): " + ex.toString( ), ps);
        }
        finally {
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.setPercentComplete(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManager.setPercentComplete(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Get percentage of completed work for a given activity.
     * @param activityId Activity id
     * @return Integer value of completed percentage, from 0 to 100.
     */
    
    public int getPercentComplete(long activityId)
    {
        try {
            try {
                // The null first argument and the id are passed on to DatabaseUtils, which runs
                // selectPercentByIdSql and returns the single integer it yields.
                return DatabaseUtils.queryIntForId(null, selectPercentByIdSql, activityId);
            }
            catch (SQLException ex) {
                // The SQL error is wrapped with code 2, but the method declares no checked
                // exception, so the outer catch has to rethrow it.
                throw new PersistenceException(2, "ActivityManager.setPercentComplete(): " + ex.toString( ));
            }
        }
        catch (Throwable thrown) {
            // sneakyThrow lets the checked PersistenceException leave a method without a throws
            // clause; callers get it at runtime even though the compiler does not make them catch
            // it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Return an id of a server that currently executes the activity. For example, localhost:28100/SurveyServer.
     * If an activity doesn't register its executor this method returns a null value.
     * @param activityId Activity Id
     *@return An executor id or a null value if this parameter is not set.
     * @throws PersistenceException if operation failed.
     */
    public String getExecutor(long activityId) throws PersistenceException
    {
        String executor = null;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(selectExecutorByIdSql);
            ps.setLong(1, activityId);
            rs = ps.executeQuery( );
            // No row is an error here with code 3, while a row whose Executor is NULL returns
            // null; the two cases are told apart this way.
            if (!rs.next( )) {
                throw new PersistenceException(3, "ActivityManagerDB.getExecutor(): No activity found in the storage: activity id " + activityId);
            }

            // Returns the stored text as is, such as a host, port and server path, or null when
            // none was registered.
            executor = rs.getString(1);
            return executor;
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManagerDB.getExecutor(): " + ex.toString( ), ps);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.getExecutor(): Cannot close ResultSet \n" + ex.toString( ));
                }
            }
                
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.getExecutor(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.getExecutor(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Register an executor id which is currently running the activity.
     * @param activityId Activity Id
     * @param executor An executor id of a server that currently executes this activity.
     * @throws PersistenceException if operation failed.
     */
    public void setExecutor(long activityId, String executor) throws PersistenceException
    {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = ConnectionPool2.getConnection();
            ps = conn.prepareStatement(updateExecutorSql);
            ps.setString(1, executor);
            ps.setLong(2, activityId);
            // The row count is ignored, so setting the executor of an unknown id succeeds
            // silently.
            ps.executeUpdate( );
        }
        catch (SQLException ex) {
            throw new PersistenceException("ActivityManagerDB.setExecutor(): " + ex.toString( ), ps);
        }
        finally {
            if (ps != null) {
                try {
                    ps.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.setExecutor(): Cannot close PreparedStatement\n" + ex.toString( ));
                }
            }
                
            if (conn != null) {
                try {
                    conn.close( );
                }
                catch (SQLException ex) {
                    log.warn("ActivityManagerDB.setExecutor(): Cannot close Connection\n" + ex.toString( ));
                }
            }
        }
    }

    /**
     * Return a count of running activities of the same type as a parameter From any server that registers in
     * the same ActivityManager.
     * @param activity An activity
     * @return count of running activities
     * @throws PersistenceException
     */
    
    public int getRunningActivityCount(Activity activity) throws PersistenceException
    {
        try {
            // Only rows with status "RUNNING" are counted, so QUEUED activities of the same class
            // do not add to the total.
            return DatabaseUtils.queryIntForNames( null, countByStatusAndClassSql, "RUNNING", activity.getClassName());
        }
        catch (SQLException ex) {
            throw new PersistenceException(2, "ActivityManager.getRunningActivityCount(): " + ex.toString( ));
        }
    } 

    /**
     * Fills an existing object so getActivity can pass in a reflected subclass and the list
     * methods a plain Activity; columns are read by name, so the column order of the SELECT does
     * not matter.
     */
    private void readActivity(ResultSet rs, Activity activity) throws SQLException
    {
        activity.setActivityId(rs.getLong("ActivityId"));
        activity.setActivityName(rs.getString("ActivityName"));
        activity.setStatus(rs.getString("Status"));
        activity.setUserId(rs.getLong("UserId"));
        activity.setParameters(rs.getString("Parameters"));
        // getInt turns a SQL NULL into 0, so a missing percentage reads as 0.
        activity.setPercentCompleteFromObject(rs.getInt("PercentComplete"));
        activity.setMessage(rs.getString("Message"));
        activity.setMessageDetail(rs.getString("MessageDetail"));
        activity.setFile(rs.getString("FileName"));
        // A NULL or unrecognised StopPending string reads as false, since Boolean parsing yields
        // true only for "true" in any case.
        activity.setStopPending(new Boolean(rs.getString("StopPending")).booleanValue());
        activity.setExecutor(rs.getString("Executor"));
        activity.setStartDate(rs.getLong("StartDate"));
        // getLong maps a NULL CompletedDate to 0, the same value a row gets when no completion
        // time was set.
        activity.setCompletedDate(rs.getLong("CompletedDate"));
    }

    /**
     * Marks every RUNNING or QUEUED row STOPPED in one statement, across all users and executors,
     * without checking how many rows changed.
     */
    public void stopActiveActivities() throws PersistenceException
    {
        try {
            DatabaseUtils.updateForThreeNames(null, updateStatusOfStatusesSql, "STOPPED", "RUNNING", "QUEUED");
        }
        catch (SQLException ex) {
            throw new PersistenceException(2, "ActivityManager.getRunningActivityCount(): " + ex.toString( ));
        }
    }

    // rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, and the cast is erased at runtime,
        // so the original throwable is thrown unchanged; the RuntimeException return type only
        // lets callers write "throw sneakyThrow(x)", and no value is ever returned.
        throw (T) thrown;
    }

    
    /**
     * Static and shared by all instances and any subclasses; every method uses it to log close
     * failures and unexpected row counts instead of throwing.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ActivityManagerDB");
}
