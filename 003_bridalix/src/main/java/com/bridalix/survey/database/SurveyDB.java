/*
 * Reads and writes surveys in a relational store through JDBC: the OPS_Survey row itself, its
 * name/value rows in OPS_SurveyAttribute, its comments, and counts taken from the respondent,
 * report and question tables. Each public method either borrows a connection from ConnectionPool2
 * and closes it in its finally block, or accepts a caller's connection and closes it only when it
 * had to open one itself. Attributes are kept as one row per name, with short text in StringValue,
 * long text in BigTextValue and numbers in LongValue. Writes delete a name's row and then insert a
 * fresh one, and the loader maps each name back to a setter on Survey2 or SurveyTexts. load
 * assembles a full survey by chaining attribute, piping, question, page, branch, quota and report
 * loading, then loads each translated child through itself, while deletion clears dependent rows
 * before the survey row.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.TypedValue;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionPersistence;
import com.bridalix.survey.persistence.SurveyStore;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class SurveyDB
  implements SurveyStore
{
  /**
   * One logger shared by every instance. Close failures in the finally blocks are only logged as
   * warnings, so a cleanup error never replaces the result or exception the method itself
   * produced.
   */
  protected static Logger log = Logger.getLogger(SurveyDB.class.getName()); 

 // Prepared statements

  private static final String sqlInsertSurvey =
    "INSERT INTO OPS_Survey (SurveyId, SurveyName, CreatedDate, CreatedBy, ContentType, SurveyGroupId) VALUES " +
    "(?, ?, ?, ?, ?, ?)";

 // Prepared statements for loading

  private static final String sqlSelectSurveyById =
    "SELECT SurveyName, CreatedDate, CreatedBy, ContentType, SurveyGroupId, ParentId FROM OPS_Survey WHERE SurveyId = ?";

  /**
   * Lists each child survey whose ParentId is the given id, together with its 'language code'
   * attribute. Because this is an inner join, a child that has no such attribute row is not
   * returned and so is never loaded by loadChildSurveys.
   */
  private static final String sqlSelectChildLanguageCodes =
    "SELECT S.SurveyId, StringValue FROM OPS_Survey S, OPS_SurveyAttribute A " +
	"WHERE AttributeName = 'language code' AND S.SurveyId = A.SurveyId AND ParentId = ? ";

  /**
   * Used by getParentSurveyId; a NULL ParentId is read back through getLong as 0.
   */
  private static final String sqlSelectParentId =
    "SELECT ParentId FROM OPS_Survey WHERE SurveyId = ? ";
  
  private static final String sqlDeleteSurvey =
    "DELETE FROM OPS_Survey WHERE SurveyId = ?";

  /**
   * The fourth parameter fills ParentId; update binds it from getAccountId. CreatedBy and
   * SurveyGroupId are not touched by this statement, so moving a survey goes through moveSurvey
   * instead.
   */
  private static final String sqlUpdateSurvey =
    "UPDATE OPS_Survey SET SurveyName = ?, CreatedDate = ?, ContentType = ?, ParentId = ? WHERE SurveyId = ? ";

  /**
   * Column order is id, name, StringValue (3), LongValue (4), BigTextValue (5), FloatValue (6),
   * SurveyId (7); every parameter number used on the attribute insert in this class follows this
   * order.
   */
  private static final String sqlInsertSurveyAttribute =
	"INSERT INTO OPS_SurveyAttribute (SurveyAttributeId, AttributeName, "
		+ " StringValue, LongValue, BigTextValue, FloatValue, SurveyId) VALUES"
		+ "\t(?, ?, ?, ?, ?, ?, ?) ";

  /**
   * CommentText receives EntryInfo.getName and CommentBy receives getValue; getSurveyComments
   * reads the two columns back in the same pairing.
   */
  private static final String sqlInsertSurveyComment =
		"INSERT INTO OPS_SurveyComment (SurveyCommentId, SurveyId, "
			+ " CommentText, CommentBy, EntryDate) VALUES"
			+ "\t(?, ?, ?, ?, ?) ";
  
  /**
   * Keeps the insert's column order, so in loadSurveyAttributes and the read helpers result column
   * 3 is StringValue, 4 is LongValue and 5 is BigTextValue.
   */
  private static final String sqlSelectSurveyAttributes =
	  "SELECT SurveyAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue, SurveyId FROM"
		+ "\tOPS_SurveyAttribute WHERE "
		+ "\tSurveyId = ? ";

  /**
   * Same column order as the full select without SurveyId. When several rows share a name,
   * getAttribute and getLongAttribute use only the first one returned.
   */
  private static final String sqlSelectSurveyAttributeByName =
	  "SELECT SurveyAttributeId, AttributeName, StringValue, LongValue, BigTextValue, FloatValue FROM OPS_SurveyAttribute " +
	  "WHERE SurveyId = ? AND AttributeName = ?";	

  /**
   * Columns 3 to 5 feed the name, value and entry date of each EntryInfo; there is no ORDER BY, so
   * the list order is whatever the database returns.
   */
  private static final String sqlSelectSurveyComments =
	  "SELECT SurveyCommentId, SurveyId, CommentText, CommentBy, EntryDate" +
	  " FROM OPS_SurveyComment" + " WHERE SurveyId = ? ";

  /**
   * Only tested for a non-zero result by hasCommentsAvailable.
   */
  private static final String sqlCountSurveyComments =
	  "SELECT COUNT(*) FROM"
		+ "\tOPS_SurveyComment WHERE SurveyId = ? ";
  
  private static final String sqlSelectSurveyGroupId =
    "SELECT SurveyGroupId FROM OPS_Survey WHERE SurveyId = ?";

  private static final String sqlSelectContentType =
    "SELECT ContentType FROM OPS_Survey WHERE SurveyId = ?";  
  
  /**
   * The parameter order is name first and survey id second, the reverse of
   * sqlSelectSurveyAttributeByName, which every caller binds accordingly.
   */
  private static final String sqlDeleteSurveyAttributeByName =
	  "DELETE FROM OPS_SurveyAttribute WHERE AttributeName = ? AND SurveyId = ? ";	

  private static final String sqlDeleteSurveyAttributes =
	  "DELETE FROM OPS_SurveyAttribute WHERE SurveyId = ? ";

  private static final String sqlDeleteSurveyComments =
	"DELETE FROM OPS_SurveyComment WHERE " +
	"\tSurveyId = ? ";

  /**
   * Only rows with CompletedDate above 0 count as completed; rows with 0 or NULL there are
   * included only in the total from sqlCountRespondents.
   */
  private static final String sqlCountCompletedRespondents =
    "SELECT COUNT(*) FROM OPS_Respondent WHERE SurveyId = ? AND CompletedDate > 0";

  private static final String sqlCountRespondents =
    "SELECT COUNT(*) FROM OPS_Respondent WHERE SurveyId = ?";

  /**
   * The second parameter is a cutoff time; getMostActiveSurveys passes the current time minus
   * 86400000 ms, which is 24 hours.
   */
  private static final String sqlCountRecentRespondents =
	    "SELECT COUNT(*) FROM OPS_Respondent WHERE SurveyId = ? AND ? < EntryDate";
  
  /**
   * Ordered by id so that deleteSurveyWithQuestions removes questions in a stable order.
   */
  private static final String sqlSelectQuestionIds =
    "SELECT QuestionId FROM OPS_Question WHERE SurveyId = ? ORDER BY QuestionId ";
  
  /**
   * Counts filters across every report of the survey; load only checks whether the total is
   * non-zero.
   */
  private static final String sqlCountReportFilters =
    "SELECT COUNT(RF.ReportFilterId) FROM OPS_Report R, OPS_ReportFilter RF WHERE " +
    "R.ReportId = RF.ReportId AND\tR.SurveyId = ?";

  /**
   * Only reports with ContentType 0 are listed by loadReports.
   */
  private static final String sqlSelectReportIds =
    "SELECT ReportId FROM OPS_Report WHERE SurveyId = ? AND ContentType = 0";
  
  /**
   * The parameter is a point in time: a survey qualifies when its 'start date' LongValue is at or
   * before it. Surveys whose SurveyGroupId is below -1 are left out.
   */
  private static final String sqlSelectStartedSurveyIds =
	"SELECT S.SurveyId FROM OPS_Survey S, OPS_SurveyAttribute SA WHERE " +
	"SA.AttributeName = 'start date' AND S.SurveyId = SA.SurveyId AND " +
	"SA.LongValue <= ? AND -1 <= S.SurveyGroupId";

  /**
   * Counterpart of the start-date query: the 'stop date' must lie strictly after the given time. A
   * survey with no 'stop date' row never appears here, so getRunningSurveyCount does not count it.
   */
  private static final String sqlSelectRunningStopDateIds =
    "SELECT S.SurveyId FROM OPS_Survey S, OPS_SurveyAttribute SA WHERE " +
	"SA.AttributeName = 'stop date' AND S.SurveyId = SA.SurveyId AND " +
	"? < SA.LongValue AND -1 <= S.SurveyGroupId";

  /**
   * Surveys that have at least one respondent whose EntryDate is after the given cutoff time.
   */
  private static final String sqlSelectActiveSurveyIds =
    "SELECT S.SurveyId FROM OPS_Survey S, OPS_Respondent R WHERE " +
	"S.SurveyId = R.SurveyId AND ? < R.EntryDate GROUP BY S.SurveyId " +
	"HAVING COUNT(R.RespondentId) > 0 ";

  /**
   * A survey counts as deleted as soon as it has a 'deletedDate' attribute row; the value of that
   * row is not examined.
   */
  private static final String sqlSelectDeletedSurveyIds =
    "SELECT S.SurveyId FROM OPS_Survey S, OPS_SurveyAttribute A WHERE " +
	"S.SurveyId=A.SurveyId AND A.AttributeName = 'deletedDate'";  

  /**
   * Excludes the surveys that sit in groups -2, -3 and -5.
   */
  private static final String sqlCountNonSystemSurveys =
    "SELECT COUNT(*) FROM OPS_Survey WHERE " +
    "SurveyGroupId <> -2 AND SurveyGroupId <> -3 AND SurveyGroupId <> -5";

  /**
   * Uses the same 'deletedDate' join as sqlSelectDeletedSurveyIds, so getTotalSurveyCount
   * subtracts the same set it would list.
   */
  private static final String sqlCountDeletedSurveys =
    "SELECT COUNT(*) FROM OPS_Survey S, OPS_SurveyAttribute A WHERE "+
    "S.SurveyId=A.SurveyId AND A.AttributeName = 'deletedDate'";  

  private static final String sqlSelectCreatedBy =
	"SELECT CreatedBy FROM OPS_Survey WHERE SurveyId = ? ";

  /**
   * Moves one survey: the first parameter is the new SurveyGroupId and the second the SurveyId of
   * the survey being moved.
   */
  private static final String sqlUpdateSurveyGroup = 
	"UPDATE OPS_Survey SET SurveyGroupId = ? WHERE SurveyId = ? ";
	
  /**
   * Reparents a folder row in OPS_SurveyGroup rather than a survey row.
   */
  private static final String sqlUpdateGroupParent =
	"UPDATE OPS_SurveyGroup SET ParentGroupId = ? WHERE SurveyGroupId = ? ";

  
  /**
   * Length threshold used by storeStringAttribute: values of up to 255 characters go to
   * StringValue and longer ones to BigTextValue.
   */
  private static final int maxAttributeValueLength = 255;
  
  
 //-------------------------------------------------------------------
 // Implementation of the SurveyStore interface

  @Override
  public void create(Survey2 survey) throws PersistenceException
  {
    // survey must not be null, and getSurveyGroup() must not be 0. The survey group is stored as
    // SurveyGroupId.
    if( survey == null )
      throw new NullPointerException("SurveyDB.create(): unable to create survey, survey object is null.");
    if( survey.getSurveyGroup() == 0L )
      throw new IllegalArgumentException("SurveyDB.create(): unable to create survey, folder id is 0.");
    
	// Both handles start as null so the finally block can tell which resources were actually
	// opened before a failure.
	PreparedStatement ps = null;
    Connection conn = null;

	try
	{
      conn = ConnectionPool2.getConnection();

      // The new id comes from sequence 4 and is written into the survey object before the insert
      // runs, so if the insert then fails the object still carries that id.
      survey.setSurveyId(SequenceManager.nextIdWithConnection(conn, 4));

      ps = conn.prepareStatement(sqlInsertSurvey);
      ps.setLong(1, survey.getSurveyId());
	  ps.setString(2, survey.getSurveyName());
	  ps.setLong(3, survey.getCreatedDate());
	  // Long.MIN_VALUE marks an unknown creator and is stored as NULL. load reads NULL back as 0
	  // and then skips setCreatedBy, so the survey keeps its own default creator value.
	  long createdBy = survey.getCreatedBy();
	  if( createdBy != Long.MIN_VALUE )
	    ps.setLong(4, createdBy);
	  else
	    ps.setNull(4, java.sql.Types.BIGINT);		
      ps.setLong(5, survey.getContentType());
      ps.setLong(6, survey.getSurveyGroup());  
      // Exactly one inserted row is expected; any other count raises a code 2 PersistenceException
      // naming the survey and its folder.
      if( ps.executeUpdate() != 1 )
        throw new PersistenceException(2, "SurveyDB.create(): No row added for survey " + survey.getSurveyName() + ", folder " + survey.getSurveyGroup());
    }
    catch(SQLException ex)
	{
      // SQL errors are rethrown as PersistenceException together with the statement, so callers
      // see a single exception type.
      throw new PersistenceException("SurveyDB.create(): " + ex.toString(), ps);
    }
    finally
	{
      // The statement is closed before the connection it came from; each close is guarded
      // separately so one failure does not skip the other.
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.create(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if(conn != null) {
         try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.create(): Cannot close Connection\n: "+ee.getMessage());;  }
      }
    }
  }


  /**
   * Builds a complete survey in a fixed order: the OPS_Survey row, attributes, piping, questions,
   * pages, branches, then for a main survey its comment flags and respondent counts, then quotas,
   * layout, report data for a main survey, and finally the translated children. Questions receive
   * the issue list filled while attributes were parsed, quotas are set before updateQuotaStatus
   * and recalculateLayout, and refreshQuotaValues and syncSubSurveys run only after the children
   * are attached. rootId is handed unchanged to every child load and to syncSubSurveys.
   */
  @Override
  public Survey2 load(long rootId, long surveyId)
  {
    log.debug("SurveyDB.load(): Loading survey " + surveyId);
 
    Survey2 survey = null;
	PreparedStatement ps = null;
	ResultSet rs = null;
    Connection conn = null;

    try {
      // The survey object is created up front with the requested id; every later step fills this
      // same object in place.
      survey = new Survey2(surveyId);
	  conn = ConnectionPool2.getConnection();
  //
  // Survey
  //
	  ps = conn.prepareStatement(sqlSelectSurveyById);
  
	  ps.setLong(1, surveyId);
	  rs = ps.executeQuery();	  
      // Only the first matching row is used; a second matching row is logged as a warning below
      // but otherwise ignored.
      if(rs.next()) 
	  {		  
		 survey.setSurveyName(rs.getString(1));
		 survey.setCreatedDate(rs.getLong(2));
		 long createdBy = rs.getLong(3);
		 // A NULL CreatedBy reads as 0 and leaves the creator unset, mirroring how create stores
		 // Long.MIN_VALUE as NULL.
		 if( createdBy != 0 )
		   survey.setCreatedBy(createdBy);
		 survey.setContentType(rs.getInt(4));
		 survey.setSurveyGroupId(rs.getLong(5));
		 long parentId = rs.getLong(6);
		 // A NULL ParentId reads as 0; only a non-zero value links this survey to a main survey
		 // through setMainSurveyId.
		 if( parentId != 0 )
		   survey.setMainSurveyId(parentId);
      }
      else {
        // A missing survey raises code 3, with status 1 set on the exception before it is thrown.
        PersistenceException notFound = new PersistenceException(3, "SurveyDB.load(): survey with id " + surveyId + " not found in the storage");
        notFound.setStatus(1);
        throw notFound;
      }
	  if( rs.next() )
		log.warn("SurveyDB.load(): multiple rows matching survey " + surveyId + " found in the storage");
	  // The first connection is released before the helper loads, each of which opens its own.
	  // Nulling each handle keeps the finally block from closing it a second time.
	  rs.close();
	  rs = null;
	  ps.close();
	  ps = null;
      conn.close();
      conn = null;

  //
  // Attributes
  //
	  log.debug("SurveyDB.load(): Loading survey attributes, survey " + surveyId);

	  // Attributes come first: they fill the settings, survey texts, translator and any parsing
	  // issues, and getQuestions below receives that issue list.
	  loadSurveyAttributes(survey);

	  log.debug("SurveyDB.load(): Loading survey piping, survey " + surveyId);
	  
	  // Piping details are loaded by SurveyPipingDB from the survey id alone, on a connection of
	  // its own.
	  survey.setPipingDetails( new SurveyPipingDB().loadPipingDetails(surveyId) );
	  
  //
  // Questions
  //	  
	  log.debug("SurveyDB.load(): Loading questions for survey " + surveyId);

	  QuestionPersistence questionStore = new QuestionDB();
	  // getSurveyIssues already holds any problem recorded while parsing attributes, such as an
	  // unreadable prevent-methods value from toBitSet.
	  survey.setQuestions(questionStore.getQuestions(survey, survey.getSurveyIssues()));	  
	  
  //
  // Survey pages
  //	  
	  log.debug("SurveyDB.load(): Loading survey pages for survey " + surveyId);

	  SurveySectionDB sectionStore = new SurveySectionDB();
	  // Pages are loaded by id, with null passed as the second argument to loadSections.
	  survey.setSections( sectionStore.loadSections(surveyId, null) );

  //
  // Branching
  //	
	  BranchDB branchStore = new BranchDB();
	  // conn was closed and set to null after the survey row was read, so null is what
	  // loadBranches receives here.
	  branchStore.loadBranches(survey, conn);

	  // For a main survey two comment flags are set: slot 0 from survey-level comment rows and
	  // slot 1 from question comments.
	  if( survey.isMainSurvey() )
	  {
  //
  // Comments
  //	    
	    if( hasCommentsAvailable(surveyId) )
		  survey.setCommentsAvailable(true, 0);
	    else
		  survey.setCommentsAvailable(false, 0);	  
	    if( questionStore.hasQuestionComments(surveyId) )
		  survey.setCommentsAvailable(true, 1);
	    else
		  survey.setCommentsAvailable(false, 1);	  
		  
  //
  // Respondents
  //	    
		  
		findRespondentCount(survey, null);
		// The in-progress respondent count is set to 0 rather than queried; the completed and
		// total counts come from findRespondentCount just above.
		survey.setInProgressRespondentCount(0L);
	  }
	  
  //
  // Quotas
  //
	  QuotaStore quotaDB = new QuotaStore();
	  // As with branches, conn is null at this point when it is passed to loadQuotas.
	  survey.setQuotaList(quotaDB.loadQuotas(survey, conn));
	  // Quota status is derived from the list just set, so this call must follow setQuotaList.
	  survey.updateQuotaStatus();

  //
  // Layout
  //
      survey.recalculateLayout();

  //
  // Report filters and reports (results tab)
  //
	  if( survey.isMainSurvey() )
	  {
		// A new connection is taken for the report queries, and it is shared with loadReports, so
		// that call leaves it open.
		conn = ConnectionPool2.getConnection();  

		// A COUNT query without grouping always yields one row, so rs.next() below is called
		// without testing its result.
		ps = conn.prepareStatement(sqlCountReportFilters);
		ps.setLong(1, surveyId);

		rs = ps.executeQuery();
		rs.next();
		// A single filter on any report of this survey is enough to set the flag.
		survey.setHasReportFilters(rs.getInt(1) != 0);
		rs.close();
		rs = null;
		ps.close();
		ps = null;
		survey.setPageList(loadReports(conn, survey.getSurveyId()));
	    conn.close();
	    conn = null;
	  }

	  // clearCache runs only once every part above has been set on the survey.
	  survey.clearCache();

  //
  // Languages
  //

  	  if( survey.isMainSurvey() )
	  {
	    // Children are loaded through load itself, after this survey's own data is complete.
	    loadChildSurveys(rootId, survey);
		
  //
  // Post load tasks
  //
  	    survey.refreshQuotaValues();
		// Quota values are refreshed before syncSubSurveys, and both run only after every
		// translated child has been attached.
		survey.syncSubSurveys(rootId);
	  }	  
	  
      log.debug("SurveyDB.load(): Finished loading survey " + surveyId);  
    }
    catch(SQLException ex)
	{
      // Only SQL errors are wrapped here; a PersistenceException from a helper passes through
      // unchanged, and finally still releases what is open.
      throw new PersistenceException("SurveyDB.load(): " + ex.toString(), ps);
    }
    finally
	{
      if(rs != null) {
        try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.load(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
      if(ps != null) {
        try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.load(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if(conn != null) {
        // At most one connection is still open at this point, either the report connection or the
        // first one if the failure came before it was closed.
        try{ conn.close(); conn = null; } catch(Exception ee) { log.warn("SurveyDB.load(): Cannot close Connection\n: "+ee.getMessage());}
      }
    }
    // The filled survey is returned; every failure is reported by an exception, never by a null
    // result.
    return survey;
  }


  /**
   * Writes the main row and then the changed attributes, both on one connection. A null langCode
   * falls back to the survey's own code, which storeSurveyAttributes uses for the 'language code'
   * row.
   */
  @Override
  public void update(Survey2 survey, String langCode)
  {
    PreparedStatement ps = null;
    Connection conn = null;

    if (langCode == null) langCode = survey.getLanguageCode();	
	
	try
	{
      conn = ConnectionPool2.getConnection();

	  ps = conn.prepareStatement(sqlUpdateSurvey);
		
	  ps.setString(1, survey.getSurveyName());
	  ps.setLong(2, survey.getCreatedDate());
	  ps.setLong(3, survey.getContentType());
	  // ParentId is filled from getAccountId; Long.MIN_VALUE stores NULL, which load then reads
	  // back as no parent.
	  if(survey.getAccountId() != Long.MIN_VALUE )
	    ps.setLong(4, survey.getAccountId());
	  else
	    ps.setNull(4, java.sql.Types.BIGINT);	
	  ps.setLong(5, survey.getSurveyId());

      // A row count other than 1 is only logged; the attribute writes below still run.
      int count = ps.executeUpdate();
      if( count < 1 )
        log.warn("SurveyDB.update(): No rows updated for survey " + survey.getSurveyId());
	  else if( count > 1 )
	    log.warn("SurveyDB.update(): multiple rows updated for survey " + survey.getSurveyId());
			
	  // The attribute writer receives this connection and leaves it open, since it did not open
	  // it; the finally block here closes it.
	  storeSurveyAttributes(survey, conn, langCode);

	  // Cached derived data is cleared only after both the row and the attributes are written.
	  survey.clearCache();
    }	
    catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.update(): " + ex.toString(), ps);
    }
    finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.update(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if(conn != null) {
         try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.update(): Cannot close Connection\n: "+ee.getMessage());  }
      }
    }
  }
 
  
  /**
   * Replaces the 'last updated' row: it is deleted by name, then inserted again with the time in
   * LongValue, null text columns and FloatValue 0. The loader maps this name to setLastModified.
   */
  public void updateLastUpdated(Survey2 survey)
  {
    PreparedStatement ps = null;
    Connection conn = null;
      
	try
	{
	  conn = ConnectionPool2.getConnection();

	  ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);

	  ps.setString(1, "last updated");
	  ps.setLong(2, survey.getSurveyId());

	  // The delete runs first so that at most one 'last updated' row is left after the insert
	  // below.
	  ps.execute();
	  ps.close();
	  ps = null;

	  ps = conn.prepareStatement(sqlInsertSurveyAttribute);

	  // Attribute ids come from sequence 12, the same sequence used by every other attribute
	  // insert in this class.
	  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	  ps.setString(2, "last updated");
	  ps.setString(3, null);
	  ps.setLong(4, survey.getLastUpdate());
	  ps.setString(5, null);
	  ps.setDouble(6, 0D);
	  ps.setLong(7, survey.getSurveyId());

	  ps.execute();
	  ps.close();
	  ps = null;
    }
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.updateLastUpdated(): " + ex.toString(), ps);
    }
    finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.updateLastUpdated(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if(conn != null) {
         try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.updateLastUpdated(): Cannot close Connection\n: "+ee.getMessage());  }
      }
    }
  }

	  
  /**
   * Returns the ReportIds with ContentType 0 of one survey as Long objects. With a null connection
   * it opens and closes its own; a passed connection is left open for the caller, which load
   * relies on.
   */
  public java.util.ArrayList loadReports(Connection conn, long surveyId)
	 throws PersistenceException {
	PreparedStatement ps = null;
	ResultSet rs = null;
	boolean closeConn = false;

	try {
	  if( conn == null ) {
	    conn = ConnectionPool2.getConnection();
	    closeConn = true;
	  }  
	  ArrayList idList = new ArrayList();
	  ps = conn.prepareStatement(sqlSelectReportIds);
	  ps.setLong(1, surveyId);	  
	  rs = ps.executeQuery();
	  while(rs.next()) {
		// Each id is read with getInt and boxed as a Long; the list is empty when the survey has
		// no such reports.
		idList.add(new Long(rs.getInt(1)));
	  }
	  // Returning inside the try still runs the finally block, which closes the result set, the
	  // statement and, when opened here, the connection.
	  return idList;
	}
	catch(SQLException ex) {
	  throw new PersistenceException("SurveyDB.getReportIds(): " + ex.toString(), ps);
	}
	finally {
	  if(rs != null) {
         try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.getReportIds(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
	  if(ps != null) {
          try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.getReportIds(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
	  if( closeConn ) {
       if(conn != null) {
        try{ conn.close(); conn = null; } catch(Exception ee) { log.warn("SurveyDB.getReportIds(): Cannot close Connection\n: "+ee.getMessage());}
	   }
      }
	}
  }

  
  /**
   * Inserts one comment row with an id from sequence 51 and the given survey id. The EntryInfo's
   * name goes to CommentText, its value to CommentBy and its entry date to EntryDate, matching how
   * getSurveyComments reads them.
   */
  public void addSurveyComment(long surveyId, com.bridalix.survey.business.EntryInfo comment)
  {
    PreparedStatement ps = null;
    Connection conn = null;
      
	try {
	  conn = ConnectionPool2.getConnection();

	  ps = conn.prepareStatement(sqlInsertSurveyComment);
	  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 51));
	  ps.setLong(2, surveyId);
	  ps.setString(3, comment.getName());
	  ps.setString(4, comment.getValue());
	  ps.setLong(5, comment.getEntryDate());

	  ps.execute();
	}
	catch(SQLException ex) {
	  throw new PersistenceException("SurveyDB.addSurveyComment(): " + ex.toString(), ps);
    }
    finally {
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.addSurveyComment(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if(conn != null) {
         try{ log.debug("SurveyDB.addSurveyComment(): Closing the connection"); conn.close(); conn = null; } catch(Exception ee) { log.warn("SurveyDB.addSurveyComment(): Cannot close Connection\n: "+ee.getMessage());}
      }
    }
  }
   
  
  /**
   * Removes a survey together with everything tied to it, in this order: two kinds of permissions,
   * invitations, piping, attributes, comments, quotas, branches, questions, pages, and last the
   * OPS_Survey row. Dependent rows go before the row they refer to. Steps that take conn share
   * this method's connection; piping, question and page removal open their own.
   */
  public void deleteSurveyWithQuestions(long surveyId) throws PersistenceException
  {
    PreparedStatement ps = null;
    Connection conn = null;
	
	try
	{
	  conn = ConnectionPool2.getConnection();

	//
	// Delete all the related objects
	//	
	  UserDB userStore = new UserDB();
	  // Permission rows of kinds 3 and 10 are removed for this id on the shared connection.
	  userStore.deletePermissions(3, surveyId, conn);
	  userStore.deletePermissions(10, surveyId, conn);
	  new InvitationDB().deleteInvitationsOfSurvey(surveyId, conn);

	  SurveyPipingDB pipingStore = new SurveyPipingDB();	
	  // Piping removal is not given conn and so runs on a connection of its own.
	  pipingStore.deleteAllPipingDetails(surveyId);	
	  
  //
  // Remove all attributes
  //
 	  deleteSurveyAttributes(surveyId, conn);

  //	  
  // Remove all comments	  
  //	  
 	  deleteSurveyComments(surveyId, conn);	
	  
  //	  
  // Remove all quotas
  //	  
	  QuotaStore quotaDB = new QuotaStore();
	  quotaDB.deleteQuotas(surveyId, conn);

  //	  
  // Remove all branching data
  //	  
	  BranchDB branchStore = new BranchDB();
	  branchStore.deleteBranches(surveyId, conn);

  //	  
  // Remove all questions
  //	  
      QuestionDeleteDB questionStore = new QuestionDeleteDB();
	  // Question ids are fetched with a limit argument of 50; a null list means no question is
	  // deleted here.
	  LongList qIds = DatabaseUtils.loadIdsLimited(conn, sqlSelectQuestionIds, surveyId, 50);
	  if( qIds != null ) {
	    // Each question is removed on its own through QuestionDeleteDB, outside this method's
	    // connection.
	    for( int i = 0; i < qIds.size(); i++ )
	      questionStore.deleteQuestion(qIds.get(i));
	  }
	  
  // 
  // Remove all survey pages
  //
	  SurveySectionDB sectionStore = new SurveySectionDB();
	  // All pages of the survey are removed by SurveySectionDB, again without the shared
	  // connection.
	  sectionStore.deleteAll(surveyId);

  //	  
  // Remove the survey itself      
  //	 
      ps = conn.prepareStatement(sqlDeleteSurvey);
      ps.setLong(1, surveyId);	
	  
	  // Zero or several removed rows are only logged, not thrown; by then every related removal
	  // above has already run.
	  int count = ps.executeUpdate();
       if( count < 1 )
        log.warn("SurveyDB.delete(): No rows removed for survey " + surveyId);
	  else if( count > 1 )
	    log.warn("SurveyDB.delete(): multiple rows removed for survey " + surveyId);  
    }
	catch(SQLException ex) {
      // The full stack trace of the SQL error is placed in the message, unlike most methods here,
      // which keep only toString.
      throw new PersistenceException("SurveyDB.delete(): " + com.bridalix.survey.util.Utilities.getStackTraceAsString(ex), ps);
    }
    finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.delete(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if( conn != null ) {
         try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.delete(): Cannot close Connection\n: "+ee.getMessage());}
      }
    }
  }

  
  /**
   * Runs the same steps as deleteSurveyWithQuestions up to the comments and then removes the
   * survey row; quotas, branches, questions and pages are not touched by this method.
   */
  @Override
  public void deleteSurvey(long surveyId) throws PersistenceException
  {
    PreparedStatement ps = null;
    Connection conn = null;
	
	try
	{
	  conn = ConnectionPool2.getConnection();

	//
	// Delete all the related objects
	//	
	  UserDB userStore = new UserDB();
	  userStore.deletePermissions(3, surveyId, conn);
	  userStore.deletePermissions(10, surveyId, conn);
	  new InvitationDB().deleteInvitationsOfSurvey(surveyId, conn);

	  SurveyPipingDB pipingStore = new SurveyPipingDB();	
	  pipingStore.deleteAllPipingDetails(surveyId);

  //
  // Remove all attributes
  //
 	  deleteSurveyAttributes(surveyId, conn);

  //	  
  // Remove all comments	  
  //	  
 	  deleteSurveyComments(surveyId, conn);
	  
  //	  
  // Remove the survey itself      
  //	 
      ps = conn.prepareStatement(sqlDeleteSurvey);
      ps.setLong(1, surveyId);	
	  
	  // A missing or duplicate survey row is only logged, as in deleteSurveyWithQuestions.
	  int count = ps.executeUpdate();
       if( count < 1 )
        log.warn("SurveyDB.delete(): No rows removed for survey " + surveyId);
	  else if( count > 1 )
	    log.warn("SurveyDB.delete(): multiple rows removed for survey " + surveyId);  
    }
	catch(SQLException ex) {
      throw new PersistenceException("SurveyDB.delete(): " + com.bridalix.survey.util.Utilities.getStackTraceAsString(ex), ps);
    }
    finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.delete(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      if( conn != null ) {
         try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.delete(): Cannot close Connection\n: "+ee.getMessage());}
      }
    }
  }

  
  /**
   * Reads ContentType for one survey through DatabaseUtils.queryIntForId on a borrowed connection;
   * SQL errors become a code 2 PersistenceException.
   */
  public int getContentType(long surveyId)
  {
	Connection conn = null;

	try
	{    
	  conn = ConnectionPool2.getConnection();
	//
	// Survey content type
	//    
      return DatabaseUtils.queryIntForId(conn, sqlSelectContentType, surveyId);
    }
	catch(SQLException ex)
	{
      throw new PersistenceException(2, "SurveyDB.getContentType(): " + ex.toString());
    }
    finally
	{
      if(conn != null) {
        try{ conn.close();  } catch(Exception ee) { log.warn("SurveyDB.getContentType(): Cannot close connection \n"+ee.getMessage());}
      }
    }
  }
  

  /**
   * Returns every comment row of the survey as EntryInfo objects. A survey with no comments, or an
   * unknown id, yields an empty list rather than null.
   */
  public ArrayList getSurveyComments(long surveyId)
  {
	Connection conn = null;
	PreparedStatement ps = null;
	ResultSet rs = null; 
	ArrayList commentList = new ArrayList();
	
	try
	{    
	  conn = ConnectionPool2.getConnection();
	//
	// Survey comments
	//    
	  ps = conn.prepareStatement(sqlSelectSurveyComments);
	  ps.setLong(1, surveyId);
	
	  rs = ps.executeQuery();
	
	  // CommentText becomes the entry name and CommentBy its value, the same pairing
	  // addSurveyComment writes.
	  while(rs.next()) {
		com.bridalix.survey.business.EntryInfo commentInfo = new com.bridalix.survey.business.EntryInfo();
		commentInfo.setName(rs.getString(3));
		commentInfo.setValue(rs.getString(4));
		commentInfo.setEntryDate(rs.getLong(5));
		commentList.add(commentInfo);
	  }
    }
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.getSurveyComments(): " +ex.toString(), ps);
    }
    finally
	{
 	  if(rs != null) {
        try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.getSurveyComments(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
	  if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.getSurveyComments(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
	  if(conn != null) {
        try{ log.debug("SurveyDB.getSurveyComments(): Closing the connection"); conn.close();} catch(Exception ee) { log.warn("SurveyDB.getSurveyComments(): Cannot close Connection\n: "+ee.getMessage());}
	  }
    }
	return commentList;
  }
  

  /**
   * Returns -1 when no row matches. A NULL ParentId reads as 0, so a main survey gives 0, while a
   * child whose ParentId is 42 gives 42. With several rows the last one read wins.
   */
  public long getParentSurveyId(long surveyId)
  {
	Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null; 
	long parentId = -1;
	
	try
	{    
	  conn = ConnectionPool2.getConnection();
	//
	// Parent id if any
	//    
	  ps = conn.prepareStatement(sqlSelectParentId);
	  ps.setLong(1, surveyId);
	  
	  rs = ps.executeQuery();
	
	  while(rs.next()) 
		parentId = rs.getLong(1);
    }
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.getParentSurveyId(): " +ex.toString(), ps);
    }
    finally
	{
 	  if(rs != null) {
        try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.getParentSurveyId(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
	  if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.getParentSurveyId(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
	  if(conn != null) {
        try{ log.debug("SurveyDB.getParentSurveyId(): Closing the connection"); conn.close();} catch(Exception ee) { log.warn("SurveyDB.getParentSurveyId(): Cannot close Connection\n: "+ee.getMessage());}
	  }
    }
	return parentId;
  }
  

  /**
   * Returns the SurveyGroupId of a survey, or raises code 3 when the survey does not exist.
   */
  public long getFolderId(long surveyId)
  {
    Connection conn = null;
    
    try
    { 
      conn = ConnectionPool2.getConnection();
        
      // Long.MIN_VALUE is the not-found value; any real group id, including negative ones such as
      // -2, is returned as it is.
      long folderId = DatabaseUtils.queryLongOrDefault(conn, sqlSelectSurveyGroupId, surveyId, Long.MIN_VALUE);
      
      // The exception carries code 3, the message key survey.surveyNotFound and a text naming the
      // id.
      if( folderId == Long.MIN_VALUE )          
        throw new PersistenceException(3, "survey.surveyNotFound",
		                               "Survey with id " + surveyId + " not found.");
       
      return folderId;
    }
    catch(SQLException ex)
    {
      throw new PersistenceException(2, "SurveyDB.getFolderId(): " + ex.toString());
    }
    finally
    {
      if( conn != null )
        try{ conn.close(); } catch( Exception ee ) { log.warn("SurveyDB.getFolderId(): Cannot close connection \n" + ee.getMessage()); }
    }

  }
  
  

  /**
   * Resolves the creator of a survey to a login name: a positive createdById is used directly,
   * otherwise the stored CreatedBy is looked up. Fixed names are returned for 0 and the special
   * ids -1 to -5, and any other id goes to UserDB.
   */
  public String getCreatorLoginName(long surveyId, long createdById) throws com.bridalix.survey.persistence.PersistenceException
  {
	long accountId = createdById;
	try
	{
	  // Any argument below 1, including the special negative ids, triggers a lookup of the stored
	  // CreatedBy with a null connection and default 0. The checks below therefore see the stored
	  // value: called with 0 for a survey whose CreatedBy is -3, the lookup returns -3 and the
	  // result is SystemImportUser.
	  if( accountId < 1L )
	    accountId = DatabaseUtils.queryLongOrDefault(null, sqlSelectCreatedBy, surveyId, 0L);

	  // 0 is the lookup default and yields the name Unknown.
	  if( accountId == 0L )
	    return "Unknown";

	  if( accountId == -3L )
	    return "SystemImportUser";

	  if( accountId == -2L )
	    return "SystemDeletionUser";

	  if( accountId == -4L )
        return "SystemExportUser";
    
      if( accountId == -5L )
	    return "SystemUpdateUser";
    
	  if( accountId == -1L )
	    return "SystemGeneralUser";

	  // Any other id, positive or an unlisted negative one, is resolved to a login through UserDB.
	  return new UserDB().getLoginFromId(accountId);
	}
	catch(SQLException ex)
	{
      throw new PersistenceException(2, "UserDB.getCreatorLoginName(): " + ex.toString());
	}
  }

  
  /**
   * Returns the LongValue of the first row with the given name, or 0 when there is none, so a
   * stored 0 and a missing row give the same result.
   */
  public long getLongAttribute(long surveyId, String attrName)
  {
	Connection conn = null;
	PreparedStatement ps = null;
	ResultSet rs = null;

	long result = 0;
	
	try {
	  conn = ConnectionPool2.getConnection();

	  ps = conn.prepareStatement(sqlSelectSurveyAttributeByName);
	  ps.setLong(1, surveyId);
	  ps.setString(2, attrName);

	  rs = ps.executeQuery();
		
	//
	// Attribute
	//
	  if( rs.next() )
		result = readLongValue(rs);
	}
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.getLongAttribute(): " + ex.toString(), ps);
    }
	finally
	{
      if(rs != null) {
         try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.getLongAttribute(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.getLongAttribute(): Cannot close PreparedStatement \n"+ee.getMessage()); }
      }
      if(conn != null) {
         try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.getLongAttribute():Cannot close Connection\n"+ee.getMessage());}
      }
	}
	return result;
  }
  

  /**
   * conId is used as the point in time for both date queries. A survey counts when it has started
   * by then and its stop date lies after it, and each id list is loaded with a limit argument of
   * 100. Example: started ids {5, 7, 9} and not-yet-stopped ids {7, 9, 12} give 2.
   */
  public int getRunningSurveyCount(long conId)
  {
	  Connection conn = null;	
	  try
	  {
	    conn = ConnectionPool2.getConnection();
		LongList surveysFromStartDate;
		LongList surveysToStopDate;
		long surveyId;
		int count = 0;
	//
	// Get all running surveys
	//	  
		surveysFromStartDate = DatabaseUtils.loadIdsLimited(conn, sqlSelectStartedSurveyIds, conId, 100);
		surveysToStopDate    = DatabaseUtils.loadIdsLimited(conn, sqlSelectRunningStopDateIds, conId, 100);
		// Each started id is counted once when it also appears in the stop-date list, which gives
		// the size of the intersection.
		for( int i = 0; i < surveysFromStartDate.size(); i++ ) {
		  surveyId = surveysFromStartDate.get(i).longValue();
		  if( surveysToStopDate.contains(surveyId) )
		    ++count;
		}
		return count;
	  }
	  catch(SQLException ex) {
        // The statement is passed as null because the helper prepared it internally.
        throw new PersistenceException("SurveyDB.getRunningSurveyCount(): " + ex.toString(), null);
	  }
      finally
	  {
        if(conn != null) {
          try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.getRunningSurveyCount(): Cannot close connection \n"+ee.getMessage());}
        }
      }
  }

  
  /**
   * Returns the text of the first row with that name through readStringValue, or null when no such
   * row exists.
   */
  public String getAttribute(long surveyId, String attrName)
	  throws PersistenceException
  {
	Connection conn = null;
	PreparedStatement ps = null;
	ResultSet rs = null;

	String result = null;
	try
	{
	  conn = ConnectionPool2.getConnection();

	  ps = conn.prepareStatement(sqlSelectSurveyAttributeByName);
	  ps.setLong(1, surveyId);
	  ps.setString(2, attrName);

	  rs = ps.executeQuery();
		
	//
	// Attributes
	//
	  if( rs.next() )
		result = readStringValue(rs);
	}
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.getAttribute(): " + ex.toString(), ps);
    }
	finally
	{
      if(rs != null) {
        try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.getAttribute(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
      if(ps != null) {
        try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.getAttribute(): Cannot close PreparedStatement \n"+ee.getMessage()); }
      }
      if(conn != null) {
        try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.getAttribute():Cannot close Connection\n"+ee.getMessage());}
      }
    }
	return result;
  }

  
  /**
   * Sets the completed and total respondent counts on the survey with two COUNT queries on one
   * connection. A passed connection is left open; one opened here is closed in finally.
   */
  public void findRespondentCount(Survey2 survey, Connection conn)
    throws PersistenceException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
	boolean closeConn = false;
    
    try
    {
      if( conn == null ) {
        conn = ConnectionPool2.getConnection();
        closeConn = true;
      }
      ps = conn.prepareStatement(sqlCountCompletedRespondents);
      ps.setLong(1, survey.getSurveyId());

      rs = ps.executeQuery();
      if( rs.next() )
        survey.setCompletedRespondentCount(rs.getLong(1));
      
	  // The first result set and statement are closed before the second query reuses the
	  // variables, so only the second pair is left for the finally block.
	  rs.close();
      rs = null;
      ps.close();
      ps = null;

      ps = conn.prepareStatement(sqlCountRespondents);
      ps.setLong(1, survey.getSurveyId());

      rs = ps.executeQuery();
      // The total respondent count is passed to setStoredRespondentCount.
      if( rs.next() )
        survey.setStoredRespondentCount(rs.getLong(1));  
    }
    catch(SQLException ex)
    {
      throw new PersistenceException("SurveyDB.findRespondentCount(): " + ex.toString(), ps);
    }
    finally
    {
      if(rs != null) {
        try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.findRespondentCount(): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
      if(ps != null) {
        try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.findRespondentCount(): Cannot close PreparedStatement \n"+ee.getMessage()); }
      }
      if( closeConn && conn != null ) {
        try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.findRespondentCount():Cannot close Connection\n"+ee.getMessage());}
      }
    }
  }

  
  /**
   * Rewrites one general attribute by name: the old row is deleted, then the value from
   * survey.getAttribute(name) is inserted. A null or empty value leaves the name with no row at
   * all, since storeStringAttribute skips the insert.
   */
  public  void storeSurveyAttribute(Survey2 survey, String name)
	  throws PersistenceException
  {
	 Connection conn = null;
	 PreparedStatement ps = null;
  
	 try
	 {
	   conn = ConnectionPool2.getConnection();

	   ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
       ps.setString(1, name);
       ps.setLong(2, survey.getSurveyId());
       ps.execute();
       ps.close();
       ps = null;

       ps = conn.prepareStatement(sqlInsertSurveyAttribute);
	   // The insert is prepared here and every parameter is filled by storeStringAttribute, which
	   // also executes it.
	   storeStringAttribute(conn, ps, name, survey.getAttribute(name), survey.getSurveyId());
	 }
	 catch(SQLException ex)
	 {
       throw new PersistenceException("SurveyDB.storeSurveyAttribute(): " + ex.toString(), ps);
	 }
	 finally
	 {
       if(ps != null) {
          try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.storeSurveyAttribute(): Cannot close PreparedStatement \n"+ee.getMessage()); }
       }
       if(conn != null) {
          try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.storeSurveyAttribute():Cannot close Connection\n"+ee.getMessage());}
       }
	 }
  }
  
  
  /**
   * Persists only the names listed in getChangedAttributes, using delete then insert. First each
   * changed name and every survey text key loses its row; then one insert statement is prepared
   * and reused, each block setting the id, name and value column before executing. JDBC keeps set
   * parameters until they are changed, which is why columns 3, 4 and 6 are reset at section
   * boundaries. A passed connection is left open; one opened here is closed in finally.
   */
  public void storeSurveyAttributes(Survey2 survey, Connection conn, String langCode)
  {
	PreparedStatement ps = null;
	boolean closeConn = false;
	
	HashMap map = survey.getChangedAttributes();
	
	try
	{
	  if( conn == null ) {
	    conn = ConnectionPool2.getConnection();
		closeConn = true;
	  }
	
	  // With no changed attributes the method returns before anything, including the survey texts,
	  // is deleted or written; finally still closes a connection opened above.
	  if( map == null || map.size() == 0 )
		return;

	  // Adding 'language code' for translated versions means their language row is deleted and
	  // rewritten on every store, even when only other settings changed.
	  if( ! survey.isMainSurvey() )
	    map.put("language code", new Boolean(true)); //Generate language attribute for translated versions
	
	  Object[] keys = map.keySet().toArray();	
	  String key;
	  // Delete pass: every changed name loses its old row before any insert, so a value that is
	  // skipped later as empty ends up removed from storage.
	  for( int i = 0; i < keys.length; i++ ) {
	    key = (String)keys[i];
		// 'translator' is not itself a stored name; it stands for the four translator rows, which
		// are all deleted here and rewritten below from the Invitee.
		if( key.equals("translator") ) {
		  ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
		  ps.setString(1, "translator id");
		  ps.setLong(2, survey.getSurveyId());
		  ps.execute();
          ps.close();
          ps = null;
		  ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
		  ps.setString(1, "translator key");
		  ps.setLong(2, survey.getSurveyId());
		  ps.execute();
          ps.close();
          ps = null;
		  ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
		  ps.setString(1, "translator name");
		  ps.setLong(2, survey.getSurveyId());
		  ps.execute();
          ps.close();
          ps = null;
		  ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
		  ps.setString(1, "translator email");
		  ps.setLong(2, survey.getSurveyId());
		  ps.execute();
          ps.close();
          ps = null;
		}
		else {
		  ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
		  ps.setString(1, key);
		  ps.setLong(2, survey.getSurveyId());
		  ps.execute();
          ps.close();
          ps = null;
		}
	  }
	  
	  // Every key in getTextKeys is deleted here; storeSurveyTexts then writes back each key that
	  // has a non-null entry and non-empty text.
	  SurveyTexts pageInfo = survey.getSurveyTexts();
	  HashMap pageTexts = pageInfo.getTextKeys();
	  Iterator iter = pageTexts.keySet().iterator();
	  String textKey;
	  while( iter.hasNext() ) {
	    textKey = (String)iter.next();
	    ps = conn.prepareStatement(sqlDeleteSurveyAttributeByName);
		ps.setString(1, textKey);
		ps.setLong(2, survey.getSurveyId());
		ps.execute();
        ps.close();
        ps = null;
	  }
	  
	  // One insert statement serves the rest of the method. Its starting values are null text,
	  // LongValue 0, null big text, FloatValue 0 and the survey id, which stays fixed for every
	  // row.
	  ps = conn.prepareStatement(sqlInsertSurveyAttribute);
	  ps.setString(3, null);
	  ps.setLong(4, 0L);
	  ps.setString(5, null);
	  ps.setDouble(6, 0D);
	  ps.setLong(7, survey.getSurveyId());
	  
	  // Survey texts go first, through storeStringAttribute, which sets columns 1 to 7 itself on
	  // each insert.
	  storeSurveyTexts(conn, ps, pageInfo, survey.getSurveyId());	  

    //
	// Store the attributes that have been changed
	//
	  if( map.get("store page response") != null ) {
			// Boolean settings are stored as the text true or false in StringValue; the loader
			// compares the text with equals("true").
			ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
			ps.setString(2, "store page response");
			ps.setString(3, survey.getStorePageResponseOn() + "");
			ps.execute();
	  }
	  if( map.get("bg image") != null ) {
	    // Text settings are written only when non-blank after trimming; a blank value keeps just
	    // the deletion above, so the name disappears from storage.
	    String bgImage = survey.getBgImage();
	    if( bgImage != null && !bgImage.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "bg image");
          ps.setString(3, bgImage);
          ps.execute();
	    }
	  }
	  if( map.get("survey heading") != null ) {
	    String surveyHeading = survey.getSurveyHeading();
		if( surveyHeading != null && !surveyHeading.trim().equals("") ) {
		  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		  ps.setString(2, "survey heading");
		  ps.setString(3, surveyHeading);
		  ps.execute();
		}
	  }
	  if( map.get("bg color") != null ) {
	    String bgColor = survey.getBgColor();
	    if( bgColor != null && !bgColor.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "bg color");
          ps.setString(3, bgColor);
          ps.execute();
	    }
	  }
	  if( map.get("title font") != null ) {
	    String titleFont = survey.getTitleFont();
	    if( titleFont != null && !titleFont.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "title font");
          ps.setString(3, titleFont);
          ps.execute();
	    }
	  }
	  if( map.get("title color") != null ) {
	    String titleColor = survey.getTitleColor();
	    if( titleColor != null && !titleColor.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "title color");
          ps.setString(3, titleColor);
          ps.execute();
	    }
	  }
	  if( map.get("font") != null ) {
	    String font = survey.getFont();
	    if( font != null && !font.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "font");
          ps.setString(3, font);
          ps.execute();
	    }
	  }
	  if( map.get("font color") != null ) {
	    String fontColor = survey.getFontColor();
	    if( fontColor != null && !fontColor.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "font color");
          ps.setString(3, fontColor);
          ps.execute();
	    }
	  }
	  // The value comes from getStartImage and is loaded back through setStartImage. The stored
	  // name "start im" is the only link between the two.
	  if( map.get("start im") != null ) {
	    String startImage = survey.getStartImage();
	    if( startImage != null && !startImage.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "start im");
          ps.setString(3, startImage);
          ps.execute();
	    }
	  }
	  // The value comes from getNextImage and is loaded back through setNextImage.
	  if( map.get("nxt im") != null ) {
	    String nextImage = survey.getNextImage();
	    if( nextImage != null && !nextImage.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "nxt im");
          ps.setString(3, nextImage);
          ps.execute();
	    }
	  }
	  // The value comes from getFinishImage and is loaded back through setFinishImage.
	  if( map.get("fnsh im") != null ) {
	    String finishImage = survey.getFinishImage();
	    if( finishImage != null && !finishImage.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "fnsh im");
          ps.setString(3, finishImage);
          ps.execute();
	    }
	  }
	  // The value comes from getSaveImage and is loaded back through setSaveImage.
	  if( map.get("save im") != null ) {
	    String saveImage = survey.getSaveImage();
	    if( saveImage != null && !saveImage.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "save im");
          ps.setString(3, saveImage);
          ps.execute();
	    }
	  }
	  if( map.get("back im") != null ) {
	    String backImage = survey.getBackButtonImage();
	    if( backImage != null && !backImage.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "back im");
          ps.setString(3, backImage);
          ps.execute();
	    }
	  }

	  // customId follows the same non-blank rule as the other text settings.
	  if( map.get("customId") != null ) {
        String customId = survey.getCustomId();
        if( customId != null && !customId.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "customId");
          ps.setString(3, customId);
          ps.execute();
        }
 	  }
  
	  if( map.get("save_back") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "save_back");
		// Stored as true or false text and loaded through setSaveAndBack.
		ps.setString(3, survey.getSaveAndBack() + "");
		ps.execute();
	  }
	  if( map.get("back button") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "back button");
		ps.setString(3, survey.getBackButtonOn() + "");
		ps.execute();
	  }
	  if( map.get("CSS URL") != null ) {
	    String cssURL = survey.getCssUrl();
	    if( cssURL != null && !cssURL.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "CSS URL");
          ps.setString(3, cssURL);
          ps.execute();
	    }
	  }
	  if( map.get("translation CSS URL") != null ) {
	    String transCSSURL = survey.getTranslationCSS();
	    if( transCSSURL != null && !transCSSURL.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "translation CSS URL");
          ps.setString(3, transCSSURL);
          ps.execute();
	    }
	  }
	  // The value comes from getHtmlFile and is loaded back through setHtmlFile.
	  if( map.get("template") != null ) {
	    String htmlURL = survey.getHtmlFile();
	    if( htmlURL != null && !htmlURL.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "template");
          ps.setString(3, htmlURL);
          ps.execute();
	    }
	  }
	  // This row goes into BigTextValue, not StringValue. Its value comes from getBeforeSurveyTag
	  // and is loaded from column 5 through setBeforeSurveyTag.
	  if( map.get("beforeSurveytag") != null ) {
	    String beforeSurveyTag = survey.getBeforeSurveyTag();
	    if( beforeSurveyTag != null && !beforeSurveyTag.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "beforeSurveytag");
          ps.setString(5, beforeSurveyTag);
          ps.execute();
	    }
	  }
	  // This row goes into BigTextValue. Its value comes from getAfterSurveyTag and is loaded
	  // from column 5 through setAfterSurveyTag.
	  if( map.get("afterSurveytag") != null ) {
	    String afterSurveyTag = survey.getAfterSurveyTag();
	    if( afterSurveyTag != null && !afterSurveyTag.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "afterSurveytag");
          ps.setString(5, afterSurveyTag);
          ps.execute();
	    }
	  }
	  if( map.get("mult subm") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "mult subm");
		ps.setString(3, survey.getMultipleSubmissions() + "");
		// Stored as true or false text; the prevent-methods block below depends on this same flag.
		ps.execute();
	  }
	  if( map.get("progr bar") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "progr bar");
		ps.setString(3, survey.getProgressBar() + "");
		ps.execute();
	  }
	  if( map.get("redir addr") != null ) {
	    String redirAddr = survey.getRedirectAddress();
	    if( redirAddr != null && !redirAddr.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "redir addr");
          ps.setString(3, redirAddr);
          ps.execute();
	    }
	  }
	  if( map.get("start txt") != null ) {
	    String startTxt = survey.getStartButtonText();
	    if( startTxt != null && !startTxt.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "start txt");
          ps.setString(3, startTxt);
          ps.execute();
	    }
	  }
	  if( map.get("next txt") != null ) {
	    String nextTxt = survey.getNextButtonText();
	    if( nextTxt != null && !nextTxt.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "next txt");
          ps.setString(3, nextTxt);
          ps.execute();
 	    }
	  }
	  if( map.get("save txt") != null ) {
	    String saveTxt = survey.getSaveButtonText();
	    if( saveTxt != null && !saveTxt.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "save txt");
          ps.setString(3, saveTxt);
          ps.execute();
	    }
	  }
	  if( map.get("back txt") != null ) {
	    String backTxt = survey.getBackButtonText();
	    if( backTxt != null && !backTxt.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "back txt");
          ps.setString(3, backTxt);
          ps.execute();
 	    }
	  }
	  if( map.get("finish txt") != null ) {
	    String finishTxt = survey.getFinishButtonText();
	    if( finishTxt != null && !finishTxt.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "finish txt");
          ps.setString(3, finishTxt);
          ps.execute();
	    }
	  }
 	  // Prevent methods are written only while multiple submissions are off; with them on, the
 	  // delete pass has already removed the old row. The text is BitSet.toString, such as {1, 2},
 	  // which toBitSet parses back.
 	  if( map.get("prevent meth") != null && !survey.getMultipleSubmissions() ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "prevent meth");
		ps.setString(3, survey.getPreventMethods().toString());
		ps.execute();
 	  }
 	  if( map.get("p") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "p");
		// The password is written as it is, without the null or blank check used for most text
		// settings.
		ps.setString(3, survey.getPassword());
		ps.execute();
 	  }
 	  // The value comes from getAuthPluginClass and is loaded through setAuthPluginClass. Unlike most
 	  // text settings, it is written whenever it is non-null, so an empty string is stored as
 	  // well.
 	  if( map.get("auth plugin class") != null ) {
		String authClassName = survey.getAuthPluginClass();
		if( authClassName != null ) {
		  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		  ps.setString(2, "auth plugin class");
		  ps.setString(3, authClassName);
		  ps.execute();
		}
	  }
 	  if( map.get("poll see result") != null ) {
		// The value comes from getPollText and is loaded through setPollSeeResultText; any
		// non-null text, even an empty one, is written.
		String pollText = survey.getPollText();
		if( pollText != null ) {
		  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		  ps.setString(2, "poll see result");
		  ps.setString(3, pollText);
		  ps.execute();
		}
	  }
	  if( map.get("poll total text") != null ) {
	    // The value comes from getPollSubmitText and is loaded through setPollTotalText.
	    String pollText = survey.getPollSubmitText();
	    if( pollText != null ) {
	      ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	      ps.setString(2, "poll total text");
	      ps.setString(3, pollText);
	      ps.execute();
	    }
  	  }
	  if( map.get("survey template name") != null ) {
	    String template = survey.getTemplateName();
	    if( template != null) {
		  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		  ps.setString(2, "survey template name");
		  ps.setString(3, template);
		  ps.execute();
 		}
 	  }	
 	  if( map.get("language code") != null ) {
		// An explicit langCode wins over the survey's own code: update(survey, null) stores the
		// survey's code, while a call with 'de' stores 'de'. Nothing is written when the chosen
		// code is null or empty.
		String lang = null;
		if( langCode == null )
		  lang = survey.getLanguageCode();
		else
		  lang = langCode;
		
		if( lang != null && !lang.equals("")) {
		  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		  ps.setString(2, "language code");
		  ps.setString(3, lang);
		  ps.execute();
 		}
 	  }			
	  if( map.get("translator") != null ) {
		Invitee translator = survey.getTranslator();
		if( translator != null )
		{
 		  // Each translator field is written only when non-empty; loadSurveyAttributes rebuilds
 		  // the Invitee only when both the id and the key rows are present.
 		  String temp = translator.getToken();
		  if( temp != null && !temp.equals("")) {
			ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		    ps.setString(2, "translator id");
		    ps.setString(3, temp);
		    ps.execute();
		  }
		  temp = translator.getKey();
		  if( temp != null && !temp.equals("")) {
			ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		    ps.setString(2, "translator key");
		    ps.setString(3, temp);
		    ps.execute();
		  }
		  temp = translator.getName();
		  if( temp != null && !temp.equals("")) {
			ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		    ps.setString(2, "translator name");
		    ps.setString(3, temp);
		    ps.execute();
		  }
		  temp = translator.getEmail();
		  if( temp != null && !temp.equals("")) {
			ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		    ps.setString(2, "translator email");
		    ps.setString(3, temp);
		    ps.execute();
		  }
		}	
	  }	
	  if( map.get("up to date") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "up to date");
		// Stored as true or false text and loaded through setIsUpToDate.
		ps.setString(3, survey.isUpToDate() + "");
		ps.execute();
	  }
	  if( map.get("attr uptodate") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "attr uptodate");
		ps.setString(3, survey.isAttributesCurrent() + "");
		ps.execute();
	  }

	  // Numeric section: StringValue is cleared once, and each row below sets its value in
	  // LongValue.
	  ps.setString(3, null);
	  if( map.get("start date") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		ps.setString(2, "start date");
		// Dates are stored in LongValue, which the start-date and stop-date queries compare
		// against a time value.
		ps.setLong(4, survey.getStartDate());
		ps.execute();
	  }
	  if( map.get("stop date") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "stop date");
	    ps.setLong(4, survey.getStopDate());
	    ps.execute();
	  }
	  if( map.get("branching type") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "branching type");
	    ps.setLong(4, survey.getBranchingType());
	    ps.execute();
	  }
	  // The filter array is stored as text in BigTextValue and parsed back by setFilterArray.
	  if( map.get("filter array") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "filter array");
	    ps.setString(5, survey.getFilterArray().toString());
	    ps.execute();
	  }
	  if( map.get("form width") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "form width");
	    ps.setLong(4, survey.getFormWidth());
	    ps.execute();	  
	  }
	  if( map.get("inv anonym") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));  
	    ps.setString(2, "inv anonym");
	    ps.setLong(4, survey.getInvitationsAnonymity());
	    ps.execute();
	  }
	  if( map.get("title font size") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "title font size");
	    ps.setLong(4, survey.getTitleFontSize());
	    ps.execute();
	  }
	  if( map.get("progr bar txt") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "progr bar txt");
	    ps.setLong(4, survey.getProgressBarText());
	    ps.execute();
	  }
	  if( map.get("font size") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "font size");
	    ps.setLong(4, survey.getFontSize());
	    ps.execute();
	  }
	  if( map.get("max resp") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "max resp");
	    // The value comes from getRespondentLimit and is loaded through setMaxResponses.
	    ps.setLong(4, survey.getRespondentLimit());
	    ps.execute();
	  }
	  if( map.get("col count") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "col count");
	    ps.setLong(4, survey.getColumnCount());
	    ps.execute();
	  }
	  if( map.get("auth type") != null ) {
		ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "auth type");
	    ps.setLong(4, survey.getAuthenticationType());
	    ps.execute();
	  }
	  if( map.get("upload size") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "upload size");
	    ps.setLong(4, survey.getMaxUploadSize());
	    ps.execute();
	  }
	  if( map.get("mult subm check type") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "mult subm check type");
	    ps.setLong(4, survey.getMultipleSubmissionsCheckType());
	    ps.execute();
	  }
	  // Redirect delay and type are stored only when positive; 0 or below leaves the row deleted,
	  // and load then never calls the setter, so the survey keeps its default.
	  if( map.get("redir after") != null && survey.getRedirectAfter() > 0 ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "redir after");
	    ps.setLong(4, survey.getRedirectAfter());
	    ps.execute();
	  }
	  if( map.get("redir type") != null && survey.getRedirectType() > 0 ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "redir type");
	    ps.setLong(4, survey.getRedirectType());
	    ps.execute();
	  }
	  // The value comes from getDisplayQuestionNumber and is loaded through setDisplayQuestionNumber.
	  if( map.get("d qNo") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "d qNo");
	    ps.setLong(4, survey.getDisplayQuestionNumber());
	    ps.execute();
	  }
	  if( map.get("val type") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "val type");
	    ps.setLong(4, survey.getValidationType());
	    ps.execute();
	  }

	  // The value comes from getPollAction and is loaded through setPollAction.
	  if( map.get("poll action") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "poll action");
	    ps.setLong(4, survey.getPollAction());
	    ps.execute();
	  }
	  if( map.get("poll result type") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "poll result type");
	    ps.setLong(4, survey.getPollResultType());
	    ps.execute();
	  }
	  if( map.get("poll reportId") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12)); 
	    ps.setString(2, "poll reportId");
	    ps.setLong(4, survey.getPollReportId());
	    ps.execute();
	  }

	  if( map.get("language switch type") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "language switch type");
	    ps.setLong(4, survey.getLanguageSwitchType());
	    ps.execute();
	  }
	  if( map.get("store opdata") != null ) {
	    ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	    ps.setString(2, "store opdata");
	    // Stored as true or false text in StringValue, like the other flags, even though it sits
	    // among the numeric rows.
	    ps.setString(3, survey.getStoreOPDataOn() + ""); 
	    ps.execute();
	  }
	  // The value comes from getLastUpdate and is loaded through setLastModified.
	  if( map.get("last updated") != null ) {
		  ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
		  ps.setString(2, "last updated");
		  ps.setLong(4, survey.getLastUpdate());
	      ps.execute();
	  }
	  
	  // Text section: StringValue, LongValue and FloatValue are reset so the long texts below go
	  // only into BigTextValue.
	  ps.setString(3, null);
	  ps.setLong(4, 0L);
	  ps.setDouble(6, 0D);
	//
	// Text values
	//
	  if( map.get("intro") != null ) {
	    // Intro and thank-you texts are skipped when blank after trimming; header, footer, device
	    // headers and poll style below skip only the exact empty string, so whitespace-only text
	    // is still stored.
	    String intro = survey.getSurveyIntro();
	    if( intro != null && !intro.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "intro");
          ps.setString(5, intro);
          ps.execute();
	    }
	  }
	  if( map.get("thank you") != null ) {
	    String thankYou = survey.getThankYouNote();
	    if( thankYou != null && !thankYou.trim().equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "thank you");
          ps.setString(5, thankYou);
          ps.execute();
	    }
	  }
	  if( map.get("header") != null ) {
	    String htmlHeader = survey.getHeader();
	    if( htmlHeader != null && !htmlHeader.equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "header");
          ps.setString(5, htmlHeader);
          ps.execute();
	    }
	  }
	  
	  if( map.get("tabletHeader") != null ) {
	    String tabletHeader = survey.getTabletHeader();
	    if( tabletHeader != null && !tabletHeader.equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "tabletHeader");
          ps.setString(5, tabletHeader);
          ps.execute();
	    }
	  }
	  if( map.get("mobileHeader") != null ) {
	    String mobileHeader = survey.getMobileHeader();
	    if( mobileHeader != null && !mobileHeader.equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "mobileHeader");
          ps.setString(5, mobileHeader);
          ps.execute();
	    }
	  }

	  if( map.get("footer") != null ) {
	    String htmlFooter = survey.getFooter();
	    if( htmlFooter != null && !htmlFooter.equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "footer");
          ps.setString(5, htmlFooter);
          ps.execute();
	    }
	  }
	  if( map.get("poll style custom") != null ) {
	    String style = survey.getPollStyleCustom();
	    if( style != null && !style.equals("") ) {
          ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
          ps.setString(2, "poll style custom");
          ps.setString(5, style);
          ps.execute();
 	    }
	  }
	//
	// General attributes
	//
	  HashMap generalAttrMap = survey.getAttributes();
	  // General attributes are written only when their name is also in the changed map; each goes
	  // through storeStringAttribute, so its length decides between StringValue and BigTextValue.
	  // Their old rows were removed in the delete pass.
	  keys = generalAttrMap.keySet().toArray();
	  for( int f = 0; f < keys.length; f++ ) {
	    String attrName = (String)keys[f];
	    String attrValue = (String)generalAttrMap.get(attrName);
	    if( attrName != null && attrValue != null && map.get(attrName) != null )
	      storeStringAttribute(conn, ps, attrName, attrValue, survey.getSurveyId());
	  }
    }
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.storeSurveyAttributes(): " + ex.toString(), ps);
	}
	finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.storeSurveyAttributes(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
      // Only a connection opened by this method is closed; a caller's connection stays open for
      // its remaining work.
      if(closeConn) {
        if( conn != null ) {
          try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.storeSurveyAttributes(): Cannot close Connection\n: "+ee.getMessage());}
        }  
      }
	}
  }

  
//-------------------------------------------------------------------
// Private methods

  private void loadSurveyAttributes(Survey2 survey) throws PersistenceException {

    // Reads every attribute row of the survey on its own connection and hands each value to the
    // matching setter, or to SurveyTexts for page texts. Translator fields are gathered into
    // locals and combined after the loop.
    Connection conn = null;
	long surveyId = survey.getSurveyId();	

	PreparedStatement ps = null;
	ResultSet rs = null;

	String attrName;

	String translatorId = null;
	String translatorKey = null;
	String translatorName = null;
	String translatorEmail = null;
	
	// Page texts are collected into a new SurveyTexts object in the system language. The object is
	// handed to the survey through setSurveyTexts after the loop.
	SurveyTexts pi = new SurveyTexts( SystemGlobals.getLanguage() );
	
	try {
	  conn = ConnectionPool2.getConnection();

	//
	// Attributes
	//
	  ps = conn.prepareStatement(sqlSelectSurveyAttributes);
	  ps.setLong(1, surveyId);
	  rs = ps.executeQuery();
			
	  // Each row is matched by name to one setter; names not listed fall through to setAttribute
	  // at the end, so no row is dropped.
	  while(rs.next()) {

		// The name is used with equals directly, so every row is expected to carry an
		// AttributeName.
		attrName = rs.getString(2);
		
		if( attrName.equals("survey heading") )
		  survey.setSurveyHeading(rs.getString(3));
		else if( attrName.equals("start date") )
		  survey.setStartDate(rs.getLong(4));
		else if( attrName.equals("stop date") )
		  survey.setStopDate(rs.getLong(4));
		else if( attrName.equals("store page response") )
		  survey.setStorePageResponseOn(rs.getString(3).equals("true"));
		else if( attrName.equals("intro") )
          survey.setSurveyIntro(rs.getString(5));
		else if( attrName.equals("bg image") )
          survey.setBgImage(rs.getString(3));
		else if( attrName.equals("bg color") )
          survey.setBgColor(rs.getString(3));
 		else if( attrName.equals("branching type") )
          survey.setBranchingType(rs.getInt(4));
		else if( attrName.equals("filter array") )
		  survey.setFilterArray(rs.getString(5));
		else if( attrName.equals("form width") )
          survey.setFormWidth(rs.getInt(4));
		else if( attrName.equals("title font") )
		  survey.setTitleFont(rs.getString(3));
		else if( attrName.equals("title font size") )
		  survey.setTitleFontSize(rs.getInt(4));
		else if( attrName.equals("title color") )
		  survey.setTitleColor(rs.getString(3));
		else if( attrName.equals("font") )
          survey.setFont(rs.getString(3));
		else if( attrName.equals("font size") )
          survey.setFontSize(rs.getInt(4));
		else if( attrName.equals("font color") )
          survey.setFontColor(rs.getString(3));
		else if( attrName.equals("CSS URL") )
          survey.setCssUrl(rs.getString(3));
		else if( attrName.equals("translation CSS URL") )
          survey.setTranslationCSS(rs.getString(3));
		else if( attrName.equals("template") )
		  survey.setHtmlFile(rs.getString(3));
		else if( attrName.equals("beforeSurveytag") )
          survey.setBeforeSurveyTag(rs.getString(5));
		else if( attrName.equals("afterSurveytag") )
		  survey.setAfterSurveyTag(rs.getString(5));
		else if( attrName.equals("header") )
		  survey.setHeader(rs.getString(5));
		else if( attrName.equals("tabletHeader") )
		  survey.setTabletHeader(rs.getString(5));
		else if( attrName.equals("mobileHeader") )
		  survey.setMobileHeader(rs.getString(5));		
		else if( attrName.equals("footer") )
		  survey.setFooter(rs.getString(5));
		else if( attrName.equals("thank you") )
          survey.setThankYouNote(rs.getString(5));
		else if( attrName.equals("mult subm") )
		  survey.setMultipleSubmissions(rs.getString(3).equals("true"));
		else if( attrName.equals("mult subm check type") )
		  survey.setMultipleSubmissionsCheckType(rs.getInt(4));
		else if( attrName.equals("inv anonym") ) 
          survey.setInvitationsAnonymity(rs.getInt(4));
		else if( attrName.equals("auth type") )
		  survey.setAuthenticationType(rs.getInt(4));
 		else if( attrName.equals("upload size") )
		  survey.setMaxUploadSize(rs.getLong(4));
		else if( attrName.equals("auth plugin class") )
          survey.setAuthPluginClass(rs.getString(3));
		else if( attrName.equals("p") )
          survey.setPassword(rs.getString(3));
		else if( attrName.equals("prevent meth") ) {
		  // Both the text and the number are read; toBitSet uses LongValue when it is 1 to 3 and
		  // otherwise parses the text.
		  String methodsStr = rs.getString(3);
		  int methodsInt = rs.getInt(4);
		  survey.setPreventMethods(toBitSet(methodsInt, methodsStr, survey));
		}
		else if( attrName.equals("progr bar") )
		  survey.setProgressBar(rs.getString(3).equals("true"));
		else if( attrName.equals("progr bar txt") )
          survey.setProgressBarText(rs.getInt(4));
		else if( attrName.equals("redir addr") )
          survey.setRedirectAddress(rs.getString(3));
		else if( attrName.equals("redir after") )
          survey.setRedirectAfter(rs.getInt(4));
		else if( attrName.equals("redir type") )
		  survey.setRedirectType(rs.getInt(4));
		else if( attrName.equals("start txt") )
          survey.setStartButtonText(rs.getString(3));
		else if( attrName.equals("next txt") )
          survey.setNextButtonText(rs.getString(3));
		else if( attrName.equals("finish txt") )
          survey.setFinishButtonText(rs.getString(3));
		else if( attrName.equals("save txt") )
          survey.setSaveButtonText(rs.getString(3));
		else if( attrName.equals("back txt") )
          survey.setBackButtonText(rs.getString(3));
 		else if( attrName.equals("max resp") )
          survey.setMaxResponses(rs.getInt(4));
		else if( attrName.equals("col count") )
          survey.setColumnCount(rs.getInt(4));
		else if( attrName.equals("start im") )
          survey.setStartImage(rs.getString(3));
		else if( attrName.equals("nxt im") )
		  survey.setNextImage(rs.getString(3));
		else if( attrName.equals("fnsh im") )
          survey.setFinishImage(rs.getString(3));
		else if( attrName.equals("save im") )
          survey.setSaveImage(rs.getString(3));
		else if( attrName.equals("back im") )
          survey.setBackButtonImage(rs.getString(3));
		else if( attrName.equals("d qNo"))
          survey.setDisplayQuestionNumber(rs.getInt(4));
		else if( attrName.equals("val type"))
          survey.setValidationType(rs.getInt(4));
		else if( attrName.equals("poll action"))
          survey.setPollAction(rs.getInt(4));
		else if( attrName.equals("poll result type"))
          survey.setPollResultType(rs.getInt(4));
		else if( attrName.equals("poll showType"))
          survey.setPollAction(rs.getInt(4));
		else if( attrName.equals("poll reportId"))
          survey.setPollReportId(rs.getInt(4));
		else if( attrName.equals("poll html defstyle"))
		  survey.setPollStyleCustom(rs.getString(5));
		else if( attrName.equals("poll style custom"))
		  survey.setPollStyleCustom(rs.getString(5));
		else if( attrName.equals("survey template name"))
		  survey.setTemplateName(rs.getString(3));
		else if( attrName.equals("poll see result"))
		  survey.setPollSeeResultText(rs.getString(3));
		else if( attrName.equals("poll total text"))
		  survey.setPollTotalText(rs.getString(3));
 		else if( attrName.equals("save_back") )
          survey.setSaveAndBack(rs.getString(3).equals("true"));
 		else if( attrName.equals("back button") )
          survey.setBackButtonOn(rs.getString(3).equals("true"));
 		else if( attrName.equals("customId") )
          survey.setCustomId(rs.getString(3));
 		else if( attrName.equals("translator id") )
          translatorId = rs.getString(3);
		else if( attrName.equals("translator key") )
          translatorKey = rs.getString(3);
		else if( attrName.equals("translator name") )
          translatorName = rs.getString(3);
		else if( attrName.equals("translator email") )
          translatorEmail = rs.getString(3);
 		else if( attrName.equals("up to date") )
          survey.setIsUpToDate(rs.getString(3).equals("true"));
 		else if( attrName.equals("attr uptodate") )
          survey.setIsAttributesUpToDate(rs.getString(3).equals("true"));
 		else if( attrName.equals("language switch type") )
          survey.setLanguageSwitchType(rs.getInt(4));
 		else if( attrName.equals("store opdata") )
          survey.setStoreOPDataOn(rs.getString(3).equals("true"));
 		else if( attrName.equals("language code") ) {
		  // Only a main survey takes its language code from this row; for a translated version the
		  // row is skipped here, and its code comes from the parent's child query instead.
		  if( survey.isMainSurvey() )
 		    survey.setLanguageCode(survey.getLanguageCode(), rs.getString(3));
		}
 		else if( attrName.equals("last updated") )
          survey.setLastModified(rs.getLong(4));
	//
	// Text values
	//
		else if( attrName.equals("cancelButton") )
		  pi.setCancelButton(readStringValue(rs));
		else if( attrName.equals("windowTitle") )
		  pi.setWindowTitle(readStringValue(rs));
		else if( attrName.equals("surveyUploadDenied") )
		  pi.setSurveyUploadDenied(readStringValue(rs));
		else if( attrName.equals("surveyUploadImageName") )
		  pi.setSurveyUploadImageName(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileNotFound") )
		  pi.setSurveyUploadFileNotFound(readStringValue(rs));
		else if( attrName.equals("surveyUploadImagesOnly") )
		  pi.setSurveyUploadImagesOnly(readStringValue(rs));
		else if( attrName.equals("surveyUploadTooBig") )
		  pi.setSurveyUploadTooBig(readStringValue(rs));
		else if( attrName.equals("surveyUploadSelectTitle") )
		  pi.setSurveyUploadSelectTitle(readStringValue(rs));
		else if( attrName.equals("surveyUploadSelectHelp") )
		  pi.setSurveyUploadSelectHelp(readStringValue(rs));
		else if( attrName.equals("surveyUploadSelectLabel") )
		  pi.setSurveyUploadSelectLabel(readStringValue(rs));
		else if( attrName.equals("surveyUploadButtonSelect") )
		  pi.setSurveyUploadButtonSelect(readStringValue(rs));
		else if( attrName.equals("surveyUploadButtonUpload") )
		  pi.setSurveyUploadButtonUpload(readStringValue(rs));
		else if( attrName.equals("surveyUploadButtonClose") )
		  pi.setSurveyUploadButtonClose(readStringValue(rs));
		else if( attrName.equals("surveyUploadButtonStart") )
		  pi.setSurveyUploadButtonStart(readStringValue(rs));
		else if( attrName.equals("surveyUploadButtonBack") )
		  pi.setSurveyUploadButtonBack(readStringValue(rs));
		else if( attrName.equals("surveyUploadNewTitle") )
		  pi.setSurveyUploadNewTitle(readStringValue(rs));
		else if( attrName.equals("surveyUploadNewHelp") )
		  pi.setSurveyUploadNewHelp(readStringValue(rs));
		else if( attrName.equals("surveyUploadNewImage") )
		  pi.setSurveyUploadNewImage(readStringValue(rs));
		else if( attrName.equals("surveyUploadNewName") )
		  pi.setSurveyUploadNewName(readStringValue(rs));
		else if( attrName.equals("surveyUploadIdle") )
		  pi.setSurveyUploadIdle(readStringValue(rs));
		else if( attrName.equals("surveyUploadInvalidField") )
		  pi.setSurveyUploadInvalidField(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileWaitingForSize") )
		  pi.setSurveyUploadFileWaitingForSize(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileSizeNotAvail") )
		  pi.setSurveyUploadFileSizeNotAvailable(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileLoading") )
		  pi.setSurveyUploadFileLoading(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileLoadError") )
		  pi.setSurveyUploadFileLoadError(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileProc") )
		  pi.setSurveyUploadFileProcessing(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileProcComplete") )
		  pi.setSurveyUploadFileProcessingComplete(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileProcAborted") )
		  pi.setSurveyUploadFileProcessingAborted(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileProcError") )
		  pi.setSurveyUploadFileProcessingError(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileProcRevertErr") )
		  pi.setSurveyUploadFileProcessingRevertError(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileRemoveError") )
		  pi.setSurveyUploadFileRemoveError(readStringValue(rs));
		else if( attrName.equals("surveyUploadTapToCancel") )
		  pi.setSurveyUploadTapToCancel(readStringValue(rs));
		else if( attrName.equals("surveyUploadTapToRetry") )
		  pi.setSurveyUploadTapToRetry(readStringValue(rs));
		else if( attrName.equals("surveyUploadTapToUndo") )
		  pi.setSurveyUploadTapToUndo(readStringValue(rs));
		else if( attrName.equals("surveyUploadFileTypeNotAllowed") )
		  pi.setSurveyUploadFileTypeNotAllowed(readStringValue(rs));
		else if( attrName.equals("surveyUploadMaxFileSizeExceed") )
		  pi.setSurveyUploadMaxFileSizeExceeded(readStringValue(rs));
		else if( attrName.equals("surveyUploadMaxFileSize") )
		  pi.setSurveyUploadMaxFileSize(readStringValue(rs));
		else if( attrName.equals("surveyComebackHelp") )
		  pi.setSurveyComebackHelp(readStringValue(rs));
		else if( attrName.equals("surveyComebackEmail") )
		  pi.setSurveyComebackEmail(readStringValue(rs));
		else if( attrName.equals("surveyComebackEmailSubject") )
		  pi.setSurveyComebackEmailSubject(readStringValue(rs));
		else if( attrName.equals("surveyComebackEmailBody") )
		  pi.setSurveyComebackEmailBody(readStringValue(rs));
		else if( attrName.equals("surveyComebackLinkSent") )
		  pi.setSurveyComebackLinkSent(readStringValue(rs));
		else if( attrName.equals("surveyComebackSendButton") )
		  pi.setSurveyComebackSendButton(readStringValue(rs));
		else if( attrName.equals("surveyComebackInvalidEmail") )
		  pi.setSurveyComebackInvalidEmail(readStringValue(rs));
		else if( attrName.equals("surveyLoginInviteeId") )
		  pi.setSurveyLoginInviteeId(readStringValue(rs));
		else if( attrName.equals("surveyLoginInviteeIdKey") )
		  pi.setSurveyLoginInviteeIdKey(readStringValue(rs));
		else if( attrName.equals("surveyLoginPassword") )
		  pi.setSurveyLoginPassword(readStringValue(rs));
		else if( attrName.equals("surveyLoginRespondentId") )
		  pi.setSurveyLoginRespondentId(readStringValue(rs));
		else if( attrName.equals("surveyLoginTicket") )
		  pi.setSurveyLoginTicket(readStringValue(rs));
		else if( attrName.equals("surveyLoginButton") )
		  pi.setSurveyLoginButton(readStringValue(rs));
		else if( attrName.equals("surveyLoginReturnHelp") )
		  pi.setSurveyLoginReturnHelp(readStringValue(rs));
		else if( attrName.equals("surveyLoginPasswordHelp") )
		  pi.setSurveyLoginPasswordHelp(readStringValue(rs));
		else if( attrName.equals("surveyLoginInviteeHelp") )
		  pi.setSurveyLoginInviteeHelp(readStringValue(rs));
	//
	// General attributes
	//
		else
		  survey.setAttribute(attrName, readStringValue(rs));
	  }
	//
	// Translator info
	//  
	  if( !survey.isMainSurvey() )  
	  {  
	    // A translated version always ends up with a translator: the stored one when id and key
	    // are both present, otherwise a fresh Invitee with a generated key.
	    if( translatorId != null && translatorKey != null ) {
		  Invitee translator = new Invitee(translatorId, translatorKey, translatorName, translatorEmail);
	      survey.setTranslator(translator);  
		}
		else {
		  // The name and email of a partly stored translator are not carried over into this new
		  // Invitee.
		  Invitee translator = new Invitee(null, null);
	      translator.generateKey();
	      survey.setTranslator(translator);  
		}

	  }  
	//  
	// Page texts
	//
	  survey.setSurveyTexts(pi);
    }
	catch(SQLException ex)
	{
	  throw new PersistenceException("SurveyDB.loadSurveyAttributes(): " + ex.toString(), ps);
	}
	finally
	{
	  if(rs != null) {
		try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.loadSurveyAttributes(): Cannot close ResultSet\n: "+ee.getMessage()); }
	  }
	  if(ps != null) {
		try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.loadSurveyAttributes(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
	  }
	  if(conn != null) {
		try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.loadSurveyAttributes():Cannot close Connection\n"+ee.getMessage());}
	  }
	}
  }


  /**
   * Writes each survey text whose key has a non-null entry in getTextKeys, through
   * storeStringAttribute on the shared insert statement; texts that are null or empty are skipped
   * by that helper. Key names match those in loadSurveyAttributes, including shortened ones.
   */
  private void storeSurveyTexts(Connection conn, PreparedStatement ps, SurveyTexts pi, long surveyId)
	throws SQLException {

	// The same map drives the delete pass in storeSurveyAttributes, so a key deleted there and
	// present here is written back when its text is non-empty.
	HashMap textMap = pi.getTextKeys();
	
	if( textMap.get("cancelButton") != null )
		storeStringAttribute(conn, ps, "cancelButton", pi.getCancelButton(), surveyId);
	if( textMap.get("windowTitle") != null )
		storeStringAttribute(conn, ps, "windowTitle", pi.getWindowTitle(), surveyId);
	if( textMap.get("surveyUploadDenied") != null )
		storeStringAttribute(conn, ps, "surveyUploadDenied", pi.getSurveyUploadDenied(), surveyId);
	if( textMap.get("surveyUploadImageName") != null )
		storeStringAttribute(conn, ps, "surveyUploadImageName", pi.getSurveyUploadImageName(), surveyId);
	if( textMap.get("surveyUploadFileNotFound") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileNotFound", pi.getSurveyUploadFileNotFound(), surveyId);
	if( textMap.get("surveyUploadImagesOnly") != null )
		storeStringAttribute(conn, ps, "surveyUploadImagesOnly", pi.getSurveyUploadImagesOnly(), surveyId);
	if( textMap.get("surveyUploadTooBig") != null )
		storeStringAttribute(conn, ps, "surveyUploadTooBig", pi.getSurveyUploadTooBig(), surveyId);
	if( textMap.get("surveyUploadSelectTitle") != null )
		storeStringAttribute(conn, ps, "surveyUploadSelectTitle", pi.getSurveyUploadSelectTitle(), surveyId);
	if( textMap.get("surveyUploadSelectHelp") != null )
		storeStringAttribute(conn, ps, "surveyUploadSelectHelp", pi.getSurveyUploadSelectHelp(), surveyId);
	if( textMap.get("surveyUploadSelectLabel") != null )
		storeStringAttribute(conn, ps, "surveyUploadSelectLabel", pi.getSurveyUploadSelectLabel(), surveyId);
	if( textMap.get("surveyUploadButtonSelect") != null )
		storeStringAttribute(conn, ps, "surveyUploadButtonSelect", pi.getSurveyUploadButtonSelect(), surveyId);
	if( textMap.get("surveyUploadButtonUpload") != null )
		storeStringAttribute(conn, ps, "surveyUploadButtonUpload", pi.getSurveyUploadButtonUpload(), surveyId);
	if( textMap.get("surveyUploadButtonClose") != null )
		storeStringAttribute(conn, ps, "surveyUploadButtonClose", pi.getSurveyUploadButtonClose(), surveyId);
	if( textMap.get("surveyUploadButtonStart") != null )
		storeStringAttribute(conn, ps, "surveyUploadButtonStart", pi.getSurveyUploadButtonStart(), surveyId);
	if( textMap.get("surveyUploadButtonBack") != null )
		storeStringAttribute(conn, ps, "surveyUploadButtonBack", pi.getSurveyUploadButtonBack(), surveyId);
	if( textMap.get("surveyUploadNewTitle") != null )
		storeStringAttribute(conn, ps, "surveyUploadNewTitle", pi.getSurveyUploadNewTitle(), surveyId);
	if( textMap.get("surveyUploadNewHelp") != null )
		storeStringAttribute(conn, ps, "surveyUploadNewHelp", pi.getSurveyUploadNewHelp(), surveyId);
	if( textMap.get("surveyUploadNewImage") != null )
		storeStringAttribute(conn, ps, "surveyUploadNewImage", pi.getSurveyUploadNewImage(), surveyId);
	if( textMap.get("surveyUploadNewName") != null )
		storeStringAttribute(conn, ps, "surveyUploadNewName", pi.getSurveyUploadNewName(), surveyId);	
	if( textMap.get("surveyUploadIdle") != null )
		storeStringAttribute(conn, ps, "surveyUploadIdle", pi.getSurveyUploadIdle(), surveyId);
	if( textMap.get("surveyUploadInvalidField") != null )
		storeStringAttribute(conn, ps, "surveyUploadInvalidField", pi.getSurveyUploadInvalidField(), surveyId);
	if( textMap.get("surveyUploadFileWaitingForSize") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileWaitingForSize", pi.getSurveyUploadFileWaitingForSize(), surveyId);
	// The stored name is shortened: surveyUploadFileSizeNotAvail holds the value of
	// getSurveyUploadFileSizeNotAvailable.
	if( textMap.get("surveyUploadFileSizeNotAvail") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileSizeNotAvail", pi.getSurveyUploadFileSizeNotAvailable(), surveyId);
	if( textMap.get("surveyUploadFileLoading") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileLoading", pi.getSurveyUploadFileLoading(), surveyId);
	if( textMap.get("surveyUploadFileLoadError") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileLoadError", pi.getSurveyUploadFileLoadError(), surveyId);
	// The stored name surveyUploadFileProc holds the value of getSurveyUploadFileProcessing; the
	// next four names are shortened the same way.
	if( textMap.get("surveyUploadFileProc") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileProc", pi.getSurveyUploadFileProcessing(), surveyId);
	if( textMap.get("surveyUploadFileProcComplete") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileProcComplete", pi.getSurveyUploadFileProcessingComplete(), surveyId);
	if( textMap.get("surveyUploadFileProcAborted") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileProcAborted", pi.getSurveyUploadFileProcessingAborted(), surveyId);
	if( textMap.get("surveyUploadFileProcError") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileProcError", pi.getSurveyUploadFileProcessingError(), surveyId);
	if( textMap.get("surveyUploadFileProcRevertErr") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileProcRevertErr", pi.getSurveyUploadFileProcessingRevertError(), surveyId);
	if( textMap.get("surveyUploadFileRemoveError") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileRemoveError", pi.getSurveyUploadFileRemoveError(), surveyId);
	if( textMap.get("surveyUploadTapToCancel") != null )
		storeStringAttribute(conn, ps, "surveyUploadTapToCancel", pi.getSurveyUploadTapToCancel(), surveyId);
	if( textMap.get("surveyUploadTapToRetry") != null )
		storeStringAttribute(conn, ps, "surveyUploadTapToRetry", pi.getSurveyUploadTapToRetry(), surveyId);
	if( textMap.get("surveyUploadTapToUndo") != null )
		storeStringAttribute(conn, ps, "surveyUploadTapToUndo", pi.getSurveyUploadTapToUndo(), surveyId);	  	
	if( textMap.get("surveyUploadFileTypeNotAllowed") != null )
		storeStringAttribute(conn, ps, "surveyUploadFileTypeNotAllowed", pi.getSurveyUploadFileTypeNotAllowed(), surveyId);
	if( textMap.get("surveyUploadMaxFileSizeExceed") != null )
		storeStringAttribute(conn, ps, "surveyUploadMaxFileSizeExceed", pi.getSurveyUploadMaxFileSizeExceeded(), surveyId);
	if( textMap.get("surveyUploadMaxFileSize") != null )
		storeStringAttribute(conn, ps, "surveyUploadMaxFileSize", pi.getSurveyUploadMaxFileSize(), surveyId);
	if( textMap.get("surveyComebackHelp") != null )
		storeStringAttribute(conn, ps, "surveyComebackHelp", pi.getSurveyComebackHelp(), surveyId);
	if( textMap.get("surveyComebackEmail") != null )
		storeStringAttribute(conn, ps, "surveyComebackEmail", pi.getSurveyComebackEmail(), surveyId);
	if( textMap.get("surveyComebackEmailSubject") != null )
		storeStringAttribute(conn, ps, "surveyComebackEmailSubject", pi.getSurveyComebackEmailSubject(), surveyId);
	if( textMap.get("surveyComebackEmailBody") != null )
		storeStringAttribute(conn, ps, "surveyComebackEmailBody", pi.getSurveyComebackEmailBody(), surveyId);
	if( textMap.get("surveyComebackLinkSent") != null )
		storeStringAttribute(conn, ps, "surveyComebackLinkSent", pi.getSurveyComebackLinkSent(), surveyId);
	if( textMap.get("surveyComebackSendButton") != null )
		storeStringAttribute(conn, ps, "surveyComebackSendButton", pi.getSurveyComebackSendButton(), surveyId);
	if( textMap.get("surveyComebackInvalidEmail") != null )
		storeStringAttribute(conn, ps, "surveyComebackInvalidEmail", pi.getSurveyComebackInvalidEmail(), surveyId);
	if( textMap.get("surveyLoginInviteeId") != null )
		storeStringAttribute(conn, ps, "surveyLoginInviteeId", pi.getSurveyLoginInviteeId(), surveyId);
	if( textMap.get("surveyLoginInviteeIdKey") != null )
		storeStringAttribute(conn, ps, "surveyLoginInviteeIdKey", pi.getSurveyLoginInviteeIdKey(), surveyId);
	if( textMap.get("surveyLoginPassword") != null )
		storeStringAttribute(conn, ps, "surveyLoginPassword", pi.getSurveyLoginPassword(), surveyId);
	if( textMap.get("surveyLoginRespondentId") != null )
		storeStringAttribute(conn, ps, "surveyLoginRespondentId", pi.getSurveyLoginRespondentId(), surveyId);
	if( textMap.get("surveyLoginTicket") != null )
		storeStringAttribute(conn, ps, "surveyLoginTicket", pi.getSurveyLoginTicket(), surveyId);
	if( textMap.get("surveyLoginButton") != null )
		storeStringAttribute(conn, ps, "surveyLoginButton", pi.getSurveyLoginButton(), surveyId);
	if( textMap.get("surveyLoginReturnHelp") != null )
		storeStringAttribute(conn, ps, "surveyLoginReturnHelp", pi.getSurveyLoginReturnHelp(), surveyId);
	if( textMap.get("surveyLoginPasswordHelp") != null )
		storeStringAttribute(conn, ps, "surveyLoginPasswordHelp", pi.getSurveyLoginPasswordHelp(), surveyId);
	if( textMap.get("surveyLoginInviteeHelp") != null )
		storeStringAttribute(conn, ps, "surveyLoginInviteeHelp", pi.getSurveyLoginInviteeHelp(), surveyId);  
  }

  
  /**
   * Removes every attribute row of the survey on the caller's connection, which stays open; only
   * this method's statement is closed.
   */
  private void deleteSurveyAttributes(long surveyId, Connection conn)
	throws PersistenceException {
	PreparedStatement ps = null;
	
	try {
	  ps = conn.prepareStatement(sqlDeleteSurveyAttributes);
  	  ps.setLong(1, surveyId);
	  
	  ps.execute();
	}
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.deleteSurveyAttributes(): " + ex.toString(), ps);
    }
    finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.deleteSurveyAttributes(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
    }
  }

  
  /**
   * Removes every comment row of the survey on the caller's connection and closes only its own
   * statement.
   */
  private void deleteSurveyComments(long surveyId, Connection conn)
	throws PersistenceException {
	PreparedStatement ps = null;
	
	try {
	  ps = conn.prepareStatement(sqlDeleteSurveyComments);
	  ps.setLong(1, surveyId);
	  
	  ps.execute();
	}
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.deleteSurveyComments(): " + ex.toString(), ps);
    }
    finally
	{
      if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.deleteSurveyComments(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
      }
    }
  }  

  
  /**
   * Sets the ParentGroupId of folder groupId to newParentId. A passed connection stays open, while
   * null makes the method open and close its own; a row count other than 1 is only logged.
   */
  public void moveFolder(Connection conn, long groupId, long newParentId)
	  throws PersistenceException {
	  PreparedStatement ps = null;
	  boolean closeConn = false;

	  try {
		if( conn == null ) {
		  conn = ConnectionPool2.getConnection();
		  closeConn = true;
		}
	//
	// Move the folder to the selected parent id
	//
		ps = conn.prepareStatement(sqlUpdateGroupParent);
		ps.setLong(1, newParentId);
		ps.setLong(2, groupId);

		int count = ps.executeUpdate();
		if( count < 1 )
		  log.warn("SurveyDB.moveFolder(): No rows updated for folder " + groupId);
		else if( count > 1 )
		  log.warn("SurveyDB.moveFolder(): multiple rows updated for folder " + groupId);
	  }
	  catch(SQLException ex) {
		throw new PersistenceException("SurveyDB.moveFolder(): " + ex.toString(), ps);
	  }
	  finally {
		if(ps != null) {
		try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.moveFolder(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
	  }
	  if( closeConn ) {
		if(conn != null) {
		  try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.moveFolder(): Cannot close Connection\n: "+ee.getMessage());}
		  }  
		}
	  } 
	}
  
  
  /**
   * Finds the translated children of the survey with their language codes, then loads each one
   * fully and attaches it under its code.
   */
  private void loadChildSurveys(long rootId, Survey2 survey) throws PersistenceException{
  	 Connection conn = null;
	 PreparedStatement ps = null;
	 ResultSet rs = null;
	 
	 long surveyId = survey.getSurveyId();
	 
	 log.debug("SurveyDB.loadChildSurveys(): Loading child surveys for survey " + surveyId);

	 try
	 {
       conn = ConnectionPool2.getConnection();

	   ps = conn.prepareStatement(sqlSelectChildLanguageCodes);
	   ps.setLong(1, surveyId);

	   rs = ps.executeQuery();
	
	   long loadedSurveyId;
	   String languageCode;
	   // ResourceBean carries the child id as its resource id and the language code as its
	   // resource name until the loads below.
	   ArrayList loadedSurveys = new ArrayList(10);
	   ResourceBean idBean;
	   while(rs.next()) {
		 loadedSurveyId = rs.getLong(1);
		 languageCode = rs.getString(2);
		 idBean = new ResourceBean();
		 idBean.setResourceId(loadedSurveyId);
		 idBean.setResourceName(languageCode);
		 loadedSurveys.add(idBean);
	   }	   

//	 Must first finish reading the rs - then close.
	 
	   rs.close();
	   rs = null;
	   ps.close();
	   ps = null;
	   // The connection is released before recursing, so no connection is held across the nested
	   // load calls, each of which borrows its own.
	   conn.close();
	   conn = null;
	   
	   for( int i = 0; i < loadedSurveys.size(); i++ ) {
	     idBean = (ResourceBean)loadedSurveys.get(i);
		 loadedSurveyId = idBean.getResourceId();
	     // Each child goes through load with the same rootId and is registered on the parent under
	     // its language code.
	     survey.addLoadedTranslatedSurvey(idBean.getResourceName(), load(rootId, loadedSurveyId));
	   }
	   
	   log.debug("SurveyDB.loadChildSurveys(): Finished loading child surveys for survey " + surveyId);  
	 }
	 catch(SQLException ex)
	 {
       throw new PersistenceException("SurveyDB.loadChildSurveys(): " + ex.toString(), ps);
     }
	 finally
	 {
	   if(rs != null) {
		 try{ rs.close(); rs = null; } catch(Exception ee) { log.warn("SurveyDB.loadChildSurveys(): Cannot close ResultSet\n: "+ee.getMessage()); }
	   }
	   if(ps != null) {
		 try{ ps.close(); ps = null; } catch(Exception ee) { log.warn("SurveyDB.loadChildSurveys(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
	   }
	   if(conn != null) {
		 try{ conn.close(); } catch(Exception ee) { log.warn("QuestionDB.loadChildSurveys():Cannot close Connection\n"+ee.getMessage());}
	   }
	 }
  }
  
  
  /**
   * True when the survey has at least one comment row; false for a count of 0 or when no row comes
   * back.
   */
  private boolean hasCommentsAvailable(long surveyId) throws PersistenceException {
	Connection conn = null;
	PreparedStatement ps = null;
	ResultSet rs = null;

    boolean retValue = false;

	try
	{
	  conn = ConnectionPool2.getConnection();
	
	  ps = conn.prepareStatement(sqlCountSurveyComments);
	  ps.setLong(1, surveyId);

	  rs = ps.executeQuery();

	  if(rs.next()) {
		if(rs.getLong(1) > 0)
		  retValue = true;
		else
		  retValue = false;		  
	  }
    }
	catch(SQLException ex)
	{
      throw new PersistenceException("SurveyDB.hasCommentsAvailable(): " + ex.toString(), ps);
    }
    finally
	{
 	  if(rs != null) {
        try{ rs.close(); } catch(Exception ee) { log.warn("SurveyDB.hasCommentsAvailable): Cannot close ResultSet\n: "+ee.getMessage()); }
      }
	  if(ps != null) {
         try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.hasCommentsAvailable: Cannot close PreparedStatement \n"+ee.getMessage()); }
      }
	  if(conn != null) {
        try{ conn.close(); } catch(Exception ee) { log.warn("QuestionDB.hasCommentsAvailable():Cannot close Connection\n"+ee.getMessage());}
	  }
    }
	return retValue;
  }
  
  
  private BitSet toBitSet(int methodsInt, String methodsStr, Survey2 survey)
   {
	// Uses the single method value if set, otherwise parses the stored bit set text, e.g. "{1, 2}"
	StringTokenizer methodsTkz;
	// 4 is only the initial capacity; larger indices read from the text still get set because
	// BitSet grows.
	BitSet result = new BitSet(4);
	// A LongValue of 1, 2 or 3 sets just that bit, so 2 gives {2}; 0 or any other value falls to
	// the text path, which is where rows written by storeSurveyAttributes go, since they carry
	// LongValue 0.
	if( methodsInt > 0 && methodsInt < 4 ) 
	 result.set(methodsInt);	
	else if( methodsStr != null && methodsStr.length() > 2) {
	  // Strips the braces and splits on commas and spaces: {0, 3} becomes 0, 3 and then bits 0 and
	  // 3. A text of two characters or less, such as {}, leaves the set empty.
	  methodsStr = methodsStr.substring(1, methodsStr.length() - 1 );
	  methodsTkz = new StringTokenizer(methodsStr,", ");
	  try {
		while(methodsTkz.hasMoreTokens())
		  result.set(Integer.parseInt(methodsTkz.nextToken()));
	  }
	  catch(Exception e) {
		// A token that is not a number stops parsing; bits set before it remain, and the survey
		// records a type 4 issue with this message key.
		survey.addSurveyIssue(new TypedValue(4, "loadSurvey.error.preventMultipleSubmissions"));
	  }
  	}
	return result;
  }


  /**
   * Inserts one text attribute on the given insert statement with a fresh id from sequence 12.
   * Nothing is written when the name or the value is null or empty.
   */
  private void storeStringAttribute(Connection conn, PreparedStatement ps,
	  String attrName, String attrValue, long surveyId) throws SQLException {
	if( com.bridalix.survey.util.Utilities.isNullOrEmpty(attrValue) || com.bridalix.survey.util.Utilities.isNullOrEmpty(attrName) )
	  return;
			 
	ps.setLong(1, SequenceManager.nextIdWithConnection(conn, 12));
	ps.setString(2, attrName);
			
	// Values of up to 255 characters go to StringValue and clear BigTextValue; longer ones do the
	// reverse. A 300-character text lands in BigTextValue, and readStringValue finds it there
	// because StringValue is NULL.
	if( attrValue.length() <= maxAttributeValueLength) {
	  ps.setString(3, attrValue);
	  ps.setString(5, null);
	}
	else {
	  ps.setString(3, null);
	  ps.setString(5, attrValue);
	}

	// LongValue, FloatValue and SurveyId are set on every call, so this helper does not depend on
	// earlier parameters of the shared statement.
	ps.setLong(4, 0L);
	ps.setDouble(6, 0D);
	ps.setLong(7, surveyId);
			
	ps.execute(); 
  }

  
  /**
   * Prefers StringValue; when it is null or empty, BigTextValue is returned instead, which may
   * itself be null.
   */
  private String readStringValue(ResultSet rs) throws SQLException 
  {
	String result = rs.getString(3);
	if( com.bridalix.survey.util.Utilities.isNullOrEmpty(result) ) {
	  result = rs.getString(5);
	}
	
	return result;
  }

  
  /**
   * Reads LongValue from column 4; a NULL column reads as 0.
   */
  private long readLongValue(ResultSet rs) throws SQLException 
  {
	return rs.getLong(4);
  }

  
  /**
   * Constructs a list of the most active non-deleted surveys, based on respondents during the last day.
   * @param  maxCount The maximum number of surveys to return.
   */
  public ArrayList getMostActiveSurveys(int maxCount)
  {  
// Local variables
	  long surveyId;

	  // Both id lists are loaded with a null connection and a limit argument of 100.
	  LongList deletedSurveys;
	  LongList activeSurveys;
	  
	  ListItem itemBean;
	  ArrayList result = null;
//
// Fetch the deleted surveys and the surveys with recent activity (1 day).  
//
	  deletedSurveys = DatabaseUtils.loadIdsLimited(null, sqlSelectDeletedSurveyIds, 0L, 100);
	  // 86400000 ms is 24 hours, so the cutoff is the current time minus one day.
	  activeSurveys  = DatabaseUtils.loadIdsLimited(null, sqlSelectActiveSurveyIds, ( com.bridalix.survey.util.TimeUtil.getLongTime() - 86400000L ), 100);
//
// Create list of active and non-deleted surveys
//	    
	  try {
		  // Deleted ids are removed from the active list; if either list is null this filtering is
		  // skipped.
		  for( int i = 0; deletedSurveys != null && activeSurveys != null && i < deletedSurveys.size(); i++ ) {
		    surveyId = deletedSurveys.get(i).longValue();
		    if( activeSurveys.contains(surveyId) )
			  activeSurveys.removeValue(surveyId);
	      }
		  
	      result = new ArrayList();
	      // A null active list yields an empty result. Each item gets the survey id, an empty
	      // label and, as its attribute, the number of respondents entered in the last 24 hours.
	      for( int i = 0; activeSurveys != null && i < activeSurveys.size(); i++ ) {
		    itemBean = new ListItem(activeSurveys.get(i).longValue(), "");
		    // The cutoff is computed again from the current time for each survey.
		    int recentCount = DatabaseUtils.queryIntForIdPair(null, sqlCountRecentRespondents, activeSurveys.get(i).longValue(), 
		    		                          ( com.bridalix.survey.util.TimeUtil.getLongTime() - 86400000L ));
	 	    itemBean.setAttribute(new Integer(recentCount));
		    result.add(itemBean);
	   	  }
//
// Sort the list and truncate it to the specified maximum count
//		  
		  com.bridalix.survey.util.Utilities.sortList(result, 3);
		  // After sorting, items are dropped from the end until at most maxCount remain: 7 items
		  // with maxCount 5 keep the first 5, and maxCount 0 keeps none.
		  while( maxCount < result.size() )
			result.remove(result.size() - 1);  
	  }
	  catch(SQLException ex)
	  {
        throw new PersistenceException(2, "SurveyDB.getMostActiveSurveys(): " + ex.toString());
      }
      
      return result;
  }

  
  /**
   * Counts surveys outside groups -2, -3 and -5 and subtracts the number of surveys with a
   * 'deletedDate' row; 120 and 15 give 105.
   */
  public int getTotalSurveyCount()
  {
	  int allCount;
	  int deletedCount;
	  
	  try {
		log.debug("SurveyDB.getTotalSurveyCount(): start");
	    allCount     = DatabaseUtils.queryInt(null, sqlCountNonSystemSurveys);
	    deletedCount = DatabaseUtils.queryInt(null, sqlCountDeletedSurveys);
		
	    return (allCount - deletedCount);
	  }
	  catch(SQLException ex)
	  {
		// Only the SQL message is kept, under code 2.
		throw new PersistenceException(2, ex.getMessage());
      }
  }

  
  /**
   * groupId is bound to SurveyId, so it identifies the survey to move, and targetGroup becomes its
   * SurveyGroupId. As in moveFolder, a passed connection stays open and null makes the method use
   * its own.
   */
  public void moveSurvey(Connection conn, long groupId, long targetGroup)
	  throws PersistenceException {
	  PreparedStatement ps = null;
	  boolean closeConn = false;

	  try {
		if( conn == null ) {
		  conn = ConnectionPool2.getConnection();
		  closeConn = true;
		}
	//
	// Move the survey to the selected parent id
	//
		ps = conn.prepareStatement(sqlUpdateSurveyGroup);
		ps.setLong(1, targetGroup);
		ps.setLong(2, groupId);

		// A row count other than 1 is only logged, so moving an unknown survey id changes nothing
		// and does not throw.
		int count = ps.executeUpdate();
		if( count < 1 )
		  log.warn("SurveyDB.moveSurvey(): No rows updated for survey " + groupId);
		else if( count > 1 )
		  log.warn("SurveyDB.moveSurvey(): multiple rows updated for survey " + groupId);
	  }
	  catch(SQLException ex) {
		throw new PersistenceException("SurveyDB.moveSurvey(): " + ex.toString(), ps);
	  }
	  finally {
		if(ps != null) {
		try{ ps.close(); } catch(Exception ee) { log.warn("SurveyDB.moveSurvey(): Cannot close PreparedStatement\n: "+ee.getMessage()); }
	  }
	  if( closeConn ) {
		if(conn != null) {
		  try{ conn.close(); } catch(Exception ee) { log.warn("SurveyDB.moveSurvey(): Cannot close Connection\n: "+ee.getMessage());}
		  }  
		}
	  } 
	}
  
}
