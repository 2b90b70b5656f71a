/*
 * Starts and stops the web application through the servlet container's init and destroy hooks.
 * init() sets the system home from the context's real path, sets logging and XML system
 * properties, configures log4j, logs environment details and reads the P3P init parameters. It
 * then runs a fixed chain: supported languages, a Java version check, three required property
 * files, an optional cluster file, InitSystem and plugins. After the real path is known, each
 * failed required step records an error through recordInitError and calls destroy(). destroy()
 * shuts down plugins, database drivers, the pool, the cluster, the search index, tasks, caches and
 * log4j in that order. The static flags hold the startup state that hasInitEncounteredErrors and
 * getInitError report.
 */
package com.bridalix.survey.view;

import com.bridalix.chart.ChartBase;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.InitSystem;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.UpgradeFailedEvent;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.OperatingSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.CodeSource;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.xml.stream.XMLInputFactory;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public final class InitServlet extends HttpServlet
    implements IEventListener
{
	private static final String resourceBundleBaseName		= "ApplicationResources";
	private static final String log4jConfigPath  		    = "/WEB-INF/log4j2.json";
    private static final String logDirPath                   = "/WEB-INF/log";
	private static final String logDirProperty               = "log4j.log.dir";
	private static final String policyRefParam               = "PolicyRef";
	private static final String compactPolicyParam           = "CompactPolicy";
    /**
     * Kept from init() so that destroy() can shut down the same log4j context as its last step.
     */
    private static      LoggerContext loggerContext;
	protected static    Logger log						    = Logger.getLogger("com.bridalix.survey.view.InitServlet");
    private static final String derbyDriverClass            = "org.apache.derby.jdbc.EmbeddedDriver";

	
	/**
	 * Set only after every init step has succeeded; while it is true, a repeat init() returns at
	 * once.
	 */
	static boolean resourcesLoaded	= false;
	/**
	 * Reset at the start of each init(), and set by every recordInitError call.
	 */
	static boolean initErrorsEncountered = false;
	/**
	 * Holds only the first message recorded since the last init() started; it is empty when
	 * nothing failed.
	 */
	static String initError = "";
	/**
	 * Set at the end of destroy(). After that, destroy() returns at once, so an init failure
	 * followed by the container's own shutdown call frees resources only once.
	 */
	static boolean destroyed = false;



    //-- Init ------------------------------------------------------------------------------

    // Called by the servlet container on servlet startup
    @Override
    public synchronized void init() throws ServletException
    {
        // The errors are cleared before the resourcesLoaded check, so a repeat call on a loaded
        // servlet also reports no errors.
        initError = "";
        initErrorsEncountered = false;

        if (resourcesLoaded)
        {
            log.info("AdminServlet.init(): resources are already loaded.");

            return;
        }

        String systemHome = null;
        String path = getServletContext().getRealPath("");
        // getRealPath returns null when the container cannot map the path to a folder on disk, and
        // nothing below can work without a system home.
        if (path == null)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------\n");
            s.append("Opinio Survey Software \n\n");
            s.append("Unable to initialize InitServlet, getRealPath() returns NULL.\n");
            // recordInitError stores the text before the closing dash line is appended; the thrown
            // exception carries both.
            recordInitError(s.toString());
            s.append("--------------------------------------------\n");
            throw new ServletException(s.toString());
        }

        String separator = (OperatingSystem.isWindows()) ? "\\" : "/";
        // Trace: "/opt/app" becomes "/opt/app/" and is then stripped back to "/opt/app". When the
        // chosen separator matches file.separator, the stored home never ends in a separator.
        systemHome = stripTrailingSeparator(path + ((path.endsWith(separator)) ? "" : separator));
        SystemGlobals.setSystemHome(systemHome);

        String logDir = systemHome + logDirPath;
        // A log folder passed as a JVM property wins. The WEB-INF/log folder under the home is
        // used only when that property is missing or empty, and either way the property is set
        // before log4j is configured below.
        if (Utilities.isNullOrEmpty(System.getProperty(logDirProperty)))
        {
            System.out.println("Log folder: " + logDir);
            System.setProperty(logDirProperty, logDir);
        }
        else
        {
            System.out.println("Log folder: " + System.getProperty(logDirProperty));
        }

        // Restrict external XML access and entity expansion
        System.setProperty( "javax.xml.accessExternalSchema", "" );
        System.setProperty( "javax.xml.accessExternalDTD", "" );
        System.setProperty( "javax.xml.accessExternalStylesheet", "" );
        // These are JVM-wide system properties, so they reach XML parsers created anywhere in the
        // JVM afterwards, not only in this application.
        System.setProperty( "jdk.xml.entityExpansionLimit", "64000" );
        System.setProperty( "jdk.xml.maxGeneralEntitySizeLimit", "2000" );

        // Registered before the later steps, so an UpgradeFailedEvent published during startup
        // reaches handleEvent and is recorded as an init error.
        EventBusManager.instance().addListener(this, 5, 2);

        // Disable clear references on the web app class loader
		try
		{
			// A security manager may refuse this property; the failure is only printed, and
			// startup goes on.
			System.setProperty("org.apache.catalina.loader.WebappClassLoader.ENABLE_CLEAR_REFERENCES", "false");
		}
		catch (java.lang.SecurityException e)
		{
			System.out.println("ERROR: can't set ENABLE_CLEAR_REFERENCES on the class loader due to a SecurityException.");
			e.printStackTrace();
		}
        System.out.println("Configuring log4j at " + systemHome + log4jConfigPath);
        // The context is kept in loggerContext for destroy(); the result of getConfiguration is
        // not used.
        loggerContext = Configurator.initialize(null, systemHome + log4jConfigPath);
        loggerContext.getConfiguration();

        log.info("Log files folder: " + Utilities.getLogFolder());
        log.info("Log4j configure and watch: " + Utilities.getLog4jWatchSetting());
        log.info(" ------------- Initializing Opinio -------------");
        log.info("Opinio version " + SystemGlobals.getVersion());
        log.info("EasyCharts version " + ChartBase.getVersion());
        log.info("Java vendor: " + System.getProperty("java.vendor"));
        log.info("Java version: " + System.getProperty("java.version"));
        log.info("Servlet container: " + getServletContext().getServerInfo());
        log.info("Servlet version: "
            + getServletContext().getMajorVersion() + "."
            + getServletContext().getMinorVersion());
        log.info("Operating system: " + System.getProperty("os.name"));
        log.info("Operating system architecture: " + System.getProperty("os.arch"));
        log.info("System home: " + systemHome);
        logXmlInputFactoryInfo();

        String policyRef = null;
        // Both init parameters are optional; a missing or empty value leaves the SystemGlobals
        // setting untouched.
        String compactPolicy = getServletConfig().getInitParameter(compactPolicyParam);
        if (!Utilities.isNullOrEmpty(compactPolicy))
        {
            log.info("Setting P3P compact policy: " + compactPolicy);
            SystemGlobals.setCompactPolicy(compactPolicy);
        }

        policyRef = getServletConfig().getInitParameter(policyRefParam);
        if (!Utilities.isNullOrEmpty(policyRef))
        {
            log.info("Setting P3P policyref: " + policyRef);
            SystemGlobals.setPolicyRef(policyRef);
        }

        // destroy() reverses both of these settings, clearing the servlet reference and raising
        // the stop flag.
        SystemGlobals.setInitServlet(this);
        SystemGlobals.setStopAllThreads(false);
        // Must run after setSystemHome, because it builds the i18n folder path from the stored
        // home.
        loadSupportedLanguages();

        // The limit sits just below 1.7, so "1.7" parsed to a float passes despite float rounding,
        // while "1.6.0_45" gives 1.6 and fails.
        double reqJavaVersion = 1.699999;
        final String javaVersion = System.getProperty("java.version");
        // Takes the leading "major.digit", or the major alone: "1.8.0_292" gives 1.8, "11.0.2"
        // gives 11.0 and "17" gives 17, which pass.
        final String reg = "^[0-9]+(\\.[0-9])?";
        final String compVer = Utilities.findFirstMatch(javaVersion, reg);
        final float actualJavaVersion = Float.valueOf(Float.parseFloat(compVer));
        if (actualJavaVersion < reqJavaVersion)
        {
            recordInitError("Required java version: 1.7 or newer. Required Servlet version: 3.0 or newer.");
            destroy();

            return;
        }

        // Each required file is loaded into the shared SystemGlobals properties in this order. The
        // first one that fails records its message, calls destroy() and ends init() with
        // resourcesLoaded still false.
        boolean loaded = loadDatabaseProperties();
        if (loaded == false)
        {
            recordInitError("Could not load database properties.");
            destroy();

            return;
        }

        log.info("Database properties are loaded.");
        loaded = loadDatabaseConnPoolProperties();
        if (loaded == false)
        {
            recordInitError("Could not load connection pool properties.");
            destroy();

            return;
        }

        log.info("Database connection pool properties are loaded.");
        loaded = loadSystemProperties();
        if (loaded == false)
        {
            recordInitError("Could not load system properties.");
            destroy();

            return;
        }

        log.info("System properties are loaded");
        // The cluster file is optional: a false result only skips this log line, and startup goes
        // on.
        if (loadClusterProperties())
        {
            log.info("Cluster properties are loaded");
        }

        if (InitSystem.init() == false)
        {
            // InitSystem's own message is used when it has one; otherwise a generic text is
            // recorded.
            recordInitError(Utilities.isNullOrEmpty(InitSystem.getInitError()) ? "Could not initialize system." : InitSystem.getInitError());
            destroy();

            return;
        }

        PluginManager.initPlugins();
        // Reached only when every step has passed, after plugins are initialized.
        resourcesLoaded = true;
    }




    //-- Destroy ---------------------------------------------------------------------------

    // Called by the servlet container on shutdown, and by init() when initialization fails
    @Override
    public synchronized void destroy()
    {
        if (destroyed)
        {
            log.info("AdminServlet.destroy(): resources are already free.");

            return;
        }

        log.info("Finalizing InitServlet");

        log.info("Stop all plugins");
        // Plugins are stopped first, while the database and its pool are still open.
        PluginManager.stopAllPlugins();
        log.info("Stop all plugins: done");
        // Development mode is set by loadDatabaseProperties when the configured driver is the
        // embedded Derby one.
        if (SystemGlobals.isDevelopmentMode())
        {
            ConnectionPool2.shutdownDerby();
        }

	    // Throwable is caught, so a missing MySQL class or any failure in the cleaner cannot abort
	    // the rest of shutdown. The database flags are null when the start failed before
	    // ConnectionPool2 ran.
	    if (SystemGlobals.getErrorReporter() != null && SystemGlobals.getErrorReporter().isMySql())
	    {
		    if (5 <= SystemGlobals.getErrorReporter().getDriverMajorVersion())
		    {
			    log.info("Stopping MySql cleaner thread");
			    try
			    {
				    // have the MySql open thread killer stopped
				    com.mysql.jdbc.AbandonedConnectionCleanupThread.checkedShutdown();
			    }
			    catch (Throwable s)
			    {
				    // just in case something goes wrong
			    }
		    }
		}

        // ensure that JDBC drivers are unloaded
        log.info("Unregistering JDBC driver");

        // DriverManager returns only the drivers that the caller's class loader can see.
        Enumeration drivers = java.sql.DriverManager.getDrivers();

        while (drivers.hasMoreElements())
        {
            java.sql.Driver driver = (java.sql.Driver)drivers.nextElement();

            // Each deregistration is wrapped separately, so one failure does not stop the loop
            // over the other drivers.
            try
            {
                java.sql.DriverManager.deregisterDriver(driver);
            }
            catch (Throwable s)
            {
                // just in case something goes wrong
            }
        }

        try
        {
            // Waits two seconds before closing the pool; an interrupt is ignored, and shutdown
            // continues.
            Thread.sleep(2000);
        }
        catch (Exception e)
        {
        }

        try
        {
            log.info("Shutting down connection pool");
            // A failure while closing the pool is logged, and the remaining steps still run.
            ConnectionPool2.closePool();
        }
        catch (Exception e)
        {
            log.error(Utilities.getStackTraceAsString(e));
        }

        SystemGlobals.setInitServlet(null);
        // The stop flag is raised before interruptIndefiniteThreads runs below.
        SystemGlobals.setStopAllThreads(true);

		// Cluster shutdown runs only when enterprise features are on.
		if (SystemGlobals.hasEnterpriseFeatures())
		{
			log.info("Leave cluster");
			ClusterMember.getInstance().shutdown();
		}

        log.info("LuceneMainIndexer.destroy(): closing down lucene writer.");
        SearchIndexManager.getInstance().destroy();

        log.info("Forcing remaining threads to stop.");
        SystemGlobals.interruptIndefiniteThreads();

        // destroy tasks
        log.info("Cancelling all tasks.");
        TaskManager.shutdown();

        log.info("Destroy cache");
        CacheManager.destroyCaches();
        // log4j is shut down last, so every message logged above in destroy() is still written.
        Configurator.shutdown(loggerContext);

        // Also set when destroy() was called from a failed init(), so the container's later call
        // returns early.
        destroyed = true;
    }

    
    private void logXmlInputFactoryInfo()
    {
        // XMLInputFactory.newInstance picks an implementation by the JAXP lookup order; its class
        // and origin go to the log.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        final Class factoryClass = factory.getClass();
        log.info(describeImplementation("XMLInputFactory", factoryClass));
    }

    private String describeImplementation( final String className, final Class clazz )
    {
        // Classes from the bootstrap loader have no CodeSource, so a null one is shown as "Java
        // Runtime"; otherwise the location URL is shown.
        final CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        final Object[] params = new Object[]{ className, clazz.getName(), codeSource == null ? "Java Runtime" : codeSource.getLocation() };

        // Produces, for example, "XMLInputFactory implementation: <class name> loaded from: Java
        // Runtime".
        return MessageFormat.format("{0} implementation: {1} loaded from: {2}", params);
    }

    private String stripTrailingSeparator(String s)
    {
        if (null != s)
        {
            // Only one separator is removed, so "a//" becomes "a/"; null is returned unchanged.
            if (s.endsWith(System.getProperty("file.separator")))
            {
                return s.substring(0, s.length() - 1);
            }
        }

        return s;
    }

    /**
     * Every error is logged; only the first message is kept, later errors just set the flag.
     */
    private void recordInitError(String s)
    {
        log.fatal("Initialization error: " + s);
        if (Utilities.isNullOrEmpty(initError))
        {
            initError = s;
        }

        initErrorsEncountered = true;
    }

    /**
     * Reads the /WEB-INF/classes/i18n folder to determine the supported languages.
     *
     * Only files ending with '.properties' and starting with 'ApplicationResources'
     * are considered. The language is the part between the first '_' and
     * '.properties'; files without a '_' are skipped.
     */
    private void loadSupportedLanguages()
    {
        // The path is home/WEB-INF/classes/i18n. Each check below logs and returns without adding
        // any language.
        File fdir = new File(SystemGlobals.getSystemHome());
        File fWebInf = new File(fdir, "WEB-INF");
        File fClasses = new File(fWebInf, "classes");
        File fI18n = new File(fClasses, "i18n");
        if (!fI18n.exists())
        {
            log.error("Unable to load supported languages - dir '" + fI18n + "' does not exist");
            return;
        }
        if (!fI18n.isDirectory())
        {
            log.error("Unable to load supported languages - '" + fI18n + "' is not a dir");
            return;
        }
        if (!fI18n.canRead())
        {
            log.error("Unable to load supported languages - unable to read from dir '" + fI18n);
            return;
        }
        String[] files = fI18n.list();
        // File.list returns null on an I/O error, and that case is treated like an empty folder.
        if (files == null || files.length == 0)
        {
            log.error("Unable to load supported languages - dir '" + fI18n + "' is empty");
            return;
        }
        for (int i = 0; i < files.length; i++)
        {
            String file = files[i];
            if (!file.endsWith(".properties"))
            {
                log.info("Load supported languages - ignore file '" + file + "'");
                continue;
            }
            if (!file.startsWith(resourceBundleBaseName))
            {
                log.info("Load supported languages - ignore file '" + file + "'");
                continue;
            }

            // "ApplicationResources_de.properties" gives iLan 21 and the language "de".
            // "ApplicationResources_pt_BR.properties" gives "pt_BR".
            // "ApplicationResources.properties" gives iLan 0 and is skipped, and
            // "ApplicationResources_.properties" gives iLan equal to iExt and is skipped too.
            int iLan = file.indexOf("_") + 1;
            int iExt = file.indexOf(".properties");
            if (0 < iLan && 0 < iExt && iLan < iExt)
            {
                // Extract the actual language string
                String lang = file.substring(iLan, iExt);
                if (!Utilities.isNullOrEmpty(lang))
                {
                    SystemGlobals.addSupportedLanguage(lang);
                    log.info("Load supported languages - language loaded '" + lang + "'");
                }
            }
        }
    }


    /**
     * Loads the database JDBC access properties from /WEB-INF/database.properties.
     *
     * @return success
     */
    public boolean loadDatabaseProperties()
    {
        // Returns false only on FileNotFoundException or IOException; runtime exceptions pass up
        // to init().
        boolean loadSuccess = false;

        try
        {
            log.info("Loading /WEB-INF/database.properties file");
            SystemGlobals.loadProperties(getServletContext().getResourceAsStream("/WEB-INF/database.properties"));
            Properties properties = SystemGlobals.getProperties();
            String jdbcURL = properties.getProperty("bridalix.persistence.jdbcURL");

            // indexOf > 0 means a WORK_DIR at the very start is not replaced. Backslashes in the
            // home become slashes first, so "C:\srv\app" is inserted as "C:/srv/app".
            if ((jdbcURL != null) && (jdbcURL.indexOf("WORK_DIR") > 0))
            {
                String newJdbcURL = jdbcURL.replaceAll("WORK_DIR", SystemGlobals.getSystemHome().replaceAll("\\\\", "/"));
                properties.setProperty("bridalix.persistence.jdbcURL", newJdbcURL);
                log.info("Replace WORK_DIR in database jdbcURL with: " + newJdbcURL);

            }

            // the embedded Derby driver marks a development system
            if (properties.getProperty("bridalix.persistence.driver").equals(derbyDriverClass))
            {
                // destroy() reads this flag to decide whether to shut down Derby.
                SystemGlobals.setDevelopmentMode(true);
            }

            loadSuccess = true;
        }
        catch (FileNotFoundException fnfe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/database.properties file not found.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }
        catch (IOException ioe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/database.properties file could not be loaded.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }

        return loadSuccess;
    }


    /**
     * Loads the database connection pool properties.
     *
     * @return boolean
     */
    public boolean loadDatabaseConnPoolProperties()
    {
        // Loads into the same shared SystemGlobals properties as the other files; the result is
        // false only on the two I/O exceptions below.
        boolean loadSuccess = false;

        try
        {
            log.info("Loading /WEB-INF/database_conn_pool.properties file");
            SystemGlobals.loadProperties(getServletContext().getResourceAsStream("/WEB-INF/database_conn_pool.properties"));
            loadSuccess = true;
        }
        catch (FileNotFoundException fnfe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/database_conn_pool.properties file not found.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }
        catch (IOException ioe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/database_conn_pool.properties file could not be loaded.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }

        return loadSuccess;
    }


    /**
     * Loads the system properties from /WEB-INF/opinio.properties.
     *
     * @return boolean
     */
    public boolean loadSystemProperties()
    {
        // Same pattern as the other loaders: the result is false only on FileNotFoundException or
        // IOException.
        boolean loadSuccess = false;

        try
        {
            log.info("Loading /WEB-INF/opinio.properties file");
            SystemGlobals.loadProperties(getServletContext().getResourceAsStream("/WEB-INF/opinio.properties"));
            loadSuccess = true;
        }
        catch (FileNotFoundException fnfe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/opinio.properties file not found.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }
        catch (IOException ioe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/opinio.properties file could not be loaded.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }

        return loadSuccess;
    }

    public boolean loadClusterProperties()
    {
        // Same pattern as the required loaders, but init() only logs on true and continues on
        // false.
        boolean loadSuccess = false;

        try
        {
            log.info("Loading /WEB-INF/cluster.properties file");
            SystemGlobals.loadProperties(getServletContext().getResourceAsStream("/WEB-INF/cluster.properties"));
            loadSuccess = true;
        }
        catch (FileNotFoundException fnfe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/cluster.properties file not found.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }
        catch (IOException ioe)
        {
            StringBuffer s = new StringBuffer();
            s.append("\n\n--------------------------------------------");
            s.append("ERROR in Opinio Survey Software: ");
            s.append("Unable to initialize InitServlet: " +
                "/WEB-INF/cluster.properties file could not be loaded.");
            s.append("--------------------------------------------");
            log.fatal(s.toString());
            System.out.println(s.toString());
        }

        return loadSuccess;
    }

    /**
     * Prints every thread of the group, then recurses into each subgroup one level deeper; nothing
     * here calls it.
     */
    public static void visit(ThreadGroup group, int level)
    {
        // Get threads in `group`
        Thread[] threads = new Thread[group.activeCount() * 2];
        // activeCount is only an estimate, and enumerate drops threads that do not fit, so the
        // array is doubled. Passing false keeps subgroup threads out, so each thread is printed
        // once, by its own group's call.
        int numThreads = group.enumerate(threads, false);

        // Enumerate each thread in `group`
        for (int i = 0; i < numThreads; i++)
        {
            // Get thread
            Thread thread = threads[i];

            // Print thread

            String padding = "\t";
            // Level 0 gives one tab; level 2 gives three.
            for (int l = 0; l < level; l++)
            {
                padding += "\t";
            }

            System.out.println(padding + "- " + thread.getName() + ": " + thread.getClass());
        }

        // Get thread subgroups of `group`
        ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount() * 2];
        int numGroups = group.enumerate(groups, false);

        // Recursively visit each subgroup
        for (int i = 0; i < numGroups; i++)
        {
            visit(groups[i], level + 1);
        }
    }

    /**
     * Returns true if any errors were encountered during init.
     * @return boolean
     */
    public static boolean hasInitEncounteredErrors()
    {
        // Reset by each init(); also set by upgrade failures that arrive through handleEvent.
        return initErrorsEncountered;
    }

    /**
     * Returns the first error recorded during initialization.
     *
     * @return the initialization error message
     */
    public static String getInitError()
    {
        // Empty string when nothing has been recorded since the last init() began.
        return initError;
    }


    @Override
    public void handleEvent(Event event)
    {
        // Other event types are ignored. An upgrade failure is recorded as an error, but handling
        // it does not call destroy().
        if (event instanceof UpgradeFailedEvent)
        {
            UpgradeFailedEvent ufe = (UpgradeFailedEvent)event;
            recordInitError(ufe.getErrorMsg());
        }
    }
}
