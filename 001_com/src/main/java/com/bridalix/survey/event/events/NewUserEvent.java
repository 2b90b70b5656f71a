/*
 * Admin event naming a created user by newUserId and newUserLogin. These are kept apart from the
 * acting user's id and login that AdminEvent holds.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class NewUserEvent extends AdminEvent {
    private long newUserId;
    private String newUserLogin;

    public String getNewUserLogin() {
    	return newUserLogin;
    }
    
    public void setNewUserLogin(String newUserLogin) {
    	this.newUserLogin = newUserLogin;
    }
    
    public NewUserEvent(IEventListener listener) {
        super(listener);
    }

    public void setNewUserId(long newUserId) {
        this.newUserId = newUserId;
    }

    public long getNewUserId() {
        return newUserId;
    }
}
