/*
 * Sets up JDBC access once, when the class first loads: a static initializer reads driver, URL and
 * credential settings from the global properties, builds either a Proxool-wrapped URL or the plain
 * driver URL, then opens one connection to store database and driver metadata in SystemGlobals and
 * runs the schema upgrade. Every later call shares the static url and connectionProperties built
 * there, so openConnection and the reporting methods depend on that initializer. The debug flag
 * picks the pooled path and also gates the pool reporting methods, which return fixed fallbacks
 * when no pool is in use.
 */
package app.database;

import app.survey.store.SqlHelper;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.upgrade.UpgradeManager;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import resources.MessageResources;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.logicalcobwebs.proxool.ConnectionInfoIF;
import org.logicalcobwebs.proxool.ConnectionPoolDefinitionIF;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;

/**
* <tt>ConnectionManager</tt>
* This class has methods for opening connections to the database.
*
*/
public final class ConnectionManager {
    private static final Logger log = Logger.getLogger(MessageResources.getString(2813));   
    /**
     * Set only in the static initializer; it stays null if setup throws before it is assigned.
     */
    private static String url;
    private static java.util.Properties connectionProperties;
    /**
     * True when the Proxool wrapper is in use; getActiveConnectionCount and getPoolStatus test it
     * before calling Proxool.
     */
    private static boolean debug = false;

    static {
        try {
            // Get the jdbc parameters from the global properties
            java.util.Properties props = SystemGlobals.getProperties();
            String jdbcDriverClass = props.getProperty(MessageResources.getString(3150));
            String jdbcUrl = props.getProperty(MessageResources.getString(3182));
            String jdbcUser = props.getProperty(MessageResources.getString(3215));
            String jdbcPassword = props.getProperty(MessageResources.getString(3245));
            String jdbcUrlDebug = props.getProperty(MessageResources.getString(3279));
            String jdbcDebugPool = props.getProperty(MessageResources.getString(3319));
            // A missing or empty pool setting falls back to a fixed resource value, so the pool
            // property set below always gets a value.
            if (Utilities.isNullOrEmpty(jdbcDebugPool)) {
                jdbcDebugPool = MessageResources.getString(3364);
            }

            // Decide whether the Proxool pool is used
            String appMode = SystemGlobals.getProperty(MessageResources.getString(3371));
            // A missing mode setting counts as the pooled case, as does a mode equal to the
            // resource string; any other value takes the direct-driver path.
            debug = (appMode == null || appMode.equals(MessageResources.getString(1198)));

            // Define basic connection properties
            connectionProperties = new java.util.Properties();
            connectionProperties.setProperty(MessageResources.getString(3407), jdbcUser);
            connectionProperties.setProperty(MessageResources.getString(3412), jdbcPassword);
            connectionProperties.setProperty(MessageResources.getString(3421), MessageResources.getString(1198));

            if (debug == true) {
                // Load the pooling driver (wrapper)
                Class.forName(MessageResources.getString(3441));
                // These extra properties are sent only on the pooled path; the direct path passes
                // just the three basic properties.
                connectionProperties.setProperty(MessageResources.getString(3482), jdbcUrlDebug);
                connectionProperties.setProperty(MessageResources.getString(3515), MessageResources.getString(3546));
                connectionProperties.setProperty(MessageResources.getString(3586), jdbcDebugPool);
                // Build Proxool URL
                url = MessageResources.getString(3614) + jdbcDriverClass + MessageResources.getString(1268) + jdbcUrl;
            } else {
                // Use the real driver straight, without the Proxool wrapper
                Class.forName(jdbcDriverClass);
                url = jdbcUrl;
                log.info(MessageResources.getString(3634));
            }
        } catch (Throwable t) {
            // Setup errors are reported but not rethrown, so the class still loads, and the
            // metadata step below runs with whatever url was set.
            t.printStackTrace();
            Utilities.handleException(null, t, MessageResources.getString(3651));
        }

        // Collect and store meta data
        Connection con = null;
        try {
            ConfigFlags metaData = new ConfigFlags();
            // This first connection uses the same openConnection path as all callers, so it also
            // exercises the url and properties just built.
            con = openConnection();
            DatabaseMetaData md = con.getMetaData();
            metaData.setDatabaseProductName(md.getDatabaseProductName());
            metaData.setDatabaseProductVersion(md.getDatabaseProductVersion());
            metaData.setDriverName(md.getDriverName());
            metaData.setDriverMinorVersion(md.getDriverMinorVersion());
            metaData.setDriverMajorVersion(md.getDriverMajorVersion());
            metaData.setDriverVersion(md.getDriverVersion());
            metaData.setDatabaseURL(md.getURL());
            metaData.setSupportsSubqueriesInIns(md.supportsSubqueriesInIns());
            metaData.setSupportsOuterJoins(md.supportsOuterJoins());
            SystemGlobals.setErrorReporter(metaData);

            if (log.isDebugEnabled()) {
                log.debug(MessageResources.getString(3695) + metaData.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Utilities.handleException(null, e, MessageResources.getString(3718));
        } finally {
            // The metadata connection is closed whether or not reading succeeded; a close failure
            // is only logged as a warning.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignored) {
                    log.warn(MessageResources.getString(3791) + ignored.toString());
                }
            }
        }

        try {
            // The schema upgrade runs after the database info is stored in SystemGlobals, so that info
            // is in place before it starts; its failure is reported and does not stop class
            // loading.
            UpgradeManager.upgrade();
        } catch (Exception e) {
            Utilities.handleException(null, e, MessageResources.getString(3817));
        }

        // Pool configuration info
        if (debug) {
            // Pool limits are logged only on the pooled path, using the same alias key that
            // getActiveConnectionCount and getPoolStatus look up.
            try {
                ConnectionPoolDefinitionIF poolDef =
                    ProxoolFacade.getConnectionPoolDefinition(MessageResources.getString(3857));
                log.info(MessageResources.getString(3868) + poolDef.getMaximumConnectionCount());
                // Each duration is logged twice: as the raw value and in the form produced by
                // Utilities.formatDuration.
                log.info(MessageResources.getString(3903)
                        + poolDef.getMaximumActiveTime() + MessageResources.getString(3943)
                        + Utilities.formatDuration(poolDef.getMaximumActiveTime()) + MessageResources.getString(378));
                log.info(MessageResources.getString(3947)
                        + poolDef.getMaximumConnectionLifetime() + MessageResources.getString(3943)
                        + Utilities.formatDuration(poolDef.getMaximumConnectionLifetime()) + MessageResources.getString(378));
            } catch (ProxoolException e) {
                log.warn(MessageResources.getString(3985) + Utilities.getStackTraceAsString(e));
            }
        }
    }


    /**
     * Get a Connection.
     *
     * @return A new java.sql.Connection.
     * @throws SQLException if a database error occurs. Note that the caller of
     * this method MUST close the Connection in a 'finally' block.
     */
    public static Connection openConnection() throws java.sql.SQLException {
        Connection con;
        try {
            // A failed first attempt is retried once after a 75 ms pause; if the second attempt
            // also fails, its SQLException reaches the caller.
            con = DriverManager.getConnection(url, connectionProperties);
            con.setAutoCommit(true);
        } catch (SQLException e) {
            // Give it another try
            try {
                Thread.sleep(75);
            } catch (InterruptedException i) { }
            con = DriverManager.getConnection(url, connectionProperties);
        }
        return con;
    }

    /**
     * Do a connection status check.
     */
    public static void logConnectionStatus() {
        boolean dbDown = false;
        // Outside development mode nothing is checked or logged. The probe uses a fixed URL from
        // the resources, not the configured url, so it tests that target rather than the pool.
        if (SystemGlobals.isDevelopmentMode() ) {
            // Try a direct connection attempt to check.
            try {
                DriverManager.getConnection(MessageResources.getString(71215));
            } catch (java.sql.SQLException done) {
                dbDown = true;
            }
            if (dbDown == false) {
                log.info(MessageResources.getString(71241));
            } else {
                log.info(MessageResources.getString(71277));
            }
        }
    }

    /**
     * Runs a test statement to check database availability.
     */
    public static boolean isDatabaseReachable() {
        try {
            // Only SQLException is caught and turned into false; other exceptions from the query
            // reach the caller.
            SqlHelper.queryInt(null, MessageResources.getString(71000));
        } catch (java.sql.SQLException notUp) {
            return false;
        }
        return true;
    }

    /**
     * Get the active connection snapshot.
     * @return A number representing the number of active connections.
     */
    public static int getActiveConnectionCount() {
        // Returns -1 when no pool is in use and 0 when the snapshot cannot be read, which looks
        // the same as a pool with no active connections.
        if (debug == false) {
            return -1;
        }
        String alias = MessageResources.getString(3857);
        try {
            SnapshotIF snapshot = ProxoolFacade.getSnapshot(alias, true);
            return snapshot.getActiveConnectionCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Generates a representation of the connection pool status.
     * @return The status string.
     */
    public static String getPoolStatus() {
        if (debug == false) {
            return MessageResources.getString(70747);
        }
        String alias = MessageResources.getString(3857);
        // One short date-time format in the default locale is used for every timestamp in the
        // report.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
        try {
            // The true argument requests the detailed snapshot that getConnectionInfos reads from.
            SnapshotIF snapshot = ProxoolFacade.getSnapshot(alias, true);
            StringBuffer buf = new StringBuffer();
            ConnectionInfoIF[] infos = snapshot.getConnectionInfos();
            for (int i = 0; i < infos.length; i++) {
                ConnectionInfoIF info = infos[i];
                // The separator goes before every entry except the first, so there is no leading
                // or trailing separator; a pool with no connections yields an empty string.
                if (i > 0) {
                    buf.append(MessageResources.getString(68991));
                }
                buf.append(MessageResources.getString(70767)).append(info.getId());
                buf.append(MessageResources.getString(70777));
                // Status codes 0 to 3 each map to a label; any other code adds no status text and
                // the entry goes on with the birth date.
                switch (info.getStatus()) {
                    case 0:
                        buf.append(MessageResources.getString(70808));
                        break;
                    case 1:
                        buf.append(MessageResources.getString(70798));
                        break;
                    case 2:
                        buf.append(MessageResources.getString(70791));
                        break;
                    case 3:
                        buf.append(MessageResources.getString(70813));
                        break;
                }

                buf.append(MessageResources.getString(70821)).append(df.format(info.getBirthDate()));
                long lastUse = info.getTimeLastStartActive();
                // A value of zero or less means the connection has never been made active, so a
                // placeholder is written instead of a date.
                if (lastUse > 0) {
                    buf.append(MessageResources.getString(70834)).append(df.format(new Date(lastUse)));
                } else {
                    buf.append(MessageResources.getString(70857));
                }
                long lastFree = info.getTimeLastStopActive();
                // The same rule applies to the last release time: zero or less writes a
                // placeholder.
                if (lastFree > 0) {
                    buf.append(MessageResources.getString(70884)).append(df.format(new Date(lastFree)));
                } else {
                    buf.append(MessageResources.getString(70906));
                }
                buf.append(MessageResources.getString(70932)).append(info.getDelegateUrl());
                buf.append(MessageResources.getString(70951)).append(info.getRequester());
            }
            return buf.toString();
        } catch (ProxoolException e) {
            // A pool lookup error is returned inside the status text with its stack trace rather
            // than thrown.
            return MessageResources.getString(70968) + Utilities.getStackTraceAsString(e);
        }
    }
}
