/*
 * Moves matrix-question answers for one question and respondent between a MatrixResponse and the
 * database through JDBC. insertRating reads stored cells back into the response. updateRating
 * writes each non-empty input cell as a position row plus a text or numeric value row keyed by a
 * new sequence id. deleteRating runs three statements bound to the question and respondent ids.
 * Each method uses the caller's connection when one is given, otherwise opens its own from
 * ConnectionPoolManager and closes it only in that case.
 */
package app.survey.store;

import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import app.strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.SurveyException;
import errors.RatingQuestionDao;

/**
 * Keeps no instance state; all per-call state lives in locals, and only the static SQL text and
 * logger are shared.
 */
public class ChoiceAnswer implements RatingQuestionDao
{
	private static final Logger logger = Logger.getLogger(StringTable.get(3181));

	/**
	 * OPS_ResponseMatrix holds one row per answered cell with its column and row position, and the
	 * Text and Num tables each hang a value row off it by ResponseMatrixId.
	 */
	private static final String INSERT_MATRIX =
		"INSERT INTO OPS_ResponseMatrix "+
		"(	ResponseMatrixId, QuestionId, RespondentId, "+
		"	ColumnPosition, RowPosition) "+
		"VALUES "+
		"(?, ?, ?, ?, ?)";

	private static final String INSERT_TEXT =
		"INSERT INTO OPS_ResponseMatrixText "+
		"	(QuestionId, RespondentId, ResponseMatrixId, TextValue) "+
		"VALUES "+
		"(?, ?, ?, ?)";

	private static final String INSERT_NUM =
		"INSERT INTO OPS_ResponseMatrixNum "+
		"	(QuestionId, RespondentId, ResponseMatrixId, "+
		"	LongValue, DecValue) "+
		"VALUES "+
		"(?, ?, ?, ?, ?)";

	/**
	 * Outer joins keep every position row even when it has no text or numeric row; the missing
	 * columns then come back as SQL NULL.
	 */
	private static final String SELECT_MATRIX_ANSI =
		"SELECT M.ResponseMatrixId, M.ColumnPosition, M.RowPosition,"+
		"		MT.TextValue, MN.LongValue, MN.DecValue FROM "+
		"OPS_ResponseMatrix M LEFT OUTER JOIN "+
		"OPS_ResponseMatrixText MT ON M.ResponseMatrixId "+
		"				= MT.ResponseMatrixId LEFT OUTER JOIN "+
		"OPS_ResponseMatrixNum MN ON M.ResponseMatrixId "+
		"				= MN.ResponseMatrixId"+
		" WHERE M.QuestionId = ? AND M.RespondentId = ?";

	/**
	 * Gives the same result as the ANSI form, using the (+) outer-join marker on the Text and Num
	 * side.
	 */
	private static final String SELECT_MATRIX_ORACLE =
		"SELECT M.ResponseMatrixId, M.ColumnPosition, M.RowPosition, "+
		"		MT.TextValue, MN.LongValue, MN.DecValue FROM "+
		"OPS_ResponseMatrix M, "+
		"OPS_ResponseMatrixText MT, "+
		"OPS_ResponseMatrixNum MN "+
		"WHERE M.QuestionId = ? AND M.RespondentId = ? AND "+
		"MT.ResponseMatrixId(+) = M.ResponseMatrixId AND "+
		"MN.ResponseMatrixId(+) = M.ResponseMatrixId ";

	/**
	 * These deletes match only by question and respondent, so each clears every cell of that pair
	 * at once.
	 */
	private static final String DELETE_MATRIX =
		"DELETE FROM OPS_ResponseMatrix WHERE "+
		"QuestionId = ? AND RespondentId = ? ";

	private static final String DELETE_TEXT =
		"DELETE FROM OPS_ResponseMatrixText WHERE "+
		"QuestionId = ? AND RespondentId = ? ";

	private static final String DELETE_NUM =
		"DELETE FROM OPS_ResponseMatrixNum WHERE "+
		"QuestionId = ? AND RespondentId = ? ";

	//=======================================================================
	//Public methods
	//=======================================================================
	public void insertRating(Connection con, Question question, MatrixResponse matrix)
	throws SurveyException
	{
		// A question that is not a QuestionMatrix fails here with ClassCastException, before any
		// connection is opened.
		QuestionMatrix mq = (QuestionMatrix)question;
		PreparedStatement s = null;
		ResultSet rs = null;

		// Records whether the connection was opened here, so the finally block closes only a
		// connection this method owns and leaves a caller-supplied one open.
		boolean weOpenedDb = false;

		ConfigEntry ccSes = ConfigEntry.of(SystemGlobals.getErrorReporter());
		try
		{
			//If connection not supplied, then open it.
			if ((con == null))
			{
				weOpenedDb = true;
				con = ConnectionPoolManager.openConnection();
			}

			//Create oracle tailored prepared statement.
			if( ccSes.nameContainsTokenA())
			{
				// The (+) variant is used only when ccSes.nameContainsTokenA() is true; every
				// other case gets the ANSI join.
				s = con.prepareStatement(SELECT_MATRIX_ORACLE);
			}
			else
			{
				s = con.prepareStatement(SELECT_MATRIX_ANSI);
			}
			// Parameter order follows the WHERE clause: question id first, then respondent id.
			s.setLong(1, matrix.getQuestionId());
			s.setLong(2, matrix.getRespondentId());

			// An empty result leaves the matrix untouched, including its responded flag.
			rs = s.executeQuery();
			while( rs.next() )
			{
				//Mark the response as responded as soon as one matrix cell is found.
				matrix.setResponded(true);

				//Pick up column and row positions.
				int columnPos = rs.getInt(2);
				int rowPos = rs.getInt(3);

				//Find cell being populated.
				try
				{
					QuestionMatrixCell cell = mq.getCell(columnPos, rowPos);
					// A stored position with no matching cell in the question is logged and
					// skipped, leaving that slot unset while later rows still load.
					if (cell == null)
					{
						logger.warn(
							StringTable.get(133705)+columnPos+StringTable.get(77204)+
							rowPos+StringTable.get(130083)+
							matrix.getRespondentId());
						continue;
					}

					//Populate answer according to the cell type.
					ResponseValue value = new ResponseValue();
					// The value column is chosen by cell type: types 2 and 5 read TextValue, 6
					// reads LongValue, 7 reads DecValue. JDBC getLong and getDouble return 0 for
					// SQL NULL, so a numeric cell without a Num row loads as 0.
					switch (cell.getType())
					{
						case 2:
							value.setTextValue( rs.getString(4) );
							break;

						case 6:
							value.setLongValue( rs.getLong(5));
							break;

						case 7:
							value.setDoubleValue( rs.getDouble(6));
							break;

						case 5:
							value.setTextValue( rs.getString(4));
							break;

						// Any other type still gets an empty ResponseValue stored at its position
						// by setValue below.
						default:
							break;
					}

					matrix.setValue(columnPos, rowPos, value);
				}
				catch (Exception e)
				{
					// Failures while decoding one row, including SQLExceptions from the value
					// getters, are rewrapped here with code 2 and do not reach the outer
					// SQLException handler.
					throw new SurveyException(2,
						StringTable.get(133762) +
						matrix.getRespondentId() +
						StringTable.get(811) +
						e.toString());
				}
			}
		}
		catch( SQLException e )
		{
			// Reached by failures preparing, executing or advancing the query, or reading the two
			// positions.
			throw new SurveyException(StringTable.get(133846) + e.toString(), s);
		}
		finally
		{
			//Close result set if one was fetched.
			if( rs != null)
			{
				try
				{
					// Close failures are only logged, so they never replace an exception already
					// leaving the try block.
					rs.close();
				}
				catch (SQLException e)
				{
					logger.warn(StringTable.get(133872)+e.toString());
				}
			}

			//Close call.
			if( s != null)
			{
				try
				{
					s.close();
				}
				catch (SQLException e)
				{
					logger.warn(StringTable.get(133922)+e.toString());
				}
			}

			//Close DB if needed.
			if (weOpenedDb && (con != null))
			{
				try
				{con.close();}
				catch (SQLException e) {
					logger.warn(StringTable.get(133979)+e.toString());
				}
			}
		}
	}

	public void updateRating(Connection con, Question question, MatrixResponse matrix)
	throws SurveyException
	{
		QuestionMatrix mq = (QuestionMatrix)question;
		PreparedStatement s = null;
		boolean weOpenedDb = false;

		try
		{
			//If connection not supplied, then open it.
			if ((con == null))
			{
				weOpenedDb = true;
				con = ConnectionPoolManager.openConnection();
			}

			//Insert each relevant cell.
			for (int i=0; i<matrix.getColumnCount(); i++)
			{
				// Cells are visited column by column with rows inner, both from 0; for 3 columns
				// and 2 rows the order is (0,0), (0,1), (1,0), (1,1), (2,0), (2,1).
				for (int ii=0; ii<matrix.getRowCount(); ii++)
				{
					try
					{
						ResponseValue value = matrix.getCell(i, ii);
						// The value comes from the response and the type from the question at the
						// same position, so both grids must use the same coordinates.
						QuestionMatrixCell cell = mq.getCell(i, ii);

						//Only non-empty values of input cells are stored.
						if ((value != null) &&
							(!value.isEmpty()) &&
							(cell != null && cell.isInputCell()))
						{
							//Get a new id for the matrix row.
							long matrixId = SequenceGenerator.nextId(con, 16);
							// The position row is inserted first so its id exists before any value
							// row refers to it; exactly one affected row is required.
							s = con.prepareStatement(StringTable.get(133066));

							s.setLong(1, matrixId);
							s.setLong(2, matrix.getQuestionId());
							s.setLong(3, matrix.getRespondentId());
							s.setInt(4, i);
							s.setInt(5, ii);
							int cnt = s.executeUpdate();
							// This SurveyException is caught by the per-cell catch below and
							// rewrapped with its stack trace.
							if( cnt != 1 )
								throw new SurveyException(2,
									StringTable.get(133196) +
									mq.getQuestionId() + StringTable.get(130083) + matrix.getRespondentId());

							// Closing and nulling here keeps the finally block from closing this
							// statement twice and frees s for the value insert.
							s.close();
							s = null;

							//Store the value according to the cell type.
							String svalue;
							long lvalue;
							double dvalue;
							switch (cell.getType())
							{
								case 2:
									svalue = value.getTextValue();

									s = con.prepareStatement(StringTable.get(133277));
									s.setLong(1, matrix.getQuestionId());
									s.setLong(2, matrix.getRespondentId());
									s.setLong(3, matrixId);
									s.setString(4, svalue);
									s.execute();
									break;

								case 6:
									lvalue = value.getLongValue();
									// A long equal to Long.MIN_VALUE writes no value row, though
									// the position row above is already inserted.
									if (lvalue > Long.MIN_VALUE)
									{
										s = con.prepareStatement(StringTable.get(133389));
										s.setLong(1, matrix.getQuestionId());
										s.setLong(2, matrix.getRespondentId());
										s.setLong(3, matrixId);
										s.setLong(4, lvalue);
										// Long cells put 0.0 in DecValue and double cells put 0 in
										// LongValue, so only the column matching the type carries
										// the answer.
										s.setDouble(5, 0.0d);
										s.execute();
									}
									break;

								case 7:
									dvalue = value.getDoubleValue();
									// A double equal to Double.MIN_VALUE, the smallest positive
									// double, skips the value row the same way.
									if (dvalue != Double.MIN_VALUE)
									{
										s = con.prepareStatement(StringTable.get(133389));
										s.setLong(1, matrix.getQuestionId());
										s.setLong(2, matrix.getRespondentId());
										s.setLong(3, matrixId);
										s.setLong(4, 0L);
										s.setDouble(5, dvalue);
										s.execute();
									}
									break;

								case 5:
									svalue = value.getTextValue();

									s = con.prepareStatement(StringTable.get(133277));
									s.setLong(1, matrix.getQuestionId());
									s.setLong(2, matrix.getRespondentId());
									s.setLong(3, matrixId);
									s.setString(4, svalue);
									s.execute();
									break;

								default:
									break;
							}

							// s stays null for types or values that wrote no value row, so closing
							// is conditional.
							if (s != null)
							{
								s.close();
								s = null;
							}
						}
					}
					catch (Exception e)
					{
						// Any failure in one cell, SQL or not, ends the whole loop with code 2;
						// rows already written for earlier cells are not removed here.
						throw new SurveyException(2,
							StringTable.get(133514) +
							Utilities.getStackTraceAsString(e));
					}
				}
			}
		}
		catch( SQLException e )
		{
			// SQLExceptions inside the per-cell try are rewrapped there, so this handler only sees
			// ones raised outside it.
			throw new SurveyException(StringTable.get(133568) + e.toString(), s);
		}
		finally
		{
			//Close call.
			if( s != null)
			{
				try
				{
					// Only a statement left open by an exception mid-cell is still set here.
					s.close();
				}
				catch (SQLException e)
				{
					logger.warn(StringTable.get(133595)+e.toString());
				}
			}

			//Close DB if needed.
			if (weOpenedDb && (con != null))
			{
				try
				{con.close();}
				catch (SQLException e)
				{
					logger.warn(StringTable.get(133654)+e.toString());
				}
			}
		}
	}

	public void deleteRating(
		Connection con, long questionId, long respondentId)
	throws SurveyException
	{
		PreparedStatement s = null;
		boolean weOpenedDb = false;

		try
		{
			//If connection not supplied, then open it.
			if ((con == null))
			{
				weOpenedDb = true;
				con = ConnectionPoolManager.openConnection();
			}

			// The three statements run in this order with the same ids; if a later one fails, the
			// earlier ones are not undone here.
			s = con.prepareStatement(StringTable.get(132698));
			s.setLong(1, questionId);
			s.setLong(2, respondentId);
			s.execute();
			s.close();
			s = null;

			s = con.prepareStatement(StringTable.get(132776));
			s.setLong(1, questionId);
			s.setLong(2, respondentId);
			s.execute();
			s.close();
			s = null;

			s = con.prepareStatement(StringTable.get(132853));
			s.setLong(1, questionId);
			s.setLong(2, respondentId);
			s.execute();
			s.close();
			s = null;
		}
		catch( SQLException e )
		{
			// s is still set when the failing statement had been prepared and is passed to the
			// exception along with the message.
			throw new SurveyException(StringTable.get(132927) + e.toString(), s);
		}
		finally
		{
			//Close call.
			if( s != null)
			{
				try
				{
					s.close();
				}
				catch (SQLException e)
				{
					logger.warn(StringTable.get(132955)+e.toString());
				}
			}

			//Close DB if needed.
			if (weOpenedDb && (con != null))
			{
				try
				{con.close();}
				catch (SQLException e)
				{
					logger.warn(StringTable.get(133014)+e.toString());
				}
			}
		}
	}
}
