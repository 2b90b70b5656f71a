/*
 * Keeps process-wide settings and license state in static fields. Most getters call
 * initialize(false) while loaded is false; that reads each setting from the SurveySection returned
 * by SystemInfoDao, locates this host's rule in the licenses list and may register a cluster
 * listener. License getters also call loadLicenses until licenseChecked is true, turning the
 * current key into licenseLevel, loginEnabled and featureLevel through LicenseManager. Saving
 * system info or licenses persists through SystemInfoDao, refreshes the cached state, posts an
 * event and, when login is enabled, asks the cluster to clear caches; a cluster event of type 0
 * reruns initialize(true).
 */
package com.bridalix.survey.business;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.LicensesSavedEvent;
import com.bridalix.survey.event.events.SystemInfoSavedEvent;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.InitServlet;
import dao.DataAccessException;
import app.filter.Utils;
import app.license.LicenseManager;
import app.license.TimeSlots;
import app.survey.store.SystemInfoDao;
import strings.StringTable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Holds the system wide settings, loaded lazily from the system info store, and the license state of this host.
 */
public class SystemGlobals {
	private static final String defaultLanguage = "en";

	public static final String FALLBACK_ENCODING = "ISO-8859-1";
	private static final Logger logger = Logger.getLogger(StringTable.get(485));
	public static final String LEGACY_SUFFIX = ".8";
	public static final int DEFAULT_CODE = 19;

	public static final int MIN_LEVEL = 6;
	public static final int ZERO_VALUE = 0;

	public static final String PROP_INVITEES_EXPORT_THREAD_LIMIT = "bridalix.invitees.export.thread.limit";

	public static final String PROP_TRUST_SUPPORTED_TYPES_ONLY = "bridalix.files.trustSupportedTypesOnly";

	public static final String PROP_CONTENT_TYPE_DETECTOR = "bridalix.files.contentTypeDetector";

	public static final String PROP_MAX_FILE_GENERATION_THREADS = "bridalix.report.maxFileGenerationThreads";

	public static final String PROP_MAX_SURVEY_IMPORT_THREADS = "bridalix.survey.maxSurveyImportThreads";

	public static final String PROP_MAX_SURVEY_EXPORT_THREADS = "bridalix.survey.maxSurveyExportThreads";

	public static final String PROP_SHOW_CLUSTER_ID = "bridalix.survey.showClusterId";

	public static final String PROP_MAX_INTERVIEWERS = "bridalix.invitees.maxinterviewers";

	public static final String UTF8_ENCODING = "UTF-8";

	private static String versionString;
	private static String platformName;
	private static int poolSize;
	private static boolean loginEnabled;
	private static int permissionLevel;
	private static ConfigEntry resourceInfo;
	private static boolean resourceTypeEnabled = true;
	/**
	 * Cleared by loadLicenseKey and set by every exit of loadLicenses; while false, the license
	 * getters rerun loadLicenses on each call.
	 */
	private static boolean licenseChecked = false;
	private static String licenseKey;
	private static int licenseLevel;
	/**
	 * Starts at 1, the same value resetLicenseState uses when no valid license is present.
	 */
	private static int featureLevel = 1;

	private static String logLevel;

	/**
	 * Default taken from StringTable; setCharacterEncoding restores it when given null.
	 */
	private static String characterEncoding = StringTable.get(367090);
	private static String debugMessage;
	private static String infoMessage;
	private static int traceLevel;
	private static boolean verbose;
	private static String fileTypePolicy;
	private static long startTime;
	private static boolean initializing = false;

	private static String loggerName;

	private static String serverInfo;

	private static String stackTracePolicy;

	private static int userIdStrategy;

	private static Properties properties;
	private static String encodingName;
	private static String localeName;
	private static String storagePath;
	private static InitServlet initServlet;
	/**
	 * Starts true; setClusterReady changes it, and isReady turns false back into true when no
	 * servlet has been set.
	 */
	private static boolean ready = true;
	private static String applicationUrl;
	private static String serverName;
	private static String mailHost;
	private static String basePath;
	private static String rootUrl;
	private static String clusterNodeId;
	private static String clusterHost;
	private static boolean productionMode = false;
	/**
	 * Created once, by the first initialize(false) that finds login enabled, so later reloads
	 * never register a second listener.
	 */
	private static ClusterEventHandler clusterHandler;
	/**
	 * Holds ValidationRule2 entries, each tied to a host; taken from the loaded section's children
	 * or from saveLicenses.
	 */
	private static ArrayList licenses;
	private static StringList supportedLanguages;

	public static void setServlet(InitServlet servlet) {
		initServlet = servlet;
	}

	public static void setProductionMode(boolean mode) {
		productionMode = mode;
	}

	public static void setPoolSize(int size) {
		poolSize = size;
	}

	public static void setCharacterEncoding(String encoding) {
		// A null encoding never reaches the field; the StringTable default is used instead.
		if (encoding != null) {
			characterEncoding = encoding;
		} else {
			characterEncoding = StringTable.get(367090); // backstop
		}
	}

	/**
	 * @return The root url cached for this installation.
	 */
	public static String getRootUrl() {
		return rootUrl;
	}

	public static void setPermissionLevel(int permissionLevel) {
		SystemGlobals.permissionLevel = permissionLevel;
	}

	public static void setResourceInfo(ConfigEntry val) {
		resourceInfo = val;
	}

	public static void setResourceTypeEnabled(boolean enabled) {
		resourceTypeEnabled = enabled;
	}

	public static void setLogLevel(String val) {
		logLevel = val;
	}

	public static void setInfoMessage(String string) {
		infoMessage = string;

	}

	public static void setDebugMessage(String string) {
		debugMessage = string;
	}

	public static void setTraceLevel(int val) {
		traceLevel = val;
	}

	public static void setVerbose(boolean flag) {
		verbose = flag;
	}

	public static void setFileTypePolicy(String string) {
		fileTypePolicy = string;
	}

	/**
	 * Looks up the license rule of the current cluster host (adding one if there is none), marks the license as not
	 * checked and finally sets the given license key.
	 */
	public static void loadLicenseKey(String key) {
		// Forces the next license getter to run loadLicenses with the new key.
		licenseChecked = false;

		// If licenses configured
		if (licenses != null) {
			boolean rulePresent = false;
			for (int i = 0; i < licenses.size(); i++) {
				ValidationRule2 rule = (ValidationRule2) licenses.get(i);

				// Find rule for current host
				if (rule.getHost().equals(clusterHost)) {
					// A rule counts only when its host equals clusterHost and it matches the
					// property read from properties; when several qualify, the last one's value
					// and node id win.
					if (rule.matches(properties.getProperty(StringTable.get(374520)))) {
						rulePresent = true;
						licenseKey = rule.getValue();
						clusterNodeId = rule.getNodeId();
					}
				}
			}

			// No host for rule, add to current host
			if (!rulePresent) {
				// With no matching rule, a blank rule for this host pointing at the root URL is
				// appended to the shared list.
				ValidationRule2 rule = new ValidationRule2();
				rule.setHost(clusterHost);
				rule.setUrl(getRootUrl()); // default to current application URL
				licenses.add(rule);
				licenseKey = null;
				clusterNodeId = "";
			}
		}

		// Whatever the rule scan found, the key passed in is the one left active; the scan only
		// affects clusterNodeId and the licenses list.
		licenseKey = key;
	}

	public static void setInitializing(boolean val) {
		initializing = val;
	}

	public static void setLoggerName(String string) {
		loggerName = string;
	}

	public static void setServerInfo(String string) {
		serverInfo = string;
	}

	public static void setStackTracePolicy(String string) {
		stackTracePolicy = string;
	}

	public static void setUserIdStrategy(int i) {
		userIdStrategy = i;
	}

	public static void setVersionString(String versionString) {
		SystemGlobals.versionString = versionString;
	}

	public static void setPlatformName(String pn) {
		platformName = pn;
	}

	public static void setProperties(Properties properties2) {
		properties = properties2;
	}

	public static void setEncodingName(String name) {
		encodingName = name;
	}

	public static void setLocaleName(String string) {
		localeName = string;
	}

	public static void setStoragePath(String string) {
		storagePath = string;
	}

	public static void setApplicationUrl(String value) {
		applicationUrl = value;
	}

	public static void setMailHost(String string) {
		mailHost = string;

	}

	public static void setClusterReady(boolean value) {
		// Setting the cluster ready also halts SystemClock; false only updates the flag.
		logger.info(StringTable.get(374782) + value);
		ready = value;
		if (ready)
			SystemClock.halt();
	}

	public static void setBasePath(String string) {
		basePath = string;
	}

	/**
	 * Getters
	 */

	public static boolean isProductionMode() {
		return productionMode;
	}

	public static int getPoolSize() {
		// Lazy-load pattern shared by most getters: while loaded is false, initialize(false) reads
		// the settings first, and if that fails loaded stays false so the next call tries again.
		if (!loaded) {
			initialize(false);
		}
		return poolSize;
	}

	public static String getCharacterEncoding() {
		if (!loaded) {
			initialize(false);
		}
		return characterEncoding;
	}

	/**
	 * Load system properties from the supplied input stream. The stream is closed afterwards.
	 * 
	 * @stream A stream from which to load properties
	 */
	public static void loadProperties(InputStream stream) throws IOException {
		// Loads into the shared Properties object, so keys already present are overwritten and
		// others are kept; closing the BufferedInputStream wrapper also closes the given stream.
		Properties props = getProperties();
		// Load properties from the stream
		InputStream in = new BufferedInputStream(stream);
		props.load(in);
		in.close();
	}

	public static int getPermissionLevel() {
		if (!loaded) {
			initialize(false);
		}
		return permissionLevel;
	}

	public static ConfigEntry getResourceInfo() {
		return resourceInfo;
	}

	public static boolean isResourceTypeEnabled() {
		return resourceTypeEnabled;
	}

	public static String getResourceName() {
		return StringTable.get(374779);
	}

	public static String getLogLevel() {
		if (!loaded) {
			initialize(false);
		}
		return logLevel;
	}

	public static String getInfoMessage() {
		if (!loaded) {
			initialize(false);
		}
		return infoMessage;
	}

	public static String getDebugMessage() {
		if (!loaded) {
			initialize(false);
		}
		return debugMessage;
	}

	public static int getTraceLevel() {
		if (!loaded) {
			initialize(false);
		}
		return traceLevel;
	}

	public static boolean isVerbose() {
		if (!loaded) {
			initialize(false);
		}
		return verbose;
	}

	public static String getFileTypePolicy() {
		if (!loaded) {
			initialize(false);
		}
		return fileTypePolicy;
	}

	public static long getStartTime() {
		return startTime;
	}

	public static String getLoggerName() {
		if (!loaded) {
			initialize(false);
		}
		return loggerName;
	}

	public static String getServerInfo() {
		if (!loaded) {
			initialize(false);
		}
		return serverInfo;
	}

	public static String getStackTracePolicy() {
		if (!loaded) {
			initialize(false);
		}
		return stackTracePolicy;
	}

	public static int getUserIdStrategy() {
		if (!loaded) {
			initialize(false);
		}
		return userIdStrategy;
	}

	public static String getVersionString() {
		return versionString;
	}

	public static String getPlatformName() {
		return platformName;
	}

	public static final String lookupProperty(String key) {
		// Reads the shared properties without triggering initialize; the object comes from the
		// static initializer unless replaced by setProperties.
		return (properties.getProperty(key));
	}

	public void setResourceId() {
	}

	/**
	 * @return The cluster node id of the license rule of this host.
	 */
	public static String getClusterNodeId() {
		if (!loaded) {
			initialize(false);
		}

		return clusterNodeId;
	}

	public static Properties getProperties() {
		return properties;
	}

	public static String getEncodingName() {
		if (!loaded) {
			initialize(false);
		}
		return encodingName;
	}

	public static String getLocaleName() {
		if (!loaded) {
			initialize(false);
		}
		return localeName;
	}

	public static String getStoragePath() {
		if (!loaded) {
			initialize(false);
		}
		return storagePath;
	}

	/**
	 * @return The cluster host of this instance.
	 */
	public static String getClusterHost() {
		return clusterHost;
	}

	public static String getApplicationUrl() {
		if (!loaded) {
			initialize(false);
		}
		return applicationUrl;
	}

	public static String getServerName() {
		return serverName;
	}

	public static void setServerName(String serverName) {
		SystemGlobals.serverName = serverName;
	}

	public static void addSupportedLanguage(String lang) {
		// Adds each language at most once.
		if (!supportedLanguages.contains(lang))
			supportedLanguages.add(lang);
	}

	/**
	 * Returns the current license level, loading the license lazily.
	 */
	public static int getLicenseLevel() {
		// initialize runs before loadLicenses because it may set licenseKey from this host's rule;
		// e.g. a fresh process first reads the rule key, then derives the level from it.
		if (!loaded) {
			initialize(false);
		}
		if (!licenseChecked) {
			loadLicenses();
		}
		return licenseLevel;
	}

	public static String getBaseLocation() {
		// basePath is set only by setBasePath, and none of the path getters triggers initialize.
		return basePath + StringTable.get(374762);
	}

	public static String getBasePath() {
		return basePath;
	}

	private static User guestUser;

	static {
		// Runs once at class load: creates the empty Properties, a guest user with id -1 holding a
		// single permission entry of type 0, id 0 and permission 0, and the supported language
		// list seeded with one entry from StringTable.
		properties = new Properties();
		guestUser = new User(StringTable.get(367101), "");
		guestUser.setUserId(-1L);
		guestUser.setLogin(StringTable.get(337368));
		ResourcePermissions perm = new ResourcePermissions();
		perm.setResourceType(0);
		perm.setResourceId(0L);
		perm.setPermission(0);
		guestUser.addResourcePermissions(perm);
		supportedLanguages = new StringList();
		supportedLanguages.add(StringTable.get(74851));
	}

	public static User getGuestUser() {
		return guestUser;
	}

	public static String getReservedName() {
		return StringTable.get(374756);
	}

	public static ArrayList getLicenses() {
		if (!loaded) {
			initialize(false);
		}
		return licenses;
	}

	/**
	 * Returns the feature level read from the current license, loading the license lazily.
	 */
	public static int getFeatureLevel() {
		if (!loaded) {
			initialize(false);
		}
		if (!licenseChecked) {
			loadLicenses();
		}
		return featureLevel;
	}

	/**
	 * @param level
	 *            one of the license levels 0, 1 or 2; any other level gives false
	 */
	public static boolean hasLicenseLevel(int level) {
		if (!loaded) {
			initialize(false);
		}
		if (!licenseChecked) {
			loadLicenses();
		}
		// Only levels 0 to 2 are compared; e.g. with licenseLevel 2, hasLicenseLevel(1) is true,
		// while hasLicenseLevel(3) and any negative level give false.
		if (level == 0 || level == 1
				|| level == 2) {

			return licenseLevel >= level;
		} else {
			return false;
		}

	}

	/**
	 * Returns the current active license key
	 * 
	 * @return current active license key
	 */
	public static String getLicenseKey() {
		if (!loaded) {
			initialize(false);
		}
		return licenseKey;
	}

	/**
	 * Returns whether login is enabled by the current license; always false in production mode.
	 */
	public static boolean isLoginEnabled() {
		// Production mode returns false before anything is loaded or licensed.
		if (isProductionMode())
			return false;
		if (!loaded) {
			initialize(false);
		}
		if (!licenseChecked) {
			loadLicenses();
		}
		return loginEnabled;
	}

	/**
	 * Checks the current license key and sets the license level, login flag and feature level from it.
	 */
	public static void loadLicenses() {

		// A null or blank key resets to the no-license defaults and counts as checked, so
		// LicenseManager is not consulted.
		if (licenseKey == null || licenseKey.trim().equals("")) {
			resetLicenseState();
			licenseChecked = true;
			return;
		}

		// LicenseManager is configured through static setters before each key check, so this
		// configuration is shared by the whole process.
		LicenseManager.setEnabled(false);
		LicenseManager.setAppTitle(StringTable.get(374629));
		LicenseManager.setMessages(new String[] { StringTable.get(374636), StringTable.get(374641), StringTable.get(374646) });

		LicenseManager.setMinLevel(MIN_LEVEL);

		// Level and login start from none, so a key lacking the matching valid slots leaves them
		// off.
		licenseLevel = 0;
		loginEnabled = false;

		try {
			LicenseManager.initWithKey(licenseKey);
			// When slot 0 is active, a value of 0 or less in field 0 counts as expired and ends
			// the check with the no-license defaults.
			if (LicenseManager.isSlotActive(licenseKey, 0)) {
				boolean notExpired = LicenseManager.parseFieldAt(licenseKey, 0) > 0;
				if (!notExpired) {
					logger.info(StringTable.get(374651));
					resetLicenseState();
					licenseChecked = true;
					return;
				}
			}
			// Each slot equal to validToken grants one capability: slot0 gives level 1, slot1
			// enables login and slot2 gives level 2. slot2 is tested last, so with slot0 and slot2
			// both valid the level ends at 2, and slot2 alone also gives 2.
			if (LicenseManager.slot0 == LicenseManager.validToken) {
				licenseLevel = 1;
			}
			if (LicenseManager.slot1 == LicenseManager.validToken) {
				loginEnabled = true;
			}
			if (LicenseManager.slot2 == LicenseManager.validToken) {
				licenseLevel = 2;
			}
			// The feature count is read only after the expiry and slot checks pass; an exception
			// here still falls to the catch and resets to defaults.
			featureLevel = LicenseManager.parseCount(licenseKey);
			if (logger.isDebugEnabled())
				logger.debug(StringTable.get(366942) + featureLevel);
		} catch (Exception nve) {
			// Any failure while checking the key logs a warning and the stack trace, then leaves
			// the no-license defaults.
			logger.warn(StringTable.get(374704));

			logger.info(StringTable.get(374725) + Utilities.getStackTraceAsString(nve));
			resetLicenseState();
		}
		// Marked checked even after a failure, so a bad key is not rechecked until loadLicenseKey
		// clears the flag or refreshResourceType calls loadLicenses again.
		licenseChecked = true;
	}

	/**
	 * Shared by the empty-key, expired and failure paths so all three end in the same state: level
	 * 0, login off and feature level 1.
	 */
	private static void resetLicenseState() {
		licenseLevel = 0;
		loginEnabled = false;
		featureLevel = 1; // Default value for no license
	}

	/**
	 * Returns the license user limit, or null if there is no license level.
	 */
	public static Integer getLicenseLimit() {
		// Level 0 yields null; otherwise the limit is field 0 of the active key, boxed as an
		// Integer.
		if (getLicenseLevel() == 0) {
			return null;
		} else {
			int userSlotLevel = LicenseManager.parseField(getLicenseKey(), 0);
			Integer allowedUserSlots = new Integer(userSlotLevel);
			return allowedUserSlots;
		}
	}

	public static String getApplicationUrlOrDefault() {
		String url = getApplicationUrl();
		// Falls back to serverName when the loaded URL is null or empty; serverName itself is not
		// loaded by initialize.
		if (Utilities.isNullOrEmpty(url)) {
			url = serverName;
		}
		return url;
	}

	public static String getMailHost() {
		if (!loaded) {
			initialize(false);
		}
		return mailHost;
	}

	public static String getBaseSubPath() {
		return getBasePath() + StringTable.get(372360);
	}

	public static String getBaseChildPath() {
		return getBasePath() + StringTable.get(372333);
	}

	public static Object getServletServerInfo() {
		// Needs setServlet to have been called first, since initServlet starts null.
		return initServlet.getServletContext().getServerInfo();
	}

	public static String getBaseExtraPath() {
		return getBasePath() + StringTable.get(367113);
	}

	public static StringList getSupportedLanguages() {
		return supportedLanguages;
	}

	public static void initialize(boolean reInitialize) {
		try {
			// Every call reloads all settings from SystemInfoDao, replacing earlier values,
			// including those set directly through the setters.
			SystemInfoDao dao = new SystemInfoDao();
			SurveySection section = dao.loadSystemInfo();

			// Each setting is copied from one field of the loaded SurveySection; saveSystemInfo
			// must store them in the same fields for a reload to read them back.
			setLoggerName(section.getStartText());
			setServerInfo(section.getEndText());
			setStackTracePolicy(section.getHelpText());
			setEncodingName(section.getUrl());
			setLocaleName(section.getLabel());
			setStoragePath(section.getTooltip());
			setFileTypePolicy(section.getDescription());
			setPoolSize(section.getId());
			setTraceLevel(section.getColumns());
			setLogLevel(section.getTitle());
			setDebugMessage(section.getHeader());
			setInfoMessage(section.getFooter());
			setUserIdStrategy(section.getLimit());
			setPermissionLevel(section.getPosition());
			setCharacterEncoding(section.getName());
			setVerbose(section.getVisible());
			setApplicationUrl(section.getNotes());
			setMailHost(section.getComment());

			// loaded is set before the host rule lookup and the isLoginEnabled call below, which
			// itself checks loaded; setting it later would recurse into initialize.
			loaded = true;

			// cache url per installation
			rootUrl = Utils.getLocalHostAddress();

			// Determine cluster host of this server
			clusterHost = TimeSlots.toCode(TimeSlots.computeSlot(7));

			// cache the host license rules
			licenses = section.getChildren();

			// Needs rootUrl, clusterHost and licenses assigned just above; it picks this host's
			// key and node id, or adds a rule for the host.
			refreshResourceType();

			// A reload only logs; the first load may also register the cluster handler, which
			// requires the license to enable login.
			if (reInitialize)
				logger.info(StringTable.get(374536));
			else {
				if (clusterHandler == null && isLoginEnabled()) {
					clusterHandler = new ClusterEventHandler();
					ClusterNotifier.getInstance().addListener(clusterHandler, 0);
				}
				logger.info(StringTable.get(374567));
			}
		} catch (DataAccessException e) {
			// On a data access failure, fallback values are set for the file type policy and a
			// pool size of 20, and loaded stays false so the next getter retries the load.
			logger.fatal(StringTable.get(374596) + Utilities.getStackTraceAsString(e));
			setFileTypePolicy(StringTable.get(74851));
			setPoolSize(20);
		}
	}

	/**
	 * 
	 * Based on server, refresh the license key and cluster node id.
	 * 
	 */
	private static void refreshResourceType() {
		// If licenses configured
		if (licenses != null) {
			// Same host scan as loadLicenseKey, except that a non-empty rule key becomes the
			// active key and is checked at once by loadLicenses; no match leaves licenseKey null.
			boolean rulePresent = false;
			for (int i = 0; i < licenses.size(); i++) {
				ValidationRule2 rule = (ValidationRule2) licenses.get(i);

				// Find rule for current host
				if (rule.getHost().equals(clusterHost)) {
					if (rule.matches(properties.getProperty(StringTable.get(374520)))) {
						rulePresent = true;
						licenseKey = rule.getValue();
						if (licenseKey != null && !licenseKey.equals(""))
							loadLicenses();
						clusterNodeId = rule.getNodeId();
					}
				}
			}

			// No host for rule, add to current host
			if (!rulePresent) {
				ValidationRule2 rule = new ValidationRule2();
				rule.setHost(clusterHost);
				rule.setUrl(getRootUrl()); // default to current application URL
				licenses.add(rule);
				licenseKey = null;
				clusterNodeId = "";
			}
		}
	}

	/**
	 * @param user
	 * @param ss
	 * @throws DataAccessException
	 */
	public static void saveSystemInfo(User user, SurveySection ss) throws DataAccessException {
		SystemInfoDao dao = new SystemInfoDao();
		// Saves first, then reloads everything with initialize(true), so the event and cluster
		// notice below follow the new values in this process.
		dao.saveSystemInfo(ss);

		// Clear out any caches
		initialize(true);

		// Notify Listeners
		SystemInfoSavedEvent event = new SystemInfoSavedEvent(null);
		event.setUserId(user.getUserId());
		EventBusManager.instance().send(event, 5,
				0);

		// Other nodes are told to clear caches only when the license enables login, the same
		// condition that registers the local cluster handler.
		if (isLoginEnabled()) {
			// Notify cluster to clear their caches
			ClusterNotifier.getInstance().notifyClear();
		}

	}

	/**
	 * @param user
	 * @param ls
	 * @throws DataAccessException
	 */
	public static void saveLicenses(User user, ArrayList ls) throws DataAccessException {
		// The given list replaces the cache before it is persisted with replaceHosts, so
		// refreshResourceType below scans the new rules; if none matches this host, a rule is
		// appended to that same list after the save.
		SystemGlobals.licenses = ls;
		SystemInfoDao dao = new SystemInfoDao();

		dao.replaceHosts(licenses, null);

		// Clear out any caches
		refreshResourceType();

		// Notify Listeners
		LicensesSavedEvent event = new LicensesSavedEvent(null);
		event.setUserId(user.getUserId());
		EventBusManager.instance().send(event, 5,
				1);

		if (isLoginEnabled()) {
			// Notify cluster to clear their caches
			ClusterNotifier.getInstance().notifyClear();
		}
	}

	/**
	 * @return true if the system is ready.
	 */
	public static boolean isReady() {
		// Without a servlet there is nothing to wait for, so false is turned into true and stays
		// that way.
		if (!ready && initServlet == null) {
			// No servlet is set; treat the system as ready.
			ready = true;
		}
		return ready;
	}

	public static void refreshStartTime() {
		// startTime is only set here; getStartTime returns 0 until this is called.
		startTime = SystemClock.getCurrentTime();
	}

	/**
	 * Declared last, but its initializer still runs at class load, after the static block;
	 * initialize sets it to true and no method here resets it.
	 */
	private static boolean loaded = false;

	/**
	 * Cluster listener registered by initialize(false) that reloads all settings for events of
	 * type 0 and reports status 0; other event types are ignored.
	 */
	static class ClusterEventHandler implements ClusterListener {

		long clusterId;

		/**
		 * The version is stored and returned as given.
		 */
		public void setVersion(long value) {
			clusterId = value;
		}

		public long getVersion() {
			return clusterId;
		}

		public void onEvent(ClusterEvent event) {
			if (event.getType() == 0) {
				SystemGlobals.initialize(true);
				event.setStatus(0);
			}
		}

	}
}
