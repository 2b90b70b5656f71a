/*
 * Gathers database rows that queries report as orphaned into one folder. First it runs two integer
 * queries and stops unless either result is positive. Then it looks up a folder by a fixed title
 * string from StringTable, creating the folder if no row matches, and runs two updates that bind
 * that folder's id. Each step opens and closes its own pooled connection, so the steps share
 * nothing but the folder id passed between them. Failures are logged rather than thrown out of
 * fixOrphans.
 */
package app.survey.store;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import strings.StringTable;

public class OrphanFolderFixer
{
    private static final Logger logger = Logger.getLogger(StringTable.get(2826));

    private static final String INSERT_FOLDER_SQL =
        "INSERT INTO OPS_SurveyGroup " +
        "(SurveyGroupId, GroupTitle, ParentGroupId, Description, SortBy, CreatedDate) " +
        "VALUES " +
        "(?, ?, ?, ?, ?, ?)";

    private static final String SELECT_FOLDER_BY_TITLE_SQL =
        "SELECT SurveyGroupId FROM OPS_SurveyGroup WHERE GroupTitle = ?";

    private static final String COUNT_SURVEYS_IN_FOLDER_SQL =
        "SELECT COUNT(*) FROM OPS_Survey WHERE SurveyGroupId = ?";

    private static final String COUNT_CHILD_FOLDERS_SQL =
        "SELECT COUNT(*) FROM OPS_SurveyGroup WHERE ParentGroupId = ? AND SurveyGroupId > 0";

    private static final String UPDATE_SURVEY_FOLDER_SQL =
        "UPDATE OPS_Survey SET SurveyGroupId = ? WHERE SurveyGroupId = 0";

    private static final String UPDATE_CHILD_FOLDER_PARENT_SQL =
        "UPDATE OPS_SurveyGroup SET ParentGroupId = ? WHERE ParentGroupId = 0 AND SurveyGroupId > 0";

    private static final String ORPHAN_FOLDER_TITLE = "[Orphaned Surveys and Folders]";
    
    private static final String ORPHAN_FOLDER_DESCRIPTION =
        "\n\nThis folder contains surveys and folders that have been found in the database without parent folder id.\n\n";
    
    // Collects surveys and folders without a parent folder into one dedicated folder.
    public static void fixOrphans()
    {
        try
        {
            // Returns early when hasOrphans finds nothing or fails, so no folder is created when
            // both results are zero.
            if ( !hasOrphans() )
                return;
            
            // Yields an existing id, a newly created one, or -1 when the lookup or creation threw.
            long folderId = getOrCreateOrphanFolder();
            logger.info(StringTable.get(179174) + folderId);
            
            moveOrphansToFolder(folderId);
        }
        catch (Exception e)
        {
            // Catches anything from the three steps so callers never see an exception; the stack
            // trace goes to the log.
            logger.error(StringTable.get(179222) + Utilities.getStackTraceAsString(e));
        }
    }
    
    private static boolean hasOrphans()
    {
        try
        {
            // Both queries bind 0 as their single long parameter; for example, results of 3 and 0
            // log one warning and return true.
            int orphanSurveys = SqlHelper.queryIntByLong(null, StringTable.get(178934), 0);
            int orphanFolders = SqlHelper.queryIntByLong(null, StringTable.get(178990), 0);
            
            if ( orphanSurveys > 0 )
                logger.warn(StringTable.get(179073) + orphanSurveys);
            
            if ( orphanFolders > 0 )
                logger.warn(StringTable.get(179098) + orphanFolders);
    
            if ( orphanFolders > 0 || orphanSurveys > 0 )
                return true;
        }
        catch (Exception e)
        {
            // Any query failure counts as finding nothing, which makes fixOrphans skip the run.
            logger.error(StringTable.get(179123) + Utilities.getStackTraceAsString(e));
        }
        
        return false;
    }
    
    private static void moveOrphansToFolder(long folderId)
    {
        PreparedStatement pstmt = null;
        Connection conn = null;
        try
        {
            conn = ConnectionPoolManager.openConnection();
            // Both updates run on the same connection and bind folderId as parameter 1.
            pstmt = conn.prepareStatement(StringTable.get(178535));
            pstmt.setLong(1, folderId);
            pstmt.executeUpdate();
            
            pstmt.close();
            // Nulling after close keeps the finally block from closing this statement twice; if
            // the second prepare throws, only the connection is left to close.
            pstmt = null;
            
            pstmt = conn.prepareStatement(StringTable.get(178599));
            pstmt.setLong(1, folderId);
            pstmt.executeUpdate();
        }
        catch (SQLException e)
        {
            // SQL errors are logged and swallowed, and an update that already ran is not undone by
            // this method.
            logger.error(StringTable.get(178875) + Utilities.getStackTraceAsString(e));
        }
        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(178690) + e.toString());
                }
            }

            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(178786) + e.toString());
                }
            }            
        }        
    }
    
    private static long getOrCreateOrphanFolder()
    {
        try
        {
        	// findOrphanFolderId returns 0 when no row matches, so any positive id means the
        	// folder exists and is reused; for example, 42 is returned at once.
        	long folderId = findOrphanFolderId();
            if ( folderId > 0 )
            {
                logger.info(StringTable.get(178375) + folderId);
                return folderId;
            }
            
            folderId = createOrphanFolder();
            return folderId;
        }
        catch (Exception e)
        {
            // Errors from lookup or creation end here, with -1 as the failure value.
            logger.error(StringTable.get(178424) + Utilities.getStackTraceAsString(e));
        }
        
        return -1;
    }
    
    private static long findOrphanFolderId() throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            conn = ConnectionPoolManager.openConnection();
            pstmt = conn.prepareStatement(StringTable.get(178054));
            // Binds the same StringTable entry that createOrphanFolder stores as the title, so a
            // folder made on one run is found on the next.
            pstmt.setString(1, StringTable.get(177744));
            rs = pstmt.executeQuery();
            
            // Only the first matching row is read; with duplicate titles, whichever row the
            // database returns first wins.
            if (rs.next())
            	return rs.getLong(1);            
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(178117) + e.toString());
                }
            }
            
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(178200) + e.toString());
                }
            }

            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(178291) + e.toString());
                }
            }            
        }
        
        // 0 signals no match, and getOrCreateOrphanFolder treats only positive ids as found.
        return 0;
    }
    
    private static long createOrphanFolder() throws Exception
    {
        PreparedStatement pstmt = null;
        Connection conn = null;
        try
        {
            conn = ConnectionPoolManager.openConnection();
            // Exceptions here and below propagate to getOrCreateOrphanFolder after the finally
            // block closes whatever was opened.
            long id = SequenceGenerator.nextId(5);
            logger.info(StringTable.get(177566) + id);
            
            long time = SystemClock.getCurrentTime();
            
            pstmt = conn.prepareStatement(StringTable.get(177613));
            pstmt.setLong(1, id);
            pstmt.setString(2, StringTable.get(177744));
            // Parent id -1 matches the folder listing fetched below, where the new entry is added.
            pstmt.setLong(3, -1);
            pstmt.setString(4, StringTable.get(177775));
            pstmt.setInt(5, 1);
            pstmt.setLong(6, time);
            pstmt.executeUpdate();
            pstmt.close();
            // Closed here before the name and listing calls, so the finally block only closes it
            // when the insert path threw.
            pstmt = null;
            
            // After the row insert, the title is registered with ResourceNameManager and added to
            // the listing SurveyManager2 returns for folder -1 as the system user; if either call
            // throws, the inserted row stays in the table.
            ResourceNameManager.setResourceName(2, id, StringTable.get(177744));
            
            SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), -1).addItem(new ListItem(id, StringTable.get(177744)));
            
            return id;
        }
        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(177883) + e.toString());
                }
            }

            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    logger.warn(StringTable.get(177972) + e.toString());
                }
            }
        }
    }
}
