/*
 * Reads and writes server configuration for the system record with id 1, using three kinds of
 * data: one settings row, a set of named value rows, and a list of LicenseInfo entries.
 * loadSettings opens a pooled connection and builds a ServerConfig from the five columns of the
 * first result row. It then passes that same connection to loadSettingValues and loadAttributes
 * and closes it only after both return. saveSettings writes the settings row and then calls
 * saveSettingValues on the same connection, which calls clearLicense before inserting value rows.
 * Every statement's SQL text comes from Strings.StringTable, each SQLException is rethrown as
 * SurveyException, and close failures are only logged.
 */
package app.survey.store;

import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.ServerConfig;
import com.bridalix.survey.util.Logger;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SettingsDao
{

	/**
	 * Shared by every method here; the finally blocks log close failures through it as warnings
	 * instead of throwing.
	 */
	protected static Logger log = Logger.getLogger(Strings.StringTable.lookup(426871));
	
	/**
	 * Attribute names for rows in the attribute table; a row is told apart only by its
	 * AttributeName text.
	 */
	private static final String errorVisibilityKey = "err visib";
	private static final String charsetKey = "charset";
	private static final String errorEmailKey = "err email";
	private static final String systemUrlKey = "system url";
	private static final String preferredIpKey = "preferred ip";
	private static final String hideNoAccessKey = "hide no access";
	private static final String maxStoreKey = "max store";
	private static final String dbVersionKey = "dbVersion";
	
	private static final String mainMailUsernameKey = "main mail username";
	private static final String mainMailPasswordKey = "main mail password";
	private static final String mainMailEncryptionKey = "main mail encryption";
	private static final String mainMailPortKey = "main mail port";
	
	private static final String secondMailUsernameKey = "second mail username";
	private static final String secondMailPasswordKey = "second mail password";
	private static final String secondMailEncryptionKey = "second mail encryption";
	private static final String secondMailPortKey = "second mail port";
	
	private static final String emailFromNameKey = "email from name";
	private static final String emailFromAddressKey = "email from address";
	
	private static final String surveyIndexedKey = "survey indexed";
	private static final String folderIndexedKey = "folder indexed";
	private static final String userIndexedKey = "user indexed";
	private static final String indexSettingsChangedKey = "index settings changed";
	
	/**
	 * Both statements address the settings row by SystemInfoId, which is always the last
	 * parameter.
	 */
	private static final String selectSettingsQuery = 
		"SELECT MainMailserver, SecondMailserver, Language, Cache_size, LicenseCode " +
		"FROM OPS_SystemInfo WHERE SystemInfoId = ?";
	private static final String updateSettingsQuery = 
		"UPDATE OPS_SystemInfo SET MainMailserver = ?, SecondMailserver = ?, Language = ?, Cache_size = ?, LicenseCode = ? " +
		"WHERE SystemInfoId = ?";
	
	/**
	 * An attribute row has one column per value type (string, long, big text, float), so a reader
	 * must know which column a given name uses.
	 */
	private static final String insertAttributeQuery = 
		"INSERT INTO OPS_SystemAttribute (SystemAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, "+
			"SystemInfoId) " +
		"VALUES (?, ?, ?, ?, ?, ?, ?) ";
	private static final String selectAttributesQuery = 
		"SELECT SystemAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue "+
		"FROM OPS_SystemAttribute WHERE SystemInfoId = ? ";
	private static final String deleteAttributesQuery = "DELETE FROM OPS_SystemAttribute WHERE SystemInfoId = ? ";
	
	/**
	 * Host rows carry their license data and belong to a SystemInfoId, like attribute rows.
	 */
	private static final String insertHostQuery = 
		"INSERT INTO OPS_Host (HostId, UniqueHostId, IPBasedURL, License, SystemInfoId) VALUES (?, ?, ?, ?, ?) ";
	private static final String selectHostsQuery = 
		"SELECT HostId, UniqueHostId, IPBasedURL, License FROM OPS_Host WHERE SystemInfoId = ? ";
	private static final String deleteHostsQuery = "DELETE FROM OPS_Host WHERE SystemInfoId = ? "; 

	private static final String clearLicenseQuery =
		"UPDATE OPS_SystemInfo SET LicenseCode = null WHERE SystemInfoId = ?";

	
	/**
	 * Returns null when the query finds no row; otherwise the config also holds the named values
	 * and host entries that the two helpers load on the same connection.
	 */
	public ServerConfig loadSettings() throws SurveyException
	{		
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		ServerConfig settings = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();
			if (connection != null)
			{
				statement = connection.prepareStatement(Strings.StringTable.lookup(428842));
				// The system record id is fixed at 1 throughout this class.
				statement.setLong(1, 1);
				resultSet = statement.executeQuery();
				
				// Only the first row is read; a second row with the same id would be ignored.
				if (resultSet.next())
				{
					settings = new ServerConfig();
					settings.setMainMailServer(resultSet.getString(1));
					settings.setSecondMailServer(resultSet.getString(2));
					settings.setLanguage(resultSet.getString(3));
					// The fourth column fills the session timeout, and saveSettings writes the
					// same value back to parameter 4.
					settings.setSessionTimeout(resultSet.getInt(4));
					settings.setLicenseCode(resultSet.getString(5));
				}
			}

			// Both helpers use the open connection and close only their own statements and result
			// sets, so the connection must stay open until they return.
			loadSettingValues(settings, connection);
			loadAttributes(settings, connection);
		}
		catch(SQLException sqlException)
		{
			// The statement goes into the exception as well, and it may still be null if
			// prepareStatement itself failed.
			throw new SurveyException(
				Strings.StringTable.lookup(429132) + sqlException.toString(), statement);
		}
		finally
		{
			// Resources are closed in reverse order of opening, and each close has its own try so
			// that one failure does not skip the rest.
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch(SQLException sqlException) { log.warn(Strings.StringTable.lookup(428960) + sqlException.toString()); }
			}
			if (statement != null)
			{
				try { statement.close(); }
				catch(SQLException sqlException) { log.warn(Strings.StringTable.lookup(429015) + sqlException.toString()); }
			}
			if (connection != null)
			{
				try { connection.close(); }
				catch(SQLException sqlException) { log.warn(Strings.StringTable.lookup(429077) + sqlException.toString()); }
			}
		}
		
		return settings;
	}
	
	/**
	 * Parameter 5 of the update is always bound to null, so the stored code is replaced on every
	 * save, whatever the config object holds.
	 */
	public void saveSettings(ServerConfig settings) throws SurveyException
	{
		Connection connection = null;
		PreparedStatement statement = null;
		try
		{
			connection = ConnectionPoolManager.openConnection();
			if (connection != null)
			{			
				statement = connection.prepareStatement(Strings.StringTable.lookup(428554));
				statement.setString(1, settings.getMainMailServer());
				statement.setString(2, settings.getSecondMailServer());
				statement.setString(3, settings.getLanguage());
				statement.setInt(4, settings.getSessionTimeout());
				statement.setString(5, null);
				statement.setLong(6, 1);
				statement.execute();
			}
			
			// This runs on the same connection before the finally block closes it; a
			// SurveyException thrown here passes through unchanged because only SQLException is
			// caught.
			saveSettingValues(settings, connection);
		}
		catch(SQLException sqlException)
		{
			throw new SurveyException(
				Strings.StringTable.lookup(428810) + sqlException.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try { statement.close(); }
				catch(SQLException sqlException) { log.warn(Strings.StringTable.lookup(428691) + sqlException.toString()); }
			}
			if (connection != null)
			{
				try { connection.close(); }
				catch(SQLException sqlException) { log.warn(Strings.StringTable.lookup(428754) + sqlException.toString()); }
			}
		}
	}
	
	/**
	 * Each row's AttributeName (column 2) is compared with a fixed list of names, and the value
	 * comes from StringValue (column 3) or LongValue (column 4) depending on the setter. Names not
	 * in the list are skipped. If two rows share a name, the later row in result order wins.
	 */
	private void loadSettingValues(ServerConfig settings, Connection connection) throws SurveyException
	{

		PreparedStatement statement = null;
		ResultSet resultSet = null;
		// Counts how many rows set the max store attempt, so that its absence can be detected
		// after the loop.
		int count = 0;

		try
		{		
			statement = connection.prepareStatement(Strings.StringTable.lookup(428261));
			statement.setLong(1, 1);
			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				String key = resultSet.getString(2);
				
				if (key.equals(Strings.StringTable.lookup(427592))){
					
					// For integer settings, getInt returns 0 when LongValue is SQL NULL.
					settings.setErrorVisibility(resultSet.getInt(4)); 
				
				} else if(key.equals(Strings.StringTable.lookup(427671))) {
					
					settings.setCharacterEncoding(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427637))){
					
					settings.setEmailForErrors(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427647))){
					
					settings.setSystemBaseUrl(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427658))){
					
					settings.setPreferredIP(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427622))) {
					
					// The flag is true only when StringValue equals the looked-up text exactly;
					// saveSettingValues stores this flag as the text of the boolean.
					settings.setHideSurveysIfNoAccess(resultSet.getString(3).equals(Strings.StringTable.lookup(68888)) ? true : false);
					
				}
				else if (key.equals(Strings.StringTable.lookup(427602))){
					
					settings.setMaxStoreAttempt(resultSet.getInt(4));
					// This is the only branch that changes count.
					count++;
					
				}
				else if (key.equals(Strings.StringTable.lookup(427612))){
					
					settings.setMaxSessions(resultSet.getInt(4));
					
				}
				else if(key.equals(Strings.StringTable.lookup(427679))){
					
					settings.setMainMailServerUserName(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427698))){
					
					settings.setMainMailServerPassword(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427717))){
					
					settings.setMainMailServerEncryptionMethod(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427738))){
					
					settings.setMainMailServerPort(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427753))){
					
					settings.setSecondMailServerUserName(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427774))) {
					
					settings.setSecondMailServerPassword(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427795))){
					
					settings.setSecondMailServerEncryptionMethod(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427818))){
					
					settings.setSecondMailServerPort(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427835))){
					
					settings.setDatabaseUrl(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427851))){
					
					settings.setDatabaseUser(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427870))){
					
					settings.setStoragePath(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427885))) {
					
					settings.setReportPath(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427900))) {
					
					settings.setUploadPath(resultSet.getString(3));
					
				}
				else if (key.equals(Strings.StringTable.lookup(427913))){ 
					
					settings.setTempPath(resultSet.getString(3));
					
				}
			}
				
				
			// With no stored row, the max store attempt defaults to 5, whatever the config held
			// before.
			if (count == 0)
			{
				settings.setMaxStoreAttempt(5);
			}
		}
		catch(SQLException sqlException)
		{
			throw new SurveyException(
				Strings.StringTable.lookup(428522) + sqlException.toString(), statement);
		}
		finally
		{
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(428400) + exception.getMessage()); }
			}			
			if (statement != null)
			{
				try { statement.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(428457) + exception.getMessage()); }
			}		
		}
	}

	/**
	 * Each result row becomes a new LicenseInfo built from its first four string columns, and the
	 * entries are added to the config in result order. No rows leaves the config's host list as it
	 * was.
	 */
	private void loadAttributes(ServerConfig settings, Connection connection) throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try
		{	
			statement = connection.prepareStatement(Strings.StringTable.lookup(428035));
			statement.setLong(1, 1);
			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				LicenseInfo licInfo = new LicenseInfo();
				licInfo.setHostId(resultSet.getString(1));
				licInfo.setInstallId(resultSet.getString(2));
				licInfo.setOwner(resultSet.getString(3));
				licInfo.setLicenseKey(resultSet.getString(4));
				settings.addHost(licInfo);
			}			
		}
		catch(SQLException sqlException)
		{
			throw new SurveyException(
				Strings.StringTable.lookup(428234) + sqlException.toString(), statement);
		}
		finally
		{
			if (resultSet != null)
			{
				try { resultSet.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(428122) + exception.getMessage()); }
			}		
			if (statement != null)
			{
				try { statement.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(428174) + exception.getMessage()); }
			}
		}
	}
	
	/**
	 * All inserts reuse one prepared statement. JDBC keeps parameter values between executions, so
	 * each row sets only the parameters that change; the others keep the last value bound. For
	 * example, the big-text column stays null and the float column stays 0.0 for every row, and
	 * LongValue stays 0 from the flag row onward.
	 */
	private void saveSettingValues(ServerConfig settings, Connection connection) throws SurveyException
	{
		PreparedStatement statement = null;
		try
		{
			// Runs on the same connection before any insert, so the update takes effect together
			// with the new value rows.
			clearLicense(1, connection);
			statement = connection.prepareStatement(Strings.StringTable.lookup(427431));
			// Parameter 7 (system id) is bound once and stays 1 for every insert.
			statement.setLong(7, 1);

			// Each row draws a fresh id from SequenceGenerator on this connection, so rows skipped
			// below use no id.
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427592));
			// StringValue is null for the three numeric rows that follow; only LongValue carries
			// their value.
			statement.setString(3, null);
			statement.setLong(4, settings.getErrorVisibility());
			statement.setString(5, null);
			statement.setDouble(6, 0.0d);
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427602));
			statement.setLong(4, settings.getMaxStoreAttempt());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427612));
			statement.setLong(4, settings.getMaxSessions());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427622));
			// Concatenation stores the boolean as the text true or false. LongValue is reset to 0
			// here, and that 0 is kept by every later string row.
			statement.setString(3, "" + settings.getHideSurveysIfNoAccess());
			statement.setLong(4, 0);
			statement.execute();
	
				
			// The three optional strings are written only when they are non-null and not blank
			// after trimming, so a blank value adds no row at all.
			String value = settings.getEmailForErrors();
			if (value != null && !value.trim().equals(""))
			{
				statement.setLong(1, SequenceGenerator.nextId(connection, 41));
				statement.setString(2, Strings.StringTable.lookup(427637));
				statement.setString(3, value);
				statement.execute();
			}
			
			value = settings.getSystemBaseUrl();
			if (value != null && !value.trim().equals(""))
			{
				statement.setLong(1, SequenceGenerator.nextId(connection, 41));
				statement.setString(2, Strings.StringTable.lookup(427647));
				statement.setString(3, value);
				statement.execute();
			}

			value = settings.getPreferredIP();
			if (value != null && !value.trim().equals(""))
			{
				statement.setLong(1, SequenceGenerator.nextId(connection, 41));
				statement.setString(2, Strings.StringTable.lookup(427658));
				statement.setString(3, value);
				statement.execute();
			}
		
			// From here on, every string value is inserted unconditionally, even when null; with
			// no row, load would leave that field unset.
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427671));
			statement.setString(3, settings.getCharacterEncoding());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427679));
			statement.setString(3, settings.getMainMailServerUserName());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427698));
			statement.setString(3, settings.getMainMailServerPassword());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427717));
			statement.setString(3, settings.getMainMailServerEncryptionMethod());
			statement.execute();
	
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427738));
			statement.setString(3, settings.getMainMailServerPort());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427753));
			statement.setString(3, settings.getSecondMailServerUserName());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427774));
			statement.setString(3, settings.getSecondMailServerPassword());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427795));
			statement.setString(3, settings.getSecondMailServerEncryptionMethod());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427818));
			statement.setString(3, settings.getSecondMailServerPort());
			statement.execute();

			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427835));
			statement.setString(3, settings.getDatabaseUrl());
			statement.execute();
				
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427851));
			statement.setString(3, settings.getDatabaseUser());
			statement.execute();
	
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427870));
			statement.setString(3, settings.getStoragePath());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427885));
			statement.setString(3, settings.getReportPath());
			statement.execute();
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427900));
			statement.setString(3, settings.getUploadPath());
			statement.execute(); 
			
			statement.setLong(1, SequenceGenerator.nextId(connection, 41));
			statement.setString(2, Strings.StringTable.lookup(427913));
			statement.setString(3, settings.getTempPath());
			statement.execute();
		
		}
		catch(SQLException sqlException)
		{
			throw new SurveyException(
				Strings.StringTable.lookup(428002) + sqlException.toString(), statement);
		}
		finally
		{
			if (statement != null)
			{
				try { statement.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(427936) + exception.getMessage()); }
			}
		}
	}

	/**
	 * Rebuilds the host list for system id 1. It uses the caller's connection when one is given,
	 * otherwise it opens one and closes it at the end. Elements are cast to LicenseInfo, so any
	 * other element type causes a ClassCastException, which is not wrapped.
	 */
	public void saveHosts(ArrayList hostInfo, Connection connection) throws SurveyException
	{
		PreparedStatement statement = null;
		boolean openedConnection = false;
		
		try
        {
        	// Tracks ownership so that a connection supplied by the caller is never closed here.
        	if (connection == null)
        	{
        		connection = ConnectionPoolManager.openConnection();
        		openedConnection = true;
        	}
        	
			// The two id-1 statements run before any insert and each is closed right away, so the
			// next prepare does not leave the old statement open.
			statement = connection.prepareStatement(Strings.StringTable.lookup(427074));
			statement.setLong(1, 1);
			statement.execute();
			statement.close();
			// Nulling the reference after close stops the finally block from closing it a second
			// time.
			statement = null;
			
			statement = connection.prepareStatement(Strings.StringTable.lookup(427142));
			statement.setLong(1, 1);
			statement.execute();
			statement.close();
			statement = null;
			
			// A null list still runs both statements above and then inserts nothing.
			if (hostInfo != null)
			{
				statement = connection.prepareStatement(Strings.StringTable.lookup(427187));
				for (int i = 0; i < hostInfo.size(); i++)
				{
					LicenseInfo info = (LicenseInfo) hostInfo.get(i);
					String value = info.getLicenseKey();
					// Entries whose license key is null or blank are skipped and not stored. The
					// host, install and owner values of stored entries are bound as they are,
					// including nulls.
					if (value != null && !value.trim().equals(""))
					{
						statement.setString(1, info.getHostId());
						statement.setString(2, info.getInstallId());
						statement.setString(3, info.getOwner());
						statement.setString(4, value);
						statement.setLong(5, 1);
						statement.execute();
					}
				}
			}
        }
		catch(SQLException sqlException)
		{
			throw new SurveyException(
				Strings.StringTable.lookup(427403) + sqlException.toString(), statement);
		}
        finally
        {
			if (statement != null)
			{
				try { statement.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(427290) + exception.getMessage()); }
			}
        	// Closes the connection only when this method opened it; otherwise the caller keeps
        	// ownership.
        	if (openedConnection && connection != null)
        	{
				try { connection.close(); }
				catch(SQLException sqlException) { log.warn(Strings.StringTable.lookup(427351) + sqlException.toString()); }
        	}
        }
	}

	/**
	 * Binds the given id to the statement from the string table and runs it on the caller's
	 * connection, which stays open. Only the statement is closed here.
	 */
	private void clearLicense(long systemInfoId, Connection connection) throws SurveyException
	{
		PreparedStatement statement = null;
		
		try
        {
			statement = connection.prepareStatement(Strings.StringTable.lookup(426917));
			statement.setLong(1, systemInfoId);
			statement.execute();
        }
		catch(SQLException sqlException)
		{
			throw new SurveyException(
				Strings.StringTable.lookup(427040) + sqlException.toString(), statement);
		}
        finally
        {
			if (statement != null)
			{
				try { statement.close(); }
				catch(Exception exception) { log.warn(Strings.StringTable.lookup(426973) + exception.getMessage()); }
			}
        }
	}
}
