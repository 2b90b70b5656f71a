/*
 * Runs a SELECT so that only one page of rows comes back, rewriting the SQL to suit the database's
 * paging syntax as chosen by ConfigFlags. The required call order is: constructor, then prepare,
 * then the setters, then execute, then close. prepare picks a strategy and builds pagedSql, and
 * the setters bind each value, mirroring it at a shifted position when the rewrite repeats the
 * query. execute runs the statement. If the paged form fails to prepare or run, both methods fall
 * back to the original SQL. In that case the recorded bindings are replayed, and the page start is
 * reached by scrolling the cursor.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagedQuery
{
    private static final String orderByRegex = "ORDER BY +([\\w.]+)";

    private static final String PLACEHOLDER_REGEX = "\\?";

    private static final String SELECT_PREFIX = "SELECT ";

    private static final String WHERE_CLAUSE = " WHERE ";

    private static final String ORDER_BY_CLAUSE = " ORDER BY ";

    private static final String FROM_CLAUSE = " FROM ";

    private static final Logger logger = Logger.getLogger(StringTable.text(3181));

    /**
     * pageSize is passed on to ResultSetReader and used in every rewrite. pageNumber is used as a
     * start value: rewrites subtract one from it, and the scrolling fallback moves to row
     * pageNumber - 1.
     */
    int pageSize;

    int pageNumber;

    String sql;

    String pagedSql;

    PreparedStatement statement;

    boolean paged;

    boolean prepared;

    /**
     * When true, the rewritten SQL contains a second copy of the original parameters, starting
     * offsetIndex positions after the first copy.
     */
    boolean hasOffset;

    int offsetIndex;

    boolean compiled;

    /**
     * Records each binding by position in sorted order so that execute can replay them on a
     * freshly prepared statement. Only the original positions are stored, never the shifted
     * copies.
     */
    private final Map<Integer, Object> bound = new TreeMap<Integer, Object>();

    /**
     * Rejects SQL that lacks either of two required fragments, or that contains a third fragment
     * anywhere past index 0. All checks use indexOfIgnoreCase, so mixed-case spellings are not
     * found.
     */
    public PagedQuery(String sql, int pageNumber, int pageSize)
    {
        if (indexOfIgnoreCase(sql, StringTable.text(80294)) < 0) { //$NON-NLS-1$
            throw new IllegalArgumentException(
                    StringTable.text(80742)); //$NON-NLS-1$
        }
        if (indexOfIgnoreCase(sql, StringTable.text(80784)) < 0) { //$NON-NLS-1$
            throw new IllegalArgumentException(
                    StringTable.text(80795)); //$NON-NLS-1$
        }
        if (indexOfIgnoreCase(sql, StringTable.text(80840)) > 0) { //$NON-NLS-1$
            throw new IllegalArgumentException(
                    StringTable.text(80844)); //$NON-NLS-1$
        }
        this.pageSize = pageSize;
        this.sql = sql;
        this.pageNumber = pageNumber;
        paged = false;
        hasOffset = false;
        offsetIndex = 0;
        compiled = false;
    }

    /**
     * chooseStrategy runs on every prepare until markCompiled is called. After that, pagedSql and
     * paged from the last run are reused.
     */
    public void prepare(Connection c) throws SQLException
    {
        if (!compiled) {
            chooseStrategy();
        }
        try {
            // Scroll-insensitive result sets are required because execute may call absolute() on
            // them. If paged is true but no flag built pagedSql, the plain sql is prepared.
            if (paged && (pagedSql != null)) {
                statement = c.prepareStatement(pagedSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            } else {
                statement = c.prepareStatement(sql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            }
        } catch (SQLException ex) {
            // A paged statement that fails to prepare is retried once as the plain query, with the
            // offset mirroring turned off. A failure on the plain query is rethrown.
            if (paged) {
                logger.info(new StringBuffer().append(StringTable.text(80642))
                        .append(pagedSql).toString()); //$NON-NLS-1$
                paged = false;
                hasOffset = false;
                statement = c.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            } else {
                throw ex;
            }
        }
        // Bindings are cleared after every prepare, so values bound for an earlier statement are
        // never replayed onto the new one.
        bound.clear();
        prepared = true;
    }

    public void markCompiled()
    {
        compiled = true;
    }

    /**
     * Each setter has the same effect: the value is bound at pos, recorded for replay, and bound
     * again at offsetIndex + pos when the SQL repeats its parameters. For example, with
     * offsetIndex 2, setInt(1, 7) binds 7 at positions 1 and 3.
     */
    public void setInt(int pos, int val) throws SQLException
    {
        statement.setInt(pos, val);
        bound.put(Integer.valueOf(pos), Integer.valueOf(val));
        if (hasOffset) {
            statement.setInt(offsetIndex + pos, val);
        }
    }

    public void setString(int pos, String val) throws SQLException
    {
        statement.setString(pos, val);
        bound.put(Integer.valueOf(pos), val);
        if (hasOffset) {
            statement.setString(offsetIndex + pos, val);
        }
    }

    public void setLong(int pos, long val) throws SQLException
    {
        statement.setLong(pos, val);
        bound.put(Integer.valueOf(pos), Long.valueOf(val));
        if (hasOffset) {
            statement.setLong(offsetIndex + pos, val);
        }
    }

    public void setDouble(int pos, double val) throws SQLException
    {
        statement.setDouble(pos, val);
        bound.put(Integer.valueOf(pos), Double.valueOf(val));
        if (hasOffset) {
            statement.setDouble(offsetIndex + pos, val);
        }
    }

    /**
     * Throws IllegalStateException unless prepare has run. The returned reader wraps the open
     * ResultSet, and close() here closes only the statement.
     */
    public ResultSetReader execute(Connection c) throws SQLException
    {
        if (!prepared) {
            throw new IllegalStateException(StringTable.text(80466)); //$NON-NLS-1$
        }
        ResultSet oRs = null;
        try {
            oRs = statement.executeQuery();
        } catch (SQLException ex) {
            // A paged query that fails when run is re-prepared as the plain sql. The recorded
            // values are rebound with setObject in ascending position order. Paging then switches
            // to the cursor skip below.
            if (paged) {
                logger.info(new StringBuffer().append(StringTable.text(80546))
                        .append(pagedSql).toString()); //$NON-NLS-1$
                statement = c.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
                for (Map.Entry<Integer, Object> e : bound.entrySet()) {
                    statement.setObject(e.getKey().intValue(), e.getValue());
                }
                paged = false;
                hasOffset = false;
                oRs = statement.executeQuery();
            } else {
                throw ex;
            }
        }
        // Unpaged queries reach the start by moving the cursor. For example, pageNumber 5 calls
        // absolute(4), so the next row read is row 5. pageNumber 1 or below leaves the cursor
        // before the first row.
        if (!paged && (pageNumber > 1)) {
            oRs.absolute(pageNumber - 1);
        }
        return new ResultSetReader(oRs, pageSize);
    }

    public void close() throws SQLException
    {
        statement.close();
    }

    //////////////////////// private ///////////////////////

    private void chooseStrategy()
    {
        // Any exception thrown while building the paged SQL is logged, and the strategy falls back
        // to the plain query. One example is orderColumn finding no match.
        try {
            ConfigFlags entry = SystemGlobals.getErrorReporter();

            // The no-limit and row-number branches return early, so paged stays false. The
            // row-number branch builds pagedSql, but prepare ignores it while paged is false, and
            // paging is done by the cursor instead.
            if (entry.usesNoLimit()) {
                paged = false;
                pagedSql = sql;
                return;
            } else if (entry.usesRowNumberLimit()) {
                pagedSql = buildFindQuery();
                paged = false;
                return;
            } else if (entry.usesLimitCommaSyntax()) {
                pagedSql = buildLimitQuery();
            } else if (entry.usesRownumLimit()) {
                pagedSql = buildTopQuery();
            } else if (entry.usesLimitOffsetSyntax()) {
                pagedSql = buildOffsetQuery();
            } else if (entry.usesTopLimit()) {
                // If no flag matches, paged still becomes true, while pagedSql keeps whatever
                // value it had before, which may be null.
                pagedSql = buildRegexQuery();
            }
            paged = true;
        } catch (Exception e) {
            logger.info(new StringBuffer().append(StringTable.text(80434))
                    .append(Utilities.getStackTraceAsString(e)).toString());
            paged = false;
            pagedSql = sql;
        }
    }

    /**
     * Appends a clause to sql. When pageNumber is above 1, the clause carries both pageNumber - 1
     * and pageSize; otherwise it carries only pageSize. For example, pageNumber 3 and pageSize 20
     * append 2 and 20, while pageNumber 1 appends just 20.
     */
    private String buildLimitQuery()
    {
        StringBuffer out = new StringBuffer(sql);
        int c = pageNumber - 1;
        if (c > 0) {
            out.append(StringTable.text(80209)).append(c)
                    .append(StringTable.text(4158)).append(pageSize)
                    .append(StringTable.text(1594));
        } else {
            out.append(StringTable.text(80209)).append(pageSize)
                    .append(StringTable.text(1594));
        }
        return out.toString();
    }

    private String buildFindQuery()
    {
        // Keeps the text after the first match of a fragment and wraps it in an outer query. That
        // query uses the column from orderColumn and the bounds pageNumber and pageNumber +
        // pageSize, so pageNumber 11 with pageSize 10 gives 11 and 21.
        int i = indexOfIgnoreCase(sql, StringTable.text(80245)) //$NON-NLS-1$
                + StringTable.text(80245).length(); //$NON-NLS-1$
        String s = sql.substring(i);
        StringBuffer out = new StringBuffer();
        out.append(StringTable.text(80305)).append(orderColumn()); //$NON-NLS-1$
        out.append(StringTable.text(80365)).append(s); //$NON-NLS-1$
        out.append(StringTable.text(80386)).append(pageNumber).append(StringTable.text(80416)) //$NON-NLS-1$
                .append(pageNumber + pageSize);
        return out.toString();
    }

    private String buildRegexQuery()
    {
        // This local shadows the field. The field is set only at the end of the if block, through
        // this.hasOffset.
        boolean hasOffset = pageNumber > 1;
        StringBuffer out = new StringBuffer(sql);
        // Inserts a clause holding pageSize right after the first match of one fragment in sql.
        out.insert(indexOfIgnoreCase(sql, StringTable.text(80245)) //$NON-NLS-1$
                        + StringTable.text(80245).length(), //$NON-NLS-1$
                new StringBuffer().append(StringTable.text(80253)).append(pageSize).append(StringTable.text(1594)).toString()); //$NON-NLS-1$
        if (hasOffset) {
            // For pages after the first, builds a subquery from the order column, pageNumber - 1
            // and the tail of sql from another fragment, then inserts it into out. Because that
            // tail repeats the original parameters, offsetIndex counts pattern matches in sql so
            // the setters can bind each value twice.
            String orderBy = orderColumn();
            String rest = sql.substring(indexOfIgnoreCase(sql, StringTable.text(80259))); //$NON-NLS-1$
            int offset = pageNumber - 1;
            String subs = new StringBuffer().append(StringTable.text(1594)).append(orderBy).append(StringTable.text(80266)) //$NON-NLS-1$
                            .append(offset).append(StringTable.text(1594)).append(orderBy).append(StringTable.text(1594)).append(rest).append(StringTable.text(80287)).toString(); //$NON-NLS-1$
            out.insert(indexOfIgnoreCase(out, StringTable.text(80294)) + StringTable.text(80294).length(), subs); //$NON-NLS-1$
            offsetIndex = countMatches(StringTable.text(80302), sql); //$NON-NLS-1$
            this.hasOffset = true;
        }
        return out.toString();
    }

    /**
     * m.find()'s result is not checked, so when nothing matches, group(1) throws
     * IllegalStateException. chooseStrategy catches it.
     */
    private String orderColumn()
    {
        Pattern p = Pattern.compile(StringTable.text(80226), Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(sql);
        m.find();
        return m.group(1);
    }

    private int countMatches(String mtch, String in)
    {
        int ct = 0;
        Pattern p = Pattern.compile(mtch);
        Matcher m = p.matcher(in);
        while (m.find()) {
            ct++;
        }
        return ct;
    }

    /**
     * Appends pageSize, then adds pageNumber - 1 only when pageNumber is above 1. For example,
     * pageNumber 4 and pageSize 25 append 25 and then 3.
     */
    private String buildOffsetQuery()
    {
        StringBuffer out = new StringBuffer(sql);
        out.append(StringTable.text(80209)).append(pageSize); //$NON-NLS-1$
        int c = pageNumber - 1;
        if (c > 0) {
            out.append(StringTable.text(80217)).append(c) //$NON-NLS-1$
                    .append(StringTable.text(1594)); //$NON-NLS-1$
        }
        return out.toString();
    }

    private String buildTopQuery()
    {
        StringBuffer out = new StringBuffer();
        out.append(StringTable.text(80111)); //$NON-NLS-1$
        out.append(sql);
        // The outer query is bounded by pageNumber + pageSize and by pageNumber. For example,
        // pageNumber 21 with pageSize 10 gives 31 and 21.
        int c = pageNumber + pageSize;
        out.append(StringTable.text(80164)).append(c) //$NON-NLS-1$
                .append(StringTable.text(80192)).append(pageNumber); //$NON-NLS-1$
        return out.toString();
    }

    /**
     * Only the all-upper-case form of s2 is tried first, then the all-lower-case form. Any other
     * casing returns -1.
     */
    private int indexOfIgnoreCase(String s1, String s2)
    {
        int i = s1.indexOf(s2.toUpperCase());
        return (i >= 0) ? i : s1.indexOf(s2.toLowerCase());
    }

    private int indexOfIgnoreCase(StringBuffer s1, String s2)
    {
        int i = s1.indexOf(s2.toUpperCase());
        return (i >= 0) ? i : s1.indexOf(s2.toLowerCase());
    }
}
