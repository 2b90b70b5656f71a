package com.bridalix.survey.database;

import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportFilePersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps one entry per generated report file, keyed by report id and file type. Each entry stores
 * its creation time and the system version, so callers can compare them later.
 */
public class ReportFileDB implements ReportFilePersistence {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportFileDB");
	/**
	 * The seven placeholders follow the column order: id, name, time, version, report id, file
	 * type, then the value for IpAddress.
	 */
	private static final String insertSql = "INSERT INTO OPS_ReportFile (ReportFileId, ReportFileName, Timestamp, "
			+ "SystemVersion, ReportId, Filetype, IpAddress) VALUES (?, ?, ?, ?, ?, ?, ?)";

	private static final String deleteByTypeSql = "DELETE FROM OPS_ReportFile " + "WHERE ReportId = ? AND Filetype = ? ";

	private static final String deleteByReportSql = "DELETE FROM OPS_ReportFile WHERE ReportId = ?";

	private static final String selectTimestampSql = "SELECT Timestamp, SystemVersion FROM OPS_ReportFile WHERE "
			+ "ReportId = ? AND Filetype = ?";

	/**
	 *  Stores a report file entry, timestamped with the later of the
	 *  report's validation and update times
	 *
	 *@param  r                     the report
	 *@param  type                  the file type
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public void create(Report r, String type) throws PersistenceException {
		PreparedStatement ps = null;
		Connection con = null;
		try {
			// The stored time is the later of validation and last update. For example, validated
			// 1000 and updated 1500 gives 1500. Equal values keep the validation time.
			long validCompare = r.getValidatedAt();
			long updateCompare = r.getLastUpdated();
			long createTime = validCompare;
			if (updateCompare > validCompare) {
				createTime = updateCompare;
			}
			con = ConnectionPool2.getConnection();
			long fileId = SequenceManager.nextId(57);
			ps = con.prepareStatement(insertSql);
			ps.setLong(1, fileId);
			ps.setString(2, r.getName());
			ps.setLong(3, createTime);
			ps.setString(4, SystemGlobals.getVersion());
			ps.setLong(5, r.getReportId());
			ps.setString(6, type);
			// The IpAddress column receives the system key, not a client address.
			ps.setString(7, SystemGlobals.getSystemKey());
			ps.executeUpdate();
		}
		catch (SQLException s) {
			// ps is null if the connection or the id could not be obtained.
			throw new PersistenceException("ReportFileDB.create(): " + s.toString(), ps);
		}
		finally {
			// Close failures are caught as any Exception and only logged, so they cannot hide an
			// exception from the try block.
			if (ps != null) {
				try {
					ps.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.create(): Cannot close PreparedStatement\n: " + e2.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.create(): Cannot close Connection\n: " + e2.getMessage());
				}
			}
		}
	}

	/**
	 *  Deletes the report file entries of the given type
	 *
	 *@param  reportId              the report id
	 *@param  type                  the file type
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public void delete(long reportId, String type) throws PersistenceException {
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(deleteByTypeSql);
			ps.setLong(1, reportId);
			ps.setString(2, type);
			// Deleting zero rows is not an error. A missing entry passes silently.
			ps.executeUpdate();
		}
		catch (SQLException s) {
			throw new PersistenceException("ReportFileDB.delete(): " + s.toString(), ps);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.delete(): Cannot close PreparedStatement\n: " + e2.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.delete(): Cannot close Connection\n: " + e2.getMessage());
				}
			}
		}
	}

	/**
	 *  Gets the timestamp and system version of a report file
	 *
	 *@param  reportId              the report id
	 *@param  type                  the file type
	 *@return                       the file version, or null if there is no entry
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public FileVersionBean getTimestamp(long reportId, String type) throws PersistenceException {
		PreparedStatement ps = null;
		Connection con = null;
		ResultSet rs = null;
		FileVersionBean bean = null;
		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(selectTimestampSql);
			ps.setLong(1, reportId);
			ps.setString(2, type);
			rs = ps.executeQuery();
			// Only the first matching row is read. With several rows for the same report and type
			// and no ORDER BY, which one comes back depends on the database.
			if (rs.next()) {
				bean = new FileVersionBean();
				bean.setCreatedDate(rs.getLong(1));
				bean.setSystemVersion(rs.getString(2));
			}
		}
		catch (SQLException s) {
			throw new PersistenceException("ReportFileDB.getTimestamp(): " + s.toString(), ps);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.getTimestamp(): Cannot close ResultSet\n" + e2.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.getTimestamp(): Cannot close PreparedStatement\n: " + e2.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.getTimestamp(): Cannot close Connectopn\n: " + e2.getMessage());
				}
			}
		}
		// null means no file entry exists for this report and type.
		return bean;
	}

	/**
	 *  Deletes all report file entries of a report
	 *
	 *@param  reportId              the report id
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public void deleteAllForReport(long reportId) throws PersistenceException {
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(deleteByReportSql);
			ps.setLong(1, reportId);
			// Removes entries of every file type for the report. Zero matching rows is not an
			// error.
			ps.executeUpdate();
		}
		catch (SQLException s) {
			throw new PersistenceException("ReportFileDB.delete(): " + s.toString(), ps);
		}
		finally {
			if (ps != null) {
				try {
					ps.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.delete(): Cannot close PreparedStatement\n: " + e2.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				}
				catch (Exception e2) {
					log.warn("ReportFileDB.delete(): Cannot close Connection\n: " + e2.getMessage());
				}
			}
		}
	}
}
