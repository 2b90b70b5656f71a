/*
 * Persists a survey's quota trees in OPS_Quota, where each row names its parent in QuotaParentId
 * and its top-level quota in QuotaAncestorId. loadQuotas reads the flat rows and sizes each
 * question quota's slots from the survey's question. It then rebuilds the trees with arrangeTree
 * and findChildIndex. insert writes a tree top-down with fresh ids; update, deleteSubQuotas and
 * deleteQuotas replace or remove stored quotas. updateCurrentValues walks a loaded tree, pushing
 * one response filter per level onto a ResponseQueryBuilder and counting matching responses at
 * limited leaves.
 */
package com.bridalix.survey.database;

import app.survey.store.ResponseQueryBuilder;

import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Loads and deletes the quotas of a survey (OPS_Quota). A quota on a question has one sub-quota
 * slot per answer value; stored sub-quotas name their parent in QuotaParentId and their slot in
 * QuotaIndex. A null connection makes a method open and close its own.
 */
public class QuotaStore {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.QuotaStore");

	private static final String insertSql = "INSERT INTO OPS_Quota (QuotaId, QuotaIndex, QuotaLimit, GroupIndex, GroupName, QuestionNo, "
			+ "QuotaType, QuotaTargetIndex1, QuotaTargetIndex2, CreatedDate, UpdatedDate, QuotaParentId, QuotaAncestorId, SurveyId) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String selectChildIdsSql = "SELECT QuotaId FROM OPS_Quota WHERE QuotaParentId = ?";
	private static final String deleteByIdSql = "DELETE FROM OPS_Quota WHERE QuotaId = ? ";
	private static final String selectBySurveySql = "SELECT QuotaId, QuotaIndex, QuotaLimit, GroupIndex, GroupName, QuestionNo, "
			+ "QuotaType, QuotaTargetIndex1, QuotaTargetIndex2, QuotaParentId, QuotaAncestorId FROM OPS_Quota WHERE "
			+ "SurveyId = ? ORDER BY QuotaAncestorId, QuotaParentId";
	private static final String deleteBySurveySql = "DELETE FROM OPS_Quota WHERE SurveyId = ? ";

	/**
	 * Returns the quota tree of the survey, or null when it has none. A quota that names a
	 * question past the last one makes every quota of the survey deleted, and null is returned.
	 */
	public QuestionGroupList loadQuotas(Survey2 survey, Connection conn) throws PersistenceException {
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

			QuestionGroupList tempQuotaList = new QuestionGroupList();
			boolean deleteQuotas = false;
			while (rs.next()) {
				// Column 6 (QuestionNo) is held as groupSize, column 4 (GroupIndex) as parentId
				// and column 3 (QuotaLimit) as displayOrder. insert writes each back to the same
				// column.
				QuestionGroup quota = new QuestionGroup(rs.getLong(10), rs.getLong(11), rs.getInt(2));
				quota.setQuotaId(rs.getLong(1));
				quota.setDisplayOrder(rs.getInt(3));
				quota.setParentId(rs.getInt(4));
				quota.setGroupName(rs.getString(5));
				quota.setGroupSize(rs.getInt(6));
				quota.setDepth(rs.getInt(7));
				quota.setMaxDepth(rs.getInt(8));
				quota.setMinRows(rs.getInt(9));

				// A groupSize of 0 names no question and gives no slots. Example: in a survey of 8
				// questions, a groupSize of 9 triggers deletion.
				if (0 < quota.getGroupSize()) {
					if (survey.getQuestionCount() < quota.getGroupSize()) {
						log.warn("QuotaStore.loadQuotas(): quota " + quota.getQuotaId() + " of survey " + survey.getSurveyId()
								+ " names question " + quota.getGroupSize() + " past the last one; the quotas are deleted");
						deleteQuotas = true;
						// The remaining rows are left unread; the result set is closed just below.
						break;
					}
					int subQuotas = subQuotaCount(survey, quota.getGroupSize());
					if (0 < subQuotas) {
						quota.createSubGroups(subQuotas);
					}
				}
				tempQuotaList.addGroup(quota);
			}
			// Closed here, before the same connection may be reused by deleteQuotas; nulling them
			// keeps finally from closing them again.
			rs.close();
			rs = null;
			ps.close();
			ps = null;

			if (deleteQuotas) {
				// Runs on the connection already in hand; a borrowed one is closed by finally
				// after the delete.
				deleteQuotas(survey.getSurveyId(), conn);
				return null;
			}
			if (tempQuotaList.size() == 0) {
				return null;
			}

			// Parents come before their children (ORDER BY ancestor, parent), so the first entry
			// left is always a top-level quota.
			QuestionGroupList quotaList = new QuestionGroupList();
			// Each top-level quota's level is replaced by its position, so the first tree gets 0,
			// the next 1, and so on.
			int index = 0;
			while (0 < tempQuotaList.size()) {
				QuestionGroup quota = tempQuotaList.getGroup(0);
				arrangeTree(quota, tempQuotaList);
				quotaList.addGroup(quota);
				quota.setLevel(index++);
				// removeGroupAt(0) drops the root, and removeNullGroups drops the descendants
				// arrangeTree moved out, so index 0 is the next top-level quota.
				tempQuotaList.removeGroupAt(0);
				tempQuotaList.removeNullGroups();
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

	/**
	 * Stores the quota and then its whole sub-quota tree under new ids (sequence 78). A top-level
	 * quota (parent 0) is its own ancestor; a quota with sub-quotas keeps no limit of its own.
	 */
	public void insert(QuestionGroup quota, long surveyId, Connection conn) throws PersistenceException {
		PreparedStatement stmt = null;
		boolean closeConn = false;
		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPool2.getConnection();
			}
			// Ids come from sequence 78 on the same connection as the insert.
			long quotaId = SequenceManager.nextIdWithConnection(conn, 78);
			quota.setQuotaId(quotaId);
			// minId holds the parent id and maxId the ancestor id (columns 12 and 13). A parent of
			// 0 makes the quota its own ancestor.
			if (quota.getMinId() == 0)
				quota.setMaxId(quotaId);
			if (quota.getSubGroups() != null)
				quota.setDisplayOrder(0);

			stmt = conn.prepareStatement(insertSql);
			stmt.setLong(1, quotaId);
			stmt.setInt(2, quota.getLevel());
			stmt.setInt(3, quota.getDisplayOrder());
			stmt.setInt(4, quota.getParentId());
			stmt.setString(5, quota.getGroupName());
			stmt.setInt(6, quota.getGroupSize());
			stmt.setInt(7, quota.getDepth());
			stmt.setInt(8, quota.getMaxDepth());
			stmt.setInt(9, quota.getMinRows());
			// CreatedDate is epoch milliseconds; UpdatedDate starts at 0.
			stmt.setLong(10, System.currentTimeMillis());
			stmt.setLong(11, 0L);
			stmt.setLong(12, quota.getMinId());
			stmt.setLong(13, quota.getMaxId());
			stmt.setLong(14, surveyId);
			if (stmt.executeUpdate() != 1)
				throw new PersistenceException(2, "QuotaStore.insert(): quota " + quotaId + " of survey " + surveyId + " has not been stored");
			// Closed before recursing, so no statement stays open while children are inserted, and
			// finally does not close it twice.
			stmt.close();
			stmt = null;

			QuestionGroupList quotaList = quota.getSubGroups();
			if (quotaList == null)
				return;
			// Null slots have no sub-quota and are skipped. Each child takes this quota's new id
			// as parent and its ancestor, and shares conn, so a borrowed connection serves the
			// whole tree and only the outermost call closes it.
			for (int i = 0; i < quotaList.size(); i++) {
				QuestionGroup subQuota = quotaList.getGroup(i);
				if (subQuota != null) {
					subQuota.setMaxId(quota.getMaxId());
					subQuota.setMinId(quota.getQuotaId());
					insert(subQuota, surveyId, conn);
				}
			}
		} catch (SQLException ex) {
			throw new PersistenceException("QuotaStore.insert(): survey " + surveyId + ", parent " + quota.getMinId() + ": " + ex.toString(), stmt);
		} finally {
			if (stmt != null) {
				try { stmt.close(); } catch (Exception e) { log.warn("QuotaStore.insert(): Cannot close PreparedStatement\n" + e.getMessage()); }
			}
			if (closeConn && conn != null) {
				try { conn.close(); } catch (Exception e) { log.warn("QuotaStore.insert(): Cannot close Connection\n" + e.getMessage()); }
			}
		}
	}

	/**
	 * Removes the stored quota and its descendants, then stores the tree again under new ids.
	 */
	public void update(QuestionGroup quota, long surveyId, Connection conn) throws PersistenceException {
		// Deletes under the old id before insert assigns new ones. A quota whose id is 0 deletes
		// nothing and is simply inserted.
		deleteSubQuotas(quota.getQuotaId(), conn);
		insert(quota, surveyId, conn);
	}

	/**
	 * Deletes the descendants and then the quota itself; an id of 0 deletes nothing.
	 */
	public void deleteSubQuotas(long quotaId, Connection conn) throws PersistenceException {
		if (quotaId == 0) {
			return;
		}
		// Children are removed first, so no row is deleted while rows naming it as parent remain.
		LongList childIds = DatabaseUtils.loadIdsLimited(conn, selectChildIdsSql, quotaId, 20);
		for (int i = 0; i < childIds.size(); i++) {
			deleteSubQuotas(childIds.get(i).longValue(), conn);
		}
		try {
			DatabaseUtils.updateForId(conn, deleteByIdSql, quotaId);
		} catch (SQLException ex) {
			throw new PersistenceException(2, "QuotaStore.deleteSubQuotas(): quota " + quotaId + ": " + ex.toString());
		}
	}

	/**
	 * Walks the tree depth first, adding one response filter per level to the builder, and counts
	 * the responses at each leaf with a limit. A quotaId other than 0 counts only that leaf.
	 */
	public void updateCurrentValues(QuestionGroup quota, ResponseQueryBuilder responseQueryBuilder, Survey2 survey, Connection conn, long quotaId)
			throws PersistenceException {
		QuestionGroupList quotaList = quota.getSubGroups();
		if (quotaList == null) {
			// Only leaves with a limit above 0 are counted; with a quotaId filter, every other
			// leaf returns here.
			if (0 < quota.getDisplayOrder()) {
				if (0 != quotaId && quotaId != quota.getQuotaId()) {
					return;
				}
				PreparedStatement stmt = null;
				ResultSet rs = null;
				boolean closeConn = false;
				try {
					// conn is a parameter copy, so when it is null each counted leaf borrows and
					// closes its own connection.
					if (conn == null) {
						closeConn = true;
						conn = ConnectionPool2.getConnection();
					}
					stmt = responseQueryBuilder.createStatement(conn);
					rs = stmt.executeQuery();
					// The first column of the builder's query is taken as the count; no row leaves
					// the row number unchanged.
					if (rs.next()) {
						quota.setRowNumber(rs.getInt(1));
					}
				} catch (SQLException ex) {
					throw new PersistenceException(2, "QuotaStore.updateCurrentValues(): quota " + quota.getQuotaId() + ": " + ex.getMessage());
				} finally {
					if (rs != null) {
						try { rs.close(); } catch (Exception e) { log.warn("QuotaStore.updateCurrentValues(): Cannot close ResultSet\n" + e.getMessage()); }
					}
					if (stmt != null) {
						try { stmt.close(); } catch (Exception e) { log.warn("QuotaStore.updateCurrentValues(): Cannot close PreparedStatement\n" + e.getMessage()); }
					}
					if (closeConn && conn != null) {
						try { conn.close(); } catch (Exception e) { log.warn("QuotaStore.updateCurrentValues(): Cannot close Connection\n" + e.getMessage()); }
					}
				}
			}
			return;
		}
		for (int i = 0; i < quotaList.size(); i++) {
			QuestionGroup subQuota = quotaList.getGroup(i);
			if (subQuota == null) {
				continue;
			}
			// The parent's groupSize is the question number whose answers split this level, as in
			// loadQuotas.
			Question question = survey.getQuestion(quota.getGroupSize());
			int questionType = question.getQuestionType();
			ArrayList<Object> params = new ArrayList<Object>();
			// A group quota (group index = its own index) collects the values of all its group
			// members; the other members are covered by it and skipped.
			if (-1 < subQuota.getParentId() && subQuota.getParentId() != subQuota.getLevel()
					&& (questionType == Question.QUESTION_RATING || questionType == Question.QUESTION_MULTIPLE || questionType == Question.QUESTION_DROPDOWN)) {
				continue;
			}
			for (int j = 0; j < quotaList.size(); j++) {
				QuestionGroup member = quotaList.getGroup(j);
				// With group index -1 only the sub-quota's own slot adds a value. Otherwise every
				// slot sharing its group index does; for example, slots 2 and 4 both in group 2
				// add two values to one filter.
				boolean inGroup = -1 < subQuota.getParentId() ? member != null && member.getParentId() == subQuota.getParentId() : j == i;
				if (!inGroup) {
					continue;
				}
				// Example for type 1 with levels 1 to 5 (6 slots): slot 0 gives -1 and slot 3
				// gives 3. With levels 0 to 4, slot 3 gives 2.
				if (questionType == 1) {
					// Rating value j is stored as j - 1 when the scale starts at 0; slot 0 is the
					// "not applicable" answer.
					if (0 == j || ((QuestionRating) question).getRatingStartLevel() == 0)
						params.add(new Integer(j - 1));
					else
						params.add(new Integer(j));
				} else if (questionType == 3) {
					// Type 3 uses the slot index itself; type 5 uses the item value of the
					// dropdown item at that slot.
					params.add(new Integer(j));
				} else if (questionType == 5) {
					params.add(((DropdownItem) ((QuestionDropdown) question).getDropdown().getDropdownItems().get(j)).getItemValue());
				}
			}
			// Pushed before recursing and popped after, so each sibling is counted under its
			// ancestors' filters only.
			responseQueryBuilder.push(questionType, question.getQuestionId(), params);
			updateCurrentValues(subQuota, responseQueryBuilder, survey, conn, quotaId);
			responseQueryBuilder.pop();
		}
	}

	/**
	 * Removes every quota row of the survey in one statement, at any depth; any exception is
	 * rethrown with code 2.
	 */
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
			// Only loadQuotas calls this, so failures are reported under its name.
			throw new PersistenceException(2, "QuotaStore.loadQuotas(): question " + questionNo + ": " + e.toString());
		}
		if (question instanceof QuestionRating) {
			QuestionRating rating = (QuestionRating) question;
			// Example: levels 1 to 5 give 5 - 1 + 2 = 6 slots, slot 0 being "not applicable" and
			// slots 1 to 5 the values.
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
	private void arrangeTree(QuestionGroup quota, QuestionGroupList quotaList) {
		int index;
		// The scan restarts after each move. Every child found is nulled in the flat list, so the
		// loop ends, and its own children are pulled before the next sibling.
		while ((index = findChildIndex(quotaList, quota.getQuotaId())) != -1) {
			QuestionGroup subQuota = quotaList.getGroup(index);
			quotaList.setGroup(index, null);
			// The child goes into the slot given by its QuotaIndex. That slot must already exist,
			// created by createSubGroups in loadQuotas.
			quota.getSubGroups().setGroup(subQuota.getLevel(), subQuota);
			arrangeTree(subQuota, quotaList);
		}
	}

	/**
	 * Returns the position of the first non-null entry whose minId (its parent id) matches, or -1
	 * when none does.
	 */
	private int findChildIndex(QuestionGroupList quotaList, long parentId) {
		for (int i = 0; i < quotaList.size(); i++) {
			QuestionGroup quota = quotaList.getGroup(i);
			if (quota != null && quota.getMinId() == parentId) {
				return i;
			}
		}
		return -1;
	}
}
