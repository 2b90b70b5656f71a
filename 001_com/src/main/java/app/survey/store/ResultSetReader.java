package app.survey.store;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wraps a result set and reads at most a given number of rows from it.
 */
public class ResultSetReader {
	ResultSet resultSet;
	int rowLimit;
	int rowsRead;
	
	
	protected ResultSetReader( ResultSet resultSet, int rowLimit )
	{
		this.resultSet = resultSet;
		this.rowLimit = rowLimit;
		rowsRead = 0;
	}
	
	
	/*
	 * If the row limit has been reached, return false.
	 */
	public boolean next() throws SQLException {
		if( rowsRead >= rowLimit )
			return false;

		rowsRead++;
		return resultSet.next();
	}
	
	
	public int getInt( int i ) throws SQLException {
		return resultSet.getInt( i );
	}
	
	public long getLong( int i ) throws SQLException {
		return resultSet.getLong( i );
	}
	
	public double getDouble( int i ) throws SQLException {
		return resultSet.getDouble( i );
	}

	public String getString( int i ) throws SQLException {
		return resultSet.getString( i );
	}
	
	/**
	 * Closes only the result set; its statement is left to the caller.
	 */
	public void close() throws SQLException
	{
		resultSet.close();
	}
}
