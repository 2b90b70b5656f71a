/*
 * Carries the category screens' state between PanelCategoryAction and its pages: the panel id, the
 * category table rows, the name typed on the add or rename page, and sign-up survey state. Each
 * member is a plain property; the action fills the table and ids from the user's panel and
 * validates categoryName.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class PanelCategoryForm extends AdminActionForm {
	
	// Fields
	public static final String FIELD_CATEGORY_NAME = "categoryName";
        
	/**
	 * Filled from the user's panel by the view handlers and echoed into redirect parameters by the
	 * changing ones.
	 */
	private long panelId;
	private long profileSurveyId;
	private String categoryName;
	private int categoryPos;
	private boolean isSignUpSurveyValid;
	private ArrayList categoryTable;
	
	// ## Category name ##
	
	public String getCategoryName() {
		
		return categoryName;
	}
	
	// ## Category position ##

	public int getCategoryPos() {
		
		return categoryPos;
	}
	
	// ## Category table ##

	public ArrayList getCategoryTable() {
		
		// Raw list returned by reference; the action sets it from TableListGenerator.getGroupRows
		// before forwarding to the list page.
		return categoryTable;
	}
	
	// ## Category name ##

	public void setCategoryName(String categoryName) {
		
		this.categoryName = categoryName;
	}

	// ## Category position ##
	
	public void setCategoryPos(int categoryPos) {
		
		this.categoryPos = categoryPos;
	}
	
	// ## Category table ##

	public void setCategoryTable(ArrayList categoryTable) {
		
		this.categoryTable = categoryTable;
	}

	// ## Panel id ##

	public long getPanelId() {
		
		return panelId;
	}
	
	public void setPanelId(long panelId) {
		
		this.panelId = panelId;
	}
	
	// ## Profile survey id ##

	public long getProfileSurveyId() {
		
		return profileSurveyId;
	}

	public void setProfileSurveyId(long profileSurveyId) {
		
		this.profileSurveyId = profileSurveyId;
	}
	
	// ## Is sign up survey valid ##
	
	public boolean getIsSignUpSurveyValid() {
		
		return isSignUpSurveyValid;
	}

	public void setIsSignUpSurveyValid(boolean isSignUpSurveyValid) {
		
		this.isSignUpSurveyValid = isSignUpSurveyValid;
	}
}
