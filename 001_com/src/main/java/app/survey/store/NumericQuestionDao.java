/*
 * Keeps the configuration of a numeric question (type, prefix and postfix labels, field size and
 * data variable) in one table row linked to the question by its id. load copies that row into a
 * QuestionNumeric. save draws a fresh id from SequenceGenerator, inserts a row under it and writes
 * the id back into the question. delete later removes the row by that id. Each method uses the
 * caller's connection or opens and closes its own when passed null, turns SQLException into
 * SurveyException and only logs close failures.
 */
package app.survey.store;

import errors.SurveyException;
import app.survey.data.NumericStore;
import app.survey.text.StringTable;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data store for survey numeric question configuration.
 *
 */

public class NumericQuestionDao implements NumericStore {

	/**
	 * Receives warnings about duplicate or over-deleted rows as well as failed closes.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.getString(328036));

	private static final String INSERT_SQL = 
		"INSERT INTO OPS_QuestionNumeric (QuestionNumericId, QuestionId, NumericType," +
		" PrefixLabel, PostfixLabel, FieldSize, DataVar) VALUES (?, ?, ?, ?, ?, ?, ?)";

	private static final String SELECT_SQL = 
		"SELECT QuestionNumericId, NumericType, PrefixLabel, PostfixLabel, FieldSize, DataVar" +
		" FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	private static final String DELETE_SQL = 
		"DELETE FROM OPS_QuestionNumeric WHERE QuestionNumericId = ?";

	/**
	 * Expects exactly one row for the question id. None raises SurveyException with code 3, while
	 * more than one logs a warning and keeps the values from the first row. The stored row id goes
	 * into typeId, which delete needs later.
	 */
	@Override
	public void load(QuestionNumeric question, Connection con)
	throws SurveyException {

		PreparedStatement pstm = null;
		ResultSet rs = null;
		boolean closeCon = false;

		try {

			// closeCon marks a connection opened here, so only that one is closed in finally.
			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(StringTable.getString(328725));
			pstm.setLong(1, question.getQuestionId());

			rs = pstm.executeQuery();
			if (rs.next()) {

				question.setTypeId(rs.getLong(1));
				question.setNumericType(rs.getInt(2));
				question.setPrefixLabel(rs.getString(3));
				question.setPostfixLabel(rs.getString(4));
				question.setFieldSize(rs.getInt(5));
				question.setDataVar(rs.getString(6));

				// A second row is only reported; it is never read, so its values never replace the
				// first row's.
				if (rs.next()) {

					logger.warn(StringTable.getString(328908)
						+ question.getQuestionId() + StringTable.getString(121856));
				}

			} else {

				throw new SurveyException(
					3,
					StringTable.getString(328856)
					+ question.getQuestionId()
					+ StringTable.getString(121765));
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(329134)
				+ exception.toString(), pstm);

		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(328975)
						+ exception.toString());
				}
			}

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(329025) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(329083) + exception.toString());
				}
			}
		}
	}


	@Override
	public void save(QuestionNumeric question, Connection con)
	throws SurveyException {

		PreparedStatement pstm = null;
		boolean closeCon = false;

		try {

			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			// The id is drawn with sequence key 38 and set on the question before the insert runs.
			// If the insert then fails, the question still carries an id that has no row.
			long nextId = SequenceGenerator.nextId(con, 38);
			question.setTypeId(nextId);

			pstm = con.prepareStatement(
				StringTable.getString(328369));

			pstm.setLong(1, nextId);
			pstm.setLong(2, question.getQuestionId());
			pstm.setInt(3, question.getNumericType());
			pstm.setString(4, question.getPrefixLabel());
			pstm.setString(5, question.getPostfixLabel());
			pstm.setInt(6, question.getFieldSize());
			pstm.setString(7, question.getDataVar());

			int rowCount = pstm.executeUpdate();
			// A count other than one raises code 2. As a SurveyException it skips the SQLException
			// catch, and the finally block still closes the statement.
			if (rowCount != 1) {

				throw new SurveyException(
					2,
					StringTable.getString(328522));
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(328698)
				+ exception.toString(), pstm);

		} finally {

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(328586) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(328646) + exception.toString());
				}
			}
		}
	}


	/**
	 * Deletes by the generated row id; questionId is used only in the warning logged when more
	 * than one row is removed. Zero rows deleted passes silently, so deleting an already removed
	 * configuration is not an error.
	 */
	@Override
	public void delete(long numericQuestionId, long questionId, Connection con)
	throws SurveyException {

		PreparedStatement pstm = null;
		boolean closeCon = false;

		try {

			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(
				StringTable.getString(328087));
			pstm.setLong(1, numericQuestionId);

			int rowCount = pstm.executeUpdate();
			if (rowCount > 1) {

				logger.warn(StringTable.getString(328147) + questionId);
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(328341)
				+ exception.toString(), pstm);

		} finally {

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(328228) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(328288) + exception.toString());
				}
			}
		}
	}
}
