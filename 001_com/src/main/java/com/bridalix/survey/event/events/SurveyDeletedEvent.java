/*
 * An admin event carrying only a survey id, which reads as 0 until setSurveyId is called after
 * construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class SurveyDeletedEvent extends AdminEvent
{
    public SurveyDeletedEvent( IEventListener eventListener )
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
