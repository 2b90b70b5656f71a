package app.survey.store;

import strings.StringTable;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import survey.model.ItemList;
import errors.ScaleWriter;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Each method reads the per-respondent text answers for one part of a question. It replaces the
 * ItemList's items with ListItem(respondent id, text) in result order. Every call opens its own
 * pooled connection and closes it in its finally block.
 */
public class ResponseLoader implements ScaleWriter
// ==================================
// Writes the response list into the item lists.
{
	// Static members.
	private static final Logger logger = Logger.getLogger(StringTable.get(3181));
	// SQL constants.
	private static final String ESSAY_TEXT_SQL =
	"SELECT RE.RespondentId, RET.TextValue FROM " +
	"	OPS_ResponseEssay RE, OPS_ResponseEssayText RET, OPS_Respondent R WHERE" +

	"	RET.QuestionId = ? AND " +
	"	RE.FieldIndex = ? AND " +
	"	RE.ResponseEssayId = RET.ResponseEssayId AND " +
	"	RE.RespondentId = R.RespondentId ";
	private static final String MATRIX_TEXT_SQL =
	"SELECT RM.RespondentId, RMT.TextValue FROM " + 
	" 	OPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_Respondent R WHERE" +
	
	" 	RM.QuestionId = ? AND" +
	"	RM.ColumnPosition = ? AND" +
	"	RM.RowPosition = ? AND" + 
	"	RM.ResponseMatrixId = RMT.ResponseMatrixId AND" +
	"	RM.RespondentId = R.RespondentId ";
	private static final String OPTION_TEXT_SQL =
	"SELECT RMO.RespondentId, RMT.TextValue FROM " + 
	"	OPS_ResponseMultipleOption RMO, OPS_ResponseMultipleOptionText RMT, OPS_Respondent R WHERE" +
	
	"	RMO.QuestionId = ? " +
	" AND" +
	"	RMO.OptionIndex = ? " +
	" AND " +
	"	RMO.ResponseMultipleOptionId = RMT.ResponseMultipleOptionId AND" +
	"	RMO.RespondentId = R.RespondentId ";
	private static final String FREE_TEXT_SQL =
	"SELECT FT.RespondentId, FT.TextValue FROM " +
	"	OPS_ResponseFreeText FT, OPS_Respondent R WHERE" +

	"	FT.QuestionId = ? AND " +
	"	FT.RespondentId = R.RespondentId ";
	

/**
 * Essay line variant: question id is parameter 1, field index 2, and survey id 3 only when
 * restricted.
 */
public void writeScaleRow(Question in_question, int in_fieldIndex, ItemList in_out, boolean in_isPreview, boolean in_restrictBySurvey, long in_surveyId)
throws SurveyException
// Write the responses given for the essay line.
{
	// Connection items.
	PreparedStatement stmt = null;
	ResultSet result = null;
	Connection conn = null;
	StringBuffer sql = new StringBuffer();
	try
	{
		// Open connection.
		conn = ConnectionPoolManager.openConnection();
		// Construct sql, restrict by survey or not.
		if(in_restrictBySurvey == true)
		{

			sql.append(StringTable.get(318358));


			sql.append(StringTable.get(318398));

			sql.append(StringTable.get(318495));

			sql.append(StringTable.get(318522));

			sql.append(StringTable.get(318546));

			sql.append(StringTable.get(318593));


			sql.append(StringTable.get(318614));

			sql.append(StringTable.get(318653));

		}
		else
			sql.append(StringTable.get(318692));

		// The preview flag appends a fragment but binds no value, so that fragment must hold no
		// placeholder or the survey id would no longer be parameter 3.
		if(in_isPreview == false)
			sql.append(StringTable.get(316824));

		// This is appended last, after the optional preview fragment, so it ends the statement in
		// both cases.
		sql.append(StringTable.get(318935));
		// Create prepared sql.
		stmt = conn.prepareStatement(sql.toString());
		// Set question id.
		stmt.setLong(1, in_question.getQuestionId());
		// Set field index.
		stmt.setInt(2, in_fieldIndex);
		// Set survey id.
		if(in_restrictBySurvey == true)
			stmt.setLong(3, in_surveyId);
		// Execute.
		result = stmt.executeQuery();
		// Loop through each row and set into item list.
		ArrayList list = new ArrayList();
		// An empty result still calls setItems with an empty list, which clears any earlier items.
		ListItem item = null;
		for(; result.next() == true; )
		{
			// Construct item.
			item = new ListItem(result.getLong(1),
			result.getString(2));
			// Add it to list.
			list.add(item);
		}
		// Load list.
		in_out.setItems(list);
	}
	catch(SQLException excep)
	{
		// On SQLException in_out is left unchanged, and the failure is rethrown as SurveyException
		// with the question id.
		throw new SurveyException(StringTable.get(318962) +
		in_question.getQuestionId() + StringTable.get(1718) +
		excep.toString(), stmt);
	}
	finally
	{
		// Each close has its own try, so a failing close is only logged and the remaining ones
		// still run.
		if(result != null)
		{
			try
			{
				result.close();
			}
			catch(SQLException excep)
			{
				logger.warn(StringTable.get(319008) +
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
				logger.warn(StringTable.get(319067) +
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
				logger.warn(StringTable.get(319135) +
				excep.toString());
			}
		}
	}
}

/**
 * Text question variant: only question id 1 and, when restricted, survey id 2 are bound.
 */
public void writeScale(Question in_question, ItemList in_out, boolean in_isPreview, boolean in_restrictBySurvey, long in_surveyId)
throws SurveyException
// Write the responses given for the text question.
{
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

			sql.append(StringTable.get(317726));


			sql.append(StringTable.get(317764));

			sql.append(StringTable.get(317837));

			sql.append(StringTable.get(316726));


			sql.append(StringTable.get(317862));

			sql.append(StringTable.get(317900));

		}
		else
			sql.append(StringTable.get(317938));

		if(in_isPreview == false)
			sql.append(StringTable.get(316824));

		sql.append(StringTable.get(318086));
		// Create prepared sql.
		stmt = conn.prepareStatement(sql.toString());
		// Set question id.
		stmt.setLong(1, in_question.getQuestionId());
		// Set survey id.
		if(in_restrictBySurvey == true)
			stmt.setLong(2, in_surveyId);
		// Execute.
		result = stmt.executeQuery();
		// Loop through each row and set into item list.
		ArrayList list = new ArrayList();
		ListItem item = null;
		for(; result.next() == true; )
		{
			// Construct item.
			item = new ListItem(result.getLong(1),
			result.getString(2));
			// Add it to list.
			list.add(item);
		}
		// Load list.
		in_out.setItems(list);
	}
	catch(SQLException excep)
	{
		throw new SurveyException(StringTable.get(318113) +
		in_question.getQuestionId() + StringTable.get(1718) +
		excep.toString(), stmt);
	}
	finally
	{
		if(result != null)
		{
			try
			{
				result.close();
			}
			catch(SQLException excep)
			{
				logger.warn(StringTable.get(318162) +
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
				logger.warn(StringTable.get(318224) +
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
				logger.warn(StringTable.get(318295) +
				excep.toString());
			}
		}
	}
}

/**
 * Matrix cell variant: question id is parameter 1, in_row 2, in_column 3, and survey id 4 only
 * when restricted. The restricted fragments and MATRIX_TEXT_SQL must both take their placeholders
 * in this order.
 */
public void writeScaleCell(Question in_question, int in_row, int in_column, ItemList in_out, boolean in_isPreview, boolean in_restrictBySurvey, long in_surveyId)
throws SurveyException
// Write the responses given for the matrix cell.
{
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

			sql.append(StringTable.get(317122));


			sql.append(StringTable.get(317161));

			sql.append(StringTable.get(317260));

			sql.append(StringTable.get(317287));

			sql.append(StringTable.get(317314));

			sql.append(StringTable.get(317338));

			
			sql.append(StringTable.get(316726));


			sql.append(StringTable.get(317386));

			sql.append(StringTable.get(317424));

		}
		else
			sql.append(MATRIX_TEXT_SQL);

		// As in the other variants, this fragment binds nothing, so the survey id stays parameter
		// 4.
		if(in_isPreview == false)
			sql.append(StringTable.get(316824));

		sql.append(StringTable.get(317462));
		// Create prepared sql.
		stmt = conn.prepareStatement(sql.toString());
		// Set question id.
		stmt.setLong(1, in_question.getQuestionId());
		// Set row id.
		stmt.setInt(2, in_row);
		// Set column id.
		stmt.setInt(3, in_column);
		// Set survey id.
		if(in_restrictBySurvey == true)
			stmt.setLong(4, in_surveyId);
		// Execute.
		result = stmt.executeQuery();
		// Loop through each row and set into item list.
		ArrayList list = new ArrayList();
		ListItem item = null;
		for(; result.next() == true; )
		{
			// Construct item.
			item = new ListItem(result.getLong(1),
			result.getString(2));
			// Add it to list.
			list.add(item);
		}
		// Load items.
		in_out.setItems(list);
	}
	catch(SQLException excep)
	{
		throw new SurveyException(StringTable.get(317489) +
		in_question.getQuestionId() + StringTable.get(1718) +
		excep.toString(), stmt);
	}
	finally
	{
		if(result != null)
		{
			try
			{
				result.close();
			}
			catch(SQLException excep)
			{
				logger.warn(StringTable.get(317536) +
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
				logger.warn(StringTable.get(317596) +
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
				logger.warn(StringTable.get(317665) +
				excep.toString());
			}
		}
	}
}

/**
 * Multiple option variant: question id is parameter 1, option index 2, and survey id 3 only when
 * restricted. The unrestricted branch uses OPTION_TEXT_SQL.
 */
public void writeScaleItem(Question in_question, int in_optionIndex, ItemList in_out, boolean in_isPreview, boolean in_restrictBySurvey, long in_surveyId)
throws SurveyException
// Write the responses given for the multiple option item.
{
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

			sql.append(StringTable.get(316448));


			sql.append(StringTable.get(316488));

			sql.append(StringTable.get(316563));

			sql.append(StringTable.get(316607));

			sql.append(StringTable.get(316634));

			sql.append(StringTable.get(316660));


			sql.append(StringTable.get(316726));


			sql.append(StringTable.get(316746));

			sql.append(StringTable.get(316785));

		}
		else
			sql.append(OPTION_TEXT_SQL);

		if(in_isPreview == false)
			sql.append(StringTable.get(316824));

		sql.append(StringTable.get(316849));
		// Create prepared sql.
		stmt = conn.prepareStatement(sql.toString());
		// Set question id.
		stmt.setLong(1, in_question.getQuestionId());
		// Set option index.
		stmt.setInt(2, in_optionIndex);
		// Set survey id.
		if(in_restrictBySurvey == true)
			stmt.setLong(3, in_surveyId);
		// Execute.
		result = stmt.executeQuery();
		// Loop through each response and copy into item list.
		ArrayList list = new ArrayList();
		// As in the other variants, an empty result clears in_out's items.
		ListItem item = null;
		for(; result.next() == true; )
		{
			// Copy result into objects.
			item = new ListItem(result.getLong(1),
			result.getString(2));
			// Add item to list.
			list.add(item);
		}

		// Load items.
		in_out.setItems(list);
	}
	catch(SQLException excep)
	{
		throw new SurveyException(StringTable.get(316877) +
		in_question.getQuestionId() + StringTable.get(1718) +
		excep.toString(), stmt);
	}
	finally
	{
		if(result != null)
		{
			try
			{
				result.close();
			}
			catch(SQLException excep)
			{
				logger.warn(StringTable.get(316926) +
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
				logger.warn(StringTable.get(316988) +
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
				logger.warn(StringTable.get(317059) +
				excep.toString());
			}
		}
	}
}

} // End of ResponseLoader.
