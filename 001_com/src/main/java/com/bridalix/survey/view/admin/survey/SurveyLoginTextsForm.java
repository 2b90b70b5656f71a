/*
 * Carries the survey id, the survey name and nine login-screen texts between the admin page and
 * SurveyLoginTextsAction, which copies the texts to and from a survey's TextBundle. It extends
 * AdminActionForm, which holds the shared admin page state such as the confirm-exit flag. Each
 * field has a plain getter and setter with no checking or conversion. The emptiness checks happen
 * in the action's append method.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

public class SurveyLoginTextsForm extends AdminActionForm {
	
	/**
	 * The action reads this value to load the survey, check rights and build redirect parameters,
	 * and it never sets it. As a primitive long it reads 0 until it is set.
	 */
	private long surveyId;
	/**
	 * populateLoginForm fills this from the survey, and it is read for log lines and the page
	 * header. A submitted value is replaced on view and after a save.
	 */
	private String surveyName;

	/**
	 * These nine texts are the set that populateLoginForm fills and saveSurveyLoginTexts writes
	 * back. Each must be non-empty before a save goes ahead.
	 */
	private String surveyLoginInviteeId;
	private String surveyLoginInviteeKey;
	private String surveyLoginPassword;
	private String surveyLoginRespondentId;
	private String surveyLoginTicket;
	private String surveyLoginButton;
	private String surveyLoginReturnHelp;
	private String surveyLoginPasswordHelp;
	private String surveyLoginInviteeHelp;
	
	public long getSurveyId() {
		return surveyId;
	}

	public String getSurveyLoginButton() {
		return surveyLoginButton;
	}

	public String getSurveyLoginInviteeHelp() {
		return surveyLoginInviteeHelp;
	}

	public String getSurveyLoginInviteeId() {
		return surveyLoginInviteeId;
	}

	public String getSurveyLoginInviteeKey() {
		return surveyLoginInviteeKey;
	}

	public String getSurveyLoginPassword() {
		return surveyLoginPassword;
	}

	public String getSurveyLoginPasswordHelp() {
		return surveyLoginPasswordHelp;
	}

	public String getSurveyLoginRespondentId() {
		return surveyLoginRespondentId;
	}

	public String getSurveyLoginReturnHelp() {
		return surveyLoginReturnHelp;
	}

	public String getSurveyLoginTicket() {
		return surveyLoginTicket;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

	public void setSurveyLoginButton(String string) {
		surveyLoginButton = string;
	}

	public void setSurveyLoginInviteeHelp(String string) {
		surveyLoginInviteeHelp = string;
	}

	public void setSurveyLoginInviteeId(String string) {
		surveyLoginInviteeId = string;
	}

	public void setSurveyLoginInviteeKey(String string) {
		surveyLoginInviteeKey = string;
	}

	public void setSurveyLoginPassword(String string) {
		surveyLoginPassword = string;
	}

	public void setSurveyLoginPasswordHelp(String string) {
		surveyLoginPasswordHelp = string;
	}

	public void setSurveyLoginRespondentId(String string) {
		surveyLoginRespondentId = string;
	}

	public void setSurveyLoginReturnHelp(String string) {
		surveyLoginReturnHelp = string;
	}

	public void setSurveyLoginTicket(String string) {
		surveyLoginTicket = string;
	}

	public void setSurveyName(String string) {
		surveyName = string;
	}
}
