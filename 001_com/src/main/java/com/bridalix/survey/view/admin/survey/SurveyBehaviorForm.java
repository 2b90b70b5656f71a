package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * This class stores information from/to the survey behavior input form of the
 * web-based administration utility.
 * @see AdminActionForm
 */
public class SurveyBehaviorForm extends AdminActionForm {
	/**
	 * All fields start at the Java defaults of 0, false or null until a setter is called. No
	 * setter here checks, trims or converts its value.
	 */
	private long   surveyId;
	private String surveyName;

    /**
     * The getIsCluster/setIsCluster pair makes the bean property name isCluster, not cluster.
     * Struts binds request parameters by property name, so renaming the pair changes the parameter
     * it accepts.
     */
    private boolean isCluster;

	//back button properties
	private boolean backButtonOn;

	/** Survey customId text property. */
	private String customId;
    
    // Change e-mail settings.
    private String fromEmail;
    /**
     * The sender name and address are stored as entered; nothing in this form checks their format.
     */
    private String fromName;

	/** Survey survey/poll max responses value. */
	private String maxResponses;
	/** Survey survey/poll max responses value - a validated integer value. */
	private int    maxResponsesValidated;

	/** Max allowed file upload size. */
	private String maxUploadSize;    
	/** Max allowed file upload size - a validated long value corresponding to 
	 * the number of bytes of that size. */
	private long   maxUploadSizeValidated;
	
	//multiple submissions section -------------------------------------------
	
	private boolean multipleSubmissions;		
	/**
	 * Each int type code sits next to a list of options. Nothing here checks that the code is one
	 * of the listed options. The code is also kept when multipleSubmissions is false, since the
	 * form does not tie the two together.
	 */
	private int  multipleSubmissionsCheckType;	
	/**
	 * Option lists are held by reference. A setter keeps the caller's own list and the getter
	 * returns that same list, so later changes to it show up here. A list that was never set is
	 * null.
	 */
	private ArrayList multipleSubmissionCheckOptions;
	
	//prevent multiple submissions -------------------------------------------
	
	private boolean preventMethodCookie; //boolean - prevention method on/off
	/**
	 * Cookie, IP and invitee prevention are independent flags; any combination, including none,
	 * can be stored.
	 */
	private boolean preventMethodIP;
	private boolean preventMethodInvitee;
    
    /** Survey/poll redirect address. */
	private String  redirectAddress;
	/**
	 * redirectAfter and redirectAddress are set separately, and neither setter looks at the other.
	 */
	private int redirectAfter;
	/** Available redirect conditions. */
	private ArrayList redirectOptions;

	/** Save the filled response section. */
	private boolean saveAndBack;
	/** Store partial answer values. */
	private boolean storePageResponseOn;
	/** Available values. */
	private ArrayList storeResponsesOptions;
	
	/** Viewer data. -----------------------------------------------------*/
	private boolean storeOPDataOn;
	private boolean uploadImageAllowed;

	//validation section -----------------------------------------------------
	
	private int validationType;
	/**
	 * The label is set on its own, and setValidationType does not update it. The two only agree if
	 * a caller sets both.
	 */
	private String validationTypeLabel;
	private ArrayList validationOptions;
	
	//language settings ------------------------------------------------------ 	
	private String languageCode;
	/**
	 * languageSwitchType is a code stored apart from languageCode and from the switch options; no
	 * setter keeps them consistent.
	 */
	private int languageSwitchType;
	private ArrayList languageSwitchOptions;

	//poll specific settings -------------------------------------------------
	private ArrayList pollActions;//options available for the poll button
	/**
	 * pollActionType and pollResultType are codes kept next to their option lists; nothing here
	 * checks that a code appears in its list.
	 */
	private int pollActionType;	
	private ArrayList pollResultTypes;//options for displaying result
	private int pollResultType;    

	/** @return backButtonOn */
	public boolean getBackButtonOn() {
		return this.backButtonOn;
	}
	/** @return customId */
	public String getCustomId() {
		return this.customId;
	}
	/** @return languageCode */
	public String getLanguageCode() {
		return this.languageCode;
	}
	/** @return languageSwitchType */
	public int getLanguageSwitchType() {
		return this.languageSwitchType;
	}
	/** @return maxResponses */
	public String getMaxResponses() {
		return this.maxResponses;
	}
	/** @return maxUploadSize */
	public String getMaxUploadSize() {
		return this.maxUploadSize;
	}
	/** @return multipleSubmissions */
	public boolean getMultipleSubmissions() {
		return this.multipleSubmissions;
	}
	/** @return multipleSubmissionsCheckType */
	public int getMultipleSubmissionsCheckType() {
		return this.multipleSubmissionsCheckType;
	}
	/** @return preventMethodCookie */
	public boolean getPreventMethodCookie() {
		return this.preventMethodCookie;
	}
	/** @return preventMethodInvitee */
	public boolean getPreventMethodInvitee() {
		return this.preventMethodInvitee;
	}
	/** @return preventMethodIP */
	public boolean getPreventMethodIP() {
		return this.preventMethodIP;
	}
	/** @return redirectAddress */
	public String getRedirectAddress() {
		return this.redirectAddress;
	}
	/** @return redirectAfter */
	public int getRedirectAfter() {
		return this.redirectAfter;
	}
	/** @return saveAndBack */
	public boolean getSaveAndBack() {
		return this.saveAndBack;
	}
	/** @return storeOPDataOn */
	public boolean getStoreOPDataOn() {
		return this.storeOPDataOn;
	}
	/** @return storePageResponseOn */
	public boolean getStorePageResponseOn() {
		return this.storePageResponseOn;
	}
	/** @return surveyId */
	public long getSurveyId() {
		return this.surveyId;
	}
	/** @return surveyName */
	public String getSurveyName() {
		return this.surveyName;
	}
	/** @return uploadImageAllowed */
	public boolean getUploadImageAllowed() {
		return this.uploadImageAllowed;
	}
	/** @return validationType */
	public int getValidationType() {
		return this.validationType;
	}
	/** @param backButtonOn backButtonOn */
	public void setBackButtonOn(boolean backButtonOn) {
		this.backButtonOn = backButtonOn;
	}
	/** @param customId customId */
	public void setCustomId(String customId) {
		this.customId = customId;
	}
	/** @param languageCode languageCode */
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	/** @param languageSwitchType languageSwitchType */
	public void setLanguageSwitchType(int languageSwitchType) {
		this.languageSwitchType = languageSwitchType;
	}
	/** @param maxResponses maxResponses */
	public void setMaxResponses(String maxResponses) {
		this.maxResponses = maxResponses;
	}
	/** @param maxUploadSize maxUploadSize */
	public void setMaxUploadSize(String maxUploadSize) {
		this.maxUploadSize = maxUploadSize;
	}
	/** @param multipleSubmissions multipleSubmissions */
	public void setMultipleSubmissions(boolean multipleSubmissions) {
		this.multipleSubmissions = multipleSubmissions;
	}
	/** 
	 * @param multipleSubmissionsCheckType multipleSubmissionsCheckType
	 */
	public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) {
		this.multipleSubmissionsCheckType = multipleSubmissionsCheckType;
	}
	/** @param preventMethodCookie preventMethodCookie */
	public void setPreventMethodCookie(boolean preventMethodCookie) {
		this.preventMethodCookie = preventMethodCookie;
	}
	/** @param preventMethodInvitee preventMethodInvitee */
	public void setPreventMethodInvitee(boolean preventMethodInvitee) {
		this.preventMethodInvitee = preventMethodInvitee;
	}
	/** @param preventMethodIP preventMethodIP */
	public void setPreventMethodIP(boolean preventMethodIP) {
		this.preventMethodIP = preventMethodIP;
	}
	/** @param redirectAddress redirectAddress */
	public void setRedirectAddress(String redirectAddress) {
		this.redirectAddress = redirectAddress;
	}
	/** @param redirectAfter redirectAfter */
	public void setRedirectAfter(int redirectAfter) {
		this.redirectAfter = redirectAfter;
	}
	/** @param saveAndBack saveAndBack */
	public void setSaveAndBack(boolean saveAndBack) {
		this.saveAndBack = saveAndBack;
	}
	/** @param storeOPDataOn storeOPDataOn */
	public void setStoreOPDataOn(boolean storeOPDataOn) {
		this.storeOPDataOn = storeOPDataOn;
	}
	/** @param storePageResponseOn storePageResponseOn */
	public void setStorePageResponseOn(boolean storePageResponseOn) {
		this.storePageResponseOn = storePageResponseOn;
	}
	/** @param surveyId surveyId */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	/** @param surveyName surveyName */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	/** @param uploadImageAllowed uploadImageAllowed */
	public void setUploadImageAllowed(boolean uploadImageAllowed) {
		this.uploadImageAllowed = uploadImageAllowed;
	}
	/** @param validationType validationType */
	public void setValidationType(int validationType) {
		this.validationType = validationType;
	}
	/** @return maxResponsesValidated */
	public int getMaxResponsesValidated() {
		return this.maxResponsesValidated;
	}
	/** @param maxResponsesValidated maxResponsesValidated */
	public void setMaxResponsesValidated(int maxResponsesValidated) {
		// Kept apart from the maxResponses text: setMaxResponses never updates this value, and it
		// stays 0 until set.
		this.maxResponsesValidated = maxResponsesValidated;
	}
	/** @return maxUploadSizeValidated */
	public long getMaxUploadSizeValidated() {
		return this.maxUploadSizeValidated;
	}
	/** @param maxUploadSizeValidated maxUploadSizeValidated */
	public void setMaxUploadSizeValidated(long maxUploadSizeValidated) {
		// Not derived from maxUploadSize. Changing the text leaves this byte count as it was until
		// this setter is called.
		this.maxUploadSizeValidated = maxUploadSizeValidated;
	}
	/** @return redirectOptions */
	public ArrayList getRedirectOptions() {
		return this.redirectOptions;
	}
	/** @param redirectOptions redirectOptions */
	public void setRedirectOptions(ArrayList redirectOptions) {
		this.redirectOptions = redirectOptions;
	}
	/** @return multipleSubmissionCheckOptions */
	public ArrayList getMultipleSubmissionCheckOptions() {
		return this.multipleSubmissionCheckOptions;
	}
	/** @param multipleSubmissionCheckOptions multipleSubmissionCheckOptions */
	public void setMultipleSubmissionCheckOptions(ArrayList multipleSubmissionCheckOptions) {
		this.multipleSubmissionCheckOptions = multipleSubmissionCheckOptions;
	}
	/** @return validationOptions */
	public ArrayList getValidationOptions() {
		return this.validationOptions;
	}
	/** @param validationOptions validationOptions */
	public void setValidationOptions(ArrayList validationOptions) {
		this.validationOptions = validationOptions;
	}
	/** @return storeResponsesOptions */
	public ArrayList getStoreResponsesOptions() {
		return this.storeResponsesOptions;
	}
	/** @param storeResponsesOptions storeResponsesOptions */
	public void setStoreResponsesOptions(ArrayList storeResponsesOptions) {
		this.storeResponsesOptions = storeResponsesOptions;
	}
	/** @return fromEmail */
    public String getFromEmail() {
        return this.fromEmail;
    }
    /** @return fromName */
    public String getFromName() {
        return this.fromName;
    }
	/** @param fromEmail fromEmail */
    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }
    /** @param fromName fromName */
    public void setFromName(String fromName) {
        this.fromName = fromName;
    }
	/** @return languageSwitchOptions */
	public ArrayList getLanguageSwitchOptions() {
		return this.languageSwitchOptions;
	}
	/** @param languageSwitchOptions languageSwitchOptions */
	public void setLanguageSwitchOptions(ArrayList languageSwitchOptions) {
		this.languageSwitchOptions = languageSwitchOptions;
	}
	/** @return validationTypeLabel */
	public String getValidationTypeLabel() {
		return this.validationTypeLabel;
	}
	/** @param validationTypeLabel validationTypeLabel */
	public void setValidationTypeLabel(String validationTypeLabel) {
		this.validationTypeLabel = validationTypeLabel;
	}
	/** @return pollActions */
	public ArrayList getPollActions() {
		return this.pollActions;
	}
	/** @param pollActions pollActions */
	public void setPollActions(ArrayList pollActions) {
		this.pollActions = pollActions;
	}
	/** @return pollActionType */
	public int getPollActionType() {
		return this.pollActionType;
	}
	/** @param pollActionType pollActionType */
	public void setPollActionType(int pollActionType) {
		this.pollActionType = pollActionType;
	}
	/** @return pollResultType */
	public int getPollResultType() {
		return this.pollResultType;
	}
	/** @param pollResultType pollResultType */
	public void setPollResultType(int pollResultType) {
		this.pollResultType = pollResultType;
	}
	/** @return pollResultTypes */
	public ArrayList getPollResultTypes() {
		return this.pollResultTypes;
	}
	/** @param pollResultTypes pollResultTypes */
	public void setPollResultTypes(ArrayList pollResultTypes) {
		this.pollResultTypes = pollResultTypes;
	}
	/** @return isCluster */
	public boolean getIsCluster() {
		return this.isCluster;
	}
	/** @param isCluster isCluster */
	public void setIsCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}
}
