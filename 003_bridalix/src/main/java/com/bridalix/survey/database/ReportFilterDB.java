package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportFilterPersistence;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RespondentCount;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/** 
 * This class supports the DB storage/retrieval of report filter questions.
 *
 */

public class ReportFilterDB implements ReportFilterPersistence {

	protected static Logger log = Logger.getLogger(ReportFilterDB.class.getName());

	private static final String insertFilterSql =
									"INSERT INTO OPS_ReportFilter "
								+ "(ReportFilterId, ReportFilterName, ReportFilterType, StartDate, StopDate, CompletedStatus, "
								+ "InvitationStatus, ResponseLanguages, LastUpdated, ReportId, LastNDays) VALUES "
								+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String insertFilterConditionSql =
									"INSERT INTO OPS_ReportFilter_QuestionCond ("
								+ "\t\t\tReportFilterId, QuestionConditionId) VALUES "
								+ "\t(?, ?)";
	private static final String updateFilterSql = 
									"UPDATE OPS_ReportFilter SET"
										+ "\t\tReportFilterName = ?, ReportFilterType = ?, StartDate = ?, StopDate = ?, "
										+ "CompletedStatus = ?, InvitationStatus = ?, ResponseLanguages = ?, "
										+ "LastUpdated = ?, LastNDays = ?"
										+ " WHERE ReportFilterId = ?";
	private static final String selectFilterConditionIdsSql =
									"SELECT QuestionConditionId FROM"
									+ "\tOPS_ReportFilter_QuestionCond WHERE "
									+ " ReportFilterId = ? ORDER BY QuestionConditionId";
	private static final String selectFiltersByReportSql =
									"SELECT "
								+ "\tReportFilterId, ReportFilterName, ReportFilterType, "
								+ "\t\t\tStartDate, StopDate, CompletedStatus, InvitationStatus, "
								+ "ResponseLanguages, LastUpdated, LastNDays"
								+ " FROM OPS_ReportFilter WHERE ReportId = ? ORDER BY ReportFilterId";
	private static final String selectConditionIdsByFilterSql = 
									"SELECT "
								+ "\tQuestionConditionId FROM"
								+ "\t\tOPS_ReportFilter_QuestionCond WHERE "
								+ "\t\tReportFilterId = ? ORDER BY QuestionConditionId";
	private static final String deleteFilterSql = "DELETE FROM OPS_ReportFilter WHERE ReportFilterId = ?";
	private static final String deleteFiltersByReportSql = "DELETE FROM OPS_ReportFilter WHERE ReportId = ?";
	private static final String selectConditionIdsByReportSql =
									"SELECT FC.QuestionConditionId FROM"
								+ "\tOPS_ReportFilter_QuestionCond FC, OPS_ReportFilter F WHERE "
								+ " F.ReportId = ? "
								+ "AND F.ReportFilterId = FC.ReportFilterId";
	private static final String deleteReportRespondentsByReportSql = "DELETE FROM OPS_ReportRespondent WHERE ReportId = ? ";
	private static final String selectRespondentIdsBySurveySql = "SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? ";
	private static final String insertReportRespondentSql = "INSERT INTO OPS_ReportRespondent (RespondentId, ReportId) VALUES (?, ?)";
	private static final String selectIncompleteRespondentsSql = "SELECT R.RespondentId FROM OPS_Respondent R, OPS_ReportRespondent F "
																+ "WHERE R.SurveyId = ? AND R.CompletedDate = 0 "
																+ "AND R.RespondentId = F.RespondentId";
	private static final String deleteReportRespondentByRespondentSql = "DELETE FROM OPS_ReportRespondent WHERE RespondentId = ? ";
	
	// set the limit how many record will be deleted each run
	private static final long DELETE_BATCH_SIZE = 1000;

	/** Adds new report filter(s) to the DB.
	 * @param filter The filter to be added.
	 * @exception PersistenceException If an error occurs in the persistence layer.
	 */

	@Override
	public void create(ReportFilter filter, long reportId) throws PersistenceException {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		
		try {
		
			conn = ConnectionPool2.getConnection();
			
			// The ID is drawn before the insert and set on the filter, so the caller sees it and
			// the condition links below can use it.
			filter.setFilterId(SequenceManager.nextId(42));
			stmt = conn.prepareStatement(insertFilterSql);
			stmt.setLong(1, filter.getFilterId());
			stmt.setString(2, filter.getFilterName());
			stmt.setInt(3, filter.getFilterType());
			stmt.setLong(4, filter.getStartDate());
			stmt.setLong(5, filter.getStopDate());
			// CompletedStatus and InvitationStatus are always written as 0 here and in update().
			stmt.setInt(6, 0);
			stmt.setInt(7, 0);
			stmt.setString(8, joinLanguages(filter.getValues()));
			stmt.setLong(9, filter.getSurveyId());
			stmt.setLong(10, reportId);
			stmt.setInt(11, filter.getLastNDays());
			int cnt = stmt.executeUpdate();
				// The statement is closed and nulled before the count check, so the exception
				// below carries no statement.
				stmt.close(); stmt = null;
			// Anything other than exactly one inserted row is a failure.
			if(cnt != 1) {
				throw new PersistenceException(2,
						"ReportFilterDB.create(): No row added for filter " + filter.getFilterName()
						+ ", report " + reportId);
			}
			ArrayList qqs = filter.getQuestions();
			if(qqs != null) {
				QuestionConditionDB condDB = new QuestionConditionDB();
				for(int i=0; i < qqs.size(); i++) {
					QuestionCondition qq = (QuestionCondition)qqs.get(i);
					condDB.create(qq, conn);
					// The link row reads getConditionValue after condDB.create, so it must stay
					// after that call.
					stmt = conn.prepareStatement(insertFilterConditionSql);
					stmt.setLong(1, filter.getFilterId());
					stmt.setLong(2, qq.getConditionValue());
					stmt.executeUpdate();
						stmt.close(); stmt = null;
				}
			}
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.create(): "
							+ Utilities.getStackTraceAsString(e), stmt);		}
		finally {
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.create():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.create():Cannot close Connectopn\n" + e.getMessage());}
		}
	}
 
	/** Deletes a report filter from the DB.
	 * @param filter The filter to be deleted.
	 * @exception PersistenceException If an error occurs in the persistence layer.
	 */
 
	@Override
	public void delete(ReportFilter filter) throws PersistenceException {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		
		try {
		
			conn = ConnectionPool2.getConnection();
	
			// delete question conditions

			ArrayList qs = filter.getQuestions();
			if(qs != null) {
				QuestionConditionDB qdb = new QuestionConditionDB();
				for(int i=0; i < qs.size(); i++) {
					QuestionCondition q = (QuestionCondition)qs.get(i);
					qdb.delete(q.getConditionValue(), conn);
				}
			}

			// delete filter
			
			stmt = conn.prepareStatement(deleteFilterSql);
			stmt.setLong(1, filter.getFilterId());
			stmt.executeUpdate();
			stmt.close(); stmt = null;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.delete(): "
							+ e.toString(), stmt);
		}
		finally {
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.delete():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.delete():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Deletes all report filters of a report and their question conditions from the DB.
	 * @param reportId The ID of the report whose filters are deleted.
	 * @exception PersistenceException If an error occurs in the persistence layer.
	 */
 
	@Override
	public void deleteAll(long reportId) throws PersistenceException {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
		
			conn = ConnectionPool2.getConnection();
			
			// delete question conditions

			stmt = conn.prepareStatement(selectConditionIdsByReportSql);
			stmt.setLong(1, reportId);
			rs = stmt.executeQuery();
			QuestionConditionDB qcdb = new QuestionConditionDB();
			while(rs.next()) {
				qcdb.delete(rs.getLong(1), conn);
			}
			rs.close(); rs = null;
			stmt.close(); stmt = null;
			
			// delete report filters
			
			stmt = conn.prepareStatement(deleteFiltersByReportSql);
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
			stmt.close(); stmt = null;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.deleteAll(): "
							+ e.toString(), stmt);
		}
		finally {
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAll(): Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAll():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAll():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Updates a report filter in the DB.
	 * @param filter The filter to be updated.
	 * @exception PersistenceException If an error occurs in the persistence layer.
	 */
 
	@Override
	public void update(ReportFilter filter) throws PersistenceException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		try {
		
			conn = ConnectionPool2.getConnection();
			
			stmt = conn.prepareStatement(updateFilterSql);
			stmt.setString(1, filter.getFilterName());
			stmt.setInt(2, filter.getFilterType());
			stmt.setLong(3, filter.getStartDate());
			stmt.setLong(4, filter.getStopDate());
			stmt.setInt(5, 0);
			stmt.setInt(6, 0);
			stmt.setString(7, joinLanguages(filter.getValues()));
			stmt.setLong(8, filter.getSurveyId());
			stmt.setInt(9, filter.getLastNDays());
			stmt.setLong(10, filter.getFilterId());
			stmt.executeUpdate();
			stmt.close(); stmt = null;
	
			// retrieve a list of existing question condition IDs,
			// fill a table with the IDs as keys
			
			QuestionConditionDB qdb = new QuestionConditionDB();
			// The map is used as a set of the condition IDs currently linked to this filter.
			HashMap qqMap = new HashMap();
			stmt = conn.prepareStatement(selectFilterConditionIdsSql);
			stmt.setLong(1, filter.getFilterId());
			rs = stmt.executeQuery();
			while(rs.next()) {
				qqMap.put(new Long(rs.getLong(1)), new Boolean(true));
			}
			rs.close(); rs = null;
			stmt.close(); stmt = null;
			
			// do a loop over each condition in the updated list
			// if it's already in the DB, then update it and remove it
			// from the table, if not in the DB, then add to DB
			
			ArrayList qqs = filter.getQuestions();
			if(qqs != null) {
				for(int i=0; i < qqs.size(); i++) {
					QuestionCondition qq = (QuestionCondition)qqs.get(i);
					long confVal = qq.getConditionValue();
					// Conditions are matched to stored rows by getConditionValue. Matched IDs are
					// removed from the map, so whatever is left afterwards was dropped from the
					// filter.
					if(qqMap.containsKey(new Long(confVal))) {
						qdb.update(qq, conn);
						qqMap.remove(new Long(confVal));
					}
					else {
						qdb.create(qq, conn);
						// New conditions get a link row as in create(). Updated ones keep their
						// existing link row.
						stmt = conn.prepareStatement(insertFilterConditionSql);
						stmt.setLong(1, filter.getFilterId());
						stmt.setLong(2, qq.getConditionValue());
						stmt.executeUpdate();
						stmt.close(); stmt = null;
					}
				}
			}

			// any condition still in the table must not have been
			// in the updated list and must therefore be removed

			Iterator it = qqMap.keySet().iterator();
			while(it.hasNext()) {
				Long id = (Long)it.next();
				qdb.delete(id.longValue(), conn);
			}
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.update():" + e.toString(), stmt);
		}
		finally {
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.update():Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.update():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.update():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Retrieves all the report filters for a report.
	 * @param reportId The ID of the report to retrieve the filters for.
	 * @return An array list of <code>ReportFilter</code> objects. If no filters
	 *		exist for the report, null is returned.
	 * @exception PersistenceException If an error occurs in the persistence layer.
	 */
 
	@Override
	public ArrayList getFilters(long reportId) throws PersistenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		ArrayList filters = new ArrayList(5);
		ReportFilter filter = null;
		Connection conn = null;
		
		try {
		
			conn = ConnectionPool2.getConnection();
			
			stmt = conn.prepareStatement(selectFiltersByReportSql);
			stmt.setLong(1, reportId);
			rs = stmt.executeQuery();
			while(rs.next()) {
				filter = new ReportFilter();
				long filterId = rs.getLong(1);
				filter.setFilterId(filterId);
				filter.setFilterName(rs.getString(2));
				filter.setFilterType(rs.getInt(3));
				filter.setStartDate(rs.getLong(4));
				filter.setStopDate(rs.getLong(5));
				filter.setValues(splitLanguages(rs.getString(8)));
				filter.setSurveyId(rs.getLong(9));
				filter.setLastNDays(rs.getInt(10));
				filters.add(filter);
				// A second query runs on the same connection while rs is still open, once per
				// filter row.
				stmt2 = conn.prepareStatement(selectConditionIdsByFilterSql);
				stmt2.setLong(1, filterId);
				rs2 = stmt2.executeQuery();
				QuestionConditionDB condDB = new QuestionConditionDB();
				while(rs2.next()) {
					filter.addQuestion(condDB.getCondition(rs2.getLong(1), conn));
				}
				stmt2.close(); rs2.close(); stmt2 = null; rs2 = null;
			}
			// No filters gives null, not an empty list. Callers must check for null.
			if(filters.size() == 0) return null;
			else return filters;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.getFilters(): "
							+ e.toString(), stmt, stmt2);
		}
		finally {
			if(rs2 != null) try {rs2.close();} catch(Exception e) {log.warn("ReportFilterDB.getFilters():Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt2 != null) try {stmt2.close();} catch(Exception e) {log.warn("ReportFilterDB.getFilters():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.getFilters():Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.getFilters():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.getFilters():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Returns a hash table with the IDs of the survey's respondents that
	 *  entered within the filter's last number of days as keys and Boolean
	 *  values True.
	 * @param filter The filter holding the number of days.
	 * @param surveyId The ID of the survey whose respondents we need.
	 * @return A hash table.
	 */
 
	public HashMap runLastNDaysSelect(ReportFilter filter, long surveyId) throws PersistenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap respondents = new HashMap();
		
		try {
		
			conn = ConnectionPool2.getConnection();
			
			// The window is measured back from the current time when the query is built.
			stmt = createLastNDaysStatement(conn, filter, surveyId, System.currentTimeMillis());			
			rs = stmt.executeQuery();
			while(rs.next()) {
				respondents.put(new Long(rs.getLong(1)), new Boolean(true));
			}
			return respondents;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.runLastNDaysSelect(): "
							+ e.toString(), stmt);
		}
		finally {
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.runLastNDaysSelect(): Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.runLastNDaysSelect():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.runLastNDaysSelect():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Returns a hash table with the IDs of the survey's respondents that
	 *  entered within the filter's start and stop dates as keys and Boolean
	 *  values True.
	 * @param filter The filter holding the dates.
	 * @param surveyId The ID of the survey whose respondents we need.
	 * @return A hash table.
	 */
 
	@Override
	public HashMap runDateSelect(ReportFilter filter, long surveyId) throws PersistenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap respondents = new HashMap();
		
		try {
		
			conn = ConnectionPool2.getConnection();
			stmt = createDateStatement(conn, filter, surveyId);
			rs = stmt.executeQuery();
			while(rs.next()) {
				respondents.put(new Long(rs.getLong(1)), new Boolean(true));
			}
			return respondents;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.runDateSelect(): "
							+ e.toString(), stmt);
		}
		finally {
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.runDateSelect(): Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.runDateSelect():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.runDateSelect():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Returns a hash table with respondent ID's as keys and Boolean values
	 *  True.
	 * @param surveyId The ID of the survey whose respondents we need.
	 * @param languages An array of the languages for which we need respondents.
	 * @return A hash table.
	 */

	public HashMap runLanguageSelect(long surveyId, String[] languages) throws PersistenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap rMap = new HashMap();
		
		try {
		
			conn = ConnectionPool2.getConnection();
			stmt = createLanguageStatement(conn, surveyId, languages);
			rs = stmt.executeQuery();
			while(rs.next()) {
				rMap.put(new Long(rs.getLong(1)), new Boolean(true));
			}
			return rMap;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.runLanguageSelect(): "
							+ e.toString(), stmt);
		}
		finally {
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.runLanguageSelect(): Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.runLanguageSelect(): Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.runLanguageSelect(): Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Returns a hash table with the IDs of respondents whose answers meet
	 *  the condition as keys and Boolean values True.
	 * @param question The question to run the condition on.
	 * @param condition The condition to run.
	 * @return A hash table.
	 */
 
	@Override
	public HashMap runQuestionSelect(Question question, QuestionCondition condition) throws PersistenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		HashMap respondents = new HashMap();
		
		try {
		
			conn = ConnectionPool2.getConnection();
			switch(question.getQuestionType()) {
				case Question.QUESTION_RATING:
					stmt = createRatingStatement(conn, (QuestionRating)question, condition);
					break;
				case Question.QUESTION_NUMERIC:
					stmt = createNumericStatement(conn, (QuestionNumeric)question, condition);
					break;
				case Question.QUESTION_MULTIPLE:
					stmt = createMultipleStatement(conn, (QuestionMultiple)question, condition);
					break;
				case Question.QUESTION_MATRIX:
					stmt = createMatrixStatement(conn, (QuestionMatrix)question, condition);
					break;
				case Question.QUESTION_DROPDOWN:
					stmt = createDropdownStatement(conn, (QuestionDropdown)question, condition);
					break;
				default:
					break;
			}
			// An unknown question type, or a condition with no options, leaves stmt null.
			// executeQuery then throws, and that ends in PersistenceException.
			rs = stmt.executeQuery();
			while(rs.next()) {
				respondents.put(new Long(rs.getLong(1)), new Boolean(true));
			}
			return respondents;
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.runQuestionSelect(): "
							+ e.toString(), stmt);
		}
		finally {
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.runQuestionSelect(): Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.runQuestionSelect():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.runQuestionSelect():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Deletes all flags for a given report ID, i.e. it clears the report's
	 *  list of respondents.
	 * @param reportId The ID of the report to clear.
	 * @param conn A database connection, if we might have a transactional context;
	 * 		if null, a new connection is created.
	 */
 
	public void deleteAllFlags(long reportId, Connection conn) throws PersistenceException {

		PreparedStatement stmt = null;
		boolean mustCloseConnection = false;
		
		try {
		
			// A null conn means no caller transaction, so this method opens and later closes its
			// own connection.
			if(conn == null) {
				conn = ConnectionPool2.getConnection();
				mustCloseConnection = true;
			}
			stmt = conn.prepareStatement(deleteReportRespondentsByReportSql);
			stmt.setLong(1, reportId);
			stmt.executeUpdate(); 
			stmt.close(); stmt = null;	
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.deleteAllFlags(): "
							+ e.toString(), stmt);
		}
		finally {
	 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAllFlags():Cannot close PreparedStatement\n" + e.getMessage());} 
			// A connection passed in by the caller is left open. Only one opened here is closed.
			if(mustCloseConnection) 
				if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAllFlags():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	/** Deletes the report flags of all respondents of a survey that didn't
	 *  complete the survey.
	 * @param surveyId The ID of the survey whose incomplete respondent flags are deleted.
	 * @exception PersistenceException If an error occurs in the persistence layer.
	 */
	public void deleteAllIncompletedFlags(long surveyId) throws PersistenceException {
        // This stops once a batch finds no row beyond its limit.
        while( deleteIncompletedFlagsBatch(surveyId, DELETE_BATCH_SIZE) ) { // delete in batches until no flags are left
        }
	}
	
	private boolean deleteIncompletedFlagsBatch(long surveyId, long maxRecords) throws PersistenceException {

		PreparedStatement stmt = null, stmtd = null;
		ResultSet rs = null;
		Connection conn = null;
		long respondentId;
		int inbRespondentDeleted = 0;
		boolean bMoreRec = false;
		
		try {
		
			conn = ConnectionPool2.getConnection();
			// Each batch reruns the query on a fresh connection. Deleted flags no longer join, so
			// the next batch sees only what is left.
			stmt = conn.prepareStatement(selectIncompleteRespondentsSql);
			stmt.setLong(1,  surveyId);
			rs = stmt.executeQuery();
			// delete at most maxRecords flags in one run
			while(rs.next()) {
				// This breaks on the row after maxRecords deletions, so true means at least one
				// more row was seen. For example, 2500 rows are handled as 1000, 1000 and 500, and
				// only the last batch returns false. Exactly 1000 rows take one batch that returns
				// false.
				if (inbRespondentDeleted >= maxRecords) {
					log.debug("ReportFilterDB.deleteAllFlags_Incompleted(): break the loop and return (max count is reached), there are more incomplete respondents flag to delete");
					bMoreRec = true;
					break;
				}
				respondentId = rs.getLong(1);
				// The delete goes by respondent only and spans all reports. A respondent flagged
				// in several reports is returned once per flag, and each repeat still counts
				// toward the batch.
				stmtd = conn.prepareStatement(deleteReportRespondentByRespondentSql);
				stmtd.setLong(1, respondentId);
				stmtd.executeUpdate();
				stmtd.close(); stmtd = null;
				inbRespondentDeleted++;
			}
			log.info("Number of report-respondent flag deleted: " + inbRespondentDeleted + ", survey " + surveyId);
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.deleteAllFlags_Incompleted(): "
							+ e.toString(), stmt, stmtd);
		}
		finally {
			if(stmtd != null) try {stmtd.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAllFlags_Incompleted():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(rs != null)    try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAllFlags_Incompleted():Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null)  try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAllFlags_Incompleted():Cannot close PreparedStatement\n" + e.getMessage());}
			if(conn != null)  try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.deleteAllFlags_Incompleted():Cannot close Connectopn\n" + e.getMessage());}
		}
		
		return bMoreRec;
	}
	
	/** Takes values from hash tables we've so far collected and inserts these
	 *  into the database along with respondent ID. We then have a complete
	 *  list of respondents matching all criteria and store this list in the
	 *  database for later retrieval in statistics processing.
	 * @param included The hash table with inclusion values.
	 * @param requiredCount The number of filter conditions
	 * @param excluded The hash table with exclusion values.
	 * @param reportId The ID of the report for which the storage is issued.
	 * @param surveyId The ID of the survey for which we take all respondents.
	 */

	@Override
	public void storeIncluded(HashMap included, int requiredCount, HashMap excluded, long reportId, long surveyId) throws PersistenceException {

		// the included map holds for each respondent ID the number of
		// conditions it meets; note that exclusion overrides inclusion so that
		// if something is in both it's excluded from the report
		
		PreparedStatement stmt = null, stmt2 = null;
		ResultSet rs = null;
		Connection conn = null;
		
		try {

			long id;

			debugPrint("\n DATABASE: store included:");

			// Flags are cleared first so the stored list is rebuilt from scratch and holds no
			// respondents left over from an earlier run.
			deleteAllFlags(reportId, null);

			// an excluded map containing the key -1 means that all
			// respondents are excluded from the report
			
			boolean noIncludes = included == null || included.size() == 0;
			boolean noExcludes = excluded == null || excluded.size() == 0;

			// A -1 key in excluded empties the report. The flags were already deleted above, so
			// the report ends up with no respondents.
			if(!noExcludes && excluded.get(new Long(-1L)) != null) {
				debugPrint("  - all respondents are excluded from report " + reportId);
				return;
			}		

			// all respondents of the survey are stored if the included map holds
			// only the key -1 and there are no excluded conditions, or if there
			// are no included but some excluded conditions
			
			boolean everybody = false;
			int notAppearing = 0;
			// notAppearing is taken only when -1 is the sole key. With more keys it stays 0, so
			// the loop below compares raw counts with requiredCount.
			if(!noIncludes && included.size() == 1) {
				id = -1;
				RespondentCount rc = (RespondentCount)included.get(new Long(id));
				if(rc != null) {
					everybody = noExcludes;
					notAppearing = rc.getCount();
				}
			}
			
			// This stores every survey respondent when only -1 was included and nothing excluded,
			// or everybody not in excluded when nothing was included. Exclusion always wins over
			// inclusion.
			if(everybody || (noIncludes && !noExcludes)) {
				
				// load all respondent IDs for a given survey
				
				conn = ConnectionPool2.getConnection();
				stmt = conn.prepareStatement(selectRespondentIdsBySurveySql);
				stmt.setLong(1, surveyId);
				rs = stmt.executeQuery();
				while(rs.next()) {
					id = rs.getLong(1);
					Long lid = new Long(id);
					boolean include = false;
					if(everybody) {
						include = true;
					}

					// otherwise include everyone who doesn't appear in excluded

					else {
						if(excluded.get(lid) == null) include = true;
					}
					if(include) {
						stmt2 = conn.prepareStatement(insertReportRespondentSql);
						stmt2.setLong(1, id);
						stmt2.setLong(2, reportId);
						stmt2.executeUpdate();
						stmt2.close(); stmt2 = null;	
						debugPrint("  - include " + id);
					}
				}
				stmt.close(); stmt = null;	
				return;
			}

			// from this point on, if there are no included conditions, we have to return
			
			if(conn != null) {conn.close(); conn = null;}

			if(noIncludes) return;

			// only respondents recorded in the included list are added to the report
			// and only if they have a number of appearances equal to the number of conditions
			
		  	Iterator it = included.keySet().iterator();
			conn = ConnectionPool2.getConnection();
			while(it.hasNext()) {
				boolean include = true;
				Long lid = (Long)it.next();
				// Only positive keys are respondents, so the -1 entry is skipped here. If -1 is
				// the only key and exclusions exist, this loop stores nobody.
				if((id = lid.longValue()) > 0) {
					RespondentCount rc = (RespondentCount)included.get(lid);
					// The count stored under key -1 is added to every respondent's own count
					// before comparing with requiredCount. For example, with requiredCount 3,
					// notAppearing 1 and a respondent counted 2 times, the total is 3 and the
					// respondent is stored.
					int total = rc.getCount() + notAppearing;
					if(total != requiredCount) {
						include = false;
					}
				if(!noExcludes && excluded.get(lid) != null) {
						include = false;
					}
					if(include) {
						stmt2 = conn.prepareStatement(insertReportRespondentSql);
						stmt2.setLong(1, id);
						stmt2.setLong(2, reportId);
						stmt2.executeUpdate();
						stmt2.close(); stmt2 = null;	
						debugPrint("  - include " + id);
					}
				}
			}
		}
		catch(Exception e) {
			throw new PersistenceException("ReportFilterDB.storeIncluded(): "
							+ e.toString(), stmt, stmt2);
		}
		finally {
			if(stmt2 != null) try {stmt2.close();} catch(Exception e) {log.warn("ReportFilterDB.storeIncluded():Cannot close PreparedStatement\n" + e.getMessage());} 
			if(rs != null) try {rs.close();} catch(Exception e) {log.warn("ReportFilterDB.storeIncluded():Cannot close ResultSet\n" + e.getMessage());} 
			if(stmt != null) try {stmt.close();} catch(Exception e) {log.warn("ReportFilterDB.storeIncluded():Cannot close PreparedStatement\n" + e.getMessage());}
			if(conn != null) try {conn.close();} catch(Exception e) {log.warn("ReportFilterDB.storeIncluded():Cannot close Connectopn\n" + e.getMessage());}
		}
	}

	private PreparedStatement createLanguageStatement(Connection conn,
			long surveyId, String[] languages) throws PersistenceException {
		
		// No languages returns null, which makes runLanguageSelect fail when it executes the
		// statement.
		if(languages == null || languages.length == 0) return null;
		
		PreparedStatement stmt = null;
		StringBuffer sb = new StringBuffer("SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? AND (");
		// The binding below assumes one placeholder per language after the survey ID, at indexes 2
		// onward.
		sb.append(Utilities.repeatSeparated(" LanguageCode = ? ",	languages.length, " OR "));
		sb.append(")");

		try {
			stmt = conn.prepareStatement(sb.toString());
			stmt.setLong(1, surveyId);
			for(int i=0; i < languages.length; i++) {
				stmt.setString(i+2, languages[i]);
			}
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createRatingStatement(): Database error:\n"
					+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

  private static PreparedStatement createLastNDaysStatement(Connection conn,
  		ReportFilter filter, long surveyId, long curTime) throws PersistenceException {

		StringBuffer sb = new StringBuffer();
		int lastNDays = filter.getLastNDays();
		PreparedStatement stmt = null;

		sb.append("SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? AND EntryDate >= ?");

		try {
			stmt = conn.prepareStatement(sb.toString());
			stmt.setLong(1, surveyId);
			// The int day count is widened to long before multiplying, so large values do not
			// overflow int. For example, 7 days gives 604800000 ms before curTime.
			stmt.setLong(2, curTime - (lastNDays * 86400000L)); // 86400000L = ms in a day
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createLastNDaysStatement(): Database error:\n"
					+ Utilities.getStackTraceAsString(e));
		}

		return stmt;
	}  
  
	private static PreparedStatement createDateStatement(Connection conn,
			ReportFilter filter, long surveyId) throws PersistenceException {

		StringBuffer sb = new StringBuffer();
		long start = filter.getStartDate();
		long stop = filter.getStopDate();
		PreparedStatement stmt = null;

		// The parameter index depends on which bounds are set. The start date takes index 2 when
		// positive, and the stop date takes 3 after it or 2 alone. A value of 0 or less means no
		// bound on that side.
		sb.append("SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? AND (");
		if(start > 0) {
			sb.append("EntryDate >= ? ");
			if(stop > 0) {sb.append(" AND ");}
		}
		if(stop > 0) {
			sb.append("EntryDate <= ? ");
		}
		sb.append(")");
		try {
			stmt = conn.prepareStatement(sb.toString());
			stmt.setLong(1, surveyId);
			if(start > 0) {
				stmt.setLong(2, start);
				if(stop > 0) stmt.setLong(3, stop);
			}
			else { 
				if(stop > 0) stmt.setLong(2, stop);
			}
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createDateStatement(): Database error:\n"
					+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

	private static PreparedStatement createRatingStatement(Connection conn,
			QuestionRating question, QuestionCondition filter) throws PersistenceException {

		ArrayList al = filter.getOptions();
		if(al == null || al.size() == 0) return null;

		PreparedStatement stmt = null;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT RespondentId FROM OPS_ResponseRating RR ");
		sb.append("WHERE RR.QuestionId = ").append(question.getQuestionId());
		sb.append(" AND (");
		for(int i=0; i < al.size(); i++) {
			QuestionConditionOption qo = (QuestionConditionOption)al.get(i);
			if(i > 0) sb.append(" OR ");
			// Option positions are written into the SQL text. For example, positions 2 and 4 give
			// "RR.Value = 2 OR RR.Value = 4".
			sb.append(" RR.Value = ").append(qo.getPosition1());
		}
		sb.append(")");
		try {
			stmt = conn.prepareStatement(sb.toString());
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createRatingStatement(): Database error:\n"
							+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

	private static PreparedStatement createNumericStatement(Connection conn,
			QuestionNumeric question, QuestionCondition filter) throws PersistenceException {

		ArrayList al = filter.getOptions();
		if(al == null || al.size() == 0) return null;
		QuestionConditionOption opt = (QuestionConditionOption)al.get(0);

		PreparedStatement stmt = null;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT RespondentId FROM OPS_ResponseNumeric RN ");
		sb.append("WHERE RN.QuestionId = ").append(question.getQuestionId());
		// Only the first option is used. Its two values are the lower and upper bounds, and a
		// bound equal to its sentinel is left out so the range is open on that side.
		if(question.getNumericType() == 1) {
			long min = opt.getLongValue1();
			long max = opt.getLongValue2();
			// For example, min 5 and max Long.MAX_VALUE give "AND RN.LongValue >= 5" only.
			if(min > Long.MIN_VALUE) {
				sb.append(" AND RN.LongValue").append(" >= ").append(min);
			}
			if(max < Long.MAX_VALUE) {
				sb.append(" AND RN.LongValue").append(" <= ").append(max);
			}
		}
		else {
			double min = opt.getDoubleValue1();
			double max = opt.getDoubleValue2();
			if(min != Double.MIN_VALUE) {
				sb.append(" AND RN.DecValue").append(" >= ").append(min);
			}
			if(max != Double.MAX_VALUE) {
				sb.append(" AND RN.DecValue").append(" <= ").append(max);
			}
		}
		try {
			stmt = conn.prepareStatement(sb.toString());
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createNumericStatement(): Database error:\n"
							+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

	private static PreparedStatement createMultipleStatement(Connection conn,
			QuestionMultiple question, QuestionCondition filter) throws PersistenceException {

		ArrayList al = filter.getOptions();
		if(al == null || al.size() == 0) return null;

		PreparedStatement stmt = null;
		int len = al.size();
		StringBuffer sb = new StringBuffer();
		int type = filter.getConditionType();

		// Type 0 matches respondents who chose any of the options. GROUP BY returns each of them
		// once even when several options match.
		if(type == 0) {
			sb.append("SELECT RespondentId FROM OPS_ResponseMultipleOption ");
			sb.append(" WHERE QuestionId = ").append(question.getQuestionId());
			sb.append(" AND (");
			for(int i=0; i < len; i++) {
				QuestionConditionOption qo = (QuestionConditionOption)al.get(i);
				if(i > 0) sb.append(" OR ");
				sb.append("OptionIndex = ").append(qo.getPosition1());
		  	}
		  	sb.append(") GROUP BY RespondentId");
  		}
  		else if(type == 2) {
  			sb.append("SELECT OP1.RespondentId FROM OPS_ResponseMultipleOption OP1");
  			for(int i=0; i < len - 1; i++) {
  				sb.append(", OPS_ResponseMultipleOption OP").append(i+2);
  			}
			sb.append(" WHERE OP1.QuestionId = ").append(question.getQuestionId());
			for(int i=0; i < len; i++) {
				QuestionConditionOption qo = (QuestionConditionOption)al.get(i);
				sb.append(" AND OP").append(i+1).append(".OptionIndex=")
						.append(qo.getPosition1());
				if(i > 0) {
					sb.append(" AND OP").append(i+1)
							.append(".QuestionId = ").append(question.getQuestionId());
					sb.append(" AND OP1.RespondentId=OP").append(i+1).append(".RespondentId");
				}
			}
		}
		try {
			stmt = conn.prepareStatement(sb.toString());
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createMultipleStatement(): Database error:\n"
							+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

	private static PreparedStatement createDropdownStatement(Connection conn,
			QuestionDropdown question, QuestionCondition filter) throws PersistenceException {

		ArrayList al = filter.getOptions();
		if(al == null || al.size() == 0) return null;

		PreparedStatement stmt = null;
		int len = al.size();
		StringBuffer sb = new StringBuffer();
		int type = filter.getConditionType();
		if(type == 0) {
  			sb.append("SELECT RespondentId FROM OPS_ResponseDropdown ");
  			sb.append(" WHERE QuestionId = ? AND (");
  			for(int i=0; i < len; i++) {
  				if(i > 0) sb.append(" OR ");
  				sb.append(" TextValue = ? ");
  			}
		  	sb.append(") GROUP BY RespondentId");
		}
		else if(type == 2) {
  			sb.append("SELECT D1.RespondentId FROM OPS_ResponseDropdown D1");
  			for(int i=0; i < len - 1; i++) {
  				sb.append(", OPS_ResponseDropdown D").append(i+2);
  			}
			// Only D1's QuestionId is a placeholder. The later aliases have it written in, so the
			// parameters stay the question ID at index 1 and the text values at 2 to len+1.
			sb.append(" WHERE D1.QuestionId = ? ");
			for(int i=0; i < len; i++) {
				sb.append(" AND D").append(i+1).append(".TextValue = ? ");
				if(i > 0) {
					sb.append(" AND D").append(i+1).append(".QuestionId = ").append(question.getQuestionId());
					sb.append(" AND D1.RespondentId = D").append(i+1).append(".RespondentId");
				}
			}
		}
		try {
			stmt = conn.prepareStatement(sb.toString());
			stmt.setLong(1, question.getQuestionId());
  			for(int i=0; i < len; i++) {
				QuestionConditionOption qo = (QuestionConditionOption)al.get(i);
				// The text values are bound in option order, matching the placeholder order in
				// both query forms.
				stmt.setString(i+2, qo.getTextValue());
			}
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createDropdownStatement(): Database error:\n"
							+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

	private static PreparedStatement createMatrixStatement(Connection conn,
			QuestionMatrix question, QuestionCondition filter) throws PersistenceException {

		ArrayList al = filter.getOptions();
		if(al == null || al.size() == 0) return null;

		PreparedStatement stmt = null;
		int len = al.size();
		StringBuffer sb = new StringBuffer();
		int type = filter.getConditionType();

		if(type == 0) {
			sb.append("SELECT RespondentId FROM OPS_ResponseMatrix ");
			sb.append(" WHERE QuestionId = ").append(question.getQuestionId());
			sb.append(" AND (");
			for(int i=0; i < len; i++) {
				QuestionConditionOption qo = (QuestionConditionOption)al.get(i);
				if(i > 0) sb.append(" OR ");
				// Each option pairs a column (position1) with a row (position2), and both must
				// match in the same response row.
				sb.append("(");
				sb.append("ColumnPosition = ").append(qo.getPosition1());
				sb.append(" AND RowPosition = ").append(qo.getPosition2());
				sb.append(")");
			}
		  	sb.append(") GROUP BY RespondentId");
  		}
  		else if(type == 2) {
  			sb.append("SELECT OP1.RespondentId FROM OPS_ResponseMatrix OP1");
  			for(int i=0; i < len - 1; i++) {
  				sb.append(", OPS_ResponseMatrix OP").append(i+2);
  			}
			sb.append(" WHERE OP1.QuestionId = ").append(question.getQuestionId());
			for(int i=0; i < len; i++) {
				QuestionConditionOption qo = (QuestionConditionOption)al.get(i);
				sb.append(" AND ( OP").append(i+1).append(".ColumnPosition=")
						.append(qo.getPosition1()).append(" AND OP").append(i+1).append(".RowPosition=")
						.append(qo.getPosition2());
				sb.append(")"); 
				if(i > 0) { 
					sb.append(" AND OP").append(i+1)
							.append(".QuestionId = ").append(question.getQuestionId());
					sb.append(" AND OP1.RespondentId=OP").append(i+1).append(".RespondentId");
				}
			}
		}
		try {
			stmt = conn.prepareStatement(sb.toString());
		}
		catch(Exception e) {
			throw new PersistenceException(2,
					"ReportFilterDB.createMatrixStatement(): Database error:\n"
							+ Utilities.getStackTraceAsString(e));
		}
		return stmt;
	}

	private void debugPrint(String s) {
		// Output is always off. The messages are still built by the callers.
		if(false) System.out.println(s);
	}

	private String joinLanguages(String[] lArr) {
		// Null gives null. Otherwise the result is comma-separated, for example {"en","fr"} gives
		// "en,fr".
		if(lArr == null) return null;
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < lArr.length; i++) {
			String l = lArr[i];
			if(i > 0) sb.append(",");
			sb.append(l);
		}
		return sb.toString();
	}

	private String[] splitLanguages(String cs) {
		// Null or empty text gives null, not an empty array.
		if(Utilities.isNullOrEmpty(cs)) return null;

		// StringTokenizer skips empty tokens, so "en,,fr" gives two entries.
		StringTokenizer st = new StringTokenizer(cs, ",");
		String[] rArr = new String[st.countTokens()];
		int i = 0;
		while(st.hasMoreTokens()) {
			rArr[i] = st.nextToken();
			i++;
		}
		return rArr;
	}
}
