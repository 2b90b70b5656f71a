/*
 * Admin event that holds one account id, read through getAccountId; the id defaults to 0 until
 * setAccountId runs.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * UserAccountEvent.
 */
public class UserAccountEvent extends AdminEvent {
    private long accountId;

    public UserAccountEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

}
