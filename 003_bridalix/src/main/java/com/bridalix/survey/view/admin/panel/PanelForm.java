/*
 * Holds summary values for a panel page: the panel id, panelist and attribute counts, portal URL,
 * sign-up survey state, and profile survey id and ticket. Every member is a plain property with no
 * logic linking them, so each must be set by whoever fills the form. Unset numbers read 0, flags
 * false and strings null.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;

public class PanelForm extends AdminActionForm {
	
	private long panelId;
	private int noOfPanelists;
	private int noOfAttributes;
	private String panelPortalUrl;
	private boolean isSignUpSurveyValid;
	private long profileSurveyId;
	private String profileTicket;

	// ## Is sign up survey valid ##
	
	public boolean getIsSignUpSurveyValid() {
		
		// The get prefix makes the JavaBeans property name isSignUpSurveyValid rather than
		// signUpSurveyValid.
		return isSignUpSurveyValid;
	}
	
	public void setIsSignUpSurveyValid(boolean isSignUpSurveyValid) {
		
		this.isSignUpSurveyValid = isSignUpSurveyValid;
	}
    
	// ## Panel id ##
	
	public long getPanelId() {
		
		return panelId;
	}

	public void setPanelId(long panelId) {
		
		this.panelId = panelId;
	}
	
	// ## No of panelists ##
	
	public int getNoOfPanelists() {
		
		return noOfPanelists;
	}

	public void setNoOfPanelists(int noOfPanelists) {
		
		this.noOfPanelists = noOfPanelists;
	}
	
	// ## Panel portal url ##
	
	public String getPanelPortalUrl() {
		
		return panelPortalUrl;
	}
	
	public void setPanelPortalUrl(String panelPortalUrl) {
		
		this.panelPortalUrl = panelPortalUrl;
	}
	
	// ## Profile survey id ##
	
	public long getProfileSurveyId() {
		
		return profileSurveyId;
	}

	public void setProfileSurveyId(long profileSurveyId) {
		
		this.profileSurveyId = profileSurveyId;
	}
	
	// ## No of attributes ##
	
	public int getNoOfAttributes() {
		
		return noOfAttributes;
	}

	public void setNoOfAttributes(int noOfAttributes) {
		
		this.noOfAttributes = noOfAttributes;
	}
	
	// ## Profile ticket ##
	
	public String getProfileTicket() {
		
		return profileTicket;
	}
	
	public void setProfileTicket(String profileTicket) {
		
		this.profileTicket = profileTicket;
	}
}
