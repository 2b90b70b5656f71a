package dbf;

/**
 * Signals that a column was not of a supported type.
 */
public class ColumnTypeException extends Exception
{
	/**
	 * Thrown by RowSection.writeRow when a field type is neither 0 nor -2.
	 */
	public ColumnTypeException ()
	{
		super();
	}


	public ColumnTypeException (String message)
	{
		super(message);
	}
}
