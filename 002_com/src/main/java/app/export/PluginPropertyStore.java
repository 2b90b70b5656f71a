/*
 * Stores string properties in a table keyed by property name and owning class name, using one
 * pooled JDBC connection per public call. saveProperty first runs the private existence check on
 * its own connection and then chooses an insert or an update, so the check and the write share
 * that connection. getPropertyValue reads back one value, and the two delete methods remove either
 * one property or every property of a class. SQL failures are rethrown as DataAccessException
 * together with the statement, while failures to close statements or connections are only logged
 * as warnings.
 */
package app.export;

import app.errors.DataAccessException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import com.bridalix.survey.database.SequenceManager;

public class PluginPropertyStore {

	private static final String insertPropertySql = "INSERT INTO OPS_PluginProperty(PropertyId, PropertyName, PropertyValue, ClassName) VALUES (?, ?, ?, ?)";

	private static final String selectPropertySql = "SELECT PropertyValue FROM OPS_PluginProperty WHERE PropertyName = ? AND ClassName = ?";

	private static final String deletePropertySql = "DELETE FROM OPS_PluginProperty WHERE PropertyName = ? AND ClassName = ?";

	private static final String deleteClassPropertiesSql = "DELETE FROM OPS_PluginProperty WHERE ClassName = ?";

	private static final String updatePropertySql = "UPDATE OPS_PluginProperty SET PropertyValue = ? WHERE PropertyName = ? AND ClassName = ?";

	private static final Logger log = Logger.getLogger(StringTable.get(4776));

	/**
	 * Inserts a row when no row is found for the name and class, and otherwise updates the value
	 * in place. A row with a stored NULL value counts as found, so it takes the update path.
	 */
	public void saveProperty(String name, String value, String className)
			throws DataAccessException {
		// Both start as null so the finally block closes only what was actually opened; if opening
		// the connection or the existence check fails, pst is still null when it reaches the
		// exception.
		Connection con = null;
		PreparedStatement pst = null;

		try {
			con = ConnectionPoolManager.openConnection();
			// insert a new property, or update the existing one
			if(!propertyExists(con, name, className)) {
			// The new row's id comes from SequenceManager on the same connection and is drawn only
			// on the insert path, so updates consume no id.
			long propId = SequenceManager.nextIdWithConnection(con, 50);
				// Placeholders are bound in the order id, name, value, class name; the update
				// branch binds value, name, class name instead.
				pst = con.prepareStatement(StringTable.get(94316));
				pst.setLong(1, propId);
				pst.setString(2, name);
				pst.setString(3, value);
				pst.setString(4, className);
			} else {
				pst = con.prepareStatement(StringTable.get(94419));
				pst.setString(1, value);
				pst.setString(2, name);
				pst.setString(3, className);
			}
			// One executeUpdate serves both branches, whichever statement was prepared.
			pst.executeUpdate();
		} catch (SQLException se) {
			throw new DataAccessException(StringTable.get(94508) + se.toString(),
					pst);
		} finally {
			// The statement is closed before the connection, and close failures are logged rather
			// than thrown, so they cannot replace the method's own exception.
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(94533) + se.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(94589) + se.toString());
				}
			}
		}
	}

	/**
	 * Returns true as soon as the query yields a first row, so one or many matches both count as
	 * present. The nested finally blocks close the result set and then the statement even when the
	 * query throws, and the SQLException goes to the caller, which wraps it.
	 */
	private boolean propertyExists(Connection con, String name, String className)
			throws SQLException {
		PreparedStatement pst = con.prepareStatement(selectPropertySql);
		try {
			pst.setString(1, name);
			pst.setString(2, className);
			ResultSet rs = pst.executeQuery();
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			pst.close();
		}
	}

	/**
	 * Returns null both when no row matches and when the stored value is NULL, so callers cannot
	 * tell these apart; if several rows match, only the first row read is returned.
	 */
	public String getPropertyValue(String name, String className)
			throws DataAccessException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = ConnectionPoolManager.openConnection();
			pst = con.prepareStatement(StringTable.get(94051));
			pst.setString(1, name);
			pst.setString(2, className);
			rs = pst.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getString(1);
		} catch (SQLException se) {
			throw new DataAccessException(
					StringTable.get(94137) + se.toString(), pst);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(94162) + se.toString());
				}
			}
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(94211) + se.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(94267) + se.toString());
				}
			}
		}
	}

	/**
	 * Matching no row is not an error; the update count is ignored.
	 */
	public void deleteProperty(String name, String className)
			throws DataAccessException {
		Connection con = null;
		PreparedStatement pst = null;
		try {
			con = ConnectionPoolManager.openConnection();
			pst = con.prepareStatement(StringTable.get(93840));
			pst.setString(1, name);
			pst.setString(2, className);
			pst.executeUpdate();
		} catch (SQLException se) {
			throw new DataAccessException(StringTable.get(93912) + se.toString(),
					pst);
		} finally {
			if (pst != null) {
				try {
					pst.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(93940) + se.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(93999) + se.toString());
				}
			}
		}
	}

	/**
	 * Removes every property stored for the class and logs the number of rows removed at debug
	 * level; for example, a class with three stored properties logs 3.
	 */
	public void deleteClassProperties(String className)
			throws DataAccessException {
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(StringTable.get(93632));
			stmt.setString(1, className);
			int num = stmt.executeUpdate();
			log.debug(StringTable.get(93683) + num + StringTable.get(93703)
					+ className);
		} catch (SQLException se) {
			throw new DataAccessException(StringTable.get(93683) + se.toString(),
					stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(93745) + se.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException se) {
					log.warn(StringTable.get(93796) + se.toString());
				}
			}
		}
	}

}
