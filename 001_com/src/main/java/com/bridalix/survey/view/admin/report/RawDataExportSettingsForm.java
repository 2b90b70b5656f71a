/*
 * Holds one report's raw data export settings as a Struts form bean. The action fills the ids and
 * names during its checks and copies the document's stored settings into the other fields for
 * display. On save it reads the fields back. The accessors here only store and return values.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.view.admin.AdminActionForm;

public class RawDataExportSettingsForm extends AdminActionForm {

	/**
	 * Set by the action once its checks pass. The handlers use it to reopen the report, and the
	 * page footer uses it together with surveyId.
	 */
	private long reportId;
	private long surveyId;
	/**
	 * Display names from the lookup cache, used in log lines; the page header uses the inherited
	 * resource name instead.
	 */
	private String surveyName;
	private String reportName;
	
	/**
	 * Column include choices, stored on the document as "true" or "false". On save, the three
	 * invitee choices are overwritten when the survey's height value is not 0.
	 */
	private boolean includeAttributes;
	private boolean includeInviteeId;
	private boolean includeInviteeEmail;
	private boolean includeInviteeName;
	/**
	 * Starts as the system character encoding, which is the same fallback the action applies when
	 * a document has no encoding.
	 */
	private String encoding = SystemGlobals.getCharacterEncoding();
	
	/**
	 * Delimiters and their replacements pass to the document unchanged, with no check for empty
	 * values.
	 */
	private String dataDelimiter;
	private String respondentDelimiter;
	private boolean newLineAfterRespondent;
	private String replacementDataDelimiter;
	private String replacementRespondentDelimiter;
	/**
	 * When this is false on save, textEnclosedBy and textEnclosedByReplace are not written, so the
	 * values held here are ignored.
	 */
	private boolean includeTexts;
	private String textEnclosedBy;
	private String textEnclosedByReplace;
	
	/**
	 * Column heading texts, each read and written by the action under its own document key.
	 */
	private String headingRespondentId;
	private String headingStartDate;
	private String headingCompletedDate;
	private String headingLanguageCode;
	private String headingInviteeId;
	private String headingInviteeEmail;
	private String headingInviteeName;
	private String headingQuestion;
	private String headingInText;
	private String headingOption;
	private String headingOther;
	private String headingRow;
	private String headingCol;
	private String headingFreeText;
	/**
	 * Both are 0 on a new form. The action sets them from the document, falling back to 1 and 25
	 * when the stored text is not a number.
	 */
	private int multipleChoiceColumnType;
	private int valueHeadingMaxLength;
	
	/**
	 * True until the action sets it from whether the survey's height value is 0. The save path
	 * does not read it.
	 */
	private boolean invitationsAnonymityOff = true;
	
	public int getMultipleChoiceColumnType() {
		return multipleChoiceColumnType;
	}

	public void setMultipleChoiceColumnType(int multipleChoiceColumnType) {
		this.multipleChoiceColumnType = multipleChoiceColumnType;
	}

	public int getValueHeadingMaxLength() {
		return valueHeadingMaxLength;
	}

	public void setValueHeadingMaxLength(int valueHeadingMaxLength) {
		this.valueHeadingMaxLength = valueHeadingMaxLength;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public long getReportId() {
		return reportId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Boolean properties use get rather than is; JavaBeans accepts this, so the property names
	 * stay includeAttributes and so on.
	 */
	public boolean getIncludeAttributes() {
		return includeAttributes;
	}

	public boolean getIncludeTexts() {
		return includeTexts;
	}

	public boolean getIncludeInviteeEmail() {
		return includeInviteeEmail;
	}

	public boolean getIncludeInviteeId() {
		return includeInviteeId;
	}

	public boolean getIncludeInviteeName() {
		return includeInviteeName;
	}

	public boolean getNewLineAfterRespondent() {
		return newLineAfterRespondent;
	}

	public String getRespondentDelimiter() {
		return respondentDelimiter;
	}

	public String getTextEnclosedBy() {
		return textEnclosedBy;
	}

	public String getTextEnclosedByReplace() {
		return textEnclosedByReplace;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setIncludeAttributes(boolean includeAttributes) {
		this.includeAttributes = includeAttributes;
	}

	public void setIncludeTexts(boolean includeTexts) {
		this.includeTexts = includeTexts;
	}

	public void setIncludeInviteeEmail(boolean includeInviteeEmail) {
		this.includeInviteeEmail = includeInviteeEmail;
	}

	public void setIncludeInviteeId(boolean includeInviteeId) {
		this.includeInviteeId = includeInviteeId;
	}

	public void setIncludeInviteeName(boolean includeInviteeName) {
		this.includeInviteeName = includeInviteeName;
	}

	public void setNewLineAfterRespondent(boolean newLineAfterRespondent) {
		this.newLineAfterRespondent = newLineAfterRespondent;
	}

	public void setRespondentDelimiter(String respondentDelimiter) {
		this.respondentDelimiter = respondentDelimiter;
	}

	public void setTextEnclosedBy(String textEnclosedBy) {
		this.textEnclosedBy = textEnclosedBy;
	}

	public void setTextEnclosedByReplace(String textEnclosedByReplace) {
		this.textEnclosedByReplace = textEnclosedByReplace;
	}

	/**
	 * The only boolean here with an is-prefixed getter; its property name is still
	 * invitationsAnonymityOff.
	 */
	public boolean isInvitationsAnonymityOff() {
		return invitationsAnonymityOff;
	}

	public void setInvitationsAnonymityOff(boolean invitationsAnonymityOff) {
		this.invitationsAnonymityOff = invitationsAnonymityOff;
	}

	public String getHeadingCompletedDate() {
		return headingCompletedDate;
	}

	public String getHeadingInviteeEmail() {
		return headingInviteeEmail;
	}

	public String getHeadingInviteeId() {
		return headingInviteeId;
	}

	public String getHeadingInviteeName() {
		return headingInviteeName;
	}

	public String getHeadingLanguageCode() {
		return headingLanguageCode;
	}

	public String getHeadingQuestion() {
		return headingQuestion;
	}

	public String getHeadingRespondentId() {
		return headingRespondentId;
	}

	public String getHeadingStartDate() {
		return headingStartDate;
	}

	public void setHeadingCompletedDate(String val) {
		headingCompletedDate = val;
	}

	public void setHeadingInviteeEmail(String val) {
		headingInviteeEmail = val;
	}

	public void setHeadingInviteeId(String val) {
		headingInviteeId = val;
	}

	public void setHeadingInviteeName(String val) {
		headingInviteeName = val;
	}

	public void setHeadingLanguageCode(String val) {
		headingLanguageCode = val;
	}

	public void setHeadingQuestion(String val) {
		headingQuestion = val;
	}

	public void setHeadingRespondentId(String val) {
		headingRespondentId = val;
	}

	public void setHeadingStartDate(String val) {
		headingStartDate = val;
	}

	public String getHeadingCol() {
		return headingCol;
	}

	public String getHeadingFreeText() {
		return headingFreeText;
	}

	public String getHeadingInText() {
		return headingInText;
	}

	public String getHeadingRow() {
		return headingRow;
	}

	public void setHeadingCol(String headingCol) {
		this.headingCol = headingCol;
	}

	public void setHeadingFreeText(String headingFreeText) {
		this.headingFreeText = headingFreeText;
	}

	public void setHeadingInText(String val) {
		headingInText = val;
	}

	public void setHeadingRow(String headingRow) {
		this.headingRow = headingRow;
	}

	public String getDataDelimiter() {
		return dataDelimiter;
	}

	public void setDataDelimiter(String dataDelimiter) {
		this.dataDelimiter = dataDelimiter;
	}

	public String getHeadingOption() {
		return headingOption;
	}

	public void setHeadingOption(String val) {
		headingOption = val;
	}

	public String getHeadingOther() {
		return headingOther;
	}

	public void setHeadingOther(String val) {
		headingOther = val;
	}

	public String getReplacementDataDelimiter() {
		return replacementDataDelimiter;
	}

	public void setReplacementDataDelimiter(String replacementDataDelimiter) {
		this.replacementDataDelimiter = replacementDataDelimiter;
	}

	public String getReplacementRespondentDelimiter() {
		return replacementRespondentDelimiter;
	}

	public void setReplacementRespondentDelimiter(String replacementRespondentDelimiter) {
		this.replacementRespondentDelimiter = replacementRespondentDelimiter;
	}
	
	

}
