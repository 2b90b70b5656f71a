/*
 * Carries request input and page data between Struts and PublishAction. surveyId selects the
 * survey for every action, interviewerPos and newInterviewerEmail carry the delete and add inputs,
 * and publishLinks, interviewers and disableNewInterviewer are filled by PublishAction for the
 * views.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Implements the action form corresponding to Survey publishing admin tasks.
 */
public class PublishForm extends AdminActionForm
{
    /**
     * Names the newInterviewerEmail property served by the getter and setter below.
     */
    public static final String FIELD__NEW_INTERVIEWER_EMAIL = "newInterviewerEmail";

    /**
     * Read by PublishAction.execute before dispatch and by each handler to load the survey.
     */
    long surveyId;
    boolean isPoll;
    ArrayList publishLinks;
    ArrayList interviewers;
    /**
     * Set to true by PublishAction.loadInterviewers when the interviewer table reaches capacity.
     */
    boolean disableNewInterviewer;

    /*******************************************************/
    /* Helper attributes                                   */
    /*******************************************************/

    // Position of the interviewer to delete in 0-based index
    int interviewerPos = -1;

    // Telephone interviews: email address for the new interviewer
    String newInterviewerEmail;

    /*******************************************************/
    /* Getters/setters for actions                         */
    /*******************************************************/

    public int getInterviewerPos()
    {
        return interviewerPos;
    }

    /**
     * Any negative value makes deleteInterviewer leave the survey unchanged.
     */
    public void setInterviewerPos(int interviewerPos)
    {
        this.interviewerPos = interviewerPos;
    }

    public String getNewInterviewerEmail()
    {
        return newInterviewerEmail;
    }

    /**
     * Stored as entered; PublishAction trims it when checking validity and again before saving.
     */
    public void setNewInterviewerEmail(String newInterviewerEmail)
    {
        this.newInterviewerEmail = newInterviewerEmail;
    }

    /*******************************************************/
    /* Getters/setters for forms                           */
    /*******************************************************/


    public boolean getIsPoll()
    {
        return isPoll;
    }

    public void setIsPoll(boolean isPoll)
    {
        this.isPoll = isPoll;
    }

    public long getSurveyId()
    {
        return surveyId;
    }

    public void setSurveyId(long surveyId)
    {
        this.surveyId = surveyId;
    }

    public ArrayList getPublishLinks()
    {
        return publishLinks;
    }

    public void setPublishLinks(ArrayList publishLinks)
    {
        this.publishLinks = publishLinks;
    }

    public ArrayList getInterviewers()
    {
        return interviewers;
    }

    /**
     * Receives the TableBean that PublishAction.loadInterviewers builds.
     */
    public void setInterviewers(ArrayList interviewers)
    {
        this.interviewers = interviewers;
    }

    public boolean getDisableNewInterviewer()
    {
        return disableNewInterviewer;
    }

    public void setDisableNewInterviewer(boolean disableNewInterviewer)
    {
        this.disableNewInterviewer = disableNewInterviewer;
    }
}
