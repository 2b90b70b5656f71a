package com.bridalix.survey.database;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Quota;
import com.bridalix.survey.business.QuotaList;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads and deletes the quotas of a survey (OPS_Quota). A quota on a question has one sub-quota
 * slot per answer value; stored sub-quotas name their parent in QuotaParentId and their slot in
 * QuotaIndex. A null connection makes a method open and close its own.
 */
public class QuotaStore {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuotaStore");

	private static final String selectBySurveySql = "SELECT QuotaId, QuotaIndex, QuotaLimit, GroupIndex, GroupName, QuestionNo, "
			+ "QuotaType, QuotaTargetIndex1, QuotaTargetIndex2, QuotaParentId, QuotaAncestorId FROM OPS_Quota WHERE "
			+ "SurveyId = ? ORDER BY QuotaAncestorId, QuotaParentId";
	private static final String deleteBySurveySql = "DELETE FROM OPS_Quota WHERE SurveyId = ? ";

	/**
	 * Returns the quota tree of the survey, or null when it has none. A quota that names a
	 * question past the last one makes every quota of the survey deleted, and null is returned.
	 */
	public QuotaList loadQuotas(Survey2 survey, Connection conn) throws PersistenceException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean closeConn = false;
		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPool2.getConnection();
			}
			ps = conn.prepareStatement(selectBySurveySql);
			ps.setLong(1, survey.getSurveyId());
			rs = ps.executeQuery();

			QuotaList tempQuotaList = new QuotaList();
			boolean deleteQuotas = false;
			while (rs.next()) {
				Quota quota = new Quota(rs.getLong(10), rs.getLong(11), rs.getInt(2));
				quota.setQuotaId(rs.getLong(1));
				quota.setQuotaLimit(rs.getInt(3));
				quota.setGroupIndex(rs.getInt(4));
				quota.setGroupName(rs.getString(5));
				quota.setQuestionNumber(rs.getInt(6));
				quota.setQuotaType(rs.getInt(7));
				quota.setQuotaTargetIndex1(rs.getInt(8));
				quota.setQuotaTargetIndex2(rs.getInt(9));

				if (0 < quota.getQuestionNumber()) {
					if (survey.getQuestionCount() < quota.getQuestionNumber()) {
						log.warn("QuotaStore.loadQuotas(): quota " + quota.getQuotaId() + " of survey " + survey.getSurveyId()
								+ " names question " + quota.getQuestionNumber() + " past the last one; the quotas are deleted");
						deleteQuotas = true;
						break;
					}
					int subQuotas = subQuotaCount(survey, quota.getQuestionNumber());
					if (0 < subQuotas) {
						quota.initializeSubQuotas(subQuotas);
					}
				}
				tempQuotaList.add(quota);
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			if (deleteQuotas) {
				deleteQuotas(survey.getSurveyId(), conn);
				return null;
			}
			if (tempQuotaList.size() == 0) {
				return null;
			}

			// Parents come before their children (ORDER BY ancestor, parent), so the first entry
			// left is always a top-level quota.
			QuotaList quotaList = new QuotaList();
			int index = 0;
			while (0 < tempQuotaList.size()) {
				Quota quota = tempQuotaList.get(0);
				arrangeTree(quota, tempQuotaList);
				quotaList.add(quota);
				quota.setQuotaIndex(index++);
				tempQuotaList.removeWithoutUpdateIndices(0);
				tempQuotaList.deleteEmptyEntries();
			}
			return quotaList;
		} catch (SQLException ex) {
			throw new PersistenceException("QuotaStore.loadQuotas(): survey " + survey.getSurveyId() + ": " + ex.toString(), ps);
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (Exception e) { log.warn("QuotaStore.loadQuotas(): Cannot close ResultSet\n" + e.getMessage()); }
			}
			if (ps != null) {
				try { ps.close(); } catch (Exception e) { log.warn("QuotaStore.loadQuotas(): Cannot close PreparedStatement\n" + e.getMessage()); }
			}
			if (closeConn && conn != null) {
				try { conn.close(); } catch (Exception e) { log.warn("QuotaStore.loadQuotas(): Cannot close Connection\n" + e.getMessage()); }
			}
		}
	}

	public void deleteQuotas(long surveyId, Connection conn) throws PersistenceException {
		try {
			DatabaseUtils.updateForId(conn, deleteBySurveySql, surveyId);
		} catch (Exception ex) {
			throw new PersistenceException(2, "QuotaStore.deleteQuotas(): survey " + surveyId + ": " + ex.toString());
		}
	}

	/**
	 * One slot per answer value: rating levels plus one for the "not applicable" answer, options
	 * of a multiple choice, items of a dropdown; 0 for other questions.
	 */
	private int subQuotaCount(Survey2 survey, int questionNo) throws PersistenceException {
		Question question;
		try {
			question = survey.getQuestion(questionNo);
		} catch (Exception e) {
			throw new PersistenceException(2, "QuotaStore.loadQuotas(): question " + questionNo + ": " + e.toString());
		}
		if (question instanceof QuestionRating) {
			QuestionRating rating = (QuestionRating) question;
			return rating.getRatingLevel() - rating.getRatingStartLevel() + 2;
		} else if (question instanceof QuestionMultiple) {
			return ((QuestionMultiple) question).getOptionCount();
		} else if (question instanceof QuestionDropdown) {
			return ((QuestionDropdown) question).getDropdown().getDropdownItems().size();
		}
		return 0;
	}

	/**
	 * Moves every descendant of quota from the flat list into its parent's slot (QuotaIndex),
	 * leaving null in the flat list.
	 */
	private void arrangeTree(Quota quota, QuotaList quotaList) {
		int index;
		while ((index = findChildIndex(quotaList, quota.getQuotaId())) != -1) {
			Quota subQuota = quotaList.get(index);
			quotaList.set(index, null);
			quota.getQuotaList().set(subQuota.getQuotaIndex(), subQuota);
			arrangeTree(subQuota, quotaList);
		}
	}

	private int findChildIndex(QuotaList quotaList, long parentId) {
		for (int i = 0; i < quotaList.size(); i++) {
			Quota quota = quotaList.get(i);
			if (quota != null && quota.getQuotaParentId() == parentId) {
				return i;
			}
		}
		return -1;
	}
}
