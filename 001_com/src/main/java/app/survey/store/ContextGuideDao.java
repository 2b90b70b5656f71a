/*
 * Saves, reads and removes context guide entry rows keyed by a guide type, an item type and a
 * numeric resource id. save runs the same statement that deleteByItem runs for the key and then
 * inserts one row per Answer of a Page, all inside one transaction on one connection. find turns
 * the matching rows back into Answer objects in an EntryList. Each method opens and closes its own
 * pooled connection, and the only state shared between calls is the static logger, so the methods
 * need no particular call order. SQL failures are rethrown as SurveyException, while failures
 * while closing are only logged as warnings.
 */
package app.survey.store;

import app.strings.StringTable;
import errors.SurveyException;
import com.bridalix.survey.util.Logger;
import survey.cache.Answer;
import survey.cache.EntryList;
import survey.cache.Page;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

public class ContextGuideDao
{
   /**
    * One row per Answer; save binds nine parameters in this column order, with the generated row
    * id first, then guideType, id and itemType, and the Answer's five values last.
    */
   private final static String insertSql = "INSERT INTO " +
         "OPS_ContextGuideItem" +
         "(ContextGuideItemId, GuideType, ResourceId, " +
         "ItemType, ChangeDate, UserId, ChangeType, ChangeKey, ChangeId) " +
         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
   
   /**
    * Rows for one key come back oldest first by ChangeDate; find reads five columns by position 1
    * to 5 in this same order, so the two must stay aligned.
    */
   private final static String selectSql = "SELECT\t" +
         "ChangeDate, UserId, ChangeType, ChangeKey, ChangeId " +
         "FROM\t" +
         "OPS_ContextGuideItem WHERE \t" +
         "GuideType LIKE ? AND \t" +
         "ItemType LIKE ? AND \t" +
         "ResourceId = ? ORDER BY ChangeDate";
   
   /**
    * The type patterns go through LIKE and the resource id must match exactly, so a wildcard
    * character in guideType can match several guide types.
    */
   private final static String deleteByGuideTypeSql = "DELETE FROM " +
         "OPS_ContextGuideItem WHERE \t" +
         "GuideType LIKE ? AND \t" +
         "ResourceId = ?";
   
   private final static String deleteByItemSql = "DELETE FROM " +
         "OPS_ContextGuideItem WHERE \t" +
         "GuideType LIKE ? AND \t" +
         "ItemType LIKE ? AND \t" +
         "ResourceId = ?";
   
   /* debugging, etc. */
   private final static Logger log =
        Logger.getLogger(StringTable.getString(3181));
   
   /**
    * With an empty entry list, only the first statement runs before the commit. With n entries
    * there are n inserts, each a separate round trip, followed by a single commit.
    */
   public void save(Page change, String guideType, String itemType,
         long id)
      throws SurveyException {
      PreparedStatement ps = null;
      Connection conn = null;
      // Set only after commit succeeds; finally uses it to roll back any partial work, including
      // when a non-SQL exception such as a ClassCastException escapes the loop.
      boolean committed = false;
      
      // Old entries are removed on this same connection in one transaction with the inserts,
      // so if an insert below fails, the old entries are kept.
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         // Turning off auto-commit groups the first statement and all inserts into one unit;
         // finally turns it back on before the connection is closed.
         conn.setAutoCommit(false);
         
         // delete previous items
         ps = conn.prepareStatement(StringTable.getString(400131));
         ps.setString(1, guideType);
         ps.setString(2, itemType);
         ps.setLong(3, id);
         ps.executeUpdate();
         // Closed here because ps is reassigned to the insert statement next; finally closes only
         // whatever ps refers to last.
         ps.close();
         
         
         // save the entries
         ps = conn.prepareStatement(StringTable.getString(401458));
         for (Iterator i = change.getEntries().iterator(); i.hasNext();) {
            // The raw Iterator needs this cast; an entry that is not an Answer throws
            // ClassCastException, which the SQLException catch does not handle, but finally still
            // rolls back.
            Answer entry = (Answer) i.next();
            long changeDate = entry.getTimestamp();
            long userId = entry.getId();
            String changeType = entry.getName();
            String changeKey = entry.getText();
            String changeId = entry.getExtra();
            
            // Every row gets a fresh id, reserved outside this transaction so that a rollback
            // cannot hand out the same ids again.
            ps.setLong(1, SequenceIdAllocator.nextId(55));
            ps.setString(2, guideType);
            ps.setLong(3, id);
            ps.setString(4, itemType);
            ps.setLong(5, changeDate);
            ps.setLong(6, userId);
            ps.setString(7, changeType);
            ps.setString(8, changeKey);
            ps.setString(9, changeId);
            
            // Each insert runs in the open transaction, so no row becomes visible until the commit
            // below.
            ps.executeUpdate();
         }
         
         conn.commit();
         committed = true;
         
         if (log.isDebugEnabled()) {
            log.debug
            (StringTable.getString(401632) + guideType +
                  StringTable.getString(807) +
                  StringTable.getString(400302) + itemType +
                  StringTable.getString(400313) + id +
                  StringTable.getString(401690));
         }
      } catch (SQLException e) {
         
         // ps is whichever statement was last assigned, the first one or the insert, when the
         // failure happened.
         throw new SurveyException
         (StringTable.getString(401715) + e.toString(), ps);
      } finally {
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(401751) +
                     e.toString());
            }
         }
         
         if (conn != null) {
            try {
               // Only a connection still in manual-commit mode needs restoring; if
               // setAutoCommit(false) itself failed, this block does nothing.
               if (!conn.getAutoCommit()) {
                  if (!committed) {
                     // Reached after any failure before the commit, so neither the first
                     // statement's effect nor a partial set of inserts is kept.
                     conn.rollback();
                  }
                  // Restores auto-commit so that later use of this connection does not continue
                  // this transaction.
                  conn.setAutoCommit(true);
               }
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(401715) +
                     e.toString());
            }
            try {
               conn.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(401817) +
                     e.toString());
            }
         }
      }
   }
   
   /**
    * Returns null rather than an empty list when no row matches, so callers must check for null;
    * otherwise the list holds one Answer per row in query order.
    */
   public EntryList find(String guideType, String itemType, long id)
      throws SurveyException {
      Connection conn = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      
      try {
         conn = ConnectionPoolManager.openConnection();
         
         EntryList entries = new EntryList();
         
         ps = conn.prepareStatement(StringTable.getString(400869));
         ps.setString(1, guideType);
         ps.setString(2, itemType);
         ps.setLong(3, id);
         rs = ps.executeQuery();
         
         while (rs.next()) {
            long changeDate = rs.getLong(1);
            long userId = rs.getLong(2);
            String changeType = rs.getString(3);
            String changeKey = rs.getString(4);
            String changeId = rs.getString(5);
            
            Answer entry =
                  new Answer(userId, changeType, changeKey, changeId);
            // The change date is set separately because the constructor takes only the other four
            // values.
            entry.setTimestamp(changeDate);
            entries.addItem(entry);
         }
         
         if (entries.getSize() == 0) {
            if (log.isDebugEnabled()) {
               log.debug
               (StringTable.getString(401039) + guideType +
                     StringTable.getString(400082) + itemType +
                     StringTable.getString(400313) + id +
                     StringTable.getString(401121));
            }
            return null;
         }
         
         
         if (log.isDebugEnabled()) {
            log.debug
            (StringTable.getString(401152) +
                  entries.getSize() +
                  StringTable.getString(401186) +
                  guideType +
                  StringTable.getString(400082) +
                  itemType +
                  StringTable.getString(400313) +
                  id +
                  StringTable.getString(401235));
         }
         
         return entries;
      } catch (SQLException e) {
         
         throw new SurveyException
         (StringTable.getString(401152) +
               e.toString(), ps);
      } finally {
         
         if (rs != null) {
            try {
               rs.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(401279) +
                     e.toString());
            }
         }
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(401337) +
                     e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(401402) +
                     e.toString());
            }
         }
      }
   }
   
   /**
    * Takes no item type and binds two parameters, guideType and id. Nothing here changes the
    * connection's commit mode, and the affected row count is ignored, so matching no rows is not
    * an error.
    */
   public void deleteByGuideType(String guideType, long id)
      throws SurveyException {
      Connection conn = null;
      PreparedStatement ps = null;
      
      try {
         conn = ConnectionPoolManager.openConnection();
         
         ps = conn.prepareStatement(StringTable.getString(400548));
         ps.setString(1, guideType);
         ps.setLong(2, id);
         ps.executeUpdate();
         
         if (log.isDebugEnabled()) {
            log.debug
            (StringTable.getString(400625) +
                  guideType + StringTable.getString(400313) + id +
                  StringTable.getString(400332));
         }
      } catch (SQLException e) {
         
         throw new SurveyException
         (StringTable.getString(400702) +
               e.toString(), ps);
      } finally {
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(400740) +
                     e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(400809) +
                     e.toString());
            }
         }
      }
   }
   
   /**
    * Runs the same statement as the first step of save, but on its own rather than inside save's
    * transaction; the row count is ignored here too.
    */
   public void deleteByItem(String guideType, String itemType, long id)
      throws SurveyException {
      Connection conn = null;
      PreparedStatement ps = null;
      
      try {
         conn = ConnectionPoolManager.openConnection();
         
         ps = conn.prepareStatement(StringTable.getString(400131));
         ps.setString(1, guideType);
         ps.setString(2, itemType);
         ps.setLong(3, id);
         ps.executeUpdate();
         
         if (log.isDebugEnabled()) {
            log.debug
            (StringTable.getString(400229) +
                  guideType +
                  StringTable.getString(807) +
                  StringTable.getString(400302) +
                  itemType +
                  StringTable.getString(400313) +
                  id +
                  StringTable.getString(400332));
         }
      } catch (SQLException e) {
         
         throw new SurveyException
         (StringTable.getString(400369) +
               e.toString(), ps);
      } finally {
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(400411) +
                     e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(400484) +
                     e.toString());
            }
         }
      }
   }
   
}
