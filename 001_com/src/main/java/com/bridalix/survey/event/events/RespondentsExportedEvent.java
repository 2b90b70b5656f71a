/*
 * Admin event describing an export of respondents from one survey: the survey id, how many
 * respondents were exported and the id of the last one.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class RespondentsExportedEvent extends AdminEvent {
    private long surveyId;
    /**
     * A long count, zero until setRespondentCount runs. Nothing here checks it against the
     * exported ids.
     */
    private long respondentCount;
    private long lastRespondentIdExported;

    public RespondentsExportedEvent(IEventListener listener) {
        super(listener);
    }

    public long getRespondentCount() {
        return respondentCount;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public void setRespondentCount(long respondentCount) {
        this.respondentCount = respondentCount;
    }

    public void setLastRespondentIdExported(long lastRespondentIdExported) {
        this.lastRespondentIdExported = lastRespondentIdExported;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }
}
