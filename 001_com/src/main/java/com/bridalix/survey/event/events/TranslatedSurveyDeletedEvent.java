/*
 * An admin event carrying a language code, a parent survey id and a survey id, each set through
 * its own setter after construction.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class TranslatedSurveyDeletedEvent extends AdminEvent
{
    public TranslatedSurveyDeletedEvent( IEventListener eventListener )
    {
        super( eventListener );
    }

    private String languageCode;

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode( String languageCode )
    {
        this.languageCode = languageCode;
    }

    /**
     * Independent of surveyId; nothing here ties the two values together, and both default to 0.
     */
    private long parentSurveyId;
    public long getParentSurveyId()
    {
        return parentSurveyId;
    }

    public void setParentSurveyId( long parentSurveyId )
    {
        this.parentSurveyId = parentSurveyId;
    }

    private long surveyId;
    
    public long getSurveyId() {
        return surveyId;
    }
    
    public void setSurveyId( long surveyId )
    {
        this.surveyId = surveyId;
    }
}
