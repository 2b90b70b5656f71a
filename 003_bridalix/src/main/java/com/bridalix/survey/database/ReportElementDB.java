/*
 * Stores and loads the elements of a report through JDBC, keeping one row per element in
 * OPS_ReportElement for its scalar fields, sort position and encoded report types, plus child rows
 * for its question numbers and its named string attributes. Public methods take a connection from
 * ConnectionPool2 (updateAttributes only when handed none) and close their statements and
 * connection in finally blocks, logging close failures instead of throwing them. Removal clears
 * question numbers and attributes before the element rows, while creation inserts the element
 * first and then its children under the id just assigned. SortValue orders elements within a
 * report: delete closes the gap it leaves, and move shifts two elements by one step each. Methods
 * declared without checked exceptions pass every failure through rethrow, so the original
 * exception object reaches the caller.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.ReportElementRepository;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Set;

/*** Persistence of the report elements.
 * 
 */

public class ReportElementDB implements ReportElementRepository {

	/**
	 * Used only for warnings: failed close calls and update or delete counts other than one row.
	 */
	protected static Logger log  =  Logger.getLogger("com.bridalix.survey.database.ReportElementDB");

    /**
     * ShowNonSelectedItems takes the text "true" or "false", and ReportTypes takes the string
     * built by encodeReportTypes.
     */
    private static final String SQL_INSERT_ELEMENT =    "INSERT INTO OPS_ReportElement (ReportElementId, ReportId, SortValue, ElementName, Heading, Description, NumericPrecision, ShowNonSelectedItems, ReportTypes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Ordering by SortValue makes the list returned by getElements follow the stored element
     * order.
     */
    private static final String SQL_SELECT_ELEMENTS_BY_REPORT = "SELECT ReportElementId, ElementName, Heading, Description, NumericPrecision, ShowNonSelectedItems, ReportTypes FROM OPS_ReportElement WHERE ReportId = ? ORDER BY SortValue ";
    private static final String SQL_DELETE_ELEMENT =            "DELETE FROM OPS_ReportElement WHERE ReportElementId = ?";
    private static final String SQL_DELETE_ELEMENTS_BY_REPORT = "DELETE FROM OPS_ReportElement WHERE ReportId = ?";
    private static final String SQL_UPDATE_ELEMENT =            "UPDATE \tOPS_ReportElement SET\t\tElementName = ?, \t\t\tHeading = ?, \t\t\tDescription = ?, \t\t\tNumericPrecision = ?,  ShowNonSelectedItems = ?, \t\t\tReportTypes = ? WHERE\t\tReportElementId = ? ";
    private static final String SQL_SELECT_QUESTION_NUMBERS =   "SELECT  \tQuestionNumber  FROM \t\tOPS_ReportElementQuestionNo WHERE\t\tReportElementId = ? ORDER BY \tQuestionNumber";
    /**
     * Each question number of an element is a separate row, and an all-questions element gets a
     * single row holding -1.
     */
    private static final String SQL_INSERT_QUESTION_NUMBER =    "INSERT INTO OPS_ReportElementQuestionNo \t\t\t(ReportId, ReportElementId, QuestionNumber) VALUES \t(?, ?, ?)";
    private static final String SQL_DELETE_QUESTION_NUMBERS_BY_ELEMENT = "DELETE FROM OPS_ReportElementQuestionNo WHERE ReportElementId = ?";
    private static final String SQL_DELETE_QUESTION_NUMBERS_BY_REPORT = "DELETE FROM OPS_ReportElementQuestionNo WHERE ReportId = ?";
    /**
     * Together with the increment below, this lets move change two neighbouring positions by one
     * step each.
     */
    private static final String SQL_DECREMENT_SORT_VALUE =      "UPDATE \tOPS_ReportElement SET\t\tSortValue = SortValue - 1 WHERE\t\tReportElementId = ?";
    private static final String SQL_INCREMENT_SORT_VALUE =      "UPDATE \tOPS_ReportElement SET\t\tSortValue = SortValue + 1 WHERE\t\tReportElementId = ?";
    /**
     * Used by delete: every element of the same report placed after the removed one moves up by
     * one.
     */
    private static final String SQL_DECREMENT_SORT_VALUES_AFTER = "UPDATE\t\tOPS_ReportElement SET\t\tSortValue = SortValue - 1 WHERE\t\tSortValue > ? AND  \t\t\treportID = ? ";
    /**
     * Only AttributeName and StringValue carry data here; storeAttributes writes 0 or null into
     * the other value columns.
     */
    private static final String SQL_INSERT_ATTRIBUTE =          "INSERT INTO OPS_ReportElementAttribute (ReportElementAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue, ReportElementId, ReportId) VALUES\t(?, ?, ?, ?, ?, ?, ?, ?) ";
    private static final String SQL_SELECT_ATTRIBUTES = 		"SELECT ReportElementAttributeId, AttributeName, \t\tStringValue, LongValue, BigTextValue, FloatValue FROM\tOPS_ReportElementAttribute WHERE \tReportElementId = ? ";
    private static final String SQL_DELETE_ATTRIBUTES_BY_ELEMENT = "DELETE FROM OPS_ReportElementAttribute WHERE \tReportElementId = ? ";
    private static final String SQL_DELETE_ATTRIBUTES_BY_REPORT   = "DELETE FROM OPS_ReportElementAttribute WHERE \tReportId = ? ";
    

    /*** Loads all report elements for report.
     */
    @Override
    public ArrayList getElements(long reportId) throws PersistenceException {
    	
    	// On success the result is never null; a report with no elements yields an empty list.
    	ArrayList elements = new ArrayList();
    	PreparedStatement stmtElements = null;
    	PreparedStatement stmtQuestionNo = null;
    	ResultSet rsElements = null;
    	ResultSet rsQuestionNo = null;

        Connection conn = null;
        try {       	
        	// The one connection serves the element query, each per-element question query and
        	// loadAttributes, and is closed only in the finally block.
        	conn = ConnectionPool2.getConnection();

           	stmtElements = conn.prepareStatement(SQL_SELECT_ELEMENTS_BY_REPORT);
           	stmtElements.setLong(1, reportId);
    	
           	rsElements = stmtElements.executeQuery();
        	while (rsElements.next()) {
        		
        		ReportElement e = new ReportElement();
        		
        		e.setReportElementId(rsElements.getLong(1));
				e.setName(rsElements.getString(2));
                e.setHeading(rsElements.getString(3));
                e.setDescription(rsElements.getString(4));
                e.setNumericPrecision(rsElements.getInt(5));
                String showNotSelected = rsElements.getString(6);
                // Only the exact text "true" sets the flag, and null or any other text gives
                // false, matching the "true"/"false" that create and update write.
                e.setShowNonSelectedOptions(showNotSelected != null && showNotSelected.equals("true"));
                e.setReportTypes(rsElements.getString(7));
				
			    // A new statement is prepared for every element row and closed at the end of the
			    // iteration; if a query fails mid-loop, the finally block closes the one still
			    // open.
			    stmtQuestionNo = conn.prepareStatement(SQL_SELECT_QUESTION_NUMBERS); 
			    stmtQuestionNo.setLong(1, e.getReportElementId());
				rsQuestionNo = stmtQuestionNo.executeQuery();
				IntegerList questNo = new IntegerList();
				while (rsQuestionNo.next()) {
                    // Numbers arrive in ascending order because the query sorts them; a stored -1
                    // comes back as an ordinary entry of this list.
                    questNo.add(new Integer(rsQuestionNo.getInt(1))); 
				}				
				e.setQuestionNumbers(questNo);
				
				// Attributes
				loadAttributes(conn, e);
				
			    elements.add(e);
				rsQuestionNo.close();
				stmtQuestionNo.close();
				// Nulling both references after closing keeps the finally block from closing them
				// a second time.
				rsQuestionNo = null;
				stmtQuestionNo = null;   
        	}
 
        }
        catch (SQLException e) {
            // The result sets and statements are still closed by the finally block after this
            // exception is built.
            throw new PersistenceException("ReportElementDB.getElements(): " + e.toString(), stmtElements, stmtQuestionNo);
        }
        finally {
            // Each close has its own try, so a failure on one resource is logged and the rest are
            // still closed, result sets first and the connection last.
            if (rsElements != null) { try { rsElements.close(); } catch (Exception ex) { log.warn("ReportElementDB.getElements():Cannot close ResultSet\n" + Utilities.getStackTraceAsString(ex)); } }
            if (rsQuestionNo != null) { try { rsQuestionNo.close(); } catch (Exception ex) { log.warn("ReportElementDB.getElements():Cannot close ResultSet\n" + Utilities.getStackTraceAsString(ex)); } }
            if (stmtElements != null) { try { stmtElements.close(); } catch (Exception ex) { log.warn("ReportElementDB.getElements():Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(ex)); } }
            if (stmtQuestionNo != null) { try { stmtQuestionNo.close(); } catch (Exception ex) { log.warn("ReportElementDB.getElements():Cannot close PreparedStatement\n" + Utilities.getStackTraceAsString(ex)); } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.getElements():Cannot close Connection\n" + Utilities.getStackTraceAsString(e)); } }

        }
        
        return elements;
    	
    }
    
	/*** Saves a report element. 
	 */
	@Override
	public void create(ReportElement report, int sortValue, long reportId)  {
	  // Catching Throwable and passing it to rethrow lets PersistenceException or any other
	  // failure leave this method even though it declares no exceptions.
	  try {

		PreparedStatement stmt = null;
		Connection conn = null;
    	
		try {
			
			conn = ConnectionPool2.getConnection();
				 							    					
			// The new id is set on the passed element before the insert so the question-number and
			// attribute rows below can reference it; the element keeps this id even if a later
			// step fails.
			report.setReportElementId(SequenceManager.nextId(32));
				 
			stmt = conn.prepareStatement(SQL_INSERT_ELEMENT);
				 
			stmt.setLong(1, report.getReportElementId());
			stmt.setLong(2, reportId);
		    // The caller supplies the position; nothing here checks it against the SortValues
		    // already stored for the report.
		    stmt.setLong(3, sortValue);
        	stmt.setString(4, report.getName());
			stmt.setString(5, report.getHeading());
			stmt.setString(6, report.getDescription());
			stmt.setInt(7, report.getNumericPrecision());
			stmt.setString(8, report.getShowNonSelectedOptions()?"true":"false");
			stmt.setString(9, encodeReportTypes(report));

			int rows = stmt.executeUpdate();
			if (rows != 1) {
				// This PersistenceException is not an SQLException, so the catch below leaves it
				// alone while the finally block still closes the statement and connection.
				throw new PersistenceException(2, "ReportElementDB.create(): No row added for element " + report.getName() + ", report " + reportId);
			}
				 
			stmt.close();
			stmt = null;
				
			// When all questions are selected, the question-number list is ignored and a single -1
			// row is written instead.
			if (report.getAllQuestions()) {
				stmt = conn.prepareStatement(SQL_INSERT_QUESTION_NUMBER);
				stmt.setLong(1, reportId);
				stmt.setLong(2, report.getReportElementId());
                stmt.setInt(3, -1);
				rows = stmt.executeUpdate();
				stmt.close();
				stmt = null;
				if (rows != 1) {
					throw new PersistenceException(2, "ReportElementDB.create(): Store question number (all): no row added for element " + report.getName() + ", report " + reportId);
				}
			}
			else {
				IntegerList questNo = report.getQuestionNumbers();
				// One insert per question number with a freshly prepared statement; an empty list
				// writes no question rows and is not an error.
				for (int i = 0; i < questNo.size(); i++) {
					stmt = conn.prepareStatement(SQL_INSERT_QUESTION_NUMBER);
					stmt.setLong(1, reportId);
					stmt.setLong(2, report.getReportElementId());
                    stmt.setInt(3, questNo.getInt(i));
					rows = stmt.executeUpdate();
					stmt.close();
					stmt = null;               
					if (rows != 1) {
						throw new PersistenceException(2, "ReportElementDB.create(): Store question number: no row added for element " + report.getName() + ", report " + reportId);
					}  
				}		 				
				    
			}			
				
			// Attributes
			storeAttributes(conn, report, reportId);
		
		}  
		catch (SQLException e) {
            // Only SQLExceptions are rewrapped here, with their full stack trace in the message.
            throw new PersistenceException("ReportElementDB.create(): " + Utilities.getStackTraceAsString(e), stmt);
        } 
		finally {
		    if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.create():Cannot close PreparedStatement\n" + e.getMessage()); } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.create():Cannot close Connectopn\n" + e.getMessage()); } }
		}		

	  } catch (Throwable thrown) {
		throw rethrow(thrown);
	  }
	}

	
	/*** Deletes the report element and shifts the sort values of the following elements.
	 */
	@Override
	public void delete(ReportElement report, int sortValue, long reportId)  {
	  try {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		try { 
			
			conn = ConnectionPool2.getConnection();
				 
			// Child rows go first: question numbers, then attributes, and only then the element
			// row itself.
			stmt = conn.prepareStatement(SQL_DELETE_QUESTION_NUMBERS_BY_ELEMENT);
			stmt.setLong(1, report.getReportElementId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
			
			deleteAttributes(conn, report.getReportElementId());
							
			stmt = conn.prepareStatement(SQL_DELETE_ELEMENT);
			stmt.setLong(1, report.getReportElementId());
				 
			// A count of zero or more than one row is only logged; the method goes on to shift the
			// following elements anyway.
			int rows = stmt.executeUpdate();
				 
			if (rows < 1) {
								log.warn("ReportElementDB.delete(): No rows removed  for element " + report.getReportElementId() + ", report " + reportId);

			}
			else if (rows > 1) {
								log.warn("ReportElementDB.delete(): multiple rows removed for element " + report.getReportElementId() + ", report " + reportId);

			}
			stmt.close();
			stmt = null;
			
			// compress the sort value
			stmt = conn.prepareStatement(SQL_DECREMENT_SORT_VALUES_AFTER);
			// The caller must pass the deleted element's own position; for stored positions 0, 1,
			// 2, 3 and a delete at 1, the rows at 2 and 3 become 1 and 2.
			stmt.setInt(1, sortValue);
			stmt.setLong(2, reportId);
			rows = stmt.executeUpdate();
				 		 

		}
		catch (SQLException e) {
            throw new PersistenceException("ReportElementDB.delete(): " + e.toString(), stmt);
        } 
		finally {
		    if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.delete():Cannot close PreparedStatement\n" + e.getMessage()); } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.delete():Cannot close Connection\n" + e.getMessage()); } }
		}		

	  } catch (Throwable thrown) {
		throw rethrow(thrown);
	  }
	}
	
	
	/*** Deletes all the report elements for the report. 
	 */
	
	@Override
	public void deleteAll(long reportId) throws PersistenceException {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		try {        	 
			
			conn = ConnectionPool2.getConnection();
				 
			// Attributes
			deleteAttributesByReportId(conn, reportId);
				 
			stmt = conn.prepareStatement(SQL_DELETE_QUESTION_NUMBERS_BY_REPORT);
			stmt.setLong(1, reportId);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
							 
			stmt = conn.prepareStatement(SQL_DELETE_ELEMENTS_BY_REPORT);
			stmt.setLong(1, reportId);
				 
			// The row count is not checked, so a report without elements completes without error.
			stmt.executeUpdate(); 
		}
		catch (SQLException e) {
            throw new PersistenceException("ReportElementDB.deleteAll(): " + e.toString(), stmt);
        } 
		finally {
		    if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.deleteAll():Cannot close PreparedStatement\n" + e.getMessage()); } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.deleteAll():Cannot close Connection\n" + e.getMessage()); } }
		}		

	}
		
	/*** Updates the report element characteristics. 
	 */
	@Override
	public void update(ReportElement report, long reportId) {
	  try {
		
		PreparedStatement stmt = null;
		Connection conn = null;
		try {        	 
			
			conn = ConnectionPool2.getConnection();
				 
			// Only the descriptive columns change; SortValue and ReportId of the row stay as
			// stored.
			stmt = conn.prepareStatement(SQL_UPDATE_ELEMENT);
					 
			stmt.setString(1, report.getName());
			stmt.setString(2, report.getHeading());
			stmt.setString(3, report.getDescription());
			stmt.setInt(4, report.getNumericPrecision());
			stmt.setString(5, report.getShowNonSelectedOptions()?"true":"false");
			stmt.setString(6, encodeReportTypes(report));	  
			stmt.setLong(7, report.getReportElementId());
					 
			int rows = stmt.executeUpdate();
			stmt.close();
			stmt = null;
					 
			// As in delete, an unexpected row count is only logged and the question numbers are
			// rewritten anyway.
			if (rows < 1) {
				log.warn("ReportElementDB.update(): No rows for element " + report.getName() + ", report " + reportId + " have been updated in the storage");
			} else if (rows > 1) {
								log.warn("ReportElementDB.update(): multiple rows for element " + report.getName() + ", report " + reportId + " have been updated in the storage");
			}
					 
			// Delete existing question numbers
			stmt = conn.prepareStatement(SQL_DELETE_QUESTION_NUMBERS_BY_ELEMENT);
			stmt.setLong(1, report.getReportElementId());
			stmt.executeUpdate();
			stmt.close();
			stmt = null;
					 
			// Add new question numbers
			stmt = conn.prepareStatement(SQL_INSERT_QUESTION_NUMBER);
					 
			if (report.getAllQuestions()) {                        	
				stmt.setLong(1, reportId);
				stmt.setLong(2, report.getReportElementId());
                stmt.setInt(3, -1);
				rows = stmt.executeUpdate();
				if (rows != 1) {
					throw new PersistenceException(2, "ReportElementDB.create(): Store question number (all): no rows for element " + report.getName() + ", report " + reportId + " have been added to the storage");
				}
			}
			else {
				IntegerList questNo = report.getQuestionNumbers();
				for (int i = 0; i < questNo.size(); i++) {
					stmt.setLong(1, reportId);
					stmt.setLong(2, report.getReportElementId());
                    stmt.setInt(3, questNo.getInt(i));
					rows = stmt.executeUpdate();                        
					if (rows != 1) {
						throw new PersistenceException(2, "ReportElementDB.create(): Store question number: No rows for element " + report.getName() + ", report " + reportId + " have been added to the storage");
					}  
				}		    
			}

			// Attributes
			updateAttributes(conn, report, reportId);
			
		}
		catch (SQLException e) {
            throw new PersistenceException("ReportElementDB.update(): " + e.toString(), stmt);
        } 
		finally {
		    if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.update():Cannot close PreparedStatement\n" + e.getMessage()); } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.update():Cannot close Connection\n" + e.getMessage()); } }
		}		

	  } catch (Throwable thrown) {
		throw rethrow(thrown);
	  }
	}
	
	
	/*** Replaces the attributes of the element, using the given connection or opening one when it is null. 
	 */
	public void updateAttributes(Connection conn, ReportElement element, long reportId) {
	  try {
		// Records whether this method opened the connection and so must close it; a connection
		// passed in by the caller stays open.
		boolean closeConn = false;
		try {
			// the handler below also covers SQLExceptions raised without declaration
			if (false) {
				throw (SQLException) null;
			}
			if (conn == null) {           	 
				conn = ConnectionPool2.getConnection();
				closeConn = true;
			}
			// Attributes are replaced, not merged: all rows of the element are deleted first, so
			// empty attribute maps leave the element with none.
			deleteAttributes(conn, element.getReportElementId());
			storeAttributes(conn, element, reportId);
		}
		catch (SQLException e) {
	        throw new PersistenceException(2, "ReportElementDB.updateAttributes(): Database error\n " + Utilities.getStackTraceAsString(e));
	    } 
	    finally {
	    	if (closeConn) {
                if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.updateAttributes():Cannot close Connection\n" + e.getMessage()); } }
	    	}
	    }
	  } catch (Throwable thrown) {
		throw rethrow(thrown);
	  }
	}

	
	/*** Swaps positions of two report elements. 
	 */
    @Override
    public void move(long elementUp, long elementDown) {
      try {
    	
		PreparedStatement stmt = null;
		Connection conn = null;
		try {        	 
			
			conn = ConnectionPool2.getConnection();
				 
			// For elementDown at position 2 and elementUp at 3, the two updates give elementUp 2
			// and elementDown 3, which swaps them only when elementUp sits directly after
			// elementDown.
			stmt = conn.prepareStatement(SQL_DECREMENT_SORT_VALUE);
			
			stmt.setLong(1, elementUp);
			int rows = stmt.executeUpdate();
			
			// Each id is updated on its own, without a report check, and a count other than one
			// only logs a warning before the second update runs.
			if (rows < 1) {
				log.warn("ReportElementDB.move(): No rows have been updated for reportElementUp " + elementUp);
			} else if (rows > 1) {
				log.warn("ReportElementDB.move(): multiple rows have been updated for reportElementUp " + elementUp);
			}
			stmt.close();
			stmt = null;
			stmt = conn.prepareStatement(SQL_INCREMENT_SORT_VALUE);
			stmt.setLong(1, elementDown);    
				 
			rows = stmt.executeUpdate();
			
			if (rows < 1) {
				log.warn("ReportElementDB.move(): No rows have been updated for reportElementDowm " + elementDown);
			} else if (rows > 1) {
				log.warn("ReportElementDB.move(): multiple rows have been updated for reportElementDowm " + elementDown);
			}				
		}
		catch (SQLException e) {
            throw new PersistenceException("ReportElementDB.move(): " + e.toString(), stmt);
        } 
		finally {
		    if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.move():Cannot close PreparedStatement\n" + e.getMessage()); } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { log.warn("ReportElementDB.move():Cannot close Connection\n" + e.getMessage()); } }
		}		

      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }
    


	/*** Prepares report types for the database as the string form of the flag set,
	 * with the names of the plugin report types inserted into that list.
     */
    private String encodeReportTypes(ReportElement report) {
    	// BitSet.toString gives the set bits as "{1, 3}", and plugin type names are written inside
    	// the braces, so bits 1 and 3 with plugin "X" give "{1, 3, X}".
    	StringBuffer retval = new StringBuffer();
    	BitSet reportTypes=report.getReportTypes();
    	retval.append(reportTypes.toString());
    	StringList plugInReportTypes = report.getPluginReportTypes();
		if (plugInReportTypes != null && plugInReportTypes.size() > 0) {
			String pi = null;
			for (int i = 0; i < plugInReportTypes.size(); i++) {
				pi = plugInReportTypes.get(i);
				// A separator is needed before every name except the first one placed into an
				// empty bit set; with no bits and plugins A and B the text grows from "{}" to
				// "{A}", to "{A, }" and then to "{A, B}".
				if (i != 0 || reportTypes.cardinality() != 0) {
					retval.insert(retval.length()-1, ", ");
				}
				// inserted before the closing brace
				retval.insert(retval.length()-1, pi);
			}
		} 
		return retval.toString();
	}

    
   /*** Reads attributes of the report element from the DB.
    */
   private void loadAttributes(Connection conn, ReportElement reportElement) throws PersistenceException {
 	    PreparedStatement stmt = null;
  	    ResultSet rs = null;
  	    try {
 		    stmt = conn.prepareStatement(SQL_SELECT_ATTRIBUTES);
 		    stmt.setLong(1, reportElement.getReportElementId());   
 		
 		    rs = stmt.executeQuery();
 		    while (rs.next()) {
 		    	String attributeName = rs.getString(2);
 		    	// Stored names carry a seven-character prefix that routes the value to the bar
 		    	// chart or pie chart map, and substring(7) strips it; the shortened
 		    	// "alternateChartBg" is widened back to the key that storeAttributes shortened.
 		    	if (attributeName.startsWith("chart_b")) {
 		    		if (attributeName.endsWith("alternateChartBg")) {
 		    			attributeName = "chart_balternateChartBackground";
 		    		}
 		    		reportElement.setBarchartAttribute(attributeName.substring(7), rs.getString(3));
 		    	} else if (attributeName.startsWith("chart_p")) {
 		    		reportElement.setPiechartAttribute(attributeName.substring(7), rs.getString(3));
                } else {
                    // Any name without either prefix becomes an element attribute with its full
                    // stored name.
                    reportElement.setElementAttribute(attributeName, rs.getString(3));
                }
 		    }

 		    
  	    }
  	    catch (SQLException ex) {
  	    	// Only the statement and result set are closed here; the connection belongs to the
  	    	// caller.
  	    	throw new PersistenceException("ReportElementDB.loadAttributes(): " + ex.toString(), stmt);
  	    }
  	    finally {
  	    	if (rs != null) { try { rs.close(); } catch (Exception e) { log.warn("ReportElementDB.loadAttributes(): Cannot close ResultSet\n: " + e.getMessage()); } }
  	    	if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.loadAttributes(): Cannot close PreparedStatement\n: " + e.getMessage()); } }
  	    }
  }
   
  /*** Stores attributes of the report element to the DB.
   */
  private void storeAttributes(Connection conn, ReportElement reportElement, long reportId) throws PersistenceException {
	    PreparedStatement stmt = null;
	    try {
	    	// The three attribute maps are written in turn, each key becoming one row; a null or
	    	// empty map is skipped.
	    	CloneableStringMap attr = reportElement.getElementAttributes();
	    	if (attr != null  && attr.size() > 0) {
	 		   	Set keys = attr.keySet();
	 		   	Iterator it = keys.iterator();
	 		   	String name = null;
	 		   	String value = null;
	 		   	while (it.hasNext() ) {
	 		   		name = (String)it.next();
	 		   		value = attr.get(name);
	 		   		stmt = conn.prepareStatement(SQL_INSERT_ATTRIBUTE);
		    		// Each row gets a new id from SequenceManager drawn through this same
		    		// connection.
		    		stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 47));
		    		stmt.setString(2, name);
		    		stmt.setString(3, value);
		    		// Values are kept only as strings, so the long, big-text and float columns get
		    		// 0 or null.
		    		stmt.setLong(4, 0);
		    		stmt.setString(5, null);
		    		stmt.setDouble(6, 0);
		    		stmt.setLong(7, reportElement.getReportElementId());
		    		stmt.setLong(8, reportId);   
		    		stmt.execute();
		    		stmt.close();	    
		    		stmt = null;	
	 		   	}
	    	}
	    	attr = reportElement.getBarchartAttributes();
	    	if (attr != null && attr.size() > 0) {
	 		   	Set keys = attr.keySet();
	 		   	Iterator it = keys.iterator();
	 		   	String name = null;
	 		   	String value = null;
	 		   	while (it.hasNext() ) {
	  		   		name = (String)it.next();	 		   		
	  		   		value = attr.get(name);
	  		   		// This key is stored shortened, and loadAttributes widens it again, so the
	  		   		// same bar chart key returns on reading.
	  		   		if (name.equals("alternateChartBackground")) {
	  		   			name = "alternateChartBg";
	  		   		}
		    		stmt = conn.prepareStatement(SQL_INSERT_ATTRIBUTE);
		    		stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 47));
		    		// The prefix marks the row as a bar chart attribute for loadAttributes, which
		    		// strips it again.
		    		stmt.setString(2, "chart_b" + name);
		    		stmt.setString(3, value);
		    		stmt.setLong(4, 0);
		    		stmt.setString(5, null);
		    		stmt.setDouble(6, 0);
		    		stmt.setLong(7, reportElement.getReportElementId());
		    		stmt.setLong(8, reportId);   
		    		stmt.execute();
		    		stmt.close();	    
		    		stmt = null;	    
	 		   	}
	    	}
	    	attr = reportElement.getPiechartAttributes();
	    	if (attr != null && attr.size() > 0) {
	 		   	Set keys = attr.keySet();
	 		   	Iterator it = keys.iterator();
	 		   	String name;
	 		   	String value;
	 		   	while (it.hasNext() ) {
	  		   		name = (String)it.next();
	  		   		value = attr.get(name);
		    		stmt = conn.prepareStatement(SQL_INSERT_ATTRIBUTE);
		    		stmt.setLong(1, SequenceManager.nextIdWithConnection(conn, 47));
		    		// Pie chart attributes are marked by their own prefix, with no renaming.
		    		stmt.setString(2, "chart_p" + name);
		    		stmt.setString(3, value);
		    		stmt.setLong(4, 0);
		    		stmt.setString(5, null);
		    		stmt.setDouble(6, 0);
		    		stmt.setLong(7, reportElement.getReportElementId());
		    		stmt.setLong(8, reportId);   
		    		stmt.execute();
		    		stmt.close();	    
		    		stmt = null;	    
	 		   	}
	    	}
	 			
	    }
	    catch (SQLException e) {
	        throw new PersistenceException("ReportElementDB.storeAttributes(): " + Utilities.getStackTraceAsString(e), stmt);
	    } 
	    finally {
	    	// Closes a statement left open when an insert failed; after a successful loop it is
	    	// already null.
	    	if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.storeSurveyAttributes(): Cannot close PreparedStatement\n: " + e.getMessage()); } }
	    }
  }
  
  
  /*** Deletes attributes of the report element
   */
  private void deleteAttributes(Connection conn, long elementId) throws PersistenceException {
	    PreparedStatement stmt = null;
	    try {
	        

	    		// Every attribute row of the element is removed; an element with none is not an
	    		// error, and the connection is left open for the caller.
	    		stmt = conn.prepareStatement(SQL_DELETE_ATTRIBUTES_BY_ELEMENT);
	    		stmt.setLong(1, elementId);   
	    		stmt.execute();
	 			
	    }
	    catch (SQLException e) {
	        throw new PersistenceException("ReportElementDB.deleteAttributes(): " + e.toString(), stmt);
	    } 
	    finally {
	    	if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.deleteAttributes(): Cannot close PreparedStatement\n: " + e.getMessage()); } }
	    }
  }
  
  /*** Deletes all report element attributes for the  report
   */
  private void deleteAttributesByReportId(Connection conn, long reportId) throws PersistenceException {
	    PreparedStatement stmt = null;
	    try {	        

	    		// Removes the attribute rows of every element in the report in one statement, used
	    		// by deleteAll before the element rows go.
	    		stmt = conn.prepareStatement(SQL_DELETE_ATTRIBUTES_BY_REPORT);
	    		stmt.setLong(1, reportId);   
	    		stmt.execute();
	 			
	    }
	    catch (SQLException e) {
	        throw new PersistenceException("ReportElementDB.deleteAttributesByReportId(): " + e.toString(), stmt);
	    } 
	    finally {
	    	if (stmt != null) { try { stmt.close(); } catch (Exception e) { log.warn("ReportElementDB.deleteAttributesByReportId(): Cannot close PreparedStatement\n: " + e.getMessage()); } }
	    }
  }

  /*** Rethrows a checked exception from a method that declares none.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	    // Because of type erasure the cast to T is never checked at runtime, so the original
	    // Throwable is thrown unchanged while the compiler treats T as unchecked; the method never
	    // returns, and its RuntimeException return type lets callers write "throw rethrow(...)" to
	    // end their own control flow.
	    throw (T) thrown;
  }
}
