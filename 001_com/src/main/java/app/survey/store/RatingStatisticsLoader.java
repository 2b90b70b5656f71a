package app.survey.store;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.util.Logger;

import errors.SurveyException;
import app.survey.store.RatingStatisticsDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 * Loads statistical information about each rating question.
 * 
 */

public class RatingStatisticsLoader implements RatingStatisticsDao {

	protected static Logger log =
		Logger.getLogger(
			Strings.StringTable.get(375369));

	private static final String RATING_FREQUENCY_SQL =
		"SELECT RR.Value, COUNT(*) FROM "
		+ "\tOPS_ResponseRating RR, OPS_Respondent R WHERE"
		+ "\tRR.QuestionId = ? AND "
		+ "\tRR.RespondentId = R.RespondentId ";
		
	private static final String RESPONDENT_COUNT_SQL =
		"SELECT "
		+ "\tCOUNT(DISTINCT(RR.RespondentId)) FROM "
		+ "\t\tOPS_ResponseRating RR, OPS_Respondent R WHERE"
		+ "\t\tRR.QuestionId = ? AND "
		+ "\t\tRR.RespondentId = R.RespondentId ";

	/** 
	 * Load statistical information about a rating question. 
	 * 
	 * @param question Question of interest.
	 * @param rating Report statistics container to whom the statistics
	 *               will be stored.
	 * @param noAnswerVisible True, includes no answer opinions into
	 *               statistics calculations.
	 * @param surveySpecific Calculate statstics only for this survey 
	 *               when true.
	 * @param surveyId ID of the survey whose statistics should be 
	 *               calculated when surveySpecific is on.
	 */
	@Override
	public void loadRatingStatistics(
		Question question,
		ReportRatingBean rating,
		boolean noAnswerVisible,
		boolean surveySpecific,
		long surveyId) throws SurveyException {

		// The question must be a QuestionRating, or the cast throws ClassCastException.
		QuestionRating ratingQuestion = (QuestionRating) question;

			// calculate frequencies for each value (minus one)
		int minValue = ratingQuestion.getRatingStartLevel();
		// One slot per value from min to max inclusive. With N/A shown, slot 0 is
		// added for value -1. For example, min 1 and max 5 give 5 slots, or 6 with N/A,
		// where value 3 lands at index 3.
		int size = ratingQuestion.getRatingLevel() - minValue + 1;
		if (ratingQuestion.getShowNA()) {
			++size;
		}
		
		int[] frequencies = new int[size];

		PreparedStatement ps = null;
		ResultSet rs = null;

		Connection conn = null;
		StringBuffer query = new StringBuffer();

		try {
			// This method always opens and closes its own connection and never takes one from the
			// caller.
			conn = ConnectionPoolManager.openConnection();

				// Get the first rating value tallies 
				// and save value counts to the array
			if (surveySpecific) {
				query.append(
					Strings.StringTable.get(375421));
				query.append(
					Strings.StringTable.get(375449));
				query.append(
					Strings.StringTable.get(375520));
				query.append(
					Strings.StringTable.get(360787));
				query.append(
					Strings.StringTable.get(375546));
				query.append(
					Strings.StringTable.get(375584));
			}
			else {
				query.append(
					Strings.StringTable.get(375622));
			}

			// The same fragment is appended to the respondent count query, so frequencies and
			// total follow one rule for no-answer opinions.
			if (!noAnswerVisible) {
				query.append(Strings.StringTable.get(360885));
			}

			query.append(Strings.StringTable.get(375757));
			query.append(Strings.StringTable.get(375776));

			if (log.isDebugEnabled()) {
				log.debug(
					Strings.StringTable.get(375794)
					+  surveyId
					+  Strings.StringTable.get(375844)
					+  question.getQuestionId()
					+  Strings.StringTable.get(375852)
					+  query.toString());
			}

			ps = conn.prepareStatement(query.toString());
			// The question id is always parameter 1. The survey id is parameter 2 only in the
			// survey-specific query, so the appended fragments must keep their placeholders in
			// that order.
			ps.setLong(1, question.getQuestionId());	// First param
			if (surveySpecific) {
				ps.setLong(2, surveyId);
			}
			
			rs = ps.executeQuery();
			while (rs.next()) {
				int value = rs.getInt(1);
				int frequency = rs.getInt(2);

				// Values below minValue, other than -1 with N/A shown, are not counted.
				if (ratingQuestion.getShowNA()) {
					if (value == -1) {
						frequencies[0] = frequency;
					}
					else if (value >= minValue && value <= ratingQuestion.getRatingLevel()) {
						frequencies[(value - minValue) + 1] = frequency;	// + 1 skips the slot of value -1
					}
				}
				else if (value >= minValue && value <= ratingQuestion.getRatingLevel()) {
					frequencies[value - minValue] = frequency;
				}
			}
			rs.close();
			ps.close();
			rs = null;
			ps = null;

			// Frequencies are stored before the second query runs. If that query fails, the bean
			// keeps the frequencies without a respondent count.
			rating.setAbsoluteFrequencyArray(frequencies);

				// Get the total respondent count
			query.delete(0, query.length());

			if (surveySpecific) {
				query.append(
					Strings.StringTable.get(375857));
				query.append(
					Strings.StringTable.get(375899));
				query.append(
					Strings.StringTable.get(375970));
				query.append(
					Strings.StringTable.get(362654));
				query.append(
					Strings.StringTable.get(375995));
				query.append(
					Strings.StringTable.get(376034));
			}
			else {
				query.append(Strings.StringTable.get(376073));
			}
			

			if (!noAnswerVisible) {
				query.append(Strings.StringTable.get(360885));
			}

			if (log.isDebugEnabled()) {
				log.debug(
					Strings.StringTable.get(375794)
					+  surveyId
					+  Strings.StringTable.get(375844)
					+  question.getQuestionId()
					+  Strings.StringTable.get(375852)
					+  query.toString());
			}

			ps = conn.prepareStatement(query.toString());
			ps.setLong(1, question.getQuestionId());	// First param
			if (surveySpecific) {
				ps.setLong(2, surveyId);
			}
			rs = ps.executeQuery();
			// The result of next() is not checked, so the query must return a row.
			rs.next();
			rating.setTotalRespondentCountQuestion(rs.getInt(1));
			rs.close();
			ps.close();
			rs = null;
			ps = null;
		}
		catch (SQLException e) {
			throw new SurveyException(
			Strings.StringTable.get(376422)
				+  question.getQuestionId() 
				+  Strings.StringTable.get(3201)
				+  e.toString(), ps);
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(376226)
						+  e.toString());
				}
			}
			if (ps != null) {
				try {
					ps.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(376288)
						+  e.toString());
				}
			}
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					log.warn(Strings.StringTable.get(376359)
						+  e.toString());
				}
			}
		}
	}


	
} // end of class
