package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * UserLogoutEvent
 */
public class UserLogoutEvent extends AdminEvent {

    /**
     * This is separate from the inherited userId, which stays 0 unless setUserId is also called.
     */
    private long loggedOutUserId;

    public UserLogoutEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @param aId The id of the logged out user.
     */
    public void setLoggedOutUserId(long aId) {
        loggedOutUserId = aId;
    }

    /**
     * @return Returns the loggedOutUserId.
     */
    public long getLoggedOutUserId() {
        return loggedOutUserId;
    }
}
