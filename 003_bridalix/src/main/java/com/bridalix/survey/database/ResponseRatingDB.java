/*
 * Loads, inserts and deletes rating responses in the OPS_ResponseRating table, where rows are
 * matched on question id and respondent id. Each of load, store and delete takes an optional
 * connection. When it is null, the method borrows one from ConnectionPool2 and closes it in its
 * finally block; a caller's connection is left open. SQL errors are rethrown as
 * PersistenceException, while failures to close resources are only logged. store only inserts and
 * never removes an earlier row for the same pair.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ResponseRatingPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* Handles all database activity for the ResponseRating.
*
* @see RatingResponse
*/

public class ResponseRatingDB implements ResponseRatingPersistence {
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ResponseRatingDB");
	private static final String INSERT_SQL = 
		"INSERT INTO OPS_ResponseRating (QuestionId, RespondentId, "
		+ "Value, ResponseDate) VALUES (?, ?, ?, ?)";
	
	private static final String SELECT_SQL = 
		"SELECT Value, ResponseDate FROM OPS_ResponseRating "
		+ "WHERE QuestionId = ? AND RespondentId = ?";
		
	private static final String DELETE_SQL = 
		"DELETE FROM OPS_ResponseRating "
		+ "WHERE QuestionId = ? AND RespondentId = ?";
	
	@Override
	public void load(Connection con, Question question, RatingResponse response) throws PersistenceException {
		PreparedStatement stmt = null;		
		ResultSet rs = null;
		// Records whether this method opened the connection, so that finally closes only a
		// connection it owns.
		boolean localCon = false;
		
		try {
			if (con == null) {
				localCon = true;
				con = ConnectionPool2.getConnection();
			}
			
			stmt = con.prepareStatement(SELECT_SQL);
			stmt.setLong(1, response.getQuestionId());
			stmt.setLong(2, response.getRespondentId());
			rs = stmt.executeQuery();
			
			// Load rating response values
			
			if (rs.next()) {
				// Only the first matching row is copied into the response. When no row matches,
				// the response is left untouched, and its answered flag is not cleared.
				response.setAnswered(true);
				response.setValue(rs.getInt(1));	
				response.setResponseDate(rs.getLong(2));
				
			 	// A second row is read only to log a warning; any extra rows are ignored.
			 	if (rs.next()) {
					log.warn("ResponseRatingDB.load(): Multiple rows matching rating response for question " + 
						question.getQuestionId() + ", respondent " + response.getRespondentId());
				}
		 	}
				
		} catch (SQLException e) {
			// stmt is still null here if the connection could not be obtained or the statement
			// could not be prepared.
			throw new PersistenceException("ResponseRatingDB.load(): " + e.toString(), stmt);
		} finally {
			// Resources are released in reverse order of opening: result set, then statement, then
			// the connection if it is local.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.load(): Cannot close ResultSet\n" + ex.toString());
				}
			}
			
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.load(): Cannot close PreparedStatement\n" + ex.toString());
				}
			}
			
			if (localCon && con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.load(): Cannot close Connection\n" + ex.toString());
				}
			}
		}	
	}
	
	@Override
	public void store(Connection con, Question question, RatingResponse response) throws PersistenceException {
		// Empty responses and values below -1 return before any connection is taken, so nothing is
		// written. For example, a value of -2 is skipped while -1 is stored.
		if (response.isEmpty() || response.getValue() < -1) {
			return;	
		}
					
		PreparedStatement stmt = null;
		boolean localCon = false;
		
		try {
			if (con == null) {
				localCon = true;
				con = ConnectionPool2.getConnection();
			}
			
			stmt = con.prepareStatement(INSERT_SQL);
			stmt.setLong(1, response.getQuestionId());
			stmt.setLong(2, response.getRespondentId());
			// The int value is widened to long for the parameter.
			stmt.setLong(3, response.getValue());
			stmt.setLong(4, response.getResponseDate());
			
			// An insert that reports any row count other than one is raised as an error instead of
			// passing silently.
			if (stmt.executeUpdate() != 1) {
				throw new PersistenceException(2,
					"ResponseRatingDB.store(): Rating response has not been stored, question " + question.getQuestionId() + ", respondent " + response.getRespondentId());
			}
		} catch (SQLException e) {
			throw new PersistenceException("ResponseRatingDB.store(): " + e.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.store(): Cannot close PreparedStatement\n " + ex.toString());
				}
			}
			
			if (localCon && con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.store(): Cannot close Connection\n" + ex.toString());
				}
			}
		}
	}
	
	@Override
	public void delete(Connection con, long questionId, long respondentId) throws PersistenceException {
		PreparedStatement stmt = null;	
		boolean localCon = false;
		
		try {
			if (con == null) {
				localCon = true;
				con = ConnectionPool2.getConnection();;
			}
			
			stmt = con.prepareStatement(DELETE_SQL);
			stmt.setLong(1, questionId);
			stmt.setLong(2, respondentId);
			
			// Deleting zero rows is not treated as an error; removing more than one row is only
			// logged.
			if (stmt.executeUpdate() > 1) {
				log.warn("ResponseRatingDB.delete(): multiple rating response have been removed, question " + 
					questionId + ", respondent " + respondentId);
			}	
			
		} catch (SQLException e) {
			throw new PersistenceException("ResponseRatingDB.delete(): " + e.toString(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.delete(): Cannot close PreparedStatement\n" + ex.toString());
				}
			}
			
			if (localCon && con != null) {
				try {
					con.close();
				} catch (SQLException ex) {
					log.warn("ResponseRatingDB.delete(): Cannot close Connection\n" + ex.toString());
				}
			}
		}	
	}			
}
