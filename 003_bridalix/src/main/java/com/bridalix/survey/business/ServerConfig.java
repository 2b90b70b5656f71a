/*
 * Holds server configuration values as plain mutable fields that are set and read through matching
 * accessors. There is no validation, conversion or default beyond Java's own: numbers start at 0,
 * strings at null and the boolean at false. Ports are kept as strings, so any parsing happens in
 * the code that reads them. The host list is the only collection: addHost appends to it, while
 * setHosts replaces it outright with the caller's list.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

/**
 * The ServerConfig objects hold the configuration settings of the server.
 */
public class ServerConfig
{

	/**
	 * Stored exactly as given, with no range check; a value that was never set reads as 0.
	 */
	private int sessionTimeout;
	private String characterEncoding;
	private int maxSessions;
	private String emailForErrors;
	/**
	 * The base URL is kept verbatim; nothing here adds or removes separators or checks its form.
	 */
	private String systemBaseUrl;
	private String databaseUser;
	/**
	 * Any int is accepted; its meaning is decided by the code that reads it.
	 */
	private int errorVisibility;
	/**
	 * Read through getHideSurveysIfNoAccess, not an is-prefixed getter, and false until set.
	 */
	private boolean hideSurveysIfNoAccess;
	private String language;
	private String licenseCode;
	/**
	 * Each of the five main mail fields (server, user name, password, encryption method, port) has
	 * a second-server counterpart of the same type, and each pair is set and read independently.
	 */
	private String mainMailServer;
	private String mainMailServerUserName;
	private String mainMailServerPassword;
	private String mainMailServerEncryptionMethod;
	/**
	 * The port is a String, so a blank or non-numeric value is stored unchanged.
	 */
	private String mainMailServerPort;
	/**
	 * The four paths are plain strings with no separator handling or existence check.
	 */
	private String storagePath;
	private String reportPath;
	private String uploadPath;
	private String tempPath;
	/**
	 * No lower or upper bound is enforced; 0 until set.
	 */
	private int maxStoreAttempt;
	private String secondMailServer;
	private String secondMailServerUserName;
	private String secondMailServerPassword;
	private String secondMailServerEncryptionMethod;
	private String secondMailServerPort;
	/**
	 * Database location and user are only stored here; this class opens no connection.
	 */
	private String databaseUrl;
	private String preferredIP;
	/**
	 * Created eagerly so that addHost works before any setHosts call. addHost fills it with
	 * LicenseInfo entries, but setHosts can put in a raw list of any element type.
	 */
	private ArrayList hosts = new ArrayList();
	
	public void setSessionTimeout( int sessionTimeout )
	{
		this.sessionTimeout = sessionTimeout;
	}
	
	public void setCharacterEncoding( String characterEncoding )
	{
		this.characterEncoding = characterEncoding;
	}
	
	public void setMaxSessions( int maxSessions )
	{
		this.maxSessions = maxSessions;
	}
	
	public void setEmailForErrors( String emailForErrors )
	{
		this.emailForErrors = emailForErrors;
	}

	public void setErrorVisibility( int errorVisibility )
	{
		this.errorVisibility = errorVisibility;
	}
	
	public void setHideSurveysIfNoAccess( boolean hideSurveysIfNoAccess )
	{
		this.hideSurveysIfNoAccess = hideSurveysIfNoAccess;
	}

	public void setLanguage( String language )
	{
		this.language = language;
	}
	
	public void setLicenseCode( String licenseCode )
	{
		this.licenseCode = licenseCode;
	}
	
	public void setMainMailServer( String mainMailServer )
	{
		this.mainMailServer = mainMailServer;
	}
	
	public void setMainMailServerUserName( String mainMailServerUserName )
	{
		this.mainMailServerUserName = mainMailServerUserName;
	}
	
	public void setMainMailServerPassword( String mainMailServerPassword )
	{
		this.mainMailServerPassword = mainMailServerPassword;
	}
	
	public void setMainMailServerEncryptionMethod( String mainMailServerEncryptionMethod )
	{
		this.mainMailServerEncryptionMethod = mainMailServerEncryptionMethod;
	}
	
	public void setMainMailServerPort( String mainMailServerPort )
	{
		this.mainMailServerPort = mainMailServerPort;
	}
	
	public String getStoragePath()
	{
		return this.storagePath;
	}
	
	public void setStoragePath( String storagePath )
	{
		this.storagePath = storagePath;
	}
	
	public String getReportPath()
	{
		return this.reportPath;
	}
	
	public void setReportPath( String reportPath )
	{
		this.reportPath = reportPath;
	}
	
	public String getUploadPath()
	{
		return this.uploadPath;
	}
	
	public void setUploadPath( String uploadPath )
	{
		this.uploadPath = uploadPath;
	}
	
	public String getTempPath()
	{
		return this.tempPath;
	}
	
	public void setTempPath( String tempPath )
	{
		this.tempPath = tempPath;
	}
	
	public void setMaxStoreAttempt( int maxStoreAttempt )
	{
		this.maxStoreAttempt = maxStoreAttempt;
	}
	
	public void setSecondMailServer( String secondMailServer )
	{
		this.secondMailServer = secondMailServer;
	}
	
	public void setSecondMailServerUserName( String secondMailServerUserName )
	{
		this.secondMailServerUserName = secondMailServerUserName;
	}
	
	public void setSecondMailServerPassword( String secondMailServerPassword )
	{
		this.secondMailServerPassword = secondMailServerPassword;
	}
	
	public void setSecondMailServerEncryptionMethod( String secondMailServerEncryptionMethod )
	{
		this.secondMailServerEncryptionMethod = secondMailServerEncryptionMethod;
	}
	
	public void setSecondMailServerPort( String secondMailServerPort )
	{
		this.secondMailServerPort = secondMailServerPort;
	}
	
	public void setSystemBaseUrl( String systemBaseUrl )
	{
		this.systemBaseUrl = systemBaseUrl;
	}

	public void setPreferredIP( String preferredIP )
	{
		this.preferredIP = preferredIP;
	}

	public int getSessionTimeout()
	{
		return this.sessionTimeout;
	}
	
	public String getCharacterEncoding()
	{
		return this.characterEncoding;
	}
	
	public int getMaxSessions()
	{
		return this.maxSessions;
	}
	
	public String getEmailForErrors()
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

	public String getLanguage()
	{
		return this.language;
	}

	public String getLicenseCode()
	{
		return this.licenseCode;
	}
	
	public String getMainMailServer()
	{
		return this.mainMailServer;
	}
	
	public String getMainMailServerUserName()
	{
		return this.mainMailServerUserName;
	}
	
	public String getMainMailServerPassword()
	{
		return this.mainMailServerPassword;
	}
	
	public String getMainMailServerEncryptionMethod()
	{
		return this.mainMailServerEncryptionMethod;
	}
	
	public String getMainMailServerPort()
	{
		return this.mainMailServerPort;
	}
	
	public int getMaxStoreAttempt()
	{
		return this.maxStoreAttempt;
	}
	
	public String getSecondMailServer()
	{
		return this.secondMailServer;
	}
	
	public String getSecondMailServerUserName()
	{
		return this.secondMailServerUserName;
	}
	
	public String getSecondMailServerPassword()
	{
		return this.secondMailServerPassword;
	}
	
	public String getSecondMailServerEncryptionMethod()
	{
		return this.secondMailServerEncryptionMethod;
	}
	
	public String getSecondMailServerPort()
	{
		return this.secondMailServerPort;
	}
	
	public String getSystemBaseUrl()
	{
		return this.systemBaseUrl;
	}

	public String getPreferredIP()
	{
		return this.preferredIP;
	}

	public ArrayList getHosts()
	{
		// Returns the live list rather than a copy, so changes made by callers show up in this
		// configuration.
		return this.hosts;
	}
	
	public void addHost( LicenseInfo hostInfo )
	{
		// If setHosts was last given null, this call throws NullPointerException.
		this.hosts.add( hostInfo );
	}	
	
	public void setHosts( ArrayList hostList )
	{
		// Keeps the caller's list itself, so later edits the caller makes to that list change this
		// configuration too.
		this.hosts = hostList;
	}

	public String getDatabaseUser()
	{
		return this.databaseUser;
	}

	public void setDatabaseUser( String databaseUser )
	{
		this.databaseUser = databaseUser;
	}

	public String getDatabaseUrl()
	{
		return this.databaseUrl;
	}

	public void setDatabaseUrl( String databaseUrl )
	{
		this.databaseUrl = databaseUrl;
	}
}
