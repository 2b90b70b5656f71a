/*
 * Keeps string properties per plugin in OPS_PluginProperty, keyed by property name and class name,
 * with upsert, single and bulk reads, single delete and delete-all. Each method borrows a pooled
 * connection and closes statement and connection in finally. SQLException is wrapped in
 * PersistenceException along with the statement. Apart from the logger the class holds no state,
 * so an instance carries nothing between calls.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class PluginDB 
{
	private static final String insertPropertySql =
		"INSERT INTO OPS_PluginProperty(PropertyId, PropertyName, PropertyValue, ClassName) VALUES (?, ?, ?, ?)";
		
	private static final String selectPropertyValueSql =  
		"SELECT PropertyValue FROM OPS_PluginProperty WHERE PropertyName = ? AND ClassName = ?";

	private static final String selectAllPropertiesSql =  
		"SELECT PropertyName, PropertyValue FROM OPS_PluginProperty WHERE ClassName = ?";

	private static final String deletePropertySql =  
		"DELETE FROM OPS_PluginProperty WHERE PropertyName = ? AND ClassName = ?";

	private static final String deleteAllPropertiesSql =  
		"DELETE FROM OPS_PluginProperty WHERE ClassName = ?";
		
	private static final String updatePropertySql = 
		"UPDATE OPS_PluginProperty SET PropertyValue = ? WHERE PropertyName = ? AND ClassName = ?";	
		
	protected static Logger log = Logger.getLogger(PluginDB.class.getName());
	
	/** Adds new or changes value of existing property.
	 */
	public void setProperty(String propertyName, String propertyValue, String className) throws PersistenceException {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = ConnectionPool2.getConnection();
			// Insert or update is decided by whether a row exists; a row holding NULL is updated.
			if (!propertyExists(con, propertyName, className)) {
				// Insert
				long nextId = SequenceManager.nextIdWithConnection(con, 50);
				pstmt = con.prepareStatement(insertPropertySql);
				pstmt.setLong(1, nextId);
				pstmt.setString(2, propertyName);
				pstmt.setString(3, propertyValue);
				pstmt.setString(4, className);
			} else {
				// Update
				pstmt = con.prepareStatement(updatePropertySql);
				pstmt.setString(1, propertyValue);
				pstmt.setString(2, propertyName);
				pstmt.setString(3, className);
			}
			// Runs whichever statement the branch above prepared. A SQLException from
			// propertyExists is wrapped the same way.
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException("PluginDB.setProperty(): " + e.toString(), pstmt);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn("PluginDB.setProperty(): Cannot close PreparedStatement\n"
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("PluginDB.setProperty(): Cannot close Connection\n"
						+ e.toString());
				}
			}
		}		
	}

	/**
	 * Reuses the value query but only tests whether a row exists. The nested finally blocks close
	 * the result set and statement even if executeQuery throws; the caller keeps ownership of the
	 * connection.
	 */
	private boolean propertyExists(Connection con, String propertyName, String className) throws SQLException {
		PreparedStatement pstmt = con.prepareStatement(selectPropertyValueSql);
		try {
			pstmt.setString(1, propertyName);
			pstmt.setString(2, className);
			ResultSet rs = pstmt.executeQuery();
			try {
				return rs.next();
			} finally {
				rs.close();
			}
		} finally {
			pstmt.close();
		}
	}

	/** Get value of plugin property.
	 */
	public String getProperty(String propertyName, String className) throws PersistenceException {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionPool2.getConnection();
			pstmt = con.prepareStatement(selectPropertyValueSql);
			pstmt.setString(1, propertyName);
			pstmt.setString(2, className);
			rs = pstmt.executeQuery();
			// Null is returned both when no row matches and when the stored value is SQL NULL,
			// since getString yields null for it; with duplicate rows the first one wins.
			if (rs.next()) {
				return rs.getString(1);
			} else {
				return null;
			}
		} catch (SQLException e) {
			throw new PersistenceException("PluginDB.getProperty(): " + e.toString(), pstmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.warn("PluginDB.getProperty(): Cannot close ResultSet \n"
						+ e.toString());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn("PluginDB.getProperty(): Cannot close PreparedStatement\n"
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("PluginDB.getProperty(): Cannot close Connection\n"
						+ e.toString());
				}
			}
		}		
	}
	
	/** Get all properties for the plugin.
	 */
	public HashMap getAllProperties(String className) throws PersistenceException {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Raw map from name to value, empty when the plugin has no rows; for a duplicate name, the
		// row read last overwrites the earlier one.
		HashMap properties = new HashMap();
		try {
			con = ConnectionPool2.getConnection();
			pstmt = con.prepareStatement(selectAllPropertiesSql);
			pstmt.setString(1, className);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				properties.put(rs.getString(1), rs.getString(2));
			}
			return properties;
		} catch (SQLException e) {
			throw new PersistenceException("PluginDB.getAllProperties(): " + e.toString(), pstmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					log.warn("PluginDB.getAllProperties(): Cannot close ResultSet \n"
						+ e.toString());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn("PluginDB.getAllProperties(): Cannot close PreparedStatement\n"
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("PluginDB.getAllProperties(): Cannot close Connection\n"
						+ e.toString());
				}
			}
		}		
	}
	
	/** Removes one property from the plugin
	 */
	public void removeProperty(String propertyName, String className) throws PersistenceException {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = ConnectionPool2.getConnection();
			pstmt = con.prepareStatement(deletePropertySql);
			pstmt.setString(1, propertyName);
			pstmt.setString(2, className);
			// Deleting a property that does not exist is not an error; the affected-row count is
			// ignored.
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException("PluginDB.removeProperty(): " + e.toString(), pstmt);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn("PluginDB.removeProperty(): Cannot close PreparedStatement\n"
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("PluginDB.removeProperty(): Cannot close Connection\n"
						+ e.toString());
				}
			}
		}		
	}
	
	/**
	 *  Deletes all properties for a plugin.
	 */
	public void deleteAllPropertiesOfPlugin(String className) throws PersistenceException {
		PreparedStatement pstmt = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();
			pstmt = con.prepareStatement(deleteAllPropertiesSql);
			pstmt.setString(1, className);
			// The number of deleted rows is only logged at debug level.
			int deleteCount = pstmt.executeUpdate();
			log.debug("PluginDB.delete(): " + deleteCount + " properties have been deleted for plugin " + className);
		} catch (SQLException e) {
			throw new PersistenceException("PluginDB.delete(): " + e.toString(), pstmt);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					log.warn("PluginDB.delete(): Cannot close PreparedStatement\n"
						+ e.toString());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("PluginDB.delete(): Cannot close Connection\n"
						+ e.toString());
				}
			}
		}
	}
}
