/*
 * Holds the values edited on the raw data export settings page, from delimiters, encoding, column
 * headings and include flags to the report and survey ids and names. RawDataExportSettingsAction
 * fills it from the report's options in loadFormFromReport and writes it back in
 * applyFormToReport. Its fields carry no logic of their own: the defaults for empty or unparsable
 * options are supplied by the action, and the form only starts with a system encoding and the
 * anonymity flag set to true.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.view.admin.AdminActionForm;

public class RawDataExportSettingsForm extends AdminActionForm
{
    /**
     * execute sets reportId from the request or from this field and sets surveyId from the loaded
     * report. Every handler then reads reportId from here to reload the report.
     */
    private long     reportId, surveyId;
    private String   surveyName;        // Name of the survey which report uses.
    /**
     * Set by execute from the resource name lookup; the handlers use it only in log messages.
     */
    private String   reportName;        // Name of the report, to be edited.

    private boolean     includeAttributes;
    /**
     * The explicit false matches the Java default for booleans, so this flag starts like the other
     * include flags.
     */
    private boolean     includeMissing = false;
    /**
     * These three invitee flags are forced to "false" on save whenever the survey's invitation
     * anonymity is nonzero, whatever the user sets here.
     */
    private boolean     includeInviteeId;
    private boolean     includeInviteeEmail;
    private boolean     includeInviteeName;
    /**
     * Read at construction, so a new form shows the system encoding before any report is loaded.
     * The action also falls back to this value when the stored option is empty.
     */
    private String      encoding = SystemGlobals.getCharacterEncoding();
    private String      dataDelimiter;
    private String      respondentDelimiter;
    private boolean     newLineAfterRespondent;
    private String      replacementDataDelimiter;
    private String      replacementRespondentDelimiter;
    /**
     * Only when this is true does applyFormToReport store textEnclosedBy and
     * textEnclosedByReplace. When it is false, the previously stored values stay.
     */
    private boolean     includeTexts;
    private String      textEnclosedBy;
    private String      textEnclosedByReplace;
    private String      headingRespondentId;
    private String      headingStartDate;
    private String      headingCompletedDate;
    private String      headingLanguageCode;
    private String      headingInviteeId;
    private String      headingInviteeEmail;
    private String      headingInviteeName;
    private String      headingQuestion;
    private boolean     headingUseQuestionText;
    /**
     * Stored under the option key rd_headingQTextOn1stColOnly, while headingUseQuestionText is
     * stored under rd_headingUseQuestionText.
     */
    private boolean     headingQuestionTextOnFirstColumnOnly;
    private String      headingInText;
    private String      headingOption;
    private String      headingOther;
    private String      headingRow;
    private String      headingCol;
    private String      headingFreeText;
    /**
     * Both ints stay 0 until loadFormFromReport runs. After that they are at least the action's
     * fallbacks, 1 and 25, whenever the stored option is unparsable.
     */
    private int         multipleChoiceColumnType;
    private int         valueHeadingMaxLength;
    /**
     * Starts as true and is overwritten only by loadFormFromReport from the survey.
     * applyFormToReport does not read it and checks the survey directly.
     */
    private boolean     invitationsAnonymityOff = true;

    public int getMultipleChoiceColumnType() {
        return multipleChoiceColumnType;
    }
    public void setMultipleChoiceColumnType( int multipleChoiceColumnType ) {
        this.multipleChoiceColumnType = multipleChoiceColumnType;
    }

    public int getValueHeadingMaxLength() {
        return valueHeadingMaxLength;
    }
    /**
     * No range check is made here; the value is saved as its decimal string under
     * rd_valueHeadingMax.
     */
    public void setValueHeadingMaxLength( int valueHeadingMaxLength ) {
        this.valueHeadingMaxLength = valueHeadingMaxLength;
    }

    /** @return Name of the report, to be edited.
     */
    public String getReportName()
    {
        return reportName;
    }
    /** Sets name of the report, to be edited.
     */
    public void setReportName( String reportName )
    {
        this.reportName = reportName;
    }

    /** @return Returns the reportId.
     */
    public long getReportId()
    {
        return reportId;
    }
    /** @return Returns the surveyId, which report uses.
     */
    public long getSurveyId()
    {
        return surveyId;
    }
    /** @return Name of the survey which report uses.
     */
    public String getSurveyName()
    {
        return surveyName;
    }
    /** @param reportId The reportId to set.
     */
    public void setReportId( long reportId )
    {
        this.reportId = reportId;
    }
    /** @param surveyId The surveyId to set.
     */
    public void setSurveyId( long surveyId )
    {
        this.surveyId = surveyId;
    }
    /** @param surveyName Name of the survey which report uses.
     */
    public void setSurveyName( String surveyName )
    {
        this.surveyName = surveyName;
    }

    public String getEncoding()
    {
        return encoding;
    }
    public boolean getIncludeAttributes()
    {
        return includeAttributes;
    }
    public boolean getIncludeMissing()
    {
        return includeMissing;
    }
    public boolean getIncludeTexts()
    {
        return includeTexts;
    }
    public boolean getIncludeInviteeEmail()
    {
        return includeInviteeEmail;
    }
    public boolean getIncludeInviteeId()
    {
        return includeInviteeId;
    }
    public boolean getIncludeInviteeName()
    {
        return includeInviteeName;
    }
    public boolean getNewLineAfterRespondent()
    {
        return newLineAfterRespondent;
    }
    public String getRespondentDelimiter()
    {
        return respondentDelimiter;
    }
    public String getTextEnclosedBy()
    {
        return textEnclosedBy;
    }
    public String getTextEnclosedByReplace()
    {
        return textEnclosedByReplace;
    }
    /**
     * A null or empty value set here is saved as is. Only on the next load is it replaced by the
     * system encoding.
     */
    public void setEncoding( String encoding )
    {
        this.encoding = encoding;
    }
    public void setIncludeAttributes( boolean includeAttributes )
    {
        this.includeAttributes = includeAttributes;
    }
    public void setIncludeMissing( boolean includeMissing )
    {
        this.includeMissing = includeMissing;
    }
    public void setIncludeTexts( boolean includeTexts )
    {
        this.includeTexts = includeTexts;
    }
    public void setIncludeInviteeEmail( boolean includeInviteeEmail )
    {
        this.includeInviteeEmail = includeInviteeEmail;
    }
    public void setIncludeInviteeId( boolean includeInviteeId )
    {
        this.includeInviteeId = includeInviteeId;
    }
    public void setIncludeInviteeName( boolean includeInviteeName )
    {
        this.includeInviteeName = includeInviteeName;
    }
    public void setNewLineAfterRespondent( boolean newLineAfterRespondent )
    {
        this.newLineAfterRespondent = newLineAfterRespondent;
    }

    public void setRespondentDelimiter( String respondentDelimiter )
    {
        this.respondentDelimiter = respondentDelimiter;
    }
    public void setTextEnclosedBy( String textEnclosedBy )
    {
        this.textEnclosedBy = textEnclosedBy;
    }
    public void setTextEnclosedByReplace( String textEnclosedByReplace )
    {
        this.textEnclosedByReplace = textEnclosedByReplace;
    }

    /**
     * The only boolean accessor here that uses the "is" prefix. It reports true when the survey's
     * invitation anonymity value is 0.
     */
    public boolean isInvitationsAnonymityOff()
    {
        return invitationsAnonymityOff;
    }
    public void setInvitationsAnonymityOff( boolean invitationsAnonymityOff )
    {
        this.invitationsAnonymityOff = invitationsAnonymityOff;
    }
    public String getHeadingCompletedDate()
    {
        return headingCompletedDate;
    }
    public String getHeadingInviteeEmail()
    {
        return headingInviteeEmail;
    }
    public String getHeadingInviteeId()
    {
        return headingInviteeId;
    }
    public String getHeadingInviteeName()
    {
        return headingInviteeName;
    }
    public String getHeadingLanguageCode()
    {
        return headingLanguageCode;
    }
    public String getHeadingQuestion()
    {
        return headingQuestion;
    }
    public String getHeadingRespondentId()
    {
        return headingRespondentId;
    }
    public String getHeadingStartDate()
    {
        return headingStartDate;
    }
    public void setHeadingCompletedDate( String headingCompletedDate )
    {
        this.headingCompletedDate = headingCompletedDate;
    }
    public void setHeadingInviteeEmail( String headingInviteeEmail )
    {
        this.headingInviteeEmail = headingInviteeEmail;
    }
    public void setHeadingInviteeId( String headingInviteeId )
    {
        this.headingInviteeId = headingInviteeId;
    }
    public void setHeadingInviteeName( String headingInviteeName )
    {
        this.headingInviteeName = headingInviteeName;
    }
    public void setHeadingLanguageCode( String headingLanguageCode )
    {
        this.headingLanguageCode = headingLanguageCode;
    }
    public void setHeadingQuestion( String headingQuestion )
    {
        this.headingQuestion = headingQuestion;
    }
    public boolean getHeadingUseQuestionText()
    {
        return headingUseQuestionText;
    }
    /**
     * Persisted as "true" or "false" and parsed back with Utilities.parseBoolean on load.
     */
    public void setHeadingQuestionTextOnFirstColumnOnly( boolean headingQuestionTextOnFirstColumnOnly )
    {
        this.headingQuestionTextOnFirstColumnOnly = headingQuestionTextOnFirstColumnOnly;
    }
    public boolean getHeadingQuestionTextOnFirstColumnOnly()
    {
        return headingQuestionTextOnFirstColumnOnly;
    }
    public void setHeadingUseQuestionText( boolean headingUseQuestionText )
    {
        this.headingUseQuestionText = headingUseQuestionText;
    }
    public void setHeadingRespondentId( String headingRespondentId )
    {
        this.headingRespondentId = headingRespondentId;
    }
    public void setHeadingStartDate( String headingStartDate )
    {
        this.headingStartDate = headingStartDate;
    }
    public String getHeadingCol()
    {
        return headingCol;
    }
    public String getHeadingFreeText()
    {
        return headingFreeText;
    }
    public String getHeadingInText()
    {
        return headingInText;
    }
    public String getHeadingRow()
    {
        return headingRow;
    }
    public void setHeadingCol( String headingCol )
    {
        this.headingCol = headingCol;
    }
    public void setHeadingFreeText( String headingFreeText )
    {
        this.headingFreeText = headingFreeText;
    }
    public void setHeadingInText( String headingInText )
    {
        this.headingInText = headingInText;
    }
    public void setHeadingRow( String headingRow )
    {
        this.headingRow = headingRow;
    }

    public String getDataDelimiter()
    {
        return dataDelimiter;
    }
    /**
     * The value is stored unchanged under rd_dataDelimiter. Its replacement counterpart is stored
     * under rd_replDataDelimiter.
     */
    public void setDataDelimiter( String dataDelimiter )
    {
        this.dataDelimiter = dataDelimiter;
    }
    public String getHeadingOption()
    {
        return headingOption;
    }
    public void setHeadingOption( String headingOption )
    {
        this.headingOption = headingOption;
    }
    public String getHeadingOther()
    {
        return headingOther;
    }
    public void setHeadingOther( String headingOther )
    {
        this.headingOther = headingOther;
    }
    public String getReplacementDataDelimiter()
    {
        return replacementDataDelimiter;
    }
    /**
     * Saved under the shortened key rd_replDataDelimiter, and the respondent counterpart under
     * rd_replRespDelimiter.
     */
    public void setReplacementDataDelimiter( String replacementDataDelimiter )
    {
        this.replacementDataDelimiter = replacementDataDelimiter;
    }
    public String getReplacementRespondentDelimiter()
    {
        return replacementRespondentDelimiter;
    }
    public void setReplacementRespondentDelimiter( String replacementRespondentDelimiter )
    {
        this.replacementRespondentDelimiter = replacementRespondentDelimiter;
    }
}
