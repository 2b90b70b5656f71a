/*
 * Builds one COUNT(DISTINCT) query for a question field and adds the report join and the
 * completion filter only when asked. It then binds the parameters in the order those clauses were
 * added and writes the single result into the bean.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Counts the respondents who checked an in-text checkbox field. A checked box is stored as an
 * OPS_ResponseEssay row of the field index with no text or number row.
 */
public class ReportCountBeanDB {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportCountBeanDB");

	/**
	 * Sets the count of the bean to the number of respondents with a response for the field.
	 *
	 *@param  question         question holding the tag field
	 *@param  field            index of the tag field
	 *@param  bean             the bean to put the count into
	 *@param  partialIncluded  are incomplete respondents included
	 *@param  isCurrentTaken   restrict the count to the respondents of the given report
	 *@param  reportId         report whose respondents are counted when isCurrentTaken is set
	 *@exception  PersistenceException  if the database access fails
	 */
	public void fill(Question question, int field, ReportCountBean bean, boolean partialIncluded, boolean isCurrentTaken, long reportId)
			throws PersistenceException {
		// Example: isCurrentTaken true and partialIncluded false give the OPS_ReportRespondent
		// join, the placeholders question id, field and reportId, and the CompletedDate > 0 test.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(DISTINCT(RE.RespondentId)) FROM OPS_ResponseEssay RE, OPS_Respondent R ");
		if (isCurrentTaken) {
			sql.append(", OPS_ReportRespondent F ");
		}
		sql.append("WHERE RE.QuestionId = ? AND RE.FieldIndex = ? AND RE.RespondentId = R.RespondentId ");
		if (isCurrentTaken) {
			// This third placeholder exists only with isCurrentTaken, so the binding below must
			// follow the same condition.
			sql.append("AND F.ReportId = ? AND RE.RespondentId = F.RespondentId ");
		}
		if (!partialIncluded) {
			// This clause adds no placeholder, so it leaves the parameter count unchanged.
			sql.append("AND R.CompletedDate > 0 ");
		}
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = ConnectionPool2.getConnection();
			ps = con.prepareStatement(sql.toString());
			ps.setLong(1, question.getQuestionId());
			ps.setInt(2, field);
			if (isCurrentTaken) {
				ps.setLong(3, reportId);
			}
			rs = ps.executeQuery();
			// COUNT returns one row even when nothing matches, giving 0; the 0 fallback covers an
			// empty result set.
			bean.setCount(rs.next() ? rs.getLong(1) : 0);
		}
		catch (SQLException s) {
			throw new PersistenceException("ReportCountBeanDB.fill(): question " + question.getQuestionId() + ":" + s.toString(), ps);
		}
		finally {
			// Closes in the reverse order of opening; a close failure is logged, not thrown.
			try {
				if (rs != null) rs.close();
				if (ps != null) ps.close();
				if (con != null) con.close();
			}
			catch (SQLException s) {
				log.warn("ReportCountBeanDB.fill(): cannot close database resources\n" + s.toString());
			}
		}
	}
}
