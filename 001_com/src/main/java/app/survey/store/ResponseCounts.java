package app.survey.store;

import strings.StringTable;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import survey.model.TextQuestion;
import errors.GridWriter;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Each writeGrid call opens one pooled connection and closes it in its finally block.
 */
public class ResponseCounts implements GridWriter
// =====================================
// Interface implemented for counting response for Essay questions.
{
	// Static members.
	private static final Logger logger = Logger.getLogger(StringTable.get(3181));
	// SQL constants.
	private static final String RATING_COUNT_SQL =
	"SELECT RR.Value, COUNT(*) FROM " +
	"	OPS_ResponseRating RR, OPS_Respondent R WHERE" +

	"	RR.QuestionId = ? AND " +
	"	RR.RespondentId = R.RespondentId ";
	private static final String DISTINCT_RESPONDENT_SQL =
	"SELECT " +
	"	COUNT(DISTINCT(RR.RespondentId)) FROM " +
	"		OPS_ResponseRating RR, OPS_Respondent R WHERE" +

	"		RR.QuestionId = ? AND " +
	"		RR.RespondentId = R.RespondentId ";

	
public void writeGrid(Question in_question, TextQuestion in_option, boolean in_isPreview, boolean in_restrictBySurvey, long in_surveyId)
throws SurveyException
// Write the response counts of an essay question.
{
	// Only essay questions are accepted. Any other Question type fails this cast before a
	// connection is opened.
	QuestionRating question = (QuestionRating)in_question;
	// Get number of option rows, keep one extra if spellcheck row.
	int count = question.getRatingLevel();
	if(question.getShowNA() == true)
		count += 1;
	// Slots cover each essay row, plus one when spell check is on. Negative stored positions are
	// skipped. Without spell check, stored positions start at 1, so position 3 of 3 rows lands in
	// slot 2. With spell check the stored position is the slot, over 4 slots for 3 rows. Any
	// position outside the array throws.
	int[] counts = new int [count];
	// Connection items.
	PreparedStatement stmt = null;
	ResultSet result = null;
	Connection conn = null;
	// Temp stringbuffer to hold the sql stmt.
	StringBuffer sql = new StringBuffer();
	try
	{
		// Open connection.
		conn = ConnectionPoolManager.openConnection();
		// Construct sql, restrict by survey or not.
		if(in_restrictBySurvey == true)
		{
			sql.append(StringTable.get(331150));

			sql.append(StringTable.get(331178));

			sql.append(StringTable.get(331249));

			sql.append(StringTable.get(316726));


			sql.append(StringTable.get(331275));

			sql.append(StringTable.get(331313));

		}
		else
			sql.append(StringTable.get(331351));

		// The preview flag appends a fragment but binds no value, so that fragment must hold no
		// placeholder and the survey id stays parameter 2.
		if(in_isPreview == false)
			sql.append(StringTable.get(316824));


		sql.append(StringTable.get(331486));

		sql.append(StringTable.get(331505));
		// Create prepared sql.
		stmt = conn.prepareStatement(sql.toString());
		// Set question id.
		stmt.setLong(1, in_question.getQuestionId());
		// Set survey id.
		if(in_restrictBySurvey == true)
			stmt.setLong(2, in_surveyId);
		// Execute.
		result = stmt.executeQuery();
		// Loop through each row and set count.
		for(; result.next() == true; )
		{
			// Get row position.
			int pos = result.getInt(1);
			// If not spell check (negative), then set count.
			if(pos >= 0)
			{
				// If no spell check row, then subtract 1.
				if(question.getShowNA() == false)
					pos -= 1;
				// Set count.
				counts[pos] = result.getInt(2);
			}
		}
		// Close.
		result.close();
		stmt.close();
		// Nulling after closing keeps the finally block from closing them twice and lets the
		// second query reuse the variables.
		result = null;
		stmt = null;
		
		// Set counts.
		in_option.setIndexes(counts);
		
		// Now calculate the number of respondents.
		// Construct sql, restrict by survey or not.
		// Delete the old contents of the buffer
		sql.delete(0, sql.length());
		if(in_restrictBySurvey == true)
		{

			sql.append(StringTable.get(331523));


			sql.append(StringTable.get(331565));

			sql.append(StringTable.get(331636));

			sql.append(StringTable.get(318593));

			sql.append(StringTable.get(331661));


			sql.append(StringTable.get(331700));

		}
		else
			sql.append(StringTable.get(331739));


		if(in_isPreview == false)
			sql.append(StringTable.get(316824));

		// Create prepared sql.
		stmt = conn.prepareStatement(sql.toString());
		// Set question id.
		stmt.setLong(1, in_question.getQuestionId());
		// Set survey id.
		if(in_restrictBySurvey == true)
			stmt.setLong(2, in_surveyId);
		// Execute.
		result = stmt.executeQuery();
		// Only the first row is read and the result of next() is not checked, so a result with no
		// row makes getInt throw SQLException.
		result.next();
		in_option.setFirstId(result.getInt(1));
		// Close.
		result.close();
		stmt.close();
		result = null;
		stmt = null;
	}
	catch(SQLException excep)
	{
		// Both queries end up here. If the second one fails, in_option already holds the counts.
		// stmt is null when the failure came before a statement was prepared.
		throw new SurveyException(StringTable.get(331892) +
		in_question.getQuestionId() + StringTable.get(1718) +
		excep.toString(), stmt);
	}
	finally
	{
		// Each close has its own try, so a failing close is only logged and the later ones still
		// run.
		if(result != null)
		{
			try
			{
				result.close();
			}
			catch(SQLException excep)
			{
				// Log.
				logger.warn(StringTable.get(331941) +
				excep.toString());
			}
		}
		if(stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch(SQLException excep)
			{
				// Log.
				logger.warn(StringTable.get(332003) +
				excep.toString());
			}
		}
		if(conn != null)
		{
			try
			{
				conn.close();
			}
			catch(SQLException excep)
			{
				// Log.
				logger.warn(StringTable.get(332074) +
				excep.toString());
			}
		}
	}
}

} // End of ResponseCounts.
