/*
 * A SurveyException that always passes the same StringTable text as its first argument; the info
 * argument defaults to empty.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;
import strings.StringTable;

public class DefaultSurveyException extends SurveyException
{

    public DefaultSurveyException()
    {
        super(
            StringTable.get(266393), "");
    }

    public DefaultSurveyException(String info)
    {
        super(StringTable.get(266393), info);
    }
}
