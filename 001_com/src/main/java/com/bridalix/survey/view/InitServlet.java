/*
 * Starts the web application once when the container puts this servlet into service and shuts it
 * down once when the servlet is taken out. init resolves the on-disk web root, stores it in
 * SystemGlobals, sets up Log4j beneath it, and logs the runtime environment. It then copies
 * optional init parameters, registers languages from file names, and loads four property resources
 * in a fixed order before calling Startup and the plugin registry. The static flags initialized
 * and destroyed make repeated calls to either method only log. A failed database or pool load ends
 * init by calling destroy.
 */
package com.bridalix.survey.view;

import app.survey.store.ConnectionPoolManager;

import strings.StringTable;

import com.bridalix.chart.Chart;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.Startup;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.PropertyConfigurator;

/**
 * Initializes and destroys survey at servlet init and destroy
 */

public final class InitServlet extends HttpServlet {
    private  static final String resourceBundleName      = "ApplicationResources";
    private  static final String log4jPropertiesPath     = "/WEB-INF/log4j.properties";
    private  static final String logPath                 = "/WEB-INF/log";
    private  static final String log4jLogDirProperty     = "log4j.log.dir";
    private  static final String policyRefName           = "PolicyRef";
    private  static final String compactPolicyName       = "CompactPolicy";
    private static final Logger logger = Logger.getLogger(StringTable.get(485));
    private static final String embeddedDriverClass = "org.apache.derby.jdbc.EmbeddedDriver";
    
    // initialization and destroy events should occur only once
    static boolean initialized = false, destroyed = false;

    /**
     * Called by the servlet container to end the servlet's service
     */
    synchronized public void destroy() {

        // Also hit when the container calls destroy after a failed init, because that path already
        // ran destroy and set this flag.
        if (destroyed) {
            logger.info(StringTable.get(372158));
            return; // only once
        }
        
        logger.info(StringTable.get(372210));
        
        // Stop the plug-ins
        logger.info(StringTable.get(372235));
        // Plug-ins are stopped before the pool, task manager, cluster bus and caches are shut
        // down.
        PluginRegistry.stopPlugins();
        
        // Close connections
        logger.info(StringTable.get(372252));

        // Pool status is logged only when connection logging is enabled, and before the pool is
        // shut down so the figures are still live.
        if (SystemGlobals.isConnectionLoggingEnabled()) 
        	ConnectionPoolManager.logConnectionStatus();

        // A failure while closing the pool is only logged, so the task manager, cluster bus and
        // caches are still shut down afterwards.
        try {
            logger.info(StringTable.get(372275));
            ConnectionPoolManager.shutdownPool();
        } catch (Exception e) {
            logger.error(Utilities.getStackTraceAsString(e));
        }
        
        // shut down the Task Manager
        SystemGlobals.setServlet(null);
        // The servlet reference is cleared and the cluster-ready flag is changed before the task
        // manager stops, reversing the two settings made in init.
        SystemGlobals.setClusterReady(true);
        TaskManager.shutdown();

        // stop the cluster
        if (SystemGlobals.isClusterEnabled()) {
            logger.info(StringTable.get(372305));
            // The cluster bus is stopped only when clustering is enabled, which matches the check
            // in onMenuListRemoved of the session listener.
            ClusterNotifier.getInstance().stopBus();
        }

        logger.info(StringTable.get(372319));
        CacheRegistry.destroyCaches();

        // Set last, so only a run that finishes every step turns later calls into no-ops.
        destroyed = true;
    } // destroy

    //=== init ========================================================================================================

    /**
     * Called by the servlet container to indicate to a servlet that the servlet is being placed into service.
     * <p/>
     * The servlet engine calls init() one time after it loads the servlet -
     * it never calls this method a second time unless the servlet has been unloaded and then reloaded.
     *
     * @throws javax.servlet.ServletException sex
     */
    synchronized public void init() throws ServletException {

        if (initialized) {
            logger.info(StringTable.get(368642));
            return;   // only once
        }
        
        // Obtain the base server path.
        String basePath = getServletContext().getRealPath("");
        // getRealPath returns null when the container cannot map the context to a directory, for
        // example when it serves an unexpanded archive. Every later step needs this path, so init
        // fails here with a ServletException.
        if (basePath == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(StringTable.get(368693));
            sb.append(StringTable.get(368741));
            sb.append(StringTable.get(368767));
            sb.append(StringTable.get(368830));
            throw new ServletException(sb.toString());
        }
        // The path must be stored first because loadPlugins and loadDatabaseProperties read it
        // back from SystemGlobals. The next step sets the Log4j directory system property before
        // configureAndWatch reads the file, which also starts a thread that reloads the file when
        // it changes.
        SystemGlobals.setBasePath(basePath);

        // Provide Log4j with the log directory below the application root path.
        System.setProperty(StringTable.get(368876), basePath + StringTable.get(368890));

        // Configure Log4j; the log directory comes from the System property defined above.
        PropertyConfigurator.configureAndWatch(basePath + StringTable.get(368903));

        logger.info(StringTable.get(368929));
        logger.info(StringTable.get(368978) + SystemGlobals.getVersion());
        logger.info(StringTable.get(368994) + Chart.getVersion());
        logger.info(StringTable.get(363138) + System.getProperty(StringTable.get(363152)));
        logger.info(StringTable.get(363123) + System.getProperty(StringTable.get(345186)));
        logger.info(StringTable.get(363031) + getServletContext().getServerInfo());
        logger.info(StringTable.get(369014) + System.getProperty(StringTable.get(363075)));
        logger.info(StringTable.get(363083)+ System.getProperty(StringTable.get(363115)));
        logger.info(StringTable.get(369033) + basePath);

        // Both init parameters are optional. A null or empty value leaves the SystemGlobals
        // setting as it was and logs nothing.
        String versionString = getServletConfig().getInitParameter(StringTable.get(369047));
        if (!Utilities.isNullOrEmpty(versionString)) {
            logger.info(StringTable.get(369061) + versionString);
            SystemGlobals.setVersionString(versionString);
        }
        String platformName = getServletConfig().getInitParameter(StringTable.get(369090));
        if (!Utilities.isNullOrEmpty(platformName)) {
            logger.info(StringTable.get(369100) + platformName);
            SystemGlobals.setPlatformName(platformName);
        }

        // Registers this servlet and clears the cluster-ready flag before any settings load. After
        // that, the private loadPlugins only records language names from file names and loads no
        // plug-in code.
        SystemGlobals.setServlet(this);
        SystemGlobals.setClusterReady(false);

        // register the languages found in the bundle directory
        loadPlugins();

        // load database settings
        if (!loadDatabaseProperties()) {
            // Without database settings init stops here. destroy runs now and sets destroyed,
            // initialized stays false, and init still returns normally instead of throwing.
            destroy();
            return;
        }

        logger.info(StringTable.get(369124));

        // load database connection pool settings
        if (!loadDatabaseConnPoolProperties()) {
            // A missing connection pool configuration is treated as fatal, the same as missing
            // database settings.
            destroy();
            return;
        }
        
        logger.info(StringTable.get(369156));

        // load system-wide parameters
        if (loadSystemProperties())
            logger.info(StringTable.get(369204));

        // load cluster settings
        if (loadClusterProperties())
            logger.info(StringTable.get(369233));

        // Startup runs even if the system or cluster properties failed to load, because those two
        // results only decide whether a success message is logged.
        Startup.start();

        // Actual plug-in loading happens only after Startup. This differs from the private
        // loadPlugins above, which only registers languages.
        PluginRegistry.loadPlugins();
        // Set only at the end, so every early return leaves the flag false.
        initialized = true;

    } // init

    /**
     * Scans a directory below the web application root and registers
     * each language named by a matching file name.
     */
    private void loadPlugins() {
        // The directory is three levels below the web root, with each level name taken from the
        // string table.
        File rootDirectory = new File(SystemGlobals.getBasePath());
        File webInfDirectory = new File(rootDirectory, StringTable.get(1741));
        File applicationDirectory = new File(webInfDirectory, StringTable.get(368339));
        File pluginsDirectory = new File(applicationDirectory, StringTable.get(368347));
        // Each failed check, whether missing, not a directory or unreadable, is logged as an error
        // and registers no languages. init then goes on as normal.
        if (!pluginsDirectory.exists()) {
            logger.error(StringTable.get(368352) + pluginsDirectory + StringTable.get(306085));
            return;
        }
        if (!pluginsDirectory.isDirectory()) {
            logger.error(StringTable.get(368395) + pluginsDirectory + StringTable.get(368434));
            return;
        }
        if (!pluginsDirectory.canRead()) {
            logger.error(StringTable.get(368449) + pluginsDirectory);
            return;
        }
        // list() returns null on an I/O error. An empty directory is reported the same way.
        String[] names = pluginsDirectory.list();
        if ((names == null) || (names.length == 0)) {
            logger.error(StringTable.get(368352) + pluginsDirectory + StringTable.get(368512));
            return;
        }
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // A file is used only if it both ends with the suffix and starts with the prefix. Any
            // other file is logged and skipped.
            if (!name.endsWith(StringTable.get(368523)))
                logger.info(StringTable.get(368535) + name + StringTable.get(185736));
            else if (!name.startsWith(StringTable.get(368576)))
                logger.info(StringTable.get(368535) + name + StringTable.get(185736));
            else {
                // indexOf returns -1 when the separator is missing, so startIndex becomes 0 and
                // fails the test below. Example: separator at index 6 and suffix at index 9 give
                // startIndex 7, so the language is the characters at indexes 7 and 8.
                int startIndex = name.indexOf(StringTable.get(340611)) + 1;
                int endIndex = name.indexOf(StringTable.get(368523));
                // Rejects names where the suffix is missing or the separator comes at or after the
                // first occurrence of the suffix.
                if ((0 < startIndex) && (0 < endIndex) && (startIndex < endIndex)) {
                    String language = name.substring(startIndex, endIndex);
                    if (!Utilities.isNullOrEmpty(language)) {
                        SystemGlobals.addSupportedLanguage(language);
                        logger.info(StringTable.get(368597) + language + StringTable.get(185736));
                    }
                }
            }
        }
    }

    /**
     * Attempts to load the database properties file <br>
     *
     * @return true if the file was loaded OK
     */
    public boolean loadDatabaseProperties() {
        // Only FileNotFoundException and IOException are caught. Any runtime exception, including
        // one thrown if the production-mode key is absent, goes out through init.
        try {
            logger.info(StringTable.get(368010));
            InputStream is = null;
            is = getServletContext().getResourceAsStream(StringTable.get(368052));
            // Loads into the shared SystemGlobals property store. The three loaders below do the
            // same from their own resource paths.
            SystemGlobals.loadProperties(is);

            // replace the root directory placeholder with the actual base path in the connection URL
            Properties props = SystemGlobals.getProperties();
            String jdbcUrl = props.getProperty(StringTable.get(70911));
            // The URL is rewritten only if it is non-null and contains the placeholder at a
            // position after its first character.
            if (jdbcUrl != null && jdbcUrl.indexOf(StringTable.get(368081)) > 0) {
                // Both calls use regular expressions. In the second call the rewritten base path
                // is the replacement string, where backslash and dollar characters have special
                // meaning.
                String basePath = SystemGlobals.getBasePath().replaceAll(StringTable.get(358441), StringTable.get(340595));
                String newJdbcUrl = jdbcUrl.replaceAll(StringTable.get(368081), basePath);
                // Written back into the Properties object obtained from SystemGlobals, replacing
                // the value loaded from the file.
                props.setProperty(StringTable.get(70911), newJdbcUrl);
                logger.info(StringTable.get(368090) + newJdbcUrl);
            }

            // set to production mode if needed
            if (props.getProperty(StringTable.get(4285)).equals(StringTable.get(368134)))
                SystemGlobals.setProductionMode(true);

            return true;
        }
        catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. Each
            // message has four parts, and only the third part differs between the two cases.
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(368171));
            msg.append(StringTable.get(367367));
            // The same message goes to the log at fatal level and to standard output.
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        } catch (IOException ioex) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(368250));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        }
        // Reached only through a catch block. init treats false as fatal and tears down.
        return false;
    }

    /**
     * Attempts to load the database connection pool properties file <br>
     *
     * @return true if the file has been loaded; false otherwise
     */
    public boolean loadDatabaseConnPoolProperties() {
        try {
            logger.info(StringTable.get(367731));
            InputStream is = null;
            is = getServletContext().getResourceAsStream(StringTable.get(367783));
            // Same loading pattern as the database properties. A false result also makes init call
            // destroy.
            SystemGlobals.loadProperties(is);
            return true;
        }
        catch (FileNotFoundException fnfe) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(367822));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        } catch (IOException ioex) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(367911));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        }
        return false;
    }

    /**
     * Attempts to load the system properties file <br>
     *
     * @return true if the file has been loaded; false otherwise
     */
    public boolean loadSystemProperties() {
        try {

            logger.info(StringTable.get(367500));
            InputStream is = null;
            is = getServletContext().getResourceAsStream(StringTable.get(367540));
            // A failure here only skips init's success message. Startup still runs with whatever
            // settings were loaded.
            SystemGlobals.loadProperties(is);

            return true;
        }
        catch (FileNotFoundException fnfe) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(367567));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        } catch (IOException ioex) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(367644));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        }
        return false;
    }

    /**
     * Attempts to load the cluster properties file <br>
     *
     * @return true if the file has been loaded; false otherwise
     */
    public boolean loadClusterProperties() {
        try {

            logger.info(StringTable.get(367139));
            InputStream is = null;
            is = getServletContext().getResourceAsStream(StringTable.get(367180));
            // Loaded last, after the database, pool and system properties. Like the system
            // properties, a failure does not stop Startup.
            SystemGlobals.loadProperties(is);

            return true;
        }
        catch (FileNotFoundException fnfe) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(367289));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        } catch (IOException ioex) {
            StringBuffer msg = new StringBuffer();
            msg.append(StringTable.get(367208));
            msg.append(StringTable.get(367255));
            msg.append(StringTable.get(367412));
            msg.append(StringTable.get(367367));
            logger.fatal(msg.toString());
            System.out.println(msg.toString());
        }
        return false;
    }

    /**
     * DEBUG routine used to print the application's thread tree
     *
     * @param group grp
     * @param level lvl
     */
    static private void printThreadTree(ThreadGroup group, int level) {
        // activeCount is only an estimate, so the array is made twice as large to leave room for
        // threads started in the meantime. enumerate silently drops any threads that do not fit.
        Thread[] threads = new Thread[group.activeCount() * 2];  // throw in an additional factor
        // Passing false lists only the direct threads of this group. Subgroups are handled by the
        // recursion below, so that each level gets its own indent.
        int count = group.enumerate(threads, false);

        for (int i = 0; i < count; i++) {
            Thread t = threads[i];
            // The indent is the unit string repeated level plus one times. For example, level 2
            // gives three copies.
            String indent = StringTable.get(301370);
            for (int j = 0; j < level; j++)
                indent = indent + StringTable.get(301370);
            System.out.println(indent + StringTable.get(367136) + t.getName() + StringTable.get(811) + t.getClass());
        }

        // Child groups get the same doubled array, and each is printed one indent level deeper.
        ThreadGroup[] groups = new ThreadGroup[group.activeGroupCount() * 2];
        count = group.enumerate(groups, false);

        for (int i = 0; i < count; i++) {
            printThreadTree(groups[i], level + 1);
        }
    } // printThreadTree

} // InitServlet

// eof
