/*
 * Reads survey folders and survey counts from the OPS_Survey tables through pooled JDBC
 * connections. getFolderList walks every row of OPS_SurveyGroup and, for each folder, calls
 * addChildrenToSurveyFolder and addSurveysToSurveyFolder. Each of those helpers opens its own
 * connection from ConnectionPool2 while the outer connection is still open. A user map loaded once
 * per listing is passed down, so getUserLoginName can attach a login to each survey without
 * further queries. The two count methods run a single COUNT(*) over an inclusive CreatedDate
 * range, and every method closes its ResultSet, statement and connection in a finally block, only
 * logging failures to close them.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Folder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.SurveyManager2;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Holds survey related operations that retrieve surveys or groups of surveys.
 */

public class SurveyManagerDB implements SurveyManager2 {
    /**
     * Used only to warn when closing a ResultSet, statement or connection fails; those failures
     * are never passed on to the caller.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.SurveyManagerDB");


    //---------------------------------------------------------------------------------------------------
    // -------------------------  Section of simple SQL statements --------------------------------------
    //---------------------------------------------------------------------------------------------------

    /* load folder list */
    private static final String folderListQuery =
            "SELECT SurveyGroupId, GroupTitle, ParentGroupId, Description, SortBy, CreatedDate, "+
                        "UpdatedDate "+
            "FROM OPS_SurveyGroup "+
            "ORDER BY ParentGroupId, GroupTitle";
    /* load folder's children list */
    private static final String childGroupsQuery =
            "SELECT SurveyGroupId, GroupTitle FROM OPS_SurveyGroup WHERE ParentGroupId = ?";

    // load surveys associated to a folder (without start and stop date attributes)
    private static final String surveysInGroupQuery =
            "SELECT SurveyId, SurveyName, ContentType, CreatedBy, CreatedDate "+
            "FROM OPS_Survey WHERE SurveyGroupId = ?";

    /* load surveys start date and stop date attributes associated to a folder */
    private static final String surveyDatesQuery =
            "SELECT S.SurveyId, SA.LongValue, SA.StringValue, SA.AttributeName " +
            "FROM OPS_Survey S, OPS_SurveyAttribute SA " +
            "WHERE SA.SurveyId = S.SurveyId "+
            "AND S.SurveyGroupId = ? " +
            "AND (SA.AttributeName='start date' OR SA.AttributeName = 'stop date')";

    /* number of surveys created by given user within given time period */
    private static final String surveyCountByUserQuery =
            "SELECT COUNT(*) "+
            "FROM OPS_Survey "+
            "WHERE CreatedBy = ? " +
            "AND CreatedDate >= ? " +
            "AND CreatedDate <= ?";

    /* number of surveys created within given period  */
    private static final String surveyCountByDateQuery =
            "SELECT COUNT(*) FROM OPS_Survey "+
            "WHERE CreatedDate >= ? "+
            "AND CreatedDate <= ?";


    //---------------------------------------------------------------------------------------------------
    // ----------------------------  Section of public methods -------------------------------------------
    //---------------------------------------------------------------------------------------------------




    /**
     * Returns the list of survey folders. The list is flat, no hierarchic info.
     */
    @Override
    public Folder[] getFolderList() throws PersistenceException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        // Folders are collected here and copied into an array after the connection is released.
        // Their order follows the query's ORDER BY, so folders sharing a ParentGroupId come out
        // together, sorted by title.
        Vector folders = new Vector();
        try {
            conn = ConnectionPool2.getConnection();

            // Loaded once per call and shared by every folder, so resolving each survey's creator
            // to a login is a map lookup rather than a query per survey.
            HashMap usersMap = (new UserDB()).loadAllUsersIntoMap();

            pstmt = conn.prepareStatement(folderListQuery);
            rs = pstmt.executeQuery();

            // loop over all survey groups
            while (rs.next()) {

                // Ends the listing early and returns null instead of an array; the finally block
                // still closes the result set, statement and connection, so callers must handle a
                // null result.
                if (SystemGlobals.isAllThreadsStopped()) return null;

                Folder folder = new Folder();
                // Column indices follow folderListQuery's select list one to one; CreatedDate and
                // UpdatedDate are read as long numbers, not as SQL dates.
                folder.setFolderId(rs.getLong(1));  // SurveyGroupId
                folder.setFolderName(rs.getString(2));  // GroupTitle
                folder.setParentFolderId(rs.getLong(3)); // ParentGroupId
                folder.setDescription(rs.getString(4)); // Description
                folder.setSortBy(rs.getInt(5)); // SortBy
                folder.setCreatedDate(rs.getLong(6)); // CreatedDate
                folder.setUpdatedDate(rs.getLong(7)); // UpdatedDate

                // Each helper takes its own connection while conn and rs here stay open. A listing
                // of N folders therefore makes 2N extra connection requests and runs 3N extra
                // queries: one in addChildrenToSurveyFolder and two in addSurveysToSurveyFolder.
                addChildrenToSurveyFolder(folder);
                addSurveysToSurveyFolder(folder, usersMap);

                folders.add(folder);
            }
        }
        catch (SQLException e) {
            // pstmt is handed to the exception as it stands, so it is still null when the failure
            // happens before prepareStatement returns.
            throw new PersistenceException("SurveyManagerDB.getFolderList(): " + e.toString()
                , pstmt);
        }
        finally {
            // Resources close in reverse order of opening, each in its own try, so a failure
            // closing the ResultSet is only logged and the statement and connection are still
            // closed.
            if (rs != null) {
                try { rs.close(); } catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getFolderList(): Cannot close ResultSet \n"
                        + e.toString());
                }
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getFolderList(): Cannot close PreparedStatement\n"
                        + e.toString());
                }
            }
            if (conn != null) {
                try {conn.close();} catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getFolderList(): Cannot close Connection\n"
                        + e.toString());
                }
            }
        }
        // toArray fills the pre-sized array; when the query has no rows an empty array is
        // returned, which differs from the null of the early-stop case.
        Folder[] ifolders = new Folder[ folders.size() ];
        ifolders = (Folder[])folders.toArray(ifolders);
        folders.removeAllElements();
        return ifolders;
    }



    /**
     * Returns how many surveys a user has made within specific time period.
     */
    public long getSurveysCreatedByUserCount(long userId, long startTime, long stopTime)
                throws PersistenceException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        // Stays 0 if the query yields no row.
        long result = 0;

        try {
            conn = ConnectionPool2.getConnection();

            pstmt = conn.prepareStatement(surveyCountByUserQuery);

            // Both bounds are inclusive (>= and <=). With startTime 1000 and stopTime 2000,
            // surveys created at exactly 1000 or 2000 are counted. A startTime greater than
            // stopTime matches nothing and returns 0.
            pstmt.setLong(1, userId);
            pstmt.setLong(2, startTime);
            pstmt.setLong(3, stopTime);

            rs = pstmt.executeQuery();

            // COUNT(*) without GROUP BY yields one row, so the loop reads that single value.
            while (rs.next()) {
                result = rs.getLong(1);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("SurveyManagerDB.getSurveysCreatedByUserCount(): "
                                + e.toString(), pstmt);
        }
        finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getSurveysCreatedByUserCount(): Cannot close ResultSet \n"
                        + e.toString());}
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getSurveysCreatedByUserCount(): Cannot close PreparedStatement\n"
                        + e.toString());}
            }
            if (conn != null) {
                try {conn.close();} catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getSurveysCreatedByUserCount(): Cannot close Connection\n"
                        + e.toString());}
            }
        }
        return result;
    }


    /**
     * Returns how many surveys have been created within a given time period.
     */
    public long getSurveysCreatedCount(long startTime, long stopTime)
                throws PersistenceException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        long result = 0;

        try {
            conn = ConnectionPool2.getConnection();

            pstmt = conn.prepareStatement(surveyCountByDateQuery);

            // Same inclusive range as getSurveysCreatedByUserCount but across all creators, so for
            // the same period this count is never below any single user's count.
            pstmt.setLong(1, startTime);
            pstmt.setLong(2, stopTime);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                result = rs.getLong(1);
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("SurveyManagerDB.getSurveysCreatedCount(): "
                                    + e.toString(), pstmt);
        }
        finally {
            if (rs != null) {
                try { rs.close(); } catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getSurveysCreatedCount(): Cannot close ResultSet \n"
                        + e.toString());}
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getSurveysCreatedCount(): Cannot close PreparedStatement\n"
                        + e.toString());}
            }
            if (conn != null) {
                try {conn.close();} catch (SQLException e) {log.warn(
                    "SurveyManagerDB.getSurveysCreatedCount(): Cannot close Connection\n"
                        + e.toString());}
            }
        }
        return result;
    }


    //---------------------------------------------------------------------------------------------------
    // ----------------------------  Section of private methods ------------------------------------------
    //---------------------------------------------------------------------------------------------------

   /**
    * Adds  all children to the Folder.
    */
   private void addChildrenToSurveyFolder(Folder folder)
       throws PersistenceException {

       PreparedStatement pstmt = null;
       ResultSet rs = null;
       Connection conn = null;
       ListItem item  = null;

       try {
           conn = ConnectionPool2.getConnection();
           // Only direct children are read, by matching ParentGroupId to this folder's id; deeper
           // descendants are not followed here and appear as their own folders in getFolderList.
           pstmt = conn.prepareStatement(childGroupsQuery);

           // set parent folder id
           pstmt.setLong(1, folder.getFolderId());

           rs = pstmt.executeQuery();

           while (rs.next()) {
               // Columns are read by name here, unlike the index-based reads elsewhere in this
               // class, so reordering this select list does not change the result.
               item = new ListItem(rs.getLong("SurveyGroupId"),
                       rs.getString("GroupTitle"));
               folder.addChild(item);
           }
       }
       catch (SQLException e) {
           throw new PersistenceException("SurveyManagerDB.addChildrenToSurveyFolder(): "
                              + e.toString(), pstmt);
       }
       finally {
           if (rs != null) {
               try { rs.close(); } catch (SQLException e) {log.warn(
                   "SurveyManagerDB.addChildrenToSurveyFolder(): Cannot close ResultSet\n"
                       + e.toString());}
           }
           if (pstmt != null) {
               try { pstmt.close(); } catch (SQLException e) {log.warn(
                   "SurveyManagerDB.addChildrenToSurveyFolder(): Cannot close PreparedStatement\n"
                       + e.toString());}
           }
           if (conn != null) {
               try {conn.close();} catch (SQLException e) {log.warn(
                   "SurveyManagerDB.addChildrenToSurveyFolder(): Cannot close Connection\n"
                       + e.toString());}
           }
       }
   }


   /**
    * Adds all surveys to folder.
    */
   private void addSurveysToSurveyFolder(Folder folder, HashMap usersMap)
       throws PersistenceException
   {
       PreparedStatement pstmt = null;
       ResultSet rs = null;
       Connection conn = null;
       ListItem item  = null;

       // Both queries run on this one connection: surveys first, then their date attributes. The
       // order matters because the second pass finds each survey by id among those already added
       // to the folder.
       try {
           //get new connection
           conn = ConnectionPool2.getConnection();

           // first it is used to load all surveys associated to folder by conditions
           pstmt = conn.prepareStatement(surveysInGroupQuery);
           pstmt.setLong(1, folder.getFolderId());
           rs = pstmt.executeQuery();
           // Columns map to SurveyId, SurveyName, ContentType, CreatedBy and CreatedDate. Numeric
           // values are stored as strings, so CreatedBy 42 becomes "42", while ContentType goes
           // through the single-argument setAttribute as an Integer.
           while (rs.next()) {
               item = new ListItem(rs.getLong(1), rs.getString(2));
               item.setAttribute(new Integer(rs.getInt(3)));
               item.setAttribute("created by",rs.getLong(4)+"");
               item.setAttribute("created date",rs.getLong(5)+"");
               // Resolves CreatedBy through the shared user map; see getUserLoginName for the -3
               // and unknown-user cases.
               item.setAttribute("login", getUserLoginName(usersMap, rs.getLong(4)));
               folder.addSurvey(item);
           }
           // Closed here before pstmt and rs are reassigned, because the finally block only sees
           // the second statement and result set.
           rs.close();
           pstmt.close();


           // next query. It is used to load start and stop dates from surveys.
           pstmt = conn.prepareStatement(surveyDatesQuery);
           pstmt.setLong(1, folder.getFolderId());
           rs = pstmt.executeQuery();
           while (rs.next()) {
               // Add start dates and stop dates to surveys

               item = folder.findSurvey(rs.getLong(1));
               // Skips date rows whose survey was not added in the first pass.
               if (item == null) {continue;}
               // Only the two attribute names the query selects are handled, and the value comes
               // from LongValue, stored as a string. A survey with no such rows simply gets no
               // start or stop date attribute.
               if ("start date".equals(rs.getString(4))) {
                   item.setAttribute("start date",rs.getLong(2)+"");
               }
               else if ("stop date".equals(rs.getString(4))) {
                   item.setAttribute("stop date",rs.getLong(2)+"");
               }
           }
       }
       catch (SQLException e) {
           throw new PersistenceException("SurveyManagerDB.addSurveysToSurveyFolder(): "
                               + e.toString(), pstmt);
       }
       finally {
           if (rs != null) {
               try { rs.close(); } catch (SQLException e) {log.warn(
                   "SurveyManagerDB.addSurveysToSurveyFolder(): Cannot close ResultSet \n"
                       + e.toString());}
           }
           if (pstmt != null) {
               try { pstmt.close(); } catch (SQLException e) {log.warn(
                   "SurveyManagerDB.addSurveysToSurveyFolder(): Cannot close PreparedStatement\n"
                       + e.toString());}
           }
           if (conn != null) {
               try {conn.close();} catch (SQLException e) {log.warn(
                   "SurveyManagerDB.addSurveysToSurveyFolder(): Cannot close Connection\n"
                       + e.toString());}
           }
       }
   }


    /**
     * Returns user's login name for given user id.
     */
    private String getUserLoginName(HashMap usersMap, long userId) {
        // -3 is the id of the system import user
        if (userId == -3L) {return "SystemImportUser";}
        // The lookup uses a Long key, so it only finds entries the map holds under Long keys; a
        // user missing from the map yields an empty string rather than null.
        ListItem user = (ListItem)usersMap.get(new Long(userId));
        if (user == null) {
            return "";
        }
        return user.getListItemName(); // login name
    }

}
