package app.exception;

import app.strings.StringTable;

import com.bridalix.survey.util.SurveyConstants;

/**
 * 
 * An instance of this class represents an exception that occurred during the
 * execution of the product. The instance may carry a string code, message
 * arguments, a severity and accumulated detail text.
 * 
 */
public class SurveyException extends Exception
{
	public static final int TYPE_BASIC = 1;

	public static final int TYPE_WARNING = 2;

	public static final int TYPE_ERROR = 3;

	protected String	code;

	/**
	 * Stays TYPE_WARNING unless setSeverity is called; no constructor changes it.
	 */
	protected int		severity	= TYPE_WARNING;

	protected String	defaultMessage	= StringTable.I(485);
	
	protected String	detail		= "";

	protected String[]	arguments;

	public SurveyException(String message)
	{
		super(message);
	}

	public SurveyException(String code, String message)
	{
		this(message);
		
		this.code = code;
	}

	public SurveyException(String code, String message, String[] args)
	{
		this(message);
		
		this.code = code;
		// The array reference is stored as given, so later changes by the caller show through
		// getArguments.
		this.arguments = args;
	}

	public String getCode()
	{
		return code;
	}

	public String getDetail()
	{
	    return detail;
	}
	
	public String[] getArguments()
	{
		return arguments;
	}

	public int getSeverity()
	{
		return severity;
	}

	public void setSeverity(int severity)
	{
		this.severity = severity;
	}

	public String getDefaultMessage()
	{
		return defaultMessage;
	}

	/**
	 * Adds LINE_SEPARATOR on every call, including the first, so after one call on the empty
	 * default the detail starts with a separator.
	 */
	public void appendDetail(String text)
	{
	    detail = new StringBuffer().append(detail)
	    			.append(SurveyConstants.LINE_SEPARATOR)
	        		.append(text).toString();
	}

	/**
	 * addMessage, addContext, addTrace and appendMessage are appendDetail under the names the
	 * callers use.
	 */
	public void addMessage(String text)
	{
		appendDetail(text);
	}

	public void addContext(String text)
	{
		appendDetail(text);
	}

	public void addTrace(String text)
	{
		appendDetail(text);
	}

	public void appendMessage(String text)
	{
		appendDetail(text);
	}
}
