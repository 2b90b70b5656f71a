/*
 * Static JDBC helpers that run one prepared statement bound with zero to two long parameters and
 * return a single number, an array or list of numbers, or an update count. Each helper accepts an
 * optional Connection: when it is null, the helper opens a pooled one and closes it before
 * returning, while a caller's connection is left open. This lets several helpers run on the
 * caller's connection, and queryLongArray relies on it by passing its connection on to queryInt.
 * Apart from queryLongList, which wraps SQL errors in SurveyException and only logs close errors,
 * the helpers let SQLException propagate, including errors thrown while closing.
 */
package app.survey.store;

import app.strings.StringTable;
import errors.SurveyException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class QueryHelper
{
   
   /* debugging, etc. */
   private final static Logger log =
        Logger.getLogger(StringTable.getString(3181));
   
   /**
    * Reads only the first column of the first row. nullValue is returned only when there is no
    * row; a SQL NULL in that column comes back as 0 from JDBC getLong. For example, no row with
    * nullValue -1 gives -1, and a NULL value gives 0.
    */
   public static long queryLong(Connection connection, String sql, long id,
         long nullValue)
      throws SQLException {
      long returnValue = nullValue;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      // Records whether this call opened the connection, so that finally closes only its own
      // connection and never the caller's.
      boolean connectionClose = false;
      
      try {
         if (connection == null) {
            connectionClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         ps.setLong(1, id);
         rs = ps.executeQuery();
         
         if (rs.next()) {
            returnValue = rs.getLong(1);
         }
      } finally {
         
         // The closes run in order: result set, statement, connection. A failure in any of them
         // throws out of finally, skips the later closes and replaces any exception from the try
         // block.
         if (rs != null)
            rs.close();
         if (ps != null)
            ps.close();
         if (connectionClose && connection != null)
            connection.close();
      }
      return returnValue;
   }
   
   /**
    * Returns 0 for no row, for a SQL NULL and for a real zero, so callers cannot tell these cases
    * apart.
    */
   public static int queryInt(Connection connection, String sql, long id)
      throws SQLException {
      int returnValue = 0;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      boolean connectionClose = false;
      
      try {
         if (connection == null) {
            connectionClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         ps.setLong(1, id);
         rs = ps.executeQuery();
         
         if (rs.next()) {
            returnValue = rs.getInt(1);
         }
      } finally {
         
         if (rs != null)
            rs.close();
         if (ps != null)
            ps.close();
         if (connectionClose && connection != null)
            connection.close();
      }
      return returnValue;
   }
   
   /**
    * Same as the queryInt above, but binds no parameter, so sql must have no placeholder.
    */
   public static int queryInt(Connection connection, String sql)
      throws SQLException {
      int returnValue = 0;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      boolean connectionClose = false;
      
      try {
         if (connection == null) {
            connectionClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         rs = ps.executeQuery();
         
         if (rs.next()) {
            returnValue = rs.getInt(1);
         }
      } finally {
         
         if (rs != null)
            rs.close();
         if (ps != null)
            ps.close();
         if (connectionClose && connection != null)
            connection.close();
      }
      return returnValue;
   }
   
   /**
    * cntSql and sql both take id as their only parameter; the count fixes the array length before
    * any value is read.
    */
   public static long[] queryLongArray(Connection connection, String cntSql,
         String sql, long id)
      throws SQLException {
      long[] returnValue = null;
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      boolean connectionClose = false;
      
      try {
         if (connection == null) {
            connectionClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         // Runs on this same connection, so queryInt does not close it, and both queries see the
         // same connection state.
         int count = queryInt(connection, cntSql, id);
         returnValue = new long[count];
         
         ps = connection.prepareStatement(sql);
         ps.setLong(1, id);
         rs = ps.executeQuery();
         
         int i = 0;
         int size = returnValue.length;
         
         // Stops at the smaller of the count and the number of rows. A count of 3 with 5 rows
         // keeps the first 3 values; a count of 3 with 2 rows gives {a, b, 0}; a count of 0
         // returns an empty array without calling rs.next().
         while (i < size && rs.next()) {
            returnValue[i] = rs.getLong(1);
            
            i++;
            // Leaves the loop as soon as the array is full; the while test would stop there too,
            // because i < size is checked before rs.next().
            if (i >= size) {
               break;
            }
         }
      } finally {
         
         if (rs != null)
            rs.close();
         if (ps != null)
            ps.close();
         if (connectionClose && connection != null)
            connection.close();
      }
      return returnValue;
   }
   
   /**
    * Collects the first column of every row. Unlike the other helpers, SQL failures surface as
    * SurveyException. Failures while closing are only logged, so they never replace the result.
    */
   public static LongList queryLongList(Connection connection, String sql,
         long id, int estimate)
      throws SurveyException {
      // estimate is passed to LongList as its starting size; the loop below still reads every row
      // regardless of it.
      LongList list = new LongList(estimate);
      PreparedStatement ps = null;
      ResultSet rs = null;
      boolean connectionClose = false;
      
      try {
         if (connection == null) {
            connectionClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         // For an id of zero or less, nothing is bound, so such calls need SQL without a
         // placeholder and cannot pass a negative id as a value.
         if (id > 0)
            ps.setLong(1, id);
         rs = ps.executeQuery();
         
         while (rs.next()) {
            // Each value is boxed before it is added; a SQL NULL arrives as 0.
            list.add(new Long(rs.getLong(1)));
         }
      } catch (SQLException x) {
         
         throw new SurveyException
         (StringTable.getString(70618) + x.toString(), ps);
      } finally {
         
         if (rs != null) {
            try {
               rs.close();
            } catch (Exception e) {
               log.warn
               (StringTable.getString(70644) + e.getMessage());
            }
         }
         
         if (ps != null) {
            try {
               ps.close();
            } catch (Exception e) {
               log.warn
               (StringTable.getString(70692) + e.getMessage());
            }
         }
         
         if (connectionClose && connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               log.warn
               (StringTable.getString(70748) + e.getMessage());
            }
         }
      }
      return list;
   }
   
   /**
    * Binds itemId first and id second, the reverse of the parameter list, so sql must expect the
    * item id at its first placeholder. Returns the affected row count.
    */
   public static int executeUpdate(Connection connection, String sql,
         long id, long itemId)
      throws SQLException {
      boolean isClose = false;
      PreparedStatement ps = null;
      
      try {
         if (connection == null) {
            isClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         ps.setLong(1, itemId);
         ps.setLong(2, id);
         // Returning inside try still runs finally, which closes the statement, and the connection
         // if it was opened here, before the count reaches the caller.
         return ps.executeUpdate();
         
      } finally {
         
         if (ps != null) {
            ps.close();
         }
         if (isClose && connection != null) {
            connection.close();
         }
      }
   }
   
   /**
    * Single-parameter form, visible only to this package and subclasses; binds id as the only
    * value.
    */
   protected static int executeUpdate(Connection connection, String sql,
         long id)
      throws SQLException {
      boolean isClose = false;
      PreparedStatement ps = null;
      
      try {
         if (connection == null) {
            isClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         ps.setLong(1, id);
         return ps.executeUpdate();
         
      } finally {
         
         if (ps != null) {
            ps.close();
         }
         if (isClose && connection != null) {
            connection.close();
         }
      }
   }
   
   /**
    * Binds parentId first and childOrder second, in the order they are given, and returns the
    * affected row count.
    */
   public static int executeUpdatePair(Connection connection, String sql,
         long parentId, long childOrder)
      throws SQLException {
      boolean isClose = false;
      PreparedStatement ps = null;
      
      try {
         if (connection == null) {
            isClose = true;
            connection = ConnectionPoolManager.openConnection();
         }
         ps = connection.prepareStatement(sql);
         ps.setLong(1, parentId);
         ps.setLong(2, childOrder);
         return ps.executeUpdate();
         
      } finally {
         
         if (ps != null) {
            ps.close();
         }
         if (isClose && connection != null) {
            connection.close();
         }
      }
   }
   
   
   /**
    * Helper method that converts a string holding a boolean value
    * to Java boolean type.
    *
    * @param str the string. May be null
    * @return the boolean value, false for null values.
    */
   protected static boolean toBoolean(String str) {
      if (str == null)
         return false;
      
      // Only a case-insensitive "true" gives true: "TRUE" gives true, while "yes" or "1" give
      // false.
      return Boolean.valueOf(str);
   }
}
