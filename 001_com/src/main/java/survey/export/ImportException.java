package survey.export;

import common.BaseException;

/**
 * Also thrown by the facade when writing an export fails with IOException.
 */
public class ImportException extends BaseException
{
    public ImportException(String msg)
    {
        super(msg);
    }
}
