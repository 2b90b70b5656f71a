/*
 * Bean for editing a survey's texts together with a language code and translator key. It also
 * carries the survey id and name, flags for up-to-date attributes and a failed save, prebuilt
 * attribute HTML, lists of texts to save and of iterator beans, a last-update timestamp, a
 * question number and a save-and-return flag. Each getter returns what its setter last stored, and
 * unset values stay at 0, false or null.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Used for editing a survey's texts.
 */
public class EditSurveyTextForm extends AdminActionForm
{
  private long surveyId;
  private boolean isPoll;
  private String surveyName;
  private String languageCode;
  private String translatorKey;
  /**
   * From here on the fields have no access modifier, so other classes in this package can read and
   * write them directly without the accessors.
   */
  boolean isAttributesUpToDate;
  boolean isUnsuccessfulSave;
  String surveyAttributesHtml;
  /**
   * Raw lists: their element types are whatever the caller supplies, and the setters keep the
   * caller's reference.
   */
  ArrayList saveTexts;
  /**
   * A plain long value; this class neither interprets nor checks it.
   */
  long lastUpdateTimestamp;
  ArrayList iteratorBeans;
  
  /**
   * Indicates whether the form is being used to save and return.
   */
  boolean saveAndReturn = false;
  int questionNo;
  
  public ArrayList getIteratorBeans() {
    return iteratorBeans;
  }
    
  public void setIteratorBeans(ArrayList iteratorBeans) {
    this.iteratorBeans = iteratorBeans;
  }

  public long getSurveyId() {
    return surveyId;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }
  
  /**
   * Boolean properties use getIs and setIs names, so pages see isAttributesUpToDate,
   * isUnsuccessfulSave and isPoll, while saveAndReturn is read through getSaveAndReturn.
   */
  public boolean getIsAttributesUpToDate() {
    return isAttributesUpToDate;
  }
    
  public void setIsAttributesUpToDate(boolean isAttributesUpToDate) {
    this.isAttributesUpToDate = isAttributesUpToDate;
  }
  
  public String getSurveyAttributesHtml() {
    return surveyAttributesHtml;
  }
    
  public void setSurveyAttributesHtml(String surveyAttributesHtml) {
    this.surveyAttributesHtml = surveyAttributesHtml;
  }

  public String getLanguageCode() {
    return languageCode;
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }
  
  public long getLastUpdateTimestamp() {
    return lastUpdateTimestamp;
  }

  public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
    this.lastUpdateTimestamp = lastUpdateTimestamp;
  }
  
  public String getTranslatorKey() {
    return translatorKey;
  }

  public void setTranslatorKey(String translatorKey) {
    this.translatorKey = translatorKey;
  }
  
  public String getSurveyName() {
    return surveyName;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }
  
  public boolean getSaveAndReturn() {
    return saveAndReturn;
  }

  public void setSaveAndReturn(boolean saveAndReturn) {
    this.saveAndReturn = saveAndReturn;
  }
  
  public int getQuestionNo() {
    return questionNo;
  }

  public void setQuestionNo(int questionNo) {
    this.questionNo = questionNo;
  }
  
  public ArrayList getSaveTexts() {
    return saveTexts;
  }

  public void setSaveTexts(ArrayList saveTexts) {
    this.saveTexts = saveTexts;
  }
  
  public boolean getIsUnsuccessfulSave() {
    return isUnsuccessfulSave;
  }

  public void setIsUnsuccessfulSave(boolean isUnsuccessfulSave) {
    this.isUnsuccessfulSave = isUnsuccessfulSave;
  }
  
  public boolean getIsPoll() {
    return isPoll;
  }

  public void setIsPoll(boolean isPoll) {
    this.isPoll = isPoll;
  }
}
