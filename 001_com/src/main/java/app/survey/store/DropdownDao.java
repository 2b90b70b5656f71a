/*
 * Stores survey dropdowns and their items through JDBC, with every statement's text taken from
 * StringTable. Most methods accept a Connection: a non-null one is used and left open, while null
 * makes the method open a pool connection and close it in its finally block; listAll always opens
 * and closes its own. insertDropdown and updateDropdown write the dropdown row and then one row
 * per item, and findDropdown reads the row back and rebuilds the item list. removeDropdownItem
 * passes its connection to deleteDropdown for each matched id, so that connection stays open until
 * the lookup finishes.
 */
package app.survey.store;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.Logger;
import errors.SurveyException;
import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DropdownDao implements errors.DropdownDao {

	/**
	 * Closing failures in every finally block are only logged through this logger, so they never
	 * hide the result or the exception already in flight.
	 */
	private static final Logger LOG = Logger.getLogger(
			StringTable.getString(3181));

	private static final String INSERT_DROPDOWN_SQL = 
		"INSERT INTO OPS_Dropdown " +
			"(DropdownId, DropdownName, DropdownLabel," +
			"\t\t\t\t\t\t\tMultipleOn, DropdownSize, SortOn, " +
			"QuestionId, DropdownType) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_ITEM_SQL = 
		"INSERT INTO OPS_DropdownItem " +
			"(ItemName, ItemValue," +
			"\t\t\t\t\t\t\tSortValue, DropdownId) " +
		"VALUES (?, ?, ?, ?)";
	private static final String SELECT_DROPDOWN_SQL = 
		"SELECT\tDropdownName, DropdownLabel,\t\tMultipleOn, " +
			"DropdownSize, SortOn, QuestionId " +
			"FROM\tOPS_Dropdown " +
			"WHERE \tDropdownId = ?";
	/**
	 * QuestionId 0 marks a bank dropdown, which is the value saveDropdown writes.
	 */
	private static final String SELECT_BANK_DROPDOWNS_SQL = 
		"SELECT\tDropdownId, DropdownName FROM OPS_Dropdown " +
			"WHERE QuestionId = 0 ";
	/**
	 * Rows are sorted by SortValue and then by ItemName, so items that all carry sort value 0 end
	 * up in name order.
	 */
	private static final String SELECT_ITEMS_SQL = 
		"SELECT\tItemName, ItemValue FROM\tOPS_DropdownItem " +
			"WHERE \tDropdownId = ? ORDER BY SortValue, ItemName ";
	private static final String DELETE_DROPDOWN_SQL = 
		"DELETE FROM OPS_Dropdown WHERE DropdownId = ? ";
	private static final String DELETE_ITEMS_SQL = 
			"DELETE FROM OPS_DropdownItem WHERE DropdownId = ?";
	private static final String SELECT_ID_SQL = 
		"SELECT DropdownId FROM OPS_Dropdown " +
			"WHERE QuestionId = ? AND DropdownType = ?";
	private static final String UPDATE_DROPDOWN_SQL = 
		"UPDATE\tOPS_Dropdown SET " +
			"\tDropdownName = ?, " +
			"\t\tDropdownLabel = ?, " +
			"\t\tMultipleOn = ?, " +
			"\t\tDropdownSize = ?, " +
			"\t\tSortOn = ? " +
		"WHERE\tDropdownId = ? ";

	/**
	 * Saves dropdown in database.
	 * 
	 * @param dropdown dropdown to be saved
	 * @throws SurveyException
	 */
	public void saveDropdown(Dropdown dropdown) throws SurveyException {
		// Passes questionId 0, type 0 and a null connection. The row gets its own pool connection,
		// and findDropdown later reads it back with inBank true because 0 is not above zero.
		insertDropdown(dropdown, 0, 0, null);
	}

	/**
	 * Inserts a new dropdown to database.
	 * 
	 * @param dropdown dropdown to be inserted
	 * @param questionId question id to associate with dropdown
	 * @param dropdownType dropdown type
	 * @param cn DB connection to be used (can be null)
	 * @throws SurveyException
	 */
	public void insertDropdown(Dropdown dropdown, long questionId, int dropdownType, Connection cn)
			throws SurveyException {
		Connection con = null;
		PreparedStatement statement = null;
		// Records whether this method opened the connection, so finally closes only a connection
		// it owns and never the caller's.
		boolean localCn = false;

		try {
			if (cn == null) {
				localCn = true;
				con = ConnectionPoolManager.openConnection();
			} else {
				con = cn;
			}
			// The new id is set on the dropdown before the insert, because each item row below
			// uses the same id as its DropdownId.
			dropdown.setDropdownId(SequenceIdAllocator.nextId(con, 19));
			statement = con.prepareStatement(StringTable.getString(142237));
			statement.setLong(1, dropdown.getDropdownId());
			statement.setString(2, dropdown.getDropdownName());
			statement.setString(3, dropdown.getDropdownLabel());
			// Boolean flags are stored as one of two table strings. findDropdown reads only string
			// 71044 as true.
			if(dropdown.getMultipleOn()) {
				statement.setString(4, StringTable.getString(71044));
			} else {
				statement.setString(4, StringTable.getString(71398));
			}
			statement.setInt(5, dropdown.getDropdownSize());
			if(dropdown.getSortOn()) {
				statement.setString(6, StringTable.getString(71044));
			} else {
				statement.setString(6, StringTable.getString(71398));
			}
			statement.setLong(7, questionId);
			statement.setLong(8, dropdownType);
			// Anything other than exactly one inserted row becomes a SurveyException with code 2,
			// and no item rows are written.
			if(statement.executeUpdate()!=1) {
				throw new SurveyException(
						2, StringTable.getString(142402));
			}
			statement.close();
			// Nulling after close stops finally from closing this statement a second time.
			statement = null;

			ArrayList items = dropdown.getDropdownItems();
			// The return still runs finally, so a locally opened connection is closed even when
			// there are no items.
			if(items==null) return; // no-items dropdown -> done
			DropdownItem item = null;
			for(int i=0; i<items.size(); i++) {
				item = (DropdownItem)items.get(i);
				// A new statement is prepared and closed for each item, so at most one statement
				// is open when an exception reaches finally.
				statement = con.prepareStatement(StringTable.getString(140721));
				statement.setString(1, item.getItemName());
				statement.setString(2, item.getItemValue());
				// With sortOn set, every item gets sort value 0 and list order is not stored.
				// Otherwise item i gets i, so three items get 0, 1 and 2.
				if (dropdown.getSortOn()) {
					statement.setInt(3, 0);
				} else {
					statement.setInt(3, i);
				}
				statement.setLong(4, dropdown.getDropdownId());
				statement.executeUpdate();
				statement.close();
				statement = null;
			}
		} catch(SQLException e) {
			// Commits and rollbacks are left to the connection's own settings, so rows already
			// inserted stay in place unless the caller's connection undoes them. The statement
			// passed here may be null if prepare failed.
			throw new SurveyException(StringTable.getString(142450)+e.getMessage(),statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(142488)+e.getMessage());
				}
			}
			if (localCn && con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(142540)+e.getMessage());
				}
			}
		}
	}

	
	/**
	 * Fetches dropdown from database.
	 * 
	 * @param dropdownId dropdownId to be used as key to select dropdown from database
	 * @param cn DB connection to be used (can be null)
	 * @return Dropdown
	 * @throws SurveyException
	 */
	public Dropdown findDropdown(long dropdownId, Connection cn) throws SurveyException {
		Connection con = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		boolean localCn = false;
		// The result carries the requested id from the start, because the selected columns do not
		// include the id.
		Dropdown dropdown = new Dropdown(dropdownId);

		try {
			if (cn == null) {
				localCn = true;
				con = ConnectionPoolManager.openConnection();
			} else {
				con = cn;
			}
			stm = con.prepareStatement(StringTable.getString(141747));
			stm.setLong(1, dropdownId);
			rs = stm.executeQuery();
			if (rs.next()) {
				dropdown.setDropdownName(rs.getString(1));
				String label = rs.getString(2);
				// A null label from the database becomes an empty string, so callers never receive
				// a null label.
				if (label == null) {
						label = "";
				}
				dropdown.setDropdownLabel(label);
				// Any stored value other than string 71044 reads as false.
				if(rs.getString(3).equals(StringTable.getString(71044))) {
					dropdown.setMultipleOn(true);
				} else {
					dropdown.setMultipleOn(false);
				}
				dropdown.setDropdownSize(rs.getInt(4));
				if(rs.getString(5).equals(StringTable.getString(71044))) {
					dropdown.setSortOn(true);
				} else {
					dropdown.setSortOn(false);
				}
				
				// A positive QuestionId means the dropdown belongs to a question. Zero or a
				// negative value marks it as a bank dropdown.
				if(rs.getLong(6)>0) {
					dropdown.setInBank(false);
				} else {
					dropdown.setInBank(true);
				}
				
				// Only the first matching row is used. An extra row is logged and not thrown.
				if (rs.next()) {
					LOG.warn(StringTable.getString(141906)+dropdownId+
							StringTable.getString(141958));
				}
			} else {
				// No matching row throws code 3 before any items are read.
				throw new SurveyException(3,
						StringTable.getString(141869)+dropdownId+StringTable.getString(113156));
			}
			// Closed here because rs and stm are reassigned for the item query, and finally closes
			// only the latest ones.
			rs.close();
			stm.close();

			ArrayList items = dropdown.getDropdownItems();
			// The dropdown's existing list is emptied and refilled, so it holds only the item rows
			// just read.
			items.clear();
			stm = con.prepareStatement(StringTable.getString(141981));
			stm.setLong(1, dropdownId);
			rs = stm.executeQuery();
			while (rs.next()) {
				items.add(new DropdownItem(rs.getString(1), rs.getString(2)));
			}
			dropdown.setDropdownItems(items);
		} catch(SQLException e) {
			throw new SurveyException(StringTable.getString(142082)+e.toString(),stm);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(142102)+e.getMessage());
				}
			}
			if (stm != null) {
				try {
					stm.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(142144)+e.getMessage());
				}
			}
			if (localCn && con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(142194)+e.getMessage());
				}
			}
		}

		return dropdown;
	}

	/**
	 * Fetches dropdowns from the database. Returns them in form of
	 * ListItems.
	 * 
	 * @return ListItems
	 * @throws SurveyException
	 */
	public ArrayList listAll() throws SurveyException {
		PreparedStatement statement = null;
		ResultSet rs = null;
		Connection con = null;
		ArrayList<ListItem> dropdowns = new ArrayList<ListItem>();
		try {
			con = ConnectionPoolManager.openConnection();
			statement = con.prepareStatement(StringTable.getString(141504));
			rs = statement.executeQuery();
			while (rs.next()) {
				// Each row becomes a ListItem of id and name. No rows gives an empty list, not
				// null.
				dropdowns.add(new ListItem(rs.getLong(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			throw new SurveyException(StringTable.getString(141576)+e.toString(),statement);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141600)+e.getMessage());
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141646)+e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141700)+e.getMessage());
				}
			}
		}

		return dropdowns;
	}

	/**
	 * Looks up the dropdowns matching the given keys and deletes each of them.
	 * 
	 * @param dropdownId 
	 * @param surveyId 
	 * @param cn
	 *            DB connection to be used (can be null)
	 * @throws SurveyException
	 */
	public void removeDropdownItem(long dropdownId, int surveyId, Connection cn) throws SurveyException {
		PreparedStatement statement = null;
		ResultSet result = null;
		Connection con = null;
		boolean localCn = false;

		try {
			if (cn == null) {
				localCn = true;
				con = ConnectionPoolManager.openConnection();
			} else {
				con = cn;
			}
			// The lookup is bound to both dropdownId and surveyId, and every returned id is
			// deleted.
			statement = con.prepareStatement(StringTable.getString(141215));
			statement.setLong(1, dropdownId);
			statement.setInt(2, surveyId);
			result = statement.executeQuery();
			while (result.next()) {
				// Passing the non-null connection keeps deleteDropdown from closing it while this
				// result set is still being read.
				deleteDropdown(result.getLong(1), con);
			}
		} catch (SQLException e) {
			throw new SurveyException(StringTable.getString(141293)+e.toString(), statement);
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141327)+e.getMessage());
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141383)+e.getMessage());
				}
			}
			if (localCn && con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141447)+e.getMessage());
				}
			}
		}
	}

	/**
	 * Deletes dropdown from database.
	 * 
	 * @param dropdownId
	 * @param cn
	 *            DB connection to be used (can be null)
	 * @throws SurveyException
	 */
	public void deleteDropdown(long dropdownId, Connection cn) throws SurveyException {
		PreparedStatement statement = null;
		Connection con = null;
		boolean localCn = false;

		try {
			if (cn == null) {
				localCn = true;
				con = ConnectionPoolManager.openConnection();
			} else {
				con = cn;
			}
			
			// Runs on the same connection before the dropdown's own statements. Its failure goes
			// out as whatever it throws, not as the SQLException wrap below.
			UserRepository userDao = new UserRepository();
			userDao.assignUserRole(5, dropdownId,
					con);

			statement = con.prepareStatement(StringTable.getString(140671));
			statement.setLong(1, dropdownId);
			// This statement's row count is ignored, so zero affected rows is accepted.
			statement.executeUpdate();
			statement.close();

			statement = con.prepareStatement(StringTable.getString(140941));
			statement.setLong(1, dropdownId);
			// One affected row is expected. Zero or more than one is only logged, and the method
			// still returns normally.
			int rowsUpdated = statement.executeUpdate();
			if (rowsUpdated < 1) {
				LOG.warn(StringTable.getString(140988)+dropdownId);
			} else if (rowsUpdated > 1) {
				LOG.warn(StringTable.getString(141039)+dropdownId);
			}
		} catch(SQLException e) {
			throw new SurveyException(StringTable.getString(141096)+e.toString(),statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141118)+e.getMessage());
				}
			}
			if (localCn && con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(141170)+e.getMessage());
				}
			}
		}
	}

	/**
	 * Updates dropdown in database.
	 * 
	 * @param dropdown
	 *            -object to be saved
	 * @param cn
	 *            DB connection to be used (can be null)
	 * @throws SurveyException
	 */
	public void updateDropdown(Dropdown dropdown, Connection cn) throws SurveyException {
		PreparedStatement statement = null;
		Connection con = null;
		boolean localCn = false;
		try {
			if (cn == null) {
				localCn = true;
				con = ConnectionPoolManager.openConnection();
			} else {
				con = cn;
			}
			statement = con.prepareStatement(StringTable.getString(140422));
			statement.setString(1, dropdown.getDropdownName());
			statement.setString(2, dropdown.getDropdownLabel());
			if(dropdown.getMultipleOn()) {
				statement.setString(3, StringTable.getString(71044));
			} else {
				statement.setString(3, StringTable.getString(71398));
			}
			statement.setInt(4, dropdown.getDropdownSize());
			if(dropdown.getSortOn()) {
				statement.setString(5, StringTable.getString(71044));
			} else {
				statement.setString(5, StringTable.getString(71398));
			}
			statement.setLong(6, dropdown.getDropdownId());
			// As in deleteDropdown, a row count other than one only logs a warning and the item
			// rewrite still goes ahead.
			int updates = statement.executeUpdate();
			if (updates < 1) {
				LOG.warn(StringTable.getString(140559)+dropdown.getDropdownId()+
						StringTable.getString(140602));
			} else if (updates > 1) {
				LOG.warn(StringTable.getString(140622)+dropdown.getDropdownId()+
						StringTable.getString(140602));
			}
			statement.close();

			// Runs the same table string 140671 that deleteDropdown runs first, before the items
			// are written again under the same id.
			statement = con.prepareStatement(StringTable.getString(140671));
			statement.setLong(1, dropdown.getDropdownId());
			statement.executeUpdate();
			statement.close();
			// Unlike insertDropdown, one prepared statement is reused for every item, with all
			// four parameters reset on each pass.
			statement = con.prepareStatement(StringTable.getString(140721));
			ArrayList items = dropdown.getDropdownItems();
			// Returning here leaves the statement just prepared to be closed by finally.
			if(items==null) return; // no-items dropdown -> done
			DropdownItem item = null;
			for(int i=0; i<items.size(); i++) {
				item = (DropdownItem)items.get(i);
				statement.setString(1, item.getItemName());
				statement.setString(2, item.getItemValue());
				// Sort values follow the same rule as insertDropdown: 0 for every item when sortOn
				// is set, otherwise the item's index.
				if (dropdown.getSortOn()) {
					statement.setInt(3, 0);
				} else {
					statement.setInt(3, i);
				}
				statement.setLong(4, dropdown.getDropdownId());
				statement.executeUpdate();
			}
		} catch(SQLException e) {
			throw new SurveyException(StringTable.getString(140821)+e.toString(),statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(140843)+e.getMessage());
				}
			}
			if (localCn && con != null) {
				try {
					con.close();
				} catch (Exception e) {
					LOG.warn(StringTable.getString(140896)+e.getMessage());
				}
			}
		}
	}

}
