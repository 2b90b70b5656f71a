/*
 * Keeps the change history of context guide items in the OPS_ContextGuideItem table, one row per
 * history entry, keyed by guide type, item type and resource id. storeChangeList replaces the
 * stored rows for one item with the entries of a GuideItem's History inside a single transaction,
 * and loadChangeList rebuilds a History from those rows in ChangeDate order. The two delete
 * methods remove the rows of one item or of a whole guide for a resource. Every method takes its
 * own connection from ConnectionPool2, shares no state besides the static SQL strings and logger,
 * and wraps SQLException in PersistenceException.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.History;
import com.bridalix.survey.business.contextguide.HistoryEntry;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * A class representing the ContextGuideItem-table in the database
 */
public class ContextGuideDB {
	/**
	 * The nine placeholders follow the column order, so the setter indexes in storeChangeList must
	 * stay in step with this list.
	 */
	private static final String insertChangeSql = 
		"INSERT INTO OPS_ContextGuideItem(" +
		"ContextGuideItemId, GuideType, ResourceId, ItemType, " +
		"ChangeDate, UserId, ChangeType, ChangeKey, ChangeId" +		
		") " +
		"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/**
	 * The tabs after SELECT, FROM and WHERE are the only separators between the keywords and the
	 * next token. The selected column order fixes the result indexes 1 to 5 read in
	 * loadChangeList.
	 */
	private static final String selectChangesSql =
		"SELECT" +
		"\tChangeDate, UserId, ChangeType, ChangeKey, ChangeId " +  
		"FROM" +
		"\tOPS_ContextGuideItem " + 
		"WHERE " +
		"\tGuideType LIKE ? AND " +
		"\tItemType LIKE ? AND " +
		"\tResourceId = ? " +
		"ORDER BY ChangeDate";

	/**
	 * Has no ItemType condition, so it matches the rows of every item type for the guide type and
	 * resource. With LIKE, any % or _ in the guide type acts as a wildcard.
	 */
	private static final String deleteGuideSql =
		"DELETE FROM OPS_ContextGuideItem WHERE " +
		"\tGuideType LIKE ? AND " +
		"\tResourceId = ?";
	
	/**
	 * Shared by storeChangeList, which uses it to clear an item before rewriting it, and by
	 * deleteContextGuideItem.
	 */
	private static final String deleteGuideItemSql =
		"DELETE FROM OPS_ContextGuideItem WHERE " +
		"\tGuideType LIKE ? AND " +
		"\tItemType LIKE ? AND " +
		"\tResourceId = ?";
	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ContextGuideDB");
	
	/**
	 * Replaces the item's stored history with guide's: an item with three history entries gives
	 * one delete, three inserts and one commit. An empty history deletes the item's rows and
	 * inserts none.
	 */
	public void storeChangeList(
				GuideItem guide,
					String guideType,
					String itemType, 
					long resourceId
				) throws PersistenceException {
		Connection connection = null;
		PreparedStatement insertStatement = null;
		boolean committed = false;
		
		try {
			// The delete and the inserts run in one transaction on this connection, so an insert
			// failing later brings the removed rows back.
			connection = ConnectionPool2.getConnection();
			connection.setAutoCommit(false);
			// First delete the previous changes
			insertStatement = connection.prepareStatement(deleteGuideItemSql);
			insertStatement.setString(1, guideType);
			insertStatement.setString(2, itemType);
			insertStatement.setLong(3, resourceId);
			insertStatement.executeUpdate();
			// Closed here because the variable is reused for the insert statement below, and the
			// finally block only closes whatever it refers to last.
			insertStatement.close();
			
			// Then insert the changes for this item
			insertStatement = connection.prepareStatement(insertChangeSql);
			for(Iterator i = guide.getHistory().iterator(); i.hasNext(); ) {
				HistoryEntry entry = (HistoryEntry)i.next();
				long timestamp = entry.getTimestamp();
				long userId = entry.getUserId();
				// Status, description and remark go to ChangeType, ChangeKey and ChangeId;
				// loadChangeList passes those columns back to HistoryEntry in the same order.
				String changeType = entry.getStatus();
				String changeKey = entry.getDescription();
				String changeId = entry.getRemark();
				
				// 55 is the sequence index for the context guide item ids; they are reserved outside
				// this transaction, so a rollback cannot hand out the same ids again
				long contextGuideItemId = SequenceManager.nextId(55);
				insertStatement.setLong(1, contextGuideItemId);
				insertStatement.setString(2, guideType);
				insertStatement.setLong(3, resourceId);
				insertStatement.setString(4, itemType);
				insertStatement.setLong(5, timestamp);
				insertStatement.setLong(6, userId);
				insertStatement.setString(7, changeType);
				insertStatement.setString(8, changeKey);
				insertStatement.setString(9, changeId);
				insertStatement.executeUpdate();
			}
			connection.commit();
			// Set only after commit returns, so the finally block rolls back on any failure before
			// this point.
			committed = true;
			
			if(log.isDebugEnabled())
				log.debug(
					"ContextGuideDB.storeChangeList(): " +
					"Item for contextGuide '"+guideType+
					"', itemType '"+itemType + "' and resource id " +
					resourceId + " was successfully stored");
			
		} catch (SQLException sqle) {
			// A prepareStatement failure right after the delete statement was closed leaves this
			// variable pointing at the closed statement; closing it again in finally has no effect
			// under JDBC.
			throw new PersistenceException(
				"ContextGuideDB.storeChangeList():  " + sqle.toString(),
				insertStatement);
		} finally {
			// release the statements and connection
            if (insertStatement != null) {
            	try {
            		insertStatement.close();
	            } catch (SQLException sqle) {
	                log.warn("ContextGuideDB.storeChangeList(): " +
	                        "Cannot close PreparedStatement\n" + sqle.toString());
	            }
            }
            if(connection != null) {
            	try {
            		if (!committed)
            			connection.rollback();
            		// Auto-commit is switched back on even after a rollback, so the connection is
            		// closed in its default mode.
            		connection.setAutoCommit(true);
	            } catch (SQLException sqle) {
	                log.warn("ContextGuideDB.storeChangeList: " +
	                        "Cannot roll back\n" + sqle.toString());
	            }
            	try {
            		connection.close();
	            } catch (SQLException sqle) {
	                log.warn("ContextGuideDB.storeChangeList: " +
	                        "Cannot close Connection\n" + sqle.toString());
	            }
            }
		}
	}
	
	/**
	 * Returns null, not an empty History, when no row matches, so callers must check for null.
	 * Entries come back ordered by ChangeDate ascending.
	 */
	public History loadChangeList(
		String guideType, 
		String itemType, 
		long resourceId) throws PersistenceException {
		Connection connection = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		
		try {
			connection = ConnectionPool2.getConnection();
			History history = new History();
			// Select the changes for this item
			selectStatement = connection.prepareStatement(selectChangesSql);
			selectStatement.setString(1, guideType);
			selectStatement.setString(2, itemType);
			selectStatement.setLong(3, resourceId);
				
			resultSet = selectStatement.executeQuery();
			while(resultSet.next()) {
				// Column indexes match the column order of selectChangesSql.
				long timestamp = resultSet.getLong(1);
				long userId = resultSet.getLong(2);
				String changeType = resultSet.getString(3);
				String changeKey = resultSet.getString(4);
				String changeId = resultSet.getString(5);

				// The timestamp is not a constructor argument, so it is set separately to carry
				// the stored ChangeDate into the entry.
				HistoryEntry entry = new HistoryEntry(userId, changeType, changeKey, changeId);
				entry.setTimestamp(timestamp);
				history.addEntry(entry);
			}
			
			// A History is built before the query runs, so this size check decides between
			// returning it and returning null.
			if(history.size() == 0) {
				if(log.isDebugEnabled())
					log.debug(
						"ContextGuideDB.loadChangeList(): " +
						"No changes for context guide item of guideType '"+guideType+
						"', itemType '"+itemType + "' and resource id " +
						resourceId + " were loaded from the database");
				return null;
			}
			
			if(log.isDebugEnabled())
				log.debug(
					"ContextGuideDB.loadChangeList(): " + 
					history.size()+" change(s) for context guide item of guideType '"+guideType+
					"', itemType '" + itemType+"' and resource id " +
					resourceId + " were successfully loaded from the database");
			return history;
			
		} catch (SQLException sqle) {
			throw new PersistenceException(
				"ContextGuideDB.loadChangeList(): " + sqle.toString(),
				selectStatement);
		} finally {
			// release the statements and connection
            if(resultSet != null ){
            	
                // Closed before the statement and the connection that produced it. A failure to
                // close is only logged, so it cannot replace an exception already thrown from the
                // try block.
                try {
	                resultSet.close();                
	            } catch (SQLException sqle) {
                    log.warn("ContextGuideDB.loadChangeList(): " +
                            "Cannot close ResultSet \n" + sqle.toString());
                }                                   
            }
            if(selectStatement != null) {
            	try {
            		selectStatement.close();
	            } catch (SQLException sqle) {
	                log.warn("ContextGuideDB.loadChangeList(): " +
	                        "Cannot close PreparedStatement\n" + sqle.toString());
	            }
            }
            if(connection != null) {
            	try {
            		connection.close();
	            } catch (SQLException sqle) {
	                log.warn("ContextGuideDB.loadChangeList: " +
	                        "Cannot close Connection\n" + sqle.toString());
	            }
            }
		}
	}
	
	/**
	 * No transaction is started here, so whether the delete is committed at once depends on the
	 * connection's auto-commit setting. The number of deleted rows is ignored, so deleting a guide
	 * with no rows is not an error.
	 */
	public void deleteContextGuide(String guideType,
									long resourceId) throws PersistenceException {
		Connection sqlConnection=null;
        PreparedStatement sqlStatement=null;
		try{
            sqlConnection = ConnectionPool2.getConnection();
            sqlStatement = sqlConnection.prepareStatement(deleteGuideSql);
            sqlStatement.setString(1,guideType);
        	sqlStatement.setLong(2,resourceId);
           
            sqlStatement.executeUpdate();
			if(log.isDebugEnabled())
				log.debug(
					"ContextGuideDB.deleteContextGuide(): " +
					"All changes for context guide of type '"+guideType+
					"' and resource id " +
					resourceId + " have been deleted from the database");
        }catch (SQLException sqle) {
            throw new PersistenceException(
            	"ContextGuideDB.deleteContextGuide(): " + sqle.toString(),
            	sqlStatement);
        }finally{
            if (sqlStatement != null) {
                try {
                    sqlStatement.close();
                } catch (SQLException sqle) {
                    log.warn("ContextGuideDB.deleteContextGuide(): " +
                            "Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            // Closing is attempted even if closing the statement failed, because that failure is
            // caught and logged above.
            if (sqlConnection != null) {
                try {
                    sqlConnection.close();
                } catch (SQLException sqle) {
                    log.warn("ContextGuideDB.deleteContextGuide: " +
                            "Cannot close Connection\n" + sqle.toString());
                }
            }            
        }                    
	}
	
	/**
	 * Removes the same rows that storeChangeList clears before writing, but as a single statement
	 * with no explicit transaction. A missing item affects zero rows and raises no error.
	 */
	public void deleteContextGuideItem(String guideType,
								 String itemType,
								 long resourceId) throws PersistenceException {
		Connection sqlConnection=null;
        PreparedStatement sqlStatement=null;
		try{
            sqlConnection = ConnectionPool2.getConnection();
            sqlStatement = sqlConnection.prepareStatement(deleteGuideItemSql);
            sqlStatement.setString(1,guideType);
            sqlStatement.setString(2,itemType);
            sqlStatement.setLong(3,resourceId);
            sqlStatement.executeUpdate();
			if(log.isDebugEnabled())
				log.debug(
					"ContextGuideDB.deleteContextGuideItem(): " +
					"Changes for item of guideType '"+guideType+
					"', itemType '"+itemType + "' and resource id " +
					resourceId + " have been deleted from the database");
        }catch (SQLException sqle) {
            // sqlStatement is still null here if getting the connection or preparing the statement
            // failed.
            throw new PersistenceException(
            	"ContextGuideDB.deleteContextGuideItem(): " + sqle.toString(),
            	sqlStatement);
        }finally{
            if (sqlStatement != null) {
                try {
                    sqlStatement.close();
                } catch (SQLException sqle) {
                    log.warn("ContextGuideDB.deleteContextGuideItem(): " +
                            "Cannot close PreparedStatement\n" + sqle.toString());
                }
            }
            // As in the other methods, each resource is closed in its own try, so a failure on one
            // still lets the others be released.
            if (sqlConnection != null) {
                try {
                    sqlConnection.close();
                } catch (SQLException sqle) {
                    log.warn("ContextGuideDB.deleteContextGuideItem: " +
                            "Cannot close Connection\n" + sqle.toString());
                }
            }            
        }                    
	}
}
