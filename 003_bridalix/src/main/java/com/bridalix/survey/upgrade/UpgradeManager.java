/*
 * Runs the automatic database upgrade and reports its progress through a shared static status.
 * upgrade reads the stored schema version from OPS_SystemAttribute, stops with an error if it
 * cannot be read, and returns early when the version is already 38 or higher. Otherwise it picks a
 * DatabaseUpgrader subclass by matching the configured persistence driver name and asks it to
 * upgrade from the stored version. isUpToDate and getStatus let other code query the state without
 * running anything.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.database.TaskManagerDB;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UpgradeManager {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.upgrade.UpgradeManager");	
	
	public final static int STATUS_IDLE			= 0;
	public final static int STATUS_RUNNING		= 1;
	public final static int STATUS_COMPLETED	= 2;
	public final static int STATUS_UP_TO_DATE	= 3;
	public final static int STATUS_FAILED		= 4;

	/**
	 * Written by upgrade as it moves through its stages and read by getStatus; it starts at
	 * STATUS_IDLE.
	 */
	public static int status = STATUS_IDLE;

	/**
	 * Synchronized on the class, so only one upgrade runs at a time. Any exception sets
	 * STATUS_FAILED and is rethrown. A normal finish sets STATUS_COMPLETED, while the early
	 * returns leave whatever status was set before them.
	 */
	public synchronized static void upgrade() throws Exception {
		
		status = STATUS_RUNNING;
		
		try {
			String databaseName		= SystemGlobals.getErrorReporter().getDatabaseProductName();
			String databaseVersion	= SystemGlobals.getErrorReporter().getDatabaseProductVersion();
			int majorVer			= SystemGlobals.getErrorReporter().getDatabaseMajorVersion();
			int dbVersion 			= getDatabaseVersion();

			// A version of 0 means the version could not be read.
			if (dbVersion == 0) {
				status = STATUS_FAILED;
				
				log.error("Could not get database version.");
				throw new Exception("Could not get database version.");
			}

			// Older databases get their invitation task start dates checked.
			if (dbVersion <= 7) {
				try {
					new TaskManagerDB().checkTasksStartDate();
				}
				catch (Exception e) {
					Utilities.logException(
						null,
						e,
						"UpgradeManager: Unable to check invitations tasks start date");
				}
			}

			// 38 is the current database version.
			if (dbVersion >= 38) {
				// The database is up-to-date.
				log.info("Database: " + databaseName);
				log.info("Database: " + databaseName + ", " + databaseVersion);
				log.info("Automatic database upgrade: The database is up to date.");
				
				status = STATUS_UP_TO_DATE;
				return;
			}
			else {
				// Start to upgrade it.
				log.info("----------------------------------------");
				log.info(
					"Database: "
						+ databaseName
						+ ", "
						+ databaseVersion
						+ " (major version: "
						+ majorVer
						+ ")");
				log.info("Automatic database upgrade");

				DatabaseUpgrader engine = null;
				// The driver property is lower-cased and matched by substring in a fixed order, so
				// a driver name containing oracle is chosen before any later match. An unknown
				// driver logs a warning and returns without upgrading.
				String driver = SystemGlobals.getProperties().getProperty("bridalix.persistence.driver").toLowerCase();

				if (driver.indexOf("oracle") >= 0) {
					engine = new UpgradeOracle();
				} else if (driver.indexOf("mysql") >= 0) {
					engine = new UpgradeMysql();
				} else if (driver.indexOf("sqlserver") >= 0) {
					engine = new UpgradeSqlServer();
				} else if (driver.indexOf("derby") >= 0) {
					engine = new DerbyUpgrade();
				} else if (driver.indexOf("db2") >= 0) {
					engine = new UpgradeDB2();
				} else if (driver.indexOf("postgre") >= 0) {
					engine = new UpgradePostgresql();
				} else {
					log.warn("Automatic upgrade doesn't support this database: " + databaseName);
					return;
				}

				engine.upgradeFromVersion(dbVersion);
				log.info("Opinio database upgrade completed.");
				log.info("----------------------------------------");
			}
		}
		catch (Exception e) {
			status = STATUS_FAILED;
			throw e;
		}
		status = STATUS_COMPLETED;
	}
	

	
	public static int getStatus() {
		return status;
	}

	
	/**
	 * Checks that the database has the expected version.
	 * @throws SQLException 
	 */
	public static boolean isUpToDate() throws SQLException {
		
		// Only an exact 38 counts as up to date; 0 from a failed read and any other version both
		// return false.
		int dbVer = getDatabaseVersion();
		if (dbVer != 38) 
			return false;
		else
			return true;
	}
	
	
	/**
	 * Reads the first row's LongValue as an int. It returns 0 when no row exists or the query
	 * throws, logging instead of throwing, so callers treat 0 as unknown. Closing the resources in
	 * the finally block can still throw SQLException.
	 */
	private static int getDatabaseVersion() throws SQLException {
		
		String getDatabaseVersion =
			"SELECT LongValue FROM OPS_SystemAttribute  WHERE AttributeName='dbVersion'";
		
		PreparedStatement st = null;
		ResultSet rs		 = null;
		Connection con 		 = null;

		try {
			con = ConnectionPool2.getConnection();
			st = con.prepareStatement(getDatabaseVersion);
			rs = st.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
			else {
				log.debug("UpgradeManager.getDbVersion(): GET_DB_VERSION returned empty result set, 0 will be returned");
			}
		}
		catch (Exception e) {
			Utilities.logException(
				null,
				e,
				"UpgradeManager.getDbVersion(): Exception occured, 0 will be returned");
		}
		finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			if (con != null)
				con.close();
		}
		return 0;
	}

}
