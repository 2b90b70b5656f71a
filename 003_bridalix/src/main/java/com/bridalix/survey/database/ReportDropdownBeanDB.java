/*
 * Builds per-answer frequency tables for dropdown, essay and matrix questions and stores them in a
 * ReportDropdownBean. Each method borrows a pooled connection and runs two queries on it in
 * sequence. The first query groups response text into ReportOption2 count/label pairs. The second
 * counts the distinct respondents who answered. Both queries can be limited to one report's
 * respondents (isCurrentTaken) and to completed respondents only (partialIncluded false), by
 * adding SQL clauses before the placeholders are bound.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import com.bridalix.survey.business.report.databean.ReportOption2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportDropdownBeanPersistence;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds no instance state, so each call is independent; every call opens and closes its own
 * connection, statements and result sets.
 */
public class ReportDropdownBeanDB implements ReportDropdownBeanPersistence {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportDropdownBeanDB");

	/**
	 * Ends inside the WHERE clause with a trailing space, so the callers can append the completion
	 * filter, GROUP BY and ORDER BY clauses directly. The placeholder order is question id, then
	 * survey id.
	 */
	private static final String dropdownRawSql 
		= "SELECT COUNT(*), RD.TextValue  FROM " +
		  "	OPS_ResponseDropdown RD, OPS_Respondent R WHERE" +
		  "	RD.QuestionId = ? AND " +
		  "	RD.RespondentId = R.RespondentId AND R.SurveyId = ? ";
		  

	/**
	 * Placeholder order is question id, field index, then survey id; the essay text table supplies
	 * the grouped value.
	 */
	private static final String essayRawSql =
		  "SELECT COUNT(*), RET.TextValue " +
		  "FROM " +
		  "	OPS_ResponseEssay RE, OPS_ResponseEssayText RET, OPS_Respondent R " +
		  "WHERE" +
		  "	RE.QuestionId = ? AND " +
		  "	RE.FieldIndex = ? AND " +
		  "	RE.ResponseEssayId = RET.ResponseEssayId AND " +
		  "	RE.RespondentId = R.RespondentId AND R.SurveyId = ? ";


	/**
	 * Has three placeholders (question id, column position, row position) and no survey condition,
	 * which is why getMatrixRawData takes no survey id.
	 */
	private static final String matrixRawSql =
		  "SELECT" +
		  "	COUNT(*), RMT.TextValue " +
		  "FROM " +
		  "	OPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_Respondent R " +
		  "WHERE" +
		  "	RM.QuestionId = ? AND " +
		  "	RM.ColumnPosition = ? AND " +
		  "	RM.RowPosition = ? AND" +
		  "	RM.ResponseMatrixId = RMT.ResponseMatrixId AND " +
		  "	RM.RespondentId = R.RespondentId ";

	/**
	 * DISTINCT stops a respondent with several dropdown rows for the question from being counted
	 * more than once.
	 */
	private static final String dropdownRespondentCountSql =
		  "SELECT COUNT(DISTINCT(RD.RespondentId)) " +
		  "FROM " +
		  "	OPS_ResponseDropdown RD, OPS_Respondent R " +
		  "WHERE" +
		  "	RD.QuestionId = ? AND " +
		  "	RD.RespondentId = R.RespondentId AND R.SurveyId = ? " ;

	private static final String essayRespondentCountSql =
		  "SELECT COUNT(DISTINCT(RE.RespondentId)) " +
		  "FROM " +
		  "	OPS_ResponseEssay RE, OPS_Respondent R " +
		  "WHERE" +
		  "	RE.QuestionId = ? AND RE.FieldIndex = ? AND " +
		  "	RE.RespondentId = R.RespondentId AND R.SurveyId = ? ";

	/**
	 * Ends with a trailing space after the respondent join, so the completion filter can be
	 * appended as a further AND clause.
	 */
	private static final String matrixRespondentCountSql =
		  "SELECT COUNT(DISTINCT(RM.RespondentId)) " +
		  "FROM " +
		  "	OPS_ResponseMatrix RM, OPS_Respondent R " +
		  "WHERE" +
		  "	RM.QuestionId = ? AND" +
		  "	RM.ColumnPosition = ? AND " +
		  "	RM.RowPosition = ? AND " +
		  "	RM.RespondentId = R.RespondentId ";


	/**
	 *  Gets the dropdown raw data
	 *
	 *@param  q                   question whose data is being aggregated
	 *@param  bean                the bean to put data into
	 *@param  partialIncluded     are incomplete surveys included
	 *@param  isCurrentTaken      restrict the data to the respondents of the given report
	 *@param  reportId            reportId  of the snapshot report
	 *@param  surveyId            id of the survey
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public void getDropdownRawData(Question q, ReportDropdownBean bean, boolean partialIncluded, boolean isCurrentTaken, long reportId, long surveyId)
			throws PersistenceException {
		// Collects one ReportOption2 per distinct text value, in the order the query returns them.
		ArrayList array = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		// One buffer builds both queries; it is emptied between them rather than reallocated.
		StringBuffer sbuf = new StringBuffer();

		try {
			con = ConnectionPool2.getConnection();

			//  get the report data
			if (isCurrentTaken) {
				// The report-restricted variant also joins OPS_ReportRespondent. This adds a
				// report id placeholder between the question id and the survey id, so the binding
				// below must branch the same way.
				sbuf.append("SELECT 	COUNT(*), RD.TextValue ");
				sbuf.append("FROM 	OPS_ResponseDropdown RD, OPS_ReportRespondent F, OPS_Respondent R ");
				sbuf.append("WHERE 	RD.QuestionId = ? ");
				sbuf.append("AND F.ReportId = ? ");
				sbuf.append("AND RD.RespondentId = F.RespondentId ");
				sbuf.append("AND	RD.RespondentId = R.RespondentId ");
				sbuf.append("AND	R.SurveyId = ? ");
			}
			else {
				sbuf.append(dropdownRawSql);
			}
			// CompletedDate > 0 keeps only respondents with a recorded completion time. The clause
			// refers to alias R, which both variants define.
			if (partialIncluded == false) {
				sbuf.append("AND	R.CompletedDate > 0 ");
			}
			// Grouping yields one row per distinct answer text. For example, answers Red, Red and
			// Blue give the rows (1, Blue) and (2, Red), sorted by text.
			sbuf.append("GROUP BY	RD.TextValue ");
			sbuf.append("ORDER BY	RD.TextValue ");
			ps = con.prepareStatement(sbuf.toString());
			// Indexes must match the variant chosen above: 1 is the question, then either report
			// and survey at 2 and 3, or survey alone at 2.
			ps.setLong(1, q.getQuestionId());
			if (isCurrentTaken) {
				ps.setLong(2, reportId);
				ps.setLong(3, surveyId);
			}
			else {
				ps.setLong(2, surveyId);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				ReportOption2 opt = new ReportOption2();
				opt.setCount(rs.getInt(1));
				opt.setLabel(rs.getString(2));
				array.add(opt);
			}
			// The first statement is closed before the second is prepared. Setting both references
			// to null keeps the finally block from closing them again if the second query fails.
			rs.close();
			ps.close();
			rs = null;
			ps = null;

			// With no matching responses, the bean receives an empty list, not null.
			bean.setDataArray(array);

			// Clears the first query's text so the respondent-count SQL starts from an empty
			// buffer.
			sbuf.delete(0, sbuf.length());

			// The respondent total is counted separately because the option counts are answer
			// rows. Their sum can differ from the number of distinct respondents.
			if (isCurrentTaken) {
				sbuf.append("SELECT	COUNT(DISTINCT(RD.RespondentId)) ");
				sbuf.append("FROM 	OPS_ResponseDropdown RD, OPS_Respondent R, OPS_ReportRespondent F ");
				sbuf.append("WHERE	RD.QuestionId = ? ");
				sbuf.append("AND 	F.ReportId = ? ");
				sbuf.append("AND 	RD.RespondentId = R.RespondentId ");
				sbuf.append("AND 	RD.RespondentId = F.RespondentId ");
				sbuf.append("AND		R.SurveyId = ? ");
			}
			else {
				sbuf.append(dropdownRespondentCountSql);
			}
			if (partialIncluded == false) {
				sbuf.append("AND	R.CompletedDate > 0 ");
			}
			ps = con.prepareStatement(sbuf.toString());
			ps.setLong(1, q.getQuestionId());
			if (isCurrentTaken) {
				ps.setLong(2, reportId);
				ps.setLong(3, surveyId);
			}
			else {
				ps.setLong(2, surveyId);
			}
			rs = ps.executeQuery();
			// An aggregate COUNT with no GROUP BY always returns exactly one row, so the result of
			// next() is not checked; the count is 0 when nothing matches.
			rs.next();
			int count = rs.getInt(1);
			bean.setTotalRespondentCountQuestion(count);

		}
		catch (SQLException s) {
			// The statement is passed along with the message, and callers see only
			// PersistenceException, never SQLException.
			throw new PersistenceException("ReportDropdownBeanDB.getDropdownRawData(): question " +
					q.getQuestionId() + ":" + s.toString(), ps);
		}
		finally {
			// Closes the result set, then the statement, then the connection. Each close has its
			// own try, so a failure is only logged and does not skip the later closes or hide an
			// exception already being thrown.
			if (rs !=  null) {
				try {
					rs.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getDropdownRawData()" +
							":" + "Cannot close ResultSet\n" + s.toString());
				}
			}
			if (ps !=  null) {
				try {
					ps.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getDropdownRawData()" +
							": " + "Cannot close PreparedStatement\n" + s.toString());
				}

			}
			if (con !=  null) {
				try {
					con.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getDropdownRawData()" +
							":" + "Cannot close Connection\n" + s.toString());
				}
			}
		}
	}


	/**
	 *  Gets the essay raw data
	 *
	 *@param  q                   question whose data is being aggregated
	 *@param  bean                the bean to put data into
	 *@param  field               the field index for the question
	 *@param  partialIncluded     are incomplete surveys included
	 *@param  isCurrentTaken      restrict the data to the respondents of the given report
	 *@param  reportId            reportId  of the snapshot report
	 *@param  surveyId            id of the survey
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public void getEssayRawData(Question q, ReportDropdownBean bean, int field, boolean partialIncluded, boolean isCurrentTaken, long reportId, long surveyId)
			throws PersistenceException {
		// Same two-query flow as the dropdown method, with an extra field index narrowing which
		// essay field of the question is read.
		ArrayList array = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer sbuf = new StringBuffer();

		try {
			con = ConnectionPool2.getConnection();

			if (isCurrentTaken) {
				sbuf.append("SELECT 	 COUNT(*), RET.TextValue ");
				// Response rows are joined to their text rows by ResponseEssayId, and the grouping
				// runs on that text.
				sbuf.append("FROM 	OPS_ResponseEssay RE, OPS_ResponseEssayText RET, OPS_ReportRespondent F, OPS_Respondent R ");
				sbuf.append("WHERE 	RE.QuestionId = ? ");
				sbuf.append("AND 	RE.FieldIndex = ? ");
				sbuf.append("AND 	RE.ResponseEssayId = RET.ResponseEssayId ");
				sbuf.append("AND 	F.ReportId = ? ");
				sbuf.append("AND 	RE.RespondentId = F.RespondentId ");
				sbuf.append("AND		RE.RespondentId = R.RespondentId ");
				sbuf.append("AND		R.SurveyId = ? ");
			}
			else {
				sbuf.append(essayRawSql);
			}
			if (partialIncluded == false) {
				sbuf.append("AND	R.CompletedDate > 0 ");
			}
			sbuf.append("GROUP BY	RET.TextValue ");
			sbuf.append("ORDER BY	RET.TextValue ");
			ps = con.prepareStatement(sbuf.toString());
			ps.setLong(1, q.getQuestionId());
			// The field index is always bound at position 2, so the report and survey ids shift
			// one place later than in the dropdown method.
			ps.setInt(2, field);
			if (isCurrentTaken) {
				ps.setLong(3, reportId);
				ps.setLong(4, surveyId);
			}
			else {
				ps.setLong(3, surveyId);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				ReportOption2 opt = new ReportOption2();
				opt.setCount(rs.getInt(1));
				opt.setLabel(rs.getString(2));
				array.add(opt);
			}
			// Here the list is stored before the statement is closed; the order has no effect
			// because the list is already complete.
			bean.setDataArray(array);
			rs.close();
			ps.close();
			rs = null;
			ps = null;

			sbuf.delete(0, sbuf.length());

			if (isCurrentTaken) {
				sbuf.append("SELECT 	COUNT(DISTINCT(RE.RespondentId)) ");
				sbuf.append("FROM 	OPS_ResponseEssay RE, OPS_Respondent R, OPS_ReportRespondent F ");
				sbuf.append("WHERE	RE.QuestionId = ? AND RE.FieldIndex = ? ");
				sbuf.append("AND 	F.ReportId = ? ");
				sbuf.append("AND 	RE.RespondentId = R.RespondentId ");
				sbuf.append("AND 	RE.RespondentId = F.RespondentId ");
				sbuf.append("AND		R.SurveyId = ? ");
			}
			else {
				sbuf.append(essayRespondentCountSql);
			}
			if (partialIncluded == false) {
				sbuf.append("AND	R.CompletedDate > 0 ");
			}
			// The count query's placeholder order is the same as the raw query's: question, field,
			// then report and survey or survey alone.
			ps = con.prepareStatement(sbuf.toString());
			ps.setLong(1, q.getQuestionId());
			ps.setLong(2, field);
			// Index 3 is first bound to the survey id, which suits the default query. For the
			// report-restricted query it is rebound to the report id, and the survey id moves to
			// index 4.
			ps.setLong(3, surveyId);
			if (isCurrentTaken) {
				ps.setLong(3, reportId);
				ps.setLong(4, surveyId);
			}
			rs = ps.executeQuery();
			// COUNT with no grouping always returns one row, so next() is called without a check.
			rs.next();
			int count = rs.getInt(1);
			bean.setTotalRespondentCountQuestion(count);


		}
		catch (SQLException s) {
			throw new PersistenceException("ReportDropdownBeanDB.getEssayRawData(): question " +
					q.getQuestionId() + ":" + s.toString(), ps);
		}
		finally {
			if (rs !=  null) {
				try {
					rs.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getEssayRawData()" +
							":" + "Cannot close ResultSet\n" + s.toString());
				}
			}
			if (ps !=  null) {
				try {
					ps.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getEssayRawData()" +
							": " + "Cannot close PreparedStatement\n" + s.toString());
				}

			}
			if (con !=  null) {
				try {
					con.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getEssayRawData()" +
							":" + "Cannot close Connection\n" + s.toString());
				}
			}
		}
	}


	/**
	 *  Gets the matrix raw data
	 *
	 *@param  q                   question whose data is being aggregated
	 *@param  bean                the bean to put data into
	 *@param  row                 value matched against the column position
	 *@param  col                 value matched against the row position
	 *@param  partialIncluded     are incomplete surveys included
	 *@param  isCurrentTaken      restrict the data to the respondents of the given report
	 *@param  reportId            reportId  of the snapshot report
	 *@exception  PersistenceException  if the database access fails
	 */
	@Override
	public void getMatrixRawData(Question q, ReportDropdownBean bean, int row, int col, boolean partialIncluded, boolean isCurrentTaken, long reportId)
			throws PersistenceException {
		// Follows the same two-query flow, with rows selected by question, column position and row
		// position, and with no survey filter in either variant.
		ArrayList array = new ArrayList();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection con = null;
		StringBuffer sbuf = new StringBuffer();

		try {
			con = ConnectionPool2.getConnection();

			// The report-restricted matrix query joins OPS_ReportRespondent but has no survey
			// condition, so it has four placeholders, not five.
			if (isCurrentTaken) {
				sbuf.append("SELECT 	COUNT(*), RMT.TextValue ");
				sbuf.append("FROM 	OPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_ReportRespondent F, OPS_Respondent R ");
				sbuf.append("WHERE	RM.QuestionId = ? ");
				sbuf.append("AND 	RM.ColumnPosition = ? ");
				sbuf.append("AND 	RM.RowPosition = ? ");
				sbuf.append("AND		RM.ResponseMatrixId = RMT.ResponseMatrixId ");
				sbuf.append("AND 	F.ReportId = ? ");
				sbuf.append("AND 	RM.RespondentId = F.RespondentId ");
				sbuf.append("AND		RM.RespondentId = R.RespondentId ");
			}
			else {
				sbuf.append(matrixRawSql);
			}
			if (partialIncluded == false) {
				sbuf.append("AND	R.CompletedDate > 0 ");
			}
			sbuf.append("GROUP BY	RMT.TextValue ");
			sbuf.append("ORDER BY	RMT.TextValue ");
			ps = con.prepareStatement(sbuf.toString());
			ps.setLong(1, q.getQuestionId());
			// The row argument fills the ColumnPosition placeholder and col fills RowPosition, as
			// the SQL text orders them.
			ps.setInt(2, row);
			ps.setInt(3, col);
			// Only the report-restricted variant has a fourth placeholder, so the default query
			// binds just three values.
			if (isCurrentTaken) {
				ps.setLong(4, reportId);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				ReportOption2 opt = new ReportOption2();
				opt.setCount(rs.getInt(1));
				opt.setLabel(rs.getString(2));
				array.add(opt);
			}
			bean.setDataArray(array);
			rs.close();
			ps.close();
			rs = null;
			ps = null;

			sbuf.delete(0, sbuf.length());

			// The completion filter appended below relies on alias R, which this variant joins
			// through OPS_Respondent.
			if (isCurrentTaken) {
				sbuf.append("SELECT 	COUNT(DISTINCT(RM.RespondentId))");
				sbuf.append("FROM 	OPS_ResponseMatrix RM, OPS_Respondent R, OPS_ReportRespondent F ");
				sbuf.append("WHERE	RM.QuestionId = ? ");
				sbuf.append("AND		RM.ColumnPosition = ? ");
				sbuf.append("AND 	RM.RowPosition = ? ");
				sbuf.append("AND 	F.ReportId = ? ");
				sbuf.append("AND 	RM.RespondentId = R.RespondentId ");
				sbuf.append("AND 	RM.RespondentId = F.RespondentId ");
			}
			else {
				sbuf.append(matrixRespondentCountSql);
			}
			if (partialIncluded == false) {
				sbuf.append("AND	R.CompletedDate > 0 ");
			}
			// Binds the same values as the raw query, but through setLong instead of setInt.
			ps = con.prepareStatement(sbuf.toString());
			ps.setLong(1, q.getQuestionId());
			ps.setLong(2, row);
			ps.setLong(3, col);
			if (isCurrentTaken) {
				ps.setLong(4, reportId);
			}
			// The single aggregate row gives the distinct respondent count stored on the bean.
			rs = ps.executeQuery();
			rs.next();
			int count = rs.getInt(1);
			bean.setTotalRespondentCountQuestion(count);
		}
		catch (SQLException s) {
			throw new PersistenceException("ReportDropdownBeanDB.getEssayRawData(): question " +
					q.getQuestionId() + ":" + s.toString(), ps);
		}
		finally {
			if (rs !=  null) {
				try {
					rs.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getEssayRawData()" +
							":" + "Cannot close ResultSet\n" + s.toString());
				}
			}
			if (ps !=  null) {
				try {
					ps.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getEssayRawData()" +
							": " + "Cannot close PreparedStatement\n" + s.toString());
				}

			}
			if (con !=  null) {
				try {
					con.close();
				}
				catch (SQLException s) {
					log.warn("ReportDropdownBeanDB.getEssayRawData()" +
							":" + "Cannot close Connection\n" + s.toString());
				}
			}
		}
	}

}
