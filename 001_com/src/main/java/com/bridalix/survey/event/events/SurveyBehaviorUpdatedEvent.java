/*
 * An admin event carrying a survey's id and name. Both are set through setters after construction
 * and read as 0 and null until then; the listener goes straight to AdminEvent's constructor.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class SurveyBehaviorUpdatedEvent extends AdminEvent
{
    public SurveyBehaviorUpdatedEvent( IEventListener eventListener )
    {
        super( eventListener );
    }


    /**
     * Reads as 0 until setSurveyId is called.
     */
    private long surveyId;

    public void setSurveyId( long surveyId )
    {
        this.surveyId = surveyId;
    }

    public long getSurveyId( )
    {
        return surveyId;
    }
    
    private String surveyName;
    
    public String getSurveyName()
    {
        return surveyName;
    }
    
    public void setSurveyName( String surveyName )
    {
        this.surveyName = surveyName;
    }
    
}
