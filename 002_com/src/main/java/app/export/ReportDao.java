package app.export;

import app.errors.DataAccessException;
import app.errors.ReportItemStore;
import app.image.encoder.StringTable;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportData;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportNode;
import com.bridalix.survey.util.AttributeMap;
import com.bridalix.survey.util.LongMap;
import com.bridalix.survey.util.LongPairList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TemplateItem;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import com.bridalix.survey.database.SequenceManager;

public class ReportDao implements ReportItemStore {
	private static final Logger log = Logger.getLogger(StringTable.get(4776));

	private static final String insertReportSql = "INSERT INTO OPS_Report (ReportId, SurveyId, CreatedBy, "
			+ "CreatedDate, LastModifiedDate, ReportName, "
			+ "Description, Heading, Header, Footer, "
			+ "Font, HeadingFont, FontSize, HeadingFontSize, "
			+ "BgColor, FontColor, HeadingFontColor, Css, "
			+ "RecalculatingPeriode, CacheOn, IncludeIncompl, AvailableForResp, ContentType, Status) " 
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String deleteReportSql = "DELETE FROM OPS_Report WHERE ReportId = ?";

	private static final String updateReportSql = "UPDATE OPS_Report SET "
			+ "ReportName = ?, Description = ?, Heading = ?, Header = ?, Footer = ?, "
			+ "Font = ?, HeadingFont = ?, FontSize = ?, HeadingFontSize = ?, "
			+ "BgColor = ?, FontColor = ?, HeadingFontColor = ?, Css = ?, "
			+ "RecalculatingPeriode = ?, CacheOn = ?, IncludeIncompl = ?, AvailableForResp = ? "
			+ "WHERE ReportId = ? ";

	private static final String selectReportSql = "SELECT SurveyId, CreatedBy, CreatedDate, "
			+ "LastModifiedDate, ReportName, Description, Heading, Header, Footer, Font, HeadingFont, "
			+ "FontSize, HeadingFontSize, BgColor, FontColor, HeadingFontColor, Css, RecalculatingPeriode, "
			+ "CacheOn, IncludeIncompl, AvailableForResp, LastFilledDate, ContentType, Status FROM OPS_Report "
			+ "WHERE ReportId = ?";

	private static final String selectReportsBySurveySql = "SELECT ReportId, ReportName FROM\tOPS_Report WHERE SurveyId = ? ORDER BY ReportId";

	private static final String selectContentReportsSql = "SELECT ReportId, ReportName FROM\tOPS_Report WHERE SurveyId = ? AND (ContentType = 0 OR ContentType IS NULL) ORDER BY ReportId";

	// Count total respondents
	private static final String countRespondentsSql = "SELECT Count(*) FROM OPS_ReportRespondent WHERE \tReportId = ?";

	private static final String countCompletedRespondentsSql = "SELECT Count(*) FROM OPS_ReportRespondent F, OPS_Respondent R WHERE ReportId = ? AND F.RespondentId = R.RespondentId AND \tR.CompletedDate > 0";

	private static final String deleteReportRespondentsSql = "DELETE FROM OPS_ReportRespondent WHERE ReportId = ? ";

	private static final String insertDrilldownSql = "INSERT INTO OPS_ReportDrilldown (ReportDrillDownId, ReportDrillDownKey, ReportId) VALUES (?, ?, ?) ";

	private static final String deleteDrilldownSql = "DELETE FROM OPS_ReportDrilldown WHERE ReportDrillDownId = ?";

	private static final String selectDrilldownKeysSql = "SELECT ReportDrillDownKey, ReportDrillDownId FROM OPS_ReportDrilldown WHERE ReportId = ? ";

	private static final String deleteReportDrilldownsSql = "DELETE FROM OPS_ReportDrilldown WHERE ReportId = ?";

	private static final String updateLastFilledSql = "UPDATE OPS_Report SET LastFilledDate = ? WHERE ReportId = ?";

	private static final String updateLastModifiedSql = "UPDATE OPS_Report SET LastModifiedDate = ? WHERE ReportId = ? ";

	private static final String updateStatusSql = "UPDATE OPS_Report SET Status = ? WHERE ReportId = ? ";

	private static final String selectReportIdsSql = "SELECT SurveyId, ReportId  FROM OPS_Report WHERE ContentType = ? and Status = ?";

	private static final String selectStaleReportsSql = "SELECT DISTINCT R.SurveyId, R.ReportId "
			+ "FROM OPS_ReportFile RF, OPS_Report R "
			+ "WHERE RF.ReportId = R.ReportId AND "
			+ "R.ContentType = ? AND RF.Timestamp < ?";

	private static final String insertStringAttributeSql = "INSERT INTO OPS_ReportAttribute"
			+ "(ReportAttributeId, AttributeName, StringValue, ReportId) "
			+ "VALUES(?, ?, ?, ?)";

	private static final String selectStringAttributeSql = "SELECT StringValue FROM OPS_ReportAttribute "
			+ "WHERE reportId = ? AND AttributeName = ?";

	private static final String insertLongAttributeSql = "INSERT INTO OPS_ReportAttribute"
			+ "(ReportAttributeId, AttributeName, LongValue, ReportId) "
			+ "VALUES(?, ?, ?, ?)";

	private static final String selectLongAttributeSql = "SELECT LongValue "
			+ "FROM OPS_ReportAttribute WHERE reportId = ? AND"
			+ " AttributeName = ?";

	private static final String deleteReportAttributesSql = "DELETE " +
			"FROM OPS_ReportAttribute WHERE reportId = ?";
	private static final String deleteAttributeSql = 
		"DELETE FROM OPS_ReportAttribute " +
		"WHERE AttributeName = ? AND ReportId = ? ";

	private static final String selectDrilldownAttributesSql = 
		"SELECT AttributeName, StringValue " +
		"FROM OPS_ReportAttribute " +
		"WHERE reportId = ? AND AttributeName LIKE 'rd_%'";

	/**
	 * This method serializes a report item.
	 * <p>
	 * @param rc A Report object to be saved.
	 * @exception DataAccessException Thrown if serialization fails.
	 */
	@Override
	public void addReportItem(final ReportContext rc)
			throws DataAccessException {
		// Writes the report row first, then its attributes, elements, filters, attribute store
		// data and entries. Every later step needs the id assigned below.
		PreparedStatement ps = null;
		Connection con = null;
		int count;

		try {
			con = ConnectionPoolManager.openConnection();
			long id = SequenceManager.nextId(31);
			// The id is set on rc before anything else is written, because insertAttributes and
			// the element, filter, attribute and entry stores below all key their rows on it.
			rc.setReportId(id);
			ps = con.prepareStatement(insertReportSql);
			// Parameters must stay in the column order of insertReportSql: 24 placeholders, with
			// ReportId first and Status last.
			ps.setLong(1, id);
			ps.setLong(2, rc.getSurveyId());
			ps.setLong(3, rc.getAllQuestionsId());
			ps.setLong(4, rc.getConfigId());
			ps.setLong(5, rc.getLastTime());
			ps.setString(6, rc.getStackTrace());
			ps.setString(7, rc.getAllQuestionsText());
			ps.setString(8, rc.getElementId());
			ps.setString(9, rc.getQuestionRange());
			ps.setString(10, rc.getName());

			// The styling columns are written empty
			ps.setString(11, "");
			ps.setString(12, "");
			ps.setInt(13, 0);
			ps.setInt(14, 0);
			ps.setString(15, "");
			ps.setString(16, "");
			ps.setString(17, "");
			ps.setString(18, "");

			ps.setLong(19, rc.getTotalRespondents());
			// Booleans are stored as one of two StringTable texts. getReportItem compares only
			// against the first one, so the two entries must differ.
			ps.setString(20, rc.getEnabled() ? StringTable.get(73150)
					: StringTable.get(73504));
			ps.setString(21,
					rc.getReportType() ? StringTable.get(73150)
							: StringTable.get(73504));
			ps.setString(22, rc.getDecimal() ? StringTable.get(73150)
					: StringTable.get(73504));
			ps.setInt(23, rc.getState());
			ps.setInt(24, rc.getMode());

			count = ps.executeUpdate();
			// The statement is closed and nulled before the next step, so the finally block does
			// not close it a second time.
			ps.close();
			ps = null;

			// Check insert result
			if (count != 1) {
				throw new DataAccessException(
						2,
						StringTable.get(212274)
								+ rc.getStackTrace());
			}

			// This runs on the already open connection, so insertAttributes leaves it open and the
			// finally block below closes it.
			insertAttributes(con, rc);

			// Save the currently loaded elements
			ArrayList<ReportElement> elements = rc.getElements();

			if (elements.size() > 0) {
				ReportElementDao eStore = new ReportElementDao();
				for (int e = 0; e < elements.size(); e++) {
					// The list index e is passed as each element's position, so the order of the
					// list is the stored order.
					eStore.addReportElement(elements.get(e), e, id);
				}
			}

			// Save the filter nodes
			if (rc.getFilterCount() > 0) {
				FilterStore fStore = new FilterStore();
				ArrayList<ReportNode> filters = rc.getFilters();

				// The loop bound comes from getFilterCount, so the filters list must hold at least
				// that many entries, or get throws IndexOutOfBoundsException.
				for (int i = 0; i < rc.getFilterCount(); i++) {
					fStore.addFilter(filters.get(i), id);
				}
			}

			new ReportAttributeStore().saveReport(rc);

			// Save the data elements
			EntryStore dbStore = new EntryStore();
			LongMap dataElements = rc.getElementMap();
			Iterator<Long> keys = dataElements.keySet().iterator();

			while (keys.hasNext()) {
				long key = keys.next().longValue();
				dbStore.saveEntry(id, key, (ReportData) dataElements.get(key));
			}
		} catch (SQLException se) {
			// Only SQLException is wrapped here, with the statement attached. DataAccessException
			// thrown by the stores above passes through unchanged.
			throw new DataAccessException(StringTable
					.get(194920)
					+ se.toString(), ps);
		} finally {
			// Close failures are only logged, so they never replace an exception already thrown
			// from the try block.
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194940)
							+ ee.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194993)
							+ ee.getMessage());
				}
			}
		}
	}

	/**
	 * Fills the total and completed respondent counts on the data bean of ri, using ri's report
	 * id.
	 */
	@Override
	public void loadRespondentCounts(ReportContext ri)
			throws DataAccessException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			long id = ri.getReportId();
			con = ConnectionPoolManager.openConnection();

			// When getReportType is true, two queries fill the total and completed counts
			// separately. Each query must return at least one row, since rs.next() is not checked
			// before getLong(1).
			if (ri.getReportType()) {
				ps = con.prepareStatement(StringTable.get(211854));
				ps.setLong(1, id);
				rs = ps.executeQuery();
				rs.next();
				ri.getDataBean().setTotalRespondentCount(rs.getLong(1));

				rs.close();
				ps.close();
				rs = null;
				ps = null;

				ps = con.prepareStatement(StringTable.get(211916));
				ps.setLong(1, id);
				rs = ps.executeQuery();
				rs.next();
				ri.getDataBean().setCompletedRespondentCount(rs.getLong(1));
			} else { // one count is used for both totals
				// A single query result is written to both totals, so the total and completed
				// counts come out equal.
				ps = con.prepareStatement(StringTable.get(211916));
				ps.setLong(1, id);
				rs = ps.executeQuery();
				rs.next();
				long count = rs.getLong(1);
				ri.getDataBean().setTotalRespondentCount(count);
				ri.getDataBean().setCompletedRespondentCount(count);
			}

		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(212058)
					+ se.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(212091)
							+ ee.getMessage());
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(212149)
							+ ee.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(212215)
							+ ee.getMessage());
				}
			}
		}
	}

	/**
	 * This method retrieves a single report from the database and creates the
	 * associated Java data object.
	 * <p>
	 * @param id The database id of the report row to be retrieved.
	 * @return Report object read from database.
	 * @throws DataAccessException
	 */
	@Override
	public ReportContext getReportItem(long id) throws DataAccessException {
		ReportContext rc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			rc = new ReportContext();
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(selectReportSql);
			ps.setLong(1, id);
			rs = ps.executeQuery();

			// Request must return one report object
			if (!rs.next()) {
				throw new DataAccessException(3,
						StringTable.get(208337) + id
								+ StringTable.get(118353));
			}

			// Result columns follow selectReportSql, which does not select ReportId, so each index
			// is one lower than the matching insert parameter. For example, RecalculatingPeriode
			// is bound as parameter 19 on insert and read here as column 18. Columns 10 to 17 are
			// the styling columns and are not read.
			rc.setReportId(id);
			rc.setNextId(rs.getLong(1));
			rc.setAllQuestionsId(rs.getLong(2));
			rc.setConfigId(rs.getLong(3));
			rc.setLastTime(rs.getLong(4));
			rc.setStackTrace(rs.getString(5));
			rc.setAllQuestionsText(rs.getString(6));
			rc.setElementId(rs.getString(7));
			rc.setQuestionRange(rs.getString(8));
			rc.setName(rs.getString(9));
			rc.setTotalRespondents(rs.getLong(18));
			// Column 19 must hold a value here, unlike column 20 below. Any text other than the
			// StringTable 73150 entry reads as false.
			rc.setEnabled(rs.getString(19).equals(StringTable.get(73150)));

			String ctmp = rs.getString(20);

			// When this column is null or holds the other text, setReportType is not called, and
			// the value the new ReportContext started with stays.
			if (ctmp != null && ctmp.equals(StringTable.get(73150))) {
				rc.setReportType(true);
			}

			rc.setDecimal(rs.getString(21).equals(StringTable.get(73150)));
			rc.setKeyId(rs.getLong(22));
			rc.setState(rs.getInt(23));
			rc.setMode(rs.getInt(24));

			// Log a warning if two or more rows were returned
			if (rs.next()) {
				log.warn(StringTable
						.get(208370)
						+ id + StringTable
						.get(208418));
			}

			// These are closed before loadReportValues reuses con for its own statements.
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Load the per-report settings
			loadReportValues(con, rc);

			// Load the stored ids
			loadIds(rc);

			// load the attributes
			new ReportAttributeStore().loadReportAttributes(rc);

			// Load the entries
			EntryStore dbStore = new EntryStore();
			dbStore.loadEntries(rc);

			// load the currently saved report elements
			ReportElementDao eStore = new ReportElementDao();
			ArrayList<ReportElement> elements;
			elements = eStore.listReportElements(id);
			rc.setElements(elements);

			// Load the filter nodes
			FilterStore fStore = new FilterStore();
			ArrayList<ReportNode> filters;
			filters = fStore.listFilters(id);
			rc.setFilters(filters);
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(194226)
					+ se.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194244)
							+ ee.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194287)
							+ ee.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194338)
							+ ee.getMessage());
				}
			}
		}
		return rc;
	}

	/**
	 * This method lists the available report items using one of two queries,
	 * depending on the detail parameter value.
	 * <p>
	 * @param id The id to list reports for.
	 * @param detail Selects which of the two queries is used.
	 * @return ArrayList of ListItem objects, each containing report ID and
	 *         name.
	 * @throws DataAccessException
	 */
	@Override
	public ArrayList listReportItems(long id, boolean detail)
			throws DataAccessException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		// An empty result gives an empty list, never null.
		ArrayList list = new ArrayList();

		try {
			con = ConnectionPoolManager.openConnection();

			// detail only chooses the prepared statement. Both statements must return the id in
			// column 1 and the name in column 2.
			if (detail) {
				ps = con.prepareStatement(StringTable.get(207934));
			} else {
				ps = con.prepareStatement(StringTable.get(208015));
			}

			ps.setLong(1, id);
			rs = ps.executeQuery();

			while (rs.next()) {
				list.add(new ListItem(rs.getLong(1), rs.getString(2)));
			}
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(208141)
					+ se.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(208169)
							+ ee.getMessage());
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(208222)
							+ ee.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(208283)
							+ ee.getMessage());
				}
			}
		}
		return list;
	}

	/**
	 * This method deletes a report item.
	 * <p>
	 * @param id The database id of the report row to be deleted.
	 * @throws DataAccessException
	 */
	@Override
	public void deleteReportItem(long id) throws DataAccessException {
		PreparedStatement ps = null;
		Connection con = null;
		int count;

		try {
			con = ConnectionPoolManager.openConnection();
			// This statement stays open while the other stores run. It is closed only just before
			// the second statement is prepared.
			ps = con.prepareStatement(StringTable.get(196327));
			ps.setLong(1, id);
			ps.executeUpdate();

			// FilterStore and ReportElementDao get no connection and work outside con. The entry,
			// reference and record deletes below share con.
			FilterStore fStore = new FilterStore();
			fStore.deleteFilters(id);
			ReportElementDao eStore = new ReportElementDao();
			eStore.deleteReportElement(id);

			EntryStore dbStore = new EntryStore();
			dbStore.deleteEntries(con, id);
			ReportFileStore fStore1 = new ReportFileStore();
			fStore1.deleteFiles(4, id);

			deleteReferences(con, id);
			deleteReportRecord(con, id);

			ps.close();
			ps = null;
			ps = con.prepareStatement(StringTable.get(196378));
			ps.setLong(1, id);
			count = ps.executeUpdate();

			// When the last delete removes zero rows or several rows, this is only logged. No
			// exception is thrown in either case.
			if (count < 1) {
				log.warn(StringTable
						.get(196420)
						+ id);
			} else if (count > 1) {
				log.warn(StringTable
						.get(196467)
						+ id);
			}
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(196520)
					+ se.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(196540)
							+ ee.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(196593)
							+ ee.getMessage());
				}
			}
		}
	}

	/**
	 * This method updates a persisted report.
	 * <p>
	 * @param ri The Report object to save.
	 * @exception DataAccessException
	 */
	@Override
	public void saveReportItem(ReportContext ri) throws DataAccessException {
		PreparedStatement ps = null;
		Connection con = null;
		int count;

		try {
			con = ConnectionPoolManager.openConnection();
			// update the values in OPS_Report
			ps = con.prepareStatement(updateReportSql);

			ps.setString(1, ri.getStackTrace());
			ps.setString(2, ri.getAllQuestionsText());
			ps.setString(3, ri.getElementId());
			ps.setString(4, ri.getQuestionRange());
			ps.setString(5, ri.getName());

			// The styling columns are written empty
			ps.setString(6, "");
			ps.setString(7, "");
			ps.setInt(8, 0);
			ps.setInt(9, 0);
			ps.setString(10, "");
			ps.setString(11, "");
			ps.setString(12, "");
			ps.setString(13, "");

			ps.setLong(14, ri.getTotalRespondents());
			ps.setString(15, ri.getEnabled() ? StringTable.get(73150)
					: StringTable.get(73504));
			ps.setString(16,
					ri.getReportType() ? StringTable.get(73150)
							: StringTable.get(73504));
			ps.setString(17, ri.getDecimal() ? StringTable.get(73150)
					: StringTable.get(73504));
			// Parameter 18 binds the WHERE ReportId. Parameters 1 to 17 follow the SET list of
			// updateReportSql.
			ps.setLong(18, ri.getReportId());

			count = ps.executeUpdate();

			// A row count other than one is only logged, and saveAttributeValues still runs.
			if (count < 1) {
				log.warn(StringTable
						.get(196096)
						+ ri.getReportId() + StringTable
						.get(196140));
			} else if (count > 1) {
				log.warn(StringTable
						.get(196166)
						+ ri.getReportId() + StringTable
						.get(196140));
			}

			ps.close();
			ps = null;

			saveAttributeValues(con, ri);
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(196207)
					+ se.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(196227)
							+ ee.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(196280)
							+ ee.getMessage());
				}
			}
		}
	}

	public void updateReportTimestamp(long id, long stamp)
			throws DataAccessException {
		try {
			// The row count of the update is not checked. Only an SQLException is turned into a
			// DataAccessException with code 2.
			SqlHelper.executeUpdate(null, StringTable.get(196033), id, stamp);
		} catch (SQLException se) {
			throw new DataAccessException(2,
					StringTable
							.get(195918)
					+ se.toString());
		}
	}

	public void updateReportStatus(long id, int status)
			throws DataAccessException {
		try {
			SqlHelper.executeUpdate(null, StringTable.get(195955), id, status);
		} catch (SQLException se) {
			throw new DataAccessException(2,
					StringTable
							.get(196008)
					+ se.toString());
		}
	}

	public void updateReportDates(ReportContext ri)
			throws DataAccessException {
		try {
			SqlHelper.executeUpdate(null, StringTable.get(195858),
					ri.getReportId(), ri.getKeyId());
		} catch (SQLException se) {
			throw new DataAccessException(2,
					StringTable
							.get(195918)
					+ Utilities.getStackTraceAsString(se));
		}
	}

	/**
	 * Collects pairs of ids from two queries into one list.
	 * @param c Value bound to the second query.
	 * @return the collected id pairs
	 * @throws DataAccessException
	 */
	@Override
	public LongPairList getReportCounts(long c)
			throws DataAccessException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		LongPairList list = new LongPairList();

		try {
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(StringTable.get(195404));
			// The first query binds 1 to both parameters. The second binds 1 and then c.
			ps.setLong(1, 1L);
			ps.setLong(2, 1L);

			rs = ps.executeQuery();

			while (rs.next()) {
				// Pairs from the first query are always added. The second query adds only pairs
				// not yet present, so on a duplicate the first query's pair is kept.
				list.add(rs.getLong(1), rs.getLong(2));
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;
			ps = con
					.prepareStatement(StringTable.get(195484));
			ps.setLong(1, 1L);
			ps.setLong(2, c);

			rs = ps.executeQuery();

			while (rs.next()) {
				list.addIfAbsent(rs.getLong(1), rs.getLong(2));
			}

			// Returning from inside try still runs the finally block, so the result set, statement
			// and connection get closed.
			return list;
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(195634)
					+ se.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(195669)
							+ ee.getMessage());
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(195729)
							+ ee.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(195797)
							+ ee.getMessage());
				}
			}
		}
	}

	/**
	 * Set report drilldown information.
	 * <p>
	 * @param did The id stored along with the key.
	 * @param key The drill down key value.
	 * @param id The report Id to tie the key to.
	 * @throws DataAccessException
	 */
	public void updateDrilldown(long did, String key, long id)
			throws DataAccessException {
		PreparedStatement ps = null;
		Connection con = null;

		try {
			con = ConnectionPoolManager.openConnection();
			// Existing drilldown rows are removed first through deleteDrilldowns, which runs on
			// its own connection, not on con.
			deleteDrilldowns(id);

			ps = con.prepareStatement(StringTable.get(195136));

			// Values are bound in the order id, key, did, so the placeholders of the prepared
			// statement must follow that order.
			ps.setLong(1, id);
			ps.setString(2, key);
			ps.setLong(3, did);
			ps.executeUpdate();
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
							.get(195236)
					+ se.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(195272)
							+ e.getMessage());
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					log.warn(StringTable
							.get(195341)
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Delete all report drilldown information.
	 * <p>
	 * @param id The report Id to delete.
	 * @throws DataAccessException
	 */
	public void deleteDrilldowns(long id) throws DataAccessException {
		try {
			SqlHelper.executeDelete(null, StringTable.get(195039), id);
		} catch (SQLException se) {
			throw new DataAccessException(2,
					StringTable
							.get(195099)
					+ se.toString());
		}
	}

	/**
	 * This method inserts the attribute values into the table for a report
	 * <p>
	 * @param con An open database connection or null for getting connection
	 *            from pool.
	 * @param ri The report object to save.
	 * @throws DataAccessException
	 */
	private void insertAttributes(Connection con, ReportContext ri)
			throws DataAccessException {
		PreparedStatement ps = null;
		boolean closeIt = false;

		try {
			// A connection is opened only when the caller passes null, and closeIt records that
			// this method owns it. A connection passed in by the caller is left open.
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeIt = true;
			}

			// Save state string
			String stValue = ri.getStateLabel();

			long nextId = SequenceManager.nextId(46);
			ps = con.prepareStatement(StringTable.get(193598));
			ps.setLong(1, nextId);
			ps.setString(2, StringTable.get(193706));
			ps.setString(3, stValue);
			ps.setLong(4, ri.getReportId());
			ps.executeUpdate();

			// Close off db object
			ps.close();
			ps = null;

			// Save filter settings
			TemplateItem ti = ri.getFilterSet();
			String fValue = null;

			// When there is no filter set, the row is still inserted, with a null value.
			if (ti != null) {
				fValue = ti.getValue();
			}

			nextId = SequenceManager.nextId(46);

			ps = con.prepareStatement(StringTable.get(193598));
			ps.setLong(1, nextId);
			ps.setString(2, StringTable.get(193721));
			ps.setString(3, fValue);
			ps.setLong(4, ri.getReportId());
			ps.executeUpdate();

			// Close off db object
			ps.close();
			ps = null;

			// Do saving for iterating
			nextId = SequenceManager.nextId(46);

			ps = con.prepareStatement(StringTable.get(193598));
			ps.setLong(1, nextId);
			ps.setString(2, StringTable.get(193736));
			// The value is stored in its string form by concatenating it with an empty string.
			ps.setString(3, "" + ri.getIterating());
			ps.setLong(4, ri.getReportId());
			ps.executeUpdate();

			// Close off db object
			ps.close();
			ps = null;

			// Do saving for save times
			nextId = SequenceManager.nextId(46);

			// Save and warn times use the long-valued statement, the same one replaceLongAttribute
			// uses. The three rows above use the string-valued statement.
			ps = con.prepareStatement(StringTable.get(193492));
			ps.setLong(1, nextId);
			ps.setString(2, StringTable.get(193754));
			ps.setLong(3, ri.getSavedTime());
			ps.setLong(4, ri.getReportId());
			ps.executeUpdate();

			// Close off db object
			ps.close();
			ps = null;

			// Do saving for warn times
			nextId = SequenceManager.nextId(46);

			ps = con.prepareStatement(StringTable.get(193492));
			ps.setLong(1, nextId);
			ps.setString(2, StringTable.get(193769));
			ps.setLong(3, ri.getWarnTime());
			ps.setLong(4, ri.getReportId());
			ps.executeUpdate();

		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(194920)
					+ se.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(194940)
							+ e.getMessage());
				}
			}

			// Only a connection this method opened itself is closed.
			if (closeIt && con != null) {
				try {
					con.close();
					con = null;
				} catch (Exception e) {
					log.warn(StringTable
							.get(194993)
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * This method deletes report references.
	 * <p>
	 * @param con JDBC Connection to use.
	 * @param id Report ID to delete references for.
	 * @throws DataAccessException
	 */
	private void deleteReferences(Connection con, long id)
			throws DataAccessException {
		PreparedStatement ps = null;
		try {
			ps = con
					.prepareStatement(StringTable.get(194762));
			ps.setLong(1, id);
			ps.execute();
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(194815)
					+ se.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(194851)
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * This method deletes a report record.
	 * <p>
	 * @param con JDBC Connection to use.
	 * @param id Report ID to delete.
	 * @throws DataAccessException
	 */
	private void deleteReportRecord(Connection con, long id)
			throws DataAccessException {
		try {
			// This runs on the caller's connection, so it shares con with the other deletes in
			// deleteReportItem.
			SqlHelper.executeDelete(con, StringTable.get(194676), id);
		} catch (SQLException se) {
			throw new DataAccessException(2,
					StringTable
							.get(194727)
					+ Utilities.getStackTraceAsString(se));
		}
	}

	/**
	 * This method reads the stored key and id pairs of a report.
	 * <p>
	 * @param rc The Report object receiving the ids.
	 * @throws DataAccessException
	 */
	private void loadIds(ReportContext rc) throws DataAccessException {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection con = null;

		try {
			con = ConnectionPoolManager.openConnection();
			ps = con.prepareStatement(StringTable.get(194382));
			ps.setLong(1, rc.getReportId());
			rs = ps.executeQuery();

			while (rs.next()) {
				// Each row supplies a string key in column 1 and a long id in column 2 for putId.
				rc.putId(rs.getString(1), rs.getLong(2));
			}
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(194472)
					+ se.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(194502)
							+ e.getMessage());
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(194557)
							+ e.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(194620)
							+ e.getMessage());
				}
			}
		}
	}

	/**
	 * This method loads all the persisted report specific values.
	 *
	 * @param con An open database connection or null for getting connection
	 *            from pool.
	 * @param ri Report object receiving read values.
	 * @throws DataAccessException
	 */
	private void loadReportValues(Connection con, ReportContext ri)
			throws DataAccessException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean closeIt = false;

		try {
			// Use the supplied connection if exists, otherwise get a new
			// one
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeIt = true;
			}

			long id = ri.getReportId();

			// Get state string
			ps = con.prepareStatement(StringTable.get(193950));
			ps.setLong(1, id);
			// Attribute names used for loading must match the ones written by insertAttributes and
			// saveAttributeValues, or the saved values are not found.
			ps.setString(2, StringTable.get(193706));
			rs = ps.executeQuery();

			// Each lookup is optional. When no row exists, the field on ri keeps its current
			// value.
			if (rs.next()) {
				ri.setStateLabel(rs.getString(1));
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Get filter settings
			ps = con.prepareStatement(StringTable.get(193950));
			ps.setLong(1, id);
			ps.setString(2, StringTable.get(193721));
			rs = ps.executeQuery();

			if (rs.next()) {
				String fName = rs.getString(1);

				// The stored text is looked up as a template name through TemplateManager. No
				// filter set is assigned when no row exists.
				ri.setFilterSet(TemplateManager.getInstance().getTemplate(
						fName, 1));
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Do loading for iterating
			ps = con.prepareStatement(StringTable.get(193950));
			ps.setLong(1, id);
			ps.setString(2, StringTable.get(193736));
			rs = ps.executeQuery();

			if (rs.next()) {
				ri.setIterating(Boolean.valueOf(rs.getString(1)).booleanValue());
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Do loading for save times
			ps = con.prepareStatement(StringTable.get(194035));
			ps.setLong(1, id);
			ps.setString(2, StringTable.get(193754));
			rs = ps.executeQuery();

			if (rs.next()) {
				ri.setSavedTime(rs.getLong(1));
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Do loading for warning times
			ps = con.prepareStatement(StringTable.get(194035));
			ps.setLong(1, id);
			ps.setString(2, StringTable.get(193769));
			rs = ps.executeQuery();

			if (rs.next()) {
				ri.setWarnTime(rs.getLong(1));
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;

			// Do loading for properties
			ps = con.prepareStatement(StringTable.get(194118));
			ps.setLong(1, id);
			rs = ps.executeQuery();

			// Every returned row is passed to putProperty in result order.
			while (rs.next()) {
				ri.putProperty(rs.getString(1), rs.getString(2));
			}

		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(194226)
					+ Utilities.getStackTraceAsString(se), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					log.warn(StringTable
							.get(194244)
							+ e.getMessage());
				}
			}

			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194287)
							+ ee.getMessage());
				}
			}

			// As in insertAttributes, a connection passed in by the caller is not closed here.
			if (closeIt && con != null) {
				try {
					con.close();
					con = null;
				} catch (Exception ee) {
					log.warn(StringTable
							.get(194338)
							+ ee.getMessage());
				}
			}
		}
	}

	/**
	 * This method updates the attribute values in the table for a report
	 * <p>
	 * @param con An open database connection object or null if we should get a
	 *            new one.
	 * @param ri The report object to save.
	 * @throws DataAccessException
	 */
	private void saveAttributeValues(Connection con, ReportContext ri)
			throws DataAccessException {
		PreparedStatement ps = null;
		boolean closeIt = false;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeIt = true;
			}

			// The replace helpers prepare and close their own statements. Assigning to ps inside
			// them does not reach this variable, which stays null here.
			long id = ri.getReportId();

			// Save state string
			replaceStringAttribute(con, ps, id, StringTable.get(193706),
					ri.getStateLabel());

			// Save filter settings
			TemplateItem ti = ri.getFilterSet();

			// When getFilterSet is null nothing is deleted or written, so a filter value stored
			// earlier stays in the table.
			if (ti != null) {
				replaceStringAttribute(con, ps, id,
						StringTable.get(193721), ti.getValue());
			}

			// Do saving for iterating
			replaceStringAttribute(con, ps, id, StringTable.get(193736),
					"" + ri.getIterating());

			// Do saving for save times
			replaceLongAttribute(con, ps, id, StringTable.get(193754),
					ri.getSavedTime());

			// Do saving for warn times
			replaceLongAttribute(con, ps, id, StringTable.get(193769),
					ri.getWarnTime());

			// Do saving for properties
			AttributeMap am = ri.getProperties();
			Iterator<String> i = am.keySet().iterator();

			// Only names present in the map are replaced. Attribute rows whose names have left the
			// map are not removed here.
			while (i.hasNext()) {
				String key = i.next();
				replaceStringAttribute(con, ps, id, key, am.get(key));
			}
		} catch (SQLException se) {
			throw new DataAccessException(StringTable
					.get(193782)
					+ se.toString(), ps);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception ee) {
					log.warn(StringTable
							.get(193818)
							+ ee.getMessage());
				}
			}

			if (closeIt && con != null) {
				try {
					con.close();
					con = null;
				} catch (Exception ee) {
					log.warn(StringTable
							.get(193887)
							+ ee.getMessage());
				}
			}
		}
	}

	/**
	 * This method does a delete/insert replace of string attribute values in
	 * the table for a report
	 * <p>
	 * @param con An open database connection object.
	 * @param ps Statement variable; new statements are always prepared.
	 * @param id The id of the report to associate the values with.
	 * @param key The name of the attribute.
	 * @param val The value of the attribute.
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	private void replaceStringAttribute(Connection con, PreparedStatement ps,
			long id, String key, String val) throws SQLException,
			DataAccessException {
		// delete old value
		ps = con.prepareStatement(StringTable.get(193418));
		// The old value is deleted before the new row is inserted with a fresh id. Each statement
		// is closed before the next one is prepared.
		ps.setString(1, key);
		ps.setLong(2, id);
		ps.executeUpdate();

		// Close off db object
		ps.close();
		ps = null;

		// Now to replace it
		ps = con.prepareStatement(StringTable.get(193598));
		ps.setLong(1, SequenceManager.nextId(46));
		ps.setString(2, key);
		ps.setString(3, val);
		ps.setLong(4, id);
		ps.executeUpdate();

		// Close off db object
		ps.close();
		ps = null;
	}

	/**
	 * This method does a delete/insert replace of long attribute values in the
	 * table for a report
	 * <p>
	 * @param con An open database connection object.
	 * @param ps Statement variable; new statements are always prepared.
	 * @param id The id of the report to associate the values with.
	 * @param key The name of the attribute.
	 * @param val The value of the attribute.
	 * @throws SQLException
	 * @throws DataAccessException
	 */
	private void replaceLongAttribute(Connection con, PreparedStatement ps,
			long id, String key, long val) throws SQLException,
			DataAccessException {
		// delete old value
		ps = con.prepareStatement(StringTable.get(193418));
		// This follows the same delete-then-insert order as replaceStringAttribute, but the value
		// is bound with setLong through the long-valued insert.
		ps.setString(1, key);
		ps.setLong(2, id);
		ps.executeUpdate();

		// Close off db object
		ps.close();
		ps = null;

		// Now to replace it
		ps = con.prepareStatement(StringTable.get(193492));
		ps.setLong(1, SequenceManager.nextId(46));
		ps.setString(2, key);
		ps.setLong(3, val);
		ps.setLong(4, id);
		ps.executeUpdate();

		// Close off db object
		ps.close();
		ps = null;
	}
}
