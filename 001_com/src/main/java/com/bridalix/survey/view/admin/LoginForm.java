/*
 * Holds the values of the login page: the typed password, the encrypted password, the URL to go to
 * after login, and a login action. The login name lives in the superclass and is set through
 * setLoginName. LoginAction fills the form from request parameters, reads it during authentication
 * and clears it on logout.
 */
package com.bridalix.survey.view.admin;

/**
 * Form for the login page.
 */

public final class LoginForm extends AdminActionForm {
  /**
   * The login action.
   */

  private String loginAction;

  /** Login password. */

  private String loginPassword;

  /**
   * URL used after the login.
   */

  private String loginUrl;

  /**
   * Encrypted password value.
   */

  private String loginEncryptedPassword;

  /**
   * Sets the password.
   * 
   * @param loginPassword The password to set.
   */

  public void setLoginPassword(String loginPassword) {
    this.loginPassword = loginPassword;
  }

  /**
   * Sets the url value.
   * 
   * @param loginUrl
   *          The loginUrl to set.
   */

  public void setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  /**
   * @return Returns the loginUrl.
   */

  public String getLoginUrl() {
    return loginUrl;
  }

  /**
   * @return The password field
   */

  public String getLoginPassword() {
    return loginPassword;
  }

  /**
   * The login page always uses the simple layout.
   * 
   * @return true
   */

  public boolean getIsSimpleLayout() {
    // Always true, so any check of getIsSimpleLayout on this form takes the simple-layout branch.
    return true;
  }

  /**
   * Sets the password, name and URL to empty strings; the encrypted password and the login action
   * keep their values.
   */
  public void reset() {
    setLoginPassword("");
    setLoginName("");
    setLoginUrl("");
  }

  public String getLoginEcryptedPassword() {
    return loginEncryptedPassword;
  }

  public void setLoginEcryptedPassword(String loginEncryptedPassword) {
    this.loginEncryptedPassword = loginEncryptedPassword;
  }

  public String getLoginAction() {
    return loginAction;
  }

  public void setLoginAction(String loginAction) {
    this.loginAction = loginAction;
  }
}
