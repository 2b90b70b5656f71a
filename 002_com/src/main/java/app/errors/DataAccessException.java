/*
 * Exception for data access failures, built on CodedException with a severity level. Two
 * constructors use a StringTable string as the first argument, and one takes caller-supplied
 * statement text instead. The two-statement form also records each non-null statement as a detail.
 */
package app.errors;

import encoder.StringTable;
import error.CodedException;

import java.sql.PreparedStatement;

public class DataAccessException extends CodedException
{
	public DataAccessException(int severity, String message)
	{
		super(StringTable.getString(74039), message);
		setSeverity(severity);
	}

	public DataAccessException(int severity, String statement, String message)
	{
		super(statement, message);
		setSeverity(severity);
	}

	public DataAccessException(String message, PreparedStatement stmt)
	{
		super(StringTable.getString(74039), message);
		setSeverity(2);
	}

	/**
	 * Each non-null statement is added through its string form, after its own StringTable prefix,
	 * as a separate detail; a null statement adds nothing.
	 */
	public DataAccessException(String message, PreparedStatement stmt1,
			PreparedStatement stmt2)
	{
		super(StringTable.getString(74039), message);
		setSeverity(2);
		if (stmt1 != null)
		{
			addDetail(StringTable.getString(74070) + stmt1);
		}
		if (stmt2 != null)
		{
			addDetail(StringTable.getString(74081) + stmt2);
		}
	}
}
