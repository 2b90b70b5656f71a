/*
 * Reads respondents' raw text answers for survey reports, with one method per answer kind: essay
 * field, free text, matrix cell and multiple option. Each method takes a connection from
 * ConnectionPool2 and builds SQL from either a report-filtered join through OPS_ReportRespondent
 * or a shared static query. It may then keep only respondents with CompletedDate > 0, and it
 * always orders by respondent id. Result rows become ListItem objects of respondent id and text,
 * stored in the ReportTextBean through setTextArray. SQL errors are rethrown as
 * PersistenceException, and the result set, statement and connection are closed in the finally
 * block, with close failures only logged.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Has no instance fields, so calls share only the logger and the constant query strings; each call
 * opens and closes its own connection.
 */
public class ReportTextBeanDB implements com.bridalix.survey.persistence.ReportTextBeanPersistence 
{	
	/**
	 Logging
	*/
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportTextBeanDB"); 

	/**
	 * Unfiltered essay query with three placeholders in order: question id, field index, survey
	 * id. It ends with a WHERE condition and a trailing space, so the methods can append "AND ..."
	 * clauses and the ORDER BY directly.
	 */
	private final static String essayQuery =
			"SELECT RE.RespondentId, " +
						"RET.TextValue " +
				"FROM \tOPS_ResponseEssay RE, " +
							"OPS_ResponseEssayText RET, OPS_Respondent R " +
				"WHERE\t"+
							"RET.QuestionId = ? AND " +
							"\tRE.FieldIndex = ? AND " +
							"\tRE.ResponseEssayId = RET.ResponseEssayId AND " +
							"RE.RespondentId = R.RespondentId AND " +
							"R.SurveyId = ? ";
					
	/**
	 * Three placeholders: question id, column position, row position. The join to OPS_Respondent
	 * is kept so the appended CompletedDate condition has an R alias to refer to.
	 */
	private final static String matrixQuery =
			"SELECT RM.RespondentId, "+
				      "RMT.TextValue "+
				"FROM  \tOPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_Respondent R "+
				"WHERE \t" +
				    "RM.QuestionId = ? AND\t"+
				    "RM.ColumnPosition = ? AND\t"+
				    "RM.RowPosition = ? AND\t"+
				    "RM.ResponseMatrixId = RMT.ResponseMatrixId AND\t"+
				    "RM.RespondentId = R.RespondentId ";

	/**
	 * Two placeholders: question id and option index; like the others it ends mid-WHERE so AND
	 * clauses can follow.
	 */
	private final static String multipleOptionQuery =
			"SELECT RMO.RespondentId, RMT.TextValue " + 
				"FROM \tOPS_ResponseMultipleOption RMO, OPS_ResponseMultipleOptionText RMT, " +
								"OPS_Respondent R " +
				"WHERE\t"+
								"RMO.QuestionId = ?  "+
								"AND\tRMO.OptionIndex = ?  "+
								"AND \tRMO.ResponseMultipleOptionId = RMT.ResponseMultipleOptionId "+
								"AND\tRMO.RespondentId = R.RespondentId ";

	/**
	 * One placeholder, the question id; the OPS_Respondent join exists so the completion filter
	 * can be appended.
	 */
	private final static String freeTextQuery =
		"SELECT FT.RespondentId, FT.TextValue " +
			"FROM \tOPS_ResponseFreeText FT, OPS_Respondent R " +
				"WHERE\t"+
					"FT.QuestionId = ? "+
						"AND \tFT.RespondentId = R.RespondentId ";

/**
 * Loads the essay answers of one field of a question into the report text bean.
 */
@Override
public void getEssayRawData(	Question question, 
																int responseIndex, 
																ReportTextBean reportText, 
																boolean incompleteFlag,
																boolean isFilterByReport, 
																long reportId,
																long surveyId)
																throws PersistenceException 
{
	PreparedStatement ps = null;
	ResultSet rs = null;
	Connection con = null;
	// Built in pieces because both the base query and the completion clause depend on the call's
	// flags.
	StringBuffer query = new StringBuffer();

	try 
  	{
    	con = ConnectionPool2.getConnection();
    	
    	// add filtered query
    	if (isFilterByReport)
    	{
					// The join with OPS_ReportRespondent keeps only respondents attached to
					// reportId; the placeholders run question id, field index, report id, survey
					// id.
					query.append("SELECT \tRE.RespondentId, RET.TextValue ");
					query.append("FROM \tOPS_ResponseEssay RE, OPS_ResponseEssayText RET, OPS_ReportRespondent F, OPS_Respondent R ");
					query.append("WHERE \tRET.QuestionId = ? ");
					query.append("AND \tRE.FieldIndex = ? ");
					query.append("AND \tRE.ResponseEssayId = RET.ResponseEssayId ");
					query.append("AND \tF.ReportId = ? ");
					query.append("AND \tRE.RespondentId = F.RespondentId ");
					query.append("AND\t\tRE.RespondentId = R.RespondentId ");
					query.append("AND\t\tR.SurveyId = ? ");
			}
		else	//  query all data
		{
					query.append(essayQuery);
			}
		
		// get only completed responses
		if (!incompleteFlag)
						query.append("AND\tR.CompletedDate > 0 ");
		
		// order by Respondent id
		query.append(" ORDER BY RE.RespondentId ");
    	
    	// The completion clause and the ORDER BY add no placeholders, so the parameter indexes
    	// below depend only on which branch was taken.
    	ps = con.prepareStatement(query.toString());
    	
    	ps.setLong(1, question.getQuestionId());
    	ps.setInt(2, responseIndex);
    	// only set report id if querying by report
    	if (isFilterByReport)
    	{
    		// Example: filtered, report 7 and survey 12 bind as index 3 = 7 and index 4 = 12;
    		// unfiltered, essayQuery has no report placeholder, so survey 12 moves to index 3.
    		ps.setLong(3, reportId);
    		ps.setLong(4, surveyId);
    	}
    	else
    	{
	    	ps.setLong(3, surveyId);
	    }
    	rs = ps.executeQuery();

    	// Each row becomes a ListItem of respondent id and text, in respondent-id order; with no
    	// matching rows an empty list is still stored in the bean.
    	ArrayList list = new ArrayList();
    	while (rs.next()) 
    	{
					// add to list to return
					list.add(new ListItem(rs.getLong(1), rs.getString(2)));
    	}

			reportText.setTextArray(list);
  	} 
  	catch (SQLException e) 
	{
      	// ps is still null here if getConnection or prepareStatement failed, and it is passed on
      	// as is.
      	throw new PersistenceException("ReportTextBeanDB.getEssayRawData(): question "+question.getQuestionId()+":"+e.toString(), ps);
  	} 
  	finally 
	{
      	// Resources close in reverse order of opening, each in its own try, so a failed close is
      	// logged and the remaining ones are still closed.
      	if (rs != null) 
		  {
        	try 
        {
          		rs.close();
        } 
        catch (SQLException e) 
        {
          		log.warn("ReportTextBeanDB.getEssayRawData():Cannot close ResultSet\n" + e.toString());
        }
      }

      if (ps != null) 
		  {
        	try 
        {
          		ps.close();
        } 
        catch (SQLException e) 
        {
          		log.warn("ReportTextBeanDB.getEssayRawData(): Cannot close PreparedStatement\n" + e.toString());
        }
      }

      if (con != null) 
		  {
        	try 
        {
          		con.close();
        } 
        catch (SQLException e) 
        {
          		log.warn("ReportTextBeanDB.getEssayRawData():Cannot close Connection\n" + e.toString());
        }
      }
  	}
}

/**
 * Loads the free text answers of a question into the report text bean.
 */
@Override
public void getFreeTextRawData (	Question question, 
																ReportTextBean reportText, 
																boolean incompleteFlag,
																boolean isFilterByReport,
																long reportId)
																throws PersistenceException 
{
	PreparedStatement ps = null;
	ResultSet rs = null;
	Connection con = null;
	// Same flow as getEssayRawData, but neither branch restricts by survey; only the question and,
	// when filtering, the report limit the rows.
	StringBuffer query = new StringBuffer();

	try 
  {
    	con = ConnectionPool2.getConnection();
    	
    	// add filtered query
    	if (isFilterByReport)
    	{
						// Filtered version with two placeholders: question id, then report id.
						query.append("SELECT FT.RespondentId, FT.TextValue ");
						query.append("FROM \tOPS_ResponseFreeText FT, OPS_ReportRespondent F, OPS_Respondent R ");
						query.append("WHERE\tFT.QuestionId = ? ");
						query.append("AND F.ReportId = ? ");
						query.append("AND FT.RespondentId = F.RespondentId ");
						query.append("AND\tFT.RespondentId = R.RespondentId ");
				}
		else
		{
						query.append(freeTextQuery);
			}
				
		// get only completed responses
		if (!incompleteFlag)
						query.append("AND\tR.CompletedDate > 0 ");
						
		// order by Respondent id
		query.append(" ORDER BY FT.RespondentId ");
    	
		ps = con.prepareStatement(query.toString());
    	
		// The question id is always index 1; the report id takes index 2 only in the filtered
		// query, since freeTextQuery has a single placeholder.
		ps.setLong(1, question.getQuestionId());
    // only set report id if querying by report
    	if (isFilterByReport)
    	{
    		ps.setLong(2, reportId);
    	}
		rs = ps.executeQuery();

		ArrayList list = new ArrayList();
		while (rs.next()) 
		{
			// add to list to return
			list.add(new ListItem(rs.getLong(1), rs.getString(2)));
    	}

		// Replaces the bean's text array with this question's answers, ordered by respondent id.
		reportText.setTextArray(list);
 	} 
 	catch (SQLException e) 
	{
    	throw new PersistenceException("ReportTextBeanDB.getFreeTextRawData(): question "+question.getQuestionId()+":"+e.toString(), ps);
 	} 
  	finally 
	{
     	if (rs != null) 
		 {
       	try 
       {
         		rs.close();
       } 
       catch (SQLException e) 
       {
         		// Close failures are only logged, so a caller never sees an error from cleanup.
         		log.warn("ReportTextBeanDB.getFreeTextRawData():Cannot close ResultSet\n" + e.toString());
       }
     }

     if (ps != null) 
		 {
       	try 
       {
          		ps.close();
       } 
       catch (SQLException e) 
       {
          		log.warn("ReportTextBeanDB.getFreeTextRawData(): Cannot close PreparedStatement\n" + e.toString());
       }
     }

     if (con != null) 
		 {
       	try 
       {
         		con.close();
       } 
       catch (SQLException e) 
       {
         		log.warn("ReportTextBeanDB.getFreeTextRawData():Cannot close Connection\n" + e.toString());
       }
     }
  	}
}

/**
 * Loads the text answers of one matrix cell into the report text bean.
 */
@Override
public void getMatrixRawData(	Question question, 
															int columnPosition, 
															int rowPosition, 
															ReportTextBean reportText, 
															boolean incompleteFlag,
															boolean isFilterByReport, 
															long reportId) 
															throws PersistenceException 
{
	PreparedStatement ps = null;
	ResultSet rs = null;
	Connection con = null;
	StringBuffer query = new StringBuffer();

	try 
  {
		con = ConnectionPool2.getConnection();
		
		// add filtered query
    if (isFilterByReport)
    {
				// Filtered version with four placeholders: question id, column position, row
				// position, report id.
				query.append("SELECT RM.RespondentId, RMT.TextValue ");
				query.append("FROM \tOPS_ResponseMatrix RM, OPS_ResponseMatrixText RMT, OPS_ReportRespondent F, OPS_Respondent R ");
				query.append("WHERE \t\tRM.QuestionId = ? ");
				query.append("AND\tRM.ColumnPosition = ? ");
				query.append("AND\tRM.RowPosition = ? ");
				query.append("AND\tRM.ResponseMatrixId = RMT.ResponseMatrixId ");
				query.append("AND F.ReportId = ? ");
				query.append("AND RM.RespondentId = F.RespondentId ");
				query.append("AND\tRM.RespondentId = R.RespondentId ");
    }
    else	// else query all data
    {
						query.append(matrixQuery);
			}      
      
    // Appended after either base query; both end inside the WHERE clause, so this AND joins it
    // correctly.
    if (! incompleteFlag)
		{
					query.append("AND\tR.CompletedDate > 0 ");
			}
		// order by Respondent id
		query.append(" ORDER BY RM.RespondentId ");
  	
  	ps = con.prepareStatement(query.toString());
  	
  	// Example: column 2, row 3, report 7 bind as indexes 1 = question id, 2 = 2, 3 = 3, and, only
  	// when filtering, 4 = 7.
  	ps.setLong(1, question.getQuestionId());
  	ps.setInt(2, columnPosition);
  	ps.setInt(3, rowPosition);
  	// only set report id if querying by report
  	if (isFilterByReport)
  	{
  		ps.setLong(4, reportId);
  	}
		rs = ps.executeQuery();

		// Rows are read in the same way as the other methods: column 1 is the respondent id and
		// column 2 is the text.
		ArrayList list = new ArrayList();
		while (rs.next()) 
		{
			// add to list to return
			list.add(new ListItem(rs.getLong(1), rs.getString(2)));
  	}

		reportText.setTextArray(list);
	} 
  catch (SQLException e) 
	{
    // Wraps the SQL error with the question id and the statement so callers handle a single
    // exception type.
    throw new PersistenceException("ReportTextBeanDB.getMatrixRawData(): question "+question.getQuestionId()+":"+e.toString(), ps);
	} 
  finally 
	{
   	// Cleanup runs whether the query succeeded or threw, releasing the connection in every case.
   	if (rs != null) 
	 {
     	try 
      {
        		rs.close();
      } 
      catch (SQLException e) 
      {
        		log.warn("ReportTextBeanDB.getMatrixRawData():Cannot close ResultSet\n" + e.toString());
      }
    }

    if (ps != null) 
		{
      	try 
      {
        		ps.close();
      } 
      catch (SQLException e) 
      {
        		log.warn("ReportTextBeanDB.getMatrixRawData(): Cannot close PreparedStatement\n" + e.toString());
      }
    }

    if (con != null) 
		{
      	try 
      {
        		con.close();
      } 
      catch (SQLException e) 
      {
        		log.warn("ReportTextBeanDB.getMatrixRawData():Cannot close Connection\n" + e.toString());
      }
    }
  }
}

/**
 * Loads the text answers of one multiple choice option into the report text bean.
 */
	@Override
	public void getMultipleRawData(	Question question, 
																	int multipleOptionPosition, 
																	ReportTextBean reportText, 
																	boolean incompleteFlag,
																	boolean isFilterByReport, 
																	long reportId) 
																	throws PersistenceException 
{
	PreparedStatement ps = null;
	ResultSet rs = null;
	Connection con = null;
	StringBuffer query = new StringBuffer();

	try 
  {
    	con = ConnectionPool2.getConnection();
    	
    	// add filtered query
    	if (isFilterByReport)
    	{
	    			// Filtered version with three placeholders: question id, option index, report
	    			// id; the FROM list continues on the next append.
	    			query.append("SELECT RMO.RespondentId, RMT.TextValue ");
	    			query.append("FROM \tOPS_ResponseMultipleOption RMO, OPS_ResponseMultipleOptionText RMT, ");
	    			query.append(	"\t\tOPS_ReportRespondent F, OPS_Respondent R ");
	    			query.append("WHERE \tRMO.QuestionId = ? ");
	    			query.append("AND\t\tRMO.OptionIndex = ? ");
	    			query.append("AND \tRMO.ResponseMultipleOptionId = RMT.ResponseMultipleOptionId ");
	    			query.append("AND F.ReportId = ? ");
	    			query.append("AND RMO.RespondentId = F.RespondentId ");
	    			query.append("AND\tRMO.RespondentId = R.RespondentId ");
	    	}
		else		// else query all data
		{
	    			query.append(multipleOptionQuery);
			}
    	
    	
    	// Skipped when incompleteFlag is true, so respondents who have not completed the survey
    	// are included too.
    	if (! incompleteFlag)
						query.append("AND\tR.CompletedDate > 0 ");
		 
		// order by Respondent id
		query.append(" ORDER BY RMO.RespondentId ");
    	
    	ps = con.prepareStatement(query.toString());
    	
    	// The option position binds as OptionIndex at index 2; the report id follows at index 3
    	// only in the filtered query.
    	ps.setLong(1, question.getQuestionId());
    	ps.setInt(2, multipleOptionPosition);
    	// only set report id if querying by report
    	if (isFilterByReport)
    	{
	    		ps.setLong(3, reportId);
    	}
    	
    	rs = ps.executeQuery();

    	ArrayList list = new ArrayList();
    	while (rs.next()) 
    	{
					// add to list to return
					list.add(new ListItem(rs.getLong(1), rs.getString(2)));
    	}

			// Each ListItem pairs a respondent id with the text given for this option.
			reportText.setTextArray(list);
  } 
  catch (SQLException e) 
	{
    	// The message names the method and question id so the failing query can be identified from
    	// the exception alone.
    	throw new PersistenceException("ReportTextBeanDB.getMultipleRawData(): question "+question.getQuestionId()+":"+e.toString(), ps);
  } 
  finally 
	{
    	// Same close order as the other methods: result set, then statement, then connection, each
    	// guarded against null.
    	if (rs != null) 
		 {
      	try 
      {
        		rs.close();
      } 
      catch (SQLException e) 
      {
        		log.warn("ReportTextBeanDB.getMultipleRawData():Cannot close ResultSet\n" + e.toString());
      }
    }

    if (ps != null) 
		 {
      	try 
      {
        		ps.close();
      } 
      catch (SQLException e) 
      {
        		log.warn("ReportTextBeanDB.getMultipleRawData(): Cannot close PreparedStatement\n" + e.toString());
      }
    }

    if (con != null) 
		 {
      	try 
      {
        		con.close();
      } 
      catch (SQLException e) 
      {
        		log.warn("ReportTextBeanDB.getMultipleRawData():Cannot close Connection\n" + e.toString());
      }
    }
  }
}
}
