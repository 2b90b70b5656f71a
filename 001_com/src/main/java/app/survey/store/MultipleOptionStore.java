/*
 * Reads, writes and removes a respondent's checked options for a multiple-choice question, along
 * with any text or numeric value entered in an option's nested field. insertText loads the stored
 * rows into a MultipleResponse: it marks each stored option index as checked and fills nested
 * values according to the field's type. updateText works the other way, inserting one option row
 * per checked index under a newly allocated id, then a text or numeric row that reuses that id.
 * deleteText executes three string-table statements bound with the question and respondent ids.
 * Every method takes an optional Connection: when given null it borrows one from
 * ConnectionPoolManager and closes it in finally, otherwise it leaves the caller's connection
 * open; SQL failures become SurveyException and close failures are only logged.
 */
package app.survey.store;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import strings.StringTable;
import errors.QuestionTextDao;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MultipleOptionStore implements QuestionTextDao
{
	private static final Logger log =
			Logger.getLogger(StringTable.get(3181));

	// SQL statements.
	private static final String insertOptionSql =
			"INSERT INTO OPS_ResponseMultipleOption " +
			"\t\t(ResponseMultipleOptionId, QuestionId, " +
			"\t\tRespondentId, OptionIndex) VALUES (?, ?, ?, ?)";
	private static final String insertTextSql =
			"INSERT INTO OPS_ResponseMultipleOptionText " +
			"\t\t(QuestionId, RespondentId, ResponseMultipleOptionId, " +
			"\t\tTextValue) VALUES (?, ?, ?, ?)";
	private static final String insertNumSql =
			"INSERT INTO OPS_ResponseMultipleOptionNum " +
			"\t(QuestionId, RespondentId, ResponseMultipleOptionId, " +
			"\tLongValue, DecValue) VALUES (?, ?, ?, ?, ?)";
	private static final String selectOptionsSql =
			"SELECT O.ResponseMultipleOptionId, O.OptionIndex, " +
			"\t\tOT.TextValue, RON.LongValue, RON.DecValue " +
			"FROM OPS_ResponseMultipleOption O " +
			"LEFT OUTER JOIN OPS_ResponseMultipleOptionText OT " +
			"\tON O.ResponseMultipleOptionId = OT.ResponseMultipleOptionId " +
			"LEFT OUTER JOIN OPS_ResponseMultipleOptionNum RON " +
			"\tON O.ResponseMultipleOptionId = RON.ResponseMultipleOptionId " +
			"WHERE O.QuestionId = ? AND O.RespondentId = ?";
	// variant of selectOptionsSql using the (+) outer join syntax
	private static final String selectOptionsJoinSql =
			"SELECT O.ResponseMultipleOptionId, O.OptionIndex, OT.TextValue, " +
			"\t\tRON.LongValue, RON.DecValue " +
			" FROM OPS_ResponseMultipleOption O, OPS_ResponseMultipleOptionText OT, " +
			"\t\tOPS_ResponseMultipleOptionNum RON " +
			" WHERE  O.QuestionId = ? AND O.RespondentId = ? " +
			"AND OT.ResponseMultipleOptionId(+) = O.ResponseMultipleOptionId " +
			"AND RON.ResponseMultipleOptionId(+) = O.ResponseMultipleOptionId ";

	private static final String deleteOptionSql =
			"DELETE FROM OPS_ResponseMultipleOption WHERE QuestionId = ? " +
			"AND RespondentId = ? ";
	private static final String deleteTextSql =
			"DELETE FROM OPS_ResponseMultipleOptionText WHERE " +
			"QuestionId = ? AND RespondentId = ? ";
	private static final String deleteNumSql =
			"DELETE FROM OPS_ResponseMultipleOptionNum WHERE QuestionId = ? " +
			"AND RespondentId = ? ";

public MultipleOptionStore()
{
}

/**
 * Loads answer from the database rather than writing to it. Each returned row is one stored
 * option: its OptionIndex marks that option checked, and for an option with a nested field the
 * joined text or numeric column becomes its ResponseValue. If no rows come back, answer is left
 * exactly as it was.
 */
public void insertText(Connection dbCon, Question question,
		MultipleResponse answer) throws SurveyException
{
	PreparedStatement stmt = null;
	ResultSet dbRes = null;

	boolean openedCon = false;
	ConfigFlags resourceInfo = SystemGlobals.getErrorReporter();

	try
	{
		// A null connection means this call borrows one and must close it in finally; a connection
		// supplied by the caller is never closed here.
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		// databases that need the (+) outer join syntax
		if (resourceInfo.isOracle())
		{
			stmt = dbCon.prepareStatement(selectOptionsJoinSql);
		}
		else
		{
			stmt = dbCon.prepareStatement(selectOptionsSql);
		}

		// Both queries return the same five columns in the same order (option id, OptionIndex,
		// TextValue, LongValue, DecValue), so the reading code below serves either one. The outer
		// joins keep an option row even when it has no text or numeric row, and those columns then
		// come back NULL.
		stmt.setLong(1, answer.getQuestionId());
		stmt.setLong(2, answer.getRespondentId());
		dbRes = stmt.executeQuery();

		while (dbRes.next())
		{
			// This runs once per row, so the answered flag becomes true only when at least one
			// option row exists for this question and respondent.
			answer.setAnswered(true);

			// Example: stored rows with OptionIndex 0 and 2 mark options 0 and 2 checked and leave
			// option 1 in whatever state answer already had.
			int optionIndex = dbRes.getInt(2);
			// This catches any Exception, including a failed cast to QuestionMultiple and
			// SQLExceptions from the column reads, and reports all of them as code 2 instead of
			// through the outer SQLException handler.
			try
			{
				QuestionMultipleOption option = ((QuestionMultiple)question)
						.getOption(optionIndex);

				// this option is flagged checked
				answer.setOptionValue(optionIndex, true);

				// check for nested fields
				if (option.hasField == true)
				{
					QuestionTagField field = option.getTagField();
					ResponseValue ansField = new ResponseValue();
					// Types 1 and 3 read text column 3, type 4 reads column 4 and type 5 reads
					// column 5. JDBC getLong and getDouble give 0 for SQL NULL, so a missing
					// numeric row reads as 0. Other types still store an empty ResponseValue.
					switch (field.getTagFieldType())
					{
						case 1:
							ansField.setTextValue(dbRes.getString(3));
						break;
						case 3:
							ansField.setTextValue(dbRes.getString(3));
						break;
						case 4:
							ansField.setLongValue(dbRes.getLong(4));
						break;
						case 5:
							ansField.setDoubleValue(dbRes.getDouble(5));
						break;
					}
					answer.setOptionTextValue(optionIndex, ansField);
				}
			}
			catch (Exception e)
			{
				// we cannot find the option
				throw new SurveyException(2,
						StringTable.get(132223) + Utilities.getStackTraceAsString(e));
			}
		}
	}
	catch (SQLException sqle)
	{
		// Only SQLExceptions raised outside the per-row try reach here, such as those from
		// preparing, binding or executing the query or from advancing the result set.
		throw new SurveyException(StringTable.get(132302)+sqle.toString(), stmt);
	}
	finally
	{
		// Resources close in the reverse order they were opened. Each close failure is only
		// logged, so it cannot replace an exception that is already propagating.
		if (dbRes != null)
		{
			try
			{
				dbRes.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(132330) + Utilities.getStackTraceAsString(e));
			}
		}

		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(132382) + Utilities.getStackTraceAsString(e));
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(132441) + Utilities.getStackTraceAsString(e));
			}
		}
	}
}

/**
 * For each flagged index i, from 0 up to answer.getOptionCount(), inserts an option row with a new id
 * from sequence 15. A nested-field row is also inserted when there is a response.
 */
public void updateText(Connection dbCon, Question question,
		MultipleResponse answer) throws SurveyException
{
	// The cast happens before the try, so a question that is not a QuestionMultiple throws
	// ClassCastException directly rather than SurveyException.
	QuestionMultiple qM = ((QuestionMultiple)question);
	PreparedStatement stmt = null;
	boolean openedCon = false;
	long multipleOptionId;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		// write out only the items that are checked
		for (int i = 0; i < answer.getOptionCount(); i++)
		{
			// Nothing already stored for this question and respondent is removed first, so a
			// repeated call attempts a further row for every checked option. Example: flags true,
			// false, true insert two rows, with OptionIndex 0 and 2.
			if (answer.getOptionValue(i) == true)
			{
				// get the next available ID
				multipleOptionId = SequenceIdAllocator.nextId(dbCon, 15);

				// The id allocated just above becomes this option row's key and is reused below as
				// the link from the nested text or numeric row.
				stmt = dbCon.prepareStatement(StringTable.get(131097));
				stmt.setLong(1, multipleOptionId);
				stmt.setLong(2, answer.getQuestionId());
				stmt.setLong(3, answer.getRespondentId());
				stmt.setInt(4, i);

				int rows = stmt.executeUpdate();

				// The statement is closed and nulled before the row-count check, so a thrown
				// SurveyException does not leave it open and the variable is free for the
				// nested-field insert.
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}

				if (rows != 1)
					throw new SurveyException(2,
							StringTable.get(131226));

				// get the answer's nested field
				ResponseValue response = answer.getOptionTextValue(i);
				// get the field definition
				QuestionTagField field = qM.getOption(i).getTagField();
				// check for nested fields
				if (field != null && response != null && !response.isEmpty())
				{
					// Nothing is written when the response is null or empty, or when the field
					// type is not 1, 3, 4 or 5. Any failure in this block, an SQLException
					// included, surfaces as SurveyException code 2.
					try
					{
						switch (field.getTagFieldType())
						{
							case 1:
								stmt = dbCon.prepareStatement(StringTable.get(131291));
								stmt.setLong(1, answer.getQuestionId());
								stmt.setLong(2, answer.getRespondentId());
								stmt.setLong(3, multipleOptionId);
								stmt.setString(4, response.getTextValue());
								stmt.execute();
							break;
							case 3:
								stmt = dbCon.prepareStatement(StringTable.get(131291));
								stmt.setLong(1, answer.getQuestionId());
								stmt.setLong(2, answer.getRespondentId());
								stmt.setLong(3, multipleOptionId);
								stmt.setString(4, response.getTextValue());
								stmt.execute();
							break;
							case 4:
								// Long.MIN_VALUE acts as the no-value marker, so only a larger
								// value is written. The row also carries the response's double
								// value.
								long longAns = response.getLongValue();
								if (longAns > Long.MIN_VALUE)
								{
									stmt = dbCon.prepareStatement(StringTable.get(131422));
									stmt.setLong(1, answer.getQuestionId());
									stmt.setLong(2, answer.getRespondentId());
									stmt.setLong(3, multipleOptionId);
									stmt.setLong(4, longAns);
									stmt.setDouble(5, response.getDoubleValue());
									stmt.execute();
								}
							break;
							case 5:
								// The row is skipped only when the value equals Double.MIN_VALUE,
								// the smallest positive double. The response's long value is
								// written alongside it.
								double decAns = response.getDoubleValue();
								if (decAns != Double.MIN_VALUE)
								{
									stmt = dbCon.prepareStatement(StringTable.get(131422));
									stmt.setLong(1, answer.getQuestionId());
									stmt.setLong(2, answer.getRespondentId());
									stmt.setLong(3, multipleOptionId);
									stmt.setLong(4, response.getLongValue());
									stmt.setDouble(5, decAns);
									stmt.execute();
								}
							break;
						}
					}
					catch (Exception ex)
					{
						throw new SurveyException(2,
								(StringTable.get(131563) +
								Utilities.getStackTraceAsString(ex)));
					}

					// Closed here so the next checked option starts with a null statement;
					// otherwise only the last statement would reach the finally block.
					if (stmt != null)
					{
						stmt.close();
						stmt = null;
					}
				}
			}
		}
	}
	catch (SQLException sqle)
	{
		// The statement passed along is whichever one was open when the failure happened, or null
		// if it had already been closed.
		throw new SurveyException(StringTable.get(131631)+sqle.toString(), stmt);
	}
	finally
	{
		// Usually null by this point; only a failure between preparing and closing leaves a
		// statement for this block to close.
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(131660) + Utilities.getStackTraceAsString(e) );
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(131720) + Utilities.getStackTraceAsString(e));
			}
		}
	}
}

/**
 * Runs three string-table statements in a fixed order, each bound with the same question and
 * respondent ids. Nothing is committed or rolled back here, so if a later statement fails, whether
 * the earlier ones persist depends on the connection's commit mode.
 */
public void deleteText(Connection dbCon, long questionId, long respondentId)
		throws SurveyException
{
	PreparedStatement stmt = null;
	boolean openedCon = false;

	try
	{
		if (dbCon == null)
		{
			openedCon = true;
			dbCon = ConnectionPoolManager.openConnection();
		}

		stmt = dbCon.prepareStatement(StringTable.get(130699));
		stmt.setLong(1, questionId);
		stmt.setLong(2, respondentId);
		stmt.execute();
		// Each statement is closed and nulled before the next is prepared, so finally closes at
		// most the one still open.
		stmt.close();
		stmt = null;

		stmt = dbCon.prepareStatement(StringTable.get(130785));
		stmt.setLong(1, questionId);
		stmt.setLong(2, respondentId);
		stmt.execute();
		stmt.close();
		stmt = null;

		stmt = dbCon.prepareStatement(StringTable.get(130870));
		stmt.setLong(1, questionId);
		stmt.setLong(2, respondentId);
		// This third statement stays open after execute and is closed by the finally block.
		stmt.execute();
	}
	catch (SQLException sqle)
	{
		throw new SurveyException(StringTable.get(130952)+sqle.toString(), stmt);
	}
	finally
	{
		if (stmt != null)
		{
			try
			{
				stmt.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(130982) + Utilities.getStackTraceAsString(e) );
			}
		}

		if (openedCon && dbCon != null)
		{
			try
			{
				dbCon.close();
			}
			catch (SQLException e)
			{
				log.warn(StringTable.get(131043) + Utilities.getStackTraceAsString(e));
			}
		}
	}
}
}
