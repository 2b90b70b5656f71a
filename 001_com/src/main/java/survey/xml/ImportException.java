/*
 * A SurveyException subtype carrying only a message, used when XML import or export fails.
 */
package survey.xml;

import app.exception.SurveyException;

public class ImportException extends SurveyException
{
	public ImportException(String message)
	{
		super(message);
	}
}
