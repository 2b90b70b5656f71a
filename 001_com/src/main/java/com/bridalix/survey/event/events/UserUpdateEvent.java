/*
 * An admin event carrying the id and login of an updated user, each set through its own setter
 * after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class UserUpdateEvent extends AdminEvent
{
    /**
     * Declared ahead of the constructor, which has no effect; reads as 0 until setUpdatedUserId
     * runs.
     */
    private long updatedUserId;
    
    public long getUpdatedUserId()
    {
        return updatedUserId;
    }
    
    public void setUpdatedUserId( long updatedUserId )
    {
        this.updatedUserId = updatedUserId;
    }
    
    public UserUpdateEvent( IEventListener eventListener )
    {
        super( eventListener );
    }

    private String updatedUserLogin;
    
    public String getUpdatedUserLogin()
    {
        return updatedUserLogin;
    }
    
    public void setUpdatedUserLogin( String updatedUserLogin )
    {
        this.updatedUserLogin = updatedUserLogin;
    }
    
    
}
