package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UploadedFile;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.PersistenceStrategy;
import com.bridalix.survey.persistence.QuestionTypeResponse;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persists the parts common to every response: free text, tag fields and uploaded files.
 * Question-type-specific values are handed to the response itself through QuestionTypeResponse.
 */
public class ResponseDB implements PersistenceStrategy {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ResponseDB");
	/**
	 * This table has no id column. One row per question and respondent is expected, and load()
	 * warns if it finds more.
	 */
	private static final String insertFreeTextSql = "INSERT INTO OPS_ResponseFreeText (QuestionId, RespondentId, TextValue, ResponseDate) VALUES (?, ?, ?, ?)";
	
	private static final String insertFileSql = "INSERT INTO OPS_ResponseFile (ResponseFileId, QuestionId, RespondentId, FileName, FileType, FileSize, Status, ResponseDate) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	
	private static final String insertEssaySql = "INSERT INTO OPS_ResponseEssay (ResponseEssayId, QuestionId, RespondentId, FieldIndex, ResponseDate) VALUES (?, ?, ?, ?, ?)";
	private static final String insertEssayTextSql = "INSERT INTO OPS_ResponseEssayText (QuestionId, RespondentId, ResponseEssayId, TextValue) VALUES (?, ?, ?, ?)";
	private static final String insertEssayNumSql = "INSERT INTO OPS_ResponseEssayNum (QuestionId, RespondentId, ResponseEssayId, LongValue, DecValue) VALUES (?, ?, ?, ?, ?)";
	
	/**
	 * Ordered by ResponseDate so files come back oldest first.
	 */
	private static final String selectFilesSql = "SELECT FileName, FileType, FileSize, Status, ResponseDate FROM OPS_ResponseFile WHERE QuestionId = ? AND RespondentId = ? ORDER BY ResponseDate ASC";
	
	private static final String selectFreeTextSql = "SELECT TextValue, ResponseDate FROM OPS_ResponseFreeText WHERE QuestionId = ? AND RespondentId = ?";
	
	private static final String selectEssayLeftJoinSql = 
		"SELECT E.ResponseEssayId, E.FieldIndex, ET.TextValue, EN.LongValue, EN.DecValue, E.ResponseDate " +
		"FROM OPS_ResponseEssay E " +
		"LEFT OUTER JOIN OPS_ResponseEssayText ET " +
		"ON E.ResponseEssayId = ET.ResponseEssayId " +
		"LEFT OUTER JOIN OPS_ResponseEssayNum EN " +
		"ON E.ResponseEssayId = EN.ResponseEssayId " +
		"WHERE E.QuestionId = ? AND E.RespondentId = ? ORDER BY FieldIndex";
		
	/**
	 * Same result as the LEFT JOIN query, written in Oracle (+) syntax. Every essay row is
	 * returned even when it has no text or number row; those columns then come back NULL.
	 */
	private static final String selectEssayOuterJoinSql =
		"SELECT E.ResponseEssayId, E.FieldIndex, ET.TextValue, EN.LongValue, EN.DecValue, E.ResponseDate " +
		"FROM OPS_ResponseEssay E, OPS_ResponseEssayText ET, OPS_ResponseEssayNum EN " +
		"WHERE E.QuestionId = ? AND E.RespondentId = ? " +
		"AND ET.ResponseEssayId(+) = E.ResponseEssayId " +
		"AND EN.ResponseEssayId(+) = E.ResponseEssayId " +
		"ORDER BY FieldIndex ";
		
	// Delete responses sql
	private static final String deleteFilesSql = "DELETE FROM OPS_ResponseFile WHERE QuestionId = ? AND RespondentId = ? ";
	private static final String deleteFreeTextSql = "DELETE FROM OPS_ResponseFreeText WHERE QuestionId = ? AND RespondentId = ? ";
	private static final String deleteEssaySql = "DELETE FROM OPS_ResponseEssay WHERE QuestionId = ? AND RespondentId = ? ";
	private static final String deleteEssayTextSql = "DELETE FROM OPS_ResponseEssayText WHERE QuestionId = ? AND RespondentId = ? ";
	private static final String deleteEssayNumSql = "DELETE FROM OPS_ResponseEssayNum WHERE QuestionId = ? AND RespondentId = ? ";

	/* 
	 * This method loads a response object by putting the text value of the question itself
	 * and the text value of the tag fields and of the file fields in the response object.
	 * @see com.bridalix.survey.persistence.PersistenceStrategy#load(java.sql.Connection, com.bridalix.survey.business.Question, com.bridalix.survey.business.Response)
	 */
	@Override
	public void load(
			Connection dbConn, 
			Question question,
			Response response) 
	throws PersistenceException {

		// Local variable definition
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		// Only a connection taken from the pool here is closed in finally. A caller's connection
		// is left open, and nothing in this class commits or rolls back.
		boolean own_connection = false;
		ConfigFlags flags = SystemGlobals.getErrorReporter();
		
		try {
			// Get the database connection if not already done
			if (dbConn == null) {
				own_connection = true;
				conn = ConnectionPool2.getConnection();
			} else {
				conn = dbConn;
			}
			
			// Load the question free text if question has free text
			if (question.isFreeTextOn()) {
				// Create, bind and execute load statement
				ps = conn.prepareStatement(selectFreeTextSql);
				ps.setLong(1, response.getQuestionId());
				ps.setLong(2, response.getRespondentId());
				rs = ps.executeQuery();
				
				// Get the free text response and put it to the response object
				boolean first = rs.next();
				if (first) {
					// Finding any row marks the response as persisted, so a later store() deletes
					// the old rows before inserting.
					response.setPersisted(true);
					ResponseValue freeText = new ResponseValue();
					freeText.setTextValue(rs.getString(1));
					response.setFreeTextResponse(freeText);
					response.setResponseDate(rs.getLong(2));
				};
				
				// The short-circuit keeps next() from being called again after it already returned
				// false. Only the first free text row is used; any extra ones are only logged.
				if (first && rs.next()) {
					log.warn("ResponseDB.load(): Multiple free text responses found. RespondentId: "+response.getRespondentId()+", question "+response.getQuestionId());
				};
				
				// Close
				rs.close();	rs = null;
				ps.close();	ps = null;
			}

			// Load the question tag fields
			if (question.getTagFieldCount() > 0) {
				// Create, bind and execute load statement
				if (flags.isOracle()) {
					// Use outer join - oracle
					ps = conn.prepareStatement(selectEssayOuterJoinSql); 					
				} else {			
					// Use left join
					ps = conn.prepareStatement(selectEssayLeftJoinSql); 
				}
				ps.setLong(1, response.getQuestionId());
				ps.setLong(2, response.getRespondentId());
				rs = ps.executeQuery();
				
				// Get the tag field responses and put them to the response object
				while (rs.next()) {		
					// Mark response as persisted
					response.setPersisted(true);
					
					// Get tag field value and put it to the response object
					int index  = rs.getInt(2);
					ResponseValue tagField = new ResponseValue();
					try {
						// A FieldIndex with no matching tag field, or any other failure here, is
						// wrapped below as a PersistenceException with code 2. Field types other
						// than 1, 3, 4 and 5 still store an empty ResponseValue at that index.
						switch (question.getTagFieldAt(index).getFieldType()) {
							case 1: /* dropdown */	tagField.setTextValue(rs.getString(3));	break;
							case 3: /* text */		tagField.setTextValue(rs.getString(3));	break;
							// If type integer number use the long value and if this value is NULL use the min long as null mark
							case 4: 	tagField.setLongValue(rs.getLong(4));
										// Integer tag fields use Long.MIN_VALUE to mark a missing
										// value. The LEFT JOIN gives a NULL LongValue when the
										// essay row has no number row, and store() skips the
										// number insert for this same marker, so the two must stay
										// in step.
										if (rs.wasNull()) tagField.setLongValue(Long.MIN_VALUE);
										break;
							// If type decimal number use the dec value and if this value is NULL use the min double as null mark
							case 5: 	tagField.setDecimalValue(rs.getDouble(5));
										// Decimal tag fields use Double.MIN_VALUE, the smallest
										// positive double, to mark a missing value. store() skips
										// the number insert only when the value equals this
										// marker, so a read-then-store keeps the field empty.
										if (rs.wasNull()) tagField.setDecimalValue(Double.MIN_VALUE);
										break;
						}
						response.setTagFieldResponse(index, tagField);
						// Each row overwrites the response date, so the date of the last row in
						// FieldIndex order wins over the free text date.
						response.setResponseDate(rs.getLong(6));
					} catch (Exception ex) {
						throw new PersistenceException(2, "ResponseDB.load(): Cannot put field value in the response object " + Utilities.getStackTraceAsString(ex));
					};
				}
				
				// Close
				rs.close();	rs = null;
				ps.close();	ps = null;
			}
			
			// Load the question uploaded files if question has uploaded types ...
			if (question.getUploadTypes() != null && 0 < question.getUploadTypes().size()) {
				// Create, bind and execute load statement
				ps = conn.prepareStatement(selectFilesSql);
				ps.setLong(1, response.getQuestionId());
				ps.setLong(2, response.getRespondentId());
				rs = ps.executeQuery();
				
				// Get the files and put them in the response
				while(rs.next()) {
					response.setPersisted(true);
					String fileName = rs.getString(1);
					String fileType = rs.getString(2);
					int fileSize = rs.getInt(3);
					String status = rs.getString(4);
					long responseDate = rs.getLong(5);
					response.addUploadedFile(new UploadedFile(fileName, fileType, fileSize, status, responseDate));
				};
				
				// Close
				rs.close();	rs = null;
				ps.close();	ps = null;
			}
			
			// Load the question specific value 
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				((QuestionTypeResponse)response).load(conn, question);
			}
		
		// Catch exceptions and throw the data base error
		} catch (SQLException ex) {
			throw new PersistenceException("ResponseDB.load(): " + ex.toString(), ps);
		} finally {
			// Close all enabled data base objects 
			if (rs != null) { try { rs.close(); } catch (SQLException ex) { log.warn("ResponseDB.load(): Cannot close ResultSet \n" + Utilities.getStackTraceAsString(ex));	}};
			if (ps != null) { try { ps.close(); } catch (SQLException ex) { log.warn("ResponseDB.load(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(ex)); }};
			if (own_connection && (conn != null)) { try { conn.close(); } catch (SQLException ex) { log.warn("ResponseDB.load(): Cannot close Connection\n" + Utilities.getStackTraceAsString(ex)); }};
		}
	}

	/* 
	 * This method stores the response object in the data base. It also stores the question type specific 
	 * values and all tag field and file values in the data base. The values are stored in these tables:  
	 * 			OPS_ResponseFreeText 
	 * 			OPS_ResponseEssay   
	 * 			OPS_ResponseEssayText 
	 * 			OPS_ResponseEssayNum 
	 * 			OPS_ResponseFile 
	 * 
	 * @see com.bridalix.survey.persistence.PersistenceStrategy#store(java.sql.Connection, com.bridalix.survey.business.Question, com.bridalix.survey.business.Response)
	 */
	@Override
	public void store(Connection dbConn, Question question, Response response) throws PersistenceException {

		// An invalid response is ignored without touching the database, so rows stored earlier for
		// it stay as they were.
		if (!response.isValid()) return;
		
		// Local variable definition
		PreparedStatement ps = null;
		Connection conn = null;
		boolean own_connection = false;
		// Names the step in progress, so the wrapped exception shows which insert or delete
		// failed.
		String actionStr = "";
		
		try {
			// Get the database connection if not already done
			if (dbConn == null) {
				own_connection = true;
				conn = ConnectionPool2.getConnection();
			} else {
				conn = dbConn;
			}
			
			// Counter for the database operations
			int cnt_executions = 0;
				
			// If already persisted delete old response first and than store new response
			if (response.isPersisted()) {
				// Delete the old response 
				actionStr = "delete old response";
				delete(conn, question, response);
			}
			
			// Store the question free text in data base if question has free text and response value not empty 
			if (question.isFreeTextOn()) {
				actionStr = "store free text response";
				ResponseValue freeText = response.getFreeTextResponse();
				if (freeText != null && !freeText.isEmpty()) {
					// Mark response as persisted
					response.setPersisted(true);
					
					// Create, bind and execute store statement
					ps = conn.prepareStatement(insertFreeTextSql);
					ps.setLong(1, response.getQuestionId());
					ps.setLong(2, response.getRespondentId());
					ps.setString(3, freeText.getTextValue());
					ps.setLong(4, response.getResponseDate());
					
					// excution count should be 1
					cnt_executions = ps.executeUpdate();
					if (cnt_executions != 1) {
						log.warn("ResponseDB.store(): Multiple free text responses were saved, question "+question.getQuestionId()+", respondent "+response.getRespondentId());
					};
					
					// Close
					ps.close();	ps = null;
				}
			}
			
			// Store the question tag fields in data base if question has tag fields
			if (question.getTagFieldCount() > 0) {
				actionStr = "store tag field responses";
				ResponseValue[] intext = response.getTagFieldResponses();
				for(int idx=0; idx < intext.length; idx++) {
					// Store tag field in the data base if value is not null
					if (intext[idx] != null && !intext[idx].isEmpty()) {
						// Mark response as persisted
						response.setPersisted(true);
						
						// Store the record in ResponseEssay table
						long responseEssayId = SequenceManager.nextIdWithConnection(conn, 14);
						ps = conn.prepareStatement(insertEssaySql);
						ps.setLong(1, responseEssayId);
						ps.setLong(2, response.getQuestionId());
						ps.setLong(3, response.getRespondentId());
						// The array index is saved as FieldIndex. load() orders by it and passes
						// it back to getTagFieldAt(), so it must stay a valid tag field position.
						ps.setInt(4, idx);
						ps.setLong(5, response.getResponseDate());
						
						// excution count should be 1
						cnt_executions = ps.executeUpdate();
						if (cnt_executions != 1) {
							log.warn("ResponseMatrixDB.store(): Intext element response has not been stored, question "+question.getQuestionId()+", respondent "+response.getRespondentId());						}
						
						// Close
						if (ps != null) { ps.close(); ps = null; }
					
						// Store the tag field value in the data base if value is not empty
						try {
							// An essay row is always written first. For types other than 1, 3, 4
							// and 5, or for a marker value, no child row follows, and load() then
							// reads NULL columns for that index.
							switch (question.getTagFieldAt(idx).getFieldType()) {
								case 1: // DROPDOWN
									if (!intext[idx].isEmpty()) {
										actionStr = "store tag field responses: dropdown";
										// Store string in ResponseEssayText table
										ps = conn.prepareStatement(insertEssayTextSql);
										ps.setLong(1, response.getQuestionId());
										ps.setLong(2, response.getRespondentId());
										ps.setLong(3, responseEssayId);
										ps.setString(4, intext[idx].getTextValue());
										ps.execute();
									};
									break;
								case 3: // INTEXT (Text)
									if (!intext[idx].isEmpty()) {
										actionStr = "store tag field responses: text";
										// Store string in ResponseEssayText table
										ps = conn.prepareStatement(insertEssayTextSql);
										ps.setLong(1, response.getQuestionId());
										ps.setLong(2, response.getRespondentId());
										ps.setLong(3, responseEssayId);
										ps.setString(4, intext[idx].getTextValue());
										ps.execute();
									};
									break;
								case 4: // Numeric (Integer)
									if (intext[idx].getLongValue() > Long.MIN_VALUE) { 
										actionStr = "store tag field responses: numeric int";
										// Store number in ResponseEssayNum table
										ps = conn.prepareStatement(insertEssayNumSql);
										ps.setLong(1, response.getQuestionId());
										ps.setLong(2, response.getRespondentId());
										ps.setLong(3, responseEssayId);
										ps.setLong(4, intext[idx].getLongValue());
										// Only LongValue is meaningful for an integer field.
										// DecValue is filled with 0.0, and load() reads only the
										// column that matches the field type.
										ps.setDouble(5, 0.0);
										ps.execute();
									};
									break;
								case 5: // Numeric (Decimal)
									if (intext[idx].getDecimalValue() != Double.MIN_VALUE) {
										actionStr = "store tag field responses: numeric dec";
										// Store number in ResponseEssayNum table
										ps = conn.prepareStatement(insertEssayNumSql);
										ps.setLong(1, response.getQuestionId());
										ps.setLong(2, response.getRespondentId());
										ps.setLong(3, responseEssayId);
										// Only DecValue is meaningful for a decimal field.
										// LongValue is filled with 0 and is ignored on load.
										ps.setLong(4, 0);
										ps.setDouble(5,  intext[idx].getDecimalValue());
										ps.execute();
									}; 
									break;
							}
							// Close
							if (ps != null) { ps.close(); ps = null; }
						} catch (Exception ex) {
							throw new PersistenceException(2, "ResponseDB.store(): Cannot put field value in the response object: " + Utilities.getStackTraceAsString(ex));
						};
					}
				}
			}
			
			// Store the question uploaded files in data base if question has uploaded types
			if (question.getUploadTypes() != null && 0 < question.getUploadTypes().size() && response.getUploadedFiles() != null) {
				// Store each file 
				ArrayList<UploadedFile> files = response.getUploadedFiles();
				for(int idx=0; idx < files.size(); idx++) {
					// Mark response as persisted
					response.setPersisted(true);
					
					// Create, bind and execute store statement
					ps = conn.prepareStatement(insertFileSql);
					// A new id is drawn for every file. Files keep the response date they carry,
					// not the response's own date.
					ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 80)); // OPS_ResponseFile 
					ps.setLong(2, response.getQuestionId());
					ps.setLong(3, response.getRespondentId());
					ps.setString(4, files.get(idx).getFileName());
					ps.setString(5, files.get(idx).getFileType());
					ps.setLong(6, files.get(idx).getFileSize());
					ps.setString(7, files.get(idx).getStatus());
					ps.setLong(8, files.get(idx).getResponseDate());
					
					// excution count should be 1
					cnt_executions = ps.executeUpdate();
					if (cnt_executions != 1) {
						log.warn("ResponseDB.store(): Multiple file entries were saved, question "+question.getQuestionId()+", respondent "+response.getRespondentId());
					};
					
					// Close
					if (ps != null) { ps.close(); ps = null; }
				}
			}
			
			// Mark response as persisted
			response.setPersisted(true);
			
			// Store the question specific value
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				// A response that does not implement QuestionTypeResponse is skipped here. load()
				// and delete() cast without this check whenever the question type is not 0.
				actionStr = "store question type response";
				// If this response implements the question type interface
				if (response instanceof QuestionTypeResponse)
					((QuestionTypeResponse)response).store(conn, question);
			}
		
		// Catch exceptions and throw the data base error
		} catch (SQLException ex) {
			log.error("ResponseDB.store(): " + ex.getMessage());
			throw new PersistenceException("ResponseDB.store(): current action: "+actionStr+":" + ex.toString(), ps);
		} catch (Exception ex) {
			throw new PersistenceException(2, "ResponseDB.store(): current action: "+actionStr+Utilities.getStackTraceAsString(ex));
		} finally {
			// Close all enabled data base objects 
			if (ps != null) { try { ps.close(); } catch (SQLException ex) { log.warn("ResponseDB.store(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(ex)); }};
			if (own_connection && (conn != null)) { try { conn.close(); } catch (SQLException ex) { log.warn("ResponseDB.load(): Cannot close Connection\n" + Utilities.getStackTraceAsString(ex)); }}
		}
	}

	/*
	 * This method deletes all response data stored for a question and respondent. The deletion is
	 * performed on each response table by the records with the same question id and respondent id.
	 * (non-Javadoc)
	 * @see com.bridalix.survey.persistence.PersistenceStrategy#delete(java.sql.Connection, com.bridalix.survey.business.Question, com.bridalix.survey.business.Response)
	 */
	@Override
	public void delete(Connection dbConn, Question question, Response response) throws PersistenceException {

		if (log.isDebugEnabled()) {
			log.debug("ResponseDB.delete() called. Question id: "+question.getQuestionId()+", respondent id:"+response.getRespondentId());
		}
		
		// Local variable definition
		PreparedStatement ps = null;
		Connection conn = null;
		long questionId = question.getQuestionId();
		long respondentId = response.getRespondentId();
		boolean own_connection = false;

		try {
			// Get the database connection if not already done
			if (dbConn == null) {
				own_connection = true;
				conn = ConnectionPool2.getConnection();
			} else {
				conn = dbConn;
			}
			// Delete the essay text table response sets of a defined question and respondent
			ps = conn.prepareStatement(deleteEssayTextSql);
			ps.setLong(1, questionId);
			ps.setLong(2, respondentId);
			ps.execute();
			ps.close();	ps = null;
		
			// Delete the essay number table response sets of a defined question and respondent
			ps = conn.prepareStatement(deleteEssayNumSql);
			ps.setLong(1, questionId);
			ps.setLong(2, respondentId);
			ps.execute();
			ps.close();	ps = null;
			
			// Delete the essay table response sets of a defined question and respondent
			ps = conn.prepareStatement(deleteEssaySql);
			ps.setLong(1, questionId);
			ps.setLong(2, respondentId);
			ps.execute();
			ps.close();	ps = null;
			
			// Delete the free text table response set of a defined question and respondent
			ps = conn.prepareStatement(deleteFreeTextSql);
			ps.setLong(1, questionId);
			ps.setLong(2, respondentId);
			ps.execute();
			ps.close();	ps = null;
			
			// Delete the file table response sets of a defined question and respondent
			ps = conn.prepareStatement(deleteFilesSql);
			ps.setLong(1, questionId);
			ps.setLong(2, respondentId);
			ps.execute();
			ps.close();	ps = null;
			
			// Delete the question specific values
			if (question.getQuestionType() != Question.QUESTION_NO_TYPE) {
				((QuestionTypeResponse)response).delete(conn, questionId);
			}
		
		// Catch exceptions and throw the data base error
		} catch (SQLException ex) {
			throw new PersistenceException("ResponseDB.delete(): " + ex.toString(), ps);
		} finally {
			// Close all enabled data base objects 
			if (ps != null) { try { ps.close(); } catch (SQLException ex) { log.warn("ResponseDB.delete(): Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(ex)); }};
			if (own_connection && (conn != null)) { try { conn.close(); } catch (SQLException ex) { log.warn("ResponseDB.delete(): Cannot close Connection\n" + Utilities.getStackTraceAsString(ex)); }}
		}
	}
}
