/*
 * Stores and loads question conditions as one header row plus a list of option rows, mapped onto
 * ValidatorSettings and CellValueRange objects. insertZone and updateZone write the header, then
 * pass the items to insertOptions; updateZone and deleteZone first clear the old option rows
 * through deleteOptions. findZone reads the header and then its options back. Every public method
 * accepts a caller's Connection and opens (and later closes) its own only when given null, so
 * several calls can share one connection. New ids for headers and options come from
 * SequenceIdAllocator, and failures surface as SurveyException carrying the message and the
 * current statement.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import errors.SurveyException;
import errors.ZoneDao;

public class QuestionConditionDao implements ZoneDao {

	private static final Logger logger = Logger.getLogger(StringTable.get(3181));

	// Insert question condition
	private static final String insertZoneQuery = "INSERT INTO OPS_QuestionCondition ("
			+ "\t\t\tQuestionConditionId, ConditionName, "
			+ "\t\t\tConditionType, FilterArray, QuestionId) VALUES "
			+ "\t(?, ?, ?, ?, ?)";

	// Insert options
	private static final String insertOptionQuery = "INSERT INTO OPS_QuestionConditionOption ("
			+ "\t\t\tQuestionConditionOptionId, "
			+ "\t\t\tPosition1, Position2 , TagFieldPosition, "
			+ "\t\t\tTextValue, LongValue1, LongValue2, "
			+ "\t\t\tDoubleValue1 , DoubleValue2, "
			+ "\t\t\tQuestionConditionId, QuestionId) VALUES "
			+ "\t(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	// Update question condition
	private static final String updateZoneQuery = "UPDATE OPS_QuestionCondition SET"
			+ "\t\tConditionName = ?, "
			+ "\t\t\tConditionType = ?, "
			+ "\t\t\tFilterArray = ? "
			+ "WHERE QuestionConditionId = ?";

	// Delete question condition
	private static final String deleteZoneQuery = "DELETE "
			+ "FROM OPS_QuestionCondition "
			+ "WHERE QuestionConditionId = ? ";

	// Delete question condition options
	private static final String deleteOptionsQuery = "DELETE "
			+ "FROM OPS_QuestionConditionOption "
			+ "WHERE QuestionConditionId = ? ";

	// Select question condition
	private static final String selectZoneQuery = "SELECT "
			+ "\tQuestionConditionId, ConditionName, "
			+ "\t\t\tConditionType, FilterArray, QuestionId "
			+ "FROM OPS_QuestionCondition "
			+ "WHERE QuestionConditionId = ? ";

	// Select question condition options
	private static final String selectOptionsQuery = "SELECT "
			+ "\tQuestionConditionOptionId, "
			+ "\t\t\tPosition1, Position2 , TagFieldPosition, "
			+ "\t\t\tTextValue, LongValue1, LongValue2, "
			+ "\t\t\tDoubleValue1 , DoubleValue2, "
			+ "\t\t\tQuestionConditionId, QuestionId "
			+ "FROM OPS_QuestionConditionOption "
			+ "WHERE QuestionConditionId = ? ";

	// Delete report filter references to a question condition
	private static final String deleteReportFilterQuery = "DELETE FROM OPS_ReportFilter_QuestionCond "
			+ "WHERE QuestionConditionId = ?";

	/**
	 * The new id is written into vzone before the insert, so vzone keeps it even if the insert
	 * then fails. Parameter 4 is always bound as NULL. getFlag() goes to parameter 5 and, through
	 * insertOptions, to the last column of every option row. Because the catch takes Exception,
	 * the SurveyException for a row count other than 1, and any thrown by insertOptions, is
	 * wrapped again with this method's message.
	 */
	public void insertZone(ValidatorSettings vzone, Connection con)
			throws SurveyException {

		PreparedStatement pstmt = null;
		boolean closeConnection = false;

		try {
			// A connection passed in belongs to the caller and is left open; closeConnection
			// records that this method opened its own, so finally closes only that one.
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeConnection = true;
			}

			// Allocate id
			vzone.setRuleId(SequenceIdAllocator.nextId(43));

			pstmt = con.prepareStatement(StringTable.get(138783));
			pstmt.setLong(1, vzone.getRuleId());
			pstmt.setString(2, vzone.getText());
			pstmt.setInt(3, vzone.getComparison());
			pstmt.setString(4, null);
			pstmt.setLong(5, vzone.getFlag());

			if (pstmt.executeUpdate() != 1) {
				throw new SurveyException(2,
					StringTable.get(138924));
			}
			pstmt.close();
			pstmt = null;

			// Save conditions
			ArrayList options = vzone.getItems();
			insertOptions(options, vzone.getRuleId(), vzone.getFlag(), con);

		}
		catch (Exception e) {
			throw new SurveyException(StringTable.get(138968)
					+ e.toString(), pstmt);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(138999)
						+ e.getMessage());
				}
			}
			if (closeConnection && con != null) {
				try {
					con.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(139060)
						+ e.getMessage());
				}
			}
		}

	}

	/**
	 * Removes the option rows first, then runs two further deletes keyed by the same id. Update
	 * counts are not checked, so an id with no rows passes without error. No commit or rollback is
	 * issued here, so a failure in a later step does not undo the earlier deletes within this
	 * method.
	 */
	public void deleteZone(long zoneId, Connection con)
			throws SurveyException {

		PreparedStatement pstmt = null;
		boolean closeConnection = false;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeConnection = true;
			}

			// Delete condition options
			deleteOptions(zoneId, con);

			pstmt = con.prepareStatement(StringTable.get(138500));
			pstmt.setLong(1, zoneId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(138572));
			pstmt.setLong(1, zoneId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

		}
		catch (Exception e) {
			throw new SurveyException(StringTable.get(138637)
					+ e.toString(), pstmt);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(138668)
						+ e.getMessage());
				}
			}
			if (closeConnection && con != null) {
				try {
					con.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(138729)
						+ e.getMessage());
				}
			}
		}
	}

	/**
	 * A header id with no row throws inside the try, so the caller receives it wrapped in a second
	 * SurveyException. Column 4 of the header row is not read. Items are set only when at least
	 * one option row exists, so a condition with none keeps whatever list a new ValidatorSettings
	 * starts with.
	 */
	public ValidatorSettings findZone(long zoneId, Connection con)
			throws SurveyException {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean closeConnection = false;
		ValidatorSettings vzone;
		ArrayList options = new ArrayList(10);

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeConnection = true;
			}
			pstmt = con.prepareStatement(StringTable.get(137830));
			pstmt.setLong(1, zoneId);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				vzone = new ValidatorSettings();
				vzone.setRuleId(rs.getLong(1));
				vzone.setText(rs.getString(2));
				vzone.setComparison(rs.getInt(3));
				vzone.setFlag(rs.getLong(5));
			}
			else {
				throw new SurveyException(2,
					StringTable.get(137974)
							+ zoneId
							+ StringTable.get(112709));
			}

			pstmt.close();
			rs.close();
			rs = null;
			pstmt = null;

			pstmt = con.prepareStatement(StringTable.get(138029));
			pstmt.setLong(1, zoneId);
			rs = pstmt.executeQuery();

			// set conditions
			while (rs.next()) {
				CellValueRange condition = new CellValueRange();
				// Column 1 is the option row's own id, stored through setLongValue, the same field
				// insertOptions fills from the allocator.
				condition.setLongValue(rs.getLong(1));
				condition.setRow(rs.getInt(2));
				condition.setColumn(rs.getInt(3));
				condition.setOption(rs.getInt(4));
				condition.setText(rs.getString(5));

				// Each nullable column is read and then checked with wasNull. A SQL NULL skips the
				// setter and leaves the CellValueRange default, which pairs with the NULLs that
				// insertOptions writes for the boundary values it checks.
				long minLong = rs.getLong(6);
				if (!rs.wasNull()) {
					condition.setMinLong(minLong);
				}

				long maxLong = rs.getLong(7);
				if (!rs.wasNull()) {
					condition.setMaxLong(maxLong);
				}

				double minDouble = rs.getDouble(8);
				if (!rs.wasNull()) {
					condition.setMinDouble(minDouble);
				}

				double maxDouble = rs.getDouble(9);
				if (!rs.wasNull()) {
					condition.setMaxDouble(maxDouble);
				}
				options.add(condition);
			}

			if (options.size() > 0) {
				vzone.setItems(options);
			}
			pstmt.close();
			rs.close();
			rs = null;
			pstmt = null;

		}
		catch (Exception e) {
			throw new SurveyException(StringTable.get(138277)
					+ e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(138314)
						+ e.getMessage());
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(138373)
						+ e.getMessage());
				}
			}
			if (closeConnection && con != null) {
				try {
					con.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(138440)
						+ e.getMessage());
				}
			}
		}
		// vzone is always assigned by this point, because the else branch throws and every
		// exception leaves through the catch.
		return vzone;
	}

	/**
	 * Binds text, comparison, a NULL third parameter and the rule id; getFlag() is not bound in
	 * this statement. It then replaces every option: all old rows are deleted and the current
	 * items are inserted again, each with a fresh id from the allocator, so option ids change on
	 * every update. The update count is ignored, so an unknown rule id still gets its options
	 * inserted. pstmt stays open during those calls and is closed in finally.
	 */
	public void updateZone(ValidatorSettings vzone, Connection con)
			throws SurveyException {

		PreparedStatement pstmt = null;
		boolean closeConnection = false;

		try {
			if (con == null) {
				con = ConnectionPoolManager.openConnection();
				closeConnection = true;
			}

			pstmt = con.prepareStatement(StringTable.get(137560));
			pstmt.setString(1, vzone.getText());
			pstmt.setInt(2, vzone.getComparison());
			pstmt.setString(3, null);
			pstmt.setLong(4, vzone.getRuleId());

			pstmt.executeUpdate();

			deleteOptions(vzone.getRuleId(), con);

			insertOptions(vzone.getItems(), vzone.getRuleId(),
				vzone.getFlag(),
				con);
		}
		catch (Exception e) {
			throw new SurveyException(StringTable.get(137684)
					+ e.toString(), pstmt);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(137715)
						+ e.getMessage());
				}
			}
			if (closeConnection && con != null) {
				try {
					con.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(137776)
						+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Uses the caller's connection and never closes it. Both callers pass the connection they
	 * already hold, so con is non-null here. The update count is ignored, so zero matching rows is
	 * not an error.
	 */
	private void deleteOptions(long ruleId, Connection con)
			throws SurveyException {
		PreparedStatement pstmt = null;

		try {
			pstmt = con.prepareStatement(StringTable.get(137383));
			pstmt.setLong(1, ruleId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
		}
		catch (Exception e) {
			throw new SurveyException(StringTable.get(137454)
					+ e.toString(), pstmt);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(137492)
						+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Null or empty options return at once, writing nothing. Each entry must be a CellValueRange,
	 * otherwise the ClassCastException is wrapped below. Each entry gets a new id from the
	 * allocator, overwriting its long value in place. One statement is prepared and closed per
	 * option; if option i fails, the rows already written for the earlier options stay, as nothing
	 * here removes them.
	 */
	private void insertOptions(ArrayList options, long ruleId, long questionId,
			Connection con) throws SurveyException {
		PreparedStatement pstmt = null;
		CellValueRange option;

		try {
			if (options == null || options.size() == 0) {
				return;
			}

			for (int i = 0; i < options.size(); i++) {
				option = (CellValueRange) options.get(i);
				option.setLongValue(SequenceIdAllocator.nextId(44));
				// Uses the insertOptionQuery text defined above; its 11 placeholders are bound in
				// column order.
				pstmt = con.prepareStatement(insertOptionQuery);
				pstmt.setLong(1, option.getLongValue());
				pstmt.setInt(2, option.getRow());
				pstmt.setInt(3, option.getColumn());
				pstmt.setInt(4, option.getOption());
				pstmt.setString(5, option.getText());

				// Long.MIN_VALUE here, and Long.MAX_VALUE for the maximum, are written as SQL
				// NULL, and any other value is stored. For example, minLong 0 is written as 0,
				// while minLong Long.MIN_VALUE is written as NULL.
				if (option.getMinLong() > java.lang.Long.MIN_VALUE) {
					pstmt.setLong(6, option.getMinLong());
				}
				else {
					pstmt.setNull(6, java.sql.Types.BIGINT);
				}

				if (option.getMaxLong() < java.lang.Long.MAX_VALUE) {
					pstmt.setLong(7, option.getMaxLong());
				}
				else {
					pstmt.setNull(7, java.sql.Types.BIGINT);
				}

				// Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most
				// negative one, so NULL is written only when the field holds exactly that value; a
				// minimum of -5.0 is stored as -5.0.
				if (option.getMinDouble() != Double.MIN_VALUE) {
					pstmt.setDouble(8, option.getMinDouble());
				}
				else {
					pstmt.setNull(8, java.sql.Types.DOUBLE);
				}

				if (option.getMaxDouble() != Double.MAX_VALUE) {
					pstmt.setDouble(9, option.getMaxDouble());
				}
				else {
					pstmt.setNull(9, java.sql.Types.DOUBLE);
				}

				// ruleId links the row to its header, and questionId receives the header's flag
				// value from both callers.
				pstmt.setLong(10, ruleId);
				pstmt.setLong(11, questionId);

				pstmt.executeUpdate();
				pstmt.close();
				pstmt = null;
			}
		}
		catch (Exception e) {
			throw new SurveyException(StringTable.get(137279)
					+ e.toString(), pstmt);
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.get(137316)
						+ e.getMessage());
				}
			}
		}
	}
}
