/*
 * Reads and writes survey group records through ListItemStore objects whose fields carry the
 * group's column values. find loads the group row and then calls loadItems and loadItemAttributes
 * to add child entries to the same item. Those two loaders each open a further pooled connection,
 * so the three reads run as separate queries. save allocates a new id from SequenceIdAllocator and
 * stores it in the item as its version before inserting. update uses that version as its key, and
 * delete takes the id directly.
 */
package app.survey.store;

import app.strings.StringTable;
import errors.SurveyException;
import app.survey.persistence.SurveyGroupStore;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ListItemStore;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Survey group persistence. Each public method borrows its own pooled connection and closes it in
 * finally. Close failures are logged as warnings and never replace the method's result or
 * exception. SQL failures are wrapped in SurveyException together with the statement.
 */
public class SurveyGroupDao
   implements SurveyGroupStore
{
   /* debugging, etc. */
   private final static Logger log =
        Logger.getLogger(StringTable.getString(3181));
   
   /**
    * Read against save's bindings in this column order, the version goes to SurveyGroupId, title
    * to GroupTitle, itemId to ParentGroupId, label to Description, sortOrder to SortBy and listId
    * to CreatedDate.
    */
   private final static String insertSql = "INSERT INTO OPS_SurveyGroup " +
         "(SurveyGroupId, GroupTitle, ParentGroupId, Description, SortBy, " +
         "CreatedDate) " +
         "VALUES (?, ?, ?, ?, ?, ?)";
   
   /**
    * find reads six columns by position into title, itemId, label, sortOrder, listId and nextId,
    * so reordering the columns here changes which field receives which value.
    */
   private final static String selectSql = "SELECT GroupTitle, " +
         "ParentGroupId, Description, SortBy, CreatedDate, UpdatedDate " +
         "FROM OPS_SurveyGroup " +
         "WHERE SurveyGroupId = ?";
   
   private final static String deleteSql = "DELETE FROM OPS_SurveyGroup " +
         "WHERE SurveyGroupId = ?";
   
   /**
    * update binds title, label, sortOrder and nextId in this order, with the version last as the
    * key.
    */
   private final static String updateSql = "UPDATE OPS_SurveyGroup " +
         "SET GroupTitle = ?, Description = ?, SortBy = ?, UpdatedDate = ? " +
         "WHERE SurveyGroupId = ?";
   
   /**
    * loadItems reads its two values by column label rather than by position.
    */
   private final static String selectChildrenSql = "SELECT SurveyGroupId, " +
         "GroupTitle " +
         "FROM OPS_SurveyGroup " +
         "WHERE ParentGroupId = ?";
   
   private final static String selectSurveysSql = "SELECT SurveyId, " +
         "SurveyName, ContentType " +
         "FROM OPS_Survey " +
         "WHERE SurveyGroupId = ?";
   
   /**
    * Saves a new survey group item to the database.
    *
    * @param item the item to be saved.
    * @throws NullPointerException if the item is null
    * @throws IllegalArgumentException if item does not have parent id set.
    * @throws SurveyException	if saving fails
    */
   public void save(ListItemStore item)
      throws SurveyException {
      // check parameter
      if (item == null) {
         throw new NullPointerException(StringTable.getString(261634));
      }
      // getItemId is bound as the third insert value; zero is refused before any connection is
      // opened or any id is allocated.
      if (item.getItemId() == 0) {
         throw new IllegalArgumentException(StringTable.getString(261707));
      }
      PreparedStatement ps = null;
      Connection conn = null;
      
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         
         // allocate id, update item
         long id = SequenceIdAllocator.nextId(5);
         // The new id goes into the item before the insert runs, so it is set even if the insert
         // then fails; after success, callers can read it from getVersion.
         item.setVersion(id);
         
         // save object
         ps = conn.prepareStatement(StringTable.getString(261780));
         ps.setLong(1, id);
         ps.setString(2, item.getTitle());
         ps.setLong(3, item.getItemId());
         ps.setString(4, item.getLabel());
         ps.setInt(5, item.getSortOrder());
         ps.setLong(6, item.getListId()); // add date
         
         // Exactly one inserted row counts as success; any other count raises SurveyException
         // with code 2.
         if (ps.executeUpdate() != 1) {
            throw new SurveyException(2,
                  StringTable.getString(261911) + item.getTitle() +
                  StringTable.getString(261959));
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(261983) + x.toString(), ps);
      } finally {
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(262009) + x.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(262067) + x.toString());
            }
         }
      }
   }
   
   /**
    * Searches the store for a survey group with a specified id. All the children
    * of this survey group are also fetched from the database.
    *
    * @param id the id of the desired item
    * @return the retrieved survey group item
    * @throws SurveyException if search fails
    */
   public ListItemStore find(long id)
      throws SurveyException {
      // Declared without a value; every path that leaves the try normally assigns it, because the
      // else branch throws.
      ListItemStore item;
      // variables for database access
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection conn = null;
      
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         
         // retrieve survey group
         ps = conn.prepareStatement(StringTable.getString(261142));
         ps.setLong(1, id);
         rs = ps.executeQuery();
         
         if (rs.next()) {
            item = new ListItemStore();
            // The group's own id becomes the item's version, which is the key that loadItems,
            // loadItemAttributes and update use.
            item.setVersion(id);
            item.setTitle(rs.getString(1));
            item.setItemId(rs.getLong(2));
            item.setLabel(rs.getString(3));
            item.setSortOrder(rs.getInt(4));
            item.setListId(rs.getLong(5));
            item.setNextId(rs.getLong(6));
            
            // load child elements
            loadItems(item);
            // Uses the same version key as loadItems but adds children through addItemByKey.
            // Because this method's connection stays open while each loader opens its own, one
            // find holds two pooled connections at once.
            loadItemAttributes(item);
            
         } else {
            // No matching row raises SurveyException with code 3.
            throw new SurveyException
            (3,
                  StringTable.getString(261267) + id +
                  StringTable.getString(112709));
         }
         
         // A second row with the same id is only logged; the first row's values are kept.
         if (rs.next()) {
            // case that should never happen
            log.warn
            (StringTable.getString(261307) + id +
                  StringTable.getString(261361));
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(261378) + x.toString(), ps);
      } finally {
         
         if (rs != null) {
            try {
               rs.close();
            } catch (SQLException e) {
               // Unlike the other close warnings, this one logs the full stack trace.
               log.warn
               (StringTable.getString(261402) +
                     Utilities.getStackTraceAsString(e));
            }
         }
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(261449) + e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(261504) + x.toString());
            }
         }
      }
      if (item == null) {
         throw new SurveyException
         (2,
               StringTable.getString(261552) + id +
               StringTable.getString(261587));
      }
      return item;
   }
   
   /**
    * Deletes the specified survey group from the database.
    *
    * @param id the id of the survey group that is to be deleted.
    * @throws SurveyException if deletion fails
    */
   public void delete(long id)
      throws SurveyException {
      
      PreparedStatement ps = null;
      Connection conn = null;
      
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         
         // assignUser(2, id) runs before the group row is removed and is not given this method's
         // connection; if it throws, the delete statement never runs.
         UserRepository rep = new UserRepository();
         rep.assignUser(2, id);
         
         // delete survey group
         ps = conn.prepareStatement(StringTable.getString(260820));
         ps.setLong(1, id);
         
         int deleted = ps.executeUpdate();
         
         // Zero or more than one deleted row is only logged, and the method still returns
         // normally.
         if (deleted < 1) {
            log.warn
            (StringTable.getString(260872) + id +
                  StringTable.getString(260905));
         } else if (deleted > 1) {
            // case that should never happen
            log.warn
            (StringTable.getString(260945) + id);
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(261009) + x.toString(), ps);
      } finally {
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(261035) + e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(261092) + e.toString());
            }
         }
      }
   }	// end of delete
   
   /**
    * The key is getVersion, as set by find or save. A null item throws NullPointerException at
    * getTitle, and a missing row gives only a warning, not an exception.
    */
   public void update(ListItemStore item)
      throws SurveyException {
      
      PreparedStatement ps = null;
      Connection conn = null;
      
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         
         ps = conn.prepareStatement(StringTable.getString(260422));
         
         ps.setString(1, item.getTitle());
         ps.setString(2, item.getLabel());
         ps.setInt(3, item.getSortOrder());
         // nextId is bound fourth, which is UpdatedDate in updateSql's order.
         ps.setLong(4, item.getNextId());
         ps.setLong(5, item.getVersion());
         
         int updated = ps.executeUpdate();
         
         if (updated < 1) {
            log.warn
            (StringTable.getString(260534) + item.getVersion());
         } else if (updated > 1) {
            log.warn
            (StringTable.getString(260600) + item.getVersion());
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(260687) + x.toString(), ps);
      } finally {
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(260713) + x.toString());
            }
         }
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException ex) {
               log.warn
               (StringTable.getString(260770) + ex.toString());
            }
         }
      }
   }	// end of update
   
   /**
    * Adds one ListItem per row found for item.getVersion() through addItemById. The id and title
    * are looked up by column labels taken from StringTable, so the statement's column names
    * matter, not their order.
    */
   private void loadItems(ListItemStore item)
      throws SurveyException {
      // variables for database access
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection conn = null;
      
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         
         // retrieve child items
         ps = conn.prepareStatement(StringTable.getString(260130));
         ps.setLong(1, item.getVersion());
         rs = ps.executeQuery();
         
         while (rs.next()) {
            ListItem child =
                  new ListItem(rs.getLong(StringTable.getString(-23401)),
                  rs.getString(StringTable.getString(-7321)));
            item.addItemById(child);
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(260208) + x.toString(), ps);
      } finally {
         
         if (rs != null) {
            try {
               rs.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(260242) + x.toString());
            }
         }
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(260299) + e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(260364) + x.toString());
            }
         }
      }
   }
   
   /**
    * Reads by position: the first two columns go to the ListItem constructor, and the third, an
    * int, is boxed as the child's attribute, with a SQL NULL giving 0. Children are added through
    * addItemByKey.
    */
   private void loadItemAttributes(ListItemStore item)
      throws SurveyException {
      // variables for database access
      PreparedStatement ps = null;
      ResultSet rs = null;
      Connection conn = null;
      
      try {
         // open connection
         conn = ConnectionPoolManager.openConnection();
         
         // retrieve items with their attribute
         ps = conn.prepareStatement(StringTable.getString(259834));
         ps.setLong(1, item.getVersion());
         rs = ps.executeQuery();
         
         while (rs.next()) {
            ListItem child = new ListItem(rs.getLong(1), rs.getString(2));
            child.setAttribute(new Integer(rs.getInt(3)));
            item.addItemByKey(child);
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(259915) + x.toString(), ps);
      } finally {
         
         if (rs != null) {
            try {
               rs.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(259949) + x.toString());
            }
         }
         
         if (ps != null) {
            try {
               ps.close();
            } catch (SQLException e) {
               log.warn
               (StringTable.getString(260007) + e.toString());
            }
         }
         
         if (conn != null) {
            try {
               conn.close();
            } catch (SQLException x) {
               log.warn
               (StringTable.getString(260072) + x.toString());
            }
         }
      }
   }
   
}
