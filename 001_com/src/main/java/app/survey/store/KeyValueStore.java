/*
 * Stores and reads string entries through JDBC statements whose SQL text comes from the string
 * table. loadMap reads every key/value row for one record type and then stamps that type with the
 * current time. loadValue fetches one value, insertIfAbsent adds a record row only when none
 * exists, saveValue updates or inserts a numeric value, and saveList writes a whole list with one
 * generated statement. Each method takes its own pooled connection from ConnectionPoolManager,
 * closes everything in its finally block and wraps any SQLException in a SurveyException.
 * saveValue calls loadValue first, so one saveValue call opens two connections, one after the
 * other.
 */
package app.survey.store;

import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import errors.SurveyException;

public class KeyValueStore {
    /**
     * Shared by all instances; close failures in every method are reported here and are never
     * thrown.
     */
    protected static Logger logger = Logger.getLogger(Strings.StringTable.get(5254));
    /**
     * Each SQL text is read once per instance and used by exactly one method: entries and
     * timestamp by loadMap, value select by loadValue, record select and insert by insertIfAbsent,
     * value insert and update by saveValue.
     */
    private final String selectEntriesSql = Strings.StringTable.get(81811);
    private final String updateTimestampSql = Strings.StringTable.get(81971);
    private final String insertValueSql = Strings.StringTable.get(80952);
    private final String updateValueSql = Strings.StringTable.get(80853);
    private final String selectRecordSql = Strings.StringTable.get(81164);
    private final String insertRecordSql = Strings.StringTable.get(81228);
    private final String selectValueSql = Strings.StringTable.get(81531);


    /**
     * A key that appears in two rows keeps the value of the later row, and no matching rows gives
     * an empty map. The map is returned only after the timestamp update has also succeeded, so
     * even a plain read changes the stored time for recordType.
     */
    public HashMap loadMap(String recordType)
            throws SurveyException {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        HashMap map = new HashMap();
        try {
            c = ConnectionPoolManager.openConnection();
            s = c.prepareStatement(selectEntriesSql);
            s.setString(1, recordType);
            r = s.executeQuery();
            while (r.next()) {
                String key = r.getString(1);
                String value = r.getString(2);
                map.put(key, value);
            }
            // Closing and nulling both here lets s be reused for the second statement while the
            // finally block skips what is already closed, so nothing is closed twice.
            s.close();
            r.close();
            r = null;
            s = null;

            s = c.prepareStatement(updateTimestampSql);

            // Bind order must match updateTimestampSql: the current time is parameter 1 and the
            // record type is parameter 2.
            s.setLong(1, SystemClock.getCurrentTime());
            s.setString(2, recordType);
            s.execute();
            s.close();
            s = null;
        } catch (SQLException e) {
            // s is whichever statement was active when the failure happened, or null if opening
            // the connection or preparing a statement failed.
            throw new SurveyException(Strings.StringTable.get(82236) + e.toString(), s);
        } finally {
            // Resources close in the order result set, statement, connection. A failure here is
            // only logged, so it cannot replace the exception from the try block.
            if (r != null) {
                try {
                    r.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(82046) + e.toString());
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(82107) + e.toString());
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(82175) + e.toString());
                }
            }
        }
        return map;
    }

    /**
     * The lookup key is a fixed string-table fragment followed by recordType. Only the first
     * column of the first row is returned; extra rows are ignored, and no row gives null. The
     * return inside try still runs the finally block, so everything is closed before the caller
     * gets the value.
     */
    public String loadValue(String recordType)
            throws SurveyException {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = ConnectionPoolManager.openConnection();
            s = c.prepareStatement(selectValueSql);
            s.setString(1, Strings.StringTable.get(81589) + recordType);
            r = s.executeQuery();
            if (r.next()) {
                return r.getString(1);
            } else {
                return null;
            }
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.get(81763) + e.toString(), s);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81591) + e.toString());
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81646) + e.toString());
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81708) + e.toString());
                }
            }
        }
    }

    /**
     * The select on recordType decides whether the insert runs, so once a row exists, further
     * calls add nothing.
     */
    public void insertIfAbsent(String recordType)
            throws SurveyException {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        boolean exists = false;
        try {
            c = ConnectionPoolManager.openConnection();
            s = c.prepareStatement(selectRecordSql);
            s.setString(1, recordType);
            r = s.executeQuery();
            if (r.next())
                exists = true;

            // The select is closed before the insert is prepared, so only one statement is open on
            // the connection at a time.
            s.close();
            r.close();
            r = null;
            s = null;

            if (!exists) {
                s = c.prepareStatement(insertRecordSql);
                s.setString(1, recordType);
                s.execute();
                s.close();
                s = null;
            }
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.get(81475) + e.toString(), s);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81276) + e.toString());
                }
            }
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81340) + e.toString());
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81411) + e.toString());
                }
            }
        }
    }

    /**
     * value is stored as a long. Null or non-numeric text leaves parsedValue at -1, because
     * Long.parseLong throws NumberFormatException for both.
     */
    public void saveValue(String key, String value)
            throws SurveyException {
        Connection c = null;
        PreparedStatement s = null;
        try {
            long parsedValue = -1;
            try {
                parsedValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
            // The lookup uses the part of key from the first separator onward, with the separator
            // included. A key without the separator makes indexOf return -1, and substring then
            // throws StringIndexOutOfBoundsException, which the SQLException catch does not
            // handle. loadValue has closed its connection before the next line opens this one.
            String oldValue = loadValue(key.substring(key.indexOf(Strings.StringTable.get(3336))));
            c = ConnectionPoolManager.openConnection();
            // When a value was found, the update binds key, time and number, and binds the old
            // value as parameter 4. Otherwise the insert binds the same first three parameters.
            if (oldValue != null) {
                s = c.prepareStatement(updateValueSql);
                s.setString(1, key);
                s.setLong(2, SystemClock.getCurrentTime());
                s.setLong(3, parsedValue);
                s.setString(4, oldValue);
            } else {
                s = c.prepareStatement(insertValueSql);
                s.setString(1, key);
                s.setLong(2, SystemClock.getCurrentTime());
                s.setLong(3, parsedValue);
            }
            s.execute();
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.get(81127) + e.toString(), s);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(80998) + e.toString());
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(81066) + e.toString());
                }
            }
        }
    }

    /**
     * The statement text is five fixed fragments followed by one fragment, member, fragment group
     * for each list element. An empty list gives only the fixed fragments. listName is the single
     * bound parameter, and any element that is not a String throws ClassCastException.
     */
    public void saveList(String listName, ArrayList list)
            throws SurveyException {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = ConnectionPoolManager.openConnection();

            StringBuffer query = new StringBuffer();
            query.append(Strings.StringTable.get(5303));
            query.append(Strings.StringTable.get(5329));
            query.append(Strings.StringTable.get(5347));
            query.append(Strings.StringTable.get(5378));
            query.append(Strings.StringTable.get(5403));
            for (int i = 0; i < list.size(); i++) {
                String member = (String) list.get(i);
                query.append(Strings.StringTable.get(5430)).append(member).append(Strings.StringTable.get(5449));
            }
            s = c.prepareStatement(query.toString());
            s.setString(1, listName);
            s.execute();
        } catch (SQLException e) {
            throw new SurveyException(Strings.StringTable.get(5585) + e.toString(), s);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(5452) + e.toString());
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    logger.warn(Strings.StringTable.get(5522) + e.toString());
                }
            }
        }
    }
}
