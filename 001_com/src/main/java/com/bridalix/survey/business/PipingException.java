/*
 * SurveyException subtype for piping failures, built from a reason message only.
 */
package com.bridalix.survey.business;

import app.exception.SurveyException;

public class PipingException extends SurveyException
{
    public PipingException(String reason)
    {
        super(reason);
    }
}
