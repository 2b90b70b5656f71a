package app.survey.store;

import com.bridalix.survey.util.Logger;

import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.History;
import com.bridalix.survey.business.contextguide.HistoryEntry;

import errors.SurveyException;

import text.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Persists the change items of context guides.
 */
public class ContextGuideItemStore {
    //  SQL for inserting, selecting and deleting a table of references which
    //  correspond to the changes of a context guide.
    private static final String insertSql =
        "INSERT INTO OPS_ContextGuideItem(ContextGuideItemId, "
        + "GuideType, ResourceId, ItemType, "
        + "ChangeDate, UserId, ChangeType, "
        + "ChangeKey, ChangeId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Rows come back in ascending ChangeDate order, so the loaded record lists changes oldest
     * first. GuideType and ItemType are matched with LIKE, so a value holding % or _ can match
     * several types. ResourceId must match exactly.
     */
    private static final String selectSql =
        "SELECT\tChangeDate, UserId, "
        + "ChangeType, ChangeKey, "
        + "ChangeId FROM\tOPS_ContextGuideItem WHERE " + "\tGuideType LIKE ? AND " + "\tItemType LIKE ? AND " + "\tResourceId = ? ORDER "
        + "BY ChangeDate";
    /**
     * Removes the rows of every item type under one guide type and resource. deleteByItemTypeSql
     * narrows this to a single item type.
     */
    private static final String deleteByGuideTypeSql =
        "DELETE FROM OPS_ContextGuideItem WHERE " + "\tGuideType LIKE ? AND " + "\tResourceId = ?";
    private static final String deleteByItemTypeSql =
        "DELETE FROM OPS_ContextGuideItem WHERE " + "\tGuideType LIKE ? AND "
        + "\tItemType LIKE ? AND " + "\tResourceId = ?";
    
    protected static Logger logger = Logger.getLogger(StringTable.lookup(479269));

    /**
     * Constructor for ContextGuideItemStore
     */
    public ContextGuideItemStore() {
    	// no-op
    }

    /**
     * Given a cached entry representing the history of changes, this replaces
     * all stored references to these changes in the back-room database
     *
     * @param pObj Cache Entry to be operated upon
     * @param guideType Type of the context guide
     * @param itemType Type of data being change logged
     * @param resourceId specific resource object that the table entries pertain to
     *
     * @throws SurveyException Thrown upon execution error
     */
    public void saveItems(GuideItem pObj, String guideType, String itemType, long resourceId)
                   throws SurveyException {
        //  Attempt to insert each element of the cache entry into the
        //  deep-storage table
        Connection conn = null;
        PreparedStatement ps = null;
        Iterator iter;
        boolean committed = false;

        // The old rows are removed before the first insert, so a save replaces the stored items of
        // this guide type, item type and resource rather than adding to them. The delete runs on
        // conn, in the same transaction as the inserts.
        try {
            //  Connect to the database
            conn = ConnectionPoolManager.openConnection();
            conn.setAutoCommit(false);

            //  Delete any previous entries which may already exist
            ps = conn.prepareStatement(StringTable.lookup(479317));
            ps.setString(1, guideType);
            ps.setString(2, itemType);
            ps.setLong(3, resourceId);
            ps.executeUpdate();
            ps.close();
            ps = null;

            //  Set up a prepared statement to save each change in the guide item's history
            ps = conn.prepareStatement(StringTable.lookup(480644));

            // An empty change list inserts nothing, but the old rows have already been deleted, so
            // a following loadItems returns null.
            iter = pObj.getHistory().iterator();

            //  For each HistoryEntry within the guide item, extract relevant
            //  information and persist the information to the given table
            while(iter.hasNext()) {
                // Every element must be a HistoryEntry. Anything else throws ClassCastException,
                // which is not an SQLException, so it passes the catch unwrapped; the finally
                // block still closes ps and conn.
                HistoryEntry item = (HistoryEntry) iter.next();

                long changeDate = item.getTimestamp();
                final long userId = item.getUserId();
                String changeType = item.getStatus();
                String changeKey = item.getDescription();
                String changeId = item.getRemark();
                // Each row takes its own id from SequenceGenerator, reserved outside this
                // transaction so that a rollback cannot hand out the same ids again.
                long itemId;

                // obtain referencing item id
                itemId = SequenceGenerator.nextId(55);
                
                //  Apply all required settings to prepared statement
                ps.setLong(1, itemId);
                // One statement is reused for every item. All nine parameters are set again on
                // each pass, so no value carries over from the previous item.
                ps.setString(2, guideType);
                ps.setLong(3, resourceId);
                ps.setString(4, itemType);
                // The change date is stored as a long and read back with getLong in loadItems.
                ps.setLong(5, changeDate);
                ps.setLong(6, userId);
                ps.setString(7, changeType);
                ps.setString(8, changeKey);
                ps.setString(9, changeId);
                
                //  Execute the prepared statement
                ps.executeUpdate();
            }    //  End While change items have not been processed

            conn.commit();
            committed = true;

            if (logger.isDebugEnabled())
                logger.debug(StringTable.lookup(480818) + guideType + StringTable.lookup(2014) 
                	+ StringTable.lookup(479488) + itemType 
                	+ StringTable.lookup(479499) + resourceId 
                	+ StringTable.lookup(480876));
        }  catch (SQLException ex) {
            //  Handle exception by throwing an appropriate data access exception
            throw new SurveyException(StringTable.lookup(481024) + ex.toString(), ps);
        } finally {
            //  Close the prepared statement
            if (ps != null) {
                // Close failures are only logged. Throwing from finally would replace a
                // SurveyException already in flight.
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(480901) + e.toString());
                }
            }

            //  Close the connection
            if (conn != null) {
                try {
                    if (!committed) {
                        conn.rollback();
                    }
                    conn.setAutoCommit(true);
                } catch (SQLException e) {
                    logger.warn(e.toString());
                }
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(480967) + e.toString());
                }
            }
        }
    }

    /**
     * Loads all the change records of the given guide type, item type and
     * resource
     *
     * @param guideType Type of the context guide
     * @param itemType Type of cache entry
     * @param guideId Cache Entry Record Id (key)
     *
     * @return History, or null if no changes were found
     *
     * @throws SurveyException Thrown upon execution error
     */
    public History loadItems(String guideType, String itemType, long guideId)
                           throws SurveyException {
        //  Connect to the back-room database
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            //  Connect to the database
            conn = ConnectionPoolManager.openConnection();

            long changeDate;
            // The record is filled as rows arrive. It is never returned empty.
            History record = new History();

            //  Setup prepared statement
            ps = conn.prepareStatement(StringTable.lookup(480055));

            //  Initialize the prepared statement
            ps.setString(1, guideType);
            ps.setString(2, itemType);
            // guideId is bound to the ResourceId column.
            ps.setLong(3, guideId);

            //  Execute the prepared statement on the specified connection
            rs = ps.executeQuery();

            //  Assuming there are changes, initialize them back into the store
            while(rs.next()) {
                changeDate = rs.getLong(1);
                long userId = rs.getLong(2);
                String changeType= rs.getString(3);
                String changeKey = rs.getString(4);
                String changeId = rs.getString(5);

                // The constructor takes no date, so it is set afterwards. Items are added in the
                // query's ChangeDate order.
                HistoryEntry item = new HistoryEntry(userId, changeType,
                                                         changeKey, changeId);
                item.setTimestamp(changeDate);

                record.addEntry(item);
            }    //  End While valid changes present

            // ensure that some data was obtained
            if (record.size() == 0) {
                if (logger.isDebugEnabled())
                    logger.debug(StringTable.lookup(480225) 
                    	+ guideType + StringTable.lookup(479220) + itemType 
                    	+ StringTable.lookup(479499) + guideId 
                    	+ StringTable.lookup(480307));
                // Callers get null, never an empty History, when no row matches.
                return null;
            }

            // debugging report
            if (logger.isDebugEnabled())
                logger.debug(StringTable.lookup(480517) 
                	+ record.size() + StringTable.lookup(480551) 
                	+ guideType + StringTable.lookup(479220) + itemType 
                	+ StringTable.lookup(479499) + guideId 
                	+ StringTable.lookup(480600));

            return record;
        } catch (SQLException ex) {
            //  Throw DataAccess Exception
            throw new SurveyException(StringTable.lookup(480517) + ex.toString(), ps);
        } finally {
            //  Close the result set
            if (rs != null) {
                // Resources are closed in reverse order of opening: result set, then statement,
                // then connection.
                try {
                    rs.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(480338) + e.toString());
                }
            }

            //  Close the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(480396) + e.toString());
                }
            }

            //  Close the connection
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(480461) + e.toString());
                }
            }
        }
    }

    /**
     * Deletes all change items of the given guide type and guide.
     *
     * @param guideType Type of the Context Guide
     * @param guideId Primary Key of the guide to be operated upon.
     *
     * @throws SurveyException Thrown upon execution error
     */
    public void deleteByGuideType(String guideType, long guideId)
                           throws SurveyException {
        //  Connect to the back-room database
        Connection conn = null;
        PreparedStatement ps = null;

        // Matching no rows is not an error; the method returns normally.
        try {
            //  Connect to the database
            conn = ConnectionPoolManager.openConnection();

            //  Setup prepared statement
            ps = conn.prepareStatement(StringTable.lookup(479734));

            //  Initialize the prepared statement
            ps.setString(1, guideType);
            // guideId is bound to the ResourceId column.
            ps.setLong(2, guideId);

            //  Execute the statement
            ps.executeUpdate();

            if (logger.isDebugEnabled())
                logger.debug(StringTable.lookup(479811) 
                	+ guideType + StringTable.lookup(479499) + guideId 
                	+ StringTable.lookup(479518));
        } catch (SQLException ex) {
            //  Throw DataAccess Exception
            throw new SurveyException(StringTable.lookup(480017) + ex.toString(), ps);
        } finally {
            //  Close the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(479888) + e.toString());
                }
            }

            //  Close the connection
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(479957) + e.toString());
                }
            }
        }
    }

    /**
     * Deletes all change items of the given guide type, item type and guide.
     *
     * @param guideType Type of the Context Guide
     * @param itemType Type of data being stored
     * @param guideId Primary key of the guide to be operated upon.
     *
     * @throws SurveyException Thrown upon execution error
     */
    public void deleteByItemType(String guideType, String itemType, long guideId)
                          throws SurveyException {
        //  Connect to the back-room database
        Connection conn = null;
        PreparedStatement ps = null;

        // saveItems runs the same delete on its own connection before inserting. Each call opens and closes its own connection.
        try {
            //  Connect to the database
            conn = ConnectionPoolManager.openConnection();

            //  Setup prepared statement
            ps = conn.prepareStatement(StringTable.lookup(479317));

            //  Initialize the prepared statement
            ps.setString(1, guideType);
            ps.setString(2, itemType);
            ps.setLong(3, guideId);

            //  Execute the statement
            ps.executeUpdate();

            if (logger.isDebugEnabled())
                logger.debug(StringTable.lookup(479415) 
                	+ guideType + StringTable.lookup(2014) 
                	+ StringTable.lookup(479488) + itemType 
                	+ StringTable.lookup(479499) 
                	+ guideId + StringTable.lookup(479518));

        } catch (SQLException ex) {
            //  Throw DataAccess Exception
            throw new SurveyException(StringTable.lookup(479692) 
            	+ ex.toString(), ps);
        } finally {
            //  Close the prepared statement
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(479555) + e.toString());
                }
            }

            //  Close the connection
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    logger.warn(StringTable.lookup(479628) + e.toString());
                }
            }
        }
    }
}
