package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

import java.util.HashMap;

/**
 * QuotasReachedEvent
 */
public class QuotasReachedEvent extends SurveyEvent {

    private long respondentId;
    /**
     * This is a raw HashMap, so keys and values are untyped. The map is stored by reference and is
     * null until setResources is called.
     */
    private HashMap resources;

    public QuotasReachedEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @param aRespondentId The respondentId to set.
     */
    public void setRespondentId(long aRespondentId) {
        respondentId = aRespondentId;
    }

    /**
     * @return Returns the respondentId.
     */
    public long getRespondentId() {
        return respondentId;
    }

    /**
     * @param resources The resources to set.
     */
    public void setResources(HashMap resources) {
        this.resources = resources;
    }

    /**
     * @return Returns the resources.
     */
    public HashMap getResources() {
        return resources;
    }
}
