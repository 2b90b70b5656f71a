/*
 * Carries the admin setup screen's settings and read-only system details as a bean of paired
 * getters and setters, with no logic beyond storing values. Each setter only assigns its field and
 * each getter returns it, so values stay null, zero or false until set, except isLite, which
 * starts true. Most of the string constants equal the bean property names of accessor pairs, such
 * as cache_size and mainMailServer. List properties are held by reference, so the caller's list
 * and the form's list are the same object.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Final, so no subclass can add properties; a new setting needs its own field, getter and setter
 * in this class.
 */
public final class SetupForm extends AdminActionForm
{

	/**
	 * Equals the property name of getMainMailServer/setMainMailServer; the two password constants
	 * below likewise equal the names of their password accessor pairs.
	 */
	protected static final String MAIN_MAILSERVER = "mainMailServer";
	protected static final String MAIN_MAILSERVER_PASSWORD = "mainMailServerPassword";
	protected static final String SECOND_MAILSERVER_PASSWORD = "secondMailServerPassword";

	/**
	 * Uses the underscore spelling because the accessors are getCache_size/setCache_size, so the
	 * bean property is cache_size even though the field is cacheSize; renaming the accessors would
	 * break the match with this constant.
	 */
	protected static final String CACHE_SIZE = "cache_size";
	/**
	 * These five constants each equal the property name derived from an accessor pair in this
	 * class: error address, sender address, system base URL, host id and IP-based URL.
	 */
	protected static final String EMAIL_FOR_ERRORS = "emailForErrors";
	protected static final String FIELD_FROM_EMAIL = "fromEmail";
	protected static final String FIELD_SYSTEM_BASE_URL = "systemBaseUrl";
	protected static final String HOST_ID = "hostId";
	protected static final String IP_BASED_SYSTEM_URL = "ipBasedSystemUrl";
	protected static final String BASE_URL = "baseUrl";

	protected static final String LICENSE = "license";
	/**
	 * Equals the property name of getLicenseCode/setLicenseCode.
	 */
	protected static final String LICENSE_CODE = "licenseCode";

	/**
	 * Held as text rather than a number and reachable only under the property name cache_size.
	 */
	private String cacheSize;
	private String characterEncoding;
	private String databaseProductName;
	private String databaseProductVersion;
	private String databaseURL;
	/**
	 * Set independently of daysUntilExpirationMsg; nothing here keeps the count and the message
	 * consistent.
	 */
	private int daysUntilExpiration;
	private String daysUntilExpirationMsg;
	private String dbversion;
	/**
	 * The only field with a non-default start value, so a form that never receives setIsLite
	 * reports true.
	 */
	private boolean isLite = true;
	private boolean isCorporate;
	/**
	 * Both driver version numbers stay 0 until set.
	 */
	private int driverMajorVersion;
	private int driverMinorVersion;
	private String driverName;
	private String driverVersion;
	private String emailForErrors;
	/**
	 * Any int is accepted; no range is enforced by the setter.
	 */
	private int errorVisibility;
	private String fromName;
	private String fromEmail;
	private boolean hideSurveysIfNoAccess;
	private String hostId;
	private String language;
	private String licenseCode;

	/**
	 * The main and second mail servers each have a host, user name and password field, all stored
	 * exactly as passed.
	 */
	private String mainMailServer;
	private String mainMailServerUserName;
	private String mainMailServerPassword;
	/**
	 * Zero or negative values are stored as given; the setter does no check.
	 */
	private int maxStoreAttempt;
	private String secondMailServer;
	private String confirmMsg;
	private String preferredIP;
	private String systemBaseUrl;
	private String version;
	private String edition;
	private String clusterTime;
	/**
	 * Raw ArrayList with no element type, so code reading the hosts must cast each element.
	 */
	private ArrayList hosts;

	private String secondMailServerUserName;
	private String javaVersion;
	private String localSystemTime;
	private String javaVendor;
	private String secondMailServerPassword;
	private String ipBasedSystemUrl;
	private String maxNoOfUsers;
	private boolean isClustering;
	private String licenseStatusMessage;
	private boolean isLicenseValid;
	/**
	 * Also raw lists; they are stored and returned by reference like hosts.
	 */
	private ArrayList scheduledTasks;
	private ArrayList cachedRespondents;

	/**
	 * @return the isClustering
	 */
	public boolean getIsClustering()
	{
		// Named getIsClustering rather than isClustering, so the JavaBeans property is
		// isClustering; isLite, isCorporate and isLicenseValid follow the same pattern.
		return isClustering;
	}

	/**
	 * @param isClustering the isClustering to set
	 */
	public void setIsClustering( boolean isClustering )
	{
		this.isClustering = isClustering;
	}

	public void setConfirmMsg(String confirmMsg) {
		this.confirmMsg = confirmMsg;
	}
	
	public void setCache_size(String cache_size) {
		// Writes cacheSize, the field behind the cache_size property.
		this.cacheSize = cache_size;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public void setDatabaseProductName(String databaseProductName) {
		this.databaseProductName = databaseProductName;
	}

	public void setDatabaseProductVersion(String databaseProductVersion) {
		this.databaseProductVersion = databaseProductVersion;
	}

	public void setDatabaseURL(String databaseURL) {
		this.databaseURL = databaseURL;
	}

	public void setDaysUntilExpiration(int daysUntilExpiration) {
		// No validation, so negative counts are kept as given.
		this.daysUntilExpiration = daysUntilExpiration;
	}

	public void setDaysUntilExpirationMsg(String daysUntilExpirationMsg) {
		this.daysUntilExpirationMsg = daysUntilExpirationMsg;
	}

	public void setDbversion(String dbversion) {
		this.dbversion = dbversion;
	}

	public void setIsLite(boolean isLite) {
		this.isLite = isLite;
	}

	public void setDriverMajorVersion(int driverMajorVersion) {
		this.driverMajorVersion = driverMajorVersion;
	}

	public void setDriverMinorVersion(int driverMinorVersion) {
		this.driverMinorVersion = driverMinorVersion;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public void setEmailForErrors(String emailForErrors) {
		this.emailForErrors = emailForErrors;
	}

	public void setErrorVisibility(int errorVisibility) {
		this.errorVisibility = errorVisibility;
	}

	public void setHideSurveysIfNoAccess(boolean hideSurveysIfNoAccess) {
		this.hideSurveysIfNoAccess = hideSurveysIfNoAccess;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public void setJavaVendor(String javaVendor) {
		this.javaVendor = javaVendor;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setMainMailServer(String mainMailServer) {
		this.mainMailServer = mainMailServer;
	}

	public void setMainMailServerUserName(String mainMailServerUserName) {
		this.mainMailServerUserName = mainMailServerUserName;
	}

	public void setMainMailServerPassword(String mainMailServerPassword) {
		this.mainMailServerPassword = mainMailServerPassword;
	}

	public void setMaxStoreAttempt(int maxStoreAttempt) {
		this.maxStoreAttempt = maxStoreAttempt;
	}

	public void setSecondMailServer(String secondMailServer) {
		this.secondMailServer = secondMailServer;
	}

	public void setSecondMailServerUserName(String secondMailServerUserName) {
		this.secondMailServerUserName = secondMailServerUserName;
	}

	public void setSecondMailServerPassword(String secondMailServerPassword) {
		this.secondMailServerPassword = secondMailServerPassword;
	}

	public void setSystemBaseUrl(String systemBaseUrl) {
		this.systemBaseUrl = systemBaseUrl;
	}

	public void setPreferredIP(String preferredIP) {
		this.preferredIP = preferredIP;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public void setIpBasedSystemUrl(String ipBasedSystemUrl) {
		this.ipBasedSystemUrl = ipBasedSystemUrl;
	}

	public String getConfirmMsg() {
		return confirmMsg;
	}

	public String getCache_size() {
		return cacheSize;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public String getDatabaseProductName() {
		return databaseProductName;
	}

	public String getDatabaseProductVersion() {
		return databaseProductVersion;
	}
	
	public String getDatabaseURL() {
		return databaseURL;
	}

	public int getDaysUntilExpiration() {
		return daysUntilExpiration;
	}

	public String getDaysUntilExpirationMsg() {
		return daysUntilExpirationMsg;
	}

	public String getDbversion() {
		return dbversion;
	}

	/**
	 * Returns true on a new form because of the field's start value.
	 */
	public boolean getIsLite() {
		return isLite;
	}

	public int getDriverMajorVersion() {
		return driverMajorVersion;
	}

	public int getDriverMinorVersion() {
		return driverMinorVersion;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public String getEmailForErrors() {
		return emailForErrors;
	}

	public int getErrorVisibility() {
		return errorVisibility;
	}

	public boolean getHideSurveysIfNoAccess() {
		return hideSurveysIfNoAccess;
	}

	public String getHostId() {
		return hostId;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getJavaVendor() {
		return javaVendor;
	}
	
	public String getLanguage() {
		return language;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	public String getMainMailServer() {
		return mainMailServer;
	}

	public String getMainMailServerUserName() {
		return mainMailServerUserName;
	}

	public String getMainMailServerPassword() {
		return mainMailServerPassword;
	}

	public int getMaxStoreAttempt() {
		return maxStoreAttempt;
	}

	public String getSecondMailServer() {
		return secondMailServer;
	}

	public String getSecondMailServerUserName() {
		return secondMailServerUserName;
	}

	public String getSecondMailServerPassword() {
		return secondMailServerPassword;
	}

	public String getSystemBaseUrl() {
		return systemBaseUrl;
	}

	public String getPreferredIP() {
		return preferredIP;
	}

	public String getVersion() {
		return version;
	}

	public String getEdition() {
		return edition;
	}

	public String getIpBasedSystemUrl() {
		return ipBasedSystemUrl;
	}

	public ArrayList getHosts() {
		// Returns the stored list itself, so changes made by the caller change the form's
		// contents.
		return hosts;
	}

	public void setHosts(ArrayList hosts) {
		// Stores the reference as given; passing null makes getHosts return null.
		this.hosts = hosts;
	}

	public String getMaxNoOfUsers() {
		return maxNoOfUsers;
	}

	public void setMaxNoOfUsers(String maxNoOfUsers) {
		this.maxNoOfUsers = maxNoOfUsers;
	}
	
	public String getLicenseStatusMessage() {
		return licenseStatusMessage;
	}
	
	public boolean getIsLicenseValid() {
		// Independent of licenseStatusMessage; each must be set on its own.
		return isLicenseValid;
	}
	
	public void setLicenseStatusMessage(String licenseStatusMessage) {
		this.licenseStatusMessage = licenseStatusMessage;
	}
	
	public void setIsLicenseValid(boolean isLicenseValid) {
		this.isLicenseValid = isLicenseValid;
	}
	
	public boolean getIsCorporate() {
		return isCorporate;
	}
	
	public void setIsCorporate(boolean isCorporate) {
		this.isCorporate = isCorporate;
	}
	
	public String getFromEmail() {
		return fromEmail;
	}
	
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	
	public String getFromName() {
		return fromName;
	}
	
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}
	
	public String getClusterTime() {
		return clusterTime;
	}
	
	public void setClusterTime(String clusterTime) {
		this.clusterTime = clusterTime;
	}
	
	public String getClusterResponseTime() {
		// Returns null in every case; there is no backing field, so a view reading
		// clusterResponseTime always gets null.
		return null;
	}
	
	public String getLocalSystemTime() {
		return localSystemTime;
	}
	
	public void setLocalSystemTime(String localSystemTime) {
		this.localSystemTime = localSystemTime;
	}
	
	public ArrayList getCachedRespondents() {
		return cachedRespondents;
	}
	
	public void setCachedRespondents( ArrayList cachedRespondents ) {
		// Stores the reference as given, the same as setHosts.
		this.cachedRespondents = cachedRespondents;
	}
	
	public ArrayList getScheduledTasks() {
		return scheduledTasks;
	}
	
	public void setScheduledTasks( ArrayList scheduledTasks ) {
		// Stores the reference as given; getScheduledTasks returns that same list.
		this.scheduledTasks = scheduledTasks;
	}
}
