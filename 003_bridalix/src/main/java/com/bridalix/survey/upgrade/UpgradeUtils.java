/*
 * Static helpers for database upgrade steps, built on pooled JDBC connections from
 * ConnectionPool2. The base helpers (executeUpdate, exists, recordExists, objectExists) run one
 * SQL string each, and the schema helpers build ALTER/CREATE/DROP text from names and pass it to
 * them. Probes like exists work by running a SELECT and treating an SQLException as absence. The
 * duplicate routines group rows by key columns with COUNT(*) and then either collect surplus ids
 * or delete and re-insert one row. Methods with a Connection parameter borrow and close a pooled
 * connection only when given null; the rest always open and close their own.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class UpgradeUtils {
  
  /**
   * Shared logger; nearly every helper writes its SQL text at debug level before running it.
   */
  protected static Logger log = Logger.getLogger(UpgradeUtils.class.getName());

  protected static final boolean enabled = true;
  protected static final boolean disabled = false;

  /**
   * These values match java.sql.Types (NUMERIC 2, VARCHAR 12, CLOB 2005), so they can be compared
   * directly with getColumnType results.
   */
  protected static final int numericType = 2;
  protected static final int notFound = -1;
  protected static final int varcharType = 12;
  protected static final int clobType = 2005;
  
  
  protected static final long timeoutMillis = 240000L;  // 4 min 
  

  /**
   * Runs one non-query statement. A caller-supplied connection is used and left open, so the
   * caller keeps ownership and can group several calls on it; with null a pooled connection is
   * borrowed and closed in finally.
   */
  public static void executeUpdate(String sql, Connection conn) throws SQLException {
    log.debug("UpgradeUtils.executeUpdate(): " + sql);
    PreparedStatement stmt = null;
    boolean closeConnectionOnExit = false;
    try {
      // closeConnectionOnExit records who opened the connection, so finally never closes a
      // connection the caller owns.
      if (conn==null) {
        conn = ConnectionPool2.getConnection();
        closeConnectionOnExit = true;
      }
      stmt = conn.prepareStatement(sql);
      stmt.executeUpdate();
    } catch (Exception e) {
      // Rethrowing a caught Exception still compiles under "throws SQLException" because the try
      // body only throws SQLException or unchecked exceptions.
      throw e;
    } finally {
      if (stmt != null)
        stmt.close();
      if (closeConnectionOnExit && conn != null)
        conn.close();
    }
  }


  /**
   * The SQL must have two placeholders: the first is bound by newType, the second by oldType, and
   * both receive the same value string. Type 1 parses value with Long.parseLong, so non-numeric
   * text throws NumberFormatException; type 2 binds it as text.
   */
  public static void executeUpdateWithTypeAndCondition(String sql, String value, int oldType, int newType, Connection conn) throws SQLException {
    log.debug("UpgradeUtils.executeUpdateWithTypeAndCondition(): " + sql + " , value: " + value + ", oldType: " + 
              oldType + ", newType: " + newType);

    PreparedStatement stmt = null;
    boolean closeConnectionOnExit = false;
    
    try {
      if (conn==null) {
        conn = ConnectionPool2.getConnection();
        closeConnectionOnExit = true;
      }
      stmt = conn.prepareStatement(sql);
      
      // type 1 = numeric, type 2 = text
      switch (newType) {
        case 1:
          stmt.setLong(1, Long.parseLong(value));
          break;
        case 2:
          stmt.setString(1, value);
          break;
      }
      
      // A type other than 1 or 2 binds nothing here, so the second placeholder stays unset and the
      // driver raises an SQLException at execute time.
      switch (oldType) {
        case 1:
          stmt.setLong(2, Long.parseLong(value));
          break;
        case 2:
          stmt.setString(2, value);
          break;
      }
      
      stmt.executeUpdate();
    } catch (Exception e) {
      throw e;
    } finally {
      if (stmt != null)
        stmt.close();
      if (closeConnectionOnExit && conn != null)
        conn.close();
    }
  }

  
  /**
   * Single-placeholder form of executeUpdateWithTypeAndCondition, using the same type codes: 1
   * binds value as a long, 2 as a string.
   */
  protected static void executeUpdateWithTypeAndValue(String sql, String value, int type, Connection conn) throws SQLException {
    log.debug("UpgradeUtils.executeUpdateWithTypeAndValue(): " + sql + " , value: " + value + ", type: " + type);
    
    PreparedStatement stmt = null;
    boolean closeConnectionOnExit = false;
    
    try {
      if (conn==null) {
        conn = ConnectionPool2.getConnection();
        closeConnectionOnExit = true;
      }
      stmt = conn.prepareStatement(sql);
      
      switch (type) {
        case 1:
          stmt.setLong(1, Long.parseLong(value));
          break;
        case 2:
          stmt.setString(1, value);
          break;
      }

      stmt.executeUpdate();
    } catch (Exception e) {
      throw e;
    } finally {
      if (stmt != null)
        stmt.close();
      if (closeConnectionOnExit && conn != null)
        conn.close();
    }
  }


  /**
   * Reports whether the SQL can run, not whether it returns rows: a query yielding zero rows still
   * gives true. Any SQLException while preparing or executing is swallowed and turned into false,
   * so a syntax error or missing table both read as "does not exist".
   */
  public static boolean exists(String sql, Connection conn) throws SQLException {
    log.debug("UpgradeUtils.exists(): " + sql);
    boolean exists = true;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean closeConnectionOnExit = false;
    try {
      if (conn==null) {
        conn = ConnectionPool2.getConnection();
        closeConnectionOnExit = true;
      }
      stmt = conn.prepareStatement(sql);
      rs = stmt.executeQuery();
    } catch (SQLException e) {
      // Only SQLException is caught here; unchecked exceptions still propagate, and an error while
      // closing in finally is thrown to the caller.
      exists = false;
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      if (closeConnectionOnExit  && conn != null)
        conn.close();
    }
    return exists;
  }
  
  
  /**
   * Builds a probe such as "SELECT Email FROM Users" for table Users and column Email; the names
   * are concatenated unquoted.
   */
  public static boolean columnExists(String table, String column, Connection conn) throws SQLException {
    return exists("SELECT " + column + " FROM " + table, conn);
  }
  
  
  /**
   * Unlike exists, this checks for at least one row and lets query errors propagate. It always
   * uses its own pooled connection.
   */
  public static boolean recordExists(String sql) throws SQLException {
    log.debug("UpgradeUtils.recordExists(): " + sql);
    
    boolean exists = true;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      stmt = conn.prepareStatement(sql);
      rs = stmt.executeQuery();
      
      // Only the first row is looked at; one matching row or many both give true.
      if (!rs.next()) {
        exists = false;
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs!=null)
        rs.close();
      if (stmt!=null)
        stmt.close();
      if (conn!=null) 
        conn.close();
    }
      
    return exists;
  }
  

  // the query is expected to return a count in its first column
  protected static boolean objectExists(String sql) throws SQLException {
    log.debug("UpgradeUtils.objectExists(): " + sql);
    
    boolean exists = false;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      stmt = conn.prepareStatement(sql);
      rs = stmt.executeQuery();
      // True only when the first column of the first row equals exactly 1; a count of 0 or 2, or
      // no row at all, gives false.
      if (rs.next() && rs.getInt(1) == 1)
        exists = true;
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs!=null)
        rs.close();
      if (stmt!=null)
        stmt.close();
      if (conn!=null) 
        conn.close();
    }
      
    return exists;
  }
  

  /**
   * Returns true only when the probe SELECT failed and the create statement then ran; a table that
   * already exists is left untouched. Errors from the create statement propagate.
   */
  public static boolean createTable(String table, String createTableStatement) throws SQLException {
    boolean createdTable = false;
    String sql = "SELECT * FROM " + table;
    log.debug("UpgradeUtils.createTable(): " + sql);
    // Because exists turns any SQLException into false, a probe failing for another reason also
    // leads to the create attempt.
    if (!UpgradeUtils.exists(sql, null)) {
      UpgradeUtils.executeUpdate(createTableStatement, null);
      log.info(" - new table " + table + " was created");
      createdTable = true;
    }
    return createdTable;
  }

  
  /**
   * Drops the table only when "SELECT * FROM table" runs without error, and returns dropTable's
   * result, otherwise false.
   */
  protected static boolean dropTableIfExists(String table) throws SQLException {
    boolean deletedTable = false;
    String sql = "SELECT * FROM " + table;
    log.debug("UpgradeUtils.dropTableIfExists(): " + sql);
    if (UpgradeUtils.exists(sql, null)) {
      deletedTable = dropTable(table);
    }
    return deletedTable;
  }

  
  /**
   * Example: fkName FK1, table A, column b, referenced table B, column id gives "ALTER TABLE A ADD
   * CONSTRAINT FK1 FOREIGN KEY \t(b) REFERENCES B(id)". Any exception is swallowed and reported
   * only as false, so callers cannot tell why it failed.
   */
  public static boolean createForeignKey(String fkName, String table, String referenceColumn, String referencedTable, String referencedColumn) {
    boolean created = false;
    String sql = "ALTER TABLE " + table + " ADD CONSTRAINT " + fkName + " FOREIGN KEY \t(" + referenceColumn +
        ") REFERENCES " + referencedTable + "(" + referencedColumn + ")";
    log.debug("UpgradeUtils.createFK(): " + sql);
    
    try {
      executeUpdate(sql, null);
      log.info(" - foreign key " + fkName + " was added");
      created = true;
    } catch (Exception e) {
    }
    
    return created;
  }
  
  
  /**
   * Builds "CREATE INDEX name ON table(column)"; any failure is dropped and false returned, and
   * success is logged at info level.
   */
  public static boolean createIndex(String indexName, String table, String referencedColumn) {
    boolean created = false;
    String sql = "CREATE INDEX " + indexName + " ON " + table + "(" + referencedColumn + ")";
    log.debug("UpgradeUtils.createIndex(): " + sql);
    
    try {
      executeUpdate(sql, null);
      log.info(" - index " + indexName + " was added");
      created = true;
    } catch (Exception e) {
    }
    
    return created;
  }


  /**
   * Note the argument order (table before indexName), which differs from createIndex. keyColumns
   * is inserted as-is, so several columns go in as one comma-separated string such as "A, B".
   */
  public static boolean createUniqueIndex(String table, String indexName, String keyColumns) {
    boolean created = false;
    String sql = "CREATE UNIQUE INDEX " + indexName + " ON " + table + "(" + keyColumns + ")";
    log.debug("UpgradeUtils.createUniqueIndex(): " + sql);
    
    try {
      executeUpdate(sql, null);
      log.info(" - unique index " + indexName + " was added");
      created = true;
    } catch (Exception e) {
    }
    
    return created;
  }

  
  /**
   * Inserts an OPS_SequenceID row with Id 1 for idType unless one already exists. idType is pasted
   * into both SQL strings unquoted, so it must be valid SQL literal text for that column.
   */
  protected static boolean addSequenceId(String name, String idType) throws SQLException {
    boolean added = false;
    String checkSql = "SELECT * from OPS_SequenceID WHERE IdType=" + idType;
    String sql = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (" + idType + ", 1)";
    log.debug("UpgradeUtils.executeUpdate(): " + checkSql);
    log.debug("UpgradeUtils.executeUpdate(): " + sql);
    
    if (!recordExists(checkSql)) {
      executeUpdate(sql, null);
      log.info(" - sequence id (" + idType + ") for " + name + " was added.");
      added = true;
    }
    
    return added;
  }

  
  /**
   * Converts the numeric id type to text through string concatenation and delegates to
   * addSequenceId.
   */
  public static boolean addSequenceIdNumber(String name, long idType) throws SQLException {
    return addSequenceId(name, "" + idType);
  }
  

  /**
   * Returns the java.sql.Types code of the column, comparable with the numericType, varcharType
   * and clobType constants. The SELECT covers the whole table because only its result metadata is
   * needed; a missing column makes the query throw.
   */
  public static int getColumnType(String table, String column) throws SQLException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      String sql = "SELECT " + column + " FROM " + table;
      log.debug("UpgradeUtils.getColumnType(): " + sql);
      stmt = conn.prepareStatement(sql);
      return stmt.executeQuery().getMetaData().getColumnType(1);
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs!=null)
        rs.close();
      if (stmt!=null)
        stmt.close();
      if (conn!=null)
        conn.close();
    }
  }
  
 
  /**
   * This is the metadata display size of the column, read the same way as getColumnType.
   */
  public static int getColumnSize(String table, String column) throws SQLException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      String sql = "SELECT " + column + " FROM " + table;
      log.debug("UpgradeUtils.getColumnSize(): " + sql);
      stmt = conn.prepareStatement(sql);
      // Display size comes from ResultSetMetaData, so its meaning for a type depends on the JDBC
      // driver.
      return stmt.executeQuery().getMetaData().getColumnDisplaySize(1);
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs!=null)
        rs.close();
      if (stmt!=null)
        stmt.close();
      if (conn!=null) 
        conn.close();
    }
  }

  
  /**
   * Returns the ResultSetMetaData code rather than a boolean: columnNoNulls (0), columnNullable
   * (1) or columnNullableUnknown (2).
   */
  public static int isColumnNullable(String table, String column) throws SQLException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      String sql = "SELECT " + column + " FROM " + table;
      log.debug("UpgradeUtils.isColumnNullable(): " + sql);
      stmt = conn.prepareStatement(sql);
      return stmt.executeQuery().getMetaData().isNullable(1);
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs!=null)
        rs.close();
      if (stmt!=null)
        stmt.close();
      if (conn!=null) 
        conn.close();
    }
  }
  
  
  /**
   * Returns true after a successful DROP; any failure, including a missing table, is thrown rather
   * than returned as false.
   */
  public static boolean dropTable(String table) throws SQLException {
 
    Connection conn = null;
    PreparedStatement stmt = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      String sql = "DROP TABLE " + table;
      log.debug("UpgradeUtils.dropTable(): " + sql);
      stmt = conn.prepareStatement(sql);
      stmt.execute();
      log.info(" - table " + table + " was deleted");
      return true;
    } catch (Exception e) {
      throw e;
    } finally {
      if (stmt!=null)
        stmt.close();
      if (conn!=null) 
        conn.close();
    }
  }
  

  /**
   * Returns the ids (as Long objects, read from column tableId) of surplus rows in each group of
   * rows sharing the same values in columnsToCheck. The first row of each group is kept out of the
   * list. Column types follow ColumnDef.getDataType: 1 numeric, 2 text.
   */
  public static ArrayList getDuplicateIds(String table, ColumnList columnsToCheck, String tableId) throws SQLException {
    
    ArrayList idList = new ArrayList();
    
    // construct "column1, column2, ... columnN"
    String columns = "";
    for (int i=0; i < columnsToCheck.size(); i++) {
      ColumnDef column = columnsToCheck.getColumn(i);
      columns += column.getName();
      if ((i+1) != columnsToCheck.size()) {
        columns += ", ";
      }
    }

    // Example with columns A and B: "SELECT COUNT(*), A, B FROM T GROUP BY A, B", so result column
    // i+2 holds key column i.
    String sql1 = "SELECT COUNT(*), " + columns + " FROM " + table + " GROUP BY " + columns;
    log.debug("UpgradeUtils.getDuplicateIds(): " + sql1);
  
    // query for duplicates  
    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      stmt = conn.prepareStatement(sql1);
      rs = stmt.executeQuery();

      // Only groups with count above 1 trigger a second query that fetches the ids of every row in
      // that group.
      while (rs.next()) {
        long count = rs.getLong(1);
        if (count > 1) {
          // we have a duplicate, query each key column, load the data and return ids in those records to calling function
          String sql2 = "SELECT " + tableId + " FROM " + table + " WHERE ";
          
          for (int i=0; i < columnsToCheck.size(); i++) {
            
            ColumnDef column = columnsToCheck.getColumn(i);
            String name = column.getName();
            sql2 += name + " = ";
            int type = column.getDataType();
            
            switch (type) {
              case 1:
              case 2:
                sql2 += "?";
                break;
            }
            
            if ((i+1) != columnsToCheck.size()) {
              sql2 += " AND ";
            }
          }
          
          // we have the sql construct, now query data
          stmt2 = conn.prepareStatement(sql2);
          int param = 1;
          for (int i=0; i < columnsToCheck.size(); i++) {
            int type = columnsToCheck.getColumn(i).getDataType();
            switch (type) {
              case 1:
                // Offset i+2 skips the COUNT(*) column, so key column 0 reads result column 2.
                stmt2.setLong(param++, rs.getLong(i+2));
                break;
              case 2:
                stmt2.setString(param++, rs.getString(i+2));
                break;
            }
          }
          // The first row returned is skipped as the kept row; without ORDER BY, the database
          // decides which row comes first. A group of 3 therefore adds 2 ids.
          rs2 = stmt2.executeQuery();
          // jump over first record (we want to keep this record)
          rs2.next();
          // collect the ids of all other records for the caller
          while (rs2.next()) {
            long id = rs2.getLong(1);
            idList.add(new Long(id));
          }
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs2!=null)
        rs2.close();
      if (rs!=null)
        rs.close();
      if (stmt2!=null)
        stmt2.close();
      if (stmt != null) 
        stmt.close();
      if (conn != null) 
        conn.close();
    }
    
    return idList;
  }

  
  /**
   * For each group sharing keyColumns values, deletes every row of the group and re-inserts one
   * built from the dataColumns values of the first row read. dataColumns types: 1 long, 2 string,
   * 3 double. Columns not listed in dataColumns get their defaults on re-insert. Returns true if
   * any group had more than one row.
   */
  public static boolean deleteDuplicates(String table, ColumnList keyColumns, ColumnList dataColumns) throws SQLException {
    
    boolean modifiedData = false;
    
    // construct "column1, column2, ... columnN" for key columns
    String idColumns = "";
    for (int i=0; i < keyColumns.size(); i++) {
      ColumnDef column = keyColumns.getColumn(i);
      idColumns += column.getName();
      if ((i+1) != keyColumns.size()) {
        idColumns += ", ";
      }
    }

    // construct "column1, column2, ... columnN" for all data columns
    String dataColumnsSql = "";
    String qMarks = "";
    for (int i=0; i < dataColumns .size(); i++) {
      ColumnDef column = dataColumns.getColumn(i);
      dataColumnsSql += column.getName();
      qMarks += "?";
      if ((i+1) != dataColumns.size()) {
        dataColumnsSql += ", ";
        qMarks += ", ";
      }
    }

    
    String sql1 = "SELECT COUNT(*), " + idColumns + " FROM " + table + " GROUP BY " + idColumns;
    // The insert is prepared once with one placeholder per data column, in dataColumns order, and
    // re-bound for every duplicate group.
    String sql2 = "INSERT INTO " + table + "(" + dataColumnsSql + ") VALUES(" + qMarks + ")";
    log.debug("UpgradeUtils.deleteDuplicates(): " + sql1);
    log.debug("UpgradeUtils.deleteDuplicates(): " + sql2);
  
    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    PreparedStatement stmt3 = null;
    PreparedStatement stmt4 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      stmt = conn.prepareStatement(sql1);
      stmt4 = conn.prepareStatement(sql2);
      rs = stmt.executeQuery();

      // sql3 selects the full data of a group and sql4 deletes it; both use the same key WHERE
      // clause, so they bind the same values in the same order.
      while (rs.next()) {
        long count = rs.getLong(1);
        if (count > 1) {
          // we have a duplicate, query each key column, load the data and re-create
          String sql3 = "SELECT " + dataColumnsSql + " FROM " + table + " WHERE ";
          String sql4 = "DELETE FROM " + table + " WHERE ";
          
          for (int i=0; i < keyColumns.size(); i++) {
            
            ColumnDef column = keyColumns.getColumn(i);
            String name = column.getName();
            sql3 += name + " = ";
            sql4 += name + " = ";
            int type = column.getDataType();
            
            switch (type) {
              case 1:
              case 2:
                sql3 += "?";
                sql4 += "?";
                break;
            }
            
            if ((i+1) != keyColumns.size()) {
              sql3 += " AND ";
              sql4 += " AND ";
            }
          }
          
          // we have the sql construct, now query data
          log.debug("UpgradeUtils.deleteDuplicates(): " + sql3);
          log.debug("UpgradeUtils.deleteDuplicates(): " + sql4);
          stmt2 = conn.prepareStatement(sql3);
          stmt3 = conn.prepareStatement(sql4);
          int param = 1;
          for (int i=0; i < keyColumns.size(); i++) {
            int type = keyColumns.getColumn(i).getDataType();
            switch (type) {
              case 1:
                // The same key value is bound to both the select and the delete so they match
                // exactly the same rows.
                long val = rs.getLong(i+2);
                stmt2.setLong(param, val);
                stmt3.setLong(param, val);
                param++;
                break;
              case 2:
                String text = rs.getString(i+2);
                stmt2.setString(param, text);
                stmt3.setString(param, text);
                param++;
                break;
            }
          }
          
          // The kept row's values are copied into stmt4 before the delete runs, because after the
          // delete they can no longer be read from the table.
          rs2 = stmt2.executeQuery();
          // move to the first record, its values are kept
          rs2.next();

          // bind all column values from rs2 to stmt4 prepared statement
          // type 1 = numeric, type 2 = text, type 3 = floating point
          for (int i=0; i < dataColumns.size(); i++) {
            ColumnDef column = dataColumns.getColumn(i);
            int type = column.getDataType();
            switch (type) {
              case 1:
                stmt4.setLong(i+1, rs2.getLong(i+1)); 
                break;
              case 2:
                stmt4.setString(i+1, rs2.getString(i+1));  
                break;
              case 3:
                stmt4.setDouble(i+1, rs2.getDouble(i+1));  
                break;
            }
          }
          
          // delete all matching records, then re-insert the kept one
          int deletedCount = stmt3.executeUpdate();
          // The re-insert runs after the delete, so the group ends with one row holding the first
          // row's data values.
          stmt4.executeUpdate();
          // Example: a group of 3 deletes 3 and re-inserts 1; subtracting the re-inserted row logs
          // 2 duplicates removed.
          deletedCount--; // the "keep record"
          if (deletedCount == 1)
            log.info(" - " + deletedCount + " duplicate was deleted from " + table);
          else if (deletedCount > 1)
            log.info(" - " + deletedCount + " duplicates were deleted from " + table);
          modifiedData = true;
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (rs!=null)
        rs.close();
      if (rs2!=null)
        rs2.close();
      if (stmt3 != null) 
        stmt3.close();
      if (stmt4 != null) 
        stmt4.close();
      if (stmt != null) 
        stmt.close();
      if (stmt2!=null)
        stmt2.close();
      if (conn != null) 
        conn.close();
    }

    return modifiedData;
  }

  
  /**
   * Deletes rows whose tableId equals each id in the list, one statement per id, with the id
   * concatenated into the SQL. An empty list deletes nothing and still returns true.
   */
  public static boolean deleteRowsByIds(String table, String tableId, ArrayList ids) throws SQLException {
    
    // delete from db
    Connection conn = null;
    PreparedStatement stmt = null;
    
    try {
      conn = ConnectionPool2.getConnection();
      int deletedCount = 0;
      for (int i=0; i < ids.size(); i++) {
        // Each element must be a Long, as getDuplicateIds produces; any other type throws
        // ClassCastException.
        Long id = (Long) ids.get(i);
        stmt = conn.prepareStatement("DELETE FROM " + table + " WHERE " + tableId + " = " + id.longValue());
        deletedCount = stmt.executeUpdate();
      }
      if (deletedCount == 1)
        log.info(" - " + deletedCount + " duplicate was deleted from " + table);
      else
        log.info(" - " + deletedCount + " duplicates were deleted from " + table);
      return true;
    } catch (Exception e) {
      throw e;
    } finally {
      if (stmt!=null)
        stmt.close();
      if (conn!=null) 
        conn.close();
    }
  }
  
  
  /**
   * Writes the version number into the dbVersion row of OPS_SystemAttribute; when that row is
   * absent the UPDATE changes zero rows without error.
   */
  public static void saveDbVersion(int version) throws SQLException {
    String sql = "UPDATE OPS_SystemAttribute SET LongValue = " + version + " WHERE AttributeName='dbVersion'";
    log.debug("UpgradeManager.saveDbVersion(): " + sql);
    UpgradeUtils.executeUpdate(sql, null);
  }
  
  
  /**
   * Rewrites every non-null valueColumn value that Utilities.replace changes, updating by key. The
   * key is read with getLong, so keyColumn must be numeric. Returns true when at least one update
   * affected a row.
   */
  public static boolean replaceStringInColumn(String table, String keyColumn, String valueColumn, 
                                                 String from, String to) throws SQLException {
    
    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement updateStmt = null;
    ResultSet  rs = null;
    boolean replacedData = false;

    // All rows are read in one pass and updated one by one on the same connection.
    String sql1 = "SELECT " + keyColumn + ", " + valueColumn + " FROM " + table;
    String sql2 = "UPDATE " + table + " SET " + valueColumn + " = ? WHERE " + keyColumn + " = ?";

    try {
      conn = ConnectionPool2.getConnection();
      stmt = conn.prepareStatement(sql1);
      rs = stmt.executeQuery();
      
      updateStmt = conn.prepareStatement(sql2);
      
      while (rs.next()) {
        long id = rs.getLong(1);
        String origContent = rs.getString(2);
        // Null values are skipped, so replace never receives a null string.
        if (origContent == null)
          continue;
        String content = Utilities.replace(origContent, from, to); 
        if (!origContent.equals(content)) {
          updateStmt.setString(1, content);
          updateStmt.setLong(2, id);
          // executeUpdate is placed before "|| replacedData" so short-circuit evaluation never
          // skips it once a previous row has set the flag.
          replacedData = (updateStmt.executeUpdate() > 0) || replacedData;  
        }
      }
      
      if (replacedData) {
        log.info(" - string '" + from + "' replaced with '" + to + "' in table " + table + ", column " + valueColumn);
      }
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      if (updateStmt != null)
        updateStmt.close();
      if (conn != null)
        conn.close();
    }
    
    return replacedData;
  }

  
  /**
   * Creates each listed foreign key in order; failures are already swallowed by createForeignKey,
   * so one bad key does not stop the rest.
   */
  public static void createForeignKeys(ForeignKeyList keys) {
    for (int i=0; i < keys.size(); i++) {
      ForeignKeySpec key = keys.getForeignKey(i);
      UpgradeUtils.createForeignKey(key.getConstraintName(), 
                                    key.getTableName(), 
                                    key.getColumnName(), 
                                    key.getReferencedTable(), 
                                    key.getReferencedColumn());
    }
  }
  
  
  /**
   * Creates each listed index in order; a failed index returns false inside createIndex and the
   * loop moves on.
   */
  public static void createIndexes(IndexList indexes) {
    for (int i=0; i < indexes.size(); i++) {
      IndexSpec index = indexes.getIndex(i);
      UpgradeUtils.createIndex(index.getIndexName(),
                                index.getTableName(), 
                                index.getColumnName());
    }
  }

  
  /**
   * Runs query2 once for each row of query1 and returns true when query1 yields at least one row.
   * query2 must have exactly one placeholder, because the first column of each row is bound to it.
   */
  public static boolean queryHasRows(String query1, String query2) throws SQLException {

    Connection conn = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    boolean foundResult = false;

    try {
      conn = ConnectionPool2.getConnection();
      stmt = conn.prepareStatement(query1);
      rs = stmt.executeQuery();
      
      while (rs.next()) {
        Object value = rs.getObject(1);
        // query2 is prepared again for each row; value keeps the JDBC type chosen by getObject,
        // and setObject passes it on to the placeholder unchanged.
        stmt2 = conn.prepareStatement(query2);
        stmt2.setObject(1, value);
        stmt2.executeUpdate();
        foundResult = true;
      }
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      if (stmt2 != null)
        stmt2.close();
      if (conn != null)
        conn.close();
    }
    
    return foundResult;
  }

}
