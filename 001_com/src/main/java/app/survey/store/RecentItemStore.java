/*
 * Keeps a per-user list of recently used items in a database table and replaces the whole list on
 * each save. Callers pass and get back lists of five-element String arrays holding icon path,
 * label, url, resource id and resource type, so the output of loadRecentItems has the same layout
 * saveRecentItems reads. Each public method borrows its own connection from ConnectionPoolManager
 * and closes its statement and connection in a finally block. saveRecentItems calls
 * deleteRecentItems before inserting, so the stored rows reflect only the latest list.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import errors.SurveyException;

/**
 * This class stores the items used most recently by a user.
 */
public class RecentItemStore
{
   private static final String insertSql =
      "INSERT INTO OPS_RecentItem(RecentItemId, UserId, ItemIndex, IconPath, Label, Url, " +  
      "ResourceId, ResourceType) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
   private static final String selectSql = 
      "SELECT	IconPath, Label, Url, ResourceId, ResourceType " +
      "FROM	OPS_RecentItem " +
      "WHERE 	UserId = ? " +
      "ORDER BY ItemIndex";
   private static final String deleteSql = 
      "DELETE FROM OPS_RecentItem " +
      "WHERE UserId = ?";
   private static final Logger logger = Logger.getLogger(StringTable.get(3181));
	
	public final static int DEBUG = 0;
	public final static int EXECUTE_QUERY = 1;
	public final static int EXECUTE_UPDATE = 2;
	public final static int GET = 3;
	public final static int GET_LOGGER = 4;
   
	// Default constructor
	public RecentItemStore()
	{
	}//constructor
   
   /**
    * Stores a list of recent items, each a String array of icon path, label, url, resource id and resource type
    *
    * @param recentItems ArrayList - A list items and their names/details that have been used recently by a user
    * @exception SurveyException
    */
   public void saveRecentItems(long userId, ArrayList recentItems) throws SurveyException
   {
      // Both handles start as null so the finally block can tell which of them were actually
      // opened and need closing.
      Connection con = null;
      PreparedStatement pstmt = null;

      try
      {
         // This connection is used only for id allocation and the inserts; the delete below opens
         // and closes a separate one through deleteRecentItems.
         con = ConnectionPoolManager.openConnection();
         
         /** We delete the current the list of recent items in the database
          *  before inserting the current list
          */
        
         this.deleteRecentItems(userId);
         
         // The loop index is also the stored rank, so a null entry is skipped but still uses up a
         // position: for the list [a, null, b], a is stored with rank 0 and b with rank 2.
         for (int i = 0; i < recentItems.size(); i++)
         {
         	// Each element must be a String[], or a ClassCastException is raised; an array with
         	// fewer than five entries raises ArrayIndexOutOfBoundsException. Neither is caught by
         	// the SQLException handler below.
         	String[] items = (String[])recentItems.get(i);
            
            if(items != null)
            {
            	String iconPath = items[0];
            	String label = items[1];
            	String url = items[2];
            	// Resource id and type arrive as text and are converted to numbers here, while
            	// loadRecentItems hands them back as strings.
            	long resourceId = Utilities.parseLong(items[3],0L);
                int resourceType = Utilities.parseInt(items[4],0);
                // A new row id is drawn on the same connection for every item, before that item's
                // statement is prepared.
                long id = SequenceIdAllocator.nextId(con, 55);
            	// A fresh statement is prepared, used and closed for each item, with parameters 1
            	// to 8 bound as row id, user id, rank, icon path, label, url, resource id and
            	// resource type.
            	pstmt = con.prepareStatement(StringTable.get(119233));
            	
            	pstmt.setLong(1, id);
            	pstmt.setLong(2, userId);
                pstmt.setInt(3, i); // rank
                pstmt.setString(4, iconPath);
                pstmt.setString(5, label);
                pstmt.setString(6, url);
                pstmt.setLong(7, resourceId);
                pstmt.setInt(8, resourceType);
                
                pstmt.executeUpdate();
                pstmt.close();
            	// Nulling the handle right after closing it keeps the finally block from closing
            	// it a second time. It also means that a failure before the next statement is
            	// prepared passes null, not a closed statement, to SurveyException.
            	pstmt = null;
            }//end if
         }//for
         
         // The count logged is the size of the list passed in, including null entries that were
         // skipped.
         if(logger.isDebugEnabled())
         logger.debug(new StringBuffer().append(StringTable.get(119373)).append(recentItems.size()).append(StringTable.get(119407)).append(userId).toString());
      }//try
      catch(SQLException e)
      {
         // SQL failures are rethrown as SurveyException together with the statement in use, which
         // is null when no statement was open at the time.
         throw new SurveyException(new StringBuffer().append(StringTable.get(119373)).append(e.toString()).toString(),pstmt);
      }
      finally
      {
         // Close failures are only logged, so they cannot replace an exception already leaving the
         // try block.
         if(pstmt != null)
         {
            try 
            {
            	pstmt.close();
            }
            
            catch(SQLException sqle2)
            {
            	logger.warn(new StringBuffer().append(StringTable.get(119448)).append(sqle2.toString()).toString());
            }
         }
         
         if(con != null)
         {
            try 
            {
            	con.close();
            }
            catch(SQLException sqle2)
            {            	
            	logger.warn(new StringBuffer().append(StringTable.get(119513)).append(sqle2.toString()).toString());
            }
         }
      }//finally
   }//saveRecentItems
   
   /** Returns the recent items of a user in item order
    *
     * @param userId long
     * @return ArrayList of String arrays
     * @throws SurveyException
     */
   public ArrayList loadRecentItems(long userId) throws SurveyException
   {
	   Connection con = null;
       PreparedStatement pstmt = null;
       ResultSet rs = null;
       
       try
       {
    	   con = ConnectionPoolManager.openConnection();
    	   // i is the next parameter index, and only the user id is bound.
    	   int i = 1;
    	   // The list is created before the query runs, so a user with no stored items gets an
    	   // empty list rather than null.
    	   ArrayList vec = new ArrayList();
    	   pstmt = con.prepareStatement(StringTable.get(118872));
    	   pstmt.setLong(i++, userId);
    	   
    	   rs = pstmt.executeQuery();
    	   
    	   while (rs.next())
    	   {
    		   // Columns 1 to 5 fill positions 0 to 4 in the order saveRecentItems expects, and
    		   // every value, including resource id and type, is kept as a string.
    		   String[] result = new String[5];
    		   
    		   String iconPath = rs.getString(1);
    		   String label = rs.getString(2);
    		   String url = rs.getString(3);
    		   String resourceId =  rs.getString(4);
    		   String resourceType =  rs.getString(5);
    		   result[0] = iconPath;
    		   result[1] = label;
    		   result[2] = url;
    		   result[3] = resourceId;
    		   result[4] = resourceType;
    		   
    		   vec.add(result);
    	   }//while rs.next
    	   
    	   if(logger.isDebugEnabled())
            logger.debug(new StringBuffer().append(StringTable.get(118983)).append(vec.size()).append(StringTable.get(119016)).append(userId).toString());
    	   // Returning from inside the try still runs the finally block, so the result set,
    	   // statement and connection are closed before the caller gets the list.
    	   return vec;
       }//try
       catch(SQLException e)
       {
    	   throw new SurveyException(new StringBuffer().append(StringTable.get(118983)).append(e.toString()).toString(),pstmt);
       }//catch
       finally
       {
    	   // Resources are closed in reverse order of opening: first the result set, then the
    	   // statement, then the connection.
    	   if(rs != null)
    	   {
    		   try { rs.close(); }
    		   catch(SQLException sqle2)
    		   {
            logger.warn(new StringBuffer().append(StringTable.get(119057)).append(sqle2.toString()).toString());
    		   }
    	   }
    	   
    	   if(pstmt != null)
    	   {
    		   try {pstmt.close(); }
    		   catch(SQLException sqle2)
    		   {
            logger.warn(new StringBuffer().append(StringTable.get(119114)).append(sqle2.toString()).toString());
    		   }
    	   }
    	   
    	   if(con != null)
    	   {
    		   try{ con.close(); }
    		   catch(SQLException sqle2)
    		   {
            logger.warn(new StringBuffer().append(StringTable.get(119178)).append(sqle2.toString()).toString());
    		   }
    	   }
       }      
   }//loadRecentItems
   
   /**
    * Deletes the rows of a user from the OPS_RecentItem table
    * @throws SurveyException
    */
   
   public void deleteRecentItems(long userId) throws SurveyException
   {
	   Connection con = null;
       PreparedStatement pstmt = null;
       // Number of rows removed, which is used only in the debug message and is zero when the user
       // had no stored items.
       int numrow = 0;
       try
       {
    	   // The connection is opened here and closed in finally, so when saveRecentItems calls
    	   // this method the delete runs on a separate connection from the one used for the
    	   // inserts.
    	   con = ConnectionPoolManager.openConnection();
    	   int i = 1;
    	   pstmt = con.prepareStatement(StringTable.get(118628));
    	   pstmt.setLong(i++,userId);
    	   numrow = pstmt.executeUpdate();
    	   
    	   if(logger.isDebugEnabled())
           logger.debug(new StringBuffer().append(StringTable.get(118672)).append(numrow).append(StringTable.get(118707)).append(userId).toString());
       }
       catch(SQLException e)
       {
    	   throw new SurveyException(new StringBuffer().append(StringTable.get(118672)).append(e.toString()).toString(),pstmt);
       }
       finally
       {
    	   if(pstmt != null)
    	   {
    		   try { pstmt.close(); }
    		   catch(SQLException sqle2)
    		   {
               logger.warn(new StringBuffer().append(StringTable.get(118749)).append(sqle2.toString()).toString());
    		   }
    	   }
    	   
    	   if(con != null)
    	   {
    		   try{ con.close(); }
    		   catch(SQLException sqle2)
    		   {
               logger.warn(new StringBuffer().append(StringTable.get(118815)).append(sqle2.toString()).toString());
    		   }
    	   }
       }
   }//deleteRecentItems
}//class
