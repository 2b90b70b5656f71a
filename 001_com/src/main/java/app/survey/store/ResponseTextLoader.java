/*
 * Loads text-answer results for one question into a Section: a list of Range entries built from
 * column 1 as rank and column 2 as name, plus a single count from a second query passed to
 * setFirstId. writeForm covers the whole question, writeFormRow adds a column value, and
 * writeFormCell adds a column and a row value. Each method opens its own pooled connection and
 * runs the list query and then the count query on it. Each then closes every resource in finally.
 * Under criteria, valueId is always bound last, after the positional values.
 */
package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import errors.FormWriter;
import errors.SurveyException;
import app.strings.StringTable;
import survey.model.Range;
import survey.model.Section;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ResponseTextLoader implements FormWriter {

	private static final Logger LOG = Logger.getLogger(StringTable.get(3181));
	private static final String DROPDOWN_COUNTS_SQL = "SELECT COUNT(*), RD.TextValue  FROM \tOPS_ResponseDropdown RD, OPS_Respondent R WHERE\tRD.QuestionId = ? AND \tRD.RespondentId = R.RespondentId ";
	private static final String ESSAY_COUNTS_SQL = "SELECT COUNT(*), RET.TextValue FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayText RET, OPS_Respondent R WHERE\tRE.QuestionId = ? AND \tRE.FieldIndex = ? AND \tRE.ResponseEssayId = RET.ResponseEssayId AND \tRE.RespondentId = R.RespondentId ";
	private static final String MATRIX_COUNTS_SQL = "SELECT\tCOUNT(*), RMT.TextValue FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_Respondent R WHERE\tRM.QuestionId = ? AND \tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND\tRM.ResponseMatrixId = RMT.ResponseMatrixId AND \tRM.RespondentId = R.RespondentId ";
	private static final String DROPDOWN_RESPONDENTS_SQL = "SELECT COUNT(DISTINCT(RD.RespondentId)) FROM \tOPS_ResponseDropdown RD, OPS_Respondent R WHERE\tRD.QuestionId = ? AND \tRD.RespondentId = R.RespondentId ";
	private static final String ESSAY_RESPONDENTS_SQL = "SELECT COUNT(DISTINCT(RE.RespondentId)) FROM \tOPS_ResponseEssay RE, OPS_Respondent R WHERE\tRE.QuestionId = ? AND RE.FieldIndex = ? AND \tRE.RespondentId = R.RespondentId ";
	private static final String MATRIX_RESPONDENTS_SQL = "SELECT COUNT(DISTINCT(RM.RespondentId)) FROM \tOPS_ResponseMatrix RM, OPS_Respondent R WHERE\tRM.QuestionId = ? AND\tRM.ColumnPosition = ? AND \tRM.RowPosition = ? AND \tRM.RespondentId = R.RespondentId ";

	public void writeForm(Question question, Section response,
			boolean allResponse, boolean hasCriteria, long valueId)
			throws SurveyException {
		// Holds one Range per result row, in row order; it stays empty, and is still stored, when
		// no row matches.
		ArrayList list = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer strSQL = new StringBuffer();
		try {
			con = ConnectionPoolManager.openConnection();

			// Get counts for each text response
			if (hasCriteria) {
				// With criteria, these fragments add a second placeholder bound to valueId; the
				// plain branch binds only the question id.
				strSQL.append(StringTable.get(321571)); 
				strSQL.append(StringTable.get(321603)); 
				strSQL.append(StringTable.get(311781)); 
				strSQL.append(StringTable.get(316726)); 
				strSQL.append(StringTable.get(321676)); 
				strSQL.append(StringTable.get(321714)); 
			} else {
				strSQL.append(StringTable.get(321752)); 
			}
			if (!allResponse) {
				// This fragment receives no binding, so it must add no placeholder or the indexes
				// below would shift.
				strSQL.append(StringTable.get(316824)); 
			}
			strSQL.append(StringTable.get(321894)); 
			strSQL.append(StringTable.get(321917)); 
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			if (hasCriteria) {
				pstmt.setLong(2, valueId);
			}
			rs = pstmt.executeQuery();
			Range range = null;
			
			// Rows (3, "yes") and (1, "no") become two Ranges with ranks 3 and 1, named "yes" and
			// "no".
			while (rs.next()) {
				range = new Range();
				range.setRank(rs.getInt(1));
				range.setName(rs.getString(2));
				list.add(range);
			}
			// Nulling after close leaves the finally block to close only the second statement.
			rs.close();
			pstmt.close();
			rs = null;
			pstmt = null;

			// Store results in response object.
			response.setQuestions(list);

			// Get total respondents for this question
			strSQL.delete(0, strSQL.length());
			// The buffer was cleared above and is rebuilt for the count query with the same
			// binding layout as the list query.
			if (hasCriteria) {
				strSQL.append(StringTable.get(321940)); 
				strSQL.append(StringTable.get(311708)); 
				strSQL.append(StringTable.get(321981)); 
				strSQL.append(StringTable.get(318593)); 
				strSQL.append(StringTable.get(322006)); 
				strSQL.append(StringTable.get(322045)); 
			} else {
				strSQL.append(StringTable.get(322084)); 
			}
			if (!allResponse) {
				strSQL.append(StringTable.get(316824)); 
			}
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			if (hasCriteria) {
				pstmt.setLong(2, valueId);
			}
			rs = pstmt.executeQuery();
			// next() is unchecked; with no row, getInt throws SQLException, which surfaces as a
			// SurveyException.
			rs.next();
			response.setFirstId(rs.getInt(1));
		} catch (SQLException sqle) {
			// pstmt is null here when the failure happened between the two statements, for example
			// while preparing the second one.
			throw new SurveyException(StringTable.get(322235)
					+ question.getQuestionId()+StringTable.get(1718) + sqle.toString(),
					pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(322288)+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(322354)+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(322429)+ sqle.toString());
				}
		}
	}

	/**
	 * Same flow as writeForm, but columnCount sits at position 2 in both queries, so valueId moves
	 * to position 3.
	 */
	public void writeFormRow(Question question, Section response, int columnCount,
			boolean allResponse, boolean hasCriteria, long valueId)
			throws SurveyException {
		ArrayList list = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer strSQL = new StringBuffer();
		try {
			con = ConnectionPoolManager.openConnection();
			// Get counts for each text response
			if (hasCriteria) {
				strSQL.append(StringTable.get(320860)); 
				strSQL.append(StringTable.get(318398)); 
				strSQL.append(StringTable.get(320894)); 
				strSQL.append(StringTable.get(318522)); 
				strSQL.append(StringTable.get(318546)); 
				strSQL.append(StringTable.get(318593)); 
				strSQL.append(StringTable.get(318614)); 
				strSQL.append(StringTable.get(318653)); 
			} else {
				strSQL.append(StringTable.get(320920)); 
			}
			if (!allResponse) {
				strSQL.append(StringTable.get(316824)); 
			}
			strSQL.append(StringTable.get(321155)); 
			strSQL.append(StringTable.get(321179)); 
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			// This query binds columnCount with setInt and the count query binds it with setLong;
			// both carry the same value.
			pstmt.setInt(2, columnCount);
			if (hasCriteria) {
				pstmt.setLong(3, valueId);
			}
			rs = pstmt.executeQuery();
			Range range = null;
			
			while (rs.next()) {
				range = new Range();
				range.setRank(rs.getInt(1));
				range.setName(rs.getString(2));
				list.add(range);
			}
			// Store results in response object.
			response.setQuestions(list);
			// Unlike in writeForm, the list is stored before the first statement closes; the order
			// does not matter because the list is already complete.
			rs.close();
			pstmt.close();
			rs = null;
			pstmt = null;
			// Get total respondents for this question
			strSQL.delete(0, strSQL.length());
			// The count query keeps the same order: question id, column, then valueId under
			// criteria.
			if (hasCriteria) {
				strSQL.append(StringTable.get(321203)); 
				strSQL.append(StringTable.get(321245)); 
				strSQL.append(StringTable.get(321315)); 
				strSQL.append(StringTable.get(318593)); 
				strSQL.append(StringTable.get(321362)); 
				strSQL.append(StringTable.get(318614)); 
			} else {
				strSQL.append(StringTable.get(321401)); 
			}
			if (!allResponse) {
				strSQL.append(StringTable.get(316824)); 
			}
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			pstmt.setLong(2, columnCount);
			if (hasCriteria) {
				pstmt.setLong(3, valueId);
			}
			rs = pstmt.executeQuery();
			rs.next();
			response.setFirstId(rs.getInt(1));
		} catch (SQLException sqle) {
			throw new SurveyException(StringTable.get(320611)
					+ question.getQuestionId()+StringTable.get(1718) + sqle.toString(),
					pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(320661)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(320724)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(320796)
							+ sqle.toString());
				}
		}
	}

	/**
	 * Narrows the count to one matrix cell: question id, columnCount and rowCount fill positions 1
	 * to 3, and valueId fills position 4 under criteria.
	 */
	public void writeFormCell(Question question, Section response, int columnCount,
			int rowCount, boolean allResponse, boolean hasCriteria, long valueId)
			throws SurveyException {
		ArrayList list = new ArrayList();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer strSQL = new StringBuffer();
		try {
			con = ConnectionPoolManager.openConnection();
			// Get counts for each text response
			if (hasCriteria) {
				strSQL.append(StringTable.get(319947)); 
				strSQL.append(StringTable.get(317161)); 
				strSQL.append(StringTable.get(319980)); 
				strSQL.append(StringTable.get(320005)); 
				strSQL.append(StringTable.get(320033)); 
				strSQL.append(StringTable.get(320058)); 
				strSQL.append(StringTable.get(318593)); 
				strSQL.append(StringTable.get(320107)); 
				strSQL.append(StringTable.get(320146)); 
			} else {
				// MATRIX_COUNTS_SQL selects COUNT(*) and TextValue, with placeholders for
				// QuestionId, ColumnPosition and RowPosition in that order, matching the three
				// bindings below.
				strSQL.append(MATRIX_COUNTS_SQL); 
			}
			if (!allResponse) {
				strSQL.append(StringTable.get(316824)); 
			}
			strSQL.append(StringTable.get(320185)); 
			strSQL.append(StringTable.get(320209)); 
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			pstmt.setInt(2, columnCount);
			pstmt.setInt(3, rowCount);
			if (hasCriteria) {
				pstmt.setLong(4, valueId);
			}
			rs = pstmt.executeQuery();
			Range range = null;
			
			while (rs.next()) {
				range = new Range();
				range.setRank(rs.getInt(1));
				range.setName(rs.getString(2));
				list.add(range);
			}
			// Store results in response object.
			response.setQuestions(list);
			rs.close();
			pstmt.close();
			rs = null;
			pstmt = null;

			// Get total respondents for this question
			strSQL.delete(0, strSQL.length());

			// The count query mirrors the list query's four-position layout, with the same column
			// and row values bound by setLong.
			if (hasCriteria) {
				strSQL.append(StringTable.get(320233)); 
				strSQL.append(StringTable.get(320274)); 
				strSQL.append(StringTable.get(319980)); 
				strSQL.append(StringTable.get(320345)); 
				strSQL.append(StringTable.get(320033)); 
				strSQL.append(StringTable.get(318593)); 
				strSQL.append(StringTable.get(320373)); 
				strSQL.append(StringTable.get(320107)); 
			} else {
				strSQL.append(StringTable.get(320412)); 
			}
			if (!allResponse) {
				strSQL.append(StringTable.get(316824)); 
			}
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			pstmt.setLong(2, columnCount);
			pstmt.setLong(3, rowCount);
			
			if (hasCriteria) {
				pstmt.setLong(4, valueId);
			}
			rs = pstmt.executeQuery();
			rs.next();
			response.setFirstId(rs.getInt(1));
		} catch (SQLException sqle) {
			// The message and close-warning keys are the same as in writeFormRow, so a logged
			// failure does not show by itself which of the two methods raised it.
			throw new SurveyException(StringTable.get(320611)
					+ question.getQuestionId()+StringTable.get(1718) + sqle.toString(),
					pstmt);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(320661)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(320724)
							+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(320796)
							+ sqle.toString());
				}
		}
	}
}
