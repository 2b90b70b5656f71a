/*
 * A plain mutable holder for a respondent reference: respondent id, survey id, name, value and a
 * type that TYPE_ID or TYPE_CODE can fill. Nothing here checks the type against which fields are
 * set.
 */
package com.bridalix.survey.business;

public class RespondentRef
{

    public static final int TYPE_ID = 1;

    public static final int TYPE_CODE = 2;

    private long respondentId;
    private long surveyId;
    private String name;
    private String value;
    private int type;

    /**
     * Leaves type at 0, which matches neither constant, until setType is called.
     */
    public RespondentRef(long respondentId)
    {
        this.respondentId = respondentId;
    }

    /**
     * Leaves respondentId and surveyId at 0 and name and value null until their setters are
     * called.
     */
    public RespondentRef( int type )
    {
        this.type = type;
    }

    public void setRespondentId(long respondentId)
    {
        this.respondentId = respondentId;
    }

    public void setSurveyId(long surveyId)
    {
        this.surveyId = surveyId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
    public void setType(int type)
    {
        this.type = type;
    }

    public long getRespondentId()
    {
        return respondentId;
    }

    public long getSurveyId()
    {
        return surveyId;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public int getType()
    {
        return type;
    }

}
