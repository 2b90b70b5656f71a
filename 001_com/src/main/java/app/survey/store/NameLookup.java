/*
 * Reads id-to-name lookup tables from the database through pooled connections, taking every query
 * text from StringTable by numeric key. importRecords fills a caller-supplied list with one
 * id-to-name HashMap per slot (slots 1–7, 9 and 13 get maps, the others null) and fills a second
 * map from name to id. getNameById answers a single id for the same slot numbers, and getIdByName
 * answers the reverse for one name. Each method opens its own connection and wraps SQLException in
 * SurveyException. In finally it closes the result set, statement and connection, logging any
 * close failure instead of throwing it.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import errors.SurveyException;
import errors.ImportDao;

public class NameLookup implements ImportDao {

	private static final Logger logger = Logger.getLogger(StringTable.get(3181));

	private static final String surveyGroupsQuery = "SELECT SurveyGroupId, GroupTitle "
			+ "FROM OPS_SurveyGroup ";
	private static final String surveyNamesQuery = "SELECT SurveyId, SurveyName "
			+ "FROM OPS_Survey ";
	private static final String customIdsQuery = "SELECT StringValue, SurveyId "
			+ "FROM OPS_SurveyAttribute "
			+ "WHERE AttributeName = 'customId'";
	private static final String userGroupsQuery = "SELECT UserGroupId, UserGroupName "
			+ "FROM OPS_UserGroup";
	private static final String dropdownNamesQuery = "SELECT DropdownId, DropdownName "
			+ "FROM OPS_Dropdown "
			+ "WHERE QuestionId = 0";
	private static final String headerFootersByTypeQuery = "SELECT HeaderFooterId, HeaderFooterName "
			+ "FROM OPS_HeaderFooter "
			+ "WHERE Type = ? ";
	private static final String reportNamesQuery = "SELECT ReportId, ReportName "
			+ "FROM OPS_Report";
	private static final String invitationListsQuery = "SELECT InvitationListId, InvitationListName "
			+ "FROM OPS_InvitationList ";
	private static final String reportPortalNamesQuery = "SELECT ReportPortalId, Name "
			+ "FROM OPS_ReportPortal ";
	private static final String userGroupNameByIdQuery = "SELECT UserGroupName "
			+ "FROM OPS_UserGroup "
			+ "WHERE UserGroupId = ?";
	private static final String surveyGroupTitleByIdQuery = "SELECT GroupTitle "
			+ "FROM OPS_SurveyGroup "
			+ "WHERE SurveyGroupId = ?";
	private static final String surveyNameByIdQuery = "SELECT SurveyName "
			+ "FROM OPS_Survey "
			+ "WHERE SurveyId = ?";
	private static final String reportNameByIdQuery = "SELECT ReportName "
			+ "FROM OPS_Report "
			+ "WHERE ReportId = ?";
	private static final String dropdownNameByIdQuery = "SELECT DropdownName "
			+ "FROM OPS_Dropdown "
			+ "WHERE DropdownId = ?";
	private static final String headerFooterNameByIdQuery = "SELECT HeaderFooterName "
			+ "FROM OPS_HeaderFooter "
			+ "WHERE HeaderFooterId = ?";
	private static final String invitationListNameByIdQuery = "SELECT InvitationListName "
			+ "FROM OPS_InvitationList "
			+ "WHERE InvitationListId = ?";
	private static final String reportPortalNameByIdQuery = "SELECT Name "
			+ "FROM OPS_ReportPortal "
			+ "WHERE ReportPortalId = ? ";
	private static final String surveyIdByCustomIdQuery = "SELECT SurveyId "
			+ "FROM OPS_SurveyAttribute "
			+ "WHERE AttributeName = 'customId' AND StringValue = ?";

	/**
	 * ArrayList.add(index, ...) inserts and requires index <= size, so nameMaps must already hold
	 * at least one element on entry, or the first insert throws IndexOutOfBoundsException. That
	 * exception is not caught below, though finally still closes everything. With exactly one
	 * element present, the maps end up at indices 1 to 15, matching the type codes that
	 * getNameById accepts.
	 */
	public void importRecords(ArrayList nameMaps, HashMap idsByName) throws SurveyException {

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionPoolManager.openConnection();

			// Each block reads column 1 as the id and column 2 as the name. Keys are boxed Long,
			// so lookups must use Long keys: an Integer with the same value finds nothing. A
			// repeated id keeps the name from the last row read.
			HashMap m = new HashMap();
			pstmt = con.prepareStatement(StringTable.get(208706));
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}

			nameMaps.add(1, m);
			// Closing and nulling after each query lets one pair of variables be reused, and the
			// nulling keeps finally from closing them a second time.
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(208759));
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}

			nameMaps.add(2, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(208814));
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(3, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(208859));
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(4, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(208903));
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(5, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// Slots 6 and 7 run the same query and differ only in the parameter bound here: 1 for
			// slot 6 and 2 for slot 7.
			pstmt = con.prepareStatement(StringTable.get(208974));
			pstmt.setLong(1, 1);
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(6, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(208974));
			pstmt.setLong(1, 2);
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(7, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// No name map for this index
			m = null;
			nameMaps.add(8, m);

			pstmt = con.prepareStatement(StringTable.get(209052));
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(9, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// Slots 10, 11 and 12 are null placeholders so that slot 13 still lands at its index;
			// a caller reading them gets null, not an empty map.
			m = null;
			nameMaps.add(10, m);

			m = null;
			nameMaps.add(11, m);

			m = null;
			nameMaps.add(12, m);

			pstmt = con.prepareStatement(StringTable.get(209121));
			rs = pstmt.executeQuery();
			m = new HashMap();
			while (rs.next()) {
				Long id = new Long(rs.getLong(1));
				String name = rs.getString(2);
				m.put(id, name);
			}
			nameMaps.add(13, m);
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// Slots 14 and 15 are likewise filled with null.
			m = null;
			nameMaps.add(14, m);

			m = null;
			nameMaps.add(15, m);

			// Ids keyed by name
			pstmt = con.prepareStatement(StringTable.get(209172));
			rs = pstmt.executeQuery();
			// Unlike the maps above, column 1 here is the name and column 2 the id. A repeated
			// name keeps the id from the last row. idsByName is added to, not cleared, so entries
			// already present stay unless a row overwrites them.
			while (rs.next()) {
				String name = rs.getString(1);
				long id = rs.getLong(2);
				idsByName.put(name, new Long(id));
			}
		}
		catch (SQLException e) {

			// pstmt is passed on as it stood at the failure. It can be null, for example when
			// prepareStatement failed after the previous statement had been cleared.
			throw new SurveyException(StringTable.get(209259)
					+ e.toString(), pstmt);
		}
		finally {
			// Each resource is closed only if still set. A close failure is logged and the
			// following closes still run, so the connection is closed even when closing the
			// statement fails.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(209289)
						+ e.toString());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(209344)
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(209406)
						+ e.toString());
				}
			}
		}

	}

	/**
	 * Type codes 1–7, 9 and 13 match the non-null slots built by importRecords; any other code
	 * returns null from the switch before a connection is opened. Types 6 and 7 use the same query
	 * with no type parameter, so both look up an id identically. Example: getNameById(8, 5)
	 * returns null at once, while getNameById(9, 5) runs one query.
	 */
	public String getNameById(int type, long id) throws SurveyException {

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String name = null;
		try {
			String query = null;
			switch (type) {
				case 1:
					query = StringTable.get(207961);
					break;
				case 2:
					query = StringTable.get(208023);
					break;
				case 3:
					query = StringTable.get(208086);
					break;
				case 4:
					query = StringTable.get(208139);
					break;
				case 5:
					query = StringTable.get(208192);
					break;
				case 6:
					query = StringTable.get(208251);
					break;
				case 7:
					query = StringTable.get(208251);
					break;
				case 9:
					query = StringTable.get(208322);
					break;
				case 13:
					query = StringTable.get(208399);
					break;
				default:
					return null;
			}
			con = ConnectionPoolManager.openConnection();
			pstmt = con.prepareStatement(query);
			pstmt.setLong(1, id);
			rs = pstmt.executeQuery();
			// Only the first row is read: extra rows are ignored, and no row leaves name null.
			if (rs.next()) {
				name = rs.getString(1);
			}
			return name;
		}
		catch (SQLException e) {
			throw new SurveyException(StringTable.get(208459)
					+ e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(208501)
						+ e.toString());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(208567)
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(208640)
						+ e.toString());
				}
			}
		}

	}

	/**
	 * Binds the name as the only parameter and returns the id from the first row, or -1 when no
	 * row matches. A stored id of -1 is therefore indistinguishable from not found.
	 */
	public long getIdByName(String name) throws SurveyException {

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			con = ConnectionPoolManager.openConnection();
			pstmt = con.prepareStatement(StringTable.get(207636));
			pstmt.setString(1, name);

			rs = pstmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
			return id;
		}
		catch (SQLException e) {
			throw new SurveyException(StringTable.get(207730)
					+ e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(207768)
						+ e.toString());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(207830)
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (SQLException e) {
					logger.warn(StringTable.get(207899)
						+ e.toString());
				}
			}
		}

	}

}
