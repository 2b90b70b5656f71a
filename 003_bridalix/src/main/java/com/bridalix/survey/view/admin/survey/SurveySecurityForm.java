/*
 * Holds the values of the survey security screen as a Struts form bean. SurveySecurityAction fills
 * it from the survey in populateForm, checks it in validateForm and copies it back to the survey
 * in saveSurveySecurity. The plugin option list and the authPluginsExists flag are set by that
 * action, not by request parameters.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class SurveySecurityForm extends AdminActionForm {

  public final static String ANONYMITY_OFF = "0";
  public final static String ANONYMITY_PARTLY = "1";
  public final static String ANONYMITY_FULL = "2";

  /**
   * These codes match the int values SurveySecurityAction tests on authenticationType. With 1,
   * validateForm requires a password. With 3, populateForm checks the stored plugin class against
   * the registered plugins.
   */
  public final static String AUTH_NONE = "0";
  public final static String AUTH_PASSWORD_FIXED = "1";
  public final static String AUTH_PASSWORD_ASSIGNED = "2";
  public final static String AUTH_PLUGIN = "3";
 
  /**
   * The key every action method reads first; it selects the survey for the access checks and for
   * loading.
   */
  private long surveyId;
  /**
   * populateForm resets this to 0 when it is 3 but the saved plugin class is no longer registered.
   */
  private int authenticationType;
  /**
   * The full class name of the plugin, compared exactly and case-sensitively with the class names
   * of registered plugins.
   */
  private String authPluginClass;
  /**
   * Derived by updateAuthPluginsExists: true only when surveyLoginPluginList is non-null and
   * non-empty. It must be recomputed each time the list is replaced.
   */
  private boolean authPluginsExists;
  /**
   * PluginSelectBean entries built by the action on each view, and built again when validation
   * fails so the re-shown select is not empty.
   */
  private ArrayList surveyLoginPluginList;
  private int invitationsAnonymity;
  private boolean multipleSubmissions;
  private int multipleSubmissionsCheckType;
  /**
   * Required, so it must not be null or empty, when authenticationType is 1.
   */
  private String password;
  private String surveyName;
 
  public int getAuthenticationType() {
    return authenticationType;
  }
 
  public String getAuthPluginClass() {
    return authPluginClass;
  }
 
  public int getInvitationsAnonymity() {
    return invitationsAnonymity;
  }
 
  public boolean getAuthPluginsExists() {
    return authPluginsExists;
  }

  public void setAuthPluginsExists(boolean authPluginsExists) {
    this.authPluginsExists = authPluginsExists;
  }

  public boolean isMultipleSubmissions() {
    return multipleSubmissions;
  }
 
  public int getMultipleSubmissionsCheckType() {
    return multipleSubmissionsCheckType;
  }
 
  public String getPassword() {
    return password;
  }
 
  public long getSurveyId() {
    return surveyId;
  }
 
  public void setAuthenticationType(int authenticationType) {
    this.authenticationType = authenticationType;
  }
 
  public void setAuthPluginClass(String authPluginClass) {
    this.authPluginClass = authPluginClass;
  }
 
  public void setInvitationsAnonymity(int invitationsAnonymity) {
    this.invitationsAnonymity = invitationsAnonymity;
  }
 
  public void setMultipleSubmissions(boolean multipleSubmissions) {
    this.multipleSubmissions = multipleSubmissions;
  }
 
  public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) {
    this.multipleSubmissionsCheckType = multipleSubmissionsCheckType;
  }
 
  public void setPassword(String password) {
    this.password = password;
  }
 
  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  /**
   * Returns the surveyLoginPluginList.
   * @return ArrayList
   */
  public ArrayList getSurveyLoginPluginList() {
    return surveyLoginPluginList;
  }

  /**
   * Sets the surveyLoginPluginList.
   * @param surveyLoginPluginList The surveyLoginPluginList to set
   */
  public void setSurveyLoginPluginList(ArrayList surveyLoginPluginList) {
    this.surveyLoginPluginList = surveyLoginPluginList;
  }
 
  /**
   * @return surveyName
   */
  public String getSurveyName() {
    return surveyName;
  }
 
  /**
   * @param surveyName
   */
  public void setSurveyName(String surveyName) {
    this.surveyName = surveyName;
  }
 
}
