/*
 * Base event for survey activity that extends Event directly rather than AdminEvent. It holds a
 * survey id, defaulting to 0, which its subclasses inherit.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.IEventListener;

public class SurveyEvent extends Event
{
    public SurveyEvent( IEventListener eventListener )
    {
        super( eventListener );
    }


    private long surveyId;

    public void setSurveyId( long surveyId )
    {
        this.surveyId = surveyId;
    }

    public long getSurveyId( )
    {
        return surveyId;
    }
}
