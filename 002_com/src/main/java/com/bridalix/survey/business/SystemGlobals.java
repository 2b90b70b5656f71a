/*
 * Holds process-wide settings, license state and helpers in static fields, so every caller shares
 * one copy. Most getters load lazily: while configLoaded is false they call loadConfiguration,
 * which reads a SystemInfo record through SystemInfoDao, copies its values into the fields, then
 * matches the stored license list against this resource and may evaluate permissions through
 * LicenseManager. License-derived values (resource type, lock flag, user limit) are filled by
 * loadPermissions, which getters run once unless permissionsLoaded is already true. Saving system
 * info or licenses writes to storage, reapplies the state, sends an event on the event bus and,
 * when the resource is locked, sends a cluster reset that makes ClusterEventHandler reload the
 * configuration.
 */
package com.bridalix.survey.business;

import app.errors.DataAccessException;
import app.export.SystemInfoDao;
import app.licensing.LicenseManager;
import app.licensing.ResourceNameLookup;
import app.node.NodeInfo;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.LicensesSavedEvent;
import com.bridalix.survey.event.events.SystemInfoSavedEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.UserAgentInfo;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.InitServlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Contains system global state that changes infrequently at runtime.
 *
 */
public class SystemGlobals {

    /* The default language */
    private static final String DEFAULT_LANGUAGE =  "en";

    /** Default character encoding */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    /** Default logger. */
    private static final Logger log = Logger.getLogger(I.I_2.I(1627));

    /** Version suffix of the software */
    public static final String VERSION_SUFFIX = ".2";

    public static final int SETUP_ERROR_CODE = 19;

    /** Option count passed to the license manager */
    public final static int PERMISSION_OPTION = 6;

    public final static int ACCESS_LEVEL_DEFAULT = 2;

    /** Number of export threads allowed */
    public static final String PROP_INVITEES_EXPORT_THREAD_LIMIT             = "bridalix.invitees.export.thread.limit";

    /** Only trust certain types */
    public static final String PROP_FILES_TRUST_SUPPORTED_TYPES_ONLY         = "bridalix.files.trustSupportedTypesOnly";

    /** Content type detector to use */
    public static final String PROP_FILES_CONTENT_TYPE_DETECTOR              = "bridalix.files.contentTypeDetector";

    /** Maximum number of report generating threads */
    public static final String PROP_REPORT_MAX_FILE_GENERATION_THREADS       = "bridalix.report.maxFileGenerationThreads";

    /** Maximum number of survey import threads */
    public static final String PROP_SURVEY_MAX_IMPORT_THREADS                = "bridalix.survey.maxSurveyImportThreads";

    /** Maximum number of survey export threads */
    public static final String PROP_SURVEY_MAX_EXPORT_THREADS                = "bridalix.survey.maxSurveyExportThreads";

    /** Whether to show the cluster id. */
    public static final String PROP_SURVEY_SHOW_CLUSTER_ID                  = "bridalix.survey.showClusterId";

    /**
     * Property key only; the matching maxInterviewers field is filled by loadConfiguration from
     * the stored system info, not from the properties.
     */
    public static final String PROP_INVITEES_MAX_INTERVIEWERS                = "bridalix.invitees.maxinterviewers";

    public static final String ENCODING_UTF8                                 = "UTF-8";

    /** The servlet that initialized the application, null when not running in a server. */
    private static InitServlet servlet;

    /** Whether timing is enabled. */
    private static boolean timingEnabled = true;

    /**
     * Only stored and returned; no getter or setter here triggers configuration loading for it.
     */
    private static UserAgentInfo fileSender;

    /**
     * Plain holder with no lazy loading; it stays null until setUserInfo is called.
     */
    private static String userInfo;

    /** Node id of this instance */
    private static String nodeId;

    /** Configured instance name */
    private static String instanceName;

    /** Context path of web application */
    private static String contextPath;

    /** Instance number. */
    private static int instance;

    /** Whether logging in is allowed */
    private static boolean loginAllowed = true;

    /**
     * When true, isResourceLocked answers false at once, before any configuration or permission
     * loading.
     */
    private static boolean debugMode = false;

    private static boolean strictMode = false;

    /** True once the license permissions are loaded */
    private static boolean permissionsLoaded = false;

    /** Identifier of the licensed resource. */
    private static String resourceId;

    /** Name of the resource */
    private static String resourceName;

    /**
     * Taken from the matching license, or set to an empty string when no license matches this
     * resource.
     */
    private static String resourceDescription;

    /** Character encoding in use. */
    private static String characterEncoding = I.I_2.I(381599);

    /**
     * Kept as the raw String from the stored configuration; no parsing is done here.
     */
    private static String importSize;

    /**
     * Filled only by loadConfiguration, so it reads 0 until configuration has loaded successfully.
     */
    private static int debugLevel;

    /**
     * Copied from SystemInfo.isWarnEnabled during each loadConfiguration call.
     */
    private static boolean warnEnabled;

    /** @see #PROP_FILES_TRUST_SUPPORTED_TYPES_ONLY */
    private static String trustSupportedTypesOnly;

    /** @see #PROP_FILES_CONTENT_TYPE_DETECTOR */
    private static String contentTypeDetector;

    /** @see #PROP_REPORT_MAX_FILE_GENERATION_THREADS */
    private static String reportMaxThreads;

    /** @see #PROP_SURVEY_MAX_IMPORT_THREADS */
    private static String surveyImportThreads;

    /** @see #PROP_SURVEY_MAX_EXPORT_THREADS */
    private static int surveyExportThreads;

    /** @see #PROP_INVITEES_MAX_INTERVIEWERS */
    private static String maxInterviewers;

    /**
     * Copied from the stored configuration on each load; it may be null if storage holds none.
     */
    private static String traceEncoding;

    /**
     * Like the other configuration fields, overwritten on every loadConfiguration call, including
     * cluster-triggered reloads.
     */
    private static String ownerId;

    /** Server name. */
    private static String serverName;

    /** The server name used when none is configured. */
    private static String defaultServerName;

    /**
     * Count taken from the stored configuration; it is only set by setLoad and read by getLoad.
     */
    private static int load;

    /** Start time captured by captureStartTime(). */
    private static long startTime;

    /**
     * No lazy loading applies; it holds whatever setUserId last stored.
     */
    private static String userId;

    /** Number of users allowed by the license */
    private static int userIdNum = 1;

    /**
     * Stored as a String exactly as configuration supplies it; callers must parse it themselves.
     */
    private static String sessionTimeout;

    /**
     * Like importSize, a raw String from configuration with no parsing here.
     */
    private static String exportLimit;

    /** The type of the licensed resource */
    private static int resourceType;

    /**
     * A handler for cluster events
     */
    private static ClusterEventHandler clusterEventHandler;

    /** Whether the resource is locked by its license. */
    private static boolean resourceLocked;

    /** Licenses of the known resources. */
    private static ArrayList resourceList;

    /** Store the system properties. */
    private static Properties properties = new Properties();

    /** The anonymous user */
    private static User anonymousUser;

    /**
     * Gate for lazy loading. It becomes true only after a successful read of SystemInfo, so when
     * loading fails every lazy getter queries storage again on its next call.
     */
    private static boolean configLoaded = false;

    /** List of supported languages */
    private static StringList supportedLanguages = new StringList();

    /** Used for timing */
    private static long startMillis = 0;

    static {

        /* Initialize the anonymous user object */
        anonymousUser = new User(I.I_2.I(381610), "");
        // A negative id keeps the anonymous user apart from stored users, whose ids come from
        // storage.
        anonymousUser.setUserId(-1L);
        anonymousUser.setLogin(I.I_2.I(344332));

        // The anonymous user gets a single permissions entry with type, id and permission all
        // zero.
        ResourcePermissions rp = new ResourcePermissions();
        rp.setResourceType(0);
        rp.setResourceId(0L);
        rp.setPermission(0);

        anonymousUser.addResourcePermissions(rp);

        /* Set up the default language */
        supportedLanguages.add(I.I_2.I(77040));

    }

    /**
     * Instances hold no state; every field and nearly every method is static.
     */
    public SystemGlobals() {
    }

    public static void setServlet(InitServlet newServlet) {
        SystemGlobals.servlet = newServlet;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setInstance(int inst) {
        instance = inst;
    }

    /**
     * Sets the character encoding. It sets the value to the default encoding if encoding is null
     */
    public static void setCharacterEncoding(String encoding) {
        // A null argument restores the same default that the field initializer uses, so the field
        // is never left null by this method.
        if (encoding != null) {
            characterEncoding = encoding;
        } else {
            characterEncoding = I.I_2.I(381599);
        }

    }

    /**
     * Does not trigger loading, so it returns null until loadConfiguration has set nodeId from
     * NodeInfo.
     */
    public static String getNodeId() {
        return nodeId;
    }

    public static void setLoad(int numPeople) {
        load = numPeople;
    }

    public static void setFileSender(UserAgentInfo fileSender) {
        SystemGlobals.fileSender = fileSender;
    }

    public static void setLoginAllowed(boolean loginAllowed) {
        SystemGlobals.loginAllowed = loginAllowed;
    }

    public static void setImportSize(String importSize) {
        SystemGlobals.importSize = importSize;
    }

    public static void setExportLimit(String exportLimit) {
        SystemGlobals.exportLimit = exportLimit;
    }

    public static void setSessionTimeout(String sessionTimeout) {
        SystemGlobals.sessionTimeout = sessionTimeout;
    }

    public static void setDebugLevel(int debugLevel) {
        SystemGlobals.debugLevel = debugLevel;
    }

    public static void setWarnEnabled(boolean warnEnabled) {
        SystemGlobals.warnEnabled = warnEnabled;
    }

    public static void setTrustSupportedTypesOnly(String s) {
        trustSupportedTypesOnly = s;
    }

    /**
     * Clears permissionsLoaded so the next getter that needs license values reruns
     * loadPermissions. The scan below can update resourceDescription and append a placeholder
     * license, but resourceId itself always ends as the argument.
     */
    public static void setResourceIdentifier(String resourceIdentifier) {
        /* Permissions must be loaded again */
        permissionsLoaded = false;

        // Set to 1 when any license in the list matches; 0 after the loop means no match.
        int check = 0;
        if (resourceList != null) {
            for (int counter = 0; counter < resourceList.size(); counter++) {

                ResourceLicense license =
                    (ResourceLicense) resourceList.get(counter);

                // A license matches only when its resource name equals resourceName and it is
                // valid for the value of one configured property; with several matches the last
                // one wins.
                if (license.getResourceName().equals(resourceName)
                    && license.isValidFor(properties.getProperty(I.I_2.I(389058)))) {
                    resourceId = license.getResourceId();
                    resourceDescription = license.getDescription();
                    check = 1;
                }
            }

            /* No license found for this resource */
            if (check == 0) {
                // A placeholder license for this resource and node is appended to the shared list,
                // so later callers of getResourceList see it.
                ResourceLicense license = new ResourceLicense();
                license.setResourceName(resourceName);
                license.setNodeId(getNodeId());

                resourceList.add(license);
                resourceId = null;
                resourceDescription = "";
            }
        }

        // Runs whether or not a license matched, so the argument overrides any id chosen by the
        // scan.
        resourceId = resourceIdentifier;
    }

    public static void setStrictMode(boolean z) {
        strictMode = z;
    }

    public static void setContentTypeDetector(String contentTypeDetector) {
        SystemGlobals.contentTypeDetector = contentTypeDetector;
    }

    public static void setReportMaxThreads(String reportMaxThreads) {
        SystemGlobals.reportMaxThreads = reportMaxThreads;
    }

    public static void setSurveyImportThreads(String surveyImportThreads) {
        SystemGlobals.surveyImportThreads = surveyImportThreads;
    }

    public static void setSurveyExportThreads(int surveyExportThreads) {
        SystemGlobals.surveyExportThreads = surveyExportThreads;
    }

    public static void setUserId(String userId) {
        SystemGlobals.userId = userId;
    }

    public static void setUserInfo(String userInfo) {
        SystemGlobals.userInfo = userInfo;
    }

    public static void setProperties(Properties properties) {
        SystemGlobals.properties = properties;
    }

    public static void setMaxInterviewers(String maxInterviewers) {
        SystemGlobals.maxInterviewers = maxInterviewers;
    }

    public static void setTraceEncoding(String traceEncoding) {
        SystemGlobals.traceEncoding = traceEncoding;
    }

    public static void setOwnerId(String ownerId) {
        SystemGlobals.ownerId = ownerId;
    }

    /**
     * Enabling timing also initializes Clock, and it does so on every call with true, not just the
     * first.
     */
    public static void setTimingEnabled(boolean timingEnabled) {
        log.info(I.I_2.I(389320) + timingEnabled);
        SystemGlobals.timingEnabled = timingEnabled;

        if (SystemGlobals.timingEnabled) {
            Clock.initialize();
        }
    }

    public static void setServerName(String serverName) {
        SystemGlobals.serverName = serverName;
    }

    public static void setInstanceName(String id) {
        instanceName = id;
    }

    public static void setContextPath(String contextPath) {
        SystemGlobals.contextPath = contextPath;
    }

    /*
     * Getter methods
     */

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static int getInstance() {
        // If loadConfiguration fails, configLoaded stays false and instance holds the fallback set
        // in the catch block until a later call loads successfully.
        if (!configLoaded) {
            loadConfiguration(false);
        }

        return instance;
    }

    public static String getCharacterEncoding() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return characterEncoding;
    }

    /**
     * Loads properties from an input stream into the object properties.
     *
     * @exception IOException if an error occured when reading, input stream.
     */
    public static void loadProperties(InputStream is) throws IOException {
        // Loads into the current shared Properties object, so keys from the stream overwrite
        // existing ones; a later setProperties call replaces the object and drops them.
        Properties properties = getProperties();
        InputStream bis = new BufferedInputStream(is);
        properties.load(bis);
        // Closing the buffered wrapper also closes the stream the caller passed in.
        bis.close();
    }

    public static int getLoad() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return load;
    }

    public static UserAgentInfo getFileSender() {
        return fileSender;
    }

    public static boolean isLoginAllowed() {
        return loginAllowed;
    }

    public static String getFallbackString() {
        return I.I_2.I(389317);
    }

    public static String getImportSize() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return importSize;
    }

    public static String getExportLimit() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return exportLimit;
    }

    public static String getSessionTimeout() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return sessionTimeout;
    }

    public static int getDebugLevel() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return debugLevel;
    }

    public static boolean isWarnEnabled() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return warnEnabled;
    }

    public static String getTrustSupportedTypesOnly() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return trustSupportedTypesOnly;
    }

    /**
     * No lazy load; it stays 0 until captureStartTime has run.
     */
    public static long getStartTime() {
        return startTime;
    }

    public static String getContentTypeDetector() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return contentTypeDetector;
    }

    public static String getReportMaxThreads() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return reportMaxThreads;
    }

    public static String getSurveyImportThreads() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return surveyImportThreads;
    }

    public static int getSurveyExportThreads() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return surveyExportThreads;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUserInfo() {
        return userInfo;
    }

    /**
     * Returns a system property.
     *
     * @param name the name of the property
     */
    public static final String getProperty(String name) {
        // Reads the shared Properties without triggering configuration loading, so it only sees
        // values already loaded or set.
        return properties.getProperty(name);
    }

    public static String getResourceDescription() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return resourceDescription;
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String getMaxInterviewers() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return maxInterviewers;
    }

    public static String getTraceEncoding() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return traceEncoding;
    }

    public static String getOwnerId() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return ownerId;
    }

    public static String getResourceName() {
        return resourceName;
    }

    public static String getServerName() {
        if (!configLoaded) {
            loadConfiguration(false);
        }

        return serverName;
    }

    /** Returns the configured server name, or the default server name if none is configured. */
    public static String getDisplayServerName() {
        // Goes through getServerName, so this call can trigger configuration loading.
        String serverName = getServerName();
        // Null and empty both count as missing, so an empty configured name still falls back to
        // defaultServerName.
        if (Utilities.isNullOrEmpty(serverName)) {
            return defaultServerName;
        } else {
            return serverName;
        }
    }

    /** Returns the configured instance name. */
    public static String getInstanceName() {
        if (!configLoaded) {
            loadConfiguration(false);
        }
        return instanceName;
    }

    /**
     * Not lazy; the context path comes only from setContextPath.
     */
    public static String getContextPath() {
        return contextPath;
    }

    public static String getContextBase() {
        // Built from the current contextPath on each call, so it follows any later setContextPath.
        return contextPath + I.I_2.I(389300);
    }

    public static User getAnonymousUser() {
        return SystemGlobals.anonymousUser;
    }

    public static String getDefaultString() {
        return I.I_2.I(389294);
    }

    /**
     * Returns the live list, not a copy; changes made by callers alter the state that
     * applyResourceList and setResourceIdentifier scan.
     */
    public static ArrayList getResourceList() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return resourceList;
    }

    /**
     * Needs both steps in order: configuration supplies resourceId, and loadPermissions then reads
     * the user limit for it. Without a license the value stays 1.
     */
    public static int getUserIdNum() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        if (!permissionsLoaded) {
            loadPermissions();
        }

        return userIdNum;
    }

    public static int getResourceType() {
        if (!configLoaded) {
            loadConfiguration(false);
        }

        if (!permissionsLoaded) {
            loadPermissions();
        }

        return resourceType;
    }

    /**
     * Checks whether the licensed resource type is at least the given level.
     *
     * @param level one of 0, 1 or 2
     * @return true if the resource type reaches the given level, false for other levels
     */
    public static boolean hasResourceLevel(int level) {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        if (!permissionsLoaded) {
            loadPermissions();
        }

        // Only the three known levels are accepted. For example, with resourceType 2, level 1
        // gives true and level 3 gives false even though 2 is below 3.
        if (level != 0
            && level != 1
            && level != 2) return false;

        return resourceType >= level;
    }

    public static String getResourceId() {

        if (!configLoaded) {
            loadConfiguration(false);
        }

        return resourceId;
    }

    public static boolean isResourceLocked() {

        // Checked first, so in debug mode no configuration or license loading happens here at all.
        if (isDebugMode()) {
            return false;
        }

        if (!configLoaded) {
            loadConfiguration(false);
        }

        if (!permissionsLoaded) {
            loadPermissions();
        }

        return resourceLocked;
    }

    /**
     * Retrieve permission information for the resource.
     */
    public static void loadPermissions() {
        // Trimming means an id of only spaces counts as missing; defaults apply and the flag is
        // set so the check is not repeated.
        if (resourceId == null || resourceId.trim().equals("")) {
            resetLicenseDefaults();
            permissionsLoaded = true;
            return;
        }

        /* Set up licensing permissions */
        LicenseManager.setVerbose(false);
        // LicenseManager is set up through static setters on every call, before any load for the
        // current id.
        LicenseManager.setProduct(I.I_2.I(389167));
        LicenseManager.setOptions(new String[] { I.I_2.I(389174), I.I_2.I(389179), I.I_2.I(389184)});
        LicenseManager.setOptionCount(PERMISSION_OPTION);

        // Cleared before evaluation, so a type or lock from an earlier resource id cannot carry
        // over when the new license sets neither.
        resourceType = 0;
        resourceLocked = false;

        try {
            /* Load the licensing information */
            LicenseManager.load(resourceId);

            // An entry that exists but has a count of zero or less is treated as no license:
            // defaults apply and level mapping is skipped.
            if (LicenseManager.hasEntry(resourceId, 0)) {

                if (LicenseManager
                    .getEntryCount(resourceId, 0) <= 0) {

                    log.info(I.I_2.I(389189));

                    resetLicenseDefaults();
                    permissionsLoaded = true;
                    return;
                }
            }

            /* Map the license level to the resource type and lock state */
            if (LicenseManager.groupLevel == LicenseManager.currentLevel) resourceType = 1;
            // The lock check is independent of the type checks, so a locked license can also carry
            // type 1 or 2.
            if (LicenseManager.lockedLevel == LicenseManager.currentLevel) resourceLocked = true;
            // Checked after the group level, so if both levels equal the current level the
            // resource type ends as 2.
            if (LicenseManager.organizationLevel == LicenseManager.currentLevel) resourceType = 2;

            // Overwrites the default of 1 with the license's user limit for this id.
            userIdNum = LicenseManager.getUserLimit(resourceId);

            /* Output user number */
            if (log.isDebugEnabled())
                log.debug(I.I_2.I(381451) + userIdNum);

        } catch (Exception e) {
            // Any exception from license handling is logged and the defaults are restored instead
            // of being passed on to the caller.
            log.warn(I.I_2.I(389242));

            /* Log the stack trace */
            log.info(I.I_2.I(389263) + Utilities.getStackTraceAsString(e));

            resetLicenseDefaults();
        }

        // Set even after a failure, so getters do not retry; only setResourceIdentifier clears it,
        // though applyResourceList calls loadPermissions directly.
        permissionsLoaded = true;

    }

    public void load() {}

    /**
     * The forceAll flag only changes the log message and skips cluster handler registration; every
     * field is reloaded in both cases.
     */
    public static void loadConfiguration(boolean forceAll) {

        try {

            // A DataAccessException from load stops the method before any field is set, so all
            // previous values stay in place.
            SystemInfoDao systemInfoDao = new SystemInfoDao();
            SystemInfo configuration = systemInfoDao.load();

            setContentTypeDetector(configuration.getContentTypeDetector());
            setReportMaxThreads(configuration.getReportMaxThreads());
            setSurveyImportThreads(configuration.getSurveyImportThreads());
            setMaxInterviewers(configuration.getMaxInterviewers());
            setTraceEncoding(configuration.getTraceEncoding());
            setOwnerId(configuration.getOwnerId());
            setTrustSupportedTypesOnly(configuration.getTrustSupportedTypesOnly());
            setInstance(configuration.getInstance());
            setDebugLevel(configuration.getDebugLevel());
            setImportSize(configuration.getImportSize());
            setSessionTimeout(configuration.getSessionTimeout());
            setExportLimit(configuration.getExportLimit());
            setSurveyExportThreads(configuration.getSurveyExportThreads());
            setLoad(configuration.getLoad());
            setCharacterEncoding(configuration.getCharacterEncoding());
            setWarnEnabled(configuration.isWarnEnabled());
            setServerName(configuration.getServerName());
            setInstanceName(configuration.getInstanceName());

            // Must be set before isResourceLocked below: that method calls loadConfiguration while
            // this flag is false, which would otherwise recurse without end.
            configLoaded = true;

            nodeId = NodeInfo.getNodeId();

            // The resource name is looked up from entry 7 before the license list is applied,
            // because applyResourceList matches licenses against it.
            resourceName = ResourceNameLookup.getName(ResourceNameLookup.getEntry(7));
            resourceList = configuration.getResourceList();

            applyResourceList();

            if (forceAll) {
                log.info(I.I_2.I(389074));
            } else {
                // Registers at most one handler, and only when the resource is locked. Reloads
                // from a cluster event pass forceAll as true, so they never register a second one.
                if (clusterEventHandler == null && isResourceLocked()) {
                    clusterEventHandler = new ClusterEventHandler();
                    ClusterCacheManager.getInstance().addHandler(clusterEventHandler, 0);
                }
                log.info(I.I_2.I(389105));
            }

        } catch (DataAccessException e) {

            // On failure configLoaded stays false and fixed fallback values are set for two
            // fields, while the others keep earlier values.
            log.fatal(I.I_2.I(389134)
                      + Utilities.getStackTraceAsString(e));

            /* Fall back to defaults */
            setTrustSupportedTypesOnly(I.I_2.I(77040));
            setInstance(20);
        }
    }

    /**
     * Answers null for resource type 0; otherwise it asks LicenseManager for entry 0 of the
     * current resource id. Both getters used here may trigger lazy loading.
     */
    public static Integer getResourceTypeObject() {
        if (SystemGlobals.getResourceType() == 0) {
            return null;
        }
        int type = LicenseManager.getType(SystemGlobals.getResourceId(), 0);

        return new Integer(type);

    }

    // =======================================================================
    // Private methods
    // =======================================================================

    /**
     * Applies the resource list.
     */
    private static void applyResourceList() {

        // Same flag logic as in setResourceIdentifier: 1 after any match, 0 triggers the
        // placeholder license below.
        int check = 0;
        if (resourceList != null) {
            for (int counter = 0; counter < resourceList.size(); counter++) {

                ResourceLicense license =
                    (ResourceLicense) resourceList.get(counter);

                // The loop does not stop at a match; with two matching licenses, permissions load
                // for each and the second one's id and description remain.
                if (license.getResourceName().equals(resourceName)
                    && license.isValidFor(properties.getProperty(I.I_2.I(389058)))) {
                    resourceId = license.getResourceId();
                    // Permissions are evaluated only for a non-blank id, so a matching license
                    // without an id keeps the previous license values.
                    check = 1;
                    /* This may trigger resource locking! */
                    if (resourceId != null && !resourceId.equals(""))
                        loadPermissions();

                    resourceDescription = license.getDescription();
                }
            }

            /* No license found for this resource */
            if (check == 0) {
                ResourceLicense license = new ResourceLicense();
                license.setResourceName(resourceName);
                license.setNodeId(getNodeId());

                // The list is changed in place, so the placeholder also shows up in the list that
                // saveLicenses or callers of getResourceList hold.
                resourceList.add(license);
                resourceId = null;
                resourceDescription = "";
            }
        }
    }

    /**
     * Method saveSystemInfo.
     *
     * @param systemInfo
     * @throws DataAccessException
     */
    public static void saveSystemInfo(User user, SystemInfo systemInfo)
        throws DataAccessException {

        // Storage is written first; a DataAccessException here leaves memory unchanged and sends
        // no event.
        new SystemInfoDao().save(systemInfo);

        // Reloads with forceAll true so the saved values take effect locally without registering a
        // cluster handler.
        SystemGlobals.loadConfiguration(true);
        /* Notify any registered observers about this event */
        SystemInfoSavedEvent siev = new SystemInfoSavedEvent(null);
        siev.setUserId(user.getUserId());
        EventBusManager.instance().send(siev, 5, 0);
        // Only a locked resource tells the cluster to reset; other nodes then reload through
        // ClusterEventHandler.
        if (isResourceLocked()) {
            ClusterCacheManager.getInstance().sendResetEvent();
        }
    }

    /**
     * Method saveLicenses.
     *
     * @param newResourceList
     * @throws DataAccessException
     */
    public static void saveLicenses(User user, ArrayList newResourceList)
        throws DataAccessException {

        // The in-memory list is replaced before the save, so it remains in place even if saving
        // throws.
        resourceList = newResourceList;
        // Passes null as the second argument to saveLicenses.
        new SystemInfoDao().saveLicenses(resourceList, null);

        /* Reset our licenses */
        applyResourceList();

        /* Notify any registered observers about this event */
        LicensesSavedEvent liev = new LicensesSavedEvent(null);
        // The event carries the id of the user who saved, so the user argument must not be null.
        liev.setUserId(user.getUserId());
        EventBusManager.instance().send(liev, 5, 1);
        if (isResourceLocked()) {
            ClusterCacheManager.getInstance().sendResetEvent();
        }
    }

    /**
     * Returns true if timing is allowed for the system. Timing is always enabled when no
     * servlet is set.
     *
     * @return boolean
     */
    public static boolean isTimingEnabled() {
        // Without a servlet, a disabled flag is switched back on and stays on; with a servlet set,
        // the stored value is returned unchanged.
        if (!timingEnabled && servlet == null) {
            timingEnabled = true;
        }
        return timingEnabled;
    }

    public static void captureStartTime() {
        // Uses Clock, while markStartTime below uses the system clock; the two start times are
        // independent.
        startTime = Clock.currentTime();
    }

    private static void resetLicenseDefaults() {
        // Defaults without a license: type 0, not locked and a limit of one user.
        resourceType = 0;
        resourceLocked = false;
        userIdNum = 1;
    }

    /**
     * Listens for cluster cache reset events.
     */
    static class ClusterEventHandler implements ClusterEventListener {
        /**
         * Only stored and returned; handleEvent does not read it.
         */
        long timestamp;

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void handleEvent(ClusterEvent event) {
            // Only events of type 0 are handled; any other type is ignored and keeps its status.
            if (event.getType() == 0) {
                // Reloads with forceAll true so handling a reset never registers another handler.
                SystemGlobals.loadConfiguration(true);
                event.setStatus(0);
            }
        }
    }

    public static String getRootPath() {
        // Plain concatenation onto the context path, with no check that setContextPath was called.
        return getContextPath() + I.I_2.I(386898);
    }

    public static String getConfigPath() {
        return getContextPath() + I.I_2.I(386871);
    }

    public static Object getServletServerInfo() {
        // Requires setServlet to have been called; servlet is null when not running in a server.
        return servlet.getServletContext().getServerInfo();
    }

    public static String getDataPath() {
        return getContextPath() + I.I_2.I(381622);
    }

    public static String getDefaultServerName() {
        return defaultServerName;
    }

    public static void setDefaultServerName(String defaultServerName) {
        SystemGlobals.defaultServerName = defaultServerName;
    }

    public static void addSupportedLanguage(String language) {
        // Duplicates are skipped, so adding the default language again leaves the list unchanged.
        if (!supportedLanguages.contains(language)) {
            supportedLanguages.add(language);
        }
    }

    public static StringList getSupportedLanguages() {
        // Returns the shared list itself, so changes made by callers affect every later reader.
        return supportedLanguages;
    }

    public static long usedMemory() {
        Runtime r = Runtime.getRuntime();
        // Used bytes are total minus free heap; for example a 512 MB heap with 200 MB free gives
        // 312 MB.
        return r != null ? r.totalMemory() - r.freeMemory() : 0;
    }

    /** Marks the start time. */
    public static void markStartTime() {
        startMillis = System.currentTimeMillis();
    }

    /** Returns the number of milliseconds since the start time. */
    public static long elapsedMillis() {
        // If markStartTime has not been called, startMillis is 0 and this returns the current
        // epoch time in milliseconds.
        return System.currentTimeMillis() - startMillis;
    }

}
