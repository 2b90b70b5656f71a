/*
 * Carries a failed upgrade's error message and detail through the AdminEvent base. Both are set
 * after construction and stay null if skipped.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Sent on the system administration bus when the automatic database upgrade at start fails; it
 * carries the error message and its detail (the stack trace).
 */
public class UpgradeFailedEvent extends AdminEvent
{
    private String errorMsg;
    private String errorDetail;

    /**
     * Only the listener goes to the base class; the error texts come from the setters.
     */
    public UpgradeFailedEvent( IEventListener eventListener )
    {
        super( eventListener );
    }

    public void setErrorMsg( String errorMsg )
    {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public void setErrorDetail( String errorDetail )
    {
        this.errorDetail = errorDetail;
    }
}
