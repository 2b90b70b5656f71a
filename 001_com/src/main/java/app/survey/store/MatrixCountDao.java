package app.survey.store;

import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import survey.model.Form;
import survey.model.Grid;
import survey.model.Element2;
import survey.model.ScaleQuestion;
import survey.model.TextQuestion;

import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import errors.MatrixWriter;

/**
 * Counts matrix responses per cell and counts the distinct respondents. Each call opens its own
 * connection and always closes it.
 */
public class MatrixCountDao implements MatrixWriter {


    private static final Logger logger = Logger.getLogger(app.survey.store.StringDecoder.decode(3181));

	private static final String COUNT_ALL_SQL =
		  "SELECT Count(*), RM.ColumnPosition, RM.RowPosition "
		+ "FROM OPS_ResponseMatrix RM, OPS_Respondent R WHERE RM.QuestionId = ? "
		+ "AND RM.RespondentId = R.RespondentId ";

	private static final String COUNT_BY_REPORT_SQL =
		  "SELECT Count(*), RM.ColumnPosition, RM.RowPosition "
		+ "FROM OPS_ResponseMatrix RM, OPS_ReportRespondent F, OPS_Respondent R "
		+ "WHERE RM.QuestionId = ? AND F.ReportId = ? AND RM.RespondentId = F.RespondentId "
		+ "AND RM.RespondentId = R.RespondentId ";

	private static final String COUNT_BY_ROW_SQL =
		  "SELECT Count(*), RM.ColumnPosition, RM.RowPosition "
		+ "FROM OPS_ResponseMatrix RM, OPS_Respondent R "
		+ "WHERE RM.QuestionId = ? AND RM.RespondentId = R.RespondentId "
		+ "AND RM.ColumnPosition >= ? AND RM.ColumnPosition <= ? AND RM.RowPosition = ? ";

	private static final String COUNT_BY_REPORT_RANGE_SQL =
		  "SELECT Count(*), RM.ColumnPosition, RM.RowPosition "
		+ "FROM OPS_ResponseMatrix RM, OPS_ReportRespondent F, OPS_Respondent R "
		+ "WHERE RM.QuestionId = ? AND RM.RespondentId = F.RespondentId "
		+ "AND RM.RespondentId = R.RespondentId "
		+ "AND RM.ColumnPosition >= ? AND RM.ColumnPosition <= ? AND RM.RowPosition = ? "
		+ "AND F.ReportId = ? ";

	private static final String DISTINCT_RESPONDENTS_SQL =
		  "SELECT COUNT(DISTINCT(RM.RespondentId)) "
		+ "FROM OPS_ResponseMatrix RM, OPS_Respondent R "
		+ "WHERE RM.QuestionId = ? AND RM.RespondentId = R.RespondentId ";

	private static final String DISTINCT_RESPONDENTS_BY_REPORT_SQL =
		  "SELECT COUNT(DISTINCT(RM.RespondentId)) "
		+ "FROM OPS_ResponseMatrix RM, OPS_Respondent R, OPS_ReportRespondent F "
		+ "WHERE RM.QuestionId = ? AND F.ReportId = ? AND RM.RespondentId = R.RespondentId "
		+ "AND RM.RespondentId = F.RespondentId ";

	/**
	 * A CompletedDate above zero marks a completed answer sheet. Each fragment ends in a space so
	 * fragments can be joined directly.
	 */
	private static final String COMPLETED_FILTER =
		"AND R.CompletedDate > 0 ";

	/**
	 * GROUP BY must follow every WHERE fragment, so filters are appended before it.
	 */
	private static final String GROUP_BY_SQL =
		"GROUP BY RM.ColumnPosition, RM.RowPosition ";

	private static final String ORDER_BY_SQL =
		"ORDER BY RM.ColumnPosition, RM.RowPosition ";


		/**
		Queries OPS_ResponseMatrix table and retrieves the response
		counts for a particular matrix question.  Sets the response
		counts into the corresponding ScaleQuestion elements in the grid.

		@param question Matrix question
		@param grid Matrix grid instance into which to load the count data
		@param fillCells If true then the cells of the grid are filled
		  with the count data before the respondent total is loaded.
		  If false only the respondent total is loaded.
		@param includeIncomplete Indicates inclusion (by a value of true) of
		  responses from respondents who have not completed the answer
		  sheet.  A value of false results in filtering out incompleted
		  answer sheets.
		@param excludeSingleChoice Indicates exclusion (by a value of true)
          of single-choice rows in a matrix table from the count data
          for cells that are not found directly in the grid.
		@param isReportQ A value of true results in the count data being
		  filtered by the OPS_ReportRespondent table.  A value of false
		  results in count data being pulled from the OPS_ResponseMatrix
		  table directly.
		@param reportId The report id from which to filter the count data.
		  Value is ignored if isReportQ is false.

		@throws SurveyException
 	*/
	public void writeMatrix(Question question, Grid grid,
			boolean fillCells, boolean includeIncomplete,
			boolean excludeSingleChoice,
			boolean isReportQ, long reportId)
		throws SurveyException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection connection = null;
		// One buffer serves both queries and is emptied before the second one is built.
		StringBuffer buffer = new StringBuffer();

		try {
			connection = ConnectionPoolManager.openConnection();

			if (fillCells) {

				if (isReportQ) {
					buffer.append(app.survey.store.StringDecoder.decode(333828));
				}
				else {
					buffer.append(app.survey.store.StringDecoder.decode(334066));
				}

				// If flag is set to specifically exclude incompleted responses
				if (! includeIncomplete) {
					buffer.append(app.survey.store.StringDecoder.decode(333432));
				}

				buffer.append(app.survey.store.StringDecoder.decode(333457));
				buffer.append(app.survey.store.StringDecoder.decode(333501));

				ps = connection.prepareStatement(buffer.toString());
				ps.setLong(1, question.getQuestionId());
				// The report id is bound only when the report variant was appended, because the
				// other variant has one placeholder.
				if (isReportQ) {
					ps.setLong(2, reportId);
				}
				rs = ps.executeQuery();

				while (rs.next()) {
					long count = rs.getLong(1);
					int colPos = rs.getInt(2);
					int rowPos = rs.getInt(3);
					
					// A direct ScaleQuestion cell takes the count first. Otherwise the count goes
					// to the first row block that covers the position, using block-local indexes.
					// For example, a block starting at column 3 and row 2 puts position (5,4) into
					// sqs[2][2].
					Element2 cell = grid.getCell(colPos, rowPos);

					if (cell != null && cell instanceof ScaleQuestion){
						((ScaleQuestion) cell).setId(count);
					}
					else {
						ArrayList rows = grid.getRows();

						for (int i = 0; i < rows.size(); ++i) {
							Form ft = (Form)rows.get(i);

							// If this form is a single-choice form and the
							// caller has requested that the count data NOT
							// include these rows, then skip this row.
							if ((ft.getIndex() == 1) &&
								(excludeSingleChoice == true)) {
								continue;
							}

							ScaleQuestion[][] sqs = ft.getMatrix().getCells();
							int minX = ft.getColumnIndex();
							int miny = ft.getRowIndex();
							int maxX = ft.getColumnSpan();
							int maxy = ft.getRowSpan();

							if ((colPos >= minX) && (colPos <= maxX) &&
								(rowPos >= miny) && (rowPos <= maxy)) {
								sqs[colPos-minX][rowPos-miny].setId(count);
								// The first covering row wins. A position that no row covers has
								// its count dropped.
								break;
							}
						}
					}
				}

				rs.close();
				ps.close();
				rs = null;
				ps = null;
			} // END OF FILL CELL LOGIC

			// Now count how many distinct respondents contributed to the
			// response counts of this matrix question.
			buffer.delete(0, buffer.length());
			if (isReportQ) {
				buffer.append(app.survey.store.StringDecoder.decode(334224));
			}
			else {
				buffer.append(app.survey.store.StringDecoder.decode(334451));
			}
			if (!includeIncomplete) {
				buffer.append(app.survey.store.StringDecoder.decode(333432));
			}

			ps = connection.prepareStatement(buffer.toString());
			ps.setLong(1, question.getQuestionId());
			if (isReportQ) {
				ps.setLong(2, reportId);
			}
			rs = ps.executeQuery();
			// An aggregate COUNT always returns one row, which is zero when nothing matches, so
			// the result of next() is not checked.
			rs.next();

			// setCapacity resets the total to the value just loaded, even
			// if it has already been set.
			grid.setCapacity(rs.getInt(1));
		}
		catch(SQLException sqe) {
			throw new SurveyException(
				app.survey.store.StringDecoder.decode(334598)
				+ question.getQuestionId()
				+ app.survey.store.StringDecoder.decode(1718)
				+ sqe.toString(),
				ps);
		}
		finally {
			// Close any open resources.
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(334652) + e.toString());
				}
			}
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(334719) + e.toString());
				}
			}
			if (connection != null) {
				try { connection.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(334795) + e.toString());
				}
			}
		}
	}	


		/**
		Queries OPS_ResponseMatrix table and retrieves the response counts
		for a range of columns in one matrix row, along with the total
		of those counts.

		@param question Matrix question instance
		@param tq TextQuestion instance receiving the total and the
		  per-column counts.
		@param startColumn First column of the range
		@param endColumn Last column of the range
		@param row Row index on the matrix that we are retrieving the
		  counts
		@param includeIncomplete A value of false results in filtering
		  out incompleted answer sheets.
		@param isReportQ A value of true results in the count data being
		  filtered by the OPS_ReportRespondent table.  A value of false
		  results in count data being pulled from the OPS_ResponseMatrix
		  table directly.
		@param reportId The report id from which to filter the count data.
		  Value is ignored if isReportQ is false.

		@throws SurveyException
 	*/
	public void loadRowCounts(QuestionMatrix question, TextQuestion tq,
			int startColumn, int endColumn, int row, boolean includeIncomplete,
			boolean isReportQ, long reportId)
		throws SurveyException {

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection connection = null;
		StringBuffer buffer = new StringBuffer();

		try {
			connection = ConnectionPoolManager.openConnection();

			//
			// Build the range count SQL statement
			//

			if (isReportQ) {
				// Report version filters by the OPS_ReportRespondent table
				buffer.append(COUNT_BY_REPORT_RANGE_SQL);
			}
			else {
				// Non-report version obtains the data from the live data
				// in the ResponseMatrix table
				buffer.append(app.survey.store.StringDecoder.decode(333197));
			}

			if (!includeIncomplete) {
				// Filter out incompleted answer sheets
				buffer.append(app.survey.store.StringDecoder.decode(333432));
			}

			buffer.append(app.survey.store.StringDecoder.decode(333457));
			buffer.append(app.survey.store.StringDecoder.decode(333501));

			//
			// Now pull the counts for this range and keep track of the total
			//

			ps = connection.prepareStatement(buffer.toString());
			// Bind order is question id, the inclusive column range, then the row. The report id
			// comes last, at placeholder 5, unlike in writeMatrix.
			ps.setLong(1, question.getQuestionId());
			ps.setLong(2, startColumn);
			ps.setLong(3, endColumn);
			ps.setLong(4, row);

			if (isReportQ) {
				// Add the report Id
				ps.setLong(5, reportId);
			}

			rs = ps.executeQuery();

			// Each result row holds the count for one column of the range;
			// the counts are stored by column and summed into a total.
			int rangeAmount = endColumn - startColumn + 1;
			int rangeTotal = 0;
			int[] colCounts = new int[rangeAmount];

			// The row is fixed and results are grouped by column, so each column appears at most
			// once and no slot is overwritten.
			while (rs.next()) {
				int count = rs.getInt(1);
				int colIndex = rs.getInt(2);
				rangeTotal += count;
				// The column bounds bound at placeholders 2 and 3 keep this index between 0 and
				// rangeAmount - 1.
				colCounts[colIndex-startColumn] = count;
			}

			// The total is the sum of the column counts. For example, counts 3, 0 and 5 give 8.
			tq.setFirstId(rangeTotal);
			tq.setIndexes(colCounts);
		}
		catch(SQLException sqe) {
			throw new SurveyException(
				app.survey.store.StringDecoder.decode(333545)
				+ question.getQuestionId()
				+ app.survey.store.StringDecoder.decode(1718)
				+ sqe.toString(),
				ps);
		}
		finally {
			// Close any open resources.
			if (rs != null) {
				try { rs.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(333603) + e.toString());
				}
			}
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(333675) + e.toString());
				}
			}
			if (connection != null) {
				try { connection.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(333755) + e.toString());
				}
			}
		}
	}
}
