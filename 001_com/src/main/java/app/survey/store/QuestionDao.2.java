package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Removes a question and every row tied to it. The public methods each open their own connection
 * from ConnectionPoolManager and close it when done. The private helpers work on the caller's
 * connection and never close it.
 */
public class QuestionDao {

	/*
	 * statics
	 */
	private static final Logger logger = Logger.getLogger(StringTable.I(3181)); //$NON-NLS-1$

	// SQL statements

	private static final String deleteQuestionSql = "DELETE FROM OPS_Question WHERE QuestionId = ?";

	private static final String deleteQuestionFreeTextSql = "DELETE FROM OPS_QuestionFreeText WHERE QuestionId = ? ";

	/**
	 * Closes the gap left by a removed question. For example, with QuestionNo 1..5 in one survey
	 * and 3 bound, questions 4 and 5 become 3 and 4, while 1 and 2 are untouched. Questions in
	 * other surveys are unaffected.
	 */
	private static final String updateQuestionNumberSql = "UPDATE\t\tOPS_Question SET\t\tQuestionNo = QuestionNo - 1 WHERE\t\tQuestionNo > ? AND  \t\t\tSurveyID = ? "; //$NON-NLS-1$

	private static final String deleteQuestionAttributeSql = "DELETE FROM OPS_QuestionAttribute WHERE \tQuestionId = ? "; //$NON-NLS-1$

	private static final String deleteQuestionTagFieldSql = "DELETE FROM OPS_QuestionTagField WHERE QuestionId = ?";

	private static final String selectQuestionRatingSql = "SELECT QuestionRatingId FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String deleteQuestionRatingSql = "DELETE FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String deleteBranchRatingSql = "DELETE FROM OPS_BranchRating WHERE QuestionRatingId = ?";

	private static final String deleteBranchRatingOptionSql = "DELETE FROM OPS_BranchRatingOption WHERE QuestionRatingId = ?";

	private static final String selectQuestionNumericSql = "SELECT QuestionNumericId FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	private static final String deleteQuestionNumericSql = "DELETE FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	private static final String deleteBranchNumericSql = "DELETE FROM OPS_BranchNumeric WHERE QuestionNumericId = ?";

	private static final String selectQuestionMultipleSql = "SELECT QuestionMultipleId FROM OPS_QuestionMultiple WHERE QuestionId = ?";

	/**
	 * Unlike the deletes keyed by QuestionId, this one and the three after it need the
	 * QuestionMultipleId, so that id must be looked up first.
	 */
	private static final String deleteQuestionMultipleSql = "DELETE FROM OPS_QuestionMultiple WHERE QuestionMultipleId = ?"; //$NON-NLS-1$

	private static final String deleteQuestionMultipleOptionSql = "DELETE FROM OPS_QuestionMultipleOption WHERE QuestionMultipleId = ?";

	private static final String deleteBranchMultipleSql = "DELETE FROM OPS_BranchMultiple WHERE QuestionMultipleId = ?";

	private static final String deleteBranchMultipleOptionSql = "DELETE FROM OPS_BranchMultipleOption WHERE QuestionMultipleId = ?";

	private static final String selectQuestionMatrixSql = "SELECT\tQuestionMatrixId FROM\tOPS_QuestionMatrix WHERE\tQuestionId = ?";

	private static final String deleteQuestionMatrixSql = "DELETE FROM OPS_QuestionMatrix WHERE \tQuestionMatrixId = ?"; //$NON-NLS-1$

	private static final String deleteQuestionMatrixGroupSql = "DELETE FROM OPS_QuestionMatrixGroup WHERE\tQuestionMatrixId = ?"; //$NON-NLS-1$

	private static final String deleteQuestionMatrixCellSql = "DELETE FROM OPS_QuestionMatrixCell WHERE \tQuestionMatrixId = ? ";

	private static final String deleteBranchMatrixSql = "DELETE FROM OPS_BranchMatrix WHERE QuestionMatrixId = ?"; //$NON-NLS-1$

	private static final String deleteBranchMatrixOptionSql = "DELETE FROM OPS_BranchMatrixOption WHERE QuestionMatrixId = ?";

	private static final String selectQuestionDropdownSql = "SELECT DropdownId, QuestionDropdownId FROM OPS_QuestionDropdown WHERE QuestionId = ?";

	private static final String deleteQuestionDropdownSql = "DELETE FROM OPS_QuestionDropdown WHERE QuestionId = ?";

	private static final String deleteBranchDropdownSql = "DELETE FROM OPS_BranchDropdown WHERE QuestionDropdownId = ?";

	private static final String deleteBranchDropdownOptionSql = "DELETE FROM OPS_BranchDropdownOption WHERE QuestionDropdownId = ?";

	private static final String deleteDropdownSql = "DELETE FROM OPS_Dropdown WHERE DropdownId = ? "; //$NON-NLS-1$

	private static final String deleteDropdownItemSql = "DELETE FROM OPS_DropdownItem WHERE DropdownId = ?";

	private static final String selectQuestionConditionSql = "SELECT QuestionConditionId FROM OPS_QuestionCondition WHERE QuestionId = ?";

	/**
	 * Delete the question specified by the argument. This involves removing all
	 * entries which in some way refer to the question. If something goes wrong,
	 * an exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question
	 * 
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	public void deleteQuestion(long questionId) throws DatabaseException {

		/*
		 * Locals
		 */
		Connection connection = null; // Transient database connection
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			// This connection is handed to every helper below, so all the dependent deletes share
			// it. It is closed only in the finally block.
			connection = ConnectionPoolManager.openConnection();

			/*
			 * Get rid of the question condition(s).
			 */
			QuestionConditionDao questionConditionDao = new QuestionConditionDao();
			pstmt = connection.prepareStatement(StringTable.I(127429));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			// All condition rows are walked, not just the first, so a question with several
			// conditions has each one removed through deleteZone on this same connection.
			while (rs.next()) {
				questionConditionDao.deleteZone(rs.getLong(1), connection);
			}
			// The result set is not closed here; only the statement is. pstmt is then set to null
			// so the finally block does not close it a second time.
			pstmt.close();
			pstmt = null;

			/*
			 * Statements keyed directly by the question id.
			 */
			pstmt = connection.prepareStatement(StringTable.I(127504));
			pstmt.setLong(1, questionId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			pstmt = connection.prepareStatement(StringTable.I(127559));
			pstmt.setLong(1, questionId);
			pstmt.execute();
			pstmt.close();
			pstmt = null;

			pstmt = connection.prepareStatement(StringTable.I(127616));
			pstmt.setLong(1, questionId);
			pstmt.execute();
			pstmt.close();
			pstmt = null;

			// Answers are removed through ValidatorDao on the shared connection before any
			// type-specific dependents.
			ValidatorDao validatorDao = new ValidatorDao();
			validatorDao.deleteAnswers(questionId, connection);

			/*
			 * Make sure we delete the associated rating.
			 */
			deleteRatingDependents(questionId, connection);

			/*
			 * Make sure we delete the associated numeric.
			 */
			deleteNumericDependents(questionId, connection);

			/*
			 * Make sure we delete the associated multiple.
			 */
			deleteMultipleDependents(questionId, connection);

			/*
			 * Make sure we delete the associated dropdown.
			 */
			deleteDropdownDependents(questionId, connection);

			/*
			 * Make sure we delete the associated matrix.
			 */
			deleteMatrixDependents(questionId, connection);

			// This statement runs only after every helper above has returned without throwing. A
			// DatabaseException from any helper skips it.
			pstmt = connection.prepareStatement(StringTable.I(127670));
			pstmt.setLong(1, questionId);
			pstmt.executeUpdate();
		}
		catch (SQLException se) {
			// Helper failures arrive as DatabaseException and pass straight through. Only
			// SQLExceptions raised directly in this method are wrapped here.
			throw new DatabaseException(StringTable.I(127271) + se.toString(), pstmt); //$NON-NLS-1$
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					// Nothing we can do about, but make note of it...
					logger.warn(StringTable.I(127306) + e.getMessage()); //$NON-NLS-1$
				}
			}
			// The connection is closed even when a delete failed. A failed close is only logged.
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127371) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete the question and update question numbers in the survey.
	 * 
	 * @param question
	 *            The question
	 * @param number
	 *            The number bound to the update statement
	 * @param surveyId
	 *            The unique id of the survey it belongs to
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	public void updateQuestionNumber(Question question, int number, long surveyId) throws DatabaseException {
		/*
		 * Locals
		 */
		Connection connection = null; // Transient database connection
		PreparedStatement pstmt = null;

		try {
			connection = ConnectionPoolManager.openConnection();

			/*
			 * Delete the question.
			 */
			deleteQuestion(question.getQuestionId());

			pstmt = connection.prepareStatement(StringTable.I(127173));
			// Parameter 1 is the int number and parameter 2 the survey id. Swapping the order
			// binds the wrong values.
			pstmt.setInt(1, number);
			pstmt.setLong(2, surveyId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
		}
		catch (SQLException se) {
			throw new DatabaseException(StringTable.I(127271) + se.toString(), pstmt); //$NON-NLS-1$
		}
		finally {
			// The statement is closed and set to null on success, so this branch is reached only
			// after a failure between prepare and close.
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					// Nothing we can do about, but make note of it...
					logger.warn(StringTable.I(127306) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127371) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the rating. If anything goes wrong an
	 * exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the rating to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteRatingDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// -1 means no row was found. It stays -1 when the lookup is empty, so nothing below the id
		// check runs.
		long questionRatingId = -1;

		try {

			/*
			 * Locate the question rating id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(126779));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			// Only the first row is read; any further rows for the same question are ignored. JDBC
			// getLong returns 0 for SQL NULL, so a NULL id also fails the "> 0" test and is
			// skipped.
			if (rs.next()) {
				questionRatingId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// The id was copied into a local before its rows are deleted, so it stays usable for
			// every statement in this block. The first two statements bind the rating id; the last
			// binds the question id.
			if (questionRatingId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(126848));
				pstmt.setLong(1, questionRatingId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(126910));
				pstmt.setLong(1, questionRatingId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126966));
				pstmt.setLong(1, questionId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			// pstmt is set to null after every close. It is therefore non-null here only when a
			// statement failed after being prepared, and that statement travels with the
			// exception. If prepareStatement itself threw, the exception carries null.
			throw new DatabaseException(StringTable.I(127018) + e.toString(), pstmt);
		}
		finally {
			// Close failures are only logged, so they never replace a DatabaseException already
			// being thrown. The connection belongs to the caller and is left open.
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127051) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(127108) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}

	}

	/**
	 * Delete all entries associated with the numeric. If anything goes wrong an
	 * exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question which contains the numeric to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteNumericDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// -1 means no numeric row; a missing or NULL id leaves it at -1 or 0, and both skip the
		// deletes below.
		long questionNumericId = -1;

		try {

			/*
			 * Locate the question numeric id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(126439));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionNumericId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// The first statement binds the numeric id and the second the question id, so the id
			// must be read before either runs.
			if (questionNumericId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(126510));
				pstmt.setLong(1, questionNumericId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126568));
				pstmt.setLong(1, questionId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(126621) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126655) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126713) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the multiple. If something goes wrong
	 * an exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the multiple to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteMultipleDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// -1 means no multiple row; any id not greater than 0 skips all four deletes.
		long questionMultipleId = -1;

		try {

			/*
			 * Locate the question multiple id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(125949));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionMultipleId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// All four statements bind the multiple id, none the question id.
			if (questionMultipleId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(126022));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(126088));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126148));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(126216));
				pstmt.setLong(1, questionMultipleId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(126278) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126313) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(126372) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the matrix. If anything goes wrong an
	 * exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the matrix to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteMatrixDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// -1 means no matrix row; any id not greater than 0 skips all five deletes.
		long questionMatrixId = -1;

		try {

			/*
			 * Locate the question matrix id first; dependent rows are only
			 * removed when one is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(125421));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				questionMatrixId = rs.getLong(1);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// All five statements bind the matrix id, so the lookup above must succeed first.
			if (questionMatrixId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(125490));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(125552));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125608));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125672));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125735));
				pstmt.setLong(1, questionMatrixId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

		}
		catch (SQLException e) {
			throw new DatabaseException(StringTable.I(125794) + e.toString(), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125827) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125884) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Delete all entries associated with the dropdown. If anything goes wrong
	 * an exception is thrown, since then, the data cannot be considered
	 * consistent.
	 * 
	 * @param questionId
	 *            The unique id of the question that contains the dropdown to be
	 *            removed
	 * @exception DatabaseException
	 *                if anything goes wrong
	 */
	private void deleteDropdownDependents(long questionId, Connection connection) throws DatabaseException {
		/*
		 * Locals
		 */
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		long dropdownId = -1;
		// Both ids come from the same row. Each guards its own group below, so a row with only one
		// usable id still has that group removed.
		long questionDropdownId = -1;

		try {

			/*
			 * Locate both dropdown ids first; each group of dependent rows is
			 * only removed when its id is found.
			 */
			pstmt = connection.prepareStatement(StringTable.I(124898));
			pstmt.setLong(1, questionId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				dropdownId = rs.getLong(1);
				questionDropdownId = rs.getLong(2);
			}
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;

			// This group is bound to the question dropdown id.
			if (questionDropdownId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(124983));
				pstmt.setLong(1, questionDropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
				pstmt = connection.prepareStatement(StringTable.I(125049));
				pstmt.setLong(1, questionDropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}

			// The first statement in this group binds the question id; the next two bind the
			// dropdown id read earlier. That id is already held locally, so removing the row keyed
			// by question id does not lose it.
			if (dropdownId > 0) {

				pstmt = connection.prepareStatement(StringTable.I(125109));
				pstmt.setLong(1, questionId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125163));
				pstmt.setLong(1, dropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;

				pstmt = connection.prepareStatement(StringTable.I(125213));
				pstmt.setLong(1, dropdownId);
				pstmt.execute();
				pstmt.close();
				pstmt = null;
			}
		}
		catch (SQLException e) {
			// Unlike the other helpers, this message carries the full stack trace rather than only
			// toString().
			throw new DatabaseException(StringTable.I(125260) + Utilities.getStackTraceAsString(e), pstmt);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125295) + e.getMessage()); //$NON-NLS-1$
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				}
				catch (Exception e) {
					logger.warn(StringTable.I(125354) + e.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}
}
