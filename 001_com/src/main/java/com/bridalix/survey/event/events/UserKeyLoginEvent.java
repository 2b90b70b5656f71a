package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * User Key Login event.
 */
public class UserKeyLoginEvent extends AdminEvent {

    /**
     * userKey and loginName are separate from the inherited userId and login. Setting one pair
     * leaves the other at 0 or null.
     */
    private long userKey;
    private String loginName;

    public UserKeyLoginEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @param aUserKey The userKey to set.
     */
    public void setUserKey(long aUserKey) {
        userKey = aUserKey;
    }

    /**
     * @return Returns the userKey.
     */
    public long getUserKey() {
        return userKey;
    }

    /**
     * @return Returns the loginName.
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * @param aLoginName The loginName to set.
     */
    public void setLoginName(String aLoginName) {
        this.loginName = aLoginName;
    }
}
