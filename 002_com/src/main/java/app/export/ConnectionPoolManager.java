/*
 * Sets up and exposes the application's JDBC access. When the class loads, a static initializer
 * reads connection and pool settings from SystemGlobals properties, builds a DBCP
 * GenericObjectPool fed by a DriverManagerConnectionFactory and registers it with the
 * PoolingDriver. It then opens one connection to record database and driver metadata, and runs
 * UpgradeManager.upgrade. Callers get connections through openConnection, whose fallback uses the
 * URL and properties kept by loadPoolConfig, and can inspect or close the pool through the status
 * and shutdown methods. Fields are written only during class initialization.
 */
package app.export;

import app.image.encoder.StringTable;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.database.DatabaseUtils;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.upgrade.UpgradeManager;
import com.bridalix.survey.util.AesCipher;
import com.bridalix.survey.util.ConfigFlags;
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

/* ConnectionPoolManager manages a jdbc connection pool.
 */

public final class ConnectionPoolManager
	{
	private static final String dataSourceName= "opinioDataSource";
	private static final String jndiPrefix= "java:comp/env/jdbc/";

	private static final String idleTimeoutMillis= "900000";
	private static final String closeTimeoutMillis= "120000";
	private static final String waitTimeoutMillis= "120000";
	private static final String defaultTrue= "true";
	private static final String defaultFalse= "false";

	private static final String maxActiveDefault= "100";
	private static final String maxIdleDefault= "100";
	private static final String maxWaitDefault= "300000";

	private static final String dbcpUrlPrefix= "jdbc:apache:commons:dbcp:";
	private static final String poolingDriverClass= "org.apache.commons.dbcp.PoolingDriver";
	private static final String poolName= "opinioPool";
	private static final String poolUrl= dbcpUrlPrefix + poolName;

	/**
	 * This is created before the static block runs, because static initializers execute in textual
	 * order and the block logs through it.
	 */
	private static final Logger log= Logger.getLogger(StringTable.get(4776));


/** Conectar com o banco.*/
public static Connection openConnection()
	throws SQLException
	{
	try {
		// Asks DriverManager for a connection by a URL from the string table and turns auto-commit
		// on, so each statement commits unless the caller changes it.
		Connection connection= DriverManager.getConnection(StringTable.get(74003));
		connection.setAutoCommit(true);
		return connection;
		}
	catch (SQLException e) {
		// On failure the trace is logged and the thread pauses 75 ms, with an interrupt during the
		// pause swallowed. A second attempt then uses jdbcUrl and connectionProperties from
		// loadPoolConfig, and if that also fails its SQLException reaches the caller.
		log.error(Utilities.getStackTraceAsString(e));
		try { Thread.sleep(75); } catch (InterruptedException e1) { }
		// fall back to a direct connection
		return DriverManager.getConnection(jdbcUrl, connectionProperties);
		}
	}


// Connectivity /////////////////////////////////////////////////////////////////////////


/** Loga o status da conexao.
 */
public static void checkConnectivity()
	{
	boolean fail= false;
	// Only in development mode: a failed connection attempt sets fail and logs the first of two
	// messages, and otherwise the second is logged.
	if (SystemGlobals.isDevelopmentMode())
		{
		try {
			DriverManager.getConnection(StringTable.get(73913));
			}
		catch (SQLException e1) { fail= true; }
		if (fail) { log.info(StringTable.get(73975)); }
		else  { log.info(StringTable.get(73939)); }
		}
	}

public static void printPoolStatus()
throws Exception
{
// Gets the PoolingDriver from DriverManager, then the named pool from it, and prints that pool's
// active and idle counts to standard output. A lookup failure or a failed cast propagates as an
// exception.
PoolingDriver pd= (PoolingDriver) DriverManager.getDriver(StringTable.get(73775));
ObjectPool op= pd.getConnectionPool(StringTable.get(73801));
System.out.println(StringTable.get(73891)+op.getNumActive());
System.out.println(StringTable.get(73903)+op.getNumIdle());
}

public static void shutdownPool()
throws Exception
{
// Closes the named pool. Nothing in this class registers it again, since registration happens only
// in loadPoolConfig during class initialization.
PoolingDriver pd= (PoolingDriver) DriverManager.getDriver(StringTable.get(73775));
pd.closePool(StringTable.get(73801));
}

		
	// config
	private static boolean poolEnabled= false;
	/**
	 * These fields must stay above the static block: static initializers run in textual order, so
	 * if the block came first these null assignments would overwrite what loadPoolConfig sets. The
	 * strings stay raw until loadPoolConfig substitutes defaults and parses them.
	 */
	private static String driverClassName= null;
	private static String connectionUrl= null;
	private static String user= null;
	private static String encryptedPassword= null;
	private static String passwordEncrypted= null;
	private static String poolSetting= null;
	private static String maxActive= null;
	private static String maxWait= null; // in ms
	private static String maxIdle= null;
	private static String testOnBorrow= null;
	private static String testWhileIdle= null;
	private static String timeBetweenEvictionRuns= null;
	private static String minEvictableIdleTime= null;
	private static String numTestsPerEvictionRun= null;

	// connecting
	private static Properties connectionProperties;
	private static String jdbcUrl;
	private static ObjectPool connectionPool= null;
	private static PoolingDriver poolingDriver= null;
	private static ConnectionFactory connectionFactory= null;
	private static DataSource dataSource= null;
	static {
		// isJndiEnabled returns false, so loadPoolConfig runs on every class load.
		if (isJndiEnabled()) {
			checkJndiDataSource();
			}
		else {
			loadPoolConfig();
			}
		Connection connection= null;
		try {
			// The ConfigFlags object is filled with database and driver metadata and published
			// through SystemGlobals.
			ConfigFlags uai= new ConfigFlags();
			// If the first attempt fails, this connection depends on the jdbcUrl and
			// connectionProperties that loadPoolConfig set just before. It is closed in the
			// finally block whether or not the metadata reads succeed.
			connection= openConnection();
			DatabaseMetaData meta = connection.getMetaData();
			uai.setDatabaseProductName(meta.getDatabaseProductName());
			uai.setDatabaseProductVersion(meta.getDatabaseProductVersion());
			uai.setDriverName(meta.getDriverName());
			log.info(StringTable.get(5113) + meta.getDriverName());
			uai.setDriverMinorVersion(meta.getDriverMinorVersion());
			log.info(StringTable.get(5132) + meta.getDriverMinorVersion());
			uai.setDriverMajorVersion(meta.getDriverMajorVersion());
			log.info(StringTable.get(5153) + meta.getDriverMajorVersion());
			uai.setDriverVersion(meta.getDriverVersion());
			log.info(StringTable.get(5174) + meta.getDriverVersion());
			uai.setDatabaseURL(meta.getURL());
			uai.setSupportsSubqueriesInIns(meta.supportsSubqueriesInIns());
			uai.setSupportsOuterJoins(meta.supportsOuterJoins());
			// The ConfigFlags object is handed to SystemGlobals only after every metadata call
			// succeeds; an SQLException part way through skips it.
			SystemGlobals.setErrorReporter(uai);
			if (log.isDebugEnabled()) { log.debug(StringTable.get(5196) + uai.toString()); }
			}
		catch(SQLException e) {
			e.printStackTrace();
			// SQL failures go to Utilities.handleException. An uncaught runtime exception here
			// would surface as ExceptionInInitializerError and leave the class unusable.
			Utilities.handleException(null, e, StringTable.get(5219));
			}
		finally {
			if (connection != null) {
				try  { connection.close(); }
				catch (SQLException e)  {
					log.warn(StringTable.get(5292) + e.toString());
					}
				}
			}
		try {
			// The upgrade runs even when the metadata step failed, and its exceptions are reported
			// without stopping initialization.
			UpgradeManager.upgrade();
			}
		catch (Exception e) {
			Utilities.handleException(null, e, StringTable.get(5318));
			}
		if (poolEnabled) {
			// The values are logged after defaults were applied, so a missing or non-numeric
			// max-active setting logs the default instead.
			log.info(StringTable.get(5358) + maxActive);
			log.info(StringTable.get(5389) + maxWait);
			}
		}

/**
 * Reads the settings, builds connectionProperties and, when pooling is on, creates and registers
 * the DBCP pool. Any failure inside ends in the Throwable handler, which can leave later fields
 * null.
 */
private static void loadPoolConfig()
  {
	try {
			Properties prop= SystemGlobals.getProperties();
			driverClassName= prop.getProperty(StringTable.get(5880));
			connectionUrl= prop.getProperty(StringTable.get(72971));
			user= prop.getProperty(StringTable.get(73004));
			encryptedPassword= prop.getProperty(StringTable.get(73034));
			passwordEncrypted= prop.getProperty(StringTable.get(73068));
			poolSetting= SystemGlobals.getProperty(StringTable.get(73114));
			// Pooling is on when the setting is absent or equals one table string; any other
			// value, including an empty one, turns it off.
			poolEnabled= ((poolSetting == null) || (poolSetting.equals(StringTable.get(73150)))); // default to true
			// connection pool
			maxActive= prop.getProperty(StringTable.get(73155));
			maxWait= prop.getProperty(StringTable.get(73195));
			maxIdle= prop.getProperty(StringTable.get(73228));
			testOnBorrow= prop.getProperty(StringTable.get(73261));
			testWhileIdle= prop.getProperty(StringTable.get(73299));
			timeBetweenEvictionRuns= prop.getProperty(StringTable.get(73338));
			minEvictableIdleTime= prop.getProperty(StringTable.get(73393));
			numTestsPerEvictionRun= prop.getProperty(StringTable.get(73445));
	
			// fill in any missing values with defaults:
			maxActive= valueOrDefault(maxActive, StringTable.get(73493), true);
			// Numeric settings fall back when empty or rejected by Utilities.isNumeric, and the
			// boolean ones only when empty. maxIdle shares max-active's default entry, and the
			// eviction test count shares the eviction interval's.
			maxWait= valueOrDefault(maxWait, StringTable.get(73497), true);
			maxIdle= valueOrDefault(maxIdle, StringTable.get(73493), true);
			testOnBorrow= valueOrDefault(testOnBorrow, StringTable.get(73504), false);
			testWhileIdle= valueOrDefault(testWhileIdle, StringTable.get(73150), false);
			timeBetweenEvictionRuns= valueOrDefault(timeBetweenEvictionRuns, StringTable.get(73510), true);
			minEvictableIdleTime= valueOrDefault(minEvictableIdleTime, StringTable.get(73517), true);
			numTestsPerEvictionRun= valueOrDefault(numTestsPerEvictionRun, StringTable.get(73510), true);
	
			connectionProperties= new Properties();
			connectionProperties.setProperty(StringTable.get(73524), user);
			// The password is decrypted only when the flag equals the same table string used for
			// the pool switch. If AesCipher.decrypt throws, the error is logged and the stored
			// value is sent unchanged.
			if (passwordEncrypted != null && passwordEncrypted.equals(StringTable.get(73150)))
				{
				try {
					connectionProperties.setProperty(StringTable.get(73529), 
						 AesCipher.decrypt(encryptedPassword));
					}
				catch (Exception e) {
					log.error(StringTable.get(73538)+e.getMessage());
					connectionProperties.setProperty(StringTable.get(73529), encryptedPassword);
					}
				}
			else {
				connectionProperties.setProperty(StringTable.get(73529), encryptedPassword);
				}
	
			// pool props:
			connectionProperties.setProperty(StringTable.get(73612), StringTable.get(73150));
			// The limits also go into the properties handed to the driver, alongside the user and
			// password, in addition to being set on the GenericObjectPool below.
			connectionProperties.setProperty(StringTable.get(73632), maxActive);
			connectionProperties.setProperty(StringTable.get(73642), maxIdle);
			connectionProperties.setProperty(StringTable.get(73650), maxWait);
	
			// load the driver class:
			try { Class.forName(driverClassName); }
			catch (ClassNotFoundException e) {
				// A missing driver class is reported, and setup continues.
				Utilities.handleException(null, e,
					 StringTable.get(73658) + driverClassName);
				}
	
			// drivers to DriverManager:
			if (poolEnabled) {
				// Now create an object pool to store the connections
				connectionPool= new GenericObjectPool(null);
				((GenericObjectPool) connectionPool).setMaxActive(Integer.parseInt(maxActive));
				((GenericObjectPool) connectionPool).setMaxWait(Integer.parseInt(maxWait));
				((GenericObjectPool) connectionPool).setMaxIdle(Integer.parseInt(maxIdle));
				((GenericObjectPool) connectionPool).setTestOnBorrow(Boolean.valueOf(testOnBorrow).booleanValue());
				((GenericObjectPool) connectionPool).setTestWhileIdle(Boolean.valueOf(testWhileIdle).booleanValue());
				((GenericObjectPool) connectionPool).setTimeBetweenEvictionRunsMillis(Integer.parseInt(timeBetweenEvictionRuns));
				((GenericObjectPool) connectionPool).setMinEvictableIdleTimeMillis(Integer.parseInt(minEvictableIdleTime));
				((GenericObjectPool) connectionPool).setNumTestsPerEvictionRun(Integer.parseInt(numTestsPerEvictionRun));
				// The pool was built without a factory; constructing PoolableConnectionFactory
				// attaches it to connectionPool as that factory, so the instance need not be kept.
				// Its arguments give no statement pool, read-only off and auto-commit on, and the
				// validation query is set afterwards.
				connectionFactory= new DriverManagerConnectionFactory(connectionUrl, connectionProperties);
				new PoolableConnectionFactory(connectionFactory, connectionPool, null, null, false, true)
					.setValidationQuery(StringTable.get(73697));
				Class.forName(StringTable.get(73737));
				poolingDriver= (PoolingDriver) DriverManager.getDriver(StringTable.get(73775));
				// printPoolStatus and shutdownPool look the pool up by this same table entry.
				poolingDriver.registerPool(StringTable.get(73801), connectionPool);
				// jdbcUrl holds the plain database URL in both branches, so openConnection's
				// fallback goes to the driver itself rather than the pool.
				jdbcUrl= connectionUrl;
				}
			else {
				// Without pooling, no pool is created or registered, so printPoolStatus and
				// shutdownPool have no pool to find.
				Class.forName(driverClassName);
				   jdbcUrl= connectionUrl;
				   log.info(StringTable.get(73812));
				}
			}
	catch (Throwable e) {
		// Catching Throwable also covers Integer.parseInt rejecting a value such as 3000000000,
		// which is made of digits but exceeds int range.
		Utilities.handleException( null, e,
			 StringTable.get(73838) );
		}
 }


/**
 * Resolves a JNDI name from the system property or its default and looks up a BasicDataSource
 * under a table prefix. It then opens one connection as a check; naming and SQL errors are only
 * logged.
 */
private static void checkJndiDataSource()
	{
	Context ctx= null;
	try {
		ctx= new InitialContext();
		}
	catch (NamingException e) {
		log.error(StringTable.get(72857)+e.getMessage());
		}
	try {
		String name= SystemGlobals.getProperty(StringTable.get(72898));
		name= valueOrDefault(name, StringTable.get(72934), false);
		DataSource dataSource= (BasicDataSource)ctx.lookup(StringTable.get(72951) + name);
		Connection conn= null;
		try {
			conn= dataSource.getConnection();
			if (conn == null) {
				}
			}
		catch (SQLException e) {
			log.error(StringTable.get(72857)+e.getMessage());
			}
		}
	catch (NamingException e) {
		log.error(StringTable.get(72857)+e.getMessage());
		}
	}


private static boolean isJndiEnabled()
	{
	return false;
	}


/**
 * Returns def for null or empty s, and for non-numeric s when isNum is set. For example, ("abc",
 * def, true) gives def, while ("abc", def, false) and ("50", def, true) return s.
 */
private static String valueOrDefault(String s, String def, boolean isNum)
	{
	if (Utilities.isNullOrEmpty(s)) {
		return def;
		}
	else if (isNum && !Utilities.isNumeric(s)) {
		return def;
		}
	return s;
	}


public static boolean canConnect()
	{
	try
		{
		// Runs an integer query through DatabaseUtils with a null first argument. Only
		// SQLException maps to false; other runtime failures still propagate.
		DatabaseUtils.queryInt(null, StringTable.get(72642));
		return true;
		}
	catch (SQLException e)
		{
		return false;
		}
	}


public static int getActiveConnections()
	{
	// -1 signals that pooling is off; otherwise the result is the number of connections currently
	// borrowed from the pool.
	if (!poolEnabled) { return (-1); }
	return connectionPool.getNumActive();
	}


public static String describeStatus()
	{
	// Only the disabled case has a message; with pooling on, an empty string is returned.
	if (!poolEnabled) { return StringTable.get(72622); }
	return "";
	}

}
