package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * A user's display name has been set or changed.
 *
 */
public class UserDisplayNameEvent extends AdminEvent {

    /**
     * userName is its own field, not the inherited login, so getLogin returns null unless setLogin
     * is also called. Both names stay null until set.
     */
    private String userName;
    private String displayName;

    public UserDisplayNameEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName The userName to set.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return Returns the displayName.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @param displayName The displayName to set.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
