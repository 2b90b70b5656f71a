/*
 * Loads and saves the single system configuration record, id 1, with its name-value attribute rows
 * and its host license rows. loadSystemInfo reads the main row and then fills the same
 * ServerConfig from attributes and hosts over one shared connection. saveSystemInfo writes the
 * main row and then rebuilds the attributes by deleting them and inserting one row per setting;
 * replaceHosts does the same for hosts on a caller's connection or its own. Private helpers use
 * the caller's connection and close only their own statements and result sets. SQL text comes from
 * StringTable by numeric key.
 */
package app.survey.store;

import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.ServerConfig;
import com.bridalix.survey.util.Logger;

import app.strings.StringTable;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SystemInfoDao {
	
	private static final Logger log = Logger.getLogger(StringTable.get(3181));;
	private final String selectSystemInfoSql = StringTable.get(374189);
	private final String insertSystemInfoSql = StringTable.get(373890);
	
	/**
	 * Returns null when the pool gives no connection or no row with id 1 exists; attributes and
	 * hosts are then not read. Otherwise columns 1 to 5 build the config, and applyAttributes and
	 * loadHosts complete it before the finally block closes the connection they share.
	 */
	public ServerConfig loadSystemInfo() throws SurveyException {
		Connection con = null;
		PreparedStatement selectprep = null;
		ResultSet rs = null;
		ServerConfig ui = null;
		try {
			// Select the system info from database
			con = ConnectionPoolManager.openConnection();
			if (con != null) {	
				selectprep = con.prepareStatement(selectSystemInfoSql);
				selectprep.setLong(1, 1);

				rs = selectprep.executeQuery();
				if (rs.next()) {
					ui = new ServerConfig();
					ui.setMainMailServer(rs.getString(1));
					ui.setSecondMailServer(rs.getString(2));
					ui.setLanguage(rs.getString(3));
					ui.setSessionTimeout(rs.getInt(4));
					ui.setLicenseCode(rs.getString(5));
				}
			}
			// Select the system info attributes from database
			if (ui != null)
				applyAttributes(ui, con);
			
			if (ui != null)
				loadHosts(ui, con);

		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(374317) + ex.toString(), selectprep);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException ex1) {
					log.warn(StringTable.get(374348) + ex1.toString());
				}
			if (selectprep != null)
				try {
					selectprep.close();
				} catch (SQLException ex2) {
					log.warn(StringTable.get(374403)
							+ ex2.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException ex3) {
					log.warn(StringTable.get(374465) + ex3.toString());
				}
		}
		return ui;
	}

	/**
	 * Binds the config values with id 1 in parameter 6 and runs the statement. saveAttributes then
	 * uses the same connection, so attributes are rewritten only after the main statement
	 * succeeded. Hosts are not written here.
	 */
	public void saveSystemInfo(ServerConfig su) throws SurveyException {
		Connection con = null;
		PreparedStatement saveprep = null;
		try {
			// Write the system info to database
			con = ConnectionPoolManager.openConnection();
			if (con != null) {
				saveprep = con.prepareStatement(insertSystemInfoSql);
				saveprep.setString(1, su.getMainMailServer());
				saveprep.setString(2, su.getSecondMailServer());
				saveprep.setString(3, su.getLanguage());
				saveprep.setInt(4, su.getSessionTimeout());
				// Parameter 5 is always bound to null here, whatever license code the config
				// carries.
				saveprep.setString(5, null);
				saveprep.setLong(6, 1);//Unique system info ID, which is always 1
				saveprep.execute();
			}
			// Write the system info attributes to database
			saveAttributes(su, con);

		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(374038) + ex.toString(), saveprep);
		} finally {
			if (saveprep != null)
				try {
					saveprep.close();
				} catch (SQLException ex1) {
					log.warn(StringTable.get(374070) + ex1.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException ex2) {
					log.warn(StringTable.get(374133) + ex2.toString());
				}
		}
	}

	// system info unique id, which is static 1
	private static final long SYSINFO_ID = 1;

	/**
	 * Copies each attribute row onto the config by name. Text attributes come from column 3 and
	 * numeric ones from column 4. Names not listed here are ignored.
	 */
	private void applyAttributes(ServerConfig ui, Connection con)
			throws SurveyException {
		PreparedStatement adetailsprep = null;
		ResultSet adetailsrs = null;

		try {
			// Select the system info attributes from database using the
			// system info ID
			adetailsprep = con.prepareStatement(StringTable.get(373594));
			adetailsprep.setLong(1, SYSINFO_ID);
			// Set only when the row mapped to setMaxStoreAttempt is seen, so the default below
			// applies only when that row is absent.
			boolean columnAttrExist = false;
			for (adetailsrs = adetailsprep.executeQuery(); adetailsrs.next();) {
				// When a name appears on several rows, the later row wins because each match calls
				// the setter again.
				String attname = adetailsrs.getString(2);

				// The hide-surveys flag is true only when the text value equals the StringTable
				// entry for key 71044 exactly; any other text, including a different case, reads
				// as false.
				if (attname.equals(StringTable.get(373066)))
					ui.setErrorVisibility(adetailsrs
							.getInt(4));
				else if (attname.equals(StringTable.get(373145)))
					ui.setCharacterEncoding(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373111)))
					ui.setEmailForErrors(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373121)))
					ui.setSystemBaseUrl(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373132)))
					ui.setPreferredIP(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373096)))
					ui.setHideSurveysIfNoAccess(adetailsrs
							.getString(3)
							.equals(StringTable.get(71044)));
				else if (attname.equals(StringTable.get(373076)))
				{
					columnAttrExist = true;
					ui.setMaxStoreAttempt(adetailsrs
							.getInt(4));
				}
				else if (attname.equals(StringTable.get(373086)))
					ui.setMaxSessions(adetailsrs
							.getInt(4));
				else if (attname.equals(StringTable.get(373153)))
					ui.setMainMailServerUserName(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373172)))
					ui.setMainMailServerPassword(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373191)))
					ui.setMainMailServerEncryptionMethod(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373212)))
					ui.setMainMailServerPort(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373233)))
					ui.setSecondMailServerUserName(adetailsrs
							.getString(3));
				else if (attname.equals(StringTable.get(373249)))
					ui.setSecondMailServerPassword(adetailsrs
							.getString(3));
				
			}

			// Example: with no such row, getMaxStoreAttempt returns 5 after loading, and the next
			// saveAttributes writes 5 back as its own row.
			if (!columnAttrExist)
				ui.setMaxStoreAttempt(5);

		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(373736) + ex.toString(), adetailsprep);
		} finally {
			if (adetailsrs != null)
				try {
					adetailsrs.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(373768) + ex1.getMessage());
				}
			if (adetailsprep != null)
				try {
					adetailsprep.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(373825)
							+ ex2.getMessage());
				}
		}
	}
	
	/**
	 * Adds one LicenseInfo host per host row, in result order. With no rows the config's
	 * hosts are left as they were.
	 */
	private void loadHosts(ServerConfig ui, Connection con)
			throws SurveyException {
		PreparedStatement hostsprep = null;
		ResultSet hostsrs = null;

		try {
			// Select the Hosts from database using the
			// system info ID
			hostsprep = con.prepareStatement(StringTable.get(373367));
			hostsprep.setLong(1, SYSINFO_ID);
			for (hostsrs = hostsprep.executeQuery(); hostsrs.next();)
			{
				// Column 1 is the host id, 2 the install id, 3 the owner and 4 the license key,
				// the same order in which replaceHosts binds its parameters 1 to 4.
				LicenseInfo vr = new LicenseInfo();
				vr.setHostId(hostsrs.getString(1));
				vr.setInstallId(hostsrs.getString(2));
				vr.setOwner(hostsrs.getString(3));
				vr.setLicenseKey(hostsrs.getString(4));
				ui.addHost(vr);
			}
		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(373455) + ex.toString(), hostsprep);
		} finally {
			if (hostsrs != null)
				try {
					hostsrs.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(373482) + ex1.getMessage());
				}
			if (hostsprep != null)
				try {
					hostsprep.close();
				} catch (Exception ex2) {
					log.warn(StringTable.get(373534)
							+ ex2.getMessage());
				}
		}
	}

	/**
	 * Deletes all attribute rows for SYSINFO_ID, then reuses one statement for every insert, each
	 * with a fresh id from SequenceIdAllocator. Parameter 7 is bound once for all inserts. A JDBC
	 * parameter keeps its value until set again, so each insert inherits whatever the previous one
	 * left in the parameters it skips.
	 */
	private void saveAttributes(ServerConfig ui, Connection con)
			throws SurveyException {
		PreparedStatement prep = null;
		try {
			deleteAttributes(SYSINFO_ID, con);

			prep = con.prepareStatement(StringTable.get(372903));

			prep.setLong(7, SYSINFO_ID);

			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373066));
			// stringval
			prep.setString(3, null);
			// longval
			prep.setLong(4, ui.getErrorVisibility());
			// bigTextVal
			prep.setString(5, null);
			// floatVal
			prep.setDouble(6, 0);
			// Only this first insert sets every parameter; the null string, null big text and 0.0
			// float it leaves carry into later rows.
			prep.execute();

			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373076));
			// longval
			prep.setLong(4, ui.getMaxStoreAttempt());
			// Example: this row stores the max store attempt in parameter 4 and still carries the
			// null string and 0.0 float from the first insert.
			prep.execute();

			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373086));
			// longval
			prep.setLong(4, ui.getMaxSessions());
			prep.execute();

			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373096));
			// stringval
			prep.setString(3, "" + ui.getHideSurveysIfNoAccess());
			// longval
			prep.setLong(4, 0);
			// Parameter 3 holds the boolean as text, so applyAttributes reads it back as a string.
			// Parameter 4 is reset to 0 and stays 0 for every string-valued row that follows.
			prep.execute();

			// Save Title

			String attValue = ui.getEmailForErrors();
			// Email, base URL and preferred IP are written only when non-null and not blank after
			// trimming. When one is skipped, no row exists, and the next load leaves that config
			// field untouched.
			if (attValue != null && !attValue.trim().equals("")) {

				prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
				// attname
				prep.setString(2, StringTable.get(373111));
				// stringval
				prep.setString(3, attValue);
				prep.execute();
			}

			attValue = ui.getSystemBaseUrl();
			if (attValue != null && !attValue.trim().equals("")) {

				prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
				// attname
				prep.setString(2, StringTable.get(373121));
				// stringval
				prep.setString(3, attValue);
				prep.execute();
			}

			attValue = ui.getPreferredIP();
			if (attValue != null && !attValue.trim().equals("")) {

				prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
				// attname
				prep.setString(2, StringTable.get(373132));
				// stringval
				prep.setString(3, attValue);
				prep.execute();
			}
			
			// name

			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373145));
			// stringval
			prep.setString(3, ui.getCharacterEncoding());
			// This and the following string settings are written unconditionally, binding the
			// getter's value as is, even when null or blank.
			prep.execute();
			
			// endText
			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373153));
			// stringval
			prep.setString(3, ui.getMainMailServerUserName());
			prep.execute();
			
			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373172));
			// stringval
			prep.setString(3, ui.getMainMailServerPassword());
			prep.execute();
			
			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373191));
			// stringval
			prep.setString(3, ui.getMainMailServerEncryptionMethod());
			prep.execute();
			
			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373212));
			// stringval
			prep.setString(3, ui.getMainMailServerPort());
			prep.execute();
			
			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373233));
			// stringval
			prep.setString(3, ui.getSecondMailServerUserName());
			prep.execute();
			
			prep.setLong(1, SequenceIdAllocator.nextId(con, 41));
			// attname
			prep.setString(2, StringTable.get(373249));
			// stringval
			prep.setString(3, ui.getSecondMailServerPassword());
			prep.execute();
		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(373268) + ex.toString(), prep);
		} finally {
			if (prep != null)
				try {
					prep.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(373301) + ex1.getMessage());
				}
		}
	}
	
	private static final String SQL_INSERT_ATTRIBUTE = "INSERT INTO OPS_SystemAttribute (SystemAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue, SystemInfoId) VALUES\t(?, ?, ?, ?, ?, ?, ?) ";
	private static final String SQL_SELECT_ATTRIBUTES = "SELECT SystemAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue FROM\tOPS_SystemAttribute WHERE \tSystemInfoId = ? ";
	private static final String SQL_DELETE_ATTRIBUTES = "DELETE FROM OPS_SystemAttribute WHERE \tSystemInfoId = ? ";
	private static final String SQL_INSERT_HOST = "INSERT INTO OPS_Host (HostId, UniqueHostId, IPBasedURL, License, SystemInfoId) VALUES\t(?, ?, ?, ?, ?) ";
	private static final String SQL_SELECT_HOSTS = "SELECT HostId, UniqueHostId, IPBasedURL, License FROM\tOPS_Host WHERE \tSystemInfoId = ? ";
	private static final String SQL_DELETE_HOSTS = "DELETE FROM OPS_Host WHERE \tSystemInfoId = ? ";
	private static final String SQL_CLEAR_LICENSE = "UPDATE OPS_SystemInfo SET \tLicenseCode = null WHERE \tSystemInfoId = ?";
	
	/**
	 * Uses the caller's connection when one is given and closes only a connection it opened
	 * itself, so a passed connection stays open. Both statements keyed by SYSINFO_ID run before
	 * any insert, even for a null or empty list.
	 */
	public void replaceHosts(ArrayList incomingHosts, Connection con) throws SurveyException {
		PreparedStatement all = null;
		boolean newConn = false;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				newConn = true;
			}
			// delete hosts associated with the system info
			all = con.prepareStatement(StringTable.get(372543));;
            all.setLong(1, SYSINFO_ID);
                      
            all.execute();
            // Each statement is closed and the variable cleared before the next one is prepared,
            // so the finally block closes only the one still open and never closes one twice.
            all.close();
            all = null;
            all = con.prepareStatement(StringTable.get(372613));
            all.setLong(1, SYSINFO_ID);
            all.execute();
            all.close();
            all = null;

			// insert hosts in the list associated with the system info
			if(incomingHosts != null)
			{
				// A null list performs only the deletes. Every list element must be a
				// LicenseInfo, and hosts whose license is null or blank are dropped.
				all = con.prepareStatement(StringTable.get(372659));
	          	for(int i=0;i<incomingHosts.size();i++)
		        {
	          		LicenseInfo vr = (LicenseInfo)incomingHosts.get(i);
	          		String license = vr.getLicenseKey();
	          		if(license != null && !license.trim().equals(""))
	          		{
		            	 // Bound in the order loadHosts reads the columns back, so a saved host
		            	 // loads with the same fields.
		            	 all.setString(1, vr.getHostId()); //HostId
		                 all.setString(2, vr.getInstallId());//UniqueHostId        	 
		                 all.setString(3, vr.getOwner());//IPBasedURL          	 
		                 all.setString(4, license);//License  
		                 all.setLong(5, SYSINFO_ID);//SystemInfoId 
		                 all.execute();
	          		}
		        }
			}
		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(372762) + ex.toString(), all);
		} finally {
			if (all != null)
				try {
					all.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(372790) + ex1.getMessage());
				}

			if (newConn && con != null)
				try {
					con.close();
				} catch (SQLException ex2) {
					log.warn(StringTable.get(372851)
							+ ex2.toString());
				}
		}
	}
	
	/**
	 * Runs on the caller's connection and leaves it open, closing only its statement.
	 * saveAttributes calls it before inserting, so the attribute set is replaced rather than added
	 * to.
	 */
	private void deleteAttributes(long id, Connection con)
			throws SurveyException {
		PreparedStatement delete = null;
		try {
			// Delete the system info attributes from database
			delete = con.prepareStatement(StringTable.get(372385));
			delete.setLong(1, id);
			delete.execute();
		} catch (SQLException ex) {
			throw new SurveyException(
					StringTable.get(372442) + ex.toString(), delete);
		} finally {
			if (delete != null)
				try {
					delete.close();
				} catch (Exception ex1) {
					log.warn(StringTable.get(372476) + ex1.getMessage());
				}
		}
	}
}
