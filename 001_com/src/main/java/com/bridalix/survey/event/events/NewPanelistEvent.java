package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

/**
 * A new panelist is generated.
 *
 */
public class NewPanelistEvent extends SurveyEvent {

    /**
     * This class extends SurveyEvent, so it carries an inherited surveyId but no userId or login.
     */
    private long panelistId;

    public NewPanelistEvent(IEventListener aEventListener) {
        super(aEventListener);
    }

    /**
     * @param aPanelistId The panelistId to set.
     */
    public void setPanelistId(long aPanelistId) {
        panelistId = aPanelistId;
    }

    /**
     * @return Returns the panelistId.
     */
    public long getPanelistId() {
        return panelistId;
    }
}
