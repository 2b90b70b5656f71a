/*
 * Holds one survey's behaviour settings for the admin screens as plain bean properties, with no
 * logic beyond storing and returning each value. Fields never set keep Java defaults: null for
 * strings and lists, 0 for numbers, false for flags. Each numeric setting such as max responses is
 * held twice. The String field keeps the raw text and a separate int or long field is "validated",
 * but nothing here converts one into the other, so whoever parses the text must also set the
 * numeric field. The raw ArrayList option lists sit beside the int selections and are stored by
 * reference.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class SurveyBehaviorForm extends AdminActionForm {

	/**
	 * Stays 0 until setSurveyId is called, so a form read before binding refers to no real survey
	 * id.
	 */
	private long surveyId;
	private String surveyName;
	
	private boolean backButtonOn;
	private String customId;
	private String languageCode;
	private int languageSwitchType;
	/**
	 * Kept as text so any input, including blank or non-numeric, can be held and shown again; the
	 * parsed number lives in maxResponsesValidated.
	 */
	private String maxResponses;
	/**
	 * Same raw-text pattern as maxResponses; its parsed counterpart is the long
	 * maxUploadSizeValidated, so sizes past the int range fit there.
	 */
	private String maxUploadSize;
	private boolean multipleSubmissions;
	private int multipleSubmissionsCheckType;
	private boolean preventMethodCookie;
	private boolean preventMethodIP;
	/**
	 * A separate flag from preventMethodIP; setting either one leaves the other unchanged.
	 */
	private boolean preventMethodIPdisabled;
	private boolean preventMethodInvitee;
	private String fromEmail;
	private String fromName;
	private String redirectAddress;
	/**
	 * Any int is accepted; no range is checked here.
	 */
	private int redirectAfter;
	private int redirectType;
	private boolean saveAndBack;
	private boolean storePageResponseOn;
	private boolean storeOPDataOn;
	private boolean uploadImageAllowed;
	private int validationType;
	private int pollActionType;
	private int pollResultType;
	private boolean isCluster;
	
	// for form options
	private ArrayList redirectOptions;
	/**
	 * Raw ArrayList, so element types are unchecked at compile time and readers must cast each
	 * element.
	 */
	private ArrayList multipleSubmissionCheckOptions;
	private ArrayList validationOptions;
	private ArrayList storeResponsesOptions;
	private ArrayList languageSwitchOptions;
	private ArrayList pollActions;
	private ArrayList pollResultTypes;
	
	// for form validation
	private String validationTypeLabel;	
	/**
	 * Written only through setMaxResponsesValidated; changing maxResponses does not update it.
	 */
	private int maxResponsesValidated;
	private long maxUploadSizeValidated;
	
	/**
	 * Boolean getters use the "get" prefix, which JavaBeans introspection also accepts, so the
	 * property name is still "backButtonOn".
	 */
	public boolean getBackButtonOn() {
		return backButtonOn;
	}
	public String getCustomId() {
		return customId;
	}
	public String getLanguageCode() {
		return languageCode;
	}
	public int getLanguageSwitchType() {
		return languageSwitchType;
	}
	public String getMaxResponses() {
		return maxResponses;
	}
	public String getMaxUploadSize() {
		return maxUploadSize;
	}
	public boolean getMultipleSubmissions() {
		return multipleSubmissions;
	}
	public int getMultipleSubmissionsCheckType() {
		return multipleSubmissionsCheckType;
	}
	public boolean getPreventMethodCookie() {
		return preventMethodCookie;
	}
	public boolean getPreventMethodInvitee() {
		return preventMethodInvitee;
	} 	
	public boolean getPreventMethodIP() {
		return preventMethodIP;
	}
	public boolean getPreventMethodIPdisabled() {
		return preventMethodIPdisabled;
	}
	public String getRedirectAddress() {
		return redirectAddress;
	}
	public int getRedirectAfter() {
		return redirectAfter;
	}
	public boolean getSaveAndBack() {
		return saveAndBack;
	}	
	public boolean getStoreOPDataOn() {
		return storeOPDataOn;
	}
	public boolean getStorePageResponseOn() {
		return storePageResponseOn;
	}
	public long getSurveyId() {
		return surveyId;
	}	
	public String getSurveyName() {
		return surveyName;
	}
	public boolean getUploadImageAllowed() {
		return uploadImageAllowed;
	}
	public int getValidationType() {
		return validationType;
	}

	public void setBackButtonOn(boolean b) {
		backButtonOn = b;
	}			
	public void setCustomId(String s) {
		customId = s;
	}
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}	
	public void setLanguageSwitchType(int languageSwitchType) {
		this.languageSwitchType = languageSwitchType;
	}
	/**
	 * Stores the string as given, with no trimming or null check; for example, "abc" is kept
	 * unchanged here.
	 */
	public void setMaxResponses(String maxResponses) {
		this.maxResponses = maxResponses;
	}
	public void setMaxUploadSize(String maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}
	public void setMultipleSubmissions(boolean multipleSubmissions) {
		this.multipleSubmissions = multipleSubmissions;
	}
	public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) {
		this.multipleSubmissionsCheckType = multipleSubmissionsCheckType;
	}
	public void setPreventMethodCookie(boolean preventMethodCookie) {
		this.preventMethodCookie = preventMethodCookie;
	}
	public void setPreventMethodInvitee(boolean preventMethodInvitee) {
		this.preventMethodInvitee = preventMethodInvitee;
	}	
	public void setPreventMethodIP(boolean preventMethodIP) {
		this.preventMethodIP = preventMethodIP;
	}
	public void setPreventMethodIPdisabled(boolean preventMethodIPdisabled) {
		this.preventMethodIPdisabled = preventMethodIPdisabled;
	}
	public void setRedirectAddress(String redirectAddress) {
		this.redirectAddress = redirectAddress;
	}
	public void setRedirectAfter(int redirectAfter) {
		this.redirectAfter = redirectAfter;
	}
	public void setSaveAndBack(boolean saveAndBack) {
		this.saveAndBack = saveAndBack;
	}
	public void setStoreOPDataOn(boolean storeOPDataOn) {
		this.storeOPDataOn = storeOPDataOn;
	}
	public void setStorePageResponseOn(boolean storePageResponseOn) {
		this.storePageResponseOn = storePageResponseOn;
	}
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}	
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}	
	public void setUploadImageAllowed(boolean uploadImageAllowed) {
		this.uploadImageAllowed = uploadImageAllowed;
	}
	public void setValidationType(int validationType) {
		this.validationType = validationType;
	}

	/** 
	 * Used for validation.
	 */
	public int getMaxResponsesValidated() {
		return maxResponsesValidated;
	}
	/**
	 * Not derived from getMaxResponses; the caller keeps the two in step.
	 */
	public void setMaxResponsesValidated(int maxResponsesValidated) {
		this.maxResponsesValidated = maxResponsesValidated;
	}	
	public long getMaxUploadSizeValidated() {
		return maxUploadSizeValidated;
	}	
	public void setMaxUploadSizeValidated(long maxUploadSizeValidated) {
		this.maxUploadSizeValidated = maxUploadSizeValidated;
	}

	// FORM OPTIONS
	public ArrayList getRedirectOptions() {
		// Returns the same list object the setter stored, so changes made through either reference
		// are seen by both; null until set.
		return redirectOptions;
	}
	/**
	 * Assigns the caller's list without copying, so later changes to that list show up in this
	 * form.
	 */
	public void setRedirectOptions(ArrayList redirectTypeOptions) {
		this.redirectOptions = redirectTypeOptions;
	}	
	public ArrayList getMultipleSubmissionCheckOptions() {
		return multipleSubmissionCheckOptions;
	}
	public void setMultipleSubmissionCheckOptions(ArrayList multipleSubmissionCheckOptions) {
		this.multipleSubmissionCheckOptions = multipleSubmissionCheckOptions;
	}
	public ArrayList getValidationOptions() {
		return validationOptions;
	}
	public void setValidationOptions(ArrayList validationOptions) {
		this.validationOptions = validationOptions;
	}
	public ArrayList getStoreResponsesOptions() {
		return storeResponsesOptions;
	}
	public void setStoreResponsesOptions(ArrayList storeResponsesOptions) {
		this.storeResponsesOptions = storeResponsesOptions;
	}	
	
		/**
		 * No format check is done; any string, including null, is kept.
		 */
		public String getFromEmail() {
		return fromEmail;
	}	
	public String getFromName() {
		return fromName;
	}	
	public void setFromEmail(String from) {
		this.fromEmail = from;
	}	
	public void setFromName(String from) {
		this.fromName = from;
	}
	
	public ArrayList getLanguageSwitchOptions() {
		return languageSwitchOptions;
	}
	public void setLanguageSwitchOptions(ArrayList languageSwitchOptions) {
		this.languageSwitchOptions = languageSwitchOptions;
	}		
	public String getValidationTypeLabel() {
		return validationTypeLabel;
	}
	public void setValidationTypeLabel(String validationTypeLabel) {
		this.validationTypeLabel = validationTypeLabel;
	}
	public ArrayList getPollActions() {
		return pollActions;
	}
	public void setPollActions(ArrayList pollActionsOptions) {
		this.pollActions = pollActionsOptions;
	}	
	/**
	 * Independent of the pollActions list; nothing here checks that this value matches any entry
	 * in it.
	 */
	public int getPollActionType() {
		return pollActionType;
	}
	public void setPollActionType(int pollActionType) {
		this.pollActionType = pollActionType;
	}	
	public int getPollResultType() {
		return pollResultType;
	}
	public void setPollResultType(int pollResultType) {
		this.pollResultType = pollResultType;
	}
	/**
	 * Holds the choices, while pollResultType holds a single int; the two are not linked here.
	 */
	public ArrayList getPollResultTypes() {
		return pollResultTypes;
	}
	public void setPollResultTypes(ArrayList pollResultTypesOptions) {
		this.pollResultTypes = pollResultTypesOptions;
	}	
	/**
	 * Because the field and accessors are named isCluster/getIsCluster, the bean property is
	 * "isCluster", not "cluster".
	 */
	public boolean getIsCluster() {
		return isCluster;
	}
	public void setIsCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}
	/**
	 * Any int is stored; nothing here ties it to the entries of redirectOptions.
	 */
	public int getRedirectType() {
		return redirectType;
	}
	public void setRedirectType(int redirectType) {
		this.redirectType = redirectType;
	}
}
