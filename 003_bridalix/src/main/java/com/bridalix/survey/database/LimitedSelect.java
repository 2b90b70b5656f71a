/*
 * Pages a SELECT so that only pageSize rows starting at startRow (counted from 1) are read,
 * rewriting the SQL for the dialect picked by the SystemGlobals config flags. Callers call
 * prepare, then the set*Parameter methods, then executeQuery, then close. If the rewritten SQL
 * fails to prepare or execute, the original SQL is used instead. In that case recorded parameters
 * are bound again and the scroll-insensitive cursor is moved to startRow before the
 * LimitedResultSet, which gets pageSize, is built.
 */
package com.bridalix.survey.database;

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

public class LimitedSelect {
	/**
	 * Captures the first column after ORDER BY (word characters and dots), so "ORDER BY s.Title
	 * DESC" yields "s.Title"; it is used by the ROW_NUMBER and TOP rewrites.
	 */
	private static final String orderByPattern = "ORDER BY +([\\w.]+)";
	private static final String questionMarkPattern = "\\?";
	private static final String selectKeyword = "SELECT ";
	private static final String whereKeyword = " WHERE ";
	private static final String orderByKeyword = " ORDER BY ";
	private static final String fromKeyword = " FROM ";
	protected static Logger log = Logger.getLogger(LimitedSelect.class.getName());
	int pageSize;
	int startRow;
	String sql;
	/**
	 * Rewritten SQL; it stays null if skipLimitBuild was called before prepare.
	 */
	String limitSql;
	PreparedStatement statement;
	/**
	 * True only while the prepared statement comes from limitSql, telling executeQuery that paging
	 * is already done by the database.
	 */
	boolean limitApplied;
	boolean statementPrepared;
	/**
	 * Set by the TOP rewrite when the original parameters appear a second time; each setter then
	 * also binds index + extraParamOffset.
	 */
	boolean hasExtraParams;
	int extraParamOffset;
	boolean limitBuildSkipped;
	/**
	 * Values bound so far, sorted by index, so the fallback in executeQuery can bind them again on
	 * a fresh statement built from the original SQL.
	 */
	private final Map<Integer, Object> boundParams = new TreeMap<Integer, Object>();

	/**
	 * Creates new instance of LimitedSelect to be used later by ResultSet class
	 * 
	 * @param sql Sql to be used for selecting objects
	 * @param startRow row number from which to start returning data. Counting starts from 1.
	 * @param pageSize amount of objects to return
	 */
	public LimitedSelect(String sql, int startRow, int pageSize) {
		// The rewrites splice text after WHERE and read the ORDER BY column, so both keywords must
		// be present with surrounding spaces, in all-upper or all-lower case.
		if (indexOfIgnoreCase(sql, whereKeyword) < 0) {
			throw new IllegalArgumentException("LimitedSelect: sql does not contain WHERE");
		}
		if (indexOfIgnoreCase(sql, orderByKeyword) < 0) {
			throw new IllegalArgumentException("LimitedSelect: sql does not contain ORDER BY");
		}
		if (indexOfIgnoreCase(sql, " * ") > 0) {
			throw new IllegalArgumentException("LimitedSelect: sql cannot contain *, specify columns to select.");
		}
		this.pageSize = pageSize;
		this.sql = sql;
		this.startRow = startRow;

		limitApplied = false;

		hasExtraParams = false;
		extraParamOffset = 0;
		limitBuildSkipped = false;
	}

	/**
	 * Must run before any setter or executeQuery. The statement is scroll-insensitive because
	 * executeQuery may call absolute() when paging falls back to the cursor.
	 */
	public void prepare(Connection con) throws SQLException {
		if (!limitBuildSkipped) {
			createLimitSQL();
		}
		try {
			if (limitApplied && limitSql != null) {
				statement = con.prepareStatement(limitSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
			} else {
				statement = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
			}
		} catch (SQLException e) {
			// On failure of the rewritten SQL, the original is prepared and hasExtraParams is
			// cleared so setters bind only the original indexes.
			if (limitApplied) {
				log.info("LimitedSelect.prepare() Attempt to set limit to sql failed. Use original sql. Failed sql: " + limitSql);
				limitApplied = false;
				hasExtraParams = false;
				statement = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
			} else {
				throw e;
			}
		}
		// Clears values from an earlier prepare so the fallback never replays stale parameters.
		boundParams.clear();
		statementPrepared = true;
	}

	/**
	 * Only takes effect when called before prepare; limitApplied then keeps its constructor value
	 * false and the original SQL is prepared.
	 */
	public void skipLimitBuild() {
		limitBuildSkipped = true;
	}

	/**
	 * index is the 1-based position in the original SQL. With extraParamOffset 2, a call for index
	 * 1 also binds index 3.
	 */
	public void setIntParameter(int index, int i) throws SQLException {
		statement.setInt(index, i);
		boundParams.put(index, i);
		if (hasExtraParams) {
			statement.setInt((extraParamOffset + index), i);
		}
	}

	public void setStringParameter(int index, String s) throws SQLException {
		statement.setString(index, s);
		boundParams.put(index, s);
		if (hasExtraParams) {
			statement.setString((extraParamOffset + index), s);
		}
	}

	public void setLongParameter(int index, long l) throws SQLException {
		statement.setLong(index, l);
		boundParams.put(index, l);
		if (hasExtraParams) {
			statement.setLong((extraParamOffset + index), l);
		}
	}

	public void setDoubleParameter(int index, double d) throws SQLException {
		statement.setDouble(index, d);
		boundParams.put(index, d);
		if (hasExtraParams) {
			statement.setDouble((extraParamOffset + index), d);
		}
	}

	public LimitedResultSet executeQuery(Connection con) throws SQLException {
		if (!statementPrepared) {
			throw new IllegalStateException(
				"LimitedSelect.executeQuery(). Method should be called after prepare().");
		}
		ResultSet rs = null;
		try {
			rs = statement.executeQuery();
		} catch (SQLException e) {
			if (limitApplied) {
				log.info("LimitedSelect.executeQuery() Attempt to set limit to sql failed. Use original sql. Failed sql: " + limitSql);
				statement = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY);
				// Replayed in ascending index order; the duplicate indexes are not needed because
				// the original SQL has no subquery copy.
				for (Map.Entry<Integer, Object> param : boundParams.entrySet()) {
					statement.setObject(param.getKey(), param.getValue());
				}
				limitApplied = false;
				hasExtraParams = false;
				rs = statement.executeQuery();
			} else {
				throw e;
			}
		}
		// The cursor is placed on row startRow - 1 so the next rs.next() returns startRow;
		// startRow 21 gives absolute(20).
		if (!limitApplied) {
			if (startRow > 1) {
				rs.absolute(startRow - 1);
			}
		}
		return new LimitedResultSet(rs, pageSize);
	}

	public void close() throws SQLException {
		statement.close();
	}

	/**
	 * The first flag that is true picks the dialect. For the ROW_NUMBER flag limitSql is built but
	 * limitApplied stays false, so prepare uses the original SQL and paging is done by cursor. Any
	 * exception, including a failed ORDER BY match, leaves limitApplied false and limitSql equal
	 * to sql.
	 */
	private void createLimitSQL() {
		try {
			ConfigFlags errorReporter = SystemGlobals.getErrorReporter();
			if (errorReporter.usesNoLimit()) {
				limitApplied = false;
				limitSql = sql;
				return;
			} else if (errorReporter.usesRowNumberLimit()) {
				limitSql = buildRowNumberSql();
				limitApplied = false;
				return;
			} else if (errorReporter.usesLimitCommaSyntax()) {
				limitSql = buildLimitCommaSql();
			} else if (errorReporter.usesRownumLimit()) {
				limitSql = buildRownumSql();
			} else if (errorReporter.usesLimitOffsetSyntax()) {
				limitSql = buildLimitOffsetSql();
			} else if (errorReporter.usesTopLimit()) {
				limitSql = buildTopSql();
			}
			limitApplied = true;
		} catch (Exception e) {
			log.info("LimitedSelext.createLimitSQL() " + Utilities.getStackTraceAsString(e));
			limitApplied = false;
			limitSql = sql;
		}
	}

	// MySql compatible syntax
	private String buildLimitCommaSql() {
		// With startRow 21 and pageSize 10 this appends " LIMIT 20, 10 "; with startRow 1 it
		// appends " LIMIT 10 ".
		StringBuffer buf = new StringBuffer(sql);
		int offset = startRow - 1;
		if (offset > 0) {
			buf.append(" LIMIT ").append(offset).append(", ").append(pageSize).append(" ");
		} else {
			buf.append(" LIMIT ").append(pageSize).append(" ");
		}
		return buf.toString();
	}

	/**
	 * Everything after the first "SELECT " becomes the inner query body, including FROM, WHERE and
	 * ORDER BY. With startRow 21 and pageSize 10 the filter is rownumber >= 21 AND rownumber < 31.
	 */
	private String buildRowNumberSql() {
		int selectClauseIndex = indexOfIgnoreCase(sql, selectKeyword) + selectKeyword.length();
		String columns = sql.substring(selectClauseIndex);
		StringBuffer buf = new StringBuffer();
		buf.append("SELECT OPS_SUB.* FROM ( ").append("SELECT ROW_NUMBER() ").append("OVER (ORDER BY ").append(
			getOrderByColumn());
		buf.append(" ASC) AS rownumber, ").append(columns).append(") OPS_SUB ");
		buf.append("WHERE rownumber >= ").append(startRow).append(" AND ").append("rownumber < ").append(startRow +
				pageSize);
		return buf.toString();
	}

	/**
	 * Inserts " TOP pageSize " after SELECT. For startRow > 1 it adds "col NOT IN (SELECT TOP
	 * startRow-1 col FROM ...) AND" right after WHERE. The subquery copies the whole original FROM
	 * clause with its placeholders, so startRow 21 skips the first 20 ordered values.
	 */
	private String buildTopSql() {
		boolean addSubquery = startRow > 1;
		StringBuffer buf = new StringBuffer(sql);
		buf.insert(indexOfIgnoreCase(sql, selectKeyword) + selectKeyword.length(), " TOP " + pageSize + " ");
		if (addSubquery) {
			String orderByColumn = getOrderByColumn();
			int fromClauseIndex = indexOfIgnoreCase(sql, fromKeyword);
			String fromClause = sql.substring(fromClauseIndex);
			int rowsToSkip = startRow - 1;
			String notInSubquery = " " + orderByColumn + " NOT IN (SELECT TOP " + rowsToSkip + " " + orderByColumn +
					" " + fromClause + ") AND ";
			buf.insert(indexOfIgnoreCaseInBuffer(buf, whereKeyword) + whereKeyword.length(), notInSubquery);
			// parameters of the original sql are repeated in the subquery
			extraParamOffset = countMatches(questionMarkPattern, sql);
			hasExtraParams = true;
		}
		return buf.toString();
	}

	private String getOrderByColumn() {
		Pattern orderByColumnPattern = Pattern.compile(orderByPattern, Pattern.CASE_INSENSITIVE);
		Matcher m = orderByColumnPattern.matcher(sql);
		// If the pattern finds nothing, group(1) throws IllegalStateException, which
		// createLimitSQL catches.
		m.find();
		return m.group(1);
	}

	private int countMatches(String regex, String source) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(source);
		int count = 0;
		while (m.find()) {
			count++;
		}
		return count;
	}

	// PostgreSQL compatible syntax
	private String buildLimitOffsetSql() {
		StringBuffer buffer = new StringBuffer(sql);
		buffer.append(" LIMIT ").append(pageSize);
		int offset = startRow - 1;
		if (offset > 0) {
			buffer.append(" OFFSET ").append(offset).append(" ");
		}
		return buffer.toString();
	}

	// Oracle compatible syntax
	private String buildRownumSql() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT * FROM (");
		buffer.append("SELECT OPS_SUB.*, ROWNUM RNUM FROM ( ");
		buffer.append(sql);
		int totalRows = startRow + pageSize;
		buffer.append(" ) OPS_SUB WHERE ROWNUM <= ").append(totalRows).append(") ");
		buffer.append("WHERE RNUM >= ").append(startRow);
		return buffer.toString();
	}

	/**
	 * Tries the all-uppercase form, then the all-lowercase form; mixed case such as " Where "
	 * returns -1.
	 */
	private int indexOfIgnoreCase(String source, String target) {
		int index = source.indexOf(target.toUpperCase());
		if (index >= 0) {
			return index;
		}
		index = source.indexOf(target.toLowerCase());
		return index;
	}

	/**
	 * Same search on the buffer, needed once TOP text has been inserted and positions in sql no
	 * longer match.
	 */
	private int indexOfIgnoreCaseInBuffer(StringBuffer buf, String target) {
		int index = buf.indexOf(target.toUpperCase());
		if (index >= 0) {
			return index;
		}
		index = buf.indexOf(target.toLowerCase());
		return index;
	}
}
