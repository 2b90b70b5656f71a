/*
 * Survey-side event carrying a respondent id and a raw HashMap of resources.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

import java.util.HashMap;

public class PreSurveyPageEvent extends SurveyEvent {

    /**
     * Null until setResources. The map reference is stored and handed back as is, so the sender
     * and any listener share one map.
     */
    private HashMap resources;
    private long respondentId;

    public PreSurveyPageEvent(IEventListener listener) {
        super(listener);
    }

    public void setResources(HashMap resources) {
        this.resources = resources;
    }

    public HashMap getResources() {
        return resources;
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }
    
    public long getRespondentId() {
        return respondentId;
    }
}
