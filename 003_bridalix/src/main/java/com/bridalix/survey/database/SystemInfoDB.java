/*
 * Reads and writes the one system configuration record (SystemInfoId 1), along with its name/value
 * attribute rows and its host license rows, and maps them to and from a ServerConfig.
 * getSystemInfo reads the main row first. Only if that row exists does it fill the attributes and
 * hosts, using the same pooled connection. saveSystemInfo updates the main row and then replaces
 * all attribute rows by deleting and reinserting them. Host rows are replaced separately through
 * storeHosts. SQL failures while running statements are wrapped in PersistenceException, and
 * failures while closing are only logged.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.ServerConfig;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SystemInfoDB {

  /**
   * Used only to warn when closing a ResultSet, statement or connection fails; those failures
   * never reach the caller.
   */
  protected static Logger log = Logger.getLogger("com.bridalix.survey.database.SystemInfoDB");

  // attribute names
  private final static String ATTR_ERROR_VISIBILITY = "err visib";
  
  /**
   * These strings are the AttributeName keys in OPS_SystemAttribute. loadAttributes matches them
   * with case-sensitive equals, so renaming one leaves rows already stored under the old name
   * unread.
   */
  private final static String ATTR_CHARSET = "charset";

  private final static String ATTR_ERROR_EMAIL = "err email";

  private final static String ATTR_SYSTEM_URL = "system url";

  private final static String ATTR_PREFERRED_IP = "preferred ip";
  
  private final static String ATTR_HIDE_NO_ACCESS = "hide no access";

  private final static String ATTR_MAX_STORE = "max store";

  /**
   * Stored in LongValue from getMaxSessions and read back into setMaxSessions.
   */
  private final static String ATTR_DB_VERSION = "dbVersion";

  private final static String ATTR_MAIN_MAIL_USERNAME = "main mail username";

  private final static String ATTR_MAIN_MAIL_PASSWORD = "main mail password";

  private final static String ATTR_MAIN_MAIL_ENCRYPTION = "main mail encryption";
  
  private final static String ATTR_MAIN_MAIL_PORT = "main mail port";

  private final static String ATTR_SECOND_MAIL_USERNAME = "second mail username";

  private final static String ATTR_SECOND_MAIL_PASSWORD = "second mail password";

  private final static String ATTR_SECOND_MAIL_ENCRYPTION = "second mail encryption";
  
  private final static String ATTR_SECOND_MAIL_PORT = "second mail port";

  /**
   * Both directions carry this attribute through the databaseUrl property, and the next key
   * through databaseUser.
   */
  private final static String ATTR_EMAIL_FROM_NAME = "email from name";

  private final static String ATTR_EMAIL_FROM_ADDRESS = "email from address";

  /**
   * loadAttributes and storeAttributes spell these four names as literals rather than using the
   * constants, so changing a constant alone changes neither reading nor writing.
   */
  private final static String ATTR_SURVEY_INDEXED = "survey indexed";

  private final static String ATTR_FOLDER_INDEXED = "folder indexed";

  private final static String ATTR_USER_INDEXED = "user indexed";

  private final static String ATTR_INDEX_SETTINGS_CHANGED = "index settings changed";

  /**
   * getSystemInfo reads the columns by position 1 to 5 in this order, and Cache_size lands in
   * sessionTimeout.
   */
  private final static String SELECT_SYSTEM_INFO_SQL = 
      new StringBuffer().append("SELECT MainMailserver, SecondMailserver, ").
                         append("Language, Cache_size, LicenseCode ").
                         append("FROM OPS_SystemInfo ").
                         append("WHERE SystemInfoId = ?").toString();

  /**
   * Parameters 1 to 5 are the column values and 6 is the row id; saveSystemInfo always binds null
   * for LicenseCode.
   */
  private final static String UPDATE_SYSTEM_INFO_SQL = 
      new StringBuffer().append("UPDATE OPS_SystemInfo SET ").
                         append("MainMailserver = ?, SecondMailserver = ?, ").
                         append("Language = ?, Cache_size = ?, LicenseCode = ? ").
                         append("WHERE SystemInfoId = ?").toString();

  /**
   * Each insert fills one value column by purpose: 3 for text, 4 for numbers, 5 and 6 for the
   * big-text and float columns. Parameter 7 ties the row to the system record.
   */
  private final static String INSERT_ATTRIBUTE_SQL = 
      new StringBuffer().append("INSERT INTO OPS_SystemAttribute (SystemAttributeId, ").
                         append("AttributeName, StringValue, LongValue, ").
                         append("BigTextValue, FloatValue, SystemInfoId) ").
                         append("VALUES (?, ?, ?, ?, ?, ?, ?) ").toString();

  /**
   * Only positions 2 (name), 3 (string) and 4 (long) are read back; the id, BigTextValue and
   * FloatValue columns are selected but ignored.
   */
  private final static String SELECT_ATTRIBUTES_SQL = new StringBuffer().append("SELECT SystemAttributeId, ").append("AttributeName, StringValue, LongValue, ").append("BigTextValue, FloatValue ").append("FROM OPS_SystemAttribute ").append("WHERE SystemInfoId = ? ").toString();

  private final static String DELETE_ATTRIBUTES_SQL = "DELETE FROM OPS_SystemAttribute WHERE SystemInfoId = ? ";

  /**
   * IPBasedURL holds the host's owner value; see loadHosts for the reverse mapping.
   */
  private final static String INSERT_HOST_SQL = new StringBuffer().append("INSERT INTO OPS_Host (HostId, ").append("UniqueHostId, IPBasedURL, License, SystemInfoId) ").append("VALUES (?, ?, ?, ?, ?) ").toString();

  private final static String SELECT_HOSTS_SQL = new StringBuffer().append("SELECT HostId, ").append("UniqueHostId, IPBasedURL, License ").append("FROM OPS_Host ").append("WHERE SystemInfoId = ? ").toString();

  private final static String DELETE_HOSTS_SQL = "DELETE FROM OPS_Host WHERE SystemInfoId = ? ";

  /**
   * Run by storeHosts before the host rows are replaced.
   */
  private final static String CLEAR_LICENSE_CODE_SQL = "UPDATE OPS_SystemInfo SET LicenseCode = null WHERE SystemInfoId = ?";

  /**
   * Returns null when the pool hands out no connection or when no row with id 1 exists. In those
   * cases attributes and hosts are not loaded at all.
   */
  public ServerConfig getSystemInfo()
      throws PersistenceException {
    Connection con = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    ServerConfig sc = null;
    try {
      con = ConnectionPool2.getConnection();
      if (con != null) {
        ps = con.prepareStatement(SELECT_SYSTEM_INFO_SQL);
        // The configuration always lives in row 1.
        ps.setLong(1, 1);
        rs = ps.executeQuery();
        if (rs.next()) {
          sc = new ServerConfig();
          sc.setMainMailServer(rs.getString(1));
          sc.setSecondMailServer(rs.getString(2));
          sc.setLanguage(rs.getString(3));
          sc.setSessionTimeout(rs.getInt(4));
          sc.setLicenseCode(rs.getString(5));
        }
      }

      // The attributes and hosts are loaded here, before the finally block closes con, because
      // both helpers borrow it without closing it.
      if (sc != null) {
        loadAttributes(sc, con);
        loadHosts(sc, con);
      }
    } catch (SQLException e) {
      // The failing statement is passed along with the message. A failure inside a helper already
      // arrives as PersistenceException and is not caught here.
      throw new PersistenceException("SystemInfoDB.getSystemInfo(): " + e.toString(), ps);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          log.warn("SystemInfoDB.getSystemInfo(): Cannot close ResultSet \n" + e.toString());
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (SQLException e) {
          log.warn("SystemInfoDB.getSystemInfo(): Cannot close PreparedStatement\n" + e.toString());
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException e) {
          log.warn("SystemInfoDB.getSystemInfo(): Cannot close Connection\n" + e.toString());
        }
      }
    }
    // Resources are closed in reverse order of opening before sc is returned, and each close
    // failure is logged independently so the later ones still run.
    return sc;
  }

  /**
   * Declares no checked exception, yet an SQL failure still reaches the caller as
   * PersistenceException through sneakyThrow.
   */
  public void saveSystemInfo(ServerConfig sc) {
    try {
      Connection con = null;
      PreparedStatement insertStatement = null;
      try {
        con = ConnectionPool2.getConnection();
        if (con != null) {
          insertStatement = con.prepareStatement(UPDATE_SYSTEM_INFO_SQL);
          insertStatement.setString(1, sc.getMainMailServer());
          insertStatement.setString(2, sc.getSecondMailServer());
          insertStatement.setString(3, sc.getLanguage());
          insertStatement.setInt(4, sc.getSessionTimeout());
          // Saving always wipes LicenseCode, whatever the ServerConfig holds.
          insertStatement.setString(5, null);
          insertStatement.setLong(6, 1);
          insertStatement.execute();
        }
        // Runs even when no connection was obtained, and reuses the same connection when there is
        // one.
        storeAttributes(sc, con);
      } catch (SQLException e) {
        // Caught by the outer Throwable handler and rethrown unchanged.
        throw new PersistenceException("SystemInfoDB.saveSystemInfo(): " + e.toString(), insertStatement);
      } finally {
        if (insertStatement != null) {
          try {
            insertStatement.close();
          } catch (SQLException e) {
            log.warn("SystemInfoDB.saveSystemInfo():Cannot close PreparedStatement\n " + e.toString());
          }
        }
        if (con != null) {
          try {
            con.close();
          } catch (SQLException e) {
            log.warn("SystemInfoDB.saveSystemInfo(): Cannot close Connection\n" + e.toString());
          }
        }
      }
    } catch (Throwable t) {
      // sneakyThrow rethrows the original object unchanged, so callers can still catch
      // PersistenceException by type.
      throw sneakyThrow(t);
    }
  }

  /**
   * Applies each attribute row to sc by name. Unrecognised names are skipped, and a name appearing
   * twice leaves the value of the last row returned.
   */
  private void loadAttributes(ServerConfig sc, Connection con)
      throws PersistenceException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    // Counts every row, recognised or not, for the default below.
    int count = 0;
    try {
      ps = con.prepareStatement(SELECT_ATTRIBUTES_SQL);
      ps.setLong(1, 1);
      rs = ps.executeQuery();
      while (rs.next()) {
        count++;
        String attributeName = rs.getString(2);
        // Numeric settings come from LongValue (column 4) and text settings from StringValue
        // (column 3). Hide-no-access is true only when the text is exactly "true", so "TRUE" or
        // "yes" gives false.
        if (attributeName.equals(ATTR_ERROR_VISIBILITY))
          sc.setErrorVisibility(rs.getInt(4));
        else if (attributeName.equals(ATTR_CHARSET))
          sc.setCharacterEncoding(rs.getString(3));
        else if (attributeName.equals(ATTR_ERROR_EMAIL))
          sc.setEmailForErrors(rs.getString(3));
        else if (attributeName.equals(ATTR_SYSTEM_URL))
	  sc.setSystemBaseUrl(rs.getString(3));
	else if (attributeName.equals(ATTR_PREFERRED_IP))
	  sc.setPreferredIP(rs.getString(3));
	else if (attributeName.equals(ATTR_HIDE_NO_ACCESS))
	  sc.setHideSurveysIfNoAccess(rs.getString(3).equals("true"));
        else if (attributeName.equals(ATTR_MAX_STORE))
          sc.setMaxStoreAttempt(rs.getInt(4));
        else if (attributeName.equals(ATTR_MAIN_MAIL_USERNAME))
          sc.setMainMailServerUserName(rs.getString(3));
        else if (attributeName.equals(ATTR_MAIN_MAIL_PASSWORD))
          sc.setMainMailServerPassword(rs.getString(3));
        else if (attributeName.equals(ATTR_MAIN_MAIL_ENCRYPTION))
          sc.setMainMailServerEncryptionMethod(rs.getString(3));  
        else if (attributeName.equals(ATTR_MAIN_MAIL_PORT))
          sc.setMainMailServerPort(rs.getString(3));
        else if (attributeName.equals(ATTR_SECOND_MAIL_USERNAME))
          sc.setSecondMailServerUserName(rs.getString(3));
        else if (attributeName.equals(ATTR_SECOND_MAIL_PASSWORD))
          sc.setSecondMailServerPassword(rs.getString(3));
        else if (attributeName.equals(ATTR_SECOND_MAIL_ENCRYPTION))
          sc.setSecondMailServerEncryptionMethod(rs.getString(3));
        else if (attributeName.equals(ATTR_SECOND_MAIL_PORT))
          sc.setSecondMailServerPort(rs.getString(3));
        else if (attributeName.equals(ATTR_EMAIL_FROM_NAME))
          sc.setDatabaseUrl(rs.getString(3));
        else if (attributeName.equals(ATTR_EMAIL_FROM_ADDRESS))
          sc.setDatabaseUser(rs.getString(3));
        else if (attributeName.equals("survey indexed"))
          sc.setStoragePath(rs.getString(3));
        else if (attributeName.equals("folder indexed"))
          sc.setReportPath(rs.getString(3));
        else if (attributeName.equals("user indexed"))
          sc.setUploadPath(rs.getString(3));
        else if (attributeName.equals("index settings changed"))
          sc.setTempPath(rs.getString(3));
        else if (attributeName.equals(ATTR_DB_VERSION))
          sc.setMaxSessions(rs.getInt(4));
      }
      // With no attribute rows at all, for example on a fresh database, maxStoreAttempt defaults
      // to 5. If even one row exists and it lacks max store, no default is applied.
      if (count == 0)
        sc.setMaxStoreAttempt(5);
    } catch (SQLException e) {
      throw new PersistenceException("SystemInfoDB.loadAttributes(): " + e.toString(), ps);
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (Exception e) {
          log.warn("SystemInfoDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage());
        }
      if (ps != null)
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("SystemInfoDB.loadAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
        }
    }
  }

  /**
   * Appends one LicenseInfo per host row in query order, and adds to whatever hosts sc already
   * holds. The mapping is HostId to hostId, UniqueHostId to installId, IPBasedURL to owner, and
   * License to licenseKey.
   */
  private void loadHosts(ServerConfig sc, Connection con)
      throws PersistenceException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = con.prepareStatement(SELECT_HOSTS_SQL);
      ps.setLong(1, 1);
      rs = ps.executeQuery();
      while (rs.next()) {
        LicenseInfo host = new LicenseInfo();
        host.setHostId(rs.getString(1));
        host.setInstallId(rs.getString(2));
        host.setOwner(rs.getString(3));
        host.setLicenseKey(rs.getString(4));
        sc.addHost(host);
      }
    } catch (SQLException e) {
      throw new PersistenceException("SystemInfoDB.loadHosts(): " + e.toString(), ps);
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (Exception e) {
          log.warn("SystemInfoDB.loadHosts(): Cannot close ResultSet\n: " + e.getMessage());
        }
      if (ps != null)
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("SystemInfoDB.loadHosts(): Cannot close PreparedStatement\n: " + e.getMessage());
        }
    }
  }

  /**
   * Replaces every attribute of row 1. One prepared insert is reused for all attributes, with
   * parameters rebound between executions.
   */
  private void storeAttributes(ServerConfig sc, Connection con)
      throws PersistenceException {
    PreparedStatement ps = null;
    try {
      // The delete runs first, so the inserts cannot leave two rows with the same name. A failure
      // partway through leaves only the rows inserted so far.
      deleteAttributes(1, con);
      ps = con.prepareStatement(INSERT_ATTRIBUTE_SQL);
      // JDBC keeps bound parameters across executions, so this system id, and the nulls and 0.0
      // bound for columns 3, 5 and 6 in the first row, carry into every later row unless rebound.
      ps.setLong(7, 1);
      // Each row takes a fresh id from SequenceManager on the same connection.
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_ERROR_VISIBILITY);
      ps.setString(3, null);
      ps.setLong(4, sc.getErrorVisibility());
      ps.setString(5, null);
      ps.setDouble(6, 0.0D);
      ps.execute();
      // Columns 3, 5 and 6 keep the values from the error-visibility row, so this row stores null
      // text.
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_MAX_STORE);
      ps.setLong(4, sc.getMaxStoreAttempt());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_DB_VERSION);
      ps.setLong(4, sc.getMaxSessions());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_HIDE_NO_ACCESS);
      // The boolean is stored as the text "true" or "false", which is what loadAttributes compares
      // against.
      ps.setString(3, sc.getHideSurveysIfNoAccess()+"");
      // Resets the long column. From here on, every text attribute stores LongValue 0.
      ps.setLong(4, 0);
      ps.execute();
      // These three text attributes are skipped when null or blank, so no row exists for them and
      // loading leaves the ServerConfig's own value untouched. For example, an error email of "  "
      // writes nothing.
      String emailFromErrs = sc.getEmailForErrors();
      if (emailFromErrs != null && !emailFromErrs.trim().equals("")) {
        ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
        ps.setString(2, ATTR_ERROR_EMAIL);
        ps.setString(3, emailFromErrs);
        ps.execute();
      }
      String emailFromMaina = sc.getSystemBaseUrl();
      if (emailFromMaina != null && !emailFromMaina.trim().equals("")) {
        ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
        ps.setString(2, ATTR_SYSTEM_URL);
        ps.setString(3, emailFromMaina);
        ps.execute();
      }
      String preferredIP = sc.getPreferredIP();
      if (preferredIP != null && !preferredIP.trim().equals("")) {
        ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
        ps.setString(2, ATTR_PREFERRED_IP);
        ps.setString(3, preferredIP);
        ps.execute();
      }
      // From here on, rows are always written, even when the getter returns null.
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_CHARSET);
      ps.setString(3, sc.getCharacterEncoding());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_MAIN_MAIL_USERNAME);
      ps.setString(3, sc.getMainMailServerUserName());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_MAIN_MAIL_PASSWORD);
      ps.setString(3, sc.getMainMailServerPassword());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_MAIN_MAIL_ENCRYPTION);
      ps.setString(3, sc.getMainMailServerEncryptionMethod());
      ps.execute();  
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_MAIN_MAIL_PORT);
      ps.setString(3, sc.getMainMailServerPort());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_SECOND_MAIL_USERNAME);
      ps.setString(3, sc.getSecondMailServerUserName());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_SECOND_MAIL_PASSWORD);
      ps.setString(3, sc.getSecondMailServerPassword());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_SECOND_MAIL_ENCRYPTION);
      ps.setString(3, sc.getSecondMailServerEncryptionMethod());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_SECOND_MAIL_PORT);
      ps.setString(3, sc.getSecondMailServerPort());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_EMAIL_FROM_NAME);
      ps.setString(3, sc.getDatabaseUrl());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, ATTR_EMAIL_FROM_ADDRESS);
      ps.setString(3, sc.getDatabaseUser());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, "survey indexed");
      ps.setString(3, sc.getStoragePath());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, "folder indexed");
      ps.setString(3, sc.getReportPath());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, "user indexed");
      ps.setString(3, sc.getUploadPath());
      ps.execute();
      ps.setLong(1, SequenceManager.nextIdWithConnection(con, 41));
      ps.setString(2, "index settings changed");
      // The last of the four literal-named rows; the temp path is stored under the "index settings
      // changed" key.
      ps.setString(3, sc.getTempPath());
      
      ps.execute();
    } catch (SQLException e) {
      throw new PersistenceException("SystemInfoDB.storeAttributes(): " + e.toString(), ps);
    } finally {
      if (ps != null)
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("SystemInfoDB.storeAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
        }
    }
  }

  /**
   * Replaces the host license rows. It uses con when given one and leaves it open; otherwise it
   * takes a pooled connection and closes it itself.
   */
  public void storeHosts(ArrayList hosts, Connection con) {
    try {
      PreparedStatement ps = null;
      // Records ownership so the finally block closes only a connection opened here.
      boolean closeCon = false;
      try {
        if (con == null) {
          con = ConnectionPool2.getConnection();
          closeCon = true;
        }
        // The license code is cleared and the old hosts deleted before any insert, so the stored
        // set ends up exactly matching the list.
        ps = con.prepareStatement(CLEAR_LICENSE_CODE_SQL);
        ps.setLong(1, 1);
        ps.execute();
        ps.close();
        ps = null;
        // ps is closed and nulled after each step so that the finally block never closes a
        // statement twice.
        ps = con.prepareStatement(DELETE_HOSTS_SQL);
        ps.setLong(1, 1);
        ps.execute();
        ps.close();
        ps = null;
        // A null list clears every host. An empty list has the same effect.
        if (hosts != null) {
          ps = con.prepareStatement(INSERT_HOST_SQL);
          for (int i = 0; i < hosts.size(); i++) {
            LicenseInfo host = (LicenseInfo) hosts.get(i);
            String licCode = host.getLicenseKey();
            // A host with a null or blank license key is skipped, so it vanishes from storage. For
            // example, with three hosts where one key is "", two rows are written.
            if (licCode == null || licCode.trim().equals(""))
              continue;
            // No id is drawn from SequenceManager here; HostId comes straight from the
            // LicenseInfo.
            ps.setString(1, host.getHostId());
            ps.setString(2, host.getInstallId());
            ps.setString(3, host.getOwner());
            ps.setString(4, licCode);
            ps.setLong(5, 1);
            ps.execute();
          }
        }
      } catch (SQLException e) {
        throw new PersistenceException("SystemInfoDB.storeHosts(): " + e.toString(), ps);
      } finally {
        if (ps != null)
          try {
            ps.close();
          } catch (Exception e) {
            log.warn("SystemInfoDB.storeHosts(): Cannot close PreparedStatement\n: " + e.getMessage());
          }
        // A connection the caller supplied stays open so the caller can keep using it.
        if (closeCon && con != null)
          try {
            con.close();
          } catch (SQLException e) {
            log.warn("SystemInfoDB.storeHosts(): Cannot close Connection\n" + e.toString());
          }
      }
    } catch (Throwable t) {
      // Any failure rethrows unchecked, including ClassCastException from a list element that is
      // not a LicenseInfo.
      throw sneakyThrow(t);
    }
  }

  /**
   * Removes all attribute rows of the given system record without closing con, which belongs to
   * the caller.
   */
  private void deleteAttributes(long sysinfoId, Connection con)
      throws PersistenceException {
    PreparedStatement ps = null;
    try {
      ps = con.prepareStatement(DELETE_ATTRIBUTES_SQL);
      ps.setLong(1, sysinfoId);
      ps.execute();
    } catch (SQLException e) {
      throw new PersistenceException("SystemInfoDB.deleteAttributes(): " + e.toString(), ps);
    } finally {
      if (ps != null)
        try {
          ps.close();
        } catch (Exception e) {
          log.warn("SystemInfoDB.deleteAttributes(): Cannot close PreparedStatement\n: " + e.getMessage());
        }
    }
  }

  // rethrows checked exceptions from methods that do not declare them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Because T is erased, this cast performs no check and the original throwable is thrown as is;
    // the return type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }
}
