/*
 * Reads the display names of survey-system resources over JDBC, either all at once into id-to-name
 * maps per type or one at a time by type number and id, and resolves a survey's customId attribute
 * to its survey id. Each public method takes its own connection from ConnectionPool2, runs
 * prepared statements on it, and closes the result set, statement and connection in a finally
 * block, logging close failures as warnings. SQL errors are rethrown as PersistenceException
 * carrying the statement. The type numbers used as list positions in loadNames are the same ones
 * switched on in getResourceName.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ResourceNameStore;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @see ResourceNameStore
 */
public class ResourceNameManagerDB implements ResourceNameStore {
  /**
   * Shared by all instances; only the finally blocks write to it, to report resources that failed
   * to close.
   */
  protected static Logger log=Logger.getLogger("com.bridalix.survey.database.ResourceNameManagerDB");

  private static final String surveyGroupsQuery="SELECT SurveyGroupId, GroupTitle FROM OPS_SurveyGroup ";
  private static final String surveysQuery="SELECT SurveyId, SurveyName FROM OPS_Survey ";
  /**
   * Unlike the other list queries, this one returns the string key first and the id second,
   * matching the put order at the end of loadNames.
   */
  private static final String surveyIdsByCustomIdQuery="SELECT StringValue, SurveyId FROM OPS_SurveyAttribute WHERE AttributeName = 'customId'";
  private static final String userGroupsQuery="SELECT UserGroupId, UserGroupName FROM OPS_UserGroup";
  private static final String dropdownsQuery="SELECT DropdownId, DropdownName FROM OPS_Dropdown WHERE QuestionId = 0"; // exclude local dropdowns!
  /**
   * Its one parameter selects which kind of header or footer is listed; loadNames runs it four
   * times with different Type values.
   */
  private static final String headerFootersQuery="SELECT HeaderFooterId, HeaderFooterName FROM OPS_HeaderFooter WHERE Type = ? ";
  private static final String reportsQuery="SELECT ReportId, ReportName FROM OPS_Report";
  private static final String invitationListsQuery="SELECT InvitationListId, InvitationListName FROM OPS_InvitationList ";
  private static final String reportPortalsQuery="SELECT ReportPortalId, Name FROM OPS_ReportPortal ";

  /**
   * Each single-name query takes the resource id as its only parameter and returns the name in
   * column 1, which is all getResourceName reads.
   */
  private static final String userGroupNameQuery="SELECT UserGroupName FROM OPS_UserGroup WHERE UserGroupId = ?";
  private static final String surveyGroupTitleQuery="SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = ?";
  private static final String surveyNameQuery="SELECT SurveyName FROM OPS_Survey WHERE SurveyId = ?";
  private static final String reportNameQuery="SELECT ReportName FROM OPS_Report WHERE ReportId = ?";
  private static final String dropdownNameQuery="SELECT DropdownName FROM OPS_Dropdown WHERE DropdownId = ?";
  private static final String headerFooterNameQuery="SELECT HeaderFooterName FROM OPS_HeaderFooter WHERE HeaderFooterId = ?";
  private static final String invitationListNameQuery="SELECT InvitationListName FROM OPS_InvitationList WHERE InvitationListId = ?";
  private static final String reportPortalNameQuery="SELECT Name FROM OPS_ReportPortal WHERE ReportPortalId = ? ";

  /**
   * The attribute name is fixed in the SQL; only the customId value is bound as a parameter.
   */
  private static final String surveyIdByCustomIdQuery="SELECT SurveyId FROM OPS_SurveyAttribute WHERE AttributeName = 'customId' AND StringValue = ?";

  /**
   * Loads the names of all the resources and adds the HashMaps of the resource names to the given
   * ArrayList at the index of their resource type. Unsupported types get <code>null</code>.
   * The survey ids are also put into the second map, keyed by their customId.
   *@exception PersistenceException An error occured in persistence operation.
   */
  @Override
  public void loadNames(ArrayList names, HashMap surveyIdsByCustomId) throws PersistenceException {
    PreparedStatement ps=null;
    ResultSet rs=null;
    Connection c=null;
    try {
      // One connection serves every query below; statements and result sets are closed and set to
      // null after each block, so the finally block only closes whatever is still open when
      // control leaves.
      c=ConnectionPool2.getConnection();
      ps=c.prepareStatement(userGroupsQuery);
      rs=ps.executeQuery();
      HashMap map=new HashMap();
      while(rs.next()) {
        // Keys are boxed as Long, so lookups must use Long values; if the table yields the same id
        // twice, the later row overwrites the earlier name.
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      // ArrayList.add(int, Object) inserts and needs the index to be at most the current size, so
      // the caller must pass a list holding exactly one element at index 0; each add then appends
      // and the map for type n lands at position n. An empty list makes this call throw
      // IndexOutOfBoundsException, which the SQLException handler does not catch, and a longer
      // list would have its later elements shifted.
      names.add(1, map); // user groups
      rs.close(); rs=null; ps.close(); ps=null;

      ps=c.prepareStatement(surveyGroupsQuery);
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(2, map); // survey groups
      rs.close(); rs=null; ps.close(); ps=null;

      ps=c.prepareStatement(surveysQuery);
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(3, map); // surveys
      rs.close(); rs=null; ps.close(); ps=null;

      ps=c.prepareStatement(reportsQuery);
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(4, map); // reports
      rs.close(); rs=null; ps.close(); ps=null;

      ps=c.prepareStatement(dropdownsQuery);
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(5, map); // dropdowns
      rs.close(); rs=null; ps.close(); ps=null;

      // Survey page headers and footers, Type 1 and 2, fill positions 6 and 7; report page headers
      // and footers reuse this query further down for positions 16 and 17.
      ps=c.prepareStatement(headerFootersQuery);
      ps.setLong(1, 1L); // surveyPageHeaders
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(6, map);
      rs.close(); rs=null; ps.close(); ps=null;

      ps=c.prepareStatement(headerFootersQuery);
      ps.setLong(1, 2L); // surveyPageFooters
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(7, map);
      rs.close(); rs=null; ps.close(); ps=null;

      // Types with no name query get a null placeholder so that later maps still land at the index
      // of their type; positions 8, 10 to 12, 14 and 15 are filled this way.
      names.add(8, null);

      ps=c.prepareStatement(invitationListsQuery);
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(9, map); // invitation lists
      rs.close(); rs=null; ps.close(); ps=null;

      names.add(10, null);

      names.add(11, null);

      names.add(12, null);

      ps=c.prepareStatement(reportPortalsQuery);
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(13, map); // report portals
      rs.close(); rs=null; ps.close(); ps=null;

      names.add(14, null);

      names.add(15, null);

      ps=c.prepareStatement(headerFootersQuery);
      ps.setLong(1, 3L); // reportPageHeaders
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(16, map);
      rs.close(); rs=null; ps.close(); ps=null;

      ps=c.prepareStatement(headerFootersQuery);
      ps.setLong(1, 5L); // reportPageFooters
      rs=ps.executeQuery();
      map=new HashMap();
      while(rs.next()) {
        map.put(new Long(rs.getLong(1)), rs.getString(2));
      }
      names.add(17, map);
      rs.close(); rs=null; ps.close(); ps=null;

      // This last result set and statement stay open after the loop and are closed by the finally
      // block.
      ps=c.prepareStatement(surveyIdsByCustomIdQuery);
      rs=ps.executeQuery();
      while(rs.next()) {
        // The map is keyed by the attribute string; when two surveys share a customId, the row
        // read last wins.
        surveyIdsByCustomId.put(rs.getString(1),new Long(rs.getLong(2)));
      }

    }
    catch(SQLException e) {
      // Entries already added to names and surveyIdsByCustomId remain when this is thrown. ps is
      // null when the failure came before a statement was prepared in the current block, since it
      // is reset after each one.
      throw new PersistenceException("ResourceNameManagerDB.load():"+e.toString(), ps);
    }
    finally {
      // Close failures are only logged, so they never replace an exception already propagating or
      // a result already computed.
      if(rs!=null) {
        try { rs.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.load(): Cannot close ResultSet \n"+sqle.toString());
        }
      }
      if(ps!=null) {
        try { ps.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.load(): Cannot close PreparedStatement\n"+sqle.toString());
        }
      }
      if(c!=null) {
        try { c.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.load(): Cannot close Connection\n"+sqle.toString());
        }
      }
    }

  }

  /**
   * Reads the name of the resource denoted by type and id parameters.
   * Returns the name of the resource or <code>null</code> if the resource was not found
   * or the type is not supported.
   *@param type The resource type.
   *@param id Id of the resource whose name is wanted.
   *@exception PersistenceException An error occured in persistence operation.
   */
  public String getResourceName(int type, long id) throws PersistenceException {
    PreparedStatement ps=null;
    ResultSet rs=null;
    Connection c=null;
    String name=null;
    try {
      String query;
      switch(type) {
        case 3: // survey
          query=surveyNameQuery;
          break;
        case 2: // survey group
          query=surveyGroupTitleQuery;
          break;
        case 5: // dropdown
          query=dropdownNameQuery;
          break;
        case 9: // invitation list
          query=invitationListNameQuery;
          break;
        // Headers and footers share one query by id alone, so the stored Type column is not
        // compared with the type requested.
        case 6: // survey page header
        case 7: // survey page footer
          query=headerFooterNameQuery;
          break;
        case 1: // user group
          query=userGroupNameQuery;
          break;
        case 4: // report
          query=reportNameQuery;
          break;
        case 13: // report portal
          query=reportPortalNameQuery;
          break;
        // Any type not listed, including 16 and 17 which loadNames fills, returns null before a
        // connection is taken; the finally block still runs but finds all three resources null.
        default:
          return null;
      }
      c=ConnectionPool2.getConnection();
      ps=c.prepareStatement(query);
      ps.setLong(1, id);
      rs=ps.executeQuery();
      // Only the first row is read; a missing row and an SQL NULL name both leave name as null, so
      // the caller cannot tell them apart.
      if(rs.next()) {
        name=rs.getString(1);
      }
    }
    catch(SQLException e) {
      throw new PersistenceException("ResourceNameManagerDB.getResourceName(): "+e.toString(), ps);
    }
    finally {
      if(rs!=null) {
        try { rs.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.getResourceName(): Cannot close ResultSet \n"+sqle.toString());
        }
      }
      if(ps!=null) {
        try { ps.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.getResourceName(): Cannot close PreparedStatement\n"+sqle.toString());
        }
      }
      if(c!=null) {
        try { c.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.getResourceName(): Cannot close Connection\n"+sqle.toString());
        }
      }
    }
    return name;
  }


  /**
   * Gets the id of the survey with the given customId
   * Returns the id of the survey or -1 if not found.
   *@param customId customId of the survey that is wanted.
   *@exception PersistenceException An error occured in persistence operation.
   */
  public long getSurveyId(String customId) throws PersistenceException {
    PreparedStatement ps=null;
    ResultSet rs=null;
    Connection c=null;
    // -1 is returned when no attribute row matches the customId.
    long surveyId = -1;
    try {
      c=ConnectionPool2.getConnection();
      ps=c.prepareStatement(surveyIdByCustomIdQuery);
      ps.setString(1, customId);
      rs=ps.executeQuery();
      // With no ORDER BY, a customId shared by several surveys yields whichever matching row the
      // database returns first; a NULL SurveyId would be read as 0 by getLong.
      if(rs.next()) {
        surveyId = rs.getLong(1);
      }
    }
    catch(SQLException e) {
      throw new PersistenceException("ResourceNameManagerDB.getSurveyId(): "+e.toString(), ps);
    }
    finally {
      if(rs!=null) {
        try { rs.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.getSurveyId(): Cannot close ResultSet \n"+sqle.toString());
        }
      }
      if(ps!=null) {
        try { ps.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.getSurveyId(): Cannot close PreparedStatement\n"+sqle.toString());
        }
      }
      if(c!=null) {
        try { c.close(); }
        catch(SQLException sqle) {
          log.warn("ResourceNameManagerDB.getSurveyId(): Cannot close Connection\n"+sqle.toString());
        }
      }
    }
    return surveyId;
  }

}
