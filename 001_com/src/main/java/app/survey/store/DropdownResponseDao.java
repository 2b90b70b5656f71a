/*
 * Reads, writes and removes one respondent's drop-down answers to one question, storing each
 * selected value as its own table row keyed by question id and respondent id. Every method takes
 * the statement text from StringTable. Each uses the caller's connection, or opens one from
 * ConnectionPoolManager when given null and closes it itself. SQL failures become SurveyException,
 * while failures to close a result set, statement or connection are only logged as warnings, so
 * cleanup problems never replace the method's own outcome.
 */
package app.survey.store;

import errors.SurveyException;
import app.survey.data.DropdownStore2;
import app.survey.text.StringTable;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Data store for the drop down answer
 * 
 */

public class DropdownResponseDao implements DropdownStore2 {

	/**
	 * Shared by all instances; in this class it receives only the warnings from failed closes.
	 */
	protected static Logger logger = Logger.getLogger(
		StringTable.getString(150501));

	private static final String INSERT_SQL =
		"INSERT INTO OPS_ResponseDropdown (QuestionId, RespondentId, TextValue, ResponseDate)"
		+ " VALUES (?, ?, ?, ?)";

	private static final String SELECT_SQL =
		"SELECT TextValue, ResponseDate FROM OPS_ResponseDropdown WHERE QuestionId = ? AND RespondentId = ?"
		+ " ORDER BY TextValue";

	private static final String DELETE_SQL =
		"DELETE FROM OPS_ResponseDropdown WHERE QuestionId = ? AND RespondentId = ?";

	/**
	 * Fills answer from the rows matching the answer's own question id and respondent id; the
	 * question parameter is not read here. Each row marks the answer responded and overwrites the
	 * selected value and date, so with rows A then B the answer ends holding B. With no rows the
	 * answer is left untouched.
	 */
	@Override
	public void loadResponses(Connection con, Question question, DropdownResponse answer)
	throws SurveyException {

		PreparedStatement pstm = null;
		ResultSet rs = null;
		boolean closeCon = false;

		try {

			// A null connection means this method owns one; closeCon records that, so the finally
			// block closes only connections opened here and never the caller's.
			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(
				StringTable.getString(151115));

			pstm.setLong(1, answer.getQuestionId());
			pstm.setLong(2, answer.getRespondentId());

			rs = pstm.executeQuery();
			while (rs.next()) {

				answer.setResponded(true);
				answer.setSelectedValue(rs.getString(1));
				answer.setResponseDate(rs.getLong(2));
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(151394)
				+ exception.toString(), pstm);

		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(151233)
						+ exception.toString());
				}
			}


			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(151285) 
						+ exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(151343) 
						+ exception.toString());
				}
			}
		}
	}


	/**
	 * Inserts one row per entry of getSelectedValues, all sharing the answer's question id,
	 * respondent id and response date. An empty answer returns before any connection is opened. No
	 * commit or rollback is issued here, so rows inserted before a failure stand or fall with the
	 * connection's own transaction setting.
	 */
	@Override
	public void saveResponses(Connection con, Question question, DropdownResponse answer)
	throws SurveyException {

		if (answer.isEmpty()) return;

		PreparedStatement pstm = null;
		boolean closeCon = false;

		try {

			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			ArrayList items = answer.getSelectedValues();
			for (int i = 0; i < items.size(); i++) {

				// A new statement is prepared for each value; the previous pass already closed its
				// own below.
				pstm = con.prepareStatement(StringTable.getString(150771));

				pstm.setLong(1, answer.getQuestionId());
				pstm.setLong(2, answer.getRespondentId());
				pstm.setString(3, (String) items.get(i));
				pstm.setLong(4, answer.getResponseDate());

				int rowCount = pstm.executeUpdate();
				// Any count other than one raises code 2 naming the question and respondent. Since
				// this is not an SQLException it passes the catch below, yet the finally block
				// still closes the open statement.
				if (rowCount != 1) {

					throw new SurveyException(
						2,
						StringTable.getString(150876) + question.getQuestionId()
						+ StringTable.getString(150961) + answer.getRespondentId());
				}

				// All but the last statement are closed here, and the last stays set for the
				// finally block. With three values, passes 0 and 1 close their own and pass 2's is
				// closed in finally.
				if (i < items.size() - 1 && pstm != null) {
					pstm.close();
					pstm = null;
				}
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(151086)
				+ exception.toString(), pstm);

		} finally {

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(150975) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(151034) + exception.toString());
				}
			}
		}
	}


	/**
	 * Removes every stored row for the question and respondent pair, clearing all its selected
	 * values. The affected row count is not checked, so deleting nothing is not an error.
	 */
	@Override
	public void deleteResponse(Connection con, long questionId, long respondentId)
	throws SurveyException {

		PreparedStatement pstm = null;
		boolean closeCon = false;

		try {

			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(StringTable.getString(150553));
			pstm.setLong(1, questionId);
			pstm.setLong(2, respondentId);
			pstm.execute();

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(150741)
				+ exception.toString(), pstm);

		} finally {

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(150628) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(150688) + exception.toString());
				}
			}
		}
	}
}
