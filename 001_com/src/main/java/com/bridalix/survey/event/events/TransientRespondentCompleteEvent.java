/*
 * A survey event that adds a respondent id to the inherited survey id. Both are plain longs that
 * read as 0 until their setters run.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class TransientRespondentCompleteEvent extends SurveyEvent
{
    public TransientRespondentCompleteEvent( IEventListener eventListener )
    {
        super( eventListener );
    }


    private long respondentId;

    public void setRespondentId( long respondentId )
    {
        this.respondentId = respondentId;
    }

    public long getRespondentId( )
    {
        return respondentId;
    }
}
