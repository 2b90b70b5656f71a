/*
 * Carries the system setup screen's values between the page and its actions: database and JDBC
 * driver details, the Java runtime, the main and second mail servers, license and edition flags,
 * clustering, scheduled tasks, cached respondents and search index settings. Apart from
 * getClusterResponseTime, every method only stores or returns a field. The form therefore checks
 * nothing itself, and the actions that fill and read it decide what is valid. Most boolean getters
 * use a get prefix on a name that starts with "is", so their bean property names keep the "is".
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public final class SetupForm extends AdminActionForm {
	/**
	 * Ten of these strings match bean property names of this form, such as mainMailServer,
	 * cache_size, fromEmail and hostId. baseUrl and license match no accessor here.
	 */
	protected static final String MAIN_MAILSERVER = "mainMailServer";
	protected static final String MAIN_MAILSERVER_PASSWORD = "mainMailServerPassword";
	protected static final String SECOND_MAILSERVER_PASSWORD = "secondMailServerPassword";
	/**
	 * The value is cache_size, not cacheSize, because the property name comes from setCache_size
	 * and getCache_size while the field is named cacheSize.
	 */
	protected static final String CACHE_SIZE = "cache_size";
	protected static final String EMAIL_FOR_ERRORS = "emailForErrors";
	protected static final String FIELD_FROM_EMAIL = "fromEmail";
	
	protected static final String FIELD_SYSTEM_BASE_URL = "systemBaseUrl";
	protected static final String HOST_ID = "hostId";
	
	protected static final String IP_BASED_SYSTEM_URL = "ipBasedSystemUrl";
	protected static final String BASE_URL = "baseUrl";
	protected static final String LICENSE = "license";
	protected static final String LICENSE_CODE = "licenseCode";

	/**
	 * Read and written only through the cache_size property. Renaming those accessors would break
	 * the CACHE_SIZE string and any page bound to that name.
	 */
	private String cacheSize;
	private String characterEncoding;
	private String databaseProductName;
	private String databaseProductVersion;
	private String databaseURL;
	/**
	 * The int fields default to 0 until an action sets them. A page that reads openConnections,
	 * daysUntilExpiration, errorVisibility or the driver versions before population shows 0.
	 */
	private int openConnections;
	private int daysUntilExpiration;
	/**
	 * Kept separately from daysUntilExpiration, and nothing here derives one from the other. An
	 * action that changes the day count must set the message itself to keep them in step.
	 */
	private String daysUntilExpirationMsg;
	private String dbversion; 
	/**
	 * Starts true, unlike isCorporate and isClustering, so getIsLite returns true until setIsLite
	 * is called.
	 */
	private boolean isLite = true;
	private boolean isCorporate;
	private int driverMajorVersion;
	private int driverMinorVersion;
	private String driverName;
	private String driverVersion;
	private String emailForErrors;
	private int errorVisibility;
	private String fromName;
	private String fromEmail;
	private boolean hideSurveysIfNoAccess;
	private String hostId;
	private String language;
	private String licenseCode;
	private String mainMailServer;
	private String mainMailServerUserName;
	/**
	 * Mail server passwords are held as plain strings and returned unchanged by their getters,
	 * like every other field here.
	 */
	private String mainMailServerPassword;
	private String mainMailServerEncryptionMethod;
	/**
	 * The ports are Strings, so this form does no number or range check on them.
	 */
	private String mainMailServerPort;
	private int maxStoreAttempt;
	private String secondMailServer;
	private String secondMailServerUserName;
	private String secondMailServerPassword;
	private String secondMailServerEncryptionMethod;
	private String secondMailServerPort;
	private String systemBaseUrl;
	private String preferredIP;
	private String version;
	private String edition;
	private String javaVersion;
	private String javaVendor;
	private String searchIndexPath;
	/**
	 * The four indexing flags start false and change only through their own setters. Setting one
	 * of the first three does not touch indexingChanged.
	 */
	private boolean surveyToBeIndexed = false;
	private boolean folderToBeIndexed = false;
	private boolean userToBeIndexed = false;
	private boolean indexingChanged = false;
	private String resourcesIndexed;
	private String confirmMsg;
	private String localSystemTime;
	private String clusterTime;
	/**
	 * The ArrayList fields are raw lists. Their setters keep the caller's list itself and the
	 * getters return that same list, so a change made on either side is seen by the other.
	 */
	private ArrayList hosts;
	private ArrayList scheduledTasks;
	private ArrayList cachedRespondents;
	private String ipBasedSystemUrl;
	private String maxNoOfUsers;
	private boolean mobileInterviewer;

	private boolean isClustering;

	private String licenseStatusMessage;
	private boolean isLicenseValid;

	/**
	 * Named getIsClustering, so the bean property is isClustering. The same holds for isLite,
	 * isCorporate and isLicenseValid.
	 */
	public boolean getIsClustering() {
		return isClustering;
	}
	public void setIsClustering(boolean isClustering) {
		this.isClustering = isClustering;
	}
	
	public boolean getMobileInterviewer() {
		return mobileInterviewer;
	}
	public void setMobileInterviewer(boolean mobileInterviewer) {
		this.mobileInterviewer = mobileInterviewer;
	}
	
	public void setConfirmMsg(String confirmMsg) {
		this.confirmMsg = confirmMsg;
	}

	/**
	 * Stores into cacheSize. The cache_size property name comes from this method, not from the
	 * field.
	 */
	public void setCache_size(String cache_size) {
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

	/**
	 * Sets only the number. daysUntilExpirationMsg must be set on its own if the page shows it.
	 */
	public void setDaysUntilExpiration(int daysUntilExpiration) {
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

	public void setErrorVisibility(int errorVisibility)	{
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

 	/**
 	 * The license code is stored as given. Any check of its validity happens outside the form and
 	 * arrives through setIsLicenseValid and setLicenseStatusMessage.
 	 */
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
	
	public void setMainMailServerEncryptionMethod(String mainMailServerEncryptionMethod) {
		this.mainMailServerEncryptionMethod = mainMailServerEncryptionMethod;
	}

	public void setMainMailServerPort(String mainMailServerPort) {
		this.mainMailServerPort = mainMailServerPort;
	}

	public void setMaxStoreAttempt(int maxStoreAttempt) {
		this.maxStoreAttempt = maxStoreAttempt;
	}

	/**
	 * The second mail server has the same five values as the main one (host, user name, password,
	 * encryption method, port). The form applies no fallback between the two.
	 */
	public void setSecondMailServer(String secondMailServer) {
		this.secondMailServer = secondMailServer;
	}

	public void setSecondMailServerUserName(String secondMailServerUserName) {
		this.secondMailServerUserName = secondMailServerUserName;
	}

	public void setSecondMailServerPassword(String secondMailServerPassword) {
		this.secondMailServerPassword = secondMailServerPassword;
	}

	public void setSecondMailServerEncryptionMethod(String secondMailServerEncryptionMethod) {
		this.secondMailServerEncryptionMethod = secondMailServerEncryptionMethod;
	}
	
	public void setSecondMailServerPort(String secondMailServerPort) {
		this.secondMailServerPort = secondMailServerPort;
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
	
	/**
	 * Returns null until an action sets a confirmation message.
	 */
	public String getConfirmMsg() {
		return this.confirmMsg;
	}

	public String getCache_size() {
		return this.cacheSize;
	}

	public String getCharacterEncoding() {
		return this.characterEncoding;
	}

	public String getDatabaseProductName() {
		return this.databaseProductName;
	}	

	public String getDatabaseProductVersion() {
		return this.databaseProductVersion;
	}

	public String getDatabaseURL() {
		return this.databaseURL;
	}

	public int getOpenConnections() {
		return this.openConnections;
	}

	public void setOpenConnections(int openConnections) {
		this.openConnections = openConnections;
	}

	public int getDaysUntilExpiration() {
		return this.daysUntilExpiration;
	}

	public String getDaysUntilExpirationMsg() {
		return this.daysUntilExpirationMsg;
	}
	
	public String getDbversion() {
		return this.dbversion;
	}

	public boolean getIsLite() {
		return this.isLite;
	}

	public int getDriverMajorVersion()
	{
		return this.driverMajorVersion;
	}

	public int getDriverMinorVersion()
	{
		return this.driverMinorVersion;
	}

	public String getDriverName()
	{
		return this.driverName;
	}

	public String getDriverVersion()
	{
		return this.driverVersion;
	}

	public String getEmailForErrors() {
		return this.emailForErrors;
	}

	public int getErrorVisibility()
	{
		return this.errorVisibility;
	}

	public boolean getHideSurveysIfNoAccess()
	{
		return this.hideSurveysIfNoAccess;
	}

	public String getHostId()
	{
		return this.hostId;
	}

	public String getJavaVersion() {
		return this.javaVersion;
	}

	public String getJavaVendor() {
		return this.javaVendor;
	}

	public String getLanguage() {
		return this.language;
	}

	public String getLicenseCode() {
		return this.licenseCode;
	}

	public String getMainMailServer() {
		return this.mainMailServer;
	}

	public String getMainMailServerUserName() {
		return this.mainMailServerUserName;
	}

	public String getMainMailServerPassword() {
		return this.mainMailServerPassword;
	}
	
	public String getMainMailServerEncryptionMethod() {
		return this.mainMailServerEncryptionMethod;
	}

	public String getMainMailServerPort() {
		return this.mainMailServerPort;
	}

	public int getMaxStoreAttempt() {
		return this.maxStoreAttempt;
	}

	/**
	 * Returns null until set. A page that shows the second server must allow for an empty value.
	 */
	public String getSecondMailServer() {
		return this.secondMailServer;
	}

	public String getSecondMailServerUserName() {
		return this.secondMailServerUserName;
	}

	public String getSecondMailServerPassword() {
		return this.secondMailServerPassword;
	}

	public String getSecondMailServerEncryptionMethod() {
		return this.secondMailServerEncryptionMethod;
	}
	
	public String getSecondMailServerPort() {
		return this.secondMailServerPort;
	}	

	public String getSystemBaseUrl() {
		return this.systemBaseUrl;
	}

	public String getPreferredIP() {
		return this.preferredIP;
	}

	public String getVersion() {
		return this.version;
	}
	
	public String getEdition() {
		return this.edition;
	}

	public String getIpBasedSystemUrl() {
		return this.ipBasedSystemUrl;
	}

	/**
	 * Returns the list last passed to setHosts, or null if none was set.
	 */
	public ArrayList getHosts()
	{
		return this.hosts;
	}

	public void setHosts(ArrayList hosts)
	{
		this.hosts = hosts;
	}

	public String getMaxNoOfUsers()
	{
		return this.maxNoOfUsers;
	}

	public void setMaxNoOfUsers(String maxNoOfUsers)
	{
		this.maxNoOfUsers = maxNoOfUsers;
	}

	public String getLicenseStatusMessage() {
		return licenseStatusMessage;
	}
	/**
	 * The validity flag and the status message are set independently, and neither setter updates
	 * the other.
	 */
	public boolean getIsLicenseValid() {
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
	
	/********* 
	 * Getter and setters for EMAIL label
	 * **/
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
	
	/**
	 * Has no backing field and returns null on every call, so a page reading clusterResponseTime
	 * always gets null.
	 */
	public String getClusterResponseTime() {
		return null;
	}

	public String getLocalSystemTime()
	{
		return localSystemTime;
	}

	public void setLocalSystemTime(String localSystemTime)
	{
		this.localSystemTime = localSystemTime;
	}

	public ArrayList getCachedRespondents()
	{
		return cachedRespondents;
	}

	public void setCachedRespondents(ArrayList cachedRespondents)
	{
		this.cachedRespondents = cachedRespondents;
	}

	public ArrayList getScheduledTasks()
	{
		return scheduledTasks;
	}

	public void setScheduledTasks(ArrayList scheduledTasks)
	{
		this.scheduledTasks = scheduledTasks;
	}

	public String getSearchIndexPath() {
		return searchIndexPath;
	}
	public void setSearchIndexPath(String searchIndexPath) {
		this.searchIndexPath = searchIndexPath;
	}

	public boolean getSurveyToBeIndexed()
	{
		return surveyToBeIndexed;
	}
	public void setSurveyToBeIndexed(boolean surveyToBeIndexed)
	{
		this.surveyToBeIndexed = surveyToBeIndexed;
	}
	public boolean getFolderToBeIndexed()
	{
		return folderToBeIndexed;
	}
	public void setFolderToBeIndexed(boolean folderToBeIndexed)
	{
		this.folderToBeIndexed = folderToBeIndexed;
	}
	public boolean getUserToBeIndexed()
	{
		return userToBeIndexed;
	}
	public void setUserToBeIndexed(boolean userToBeIndexed)
	{
		this.userToBeIndexed = userToBeIndexed;
	}

	/**
	 * Held as a String, so the form does no counting or formatting of its own. The text is shown
	 * as the setter received it.
	 */
	public String getResourcesIndexed()
	{
		return resourcesIndexed;
	}
	public void setResourcesIndexed(String resourcesIndexed)
	{
		this.resourcesIndexed = resourcesIndexed;
	}
	public boolean getIndexingChanged()
	{
		return indexingChanged;
	}
	/**
	 * Changes only through this setter. The three resource flags above never set it.
	 */
	public void setIndexingChanged(boolean indexingChanged)
	{
		this.indexingChanged = indexingChanged;
	}
}
