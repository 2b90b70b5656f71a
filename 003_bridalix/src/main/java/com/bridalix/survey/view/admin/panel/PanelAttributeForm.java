/*
 * Holds the state of the admin screen for one panel attribute: which panel and attribute it
 * concerns, the attribute's name, label, type, selection settings and panelist flags, plus the
 * lists that feed the screen's choices. Every member is a plain property except
 * setSelectionItemList, which also recomputes selectionItemCount. The count therefore follows the
 * last list given, unless setSelectionItemCount is called after it. Lists are raw ArrayLists,
 * stored and returned by reference, and unset properties keep Java defaults (null, 0, false).
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class PanelAttributeForm extends AdminActionForm {
	
	public static final String FIELD_ATTRIBUTE = null;

	// Fields
	public static final String FIELD_ATTRIBUTE_NAME = "attributeName";
	/**
	 * These field keys name the properties attributeName and selectionItems, in the way
	 * PanelCategoryAction passes its own field key to addFieldError so that a message is tied to
	 * that input.
	 */
	public static final String FIELD_SELECTION_ITEMS = "selectionItems";
	
	/**
	 * Primitive ids read as 0 until their setter runs, so a form that has not been filled reports
	 * panel 0, profile survey 0 and attribute 0.
	 */
	private long panelId;
	private long profileSurveyId;
	private boolean isSignUpSurveyValid;
	/**
	 * Raw list with no declared element type, so readers cast each element; the getter hands out
	 * the same list object the setter received, and changes made through either reference are
	 * shared.
	 */
	private ArrayList attributesTable;
	private String attributeName;
	private boolean denyAttributeEdit;
	private String attributeLabel;
	private long attributeId;
	private int attributePos;
	private String attributeImageUrl;

	// Selection items
	private String selectionItems;
	private ArrayList selectionItemList;
	private int selectionItemCount;
	
	private int categoryPos;
    private int attributeType;
    private int selectionType;
    private int selectionMode;
	
	// Lists
	private ArrayList categoryList;
	private ArrayList attributeTypeList;
	private ArrayList selectionTypeList;
	private ArrayList selectionModeList;
	
	private String datePattern;
	
	private boolean disabledForPanelist;
	private boolean hiddenForPanelist;
	private ArrayList checkboxAttributeList;
	private int dependsOnAttributeId;
	private boolean required;
	
	// ## Date pattern ##
	
	public String getDatePattern() {
		
		return datePattern;
	}
	
	public void setDatePattern(String datePattern) {
		
		this.datePattern = datePattern;
	}
	
	// ## Category list ##
	
	public ArrayList getCategoryList() {
		
		return categoryList;
	}
	
	public void setCategoryList(ArrayList categoryList) {
		
		this.categoryList = categoryList;
	}
	
	// ## Attribute label ##
	
	public String getAttributeLabel() {
		
		return attributeLabel;
	}
	
	// ## Attribute name ##
	
	public String getAttributeName() {
		
		return attributeName;
	}
	
	// ## Attribute type ##

	public int getAttributeType() {
		
		return attributeType;
	}
	
	// ## Category position ##
	
	public int getCategoryPos() {
		
		return categoryPos;
	}
	
	// ## Attribute label ##

	public void setAttributeLabel(String attributeLabel) {
		
		this.attributeLabel = attributeLabel;
	}
	
	// ## Attribute name ##
	
	public void setAttributeName(String attributeName) {
		
		this.attributeName = attributeName;
	}
	
	public void setAttributeType(int attributeType) {
		
		this.attributeType = attributeType;
	}
	
	// ## Category position ##
	
	public void setCategoryPos(int categoryPos) {
		
		this.categoryPos = categoryPos;
	}
	
	// ## Attributes list ##
	
	public ArrayList getAttributesTable() {
		
		return attributesTable;
	}
	
	public void setAttributesTable(ArrayList attributesTable) {
		
		this.attributesTable = attributesTable;
	}
	
	// ## Panel id ##
	
	public long getPanelId() {
		
		return panelId;
	}
	
	public void setPanelId(long panelId) {
		
		this.panelId = panelId;
	}

	// ## Attribute type list ##
	
	public ArrayList getAttributeTypeList() {
		
		return attributeTypeList;
	}
	
	public void setAttributeTypeList(ArrayList attributeTypeList) {
		
		this.attributeTypeList = attributeTypeList;
	}
	
	// ## Selection items ##

	public String getSelectionItems() {
		
		return selectionItems;
	}

	public void setSelectionItems(String selectionItems) {
		
		this.selectionItems = selectionItems;
	}
	
	// ## Selection type list ##

	public ArrayList getSelectionTypeList() {
		
		return selectionTypeList;
	}

	public void setSelectionTypeList(ArrayList selectionTypeList) {
		
		this.selectionTypeList = selectionTypeList;
	}
	
	// ## Selection mode list ##
	
	public ArrayList getSelectionModeList() {
		
		return selectionModeList;
	}

	public void setSelectionModeList(ArrayList selectionModeList) {
		
		this.selectionModeList = selectionModeList;
	}
	
	// ## Selection type ##
	
	public int getSelectionType() {
		
		return selectionType;
	}

	public void setSelectionType(int selectionType) {
		
		this.selectionType = selectionType;
	}
	
	// ## Selection mode ##
	
	public int getSelectionMode() {
		
		return selectionMode;
	}

	public void setSelectionMode(int selectionMode) {
		
		this.selectionMode = selectionMode;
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
		
		// With the get prefix the JavaBeans property name is isSignUpSurveyValid, whereas
		// isRequired and isHiddenForPanelist below expose the properties required and
		// hiddenForPanelist.
		return isSignUpSurveyValid;
	}

	public void setIsSignUpSurveyValid(boolean isSignUpSurveyValid) {
		
		this.isSignUpSurveyValid = isSignUpSurveyValid;
	}

	// ## Deny attribute edit ##

	public boolean getDenyAttributeEdit() {
		
		return denyAttributeEdit;
	}
	
	public void setDenyAttributeEdit(boolean denyAttributeEdit) {
		
		this.denyAttributeEdit = denyAttributeEdit;
	}

	// ## Attribute id ##
	
	public long getAttributeId() {
		
		return attributeId;
	}

	public void setAttributeId(long attributeId) {
		
		this.attributeId = attributeId;
	}
	
	// ## Attribute position ##
	
	public int getAttributePos() {
		
		return attributePos;
	}

	public void setAttributePos(int attributePos) {
		
		this.attributePos = attributePos;
	}
	
	// ## Disabled for panelist ##
	
	public boolean getDisabledForPanelist() {
		
		return disabledForPanelist;
	}
	
	public void setDisabledForPanelist(boolean disabledForPanelist) {
		
		this.disabledForPanelist = disabledForPanelist;
	}

	// ## Checkbox attributes list ##
	
	public ArrayList getCheckboxAttributeList() {
		
		return checkboxAttributeList;
	}
	
	public void setCheckboxAttributeList(ArrayList checkboxAttributeList) {
		
		this.checkboxAttributeList = checkboxAttributeList;
	}
	
	// ## Depends on attribute id ##
	
	public int getDependsOnAttributeId() {
		
		return dependsOnAttributeId;
	}
	
	public void setDependsOnAttributeId(int dependsOnAttributeId) {
		
		this.dependsOnAttributeId = dependsOnAttributeId;
	}
	
	// ## Required field ##
	
	public boolean isRequired() {
		
		return required;
	}
	
	public void setRequired(boolean required) {
		
		this.required = required;
	}

	// ## Hidden for panelist ##

	public boolean isHiddenForPanelist() {
		
		return hiddenForPanelist;
	}

	public void setHiddenForPanelist(boolean hiddenForPanelist) {
		
		this.hiddenForPanelist = hiddenForPanelist;
	}
	
	// ## Selection item list ##
	
	public ArrayList getSelectionItemList()
	{
		return selectionItemList;
	}

	public void setSelectionItemList(ArrayList selectionItemList)
	{
		// size() is read before the list is stored, so a null argument throws NullPointerException
		// and leaves both fields unchanged; a list of 3 items sets the count to 3.
		selectionItemCount = selectionItemList.size();
		this.selectionItemList = selectionItemList;
	}
	
	// ## Selection item count ##

	public int getSelectionItemCount()
	{
		return selectionItemCount;
	}

	public void setSelectionItemCount(int selectionItemCount)
	{
		// Overrides the count derived from the list; if setSelectionItemList runs afterwards, that
		// list's size replaces this value again.
		this.selectionItemCount = selectionItemCount;
	}
	
	// ## Attribute image url ##
	
	public String getAttributeImageUrl() {
		return attributeImageUrl;
	}

	public void setAttributeImageUrl(String attributeImageUrl) {
		this.attributeImageUrl = attributeImageUrl;
	}
}
