/*
 * Reads and writes string settings through pooled JDBC connections. Each public method opens its
 * own connection, runs one or two prepared statements, and closes the result set, statement and
 * connection in a finally block. Close failures are only logged, while an SQLException from the
 * work itself is rethrown as a SurveyException built with the statement variable. loadSettings
 * returns all pairs for a key and then records an access time. ensureSetting inserts a key row
 * only when a lookup finds none. putSetting looks up an existing value through getSetting to
 * choose between an update and an insert.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingStore {
    private static final Logger LOG = Logger.getLogger(StringTable.get(3181));

    /**
     * Statement texts are fetched from StringTable once per SettingStore instance.
     */
    private final String selectSettingsSql = StringTable.get(72863);
    private final String touchSettingSql = StringTable.get(73023);
    private final String insertSettingSql = StringTable.get(72004);
    private final String updateSettingSql = StringTable.get(71905);
    private final String existsSettingSql = StringTable.get(72216);
    private final String insertKeySql = StringTable.get(72280);
    private final String selectSettingSql = StringTable.get(72583);

    /**
     * Returns an empty map when no rows match. When two rows share a first-column value, the later
     * row's second column wins.
     */
    public HashMap loadSettings(String key) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        HashMap settings = new HashMap();
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(selectSettingsSql);
            stmt.setString(1, key);
            result = stmt.executeQuery();
            while (result.next())
                settings.put(result.getString(1), result.getString(2));
            // Closed and nulled before reuse, so the finally block never closes them twice and
            // only the second statement is left to close on failure.
            stmt.close();
            result.close();
            stmt = null;
            result = null;

            // Runs after the read, binding the current time and the same key. The map is returned
            // only if this statement also succeeds.
            stmt = conn.prepareStatement(touchSettingSql);
            stmt.setLong(1, SystemClock.getCurrentTime());
            stmt.setString(2, key);
            stmt.execute();
            stmt.close();
            stmt = null;
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(73098) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(73151) + e.toString());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(73212) + e.toString());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(73280) + e.toString());
                }
            }
        }
        return settings;
    }

    /**
     * Returns the first column of the first matching row, or null when none match. The returns
     * inside try still run the finally block, so the connection is closed either way.
     */
    public String getSetting(String key) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(selectSettingSql);
            // The lookup value is a fixed prefix from StringTable followed by the key, not the key
            // alone.
            stmt.setString(1, StringTable.get(72641) + key);
            result = stmt.executeQuery();
            if (result.next())
                return result.getString(1);
            return null;
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(72643) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72691) + e.toString());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72746) + e.toString());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72808) + e.toString());
                }
            }
        }
    }

    /**
     * The lookup and the insert are separate statements on one connection, and the insert runs
     * only when the first query returned no row.
     */
    public void ensureSetting(String key) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet result = null;
        boolean exists = false;
        try {
            conn = ConnectionPoolManager.openConnection();
            stmt = conn.prepareStatement(existsSettingSql);
            stmt.setString(1, key);
            result = stmt.executeQuery();
            if (result.next())
                exists = true;
            stmt.close();
            result.close();
            stmt = null;
            result = null;

            if (!exists) {
                stmt = conn.prepareStatement(insertKeySql);
                stmt.setString(1, key);
                stmt.execute();
                stmt.close();
                stmt = null;
            }
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(72328) + e.toString(), stmt);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72384) + e.toString());
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72448) + e.toString());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72519) + e.toString());
                }
            }
        }
    }

    /**
     * Binds the numeric form of value rather than the string: "42" is bound as 42, while "abc" or
     * null fails parseLong and is bound as -1.
     */
    public void putSetting(String key, String value) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            long numericValue;
            try {
                numericValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                numericValue = -1;
            }

            // subKey runs from the first occurrence of a separator string to the end of key,
            // separator included. If key lacks the separator, indexOf gives -1 and substring
            // throws StringIndexOutOfBoundsException, which is not caught here.
            String subKey = key.substring(key.indexOf(StringTable.get(1783)));
            // getSetting opens and closes its own connection before this method opens one, so the
            // lookup and the write run on different connections.
            String oldValue = getSetting(subKey);

            conn = ConnectionPoolManager.openConnection();
            // A non-null old value selects the update, which binds key, time, the number and the
            // old value. Otherwise the insert binds key, time and the number.
            if (oldValue != null) {
                stmt = conn.prepareStatement(updateSettingSql);
                stmt.setString(1, key);
                stmt.setLong(2, SystemClock.getCurrentTime());
                stmt.setLong(3, numericValue);
                stmt.setString(4, oldValue);
            } else {
                stmt = conn.prepareStatement(insertSettingSql);
                stmt.setString(1, key);
                stmt.setLong(2, SystemClock.getCurrentTime());
                stmt.setLong(3, numericValue);
            }
            stmt.execute();

        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(72050) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72087) + e.toString());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(72155) + e.toString());
                }
            }
        }
    }

    /**
     * Builds one statement from five fixed fragments plus a pair of fragments around each entry of
     * keys, then binds key as its only parameter. With an empty list, only the fixed part runs.
     */
    public void removeSettings(String key, ArrayList keys) throws SurveyException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = ConnectionPoolManager.openConnection();
            StringBuffer sql = new StringBuffer();
            sql.append(StringTable.get(3197));
            sql.append(StringTable.get(3223));
            sql.append(StringTable.get(3241));
            sql.append(StringTable.get(3272));
            sql.append(StringTable.get(3297));
            for (int i = 0; i < keys.size(); i ++) {
                // Each entry must be a String, or the cast throws ClassCastException. Its text is
                // written into the statement itself rather than bound as a parameter.
                String subKey = (String) keys.get(i);
                sql.append(StringTable.get(3324)).append(subKey).append(StringTable.get(3343));
            }
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, key);
            stmt.execute();
        } catch (SQLException e) {
            throw new SurveyException(StringTable.get(3346) + e.toString(), stmt);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(3385) + e.toString());
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOG.warn(StringTable.get(3455) + e.toString());
                }
            }
        }
    }
}
