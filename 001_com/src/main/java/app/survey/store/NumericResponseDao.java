package app.survey.store;

import app.strings.StringTable;
import errors.SurveyException;
import errors.UploadQuestionDao;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>A DAO for objects of type
 * 		<code>com.bridalix.survey.business.ResponseValue</code>.</p>
 * <p>These objects store the LongValue and the DecValue from the 
 * 		numeric table.</p>
 *
 */
public class NumericResponseDao implements UploadQuestionDao {

	private static final Logger logger = Logger.getLogger(StringTable.get(3181));
	
	private static final String INSERT_NUMERIC =
		"INSERT INTO OPS_ResponseNumeric " +
			"(QuestionId, RespondentId, LongValue, DecValue) " +
			"VALUES (?, ?, ?, ?)";

	private static final String SELECT_NUMERIC =
		"SELECT LongValue, DecValue FROM OPS_ResponseNumeric " +
			"WHERE QuestionId = ? AND RespondentId = ?";

	private static final String DELETE_NUMERIC =
		"DELETE FROM OPS_ResponseNumeric " +
			"WHERE QuestionId = ? AND RespondentId = ?";

	/**
	 * does the work of loading a numeric response from the database.
	 * 
	 * only sets the answered flag and the value of the NumericResponse
	 */

	public void insertUpload(Connection con, Question question, NumericResponse as)
		throws SurveyException {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		boolean doCleanup = false;
		
		try {
			// When con is null a connection is opened here and closed in finally. A connection
			// passed in by the caller is used as is and left open.
			if (con == null) {
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			ps = conn.prepareStatement(StringTable.get(136921));
			ps.setLong(1, as.getQuestionId());
			ps.setLong(2, as.getRespondentId());
			rs = ps.executeQuery();

			// With no row, the answered flag and the value of the response are left as they were.
			if (rs.next()) {
				as.setAnswered(true);
				ResponseValue pv = new ResponseValue();
				// The question must be a QuestionNumeric or the cast throws ClassCastException. Numeric
				// type 1 reads the long column and 2 the double column. For any other numeric type,
				// the answered flag is still set and the ResponseValue gets no value from this row.
				if (((QuestionNumeric) question).getNumericType() == QuestionNumeric.INTEGER_TYPE) {
					pv.setLongValue(rs.getLong(1));
				} else
				if (((QuestionNumeric) question).getNumericType() == QuestionNumeric.DECIMAL_TYPE) {
					pv.setDoubleValue(rs.getDouble(2));
				}
				
				as.setValue(pv);
				
				/*
				 * if we get more than one, we should warn, and use the first one
				 */
				if (rs.next()) {
					logger.warn(
						StringTable.get(137015) +
						as.getQuestionId());
				}
			}
			
			
		} catch (SQLException ex) {

			throw new SurveyException(
				StringTable.get(137095) +
					ex.toString(),
				ps);
			
		} finally {

			// Close failures are only logged, so they never replace an exception thrown in the try
			// block.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(137122) +
						ex.toString());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(137171) +
						ex.toString());
				}
			}
			
			if (doCleanup && conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(StringTable.get(137229) +
						ex.toString());
				}
			}
			
		} // end finally
		
	} // insertUpload
	
	/**
	 * this does the dirty work of inserting the numeric values in the database.
	 * 
	 * as usual, the connection could be null.
	 */

	public void updateUpload(Connection con, Question question, NumericResponse as)
		throws SurveyException {

		// The value must not be null here, since isEmpty is called on it. An empty value
		// returns before any connection is opened.
		if (as.getValue().isEmpty()) {
			// no need to do anything if the value was not set!
			return;
		}

		PreparedStatement ps = null;
		Connection conn = null;
		boolean doCleanup = false;

		int type = ((QuestionNumeric) question).getNumericType();
		
		try {

			if (con == null) {
				doCleanup = true;
				conn = ConnectionPoolManager.openConnection();
			} else {
				conn = con;
			}

			ResponseValue pv = as.getValue();
			long longVal = 0;
			double doubVal = 0.0;
			if (pv != null && !pv.isEmpty()) {
				longVal = pv.getLongValue();
				doubVal = pv.getDoubleValue();
				// Long.MIN_VALUE and Double.MIN_VALUE act as empty markers here. Double.MIN_VALUE
				// is the smallest positive double, not the most negative. A marker value for the
				// line type, or a line type other than 1 or 2, writes nothing and returns without
				// error.
				if ((type == 1 && longVal > Long.MIN_VALUE) ||
					(type == 2 && doubVal != Double.MIN_VALUE)) {
					ps = conn.prepareStatement(StringTable.get(136602));
					ps.setLong(1, as.getQuestionId());
					ps.setLong(2, as.getRespondentId());

					// the value not used by the line type may still hold
					//	its empty marker; store 0 for it instead
					if (type == 1 && doubVal == Double.MIN_VALUE) {
						doubVal = 0.0;
					} 

					if (type == 2 && longVal == Long.MIN_VALUE) {
						longVal = 0;
					}
					ps.setLong(3, longVal);
					ps.setDouble(4, doubVal);

					// Exactly one row must be written. Any other count throws SurveyException with
					// code 2.
					if (ps.executeUpdate() != 1) {
						throw new SurveyException(2,
								StringTable.get(136702) +
								as.getQuestionId() +
								StringTable.get(136760));
					}
				}
			}

		} catch (SQLException ex) {
			throw new SurveyException(
				StringTable.get(136781) + ex.toString(),
				ps);

		} finally {

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
					logger.warn(
						StringTable.get(136809) + ex.toString());
				}
			}

			if (doCleanup && conn != null) {
				try {
					conn.close();
				} catch (SQLException ex) {
					logger.warn(
						StringTable.get(136869) + ex.toString());
				}
			}

		} //end finally

	} // updateUpload
	
	/*
	 * Deletes the numeric response for the given question id and
	 * 	respondent id; warns if more than one row was affected.
	 */
	public void deleteUpload( Connection con, long questionId, long responseId )
						throws SurveyException {
			PreparedStatement ps = null;
			Connection conn = null;
			boolean doCleanup = false;
	
			try {

				if (con == null) {
					doCleanup = true;
					conn = ConnectionPoolManager.openConnection();
				} else {
					conn = con;
				}
			
				ps = conn.prepareStatement(StringTable.get(136302));
				ps.setLong(1, questionId);
				ps.setLong(2, responseId);
				
				// Deleting zero rows is not an error. More than one deleted row is only logged.
				if(ps.executeUpdate() > 1) {
					logger.warn(StringTable.get(136376) +
							questionId +
							StringTable.get(130083) +
							responseId
					);
				}
				
			} catch (SQLException ex) {
			
				throw new SurveyException( 
						StringTable.get(136462) +
								ex.toString(),
						ps);
				
			} finally {
			
				if (ps != null ) {
					try {
						ps.close();
					} catch (SQLException ex) {
						logger.warn(StringTable.get(136491) + ex.toString());
					}
				}
			
				if (doCleanup && conn != null) {
					try { conn.close(); } catch (SQLException ex) {
						logger.warn(StringTable.get(136550) + ex.toString());
					}
				}
				
			} // end finally
	} // deleteUpload
}
