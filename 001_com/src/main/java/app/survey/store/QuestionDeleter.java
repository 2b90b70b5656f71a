/*
 * Removes a survey question and its dependent rows through JDBC, opening a pooled connection for
 * each public call. deleteQuestion deletes every condition found for the question through
 * ConditionDao and runs three statements bound to the question id. It then clears validators and
 * passes the same connection to the matrix, free text, rating, dropdown and multiple helpers
 * before one last statement bound to the question id. Each helper runs a lookup, keeps only the
 * first row and deletes only when the id it read is positive. An SQLException becomes a
 * SurveyException, while close failures are logged as warnings and not rethrown.
 */
package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;

public class QuestionDeleter {

	/**
	 * Shared by all instances, and used only to log warnings when closing a result set, statement
	 * or connection fails.
	 */
	protected static Logger logger = Logger.getLogger(I.I_2.I(273122));

	/**
	 * Removes the question row itself, matched by its id.
	 */
	private static final String deleteQuestionSql 	= "DELETE FROM OPS_Question "
	                                                   + "WHERE QuestionId = ?";

	private static final String deleteFreeTextSql 	= "DELETE FROM OPS_QuestionFreeText "
	                                               + 	"WHERE QuestionId = ? ";

	/**
	 * Shifts every question numbered above the given number in the given survey down by one,
	 * closing the gap a removed question leaves; for questions 1 to 5 and a parameter of 3,
	 * questions 4 and 5 become 3 and 4 while 3 is untouched. Parameters are the number first, then
	 * the survey id.
	 */
	private static final String updateQuestionNumbersSql 	= "UPDATE"
	                                                      + "\t\tOPS_Question "
	                                                      + "SET"
	                                                      + "\t\tQuestionNo = QuestionNo - 1 "
	                                                      + "WHERE"
	                                                      + "\t\tQuestionNo > ? AND " 
	                                                      + " \t\t\tSurveyID = ? ";

	private static final String deleteAttributeSql = "DELETE FROM OPS_QuestionAttribute WHERE" 
			                                        + " \tQuestionId = ? ";

	private static final String deleteTagFieldSql 
			= "DELETE FROM OPS_QuestionTagField WHERE QuestionId = ?";

	// Rating related SQL queries
	private static final String selectRatingSql =
			"SELECT QuestionRatingId FROM OPS_QuestionRating WHERE QuestionId = ?";

	/**
	 * The rating row is removed by QuestionId, but the branch tables below are keyed by the
	 * QuestionRatingId that selectRatingSql returns, so that id has to be read before the rating
	 * row is gone.
	 */
	private static final String deleteRatingSql 	=
			"DELETE FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String deleteBranchRatingSql 	=
			"DELETE FROM OPS_BranchRating WHERE QuestionRatingId = ?";

	private static final String deleteBranchRatingOptionSql 	=
			"DELETE FROM OPS_BranchRatingOption WHERE QuestionRatingId = ?";

	// Numeric related SQL queries
	private static final String selectNumericSql =
			"SELECT QuestionNumericId FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	/**
	 * As with ratings, the numeric row goes by QuestionId while its branch rows are keyed by the
	 * QuestionNumericId from selectNumericSql.
	 */
	private static final String deleteNumericSql =
			"DELETE FROM OPS_QuestionNumeric WHERE QuestionId = ?";

	private static final String deleteBranchNumericSql = 
			"DELETE FROM OPS_BranchNumeric WHERE QuestionNumericId = ?";


	// Choice related SQL queries
	private static final String selectMultipleSql 
			= "SELECT QuestionMultipleId FROM OPS_QuestionMultiple WHERE QuestionId = ?";

	/**
	 * Unlike the rating and numeric groups, the multiple row and all its option and branch rows
	 * are matched by QuestionMultipleId, so all four statements need the id read by
	 * selectMultipleSql.
	 */
	private static final String deleteMultipleSql 
			= "DELETE FROM OPS_QuestionMultiple WHERE QuestionMultipleId = ?";

	private static final String deleteMultipleOptionSql =
			"DELETE FROM OPS_QuestionMultipleOption WHERE QuestionMultipleId = ?";

	private static final String deleteBranchMultipleSql 
			= "DELETE FROM OPS_BranchMultiple WHERE QuestionMultipleId = ?";
	
	private static final String deleteBranchMultipleOptionSql 
			= "DELETE FROM OPS_BranchMultipleOption WHERE QuestionMultipleId = ?";


	// Matrix related SQL queries
	private static final String selectMatrixIdSql = "SELECT"
	                                              + "\tQuestionMatrixId "
	                                              + "FROM"
	                                              + "\tOPS_QuestionMatrix "
	                                              + "WHERE"
	                                              + "\tQuestionId = ?";
	                                             

	/**
	 * Every matrix statement is keyed by the QuestionMatrixId from selectMatrixIdSql rather than
	 * by the question id.
	 */
	private static final String deleteMatrixSql = "DELETE FROM OPS_QuestionMatrix WHERE "
	                                               + "\tQuestionMatrixId = ?";

	private static final String deleteMatrixGroupSql = "DELETE FROM OPS_QuestionMatrixGroup WHERE"
	                                              + "\tQuestionMatrixId = ?";

	private static final String deleteMatrixCellSql = "DELETE FROM OPS_QuestionMatrixCell WHERE "
	                                                + "\tQuestionMatrixId = ? ";

	private static final String deleteBranchMatrixSql 
							= "DELETE FROM OPS_BranchMatrix WHERE QuestionMatrixId = ?";

	private static final String deleteBranchMatrixOptionSql 
							= "DELETE FROM OPS_BranchMatrixOption WHERE QuestionMatrixId = ?";


	// Dropdown related SQL queries
	private static final String selectDropdownSql =
			"SELECT DropdownId, QuestionDropdownId FROM OPS_QuestionDropdown WHERE QuestionId = ?";

	/**
	 * selectDropdownSql returns two ids per row: DropdownId keys the shared dropdown list and its
	 * items, and QuestionDropdownId keys the branch tables; only this link row is matched by
	 * QuestionId.
	 */
	private static final String deleteDropdownSql 	=
			"DELETE FROM OPS_QuestionDropdown WHERE QuestionId = ?";

	private static final String deleteBranchDropdownSql 	=
			"DELETE FROM OPS_BranchDropdown WHERE QuestionDropdownId = ?";

	private static final String deleteBranchDropdownOptionSql 	=
			"DELETE FROM OPS_BranchDropdownOption WHERE QuestionDropdownId = ?";

	private static final String deleteDropdownByIdSql = "DELETE FROM "
	                                                  + "OPS_Dropdown "
	                                               + "WHERE "
	                                               + "DropdownId = ? ";

	private static final String deleteDropdownItemsSql = "DELETE FROM OPS_DropdownItem WHERE" 
	                                                  + " DropdownId = ?";
	
	/**
	 * May return several rows, one per condition attached to the question.
	 */
	private static final String selectConditionIdSql = "SELECT QuestionConditionId FROM OPS_QuestionCondition WHERE QuestionId = ?";

	/**
	 * Deletes a question and its related data from the datastore.
	 * 
	 * @param questionId identifies the question to delete data about
	 * @throws SurveyException
	 */
	public void deleteQuestion(long questionId) 
	      throws SurveyException {

		Connection con = null;
		PreparedStatement stmt = null;

		try {
				// This connection is opened here, passed to ConditionDao, ValidatorStore and every
				// helper, and closed only in the finally block; the helpers never close it.
				con = ConnectionPoolManager.openConnection();
				
				ConditionDao conditionDao = new ConditionDao();
				stmt = con.prepareStatement(I.I_2.I(275703));
				stmt.setLong(1, questionId);
				ResultSet rs = stmt.executeQuery();
				// Unlike the helpers, which read only the first row, this loop deletes every
				// condition the lookup returns, on the same connection.
				while(rs.next()) {
					long conditionId = rs.getLong(1);
					conditionDao.delete(conditionId, con);
				}
				// Setting stmt to null after closing keeps the finally block from closing it
				// twice; the same pattern runs through every method here.
				stmt.close();
				stmt = null;
				
				// Three statements bound to the question id run in turn; the first uses
				// executeUpdate and the other two execute, and no result or row count is checked,
				// so zero matching rows is not an error.
				stmt = con.prepareStatement(I.I_2.I(275778));
				stmt.setLong(1, questionId);
				stmt.executeUpdate();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(275833));
				stmt.setLong(1, questionId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(275890));
				stmt.setLong(1, questionId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				new ValidatorStore().deleteByQuestion(questionId, con);
				
				// Helpers run in this fixed order and each throws SurveyException on failure,
				// which stops the sequence so later helpers and the final statement do not run.
				deleteMatrixData(questionId, con);
				deleteFreeTextData(questionId, con);
				deleteRatingData(questionId, con);
				deleteDropdownData(questionId, con);
				deleteMultipleData(questionId, con);
				
				// Runs after all dependent data is gone; this statement is left open here and
				// closed by the finally block.
				stmt = con.prepareStatement(I.I_2.I(275944));
				stmt.setLong(1, questionId);
				stmt.executeUpdate();

		 } catch (SQLException sqle) {
			 // stmt is null when the failure came from opening the connection or from a prepare
			 // between steps, so the exception may carry no statement.
			 throw new SurveyException(I.I_2.I(275668) +
											sqle.toString(), stmt);
		} finally {
			// Release resources.

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(275545) + e.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(275610) + e.getMessage());
				}
			}
		}
	}


	/**
	 * Deletes the given question, then runs an update with the given question number
	 * and survey id.
	 * 
	 * @param question	Reference to the question to delete.
	 * @param questionNumber question number passed to the update.
	 * @param surveyId survey id passed to the update.
	 * @throws SurveyException
	 */
	public void moveQuestion(Question question, int questionNumber, long surveyId) 
			throws SurveyException {
		
		Connection con = null;
		PreparedStatement stmt = null;

		try {
			// deleteQuestion opens and closes its own connection, so the delete and the following
			// update run on two different connections.
			con = ConnectionPoolManager.openConnection();
			
			// A null question throws NullPointerException here, which is not caught, though the
			// finally block still closes the connection; a SurveyException from the delete skips
			// the update.
			deleteQuestion(question.getQuestionId());
			
			// Binds the question number first and the survey id second.
			stmt = con.prepareStatement(I.I_2.I(275447));
			stmt.setInt(1, questionNumber);
			stmt.setLong(2, surveyId);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
					
		} catch (SQLException s) {
			throw new SurveyException(I.I_2.I(275668) +
					s.toString(), stmt);
		} finally {
			// Release resources.

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(275545) + e.getMessage());
				}
			}

			if (con != null) {
				try {
					con.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(275610) + e.getMessage());
				}
			}

		}

	}

	
	/**
	 * Reads the matrix id for the question and, if one is found, runs three deletes keyed by it on
	 * the caller's connection, which it leaves open.
	 */
	private void deleteMatrixData(long questionId,Connection con) 
			throws SurveyException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks "not found"; since the check below is matrixId > 0, a stored id of zero or less
		// is treated the same as no row.
		long matrixId = -1;

		try {
			stmt = con.prepareStatement(I.I_2.I(275053));
			stmt.setLong(1, questionId);

			rs = stmt.executeQuery();


			// Only the first row is read; any further matrix rows for the same question are
			// ignored.
			if (rs.next()) {
				matrixId = rs.getLong(1);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;

			if (matrixId > 0) {
				
				stmt = con.prepareStatement(I.I_2.I(275122));
				stmt.setLong(1, matrixId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(275184));
				stmt.setLong(1, matrixId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				// This statement is bound to the matrix id as well. It runs
				// after the two other statements keyed by the matrix id.
				stmt = con.prepareStatement(I.I_2.I(275240));
				stmt.setLong(1, matrixId);
				stmt.execute();
				stmt.close();
				stmt = null;
			}


		} catch (SQLException s) {
			throw new SurveyException(I.I_2.I(275414)
			                                         + s.toString(), stmt);
		} finally {

			// rs and stmt are still non-null here only when an exception skipped the inline close;
			// close errors are logged, not thrown, so they cannot hide the original exception.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(275292) + e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(275349) + e.getMessage());
				}
			}
		}
	}


	private void deleteFreeTextData(long questionId,Connection con) 
			throws SurveyException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 means no id was found; only a positive id triggers the deletes.
		long questionTextId = -1;

		try {
			stmt = con.prepareStatement(I.I_2.I(274713));
			stmt.setLong(1, questionId);

			rs = stmt.executeQuery();


			if (rs.next()) {
				questionTextId = rs.getLong(1);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;


			// The first delete binds the looked-up id and the second binds the question id, yet
			// both sit under this check, so when the lookup finds nothing the question-id delete
			// is skipped as well.
			if (questionTextId > 0) {
				stmt = con.prepareStatement(I.I_2.I(274784));
				stmt.setLong(1, questionTextId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(274842));
				stmt.setLong(1, questionId);
				stmt.execute();
				stmt.close();
				stmt = null;
			}


		} catch (SQLException s) {
			throw new SurveyException(I.I_2.I(275019)
			                                         + s.toString(), stmt);
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(274895) + e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(274953) + e.getMessage());
				}
			}
		}
	}

	private void deleteRatingData(long questionId,Connection con) 
						throws SurveyException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ratingId = -1;

		try {
			stmt = con.prepareStatement(I.I_2.I(274223));
			stmt.setLong(1, questionId);

			rs = stmt.executeQuery();


			if (rs.next()) {
				ratingId = rs.getLong(1);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;


			// All four statements bind the looked-up rating id and none bind the question id; with
			// no positive id, nothing is deleted.
			if (ratingId > 0) {

				stmt = con.prepareStatement(I.I_2.I(274296));
				stmt.setLong(1, ratingId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(274362));
				stmt.setLong(1, ratingId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(274422));
				stmt.setLong(1, ratingId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(274490));
				stmt.setLong(1, ratingId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
			}


		} catch (SQLException s) {
			throw new SurveyException(I.I_2.I(274678)
			                                         + s.toString(), stmt);
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(274552) + e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(274611) + e.getMessage());
				}
			}
		}
	}

	private void deleteMultipleData(long questionId,Connection con) 
						throws SurveyException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		long multipleId = -1;

		try {
			stmt = con.prepareStatement(I.I_2.I(273695));
			stmt.setLong(1, questionId);

			rs = stmt.executeQuery();


			if (rs.next()) {
				multipleId = rs.getLong(1);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;


			// All five statements bind the looked-up multiple id, so a question without a positive
			// id leaves every related table untouched.
			if (multipleId > 0) {

				stmt = con.prepareStatement(I.I_2.I(273764));
				stmt.setLong(1, multipleId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(273826));
				stmt.setLong(1, multipleId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(273882));
				stmt.setLong(1, multipleId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(273946));
				stmt.setLong(1, multipleId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(274009));
				stmt.setLong(1, multipleId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
			}


		} catch (SQLException s) {
			throw new SurveyException(I.I_2.I(274190)
			                                         + s.toString(), stmt);
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(274068) + e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(274125) + e.getMessage());
				}
			}
		}
	}

	private void deleteDropdownData(long questionId,Connection con) 
						throws SurveyException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		long dropdownId = -1;
		// Both ids come from the same first row: column 1 fills dropdownId and column 2 fills
		// questionDropdownId.
		long questionDropdownId = -1;

		try {
			stmt = con.prepareStatement(I.I_2.I(273172));
			stmt.setLong(1, questionId);

			rs = stmt.executeQuery();


			if (rs.next()) {
				dropdownId = rs.getLong(1);
				questionDropdownId = rs.getLong(2);
			}

			rs.close();
			rs = null;
			stmt.close();
			stmt = null;


			// The two ids are checked separately; a row with DropdownId 0 and QuestionDropdownId 7
			// runs only this first block.
			if (questionDropdownId > 0) {

				stmt = con.prepareStatement(I.I_2.I(273257));
				stmt.setLong(1, questionDropdownId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(273323));
				stmt.setLong(1, questionDropdownId);
				stmt.execute();
				stmt.close();
				stmt = null;

			}

			if (dropdownId > 0) {

				// The first statement here binds the question id, not the dropdown id, but it
				// still depends on dropdownId being positive; the next two bind dropdownId.
				stmt = con.prepareStatement(I.I_2.I(273383));
				stmt.setLong(1, questionId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(273437));
				stmt.setLong(1, dropdownId);
				stmt.execute();
				stmt.close();
				stmt = null;
				
				stmt = con.prepareStatement(I.I_2.I(273487));
				stmt.setLong(1, dropdownId);
				stmt.execute();
				stmt.close();
				stmt = null;
			}


		} catch (SQLException s) {
			// Unlike the other helpers, the message carries the full stack trace from
			// Utilities.getStackTraceAsString instead of the exception's toString.
			throw new SurveyException(I.I_2.I(273660)
			                                         + Utilities.getStackTraceAsString(s), stmt);
		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(273534) + e.getMessage());
				}
			}

			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(I.I_2.I(273593) + e.getMessage());
				}
			}
		}
	}
}
