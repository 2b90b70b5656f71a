/*
 * An admin event carrying five values for a deleted user: a numeric id and four strings (email,
 * login, memo and name). Each value is set through its own setter after construction. Until then
 * the strings stay null and the id stays 0, and each getter simply returns what was set.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class UserDeletedEvent extends AdminEvent
{
    public UserDeletedEvent( IEventListener eventListener )
    {
        super( eventListener );
    }


    private String deletedUserEmail;

    public void setDeletedUserEmail( String deletedUserEmail )
    {
        this.deletedUserEmail = deletedUserEmail;
    }

    /**
     * Reads as 0 if setDeletedUserId is never called.
     */
    private long deletedUserId;

    public void setDeletedUserId( long deletedUserId )
    {
        this.deletedUserId = deletedUserId;
    }

    private String deletedUserLogin;

    public void setDeletedUserLogin( String deletedUserLogin )
    {
        this.deletedUserLogin = deletedUserLogin;
    }

    private String deletedUserMemo;

    public void setDeletedUserMemo( String deletedUserMemo )
    {
        this.deletedUserMemo = deletedUserMemo;
    }

    private String deletedUserName;

    public void setDeletedUserName( String deletedUserName )
    {
        this.deletedUserName = deletedUserName;
    }

    /**
     * The getters are grouped after all the setters; each one returns its field unchanged, which
     * may be null.
     */
    public String getDeletedUserEmail( )
    {
        return deletedUserEmail;
    }

    public long getDeletedUserId( )
    {
        return deletedUserId;
    }

    public String getDeletedUserLogin( )
    {
        return deletedUserLogin;
    }

    public String getDeletedUserMemo( )
    {
        return deletedUserMemo;
    }

    public String getDeletedUserName( )
    {
        return deletedUserName;
    }
}
