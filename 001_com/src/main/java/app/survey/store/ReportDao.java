/*
 * Stores survey reports in the OPS_Report table and in side tables for attributes, drilldowns and
 * respondents, mapping each row onto a SurveyDocument whose survey id holds the report id.
 * savePageRecord, findPageRecord, updatePageRecord and deletePageRecord each open a pooled
 * connection, run their own statements on it, hand that same connection to private helpers, and
 * call further store classes with the report id for elements, filter groups and questions. Because
 * the helpers read the id back from the document, it must be set on the document before they run.
 * Smaller methods change one column or the drilldowns, several of them through SqlHelper with a
 * null connection. Methods that prepare statements themselves mostly release result set, statement
 * and connection in finally blocks, logging close failures, and wrap SQLException in
 * SurveyException.
 */
package app.survey.store;

import app.report.ChartAttributes;
import app.report.ReportSpec;
import app.report.SurveyDocument;
import app.report.ValueStore;
import app.strings.StringTable;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.LongPairList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import errors.SurveyException;
import errors.PageStoreDao;

/**
 * Database access for reports and their attributes.
 */
public class ReportDao implements PageStoreDao {

    /**
     * The logger name comes from the string table; failures to close a result set, statement or
     * connection in the finally blocks below are reported through it as warnings instead of being
     * thrown.
     */
    private static final Logger log =  Logger.getLogger(StringTable.get(3181));

    /**
     * The 24 placeholders are bound by position in savePageRecord, so a column added or moved here
     * must be matched by its setX index there.
     */
    private static final String insertReportSql =
        "INSERT INTO OPS_Report (ReportId, SurveyId, CreatedBy, CreatedDate, " +
        "LastModifiedDate, ReportName, Description, Heading, " +
        "Header, Footer, " +
        "Font, HeadingFont, FontSize, HeadingFontSize, BgColor, FontColor, " +
        "HeadingFontColor, Css, RecalculatingPeriode, CacheOn, IncludeIncompl, " +
        "AvailableForResp, ContentType, Status) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
        "?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * findPageRecord reads this row by position, from SurveyId at 1 to Status at 24. The style
     * columns 10 to 17, Font through Css, are selected but not read, so a column moved or inserted
     * here shifts every getX index after it.
     */
    private static final String selectReportSql =
        "SELECT SurveyId, CreatedBy, CreatedDate, LastModifiedDate, " +
        "ReportName, Description, Heading, Header, Footer, " +
        "Font, HeadingFont, FontSize, HeadingFontSize, " +
        "BgColor, FontColor, HeadingFontColor, Css, " +
        "RecalculatingPeriode, CacheOn, IncludeIncompl, AvailableForResp, " +
        "LastFilledDate, ContentType, Status" +
        " FROM OPS_Report WHERE ReportId = ?";

    /**
     * Yields id then name for every report of one survey, in ascending ReportId order.
     */
    private static final String selectReportListSql =
        "SELECT ReportId, ReportName FROM" +
        "\tOPS_Report WHERE SurveyId = ? ORDER BY ReportId";

    /**
     * Same shape as the list above, but keeps only rows whose ContentType is 0 or null, so a
     * report with no content type is included.
     */
    private static final String selectPublishedReportListSql =
        "SELECT ReportId, ReportName FROM" +
        "\tOPS_Report WHERE SurveyId = ? " +
        "AND (ContentType = 0 OR ContentType IS NULL) ORDER BY ReportId";

    /**
     * Removes only the report row itself; attributes, drilldowns and respondent links live in
     * their own tables.
     */
    private static final String deleteReportSql =
        "DELETE FROM OPS_Report WHERE ReportId = ?";

    /**
     * Parameter 18 is the ReportId of the WHERE clause. SurveyId, CreatedBy, CreatedDate,
     * ContentType, Status and the two date columns are not set, so they keep what the insert or
     * the single-column updates below wrote.
     */
    private static final String updateReportSql =
        "UPDATE OPS_Report SET " +
        "ReportName = ?, Description = ?, Heading = ?, " +
        "Header = ?, Footer = ?, Font = ?, HeadingFont = ?, FontSize = ?, " +
        "HeadingFontSize = ?, BgColor = ?, FontColor = ?, HeadingFontColor = ?, " +
        "Css = ?, RecalculatingPeriode = ?, CacheOn = ?, IncludeIncompl = ?, " +
        "AvailableForResp = ? WHERE ReportId = ? ";

    /**
     * Counts every respondent row linked to the report, completed or not.
     */
    private static final String countReportRespondentsSql =
        "SELECT Count(*) FROM OPS_ReportRespondent WHERE " +
        "\tReportId = ?";

    /**
     * Joins on RespondentId and keeps only respondents whose CompletedDate is above 0, so a zero
     * or null date counts as not completed.
     */
    private static final String countCompletedRespondentsSql =
        "SELECT Count(*) FROM OPS_ReportRespondent F, OPS_Respondent R " +
        "WHERE ReportId = ? AND F.RespondentId = R.RespondentId AND " +
        "\tR.CompletedDate > 0";

    /**
     * Drops every respondent link of one report.
     */
    private static final String deleteReportRespondentsSql =
        "DELETE FROM OPS_ReportRespondent WHERE ReportId = ? ";

    /**
     * Placeholder order is drilldown id, key, then report id.
     */
    private static final String insertDrilldownSql =
        "INSERT INTO OPS_ReportDrilldown " +
        "(ReportDrillDownId, ReportDrillDownKey, ReportId) VALUES " +
        "(?, ?, ?) ";

    /**
     * Returns the key before the id for each drilldown of one report.
     */
    private static final String selectDrilldownsSql =
    	"SELECT ReportDrillDownKey, ReportDrillDownId FROM OPS_ReportDrilldown " +
        "WHERE ReportId = ? ";

    /**
     * Removes a single drilldown by its own id, whatever report it belongs to.
     */
    private static final String deleteDrilldownByIdSql =
        "DELETE FROM OPS_ReportDrilldown WHERE ReportDrillDownId = ?";

    private static final String deleteDrilldownsSql =
        "DELETE FROM OPS_ReportDrilldown WHERE ReportId = ?";

    /**
     * Takes the date first and the report id second, as do the last-modified and status updates
     * below.
     */
    private static final String updateLastFilledDateSql =
        "UPDATE OPS_Report SET " +
        "LastFilledDate = ? WHERE ReportId = ?";

    private static final String updateLastModifiedDateSql =
	    "UPDATE OPS_Report SET " +
	    "LastModifiedDate = ? WHERE ReportId = ? ";

	private static final String updateStatusSql =
	    "UPDATE OPS_Report SET Status = ? WHERE ReportId = ? ";

    /**
     * Returns SurveyId first and ReportId second, filtered by one content type and one status.
     */
    private static final String selectReportIdsSql =
    	"SELECT SurveyId, ReportId  FROM OPS_Report WHERE ContentType = ? " +
  	    "and Status = ?";

    /**
     * DISTINCT folds reports with several OPS_ReportFile rows older than the timestamp into one
     * pair; three old files of report 7 still give a single row.
     */
    private static final String selectStaleReportsSql =
    	"SELECT DISTINCT R.SurveyId, R.ReportId FROM OPS_ReportFile RF, " +
        "OPS_Report R WHERE RF.ReportId = R.ReportId AND R.ContentType = ? " +
        "AND RF.Timestamp < ?";

    /**
     * Placeholder order is attribute id, name, value, report id.
     */
    private static final String insertAttributeSql =
        "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, " +
        "StringValue, ReportId) VALUES(?, ?, ?, ?)";

    /**
     * Looks up the value of one named attribute of one report.
     */
    private static final String selectAttributeValueSql =
	    "SELECT StringValue FROM OPS_ReportAttribute WHERE reportId = ? " +
	    "AND AttributeName = ?";

    /**
     * In LIKE the underscore matches any single character, so 'rd_%' matches every name that
     * starts with rd and has at least one more character, such as rdx as well as rd_key.
     */
    private static final String selectDrilldownAttributesSql =
        "SELECT AttributeName, StringValue FROM OPS_ReportAttribute " +
        "WHERE reportId = ? AND AttributeName LIKE 'rd_%'";

    /**
     * Removes all attribute rows of a report, whatever their name.
     */
    private static final String deleteAttributesSql =
		"DELETE FROM OPS_ReportAttribute WHERE reportId = ?";

    /**
     * Takes the attribute name first and the report id second, the reverse of the other attribute
     * statements.
     */
    private static final String deleteAttributeByNameSql =
        "DELETE FROM OPS_ReportAttribute WHERE AttributeName = ? " +
        "AND ReportId = ? ";

    /**
     * Inserts the given report together with its attributes, elements,
     * filter groups and questions. If the report row could not be inserted,
     * an exception is thrown.
     */
    public void savePageRecord (SurveyDocument rep) throws SurveyException
    {
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            // One connection is held for the whole save and is passed to insertAttributes so the
            // attribute rows are written on it.
            con = ConnectionPoolManager.openConnection();
            // The new id becomes the document's survey id at once, because insertAttributes reads
            // it back through rep.getSurveyId() to link each attribute row.
            long id = SequenceGenerator.nextId(31);
            rep.setSurveyId(id);

	        stmt = con.prepareStatement(insertReportSql);
	        // Positions 2 to 10 take the definition id, created time, parent id, last touched
	        // time, header, title, footer, error text and help text in turn, so for example
	        // getHeader() lands in ReportName and getTitle() in Description.
	        stmt.setLong(1, id);
	        stmt.setLong(2, rep.getDefinitionId());
	        stmt.setLong(3, rep.getCreatedTime());
	        stmt.setLong(4, rep.getParentId());
	        stmt.setLong(5, rep.getLastTouched());
	        stmt.setString(6, rep.getHeader());
	        stmt.setString(7, rep.getTitle());
	        stmt.setString(8, rep.getFooter());
	        stmt.setString(9, rep.getErrorText());
	        stmt.setString(10, rep.getHelpText());
	        // Positions 11 to 18 are the style columns Font through Css; every insert writes empty
	        // strings and zeros there.
	        stmt.setString(11, "");
	        stmt.setString(12, "");
	        stmt.setInt(13, 0);
	        stmt.setInt(14, 0);
	        stmt.setString(15, "");
	        stmt.setString(16, "");
	        stmt.setString(17, "");
	        stmt.setString(18, "");
	        // RecalculatingPeriode holds the version; CacheOn, IncludeIncompl and AvailableForResp
	        // hold the active, required and decimal flags as one of two string-table values, and
	        // findPageRecord treats only the first value as true.
	        stmt.setLong(19, rep.getVersion());
            stmt.setString(20, rep.getActive() ? StringTable.get(71044) : StringTable.get(71398));
            stmt.setString(21, rep.getRequired() ? StringTable.get(71044) : StringTable.get(71398));
            stmt.setString(22, rep.getDecimal() ? StringTable.get(71044) : StringTable.get(71398));
            // ContentType takes the state and Status the revision; findPageRecord reads them back
            // in the same pairing.
            stmt.setInt(23, rep.getState());
            stmt.setInt(24, rep.getRevision());

	        int res = stmt.executeUpdate();
	        // Closing and nulling here keeps the finally block from closing it twice, and any
	        // later SQLException is reported with a null statement.
	        stmt.close();
	        stmt = null;
	        // Exactly one row must be inserted; any other count throws SurveyException with code
	        // 2, which the SQLException catch does not take, so it leaves through finally with the
	        // connection closed.
	        if (res != 1)
	            throw new SurveyException(2,
		        StringTable.get(205297) + rep.getHeader());

	        // Runs only after the report row exists, on the same connection.
	        insertAttributes(con, rep);

	        ArrayList<ChartAttributes> eleList = rep.getItems();

	        // Each element is inserted with its list index, so the order of getItems() is handed
	        // to insertProgress; an empty list creates no ReportElementDao at all.
	        if (eleList.size() > 0) {
	        	ReportElementDao red = new ReportElementDao();
	        	for (int i = 0; i < eleList.size(); i++) {
	        		red.insertProgress(eleList.get(i), i, id);
	        	}
	        }

            // The loop runs up to getGroupCount(), not the size of getGroups(), so that list must
            // hold at least that many entries.
            if (rep.getGroupCount() > 0) {
                ReportFilterStore rfs = new ReportFilterStore();
                ArrayList<ReportSpec> filterGroupList = rep.getGroups();
                for ( int i = 0; i < rep.getGroupCount(); i++) {
                    rfs.insertReport(filterGroupList.get(i), id);
                }
            }

	        (new ReportDao2()).saveReport(rep);

	        // Save questions associated with the report
	        ReportQuestionStore rqs = new ReportQuestionStore();
	        // Each question key is saved with its ValueStore and the new report id; a map value
	        // that is not a ValueStore fails the cast with ClassCastException.
	        LongKeyMap qu = rep.getQuestionMap();
	        Set<Long> qSet = qu.keySet();
	        Iterator<Long> it = qSet.iterator();
	        long qsid;
	        ValueStore vs;
	        while (it.hasNext()) {
	            qsid = it.next();
	            vs = (ValueStore) qu.get(qsid);
	            rqs.saveQuestion(id, qsid, vs);
	        }

        } catch (SQLException e) {
            // SQL failures become SurveyException with the exception text and the statement in
            // use, which is null once a statement has been closed and nulled above.
            throw new SurveyException(
                StringTable.get(187962) +
                e.toString(),
                stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn( StringTable.get(187982) + e.getMessage() );
                }
            }
            /* Return connection to the ConnectionPoolManager. */
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(188035) + e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the respondent counts of the given report.
     */
    public void loadRespondentCounts(SurveyDocument rep)
        throws SurveyException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            // The report id is taken from the document's survey id.
            long id = rep.getSurveyId();
	        con = ConnectionPoolManager.openConnection();
            // With the required flag set, two separate queries fill the end time and the total
            // responses; otherwise only the second query runs and its single count is copied into
            // both, so the two values are then equal.
            if (rep.getRequired()) {
        	    stmt = con.prepareStatement(StringTable.get(204877));
        	    stmt.setLong(1, id);
        	    rs = stmt.executeQuery();
        	    // The result of rs.next() is not checked, so each query must return a row for
        	    // getLong(1) to read.
        	    rs.next();
        	    rep.getDebug().setEndTime(rs.getLong(1));
        	    // Both are closed and nulled before the second query is prepared, so finally
        	    // closes only the second pair.
        	    rs.close();
                stmt.close();
                rs = null;
                stmt = null;

        	    stmt = con.prepareStatement(StringTable.get(204939));
        	    stmt.setLong(1, id);
        	    rs = stmt.executeQuery();
        	    rs.next();
        	    rep.getDebug().setTotalResponses(rs.getLong(1));
            } else {
        	    stmt = con.prepareStatement(StringTable.get(204939));
        	    stmt.setLong(1, id);
        	    rs = stmt.executeQuery();
        	    rs.next();
                // For example a count of 12 sets both the end time and the total responses to 12.
                long cnt = rs.getLong(1);
        	    rep.getDebug().setEndTime(cnt);
        	    rep.getDebug().setTotalResponses(cnt);
            }
        } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(205081) +
                e.toString(),
                stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(205114) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(205172) + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(205238) + e.getMessage());
                }
            }
        }
    }


    /**
     * Retrieve the report, throws an exception if the given report is not found.
     */
    public SurveyDocument findPageRecord(long reportId)
        throws SurveyException
    {
        SurveyDocument rep = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        ReportElementDao red;
        ReportFilterStore rfs;

        try {
            // The document is built before the connection opens and is returned only if every step
            // below succeeds.
            rep = new SurveyDocument();
            con = ConnectionPoolManager.openConnection();
            stmt = con.prepareStatement(selectReportSql);
            stmt.setLong(1, reportId);
            rs = stmt.executeQuery();
            // A missing id throws SurveyException with code 3 and the id inside its message.
            if (! rs.next()) {
                throw new SurveyException(
                    3,
                    StringTable.get(201379) +
                    reportId +
                    StringTable.get(112709));
            }

            // Set first because loadReportDetails and loadDrilldowns read the report id from the
            // document's survey id.
            rep.setSurveyId(reportId);
            // Indexes follow selectReportSql and skip the style columns 10 to 17; each value goes
            // to the property savePageRecord wrote into that column, such as column 5 ReportName
            // to setHeader.
            rep.setDefinitionId(rs.getLong(1));
            rep.setCreatedTime(rs.getLong(2));
            rep.setParentId(rs.getLong(3));
            rep.setLastTouched(rs.getLong(4));
            rep.setHeader(rs.getString(5));
            rep.setTitle(rs.getString(6));
            rep.setFooter(rs.getString(7));
            rep.setErrorText(rs.getString(8));
            rep.setHelpText(rs.getString(9));
            rep.setVersion(rs.getLong(18));
            // A flag becomes true only when the column equals the string-table value that
            // savePageRecord writes for true.
            rep.setActive(rs.getString(19).equals(StringTable.get(71044)));
            String val = rs.getString(20);
            // IncludeIncompl is checked for null first; a null or any other value leaves the
            // required flag as the new document had it.
            if (val != null && val.equals(StringTable.get(71044))) {
                rep.setRequired(true);
            }
            rep.setDecimal(rs.getString(21).equals(StringTable.get(71044)));
            // The checkpoint comes from LastFilledDate, column 22, a column the insert does not
            // write.
            rep.setCheckpoint(rs.getLong(22));
            rep.setState(rs.getInt(23));
            rep.setRevision(rs.getInt(24));

            // A second row for the same id is only logged; the values of the first row are kept.
            if (rs.next()) {
                log.warn(StringTable.get(201412) + reportId + StringTable.get(201460));
            }

            // The first statement is released before loadReportDetails prepares more statements on
            // the same connection.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;

            loadReportDetails(con, rep);
            // loadDrilldowns opens a connection of its own, so two connections are held while it
            // runs.
            loadDrilldowns(rep);
            (new ReportDao2()).loadReport(rep);
            (new ReportQuestionStore()).loadReport(rep);
            // The element and filter group lists are read by report id and replace whatever lists
            // the document held.
            red = new ReportElementDao();
            ArrayList<ChartAttributes> el = red.listProgress(reportId);
            rep.setItems(el);
            rfs = new ReportFilterStore();
            ArrayList<ReportSpec> rList = rfs.listReports(reportId);
            rep.setGroups(rList);
        } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(187268) +
                e.toString(),
                stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(187286) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(187329) + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(187380) + e.getMessage());
                }
            }
        }

        return rep;
    }

    /**
     * Returns a list of the reports inside the given survey. The list contains
     * the report id and report name.
     */
    public ArrayList listPageRecords(long surveyId, boolean publishedOnly)
        throws SurveyException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        // A survey with no reports gives an empty list, not an error.
        ArrayList result = new ArrayList();

        try {
            con = ConnectionPoolManager.openConnection();
            // Both queries feed the same ListItem constructor, so each must return the id in
            // column 1 and the name in column 2.
            if (publishedOnly) {
                stmt = con.prepareStatement(StringTable.get(200976));
            } else {
                stmt = con.prepareStatement(StringTable.get(201057));
            }

            stmt.setLong(1, surveyId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new ListItem(rs.getLong(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(201183) +
                e.toString(),
                stmt);

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(201211) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(201264) + e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(201325) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Deletes the report with the given id. Associated data is also deleted.
     */
    public void deletePageRecord(long id) throws SurveyException {
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();

            // The update count of this first statement is ignored, and the statement stays open
            // while the other stores run; it is closed only before the final delete.
            stmt = con.prepareStatement(StringTable.get(189369));
            stmt.setLong(1, id);
            stmt.executeUpdate();

            (new ReportFilterStore()).deleteReport(id);
            (new ReportElementDao()).deleteProgress(id);

            (new ReportQuestionStore()).deleteReport(con, id);

            (new UserRepository()).assignUser(4, id);

            // deleteRows and runUpdate use this same connection rather than opening their own.
            deleteRows(con, id);
            runUpdate(con, id);

            // Closed and nulled so the final delete can reuse the variable and finally closes only
            // that one.
            stmt.close();
            stmt = null;
            // Delete report
            stmt = con.prepareStatement(StringTable.get(189420));
            stmt.setLong(1, id);
            int processed = stmt.executeUpdate();
            // Zero or several deleted rows are only logged, so deleting an unknown id still
            // completes without error.
            if (processed < 1) {
                log.warn(StringTable.get(189462) + id);
            } else if (processed > 1) {
                log.warn(StringTable.get(189509) + id);
            }
       } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(189562) +
                e.toString(),
                stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(189582) + e.getMessage());
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(189635) + e.getMessage());
                }
            }
       }
    }

    /**
     * Updates the general report parameters and the attributes of
     * a report.
     */
    public void updatePageRecord(SurveyDocument rep)
        throws SurveyException
    {
        PreparedStatement stmt = null;
        Connection con = null;

        try {
	        con = ConnectionPoolManager.openConnection();
	        stmt = con.prepareStatement(updateReportSql);
	        // Positions 1 to 5 take the same five strings as positions 6 to 10 of the insert, so
	        // the header goes to ReportName again.
	        stmt.setString(1, rep.getHeader());
	        stmt.setString(2, rep.getTitle());
	        stmt.setString(3, rep.getFooter());
	        stmt.setString(4, rep.getErrorText());
	        stmt.setString(5, rep.getHelpText());
	        // Positions 6 to 13 blank the style columns on every update.
	        stmt.setString(6, "");
	        stmt.setString(7, "");
	        stmt.setInt(8, 0);
	        stmt.setInt(9, 0);
	        stmt.setString(10, "");
	        stmt.setString(11, "");
	        stmt.setString(12, "");
	        stmt.setString(13, "");
	        // Version and the three flags go to the same columns, with the same two string-table
	        // values, as in savePageRecord.
	        stmt.setLong(14, rep.getVersion());
	        stmt.setString(15, rep.getActive() ? StringTable.get(71044) : StringTable.get(71398));
	        stmt.setString(16, rep.getRequired() ? StringTable.get(71044) : StringTable.get(71398));
	        stmt.setString(17, rep.getDecimal() ? StringTable.get(71044) : StringTable.get(71398));
	        // The WHERE value is the document's survey id, which holds the report id.
	        stmt.setLong(18, rep.getSurveyId());

	        int res = stmt.executeUpdate();
	        // A count other than 1 is only logged, and the attributes below are still rewritten
	        // even when no report row matched.
	        if (res < 1) {
	            log.warn(StringTable.get(189138) +
                    rep.getSurveyId() + StringTable.get(189182));
	        } else if (res > 1) {
	            log.warn(StringTable.get(189208) +
                    rep.getSurveyId() + StringTable.get(189182));
	        }
	        // Released before updateAttributes runs its own statements on the same connection.
	        stmt.close();
	        stmt = null;
	        updateAttributes(con, rep);
        } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(189249) +
                e.toString(),
                stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(189269) + e.getMessage());
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(189322) + e.getMessage());
                }
            }
        }
    }

    /**
     * Updates the last filled date value in the report.
     */
    public void updateLastFilledDate(long reportId, long lastFilledDate)
        throws SurveyException
    {
	    try {
	        // A null connection is passed, so SqlHelper.executeUpdateByTwoLongs runs this update apart from
	        // any other connection in this class.
	        SqlHelper.executeUpdateByTwoLongs(
	        	null,
                StringTable.get(189075),
                reportId,
                lastFilledDate);
	    } catch (SQLException e) {
	        // A failure becomes SurveyException with code 2 and the text of the SQLException.
	        throw new SurveyException(
                2,
                StringTable.get(188960) + e.toString());
	    }
    }

    /**
     * Changes the status of the given report.
     */
    public void updateStatus(long reportId, int status)
        throws SurveyException
    {
        try {
            // The int status widens to long to fit executeUpdateByTwoLongs; like the date updates,
            // it runs on a connection of its own.
            SqlHelper.executeUpdateByTwoLongs(
            	null,
                StringTable.get(188997),
                reportId,
                status);
        } catch (SQLException e) {
            throw new SurveyException(
                2,
                StringTable.get(189050) + e.toString());
        }
    }


    /**
     * Updates the last modified date in the report.
     */
    public void updateLastModifiedDate(SurveyDocument rep)
            throws SurveyException
    {
	    try {
            // The value written is the document's checkpoint, the property findPageRecord loads
            // from LastFilledDate.
            SqlHelper.executeUpdateByTwoLongs(
        	    null,
                StringTable.get(188900),
                rep.getSurveyId(),
                rep.getCheckpoint());
	    } catch (SQLException e) {
	        // This shares its message key with updateLastFilledDate but puts the full stack trace
	        // into the message.
	        throw new SurveyException(
                2,
                StringTable.get(188960) + Utilities.getStackTraceAsString(e));
	    }
    }

    /**
     * Returns survey and report id pairs read by two queries; the rows of the
     * first query are added as first entries, those of the second as second
     * entries.
     */
    public LongPairList getReportIdPairs(long contentType) throws SurveyException {
        Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
        LongPairList result = new LongPairList();

        try {
            con = ConnectionPoolManager.openConnection();
            // The first query is bound with 1 in both places and ignores contentType, so it
            // returns the same rows for any argument.
            stmt = con.prepareStatement(StringTable.get(188446));
            stmt.setLong(1, 1L);
            stmt.setLong(2, 1L);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1), rs.getLong(2));
            }

            // Released before the second query is prepared, so finally closes only the second
            // pair.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            stmt = con.prepareStatement(StringTable.get(188526));
            stmt.setLong(1, 1L);
            // Only the second query depends on the argument, through its second parameter.
            stmt.setLong(2, contentType);
            rs = stmt.executeQuery();
            // Rows are appended without removing duplicates: if the first query returns (10, 100)
            // and the second (10, 100) and (11, 101), the list holds three pairs with the repeated
            // one twice.
            while (rs.next()) {
                result.add(rs.getLong(1), rs.getLong(2));
            }

        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(188676)+ e.toString(), stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(188711) + e.getMessage());
                }
            }

            if (stmt != null ) {
               try {
                    stmt.close();
               } catch (Exception e) {
                    log.warn(StringTable.get(188771) + e.getMessage());
               }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(188839) + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Adds the drilldown to the report after clearing the drilldowns that
     * the report already has.
     * @param drillDownId the id of the drilldown
     * @param drillDownKey the key that locates the drilldown data
     * @param reportId the id of the report to be associated with the given
     *        key and drilldown id
     */
    public void addDrilldown(long drillDownId, String drillDownKey, long reportId)
        throws SurveyException
    {
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = ConnectionPoolManager.openConnection();
            // clearDrilldowns runs through SqlHelper on a separate connection, so the clearing
            // happens before and apart from the insert on con; if the insert then fails, this
            // method does not restore the cleared rows.
            clearDrilldowns(reportId);

	        stmt = con.prepareStatement(StringTable.get(188178));
	        // Parameter 1 is the report id, 2 the key and 3 the drilldown id, so the statement's
	        // placeholders must come in that order.
	        stmt.setLong(1, reportId);
	        stmt.setString(2, drillDownKey);
	        stmt.setLong(3, drillDownId);

	        stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(188278) +
                e.toString(),
                stmt);
        } finally {
	        if (stmt != null) {
	            try {
	                stmt.close();
	            } catch (Exception e) {
	                log.warn(
                        StringTable.get(188314) + e.getMessage());
	            }
	        }
	        if (con != null) {
	            try {
	                con.close();
	            } catch (SQLException e) {
	                log.warn(
                        StringTable.get(188383) + e.getMessage());
	            }
	        }
        }
    }

    /**
     * Clears all the drilldowns for this report.
     */
    public void clearDrilldowns(long reportId)
        throws SurveyException
    {
	    try {
	        SqlHelper.executeUpdateByLong(
	        	null,
	            StringTable.get(188081),
                reportId);
	    } catch (SQLException e) {
            throw new SurveyException(
                2,
                StringTable.get(188141) +
                e.toString());
	    }
    }

    private void insertAttributes(Connection con, SurveyDocument rep)
    throws SurveyException
    {
        PreparedStatement stmt = null;
        boolean conOpened = false;

        try {
            // A connection passed in is used and left open for its owner; only one opened here is
            // closed in finally, as conOpened records.
            if (con == null) {
                con = ConnectionPoolManager.openConnection();
                conOpened = true;
            }

            // The notes are written as the first of three fixed attribute rows.
            String val = rep.getNotes();

            // Every attribute row takes a fresh sequence id and the same insert statement; the
            // rows go in as notes, chart subtitle, then published flag.
            long id = SequenceGenerator.nextId(46);
            stmt = con.prepareStatement(StringTable.get(186751));
            stmt.setLong(1, id);

            stmt.setString(2, StringTable.get(186859));
            stmt.setString(3, val);
            stmt.setLong(4, rep.getSurveyId());

            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            ChartSettings rs = rep.getAttributes();
	        String lang = null;
	        // Without chart settings the subtitle row is still inserted, with a null value.
	        if (rs != null) {
	            lang = rs.getSubtitle();
	        }

            id = SequenceGenerator.nextId(46);
            stmt = con.prepareStatement(StringTable.get(186751));
            stmt.setLong(1, id);
            stmt.setString(2, StringTable.get(186874));
            stmt.setString(3, lang);
            stmt.setLong(4, rep.getSurveyId());

            stmt.executeUpdate();
            stmt.close();
            stmt = null;

            id = SequenceGenerator.nextId(46);
            stmt = con.prepareStatement(StringTable.get(186751));
            stmt.setLong(1, id);
            stmt.setString(2, StringTable.get(186889));
            // The flag is stored as text by concatenation, so true becomes "true", which
            // loadReportDetails turns back with SqlHelper.parseBoolean.
            stmt.setString(3, rep.getPublished() + "");
            stmt.setLong(4, rep.getSurveyId());

            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SurveyException(
                StringTable.get(187962) +
                e.toString(),
                stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(187982) +
                        e.getMessage());
                }
            }

            if (conOpened && con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(188035) +
                        e.getMessage());
                }
            }
        }
    }

    private void deleteRows(Connection con, long reportId)
        throws SurveyException
    {
        PreparedStatement stmt = null;
        try {
            // Runs on the caller's connection and leaves it open; execute() is used and its result
            // ignored, so any number of affected rows, zero included, passes.
            stmt = con.prepareStatement(StringTable.get(187804));
            stmt.setLong(1, reportId);
            stmt.execute();
        } catch (SQLException e) {
           throw new SurveyException(
               StringTable.get(187857) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(187893) +
                        e.getMessage());
                }
            }
       }
    }

    private void runUpdate(Connection con, long reportId)
        throws SurveyException
    {
	    try {
	        // Passes the caller's connection, unlike the public single-column updates, which pass
	        // null.
	        SqlHelper.executeUpdateByLong(
	            con,
	            StringTable.get(187718),
                reportId);
	    } catch (SQLException e) {
            // Wraps the failure with code 2 and the full stack trace in the message.
            throw new SurveyException(
                2,
                StringTable.get(187769) + Utilities.getStackTraceAsString(e));
	    }
    }

    private void loadDrilldowns(SurveyDocument rep)
        throws SurveyException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;

        try {
            // Opens its own connection even when called from findPageRecord, which still holds
            // one.
            con = ConnectionPoolManager.openConnection();
            stmt = con.prepareStatement(StringTable.get(187424));
            stmt.setLong(1, rep.getSurveyId());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row sets a variable named by the drilldown key to the drilldown id; with
                // two rows of the same key, the later row's id is passed last.
                rep.setVariable(rs.getString(1), rs.getLong(2));
            }
        } catch (SQLException e) {
           throw new SurveyException(
               StringTable.get(187514) +
                e.toString(),
               stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(187544) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(187599) +
                        e.getMessage());
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    log.warn(StringTable.get(187662) + e.getMessage());
                }
            }
       }
    }

    private void loadReportDetails(Connection con, SurveyDocument rep)
    throws SurveyException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String attribute;
        boolean cOpen = false;

        try {
            // With a null connection one is opened here and closed in finally; a caller's
            // connection is left open.
            if (con == null) {
                con = ConnectionPoolManager.openConnection();
                cOpen = true;
            }
            long reportId = rep.getSurveyId();

            // Get description
            stmt = con.prepareStatement(StringTable.get(187075));
            // The three fixed attributes are read with the same statement, bound with the report
            // id and the attribute name insertAttributes used for each.
            stmt.setLong(1, reportId);
            stmt.setString(2, StringTable.get(186859));
            rs = stmt.executeQuery();
            // Only the first row is used; with no row the notes keep their current value.
            if (rs.next()) {
                rep.setNotes(rs.getString(1));
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;

            // Get report template language
            stmt = con.prepareStatement(StringTable.get(187075));
            stmt.setLong(1, reportId);
            stmt.setString(2, StringTable.get(186874));
            rs = stmt.executeQuery();
            // The stored subtitle text is resolved through TemplateRegistry into the chart
            // settings; with no row the document keeps its current settings.
            if (rs.next()) {
                attribute = rs.getString(1);
                rep.setAttributes(
	                TemplateRegistry.getInstance().loadEntry(
                        attribute,
                        1));
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;

            // Get report published value
            stmt = con.prepareStatement(StringTable.get(187075));
            stmt.setLong(1, reportId);
            stmt.setString(2, StringTable.get(186889));
            rs = stmt.executeQuery();
            // With no row the published flag keeps its current value.
            if (rs.next()) {
            	String pub = rs.getString(1);
            	rep.setPublished(SqlHelper.parseBoolean(pub));
            }
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;

            // Load tag/attribute values
            stmt = con.prepareStatement(StringTable.get(187160));
            stmt.setLong(1, reportId);
            rs = stmt.executeQuery();
            // Every row of the last query is passed to putTranslation as name and value, in result
            // order.
            while (rs.next()) {
                rep.putTranslation(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
           throw new SurveyException(
               StringTable.get(187268) +
               Utilities.getStackTraceAsString(e),
               stmt);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(187286) + e.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                    stmt = null;
                } catch (Exception e) {
                    log.warn(
                        StringTable.get(187329) +
                        e.getMessage());
                }
            }
            if (cOpen && con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Exception e) {
                    log.warn(StringTable.get(187380) + e.getMessage());
                }
            }
       }
    }

    private void updateAttributes(Connection con, SurveyDocument rep)
            throws SurveyException
        {
            // replaceAttribute reassigns only its own copy of this parameter, so stmt stays null
            // here: the finally close never runs and any SurveyException carries no statement.
            PreparedStatement stmt = null;
            boolean cOpen = false;

            try {
                if (con == null) {
                    con = ConnectionPoolManager.openConnection();
                    cOpen = true;
                }
                // Update attributes
                long reportId = rep.getSurveyId();

                // Store long description
                replaceAttribute(
                	con, stmt, reportId,
                    StringTable.get(186859), rep.getNotes());

                // Store template language
                ChartSettings rs = rep.getAttributes();
                // Without chart settings no replace is done, so the stored subtitle row is kept as
                // it was.
                if (rs != null) {
                	String val = rs.getSubtitle();
                    replaceAttribute(con, stmt, reportId,
	                    StringTable.get(186874), val);
                }

                // Store published value
                replaceAttribute(con, stmt, reportId,
                        StringTable.get(186889), rep.getPublished() + "");

                // Store custom attribute values
                StringMap sm = rep.getTranslations();
                // Each custom entry is replaced on its own; two names give two delete-and-insert
                // pairs, four statements in all.
                Set<String> names = sm.keySet();
                for (String elementName : names) {
                    String val = sm.get(elementName);
                    replaceAttribute(con, stmt, reportId, elementName, val);
                }
            } catch (SQLException e) {
                throw new SurveyException(
                    StringTable.get(186907) +
                    e.toString(),
                    stmt);
            } finally {
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        log.warn(
                            StringTable.get(186943) + e.getMessage());
                    }
                }
                if (cOpen && con != null) {
                    try {
                        con.close();
                        con = null;
                    } catch (Exception e) {
                        log.warn(
                            StringTable.get(187012) + e.getMessage());
                    }
                }
            }
        }

    private void replaceAttribute(
	        Connection con,
	        PreparedStatement stmt,
	        long id, String attribute,
	        String val)
            throws SQLException,
            SurveyException
    {
        // The first statement is bound with the attribute name and then the report id; any
        // SQLException goes to the caller, which wraps it.
        stmt = con.prepareStatement(StringTable.get(186677));
        stmt.setString(1, attribute);
        stmt.setLong(2, id);
        stmt.executeUpdate();
        stmt.close();
        stmt = null;

        // This is the insert insertAttributes uses, bound in its order of id, name, value and
        // report id, with a fresh sequence id on every call.
        stmt = con.prepareStatement(StringTable.get(186751));
        stmt.setLong(1, SequenceGenerator.nextId(46));
        stmt.setString(2, attribute);
        stmt.setString(3, val);
        stmt.setLong(4, id);
        stmt.executeUpdate();
        stmt.close();
        stmt = null;
    }
}
