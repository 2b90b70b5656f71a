package app.survey.store;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ListItemStore;
import com.bridalix.survey.util.Logger;
import errors.OptionListDao;
import errors.SurveyException;
import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Reads survey groups with their list items, and counts surveys in a time range.
 */
public class SurveyGroupLoader implements OptionListDao {

	private static final Logger LOG = Logger.getLogger(StringTable.get(3181));

	private static final String SELECT_ALL_GROUPS_SQL = "SELECT SurveyGroupId, GroupTitle, ParentGroupId, Description, SortBy, CreatedDate, UpdatedDate FROM OPS_SurveyGroup ORDER BY ParentGroupId, GroupTitle"; // Select all existing survey groups
	private static final String SELECT_SUBGROUPS_SQL = "SELECT SurveyGroupId, GroupTitle FROM OPS_SurveyGroup WHERE ParentGroupId = ?"; // Select sub groups under a given group
	private static final String SELECT_SURVEYS_IN_GROUP_SQL = "SELECT SurveyId, SurveyName, ContentType FROM OPS_Survey WHERE SurveyGroupId = ?"; // Select surveys under a given group
	private static final String COUNT_SURVEYS_BY_CREATOR_SQL = "SELECT COUNT(*) FROM OPS_Survey WHERE CreatedBy = ? AND CreatedDate >= ? AND CreatedDate <= ?"; // Count surveys by creator
	private static final String COUNT_SURVEYS_BETWEEN_SQL = "SELECT COUNT(*) FROM OPS_Survey WHERE CreatedDate >= ? AND CreatedDate <= ?"; // Count surveys between date range

	/**
	 * Retrieve all existing groups as a flat list (not hierarchical). <br>
	 * 
	 * <br>
	 * <b>Pre-condition:</b> None<br>
	 * <b>Post-condition:</b> Creates and populates a new array of
	 * ListItemStores, one for each group, each loaded with its list items. <br>
	 * 
	 * @return all existing groups in array of ListItemStores
	 */
	public ListItemStore[] listOptions() throws SurveyException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		ListItemStore selectedItem = null;
		Vector vectorArray = new Vector();

		try {
			con = ConnectionPoolManager.openConnection();
			// Columns 1 to 7 are mapped onto the store by position, so the select list order must
			// match these setters.
			pstmt = con.prepareStatement(StringTable.get(263874));
			rs = pstmt.executeQuery();

			// Retrieve list of groups and load their items
			while (rs.next()) {
				selectedItem = new ListItemStore();
				selectedItem.setVersion(rs.getLong(1));
				selectedItem.setTitle(rs.getString(2));
				selectedItem.setItemId(rs.getLong(3));
				selectedItem.setLabel(rs.getString(4));
				selectedItem.setSortOrder(rs.getInt(5));
				selectedItem.setListId(rs.getLong(6));
				selectedItem.setNextId(rs.getLong(7));
				// Each loader opens its own connection while this one stays open. N groups cost 1
				// + 2N queries, so 10 groups cost 21 queries.
				loadListItems(selectedItem);
				loadItemsWithAttributes(selectedItem);
				vectorArray.add(selectedItem);
			}
		} catch (SQLException sqle) {
			// A SurveyException from the loaders is not caught here and passes through unchanged;
			// finally still closes this connection.
			throw new SurveyException(StringTable.get(264025)
					+ sqle.toString(), pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(264058)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(264115)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(264179)
							+ sqle.toString());
				}
		}
		// Reached only without an exception. No groups give a zero-length array, never null.
		ListItemStore[] optionArray = (ListItemStore[]) vectorArray
				.toArray(new ListItemStore[vectorArray.size()]);
		// Only the local vector is cleared; the array keeps its own references.
		vectorArray.removeAllElements();
		return optionArray;
	}

	/**
	 * Returns the total number of surveys that an administrator has created
	 * between a given date range. <br>
	 * 
	 * <br>
	 * <b>Pre-condition:</b> None<br>
	 * <b>Post-condition:</b> Count of surveys returned as a long. <br>
	 * 
	 * @param creator
	 *            - Id of the creator
	 * @param startTime
	 *            - Start date range
	 * @param total
	 *            - End date range
	 * @return - Count of surveys created by the given creator
	 */
	public long countSurveysByCreator(long creator, long startTime, long total)
			throws SurveyException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		long count = 0L;
		try {
			con = ConnectionPoolManager.openConnection();
			// Binds creator, startTime and total in that order to placeholders 1 to 3.
			pstmt = con.prepareStatement(StringTable.get(263505));
			pstmt.setLong(1, creator);
			pstmt.setLong(2, startTime);
			pstmt.setLong(3, total);
			rs = pstmt.executeQuery();
			// Retrieve count of survey from database
			while (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (SQLException sqle) {
			throw new SurveyException(StringTable.get(263599)
					+ sqle.toString(), pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263648)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263721)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263801)
							+ sqle.toString());
				}
		}
		return count;
	}

	/**
	 * Returns the total number of surveys created by all administrators between
	 * a given date range. <br>
	 * 
	 * <br>
	 * <b>Pre-condition:</b> None<br>
	 * <b>Post-condition:</b> Count of surveys returned as a long. <br>
	 * 
	 * @param startTime
	 *            - Start date range
	 * @param total
	 *            - End date range
	 * @return - Count of surveys in the date range
	 */
	public long countSurveysBetween(long startTime, long total)
			throws SurveyException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		long count = 0L;
		try {
			con = ConnectionPoolManager.openConnection();
			// Binds startTime and total in that order to placeholders 1 and 2.
			pstmt = con.prepareStatement(StringTable.get(263178));
			pstmt.setLong(1, startTime);
			pstmt.setLong(2, total);
			rs = pstmt.executeQuery();
			// Retrieve count of survey from database
			while (rs.next()) {
				count = rs.getLong(1);
			}
		} catch (SQLException sqle) {
			throw new SurveyException(StringTable.get(263254)
					+ sqle.toString(), pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263297)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263364)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263438)
							+ sqle.toString());
				}
		}
		return count;
	}

	// Pre-condition: store option must have an id.
	// Post-condition: option is filled with list items read from
	// the database.
	private void loadListItems(ListItemStore option) throws SurveyException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		ListItem item = null;

		try {
			// Uses its own connection, separate from the caller's open one.
			con = ConnectionPoolManager.openConnection();
			pstmt = con.prepareStatement(StringTable.get(262842));
			pstmt.setLong(1, option.getVersion());
			rs = pstmt.executeQuery();
			// Create a list item for each row
			while (rs.next()) {
				// Columns are read by label here but by position in loadItemsWithAttributes, so
				// the query's column labels must match these keys.
				item = new ListItem(rs
						.getLong(StringTable.get(-23401)), rs
						.getString(StringTable.get(-7321)));
				// Items loaded here go in by id; those from loadItemsWithAttributes go in by key.
				option.addItemById(item);
			}
		} catch (SQLException sqle) {
			throw new SurveyException(StringTable.get(262920)
					+ sqle.toString(), pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(262965)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263033)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(263109)
							+ sqle.toString());
				}
		}
	}

	// Pre-condition: store option must have an id.
	// Post-condition: option is filled with list items plus attributes read from
	// the database.
	private void loadItemsWithAttributes(ListItemStore option) throws SurveyException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		ListItem item = null;

		try {
			con = ConnectionPoolManager.openConnection();
			// Also keyed on getVersion(), bound as the only placeholder.
			pstmt = con.prepareStatement(StringTable.get(262506));
			pstmt.setLong(1, option.getVersion());
			rs = pstmt.executeQuery();
			while (rs.next()) {
				item = new ListItem(rs.getLong(1), rs
						.getString(2));
                // getInt returns 0 for SQL NULL, so a missing attribute becomes Integer 0.
                item.setAttribute(new Integer(rs.getInt(3)));
				option.addItemByKey(item);
			}
		} catch (SQLException sqle) {
			throw new SurveyException(StringTable.get(262587)
					+ sqle.toString(), pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(262631)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(262699)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(262774)
							+ sqle.toString());
				}
		}
	}
}
