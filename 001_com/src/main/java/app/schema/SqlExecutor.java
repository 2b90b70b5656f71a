/*
 * Runs schema-maintenance and data-cleanup SQL through static helpers that each open a pooled
 * connection from ConnectionPoolManager, do their work and close statements and connection in a
 * finally block, so no connection outlives a call. Query text is built by joining StringTable
 * fragments with table names, column names and key values. The only state shared between calls is
 * the static logger. The try-prefixed schema helpers swallow failures and report them as false,
 * while the others rethrow to the caller. selectIds returns a list of Long IDs in the form
 * deleteByIds casts its list entries to, so its result can be passed straight on.
 */
package app.schema;

import app.strings.StringTable;
import app.survey.store.ConnectionPoolManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Holds no instance state; every method is static and protected, so callers are this package or
 * subclasses.
 */
public class SqlExecutor
{
	/**
	 The default logger.
	 */
	private static final Logger logger = Logger.getLogger(StringTable.get(3831));
	
	protected static final boolean ADD_FLAG = true;
	protected static final boolean APPEND_FLAG = false;
	protected static final int CLOSE_CODE = 2;
	protected static final int DEBUG_LEVEL = -1;
	protected static final int EQUALS_CODE = 12;
	protected static final int EXECUTE_CODE = 2005;
	/**
	 * 4 * 60 * 1000 evaluates to 240000, computed in int and widened to long.
	 */
	protected static final long EXECUTE_QUERY_TIMEOUT = 4 * 60 * 1000;
	
	/**
	 * Runs sql as an update on its own connection and returns nothing; any failure reaches the
	 * caller after cleanup, since the catch only rethrows.
	 */
	protected static void execute(String sql) throws Exception
	{
		logger.debug(StringTable.get(5117) + sql);
		
		Connection cn = null;
		PreparedStatement st = null;
		
		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(sql);			
			st.executeUpdate();
		}
		catch (Exception e)
		{
			throw e;			
		}
		finally
		{
			// The null checks cover a failure in openConnection or prepareStatement, where the
			// later variables have not been assigned yet.
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}
	}
	
	/**
	 * Binds the same key to two placeholders; type2 picks how parameter 1 is bound and type1 picks
	 * parameter 2, so the argument order is the reverse of the placeholder order. With key "42",
	 * type1 = 2 and type2 = 1, parameter 1 gets the long 42 and parameter 2 the text "42".
	 */
	protected static void executeUpdateTyped(
			String sql,			
			String key,
			int type1,
			int type2) throws Exception
	{
		logger.debug(StringTable.get(5651) + sql +
			StringTable.get(5631) + key +
			StringTable.get(5702) + type1 +
			StringTable.get(5714) + type2);
		
		Connection cn = null;
		PreparedStatement st = null;
		
		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(sql);		
			
			// 1 = number, 2 = text
			switch (type2)
			{
			case 1:
				// Long.parseLong throws NumberFormatException for a non-numeric or null key, and
				// it propagates past the catch.
				st.setLong(1, Long.parseLong(key));
				break;
			case 2:
				st.setString(1, key);
				break;
			}
			
			// A code other than 1 or 2 binds nothing here, leaving that placeholder unset.
			switch (type1)
			{
			case 1:
				st.setLong(2, Long.parseLong(key));
				break;
			case 2:
				st.setString(2, key);
				break;
			}
			
			st.executeUpdate();
		}
		catch (Exception e)
		{
			throw e;			
		}
		finally
		{
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}
	}
	
	/**
	 * Single-placeholder form of executeUpdateTyped: type 1 binds key as a long, type 2 as text,
	 * and any other code leaves the placeholder unset.
	 */
	protected static void executeUpdateWithParam(
			String sql,			
			String key,
			int type) throws Exception
	{
		logger.debug(StringTable.get(5584) + sql +
			StringTable.get(5631) + key +
			StringTable.get(5642) + type);
		
		Connection cn = null;
		PreparedStatement st = null;
		
		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(sql);			
			
			switch (type)
			{
			case 1:
				st.setLong(1, Long.parseLong(key));
				break;
			case 2:
				st.setString(1, key);
				break;
			}
			
			st.executeUpdate();
		}
		catch (Exception e)
		{
			throw e;			
		}
		finally
		{
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}			
	}
	
	/**
	 * Reports whether sql can be run as a query, without reading any row. Only SQLException turns
	 * the result to false; any other exception from opening or preparing propagates.
	 */
	protected static boolean tryExecute(String sql) throws Exception
	{
		boolean result = true;
		
		logger.debug(StringTable.get(5560) + sql);
		 
		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(sql);			
			rs = st.executeQuery();			
		}
		catch (SQLException e)
		{
			result = false;
		}
		finally
		{
			// clean up
			
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}
		
		return result;
	}
	
	protected static boolean checkExists(String table, String column) throws Exception
	{
		// The same fragments 4443 and 4451 around column and table build the probe query in
		// getColumnType2, getColumnDisplaySize2 and isColumnNullable, so this returns true exactly
		// when those helpers can run for that column.
		String sql = StringTable.get(4443) + column + StringTable.get(4451) + table;

		return tryExecute(sql);
	}

	/**
	 * Looks only at whether a first row exists: an empty result gives false, one or more rows give
	 * true. The return inside try still runs the finally cleanup.
	 */
	protected static boolean hasRows(String sql) throws Exception
	{
		logger.debug(StringTable.get(5530) + sql);
		 
		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(sql);
			rs = st.executeQuery();
	
			if (rs.next())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			throw e;			
		}
		finally
		{
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}			
	}

	/**
	 * True only when a first row exists and its first column reads as 1. Values 0 or 2 give false,
	 * and SQL NULL gives false too, because getInt returns 0 for it.
	 */
	protected static boolean isFlagSet(String sql) throws Exception
	{
		logger.debug(StringTable.get(5500) + sql);
		 
		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(sql);
			rs = st.executeQuery();
	
			if (rs.next() && rs.getInt(1) == 1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			throw e;			
		}
		finally
		{
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}
	}

	/**
	 Runs the command if the check query on the table fails.
	*/
	
	protected static boolean insertIfNotExists(String table, String command) throws Exception
	{
		boolean result = false;
		
		// The probe is fragment 5429 followed by the table name. command runs only when the probe
		// throws SQLException, so a probe that succeeds but returns no rows counts as existing and
		// nothing is inserted.
		String sql = StringTable.get(5429) + table;
		 
		logger.debug(StringTable.get(5444) + sql);
		
		if (!SqlExecutor.tryExecute(sql))
		{
			// A failure here propagates, so result stays false only when the probe succeeded.
			SqlExecutor.execute(command);
			
			logger.info(StringTable.get(5473) + table + StringTable.get(5487));
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Parameters are declared column first, but table goes into the statement first.
	 * ensureForeignKey fills these slots as name, table, column, refTable, refColumn, and
	 * executeBatch fills them from an Option's key, code, text, hint and value.
	 */
	protected static boolean tryUpdateSchema(
			String column,
			String table,
			String dataType,
			String nullable,
			String defaultValue) throws Exception
	{
		boolean updated = false;
		
		// Fragments 317 and 325 enclose the last operand here, and the same pair encloses dataType
		// in tryAlterSchema and tryExecuteSafe and the value columns in updateMatching.
		String sql = StringTable.get(5326) +
		table + StringTable.get(5339) +
		column + StringTable.get(5356) + StringTable.get(5370) +
		dataType + StringTable.get(5373) +
		nullable + StringTable.get(317) +
		defaultValue + StringTable.get(325);
		
		logger.debug(StringTable.get(5387) + sql);
		
		try
		{
			SqlExecutor.execute(sql);
			
			logger.info(StringTable.get(5413) + column + StringTable.get(5262));
			
			// Reached only when execute did not throw. Any exception, including a bad connection,
			// yields false instead of propagating.
			updated = true;
		}
		catch (Exception e)
		{
			// failure is reported through the return value
		}
		
		return updated;
	}
	
	/**
	 * Statement order is table, fragment 5205, column, then dataType between fragments 317 and
	 * 325. createIndex passes index, table, column into the table, column, dataType slots, and
	 * runStatements passes a Cell's label, text and column.
	 */
	protected static boolean tryAlterSchema(
			String table,
			String column,
			String dataType) throws Exception
	{
		boolean updated = false;
		
		String sql = StringTable.get(5273) +
		table + StringTable.get(5205) +
		column + StringTable.get(317) +
		dataType + StringTable.get(325);
		
		logger.debug(StringTable.get(5287) + sql);
		
		try
		{
			SqlExecutor.execute(sql);
			
			logger.info(StringTable.get(5316) + table + StringTable.get(5262));
			
			updated = true;
		}
		catch (Exception e)
		{
			// failure is reported through the return value
		}
		
		return updated;
	}
	
	protected static boolean tryExecuteSafe(
			String table,
			String column,
			String dataType) throws Exception
	{
		boolean updated = false;
		
		// Uses the same fragments 5205, 317 and 325 as tryAlterSchema, but puts column before
		// table and starts with fragment 5184.
		String sql = StringTable.get(5184) +
		column + StringTable.get(5205) +
		table + StringTable.get(317) +
		dataType + StringTable.get(325);
		
		logger.debug(StringTable.get(5210) + sql);
		
		try
		{
			SqlExecutor.execute(sql);
			
			logger.info(StringTable.get(5245) + column + StringTable.get(5262));
			
			updated = true;
		}
		catch (Exception e)
		{
			// failure is reported through the return value
		}
		
		return updated;		
	}

	/**
	 * Checks with sql1 and inserts with sql2, both built only from key. table appears only in the
	 * log message. Returns true when sql1 found no rows and sql2 ran; a failing sql2 throws.
	 */
	protected static boolean ensureRecord(String table, String key) throws Exception
	{
		boolean result = false;
		
		String sql1 = StringTable.get(5021) + key;
		String sql2 = StringTable.get(5064) +
			key + StringTable.get(5112);
		
		logger.debug(StringTable.get(5117) + sql1);
		logger.debug(StringTable.get(5117) + sql2);
		
		if (!SqlExecutor.hasRows(sql1))
		{
			SqlExecutor.execute(sql2);
			
			logger.info(StringTable.get(5148) + key + StringTable.get(5165) +
				table + StringTable.get(5172));
			
			result = true;
		}
		
		return result;
	}
	
	protected static boolean ensureRecord(String table, long id) throws Exception
	{
		// The id becomes its decimal text, so 42 becomes "42" and is spliced into both statements
		// unchanged.
		return ensureRecord(table, "" + id);
	}
	
	protected static int getColumnType2(String table, String column) throws Exception
	{
		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
		
			String sql = StringTable.get(4443) + column + StringTable.get(4451) + table;
			
			logger.debug(StringTable.get(4990) + sql);
			
			st = cn.prepareStatement(sql);
			
			// The query is executed only to reach its metadata; the value is a java.sql.Types code
			// for the first result column, and no row is read.
			return st.executeQuery().getMetaData().getColumnType(1);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}		
	}

	protected static int getColumnDisplaySize2(String table, String column) throws Exception
	{
		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
		
			String sql = StringTable.get(4443) + column + StringTable.get(4451) + table;
			
			logger.debug(StringTable.get(4959) + sql);
			
			st = cn.prepareStatement(sql);
			
			// Returns the driver's display width for the first result column of the probe query.
			return st.executeQuery().getMetaData().getColumnDisplaySize(1);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}		
	}
	
	protected static int isColumnNullable(String table, String column) throws Exception
	{
		Connection cn = null;
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
		
			String sql = StringTable.get(4443) + column + StringTable.get(4451) + table;
			
			logger.debug(StringTable.get(4925) + sql);
			
			st = cn.prepareStatement(sql);
			
			// Returns the JDBC nullability code for the first column: 0 for no nulls, 1 for
			// nullable, 2 for unknown.
			return st.executeQuery().getMetaData().isNullable(1);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}		
	}

	protected static boolean executeStatement(String sql) throws Exception
	{
		Connection cn = null;
		PreparedStatement st = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			
			// The caller's sql is prefixed with fragment 4863 before preparing, and execute() is
			// used so the statement may or may not return rows. The method returns true whenever
			// it returns at all; failures throw.
			String executable = StringTable.get(4863) + sql;
			
			logger.debug(StringTable.get(4875) + executable);

			st = cn.prepareStatement(executable);
			
			st.execute();
			
			logger.info(StringTable.get(4902) + sql + StringTable.get(4912));
			
			return true;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}
	}

	/**
	 For every key combination counted more than once, collects the IDs
	 of all matching records except the first.
	*/
	
	protected static ArrayList selectIds(String table, ItemList keys, String idColumn) throws Exception
	{
		ArrayList ids = new ArrayList();

		String columns = "";
		
		// Key titles are joined with fragment 4158 between them and none after the last, so keys a
		// and b give a, fragment 4158, b.
		for (int i = 0; i < keys.size(); i++)
		{
			ListItem2 item = keys.getItem(i);
			
			columns = columns + item.getTitle();
			
			if (i + 1 != keys.size())
			{
				columns = columns + StringTable.get(4158);
			}
		}

		String select = StringTable.get(4736) + columns + StringTable.get(4451) +
			table + StringTable.get(4754) + columns;
		
		logger.debug(StringTable.get(4830) + select);
	
		Connection cn = null;
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(select);
			rs = st.executeQuery();
		
			while (rs.next())
			{
				// Column 1 of the scan is taken as the number of records sharing the key values
				// held in columns 2 onward, in key order; only counts above 1 start a lookup.
				if (rs.getLong(1) > 1)
				{				
					String query = StringTable.get(4443) + idColumn +
						StringTable.get(4451) + table + StringTable.get(4664);

					for (int i = 0; i < keys.size(); i++)
					{
						ListItem2 item = keys.getItem(i);
						
						String column = item.getTitle();

						// Each condition is the column name, fragment 1520 and then the value.
						// With keys a at level 1 and b at level 2 and a scan row of 3, 7, "x", a
						// gets the literal 7 and b gets placeholder fragment 1722, later bound to
						// "x".
						query = query + column + StringTable.get(1520);
						
						switch (item.getLevel())
						{
						case 1:
							
							// Key level 1 is written as a number and level 2 as a parameter. Any
							// other level appends nothing after the comparison, so keys must use
							// level 1 or 2.
							query = query + rs.getLong(i + 2);
							
							break;
							
						case 2:
							
							query = query + StringTable.get(1722);
							
							break;
						}
						
						if (i + 1 != keys.size())
						{
							query = query + StringTable.get(4824);
						}
					}

					st2 = cn.prepareStatement(query);
					int param = 1;
					// param advances only for level-2 keys, so placeholders are numbered in order
					// of appearance. For key levels 1, 2, 2 this binds parameters 1 and 2 from
					// scan columns 3 and 4.
					for (int i = 0; i < keys.size(); i++)
					{
						if (keys.getItem(i).getLevel() == 2)
						{
							st2.setString(param++, rs.getString(i + 2));
						}
					}
					rs2 = st2.executeQuery(); 

					// grab the IDs of all matching records except the first
				
					rs2.next(); // keep this one
				
					while (rs2.next())
					{
						// With matches holding IDs 10, 11 and 12, returned in that order, this
						// adds 11 and 12. An empty lookup adds nothing, because both next() calls
						// return false.
						ids.add(new Long(rs2.getLong(1)));
					}
				}
			}
	
			// IDs from all duplicate groups go into one list in scan order. The list is empty when
			// no group counts above 1.
			return ids;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs2 != null) { rs2.close(); }
			if (rs != null) { rs.close(); }
			if (st2 != null) { st2.close(); } 
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}			
	}
	
	/**
	 For every key combination counted more than once, reads the values of
	 the first matching record, runs the per-key statement and then the
	 value update. Returns true if any such key combination was found.
	*/		
	
	protected static boolean updateMatching(String table, ItemList keys, ItemList values) throws Exception
	{
		// Works like selectIds but keeps the records: for each duplicated key combination, st3 is
		// run with the key conditions, then st4 is run with the values copied from the first
		// matching record.
		boolean updated = false;

		String keyColumns = "";
		
		for (int i = 0; i < keys.size(); i++)
		{
			ListItem2 item = keys.getItem(i);
			
			keyColumns = keyColumns + item.getTitle();
			
			if (i + 1 != keys.size())
			{
				keyColumns = keyColumns + StringTable.get(4158);
			}
		}
		
		// value column names and one parameter placeholder per value

		String valueColumns = "";
		// One placeholder fragment 1722 per value column, joined by fragment 4158, so three values
		// give three placeholders with two separators.
		String variables = "";
		
		for (int i = 0; i < values.size(); i++)
		{
			ListItem2 item = values.getItem(i);
			
			valueColumns = valueColumns + item.getTitle();
			
			variables = variables + StringTable.get(1722);
			
			if (i + 1 != values.size())
			{
				valueColumns = valueColumns + StringTable.get(4158);
				variables = variables + StringTable.get(4158);
			}
		}
		
		String select = StringTable.get(4736) + keyColumns + StringTable.get(4451) +
			table + StringTable.get(4754) + keyColumns;
		
		String update = StringTable.get(4765) + table + StringTable.get(317) +
			valueColumns + StringTable.get(4778) + variables + StringTable.get(325);
		
		logger.debug(StringTable.get(4788) + select);
		logger.debug(StringTable.get(4788) + update);
		
		Connection cn = null;
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		PreparedStatement st4 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(select);
			// st4 is prepared once and rebound for each duplicate group, since its text does not
			// depend on the keys.
			st4 = cn.prepareStatement(update);
			rs = st.executeQuery();
		
			while (rs.next())
			{
				if (rs.getLong(1) > 1)
				{
					String select2 = StringTable.get(4443) + valueColumns +
						StringTable.get(4451) + table + StringTable.get(4664);

					// Begins with fragment 4651 followed by table and fragment 4664, the same
					// opening as the per-ID statement in deleteByIds, with the key conditions
					// appended.
					String update2 = StringTable.get(4651) + table +
							StringTable.get(4664);

					for (int i = 0; i < keys.size(); i++)
					{
						ListItem2 item = keys.getItem(i);
						
						String column = item.getTitle();

						select2 = select2 + column + StringTable.get(1520);
						update2 = update2 + column + StringTable.get(1520);
						
						switch (item.getLevel())
						{
						case 1:
							
							long number = rs.getLong(i + 2);
							
							select2 = select2 + number;
							update2 = update2 + number;
							
							break;
							
						case 2:
							
							select2 = select2 + StringTable.get(1722);
							update2 = update2 + StringTable.get(1722);
							
							break;
						}
						
						if (i + 1 != keys.size())
						{
							select2 = select2 + StringTable.get(4824);
							update2 = update2 + StringTable.get(4824);
						}
					}
					
					logger.debug(StringTable.get(4788) + select2);
					logger.debug(StringTable.get(4788) + update2);
					
					st2 = cn.prepareStatement(select2);
					st3 = cn.prepareStatement(update2);
					int param = 1;
					for (int i = 0; i < keys.size(); i++)
					{
						if (keys.getItem(i).getLevel() == 2)
						{
							// The same key text is bound at the same position in both st2 and st3,
							// because both carry identical conditions.
							String text = rs.getString(i + 2);
							st2.setString(param, text);
							st3.setString(param++, text);
						}
					}
					
					rs2 = st2.executeQuery(); 

					// take the values of the first matching record
				
					rs2.next();
				
					// Value i is read from rs2 column i + 1 and bound to st4 parameter i + 1:
					// level 1 as long, 2 as text, 3 as double. Other levels leave that parameter
					// unbound.
					for (int i = 0; i < values.size(); i++)
					{
						ListItem2 item = values.getItem(i); 
					
						switch (item.getLevel())
						{
						case 1:
					
							st4.setLong(i + 1, rs2.getLong(i + 1));
							break;
	
						case 2:
							
							st4.setString(i + 1, rs2.getString(i + 1));
							break;
							
						case 3:
						
							st4.setDouble(i + 1, rs2.getDouble(i + 1));
							break;
						}
					}
				
					// st3 runs only after the first record's values were read into st4, so those
					// values are kept even though st3 then runs against the same key conditions,
					// and st4 runs afterwards with them.
					int rows = st3.executeUpdate();
					
					st4.executeUpdate();
					
					// One is subtracted from st3's row count. With 3 rows the log reports 2 using
					// fragment 4705, with 2 rows it reports 1 using 4676, and with 1 row nothing
					// is logged.
					rows = rows - 1;
					
					if (rows == 1)
					{
						logger.info(StringTable.get(4672) + rows + StringTable.get(4676) + table);
					}
					else if (rows > 1)
					{
						logger.info(StringTable.get(4672) + rows + StringTable.get(4705) + table);						
					}
					
					// Set for every group counted above 1, regardless of how many rows st3
					// reported.
					updated = true;
				}
			}
			
			return updated;
		}
		catch (Exception e)
		{
			throw e;
		}			
		finally
		{
			if (rs != null) { rs.close(); }
			if (rs2 != null) { rs2.close(); }
			if (st3 != null) { st3.close(); }
			if (st4 != null) { st4.close(); }
			if (st != null) { st.close(); }
			if (st2 != null) { st2.close(); }
			if (cn != null) { cn.close(); }
		}		
	}
	
	protected static boolean deleteByIds(String table, String idColumn, ArrayList ids) throws Exception
	{
		Connection cn = null;
		PreparedStatement st = null;

		try
		{
			cn = ConnectionPoolManager.openConnection();
		
			int rows = 0;
		
			// Runs one statement per ID with the ID spliced in as a number. rows keeps only the
			// count from the last statement, and an empty list leaves it at 0.
			for (int i = 0; i < ids.size(); i++)
			{
				Long id = (Long) ids.get(i);
				
				st = cn.prepareStatement(StringTable.get(4651) + table + StringTable.get(4664) + idColumn +
						StringTable.get(1520) + id.longValue());
				
				rows = st.executeUpdate();
			}
			
			// Exactly 1 is logged with fragment 4676; every other count, including 0, uses 4705.
			// The method returns true whenever no statement threw.
			if (rows == 1)
			{
				logger.info(StringTable.get(4672) + rows + StringTable.get(4676) + table);
			}
			else
			{
				logger.info(StringTable.get(4672) + rows + StringTable.get(4705) + table);						
			}
			
			return true;
		}
		catch (Exception e)
		{
			throw e;
		}		
		finally
		{
			if (st != null) { st.close(); }
			if (cn != null) { cn.close(); }
		}		
	}
	
	protected static void deleteById(int id) throws Exception
	{
		// The id is spliced between fragments 4541 and 4585 and run through execute, so failures
		// propagate unchanged.
		String sql = StringTable.get(4541) + id + StringTable.get(4585);
		
		logger.debug(StringTable.get(4618) + sql);
		
		SqlExecutor.execute(sql);
	}
	
	/**
	 
	Transforms a string value in an SQL table.
	
	*/
	
	protected static boolean transformColumn(
			String table,
			String idColumn,
			String valueColumn,
			String oldString,
			String newString) throws SQLException
	{
		Connection cn = null;
		PreparedStatement st = null;
		PreparedStatement stu = null;
		ResultSet rs = null;

		boolean updated = false;

		String select = StringTable.get(4443) + idColumn + StringTable.get(4158) +
			valueColumn + StringTable.get(4451) + table;
		
		String update = StringTable.get(4458) + table + StringTable.get(4466) +
			valueColumn + StringTable.get(4472) + idColumn + StringTable.get(4484);
		
		try
		{
			cn = ConnectionPoolManager.openConnection();
			st = cn.prepareStatement(select);
			rs = st.executeQuery();
			
			stu = cn.prepareStatement(update);	
			
			while (rs.next())
			{
				long id = rs.getLong(1);
				String value = rs.getString(2);
				
				// Rows whose value column is SQL NULL are skipped before the replacement is
				// attempted.
				if (value == null) { continue; }
				
				String newValue = Utilities.replace(value, oldString, newString);
			
				// Only rows whose value actually changes get an update, bound as new text at
				// parameter 1 and the row id at parameter 2.
				if (!value.equals(newValue))
				{
					stu.setString(1, newValue);
					stu.setLong(2, id);

					// executeUpdate sits on the left of the ||, so it runs for every changed row
					// even after updated is already true.
					updated = (stu.executeUpdate() > 0) || updated;
				}
			}		
			
			// One summary line is logged for the whole table, and only when at least one update
			// touched a row. SQLException propagates after cleanup.
			if (updated)
			{
				logger.info(StringTable.get(4489) + oldString + StringTable.get(4501) +
					newString + StringTable.get(4519) + table + StringTable.get(4531) + valueColumn);
			}
		}
		finally
		{
			if (rs != null) { rs.close(); }
			if (st != null) { st.close(); }
			if (stu != null) { stu.close(); }
			if (cn != null) { cn.close(); }
		}
		
		return updated;
	}

	protected static void executeBatch(OptionList commands) throws Exception
	{
		for (int i = 0; i < commands.size(); i++)
		{
			Option option = commands.getOption(i);

			// Option key, code, text, hint and value fill tryUpdateSchema's column, table,
			// dataType, nullable and defaultValue. A failing option returns false and the loop
			// carries on with the next.
			SqlExecutor.tryUpdateSchema(option.getKey(),
				option.getCode(), option.getText(),
				option.getHint(), option.getValue());
		}		
	}
	
	protected static void runStatements(CellList statements) throws Exception
	{
		for (int i = 0; i < statements.size(); i++)
		{
			Cell cell = statements.getCell(i);

			// Cell label, text and column fill tryAlterSchema's table, column and dataType, and a
			// failing cell does not stop the loop.
			SqlExecutor.tryAlterSchema(cell.getLabel(),
				cell.getText(), cell.getColumn());
		}		
	}
	
	protected static boolean copyValue(String fromSql, String toSql) throws SQLException
	{
		Connection cn = null;
		PreparedStatement fromSt = null;
		PreparedStatement toSt = null;
		ResultSet fromRs = null;

		boolean updated = false;

		try
		{
			cn = ConnectionPoolManager.openConnection();
			fromSt = cn.prepareStatement(fromSql);
			fromRs = fromSt.executeQuery();
			
			// binds each value to a fresh statement and runs it
			
			while (fromRs.next())
			{
				// Only the first column of each source row is copied, as an Object, to parameter 1
				// of toSql. Both statements share one connection.
				Object value = fromRs.getObject(1);
				
				toSt = cn.prepareStatement(toSql);
				toSt.setObject(1, value);
				toSt.executeUpdate();

				// True as soon as fromSql yields a row whose update did not throw, whatever row
				// count that update reported.
				updated = true;
			}
		}
		finally
		{
			if (fromRs != null) { fromRs.close(); }
			if (fromSt != null) { fromSt.close(); }
			if (toSt != null) { toSt.close(); }
			if (cn != null) { cn.close(); }
		}
		
		return updated;
	}	

	/*
	 * Helpers above under the names SchemaVerifier2, SchemaVerifier3, SchemaUpgrade and
	 * BaseSchemaCheck call them by.
	 */
	
	protected static boolean ensureForeignKey(String name, String table, String column, String refTable, String refColumn) throws Exception
	{
		// Passes the five arguments positionally: name as column, column as dataType, refTable as
		// nullable and refColumn as defaultValue.
		return tryUpdateSchema(name, table, column, refTable, refColumn);
	}
	
	protected static boolean createIndex(String index, String table, String column) throws Exception
	{
		// Passes index as the table, table as the column and column as the data type.
		return tryAlterSchema(index, table, column);
	}
	
	protected static boolean queryFlag(String sql) throws Exception
	{
		return isFlagSet(sql);
	}
	
	protected static int getColumnType(String table, String column) throws Exception
	{
		return getColumnType2(table, column);
	}
	
	protected static int getColumnStatus(String table, String column) throws Exception
	{
		// Returns the same nullability code as getNullable, 0, 1 or 2 as read by isColumnNullable.
		return isColumnNullable(table, column);
	}
	
	protected static int getNullable(String table, String column) throws Exception
	{
		return isColumnNullable(table, column);
	}
}
