/*
 * Signals a failed survey XML import or export, carrying only a message.
 */
package survey.export;

import app.exception.SurveyException;

public class ImportException extends SurveyException
{
    public ImportException(String msg)
    {
        super(msg);
    }
}
