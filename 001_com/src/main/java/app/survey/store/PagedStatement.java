package app.survey.store;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prepares a paged query, rewriting it according to the system settings
 * where possible.
 */
public class PagedStatement
{
	//----------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------
	
	private static final String
		ORDER_BY_PATTERN = "ORDER BY +([\\w.]+)",
		PLACEHOLDER_PATTERN = "\\?",

		SELECT_PREFIX   = "SELECT ",
		WHERE_KEYWORD   = " WHERE ",
		ORDER_BY_KEYWORD= " ORDER BY ",
		FROM_KEYWORD    = " FROM ";
	
	protected static Logger log =  Logger.getLogger(
		Strings.StringTable.get(164257));

	//----------------------------------------------------------------------------
	// Instance data
	//----------------------------------------------------------------------------
	
	int
		pageSize,
		pageNumber;
	
	String
		sql,						// the original query provided to the constructor
		processedSql;		// the query after the rewrite is applied
	
	PreparedStatement
		statement;			// the prepared statement
	
	boolean
		rewritten,			// boolean - did we rewrite this query?
		prepared,				// have we prepared the statement?
		duplicateParams;// do we need to duplicate parameters to our prepared statement
	
	int
		paramOffset;		// offset added to the index of a duplicated parameter
	
	Map<Integer, Object>
		boundParams = new HashMap<Integer, Object>();	// values bound by the setters, by index
	
	boolean
		locked;					// lock this statement from being rewritten
		
	//----------------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------------
	
	public PagedStatement(String sql, int pageNumber, int pageSize)
	{
		// The query must contain two required fragments and must not contain a third after
		// position 0. A match of the third at index 0 passes, because that test uses > 0.
		if ( indexOfIgnoreCase(sql, Strings.StringTable.get(164480)) < 0 )
			throw new IllegalArgumentException(
				Strings.StringTable.get(164928));
		
		if ( indexOfIgnoreCase(sql, Strings.StringTable.get(164970)) < 0 )
			throw new IllegalArgumentException(
				Strings.StringTable.get(164981));
		
		//! crude test
		if ( indexOfIgnoreCase(sql, Strings.StringTable.get(165026)) > 0 )
			throw new IllegalArgumentException(
				Strings.StringTable.get(165030));
		
		this.pageSize = pageSize;
		this.sql = sql;
		this.pageNumber = pageNumber;
		this.rewritten = false;
		this.duplicateParams = false;
		this.paramOffset = 0;	// no parameters duplicated by default
		this.locked = false;
	}
	
	//----------------------------------------------------------------------------
	// Interface
	//----------------------------------------------------------------------------
	
	public void prepare(Connection con) throws SQLException
	{
		// A locked statement skips the rewrite, so rewritten and processedSql keep the values of
		// any earlier prepare, false and null by default.
		if ( !locked )
			rewriteQuery();
		
		try
		{
			// processedSql is null when prepare runs locked before any rewrite, so the
			// original query is prepared in that case.
			if ( rewritten && processedSql != null )
			{
				// Scroll-insensitive is requested on every prepare because executeQuery may call
				// absolute() on the result, which a forward-only result set rejects.
				statement = con.prepareStatement(processedSql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			}
			else
			{
				statement = con.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			}
		}
		catch ( SQLException e )
		{
			// if we were rewritten, try the prepare again with the original query
			if ( rewritten )
			{
				// A rewritten query that fails to prepare is retried once with the original. A
				// failure of the original query, or of the retry, propagates.
				log.info(
					Strings.StringTable.get(164828) + processedSql);
				rewritten = false;
				duplicateParams = false;
			
				statement = con.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			}
			else
				throw e;	// otherwise an error no mattter what
		}
		
		prepared = true;	// statement is now prepared
	}
	
	public void lock()
	{
		locked = true;
	}
	
	public void setInt(int parameterIndex, int x)
		throws SQLException
	{
		statement.setInt(parameterIndex, x);
		boundParams.put(parameterIndex, x);
		
		// On the spliced query past the first row, each value is bound a second time at
		// parameterIndex + paramOffset. Every setter needs prepare to have run first, since
		// statement is null until then.
		if ( duplicateParams )
		{
			parameterIndex += paramOffset;
			statement.setInt(parameterIndex, x);
		}
	}
	
	public void setString(int parameterIndex, String x)
		throws SQLException
	{
		statement.setString(parameterIndex, x);
		boundParams.put(parameterIndex, x);
		
		if ( duplicateParams )
		{
			parameterIndex += paramOffset;
			statement.setString(parameterIndex, x);
		}
	}
	
	public void setLong(int parameterIndex, long x)
		throws SQLException
	{
		statement.setLong(parameterIndex, x);
		boundParams.put(parameterIndex, x);
		
		if ( duplicateParams )
		{
			parameterIndex += paramOffset;
			statement.setLong(parameterIndex, x);
		}
	}
	
	public void setDouble(int parameterIndex, double x)
		throws SQLException
	{
		statement.setDouble(parameterIndex, x);
		boundParams.put(parameterIndex, x);
		
		if ( duplicateParams )
		{
			parameterIndex += paramOffset;
			statement.setDouble(parameterIndex, x);
		}
	}

	public ResultSetReader executeQuery(Connection con)
		throws SQLException
	{
		// executeQuery requires prepare to have run first.
		if ( !prepared )
			throw new IllegalStateException(
				Strings.StringTable.get(164652));
		
		ResultSet result = null;
		
		try
		{
			result = statement.executeQuery();
		}
		catch ( SQLException e )
		{
			// if we were rewritten, try the prepare again with the original query
			if ( rewritten )
			{
				log.info(
					Strings.StringTable.get(164732) + processedSql);
				rewritten = false;
				duplicateParams = false;
							
				// The fallback re-prepares with the original query and executes once more; a
				// second failure propagates.
				statement = con.prepareStatement(sql,
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			
				for ( Map.Entry<Integer, Object> entry : boundParams.entrySet() )
					statement.setObject(entry.getKey(), entry.getValue());
				result = statement.executeQuery();
			}
			else
				throw e;	// otherwise an error no mattter what
		}
		
		// Here pageNumber acts as the 1-based first row. With pageNumber 21 the cursor moves to
		// row 20, so the first next() reads row 21. This relies on the scrollable result set
		// requested in prepare.
		if ( !rewritten && pageNumber > 1 )
		{
			// move the cursor ahead when the query was not rewritten
			result.absolute(pageNumber-1);
		}

		return new ResultSetReader(result, pageSize);
	}
	
	public void closeStatement()
		throws SQLException
	{
		// Throws NullPointerException if prepare never ran.
		statement.close();
	}
	
	//----------------------------------------------------------------------------
	// Implementation
	//----------------------------------------------------------------------------
	
	private void rewriteQuery()
	{
		// Any exception while choosing or building a rewrite is logged and falls back to the
		// original query. This includes a missing agent or a pattern that finds no match.
		try
		{
			ConfigFlags agent = SystemGlobals.getErrorReporter();
			
			if ( agent.usesNoLimit() )
			{
				this.rewritten = false;	// do not attempt to rewrite
				this.processedSql = sql;
				return;
			}
			else if ( agent.usesRowNumberLimit() )
			{
				processedSql = buildRangeSelectQuery();
				this.rewritten = false;
				return;
			}
			else if ( agent.usesLimitCommaSyntax() )
				processedSql = buildOffsetSizeQuery();
			else if ( agent.usesRownumLimit() )
				processedSql = buildNestedQuery();
			else if ( agent.usesLimitOffsetSyntax() )
				processedSql = buildSizeOffsetQuery();
			else if ( agent.usesTopLimit() )
				processedSql = buildSplicedQuery();
			else
			{
				this.rewritten = false;
				this.processedSql = sql;
				return;
			}
			
			this.rewritten = true;
		}
		catch ( Exception e )
		{
			log.info(Strings.StringTable.get(164620) +
				Utilities.getStackTraceAsString(e));
			this.rewritten = false;
			this.processedSql = sql;
		}
	}
	
	/**
	 * Appends the offset, when past the first row, and the page size
	 * to the original query.
	 */
	private String buildOffsetSizeQuery()
	{
		StringBuffer buffer = new StringBuffer(sql);
		// With pageNumber 21 and pageSize 10, the offset is 20. With pageNumber 1 the offset is 0
		// and only the size is appended.
		int offset = pageNumber - 1;
		
		if ( offset > 0 )
		{
			buffer.append(Strings.StringTable.get(164402)).append(offset)
				.append(Strings.StringTable.get(94799)).append(pageSize)
				.append(Strings.StringTable.get(2851));
		}
		else
			buffer.append(Strings.StringTable.get(164402)).append(pageSize)
				.append(Strings.StringTable.get(2851));
		
		return buffer.toString();
	}
	
	/**
	 * Builds a new query from the tail of the original query, bounded
	 * by the page range.
	 */
	private String buildRangeSelectQuery()
	{
		// The tail starts just after the first match of the keyword.
		int start = indexOfIgnoreCase(sql, Strings.StringTable.get(164438)) + Strings.StringTable.get(164438).length();
		String remainder = sql.substring(start);
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(Strings.StringTable.get(164491)).append(extractSqlToken());
		buffer.append(Strings.StringTable.get(164551)).append(remainder);
		buffer.append(Strings.StringTable.get(164572)).append(pageNumber).append(Strings.StringTable.get(164602))
			.append(pageNumber + pageSize);

		return buffer.toString();
	}
	
	/**
	 * Splices the page size into the original query and, past the first
	 * page, an extra clause whose parameters have to be set twice.
	 */
	private String buildSplicedQuery()
	{
		boolean needsDuplicates = pageNumber > 1;
			// if we try and prepare a page higher than the first page
			// we will need to duplicate some parameters to our prepared
			// statement

		StringBuffer buffer = new StringBuffer(sql);
		
		buffer.insert(indexOfIgnoreCase(sql, Strings.StringTable.get(164438)) +
			Strings.StringTable.get(164438).length(), Strings.StringTable.get(164446) + pageSize + Strings.StringTable.get(2851));
		
		if ( needsDuplicates )
		{
			String
				token = extractSqlToken(),
				suffix = sql.substring(indexOfIgnoreCase(sql, Strings.StringTable.get(164452)));
			int rowStart = pageNumber - 1;
			
			String extraClause = Strings.StringTable.get(2851) +
				token + Strings.StringTable.get(164459) + rowStart + Strings.StringTable.get(2851) +
					token + Strings.StringTable.get(2851) + suffix +
				Strings.StringTable.get(115813);
			
			// The position is searched in the buffer, not in sql, because the first insert has
			// already shifted the text.
			buffer.insert(indexOfIgnoreCase(buffer, Strings.StringTable.get(164480)) + Strings.StringTable.get(164480).length(),
				extraClause);
			
			// paramOffset is the number of matches in the original query. With 2 matches, a value
			// set at index 1 is also set at index 3 by the setters.
			paramOffset = countMatches(Strings.StringTable.get(164488), sql);
			duplicateParams = true;
		}
		
		return buffer.toString();
	}

	private String extractSqlToken()
	{
		Pattern pattern = Pattern.compile(
			Strings.StringTable.get(164419), Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);
		// The result of find() is not checked. Without a match, group(1) throws
		// IllegalStateException, which rewriteQuery catches.
		matcher.find();
		return matcher.group(1);
	}

	/**
	 * Counts non-overlapping matches and returns 0 when there are none.
	 */
	private int countMatches(String expression, String source)
	{
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(source);

		int matches = 0;

		while ( matcher.find() )
			++matches;

		return matches;
	}
		
	/**
	 * Appends the page size and, when past the first row, the offset
	 * to the original query.
	 */
	private String buildSizeOffsetQuery()
	{
		StringBuffer buffer = new StringBuffer(sql);
		buffer.append(Strings.StringTable.get(164402)).append(pageSize);
		int offset = pageNumber - 1;
		
		if ( offset > 0 )
			buffer.append(Strings.StringTable.get(164410)).append(offset).append(Strings.StringTable.get(2851));

		return buffer.toString();
	}
	
	/**
	 * Wraps the original query and bounds it by the page range.
	 */
	private String buildNestedQuery()
	{
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(Strings.StringTable.get(164304));
		buffer.append(sql);
		// With pageNumber 21 and pageSize 10, topRange is 31.
		int topRange = pageNumber + pageSize;
		buffer.append(Strings.StringTable.get(164357)).append(topRange)
			.append(Strings.StringTable.get(164385)).append(pageNumber);

		return buffer.toString();
	}
	
	/**
	 * Only the all-upper and all-lower forms of value are searched, so a mixed-case keyword gives
	 * -1.
	 */
	private int indexOfIgnoreCase(String source, String value)
	{
		int index = source.indexOf(value.toUpperCase());
		
		if ( index >= 0 )
			return index;	// option to see if upper case variation exists first
		
		return source.indexOf(value.toLowerCase());
	}
	
	private int indexOfIgnoreCase(StringBuffer source, String value)
	{
		int index = source.indexOf(value.toUpperCase());
		
		if ( index >= 0 )
			return index;	// option to see if upper case variation exists first
		
		return source.indexOf(value.toLowerCase());
	}
}
