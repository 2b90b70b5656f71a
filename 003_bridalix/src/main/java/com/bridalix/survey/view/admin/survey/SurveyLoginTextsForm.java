package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Action form for editing of the survey login texts.
 */

public class SurveyLoginTextsForm extends AdminActionForm {

	/** The id of the survey. */
	private long surveyId;

	/** The survey name */
	private String surveyName;

	/** text of the survey Login invitee id */
	private String surveyLoginInviteeId;
	
	/** text of the survey Login invitee key */
	private String surveyLoginInviteeKey;

	/** text of the survey Login password */
	private String surveyLoginPassword;

	/** text of the survey Login respondent id */
	private String surveyLoginRespondentId;

	/** text of the survey Login ticket */
	private String surveyLoginTicket;

	/** text of the survey Login Button */
	private String surveyLoginButton;

	/** text of the survey Login Return Help */
	private String surveyLoginReturnHelp;

	/** text of the survey Login Password Help */
	private String surveyLoginPasswordHelp;

	/** text of the survey Login Invitee Help */
	private String surveyLoginInviteeHelp;

	/**
	 * Returns the id of the survey whose texts are being edited.
	 * 
	 * @return the id of the survey.
	 */
	public long getSurveyId() {

		// A long field defaults to 0, so this returns 0 until setSurveyId is called.
		return surveyId;
	}

	/**
	 * @return the surveyLoginButton
	 */
	public String getSurveyLoginButton() {
		// Each of the nine text properties is null until set, either from the request or by
		// loadLoginTexts. Validation rejects null and empty alike.
		return surveyLoginButton;
	}

	/**
	 * @return the surveyLoginInviteeHelp
	 */
	public String getSurveyLoginInviteeHelp() {
		return surveyLoginInviteeHelp;
	}

	/**
	 * @return the surveyLoginInviteeId
	 */
	public String getSurveyLoginInviteeId() {
		return surveyLoginInviteeId;
	}
	
	/**
	 * @return the surveyLoginInviteeKey
	 */
	public String getSurveyLoginInviteeKey() {
		// Named InviteeKey here, while the stored text and its field error key use InviteeIdKey.
		// The action maps between them.
		return surveyLoginInviteeKey;
	}

	/**
	 * @return the surveyLoginPassword
	 */
	public String getSurveyLoginPassword() {
		return surveyLoginPassword;
	}

	/**
	 * @return the surveyLoginPasswordHelp
	 */
	public String getSurveyLoginPasswordHelp() {
		return surveyLoginPasswordHelp;
	}

	/**
	 * @return the surveyLoginRespondentId
	 */
	public String getSurveyLoginRespondentId() {
		return surveyLoginRespondentId;
	}

	/**
	 * @return the surveyLoginReturnHelp
	 */
	public String getSurveyLoginReturnHelp() {
		return surveyLoginReturnHelp;
	}

	/**
	 * @return the surveyLoginTicket
	 */
	public String getSurveyLoginTicket() {
		return surveyLoginTicket;
	}

	/**
	 * @return the surveyName
	 */
	public String getSurveyName() {
		// The action sets this from the survey through loadLoginTexts. It is shown in the page
		// title and in the view log line.
		return surveyName;
	}

	/**
	 * Sets the id of the survey whose texts that are being edited.
	 * 
	 * @param surveyId
	 *            the id of the survey.
	 */
	public void setSurveyId(long surveyId) {

		// The id picks the survey for the access checks, the lock, loading and saving.
		this.surveyId = surveyId;
	}

	/**
	 * @param surveyLoginButton
	 *            the surveyLoginButton to set
	 */
	public void setSurveyLoginButton(String surveyLoginButton) {
		// The setters store the value as given, with no trimming or null check. Required-input
		// checks happen only in the action's validation.
		this.surveyLoginButton = surveyLoginButton;
	}

	/**
	 * @param surveyLoginInviteeHelp
	 *            the surveyLoginInviteeHelp to set
	 */
	public void setSurveyLoginInviteeHelp(String surveyLoginInviteeHelp) {
		this.surveyLoginInviteeHelp = surveyLoginInviteeHelp;
	}

	/**
	 * @param surveyLoginInviteeId
	 *            the surveyLoginInviteeId to set
	 */
	public void setSurveyLoginInviteeId(String surveyLoginInviteeId) {
		this.surveyLoginInviteeId = surveyLoginInviteeId;
	}
	
	/**
	 * @param surveyLoginInviteeKey
	 *            the surveyLoginInviteeKey to set
	 */
	public void setSurveyLoginInviteeKey(String surveyLoginInviteeKey) {
		this.surveyLoginInviteeKey = surveyLoginInviteeKey;
	}

	/**
	 * @param surveyLoginPassword
	 *            the surveyLoginPassword to set
	 */
	public void setSurveyLoginPassword(String surveyLoginPassword) {
		this.surveyLoginPassword = surveyLoginPassword;
	}

	/**
	 * @param surveyLoginPasswordHelp
	 *            the surveyLoginPasswordHelp to set
	 */
	public void setSurveyLoginPasswordHelp(String surveyLoginPasswordHelp) {
		this.surveyLoginPasswordHelp = surveyLoginPasswordHelp;
	}

	/**
	 * @param surveyLoginRespondentId
	 *            the surveyLoginRespondentId to set
	 */
	public void setSurveyLoginRespondentId(String surveyLoginRespondentId) {
		this.surveyLoginRespondentId = surveyLoginRespondentId;
	}

	/**
	 * @param surveyLoginReturnHelp
	 *            the surveyLoginReturnHelp to set
	 */
	public void setSurveyLoginReturnHelp(String surveyLoginReturnHelp) {
		this.surveyLoginReturnHelp = surveyLoginReturnHelp;
	}

	/**
	 * @param surveyLoginTicket
	 *            the surveyLoginTicket to set
	 */
	public void setSurveyLoginTicket(String surveyLoginTicket) {
		this.surveyLoginTicket = surveyLoginTicket;
	}

	/**
	 * @param surveyName
	 *            the surveyName to set
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

}
