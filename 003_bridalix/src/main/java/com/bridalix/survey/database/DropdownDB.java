package com.bridalix.survey.database;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.persistence.DropdownPersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * JDBC persistence for dropdowns and their items. Every method that takes a Connection accepts
 * null; it then opens one from ConnectionPool2 and closes it in finally. A connection supplied
 * by the caller is never closed here, so several calls can share it. No method commits or rolls
 * back, so if an item insert fails after the dropdown row was written, that row is not undone
 * here.
 */
public class DropdownDB implements DropdownPersistence {

	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.database.DropdownDB");
	private static final String insertDropdownSql = "INSERT INTO OPS_Dropdown "
			+ "(DropdownId, DropdownName, DropdownLabel,"
			+ "\t\t\t\t\t\t\tMultipleOn, DropdownSize, SortOn,"
			+ " QuestionId, DropdownType) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String insertDropdownItemSql = "INSERT INTO OPS_DropdownItem "
			+ "(ItemName, ItemValue, SortValue, DropdownId, DataVar) "
			+ "VALUES (?, ?, ?, ?, ?)";
	private static final String selectDropdownSql = "SELECT\tDropdownName, DropdownLabel,\t\tMultipleOn,"
			+ " DropdownSize, SortOn, "
			+ "QuestionId "
			+ "FROM\tOPS_Dropdown "
			+ "WHERE \tDropdownId = ?";
	private static final String selectDropdownListSql = "SELECT\tDropdownId, DropdownName "
			+ "FROM OPS_Dropdown "
			+ "WHERE QuestionId = 0 "; // dropdowns with QuestionId=0 are the independent dropdowns
	private static final String selectDropdownItemsSql = "SELECT\tItemName, ItemValue,"
			+ " DataVar "
			+ "FROM\tOPS_DropdownItem "
			+ "WHERE \tDropdownId = ? "
			+ "ORDER BY SortValue, ItemName ";
	private static final String deleteDropdownSql = "DELETE FROM OPS_Dropdown "
			+ "WHERE DropdownId = ? ";
	private static final String deleteDropdownItemsSql = "DELETE FROM OPS_DropdownItem "
			+ "WHERE DropdownId = ?";
	private static final String selectDropdownIdsByQuestionSql = "SELECT DropdownId FROM OPS_Dropdown "
			+ "WHERE QuestionId = ? AND DropdownType = ?";
	private static final String updateDropdownSql = "UPDATE\tOPS_Dropdown "
			+ "SET \tDropdownName = ?, \t\tDropdownLabel = ?, \t\tMultipleOn = ?, \t\tDropdownSize = ?, \t\tSortOn = ? "
			+ "WHERE\tDropdownId = ? ";

	public DropdownDB() {
	}

	@Override
	public void create(Dropdown dropdown) throws PersistenceException {

		// QuestionId 0 marks an independent dropdown; loadList returns only these.
		create(dropdown, 0, 0, null);
	}

	/**
	 * Saves the given dropdown and its items to the database. A new
	 * DropdownId is assigned to the dropdown before it is saved.
	 */
	@Override
	public void create(Dropdown dropdown, long questionId, int dropdownType,
			Connection connection) throws PersistenceException {

		PreparedStatement statement = null;
		boolean externalConnection = true;
		try {
			if (connection == null) {
				externalConnection = false;
				connection = ConnectionPool2.getConnection();
			}
			// The new id is set on the caller's object before the insert, so it stays set even if
			// the insert below fails.
			dropdown.setDropdownId(SequenceManager.nextIdWithConnection(
					connection, 19));
			// Create dropdown row.
			statement = connection.prepareStatement(insertDropdownSql);
			statement.setLong(1, dropdown.getDropdownId());
			statement.setString(2, dropdown.getName());
			statement.setString(3, dropdown.getDropdownLabel());
			// Booleans are stored as the strings "true" and "false". load treats any value other
			// than "true" as false.
			if (dropdown.getMultipleOn())
				statement.setString(4, "true");
			else
				statement.setString(4, "false");
			statement.setInt(5, dropdown.getDropdownSize());
			if (dropdown.getSortOn())
				statement.setString(6, "true");
			else
				statement.setString(6, "false");
			statement.setLong(7, questionId);
			statement.setLong(8, dropdownType);
			// Exactly one inserted row is expected; any other count aborts before items are
			// written.
			if (statement.executeUpdate() != 1) { // Should be only one row added
				throw new PersistenceException(2,
						"DropdownDB.create(): dropdown row is not added.");
			}
			statement.close();
			statement = null;
			// Then create dropdown item rows.
			ArrayList items = dropdown.getItems();
			// A null item list leaves the dropdown row saved with no items; an empty list has the
			// same result.
			if (items == null)
				return; // No selections saved.
			DropdownItem item = null;
			for (int i = 0; i < items.size(); i++) {
				item = (DropdownItem) items.get(i);
				// Here each item gets its own statement, closed in the loop, whereas update reuses
				// a single statement.
				statement = connection.prepareStatement(insertDropdownItemSql);
				statement.setString(1, item.getItemName());
				statement.setString(2, item.getValue());
				// With sorting on, every item gets SortValue 0, so the ORDER BY SortValue,
				// ItemName used by load falls back to item name. Otherwise SortValue is the list
				// index, which keeps the list order. Example: items [b, a] are saved as 0, 1 and
				// load back as b, a when sort is off; with sort on both are 0 and they load back
				// as a, b.
				if (dropdown.getSortOn())
					statement.setInt(3, 0); // sort on: value has no significance
				else
					statement.setInt(3, i);
				statement.setLong(4, dropdown.getDropdownId());
				statement.setString(5, item.getDataVar());
				statement.executeUpdate();
				statement.close();
				statement = null;
			}
		} catch (SQLException e) {
			throw new PersistenceException(
					"DropdownDB.create(): Database error: " + e.getMessage(),
					statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.create():Cannot close PreparedStatement\n"
									+ e.getMessage());
				}
			}
			// Only a connection opened by this method is closed.
			if (!externalConnection && connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.create():Cannot close Connection\n"
									+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Retrieves the identified dropdown from the database.
	 * 
	 * @param dropdownId the id of the dropdown to load.
	 * @param connection JDBC connection. May be null in which case a new
	 *        Connection is retrieved from ConnectionPool2.
	 * @return the loaded dropdown. Never null. If the dropdown cannot be found,
	 *         an exception is thrown.
	 * @throws com.bridalix.survey.persistence.PersistenceException if the
	 *         dropdown cannot be found, or there is any other problem.
	 */
	@Override
	public Dropdown load(long dropdownId, Connection connection)
			throws PersistenceException {

		Dropdown dropdown = new Dropdown(dropdownId);
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		DropdownItem dropdownItem = null;
		boolean externalConnection = true;
		try {
			if (connection == null) {
				externalConnection = false;
				connection = ConnectionPool2.getConnection();
			}
			// Load the dropdown...
			statement = connection.prepareStatement(selectDropdownSql);
			statement.setLong(1, dropdownId);
			resultSet = statement.executeQuery();
			// A missing row throws, so load never returns a dropdown that was not found.
			if (!resultSet.next()) {
				throw new PersistenceException(3,
						"DropdownDB.load(): Dropdown with id " + dropdownId
								+ " not found in the storage");
			}
			dropdown.setName(resultSet.getString(1));
			String dropdownLabel = resultSet.getString(2);
			// A null label is stored on the object as "", never as null.
			if (dropdownLabel == null)
				dropdownLabel = "";
			dropdown.setDropdownLabel(dropdownLabel);
			if (resultSet.getString(3).equals("true")) {
				dropdown.setMultipleOn(true);
			} else {
				dropdown.setMultipleOn(false);
			}
			dropdown.setDropdownSize(resultSet.getInt(4));
			if (resultSet.getString(5).equals("true")) {
				dropdown.setSortOn(true);
			} else {
				dropdown.setSortOn(false);
			}
			long questionId = resultSet.getLong(6);
			// Dropdowns attached to a question (QuestionId > 0) load as not dirty; independent
			// ones (0) load as dirty.
			if (questionId > 0) {
				dropdown.setDirty(false); // non-independent dropdowns are not dirty
			}
			else {
				dropdown.setDirty(true);
			}
			// Duplicate ids are only logged; the values of the first row are kept.
			if (resultSet.next()) {
				log
						.warn("DropdownDB.load(): Multiple rows matching dropdown "
								+ dropdownId + " found in the database");
			}
			resultSet.close();
			statement.close();
			// ... and load the dropdown items:
			ArrayList items = dropdown.getItems();
			// The list is cleared so it holds only the items read below, in SortValue, ItemName
			// order.
			items.clear();
			statement = connection.prepareStatement(selectDropdownItemsSql);
			statement.setLong(1, dropdownId);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				dropdownItem = new DropdownItem(resultSet.getString(1),
						resultSet.getString(2));
				dropdownItem.setDataVar(resultSet.getString(3));
				items.add(dropdownItem);
			}
			dropdown.setItems(items);
		} catch (SQLException e) {
			throw new PersistenceException(
					"DropdownDB.load(): " + e.toString(), statement);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.load():Cannot close ResultSet\n"
									+ e.getMessage());
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.load():Cannot close PreparedStatement\n"
									+ e.getMessage());
				}
			}
			if (!externalConnection && connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.load():Cannot close Connection\n"
									+ e.getMessage());
				}
			}
		}
		return dropdown;
	}

	/**
	 * Retrieves the list of independent dropdowns (QuestionId 0) in the
	 * database as ListItems of dropdown id and name. An empty list is
	 * returned if there are no such dropdowns.
	 * 
	 * @return ArrayList of the independent dropdowns. Never null.
	 */
	public ArrayList loadList() throws PersistenceException {

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Connection connection = null;
		ArrayList dropdownsList = new ArrayList();
		try {
			// This method always opens and closes its own connection.
			connection = ConnectionPool2.getConnection();
			statement = connection.prepareStatement(selectDropdownListSql);
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				dropdownsList.add(new ListItem(resultSet.getLong(1),
						resultSet.getString(2)));
			}
		} catch (SQLException e) {
			throw new PersistenceException("DropdownDB.loadList(): "
					+ e.toString(), statement);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.loadList():Cannot close ResultSet\n"
									+ e.getMessage());
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.loadList():Cannot close PreparedStatement\n"
									+ e.getMessage());
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.loadList():Cannot close Connection\n"
									+ e.getMessage());
				}
			}
		}
		return dropdownsList;
	}

	/**
	 * Removes all dropdowns of the given question and type from the database,
	 * together with their dropdown items.
	 * 
	 * @param questionId the questionId of the Dropdowns to be deleted. If none,
	 *        the value is zero (0).
	 * @param dropdownType the dropdown type.
	 * @param connection JDBC connection. May be null in which case a new
	 *        Connection is retrieved from ConnectionPool2.
	 * @throws com.bridalix.survey.persistence.PersistenceException if
	 *         delete fails for some reason
	 */
	@Override
	public void deleteByQuestionId(long questionId, int dropdownType,
			Connection connection) throws PersistenceException {

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		boolean externalConnection = true;
		try {
			if (connection == null) {
				externalConnection = false;
				connection = ConnectionPool2.getConnection();
			}
			statement = connection
					.prepareStatement(selectDropdownIdsByQuestionSql);
			statement.setLong(1, questionId);
			statement.setInt(2, dropdownType);
			resultSet = statement.executeQuery();
			// delete receives this method's connection, which is no longer null, so it treats it
			// as external and leaves it open while this result set is still being read. If no
			// dropdown matches, nothing is deleted and no error is raised.
			while (resultSet.next()) {
				delete(resultSet.getLong(1), connection);
			}
		} catch (SQLException e) {
			throw new PersistenceException(
					"DropdownDB.deleteByQuestionId(): " + e.toString(),
					statement);
		} finally {
			if (resultSet != null) {
				try {
					resultSet.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.deleteByQuestionId():Cannot close ResultSet\n"
									+ e.getMessage());
				}
			}
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.deleteByQuestionId():Cannot close PreparedStatement\n"
									+ e.getMessage());
				}
			}
			if (!externalConnection && connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.deleteByQuestionId():Cannot close Connection\n"
									+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Removes a dropdown from the database. Also removes dropdown items if
	 * there are any.
	 * 
	 * @param dropdownId the id of the Dropdown to be deleted.
	 * @param connection JDBC connection. May be null in which case a new
	 *        Connection is retrieved from ConnectionPool2.
	 * @throws com.bridalix.survey.persistence.PersistenceException if
	 *         delete fails for some reason
	 */
	@Override
	public void delete(long dropdownId, Connection connection)
			throws PersistenceException {

		PreparedStatement statement = null;
		boolean externalConnection = true;
		try {
			if (connection == null) {
				externalConnection = false;
				connection = ConnectionPool2.getConnection();
			}
			UserDB userDB = new UserDB();
			// Permissions go first, then the items, then the dropdown row that the items refer to
			// by DropdownId.
			userDB.deletePermissions(5, dropdownId,
					connection);
			statement = connection.prepareStatement(deleteDropdownItemsSql);
			statement.setLong(1, dropdownId);
			statement.executeUpdate();
			statement.close();
			statement = connection.prepareStatement(deleteDropdownSql);
			statement.setLong(1, dropdownId);
			int deleteResult = statement.executeUpdate();
			// Zero or multiple deleted rows are only logged, so deleting an unknown id is not an
			// error.
			if (deleteResult < 1) {
				log
						.warn("DropdownDB.delete(): No rows removed for dropdown "
								+ dropdownId);
			} else if (deleteResult > 1) {
				log
						.warn("DropdownDB.delete(): Multiple rows removed for dropdown "
								+ dropdownId);
			}
		} catch (SQLException e) {
			throw new PersistenceException("DropdownDB.delete(): " + e.toString(),
					statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.delete():Cannot close PreparedStatement\n"
									+ e.getMessage());
				}
			}
			if (!externalConnection && connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.delete():Cannot close Connection\n"
									+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Updates a dropdown in the database. Updates the dropdown object itself
	 * and removes and recreates its items (if any).
	 * 
	 * @param dropdown the Dropdown to be updated.
	 * @param connection JDBC connection. May be null in which case a new
	 *        Connection is retrieved from ConnectionPool2.
	 * @throws com.bridalix.survey.persistence.PersistenceException if
	 *         update fails for some reason.
	 */
	@Override
	public void update(Dropdown dropdown, Connection connection)
			throws PersistenceException {

		PreparedStatement statement = null;
		boolean externalConnection = true;
		try {
			if (connection == null) {
				externalConnection = false;
				connection = ConnectionPool2.getConnection();
			}
			statement = connection.prepareStatement(updateDropdownSql);
			statement.setString(1, dropdown.getName());
			statement.setString(2, dropdown.getDropdownLabel());
			if (dropdown.getMultipleOn())
				statement.setString(3, "true");
			else
				statement.setString(3, "false");
			statement.setInt(4, dropdown.getDropdownSize());
			if (dropdown.getSortOn())
				statement.setString(5, "true");
			else
				statement.setString(5, "false");
			// Only name, label, flags and size change. QuestionId and DropdownType are not in the
			// UPDATE, so a dropdown keeps its question and type.
			statement.setLong(6, dropdown.getDropdownId());
			int updateResult = statement.executeUpdate();
			statement.close();
			statement = null;
			// Row-count mismatches are logged, not thrown; the items are replaced below either
			// way.
			if (updateResult < 1) {
				log
						.warn("DropdownDB.update(): No rows for dropdown "
								+ dropdown.getDropdownId()
								+ " have been updated.");
			} else if (updateResult > 1) {
				log
						.warn("DropdownDB.update(): multiple rows for dropdown "
								+ dropdown.getDropdownId()
								+ " have been updated.");
			}
			// Items are not compared; all of them are deleted and reinserted, and their SortValues
			// are recomputed from the current list positions.
			statement = connection
					.prepareStatement(deleteDropdownItemsSql);
			statement.setLong(1, dropdown.getDropdownId());
			statement.executeUpdate();
			statement.close();
			// This one statement is reused for every item, and all five parameters are overwritten
			// on each pass.
			statement = connection.prepareStatement(insertDropdownItemSql);
			ArrayList items = dropdown.getItems();
			// At this point the old items are already gone, so a null list leaves the dropdown
			// with no items. The open statement is closed in finally.
			if (items == null)
				return; // No items saved.
			DropdownItem item = null;
			for (int i = 0; i < items.size(); i++) {
				item = (DropdownItem) items.get(i);
				statement.setString(1, item.getItemName());
				statement.setString(2, item.getValue());
				if (dropdown.getSortOn())
					statement.setInt(3, 0); // sort on: value has no significance
				else
					statement.setInt(3, i);

				statement.setLong(4, dropdown.getDropdownId());
				statement.setString(5, item.getDataVar());
				statement.executeUpdate();
			}
		} catch (SQLException e) {
			throw new PersistenceException("DropdownDB.update(): " + e.toString(),
					statement);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.update(): Cannot close PreparedStatement\n"
									+ e.getMessage());
				}
			}
			if (!externalConnection && connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					log
							.warn("DropdownDB.update():Cannot close Connection\n"
									+ e.getMessage());
				}
			}
		}
	}


}
