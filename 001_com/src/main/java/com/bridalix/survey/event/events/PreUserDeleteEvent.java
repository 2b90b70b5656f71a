/*
 * Admin event naming the user to be deleted by deletedUserId. This field is apart from the acting
 * user's id in AdminEvent.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class PreUserDeleteEvent extends AdminEvent {
    private long deletedUserId;

    public PreUserDeleteEvent(IEventListener listener) {
        super(listener);
    }

    public void setDeletedUserId(long deletedUserId) {
        this.deletedUserId = deletedUserId;
    }

    public long getDeletedUserId() {
        return deletedUserId;
    }
}
