package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.util.Utilities;

/**
 * Signals that a system error occurred; the cause's stack trace is kept in the message
 */
public class SurveySystemException extends Exception
{
    /**
     * The cause's full stack trace becomes the message text, so getCause() stays null.
     */
    public SurveySystemException(Throwable th)
    {
        super(Utilities.getStackTraceAsString(th));
    }

    public SurveySystemException(String message, Throwable th)
    {
        // The message and the trace are joined by a string-table separator.
        super(message+ StringTable.get(811)+Utilities.getStackTraceAsString(th));
    }

    public SurveySystemException()
    {
        super();
    }

    public SurveySystemException(String message)
    {
        super(message);
    }

}
