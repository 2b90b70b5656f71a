/*
 * Builds a two-question crosstab: for a pair of survey questions it runs one SQL count query over
 * the answers to both questions and stores the row labels, column labels and count grid in the
 * caller's Matrix. writePair chooses a build method from the two question type codes (1, 3, 5) and
 * decides which question supplies the rows. Each build method assembles the SQL text from
 * StringTable fragments according to the includeComplete and includePartial flags and hands it to
 * runCrosstabQuery. For types 3 and 5 that row choice depends on a separate countResponses query,
 * and every query opens and closes its own pooled connection.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.util.Logger;
import errors.QuestionPairWriter;
import errors.SurveyException;
import survey.model.Matrix;
import survey.model.ScaleQuestion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no per-call state apart from locals, only the static logger, so each writePair call writes
 * only into the Matrix it is given.
 */
public class CrosstabStatistics implements QuestionPairWriter
{
	private static final Logger LOGGER = Logger.getLogger(StringTable.get(3181));
	
	private static final String ratingPairSql =
		"SELECT COUNT(*), R1.Value, R2.Value " +
		"FROM \tOPS_ResponseRating R1, OPS_ResponseRating R2, OPS_Respondent R " +
		"WHERE \tR1.QuestionId = ? AND R2.QuestionId = ? AND " +
		"R.RespondentId = R1.RespondentId AND R.RespondentId = R2.RespondentId  ";
	
	private static final String ratingMultipleSql = 
		"SELECT\tCOUNT(*), Value, OptionIndex " +
		"FROM \tOPS_ResponseRating RR, OPS_ResponseMultipleOption RM, OPS_Respondent R " +
		"WHERE R.RespondentId = RR.RespondentId AND R.RespondentId = RM.RespondentId AND " +
		"RR.QuestionId = ? AND RM.QuestionId = ? ";
	
	private static final String ratingDropdownSql =
		"SELECT\tCOUNT(*), RR.Value, RD.TextValue " +
		"FROM OPS_ResponseRating RR, OPS_ResponseDropdown RD, OPS_Respondent R " +
		"WHERE R.RespondentId = RR.RespondentId AND R.RespondentId = RD.RespondentId AND " +
		"RR.QuestionId = ? AND RD.QuestionId = ? ";
	
	// Counts per pair of option indexes of two multiple choice questions.
	private static final String multiplePairSql =
		"SELECT\tCOUNT(*), M1.OptionIndex, M2.OptionIndex " +
		"FROM \tOPS_ResponseMultipleOption M1, " +
		"\t\tOPS_ResponseMultipleOption M2, OPS_Respondent R " +
		"WHERE \tR.RespondentId = M1.RespondentId AND R.RespondentId = M2.RespondentId AND " +
		"M1.QuestionId = ? AND M2.QuestionId = ? ";
	
	// Counts per pair of option index and dropdown value.
	private static final String multipleDropdownSql =
		"SELECT\tCOUNT(*), RM.OptionIndex, RD.TextValue " +
		"FROM \tOPS_ResponseMultipleOption RM, OPS_ResponseDropdown RD, " +
		"\t\tOPS_Respondent R " +
		"WHERE \tR.RespondentId = RM.RespondentId AND R.RespondentId = RD.RespondentId AND " +
		"RM.QuestionId = ? AND RD.QuestionId = ? " ;
	
	// Counts per pair of dropdown value and option index.
	private static final String dropdownMultipleSql =
		"SELECT\tCOUNT(*), RD.TextValue, RM.OptionIndex " +
		"FROM \tOPS_ResponseDropdown RD, OPS_ResponseMultipleOption RM, " +
		"\t\tOPS_Respondent R " +
		"WHERE \tR.RespondentId = RD.RespondentId AND R.RespondentId = RM.RespondentId AND " +
		"RD.QuestionId = ? AND RM.QuestionId = ? " ;
	
	// Counts per pair of values of two dropdown questions.
	private static final String dropdownPairSql =
		"SELECT\tCOUNT(*), D1.TextValue, D2.TextValue " +
		"FROM \tOPS_ResponseDropdown D1, OPS_ResponseDropdown D2, " +
		"\t\tOPS_Respondent R " +
		"WHERE \tR.RespondentId = D1.RespondentId AND R.RespondentId = D2.RespondentId AND " +
		"D1.QuestionId = ? AND D2.QuestionId = ? ";
	
	// Obtain the number of distinct values given to a dropdown question.
	private static final String dropdownCountSql =
		"SELECT\tCOUNT( DISTINCT(TextValue) ) " +
		"FROM \tOPS_ResponseDropdown RD, OPS_Respondent R " +
		"WHERE \tRD.QuestionId = ? AND \tR.RespondentId = RD.RespondentId ";
	
	/**
	 * Dispatches on the pair of type codes and returns without touching requestedMatrix for any
	 * pair not listed below. When a build method receives the two questions in the reverse of the
	 * caller's order, setVisible(false) is called on the matrix. setRequired is false whenever a
	 * rating question (type 1) is involved and true otherwise. Database errors arrive as
	 * SurveyException from the build methods or from countResponses.
	 */
	public void writePair(Question questionA, Question questionB, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId) 
		throws SurveyException
	{
		// The job of this method to call the correct building methods 
		// for obtaining the counts from the database.
		
		int typeA = questionA.getQuestionType();
		int typeB = questionB.getQuestionType();
		
		// Type 1 is cast to QuestionRating, 3 to QuestionMultiple and 5 to QuestionDropdown. A
		// question whose class does not match its type fails with ClassCastException.
		if(typeA == 1 && typeB == 1)
		{
			// Two rating questions are never reordered, so questionA always supplies the rows.
			buildSingleSingleQuery((QuestionRating)questionA, (QuestionRating)questionB, requestedMatrix, includeComplete,  includePartial, surveyId);
			requestedMatrix.setRequired(false);
		}
		else if(typeA == 1 && typeB == 3)
		{
			buildRatingOptionQuery((QuestionRating)questionA, (QuestionMultiple)questionB, requestedMatrix, includeComplete,  includePartial, surveyId);
			requestedMatrix.setRequired(false);
		}
		else if(typeB == 1 && typeA == 3)
		{
			// A rating is always passed first when it is paired with a multiple choice question,
			// so here the axes are swapped relative to the caller's order and setVisible(false)
			// records that.
			buildRatingOptionQuery((QuestionRating)questionB, (QuestionMultiple)questionA, requestedMatrix, includeComplete,  includePartial, surveyId);
			requestedMatrix.setVisible(false);
			requestedMatrix.setRequired(false);
		}
		else if(typeA == 1  && typeB == 5)
		{
			buildRatingDropdownQuery((QuestionRating)questionA, (QuestionDropdown)questionB, requestedMatrix, includeComplete,  includePartial, surveyId);
			requestedMatrix.setRequired(false);
		}
		else if(typeB == 1  && typeA == 5)
		{
			// Same swap as above, for a dropdown given before a rating.
			buildRatingDropdownQuery((QuestionRating)questionB, (QuestionDropdown)questionA, requestedMatrix, includeComplete,  includePartial, surveyId);
			requestedMatrix.setVisible(false);
			requestedMatrix.setRequired(false);
		}
		else if(typeA == 3 && typeB == 3)
		{
			QuestionMultiple optionA = (QuestionMultiple) questionA;
			QuestionMultiple optionB = (QuestionMultiple) questionB;
			
			// the question with fewer options goes first.
			if(optionA.getOptionCount() <= optionB.getOptionCount())
				buildOptionOptionQuery((QuestionMultiple)questionA, (QuestionMultiple)questionB, requestedMatrix, includeComplete, includePartial, surveyId);
			else
			{
				// On a tie in option counts A stays first; only when A has strictly more options
				// does B take the rows, and the matrix then gets setVisible(false).
				buildOptionOptionQuery((QuestionMultiple)questionB, (QuestionMultiple)questionA, requestedMatrix, includeComplete, includePartial, surveyId);
				requestedMatrix.setVisible(false);
			}
			requestedMatrix.setRequired(true);
		}
		else if(typeA == 3 && typeB == 5)
		{
			// the question with fewer options goes first.
			if(((QuestionMultiple)questionA).getOptionCount() <= countResponses((QuestionDropdown)questionB, includeComplete, includePartial, surveyId))
				buildOptionDropdownQuery((QuestionMultiple)questionA, (QuestionDropdown)questionB, requestedMatrix, includeComplete, includePartial, surveyId);
			else
			{
				// The dropdown's size is the count returned by countResponses, so this comparison
				// costs one database query before the crosstab query. For example, 4 options
				// against a count of 6 keeps the multiple choice question first, while 7 against 6
				// puts the dropdown first and swaps the axes.
				buildDropdownOptionQuery((QuestionDropdown)questionB, (QuestionMultiple)questionA, requestedMatrix, includeComplete, includePartial, surveyId);
				requestedMatrix.setVisible(false);
			}
			
			requestedMatrix.setRequired(true);
		}
		else if(typeA == 5 && typeB == 3)
		{
			// the question with fewer options goes first.
			if(((QuestionMultiple)questionB).getOptionCount() <= countResponses((QuestionDropdown)questionA, includeComplete, includePartial, surveyId))
			{
				// Here the multiple choice question is B, so putting it first when its count is
				// smaller or tied is the swapped order; the else branch keeps A first and leaves
				// visibility alone.
				buildOptionDropdownQuery((QuestionMultiple)questionB, (QuestionDropdown)questionA, requestedMatrix, includeComplete, includePartial, surveyId);
				requestedMatrix.setVisible(false);
			}
			else 
				buildDropdownOptionQuery((QuestionDropdown)questionA, (QuestionMultiple)questionB, requestedMatrix, includeComplete, includePartial, surveyId);
			
			requestedMatrix.setRequired(true);
		}
		else if(typeB == 5 && typeA == 5)
		{
			// the question with fewer options goes first.
			if(countResponses((QuestionDropdown)questionA, includeComplete, includePartial, surveyId) <= countResponses((QuestionDropdown)questionB, includeComplete, includePartial, surveyId))
				buildDropdownDropdownQuery((QuestionDropdown)questionA, (QuestionDropdown)questionB, requestedMatrix, includeComplete, includePartial, surveyId);
			else
			{
				// Two dropdowns need two countResponses queries, and a tie keeps A first.
				buildDropdownDropdownQuery((QuestionDropdown)questionB, (QuestionDropdown)questionA, requestedMatrix, includeComplete, includePartial, surveyId);
				requestedMatrix.setVisible(false);
			}
			
			requestedMatrix.setRequired(true);
		}
	}
	
	/**
	 * Builds the rating-versus-rating query. Like every build method, it starts from one base
	 * fragment chosen by includePartial, with surveyId written into the text when includePartial
	 * is set. It adds one fragment when includeComplete is false and then always appends two
	 * closing fragments. The appends produce the SQL text in order, so a new clause must go where
	 * the statement can accept it. The question ids are not in this text; runCrosstabQuery binds
	 * them as parameters 1 and 2.
	 */
	private void buildSingleSingleQuery(QuestionRating questionA, QuestionRating questionB, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(315782));
			query.append(StringTable.get(315819));
			query.append(StringTable.get(315912));
			query.append(StringTable.get(315937));
			query.append(StringTable.get(315960));
			query.append(StringTable.get(315998));
			// surveyId is a long, so it is appended as its decimal digits; for example, 42 becomes
			// the text 42.
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(316037));
		}
		else
			query.append(StringTable.get(316076));
			
		if(!includeComplete)
			query.append(StringTable.get(158759));
			
		query.append(StringTable.get(316304));
		query.append(StringTable.get(316333));
			
		// questionA's id is bound to the first placeholder and questionB's to the second.
		runCrosstabQuery(questionA, questionB, query.toString(), requestedMatrix);
	}
	
	/**
	 * Builds the rating-versus-multiple-choice query with the rating question passed first.
	 * Afterwards the matrix's shuffled flag copies only the multiple choice question's
	 * getMultipleOn; the rating side does not affect it.
	 */
	private void buildRatingOptionQuery(QuestionRating rating, QuestionMultiple option, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(315365));
			query.append(StringTable.get(315402));
			query.append(StringTable.get(314978));
			query.append(StringTable.get(313513));
			query.append(StringTable.get(315018));
			query.append(StringTable.get(313574));
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(315041));
		}
		else
			query.append(StringTable.get(315503));
			
		if(!includeComplete)
			query.append(StringTable.get(158759));
			
		query.append(StringTable.get(315737));
		query.append(StringTable.get(315766));
			
		runCrosstabQuery(rating, option, query.toString(), requestedMatrix);
		
		requestedMatrix.setShuffled(option.getMultipleOn());
	}
	
	/**
	 * Builds the rating-versus-dropdown query with the rating passed first. The shuffled flag
	 * comes from getDropdown().getMultipleOn(), so getDropdown() must not return null here.
	 */
	private void buildRatingDropdownQuery(QuestionRating rating, QuestionDropdown dropdown, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(314842));
			query.append(StringTable.get(314883));
			query.append(StringTable.get(314978));
			query.append(StringTable.get(314059));
			query.append(StringTable.get(315018));
			query.append(StringTable.get(313551));
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(315041));
		}
		else
			query.append(StringTable.get(315080));
			
		if(!includeComplete)
			query.append(StringTable.get(312050));
			
		query.append(StringTable.get(315311));
		query.append(StringTable.get(315345));
			
		runCrosstabQuery(rating, dropdown, query.toString(), requestedMatrix);
		
		requestedMatrix.setShuffled(dropdown.getDropdown().getMultipleOn());
	}
	
	/**
	 * Builds the multiple-versus-multiple query. Without includePartial it starts from
	 * multiplePairSql, whose first placeholder filters M1 and whose selected columns are the
	 * count, M1's option index and M2's option index. As a result, optionA's indexes become row
	 * labels and optionB's become column labels. The matrix is marked shuffled if either question
	 * has getMultipleOn set.
	 */
	private void buildOptionOptionQuery(QuestionMultiple optionA, QuestionMultiple optionB, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(314451));
			query.append(StringTable.get(314500));
			query.append(StringTable.get(314537));
			query.append(StringTable.get(314611));
			query.append(StringTable.get(314651));
			query.append(StringTable.get(314689));
			query.append(StringTable.get(314712));
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(314735));
		}
		else
			query.append(multiplePairSql);
			
		if(!includeComplete)
			query.append(StringTable.get(312050));
			
		query.append(StringTable.get(314774));
		query.append(StringTable.get(314816));
			
		runCrosstabQuery(optionA, optionB, query.toString(), requestedMatrix);
		
		requestedMatrix.setShuffled(optionA.getMultipleOn() || optionB.getMultipleOn());
	}
	
	/**
	 * Builds the query with the multiple choice question first and the dropdown second. writePair
	 * uses it when the option count is at most the dropdown's countResponses value.
	 */
	private void buildOptionDropdownQuery(QuestionMultiple option, QuestionDropdown dropdown, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(313908));
			query.append(StringTable.get(313955));
			query.append(StringTable.get(313428));
			query.append(StringTable.get(314018));
			query.append(StringTable.get(314059));
			query.append(StringTable.get(313574));
			query.append(StringTable.get(313551));
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(314097));
		}
		else
			query.append(StringTable.get(314136));
			
		if(!includeComplete)
			query.append(StringTable.get(312050));
			
		query.append(StringTable.get(314385));
		query.append(StringTable.get(314425));
			
		runCrosstabQuery(option, dropdown, query.toString(), requestedMatrix);
		
		requestedMatrix.setShuffled(option.getMultipleOn() || dropdown.getDropdown().getMultipleOn());
	}
	
	/**
	 * Builds the same pairing as buildOptionDropdownQuery with the dropdown passed first.
	 * writePair uses it when the dropdown's count is smaller than the other question's option
	 * count.
	 */
	private void buildDropdownOptionQuery(QuestionDropdown dropdown, QuestionMultiple option, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(313318));
			query.append(StringTable.get(313365));
			query.append(StringTable.get(313428));
			query.append(StringTable.get(313472));
			query.append(StringTable.get(313513));
			query.append(StringTable.get(313551));
			query.append(StringTable.get(313574));
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(311864));
		}
		else
			query.append(StringTable.get(313597));
			
		if(!includeComplete)
			query.append(StringTable.get(312050));
			
		query.append(StringTable.get(313846));
		query.append(StringTable.get(313885));
			
		runCrosstabQuery(dropdown, option, query.toString(), requestedMatrix);
		
		requestedMatrix.setShuffled(dropdown.getDropdown().getMultipleOn() || option.getMultipleOn());
	}
	
	/**
	 * Builds the dropdown-versus-dropdown query with dropdownA passed first, and marks the matrix
	 * shuffled if either dropdown's getMultipleOn is set.
	 */
	private void buildDropdownDropdownQuery(QuestionDropdown dropdownA, QuestionDropdown dropdownB, Matrix requestedMatrix, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		StringBuffer query = new StringBuffer();
		
		if(includePartial)
		{
			query.append(StringTable.get(312744));
			query.append(StringTable.get(312789));
			query.append(StringTable.get(312870));
			query.append(StringTable.get(312890));
			query.append(StringTable.get(312931));
			query.append(StringTable.get(312969));
			query.append(StringTable.get(312992));
			query.append(StringTable.get(311846)).append(surveyId);
			query.append(StringTable.get(311864));
		}
		else
			query.append(StringTable.get(313015));
			
		if(!includeComplete)
			query.append(StringTable.get(312050));
			
		query.append(StringTable.get(313256));
		query.append(StringTable.get(313294));
			
		runCrosstabQuery(dropdownA, dropdownB, query.toString(), requestedMatrix);
			
		requestedMatrix.setShuffled(dropdownA.getDropdown().getMultipleOn() || dropdownB.getDropdown().getMultipleOn());
	}
	
	/**
	 * Runs a count query whose result columns are a count, a row value and a column value, and
	 * turns the result into a grid. A new row starts whenever the row value differs from the
	 * previous result's, so equal row values must arrive next to each other; a value that
	 * reappears later starts a second row with the same label. Column values get indexes in order
	 * of first appearance across the whole result. Cells for pairs never seen stay null. An extra
	 * column and row, filled with empty ScaleQuestion objects, are added but not computed here.
	 */
	private void runCrosstabQuery(Question questionA, Question questionB, String query, Matrix requestedMatrix)
		throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet results = null;
		Connection connection = null;
		
		ArrayList rows = new ArrayList();
		ArrayList columns = new ArrayList();
		ArrayList cells = new ArrayList();
		// Both counters start at -1 so the first row and the first column get index 0; after the
		// loop each holds its last index, which is its count minus one.
		int columnCount = -1, rowCount = -1;
		// Maps a column value to its index, so the same column value in a later row lands in the
		// same slot.
		HashMap headersToIndexes = new HashMap();
			
		// Null before the first result, so the first usable result always opens a row.
		String previousLeft = null;
		ListItem rowItem = null, columnItem = null;
		ScaleQuestion cell = null;
		ArrayList row = null;
		Integer index = null;
		String leftValue = "", rightValue = "";

		try
		{
			// Each call takes its own pooled connection and the finally block closes it, so no
			// connection is held between writePair's countResponses call and the crosstab query.
			connection = ConnectionPoolManager.openConnection();
			statement = connection.prepareStatement(query);
			statement.setLong(1, questionA.getQuestionId());
			statement.setLong(2, questionB.getQuestionId());
				
			results = statement.executeQuery();
			
			while(results.next())
			{
				leftValue = results.getString(2);
				rightValue = results.getString(3);
				// Results missing either value are dropped entirely, so their counts appear
				// nowhere in the grid.
				if(leftValue == null || rightValue == null)
					continue;
			
				// Labels get id 0; only their text comes from the result.
				rowItem = new ListItem(0L, leftValue);
				columnItem = new ListItem(0L, rightValue);
				
				if(!leftValue.equals(previousLeft))
				{
					rows.add(rowItem);
					row = new ArrayList();
					cells.add(row);
					rowCount++;
					// A new row starts with one null for each column already known, so the index
					// of any earlier-seen column can be set directly.
					for(int i = 0; i < columnCount+1; i++)
						row.add(null);
					previousLeft = leftValue;
				}
				
				index = (Integer)headersToIndexes.get(rightValue);
				if(index == null)
				{
					columns.add(columnItem);
					// Only the current row gets a slot for the new column; earlier rows stay
					// shorter until the copy loop pads them.
					columnCount++;
					index = new Integer(columnCount);
					headersToIndexes.put(rightValue, index);
					
					// pad the current row with a slot for the new column
					((ArrayList)cells.get(rowCount)).add(null);
				}
				
				row = (ArrayList)cells.get(rowCount);
				cell = new ScaleQuestion();
				// The count from result column 1 is stored in the cell through setId.
				cell.setId(results.getInt(1));
				// For example, the results (A,x,5), (A,y,3) and (B,x,2) give row A with x at index
				// 0 and y at index 1. Row B is then created with two nulls and gets 2 at index 0,
				// leaving B's y slot null. rowCount and columnCount both end at 1.
				row.set(index.intValue(), cell);
			}
			
			// cells ArrayList of ArrayLists needs to be copied into a 2-dim array
			// we need to have one more column and row to provide space for total column/row
			ScaleQuestion[][] answers = new ScaleQuestion[rowCount+2][columnCount+2];
			
			// copy the rows into the array
			
			for(int i = 0; i < cells.size(); i++)
			{
				row = (ArrayList)cells.get(i);
				// Rows that ended before later columns appeared are padded to columnCount+1. The
				// total cell then makes each row exactly columnCount+2 long, the length of
				// answers[i], so toArray fills that existing array.
				while(row.size() < columnCount+1)
					row.add(null);
				// add an empty cell for the total column
				row.add(new ScaleQuestion());
				// Continuing the example, both rows reach length 3, answers is 3 by 3, and row 2
				// is the all-empty totals row.
				answers[i] = (ScaleQuestion[]) row.toArray(answers[i]);
			}
			
			// add total row
			for(int j = 0; j < columnCount+2; j++)
				answers[rowCount+1][j] = new ScaleQuestion();
			
			// With no usable results both counters stay at -1, so answers is 1 by 1 with a single
			// empty cell and both label arrays are empty.
			requestedMatrix.setRows( (ListItem[]) rows.toArray(new ListItem[rows.size()]) );
			requestedMatrix.setColumns((ListItem[]) columns.toArray(new ListItem[columns.size()]));
			requestedMatrix.setCells(answers);
		}
		catch(SQLException ex)
		{
			// An SQL error becomes a SurveyException carrying both question ids, the driver
			// message and the statement. The statement is still null if the failure came before
			// prepareStatement returned.
			throw new SurveyException(StringTable.get(312449) + questionA.getQuestionId() + StringTable.get(186523) + questionB.getQuestionId() + StringTable.get(1718) + ex.toString(), statement);
		}
		finally
		{
			// Resources close in the reverse order of opening. A failed close is only logged, so
			// it never replaces the result or an exception already being thrown, and the later
			// closes still run.
			if(results != null)
				try
				{
					results.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn(StringTable.get(312545) + e.toString());
				}
			if(statement != null)
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn(StringTable.get(312608) + e.toString());
				}
			if(connection != null)
				try
				{
					connection.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn(StringTable.get(312680) + e.toString());
				}
		}
	}
	
	/**
	 * Runs a one-parameter count query for a dropdown question, built under the same flag rules as
	 * the crosstab queries. It returns the integer in the first column of the first result row, or
	 * 0 when there is no row. writePair compares this number with option counts to decide which
	 * question supplies the rows.
	 */
	private int countResponses(QuestionDropdown question, boolean includeComplete, boolean includePartial, long surveyId)
		throws SurveyException
	{
		PreparedStatement statement = null;
		ResultSet results = null;
		Connection connection = null;
		StringBuffer query = new StringBuffer();
		
		try
		{
			connection = ConnectionPoolManager.openConnection();
			// Only parameter 1 is bound below, so the fragments chosen here must leave exactly one
			// placeholder.
			if(includePartial)
			{
				query.append(StringTable.get(311671));
				query.append(StringTable.get(311708));
				query.append(StringTable.get(311781));
				query.append(StringTable.get(311807));
				query.append(StringTable.get(311846)).append(surveyId);
				query.append(StringTable.get(311864));
			}
			else
				query.append(StringTable.get(311902));
			
			if(!includeComplete)
				query.append(StringTable.get(312050));
			
			statement = connection.prepareStatement(query.toString());
			statement.setLong(1, question.getQuestionId());
			
			results = statement.executeQuery();
			// Only the first row is read. An empty result counts as 0, so against a multiple
			// choice question with at least one option the dropdown goes first.
			if(results.next())
				return results.getInt(1);
			else
				return 0;
		}
		catch(SQLException ex)
		{
			// Wraps the SQL error with this question's id; failures while closing resources below
			// are only logged.
			throw new SurveyException(StringTable.get(312076) + question.getQuestionId() + StringTable.get(1718) + ex.toString(), statement);
		}
		finally
		{
			if(results != null)
				try
				{
					results.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn(StringTable.get(312199) + e.toString());
				}
			if(statement != null)
				try
				{
					statement.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn(StringTable.get(312279) + e.toString());
				}
			if(connection != null)
				try
				{
					connection.close();
				}
				catch(SQLException e)
				{
					LOGGER.warn(StringTable.get(312368) + e.toString());
				}
		}
	}
}
