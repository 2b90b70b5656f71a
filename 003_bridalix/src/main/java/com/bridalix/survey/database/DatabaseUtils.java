/*
 * Static JDBC helpers that each run one SQL string supplied by the caller. The query helpers bind
 * a fixed set of parameters and read the first column of the first row, or of every row in the
 * list and array variants. The update helpers return the affected row count. Binding is
 * positional, so the SQL must list its placeholders in the order each helper binds them. The two
 * id loaders wrap SQLException in PersistenceException and log close failures, while every other
 * helper lets SQLException, including one from a close in finally, reach the caller.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.DoubleList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.StringList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Every helper follows one ownership rule. A null connection makes the helper open its own from
 * ConnectionPool2 and close it in finally. A caller's connection is never closed here, so the
 * work stays within the caller's transaction. Result set, statement and connection are closed in
 * that order.
 */
public class DatabaseUtils {

    /**
     * Used only by the two id loaders, to log close failures they swallow.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.database.DatabaseUtils");

    /**
     * Execute the give sqlString (a query) and use as input the given id (or -1).
     * Use the resulting integer long as result or a given default one if query
     * does not return an integer int.
     */
    public static long queryLongOrDefault(Connection aConnection, String sqlString, long id, long defaultId)
            throws SQLException {
        // Both start as null so finally closes only what was created. If prepareStatement throws,
        // only an owned connection is closed.
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                // This flag marks the connection as owned by this method, and only then does the
                // finally block close it.
                opened = true;
                // From here on aConnection is the pool connection, and finally closes it whether
                // the method returns or throws.
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // The id is always bound to the first placeholder. -1 gets no special treatment and is
            // bound like any other value.
            preparedStatement.setLong(1, id);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // JDBC getLong yields 0 for an SQL NULL, so a row holding NULL returns 0 rather
                // than defaultId. defaultId applies only when there is no row. Rows after the
                // first are ignored.
                return resultSet.getLong(1);
            } else {
                // For example, queryLongOrDefault(null, sql, 5, -1) returns -1 when no row matches
                // id 5.
                return defaultId;
            }

        } finally {
            // The result set is closed before its statement, and the connection last, once nothing
            // depends on it.
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            // A caller's connection has opened == false and stays open, so its transaction can go
            // on.
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Execute the give sqlString (a query) and use as input the given id or -1.
     * Use the resulting one long int (see below) as result or 0 if query
     * does not return a long int.
     */
    public static int queryIntForId(Connection aConnection, String sqlString, long id)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // The id always fills the first placeholder, so the SQL needs exactly one placeholder.
            // queryLongArray relies on this for its count query.
            preparedStatement.setLong(1, id);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // getInt gives 0 for an SQL NULL, so a NULL value and an empty result both return
                // 0, and callers cannot tell them apart.
                return resultSet.getInt(1);
            } else {
                // For example, a count query over an id with no rows still returns a row with 0,
                // and a query with no matching row also returns 0.
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Runs a query without parameters and returns the first column of the first row as an int, or
     * 0 when there is no row or the value is NULL. The SQL must carry no placeholders.
     */
    public static int queryInt(Connection aConnection, String sqlString)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            // Nothing is bound, so any placeholder in the SQL makes executeQuery fail.
            preparedStatement = aConnection.prepareStatement(sqlString);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // Only the first row counts. For example, "SELECT COUNT(*) FROM t" gives the count
                // directly.
                return resultSet.getInt(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Execute the give sqlString (a query) and use as input the given id and name (or -1).
     * Use the resulting boolean as result or a given default one if query
     * does not return a boolean value.
     */
    public static boolean queryBooleanForIdAndName(Connection aConnection, String sqlString, long id, String name, boolean defaultValue)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // The id always takes the first placeholder. Only the name is optional.
            preparedStatement.setLong(1, id);
            // With a null name the second placeholder stays unbound, so the SQL must then have
            // only the id placeholder.
            if (name != null) {
                preparedStatement.setString(2, name);
            }
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // defaultValue applies only when no row comes back. A row whose value is NULL
                // gives false through parseBoolean, whatever defaultValue is.
                return parseBoolean(resultSet.getString(1));
            } else {
                // For example, with defaultValue true, no row gives true, a row holding "TRUE"
                // gives true and a row holding "1" gives false.
                return defaultValue;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Like queryInt but reading a double. 0.0 stands for both no row and a NULL value.
     */
    public static double queryDouble(Connection aConnection, String sqlString)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            // Like queryInt, this runs with no binding, so the SQL must be complete.
            preparedStatement = aConnection.prepareStatement(sqlString);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // Only the first row is read, and later rows are ignored.
                return resultSet.getDouble(1);
            } else {
                return 0.0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Executes the query and collects the first column of every row as doubles.
     * The query variable is only bound when it is not Double.MIN_VALUE.
     *
     * @param aConnection Connection
     * @param sqlString String
     * @param queryVariable double
     * @param expectedReplies int
     * @return the list of doubles
     * @throws SQLException
     */
    public static DoubleList queryDoubleList(Connection aConnection, String sqlString, double queryVariable, int expectedReplies)
            throws SQLException {
        // expectedReplies only sizes the list up front. Every row is added whatever the count.
        DoubleList doubles =
                new DoubleList(expectedReplies);
        // Declared outside the try so finally can close them whether or not the loop finishes.
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most
            // negative one, and it serves here as the "no parameter" marker. When it is passed,
            // nothing is bound, so the SQL must then have no placeholder. A genuine value of
            // 4.9e-324 can never be bound.
            if (queryVariable != Double.MIN_VALUE) {
                preparedStatement.setDouble(1, queryVariable);
            }
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                // A NULL in the column is added as 0.0, since getDouble gives 0 for an SQL NULL.
                doubles.add(new Double(resultSet.getDouble(1)));
            }
            // No row gives an empty list, never null.
            return doubles;

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Returns the first column of the first row as a string. null means either no row or a NULL
     * value.
     */
    public static String queryStringForId(Connection aConnection, String sqlString, long id)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // Only a positive id is bound. With 0 or a negative id the SQL runs without a binding
            // and must then have no placeholder.
            if (0 < id) {
                preparedStatement.setLong(1, id);
            }
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // The string is returned as the driver gives it, with no trimming.
                return resultSet.getString(1);
            } else {
                return null;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Returns the first column of the first row. null stands for both no row and a NULL value.
     */
    public static String queryString(Connection aConnection, String sqlString, String queryVariable)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            // The statement is prepared before the binding check, so even SQL used without a
            // binding goes through prepareStatement.
            preparedStatement = aConnection.prepareStatement(sqlString);
            // A null queryVariable skips the binding, so the SQL must then have no placeholder.
            if (queryVariable != null) {
                preparedStatement.setString(1, queryVariable);
            }
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // For example, a row holding "abc" returns "abc", and a row holding NULL returns
                // null, the same as no row.
                return resultSet.getString(1);
            } else {
                return null;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Collects the first column of every row in result order. With no rows the list is empty,
     * never null, and NULL values are added as null entries.
     */
    public static StringList queryStringList(Connection aConnection, String sqlString, String queryVariable)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // A null queryVariable skips the binding, as in queryString.
            if (queryVariable != null) {
                preparedStatement.setString(1, queryVariable);
            }
            resultSet = preparedStatement.executeQuery();
            // The list is made only after executeQuery succeeds, so a failing query leaves no
            // partial list.
            StringList stringList = new StringList();
            while (resultSet.next()) {
                stringList.add(resultSet.getString(1));
            }
            return stringList;

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Execute the give sqlString (a query) and use as input the given id and id (or -1).
     * Use the resulting int as result or 0 if query
     * does not return a row.
     */
    public static int queryIntForIdPair(Connection aConnection, String sqlString, long id1, long id2)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // id1 fills the first placeholder and id2 the second. Swapping the arguments swaps
            // which column each one matches.
            preparedStatement.setLong(1, id1);
            preparedStatement.setLong(2, id2);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Execute the give sqlString (a query) and use as input the given id and name (or -1, -1)
     * Use the resulting one long int (see below) as result or 0 if query
     * does not return a long int.
     */
    public static int queryIntForIdAndName(Connection aConnection, String aQuery, long id, String name)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(aQuery);
            // The id always fills the first placeholder.
            preparedStatement.setLong(1, id);
            // The name is bound as given, even when null, so the SQL always needs exactly two
            // placeholders: id, then name.
            preparedStatement.setString(2, name);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Execute the give sqlString (a query) and use as input the given id-pair and name (or -1, -1, -1)
     * Use the resulting one long int (see below) as result or 0 if query
     * does not return a long int.
     */
    public static int queryIntForIdPairAndName(Connection aConnection, String aQuery, long id1, long id2, String name)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(aQuery);
            // The ids fill the first two placeholders in argument order, and the name the third.
            preparedStatement.setLong(1, id1);
            preparedStatement.setLong(2, id2);
            preparedStatement.setString(3, name);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Execute the give sqlString (a query) and use as input the given id-triple and name (or -1, -1, -1, -1)
     * Use the resulting one long int (see below) as result or 0 if query
     * does not return a long int.
     */
    public static int queryIntForIdTripleAndName(Connection aConnection, String aQuery, long id1, long id2, long id3, String name)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(aQuery);
            // The three ids fill the first three placeholders in order, and the name the fourth,
            // so the SQL needs exactly four.
            preparedStatement.setLong(1, id1);
            preparedStatement.setLong(2, id2);
            preparedStatement.setLong(3, id3);
            preparedStatement.setString(4, name);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * query1 is always bound to the first placeholder, while query2 is bound only when non-null.
     * With a null query2 the SQL must have a single placeholder.
     */
    public static int queryIntForNames(Connection aConnection, String sqlString, String query1, String query2)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // query1 is bound even when null. Only query2 is optional.
            preparedStatement.setString(1, query1);
            if (query2 != null) {
                preparedStatement.setString(2, query2);
            }
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * A no-parameter query returning the first long of the first row. 0 covers both no row and a
     * NULL value.
     */
    public static long queryLong(Connection aConnection, String sqlString)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            // There is no binding, so the SQL must be complete.
            preparedStatement = aConnection.prepareStatement(sqlString);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // For example, "SELECT MAX(id) FROM t" on an empty table gives a row with NULL and
                // so returns 0, the same as no row.
                return resultSet.getLong(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * The name is always bound to the only placeholder. 0 means no row or a NULL value.
     */
    public static long queryLongForName(Connection aConnection, String sqlString, String queryVariable)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // The name fills the first placeholder even when null.
            preparedStatement.setString(1, queryVariable);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getLong(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Executes the sqlString with the given name and id and returns the
     * resulting long, or 0 if the query returns no row.
     */
    public static long queryLongForNameAndId(Connection aConnection, String sqlString, String queryName, long queryId)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(sqlString);
            // The name goes to the first placeholder and the id to the second, so the SQL must
            // list them in that order.
            preparedStatement.setString(1, queryName);
            preparedStatement.setLong(2, queryId);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // Only the first row is read. Later rows are ignored.
                return resultSet.getLong(1);
            } else {
                return 0;
            }

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Executes the queryString and fills an array of long with the result by
     * analysing the countString.
     */
    public static long[] queryLongArray(Connection aConnection, String countString, String queryString, long queryId)
            throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        boolean opened = false;
        // The array is created inside the try, and on any exception nothing is returned.
        long[] aLongArray = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            // Get size of return array
            int numberOfRows = queryIntForId(aConnection, countString,
                                             queryId);
            // The array length comes only from the count. A count query with no row yields 0, and
            // so an empty array.
            aLongArray = new long[numberOfRows];

            // The count and the select are separate queries. If rows change between them, the
            // array length still follows the count.
            preparedStatement = aConnection.prepareStatement(queryString);
            // queryId is always bound here, even when 0 or negative, unlike loadIdsLimited. Both
            // the count and the select need exactly one placeholder.
            preparedStatement.setLong(1, queryId);
            resultSet = preparedStatement.executeQuery();
            int i = 0;
            int length = aLongArray.length;
            // Once i reaches the count, the loop ends, so rows beyond the count are dropped, while
            // fewer rows leave trailing zeros. For example, with a count of 3, rows 7 and 8 give
            // [7, 8, 0], and rows 7, 8, 9 and 10 give [7, 8, 9].
            while (i < length && resultSet.next()) {
                aLongArray[i] = resultSet.getLong(1);
                if (++i >= length) {
                    break;
                }
            }
            // With a count of 0 the loop never runs and an empty array is returned.
            return aLongArray;

        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Loads the ids of the first column into a list with the given initial
     * capacity; the id is only bound when it is positive.
     */
    public static LongList loadIdsLimited(Connection aConnection, String sql,
                               long id, int limit)
            throws PersistenceException {

        // limit is only the initial capacity. Rows beyond it are still added, so it never caps the
        // result.
        LongList ids = new LongList(limit);
        // ps is declared outside the try so the catch can pass it to PersistenceException. It is
        // null when prepareStatement itself failed.
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            ps = aConnection.prepareStatement(sql);

            // As in queryStringForId, only a positive id is bound. Otherwise the SQL must carry no
            // placeholder.
            if (0 < id) {
                ps.setLong(1, id);
            }

            rs = ps.executeQuery();
            while (rs.next()) {
                // A NULL id is added as 0, since getLong gives 0 for an SQL NULL.
                ids.add(new Long(rs.getLong(1)));
            }
        } catch (java.sql.SQLException se) {
            // The SQLException is wrapped together with the statement. Both loaders use the same
            // loadIds label in the message, so the text alone does not tell them apart.
            throw new PersistenceException("DatabaseUtils.loadIds(): " + se.toString(),
                            ps);
        } finally {
            if (rs != null) {
                // Each close failure is logged and swallowed, so it neither replaces the
                // PersistenceException from the try nor discards ids already loaded. Each close is
                // guarded on its own, so one failure does not skip the next close.
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn("DatabaseUtils.loadIds():Cannot close ResultSet\n" +
                             e.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    log.warn("DatabaseUtils.loadIds():Cannot close PreparedStatement\n" +
                             e.getMessage());
                }
            }
            if (opened && (aConnection != null)) {
                try {
                    aConnection.close();
                } catch (Exception e) {
                    log.warn("DatabaseUtils.loadIds():Cannot close Connection\n" +
                             e.getMessage());
                }
            }

        }
        // This line is reached only when the try finishes normally. After a failure the
        // PersistenceException leaves the method instead.
        return ids;
    }

    /**
     * Execute the given query like 'SELECT someId FROM someTable WHERE id BETWEEN ? AND ?'
     * to return a list of all someIds between fromId and toId
     */
    public static LongList loadIdsInRange(Connection aConnection, String sql,
                               long fromId, long toId)
            throws PersistenceException {

        // No capacity hint is given here, since the number of ids in the range is not known
        // beforehand.
        LongList ids = new LongList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean opened = false;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            // Both bounds are always bound, so the SQL needs exactly two placeholders.
            ps = aConnection.prepareStatement(sql);
            // fromId is the lower bound and toId the upper, matching BETWEEN ? AND ?. Swapping
            // them makes BETWEEN match nothing.
            ps.setLong(1, fromId);
            ps.setLong(2, toId);
            rs = ps.executeQuery();
            while (rs.next()) {
                // Ids come in the order the SQL returns them. There is no sorting here, so an
                // ORDER BY in the SQL decides the order.
                ids.add(new Long(rs.getLong(1)));
            }
        } catch (java.sql.SQLException se) {
            // Only SQLException is caught here. Other exceptions pass through after finally has
            // still closed everything.
            throw new PersistenceException("DatabaseUtils.loadIds(): " + se.toString(),
                            ps);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    log.warn("DatabaseUtils.loadIds():Cannot close ResultSet\n" +
                             e.getMessage());
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                    log.warn("DatabaseUtils.loadIds():Cannot close PreparedStatement\n" +
                             e.getMessage());
                }
            }
            if (opened && (aConnection != null)) {
                try {
                    aConnection.close();
                } catch (Exception e) {
                    log.warn("DatabaseUtils.loadIds():Cannot close Connection\n" +
                             e.getMessage());
                }
            }

        }
        // An empty range gives an empty list, never null.
        return ids;
    }


    /**
     * Binds id2 to the first placeholder and id1 to the second, the reverse of the argument order.
     * updateForIdPairAlt binds them in the given order, so pick the one whose order matches the
     * SQL. Returns the number of affected rows.
     */
    public static int updateForIdPair(Connection aConnection, String aQuery, long id1, long id2)
            throws SQLException {
        // No result set is involved, so finally closes only the statement and an owned connection.
        boolean opened = false;
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }
            preparedStatement = aConnection.prepareStatement(aQuery);
            // For example, with "UPDATE t SET a = ? WHERE b = ?", passing id1 = 10 and id2 = 20
            // sets a to 20 where b is 10.
            preparedStatement.setLong(1, id2);
            preparedStatement.setLong(2, id1);
            // Returns the number of affected rows, so 0 means nothing matched.
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * The single name fills the only placeholder. Returns the number of affected rows.
     */
    public static int updateForName(Connection aConnection, String aQuery, String query)
            throws SQLException {
        boolean opened = false;
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }
            preparedStatement = aConnection.prepareStatement(aQuery);
            // The value is bound even when null, so the SQL needs exactly one placeholder.
            preparedStatement.setString(1, query);
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Binds the id to the only placeholder and returns the number of affected rows. 0 means no row
     * matched.
     */
    public static int updateForId(Connection aConnection, String aQuery, long id)
            throws SQLException {
        boolean opened = false;
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }
            preparedStatement = aConnection.prepareStatement(aQuery);
            preparedStatement.setLong(1, id);
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * Binds id1 then id2 in the given order, unlike updateForIdPair.
     */
    public static int updateForIdPairAlt(Connection aConnection, String aQuery, long id1, long id2)
            throws SQLException {
        boolean opened = false;
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }
            preparedStatement = aConnection.prepareStatement(aQuery);
            // For example, with "UPDATE t SET a = ? WHERE b = ?", passing id1 = 10 and id2 = 20
            // sets a to 10 where b is 20.
            preparedStatement.setLong(1, id1);
            preparedStatement.setLong(2, id2);
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * A null value gives false. Boolean.valueOf is true only for "true" in any letter case, so
     * "1", "yes" or "T" all give false.
     */
    protected static boolean parseBoolean(String value) {
        if (null == value) {
            return false;
        }
        // The value is not trimmed, so " true" with a leading space gives false, while "TRUE"
        // gives true.
        return Boolean.valueOf(value).booleanValue();
    }

    /**
     * Returns the name of the SQL substring function for the configured database.
     */
    public static String substringFunctionName() {
        // The returned name is spliced into SQL text. "SUBSTRING" is chosen when the error
        // reporter from SystemGlobals reports usesSubstring, otherwise "SUBSTR".
        return SystemGlobals.getErrorReporter().usesSubstring() ? "SUBSTRING" : "SUBSTR";
    }

    /**
     * Execute the given aSqlString as an update
     */
    public static int executeUpdate(Connection aConnection, String aSqlString)
            throws SQLException {
        // No parameter is bound, so the SQL must be complete as given. Returns the number of
        // affected rows.
        boolean opened = false;
        // The statement is prepared even though nothing is bound, and it is closed like in the
        // other update helpers.
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }

            preparedStatement = aConnection.prepareStatement(aSqlString);
            // For example, a DELETE that matches three rows returns 3, and a DDL statement usually
            // returns 0.
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * The three names fill the first three placeholders in argument order. Returns the number of
     * affected rows.
     */
    public static int updateForThreeNames(Connection aConnection,
                               String aQuery, String aName1, String aName2,
                               String aName3)
            throws SQLException {
        boolean opened = false;
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }
            preparedStatement = aConnection.prepareStatement(aQuery);
            // Each name is bound even when null, so the SQL needs exactly three placeholders.
            preparedStatement.setString(1, aName1);
            preparedStatement.setString(2, aName2);
            preparedStatement.setString(3, aName3);
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }

    /**
     * The name is bound to the first placeholder and the id to the second. Returns the number of
     * affected rows.
     */
    public static int updateForNameAndId(Connection aConnection, String aQuery,
                              String aQueryVariable, long id)
            throws SQLException {
        boolean opened = false;
        PreparedStatement preparedStatement = null;

        try {
            if (aConnection == null) {
                opened = true;
                aConnection = ConnectionPool2.getConnection();
            }
            preparedStatement = aConnection.prepareStatement(aQuery);
            // The name takes the first placeholder and the id the second, the same order as
            // queryLongForNameAndId.
            preparedStatement.setString(1, aQueryVariable);
            preparedStatement.setLong(2, id);
            return preparedStatement.executeUpdate();

        } finally {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (opened && (aConnection != null)) {
                aConnection.close();
            }
        }
    }
}
