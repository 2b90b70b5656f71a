/*
 * Records and reads file version rows for report documents through JDBC. Each method opens its own
 * connection from ConnectionPoolManager, binds positional parameters to SQL text from
 * StringTable.lookup, and closes the result set, statement and connection in finally, logging
 * close failures. saveFileVersion builds a row from a SurveyDocument plus values from
 * SystemGlobals. findFileVersion turns the first row for a report and type into a FileVersionBean,
 * and the other two methods run updates keyed by report id. Each method wraps SQLException in
 * SurveyException together with the statement.
 */
package app.survey.store;

import app.report.SurveyDocument;
import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import app.strings.StringTable;
import errors.FileVersionDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportFileStore implements FileVersionDao {
    
    /**
     * Uses the same logger name key as InvitationListStore.
     */
    private static final Logger log = Logger.getLogger(StringTable.lookup(3181));

    /**
     * The insert has seven placeholders, bound in column order: id, name, timestamp, system
     * version, report id, file type and IpAddress.
     */
    private static final String INSERT_FILE_VERSION_SQL
            = "INSERT INTO OPS_ReportFile (ReportFileId, ReportFileName, Timestamp, SystemVersion, "
            + "ReportId, Filetype, IpAddress) VALUES (?, ?, ?, ?, ?, ?, ?)";
    /**
     * Filters on the same pair of columns as SELECT_FILE_VERSION_SQL, so it matches exactly the
     * rows that query can return for one report and type.
     */
    private static final String DELETE_BY_REPORT_AND_TYPE_SQL
            = "DELETE FROM OPS_ReportFile WHERE ReportId = ? AND Filetype = ? ";
    private static final String DELETE_BY_REPORT_SQL
            = "DELETE FROM OPS_ReportFile WHERE ReportId = ?";
    private static final String SELECT_FILE_VERSION_SQL
            = "SELECT Timestamp, SystemVersion FROM OPS_ReportFile WHERE ReportId = ? AND Filetype = ?";

    public ReportFileStore() {
    	super();
    }

    /**
     * Saves a file version when file is saved to return to client
     * @param doc is document to be save
     * @param minorType is the type label for the file
     */
    public void saveFileVersion(SurveyDocument doc, String minorType) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            // The stored timestamp is the later of the two times: a checkpoint of 1000 and
            // last-touched of 1500 store 1500, while 2000 and 1500 store 2000.
            long ts = doc.getCheckpoint();
            long tl = doc.getLastTouched();
            if (tl > ts) ts = tl;
            conn = ConnectionPoolManager.openConnection();
            // Unlike the InvitationListStore allocations, this id comes from nextId without a
            // connection, under sequence key 57.
            long id = SequenceIdAllocator.nextId(57);

            stmt = conn.prepareStatement(StringTable.lookup(341818));
            stmt.setLong(1, id);
            stmt.setString(2, doc.getHeader());
            stmt.setLong(3, ts);
            // Column four holds the program version and column seven the system key, both read
            // at save time.
            stmt.setString(4, SystemGlobals.getVersion());
            stmt.setLong(5, doc.getSurveyId());
            stmt.setString(6, minorType);
            stmt.setString(7, SystemGlobals.getSystemKey());

            // The update count is not checked, so an insert that affects no rows returns normally.
            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new SurveyException(
                    StringTable.lookup(341962) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(341986) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(342043) + e.getMessage()); }
            }
        }
    }

    /**
     * Runs the file version statement for a report and document type
     * @param versionId is the report id
     * @param minorType is the type label for the file
     */
    public void addFileVersion(long versionId, String minorType) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            conn = ConnectionPoolManager.openConnection();

            // Binds the report id and type label and runs the statement once without checking the
            // row count; its failure messages share lookup keys with deleteFileVersion, so the
            // logs alone do not tell the two apart.
            stmt = conn.prepareStatement(StringTable.lookup(341754));
            stmt.setLong(1, versionId);
            stmt.setString(2, minorType);

            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new SurveyException(
                    StringTable.lookup(341333) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(341357) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(341414) + e.getMessage()); }
            }
        }
    }

    /**
     * Finds file version for report and document type
     * @param reportId of document to query by 
     * @param minorType is the type label for document to find
     * @return FileVersionBean which may be null
     */
    public FileVersionBean findFileVersion(long reportId, String minorType) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;
        ResultSet res = null;

        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(StringTable.lookup(341464));
            stmt.setLong(1, reportId);
            stmt.setString(2, minorType);

            res = stmt.executeQuery();
            // Only the first row is read; when there is no row the method returns null, so callers
            // must handle a missing version.
            if (res.next()) {
                FileVersionBean fvb = new FileVersionBean();
                // Column 1 fills the created date and column 2 the system version.
                fvb.setCreatedDate(res.getLong(1));
                fvb.setSystemVersion(res.getString(2));
                return fvb;
            }
            return null;
        } catch (SQLException e) {
            throw new SurveyException(
                    StringTable.lookup(341552) + e.toString(), stmt);

        } finally {
            if (res != null) {
                try { res.close(); } catch (Exception e) { log.warn(StringTable.lookup(341582) + e.getMessage()); }
            }
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(341635) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(341698) + e.getMessage()); }
            }
        }
    }

    /**
     * Removes all file versions associated with report
     * @param reportId of documents to delete
     */
    public void deleteFileVersion(long reportId) throws SurveyException {
        PreparedStatement stmt = null;
        Connection conn = null;

        try {
            conn = ConnectionPoolManager.openConnection();

            // Binds only the report id and ignores the update count, so zero affected rows is not
            // an error.
            stmt = conn.prepareStatement(StringTable.lookup(341287));
            stmt.setLong(1, reportId);

            stmt.executeUpdate();

        } catch (SQLException e) {
            throw new SurveyException(
                    StringTable.lookup(341333) + e.toString(), stmt);

        } finally {
            if (stmt != null) {
                try { stmt.close(); } catch (Exception e) { log.warn(StringTable.lookup(341357) + e.getMessage()); }
            }
            if (conn != null) {
                try { conn.close(); } catch (Exception e) { log.warn(StringTable.lookup(341414) + e.getMessage()); }
            }
        }
    }

}
