/*
 * Carries the Ajax login request fields: login name, language, a plain or encrypted password, and
 * a flag confirming that an existing session may be replaced. Struts fills them from request
 * parameters through plain setters. Unlike AdminActionForm.setAction, no value here is encoded or
 * checked.
 */
package com.bridalix.survey.view.admin;

import org.apache.struts.action.ActionForm;

public class AdminAjaxActionForm extends ActionForm {

  private static final long serialVersionUID = -1811496089215440857L;

  private String action;

  private String loginName;

  private String userLanguage;

  private String password;

  private String encryptedPassword;

  /**
   * Defaults to false, so replacing a session needs the request to set it explicitly.
   */
  private boolean confirmReplaceSession;

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getLoginName() {
    return loginName;
  }

  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }

  public String getUserLanguage() {
    return userLanguage;
  }

  public void setUserLanguage(String userLanguage) {
    this.userLanguage = userLanguage;
  }

  public void setConfirmReplaceSession(boolean confirmReplaceSession) {
    this.confirmReplaceSession = confirmReplaceSession;
  }

  public boolean getConfirmReplaceSession() {
    return confirmReplaceSession;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setEncryptedPassword(String encryptedPassword) {
    this.encryptedPassword = encryptedPassword;
  }

  public String getEncryptedPassword() {
    return encryptedPassword;
  }

}
