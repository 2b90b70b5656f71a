/*
 * Survey-side event carrying only a respondent id, which reads zero until setRespondentId is
 * called after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class RespondentCompleteEvent extends SurveyEvent {
    /** The id of the respondent. */
    private long respondentId;

    public RespondentCompleteEvent(IEventListener listener) {
        super(listener);
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }

    public long getRespondentId() {
        return respondentId;
    }
}
