/*
 * Holds one survey's save-and-return settings while they move between the edit page and
 * SurveySaveReturnAction, which fills it from the survey with copySurveyToForm, checks it in
 * append and writes it back on save. Every member is a plain getter or setter with no checks, so
 * the required-field rules live in the action.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

public class SurveySaveReturnForm extends AdminActionForm {
  /**
   * Stays 0 until set; the action uses it to fetch the survey on every request.
   */
  private long surveyId;
  private String surveyName;
  /**
   * Reads false until set; its getter uses the is prefix, so the bean property is
   * saveReturnEnabled.
   */
  private boolean saveReturnEnabled;
  private String saveReturnButtonLabel;
  /**
   * Label and image are alternatives: the action's validation accepts the pair when either one is
   * non-empty.
   */
  private String saveReturnButtonImage;
  /**
   * The remaining seven texts are each required by the action's validation, and each pairs with
   * one TextBundle value of the survey.
   */
  private String saveReturnEmailLabel;
  private String saveReturnSendButtonLabel;
  private String saveReturnLinkSentMsg;
  private String saveReturnInvalidEmailMsg;
  private String saveReturnEmailSubject;
  private String saveReturnEmailBody;
  private String saveReturnHelpMsg;

  public String getSaveReturnButtonImage() {
    return saveReturnButtonImage;
  }
  
  public String getSaveReturnButtonLabel() {
    return saveReturnButtonLabel;
  }
  
  public String getSaveReturnEmailBody() {
    return saveReturnEmailBody;
  }

  public String getSaveReturnEmailLabel() {
    return saveReturnEmailLabel;
  }
  
  public String getSaveReturnEmailSubject() {
    return saveReturnEmailSubject;
  }
  
  public boolean isSaveReturnEnabled() {
    return saveReturnEnabled;
  }
  
  public String getSaveReturnHelpMsg() {
    return saveReturnHelpMsg;
  }

  public String getSaveReturnInvalidEmailMsg() {
    return saveReturnInvalidEmailMsg;
  }
  
  public String getSaveReturnLinkSentMsg() {
    return saveReturnLinkSentMsg;
  }

  public String getSaveReturnSendButtonLabel() {
    return saveReturnSendButtonLabel;
  }
  
  public long getSurveyId() {
    return surveyId;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public void setSaveReturnButtonImage(String saveReturnButtonImage) {
    this.saveReturnButtonImage = saveReturnButtonImage;
  }
  
  public void setSaveReturnButtonLabel(String saveReturnButtonLabel) {
    this.saveReturnButtonLabel = saveReturnButtonLabel;
  }

  public void setSaveReturnEmailBody(String saveReturnEmailBody) {
    this.saveReturnEmailBody = saveReturnEmailBody;
  }
  
  public void setSaveReturnEmailLabel(String saveReturnEmailLabel) {
    this.saveReturnEmailLabel = saveReturnEmailLabel;
  }

  public void setSaveReturnEmailSubject(String saveReturnEmailSubject) {
    this.saveReturnEmailSubject = saveReturnEmailSubject;
  }

  public void setSaveReturnEnabled(boolean saveReturnEnabled) {
    this.saveReturnEnabled = saveReturnEnabled;
  }

  /**
   * The parameter name differs from the field, but the property stays saveReturnHelpMsg, matching
   * its getter.
   */
  public void setSaveReturnHelpMsg(String saveReturnHelpMessage) {
    this.saveReturnHelpMsg = saveReturnHelpMessage;
  }
  
  public void setSaveReturnInvalidEmailMsg(String saveReturnInvalidEmailMsg) {
    this.saveReturnInvalidEmailMsg = saveReturnInvalidEmailMsg;
  }

  public void setSaveReturnLinkSentMsg(String saveReturnLinkSentMsg) {
    this.saveReturnLinkSentMsg = saveReturnLinkSentMsg;
  }

  public void setSaveReturnSendButtonLabel(String saveReturnSendButtonLabel) {
    this.saveReturnSendButtonLabel = saveReturnSendButtonLabel;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }
}
