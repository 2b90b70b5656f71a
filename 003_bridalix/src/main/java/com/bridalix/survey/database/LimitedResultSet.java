package com.bridalix.survey.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class as a wrapper for ResultSet to limit the number of rows returned.
 */

public class LimitedResultSet
{
	/**
	 * Holds the given result set as is. close() closes that underlying set.
	 */
	ResultSet rs;
	int maxRows;
	int currentRow;
	
	protected LimitedResultSet(ResultSet  _rs, int _maxRows) {
		rs = _rs;
		maxRows = _maxRows;
		currentRow = 0;
	}

	/**
	 * Checks if there are more rows and also checks if we have not reached the max number of rows so far
	 */

	public boolean next() throws SQLException {
		// The counter grows before rs.next() is called. With maxRows 3, the fourth call returns
		// false without reading. With maxRows 0 or less, nothing is ever read.
		if (currentRow >= maxRows)
			return false;
		currentRow++;

		return rs.next();
	}

	public int getInt(int columnIndex) throws SQLException
	{
		return rs.getInt(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}
	
	public double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}

	public String getString(int columnIndex) throws SQLException
	{
		return rs.getString(columnIndex);
	}

	public void close() throws SQLException
	{
		rs.close();
	}
}
