/*
 * Holds the survey id, the display name and the seventeen upload texts that
 * SurveyUploadTextsAction copies between the page and the survey's TextBundle. Every field has a
 * plain getter and setter that store and return the value unchanged, with no trimming, defaulting
 * or null handling. An empty or missing text is therefore caught only later, by the action's
 * validateTexts.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * <p>
 * Form bean for Survey Upload texts.
 * </p>
 */
public class SurveyUploadTextsForm extends AdminActionForm
{
    // Fields //////////////////////////////////////////////////////////////////

    private long surveyId;
    /**
     * The name is set from the survey's session owner by the action's loadSurveyTexts. The action
     * uses it in log messages and in the page header.
     */
    private String surveyName;
    /**
     * The seventeen text fields stay null until bound from the request or loaded from the bundle.
     * A null value fails the action's isNullOrEmpty check in the same way as an empty string.
     */
    private String surveyUploadDenied;
    private String surveyUploadImageName;
    private String surveyUploadFileNotFound;
    private String surveyUploadImagesOnly;
    private String surveyUploadTooBig;
    private String surveyUploadSelectTitle;
    private String surveyUploadSelectHelp;
    private String surveyUploadSelectLabel;
    private String surveyUploadButtonSelect;
    private String surveyUploadButtonUpload;
    private String surveyUploadButtonClose;
    private String surveyUploadButtonStart;
    private String surveyUploadButtonBack;
    private String surveyUploadNewTitle;
    private String surveyUploadNewHelp;
    private String surveyUploadNewImage;
    private String surveyUploadNewName;

    // Form accessors / mutators ///////////////////////////////////////////////

    //
    // Accessors
    //

    public long getSurveyId()
    {
        // The id is 0 when never set. The action uses it for access checks, survey lookup and the
        // redirect parameter.
        return surveyId;
    }

    public String getSurveyName()
    {
        return surveyName;
    }

    public String getSurveyUploadButtonBack()
    {
        // The texts are returned exactly as stored; the action's save path writes each one
        // straight into the TextBundle.
        return surveyUploadButtonBack;
    }

    public String getSurveyUploadButtonClose()
    {
        return surveyUploadButtonClose;
    }

    public String getSurveyUploadButtonSelect()
    {
        return surveyUploadButtonSelect;
    }

    public String getSurveyUploadButtonStart()
    {
        return surveyUploadButtonStart;
    }

    public String getSurveyUploadButtonUpload()
    {
        return surveyUploadButtonUpload;
    }

    public String getSurveyUploadDenied()
    {
        return surveyUploadDenied;
    }

    public String getSurveyUploadFileNotFound()
    {
        return surveyUploadFileNotFound;
    }

    public String getSurveyUploadImageName()
    {
        return surveyUploadImageName;
    }

    public String getSurveyUploadImagesOnly()
    {
        return surveyUploadImagesOnly;
    }

    public String getSurveyUploadNewHelp()
    {
        return surveyUploadNewHelp;
    }

    public String getSurveyUploadNewImage()
    {
        return surveyUploadNewImage;
    }

    public String getSurveyUploadNewName()
    {
        return surveyUploadNewName;
    }

    public String getSurveyUploadNewTitle()
    {
        return surveyUploadNewTitle;
    }

    public String getSurveyUploadSelectHelp()
    {
        return surveyUploadSelectHelp;
    }

    public String getSurveyUploadSelectLabel()
    {
        return surveyUploadSelectLabel;
    }

    public String getSurveyUploadSelectTitle()
    {
        return surveyUploadSelectTitle;
    }

    public String getSurveyUploadTooBig()
    {
        return surveyUploadTooBig;
    }

    //
    // Mutators
    //

    public void setSurveyId(long id)
    {
        // The id is stored without range checks; its validity is only tested by the action's
        // access checks.
        surveyId = id;
    }

    public void setSurveyName(String surveyName)
    {
        this.surveyName = surveyName;
    }

    public void setSurveyUploadButtonBack(String surveyUploadButtonBack)
    {
        // Each setter takes the value as given, so leading or trailing blanks survive into the
        // saved bundle.
        this.surveyUploadButtonBack = surveyUploadButtonBack;
    }

    public void setSurveyUploadButtonClose(String surveyUploadButtonClose)
    {
        this.surveyUploadButtonClose = surveyUploadButtonClose;
    }

    public void setSurveyUploadButtonSelect(String surveyUploadButtonSelect)
    {
        this.surveyUploadButtonSelect = surveyUploadButtonSelect;
    }

    public void setSurveyUploadButtonStart(String surveyUploadButtonStart)
    {
        this.surveyUploadButtonStart = surveyUploadButtonStart;
    }

    public void setSurveyUploadButtonUpload(String surveyUploadButtonUpload)
    {
        this.surveyUploadButtonUpload = surveyUploadButtonUpload;
    }

    public void setSurveyUploadDenied(String surveyUploadDenied)
    {
        this.surveyUploadDenied = surveyUploadDenied;
    }

    public void setSurveyUploadFileNotFound(String surveyUploadFileNotFound)
    {
        this.surveyUploadFileNotFound = surveyUploadFileNotFound;
    }

    public void setSurveyUploadImageName(String surveyUploadImageName)
    {
        this.surveyUploadImageName = surveyUploadImageName;
    }

    public void setSurveyUploadImagesOnly(String surveyUploadImagesOnly)
    {
        this.surveyUploadImagesOnly = surveyUploadImagesOnly;
    }

    public void setSurveyUploadNewHelp(String surveyUploadNewHelp)
    {
        this.surveyUploadNewHelp = surveyUploadNewHelp;
    }

    public void setSurveyUploadNewImage(String surveyUploadNewImage)
    {
        this.surveyUploadNewImage = surveyUploadNewImage;
    }

    public void setSurveyUploadNewName(String surveyUploadNewName)
    {
        this.surveyUploadNewName = surveyUploadNewName;
    }

    public void setSurveyUploadNewTitle(String surveyUploadNewTitle)
    {
        this.surveyUploadNewTitle = surveyUploadNewTitle;
    }

    public void setSurveyUploadSelectHelp(String surveyUploadSelectHelp)
    {
        this.surveyUploadSelectHelp = surveyUploadSelectHelp;
    }

    public void setSurveyUploadSelectLabel(String surveyUploadSelectLabel)
    {
        this.surveyUploadSelectLabel = surveyUploadSelectLabel;
    }

    public void setSurveyUploadSelectTitle(String surveyUploadSelectTitle)
    {
        this.surveyUploadSelectTitle = surveyUploadSelectTitle;
    }

    public void setSurveyUploadTooBig(String surveyUploadTooBig)
    {
        this.surveyUploadTooBig = surveyUploadTooBig;
    }
}
