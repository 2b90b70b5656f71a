/*
 * Sets up the database connection layer once, when the class is first loaded, and then hands out
 * JDBC connections. The static initializer reads settings into static fields. It then either
 * registers a GenericObjectPool with a DBCP PoolingDriver or just loads the JDBC driver. Next it
 * opens one connection to copy database and driver metadata into a ConfigFlags object for
 * SystemGlobals, closes it and runs UpgradeManager.upgrade. openConnection, getActiveCount and
 * getStatus read those fields, which Java fills before any static method runs, while
 * printPoolStatus and shutdownPool find the pool through DriverManager by string-table names.
 */
package app.survey.store;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.upgrade.UpgradeManager;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

import strings.StringTable;

/**
 * Manages database connection pooling and resource initialization.
 *
 * The static initializer sets up either a pool with Apache Commons DBCP or a direct
 * JDBC driver connection, records the database and driver metadata, and runs the
 * schema migration.
 */
public final class ConnectionPoolManager {

    // JNDI
    private final static String dataSourceName = "opinioDataSource";
    private final static String jndiPrefix = "java:comp/env/jdbc/";

    // default values
    private final static String evictionIdleMillis = "900000"; // 15 minutes
    private final static String idleTimeoutMs = "120000"; // 2 minutes
    private final static String poolCloseTimeout = "120000"; // 2 minutes
    private final static String trueString = "true";
    private final static String falseString = "false";
    private final static String maxIdleDefault = "100";
    private final static String timeBetweenEvictionDefault = "300000";

    // pooling
    private final static String dbcpUrlPrefix = "jdbc:apache:commons:dbcp:";
    private final static String poolingDriverClass = "org.apache.commons.dbcp.PoolingDriver";
    private final static String poolName = "opinioPool";
    private final static String poolUrl = dbcpUrlPrefix + poolName;
    private static final Logger logger = Logger.getLogger(StringTable.getString(3181));
    /**
     * Assigned only in the pooled branch of configureDriverPool; getActiveCount reads it only when
     * usePool is true.
     */
    private static ObjectPool objectPool = null;
    private static PoolingDriver poolingDriver = null;
    private static ConnectionFactory connectionFactory = null;
    private static DataSource dataSource = null;
    /**
     * Together with connectionProperties, used only by openConnection's fallback;
     * configureDriverPool sets it to the same value as jdbcUrl in both branches.
     */
    private static String connectionUrl;
    private static Properties connectionProperties;
    /**
     * Worked out in configureDriverPool: true when databaseType is null or equals one fixed
     * string-table entry, so an unset type means pooling. It picks the pool setup and drives
     * getActiveCount, getStatus and the closing log lines of the initializer.
     */
    private static boolean usePool = false;
    private static String driverClassName = null;
    private static String jdbcUrl = null;
    private static String user = null;
    private static String password = null;
    private static String databaseType = null;
    private static String extraProperty = null;
    /**
     * This field and the five after it hold raw property text until configureDriverPool swaps
     * empty or non-numeric values for defaults.
     */
    private static String maxWait = null;
    private static String maxIdle = null;
    private static String testOnBorrow = null;
    private static String testWhileIdle = null;
    private static String timeBetweenEvictionRuns = null;
    private static String minEvictableIdle = null;

    /**
     * Returns a new connection that the caller must close; a failure of the second attempt reaches
     * the caller as SQLException.
     */
    public static java.sql.Connection openConnection()
            throws java.sql.SQLException {
        try {
            // The first attempt uses a URL taken from the string table, and only a connection from
            // this path gets autocommit switched on.
            Connection conn = DriverManager.getConnection(StringTable.getString(71814));
            conn.setAutoCommit(true);
            return conn;
        } catch (SQLException se) {
            logger.error(Utilities.getStackTraceAsString(se));
            // wait briefly, then fall back to a direct connection
            try {
                // Pauses 75 ms before the second attempt; an interrupt only cuts the pause short.
                Thread.sleep(75L);
            } catch (InterruptedException ine) {
            }
            // The fallback uses the raw JDBC URL and the user, password and settings built in
            // configureDriverPool, so it goes to the driver directly and keeps the driver's own
            // autocommit default.
            return DriverManager.getConnection(connectionUrl, connectionProperties);
        }
    }

    /**
     * Logs whether a database connection can be obtained.
     *
     * Attempts a connection via DriverManager and logs the result, only when
     * SystemGlobals.isDevelopmentMode() is true.
     */
    public static void logConnectionStatus() {
        // Nothing is attempted or logged outside development mode.
        boolean failed = false;
        // Check database connection
        if (SystemGlobals.isDevelopmentMode()) {
            try {
                DriverManager.getConnection(StringTable.getString(71724));
            } catch (SQLException sqe) {
                // Any SQLException from the attempt is reduced to this flag; its message is not
                // logged.
                failed = true;
            }
            if (failed == false) {
                logger.info(StringTable.getString(71750));
            } else {
                logger.info(StringTable.getString(71786));
            }
        }
    }

    public static void printPoolStatus()
            throws Exception {
        // The cast requires the driver registered for this URL to be a PoolingDriver, which holds
        // only after the pooled branch of configureDriverPool has registered it.
        PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(StringTable.getString(71595));
        // Uses the same pool name entry that configureDriverPool registered the pool under.
        ObjectPool op = driver.getConnectionPool(StringTable.getString(71621));// throws SQLException
        System.out.println(StringTable.getString(71702)+op.getNumActive());
        System.out.println(StringTable.getString(71714)+op.getNumIdle());
    }

    public static void shutdownPool()
            throws Exception {
        PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(StringTable.getString(71595));
        // After this the pool name no longer resolves, so printPoolStatus and pooled connections
        // through that name fail.
        driver.closePool(StringTable.getString(71621));
    }

    /**
     * Filled and checked in configureDriverPool together with the other pool settings above.
     */
    private static String numTestsPerEvictionRun = null;

    static {
        // Configuration must come first, because openConnection's fallback depends on
        // connectionUrl and connectionProperties.
        if (isJndiEnabled()) {
            configureJndiDataSource();
        } else {
            configureDriverPool();
        }

        Connection conn = null;
        try {
            ConfigFlags entry = new ConfigFlags();
            // If this throws, conn stays null and the finally block skips the close.
            conn = openConnection();
            DatabaseMetaData meta = conn.getMetaData();
            entry.setDatabaseProductName(meta.getDatabaseProductName());
            entry.setDatabaseProductVersion(meta.getDatabaseProductVersion());
            entry.setDriverName(meta.getDriverName());

            logger.info(StringTable.getString(3518) + meta.getDriverName());
            entry.setDriverMinorVersion(meta.getDriverMinorVersion());
            logger.info(StringTable.getString(3537) + meta.getDriverMinorVersion());
            entry.setDriverMajorVersion(meta.getDriverMajorVersion());
            logger.info(StringTable.getString(3558) + meta.getDriverMajorVersion());
            entry.setDriverVersion(meta.getDriverVersion());
            logger.info(StringTable.getString(3579) + meta.getDriverVersion());
            entry.setDatabaseURL(meta.getURL());

            // record which SQL features the database supports
            entry.setSupportsSubqueriesInIns(meta.supportsSubqueriesInIns());
            entry.setSupportsOuterJoins(meta.supportsOuterJoins());
            // Reached only when every metadata call above succeeded, so a failure leaves
            // SystemGlobals without this entry.
            SystemGlobals.setErrorReporter(entry);
            // print the entry in a readable format.
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.getString(3601) + entry.toString());
            }
        } catch (SQLException sqe) {
            sqe.printStackTrace();
            // The error is handled here and does not stop class loading, so the upgrade below
            // still runs.
            Utilities.handleException(null, sqe, StringTable.getString(3624));
        } finally {
            try {
                if (conn != null) {
                    // Closing the metadata connection before the upgrade means UpgradeManager has
                    // to open its own connections.
                    conn.close();
                }
            } catch (SQLException e) {
                logger.warn(StringTable.getString(3697) + e.toString());
            }
        }

        try {
            // Runs on every class load, after configuration and the metadata check, whatever their
            // outcome.
            UpgradeManager.upgrade();
        } catch (Exception e) {
            Utilities.handleException(null, e, StringTable.getString(3723));
        }

        // Only logged for pooled setups, using the raw extra property and the checked wait value.
        if (usePool) {
            logger.info(StringTable.getString(3763) + extraProperty);
            logger.info(StringTable.getString(3794) + maxWait);
        }
    }

    private static void configureDriverPool() {
        try {

            Properties props = SystemGlobals.getProperties();
            driverClassName = props.getProperty(StringTable.getString(4285));
            jdbcUrl = props.getProperty(StringTable.getString(70911));
            user = props.getProperty(StringTable.getString(70944));
            password = props.getProperty(StringTable.getString(70974));
            databaseType = SystemGlobals.getProperty(StringTable.getString(71008));
            // For example, a null type or one equal to that entry gives true, while any other
            // value gives false and takes the direct-driver branch.
            usePool = (databaseType == null || databaseType.equals(StringTable.getString(71044)));

            extraProperty = props.getProperty(StringTable.getString(71049));
            maxWait = props.getProperty(StringTable.getString(71089));
            maxIdle = props.getProperty(StringTable.getString(71122));
            testOnBorrow = props.getProperty(StringTable.getString(71155));
            testWhileIdle = props.getProperty(StringTable.getString(71193));
            timeBetweenEvictionRuns = props.getProperty(StringTable.getString(71232));
            minEvictableIdle = props.getProperty(StringTable.getString(71287));
            numTestsPerEvictionRun = props.getProperty(StringTable.getString(71339));

            // Numeric settings must be integers. For example, maxWait "abc" becomes its
            // default here, so Integer.parseInt below receives a number only if the default is
            // one.
            maxWait = defaultIfInvalid(maxWait, StringTable.getString(71387), true);
            maxIdle = defaultIfInvalid(maxIdle, StringTable.getString(71394), true);
            // A false needsPositive keeps any non-empty text; Boolean.valueOf later gives true
            // only for "true" in any case, so "yes" turns into false.
            testOnBorrow = defaultIfInvalid(testOnBorrow, StringTable.getString(71398), false);
            testWhileIdle = defaultIfInvalid(testWhileIdle, StringTable.getString(71044), false);
            timeBetweenEvictionRuns = defaultIfInvalid(timeBetweenEvictionRuns, StringTable.getString(71404), true);
            minEvictableIdle = defaultIfInvalid(minEvictableIdle, StringTable.getString(71411), true);
            // Shares its default entry with timeBetweenEvictionRuns.
            numTestsPerEvictionRun = defaultIfInvalid(numTestsPerEvictionRun, StringTable.getString(71404), true);

            connectionProperties = new Properties();
            // Properties.setProperty rejects null values, so a missing user, password or extra
            // property throws NullPointerException here, and the outer Throwable catch reports it
            // before any pool exists.
            connectionProperties.setProperty(StringTable.getString(71418), user);
            connectionProperties.setProperty(StringTable.getString(71423), password);
            connectionProperties.setProperty(StringTable.getString(71432), StringTable.getString(71044));
            connectionProperties.setProperty(StringTable.getString(71452), extraProperty);
            // maxIdle and maxWait have been through defaultIfInvalid, so they hold either the
            // configured number or their default.
            connectionProperties.setProperty(StringTable.getString(71462), maxIdle);
            connectionProperties.setProperty(StringTable.getString(71470), maxWait);

            try {
                Class.forName(driverClassName);
            } catch (ClassNotFoundException e2) {
                // A missing driver class is reported but does not stop setup; the later
                // Class.forName in the direct branch would throw again into the outer catch.
                Utilities.handleException(null, e2, StringTable.getString(71478) + driverClassName);
            }

            if (usePool) {

                // The pool starts without a factory; the PoolableConnectionFactory built below
                // attaches itself to it, and the pool needs that factory before it can create
                // connections.
                objectPool = new GenericObjectPool(null);
                ((GenericObjectPool) objectPool).setMaxWait(Integer.parseInt(maxWait));
                ((GenericObjectPool) objectPool).setMaxIdle(Integer.parseInt(maxIdle));
                ((GenericObjectPool) objectPool).setTestOnBorrow(Boolean.valueOf(testOnBorrow));
                ((GenericObjectPool) objectPool).setTestWhileIdle(Boolean.valueOf(testWhileIdle));
                ((GenericObjectPool) objectPool).setTimeBetweenEvictionRunsMillis(Integer.parseInt(timeBetweenEvictionRuns));
                ((GenericObjectPool) objectPool).setMinEvictableIdleTimeMillis(Integer.parseInt(minEvictableIdle));
                ((GenericObjectPool) objectPool).setNumTestsPerEvictionRun(Integer.parseInt(numTestsPerEvictionRun));

                connectionFactory = new DriverManagerConnectionFactory(jdbcUrl, connectionProperties);
                // DBCP's PoolableConnectionFactory constructor registers itself as the pool's
                // factory, so keeping no reference is enough. The arguments give no statement
                // pool, default read-only off and autocommit on, and the validation query is set
                // right afterwards.
                new PoolableConnectionFactory(connectionFactory, objectPool, null, null, false, true).setValidationQuery(StringTable.getString(71517));

                // The class loaded here must register a PoolingDriver with DriverManager, because
                // the next line casts the driver it finds to that type.
                Class.forName(StringTable.getString(71557));
                poolingDriver = (PoolingDriver) DriverManager.getDriver(StringTable.getString(71595));

                // The name used here is the one printPoolStatus and shutdownPool look up.
                poolingDriver.registerPool(StringTable.getString(71621), objectPool);

                connectionUrl = jdbcUrl;

            } else {

                Class.forName(driverClassName);   // this is going directly to the JDBC driver.. no pooling
                connectionUrl = jdbcUrl;
                logger.info(StringTable.getString(71632));

            }
        } catch (Throwable t) {
            // Catches everything, including parse and null errors, so class loading continues with
            // whatever fields were set before the failure.
            Utilities.handleException(null, t, StringTable.getString(71658));
        }
    }

    private static void configureJndiDataSource() {
        // Obtain our environment naming context
        Context initCtx = null;
        try {
            initCtx = new InitialContext();
        } catch (NamingException ne1) {
            // this is bad..
            logger.error(StringTable.getString(70797) + ne1.getMessage());
        }

        // Look up our data source
        try {
            String dbName = SystemGlobals.getProperty(StringTable.getString(70838));

            // With needsPositive false, any non-empty name is kept as it is, and only a null or
            // empty one takes the default.
            dbName = defaultIfInvalid(dbName, StringTable.getString(70874), false);
            // If the InitialContext could not be built, initCtx is still null and this line throws
            // NullPointerException, which the NamingException handler below does not catch.
            DataSource ds = (BasicDataSource) initCtx.lookup(StringTable.getString(70891) + dbName);
            // try to open a connection to check the data source
            Connection conn = null;
            try {
                // The connection only checks that the data source answers; it is neither kept nor
                // returned.
                conn = ds.getConnection();
            } catch (SQLException sqlException) {
                // this is bad..
                logger.error(StringTable.getString(70797) + sqlException.getMessage());
            }
        } catch (NamingException ne2) {
            // this is bad..
            logger.error(StringTable.getString(70797) + ne2.getMessage());
        }
    }

    private static boolean isJndiEnabled() {
        return false;
    }

    /**
     * Returns def when s is null or empty, or when needsPositive is set and
     * Utilities.isNumeric rejects s. For example, ("abc", "100", true) gives "100" but
     * ("abc", "100", false) gives "abc".
     */
    private static String defaultIfInvalid(String s, String def, boolean needsPositive) {
        // An empty value counts as missing, the same as null.
        if (Utilities.isNullOrEmpty(s)) {
            return def;
        } else if (needsPositive && !Utilities.isNumeric(s)) {
            return def;
        } else {
            return s;
        }
    }

    /**
     * Runs a query from the string table through SqlHelper with a null first argument; only
     * SQLException maps to false, and other exceptions propagate.
     */
    public static boolean canConnect() {
        try {
            SqlHelper.queryInt(null, StringTable.getString(70582));
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public static int getActiveCount() {
        if (!usePool) {
            // -1 marks the direct-driver setup, where no pool exists to count.
            return -1;
        }
        return objectPool.getNumActive();
    }

    public static String getStatus() {
        if (!usePool) {
            // Only the direct-driver setup gets a message; a pooled setup returns an empty string.
            return StringTable.getString(70562);
        }
        return "";
    }
}
