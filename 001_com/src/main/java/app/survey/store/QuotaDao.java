/*
 * Stores survey quota trees in the OPS_Quota table and rebuilds them from it. insert writes one
 * row per quota and recurses into its QuotaList, handing each child the new parent id and the
 * shared ancestor id. loadQuotas reads a survey's rows, checks each quota's question and sizes its
 * sub-quota list, then uses arrangeTree and findChildIndex to turn the flat rows into trees. When
 * counting is enabled, updateCurrentValues walks each tree, pushing response filters onto a
 * ResponseQueryBuilder level by level and counting matches at the leaves. delete clears a quota's
 * stored subtree and then writes the in-memory tree again through insert.
 */
package app.survey.store;

import errors.SurveyException;
import app.survey.text.StringTable;

import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Quota;
import com.bridalix.survey.business.QuotaList;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyIssue;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class QuotaDao {

	/**
	 * Shared by all instances and used only to warn when closing a result set, statement or
	 * connection fails.
	 */
	protected static Logger logger = Logger.getLogger(StringTable.get(291115));

	// SQL statements
	private static final String INSERT_SQL = "INSERT INTO OPS_Quota " + "(QuotaId, QuotaIndex, QuotaLimit, GroupIndex, GroupName, QuestionNo, "
			+ "QuotaType, QuotaTargetIndex1, QuotaTargetIndex2, CreatedDate, UpdatedDate, QuotaParentId, QuotaAncestorId, SurveyId) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Ordering by ancestor and then parent keeps each tree's rows together, and the top-level row
	 * (parent 0) sorts first within its tree.
	 */
	private static final String SELECT_BY_SURVEY_SQL = "SELECT QuotaId, QuotaIndex, QuotaLimit, GroupIndex, GroupName, QuestionNo, "
			+ "QuotaType, QuotaTargetIndex1, QuotaTargetIndex2, QuotaParentId, QuotaAncestorId FROM OPS_Quota WHERE "
			+ "SurveyId = ? ORDER BY QuotaAncestorId, QuotaParentId";
	private static final String SELECT_CHILD_IDS_SQL = "SELECT QuotaId FROM OPS_Quota WHERE QuotaParentId = ?";
	private static final String DELETE_BY_ID_SQL = "DELETE FROM OPS_Quota WHERE QuotaId = ? ";
	private static final String DELETE_BY_SURVEY_SQL = "DELETE FROM OPS_Quota WHERE SurveyId = ? ";

	public QuotaDao() {
	}

	/**
	 * Writes the quota and, depth first, every non-null entry of its QuotaList, with q as the
	 * survey id. When conn is null, a pooled connection is opened here and passed down to the
	 * recursive calls. Those calls therefore see a non-null connection and never close it, so only
	 * the outermost call releases it.
	 */
	public void insert(Quota quota, long q, Connection conn) throws SurveyException {
		PreparedStatement stmt = null;
		boolean closeConn = false;

		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// Set quotaId
			long quotaId = SequenceGenerator.nextId(conn, 78);
			// The new id is written back into the object so that children can take it as their
			// parent id and the caller can see the stored id.
			quota.setQuotaId(quotaId);
			// A top-level quota is its own ancestor
			if (quota.getQuotaParentId() == 0)
				quota.setQuotaAncestorId(quotaId);
			// Fix quota limit if there is a QuotaList present
			if (quota.getQuotaList() != null)
				quota.setQuotaLimit(0);

			// A quota that owns a QuotaList has already had its limit forced to 0, so only leaf
			// quotas store a real limit.
			stmt = conn.prepareStatement(INSERT_SQL);
			stmt.setLong(1, quotaId);
			stmt.setInt(2, quota.getQuotaIndex());
			stmt.setInt(3, quota.getQuotaLimit());
			stmt.setInt(4, quota.getGroupIndex());
			stmt.setString(5, quota.getGroupName());
			stmt.setInt(6, quota.getQuestionNumber());
			stmt.setInt(7, quota.getQuotaType());
			stmt.setInt(8, quota.getQuotaTargetIndex1());
			stmt.setInt(9, quota.getQuotaTargetIndex2());
			// CreatedDate is stored as epoch milliseconds, and UpdatedDate starts at 0 for a new
			// row.
			stmt.setLong(10, System.currentTimeMillis());
			stmt.setLong(11, 0L);
			stmt.setLong(12, quota.getQuotaParentId());
			stmt.setLong(13, quota.getQuotaAncestorId());
			stmt.setLong(14, q);
			// Any count other than exactly one affected row is raised as error code 2, with the
			// survey, quota, parent and ancestor ids in the message.
			if (stmt.executeUpdate() != 1)
				throw new SurveyException(2, StringTable.get(292408) + q + StringTable.get(292458) + quotaId + StringTable.get(292469) + quota.getQuotaParentId()
						+ StringTable.get(292486) + quota.getQuotaAncestorId());

			// The statement is closed and nulled before recursing, so each nested insert does not
			// keep it open and finally does not close it a second time.
			stmt.close();
			stmt = null;

			QuotaList quotaList = quota.getQuotaList();
			if (quotaList == null)
				return;
			for (int i = 0; i < quotaList.size(); i++) {
				Quota q1 = quotaList.get(i);
				if (q1 != null) {
					// Children take the parent's ancestor id, which for a top-level parent is that
					// parent's own id, so a whole tree shares one ancestor id.
					q1.setQuotaAncestorId(quota.getQuotaAncestorId());
					q1.setQuotaParentId(quota.getQuotaId());
					insert(q1, q, conn);
				}
			}
		} catch (SQLException ex) {
			// The statement is attached to the exception, and the message carries the ids known at
			// the point of failure.
			throw new SurveyException(StringTable.get(292598) + q + StringTable.get(292469) + quota.getQuotaParentId() + StringTable.get(292486) + quota.getQuotaAncestorId()
					+ StringTable.get(292628) + ex.getMessage(), stmt);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.warn(StringTable.get(292505) + e.getMessage());
				}
			}
			// The connection is closed only when this call opened it, and never when the caller
			// supplied it.
			if (closeConn && conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.get(292555) + e.getMessage());
				}
			}
		}
	}

	/**
	 * Returns the survey's quota trees with their indices renumbered from 0, or null when there
	 * are no rows. It also returns null after a row refers to a question past the end of the
	 * survey. In that case a SurveyIssue is added to the survey and every stored quota of the
	 * survey is deleted.
	 */
	public QuotaList loadQuotas(Survey q, Connection conn) throws SurveyException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean closeConn = false;
		try {
			if (conn == null) {
				closeConn = true;
				conn = ConnectionPoolManager.openConnection();
			}

			// Create statement and execute query
			ps = conn.prepareStatement(StringTable.get(292031));
			ps.setLong(1, q.getSurveyId());
			rs = ps.executeQuery();

			// Fill temporary quota list from result set
			QuotaList tempQuotaList = new QuotaList();
			QuotaList quotaList = new QuotaList();
			Quota quota = null;
			boolean deleteQuotas = false;
			while (rs.next()) {
				// The constructor receives the parent id (column 10), the ancestor id (column 11)
				// and the quota index (column 2).
				quota = new Quota(rs.getLong(10), rs.getLong(11), rs.getInt(2));
				quota.setQuotaId(rs.getLong(1));
				quota.setQuotaLimit(rs.getInt(3));
				quota.setGroupIndex(rs.getInt(4));
				quota.setGroupName(rs.getString(5));
				quota.setQuestionNumber(rs.getInt(6));
				quota.setQuotaType(rs.getInt(7));
				quota.setQuotaTargetIndex1(rs.getInt(8));
				quota.setQuotaTargetIndex2(rs.getInt(9));

				// If a question number is set, validate that the question
				// can be used in a quota and create empty sub-quotas
				if (0 < quota.getQuestionNumber()) {
					// For example, a survey with 8 questions and a quota on question 9 takes this
					// branch.
					if (q.getQuestionCount() < quota.getQuestionNumber()) {
						// Requested question number is greater than the last
						// question in the survey
						q.addItem(new SurveyIssue(6, "", StringTable.get(292260), false));
						deleteQuotas = true;
						// The remaining rows are not read, because the survey's quotas are all
						// deleted below.
						break;
					}
					Question question = q.getQuestion(quota.getQuestionNumber());
					// It stays -1 for any question type other than these three, so such a quota
					// gets no sub-quota list.
					int numberOfSubQuotas = -1;
					if (question instanceof QuestionRating) {
						QuestionRating ratingQ = (QuestionRating) question;
						// For example, a rating from 1 to 5 gives 5 sub-quotas, plus one more for
						// remarks, so 6.
						numberOfSubQuotas = ratingQ.getMaxValue() - ratingQ.getMinValue() + 1;
						// Leave room for a remarks subquota
						numberOfSubQuotas++;
					} else if (question instanceof OptionQuestion) {
						OptionQuestion mcq = (OptionQuestion) question;
						numberOfSubQuotas = mcq.getChoiceCount();
					} else if (question instanceof DropdownQuestion) {
						DropdownQuestion ddq = (DropdownQuestion) question;
						numberOfSubQuotas = ddq.getDropdown().getDropdownItems().size();
					}
					if (0 < numberOfSubQuotas) {
						quota.initializeSubQuotas(numberOfSubQuotas);
					}
				}
				// Every row, child or top-level, first goes into the flat list, and the tree is
				// built after all rows are read.
				tempQuotaList.add(quota);
			}
			// The result set and statement are closed early so that deleteBySurvey and the count
			// queries run without them. The finally block closes them again.
			rs.close();
			ps.close();

			if (deleteQuotas) {
				deleteBySurvey(q.getSurveyId(), conn);
				return null;
			}

			if (tempQuotaList.size() == 0)
				return null;

			// Move quotas from temporary list into tree structure. Set quota
			// index
			int index = 0;
			// Example: rows A(id 10, parent 0), B(id 11, parent 10, index 0) and C(id 12, parent
			// 11, index 1). arrangeTree(A) puts B in A's slot 0 and C in B's slot 1, and nulls
			// their entries. A is then removed and the nulls are dropped, which empties the list.
			while (0 < tempQuotaList.size()) {
				quota = tempQuotaList.get(0);
				// Take ancestor from temp list and put it in primary list
				arrangeTree(quota, tempQuotaList);
				quotaList.add(quota);
				// Repair quota indices when moving a quota from the temporary
				// to the primary list.
				quota.setQuotaIndex(index++);
				tempQuotaList.removeWithoutUpdateIndices(0);
				// Drop the entries that arrangeTree moved into the tree
				tempQuotaList.deleteEmptyEntries();
			}

			// Update current quota values
			ResponseQueryBuilder responseQueryBuilder = new ResponseQueryBuilder();
			if (q.isQuotaCountingEnabled()) {
				for (int i = 0; i < quotaList.size(); i++) {
					// The builder starts empty for each tree, and quotaId 0 asks for counts on
					// every leaf.
					updateCurrentValues(quotaList.get(i), responseQueryBuilder, q, conn, 0L);
				}
			}

			return quotaList;
		} catch (SQLException ex) {
			throw new SurveyException(StringTable.get(292381) + q.getSurveyId() + StringTable.get(2851) + ex.toString(), ps);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					logger.warn(StringTable.get(292293) + e.getMessage());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
					logger.warn(StringTable.get(292333) + e.getMessage());
				}
			}
			if (closeConn && conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.warn(StringTable.get(291509) + e.getMessage());
				}
			}
		}
	}

	/**
	 * On a leaf (no QuotaList) with a limit above 0, runs the builder's current query and stores
	 * the first column of the first row as the current value. On an inner quota, pushes one filter
	 * per sub-quota for the quota's question, recurses into it and pops the filter again, so the
	 * filters stack up along the path to each leaf. A non-zero quotaId restricts counting to the
	 * leaf with that id.
	 */
	public void updateCurrentValues(Quota quota, ResponseQueryBuilder responseQueryBuilder, Survey q, Connection conn, long quotaId) throws SurveyException {
		QuotaList quotaList = quota.getQuotaList();
		if (quotaList == null) {
			// Only get reponse count if quota limit > 0
			if (0 < quota.getQuotaLimit()) {
				// Can be used to redo one quota (quotaId != 0)
				if (0 != quotaId && quotaId != quota.getQuotaId()) {
					return;
				}

				PreparedStatement stmt = null;
				ResultSet rs = null;
				boolean closeConn = false;
				try {
					if (conn == null) {
						closeConn = true;
						conn = ConnectionPoolManager.openConnection();
					}

					stmt = responseQueryBuilder.createStatement(conn);
					rs = stmt.executeQuery();
					// When the query returns no row, the quota keeps its previous current value.
					if (rs.next()) {
						quota.setCurrentQuotaValue(rs.getInt(1));
					}
				} catch (SQLException ex) {
					throw new SurveyException(2, StringTable.get(291550) + ex.getMessage());
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception e) {
							logger.warn(StringTable.get(291377) + e.getMessage());
						}
					}
					if (stmt != null) {
						try {
							stmt.close();
						} catch (Exception e) {
							logger.warn(StringTable.get(291439) + e.getMessage());
						}
					}
					if (closeConn && conn != null) {
						try {
							conn.close();
						} catch (Exception e) {
							logger.warn(StringTable.get(291509) + e.getMessage());
						}
					}
				}
			}
		} else {
			for (int i = 0; i < quotaList.size(); i++) {
				Quota subQuota = quotaList.get(i);
				if (subQuota != null) {
					Question question;
					try {
						// The question belongs to the parent quota and is looked up again for
						// every sub-quota, with context added to any failure.
						question = q.getQuestion(quota.getQuestionNumber());
					} catch (SurveyException ex) {
						ex.addMessage(StringTable.get(291588));
						throw ex;
					}
					// Case 1 casts the question to QuestionRating and case 5 to DropdownQuestion.
					// Any other type pushes an empty parameter list.
					int questionType = question.getGetItemName();
					ArrayList<Object> params = new ArrayList<>();
					// A sub-quota whose group index equals its own index is the group head. It
					// collects the index or value of every sibling in its group. Example for case
					// 3: siblings 2, 3 and 4 with group index 2 give the head at 2 the params [2,
					// 3, 4]. The other members skip the push and the recursion.
					switch (questionType) {
					case 1:
						if (-1 < subQuota.getGroupIndex()) {
							// Behave differently on first (= group) quota
							// than on rest
							if (subQuota.getGroupIndex() == subQuota.getQuotaIndex()) {
								// Add all groupmember parameters (with i and
								// groupIndex equal)
								for (int j = 0; j < quotaList.size(); j++) {
									Quota sibblingQuota = quotaList.get(j);
									if (sibblingQuota != null && sibblingQuota.getGroupIndex() == subQuota.getGroupIndex()) {
										// Only add 1 to true value if number > 0
										if (0 == j || ((QuestionRating) question).getMinValue() == 0)
											params.add(new Integer(j - 1));
										else
											params.add(new Integer(j));
									}
								}
							} else {
								// Other group members are covered by the group quota
								continue;
							}
						} else {
							// Only add 1 to true value if number > 0
							if (0 == i || ((QuestionRating) question).getMinValue() == 0)
								params.add(new Integer(i - 1));
							else
								params.add(new Integer(i));
						}
						break;
					case 3:
						if (-1 < subQuota.getGroupIndex()) {
							// Behave differently on first (= group) quota
							// than on rest
							if (subQuota.getGroupIndex() == subQuota.getQuotaIndex()) {
								// Add all groupmember parameters (with i and
								// groupIndex equal)
								for (int j = 0; j < quotaList.size(); j++) {
									Quota sibblingQuota = quotaList.get(j);
									if (sibblingQuota != null && sibblingQuota.getGroupIndex() == subQuota.getGroupIndex()) {
										params.add(new Integer(j));
									}
								}
							} else {
								// Other group members are covered by the group quota
								continue;
							}
						} else {
							params.add(new Integer(i));
						}
						break;
					case 5:
						if (-1 < subQuota.getGroupIndex()) {
							if (subQuota.getGroupIndex() == subQuota.getQuotaIndex()) {
								for (int j = 0; j < quotaList.size(); j++) {
									Quota sibblingQuota = quotaList.get(j);
									if (sibblingQuota != null && sibblingQuota.getGroupIndex() == subQuota.getGroupIndex()) {
										// Dropdown filters use the item value at the sub-quota's
										// position rather than the position itself.
										params.add(((DropdownItem) ((DropdownQuestion) question).getDropdown().getDropdownItems().get(j)).getItemValue());
									}
								}
							} else {
								// Other group members are covered by the group quota
								continue;
							}
						} else {
							params.add(((DropdownItem) ((DropdownQuestion) question).getDropdown().getDropdownItems().get(i)).getItemValue());
						}
						break;
					}
					// The push is made even when params is empty, and it is paired with the pop
					// after the recursion so the builder's stack returns to its earlier depth.
					responseQueryBuilder.push(questionType, question.getQuestionId(), params);
					// Update sub-quotas (recursive)
					updateCurrentValues(subQuota, responseQueryBuilder, q, conn, quotaId);
					responseQueryBuilder.pop();
				}
			}
		}
	}

	/**
	 * Moves each descendant of quota out of the flat list and into its parent's QuotaList at the
	 * descendant's own quota index, depth first. Taken entries are set to null rather than
	 * removed, so the size and the other positions stay valid during the walk. This relies on
	 * every parent having a sub-quota list long enough for its children's indices.
	 */
	private void arrangeTree(Quota quota, QuotaList quotaList) {
		int index;
		for (int i = 0; i < quotaList.size(); i++) {
			index = findChildIndex(quotaList, quota.getQuotaId());
			if (index == -1) {
				// No more entries found, break out of loop
				return;
			}
			Quota subQuota = quotaList.get(index);
			quotaList.set(index, null);

			// Place the sub-quota in its parent's quota list
			quota.getQuotaList().set(subQuota.getQuotaIndex(), subQuota);

			// Goto new position in tree of sub-quota and recursively
			// restart method
			arrangeTree(subQuota, quotaList);
		}
	}

	/**
	 * Returns the position of the first non-null entry whose parent id matches, or -1 when there
	 * is none. Null slots left by arrangeTree are skipped.
	 */
	private int findChildIndex(QuotaList quotaList, long parentId) {
		Quota quota;
		for (int i = 0; i < quotaList.size(); i++) {
			quota = quotaList.get(i);
			if (quota == null)
				continue;
			if (quota.getQuotaParentId() == parentId)
				return i;
		}
		return -1;
	}

	/**
	 * Deletes the stored children depth first and then the row with quotaId itself, all on the
	 * given connection. An id of 0 deletes nothing.
	 */
	public void deleteSubQuotas(long quotaId, Connection conn) throws SurveyException {
		if (quotaId == 0) {
			return;
		}

		try {
			LongList childrenIds = DbUtil.queryLongList(conn, StringTable.get(291254), quotaId, 20);
			// A null child list is treated the same as having no children.
			if (childrenIds != null) {
				for (int i = 0; i < childrenIds.size(); i++) {
					Long childrenId = childrenIds.get(i);
					deleteSubQuotas(childrenId.longValue(), conn);
				}
			}
			DbUtil.executeUpdateByLong(conn, StringTable.get(291308), quotaId);
		} catch (SQLException ex) {
			throw new SurveyException(2, StringTable.get(291349) + quotaId + StringTable.get(2851) + ex.toString());
		}
	}

	/**
	 * Removes every quota row of the survey with a single update on the given connection.
	 */
	public void deleteBySurvey(long surveyId, Connection conn) throws SurveyException {
		try {
			DbUtil.executeUpdateByLong(conn, StringTable.get(291173), surveyId);
		} catch (SQLException ex) {
			throw new SurveyException(2, StringTable.get(291215) + surveyId + StringTable.get(2851) + ex.toString());
		}
	}

	/**
	 * Replaces the stored subtree of quota: its rows are deleted and the in-memory tree is
	 * inserted again, which gives it new ids. Context is added to any failure before it is
	 * rethrown.
	 */
	public void delete(Quota quota, long surveyId, Connection conn) throws SurveyException {
		try {
			// Delete the stored sub-quotas recursively
			deleteSubQuotas(quota.getQuotaId(), conn);
			// Insert the quota tree again
			insert(quota, surveyId, conn);
		} catch (SurveyException ex) {
			ex.addMessage(StringTable.get(291156));
			throw ex;
		}
	}
}
