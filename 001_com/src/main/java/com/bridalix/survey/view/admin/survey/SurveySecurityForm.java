package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for the Survey Security screen in the survey admin pages.
 *
 */

public class SurveySecurityForm extends AdminActionForm {

    // ---- Constants -----------

    public static final String ANONYMITY_OFF = "0";

    /**
     * The anonymity codes are strings, but invitationsAnonymity holds an int. So code "1" is
     * stored in the form as 1.
     */
    public static final String ANONYMITY_PARTLY = "1";

    public static final String ANONYMITY_FULL = "2";

    /**
     * The authentication codes are strings, but authenticationType holds an int. The action
     * compares that int with 1, which requires a non-blank password, and with 3, which is reset to
     * 0 when the stored plugin is not registered.
     */
    public static final String AUTH_NONE =     "0"; // no security

    public static final String AUTH_PASSWORD_FIXED =   "1"; // fixed password

    public static final String AUTH_PASSWORD_ASSIGNED = "2"; // assigned passwords

    public static final String AUTH_PLUGIN = "3"; // authentication plugin

    // --- Form data Fields -------
    private long   surveyId;
    /**
     * Holds one of the AUTH_* codes as an int.
     */
    private int authenticationType;
    /**
     * Runtime class name of the chosen login plugin. It is checked against the registered plugins
     * only when authenticationType is 3.
     */
    private String authPluginClass;
    /**
     * Set by the action from surveyLoginPluginList. setSurveyLoginPluginList does not update it,
     * so both must be set together.
     */
    private boolean authPluginsExists;

    /**
     * Holds PluginSelectBean entries built by the action. It stays null until the action fills it.
     */
    private ArrayList surveyLoginPluginList;

    private int   invitationsAnonymity;
    private boolean multipleSubmissions;
    private int multipleSubmissionsCheckType;
    /**
     * Checked for blankness only when authenticationType is 1. It may be null otherwise.
     */
    private String password;
    private String surveyName;

    // --- Accessors -----------------------------------------------------------

    /**
     * Get the value of the authenticationType field.
     * @return the value of the authenticationType field.
     */
    public int getAuthenticationType() {
        return authenticationType;
    }

    /**
     * Get the value of the authPluginClass field.
     * @return  the value of the authPluginClass field.
     */
    public String getAuthPluginClass() {
        return authPluginClass;
    }

    /**
     * Get the value of the anonymity field.
     * @return the value of the anonymity field.
     */
    public int getInvitationsAnonymity() {
        return invitationsAnonymity;
    }

    /**
     * Get the authPluginsExists field
     * @return the authPluginsExists field
     */
    public boolean getAuthPluginsExists() {
        return authPluginsExists;
    }

    /**
     * Set the authPluginsExists field
     * @param authPluginsExists - the authPluginsExists field
     */
    public void setAuthPluginsExists(boolean authPluginsExists) {
        this.authPluginsExists = authPluginsExists;
    }

    /**
     * Get the value of the multipleSubmissions field.
     * @return the value of the multipleSubmissions field.
     */
    public boolean isMultipleSubmissions() {
        return multipleSubmissions;
    }

    /**
     * Get the value of the multipleSubmissionsCheckType field.
     * @return the value of the multipleSubmissionsCheckType field.
     */
    public int getMultipleSubmissionsCheckType() {
        return multipleSubmissionsCheckType;
    }

    /**
     * Get the value of the password field.
     * @return the value of the password field.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Get the value of the surveyId field.
     * @return the value of the surveyId field.
     */
    public long getSurveyId() {
        return surveyId;
    }

    /**
     * Set the value of the authenticationType field.
     * @param authenticationType the value of the authenticationType field.
     */
    public void setAuthenticationType(int authenticationType) {
        this.authenticationType = authenticationType;
    }

    /**
     * Set the value of the authPluginClass field.
     * @param authPluginClass the value of the authPluginClass field.
     */
    public void setAuthPluginClass(String authPluginClass) {
        this.authPluginClass = authPluginClass;
    }

    /**
     * Set the value of the anonymity field.
     * @param anonymity the value of the anonymity field.
     */
    public void setInvitationsAnonymity(int anonymity) {
        this.invitationsAnonymity = anonymity;
    }


    /**
     * Set the value of the multipleSubmissions field.
     * @param multipleSubmissions the value of the multipleSubmissions field.
     */
    public void setMultipleSubmissions(boolean multipleSubmissions) {
        this.multipleSubmissions = multipleSubmissions;
    }

    /**
     * Set the value of the multipleSubmissionsCheckType field.
     * @param multipleSubmissionsCheckType the value of the multipleSubmissionsCheckType field.
     */
    public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) {
        this.multipleSubmissionsCheckType = multipleSubmissionsCheckType;
    }

    /**
     * Set the value of the password field.
     * @param password the value of the password field.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set the value of the surveyId field.
     * @param surveyId the value of the surveyId field.
     */
    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public ArrayList getSurveyLoginPluginList() {
        return surveyLoginPluginList;
    }

    public void setSurveyLoginPluginList(ArrayList surveyLoginPluginList) {
        this.surveyLoginPluginList = surveyLoginPluginList;
    }

    public String getSurveyName() {
      return surveyName;
    }

    public void setSurveyName(String surveyName) {
      this.surveyName = surveyName;
    }

}
