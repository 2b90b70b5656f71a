/*
 * Stores survey report elements through JDBC. Each element has its own row, and its question
 * numbers and its name/value attributes sit in separate rows keyed by element id and report id.
 * Every public method except saveAttributes opens a pooled connection; saveAttributes opens one
 * only when it is given null. The SQL text comes from the string table, and each method closes its
 * result sets, statements and connection in finally blocks, logging close failures without
 * rethrowing them. loadElements builds ReportElement objects and fills in their question numbers
 * and attributes, insertElement and updateElement write that same shape back, and the private
 * helpers run on the connection their caller already holds.
 */
package app.survey.store;

import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Set;
import errors.SurveyException;

/**
 * Holds no per-instance state apart from the static logger, so each call keeps its working state
 * in locals and in the connection it opens or is handed.
 */
public class ReportElementStore implements DataStore.ReportElementStoreApi
{
	/**
	 * Shared by all instances; used for failed closes and for unexpected row counts that are
	 * reported but not thrown.
	 */
	protected static Logger logger = Logger.getLogger(Strings.StringTable.lookup(339340));

	private static final String
	INSERT_ELEMENT =
		"INSERT INTO OPS_ReportElement (ReportElementId, ReportId, SortValue, ElementName, Heading, Description, NumericPrecision, ShowNonSelectedItems, ReportTypes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",

	SELECT_ELEMENT =
		"SELECT ReportElementId, ElementName, Heading, Description, NumericPrecision, ShowNonSelectedItems, ReportTypes FROM OPS_ReportElement WHERE ReportId = ? ORDER BY SortValue ",

	DELETE_ELEMENT_BY_ID =
		"DELETE FROM OPS_ReportElement WHERE ReportElementId = ?",

	DELETE_ELEMENTS_BY_REPORT =
		"DELETE FROM OPS_ReportElement WHERE ReportId = ?",

	UPDATE_ELEMENT =
		"UPDATE \tOPS_ReportElement SET\t\tElementName = ?, \t\t\tHeading = ?, \t\t\tDescription = ?, \t\t\tNumericPrecision = ?,  ShowNonSelectedItems = ?, \t\t\tReportTypes = ? WHERE\t\tReportElementId = ? ",

	SELECT_QUESTION_NUMBERS =
		"SELECT  \tQuestionNumber  FROM \t\tOPS_ReportElementQuestionNo WHERE\t\tReportElementId = ? ORDER BY \tQuestionNumber",

	INSERT_QUESTION_NUMBER =
		"INSERT INTO OPS_ReportElementQuestionNo \t\t\t(ReportId, ReportElementId, QuestionNumber) VALUES \t(?, ?, ?)",

	DELETE_QUESTION_NUMBERS_BY_ELEMENT =
		"DELETE FROM OPS_ReportElementQuestionNo WHERE ReportElementId = ?",

	DELETE_QUESTION_NUMBERS_BY_REPORT =
		"DELETE FROM OPS_ReportElementQuestionNo WHERE ReportId = ?",

	DECREMENT_SORT_BY_ELEMENT =
		"UPDATE \tOPS_ReportElement SET\t\tSortValue = SortValue - 1 WHERE\t\tReportElementId = ?",

	INCREMENT_SORT_BY_ELEMENT =
		"UPDATE \tOPS_ReportElement SET\t\tSortValue = SortValue + 1 WHERE\t\tReportElementId = ?",

	DECREMENT_SORT_AFTER =
		"UPDATE\t\tOPS_ReportElement SET\t\tSortValue = SortValue - 1 WHERE\t\tSortValue > ? AND  \t\t\treportID = ? ",

	INSERT_ATTRIBUTE =
		"INSERT INTO OPS_ReportElementAttribute (ReportElementAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue, ReportElementId, ReportId) VALUES\t(?, ?, ?, ?, ?, ?, ?, ?) ",

	SELECT_ATTRIBUTES =
		"SELECT ReportElementAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue FROM\tOPS_ReportElementAttribute WHERE \tReportElementId = ? ",

	DELETE_ATTRIBUTES_BY_ELEMENT =
		"DELETE FROM OPS_ReportElementAttribute WHERE \tReportElementId = ? ",

	DELETE_ATTRIBUTES_BY_REPORT =
		"DELETE FROM OPS_ReportElementAttribute WHERE \tReportId = ? ";

	@Override
	public ArrayList loadElements(long reportId) throws SurveyException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		// The inner statement and result set are declared outside the loop so the finally block
		// can close the pair left open when an iteration fails partway.
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();
			stmt = connection.prepareStatement(Strings.StringTable.lookup(343109));
			stmt.setLong(1, reportId);
			rs = stmt.executeQuery();

			while (rs.next())
			{
				ReportElement element = new ReportElement();

				element.setReportElementId(rs.getLong(1));
				element.setName(rs.getString(2));
				element.setHeading(rs.getString(3));
				element.setDescription(rs.getString(4));
				element.setNumericPrecision(rs.getInt(5));
				String d = rs.getString(6);
				// The flag is true only when column 6 equals the looked-up string that
				// insertElement and updateElement write for true; a null column reads as false.
				element.setShowNonSelectedOptions((d != null) ? d.equals(Strings.StringTable.lookup(68888)) : false);
				// The stored text goes back unparsed; on write it is produced by
				// formatReportTypes.
				element.setReportTypes(rs.getString(7));

				// Get the question numbers
				stmt2 = connection.prepareStatement(Strings.StringTable.lookup(343282));
				// The query is prepared inside the loop, once per element row, so loading n
				// elements runs n question-number queries and n attribute queries after the first
				// one.
				stmt2.setLong(1, element.getReportElementId());
				rs2 = stmt2.executeQuery();
				// An element with no question rows gets an empty list. A stored -1 is added like
				// any other number, and this loop does not set the all-questions flag itself.
				IntegerList qnbrs = new IntegerList();
				while (rs2.next())
					qnbrs.add(new Integer(rs2.getInt(1)));
				element.setQuestionNumbers(qnbrs);

				// Get the attributes
				loadAttributes(connection, element);

				list.add(element);
				// Closing and nulling after each element keeps the finally block from closing them
				// a second time, and lets the next iteration reuse the variables.
				rs2.close();
				stmt2.close();
				rs2 = null;
				stmt2 = null;
			}
		}
		catch (SQLException e)
		{
			// Both statements are passed along, and either may be null depending on where the
			// failure happened.
			throw new SurveyException(Strings.StringTable.lookup(343565) + e.toString(), stmt, stmt2);
		}
		finally
		{
			// Each close has its own try, so a failure closing one resource still lets the later
			// ones close.
			if (rs != null)
				try
				{
					rs.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(343394) + Utilities.getStackTraceAsString(ignore));
				}
			if (rs2 != null)
				try
				{
					rs2.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(343394) + Utilities.getStackTraceAsString(ignore));
				}
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(343448) + Utilities.getStackTraceAsString(ignore));
				}
			if (stmt2 != null)
				try
				{
					stmt2.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(343448) + Utilities.getStackTraceAsString(ignore));
				}
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(343510) + Utilities.getStackTraceAsString(ignore));
				}
		}
		return list;
	}

	@Override
	public void insertElement(ReportElement element, int sortOrder, long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();
			// The new id is set on the element before the insert runs, so the element keeps it
			// even if the insert then fails.
			element.setReportElementId(SequenceGenerator.nextId(32));

			stmt = connection.prepareStatement(Strings.StringTable.lookup(342575));
			stmt.setLong(1, element.getReportElementId());
			stmt.setLong(2, reportId);
			stmt.setLong(3, sortOrder);
			stmt.setString(4, element.getName());
			stmt.setString(5, element.getHeading());
			stmt.setString(6, element.getDescription());
			stmt.setInt(7, element.getNumericPrecision());
			// The flag is stored as one of two looked-up strings, and loadElements reads back only
			// the first as true.
			stmt.setString(8, (element.getShowNonSelectedOptions() ? Strings.StringTable.lookup(68888) : Strings.StringTable.lookup(80263)));
			stmt.setString(9, formatReportTypes(element));

			int ct = stmt.executeUpdate();
			// Exactly one row is expected; any other count throws SurveyException with code 2.
			if (ct != 1)
				throw new SurveyException(2, Strings.StringTable.lookup(342767) + element.getName() + Strings.StringTable.lookup(341337) + reportId);

			// Closing and nulling before the next statement means the finally block only closes
			// the statement that was live when a failure happened.
			stmt.close();
			stmt = null;

			int qnumber;
			// When all-questions is set the question-number list is not read, and a single row is
			// written in its place.
			if (element.getAllQuestions())
			{
				// Insert all-questions as question #-1
				stmt = connection.prepareStatement(Strings.StringTable.lookup(341500));
				stmt.setLong(1, reportId);
				stmt.setLong(2, element.getReportElementId());
				qnumber = -1;
				stmt.setInt(3, qnumber);
				ct = stmt.executeUpdate();
				stmt.close();
				stmt = null;
				if (ct != 1)
					throw new SurveyException(2,
							Strings.StringTable.lookup(342819) + element.getName() + Strings.StringTable.lookup(341337) + reportId);
			}
			else
			{
				IntegerList list = element.getQuestionNumbers();
				// A fresh statement is prepared for each number. An empty list writes no rows at
				// all, not even -1.
				for (int i = 0; i < list.size(); i++)
				{
					stmt = connection.prepareStatement(Strings.StringTable.lookup(341500));
					stmt.setLong(1, reportId);
					stmt.setLong(2, element.getReportElementId());
					qnumber = list.get(i);
					stmt.setInt(3, qnumber);

					ct = stmt.executeUpdate();
					stmt.close();
					stmt = null;
					if (ct != 1)
						throw new SurveyException(2,
								Strings.StringTable.lookup(342900) + element.getName() + Strings.StringTable.lookup(341337) + reportId);
				}
			}

			// Attributes are written on the same connection. A SurveyException from the helper is
			// not caught here, because only SQLException is handled.
			insertAttributes(connection, element, reportId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(343082) + Utilities.getStackTraceAsString(e), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(342975) + ignore.getMessage());
				}
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(343032) + ignore.getMessage());
				}
		}
	}

	@Override
	public void removeElement(ReportElement element, int sortOrder, long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Remove the question numbers and attributes
			stmt = connection.prepareStatement(Strings.StringTable.lookup(341434));
			// Both removal steps are keyed only by the element id.
			stmt.setLong(1, element.getReportElementId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
			// This is the same helper saveAttributes uses to clear an element's attribute rows
			// before writing them again.
			deleteReportElementById(connection, element.getReportElementId());

			// Delete report element by id
			stmt = connection.prepareStatement(Strings.StringTable.lookup(342168));
			stmt.setLong(1, element.getReportElementId());

			// A count other than one only logs a warning, and the removal carries on.
			int ct = stmt.executeUpdate();
			if (ct < 1)
				logger.warn(Strings.StringTable.lookup(342224) + element.getReportElementId() + Strings.StringTable.lookup(341337) + reportId);
			else if (ct > 1)
				logger.warn(Strings.StringTable.lookup(342280) + element.getReportElementId() + Strings.StringTable.lookup(341337) + reportId);
			stmt.close();
			stmt = null;

			// Binds the caller's sortOrder and then the report id, in that order; the row count is
			// not checked.
			stmt = connection.prepareStatement(Strings.StringTable.lookup(342341));
			stmt.setInt(1, sortOrder);
			stmt.setLong(2, reportId);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(342548) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(342441) + ignore.getMessage());
				}
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(342498) + ignore.getMessage());
				}
		}
	}

	@Override
	public void deleteElementsOfReport(long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// The helper runs first, then two more statements, all bound only to the report id.
			// Row counts are ignored, so a report with no elements completes without a warning.
			deleteReportElements(connection, reportId);

			stmt = connection.prepareStatement(Strings.StringTable.lookup(341917));
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			stmt = connection.prepareStatement(Strings.StringTable.lookup(341976));
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(342138) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(342025) + ignore.getMessage());
				}
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(342085) + ignore.getMessage());
				}
		}
	}

	@Override
	public void updateElement(ReportElement element, long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			stmt = connection.prepareStatement(Strings.StringTable.lookup(341107));
			stmt.setString(1, element.getName());
			stmt.setString(2, element.getHeading());
			stmt.setString(3, element.getDescription());
			stmt.setInt(4, element.getNumericPrecision());
			stmt.setString(5, (element.getShowNonSelectedOptions() ? Strings.StringTable.lookup(68888) : Strings.StringTable.lookup(80263)));
			stmt.setString(6, formatReportTypes(element));
			stmt.setLong(7, element.getReportElementId());

			// Zero or several updated rows only log a warning; the question numbers and attributes
			// are still rewritten after it.
			int ct = stmt.executeUpdate();
			stmt.close();
			stmt = null;
			if (ct < 1)
				logger.warn(Strings.StringTable.lookup(341290) + element.getName() + Strings.StringTable.lookup(341337) + reportId + Strings.StringTable.lookup(341347));
			else if (ct > 1)
				logger.warn(Strings.StringTable.lookup(341381) + element.getName() + Strings.StringTable.lookup(341337) + reportId + Strings.StringTable.lookup(341347));

			// Delete the question numbers
			stmt = connection.prepareStatement(Strings.StringTable.lookup(341434));
			stmt.setLong(1, element.getReportElementId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			// Insert the question numbers
			stmt = connection.prepareStatement(Strings.StringTable.lookup(341500));
			// Follows the same rule as insertElement: all-questions becomes a single -1 row, and
			// the list is not read.
			if (element.getAllQuestions())
			{
				// Insert all-questions as question #-1
				stmt.setLong(1, reportId);
				stmt.setLong(2, element.getReportElementId());
				int number = -1;
				stmt.setInt(3, number);
				ct = stmt.executeUpdate();
				// Unlike the main update above, an insert that does not affect exactly one row
				// throws, with code 2.
				if (ct != 1)
					throw new SurveyException(2,
							Strings.StringTable.lookup(341605) + element.getName() + Strings.StringTable.lookup(341337) + reportId + Strings.StringTable.lookup(341681));
			}
			else
			{
				IntegerList qnbrs = element.getQuestionNumbers();

				for (int i = 0; i < qnbrs.size(); i++)
				{
					stmt.setLong(1, reportId);
					stmt.setLong(2, element.getReportElementId());
					int number = qnbrs.get(i);
					stmt.setInt(3, number);

					ct = stmt.executeUpdate();
					if (ct != 1)
						throw new SurveyException(2,
								Strings.StringTable.lookup(341713) + element.getName() + Strings.StringTable.lookup(341337) + reportId + Strings.StringTable.lookup(341681));
				}
			}

			// Save the attributes
			saveAttributes(connection, element, reportId);

		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(341890) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(341783) + ignore.getMessage());
				}
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(341840) + ignore.getMessage());
				}
		}
	}

	/**
	 * Replaces an element's attributes by clearing them with deleteReportElementById and then
	 * inserting the current maps. Given null it opens a connection and closes it afterwards; a
	 * connection passed in by the caller stays open for the caller.
	 */
	public void saveAttributes(Connection connection, ReportElement element, long reportId) throws SurveyException
	{
		boolean closeConnection = false;

		try
		{
			if (connection == null)
			{
				connection = ConnectionPoolManager.openConnection();
				// This flag records ownership, so the finally block closes only a connection this
				// method opened itself.
				closeConnection = true;
			}

			deleteReportElementById(connection, element.getReportElementId());
			insertAttributes(connection, element, reportId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(2, Strings.StringTable.lookup(341054) + Utilities.getStackTraceAsString(e));
		}
		finally
		{
			if (closeConnection && connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(340994) + ignore.getMessage());
				}
		}
	}

	/**
	 * Runs two statements, the first keyed by element id and the second by report id. Neither row
	 * count stops the method; counts other than one are only logged.
	 */
	@Override
	public void deleteElement(long reportElementId, long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		Connection connection = null;

		try
		{
			connection = ConnectionPoolManager.openConnection();

			// Delete the question numbers for the element.
			stmt = connection.prepareStatement(Strings.StringTable.lookup(340398));
			stmt.setLong(1, reportElementId);
			// A count of zero or more than one logs a warning with the element id; nothing is
			// thrown.
			int ct = stmt.executeUpdate();
			if (ct < 1)
				logger.warn(Strings.StringTable.lookup(340482) + reportElementId);
			else if (ct > 1)
				logger.warn(Strings.StringTable.lookup(340553) + reportElementId);
			stmt.close();
			stmt = null;

			// The second statement is bound only to the report id, and its count is used only for
			// the warnings below.
			stmt = connection.prepareStatement(Strings.StringTable.lookup(340630));
			stmt.setLong(1, reportId);
			ct = stmt.executeUpdate();
			if (ct < 1)
				logger.warn(Strings.StringTable.lookup(340714) + reportId);
			else if (ct > 1)
				logger.warn(Strings.StringTable.lookup(340787) + reportId);
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(340969) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(340866) + ignore.getMessage());
				}
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(340921) + ignore.getMessage());
				}
		}
	}

	/**
	 * Builds the stored report-types text from the BitSet's toString form, which is a pair of
	 * braces around comma-separated indexes, such as "{}" or "{1, 3}". Plugin report types are
	 * then spliced in just before the closing brace. A null or empty plugin list leaves the plain
	 * BitSet text.
	 */
	private String formatReportTypes(ReportElement element)
	{
		StringBuffer buf = new StringBuffer();
		BitSet flags = element.getReportTypes();
		buf.append(flags.toString());
		StringList pr = element.getPluginReportTypes();
		if (pr != null && pr.size() > 0)
		{
			for (int i = 0; i < pr.size(); i++)
			{
				String val = pr.get(i);
				// The separator goes before every plugin type except the first one when no bits
				// are set. So "{}" with plugins [A, B] becomes "{A<sep>B}", and {2} with [A]
				// becomes "{2<sep>A}".
				if (i != 0 || flags.cardinality() != 0)
					buf.insert(buf.length() - 1, Strings.StringTable.lookup(186235));
				// Inserting at length minus one places each value just inside the closing brace,
				// so plugin types keep their list order.
				buf.insert(buf.length() - 1, val);
			}
		}
		return buf.toString();
	}

	/**
	 * Reads every attribute row of the element on the caller's connection and routes each one by
	 * its name prefix. Only the name and the string value columns are read.
	 */
	private void loadAttributes(Connection connection, ReportElement element) throws SurveyException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = connection.prepareStatement(Strings.StringTable.lookup(340070));
			stmt.setLong(1, element.getReportElementId());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				String name = rs.getString(2);
				// The barchart prefix is tested first, so a name that matches both prefixes is
				// treated as barchart. substring(7) drops the first seven characters, so each
				// prefix must be that long for the name insertAttributes prepended to come back
				// unchanged.
				if (name.startsWith(Strings.StringTable.lookup(339943)))
					element.setBarchartAttribute(name.substring(7), rs.getString(3));
				else if (name.startsWith(Strings.StringTable.lookup(339951)))
					element.setPiechartAttribute(name.substring(7), rs.getString(3));
				else
					element.setElementAttribute(name, rs.getString(3));
			}

		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(340357) + e.toString(), stmt);
		}
		finally
		{
			if (rs != null)
				try
				{
					rs.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(340229) + ignore.getMessage());
				}
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(340289) + ignore.getMessage());
				}
		}
	}

	/**
	 * Writes one row for each entry of the element, barchart and piechart maps. Barchart and
	 * piechart names get the same prefixes loadAttributes routes on, and a null or empty map is
	 * skipped.
	 */
	private void insertAttributes(Connection connection, ReportElement element, long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		try
		{
			CloneableStringMap attrs = element.getElementAttributes();
			if (attrs != null && attrs.size() > 0)
			{
				// The cast is needed because keySet comes back untyped from this map class.
				for (String name : (Set<String>) attrs.keySet())
				{
					String value = attrs.get(name);
					stmt = connection.prepareStatement(Strings.StringTable.lookup(339750));
					// Each row takes a new id from the sequence on this connection. Only the
					// string value column carries data; the long, big-text and float columns are
					// fixed at 0, null and 0.
					stmt.setLong(1, SequenceGenerator.nextId(connection, 47));
					stmt.setString(2, name);
					stmt.setString(3, value);
					stmt.setLong(4, 0);
					stmt.setString(5, null);
					stmt.setDouble(6, 0);
					stmt.setLong(7, element.getReportElementId());
					stmt.setLong(8, reportId);
					stmt.execute();
					// Closing and nulling per entry means the finally block only closes a
					// statement whose execute failed.
					stmt.close();
					stmt = null;
				}
			}

			CloneableStringMap bcAttrs = element.getBarchartAttributes();
			if (bcAttrs != null && bcAttrs.size() > 0)
			{
				for (String name : (Set<String>) bcAttrs.keySet())
				{
					String value = bcAttrs.get(name);
					stmt = connection.prepareStatement(Strings.StringTable.lookup(339750));
					stmt.setLong(1, SequenceGenerator.nextId(connection, 47));
					// The prefix added here is the one loadAttributes tests first, so these
					// entries come back as barchart attributes.
					stmt.setString(2, Strings.StringTable.lookup(339943) + name);
					stmt.setString(3, value);
					stmt.setLong(4, 0);
					stmt.setString(5, null);
					stmt.setDouble(6, 0);
					stmt.setLong(7, element.getReportElementId());
					stmt.setLong(8, reportId);
					stmt.execute();
					stmt.close();
					stmt = null;
				}
			}

			CloneableStringMap pAttrs = element.getPiechartAttributes();
			if (pAttrs != null && pAttrs.size() > 0)
			{
				for (String name : (Set<String>) pAttrs.keySet())
				{
					String value = pAttrs.get(name);
					stmt = connection.prepareStatement(Strings.StringTable.lookup(339750));
					stmt.setLong(1, SequenceGenerator.nextId(connection, 47));
					// The prefix added here is the one loadAttributes tests second, so these
					// entries come back as piechart attributes.
					stmt.setString(2, Strings.StringTable.lookup(339951) + name);
					stmt.setString(3, value);
					stmt.setLong(4, 0);
					stmt.setString(5, null);
					stmt.setDouble(6, 0);
					stmt.setLong(7, element.getReportElementId());
					stmt.setLong(8, reportId);
					stmt.execute();
					stmt.close();
					stmt = null;
				}
			}
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(340034) + Utilities.getStackTraceAsString(e), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(339959) + ignore.getMessage());
				}
		}
	}

	/**
	 * Runs one statement keyed by element id on the caller's connection and ignores the row count.
	 * It leaves the connection open for the caller.
	 */
	private void deleteReportElementById(Connection connection, long reportElementId) throws SurveyException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(Strings.StringTable.lookup(339576));
			stmt.setLong(1, reportElementId);
			stmt.execute();
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(339713) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(339643) + ignore.getMessage());
				}
		}
	}

	/**
	 * Runs one statement keyed by report id on the caller's connection, without checking how many
	 * rows it affected. deleteElementsOfReport calls it before its own two statements.
	 */
	private void deleteReportElements(Connection connection, long reportId) throws SurveyException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(Strings.StringTable.lookup(339389));
			stmt.setLong(1, reportId);
			stmt.execute();
		}
		catch (SQLException e)
		{
			throw new SurveyException(Strings.StringTable.lookup(339529) + e.toString(), stmt);
		}
		finally
		{
			if (stmt != null)
				try
				{
					stmt.close();
				}
				catch (Exception ignore)
				{
					logger.warn(Strings.StringTable.lookup(339449) + ignore.getMessage());
				}
		}
	}
}
