/*
 * An admin event describing an updated survey: its id and name plus two flags that say whether it
 * is a question library or a panel sign-up survey. Every field is filled by a setter after
 * construction, so unset flags read as false and an unset name as null.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class SurveyUpdatedEvent extends AdminEvent
{
    public SurveyUpdatedEvent( IEventListener eventListener )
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
    
    private String surveyName;
    
    public String getSurveyName()
    {
        return surveyName;
    }
    
    public void setSurveyName( String surveyName )
    {
        this.surveyName = surveyName;
    }

    // Whether the survey is a question library or a panel sign-up survey (the search index
    // leaves those out).
    private boolean questionLibrary;

    /**
     * Set independently of questionLibrary; nothing here stops both flags from being true at once.
     */
    private boolean panelSignupSurvey;

    public void setQuestionLibrary( boolean questionLibrary )
    {
        this.questionLibrary = questionLibrary;
    }

    public boolean isQuestionLibrary()
    {
        return questionLibrary;
    }

    public void setPanelSignupSurvey( boolean panelSignupSurvey )
    {
        this.panelSignupSurvey = panelSignupSurvey;
    }

    public boolean isPanelSignupSurvey()
    {
        return panelSignupSurvey;
    }
}
