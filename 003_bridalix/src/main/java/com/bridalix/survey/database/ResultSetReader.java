package com.bridalix.survey.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The utility class for the RespondentTraverser - this class is responsible for inspecting result sets.
 *@see RespondentTraverser
 */
public class ResultSetReader{
  // maximum number of columns in the result set (values cached per column index)
  private static final int MAX_COLUMNS = 30;

  // the int,long,String,double types - types of the columns in the result set
  private static final int TYPE_INT = 0;
  private static final int TYPE_LONG = 1;
  private static final int TYPE_STRING = 2;
  private static final int TYPE_DOUBLE = 3;

  private ResultSet resultSet;
  private boolean empty;
  private boolean afterLast;

  /**
   * Per-column caches for the current row only, keyed by column index. They are cleared by next
   * and setResultSet.
   */
  private HashMap intCache;
  private HashMap longCache;
  private HashMap stringCache;
  private HashMap doubleCache;
  private ArrayList indexes;

  private boolean wasNull; // indicates whether a value is null or not in the result set
  private String name; // the name of the reader
  private int[] columnTypes; // the column types (TYPE_INT, TYPE_LONG, TYPE_STRING or TYPE_DOUBLE)
  final RespondentTraverser owner;

  public ResultSetReader(final RespondentTraverser owner, String name, final int[] columnTypes) {
    this.owner = owner;
    setName(name);
    this.columnTypes = columnTypes;
    // Prebuilt keys for indexes 0 to MAX_COLUMNS (31 entries), so reads do not allocate an Integer
    // each time. An index above MAX_COLUMNS throws IndexOutOfBoundsException.
    indexes = new ArrayList();
    for (int i = 0; i <= MAX_COLUMNS; i++) {
      indexes.add(new Integer(i));
    }
    // initialise the cache HashMaps
    intCache = new HashMap();
    longCache = new HashMap();
    stringCache = new HashMap();
    doubleCache = new HashMap();
  }

  /**
   * @param keyIndex index of the key column in the result set
   * @return true if there is current row in the input ResultSet and false otherwise
   */
  protected boolean next(final int keyIndex) throws SQLException {
    // Caches are cleared before moving, so no value from the previous row survives. With no result
    // set, false is returned and afterLast keeps its old value.
    clearCaches();
    if (resultSet != null) {
      boolean next = resultSet.next();
      afterLast = !next;
      if (next) { // there is a current result
        readColumns(keyIndex);
      }
      return next;
    }
    return false;
  }

  /**
   * Reads the columns of the current row in the result set into the caches.
   *@param keyIndex the primary key of the respondent used in the result set (>0) or
   * <=0 if not used
   */
  private void readColumns(final int keyIndex) throws SQLException {
    ResultSetMetaData rsm = resultSet.getMetaData();
    int columnCount = rsm.getColumnCount();

    // The key is cached as a String, so later readString(keyIndex) calls are served from the cache
    // even if its column is also read in another type.
    if (keyIndex > 0) { // add the primary key if it's provided
      readString(keyIndex);
    }
    for (int i = 0; i < columnCount; i++) {
      // This test does not depend on i. Every column is read unless keyIndex equals columnCount+1,
      // in which case none are.
      if(keyIndex <= 0 || keyIndex != columnCount+1) {
        // columnTypes needs at least columnCount entries. A code other than the four TYPE_ values
        // leaves the column unread.
        int type = columnTypes[i];
        if (type == TYPE_INT) {
          readInt(i + 1);
        }
        if (type == TYPE_LONG) {
          readLong(i + 1);
        }
        if (type == TYPE_STRING) {
          readString(i + 1);
        }
        if(type == TYPE_DOUBLE) {
          readDouble(i+1);
        }
      }
    }
  }

  /**
   * Indicates if the final field read contained SQL NULL.
   *@return <code>true</code> if the last value read was SQL NULL and
   * <code>false</code> otherwise
   */
  protected boolean wasNull() {
    return wasNull;
  }

  protected boolean isAfterLast() {
    return afterLast;
  }

  protected boolean isEmpty() {
    return empty;
  }

  protected long readLong(final int index) throws SQLException {
    Integer indexInteger = (Integer) indexes.get(index);
    Long obj = (Long) longCache.get(indexInteger);
    // Only non-null values are cached, so a cache hit is never SQL NULL. An SQL NULL is fetched
    // from the result set again on each call.
    if (obj != null) {
      wasNull = false;
      return obj.longValue();
    }
    long out = resultSet.getLong(index);
    wasNull = resultSet.wasNull();
    if (!wasNull) longCache.put(indexInteger, new Long(out));
    return out;
  }

  protected double readDouble(final int index) throws SQLException {
    Integer indexInteger = (Integer) indexes.get(index);
    Double obj = (Double) doubleCache.get(indexInteger);
    if (obj != null) {
      wasNull = false;
      return obj.doubleValue();
    }
    double out = resultSet.getDouble(index);
    wasNull = resultSet.wasNull();
    if (!wasNull) doubleCache.put(indexInteger,new Double(out));
    return out;
  }

  protected int readInt(final int index) throws SQLException {
    Integer indexInteger = (Integer) indexes.get(index);
    Integer obj = (Integer) intCache.get(indexInteger);
    if (obj != null) {
      wasNull = false;
      return obj.intValue();
    }
    int out = resultSet.getInt(index);
    wasNull = resultSet.wasNull();
    if (!wasNull) intCache.put(indexInteger, new Integer(out));
    return out;
  }

  protected String readString(final int index) throws SQLException {
    Integer indexInteger = (Integer) indexes.get(index);
    String out = (String) stringCache.get(indexInteger);
    // A NULL string is cached as null, which reads as a miss, so it is fetched from the result set
    // again on each call.
    if (out != null) {
      return out;
    }
    out = resultSet.getString(index);
    stringCache.put(indexInteger, out);
    wasNull = resultSet.wasNull();
    return out;
  }

  protected ResultSet getResultSet() {
    return resultSet;
  }

  /**
   * empty is never computed here; it only reflects what the caller last set.
   */
  protected void setEmpty(boolean empty) {
    this.empty = empty;
  }

  /**
   * This method accepts a new ResultSet and resets all the HashMap caches accordingly.
   *@param resultSet new ResultSet
   */
  protected void setResultSet(final ResultSet resultSet) {
    // afterLast and empty are not reset here.
    this.resultSet = resultSet;
    clearCaches();
  }

  /**
   * Clears all the Maps used for caching the values from the ResultSet
   */
  private void clearCaches() {
    if (stringCache != null) stringCache.clear();
    if (longCache != null) longCache.clear();
    if (intCache != null) intCache.clear();
    if (doubleCache != null) doubleCache.clear();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
