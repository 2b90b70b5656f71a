package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * UserLoginEvent.
 */
public class UserLoginEvent extends AdminEvent {

    /**
     * loggedInUserId and userLogin are separate from the inherited userId and login. Setting one
     * pair leaves the other at 0 or null.
     */
    private long loggedInUserId;
    private String userLogin;

    public UserLoginEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the userLogin.
     */
    public String getUserLogin() {
        return userLogin;
    }

    /**
     * @param aUserLogin The user login to set.
     */
    public void setUserLogin(String aUserLogin) {
        this.userLogin = aUserLogin;
    }

    /**
     * @return Returns the loggedInUserId.
     */
    public long getLoggedInUserId() {
        return loggedInUserId;
    }

    /**
     * @param aId The user id to set.
     */
    public void setLoggedInUserId(long aId) {
        this.loggedInUserId = aId;
    }

}
