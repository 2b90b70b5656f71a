/*
 * Builds one JDBC connection source for the whole program in a static initializer and exposes it
 * through static methods. Initialization reads settings from SystemGlobals. It creates a
 * commons-pool object pool, registers it with the DBCP PoolingDriver under a fixed name, and opens
 * one connection to record database and driver metadata into a ConfigFlags given to SystemGlobals.
 * It then runs the schema upgrade. getConnection asks DriverManager for the pool URL and falls
 * back to a direct connection with the same settings. All of this runs when the class is first
 * used, so the first getConnection call also triggers the probe and the upgrade.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.UpgradeFailedEvent;
import com.bridalix.survey.upgrade.UpgradeManager;
import com.bridalix.survey.util.AesCipher;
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

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

	/**

	  	<p>Description: Encapsulates a single-instance connection pool to the database</p>

	*/
	
	
	public final class ConnectionPool2 {
		/**
		 * Used only by the JNDI lookup, as the name appended to jndiNamePrefix when
		 * bridalix.persistence.datasource is unset.
		 */
		private final static String defaultDataSourceName = "opinioDataSource";
		private final static String jndiNamePrefix = "java:comp/env/jdbc/";
		// Default values for DBCP pool. If otherwise not specified, these are used.
		private final static String DEFAULT_MIN_EVICTABLE_IDLE_MILLIS = "900000";  // 15 min
		private final static String DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = "120000";  // 2 min
		private final static String DEFAULT_NUM_TESTS_PER_EVICTION_RUN = "120000";
		private final static String DEFAULT_TEST_WHILE_IDLE = "true";
		private final static String DEFAULT_TEST_ON_BORROW = "false";
		private final static String DEFAULT_MAX_CONNECTIONS = "100";
		private final static String DEFAULT_MAX_IDLE = "100";
		private final static String DEFAULT_MAX_WAIT_MILLIS = "300000";   // 5 min
	
		private final static String DBCP_URL_PREFIX = "jdbc:apache:commons:dbcp:";
		private final static String DBCP_DRIVER_CLASS = "org.apache.commons.dbcp2.PoolingDriver";
		
		private final static String poolName = "opinioPool";
		/**
		 * Resolves to "jdbc:apache:commons:dbcp:opinioPool", which getConnection hands to
		 * DriverManager so the registered PoolingDriver serves it.
		 */
		private final static String poolUrl = DBCP_URL_PREFIX + poolName;
	
		    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ConnectionPool");
	
	
	  private static ObjectPool objectPool = null;
	  private static PoolingDriver poolingDriver = null;
	  private static ConnectionFactory connectionFactory = null;
	  /**
	   * Set in both branches of setupConnections; together with connectionProperties it is what
	   * getConnection falls back to.
	   */
	  private static String activeJdbcUrl;
	  private static Properties connectionProperties;
	  /**
	   * Stays false until setupConnections runs. A missing usePooling setting turns it on, and any
	   * value other than "true" leaves it off.
	   */
	  private static boolean usePooling = false;
	
	
	  /** the classname of the driver */
	  private static String driverClassName = null;
	  /** the JDBC URL of the database */
	  private static String databaseUrl = null;
	  /** the username to log into the database */
	  private static String user = null;
	  /** the password to log into the database */
	  private static String password = null;
	  /** indicates the password is encrypted, needs to be decoded */
	  private static String useEncryptedPassword = null;
	  /** indicates whether we are using connection pooling */
	  private static String usePoolingSetting = null;
	  private static String maxConnections = null;
	  private static String maxWaitMillis = null;
	  private static String maxIdle = null;
	  private static String testOnBorrow = null;
	  private static String testWhileIdle = null;
	  private static String timeBetweenEvictionRunsMillis = null;
	  private static String minEvictableIdleTimeMillis = null;
	  private static String numTestsPerEvictionRun = null;
	
	  static {
	    // isJndiEnabled returns false, so this always takes the setupConnections branch.
	    if (isJndiEnabled()) {
	      checkDatasourceAvailable();
	    }
	    else {
	      setupConnections();
	    }
	
	    // log the Driver/Database properties
	    Connection conn = null;
	    try {
	      ConfigFlags flags = new ConfigFlags();
	
	      // A SQLException here or while reading metadata is only logged. setErrorReporter is then
	      // skipped and initialization continues to the upgrade.
	      conn = getConnection();
	      DatabaseMetaData md = conn.getMetaData();
	      flags.setDatabaseProductName(md.getDatabaseProductName());
	      flags.setDatabaseProductVersion(md.getDatabaseProductVersion());
	      flags.setDriverName(md.getDriverName());
	      log.info("Database info from connection: " + md.getDatabaseProductName() + " - " + md.getDatabaseProductVersion());
	
	      flags.setDatabaseMajorVersion(md.getDatabaseMajorVersion());
	      log.info("Database major version: " + md.getDatabaseMajorVersion());
	      flags.setDatabaseMinorVersion(md.getDatabaseMinorVersion());
	      log.info("Database minor version: " + md.getDatabaseMinorVersion());
	      log.info("JDBC driver name: " + md.getDriverName());
	      flags.setDriverMinorVersion(md.getDriverMinorVersion());
	      log.info("JDBC Minor version: " + md.getDriverMinorVersion());
	      flags.setDriverMajorVersion(md.getDriverMajorVersion());
	      log.info("JDBC Major version: " + md.getDriverMajorVersion());
	      flags.setDriverVersion(md.getDriverVersion());
	      log.info("JDBC Driver version: " + md.getDriverVersion());
	      flags.setDatabaseURL(md.getURL());
	      log.info("JDBC URL: " + md.getURL());
	      flags.setSupportsSubqueriesInIns(md.supportsSubqueriesInIns());
	      flags.setSupportsOuterJoins(md.supportsOuterJoins());
	
	      SystemGlobals.setErrorReporter(flags);
	
	      if (log.isDebugEnabled()) {
	        log.debug("Database properties: \n" + flags.toString());
	      }
	    }
	    catch(SQLException e) {
	      e.printStackTrace();
	      Utilities.logError(null, e, "ConnectionPool static init: Could not get the database/driver properties");
	    }
	    finally {
	      if (conn != null) {
	        try {
	          conn.close();
	        }
	        catch(SQLException e) {
	          log.warn("\nCannot close Connection\n" + e.toString());
	        }
	      }
	    }
	
	    // Upgrade the database schema if necessary.
	    try {
	      // Any exception is caught so class initialization still completes. The failure is logged
	      // and posted as an UpgradeFailedEvent carrying the message and stack trace.
	      UpgradeManager.upgrade();
	    }
	    catch(Exception e) {
	      Utilities.logError(null, e, "ConnectionPool: Cannot upgrade database");
	      UpgradeFailedEvent event = new UpgradeFailedEvent(null);
	      event.setErrorMsg(e.getMessage());
	      event.setErrorDetail(Utilities.getStackTraceAsString(e));
	      EventBusManager.instance().send(event, 5, 2);
	    }
	
	    if(usePooling)
	    {
	    	log.info("DBCP - max connection count = " + maxConnections);
	    	log.info("DBCP - max connection active time = " + maxWaitMillis);
	    }
	  };
	
	  /**
	   * getConnection
	   *
	   * @return Connection
	   */
	  public static Connection getConnection() throws SQLException {
	    
		  Connection connection = null;
		
		  try	  
		  {
			  // When pooling is disabled this class registers no pool under poolUrl, so this call
			  // fails. Every connection then comes from the direct path below, after an error log
			  // and a 75 ms pause.
			  connection = DriverManager.getConnection(poolUrl);
			  
			  // Every caller gets an autocommit connection, so each statement commits on its own;
			  // callers such as ClusterMemberDB issue no commit.
			  connection.setAutoCommit(true);
		  }
		  catch(SQLException e)
		  {
			  // the pool failed: wait briefly, then connect directly without the pool
			  log.error(Utilities.getStackTraceAsString(e));
			  try {
				Thread.sleep(75);
			} catch (InterruptedException e1) {

			}
			// Uses the same URL and credentials the pool was built from. A failure here reaches
			// the caller.
			connection = DriverManager.getConnection(activeJdbcUrl, connectionProperties);
		  }
		  
		return connection;  
	  }
	
	  /**
	   * Derby reports a completed system-wide shutdown by throwing SQLException, so the catch sets
	   * shutDownError in that case.
	   */
	  public static void shutdownDerby() {
	    boolean shutDownError = false;
	
	    // This part only runs when in DEVELOPMENT mode
	    if (SystemGlobals.isDevelopmentMode()) {
	      try {
	        DriverManager.getConnection("jdbc:derby:;shutdown=true");
	      }
	      catch(SQLException e) {
	        shutDownError = true;
	      }
	
	      if (!shutDownError) {
	        log.info("Database did not shut down normally");
	      }
	      else {
	        log.info("Database shut down normally");
	      }
	    }
	  }
	
	  /**
	   * Writes the pool's active and idle counts to standard output, finding the driver by its URL
	   * prefix. A SQLException, such as no pool under poolName, is rethrown unchecked and
	   * unchanged.
	   */
	  public static void printPoolStatus() {
	    try {
	      PoolingDriver driver = (PoolingDriver)DriverManager.getDriver(DBCP_URL_PREFIX);
	      ObjectPool pool = driver.getConnectionPool(poolName);
	      System.out.println("NumActive: " + pool.getNumActive());
	      System.out.println("NumIdle: " + pool.getNumIdle());
	    }
	    catch(SQLException e) {
	      throw sneakyThrow(e);
	    }
	  }
	
	  /**
	   * Needs the pooled branch of setupConnections to have assigned poolingDriver; with pooling
	   * disabled the field is still null.
	   */
	  public static void closePool() throws SQLException {
	    poolingDriver.closePool(poolName);
	  }
	
	  /**
	   * Reads the bridalix.persistence settings and fills in defaults. It builds
	   * connectionProperties for the direct path and, when pooling is on, creates and registers
	   * the pool. Any Throwable is logged and swallowed, so a failure part-way leaves the later
	   * fields unset.
	   */
	  private static void setupConnections() {
	      try {
	      Properties props = SystemGlobals.getProperties();
	      driverClassName = props.getProperty("bridalix.persistence.driver");
	      databaseUrl = props.getProperty("bridalix.persistence.jdbcURL");
	      user = props.getProperty("bridalix.persistence.user");
	      password = props.getProperty("bridalix.persistence.password");
	      useEncryptedPassword = props.getProperty("bridalix.persistence.useEncryptedPassword");
	      usePoolingSetting = SystemGlobals.getProperty("bridalix.persistence.usePooling");
	      // Null gives true; "false" or any other text gives false.
	      usePooling = (usePoolingSetting == null) || usePoolingSetting.equals("true");
	      maxConnections = props.getProperty("bridalix.persistence.maxConnections");
	      maxWaitMillis = props.getProperty("bridalix.persistence.maxWait");
	      maxIdle = props.getProperty("bridalix.persistence.maxIdle");
	      testOnBorrow = props.getProperty("bridalix.persistence.testOnBorrow");
	      testWhileIdle = props.getProperty("bridalix.persistence.testWhileIdle");
	      timeBetweenEvictionRunsMillis = props.getProperty("bridalix.persistence.timeBetweenEvictionRunsMillis");
	      minEvictableIdleTimeMillis = props.getProperty("bridalix.persistence.minEvictableIdleTimeMillis");
	      numTestsPerEvictionRun = props.getProperty("bridalix.persistence.numTestsPerEvictionRun");
	
		    // Numeric settings also fall back to the default when Utilities.isValidValue rejects
		    // them (check = true). The two boolean settings fall back only when null or empty.
		    maxConnections = valueOrDefault(maxConnections, DEFAULT_MAX_CONNECTIONS, true);
		    maxWaitMillis = valueOrDefault(maxWaitMillis, DEFAULT_MAX_WAIT_MILLIS, true);
		    maxIdle = valueOrDefault(maxIdle, DEFAULT_MAX_IDLE, true);
		    testOnBorrow = valueOrDefault(testOnBorrow, DEFAULT_TEST_ON_BORROW, false);
		    testWhileIdle = valueOrDefault(testWhileIdle, DEFAULT_TEST_WHILE_IDLE, false);
		    timeBetweenEvictionRunsMillis = valueOrDefault(timeBetweenEvictionRunsMillis, DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS, true);
		    minEvictableIdleTimeMillis = valueOrDefault(minEvictableIdleTimeMillis, DEFAULT_MIN_EVICTABLE_IDLE_MILLIS, true);
		    numTestsPerEvictionRun = valueOrDefault(numTestsPerEvictionRun, DEFAULT_NUM_TESTS_PER_EVICTION_RUN, true);
	
	      connectionProperties = new Properties();
	      connectionProperties.setProperty("user", user);
	      // password itself is overwritten with the decrypted text, so the DBCP factory below uses
	      // it too. If decryption throws, the configured text is used as is.
	      if(useEncryptedPassword != null && useEncryptedPassword.equals("true")) {
	        try {
	          password = AesCipher.decrypt(password);
	          connectionProperties.setProperty("password", password);
	        }
	        catch(Exception ex) {
	          log.error("ConnectionPool.setupConnections(): invalid encrypted password specified. " + ex.getMessage());
	          connectionProperties.setProperty("password", password);
	        }
	      }
	      else {
	        connectionProperties.setProperty("password", password);
	      }
	
	      // connectionProperties is sent only with fallback direct connections in getConnection;
	      // the pool's limits are set from the fields below.
	      connectionProperties.setProperty("SetBigStringTryClob", "true");
	      connectionProperties.setProperty("maxActive", maxConnections);
		    connectionProperties.setProperty("maxIdle", maxIdle);
		    connectionProperties.setProperty("maxWait", maxWaitMillis);
	
	
	      // load the JDBC driver
	      try {
	        // A missing driver class is logged and setup continues. The unpooled branch loads it
	        // again, and that ClassNotFoundException goes to the outer catch.
	        Class.forName(driverClassName);
	      }
	      catch(ClassNotFoundException e) {
	        Utilities.logError(null, e, "ConnectionPool: could not load class: " + driverClassName);
	      }
	
	      if(usePooling)
	      {
	    	 ConnectionFactory cf = new DriverManagerConnectionFactory(databaseUrl, 
	    			 																 user,
	    			 																 password);
		     // Factory and pool refer to each other: the pool is built from pcf, and pcf.setPool
		     // below must follow so closed connections return to this pool.
		     PoolableConnectionFactory pcf = new PoolableConnectionFactory(cf, null);
		     
		     objectPool = new GenericObjectPool(pcf);	     
		     ((GenericObjectPool)objectPool).setMaxTotal(Integer.parseInt(maxConnections));
		     ((GenericObjectPool)objectPool).setMaxWaitMillis(Integer.parseInt(maxWaitMillis));
		     ((GenericObjectPool)objectPool).setMaxIdle(Integer.parseInt(maxIdle));
		     ((GenericObjectPool)objectPool).setTestOnBorrow(Boolean.valueOf(testOnBorrow));
		     ((GenericObjectPool)objectPool).setTestWhileIdle(Boolean.valueOf(testWhileIdle));
		     ((GenericObjectPool)objectPool).setTimeBetweenEvictionRunsMillis(Integer.parseInt(timeBetweenEvictionRunsMillis));
		     ((GenericObjectPool)objectPool).setMinEvictableIdleTimeMillis(Integer.parseInt(minEvictableIdleTimeMillis));
		     ((GenericObjectPool)objectPool).setNumTestsPerEvictionRun(Integer.parseInt(numTestsPerEvictionRun));
		     
		     pcf.setPool(objectPool);
		     // Loading the DBCP driver class registers it with DriverManager, so getDriver finds
		     // it by prefix. registerPool then binds objectPool to poolName, which poolUrl
		     // addresses.
		     Class.forName(DBCP_DRIVER_CLASS);
		     poolingDriver = (PoolingDriver)DriverManager.getDriver(DBCP_URL_PREFIX);
		     poolingDriver.registerPool(poolName, objectPool);
		               
		     activeJdbcUrl = databaseUrl;
	      }
	      else
	      {	 
	    	  Class.forName(driverClassName);
	    	  activeJdbcUrl = databaseUrl;
	      		log.info("Database pooling disabled");
	      }
	      
	      
	    }
	    catch(Throwable e) {
	      Utilities.logError(null, e, "ConnectionPool: could not initialize driver");
	    }
	
	  }
	
	  /**
	   * Looks up a DataSource under java:comp/env/jdbc/ plus the configured name and tries one
	   * connection, logging naming or SQL failures. It sets no field, so getConnection never uses
	   * this data source.
	   */
	  private static void checkDatasourceAvailable() {
	    DataSource ds = null;
	    Context initCtx = null;
	    try {
	      initCtx = new InitialContext();
	    }
	    catch(NamingException ex) {
	      log.error("ConnectionPool.isDatasourceAvailable(): " + ex.getMessage());
	    }
	
	    try {
	      String dataSourceName = valueOrDefault(SystemGlobals.getProperty("bridalix.persistence.datasource"), defaultDataSourceName, false);
	      ds = (BasicDataSource)initCtx.lookup(jndiNamePrefix + dataSourceName);
	      Connection conn = null;
	      try {
	        conn = ds.getConnection();
	      }
	      catch(SQLException ex) {
	        log.error("ConnectionPool.isDatasourceAvailable(): " + ex.getMessage());
	      }
	    }
	    catch(NamingException ex) {
	      log.error("ConnectionPool.isDatasourceAvailable(): " + ex.getMessage());
	    }
	
	  }
	
	  private static boolean isJndiEnabled() {
	    return false;
	  }
	
	  /**
	   * Returns def for a null or empty value, and also when check is set and isValidValue rejects
	   * the value. For example, ("", "100", true) gives "100", while ("abc", "100", false) gives
	   * "abc".
	   */
	  private static String valueOrDefault(String value, String def, boolean check) {
	    if (Utilities.isNullOrEmpty(value)) {
	      return def;
	    }
	    if (check && !Utilities.isValidValue(value)) {
	      return def;
	    }
	    return value;
	  }
	
	  /**
	   * True only if the count query on OPS_SystemInfo completes. Any SQLException yields false;
	   * other exceptions pass through.
	   */
	  public static boolean isDatabaseAvailable() {
	    boolean dbOnline = false;
	    try {
	      DatabaseUtils.queryInt(null, "SELECT Count(*) FROM OPS_SystemInfo");
	      dbOnline = true;
	    }
	    catch(SQLException e) {
	      // Database must be unavailable
	    }
	    return dbOnline;
	  }
	
	  /**
	   * -1 means pooling is disabled; otherwise this is the pool's count of borrowed connections.
	   */
	  public static int getActiveConnectionCount() {
	    if (!usePooling) {
	      return -1;
	    }
	    return objectPool.getNumActive();
	  }
	
	  /**
	   * Returns an empty string when pooling is enabled.
	   */
	  public static String getPoolStatus() {
	    String status = "";
	    if (!usePooling) {
	      status = "Pooling is disabled";
	      return status;
	    }
	    return status;
	  }
	
	  // Rethrows a checked exception without declaring it
	  @SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	    // T is inferred as RuntimeException at the call site, and the cast to T is erased at run
	    // time, so the original checked exception is thrown unchanged. The return type only lets
	    // callers write throw sneakyThrow(e).
	    throw (T) thrown;
	  }
	}
