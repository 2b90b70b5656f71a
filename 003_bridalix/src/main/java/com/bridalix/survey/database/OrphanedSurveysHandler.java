/*
 * Finds surveys whose group id is 0 and folders whose parent id is 0, and moves them under a
 * folder found by a fixed title or newly created. handle first counts orphans, then gets or
 * creates the folder, then runs two UPDATEs. Errors are logged rather than thrown to the caller.
 * Each database helper opens its own pooled connection and closes it in finally.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * OrphanedSurveysHandler is used to check and assign parent id for orphaned surveys and
 * folders.
 */
public class OrphanedSurveysHandler {

	private static Logger log = Logger.getLogger(OrphanedSurveysHandler.class.getName());
	private static final String insertGroupSql =
		"INSERT INTO OPS_SurveyGroup (SurveyGroupId, "
			+ "GroupTitle, ParentGroupId, Description, SortBy, CreatedDate) VALUES (?, ?, ?, ?, ?, ?)";

	private static final String selectGroupIdByTitleSql =
		"SELECT SurveyGroupId FROM OPS_SurveyGroup WHERE GroupTitle = ?";

	/**
	 * Bound with 0L by hasOrphans, so it counts surveys with no group.
	 */
	private static final String countOrphanSurveysSql =
		"SELECT COUNT(*) FROM OPS_Survey WHERE SurveyGroupId = ?";

	/**
	 * Rows whose own id is not positive are excluded from the orphan count.
	 */
	private static final String countOrphanGroupsSql =
		"SELECT COUNT(*) FROM OPS_SurveyGroup WHERE ParentGroupId = ? AND SurveyGroupId > 0";

	private static final String updateOrphanSurveysSql =
		"UPDATE OPS_Survey SET SurveyGroupId = ? WHERE SurveyGroupId = 0";

	/**
	 * Uses the same SurveyGroupId > 0 filter as the count, so only rows that were counted are
	 * moved.
	 */
	private static final String updateOrphanGroupsSql =
		"UPDATE OPS_SurveyGroup SET ParentGroupId = ? WHERE ParentGroupId = 0 AND SurveyGroupId > 0";

	/**
	 * The title is both the lookup key and the display name; changing it means an existing folder
	 * is no longer found and a new one is created.
	 */
	private static final String orphanFolderTitle = "[Orphaned Surveys and Folders]";
	private static final String orphanFolderDescription =
		"\n\nThis folder contains surveys and folders "
			+ "that have been found in the database without parent folder id.\n\n";

	/**
	 *  Perform check for orphaned surveys and folders
	 */
	public static void handle() {
		try {
			if (!OrphanedSurveysHandler.hasOrphans()) {
				return; // Nothing to do
			}
			// A failed lookup or creation returns -1, which is then passed on as the parent id.
			long orphanFodlerId = OrphanedSurveysHandler.getFolderIdOrphanedSurveys();
			log.info("Set parent for orphaned surveys and folders to " + orphanFodlerId);
			setParentForOrphanedSurveysAndFolders(orphanFodlerId);
		} catch (Exception ex) {
			log.error("OrphanedSurveysHandler.handle(): " + Utilities.getStackTraceAsString(ex));
		}
	}

	/**
	 * Returns true if either count is positive. Any exception is logged and gives false, so handle
	 * then does nothing.
	 */
	private static boolean hasOrphans() {
		try {
			int orphanedSurveys =
				DatabaseUtils.queryIntForId(null, OrphanedSurveysHandler.countOrphanSurveysSql, 0L);
			int orphanedFolders =
				DatabaseUtils.queryIntForId(null, OrphanedSurveysHandler.countOrphanGroupsSql, 0L);
			if (orphanedSurveys > 0) {
				log.warn("Found orphaned surveys: " + orphanedSurveys);
			}
			if (orphanedFolders > 0) {
				log.warn("Found orphaned folders: " + orphanedFolders);
			}
			if (orphanedFolders > 0 || orphanedSurveys > 0) {
				return true;
			}
		} catch (Exception ex) {
			log.error("Unable to check for orphaned surveys and folders: " + Utilities.getStackTraceAsString(ex));
		}
		return false;
	}	

	/**
	 * Check parent ID for surveys and folders. If parent ID not set, then set it to
	 * Orphan Folder ID
	 */
	private static void setParentForOrphanedSurveysAndFolders(long orphanFolderId) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = ConnectionPool2.getConnection();
			// Set parent for orphan surveys
			pstmt = con.prepareStatement(updateOrphanSurveysSql);
			pstmt.setLong(1, orphanFolderId);
			pstmt.executeUpdate();
			pstmt.close();
			// Nulling after close keeps finally from closing this statement again if preparing the
			// second one throws.
			pstmt = null;
			// Set parent for orphan folders
			pstmt = con.prepareStatement(updateOrphanGroupsSql);
			pstmt.setLong(1, orphanFolderId);
			pstmt.executeUpdate();
		} catch (SQLException ex) {
			log.error("Unable to set parent id for orphaned surveys and folders: " + Utilities.getStackTraceAsString(ex));
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.setParentForOrphanedSurveysAndFolders(): Cannot close PreparedStatement\n"
							+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.setParentForOrphanedSurveysAndFolders(): Cannot close Connection\n"
							+ e.toString());
				}
			}
		}
	}

	/**
	 * Get or create special orphan folder for orphaned surveys and folders
	 * 
	 * @return Id of "Orphaned Surveys and Folders" folder
	 */
	private static long getFolderIdOrphanedSurveys() {
		// A positive id means the folder row exists; 0 from the lookup means no row, so the folder
		// is created.
		try {
			long orphanFolderId = getFolderIdOrphanedSurveysFromDB();
			if (orphanFolderId > 0) {
				log.info("Folder id for " + orphanFolderTitle + " is " + orphanFolderId);
				return orphanFolderId;
			}
			return createFolderForOrphanedSurveys();
		} catch (Exception ex) {
			log.error(
				"Unable to get folder for orphaned surveys and folders. \n OrphanedSurveysHandler.getFolderIdOrphanedSurveys(): "
					+ Utilities.getStackTraceAsString(ex));
		}
		return -1;
	}

	/**
	 * Returns the id of the first row with the title, or 0 when none matches; closes result set,
	 * statement and connection in that order.
	 */
	private static long getFolderIdOrphanedSurveysFromDB() throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();
			pstmt = con.prepareStatement(selectGroupIdByTitleSql);
			pstmt.setString(1, orphanFolderTitle);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0;
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.getFolderIdOrphanedSurveysFromDB(): Cannot close ResultSet\n"
							+ e.toString());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.getFolderIdOrphanedSurveysFromDB(): Cannot close PreparedStatement\n"
							+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.getFolderIdOrphanedSurveysFromDB(): Cannot close Connection\n"
							+ e.toString());
				}
			}
		}
	}

	/**
	 * The id comes from SequenceManager.nextId(5). The row is inserted with parent -1, SortBy 1
	 * and the current time. Only after that is the resource name registered and a ListItem added
	 * to the folder fetched for id -1 as the system user. Exceptions propagate to
	 * getFolderIdOrphanedSurveys, which turns them into -1.
	 */
	private static long createFolderForOrphanedSurveys() throws SQLException {
		PreparedStatement pstmt = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();
			long orphanFolderId = SequenceManager.nextId(5);
			log.info("Create " + orphanFolderTitle + " with id " + orphanFolderId);
			pstmt = con.prepareStatement(insertGroupSql);
			pstmt.setLong(1, orphanFolderId);
			pstmt.setString(2, orphanFolderTitle);
			pstmt.setLong(3, -1);
			pstmt.setString(4, orphanFolderDescription);
			pstmt.setInt(5, 1);
			pstmt.setLong(6, TimeUtil.getLongTime());
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			ResourceNameManager.setResourceName(2, orphanFolderId, orphanFolderTitle);
			SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), -1L)
				.addItem(new ListItem(orphanFolderId, orphanFolderTitle));
			return orphanFolderId;
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.createFolderForOrphanedSurveys(): Cannot close PreparedStatement\n"
							+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn(
						"OrphanedSurveysHandler.createFolderForOrphanedSurveys(): Cannot close Connection\n"
							+ e.toString());
				}
			}
		}
	}
}
