/*
 * Stores and restores survey reports: a main row in OPS_Report plus name/value rows in
 * OPS_ReportAttribute, drilldown-key rows and respondent rows, while elements, filters, texts and
 * question labels go to their own DB classes. create assigns a fresh id, inserts the main row,
 * then writes the attribute rows and the dependent records in that order. load mirrors this by
 * reading the main row first and then filling the same Report from the attribute, drilldown, text,
 * label, element and filter readers. update rewrites only the editable main-row columns and
 * replaces attribute rows by deleting and re-inserting them by name, and delete removes dependent
 * rows before the OPS_Report row itself.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportPersistence;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IdPairSet;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Persists reports in OPS_Report and the attribute, drilldown and respondent tables. Each public
 * method opens its own connection from ConnectionPool2 and closes it in finally. Private
 * helpers that take a Connection leave it open for the caller, unless they were given null and
 * opened one themselves.
 */
public class ReportDB implements ReportPersistence {

	/**
	 * Used here only for warn calls: statements or connections that fail to close, and updates or
	 * deletes that touch zero or several rows.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportDB");

	
	/**
	 * The 24 placeholders follow the column list, and create binds them by position 1 to 24.
	 * Adding a column means adding a placeholder and shifting every later index in create.
	 */
	private static final String SQL_INSERT_REPORT = 
		"INSERT INTO OPS_Report (ReportId, SurveyId, CreatedBy, CreatedDate, LastModifiedDate, "+
				"ReportName, Description, Heading, Header, Footer, Font, HeadingFont, "+
				"FontSize, HeadingFontSize, BgColor, FontColor, HeadingFontColor, Css, "+
				"RecalculatingPeriode, CacheOn, IncludeIncompl, AvailableForResp, ContentType, Status" + 
				") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
	
	private static final String SQL_DELETE_REPORT = 
		"DELETE FROM OPS_Report WHERE ReportId = ?";	
	
	/**
	 * SurveyId, CreatedBy, CreatedDate, LastModifiedDate, ContentType and Status are left out, so
	 * update never changes them. In this class LastModifiedDate and Status change only through
	 * setLastModifiedTimestamp and storeStatus.
	 */
	private static final String SQL_UPDATE_REPORT = 
		"UPDATE OPS_Report SET ReportName = ?, Description = ?, Heading = ?, Header = ?, Footer = ?, "+
				"Font = ?, HeadingFont = ?, FontSize = ?, HeadingFontSize = ?, BgColor = ?, "+
				"FontColor = ?, HeadingFontColor = ?, Css = ?, RecalculatingPeriode = ?, "+
				"CacheOn = ?, IncludeIncompl = ?, AvailableForResp = ? WHERE ReportId = ? ";

	/**
	 * load reads this result by index: SurveyId is 1, RecalculatingPeriode 18, LastFilledDate 22,
	 * ContentType 23 and Status 24. The style columns Font through Css, indexes 10 to 17, are
	 * selected but never read.
	 */
	private static final String SQL_SELECT_REPORT = 
		"SELECT SurveyId, CreatedBy, CreatedDate, LastModifiedDate, "+
				"ReportName, Description, Heading, Header, Footer, Font, HeadingFont, "+
				"FontSize, HeadingFontSize, BgColor, FontColor, HeadingFontColor, Css, "+
				"RecalculatingPeriode, CacheOn, IncludeIncompl, AvailableForResp, "+
				"LastFilledDate, ContentType, Status "+
			"FROM OPS_Report WHERE ReportId = ?";
	
	/**
	 * Each row becomes a ListItem of id and name, in ascending ReportId order.
	 */
	private static final String SQL_SELECT_REPORT_LIST = 
		"SELECT ReportId, ReportName FROM\tOPS_Report WHERE SurveyId = ? ORDER BY ReportId";

	// only reports with ContentType 0 or no content type
	private static final String SQL_SELECT_REPORT_LIST_CONTENT = 
		"SELECT ReportId, ReportName FROM\tOPS_Report WHERE SurveyId = ? AND (ContentType = 0 OR ContentType IS NULL) ORDER BY ReportId";
	
	/**
	 * Counts every respondent row linked to the report, completed or not.
	 */
	private static final String SQL_COUNT_REPORT_RESPONDENTS = 
		"SELECT Count(*) FROM OPS_ReportRespondent WHERE \tReportId = ?";

	/**
	 * Only respondents whose OPS_Respondent row has CompletedDate greater than 0 are counted,
	 * through the join on RespondentId.
	 */
	private static final String SQL_COUNT_COMPLETED_RESPONDENTS = 
		"SELECT Count(*) FROM OPS_ReportRespondent F, OPS_Respondent R WHERE ReportId = ? " +
		"AND F.RespondentId = R.RespondentId AND \tR.CompletedDate > 0";

	/**
	 * Removes all respondent links of one report. delete runs it on its own connection.
	 */
	private static final String SQL_DELETE_REPORT_RESPONDENTS = 
		"DELETE FROM OPS_ReportRespondent WHERE ReportId = ? ";
	
	/**
	 * Bound by storeDrilldownReportId in column order: drilldown id, key expression, report id.
	 */
	private static final String SQL_INSERT_DRILLDOWN = 
			"INSERT INTO OPS_ReportDrilldown (ReportDrillDownId, ReportDrillDownKey, ReportId) " +
			"VALUES (?, ?, ?) ";
			
	/**
	 * Deletes by ReportDrillDownId, not by ReportId; compare SQL_DELETE_REPORT_DRILLDOWNS below.
	 */
	private static final String SQL_DELETE_DRILLDOWN = 
			"DELETE FROM OPS_ReportDrilldown WHERE ReportDrillDownId = ?";
			
	/**
	 * Key comes first and id second; loadDrilldownIds hands each pair to report.putValue as key
	 * then id.
	 */
	private static final String SQL_SELECT_DRILLDOWN_IDS = 
		"SELECT ReportDrillDownKey, ReportDrillDownId " +
				"FROM OPS_ReportDrilldown WHERE ReportId = ? ";
	
	/**
	 * Removes every drilldown row of one report; delete runs it before anything else.
	 */
	private static final String SQL_DELETE_REPORT_DRILLDOWNS =
		"DELETE FROM OPS_ReportDrilldown WHERE ReportId = ?";

	/**
	 * Written by setLastFilledTimestamp from report.getValidatedAt(); load reads the column back
	 * into setValidatedAt.
	 */
	private static final String SQL_UPDATE_LAST_FILLED_DATE = 
		"UPDATE OPS_Report SET LastFilledDate = ? WHERE ReportId = ?";

	
	private static final String SQL_UPDATE_LAST_MODIFIED_DATE = "UPDATE OPS_Report SET LastModifiedDate = ? WHERE ReportId = ? ";
	
	private static final String SQL_UPDATE_STATUS = "UPDATE OPS_Report SET Status = ? WHERE ReportId = ? ";
	
	/**
	 * getDrilldownsToDelete binds 1 for both ContentType and Status.
	 */
	private static final String SQL_SELECT_REPORTS_BY_STATUS = "SELECT SurveyId, ReportId  FROM OPS_Report WHERE ContentType = ? and Status = ?";
	
	// select drill down reports that should be deleted (ie., their cached files are to be deleted)
	private static final String SQL_SELECT_DRILLDOWNS_TO_DELETE = 
		"SELECT DISTINCT R.SurveyId, R.ReportId FROM " +
		"OPS_ReportFile RF, OPS_Report R " +
		"WHERE RF.ReportId = R.ReportId " +
		"AND R.ContentType = ? AND RF.Timestamp < ?";

	
	/**
	 * Fills only StringValue. Each insert takes a fresh id from SequenceManager.nextId(46).
	 */
	private static final String SQL_INSERT_STRING_ATTRIBUTE = "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, StringValue, ReportId) " +
		"VALUES(?, ?, ?, ?)";
	
	/**
	 * If the same name is stored twice, this query returns several rows and the readers use only
	 * the first.
	 */
	private static final String SQL_SELECT_STRING_ATTRIBUTE = "SELECT StringValue FROM OPS_ReportAttribute WHERE reportId = ? AND AttributeName = ?";
	
	/**
	 * Long counterpart of the string insert; only LongValue is given a value.
	 */
	private static final String SQL_INSERT_LONG_ATTRIBUTE = "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, LongValue, ReportId) " +
	"VALUES(?, ?, ?, ?)";

	private static final String SQL_SELECT_LONG_ATTRIBUTE = "SELECT LongValue FROM OPS_ReportAttribute WHERE reportId = ? AND AttributeName = ?";

	/**
	 * Removes every attribute row of a report, export options included.
	 */
	private static final String SQL_DELETE_ATTRIBUTES =
			"DELETE FROM OPS_ReportAttribute WHERE reportId = ?";

	/**
	 * AttributeName is bound first and ReportId second, the reverse of the select queries.
	 */
	private static final String SQL_DELETE_ATTRIBUTE_BY_NAME = "DELETE FROM OPS_ReportAttribute " +
		"WHERE AttributeName = ? AND ReportId = ? ";
	
	/**
	 * In LIKE, '_' matches any one character, so this selects every AttributeName that starts with
	 * "rd" and has at least one more character. loadReportAttributes treats each match as an
	 * export option.
	 */
	private static final String SQL_SELECT_DRILLDOWN_ATTRIBUTES = "SELECT AttributeName, StringValue FROM OPS_ReportAttribute " +
		"WHERE reportId = ? AND AttributeName LIKE 'rd_%'";

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bridalix.survey.persistence.ReportPersistence#create(com.bridalix.survey.business.report.Report)
	 */
	@Override
	public void create(Report report) throws PersistenceException {

		PreparedStatement stmt = null;
		Connection con = null;
		try {
			// A single connection is used for the main row and the attribute rows, and it is
			// closed in finally.
			con = ConnectionPool2.getConnection();
			
			// Generate a new unique id for this report
			long reportId = SequenceManager
					.nextId(31);
			
			// The id goes onto the report before the insert because storeReportAttributes and the
			// later writers read it from report.getReportId(). It stays set even if the insert
			// then throws.
			report.setReportId(reportId);

			stmt = con.prepareStatement(SQL_INSERT_REPORT);

			stmt.setLong(1, reportId);
			stmt.setLong(2, report.getSurveyId());
			stmt.setLong(3, report.getCreatedBy());
			stmt.setLong(4, report.getCreatedDate());
			stmt.setLong(5, report.getLastUpdated());
			stmt.setString(6, report.getName());
			stmt.setString(7, report.getDescription());
			stmt.setString(8, report.getHeading());
			stmt.setString(9, report.getHeader());
			stmt.setString(10, report.getFooter());
			// Columns 11 to 18 always get empty strings or 0; no style value from the report is
			// written.
			stmt.setString(11, "");  // Font
			stmt.setString(12, ""); // HeadingFont
			stmt.setInt(13, 0);  // FontSize
			stmt.setInt(14, 0); // HeadingFontSize
			stmt.setString(15, ""); // BgColor
			stmt.setString(16, ""); // FontColor
			stmt.setString(17, ""); // HeadingFontColor
			stmt.setString(18, ""); // Css
			stmt.setLong(19, report.getRecalculatingPeriode());
			// Booleans are stored as the strings "true" and "false"; load turns them back with
			// equals("true").
			stmt.setString(20, report.getCacheOn() ? "true" : "false");
			stmt.setString(21, report.getIncludeIncomplete() ? "true" : "false");
			// AvailableForResp holds the dirty flag; load reads column 21 back into setDirty.
			stmt.setString(22, report.isDirty() ? "true" : "false");
			stmt.setInt(23, report.getContentType());
			stmt.setInt(24, report.getStatus());
			
			int rows = stmt.executeUpdate();
			stmt.close();
			stmt = null;
			// A row count other than 1 aborts before any attribute, element or filter rows are
			// written.
			if (rows != 1) {
				throw new PersistenceException(
						2,
						"ReportDB.create(): No row added for report " + report.getName());
			}

	 		// Passing con means the helper uses this connection and leaves it open; create's
	 		// finally closes it.
	 		storeReportAttributes(con, report);
	 		
			// Each element is created with its list index i as the third argument, so an element's
			// list position is stored with it.
			ArrayList elements = report.getElementList();
			int elementCount = elements.size();
			if (elementCount > 0) {
				ReportElementDB elementDb = new ReportElementDB();
				for (int i = 0; i < elementCount; i++) {
					elementDb.create((ReportElement) elements.get(i), i, reportId);
				}
			}

			// The loop runs up to getFilterCount(), so that count must not exceed the size of
			// getFilterList() or get(i) throws.
			int filterCount = report.getFilterCount();
			if (filterCount > 0) {
				ReportFilterDB filterDb = new ReportFilterDB();
				ArrayList filters = report.getFilterList();
				for (int i = 0; i < filterCount; i++) {
					filterDb.create((ReportFilter) filters.get(i), reportId);
				}
			}

			// Texts are stored from the report object after its id is set; the connection is not
			// passed along.
			new ReportTextDB().storeReportTexts(report);
		
			ReportQuestionLabelDB reportQuestionLabelDB = new ReportQuestionLabelDB();
			LongKeyMap labelMap = report.getCache();
			// The label cache is keyed by question id; each value is cast to ReportAttributes and
			// stored under the new report id.
			for (long questionId: (Set<Long>) labelMap.keySet()) {
				reportQuestionLabelDB.storeQuestionLabel(reportId, questionId, (ReportAttributes)labelMap.get(questionId));
			}
			
		} catch (SQLException e) {
			// Only SQLException is converted here; a PersistenceException from the helpers passes
			// through unchanged.
			throw new PersistenceException("ReportDB.create(): " + e.toString(),
					stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.create(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.create(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}
	}

	
	/**
	 * Stores the total and completed respondent counts of the report in its data bean.
	 * 
	 * @param report
	 * @throws PersistenceException
	 */
	public void setRespondentCounts(Report report) throws PersistenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			long reportId = report.getReportId();
		
			con = ConnectionPool2.getConnection();
			// With incomplete answers included, the total counts every linked respondent.
			// Otherwise both counts are the completed count. Example: 10 links, 7 completed gives
			// 10 and 7 in the first case and 7 and 7 in the second.
			if (report.getIncludeIncomplete()) {
			
				stmt = con.prepareStatement(SQL_COUNT_REPORT_RESPONDENTS);
				stmt.setLong(1, reportId);
				rs = stmt.executeQuery();
				// Count(*) always returns exactly one row, so the result of next() is not checked.
				rs.next();
				report.getDataBean().setTotalRespondentCount(rs.getLong(1));
				rs.close();
				stmt.close();
				// Both handles are nulled after closing so finally does not close them again.
				stmt = null;
				rs = null;
				
				stmt = con.prepareStatement(SQL_COUNT_COMPLETED_RESPONDENTS);
				stmt.setLong(1, reportId);
				rs = stmt.executeQuery();
				rs.next();
				report.getDataBean().setCompletedRespondentCount(rs.getLong(1));

			} else {
				stmt = con.prepareStatement(SQL_COUNT_COMPLETED_RESPONDENTS);
				stmt.setLong(1, reportId);
				rs = stmt.executeQuery();
				rs.next();
				long completed = rs.getLong(1);
				report.getDataBean().setTotalRespondentCount(completed);
				report.getDataBean().setCompletedRespondentCount(completed);
			}

		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.setRespondentCounts(): " + e.toString(),
					stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("ReportDB.setRespondentCounts(): Cannot close ResultSet\n: "
										+ e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.setRespondentCounts(): Cannot close PreparedStatement\n: "
							+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.setRespondentCounts(): Cannot close Connection\n: "
							+ e.getMessage());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bridalix.survey.persistence.ReportPersistence#load(long)
	 */
	@Override
	public Report load(long reportId) {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		Report report;
		try {
			// The Report is built before the query so the fields read below can be set on it one
			// by one.
			report = new Report();
			
			con = ConnectionPool2.getConnection();

			stmt = con.prepareStatement(SQL_SELECT_REPORT);

			stmt.setLong(1, reportId);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				// load declares no throws clause yet throws PersistenceException, so that type
				// must be unchecked and reaches callers as a runtime exception.
				throw new PersistenceException(
						3,
						"ReportDB.load(): report with id " + reportId
								+ " not found in the storage.");
			}

			report.setReportId(reportId);
			report.setSurveyId(rs.getLong(1));
			report.setCreatedBy(rs.getLong(2));
			report.setCreatedDate(rs.getLong(3));
			report.setLastUpdated(rs.getLong(4));
			report.setName(rs.getString(5));
			report.setDescription(rs.getString(6));
			report.setHeading(rs.getString(7));
			report.setHeader(rs.getString(8));
			report.setFooter(rs.getString(9));
			report.setRecalculatingPeriode(rs.getLong(18));
			// CacheOn is read with equals on the returned string, so a NULL in that column throws
			// NullPointerException; the same holds for AvailableForResp below.
			report.setCacheOn(rs.getString(19).equals("true"));
			
			// IncludeIncompl may be NULL. A NULL or any value other than "true" leaves
			// includeIncomplete as the new Report has it.
			String includeIncomplString = rs.getString(20);
			if (includeIncomplString != null)
				if (includeIncomplString.equals("true"))
					report.setIncludeIncomplete(true);
			
			report.setDirty(rs.getString(21).equals("true"));
			// LastFilledDate becomes validatedAt, the value setLastFilledTimestamp writes back.
			report.setValidatedAt(rs.getLong(22));
			report.setContentType(rs.getInt(23));
			report.setStatus(rs.getInt(24));
			// Only the first matching row is used; any further rows are just logged.
			if (rs.next()) {
				log.warn("ReportDB.load(): Multiple rows matching report "
						+ reportId + " found in the storage.");
			}

			// The main query's handles are closed before the helpers run, though con stays open
			// for loadReportAttributes.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			// Attributes are read on this connection; loadDrilldownIds and the other readers are
			// not passed it.
			loadReportAttributes(con, report);
			
			loadDrilldownIds(report);
			
			new ReportTextDB().loadReportTexts(report);

			new ReportQuestionLabelDB().loadQuestionLabels(report);
			
			// Elements and filters come last and replace whatever lists the Report held.
			report.setElementList(new ReportElementDB().getElements(reportId));

			report.setFilterList(new ReportFilterDB().getFilters(reportId));

		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.load(): " + e.toString(),
					stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("ReportDB.load(): Cannot close ResultSet\n: "
									+ e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.load(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.load(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}

		return report;
	}

	
	/**
	 * Returns an array list of ListItems holding the ID and the name of every
	 * report belonging to the form with the ID 'formId'. The list is ordered
	 * ascending by report ID.
	 * 
	 * @param formId
	 *            form ID
	 * @param includeAll
	 *            true for all reports, false for only the reports with
	 *            content type 0 or no content type
	 * @return array list of report IDs and names, or an empty list if no reports
	 *         available.
	 */
	@Override
	public ArrayList loadReportList(long formId, boolean includeAll) {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		// The list is created up front, so a form without reports yields an empty list, never
		// null.
		ArrayList reportList = new ArrayList();
		try {
			con = ConnectionPool2.getConnection();	
			// includeAll picks the unfiltered query; false keeps only ContentType 0 or NULL.
			if (includeAll)
				stmt = con.prepareStatement(SQL_SELECT_REPORT_LIST);
			else
				stmt = con.prepareStatement(SQL_SELECT_REPORT_LIST_CONTENT);
			
			stmt.setLong(1, formId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				reportList.add(new ListItem(rs.getLong(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.loadReportList(): " + e.toString(),
					stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("ReportDB.loadReportList(): Cannot close ResultSet\n: "
									+ e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.loadReportList(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.loadReportList(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}

		return reportList;
	}

		
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bridalix.survey.persistence.ReportPersistence#delete(long)
	 */
	@Override
	public void delete(long reportId) {

		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			// delete drilldown info first
			stmt = con.prepareStatement(SQL_DELETE_REPORT_DRILLDOWNS);
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
		
			ReportFilterDB filterDb = new ReportFilterDB();
			// Filters and elements are removed by report id without this connection.
			filterDb.deleteAll(reportId);
			
		 	ReportElementDB eleDb = new ReportElementDB();
	 		eleDb.deleteAll(reportId);
	 		
	 		// Question labels are removed on the shared connection.
	 		new ReportQuestionLabelDB().deleteByReportId(con, reportId);
	 		
	 		// Remove user report permissions
	 		UserDB userDB = new UserDB();
	 		// Removes the user permissions tied to this report id; the meaning of the first
	 		// argument is defined in UserDB.
	 		userDB.deletePermissionsOfType(4, reportId);
			
	 		// Respondent links and attribute rows are removed on the shared connection before the
	 		// report row.
	 		deleteReportRespondents(con, reportId);
	 		
	 		deleteReportAttributes(con, reportId);
	 		
			stmt.close();
			stmt = null;
			stmt = con
					.prepareStatement(SQL_DELETE_REPORT);
			stmt.setLong(1, reportId);
			int rows = stmt.executeUpdate();
			// Zero or several deleted rows are only logged; neither case throws.
			if (rows < 1) {
				log
						.warn("ReportDB.delete(): No rows removed for report "
								+ reportId);
			}
			if (rows > 1) {
				log
						.warn("ReportDB.delete(): multiple rows removed for report "
								+ reportId);
			}
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.delete(): " + e.toString(),
					stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.delete(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.delete(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bridalix.survey.persistence.ReportPersistence#update(com.bridalix.survey.business.report.Report)
	 */
	@Override
	public void update(Report report) {
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = ConnectionPool2.getConnection();

			// Only the editable columns are rewritten; the style columns are reset to empty
			// strings and 0 just as in create.
			stmt = con.prepareStatement(SQL_UPDATE_REPORT);
			stmt.setString(1, report.getName());
			stmt.setString(2, report.getDescription());
			stmt.setString(3, report.getHeading());
			stmt.setString(4, report.getHeader());
			stmt.setString(5, report.getFooter());
			stmt.setString(6, "");  // Font
			stmt.setString(7, ""); // HeadingFont
			stmt.setInt(8, 0);  // FontSize
			stmt.setInt(9, 0); // HeadingFontSize
			stmt.setString(10, ""); // BgColor
			stmt.setString(11, ""); // FontColor
			stmt.setString(12, ""); // HeadingFontColor
			stmt.setString(13, ""); // Css
			stmt.setLong(14, report.getRecalculatingPeriode());
			stmt.setString(15, report.getCacheOn() ? "true" : "false");
			stmt.setString(16, report.getIncludeIncomplete() ? "true" : "false");
			// The dirty flag goes into AvailableForResp, matching create and load.
			stmt.setString(17, report.isDirty() ? "true" : "false");
			stmt.setLong(18, report.getReportId());
			
			int rows = stmt.executeUpdate();
			// A missing report only logs a warning and then still goes on to
			// updateReportAttributes.
			if (rows < 1) {
				log.warn("ReportDB.update(): No rows matching report " + 
						report.getReportId() + " removed from the storage");
			}
			if (rows > 1) {
				log.warn("ReportDB.update(): multiple rows report " + 
						report.getReportId() + " removed from the storage");
			}
			
			stmt.close();
			stmt = null;
	 		
			// Attributes are replaced on the same connection after the main row is written.
			updateReportAttributes(con, report);
			
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.update(): " + e.toString(),
					stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.update(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.update(): Cannot close Connectionn\n: "
									+ e.getMessage());
				}
			}
		}
	}

	public void setLastModifiedTimestamp(long reportId, long d) throws PersistenceException {
		 try {
			 String qry = SQL_UPDATE_LAST_MODIFIED_DATE;
			 // Passes a null connection and relies on DatabaseUtils for the update; SQLException
			 // becomes PersistenceException with code 2.
			 DatabaseUtils.updateForIdPair(null, qry, reportId, d);
		 } catch (SQLException e) {
			 throw new PersistenceException(2, "ReportDB.setLastUpdatedTimestamp(): " + e.toString());
		 }
	}
	
	public void storeStatus(long stmpId, int status) throws PersistenceException {
		try {
			 String qry = SQL_UPDATE_STATUS;
			 // stmpId is the ReportId the status is written to.
			 DatabaseUtils.updateForIdPair(null, qry, stmpId, status);
		 } catch (SQLException e) {
			 throw new PersistenceException(2, "ReportDB.storeStatus(): " + e.toString());
		 }
	}
	
	public void setLastFilledTimestamp(Report report) {
		try {
			// Writes the report's validatedAt into LastFilledDate; the exception message carries
			// the full stack trace.
			DatabaseUtils.updateForIdPair(null, SQL_UPDATE_LAST_FILLED_DATE, report.getReportId(), report.getValidatedAt());
		} catch (SQLException e) {
			throw new PersistenceException(2, 
					"ReportDB.setLastUpdatedTimestamp(): " + Utilities.getStackTraceAsString(e));
		}
	}
	
	// Returns the reports whose cached data can be deleted,
	// based on two cases:
	// 1. the report is declared for deletion (has a status of 1)
	// 2. the cached files of a drill down report are older than 'age'
	public IdPairSet getDrilldownsToDelete(long age) throws PersistenceException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		IdPairSet idPairs = new IdPairSet();
		
		try {
			
			// get drilldowns declared for deleting
			con = ConnectionPool2.getConnection();
			// Both parameters are bound to 1, giving ContentType 1 and Status 1.
			stmt = con.prepareStatement(SQL_SELECT_REPORTS_BY_STATUS);
			stmt.setLong(1, 1L);
			stmt.setLong(2, 1L);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Rows from this query are added as report pairs of survey id and report id.
				idPairs.addReportPair(rs.getLong(1), rs.getLong(2));
			}
			
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			
			// get old drilldowns
			stmt = con.prepareStatement(SQL_SELECT_DRILLDOWNS_TO_DELETE);
			stmt.setLong(1, 1L);
			// age is compared directly with RF.Timestamp, so it is a cutoff value rather than a
			// span. Example: age 1000 selects a file stamped 999 but not one stamped 1000.
			stmt.setLong(2, age);
			rs = stmt.executeQuery();
		
			while (rs.next()) {
				// Rows from the age query are added as drilldown pairs; DISTINCT keeps one pair
				// per report even when it has several old files.
				idPairs.addDrilldownPair(rs.getLong(1), rs.getLong(2));
			}
		
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.getDrilldownsToDelete(): " + e.toString(),
					stmt);
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("ReportDB.getDrilldownsToDelete(): Cannot close ResultSet\n: "
									+ e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.getDrilldownsToDelete(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.getDrilldownsToDelete(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}
		
		return idPairs; 
	}
	
	public void storeDrilldownReportId(long responseId, String expr, long reportId) throws PersistenceException {
	
		PreparedStatement stmt = null;
		Connection con = null;
		
		try {
			con = ConnectionPool2.getConnection();
			// Removes any earlier row keyed on the same ReportDrillDownId, so storing again
			// replaces its key expression. This delete goes through DatabaseUtils with a null
			// connection rather than con.
			deleteDrilldownReportId(reportId);
			
			stmt = con
					.prepareStatement(SQL_INSERT_DRILLDOWN);
			// reportId fills ReportDrillDownId, the column the delete above matched on, and
			// responseId fills the ReportId column.
			stmt.setLong(1, reportId);
			stmt.setString(2, expr);
			stmt.setLong(3, responseId);
			stmt.executeUpdate();
		
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.storeDrilldownReportId(): " + e.toString(),
					stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.storeDrilldownReportId(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn("ReportDB.storeDrilldownReportId(): Cannot close Connecction\n: "
							+ e.getMessage());
				}
			}
		}
	}
	
	public void deleteDrilldownReportId(long reportId) throws PersistenceException {
		try {
			// Runs with a null connection through DatabaseUtils and removes the row whose
			// ReportDrillDownId equals the argument.
			DatabaseUtils.updateForId(null, SQL_DELETE_DRILLDOWN, reportId);
		} catch (SQLException e) {
			throw new PersistenceException(2, 
			  "ReportDB.deleteDrilldownReportId(): " + e.toString());
		}
		
	}
	
	/**
	 * Only inserts and never deletes, so it suits a report with no attribute rows yet, as in
	 * create. conCreated records whether this method opened con and so must close it.
	 */
	private void storeReportAttributes(Connection con, Report report) throws PersistenceException {
		PreparedStatement stmt = null;
		boolean conCreated = false;
		
		try {
			
			if (con == null) {
				conCreated = true;
				con = ConnectionPool2.getConnection();
			}
			
// STORE LANGUAGES
 			String lang = report.getLanguage();
			// Each attribute row takes its own id from SequenceManager.nextId(46).
			long attrId = 0;
			attrId = SequenceManager.nextId(46);
			stmt = con.prepareStatement(SQL_INSERT_STRING_ATTRIBUTE);
			stmt.setLong(1, attrId);
			stmt.setString(2, "reportLanguage");
			// The language string is stored as returned by the report, null included.
			stmt.setString(3, lang);
			stmt.setLong(4, report.getReportId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
//	END: STORE LANGUAGES
			
//	STORE REPORT TEMPLATE
			PortalTemplate template = report.getFormatInfo();
			// Without a template the reportTemplate row is still inserted, with a null name.
			String templName = null;
			if (template != null)
				templName = template.getTemplateName(); 
			
			attrId = SequenceManager.nextId(46);
			stmt = con.prepareStatement(SQL_INSERT_STRING_ATTRIBUTE);
			stmt.setLong(1, attrId);
			stmt.setString(2, "reportTemplate");
			stmt.setString(3, templName);
			stmt.setLong(4, report.getReportId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
//	END: STORE REPORT TEMPLATE

//	STORE DRILL DOWNS 
			attrId = SequenceManager.nextId(46);
			stmt = con.prepareStatement(SQL_INSERT_STRING_ATTRIBUTE);
			stmt.setLong(1, attrId);
			stmt.setString(2, "drilldownsEnabled");
			// String concatenation turns the flag into "true" or "false", the form
			// loadReportAttributes reads through DatabaseUtils.
			stmt.setString(3, report.isFlagged() + "");
			stmt.setLong(4, report.getReportId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
//	END: STORE DRILL DOWNS 

//	PARENT REPORT ID
			attrId = SequenceManager.nextId(46);
			stmt = con.prepareStatement(SQL_INSERT_LONG_ATTRIBUTE);
			stmt.setLong(1, attrId);
			stmt.setString(2, "parentReportId");
			// Parent and main report ids go into LongValue through the long insert.
			stmt.setLong(3, report.getParentReportId());
			stmt.setLong(4, report.getReportId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
//	END: PARENT REPORT ID
	
//	MAIN REPORT ID
			attrId = SequenceManager.nextId(46);
			stmt = con.prepareStatement(SQL_INSERT_LONG_ATTRIBUTE);
			stmt.setLong(1, attrId);
			stmt.setString(2, "mainReportId");
			stmt.setLong(3, report.getMainReportId());
			stmt.setLong(4, report.getReportId());
			// This statement is not closed here; insertStringAttribute assigns only its own
			// parameter, so stmt keeps this statement and finally closes it.
			stmt.executeUpdate();
//	END: MAIN REPORT ID
			
//	STORE EXPORT OPTIONS
			CloneableStringMap options = report.buildExportOptions();
			
			for (String option: (Set<String>) options.keySet()) {
				String value = options.get(option);
				insertStringAttribute(con, stmt, report.getReportId(), option, value);
			}
			
//	END: STORE EXPORT OPTIONS
			
	} catch (SQLException e) {
		throw new PersistenceException("ReportDB.create(): " + e.toString(), stmt);
	} finally {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				log.warn("ReportDB.create(): Cannot close PreparedStatement\n: "
								+ e.getMessage());
			}
		}
		// The connection is closed only when this method opened it, leaving a caller's connection
		// open.
		if (conCreated) {
			if (con != null) {
				try {
					con.close();
					con = null;
				} catch (Exception e) {
					log.warn("ReportDB.create(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}
	}
	}
	
	private void deleteReportRespondents(Connection con, long reportId) 
		throws PersistenceException {
	PreparedStatement stmt = null;
	try {
		// Uses the caller's connection and never closes it; only the statement is closed.
		stmt = con.prepareStatement(SQL_DELETE_REPORT_RESPONDENTS);
		stmt.setLong(1, reportId);
		stmt.execute();
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.deleteReportRespondent(): " + e.toString(),
					stmt);
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.deleteReportRespondent(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
		}
	}
	
	private void deleteReportAttributes(Connection con, long reportId) throws PersistenceException {
		try {
			// Removes all attribute rows for the report on the caller's connection.
			DatabaseUtils.updateForId(con, SQL_DELETE_ATTRIBUTES, reportId);
		
		} catch (SQLException e) {
			throw new PersistenceException(2, 
			  "ReportDB.deleteReportAttributes() " + Utilities.getStackTraceAsString(e));
		} 
	}
	
	private void loadDrilldownIds(Report report) throws PersistenceException{
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Connection con = null;
		
		try {
			
			// Opens and closes its own connection, separate from the one load holds.
			con = ConnectionPool2.getConnection();
	
			stmt = con
				.prepareStatement(SQL_SELECT_DRILLDOWN_IDS);

			stmt.setLong(1, report.getReportId());
			rs = stmt.executeQuery();

			while (rs.next()) {
				
				// Each stored key expression is put on the report with its drilldown id.
				report.putValue(rs.getString(1), rs.getLong(2));
			}
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.loadDrilldownIds(): " + e.toString(),
					stmt);
		} finally {
			
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("ReportDB.loadDrilldownIds(): Cannot close ResultSet\n: "
									+ e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.loadDrilldownIds(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn("ReportDB.loadDrilldownIds(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}	

	}
	
	private void loadReportAttributes(Connection con, Report report) throws PersistenceException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean conCreated = false;
		
		Connection tempCon = null;
		try {
			
			// tempCon is set only when this method opens the connection, so finally never closes
			// one handed in by load.
			if (con == null) {
				conCreated = true;
				con = ConnectionPool2.getConnection();
				tempCon = con; 
		    }
		
			long reportId = report.getReportId();
			
//			LANGUAGES
			stmt = con.prepareStatement(SQL_SELECT_STRING_ATTRIBUTE);
			stmt.setLong(1, reportId);
			stmt.setString(2, "reportLanguage");
			rs = stmt.executeQuery();
			
			// A missing row leaves the report's language as it was.
			if (rs.next()) 		
				report.setLanguage(rs.getString(1));
			
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
//			END: LANGUAGES
			
//			BEGIN: LOAD TEMPLATE
			stmt = con.prepareStatement(SQL_SELECT_STRING_ATTRIBUTE);
			stmt.setLong(1, reportId);
			stmt.setString(2, "reportTemplate");
			rs = stmt.executeQuery();
			if (rs.next()) {
				String templateName = rs.getString(1);
				// The stored name is turned into a template by TemplateManager; with no row the
				// format info stays unset.
				report.setFormatInfo(TemplateManager.getInstance().createTemplateFromKey(templateName, 1));
			}
			
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
//			END: LOAD TEMPLATE
			
//			DRILL DOWNS ENABLED
			boolean flag = DatabaseUtils.queryBooleanForIdAndName(null, SQL_SELECT_STRING_ATTRIBUTE, reportId, "drilldownsEnabled", false);
			report.setFlagged(flag);

			boolean showTOC = DatabaseUtils.queryBooleanForIdAndName(null, SQL_SELECT_STRING_ATTRIBUTE, reportId, "showTOC", true);
			report.setShowTOC(showTOC);
			
//			END: DRILL DOWNS ENABLED
			
//			PARENT REPORT ID
			stmt = con.prepareStatement(SQL_SELECT_LONG_ATTRIBUTE);
			stmt.setLong(1, reportId);
			stmt.setString(2, "parentReportId");
			rs = stmt.executeQuery();
			// A missing row leaves the parent id unchanged; the main id below works the same way.
			if (rs.next()) {
				long parentId = rs.getLong(1);
				report.setParentReportId(parentId);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
//			END: PARENT REPORT ID

//			MAIN REPORT ID
			stmt = con.prepareStatement(SQL_SELECT_LONG_ATTRIBUTE);
			stmt.setLong(1, reportId);
			stmt.setString(2, "mainReportId");
			rs = stmt.executeQuery();
			if (rs.next()) {
				long mainId = rs.getLong(1);
				report.setMainReportId(mainId);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
//			END: MAIN REPORT ID

//			EXPORT OPTIONS
			stmt = con.prepareStatement(SQL_SELECT_DRILLDOWN_ATTRIBUTES);
			stmt.setLong(1, reportId);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				String attribName = rs.getString(1);
				String attribValue = rs.getString(2);
				report.setOption(attribName, attribValue);
			}
			
//			END: EXPORT OPTIONS
		} catch (SQLException e) {
			// The message carries the stack trace; stmt is passed along with it.
			throw new PersistenceException("ReportDB.load(): " + Utilities.getStackTraceAsString(e),
					stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn("ReportDB.load(): Cannot close ResultSet\n: "
									+ e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.load(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (conCreated) {
			if (tempCon != null) {
				try {
					tempCon.close();
					tempCon = null;
				} catch (Exception e) {
					log.warn("ReportDB.load(): Cannot close Connection\n: "
									+ e.getMessage());
				}
			}
		}
	}
	}
	
	private void updateReportAttributes(Connection con, Report report) throws PersistenceException {
		PreparedStatement stmt = null;
		boolean conCreated = false;
		
		try {
			// conCreated, as in storeReportAttributes, makes finally close only a connection
			// opened here.
			if (con == null) {
				conCreated = true;
				con = ConnectionPool2.getConnection();
			}
			
			long reportId = report.getReportId();
			
			// Each replace call deletes every row of that name and inserts one fresh row. Example:
			// two reportLanguage rows become a single new one.
			replaceStringAttribute(con, stmt, reportId, "reportLanguage", report.getLanguage());
			
			// showTOC is written here as "true" or "false"; loadReportAttributes reads it back.
			replaceStringAttribute(con, stmt, reportId, "showTOC", report.getShowTOC() + "");
			
			PortalTemplate template = report.getFormatInfo();
			String templName = null;
			// With no template the existing reportTemplate row is kept rather than replaced.
			if (template != null) {
				templName = template.getTemplateName(); 
				replaceStringAttribute(con, stmt, reportId, "reportTemplate", templName);			
			}
			
			replaceStringAttribute(con, stmt, reportId, "drilldownsEnabled", report.isFlagged() + "");
				
			replaceLongAttribute(con, stmt, reportId, "parentReportId", report.getParentReportId());
				
			replaceLongAttribute(con, stmt, reportId, "mainReportId", report.getMainReportId());

			// remove the current options, then store the export options
			CloneableStringMap options = report.getOptions();
			// Removes the rows named by the options the report holds now before new ones are
			// written. Example: held {a, b} then built {a, c} removes a and b and inserts a and c.
			for (String option: (Set<String>) options.keySet()) {
				String value = options.get(option);
				deleteStringAttribute(con, stmt, reportId, option, value);
			}
		
			// buildExportOptions gives the set that is inserted, one fresh row per option.
			options = report.buildExportOptions();
			for (String option: (Set<String>) options.keySet()) {
				String value = options.get(option);
				insertStringAttribute(con, stmt, reportId, option, value);
			}
		
		} catch (SQLException e) {
			throw new PersistenceException("ReportDB.updateReportAttributes(): " + e.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					log.warn("ReportDB.updateReportAttributes(): Cannot close PreparedStatement\n: "
									+ e.getMessage());
				}
			}
			if (conCreated) {
				if (con != null) {
					try {
						con.close();
					} catch (Exception e) {
						log.warn("ReportDB.updateReportAttributes(): Cannot close Connectionn\n: "
								+ e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Assigning stmt changes only this parameter, never the caller's variable. The statement is
	 * closed here after a successful insert.
	 */
	private void insertStringAttribute(Connection con, PreparedStatement stmt, long reportId, String attrib, String value) throws SQLException {
		stmt = con.prepareStatement(SQL_INSERT_STRING_ATTRIBUTE);
		stmt.setLong(1, SequenceManager.nextId(46));
		stmt.setString(2, attrib);
		stmt.setString(3, value);
		stmt.setLong(4, reportId);
		stmt.executeUpdate();
		stmt.close();
		stmt = null;
	}
	
	/**
	 * Delete then insert on the same connection leaves one row for attrib when both succeed. If
	 * the insert fails, the old rows are already deleted.
	 */
	private void replaceStringAttribute(Connection con, PreparedStatement stmt, long reportId, String attrib, String value) throws SQLException {
		stmt = con.prepareStatement(SQL_DELETE_ATTRIBUTE_BY_NAME);
		stmt.setString(1, attrib);
		stmt.setLong(2, reportId);
		
		stmt.executeUpdate();
		stmt.close();
		stmt = null;
		
		stmt = con.prepareStatement(SQL_INSERT_STRING_ATTRIBUTE);
		stmt.setLong(1, SequenceManager.nextId(46));
		stmt.setString(2, attrib);
		stmt.setString(3, value);
		stmt.setLong(4, reportId);
		stmt.executeUpdate();
		stmt.close();
		stmt = null;	
	}

	/**
	 * Removes every row named attrib for the report; the value argument plays no part in the
	 * delete.
	 */
	private void deleteStringAttribute(Connection con, PreparedStatement stmt, long reportId, String attrib, String value) throws SQLException {
		stmt = con.prepareStatement(SQL_DELETE_ATTRIBUTE_BY_NAME);
		stmt.setString(1, attrib);
		stmt.setLong(2, reportId);
		stmt.executeUpdate();
		stmt.close();
		stmt = null;
	}
	
	/**
	 * Same delete-then-insert as replaceStringAttribute, but the new row stores the value in
	 * LongValue.
	 */
	private void replaceLongAttribute(Connection con, PreparedStatement stmt, long reportId, String attrib, long value) throws SQLException {
		stmt = con.prepareStatement(SQL_DELETE_ATTRIBUTE_BY_NAME);
		stmt.setString(1, attrib);
		stmt.setLong(2, reportId);
		stmt.executeUpdate();
		stmt.close();
		stmt = null;
		stmt = con.prepareStatement(SQL_INSERT_LONG_ATTRIBUTE);
		stmt.setLong(1, SequenceManager.nextId(46));
		stmt.setString(2, attrib);
		stmt.setLong(3, value);
		stmt.setLong(4, reportId);
		stmt.executeUpdate();
		stmt.close();
		stmt = null;	
	}
	
	
}
