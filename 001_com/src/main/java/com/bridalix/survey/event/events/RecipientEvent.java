/*
 * Admin event that carries one recipient id, which stays 0 until setRecipientId runs; the listener
 * goes to the AdminEvent constructor.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * RecipientEvent.
 */
public class RecipientEvent extends AdminEvent {

    private long recipientId;

    public RecipientEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    public long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }
}
