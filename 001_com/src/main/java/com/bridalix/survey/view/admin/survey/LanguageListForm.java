/*
 * Carries the state of a survey's language-list admin page as a plain form bean. It holds survey
 * and translation-survey ids, the language list and current selection, several URLs and
 * translationCSS, translator details, and an email subject and message with hidden counterparts.
 * Every accessor stores or returns its field without checks, so null and empty values pass through
 * unchanged.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class LanguageListForm extends AdminActionForm {

    /**
     * These two constants spell exactly the property names selectLanguage and translatorEmail, so
     * renaming either field without its constant breaks any lookup by these names.
     */
    public static final String FIELD_SELECTED_LANGUAGE = "selectLanguage";
    public static final String FIELD_TRANSLATOR_EMAIL = "translatorEmail";
    private long surveyId;
    private boolean isPoll;
	/**
	 * A second survey id kept apart from surveyId; neither setter touches the other.
	 */
	private long translationSurveyId;
	/**
	 * The setter keeps the caller's list by reference, so later changes to that list show through
	 * getLanguages.
	 */
	private ArrayList languages;
	private String languageCode;
	private String selectLanguage;
	private String surveyLanguage;
	private String surveyUrl;
	private String translationSurveyUrl;
	private String translatorUrl;
	private String translationCSS;
	private String translatorEmail;
	private String translatorName;
	private String emailMessage;
	/**
	 * Starts false on every new form until setEmailMessageOn is called.
	 */
	private boolean emailMessageOn = false;
	private String subject;
	/**
	 * Held as text, not a number, so whatever format the setter receives is what getLastUpdated
	 * returns.
	 */
	private String lastUpdated;
	/**
	 * The hidden message and subject are separate from emailMessage and subject; setting one pair
	 * never changes the other.
	 */
	private String messageHidden;
	private String subjectHidden;
	private String confirmDeleteLanguageMessage;

	/**
	 * @return Returns the languages.
	 */
	public ArrayList getLanguages() {
		return languages;
	}
	/**
	 * @param languages The languages to set.
	 */
	public void setLanguages(ArrayList languages) {
		this.languages = languages;
	}

	/**
	 * Returns 0 on a new form until setSurveyId is called.
	 */
	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String string) {
		languageCode = string;
	}

	public String getSurveyLanguage() {
		return surveyLanguage;
	}

	public void setSurveyLanguage(String string) {
		surveyLanguage = string;
	}

	public String getSurveyUrl() {
		return surveyUrl;
	}

	public void setSurveyUrl(String string) {
		surveyUrl = string;
	}

	public String getTranslationCSS() {
		return translationCSS;
	}

	public void setTranslationCSS(String string) {
		translationCSS = string;
	}
	/**
	 * @return Returns the translatorEmail.
	 */
	public String getTranslatorEmail() {
		return translatorEmail;
	}
	/**
	 * @return Returns the translatorName.
	 */
	public String getTranslatorName() {
		return translatorName;
	}

	/**
	 * @param translatorEmail The translatorEmail to set.
	 */
	public void setTranslatorEmail(String translatorEmail) {
		this.translatorEmail = translatorEmail;
	}
	/**
	 * @param translatorName The translatorName to set.
	 */
	public void setTranslatorName(String translatorName) {
		this.translatorName = translatorName;
	}
	/**
	 * @return Returns the selectLanguage.
	 */
	public String getSelectLanguage() {
		return selectLanguage;
	}
	/**
	 * @param selectLanguage The selectLanguage to set.
	 */
	public void setSelectLanguage(String selectLanguage) {
		this.selectLanguage = selectLanguage;
	}
	/**
	 * @return Returns the emailMessage.
	 */
	public String getEmailMessage() {
		return emailMessage;
	}
	/**
	 * @param translatorMessage The emailMessage to set.
	 */
	public void setEmailMessage(String translatorMessage) {
		this.emailMessage = translatorMessage;
	}
	/**
	 * @return Returns the emailMessageOn.
	 */
	public boolean getEmailMessageOn() {
		return emailMessageOn;
	}
	/**
	 * @param emailMessageOn The emailMessageOn to set.
	 */
	public void setEmailMessageOn(boolean emailMessageOn) {
		this.emailMessageOn = emailMessageOn;
	}
	/**
	 * @return Returns the translationSurveyUrl.
	 */
	public String getTranslationSurveyUrl() {
		return translationSurveyUrl;
	}
	/**
	 * @param translationSurveyUrl The translationSurveyUrl to set.
	 */
	public void setTranslationSurveyUrl(String translationSurveyUrl) {
		this.translationSurveyUrl = translationSurveyUrl;
	}
	/**
	 * @return Returns the translatorUrl.
	 */
	public String getTranslatorUrl() {
		return translatorUrl;
	}
	/**
	 * @param translatorUrl The translatorUrl to set.
	 */
	public void setTranslatorUrl(String translatorUrl) {
		this.translatorUrl = translatorUrl;
	}
	/**
	 * @return Returns the confirmDeleteLanguageMessage.
	 */
	public String getConfirmDeleteLanguageMessage() {
		return confirmDeleteLanguageMessage;
	}
	/**
	 * @param confirmDeleteLanguageMessage The confirmDeleteLanguageMessage to set.
	 */
	public void setConfirmDeleteLanguageMessage(String confirmDeleteLanguageMessage) {
		this.confirmDeleteLanguageMessage = confirmDeleteLanguageMessage;
	}
	public long getTranslationSurveyId() {
		return translationSurveyId;
	}
	public void setTranslationSurveyId(long translationSurveyId) {
		this.translationSurveyId = translationSurveyId;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	/**
	 * getMessageHidden and getSubjectHidden return null until their setters run, as do all the
	 * String and list fields here.
	 */
	public String getMessageHidden() {
		return messageHidden;
	}
	public String getSubjectHidden() {
		return subjectHidden;
	}
	public void setMessageHidden(String messageHidden) {
		this.messageHidden = messageHidden;
	}
	public void setSubjectHidden(String subjectHidden) {
		this.subjectHidden = subjectHidden;
	}
	public String getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	/**
	 * Named getIsPoll, so JavaBeans introspection exposes the property as isPoll, not poll, and
	 * pages must refer to it by that name; it is false until set.
	 */
	public boolean getIsPoll() {
		return isPoll;
	}
	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}
}
