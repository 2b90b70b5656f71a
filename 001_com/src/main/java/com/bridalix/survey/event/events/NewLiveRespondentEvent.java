/*
 * Survey-side event carrying a respondent id and an untyped HashMap of resources.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

import java.util.HashMap;

public class NewLiveRespondentEvent extends SurveyEvent {
    /** The id of the respondent. */
    private long respondentId;
    /**
     * Raw HashMap, null until setResources. The getter and setter pass the same map reference
     * through without copying, so changes one side makes show on the other.
     */
    private java.util.HashMap resources;

    public NewLiveRespondentEvent(IEventListener listener) {
        super(listener);
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }
    
    public long getRespondentId() {
        return respondentId;
    }

    public HashMap getResources() {
    	return resources;
    }
    
    public void setResources(HashMap resources) {
    	this.resources = resources;
    }
}
