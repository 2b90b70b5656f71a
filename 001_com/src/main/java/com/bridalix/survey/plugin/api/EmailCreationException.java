package com.bridalix.survey.plugin.api;

/**
 * Thrown when you fail to create an Email.
 */
public class EmailCreationException extends Exception
{

    public EmailCreationException()
    {
        super();
    }

    /**
     * Carries only a message text; this constructor attaches no cause.
     */
    public EmailCreationException( String s )
    {
        super(s);
    }

}
