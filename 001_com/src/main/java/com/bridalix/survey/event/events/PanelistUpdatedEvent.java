package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * Something in some panelist has been updated
 *
 */
public class PanelistUpdatedEvent extends SurveyEvent {

    /**
     * Only the panelist id and the inherited surveyId are carried. What changed is not recorded in
     * the event.
     */
    private long panelistId;

    public PanelistUpdatedEvent(IEventListener aEventListener) {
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
