/*
 * Holds the application's process-wide configuration in static fields and serves it through static
 * getters and setters. Most getters for database-backed settings call loadSystemInfo on first use.
 * That call reads a ServerConfig through SystemInfoDB, copies its values into the fields, then
 * finds this host in the stored host list to get a license code. checkLicense turns that code into
 * an edition, a user limit and module flags through LicenseManager. Saving goes back through
 * SystemInfoDB, reloads the fields and announces the change on the event bus and, with enterprise
 * features, to the cluster; other settings come from a Properties object filled by loadProperties.
 */
package com.bridalix.survey.business;

import com.bridalix.license.IdGenerator;
import com.bridalix.license.LicenseManager;
import com.bridalix.survey.database.SystemInfoDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.LicensesSavedEvent;
import com.bridalix.survey.event.events.SystemInfoSavedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.UploadTypes;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.view.InitServlet;
import com.bridalix.util.MiscUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * Contains system wide properties and configuration.
 *
 */
public class SystemGlobals {
    /**
     * Added to supportedLanguages in the static block, and used as the language when loading
     * system info from the database fails.
     */
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Starting value of characterEncoding, and the value setCharacterEncoding uses when given
     * null.
     */
    public static final String ISO_8859_1 = "ISO-8859-1";
    public static final String WINDOWS_1252 = "CP1252";
    private static Logger log = Logger.getLogger("com.bridalix.survey.business.SystemGlobals");

    /**
     * getVersion joins MAJOR_VERSION, a dot, MINOR_VERSION and REVISION_INFO; PATCH_VERSION and
     * VERSION_LEVEL are not part of that string.
     */
    public static final int MAJOR_VERSION = 7;
    public static final int MINOR_VERSION = 27;
    public static final String PATCH_VERSION = "";
    public static final String REVISION_INFO = " rev12597 (29-Jul-2025 21:44)";
    public static final int VERSION_LEVEL = 38;

    /**
     * These keys are property names looked up in the shared properties object; within this class
     * only ALLOWED_RESPONDENT_UPLOAD_TYPES is read, by loadAllowedUploadTypes.
     */
    public static final String SEARCH_INDEX_PATH = "bridalix.search.index.path";
    public static final String INVITEES_EXPORT_THREAD_LIMIT = "bridalix.invitees.export.thread.limit";
    public static final String TRUST_SUPPORTED_TYPES_ONLY = "bridalix.files.trustSupportedTypesOnly";
    public static final String CONTENT_TYPE_DETECTOR = "bridalix.files.contentTypeDetector";

    public static final String REPORT_MAX_FILE_GENERATION_THREADS = "bridalix.report.maxFileGenerationThreads";
    public static final String SURVEY_MAX_IMPORT_THREADS = "bridalix.survey.maxSurveyImportThreads";
    public static final String SURVEY_MAX_EXPORT_THREADS = "bridalix.survey.maxSurveyExportThreads";
    public static final String SHOW_CLUSTER_ID = "bridalix.survey.showClusterId";
    public static final String INVITEES_MAX_INTERVIEWERS = "bridalix.invitees.maxinterviewers";
    public static final String PW_MIN_LENGTH = "bridalix.users.pw.minLength";
    public static final String PW_MIN_REQUIRED_CHARACTERS = "bridalix.users.pw.minRequiredCharacters";
    public static final String PW_MIN_REQUIRED_DIGITS = "bridalix.users.pw.minRequiredDigits";
    public static final String PW_MIN_REQUIRED_SPECIAL = "bridalix.users.pw.minRequiredSpecial";
    public static final String PW_MIN_REQUIRED_UPPERCASE = "bridalix.users.pw.minRequiredUppercase";
    public static final String PW_MIN_REQUIRED_LOWERCASE = "bridalix.users.pw.minRequiredLowercase";
    public static final String LOGIN_PASSWORD_HISTORY = "bridalix.login.passwordHistory";
    public static final String LOGIN_INFO = "bridalix.login.info";
    public static final String LOGIN_INFO_CONSENT_REQUIRED = "bridalix.login.infoConsentRequired";
    public static final String LOGIN_INFO_CONSENT_LABEL = "bridalix.login.infoConsentLabel";
    public static final String LOGIN_INFO_DISPLAY_ONLY_ON_CONSENT = "bridalix.login.infoDisplayOnlyOnConsent";
    public static final String LOGIN_INFO_CONSENT_VERSION = "bridalix.login.infoConsentVersion";
    public static final String SURVEY_DOCTYPE = "bridalix.survey.doctype";
    public static final String INVITEES_MAXIMUM_PER_SURVEY = "bridalix.invitees.maximumPerSurvey";
    public static final String ALLOW_X_FRAMES_ON_SAME_ORIGIN_ONLY = "bridalix.allowXFramesOnSameOriginOnly";
    public static final String SURVEY_AUTOCOMPLETE = "bridalix.survey.autocomplete";
    public static final String SANITIZE_SURVEY_TEXTS = "bridalix.survey.sanitizeSurveyTexts";
    public static final String LOWER_THRESHOLD_FILE_DESCRIPTOR_WARNING = "bridalix.config.lowerThresholdFileDescriptorWarning";

    public static final String FOLDER_MOVE_FOR_SUPER_USERS_ONLY = "bridalix.setup.folderMoveForSuperUsersOnly";

    public static final String DEFAULT_ANONYMITY_LEVEL = "bridalix.survey.defaultAnonymityLevel";
    public static final String ALLOWED_RESPONDENT_UPLOAD_TYPES = "bridalix.files.allowedRespondentUploadTypes";

    public static final String UPLOAD_FILE_SIZE_LIMIT = "bridalix.files.uploadFileSizeLimit";
    public static final String UPLOAD_COUNT_LIMIT_PER_QUESTION = "bridalix.files.uploadCountLimitPerQuestion";
    public static final String UPLOAD_FOLDER_SIZE_LIMIT = "bridalix.files.uploadFolderSizeLimit";
    public static final String UPLOAD_FOLDER_SIZE_WARNING_THRESHOLD = "bridalix.files.uploadFolderSizeWarningThreshold";
    public static final String UPLOAD_FOLDER_SIZE_LIMIT_REACHED_EMAIL = "bridalix.files.uploadFolderSizeLimitReachedEmail";
    public static final String SURVEYS_UPLOAD_FOLDER = "bridalix.files.surveysUploadFolder";

    public static final String SCRIPT_CONTENT_SECURITY_POLICY = "bridalix.survey.scriptContentSecurityPolicy";
    public static final String STYLE_CONTENT_SECURITY_POLICY = "bridalix.survey.styleContentSecurityPolicy";
    public static final String DISABLE_IP_CHECK = "bridalix.survey.disableIPcheck";

    public static final String TEMP_FOLDER = "bridalix.system.tempFolder";
    public static final String REPORTS_FOLDER = "bridalix.system.reportsFolder";
    public static final String FAILED_INTERVIEWER_DATA_FOLDER = "bridalix.failedInterviewerDataFolder";
    public static final String SURVEY_XML_CACHE_FOLDER = "bridalix.surveyXmlCacheFolder";
    public static final String UTF_8 = "UTF-8";

    private static String logFolder;
    private static String cacheFolder;
    /**
     * Filled from the stored server config by loadSystemInfo, and set to 20 if that load fails.
     */
    private static int sessionTimeout;
    private static String characterEncoding = ISO_8859_1;
    private static boolean enterpriseLicensed;
    private static boolean mobileLicensed;
    /**
     * Filled by loadSystemInfo from the config's max sessions value.
     */
    private static int loginAttemptLimit;

    private static ConfigFlags errorReporter;
    private static boolean allowRegistration = true;

    /**
     * Guards checkLicense: edition, maxUsers and the module flags hold a decoded result only once
     * this is true, and setLicenseCode clears it so the next query decodes again.
     */
    private static boolean licenseChecked = false;
    private static String licenseCode;
    /**
     * Holds 0, 1 or 2 as set by checkLicense, and 0 after any reset.
     */
    private static int edition;
    /**
     * Starts at 1 and returns to 1 whenever resetLicense runs.
     */
    private static int maxUsers = 1;
    private static String emailForErrors;
    private static String supportEmail;
    private static String fallbackBaseUrl;
    private static int errorVisibility;
    private static boolean hideSurveysIfNoAccess;
    private static String language;
    private static long startTime;

    private static boolean setupComplete = false;

    private static int maxStoreAttempt;

    /**
     * loadProperties adds keys to this object in place, while setProperties replaces it entirely,
     * so earlier loads are lost after a replace.
     */
    private static Properties properties = new Properties();

    private static String mainMailServer;
    private static String mainMailServerUserName;
    private static String mainMailServerPassword;
    private static String mainMailServerEncryptionMethod;
    private static String mainMailServerPort;
    private static String secondMailServer;
    private static String secondMailServerUserName;
    private static String secondMailServerPassword;
    private static String secondMailServerEncryptionMethod;
    private static String secondMailServerPort;

    /**
     * These flags are stored as the strings "true" or "false" in the storage, report and upload
     * path fields of the server config, and loadSystemInfo reads them back from there.
     */
    private static boolean surveyIndexed;
    private static boolean folderIndexed;
    private static boolean userIndexed;
    /**
     * Stored the same way in the config's temp path field; see setIndexing.
     */
    private static boolean indexing;
    /**
     * Cache that is null until getAllowedUploadTypes first runs and is not rebuilt afterwards.
     */
    private static ArrayList allowedUploadTypes;

    /**
     * Required by getServletResource and getServerInfo; while it is null, isAllThreadsStopped
     * reports true.
     */
    private static InitServlet initServlet;

    /**
     * Starts true, so isAllThreadsStopped reports stopped until setStopAllThreads(false) runs.
     */
    private static boolean stopAllThreads = true;
    private static String systemBaseUrl;
    private static String defaultBaseUrl;
    private static String preferredIp;
    private static String systemHome;
    /**
     * Set only by a successful loadSystemInfo; each lazily loading getter retries the load while
     * it is false.
     */
    private static boolean systemInfoLoaded = false;
    /**
     * Built once in the static block below and used as the acting user for internal saves such as
     * setIndexing.
     */
    private static User2 systemUser = new User2("system user", "");
    /**
     * Local IP address captured by loadSystemInfo; a newly added host entry gets it as its
     * organization.
     */
    private static String systemKey;
    private static String hostKey;
    /**
     * Regenerated on each loadSystemInfo and compared against the stored host entries to find this
     * host's license.
     */
    private static String hostId;
    private static boolean developmentMode = false;
    // P3P header values from InitServlet's init parameters, sent by CharsetFilter
    private static String p3pPolicyRef;
    private static String p3pCompactPolicy;
    /**
     * Registered with ClusterMember at most once, on the first non-reload load that has enterprise
     * features.
     */
    private static SystemEventHandler searchIndexer;
    /**
     * LicenseInfo entries from the stored config; refreshHosts appends one for this host when none
     * matches.
     */
    private static ArrayList hosts;
    private static StringList supportedLanguages = new StringList();
    /**
     * One start mark shared by resetTimer and getElapsedTime.
     */
    private static long timerStart;

    /**
     * Threads registered for interruptIndefiniteThreads; entries are never removed from this list.
     */
    private static ArrayList indefiniteThreads = new ArrayList();

    static {
        // The system user gets id -1 and a single resource permission whose type, id and
        // permission are all 0, and "en" becomes the first supported language.
        systemUser.setUserId(-1);
        systemUser.setLogin("system");
        ResourcePermissions systemResource = new ResourcePermissions();
        systemResource.setResourceType(0);
        systemResource.setResourceId(0);
        systemResource.addPermission(0);
        systemUser.insertResource(systemResource);
        supportedLanguages.add(DEFAULT_LANGUAGE);
    }

    /**
     * Must run before getServletResource or getServerInfo; until it runs, isAllThreadsStopped
     * forces the stop flag to true.
     */
    public static void setInitServlet(InitServlet servlet) {
        SystemGlobals.initServlet = servlet;
    }

    public static void setDevelopmentMode(boolean developmentMode) {
        SystemGlobals.developmentMode = developmentMode;
    }

    public static void setPolicyRef(String policyRef) {
        SystemGlobals.p3pPolicyRef = policyRef;
    }

    public static String getP3PPolicyRef() {
        return p3pPolicyRef;
    }

    public static void setCompactPolicy(String compactPolicy) {
        SystemGlobals.p3pCompactPolicy = compactPolicy;
    }

    public static String getP3PCompactPolicy() {
        return p3pCompactPolicy;
    }

    public static void setSessionTimeout(int sessionTimeout) {
        SystemGlobals.sessionTimeout = sessionTimeout;
    }

    /**
     * The field starts non-null and a null argument maps to ISO-8859-1, so characterEncoding is
     * never null.
     */
    public static void setCharacterEncoding(String characterEncoding) {
        if (characterEncoding != null) {
            SystemGlobals.characterEncoding = characterEncoding;
        } else {
            SystemGlobals.characterEncoding = ISO_8859_1;
        }
    }

    public static String getSystemKey() {
        return systemKey;
    }

    public static void setLoginAttemptLimit(int loginAttemptLimit) {
        SystemGlobals.loginAttemptLimit = loginAttemptLimit;
    }

    public static void setErrorReporter(ConfigFlags errorReporter) {
        SystemGlobals.errorReporter = errorReporter;
    }

    public static void setAllowRegistration(boolean allowRegistration) {
        SystemGlobals.allowRegistration = allowRegistration;
    }

    public static void setEmailForErrors(String emailForErrors) {
        SystemGlobals.emailForErrors = emailForErrors;
    }

    public static void setFallbackBaseUrl(String fallbackBaseUrl) {
        SystemGlobals.fallbackBaseUrl = fallbackBaseUrl;
    }

    public static void setSupportEmail(String supportEmail) {
        SystemGlobals.supportEmail = supportEmail;
    }

    public static void setErrorVisibility(int errorVisibility) {
        SystemGlobals.errorVisibility = errorVisibility;
    }

    public static void setHideSurveysIfNoAccess(boolean hideSurveysIfNoAccess) {
        SystemGlobals.hideSurveysIfNoAccess = hideSurveysIfNoAccess;
    }

    public static void setLanguage(String language) {
        SystemGlobals.language = language;
    }

    public static void setLicenseCode(String licenseCode) {
        // Clearing the flag makes the next getEdition, getMaxUsers, hasEdition,
        // hasEnterpriseFeatures or hasMobileInterviewer call run checkLicense again.
        licenseChecked = false;

        // look for this host in the stored host list
        int found = 0;
        LicenseInfo licenseInfo;
        // An entry matches only if both the generated hostId and the install id from the
        // "hostId.uniqueId" property agree; with no match, a new LicenseInfo for this host, owned
        // by the system key, is appended to hosts.
        if (hosts != null) {
            for (int j = 0; j < hosts.size(); j++) {
                licenseInfo = (LicenseInfo) hosts.get(j);
                if (licenseInfo.getHostId().equals(hostId) && licenseInfo.matchesInstallId(properties.getProperty("hostId.uniqueId"))) {
                    SystemGlobals.licenseCode = licenseInfo.getLicenseKey();
                    hostKey = licenseInfo.getOwner(); // get the organization on this host
                    found = 1;
                }
            }

            if (found == 0) { // this host is not in the list yet, add it
                licenseInfo = new LicenseInfo();
                licenseInfo.setHostId(hostId);
                licenseInfo.setOrganization(getSystemKey());
                hosts.add(licenseInfo);
                SystemGlobals.licenseCode = null;
                hostKey = "";
            }
        }

        SystemGlobals.licenseCode = licenseCode;
    }

    public static void setSetupComplete(boolean setupComplete) {
        SystemGlobals.setupComplete = setupComplete;
    }

    public static boolean isSetupComplete() {
        return setupComplete;
    }

    public static void setMainMailServer(String mainMailServer) {
        SystemGlobals.mainMailServer = mainMailServer;
    }

    public static void setMainMailServerUserName(String mainMailServerUserName) {
        SystemGlobals.mainMailServerUserName = mainMailServerUserName;
    }

    public static void setMainMailServerPassword(String mainMailServerPassword) {
        SystemGlobals.mainMailServerPassword = mainMailServerPassword;
    }

    public static void setMainMailServerEncryptionMethod(String mainMailServerEncryptionMethod) {
        SystemGlobals.mainMailServerEncryptionMethod = mainMailServerEncryptionMethod;
    }

    public static void setMainMailServerPort(String port) {
        SystemGlobals.mainMailServerPort = port;
    }

    public static void setSecondMailServerEncryptionMethod(String secondMailServerEncryptionMethod) {
        SystemGlobals.secondMailServerEncryptionMethod = secondMailServerEncryptionMethod;
    }

    public static void setSecondMailServerPort(String secondMailServerPort) {
        SystemGlobals.secondMailServerPort = secondMailServerPort;
    }

    public static boolean isSurveyIndexed() {
        return surveyIndexed;
    }

    public static void setSurveyIndexed(boolean surveyIndexed) {
        SystemGlobals.surveyIndexed = surveyIndexed;
    }

    public static boolean isFolderIndexed() {
        return folderIndexed;
    }

    public static void setFolderIndexed(boolean folderIndexed) {
        SystemGlobals.folderIndexed = folderIndexed;
    }

    public static boolean isUserIndexed() {
        return userIndexed;
    }

    public static void setUserIndexed(boolean userIndexed) {
        SystemGlobals.userIndexed = userIndexed;
    }

    public static boolean isIndexing() {
        return indexing;
    }

    /**
     * With saveToDB, the flag is written as "true" or "false" into the stored config's temp path
     * and saved under the system user without a cluster cast; that save also reloads all fields.
     * loadSystemInfo passes false here so that loading does not start another save and reload.
     */
    public static void setIndexing(boolean indexing, boolean saveToDB) {
        if (saveToDB) {
            ServerConfig info = readSystemInfo();
            info.setTempPath(indexing + "");
            try {
                saveSystemInfo(SystemGlobals.getSystemUser(), info, false);
            } catch (PersistenceException e) {
                log.fatal("SystemGlobals.setIndexingChanged() - could not save system info. " +
                        e.getMessage() + "\n" + Utilities.getStackTraceAsString(e));
            }
        }
        // Set after the save, so the reload inside the save cannot leave a different value behind.
        SystemGlobals.indexing = indexing;
    }

    /**
     * True when at least one of the three stored indexed flags is set; the indexing flag is not
     * considered.
     */
    public static boolean isAnyIndexed() {
        return isSurveyIndexed() || isFolderIndexed() || isUserIndexed();
    }

    public static void setMaxStoreAttempt(int maxStoreAttempt) {
        SystemGlobals.maxStoreAttempt = maxStoreAttempt;
    }

    public static void setLogFolder(String logFolder) {
        SystemGlobals.logFolder = logFolder;
    }

    public static void setCacheFolder(String cacheFolder) {
        SystemGlobals.cacheFolder = cacheFolder;
    }

    public static void setProperties(Properties properties) {
        SystemGlobals.properties = properties;
    }

    public static void setSecondMailServer(String secondMailServer) {
        SystemGlobals.secondMailServer = secondMailServer;
    }

    public static void setSecondMailServerUserName(String secondMailServerUserName) {
        SystemGlobals.secondMailServerUserName = secondMailServerUserName;
    }

    public static void setSecondMailServerPassword(String secondMailServerPassword) {
        SystemGlobals.secondMailServerPassword = secondMailServerPassword;
    }

    /**
     * Passing true also shuts down TimeUtil; passing false only clears the flag.
     */
    public static void setStopAllThreads(boolean stopThreads) {
        log.info("SystemGlobals.setStopAllThreads() stop threads? " + stopThreads);
        SystemGlobals.stopAllThreads = stopThreads;
        if (stopAllThreads) {
            TimeUtil.shutdown();
        }
    }

    public static void addIndefiniteThread(Thread t) {
        indefiniteThreads.add(t);
    }

    /**
     * Interrupts each registered thread that is non-null and not already interrupted; the list is
     * kept, so a later call visits the same threads again.
     */
    public static void interruptIndefiniteThreads() {
        Thread indefiniteThread;
        for (int i = 0; i < indefiniteThreads.size(); i++) {
            indefiniteThread = (Thread) indefiniteThreads.get(i);
            if (indefiniteThread != null && !indefiniteThread.isInterrupted()) {
                indefiniteThread.interrupt();
            }
        }
    }

    public static void setSystemBaseUrl(String baseUrl) {
        systemBaseUrl = baseUrl;
    }

    public static void setPreferredIP(String ip) {
        preferredIp = ip;
    }

    public static void setSystemHome(String systemHome) {
        SystemGlobals.systemHome = systemHome;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
    }

    public static int getSessionTimeout() {

        // Like most database-backed getters, this triggers loadSystemInfo on first access; if
        // loading fails the flag stays false and the next call tries again.
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return sessionTimeout;
    }

    public static String getCharacterEncoding() {

        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return characterEncoding;
    }

    /**
     * Keys are merged into the existing properties object and replace values for keys already
     * present; closing the buffered wrapper also closes the given stream.
     */
    public static void loadProperties(InputStream in) throws IOException {
        Properties properties = getProperties();
        InputStream bin = new BufferedInputStream(in);
        properties.load(bin);
        bin.close();
    }

    public static int getLoginAttemptLimit() {

        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return loginAttemptLimit;
    }

    public static ConfigFlags getErrorReporter() {
        return errorReporter;
    }

    public static boolean isAllowRegistration() {
        return allowRegistration;
    }

    /**
     * Fixed two-character separator "#@".
     */
    public static String getFieldSeparator() {
        return "#@";
    }

    public static String getEmailForErrors() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return emailForErrors;
    }

    public static String getFallbackBaseUrl() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return fallbackBaseUrl;
    }

    public static String getSupportEmail() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return supportEmail;
    }

    public static int getErrorVisibility() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return errorVisibility;
    }

    public static boolean getHideSurveysIfNoAccess() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return hideSurveysIfNoAccess;
    }

    public static String getLanguage() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return language;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static String getMainMailServer() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return mainMailServer;
    }

    public static String getMainMailServerUserName() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return mainMailServerUserName;
    }

    public static String getMainMailServerPassword() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return mainMailServerPassword;
    }

    public static String getMainMailServerEncryptionMethod() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return mainMailServerEncryptionMethod;
    }

    public static String getMainMailServerPort() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return mainMailServerPort;
    }

    public static String getSecondMailServerEncryptionMethod() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return secondMailServerEncryptionMethod;
    }

    public static String getSecondMailServerPort() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return secondMailServerPort;
    }

    public static int getMaxStoreAttempt() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return maxStoreAttempt;
    }

    public static String getLogFolder() {
        return logFolder;
    }

    public static String getCacheFolder() {
        return cacheFolder;
    }

    /**
     * Retrieves the property from the system properties
     */
    public static final String getProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }

    /**
     * Retrieves the integer property from the system properties. Converts the resulting value to int and uses the defaultValue on failure.
     */
    public static final int getIntProperty(String propertyName, int defaultValue) {
        String propertyValue = properties.getProperty(propertyName);
        int result;
        try {
            // For example, "42" gives 42, while null, "" and "abc" give defaultValue; parseInt
            // does not trim, so " 42" also falls back to the default.
            result = Utilities.isNullOrEmpty(propertyValue) ? defaultValue : Integer.parseInt(propertyValue);
        } catch (NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Retrieves the string property from the system properties. Uses the defaultValue if the property is null or empty.
     */
    public static final String getStringProperty(String propertyName, String defaultValue) {
        String propertyValue = properties.getProperty(propertyName);
        // An empty value yields defaultValue here, whereas getProperty would return the empty
        // string.
        return Utilities.isNullOrEmpty(propertyValue) ? defaultValue : propertyValue;
    }

    /**
     * Owner of this host's matching entry, or "" when this host had no entry.
     */
    public static String getHostKey() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return hostKey;
    }

    public static Properties getProperties() {
        return properties;
    }

    /**
     * Needs setInitServlet() to have been called first; getServerInfo() has the same requirement.
     */
    public static InputStream getServletResource(String path) {
        return initServlet.getServletContext().getResourceAsStream(path);
    }

    public static String getSecondMailServer() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return secondMailServer;
    }

    public static String getSecondMailServerUserName() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return secondMailServerUserName;
    }

    public static String getSecondMailServerPassword() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return secondMailServerPassword;
    }

    public static String getHostId() {
        return hostId;
    }

    public static String getSystemBaseUrl() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return systemBaseUrl;
    }

    /**
     * The system base url is loaded lazily; when it is null or empty, the value from
     * setDefaultBaseUrl is used instead, and that value may itself be null.
     */
    public static String getBaseUrlOrDefault() {
        String baseUrl = getSystemBaseUrl();
        if (Utilities.isNullOrEmpty(baseUrl)) {
            return defaultBaseUrl;
        } else {
            return baseUrl;
        }
    }

    public static String getPreferredIP() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return preferredIp;
    }

    public static String getSystemHome() {
        return systemHome;
    }

    public static String getPluginsFolder() {
        // Paths built from systemHome assume setSystemHome has already run.
        return systemHome + "/WEB-INF/plugins";
    }

    public static User2 getSystemUser() {
        return systemUser;
    }

    public static String getVersion() {
        return MAJOR_VERSION + "." + MINOR_VERSION + REVISION_INFO;
    }

    /**
     * Returns the live list, so changes made by callers are seen by refreshHosts and
     * setLicenseCode.
     */
    public static ArrayList getHosts() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return hosts;
    }

    /**
     * Needs both the loaded system info, which supplies the license code, and a checked license;
     * without a license code maxUsers stays 1.
     */
    public static int getMaxUsers() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        if (!licenseChecked) {
            checkLicense();
        }
        return maxUsers;
    }

    public static int getEdition() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        if (!licenseChecked) {
            checkLicense();
        }
        return edition;
    }

    /**
     * Only editions 0, 1 and 2 are recognised. With edition 1, hasEdition(0) and hasEdition(1) are
     * true, hasEdition(2) is false, and hasEdition(3) is false for every edition.
     */
    public static boolean hasEdition(int _edition) {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        if (!licenseChecked) {
            checkLicense();
        }
        if (_edition == 0 || _edition == 1 ||
                _edition == 2) {
            return edition >= _edition;
        } else {
            return false;
        }
    }

    /**
     * The code taken from this host's entry when system info was loaded.
     */
    public static String getLicenseCode() {
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        return licenseCode;
    }

    public static boolean hasEnterpriseFeatures() {
        // In development mode, enterprise features are reported off before any loading or license
        // check takes place.
        if (isDevelopmentMode()) {
            return false;
        }
        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        if (!licenseChecked) {
            checkLicense();
        }
        return enterpriseLicensed;
    }

    public static boolean hasMobileInterviewer() {

        if (!systemInfoLoaded) {
            loadSystemInfo(false);
        }
        if (!licenseChecked) {
            checkLicense();
        }
        return mobileLicensed;
    }

    public static void checkLicense() {
        // A null or blank code resets to edition 0, no modules and one user, and still marks the
        // license as checked so the check is not repeated.
        if (licenseCode == null || licenseCode.trim().equals("")) {
            resetLicense();
            licenseChecked = true;
            return;
        }
        // LicenseManager is configured globally before each decode: dialogs off, a product title,
        // four module names by index and a minimum level of 7.
        LicenseManager.setDialogsEnabled(false);
        LicenseManager.setProductTitle("opinio");
        LicenseManager.setModuleNames(new String[] { "Corporate", "Clustering", "Enterprise", "Mobile Interviewer" });
        LicenseManager.setMinLevel(7);
        // Results are cleared first, so a key that fails or grants fewer modules does not keep
        // values from the previous check.
        edition = 0;
        enterpriseLicensed = false;
        mobileLicensed = false;
        try {
            LicenseManager.initFromKey(licenseCode);
            // When module 0 is valid, its value is treated as remaining days; zero or less resets
            // to the lite state and ends the check.
            if (LicenseManager.isModuleValid(licenseCode, 0)) {
                long numDays = LicenseManager.getKeyModuleValue(licenseCode, 0);
                if (numDays <= 0) {
                    log.info("License has expired. License is set to Lite Edition.");
                    resetLicense();
                    licenseChecked = true;
                    return;
                }
            }
            // Module 0 gives edition 1 and module 2 gives edition 2; module 2 is tested later, so
            // a key with both ends at edition 2.
            if (LicenseManager.moduleStatus0 == LicenseManager.fullCode) {
                edition = 1;
            }
            if (LicenseManager.moduleStatus1 == LicenseManager.fullCode) { // enterprise features
                enterpriseLicensed = true;
            }
            if (LicenseManager.moduleStatus2 == LicenseManager.fullCode) {
                edition = 2;
            }
            if (LicenseManager.moduleStatus3 == LicenseManager.fullCode) { // has mobile interviewer
                mobileLicensed = true;
            }
            maxUsers = LicenseManager.getUserLimit(licenseCode);
            if (log.isDebugEnabled()) {
                log.debug("max users: " + maxUsers);
            }
        } catch (Exception e) {
            // Any exception while decoding leaves the reset state rather than partial results.
            log.warn("Invalid license key.");
            log.info("SystemGlobals:checkLicense():\n" + Utilities.getStackTraceAsString(e));
            resetLicense();
        }
        // Marked checked on every path, so repeated queries do not decode the key again until
        // setLicenseCode clears the flag.
        licenseChecked = true;
    }

    public void noOp() {
    }

    /**
     * Copies every setting from the stored ServerConfig into the static fields, then identifies
     * this host and its license. The reload argument only changes the log message and whether the
     * search indexer may be registered.
     */
    public static void loadSystemInfo(boolean reload) {
        try {
            SystemInfoDB sysInfoDB = new SystemInfoDB();
            ServerConfig servConfig = sysInfoDB.getSystemInfo();
            setMainMailServer(servConfig.getMainMailServer());
            setMainMailServerUserName(servConfig.getMainMailServerUserName());
            setMainMailServerPassword(servConfig.getMainMailServerPassword());
            setMainMailServerEncryptionMethod(servConfig.getMainMailServerEncryptionMethod());
            setMainMailServerPort(servConfig.getMainMailServerPort());
            setSecondMailServer(servConfig.getSecondMailServer());
            setSecondMailServerUserName(servConfig.getSecondMailServerUserName());
            setSecondMailServerPassword(servConfig.getSecondMailServerPassword());
            setSecondMailServerEncryptionMethod(servConfig.getSecondMailServerEncryptionMethod());
            setSecondMailServerPort(servConfig.getSecondMailServerPort());
            // The indexed flags are stored as text in path fields; only the exact string "true"
            // sets a flag.
            setSurveyIndexed("true".equals(servConfig.getStoragePath()));
            setFolderIndexed("true".equals(servConfig.getReportPath()));
            setUserIndexed("true".equals(servConfig.getUploadPath()));
            // saveToDB is false here because true would save and then call loadSystemInfo again.
            setIndexing("true".equals(servConfig.getTempPath()), false);
            setLanguage(servConfig.getLanguage());
            setSessionTimeout(servConfig.getSessionTimeout());
            setErrorVisibility(servConfig.getErrorVisibility());
            setEmailForErrors(servConfig.getEmailForErrors());
            // The support email and fallback base url come from the config's database url and
            // database user fields, and the login attempt limit comes from its max sessions value.
            setSupportEmail(servConfig.getDatabaseUrl());
            setFallbackBaseUrl(servConfig.getDatabaseUser());
            setMaxStoreAttempt(servConfig.getMaxStoreAttempt());
            setLoginAttemptLimit(servConfig.getMaxSessions());
            setCharacterEncoding(servConfig.getCharacterEncoding());
            setHideSurveysIfNoAccess(servConfig.getHideSurveysIfNoAccess());
            setSystemBaseUrl(servConfig.getSystemBaseUrl());
            setPreferredIP(servConfig.getPreferredIP());
            // Set before the host and license steps below; otherwise hasEnterpriseFeatures and the
            // other getters would call loadSystemInfo again from inside this load.
            systemInfoLoaded = true;
            systemKey = MiscUtils.getLocalIpAddress();
            // id for this host
            hostId = IdGenerator.encode(IdGenerator.generate(7));
            // hosts must be replaced before refreshHosts runs, and refreshHosts relies on
            // systemKey and hostId already being set.
            hosts = servConfig.getHosts();
            refreshHosts();

            if (reload) {
                log.info("Global system info is reloaded");
            } else {
                // Registers the search indexer with the cluster member only once; reloads skip
                // this, and an existing searchIndexer prevents a second registration.
                if (searchIndexer == null && hasEnterpriseFeatures()) {
                    searchIndexer = new SystemEventHandler();
                    ClusterMember member = ClusterMember.getInstance();
                    member.addListener(searchIndexer, 0);
                }
                log.info("Global system info is loaded");
            }

        } catch (PersistenceException e) {
            // On a database error, only language ("en") and session timeout (20) get fallback
            // values; other fields keep their earlier values and systemInfoLoaded stays as it was.
            log.fatal("SystemGlobals:loadSystemInfo():\n" + Utilities.getStackTraceAsString(e));
            setLanguage(DEFAULT_LANGUAGE);
            setSessionTimeout(20);
        }
    }

    /**
     * Fetches a fresh ServerConfig without touching the static fields, and returns null if the
     * database read fails.
     */
    public static ServerConfig readSystemInfo() {
        ServerConfig servConfig = null;
        try {
            SystemInfoDB sysInfoDB = new SystemInfoDB();
            servConfig = sysInfoDB.getSystemInfo();
        } catch (PersistenceException e) {
            log.error("SystemGlobals:loadSystemInfo():\n" + Utilities.getStackTraceAsString(e));
        }

        return servConfig;
    }

    /**
     * Returns null for edition 0; otherwise returns, boxed, the value LicenseManager reports for
     * module 0 of the current license code.
     */
    public static Integer getLicenseCount() {
        if (getEdition() == 0) {
            return null;
        }
        String licenseCode = SystemGlobals.getLicenseCode();
        int edition = LicenseManager.getCheckedModuleValue(licenseCode, 0);
        return new Integer(edition);
    }

    /**
     * Sets each entry's organization from its decoded owner. The entry matching both hostId and
     * the "hostId.uniqueId" install id supplies licenseCode and hostKey, and a non-empty code is
     * checked at once. With no match, an entry for this host is appended and licenseCode and
     * hostKey are cleared; a null hosts list leaves everything unchanged.
     */
    private static void refreshHosts() {
        // look for this host in the stored host list
        int found = 0;
        LicenseInfo licenseInfo;
        if (hosts != null) {
            for (int j = 0; j < hosts.size(); j++) {
                licenseInfo = (LicenseInfo) hosts.get(j);
                licenseInfo.setOrganization(Utilities.decodeValue(licenseInfo.getOwner()));
                if (licenseInfo.getHostId().equals(hostId) &&
                        licenseInfo.matchesInstallId(properties.getProperty("hostId.uniqueId"))) {
                    licenseCode = licenseInfo.getLicenseKey();
                    if (licenseCode != null && !licenseCode.equals("")) {
                        checkLicense();
                    }
                    hostKey = licenseInfo.getOwner(); // get the organization on this host
                    found = 1;
                }
            }

            if (found == 0) { // this host is not in the list yet, add it
                licenseInfo = new LicenseInfo();
                licenseInfo.setHostId(hostId);
                licenseInfo.setOrganization(getSystemKey());
                hosts.add(licenseInfo);
                licenseCode = null;
                hostKey = "";
            }
        }

    }

    /**
     * Stores the config, then reloads every field from the database so the globals show what was
     * stored, and announces the save with the user's id on the event bus. The update is also cast
     * to other cluster members only when cluster is true and enterprise features are present;
     * setIndexing passes false.
     */
    public static void saveSystemInfo(User2 user, ServerConfig config, boolean cluster) {
        SystemInfoDB sysInfoDB = new SystemInfoDB();
        sysInfoDB.saveSystemInfo(config);
        loadSystemInfo(true);

        SystemInfoSavedEvent event = new SystemInfoSavedEvent(null);
        event.setUserId(user.getUserId());
        EventBusManager.instance().send(event, 5, 0);

        if (cluster && hasEnterpriseFeatures()) {
            ClusterMember.getInstance().castSystemInfoUpdate();
        }
    }

    public static void saveLicenses(User2 user, ArrayList hosts) {
        // The in-memory list is replaced before storing, so refreshHosts then picks this host's
        // license from the new list and checks it, and the enterprise test before the cluster cast
        // already reflects the new licenses.
        SystemGlobals.hosts = hosts;
        SystemInfoDB sysInfoDB = new SystemInfoDB();
        sysInfoDB.storeHosts(hosts, null);
        refreshHosts();

        LicensesSavedEvent event = new LicensesSavedEvent(null);
        event.setUserId(user.getUserId());
        EventBusManager.instance().send(event, 5, 1);

        if (hasEnterpriseFeatures()) {
            ClusterMember.getInstance().castSystemInfoUpdate();
        }
    }

    public static boolean isAllThreadsStopped() {
        // Without an init servlet the flag is forced to true, and it stays true even if a servlet
        // is set later.
        if (!stopAllThreads && initServlet == null) {
            // without an init servlet, threads are treated as stopped
            stopAllThreads = true;
        }
        return stopAllThreads;
    }

    /**
     * The start time comes from TimeUtil; getStartTime returns 0 until this runs.
     */
    public static void recordStartTime() {
        startTime = TimeUtil.getLongTime();
    }

    public static boolean hasInitEncounteredErrors() {
        return InitServlet.hasInitEncounteredErrors();
    }

    public static String getInitError() {
        return InitServlet.getInitError();
    }

    /**
     * The lite state: edition 0, no enterprise or mobile module and a single user.
     */
    private static void resetLicense() {
        edition = 0;
        enterpriseLicensed = false;
        mobileLicensed = false;
        maxUsers = 1;
    }

    public static String getActionMenusPath() {
        return getSystemHome() + "/WEB-INF/actionmenus.xml";
    }



    /**
     * Loads allowed file upload types once. If the property value contains "all-types", then all the types specified in the UploadTypes
     * class are allowed; unknown types are ignored. If the property value is left empty, then no file uploads are allowed.
     * 
     * @return a list of allowed upload types, never null
     * @see UploadTypes
     */
    public static ArrayList getAllowedUploadTypes() {
        // After the first load the cached list is returned as is, so later changes to the property
        // have no effect.
        if (SystemGlobals.allowedUploadTypes != null) {
            return SystemGlobals.allowedUploadTypes;
        }

        loadAllowedUploadTypes();

        return SystemGlobals.allowedUploadTypes;
    }

    /**
     * For example, with the value " x , all-types", tokens are trimmed and "x" is kept only if it
     * appears in UploadTypes.SUPPORTED_TYPES; then "all-types" replaces the list with every
     * supported type and stops. A missing or empty property leaves an empty list, and a repeated
     * token is added twice.
     */
    private synchronized static void loadAllowedUploadTypes() {
        Set allowedTypes = null;
        String propertyValue = SystemGlobals.getProperty(ALLOWED_RESPONDENT_UPLOAD_TYPES);

        SystemGlobals.allowedUploadTypes = new ArrayList();

        if (!Utilities.isNullOrEmpty(propertyValue)) {
            allowedTypes = new HashSet(Arrays.asList(UploadTypes.SUPPORTED_TYPES));

            String[] propertyValueTokens = propertyValue.split(",");

            for (int i = 0; i < propertyValueTokens.length; i++) {
                propertyValueTokens[i] = propertyValueTokens[i].trim();
                if ("all-types".equals(propertyValueTokens[i])) {
                    SystemGlobals.allowedUploadTypes.clear();
                    Collections.addAll(SystemGlobals.allowedUploadTypes, UploadTypes.SUPPORTED_TYPES);
                    return;
                }

                if (allowedTypes.contains(propertyValueTokens[i])) {
                    SystemGlobals.allowedUploadTypes.add(propertyValueTokens[i]);
                }
            }       
        }
    }
    
    public static String getContextGuidesPath() {
        return getSystemHome() + "/WEB-INF/contextguides.xml";
    }

    public static Object getServerInfo() {
        // Returns the server description reported by the servlet container.
        return initServlet.getServletContext().getServerInfo();
    }

    public static String getMenuItemsPath() {
        return getSystemHome() + "/WEB-INF/menuitems.xml";
    }

    public static String getDefaultBaseUrl() {
        return defaultBaseUrl;
    }

    /**
     * Sets the default base url.
     */
    public synchronized static void setDefaultBaseUrl(String baseUrl) {
        SystemGlobals.defaultBaseUrl = baseUrl;
    }

    /**
     * Duplicates are ignored, so each language appears once; "en" is present from class
     * initialisation.
     */
    public static void addSupportedLanguage(String language) {
        if (!supportedLanguages.contains(language)) {
            supportedLanguages.add(language);
        }
    }

    /**
     * Returns the shared list itself, so callers' changes affect every later reader.
     */
    public static StringList getSupportedLanguages() {
        return SystemGlobals.supportedLanguages;
    }

    /**
     * Heap bytes currently in use, computed as total heap minus free heap; for example, 512 MB
     * total with 200 MB free gives 312 MB.
     */
    public static long getUsedMemory() {
        long usedMemory = 0;
        Runtime runTime = Runtime.getRuntime();
        if (runTime != null) {
            usedMemory = (runTime.totalMemory() - runTime.freeMemory());
        }
        return usedMemory;
    }

    public static void resetTimer() {
        timerStart = System.currentTimeMillis();
    }

    public static long getElapsedTime() {
        // Measured from the last resetTimer; before any reset, timerStart is 0, so the result is
        // the current epoch time in milliseconds.
        return System.currentTimeMillis() - timerStart;
    }
    
}
