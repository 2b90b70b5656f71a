/*
 * Carries a set of setup values between the admin pages and the code behind them: mail servers and
 * their logins, sender and error addresses, system URLs and host id, license data, and descriptive
 * facts about the database, JDBC driver, Java runtime, cluster clock and scheduled tasks. It
 * extends AdminActionForm and adds no logic of its own. Each property is a private field reached
 * through a plain getter and setter pair, so the code that fills the form and the page that reads
 * it share state only through these accessors. Lists are stored by reference, so a list passed to
 * a setter is the same object a later getter returns.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for General System Settings of Setup Editor UI.
 */
public final class SetupForm extends AdminActionForm
{
	/**
	 * String keys for single settings; several are spelled exactly like the bean properties below,
	 * for example "mainMailServer" matches setMainMailServer and "hostId" matches setHostId.
	 * Renaming a property does not update these keys.
	 */
	protected static final String MAIN_MAILSERVER        = "mainMailServer";
	protected static final String MAIN_MAILSERVER_PASSWORD
	                                                    = "mainMailServerPassword";
	protected static final String SECOND_MAILSERVER_PASSWORD
	                                                    = "secondMailServerPassword";
	/**
	 * Uses an underscore because the bean property is named after the accessors getCache_size and
	 * setCache_size, not after the cacheSize field, and JavaBeans derives the property name from
	 * the accessor.
	 */
	protected static final String CACHE_SIZE            = "cache_size";

	protected static final String EMAIL_FOR_ERRORS      = "emailForErrors";
	protected static final String FIELD_FROM_EMAIL      = "fromEmail";
	protected static final String FIELD_SYSTEM_BASE_URL = "systemBaseUrl";
	protected static final String HOST_ID               = "hostId";
	protected static final String IP_BASED_SYSTEM_URL   = "ipBasedSystemUrl";
	protected static final String BASE_URL              = "baseUrl";

	// for license
	protected static final String LICENSE               = "license";
	protected static final String LICENSE_CODE          = "licenseCode";

	/**
	 * Backing field for the cache_size property; it is held as text, so this form does no number
	 * check on it.
	 */
	private String cacheSize;

	private String characterEncoding;
	/**
	 * Database, driver and Java runtime details follow; the int driver versions stay 0 until their
	 * setters run.
	 */
	private String databaseProductName;
	private String databaseProductVersion;
	private String databaseURL;	
	/**
	 * Stays 0 until setDaysUntilExpiration is called; the message text in daysUntilExpirationMsg
	 * is set separately, so the two only agree if both setters are called.
	 */
	private int daysUntilExpiration;
	private String daysUntilExpirationMsg;
	private String dbversion;
	/**
	 * Starts true, so a new form reports getIsLite() as true until setIsLite(false) is called;
	 * isCorporate below starts false.
	 */
	private boolean isLite = true;
	private boolean isCorporate;
	private int driverMajorVersion;
	private int driverMinorVersion;
	private String driverName;
	private String driverVersion;

	private String emailForErrors;

	/**
	 * Plain int with no range check; whatever value the setter receives is returned unchanged.
	 */
	private int errorVisibility;

	private String fromName;
	private String fromEmail;

	private boolean hideSurveysIfNoAccess;

	private String hostId;

	private String confirmMsg;
	private String javaVersion;
	private String javaVendor;
	private String language;
	private String licenseCode;

	private String mainMailServer;
	private String mainMailServerUserName;
	private String mainMailServerPassword;
	/**
	 * Defaults to 0 until setMaxStoreAttempt is called; no lower or upper bound is enforced here.
	 */
	private int maxStoreAttempt;
	private String secondMailServer ;
	private String preferredIP;
	private String systemBaseUrl;

	private String version;
	private String edition;

	private String ipBasedSystemUrl;
	/**
	 * Raw ArrayList with no element type; setHosts stores the caller's list itself, so later
	 * changes to that list show through getHosts.
	 */
	private ArrayList hosts;

	private String secondMailServerUserName;
	private String secondMailServerPassword;

	/**
	 * Kept as a String rather than a number, so any text the setter receives is returned
	 * unchanged.
	 */
	private String maxNoOfUsers;

	private boolean isClustering;
	/**
	 * Both times are held as ready-made strings; this class neither parses nor compares them.
	 */
	private String localSystemTime;
	private String clusterTime;
	/**
	 * Raw list stored by reference like hosts; it is null until setScheduledTasks is called.
	 */
	private ArrayList scheduledTasks;

	// For cached respondent
	private ArrayList cachedRespondents;

	// For license status
	private String licenseStatusMessage;
	/**
	 * Defaults to false, so a form whose setIsLicenseValid was never called reports the license as
	 * not valid.
	 */
	private boolean isLicenseValid;

	/**
	 * The getIs prefix makes the JavaBeans property name isClustering, the same pattern used for
	 * isLite, isCorporate and isLicenseValid.
	 */
	public boolean getIsClustering()
	{
		return this.isClustering;
	}

	public void setIsClustering(boolean isClustering)
	{
		this.isClustering = isClustering;
	}
	public void setConfirmMsg(String confirmMsg)
   {
      this.confirmMsg = confirmMsg;
   }   
   /**
    * Size of the cache of last accessed surveys.
    */ 
   public void setCache_size (String cacheSize)
   {
      this.cacheSize = cacheSize;
   }

	public void setCharacterEncoding (String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void setDatabaseProductName (String databaseProductName)
	{
		this.databaseProductName = databaseProductName;
	}

	public void setDatabaseProductVersion (String databaseProductVersion)
	{
		this.databaseProductVersion = databaseProductVersion;
	}
	
	public void setDatabaseURL (String databaseURL)
	{
		this.databaseURL = databaseURL;
	}

	public void setDaysUntilExpiration (int daysUntilExpiration)
	{
		this.daysUntilExpiration = daysUntilExpiration;
	}

	public void setDaysUntilExpirationMsg (String daysUntilExpirationMsg)
	{
		this.daysUntilExpirationMsg = daysUntilExpirationMsg;
	}

	public void setDbversion (String dbversion)
	{
		this.dbversion = dbversion;
	}

	/**
	 * Passing false is the only way to clear the true default given to the field.
	 */
	public void setIsLite (boolean isLite)
	{
		this.isLite = isLite;
	}

	public void setDriverMajorVersion (int driverMajorVersion)
	{
		this.driverMajorVersion = driverMajorVersion;
	}

	public void setDriverMinorVersion (int driverMinorVersion)
	{
		this.driverMinorVersion = driverMinorVersion;
	}

	public void setDriverName (String driverName)
	{
		this.driverName = driverName;
	}

	public void setDriverVersion (String driverVersion)
	{
		this.driverVersion = driverVersion;
	}
   public void setEmailForErrors (String emailForErrors)
   {
      this.emailForErrors = emailForErrors;
   }

   public void setErrorVisibility (int errorVisibility)
   {
      this.errorVisibility = errorVisibility;
   }

	public void setHideSurveysIfNoAccess(boolean hideSurveysIfNoAccess)
	{
		this.hideSurveysIfNoAccess = hideSurveysIfNoAccess;
	}

   public void setHostId (String hostId)
   {
      this.hostId = hostId;
   }

	public void setJavaVersion (String javaVersion)
	{
		this.javaVersion = javaVersion;
	}

	public void setJavaVendor (String javaVendor)
	{
		this.javaVendor = javaVendor;
	}

	public void setLanguage (String language)
	{
		this.language = language;
	}

	public void setLicenseCode (String licenseCode)
	{
		this.licenseCode = licenseCode;
	}

	public void setMainMailServer (String mainMailServer)
	{
		this.mainMailServer = mainMailServer;
	}

	public void setMainMailServerUserName (String mainMailServerUserName)
	{
		this.mainMailServerUserName = mainMailServerUserName;
	}

	public void setMainMailServerPassword (String mainMailServerPassword)
	{
		this.mainMailServerPassword = mainMailServerPassword;
	}

	public void setMaxStoreAttempt (int maxStoreAttempt)
	{
		this.maxStoreAttempt = maxStoreAttempt;
	}

	public void setSecondMailServer (String secondMailServer) 
	{ this.secondMailServer = secondMailServer; }

	public void setSecondMailServerUserName (String secondMailServerUserName)
	{
		this.secondMailServerUserName = secondMailServerUserName;
	}

	public void setSecondMailServerPassword (String secondMailServerPassword)
	{
		this.secondMailServerPassword = secondMailServerPassword;
	}

	public void setSystemBaseUrl(String systemBaseUrl)
	{
		this.systemBaseUrl = systemBaseUrl;
	}

   public void setPreferredIP (String preferredIP) { this.preferredIP = preferredIP; }

	public void setVersion (String version)
	{
		this.version = version;
	}

	public void setEdition (String edition)
	{
		this.edition = edition;
	}

	public void setIpBasedSystemUrl (String ipBasedSystemUrl)
	{
		this.ipBasedSystemUrl = ipBasedSystemUrl;
	}

   public String getConfirmMsg()
   {
      return this.confirmMsg;
   }
   /**
    * Size of the cache of last accessed surveys.
    */ 
   public String getCache_size ()
   {
      return this.cacheSize;
   }

	public String getCharacterEncoding ()
	{
		return this.characterEncoding;
	}

	public String getDatabaseProductName ()
	{
		return this.databaseProductName;
	}

	public String getDatabaseProductVersion ()
	{
		return this.databaseProductVersion;
	}

	public String getDatabaseURL ()
	{
		return this.databaseURL;
	}

	public int getDaysUntilExpiration ()
	{
		return this.daysUntilExpiration;
	}

	public String getDaysUntilExpirationMsg ()
	{
		return this.daysUntilExpirationMsg;
	}

	public String getDbversion ()
	{
		return this.dbversion;
	}

	public boolean getIsLite ()
	{
		return this.isLite;
	}

	public int getDriverMajorVersion ()
	{
		return this.driverMajorVersion;
	}

	public int getDriverMinorVersion ()
	{
		return this.driverMinorVersion;
	}

	public String getDriverName ()
	{
		return this.driverName;
	}

	public String getDriverVersion ()
	{
		return this.driverVersion;
	}

   public String getEmailForErrors ()
   {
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

   public String getHostId ()
   {
      return this.hostId;
   }

	public String getJavaVersion ()
	{
		return this.javaVersion;
	}

	public String getJavaVendor ()
	{
		return this.javaVendor;
	}

	public String getLanguage ()
	{
		return this.language;
	}

	public String getLicenseCode ()
	{
		return this.licenseCode;
	}

	public String getMainMailServer ()
	{
		return this.mainMailServer;
	}

	public String getMainMailServerUserName ()
	{
		return this.mainMailServerUserName;
	}

	public String getMainMailServerPassword ()
	{
		return this.mainMailServerPassword;
	}

	public int getMaxStoreAttempt ()
	{
		return this.maxStoreAttempt;
	}

	public String getSecondMailServer () 
	{ return this.secondMailServer; }

	public String getSecondMailServerUserName ()
	{
		return this.secondMailServerUserName;
	}

	public String getSecondMailServerPassword ()
	{
		return this.secondMailServerPassword;
	}

	public String getSystemBaseUrl()
	{
		return this.systemBaseUrl;
	}

   public String getPreferredIP () { return this.preferredIP; }

	public String getVersion ()
	{
		return this.version;
	}

	public String getEdition ()
	{
		return this.edition;
	}	

	public String getIpBasedSystemUrl ()
	{
		return this.ipBasedSystemUrl;
	}

	/**
	 * Returns the stored list itself, or null if setHosts was never called.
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

	public String getLicenseStatusMessage()
	{
		return this.licenseStatusMessage;
	}

	/**
	 * Reports false until setIsLicenseValid(true) is called, matching the field default.
	 */
	public boolean getIsLicenseValid()
	{
		return this.isLicenseValid;
	}

	public void setLicenseStatusMessage(String licenseStatusMessage)
	{
		this.licenseStatusMessage = licenseStatusMessage;
	}	

	public void setIsLicenseValid(boolean isLicenseValid)
	{
		this.isLicenseValid = isLicenseValid;
	}	

	/**
	 * Reports false until setIsCorporate(true) is called.
	 */
	public boolean getIsCorporate()
	{
		return this.isCorporate;
	}

	public void setIsCorporate(boolean isCorporate)
	{
		this.isCorporate = isCorporate;
   }

   /**
    * The property name fromEmail equals the value of FIELD_FROM_EMAIL.
    */
   public String getFromEmail()
	{
		return this.fromEmail;
	}

	public void setFromEmail(String fromEmail)
	{
		this.fromEmail = fromEmail;
	}

   public String getFromName()
	{
		return this.fromName;
	}

	public void setFromName(String fromName)
	{
		this.fromName = fromName;
	}

	public String getClusterTime()
	{
		return this.clusterTime;
	}

	public void setClusterTime(String clusterTime)
	{
		this.clusterTime = clusterTime;
	}

	public String getLocalSystemTime()
	{
		return this.localSystemTime;
	}

	public void setLocalSystemTime(String localSystemTime)
	{
		this.localSystemTime = localSystemTime;
	}

	/**
	 * Returns the list given to setCachedRespondents, or null if none was set.
	 */
	public ArrayList getCachedRespondents()
	{
		return this.cachedRespondents;
	}

	public void setCachedRespondents(ArrayList cachedRespondents)
	{
		this.cachedRespondents = cachedRespondents;
	}

	public ArrayList getScheduledTasks()
	{
		return this.scheduledTasks;
	}

	public void setScheduledTasks(ArrayList scheduledTasks)
	{
		this.scheduledTasks = scheduledTasks;
	}
}
