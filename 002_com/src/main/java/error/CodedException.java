/*
 * Passes both constructors and addDetail straight to SurveyException, so all code, message,
 * severity and detail handling belongs to that class. No state of its own is added.
 */
package error;

import app.exception.SurveyException;

/**
 * An exception with a code (or title), a message, a severity and added detail lines. It is the
 * same thing as app.exception.SurveyException and takes its fields from there; addDetail is that
 * class's appendDetail under the name these callers use.
 */
public class CodedException extends SurveyException
{
	public CodedException(String message)
	{
		super(message);
	}

	public CodedException(String code, String message)
	{
		super(code, message);
	}

	public void addDetail(String text)
	{
		appendDetail(text);
	}
}
