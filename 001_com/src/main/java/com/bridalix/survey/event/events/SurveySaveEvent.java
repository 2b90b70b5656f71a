/*
 * A survey event that adds a respondent id and a return message to the survey id inherited from
 * SurveyEvent. All three are set through setters after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class SurveySaveEvent extends SurveyEvent
{
    public SurveySaveEvent( IEventListener eventListener )
    {
        super( eventListener );
    }


    /**
     * Defaults to 0 until setRespondentId is called.
     */
    private long respondentId;

    public void setRespondentId( long respondentId )
    {
        this.respondentId = respondentId;
    }

    public long getRespondentId( )
    {
        return respondentId;
    }

    /**
     * Stays null unless setSurveyReturnMessage is called.
     */
    private String surveyReturnMessage;
    
    public String getSurveyReturnMessage()
    {
        return surveyReturnMessage;
    }
    
    public void setSurveyReturnMessage( String surveyReturnMessage )
    {
        this.surveyReturnMessage = surveyReturnMessage;
    }
    
}
