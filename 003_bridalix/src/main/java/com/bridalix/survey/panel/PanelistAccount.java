/*
 * Mutable holder for one panelist account, with a no-argument constructor and a getter and setter
 * per field; nothing is checked, so null strings and zero ids are stored and returned as given.
 */
package com.bridalix.survey.panel;

/**
 * The PanelistAccount object contains the login information of a
 * panelist.
 */
public class PanelistAccount {

  /**
   * Stays 0 until setAccountId is called; this class never assigns it on its own.
   */
  private long accountId;
  /**
   * Ties the account to a panel by numeric id only, not by reference.
   */
  private long panelId;
  private long lastLogin;
  private String activationCode;
  private String name;
  /**
   * Returned exactly as it was set; this class neither transforms nor checks it.
   */
  private String password;
  private String email;
  
  public PanelistAccount() {
  }

  public String getEmail() {
    return email;
  }

  public String getName() {
    return name;
  }

  public long getPanelId() {
    return panelId;
  }

  public String getPassword() {
    return password;
  }

  public long getLastLogin() {
    return lastLogin;
  }

  public String getActivationCode() {
    return activationCode;
  }
  
  public long getAccountId() {
    return accountId;
  }
  
  public void setEmail(String email) {
    this.email = email;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPanelId(long panelId) {
    this.panelId = panelId;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setLastLogin(long lastLogin) {
    this.lastLogin = lastLogin;
  }

  public void setActivationCode(String activationCode) {
    this.activationCode = activationCode;
  }
  
  public void setAccountId(long accountId) {
    this.accountId = accountId;
  }

}
