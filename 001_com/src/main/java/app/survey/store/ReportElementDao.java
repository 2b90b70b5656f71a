package app.survey.store;

import app.report.ChartAttributes;
import strings.StringTable;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;
import errors.ProgressDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Set;

// Data access object for the report element data.
public class ReportElementDao implements ProgressDao {

	// SQL Constants
	// -------------

	private static final String INSERT_REPORT_ELEMENT_SQL = 
		"INSERT INTO OPS_ReportElement (" +
			"ReportElementId, " +
			"ReportId, " +
			"SortValue, " +
			"ElementName, " +
			"Heading, " +
			"Description, " +
			"NumericPrecision, " +
			"ShowNonSelectedItems, " +
			"ReportTypes" +

		") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Rows come back in SortValue order, the order in which the elements appear in the report.
     */
    private static final String SELECT_ELEMENTS_SQL =
		"SELECT " +
            "ReportElementId, " +
            "ElementName, " +
            "Heading, " +
            "Description, " +
            "NumericPrecision, " +
            "ShowNonSelectedItems, " +
            "ReportTypes " +
            "FROM OPS_ReportElement " +
            "WHERE ReportId = ? " +
            "ORDER BY SortValue ";

	private static final String DELETE_ELEMENT_SQL =
		"DELETE FROM OPS_ReportElement " +
        "WHERE ReportElementId = ?";

    private static final String DELETE_ELEMENTS_BY_REPORT_SQL =
		"DELETE FROM OPS_ReportElement " +
        "WHERE ReportId = ?";

    private static final String UPDATE_ELEMENT_SQL =
		"UPDATE " +
        "	OPS_ReportElement " +
        "SET" +
        "		ElementName = ?, " +
        "			Heading = ?, " +
        "			Description = ?, " +
        "			NumericPrecision = ?, " +
        " ShowNonSelectedItems = ?, " +
        "			ReportTypes = ? " +
        "WHERE" +
        "		ReportElementId = ? ";


	private static final String SELECT_QUESTION_NUMBERS_SQL =
		"SELECT  " +
        "	QuestionNumber " +
        " FROM " +
        "		OPS_ReportElementQuestionNo " +
        "WHERE" +
        "		ReportElementId = ? " +
		"ORDER BY " +
        "	QuestionNumber";

	private static final String INSERT_QUESTION_NUMBER_SQL =
		"INSERT INTO OPS_ReportElementQuestionNo " +
        "			(ReportId, " +
        "ReportElementId, " +
        "QuestionNumber) " +
        "VALUES " +
        "	(?, ?, ?)";


	private static final String DELETE_QUESTION_NUMBERS_SQL =
		"DELETE FROM OPS_ReportElementQuestionNo " +
        "WHERE ReportElementId = ?";

    private static final String DELETE_QUESTION_NUMBERS_BY_REPORT_SQL =
		"DELETE FROM OPS_ReportElementQuestionNo " +
        "WHERE ReportId = ?";

    /**
     * Changes only the row with the given id, so other elements keep their values and a neighbour
     * must be adjusted separately to avoid duplicates.
     */
    private static final String DECREMENT_SORT_VALUE_SQL =
		"UPDATE " +
        "	OPS_ReportElement " +
        "SET" +
        "		SortValue = SortValue - 1 " +
        "WHERE" +
        "		ReportElementId = ?";

    private static final String INCREMENT_SORT_VALUE_SQL =
		"UPDATE " +
        "	OPS_ReportElement " +
        "SET" +
        "		SortValue = SortValue + 1 " +
        "WHERE" +
        "		ReportElementId = ?";

    /**
     * Closes the gap left by a removed element. Only rows of the given report with a higher
     * SortValue move down by one.
     */
    private static final String DECREMENT_SORT_VALUES_AFTER_SQL =
		"UPDATE" +
        "		OPS_ReportElement " +
        "SET" +
        "		SortValue = SortValue - 1 " +
        "WHERE" +
        "		SortValue > ? " +
        "AND  " +
        "			reportID = ? ";

    /**
     * The eight placeholders are bound by position, so this column list fixes the parameter order.
     */
    private static final String INSERT_ATTRIBUTE_SQL =
		"INSERT INTO OPS_ReportElementAttribute " +
			"(ReportElementAttributeId, " +
			"AttributeName, " +
		 	"		StringValue, " +
			"LongValue, " +
			"BigTextValue, " +
			"FloatValue, " +
		 	"ReportElementId, " +
			"ReportId) " +
		"VALUES" +
		"	(?, ?, ?, ?, ?, ?, ?, ?) ";

    private static final String SELECT_ATTRIBUTES_SQL =
		"SELECT " +
            "ReportElementAttributeId, " +
            "AttributeName, " +
            "		StringValue, " +
            "LongValue, " +
            "BigTextValue, " +
            "FloatValue " +
            "FROM" +
            "	OPS_ReportElementAttribute " +
            "WHERE " +
            "	ReportElementId = ? ";

	private static final String DELETE_ATTRIBUTES_SQL =
		"DELETE FROM OPS_ReportElementAttribute " +
		"WHERE " +
        "	ReportElementId = ? ";

    private static final String DELETE_ATTRIBUTES_BY_REPORT_SQL =
		"DELETE FROM OPS_ReportElementAttribute " +
		"WHERE " +
        "	ReportId = ? ";

    // Data Access Methods
    // ---------------------

	private static final Logger log = Logger.getLogger(StringTable.I (3181));

	/**
	 * Returns the report elements of the specified report.
	 * @param id The identifier of the report whose elements that should be returned.
	 * @return The report elements.
	 * @throws SurveyException If there was an application exception.
	 */
	public ArrayList listProgress(long id) throws SurveyException {
		PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
		ResultSet rs = null;
        ResultSet rs2 = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement(StringTable.I (195011));
			stmt.setLong (1, id);
			rs = stmt.executeQuery ();
            ArrayList rtn = new ArrayList ();

			String str;
			while (rs.next ()) {

				ChartAttributes  elem = new ChartAttributes ();
				elem.setId (rs.getLong(1));
                elem.setChartTitle (rs.getString (2));
                elem.setChartType (rs.getString (3));
				elem.setWarning (rs.getString (4));
				elem.setDecimals (rs.getInt (5));
        		str = rs.getString (6);
				// A null column reads as false. Only the exact marker that insert and update write
				// for a true isEnabled() reads as true.
				elem.setEnabled (str != null && str.equals (StringTable.I (71044)));
				elem.parseFlags (rs.getString (7));

				// Retrieve the associated chart data ids.
				stmt2 = conn.prepareStatement (StringTable.I (195184));
				stmt2.setLong (1, elem.getId ());
				rs2 = stmt2.executeQuery ();
				IntList chartData = new IntList ();
				while (rs2.next ()) {
					chartData.add (new Integer (rs2.getInt (1)));
				}
				elem.setDataSet (chartData);

				// Add the element's serialized attributes.
				loadAttributes (conn, elem);

				// The element is added only after its data ids and attributes have been loaded.
				rtn.add (elem);
				rs2.close ();
				stmt2.close ();
				// Nulled after closing so that the finally block closes only the statement of an
				// iteration that failed midway.
				rs2 = null;
                stmt2 = null;
			}
			return rtn;
		} catch (SQLException e) {
			// Both statements go into the exception, whichever of them failed.
			throw new SurveyException (StringTable.I (195296) + e.toString (), stmt, stmt2);
		} finally {
			if (rs != null) {
				try {
					rs.close ();
				} catch (Exception e) {
                    log.warn(StringTable.I (195328) + Utilities.getStackTraceAsString(e));
				}
			}
			if (rs2 != null) {
				try {
					rs2.close ();
				} catch (Exception e) {
					log.warn(StringTable.I (195328) + Utilities.getStackTraceAsString(e));
				}
			}
			if (stmt != null) {
				try {
					stmt.close ();
				} catch (Exception e) {
                    log.warn(StringTable.I (195382) + Utilities.getStackTraceAsString(e));
				}
			}
			if (stmt2 != null) {
				try {
					stmt2.close ();
				} catch (Exception e) {
					log.warn(StringTable.I (195382) + Utilities.getStackTraceAsString(e));
				}
			}
			if (conn != null) {
				try {
					conn.close ();
				} catch (Exception e) {
                    log.warn(StringTable.I (195444) + Utilities.getStackTraceAsString(e));
				}
			}
		}
	}

	/**
	 * Adds a report element to the specified report.
	 * @param elem The report element to add.
	 * @param sortOrder The sort order the element should be placed at.
	 * @param reportId The report this element should be added to.
	 * @throws SurveyException If there was an application exception.
	 */
	public void insertProgress (ChartAttributes elem, int sortOrder, long reportId) throws SurveyException {
		PreparedStatement stmt = null;
        Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			// A fresh id is assigned before the insert, replacing any id the element had, so the
			// data set and attribute rows can reference it.
			elem.setId (SequenceIdAllocator.nextId(32));
			stmt = conn.prepareStatement (StringTable.I (194477));
			stmt.setLong (1, elem.getId ());
			stmt.setLong (2, reportId);
			// The slot is stored as given; no other element is shifted here.
			stmt.setLong (3, sortOrder);
			stmt.setString (4, elem.getChartTitle ());
			stmt.setString (5, elem.getChartType ());
			stmt.setString (6, elem.getWarning ());
			stmt.setInt (7, elem.getDecimals ());
			stmt.setString (8, elem.isEnabled () ? StringTable.I (71044) : StringTable.I (71398));
			stmt.setString (9, encodeReportTypes (elem));
			// Exactly one row must be inserted. Anything else aborts before any child rows are
			// written.
			if (stmt.executeUpdate () != 1) {
				throw new SurveyException (2, StringTable.I (194669) + elem.getChartTitle () + StringTable.I (193239) + reportId);
			}
			stmt.close ();
			stmt = null;

			// Add the datasets associated with the report element.
			if (elem.isVisible ()) {
				stmt = conn.prepareStatement (StringTable.I (193402));
				stmt.setLong (1, reportId);
				stmt.setLong (2, elem.getId ());
				stmt.setInt (3, -1);
				int rows = stmt.executeUpdate ();
                stmt.close();
                stmt = null;

				if (rows != 1) {
					throw new SurveyException (2, StringTable.I (194721) + elem.getChartTitle () + StringTable.I (193239) + reportId);
				}
			} else {
				IntList chartData = elem.getDataSet ();

				for (int i = 0; i < chartData.size (); i++) {
					stmt = conn.prepareStatement (StringTable.I (193402));
					stmt.setLong (1, reportId);
					stmt.setLong (2, elem.getId ());
					stmt.setInt (3, chartData.get (i));
					int rows2 = stmt.executeUpdate ();
					stmt.close ();
					stmt = null;
					if (rows2 != 1){
						throw new SurveyException (2, StringTable.I (194802) + elem.getChartTitle () + StringTable.I (193239) + reportId);
					}
				}
			}

			// Insert the serialized attributes of the element.
			storeAttributes (conn, elem, reportId);

		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (194877) + Utilities.getStackTraceAsString(e), stmt);
		} finally {
			if (stmt != null) {
				try {stmt.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (194904) + e.getMessage());
				}
			}
			if (conn != null) {
				try {conn.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (194961) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Removes the specified report element from the specified report.
	 * @param elem The report element to remove.
	 * @param sortOrder The order of the element in the report.
	 * @param reportId The report the element is located in.
	 * @throws SurveyException If there was an application exception.
	 */
	public void updateProgress (ChartAttributes elem, int sortOrder, long reportId) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();

			// Remove all serialized properties of the element before removing
			// the element itself.
			stmt = conn.prepareStatement (StringTable.I (193336));
			stmt.setLong (1, elem.getId ());
			stmt.executeUpdate ();
			stmt.close ();
			stmt = null;

			deleteAttributes (conn, elem.getId ());

			// Remove the actual element.
			stmt = conn.prepareStatement (StringTable.I (194070));
			stmt.setLong (1, elem.getId ());
			int rows = stmt.executeUpdate ();
			// A missing or duplicated row is only logged, and the following elements are still
			// shifted down.
			if (rows < 1) {
				log.warn(StringTable.I (194126) + elem.getId () + StringTable.I (193239) + reportId);
			} else if (rows > 1) {
				log.warn(StringTable.I (194182) + elem.getId () + StringTable.I (193239) + reportId);
			}
			stmt.close ();
			stmt = null;

			// Finally, decrement the sort values of all elements with a
			// higher sort order.
			stmt = conn.prepareStatement (StringTable.I (194243));
			// sortOrder must be the removed element's own value. With elements 0 to 4 and
			// sortOrder 2, elements 3 and 4 become 2 and 3; any other value leaves a gap or a
			// duplicate.
			stmt.setInt (1, sortOrder);
			stmt.setLong (2, reportId);
			stmt.executeUpdate ();

		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (194343) + e.toString (), stmt);
		} finally {
			if (stmt != null) {
				try {stmt.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (194370) + e.getMessage());
				}
			}
			if (conn != null) {
				try {conn.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (194427) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Removes all report element of the specified report.
	 * @param reportId The report whose elements shold be removed.
	 * @throws SurveyException If there was an application error.
	 */
	public void deleteProgress (long reportId) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();

			// Remove all serialized properties before removing th element
			// itself.
			deleteAttributesByReportId (conn, reportId);
			stmt = conn.prepareStatement (StringTable.I (193819));
			stmt.setLong (1, reportId);
			stmt.executeUpdate ();
			stmt.close ();
			stmt = null;
			// No sort values need shifting here because every element of the report is removed.
			stmt = conn.prepareStatement (StringTable.I (193878));
			stmt.setLong (1, reportId);
			stmt.executeUpdate ();

		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (193927) + e.toString (), stmt);
		} finally {
			if (stmt != null) {
				try {stmt.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (193957) + e.getMessage());
				}
			}
			if (conn != null) {
				try {conn.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (194017) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Saves any changes to the specifed report element.The element must
	 * already exist in the specified report.
	 * @param elem The report element that should be updated.
	 * @param reportId The report the element is located in.
	 * @throws SurveyException If there was an application error.
	 */
	public void saveProgress (ChartAttributes elem, long reportId) throws SurveyException {

		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement (StringTable.I (193009));
			stmt.setString (1, elem.getChartTitle ());
            stmt.setString (2, elem.getChartType ());
            stmt.setString (3, elem.getWarning ());
			stmt.setInt (4, elem.getDecimals ());
			stmt.setString (5, elem.isEnabled () ? StringTable.I (71044) : StringTable.I (71398));
			stmt.setString (6, encodeReportTypes (elem));
			// The element id is the only key of the update. reportId is used for the messages and
			// for the rewritten child rows.
			stmt.setLong (7, elem.getId ());
			int rows = stmt.executeUpdate ();
			stmt.close ();
			stmt = null;
			// A row count other than one is only logged; data sets and attributes are still
			// rewritten.
			if (rows < 1) {
				log.warn(StringTable.I (193192) + elem.getChartTitle () + StringTable.I (193239) + reportId + StringTable.I (193249));
			} else if (rows > 1) {
				log.warn(StringTable.I (193283) + elem.getChartTitle () + StringTable.I (193239) + reportId + StringTable.I (193249));
			}

			// Remove all serialized properties before adding them again.
			stmt = conn.prepareStatement (StringTable.I (193336));
			stmt.setLong (1, elem.getId ());
			stmt.executeUpdate ();
			stmt.close ();
			stmt = null;

			// Add the associations with data sets again.
			stmt = conn.prepareStatement (StringTable.I (193402));
			if (elem.isVisible ()) {
				stmt.setLong (1, reportId);
				stmt.setLong (2, elem.getId ());
				stmt.setInt (3, -1);
				rows = stmt.executeUpdate ();
				if (rows != 1) {
					throw new SurveyException (2, StringTable.I (193507) + elem.getChartTitle () + StringTable.I (193239) + reportId + StringTable.I (193583));
				}
			} else {
				IntList chartData = elem.getDataSet ();
				for (int i = 0; i < chartData.size (); i++) {
					stmt.setLong (1, reportId);
					stmt.setLong (2, elem.getId ());
					stmt.setInt (3, chartData.get (i));
					rows = stmt.executeUpdate ();
					if (rows != 1){
						throw new SurveyException (2, StringTable.I (193615) + elem.getChartTitle () + StringTable.I (193239) + reportId + StringTable.I (193583));
					}
				}
			}


			// Add all serialized properties.
			replaceChildren (conn, elem, reportId);
		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (193685) + e.toString (), stmt);
		} finally {
			if (stmt != null) {
				try {stmt.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (193712) + e.getMessage());
				}
			}
			if (conn != null) {
				try {conn.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (193769) + e.getMessage());
				}
			}
		}
	}


	/**
	 * Saves the properties of the specified element to the specified report.
	 * This is a low-level access method which is used internally
	 * @param conn The connection to use. If it's null a new connection
	 * is used.
	 * @param elem The report element to save.
	 * @param reportId The report to save it to. The report element must already
	 * exist in the specified report.
	 * @throws SurveyException If there was an application error.
	 */
	public void replaceChildren (Connection conn, ChartAttributes elem, long reportId) throws SurveyException {
		// Only a connection opened here is closed here. A connection passed in stays open for the
		// caller.
		boolean newConnection = false;
		try {
			if (conn == null) {
				conn = ConnectionPoolManager.openConnection();
				newConnection = true;
			}
			// Remove all serialized objects, then add them again.
			deleteAttributes (conn, elem.getId ());
			storeAttributes (conn, elem, reportId);
		} catch (SQLException e) {
			throw new SurveyException (2, StringTable.I (192896) + Utilities.getStackTraceAsString (e));
		} finally {
			if (newConnection && conn != null) {
				try {conn.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (192949) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Swap the sort order of two report elements.
	 * @param sortOrder1 The sort order to decrement.
	 * @param sortOrder2 The sort order to increment.
	 * @throws SurveyException If there was an application error.
	 */
	public void setProgress (long sortOrder1, long sortOrder2) throws SurveyException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionPoolManager.openConnection();
			stmt = conn.prepareStatement (StringTable.I (192300));
			stmt.setLong (1, sortOrder1);
			// Each update's row count is checked on its own. A count other than one is logged, and
			// the second update still runs.
			int rows1 = stmt.executeUpdate ();
			if (rows1 < 1) {
				log.warn(StringTable.I (192384) + sortOrder1);
			} else if (rows1 > 1) {
				log.warn(StringTable.I (192455) + sortOrder1);
			}
			stmt.close ();
			stmt = null;
			stmt = conn.prepareStatement (StringTable.I (192532));
			stmt.setLong (1, sortOrder2);
			int rows2 = stmt.executeUpdate ();
			if (rows2 < 1) {
				log.warn(StringTable.I (192616) + sortOrder2);
			} else if (rows2 > 1) {
				log.warn(StringTable.I (192689) + sortOrder2);
			}
		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (192768) + e.toString (), stmt);
		} finally {
			if (stmt != null) {
				try {stmt.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (192793) + e.getMessage());
				}
			}
			if (conn != null) {
				try {conn.close ();}
				catch (Exception e) {
                    log.warn(StringTable.I (192848) + e.getMessage());
				}
			}
		}

	}

    /**
     * Encodes the selected report types into a string we can store
     * into the database.
     */
    private String encodeReportTypes(ChartAttributes elem) {
        StringBuffer sb = new StringBuffer();
        BitSet bs = elem.getFlags();
        // BitSet.toString gives braces around comma-separated indices, for example "{1, 3}", or
        // "{}" when no bit is set. Each type is inserted just before the closing brace, so the
        // result stays one braced list: bits {1, 3} with types a, b give "{1, 3" + separator + "a"
        // + separator + "b}".
        sb.append(bs.toString());
        StringList types = elem.getPlugins();
        if(types != null && types.size() > 0) {
            for(int i=0; i<types.size(); i++) {
                String type = types.get(i);
                // The separator goes before every type except the first one when no bits are set,
                // so bits {} with types a, b give "{a" + separator + "b}".
                if(i != 0 || bs.cardinality() != 0)
                    sb.insert(sb.length()-1, StringTable.I(186523));
                sb.insert(sb.length()-1, type);
            }
        }
        return sb.toString();
    }

	// Private Methods
	// ---------------

	/**
	 * Loads the serialized objects of the specified element from the database.
	 * @param conn The connection to use when retrieving the properties.
	 * @param elem The element to load the properties for.
	 * @throws SurveyException If an application error occurs.
	 */
	private void loadAttributes (Connection conn, ChartAttributes elem) throws SurveyException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement (StringTable.I (191972));
			stmt.setLong (1, elem.getId ());
			rs = stmt.executeQuery ();
			String key;
			while (rs.next ()) {
				key = rs.getString (2);
				if (key.startsWith (StringTable.I (191845))) {
					// substring(7) drops the prefix, so both prefixes must be exactly seven
					// characters long. append writes the same two prefixes, so changing either one
					// means changing this offset too.
					elem.putLabelAttribute (key.substring (7), rs.getString (3));
				} else if (key.startsWith (StringTable.I (191853))) {
					elem.putValueAttribute (key.substring (7), rs.getString (3));
				} else {
					// Unprefixed keys land here. A key from getAttributes() that happens to begin with one of
					// the two prefixes would be read back into the other map.
					elem.putAttribute (key, rs.getString (3));
				}
			}
		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (192131) + e.toString (), stmt);
		} finally {
			if (rs != null) {
				try {
					rs.close ();
				} catch (Exception e) {
                    log.warn(StringTable.I (192172) + e.getMessage());
				}
			}
			if (stmt != null) {
				try {
					stmt.close ();
				} catch (Exception e) {
                    log.warn(StringTable.I (192232) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Writes the attributes of the specified element to the database.
	 * @param conn The connection to write the attributes to.
	 * @param elem The report element whose attributes are written.
	 * @param reportId The report the element is located in.
	 * @throws SurveyException If there was an application exception.
	 */
	private void storeAttributes (Connection conn, ChartAttributes elem, long reportId) throws SurveyException {
		PreparedStatement stmt = null;
		try {
            StringMap properties = elem.getAttributes();
            // Keys from getAttributes() are stored unchanged. A null or empty map writes no rows.
            if(properties != null && properties.size() > 0) {
                for (String key : (Set<String>) properties.keySet()) {
                    String value = properties.get(key);
                    stmt = conn.prepareStatement(StringTable.I (191652));
                    // Each attribute row reserves its own id through the caller's connection. Only
                    // StringValue carries data; the other value columns get 0 or null.
                    stmt.setLong(1, SequenceIdAllocator.nextId(conn, 47));
                    stmt.setString(2, key);
                    stmt.setString(3, value);
                    stmt.setLong(4, 0);
                    stmt.setString(5, null);
                    stmt.setDouble(6, 0);
                    stmt.setLong(7, elem.getId());
                    stmt.setLong(8, reportId);

                    stmt.execute();
                    stmt.close();
                    stmt = null;
                }
            }
            properties = elem.getLabelAttributes();
            if(properties != null && properties.size() > 0) {
                for (String key : (Set<String>) properties.keySet()) {
                    String value = properties.get(key);
                    stmt = conn.prepareStatement (StringTable.I (191652));
                    stmt.setLong (1, SequenceIdAllocator.nextId (conn, 47));
                    // This prefix is what add looks for to route the value back, so the two must
                    // stay in step.
                    stmt.setString (2, StringTable.I (191845) + key);
                    stmt.setString (3, value);
                    stmt.setLong (4, 0);
                    stmt.setString (5, null);
                    stmt.setDouble (6, 0);
                    stmt.setLong (7, elem.getId ());
                    stmt.setLong (8, reportId);
                    stmt.execute ();
                    stmt.close ();
                    stmt = null;
                }
            }
            properties = elem.getValueAttributes();
            if(properties != null && properties.size() > 0) {
                for (String key : (Set<String>) properties.keySet()) {
                    String value = properties.get(key);
                    stmt = conn.prepareStatement (StringTable.I (191652));
                    stmt.setLong (1, SequenceIdAllocator.nextId (conn, 47));
                    stmt.setString (2, StringTable.I (191853) + key);
                    stmt.setString (3, value);
                    stmt.setLong (4, 0);
                    stmt.setString (5, null);
                    stmt.setDouble (6, 0);
                    stmt.setLong (7, elem.getId ());
                    stmt.setLong (8, reportId);
                    stmt.execute ();
                    stmt.close ();
                    stmt = null;
                }
            }
		} catch (SQLException e) {
			throw new SurveyException (StringTable.I (191861) + Utilities.getStackTraceAsString (e), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close ();
				} catch (Exception e) {
                    log.warn(StringTable.I (191897) + e.getMessage());
				}
			}
		}
	}

    private void deleteAttributes(Connection conn, long reportElementId) throws SurveyException {

        PreparedStatement stmt = null;
        try {

            stmt = conn.prepareStatement (StringTable.I (191478));
            stmt.setLong(1, reportElementId);
            // Runs on the caller's connection and leaves it open; only the statement is closed.
            stmt.execute();
        } catch (SQLException e) {
            throw new SurveyException (StringTable.I (191545) + e.toString (), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close ();
                } catch (Exception e) {
                    log.warn(StringTable.I (191582) + e.getMessage());
                }
            }
        }
    }


    private void deleteAttributesByReportId(Connection conn, long reportId) throws SurveyException {
        PreparedStatement stmt = null;
        try {

            stmt = conn.prepareStatement (StringTable.I (191291));
            stmt.setLong(1, reportId);
            // Runs on the caller's connection and leaves it open; only the statement is closed.
            stmt.execute();
        } catch (SQLException e) {
            throw new SurveyException (StringTable.I (191351) + e.toString (), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close ();
                } catch (Exception e) {
                    log.warn(StringTable.I (191398) + e.getMessage());
                }
            }
        }
    }
}
