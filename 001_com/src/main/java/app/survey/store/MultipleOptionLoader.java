/*
 * Reads per-option response counts for one multiple-option question and stores them, with a
 * respondent count, in the given RatingQuestion. writeChoice opens one pooled connection and runs
 * two queries on it in order. The first query fills a zero-based count array and a row tally, and
 * the second query supplies a single count for setFirstId. A criteria flag adds one trailing
 * placeholder bound to valueId. Every JDBC resource is released in finally.
 */
package app.survey.store;

import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import errors.ChoiceWriter;
import errors.SurveyException;
import app.strings.StringTable;
import survey.model.RatingQuestion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MultipleOptionLoader implements ChoiceWriter {

	private static final Logger LOG = Logger.getLogger(StringTable.get(3181));
	private static final String OPTION_COUNTS_SQL = "SELECT\tOP.OptionIndex, COUNT(*) FROM \tOPS_ResponseMultipleOption OP, OPS_Respondent R WHERE\tOP.QuestionId = ? AND \tOP.RespondentId = R.RespondentId ";
	private static final String DISTINCT_RESPONDENT_SQL = "SELECT \tCOUNT(DISTINCT(OP.RespondentId)) FROM \t\tOPS_ResponseMultipleOption OP, OPS_Respondent R WHERE\t\tOP.QuestionId = ? AND \t\tOP.RespondentId = R.RespondentId ";

	public void writeChoice(Question question, RatingQuestion response,
			boolean allResponse, boolean hasCriteria, long valueId)
			throws SurveyException {
		// Throws ClassCastException if the question is not a QuestionMultiple.
		QuestionMultiple optionQuestion = (QuestionMultiple) question;
		// One zero-filled slot per option, so options that no result row names keep a count of
		// zero.
		int[] counts = new int[optionQuestion.getOptionCount()];
		int totalChoice = 0;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer strSQL = new StringBuffer();
		try {
			con = ConnectionPoolManager.openConnection();
			// Get counts for each option
			if (hasCriteria) {
				// The criteria branch adds a second placeholder bound to valueId at position 2;
				// the plain branch binds only the question id.
				strSQL.append(StringTable.get(332137)); 
				strSQL.append(StringTable.get(332171)); 
				strSQL.append(StringTable.get(332250)); 
				strSQL.append(StringTable.get(316726)); 
				strSQL.append(StringTable.get(332276)); 
				strSQL.append(StringTable.get(332314)); 
			} else {
				strSQL.append(StringTable.get(332352)); 
			}
			// This fragment gets no binding, so the placeholder positions are the same whether or
			// not it is appended.
			if (!allResponse) {
				strSQL.append(StringTable.get(316824)); 
			}
			strSQL.append(StringTable.get(332501)); 
			strSQL.append(StringTable.get(332526)); 
			pstmt = con.prepareStatement(strSQL.toString());
			pstmt.setLong(1, question.getQuestionId());
			if (hasCriteria) {
				pstmt.setLong(2, valueId);
			}
			rs = pstmt.executeQuery();
			
			// Column 1 is used as a zero-based option index and column 2 as its count. An index
			// outside 0..optionCount-1 throws ArrayIndexOutOfBoundsException, which the
			// SQLException handler does not catch. totalChoice counts rows, not responses: rows
			// (0,5) and (2,3) for four options give counts [5,0,3,0] and level 2.
			while (rs.next()) {
				counts[rs.getInt(1)] = rs.getInt(2);
				totalChoice++;
			}

			// Closing and nulling the first statement lets the finally block close only the second
			// one and never close a resource twice.
			rs.close();
			pstmt.close();
			rs = null;
			pstmt = null;

			// Store results in response object.
			response.setIndexes(counts);
			response.setLevel(totalChoice);

			// Get total respondents for this question
			strSQL.delete(0, strSQL.length());
			if (hasCriteria) {
				strSQL.append(StringTable.get(332551)); 
				strSQL.append(StringTable.get(332593)); 
				strSQL.append(StringTable.get(332672)); 
				strSQL.append(StringTable.get(318593)); 
				strSQL.append(StringTable.get(332697)); 
				strSQL.append(StringTable.get(332736)); 
			} else {
				strSQL.append(StringTable.get(332775)); 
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
			// next() is not checked because a count query is expected to give one row; with no
			// row, getInt throws SQLException.
			rs.next();
			response.setFirstId(rs.getInt(1));
		} catch (SQLException sqle) {
			// Here pstmt is whichever statement was open, or null if the failure came between the
			// two queries.
			throw new SurveyException(StringTable.get(332936)+ question.getQuestionId()+StringTable.get(1718)+ sqle.toString(),
					pstmt);
		} finally {
			// Each close has its own try, so a failing close is only logged, the remaining
			// resources still close, and a SurveyException already thrown is not replaced.
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(332989)
							+ sqle.toString());
				}
			if (pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(333055)+ sqle.toString());
				}
			if (con != null)
				try {
					con.close();
				} catch (SQLException sqle) {
					LOG.warn(StringTable.get(333130)+ sqle.toString());
				}
		}
	}
}
