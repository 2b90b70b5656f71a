/*
 * Holds the data of a survey language list screen as a plain bean extending AdminActionForm. It
 * carries the survey id and a separate translation survey id, a language list with a selected
 * language and language code, and survey and translation URLs. It also holds translation styling,
 * the translator's name and email, an email subject and message with hidden copies, an email-on
 * flag, a last-updated text, a poll flag and a delete confirmation message. Each getter returns
 * exactly what its setter last stored.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class LanguageListForm extends AdminActionForm
{
  private long surveyId;
  private boolean isPoll;
  /**
   * Kept apart from surveyId; nothing in this class links the two ids.
   */
  private long translationSurveyId;
  /**
   * A raw list whose element type is set by the caller; the setter stores the caller's reference,
   * not a copy.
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
   * Explicitly false, which matches the Java default for an unset boolean field.
   */
  private boolean emailMessageOn = false;
  private String subject;
  /**
   * Kept as a String, so any formatting it has comes from the code that sets it.
   */
  private String lastUpdated;
  /**
   * The hidden subject and message are fields of their own. Setting subject or emailMessage leaves
   * them untouched, and the other way round.
   */
  private String messageHidden;
  private String subjectHidden;
  private String confirmDeleteLanguageMessage;
  
  /**
   * These constants equal the property names selectLanguage and translatorEmail, so other code can
   * name those two fields without repeating the literal. Renaming either property means updating
   * its constant as well.
   */
  public static final String FIELD_SELECTED_LANGUAGE = "selectLanguage";
  public static final String FIELD_TRANSLATOR_EMAIL = "translatorEmail";

  public ArrayList getLanguages() {
    return languages;
  }
    
  public void setLanguages(ArrayList languages) {
    this.languages = languages;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }
  
  public String getLanguageCode() {
    return languageCode;
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }
  
  public String getSurveyLanguage() {
    return surveyLanguage;
  }

  /**
   * Assigns the value passed as sl directly, behaving like the other setters.
   */
  public void setSurveyLanguage(String sl) {
    surveyLanguage = sl;
  }
  
  public String getSurveyUrl() {
    return surveyUrl;
  }

  public void setSurveyUrl(String surveyUrl) {
    this.surveyUrl = surveyUrl;
  }
  
  public String getTranslationCSS() {
    return translationCSS;
  }

  public void setTranslationCSS(String translationCSS) {
    this.translationCSS = translationCSS;
  }
  
  public String getTranslatorEmail() {
    return translatorEmail;
  }

  public String getTranslatorName() {
    return translatorName;
  }
  
  public void setTranslatorEmail(String translatorEmail) {
    this.translatorEmail = translatorEmail;
  }

  public void setTranslatorName(String translatorName) {
    this.translatorName = translatorName;
  }

  public String getSelectLanguage() {
    return selectLanguage;
  }

  public void setSelectLanguage(String selectLanguage) {
    this.selectLanguage = selectLanguage;
  }

  public String getEmailMessage() {
    return emailMessage;
  }

  public void setEmailMessage(String emailMessage) {
    this.emailMessage = emailMessage;
  }
  
  public boolean getEmailMessageOn() {
    return emailMessageOn;
  }

  public void setEmailMessageOn(boolean emailMessageOn) {
    this.emailMessageOn = emailMessageOn;
  }

  public String getTranslationSurveyUrl() {
    return translationSurveyUrl;
  }

  public void setTranslationSurveyUrl(String translationSurveyUrl) {
    this.translationSurveyUrl = translationSurveyUrl;
  }

  public String getTranslatorUrl() {
    return translatorUrl;
  }

  public void setTranslatorUrl(String translatorUrl) {
    this.translatorUrl = translatorUrl;
  }

  public String getConfirmDeleteLanguageMessage() {
    return confirmDeleteLanguageMessage;
  }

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
   * Because the accessors are named getIsPoll and setIsPoll, the bean property is isPoll.
   */
  public boolean getIsPoll() {
    return isPoll;
  }

  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }
}
