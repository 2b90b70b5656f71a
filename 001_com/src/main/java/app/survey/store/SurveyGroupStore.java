/*
 * Persists survey folders through pooled JDBC connections, and rebuilds a folder together with its
 * direct child folders and the surveys it holds. Every method opens its own connection and runs
 * one prepared statement. Each turns any SQLException into a SurveyException that carries that
 * statement, then closes result set, statement and connection in a finally block. Close failures
 * there are logged and swallowed so they never hide the first error. load reads the folder row
 * first and only then calls loadChildGroups and loadSurveys, which both depend on the folder id
 * already being set. Row-count mismatches are fatal on create but only logged on update and
 * delete.
 */
package app.survey.store;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Folder;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import strings.StringTable;
import errors.SurveyException;

/**
 * Handles the transfer of Folder data to and from persistent storage.
 */
public class SurveyGroupStore implements DataAccess.GroupStore {

	/**
	 * Shared by every instance; debug text is only concatenated after isDebugEnabled confirms it
	 * will be written.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.get(172245));

	private static final String INSERT_GROUP_SQL = "INSERT INTO OPS_SurveyGroup (SurveyGroupId, GroupTitle, ParentGroupId, Description, SortBy, CreatedDate) VALUES (?, ?, ?, ?, ?, ?)";

	private static final String SELECT_GROUP_SQL = "SELECT GroupTitle, ParentGroupId, Description, SortBy, CreatedDate, UpdatedDate FROM OPS_SurveyGroup WHERE SurveyGroupId = ?";

	private static final String DELETE_GROUP_SQL = "DELETE FROM OPS_SurveyGroup WHERE SurveyGroupId = ?";

	private static final String UPDATE_GROUP_SQL = "UPDATE OPS_SurveyGroup SET GroupTitle = ?, Description = ?, SortBy = ?, UpdatedDate = ? WHERE SurveyGroupId = ?";

	private static final String SELECT_CHILD_GROUPS_SQL = "SELECT SurveyGroupId, GroupTitle FROM OPS_SurveyGroup WHERE ParentGroupId = ?";

	private static final String SELECT_GROUP_SURVEYS_SQL = "SELECT SurveyId, SurveyName, ContentType, CreatedBy FROM OPS_Survey WHERE SurveyGroupId = ?";

	/**
	 * Inserts the given group into persistent storage.
	 * @throws SurveyException Contains an exception message if the group cannot be created.
	 */
	@Override
	public void create(Folder group) throws SurveyException {
		// Both argument checks run before any connection is taken, so invalid input never touches
		// the pool.
		if (group == null) {
			throw new NullPointerException(StringTable.get(174173));
		}
		// A parent id of 0 is refused, so every created folder must hang under an existing parent.
		if (group.getParentFolderId() == 0) {
			throw new IllegalArgumentException(StringTable.get(174246));
		}
		PreparedStatement sqlStmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			// The new id comes from the sequence allocator and is written into the caller's object
			// before the insert runs, so the group keeps that id even if the insert later fails.
			long id = SequenceIdAllocator.nextId(5);
			group.setId(id);
			sqlStmt = conn.prepareStatement(StringTable.get(174319));
			sqlStmt.setLong(1, id);
			sqlStmt.setString(2, group.getTitle());
			sqlStmt.setLong(3, group.getParentFolderId());
			sqlStmt.setString(4, group.getDescription());
			sqlStmt.setInt(5, group.getSortBy());
			sqlStmt.setLong(6, group.getCreatedDate());
			int rc = sqlStmt.executeUpdate();
			// Exactly one row must be inserted; 0 or 2 affected rows both raise SurveyException
			// code 2 naming the title.
			if (rc != 1) {
				throw new SurveyException(2,
						StringTable.get(174450) + group.getTitle() + StringTable.get(174498));
			}
		} catch (SQLException ex) {
			// Only SQL failures are wrapped here; the SurveyException thrown above passes straight
			// through after finally runs.
			throw new SurveyException(StringTable.get(174630) + ex.toString(),
					sqlStmt);
		} finally {
			// The statement is closed before its connection, and each close has its own try so one
			// failure cannot skip the other.
			if (sqlStmt != null) {
				try {
					sqlStmt.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(174522) + ex.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(174580) + ex.toString());
				}
			}
		}
	}

	/**
	 * Loads the group with the given id.
	 * @throws SurveyException Contains an exception message 
	 *         if the group cannot be loaded.
	 */
	@Override
	public Folder load(long id) throws SurveyException {
		// The guard avoids building the debug text when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(173705) + id);
		}
		Connection conn = null;
		PreparedStatement sqlStmt = null;
		ResultSet rs = null;
		Folder group = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			sqlStmt = conn.prepareStatement(StringTable.get(173736));
			sqlStmt.setLong(1, id);
			rs = sqlStmt.executeQuery();
			// Columns are read by position, 1 to 6, so the selected column order must match these
			// setters.
			if (rs.next()) {
				group = new Folder();
				group.setId(id);
				group.setTitle(rs.getString(1));
				group.setParentFolderId(rs.getLong(2));
				group.setDescription(rs.getString(3));
				group.setSortBy(rs.getInt(4));
				group.setCreatedDate(rs.getLong(5));
				group.setUpdatedDate(rs.getLong(6));
			} else {
				// A missing id is reported as SurveyException code 3 rather than a null return, so
				// a normal return always yields a folder.
				throw new SurveyException(3,
						StringTable.get(173861) + id + StringTable.get(173901));
			}
			// Each helper opens its own pooled connection while this method still holds its
			// connection and result set, so one load briefly uses more than one connection.
			loadChildGroups(group);
			loadSurveys(group);
			// A second row for the same id is only logged; the first row's values are kept.
			if (rs.next()) {
				logger.warn(
						StringTable.get(173928) + id + StringTable.get(173982));
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(174149) + ex.toString(),
					sqlStmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(173999) + Utilities.getStackTraceAsString(ex));
				}
			}
			if (sqlStmt != null) {
				try {
					sqlStmt.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(174046) + ex.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(174101) + ex.toString());
				}
			}
		}
		// Non-null here, because the no-row case has already thrown.
		return group;
	}

	/**
	 * Deletes the group with the specified id.
	 * @throws SurveyException Contains an exception message
	 *         if the group cannot be deleted.
	 */
	@Override
	public void delete(long id) throws SurveyException {
		Connection conn = null;
		PreparedStatement sqlStmt = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			// The repository call runs before the delete statement, so its work is done even when
			// no folder row exists to delete.
			UserRepository rm = new UserRepository();
			rm.assignUser(2, id);
			sqlStmt = conn.prepareStatement(StringTable.get(173383));
			sqlStmt.setLong(1, id);
			int rc = sqlStmt.executeUpdate();
			// Zero or several deleted rows are only logged, so deleting an unknown id completes
			// without error.
			if (rc < 1) {
				logger.warn(StringTable.get(173435) + id + StringTable.get(173468));
			} else if (rc > 1) {
				logger.warn(StringTable.get(173508) + id);
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(173679) + ex.toString(), sqlStmt);
		} finally {

			if (sqlStmt != null) {
				try {
					sqlStmt.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(173572) + ex.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(173629) + ex.toString());
				}
			}
		}
	}

	/**
	 * Updates the given group.
	 * @throws SurveyException Contains an exception message if the group cannot be updated.
	 */
	@Override
	public void update(Folder group) throws SurveyException {
		// A null group fails with NullPointerException at the first getter, after a connection is
		// opened; finally still returns it.
		Connection conn = null;
		PreparedStatement sqlStmt = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			sqlStmt = conn.prepareStatement(StringTable.get(172985));
			// Only title, description, sort order and updated date are written; parent id and
			// created date are left as stored.
			sqlStmt.setString(1, group.getTitle());
			sqlStmt.setString(2, group.getDescription());
			sqlStmt.setInt(3, group.getSortBy());
			sqlStmt.setLong(4, group.getUpdatedDate());
			sqlStmt.setLong(5, group.getId());
			int rc = sqlStmt.executeUpdate();
			// As in delete, a missing or duplicated id is logged and not thrown.
			if (rc < 1) {
				logger.warn(StringTable.get(173097) + group.getId());
			} else if (rc > 1) {
				logger.warn(StringTable.get(173163) + group.getId());
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(173357) + ex.toString(), sqlStmt);
		} finally {
			if (sqlStmt != null) {
				try {
                    sqlStmt.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(173250) + ex.toString());
                }
			}
			if (conn != null) {
				try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.warn(StringTable.get(173307) + ex.toString());
                }
			}
		}
	}

	/**
	 * Loads the child groups of the parent group.
	 * @throws SurveyException Contains an exception message if the groups cannot be loaded.
	 */
	private void loadChildGroups(Folder parent) throws SurveyException {
		// Expects parent.getId() to be set; load sets it before calling.
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(172652) + parent.getId());
		}
		Connection conn = null;
		PreparedStatement sqlStmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			sqlStmt = conn.prepareStatement(StringTable.get(172693));
			sqlStmt.setLong(1, parent.getId());
			rs = sqlStmt.executeQuery();
			ListItem item;
			while (rs.next()) {
				// Unlike load, this reads columns by names taken from the string table, so it
				// keeps working if the select order changes but not if the column names do.
				item = new ListItem(rs.getLong(StringTable.get(-19461)),
						rs.getString(StringTable.get(-2299)));
				// Each child is added only as an id and title item, not as a full folder, so no
				// recursion into grandchildren happens.
				parent.addSubFolder(item);
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(172951) + ex.toString(),
					sqlStmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(172771) + ex.toString());
				}
			}
			if (sqlStmt != null) {
				try {
					sqlStmt.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(172828) + ex.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(172893) + ex.toString());
				}
			}
		}
	}

	/**
	 * Loads the surveys in the given group.
	 * @throws SurveyException Contains an exception message if the surveys cannot be loaded.
	 */
	private void loadSurveys(Folder group) throws SurveyException {
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(172293) + group.getId());
		}
		Connection conn = null;
		PreparedStatement sqlStmt = null;
		ResultSet rs = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			sqlStmt = conn.prepareStatement(StringTable.get(172334));
			sqlStmt.setLong(1, group.getId());
			rs = sqlStmt.executeQuery();
			ListItem item;
			while (rs.next()) {
				// The third column becomes the item's unnamed attribute as an Integer, and the
				// fourth becomes a named attribute as a decimal string, e.g. 42 becomes "42".
				item = new ListItem(rs.getLong(1), rs.getString(2));
				item.setAttribute(new Integer(rs.getInt(3)));
				item.setAttribute(StringTable.get(172426), rs.getLong(4) + "");
				// Surveys are appended in the order the query returns them; an empty folder leaves
				// the list untouched.
				group.addSurvey(item);
			}
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(172618) + ex.toString(),
					sqlStmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(172437) + ex.toString());
				}
			}
			if (sqlStmt != null) {
				try {
					sqlStmt.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(172495) + ex.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(172560) + ex.toString());
				}
			}
		}
	}

}
