/*
 * Struts form bean for the panel portal pages. It holds account fields (login, password, email,
 * names), ids, survey lists, confirmation state and profile preview values. Struts fills it by
 * calling the setter whose bean property name matches each request parameter, and pages read the
 * getters. The FIELD_ constants give the property names of the main input fields. Every accessor
 * only stores or returns its field, with no validation.
 */
package com.bridalix.survey.view.panelPortal;

import java.util.ArrayList;

import org.apache.struts.action.ActionForm;

public class PanelPortalForm extends ActionForm 
{
    /**
     * These strings equal the bean property names of the matching getters, so they can name those
     * fields in messages or lookups.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NEW_NAME = "newName";
	public static final String FIELD_EMAIL = "email";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_LOGIN = "login";
	/**
	 * Ids default to 0 when no parameter supplies them.
	 */
	private long panelId;
	private long pid;
	private String login;
	private String password;
	private String confirmedPassword;
	private String email;
	private String name;
	private String newName;
	private String profileStatusMessage;
	private String confirmMessageKey;
	/**
	 * This class does not override reset, so on a reused form instance a boolean keeps its value
	 * until a request sets it again.
	 */
	private boolean confirmOkOn;
	private String requestedEmail;
	private boolean isUnsubscribed;
	/**
	 * The survey lists are raw ArrayLists whose element type depends on the code that fills them;
	 * they stay null until set.
	 */
	private ArrayList surveyListIncompleted;
	private ArrayList surveyListCompleted;
	private boolean hideNewPanelistLink;
    private String action;
    private String resourceName;
    
    /**
     * These fields and isPreview have package access, so classes in this package can read and
     * write them without going through the accessors.
     */
    long profileSurveyId;
    String profileKey;
    long profilePanelistId;
    String profileTicket;
    
    boolean isPreview;
    private boolean isLoggedIn;
    private String pwChangeRequestKey;
    

    /**
     * Because the getter is named getIsPreview, the bean property is "isPreview", not "preview",
     * and a request parameter must use that name to set it.
     */
    public boolean getIsPreview() {
		return isPreview;
	}

	public void setIsPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getEmail() {
		return email;
	}

	public String getName() {
	    return name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setName(String name) 
	{
	    this.name = name;
	}

	public long getPanelId() {
		return panelId;
	}

	public void setPanelId(long panelId) {
		this.panelId = panelId;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConfirmedPassword() {
		return confirmedPassword;
	}

	public void setConfirmedPassword(String confirmedPassword) {
		this.confirmedPassword = confirmedPassword;
	}

	public ArrayList getSurveyListIncompleted() 
	{
		return surveyListIncompleted;
	}

	public void setSurveyListIncompleted(ArrayList surveyList) 
	{
		this.surveyListIncompleted = surveyList;
	}

	public long getPid() 
	{
		return pid;
	}

	public void setPid(long pid) 
	{
		this.pid = pid;
	}

	public String getProfileStatusMessage() 
	{
		return profileStatusMessage;
	}

	public void setProfileStatusMessage(String statusMessageKey) 
	{
		this.profileStatusMessage = statusMessageKey;
	}

	public boolean getHideNewPanelistLink() 
	{
		return hideNewPanelistLink;
	}

	/**
	 * Stores the argument unchanged into hideNewPanelistLink, so passing true means the link is
	 * hidden.
	 */
	public void setHideNewPanelistLink(boolean newPanelistLinkVisible) 
	{
		this.hideNewPanelistLink = newPanelistLinkVisible;
	}

	public ArrayList getSurveyListCompleted() 
	{
		return surveyListCompleted;
	}

	public void setSurveyListCompleted(ArrayList surveyListCompleted) 
	{
		this.surveyListCompleted = surveyListCompleted;
	}

	public String getConfirmMessageKey() 
	{
		return confirmMessageKey;
	}

	public void setConfirmMessageKey(String confirmMessageKey) 
	{
		this.confirmMessageKey = confirmMessageKey;
	}

	public String getRequestedEmail() 
	{
		return requestedEmail;
	}

	public void setRequestedEmail(String requestedEmail) 
	{
		this.requestedEmail = requestedEmail;
	}

    public String getResourceName()
    {
        return resourceName;
    }

    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

	/**
	 * As with isPreview, the bean property is named "isUnsubscribed".
	 */
	public boolean getIsUnsubscribed()
	{
		return isUnsubscribed;
	}

	public void setIsUnsubscribed(boolean b)
	{
		isUnsubscribed = b;
	}

	public String getNewName() 
	{
		return newName;
	}

	public void setNewName(String newName) 
	{
		this.newName = newName;
	}

	public String getProfileKey() 
	{
		return profileKey;
	}

	public void setProfileKey(String profileKey) 
	{
		this.profileKey = profileKey;
	}

	public long getProfilePanelistId() 
	{
		return profilePanelistId;
	}

	public void setProfilePanelistId(long profilePanelistId) 
	{
		this.profilePanelistId = profilePanelistId;
	}

	public long getProfileSurveyId() 
	{
		return profileSurveyId;
	}

	public void setProfileSurveyId(long profileSurveyId) 
	{
		this.profileSurveyId = profileSurveyId;
	}

	public String getProfileTicket() 
	{
		return profileTicket;
	}

	public void setProfileTicket(String profileTicket) 
	{
		this.profileTicket = profileTicket;
	}

	public boolean getConfirmOkOn() 
	{
		return confirmOkOn;
	}

	public void setConfirmOkOn(boolean confirmOkOn) 
	{
		this.confirmOkOn = confirmOkOn;
	}

	/**
	 * As with isPreview, the bean property is named "isLoggedIn".
	 */
	public boolean getIsLoggedIn()
	{
		return isLoggedIn;
	}

	public void setIsLoggedIn(boolean isLoggedIn)
	{
		this.isLoggedIn = isLoggedIn;
	}

	/** The key of the panelist's password change request (the link of the request e-mail). */
	public String getPwChangeRequestKey()
	{
		return pwChangeRequestKey;
	}

	public void setPwChangeRequestKey(String pwChangeRequestKey)
	{
		this.pwChangeRequestKey = pwChangeRequestKey;
	}
}
