/*
 * Keeps the configuration of a rating question in one table row tied to the question id: end
 * texts, start level and level count, a not-applicable flag and label, rating labels and a data
 * variable. load fills a QuestionRating from that row, save inserts a row under a new sequence id
 * and writes the id back into the question, and delete removes the row by that id. All three
 * methods share one pattern: a null connection is opened and closed locally, SQLException becomes
 * SurveyException, and close failures are only logged.
 */
package app.survey.store;

import errors.SurveyException;
import app.survey.data.RatingStore2;
import app.survey.text.StringTable;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data store for the rating question configurations
 * 
 */

public class RatingQuestionDao implements RatingStore2 {

	protected static Logger logger = Logger.getLogger(
		StringTable.getString(329590));

	private static final String INSERT_SQL =
		"INSERT INTO OPS_QuestionRating (QuestionRatingId, QuestionId, MinText, MaxText," +
		" RatingStartLevel, RatingLevel, ShowNA, NALabel, RatingLabels, DataVar)" +
		" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SELECT_SQL =
		"SELECT QuestionRatingId, MinText, MaxText, RatingStartLevel, RatingLevel," +
		" ShowNA, NALabel, RatingLabels, DataVar FROM OPS_QuestionRating WHERE QuestionId = ?";

	private static final String DELETE_SQL = 
		"DELETE FROM OPS_QuestionRating WHERE QuestionRatingId = ?";

	/**
	 * Needs exactly one row. None raises code 3, while a second row only logs a warning and the
	 * first row's values stand. The stored row id becomes typeId for a later delete.
	 */
	@Override
	public void load(QuestionRating question, Connection con)
	throws SurveyException {

		PreparedStatement pstm = null;
		ResultSet rs = null;
		boolean closeCon = false;

		try {

			// A connection opened here is flagged so that finally closes it, leaving a caller's
			// connection open.
			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(StringTable.getString(330317));
			pstm.setLong(1, question.getQuestionId());

			rs = pstm.executeQuery();
			if (rs.next()) {

				question.setTypeId(rs.getLong(1));
				question.setMinText(rs.getString(2));
				question.setMaxText(rs.getString(3));
				question.setRatingStartLevel(rs.getInt(4));
				question.setRatingLevel(rs.getInt(5));

				// The flag column holds text. showNA becomes true only when it equals string table
				// entry 68888, and any other text gives false. save writes that same entry for
				// true, so a saved flag loads back unchanged.
				if (rs.getString(6).equals(StringTable.getString(68888))) {
					question.setShowNA(true);
				} else {
					question.setShowNA(false);
				}

				question.setNALabel(rs.getString(7));
				// All labels live in one text column. setRatingLabelsFromString rebuilds them from
				// the string that save produced with getRatingLabelsString.
				question.setRatingLabelsFromString(rs.getString(8));
				question.setDataVar(rs.getString(9));

				if (rs.next()) {

					logger.warn(StringTable.getString(330528)
						+ question.getQuestionId());
				}

			} else {

				throw new SurveyException(
					3,
					StringTable.getString(330475)
					+ question.getQuestionId()
					+ StringTable.getString(121856));
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(330749)
				+ exception.toString(), pstm);

		} finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(330593)
						+ exception.toString());
				}
			}

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(330642) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(330699) + exception.toString());
				}
			}
		}
	}


	@Override
	public void save(QuestionRating question, Connection con)
	throws SurveyException {

		PreparedStatement pstm = null;
		boolean closeCon = false;

		try {

			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(
				StringTable.getString(329929));

			// Here the statement is prepared before the id is drawn with sequence key 39. The id
			// is still set on the question before executeUpdate, so a failed insert leaves the
			// question holding an id with no row.
			long nextId = SequenceGenerator.nextId(con, 39);
			question.setTypeId(nextId);

			pstm.setLong(1, nextId);
			pstm.setLong(2, question.getQuestionId());
			pstm.setString(3, question.getMinText());
			pstm.setString(4, question.getMaxText());
			pstm.setInt(5, question.getRatingStartLevel());
			pstm.setInt(6, question.getRatingLevel());

			// The flag is written as entry 68888 for true and 80263 for false, and load reads back
			// only the first as true.
			if (question.getShowNA()) {
				pstm.setString(7, StringTable.getString(68888));
			} else {
				pstm.setString(7, StringTable.getString(80263));
			}

			pstm.setString(8, question.getNALabel());
			pstm.setString(9, question.getRatingLabelsString());
			pstm.setString(10, question.getDataVar());

			int rowCount = pstm.executeUpdate();
			// A count other than one raises code 2. That exception bypasses the SQLException
			// catch, but finally still closes the statement and any connection opened here.
			if (rowCount != 1) {

				throw new SurveyException(
					2,
					StringTable.getString(330118));
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(330290)
				+ exception.toString(), pstm);

		} finally {

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(330180) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(330239) + exception.toString());
				}
			}
		}
	}


	/**
	 * Deletes by the rating row id that save assigned; questionId appears only in the warning when
	 * more than one row is removed. Zero rows removed is accepted without any message.
	 */
	@Override
	public void delete(long ratingQuestionId, long questionId, Connection con)
	throws SurveyException {

		PreparedStatement pstm = null;
		boolean closeCon = false;

		try {

			if (con == null) {
				closeCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			pstm = con.prepareStatement(StringTable.getString(329640));
			pstm.setLong(1, ratingQuestionId);

			int rowCount = pstm.executeUpdate();
			if (rowCount > 1) {

				logger.warn(StringTable.getString(329698) + questionId);
			}

		} catch (SQLException exception) {

			throw new SurveyException(
				StringTable.getString(329901)
				+ exception.toString(), pstm);

		} finally {

			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(329790) + exception.toString());
				}
			}

			if (closeCon && con != null) {
				try {
					con.close();
				} catch (SQLException exception) {
					logger.warn(StringTable.getString(329849) + exception.toString());
				}
			}
		}
	}
}
