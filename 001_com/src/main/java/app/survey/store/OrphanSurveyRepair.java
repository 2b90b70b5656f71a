/*
 * Finds surveys and folders that have no parent folder and moves them into one dedicated folder.
 * repairOrphans first asks hasOrphans whether any exist. findOrCreateOrphanFolder then looks that
 * folder up by title or inserts it, and moveOrphansInto points the orphaned rows at its id. Each
 * step opens and closes its own pooled connection, so the steps share no transaction. Exceptions
 * are logged rather than propagated to the caller.
 */
package app.survey.store;

import strings.StringTable;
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

/**
 * Repairs surveys and survey folders found in the database
 * without a parent folder.
 */
public class OrphanSurveyRepair {

	private static final Logger logger = Logger.getLogger(StringTable.get(485));
	
	private static final String INSERT_GROUP_SQL =
			"INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, Description, SortBy, CreatedDate) VALUES (?, ?, ?, ?, ?, ?)";

	private static final String SELECT_GROUP_ID_SQL =
			"SELECT SurveyGroupId FROM OPS_SurveyGroup WHERE GroupTitle = ?";

	private static final String COUNT_SURVEYS_SQL =
			"SELECT COUNT(*) FROM OPS_Survey WHERE SurveyGroupId = ?";

	private static final String COUNT_CHILD_GROUPS_SQL =
			"SELECT COUNT(*) FROM OPS_SurveyGroup WHERE ParentGroupId = ? AND SurveyGroupId > 0";

	private static final String MOVE_SURVEYS_SQL =
			"UPDATE OPS_Survey SET SurveyGroupId = ? WHERE SurveyGroupId = 0";

	private static final String MOVE_GROUPS_SQL =
			"UPDATE OPS_SurveyGroup SET ParentGroupId = ? WHERE ParentGroupId = 0 AND SurveyGroupId > 0";
	
	
	private static final String ORPHAN_TITLE = "[Orphaned Surveys and Folders]"; 
	
	private static final String ORPHAN_DESCRIPTION =
			"\n\nThis folder contains surveys and folders that have been found in the database without parent folder id.\n\n";


	/**
	 * Returns early when nothing is orphaned, so the folder is created only when there is
	 * something to put in it. Because hasOrphans reports false on any error, a failed check also
	 * skips the whole repair.
	 */
	public static void repairOrphans() {
		try {
			if (! hasOrphans())
				return;
			long groupId = findOrCreateOrphanFolder();
			logger.info(StringTable.get(265844) + groupId);
			moveOrphansInto(groupId);
		} catch (Exception e) {
			logger.error(StringTable.get(265892) + Utilities.getStackTraceAsString(e));
		}
	}

	private static boolean hasOrphans() {
		try {
			// Both count queries bind 0L as their only parameter. Either count above zero is
			// enough to start the repair, and each nonzero count is logged as a warning.
			int orphanSurveys = QueryHelper.queryInt(null, StringTable.get(265604), 0L);
			int orphanGroups = QueryHelper.queryInt(null, StringTable.get(265660), 0L);
			if (orphanSurveys > 0)
				logger.warn(StringTable.get(265743) + orphanSurveys);
			if (orphanGroups > 0)
				logger.warn(StringTable.get(265768) + orphanGroups);
			if (orphanGroups > 0 || orphanSurveys > 0)
				return true;
		} catch (Exception e) {
			logger.error(StringTable.get(265793) + Utilities.getStackTraceAsString(e));
		}
		// Reached both when the counts are zero and when a query throws, so a database error reads
		// as "no orphans".
		return false;
	}


	/**
	 * Runs two updates on one connection, each binding groupId as its only parameter. Closing and
	 * nulling ps between them lets the variable be reused while the finally block closes only what
	 * is still open. If the first update throws, the second is not attempted and the error is only
	 * logged.
	 */
	private static void moveOrphansInto(long groupId) {
		PreparedStatement ps = null;
		Connection connection = null;
		try {
			connection = ConnectionPoolManager.openConnection();
			ps = connection.prepareStatement(StringTable.get(265205));
			ps.setLong(1, groupId);
			ps.executeUpdate();
			ps.close();
			ps = null;
			ps = connection.prepareStatement(StringTable.get(265269));
			ps.setLong(1, groupId);
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(StringTable.get(265360) + Utilities.getStackTraceAsString(e));
		} finally {
			if (ps != null)
				try { ps.close(); } catch (SQLException e) { logger.warn(StringTable.get(265419) + e.toString()); }
			if (connection != null)
				try { connection.close(); } catch (SQLException e) { logger.warn(StringTable.get(265515) + e.toString()); }
		}
	}

	/**
	 * A lookup id above zero is reused; zero or below means no folder exists, so a new one is
	 * created. If either path throws, the error is logged and -1 is returned, which repairOrphans
	 * hands to moveOrphansInto unchanged.
	 */
	private static long findOrCreateOrphanFolder() {
		try {
			long existingId = findOrphanFolderId();
			if (existingId > 0) {
				logger.info(StringTable.get(265045) + existingId);
				return existingId;
			}
			return createOrphanFolder();
		} catch (Exception e) {
			logger.error(StringTable.get(265094) + Utilities.getStackTraceAsString(e));
			return -1;
		}
	}

	/**
	 * Binds the folder title as the lookup key and returns the id from the first row, or 0 when no
	 * row matches. If several folders share the title, whichever row the database returns first
	 * wins. SQL errors propagate to findOrCreateOrphanFolder after the finally block closes the
	 * resources.
	 */
	private static long findOrphanFolderId() throws SQLException {
		PreparedStatement ps = null;
		ResultSet result = null;
		Connection connection = null;
		try {
			connection = ConnectionPoolManager.openConnection();
			ps = connection.prepareStatement(StringTable.get(264724));
			ps.setString(1, StringTable.get(264414));
			result = ps.executeQuery();
			if (result.next())
				return result.getLong(1);
			return 0L;
		} finally {
			if (result != null)
				try { result.close(); } catch (SQLException e) { logger.warn(StringTable.get(264787) + e.toString()); }
			if (ps != null)
				try { ps.close(); } catch (SQLException e) { logger.warn(StringTable.get(264870) + e.toString()); }
			if (connection != null)
				try { connection.close(); } catch (SQLException e) { logger.warn(StringTable.get(264961) + e.toString()); }
		}
	}

	/**
	 * Allocates a new id and inserts the folder row with parent -1, sort value 1 and the current
	 * time as creation date. It then registers the name and adds the folder to the system user's
	 * folder -1, the same value used as its stored parent.
	 */
	private static long createOrphanFolder() throws Exception {
		PreparedStatement ps = null;
		Connection connection = null;
		try {
			connection = ConnectionPoolManager.openConnection();
			long groupId = SequenceIdAllocator.nextId(5);
			logger.info(StringTable.get(264236) + groupId);
			ps = connection.prepareStatement(StringTable.get(264283));
			ps.setLong(1, groupId);
			ps.setString(2, StringTable.get(264414));
			ps.setLong(3, -1L);
			ps.setString(4, StringTable.get(264445));
			ps.setInt(5, 1);
			ps.setLong(6, SystemClock.getCurrentTime());
			ps.executeUpdate();
			ps.close();
			ps = null;
			// The lookup cache and the system user's folder -1 are updated after the insert. If
			// either call throws, the row already exists and the next run finds it by title.
			ResourceNameManager.setResourceName(2, groupId, StringTable.get(264414));
			SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), -1L).addItem(new ListItem(groupId, StringTable.get(264414)));
			return groupId;
		} finally {
			if (ps != null)
				try { ps.close(); } catch (SQLException e) { logger.warn(StringTable.get(264553) + e.toString()); }
			if (connection != null)
				try { connection.close(); } catch (SQLException e) { logger.warn(StringTable.get(264642) + e.toString()); }
		}
	}

}
