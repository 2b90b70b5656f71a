/*
 * Brings the database schema up to version 19, recording progress in the static status field that
 * getStatus exposes. migrate reads the current version through getSchemaVersion and runs a task
 * start-date check for versions 7 or below. It stops early when the version is 19 or more;
 * otherwise it picks an upgrade class by matching the lowercased database type property against a
 * series of substrings and calls that class's upgrade. isLatestVersion compares the stored version
 * with 19 alone.
 */
package app.schema;

import app.strings.StringTable;
import app.survey.store.ConnectionPoolManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.TaskManagerDB;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SchemaMigrator {
	private static final Logger log = Logger.getLogger(StringTable.get(3831));
	// Migration status values
	public static final int NOT_STARTED = 0;
	public static final int RUNNING = 1;
	public static final int UPGRADED = 2;
	public static final int UP_TO_DATE = 3;
	public static final int FAILED = 4;
	/**
	 * Set by migrate: RUNNING on entry, FAILED when an exception escapes, and UP_TO_DATE or
	 * UPGRADED on the success paths.
	 */
	public static int status = NOT_STARTED;

	public static synchronized void migrate() throws Exception {
		status = RUNNING;
		try {
			String dbUrl = SystemGlobals.getErrorReporter().getDatabaseProductName();
			String dbUser = SystemGlobals.getErrorReporter().getDatabaseProductVersion();
			// A missing version row reads as 0, which triggers the cleanup
			// below and an upgrade from the start.
			int currentVer = getSchemaVersion();
			// Versions 7 and below run the start-date check; a failure there is logged and
			// swallowed so the upgrade still goes ahead.
			if (currentVer <= 7) {
				try {
					new TaskManagerDB().checkTasksStartDate();
				} catch (Exception ignore) {
					Utilities.logException(null, ignore, StringTable.get(4086));
				}
			}
			// Version 19 or higher counts as current, so 19 or 20 only log and return UP_TO_DATE,
			// while 18 falls through to an upgrade.
			if (currentVer >= 19) {
				log.info(StringTable.get(4147) + dbUrl);
				log.info(StringTable.get(4147) + dbUrl + StringTable.get(4158) + dbUser);
				log.info(StringTable.get(4161));
				status = UP_TO_DATE;
				return;
			}
			log.info(StringTable.get(4217));
			log.info(StringTable.get(4147) + dbUrl + StringTable.get(4158) + dbUser);
			log.info(StringTable.get(4258));
			String dbType = SystemGlobals.getProperties().getProperty(StringTable.get(4285)).toLowerCase();
			// Branches are tested in order and the first substring found wins, so a type
			// containing two of the keys uses the earlier branch.
			if (dbType.indexOf(StringTable.get(4317)) >= 0) {
				BaseSchemaCheck verifier = new SchemaVerifier3();
				verifier.upgrade(currentVer);
			} else if (dbType.indexOf(StringTable.get(4324)) >= 0) {
				BaseSchemaCheck verifier = new SchemaVerifier2();
				verifier.upgrade(currentVer);
			} else if (dbType.indexOf(StringTable.get(4330)) >= 0) {
				DatabaseSchemaChecker verifier = new DatabaseSchemaChecker();
				verifier.upgrade(currentVer);
			} else if (dbType.indexOf(StringTable.get(4340)) >= 0) {
				BaseSchemaCheck verifier = new Upgrader();
				verifier.upgrade(currentVer);
			} else if (dbType.indexOf(StringTable.get(4346)) >= 0) {
				BaseSchemaCheck verifier = new SurveySchemaUpgrade();
				verifier.upgrade(currentVer);
			} else if (dbType.indexOf(StringTable.get(4350)) >= 0) {
				BaseSchemaCheck verifier = new SchemaUpgrade();
				verifier.upgrade(currentVer);
			} else {
				log.warn(StringTable.get(4358) + dbUrl);
				return;
			}
			log.info(StringTable.get(4408));
			log.info(StringTable.get(4217));
		} catch (Exception ex) {
			status = FAILED;
			throw ex;
		}
		// Reached after a verifier's upgrade returns normally; its boolean result is not checked.
		status = UPGRADED;
	}

	public static int getStatus() {
		return status;
	}

	public static boolean isLatestVersion() throws Exception {
		// Only exactly 19 counts here, unlike migrate, which treats 19 or more as current; query
		// errors propagate.
		if (getSchemaVersion() != 19) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the version from the first row of the version query. No row gives 0; an error while
	 * querying is logged and rethrown, and exceptions from closing still propagate.
	 */
	private static int getSchemaVersion() throws Exception {
		String query = StringTable.get(3850);
		PreparedStatement stmt = null;
		ResultSet rset = null;
		Connection con = null;
		try {
			con = ConnectionPoolManager.openConnection();
			stmt = con.prepareStatement(query);
			rset = stmt.executeQuery();
			if (rset.next()) {
				// Returning here still runs the finally block, closing the result set, statement
				// and connection.
				return rset.getInt(1);
			}
			log.debug(StringTable.get(3925));
		} catch (Exception ex) {
			Utilities.logException(null, ex, StringTable.get(4017));
			throw ex;
		} finally {
			// Closed in reverse order of opening; a close that throws skips the closes after it.
			if (rset != null) {
				rset.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			if (con != null) {
				con.close();
			}
		}
		return 0;
	}
}
