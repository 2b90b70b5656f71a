package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents an individual section contained within a survey object. A section is defined as a quick visual delineation within a survey.
 */
public class SurveySection
{
    /**
     * MIN_VALUE marks a field as unset, and getBusinessSection compares against these markers.
     */
    private int sectionIndex = Integer.MIN_VALUE;
    private long surveyId = Long.MIN_VALUE;

    /**
     * The user through which every getter reloads the survey.
     */
    private User2 businessUser;

    /**
     * Only the index, survey ID and user are stored. The section data is fetched again on every
     * getter call.
     */
    protected SurveySection(int sectionIndex, long surveyId, User2
            businessUser)
    {
        this.sectionIndex = sectionIndex;
        this.surveyId = surveyId;
        this.businessUser = businessUser;
    }

    /**
     * Returns the specific value attached to a given attribute
     *
     * @param attributeName
     *            The name of the attribute whose value is to be returned
     * @return The value of the specified attribute or <code>null</code> if the specified key was not found
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public String getCustomAttribute(String attributeName) throws SurveySystemException
    {
        // Each getter reloads the survey and reads the section at sectionIndex. Values therefore
        // reflect the survey's current state, but every call pays for a survey lookup.
        return getBusinessSection().getAttribute(attributeName);
    }

    /**
     * Returns all of the listed attributes and associated values for this section
     *
     * @return All of the listed attributes and associated values for this section
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public HashMap getCustomAttributes() throws SurveySystemException
    {
        return getBusinessSection().getAttributes();
    }

    /**
     * Returns the question number this section starts at
     *
     * @return The question number this section starts at
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public int getFromQuestion() throws SurveySystemException
    {
        return getBusinessSection().getFromQuestion();
    }

    /**
     * Indicates whether the specified section creates a page break
     *
     * @return <code>true</code> if the specified section should be broken into a new page for display, <code>false</code> otherwise
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public boolean getPageBreak() throws SurveySystemException
    {
        return getBusinessSection().getPageBreak();
    }

    public ArrayList getSectionTextList() throws SurveySystemException
    {
        // Returns the section's texts as a list of strings.
        return getBusinessSection().getSectionTexts().toStringList();
    }

    public String getSectionText(int c) throws SurveySystemException
    {
        // c is passed straight to getCellText as the cell index, with no range check here.
        return getBusinessSection().getSectionText(c);
    }

    public long getSectionId() throws SurveySystemException
    {
        // The section's own id, not the sectionIndex given at construction.
        return getBusinessSection().getSectionId();
    }

    /**
     * Returns the section title
     *
     * @return The section title
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public String getTitle() throws SurveySystemException
    {
        return getBusinessSection().getTitle();
    }

    /**
     * Returns the background color for the section title
     *
     * @return The background color for the section title
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public String getTitleBgColor() throws SurveySystemException
    {
        return getBusinessSection().getTitleBgColor();
    }

    /**
     * Returns the font color for the section title
     *
     * @return The font color for the section title
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public String getTitleColor() throws SurveySystemException
    {
        return getBusinessSection().getTitleColor();
    }

    /**
     * Returns the font name for the section title
     *
     * @return The font name for the section title
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public String getTitleFont() throws SurveySystemException
    {
        return getBusinessSection().getTitleFont();
    }

    /**
     * Returns the font size for the section title
     *
     * @return The font size for the section title
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public int getTitleSize() throws SurveySystemException
    {
        return getBusinessSection().getTitleSize();
    }

    /**
     * Indicates whether the section contains randomly displayed question order
     *
     * @return <code>true</code> if the order of the questions in the section should be randomly sorted upon display, <code>false</code> otherwise
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public boolean getRandomQuestionOrder() throws SurveySystemException
    {
        return getBusinessSection().getRandomQuestionOrder();
    }

    /**
     * Returns the question number this section goes to
     *
     * @return The question number this section goes to
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public int getToQuestion() throws SurveySystemException
    {
        return getBusinessSection().getToQuestion();
    }


    /**
     * Indicates whether the section contains the given question number
     *
     * @param questionNumber
     *            The question number to find
     * @return <code>true</code> if the specified question is found within this section, <code>false</code> otherwise
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public boolean containsQuestion(int questionNumber) throws SurveySystemException
    {
        return getBusinessSection().containsQuestion(questionNumber);
    }

    /**
     * Indicates whether this is an introduction section for the survey
     *
     * @return <code>true</code> if this is an introduction section
     * @throws SurveySystemException
     *             Indicates that the operation failed and a plugin exception should be thrown to the calling module
     */
    public boolean isIntroSection() throws SurveySystemException
    {
        return getBusinessSection().isIntroSection();
    }

    /**
     * Returns null when the user is missing. Otherwise a failed survey load surfaces as
     * SurveySystemException, and the section is read with getSectionAt(sectionIndex) without a range
     * check here.
     */
    private com.bridalix.survey.business.SurveySection getBusinessSection() throws SurveySystemException
    {
        if(this.sectionIndex != Long.MIN_VALUE && this.surveyId != Long.MIN_VALUE && this.businessUser != null)
        {
            SurveyProxy s = SurveyManager.getBusinessSurvey(this.businessUser, this.surveyId);
            return s.getSectionAt(this.sectionIndex);
        }

        return null;
    }

}
