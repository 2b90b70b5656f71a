package app.survey.store;

import com.bridalix.survey.business.ItemSlots;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;
import errors.QuestionDeleteDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import errors.OpenQuestionDao;

/**
 * Loads, saves and clears one respondent's free text and essay answers to one question. Each
 * method accepts a null connection, opens its own in that case, and then closes only that one.
 */
public class EssayResponseDao implements OpenQuestionDao {


    private static final Logger logger = Logger.getLogger(app.survey.store.StringDecoder.decode(156459));

	private static final String INSERT_FREE_TEXT_SQL =
		"INSERT INTO OPS_ResponseFreeText (QuestionId, RespondentId, TextValue) " +
		"VALUES (?, ?, ?)";

	private static final String INSERT_ESSAY_SQL =
		"INSERT INTO OPS_ResponseEssay (ResponseEssayId, QuestionId, RespondentId, FieldIndex) " +
		"VALUES (?, ?, ?, ?)";
	
	private static final String INSERT_ESSAY_TEXT_SQL =
		"INSERT INTO OPS_ResponseEssayText (QuestionId, RespondentId, ResponseEssayId, TextValue) " +
		"VALUES (?, ?, ?, ?)";
	
	private static final String INSERT_ESSAY_NUM_SQL =
		"INSERT INTO OPS_ResponseEssayNum (QuestionId, RespondentId, ResponseEssayId, LongValue, DecValue) " +
		"VALUES (?, ?, ?, ?, ?)";
	
	//
	// Strings for loading free text responses
	//

	private static final String SELECT_FREE_TEXT_SQL =
		"SELECT TextValue " +
		"FROM OPS_ResponseFreeText " +
		"WHERE QuestionId = ? AND RespondentId = ?";

	// Two queries for loading essay responses: one with LEFT OUTER JOIN,
	// one with the outer join operator '(+)'
	private static final String SELECT_ESSAY_JOIN_SQL =		
		"SELECT E.ResponseEssayId, E.FieldIndex, " + 
		"\t\tET.TextValue, EN.LongValue, EN.DecValue " +
		"FROM OPS_ResponseEssay E LEFT OUTER JOIN OPS_ResponseEssayText ET ON E.ResponseEssayId " +
		"\t\t\t\t\t\t\t= ET.ResponseEssayId LEFT OUTER JOIN OPS_ResponseEssayNum EN ON E.ResponseEssayId " +
		"\t\t\t\t\t\t\t= EN.ResponseEssayId WHERE E.QuestionId = ? AND E.RespondentId = ? ORDER BY FieldIndex";

	private static final String SELECT_ESSAY_ORACLE_SQL =
			"SELECT E.ResponseEssayId, E.FieldIndex, ET.TextValue, EN.LongValue, EN.DecValue  " +
			"FROM OPS_ResponseEssay E, OPS_ResponseEssayText ET, OPS_ResponseEssayNum EN " +
			"WHERE E.QuestionId = ? AND E.RespondentId = ? " +
			"AND ET.ResponseEssayId(+) = E.ResponseEssayId " +
			"AND EN.ResponseEssayId(+) = E.ResponseEssayId ORDER BY FieldIndex "; 
	
	//
	// Strings for deleting free text responses
	//
	private static final String DELETE_FREE_TEXT_SQL = 
		"DELETE FROM OPS_ResponseFreeText WHERE QuestionId = ? AND RespondentId = ? ";
		
	private static final String DELETE_ESSAY_SQL =
		"DELETE FROM OPS_ResponseEssay WHERE QuestionId = ? AND RespondentId = ? ";

	private static final String DELETE_ESSAY_TEXT_SQL = 
		"DELETE FROM OPS_ResponseEssayText WHERE QuestionId = ? AND RespondentId = ? ";
	
	private static final String DELETE_ESSAY_NUM_SQL = 
		"DELETE FROM OPS_ResponseEssayNum WHERE QuestionId = ? AND RespondentId = ? ";
	
		
	/** 
	Load any open free text and essay question responses the respondent 
 	has given previously to this question.
 
 	@param connection May be NULL indicating that the caller has not yet
	   	opened a connection and that this method should open one.
 	@param question The question being loaded
 	@param data The ItemSlots instance encapsulating the respondent 
 	   answers, if any.
 	
 	@throws SurveyException
 	*/ 
	public void insertOpen(Connection connection, Question question, ItemSlots data) 
			throws SurveyException { 

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// If a connection object was not passed to this method, we will open one
		// but we will also close it.
		boolean closeResources = false;
		
		ConfigEntry configEntry = ConfigEntry.of(SystemGlobals.getErrorReporter());
		
		try {
			
			// Get a connection if we weren't passed one
			if (connection == null) {
				closeResources = true;
				connection = ConnectionPoolManager.openConnection();
			}
		
			// If open text question, load any previous text answer
			if (question.isFreeTextOn()) {
				ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157921));
				ps.setLong(1, data.getLastModified());
				ps.setLong(2, data.getSortOrder());
				
				// The response consists of a single value.
				rs = ps.executeQuery();
				
				// Only the first row becomes the parent value. A second row is logged below, and
				// any further rows are ignored.
				boolean recordReturned = rs.next();
				
				if (recordReturned) {
					data.setVisible(true);
					PipingValue pipingValue = new PipingValue();
					pipingValue.setStringValue(rs.getString(1));
					data.setParent(pipingValue);
				}
				
				// More than one stored text response is logged.
				if (recordReturned && rs.next()) {
					logger.warn(app.survey.store.StringDecoder.decode(158006) + data.getSortOrder() 
						+ app.survey.store.StringDecoder.decode(158076)
						+ data.getLastModified());
				}
				
				// Closing and nulling here lets the essay query reuse ps and rs without leaking
				// the first pair, and keeps the finally block from closing them a second time.
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
			
			// If there is essay question, piped values will be populated.
			if (question.getTagFieldCount() > 0) {
				// use a different SELECT query depending on the configuration
			    if (configEntry.nameContainsTokenB()) {
			    	ps = connection.prepareStatement(SELECT_ESSAY_ORACLE_SQL);
			    }			    
			    else {
		            ps = connection.prepareStatement(SELECT_ESSAY_JOIN_SQL);			    	
			    }
				ps.setLong(1, data.getLastModified());
				ps.setLong(2, data.getSortOrder());
				rs = ps.executeQuery();

				while (rs.next()) {
					data.setVisible(true);

					// Copy all the piped values into the ItemSlots instance
					int fieldNumber = rs.getInt(2);
					PipingValue pipingValue = new PipingValue();
					// Any failure while mapping a row, including a field index the question does
					// not define, is rethrown as SurveyException code 2 with the stack trace.
					try {
						// Field types not listed still store an empty PipingValue at this index.
						switch (question.getTagFieldAt(fieldNumber).getTagFieldType()) {
							case 4:
								pipingValue.setLongValue(rs.getLong(4));
								// A SQL NULL becomes Long.MIN_VALUE, the value updateOpen treats
								// as no answer and does not write back.
								if (rs.wasNull()) {
									pipingValue.setLongValue(Long.MIN_VALUE);
								}
								break;
							case 5:
								pipingValue.setDoubleValue(rs.getDouble(5));
								// Double.MIN_VALUE is the smallest positive double, not a negative
								// bound. updateOpen skips writing only on an exact match with it.
								if (rs.wasNull()) {
									pipingValue.setDoubleValue(Double.MIN_VALUE);
								}
								break;
							case 1:
							case 3:
								pipingValue.setStringValue(rs.getString(3));
								break;
						}		
						data.setItem(fieldNumber, pipingValue);
					}
					catch (Exception e) {
						throw new SurveyException(2, 
							app.survey.store.StringDecoder.decode(158088) + Utilities.getStackTraceAsString(e));
					}
				}
			}

			// A question with a type loads its type-specific answer through the slot.
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				// When the question has a type, data must also implement QuestionDeleteDao,
				// because this cast is not guarded.
				QuestionDeleteDao qdao = (QuestionDeleteDao)data;
				qdao.removeQuestion(connection, question);
			}
		}
		catch (SQLException sqe) {
			throw new SurveyException(app.survey.store.StringDecoder.decode(158154) + sqe.toString(), ps);
		}
		finally {

			// Close any open resources.
			if (rs != null) {
				// Close failures are only logged, so they cannot replace an exception already
				// thrown from the try block.
				try { rs.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(158174) + Utilities.getStackTraceAsString(e));
				}
			}	
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(158218) + Utilities.getStackTraceAsString(e));
				}
			}	
			if (closeResources && (connection != null)) {
				try {
					connection.close();
				}
				catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(157877) + Utilities.getStackTraceAsString(e));
				}
			}
		}
	}
		
	/**
	 Save the data in this ItemSlots instance to the database.

	 @param connection May be NULL indicating that the caller has not yet
	   opened a connection and that this method should open one.
	 @param question The Question definition for these items.  It is 
 	   used to determine if the question is a free text field
  	   and/or has essay fields.
	 @param data The ItemSlots instance encapsulating the respondent
 	   answers to save to the database.

	 @throws SurveyException
	 */
	public void updateOpen(Connection connection, Question question, ItemSlots data)
			throws SurveyException {			
		
		// Bail out now if the destination item slots is not enabled.
		if (!data.isEnabled()) {
			// A disabled slot writes nothing and opens no connection.
			return;
		}

		// The currentStep string is used for error handling only. Error messages will
		// be able to more successfully identify the code that threw an exception.
		// The string should be updated before important operations are performed.
		String currentStep = ""; 	
		
		PreparedStatement ps = null;
		boolean closeResources = false;
		
		try {
			if (connection == null) {
				closeResources = true;
				connection = ConnectionPoolManager.openConnection();
			}

			// If we already visited this respondent for this question, 
			// then we need to first clear any old data.
			if (data.isVisible()) {
				// Old rows are deleted before new ones are inserted, so saving twice leaves no
				// duplicates. The same connection is passed on, so clearOpen does not close it.
				currentStep = app.survey.store.StringDecoder.decode(156966);
				clearOpen(connection, question, data);
			}

			// If this question is a free text question, its value will be found
			// in the parent field and copied to the database here.
			if (question.isFreeTextOn()) {
				currentStep = app.survey.store.StringDecoder.decode(156986);
				PipingValue pipingValue = data.getParent();
				
				// A null or empty parent writes no row, and the slot is not marked visible for it.
				if ((pipingValue != null) && (pipingValue.isEmpty() == false)) {
					data.setVisible(true);
					ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157011));
					ps.setLong(1, data.getLastModified());
					ps.setLong(2, data.getSortOrder());
					ps.setString(3, pipingValue.getStringValue());
					int ret = ps.executeUpdate();
					// An update count other than 1 is only logged and does not stop the save.
					if (ret != 1) {
						logger.warn(app.survey.store.StringDecoder.decode(157099) + question.getQuestionId() 
							+ app.survey.store.StringDecoder.decode(130083) + data.getSortOrder());
					}
					ps.close();
					ps = null;
				}
			}
			
			// If this question can contain tagged essay entries, then the 
			// piped values will be stored in the data ItemSlots instance.
			if (question.getTagFieldCount() > 0) {
				currentStep = app.survey.store.StringDecoder.decode(157170);
				PipingValue[] values = data.getItems();
				
				// The array index is stored as FieldIndex. Empty slots are skipped, so gaps are
				// kept as gaps when the answer is loaded again.
				for (int i = 0; i < values.length; ++i) {
					
					// Only track individual fields if they contain data
					if ((values[i] == null) || (values[i].isEmpty())) {
						continue;
					}
					
					data.setVisible(true);
					
					// Generate a primary key to tie the response to the items
					// to the essay record.
					long essayId = SequenceIdAllocator.nextId(
						connection,
						14);

					// Insert a record into the Essay table for the field
					ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157196));
					// The essay row is inserted before its text or number row, and both share this
					// essayId.
					ps.setLong(1, essayId);
					ps.setLong(2, data.getLastModified());
					ps.setLong(3, data.getSortOrder());
					ps.setInt(4, i);
					int ret = ps.executeUpdate();
					if (ret != 1) {
						logger.warn(app.survey.store.StringDecoder.decode(157302) + question.getQuestionId() 
							+ app.survey.store.StringDecoder.decode(130083) + data.getSortOrder());
					}
					if (ps != null) {
						ps.close();
						ps = null;
					}
					
					try {
						int t = question.getTagFieldAt(i).getTagFieldType();
						switch (t) {
							case 4:
								long intValue = values[i].getLongValue();
								// Long.MIN_VALUE means no value. In that case only the essay row
								// is written, with no number row.
								if (intValue > Long.MIN_VALUE) {
									currentStep = app.survey.store.StringDecoder.decode(157560);
									ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157599));
									ps.setLong(1, data.getLastModified());
									ps.setLong(2, data.getSortOrder());
									ps.setLong(3, essayId);
									ps.setLong(4, intValue);
									// Number rows fill the unused column with zero: an integer
									// answer stores DecValue 0.0, and a decimal answer stores
									// LongValue 0.
									ps.setDouble(5, 0.0);
									ps.execute();
								}
								break;
							case 5:
								double decValue = values[i].getDoubleValue();
								if (decValue != Double.MIN_VALUE) {
									currentStep = app.survey.store.StringDecoder.decode(157720);
									ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157599));
									ps.setLong(1, data.getLastModified());
									ps.setLong(2, data.getSortOrder());
									ps.setLong(3, essayId);
									ps.setLong(4, 0);
									ps.setDouble(5, decValue);
									ps.execute();
								}
								break;
							case 1:
								if (! values[i].isEmpty()) {
									currentStep = app.survey.store.StringDecoder.decode(157383);
									ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157419));
									ps.setLong(1, data.getLastModified());
									ps.setLong(2, data.getSortOrder());
									ps.setLong(3, essayId);
									ps.setString(4, values[i].getStringValue());
									ps.execute();
								}
								break;
							case 3:
								if (! values[i].isEmpty()) {
									currentStep = app.survey.store.StringDecoder.decode(157528);
									ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(157419));
									ps.setLong(1, data.getLastModified());
									ps.setLong(2, data.getSortOrder());
									ps.setLong(3, essayId);
									ps.setString(4, values[i].getStringValue());
									ps.execute();
								}
								break;
						}		
						// Closing per field keeps the next iteration's prepareStatement from
						// replacing an open statement.
						if (ps != null) {
							ps.close();
							ps = null;
						}
					}
					catch (Exception e) {
						throw new SurveyException(2, 
							app.survey.store.StringDecoder.decode(131563) + Utilities.getStackTraceAsString(e));
					}
				}
			}

			// For a question with a type, store its type-specific answer to DB
			data.setVisible(true);
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {							
				currentStep = app.survey.store.StringDecoder.decode(157759);
				
				// A slot that is not a QuestionDeleteDao skips the state update here instead of
				// failing.
				if (data instanceof QuestionDeleteDao) {
					QuestionDeleteDao qdao = (QuestionDeleteDao)data;
					qdao.updateQuestionState(connection, question);
				}
			}
		}
		catch (SQLException sqe) {
			// currentStep names the stage that was running, so the message shows how far the save
			// got.
			throw new SurveyException(
				app.survey.store.StringDecoder.decode(157788) + currentStep + app.survey.store.StringDecoder.decode(1718)
				+ sqe.toString(), ps);
		}
		catch (Exception e) {
			throw new SurveyException(2, 
				app.survey.store.StringDecoder.decode(157788) + currentStep + Utilities.getStackTraceAsString(e));
		}
		finally {
			if (ps != null) { 
				try { ps.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(157825) + Utilities.getStackTraceAsString(e));
				}
			}
			
			if (closeResources && (connection != null)) {
				try {
					connection.close();
				}
				catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(157877) + Utilities.getStackTraceAsString(e));
				}
			}
		}
	}
	
	/**
	 Delete the free text and essay response data of the respondent
	 in this ItemSlots instance for the given question. For a question
	 with a type, its type-specific answer is removed through the slot as well.
 
 	 @param connection May be NULL indicating that the caller has not yet
	    opened a connection and that this method should open one.
 	 @param question The question this slot answers
 	 @param data The ItemSlots instance to clear.
 
 	 @throws SurveyException
 	*/
	public void clearOpen(Connection connection, Question question, ItemSlots data)
			throws SurveyException {

		// The guard avoids building the message when debug output is off.
		if (logger.isDebugEnabled()) {
			logger.debug(app.survey.store.StringDecoder.decode(156484) + question.getQuestionId()
				+ app.survey.store.StringDecoder.decode(156526) + data.getSortOrder());
		}

		PreparedStatement ps = null;
		
		long qid = question.getQuestionId();
		long sno = data.getSortOrder();
		boolean closeResources = false;
		try {
			if (connection == null) {
				closeResources = true;
				connection = ConnectionPoolManager.openConnection();
			}

			// First delete the free text response (if it exists)
			ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(156543));
			ps.setLong(1, qid);
			ps.setLong(2, sno);
			ps.execute();
			ps.close();
			ps = null;

			// Then delete the essay record(s)
			ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(156620));
			ps.setLong(1, qid);
			ps.setLong(2, sno);
			ps.execute();
			ps.close();
			ps = null;

			// Then delete the essay text record(s)
			ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(156696));
			ps.setLong(1, qid);
			ps.setLong(2, sno);
			ps.execute();
			ps.close();
			ps = null;
			
			// Then delete the essay number record(s)
			ps = connection.prepareStatement(app.survey.store.StringDecoder.decode(156769));
			ps.setLong(1, qid);
			ps.setLong(2, sno);
			ps.execute();
			ps.close();
			ps = null;
			
			// for a question with a type, remove its type-specific answer too
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				// Same unguarded cast as in insertOpen: data must implement QuestionDeleteDao when
				// the question has a type.
				QuestionDeleteDao qdao = (QuestionDeleteDao)data;
				qdao.deleteQuestionById(connection, qid); 
			}
		}		
		catch (SQLException sqe) {
			throw new SurveyException(app.survey.store.StringDecoder.decode(156845)
				+ sqe.toString(), ps);
		}
		finally {
			if (ps != null) {
				try { ps.close(); } catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(156867) + Utilities.getStackTraceAsString(e));
				}
			}
			
			if (closeResources && (connection != null)) {
				try {
					connection.close();
				}
				catch (SQLException e) {
					logger.warn(app.survey.store.StringDecoder.decode(156920) + Utilities.getStackTraceAsString(e));
				}
			}
			
		}
	}
}
