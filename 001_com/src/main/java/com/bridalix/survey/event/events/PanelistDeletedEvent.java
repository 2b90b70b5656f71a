package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * A panelist has been deleted.
 *
 */
public class PanelistDeletedEvent extends AdminEvent {

    /**
     * Unlike the panelist events that extend SurveyEvent, this one extends AdminEvent, so it
     * carries userId and login but no surveyId.
     */
    private long panelistId;

    public PanelistDeletedEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @return Returns the panelistId.
     */
    public long getPanelistId() {
        return panelistId;
    }

    /**
     * @param aPanelistId The panelistId to set.
     */
    public void setPanelistId(long aPanelistId) {
        panelistId = aPanelistId;
    }
}
