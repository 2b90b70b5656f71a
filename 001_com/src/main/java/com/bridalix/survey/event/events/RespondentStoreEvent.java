/*
 * Survey-side event describing one store of a respondent: its id plus two flags, telling whether
 * this was the initial store and whether it was done fully.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class RespondentStoreEvent extends SurveyEvent {
    /** The id of the respondent. */
    private long respondentId;

    /**
     * Both flags default to false, so a flag the sender never sets reads as false.
     */
    private boolean initialStore;
    private boolean wasFullyStored;
    
    public boolean isInitialStore() {
		return initialStore;
	}

	public void setInitialStore(boolean initialStore) {
		this.initialStore = initialStore;
	}

	public boolean wasFullyStored() {
		return wasFullyStored;
	}

	public void setWasFullyStored(boolean wasFullyStored) {
		this.wasFullyStored = wasFullyStored;
	}

	public RespondentStoreEvent(IEventListener listener) {
        super(listener);
    }

    public long getRespondentId() {
        return respondentId;
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }
}
