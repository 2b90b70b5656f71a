/*
 * Holds the per-request state shared between the admin actions and their pages under Struts. This
 * includes page chrome such as the title, title key, icon, labels and menus, plus the user's
 * language and login name, flags for popups, layout, piping and user rights, and selected question
 * data. Every member is a plain getter and setter pair with no validation or derived logic, so a
 * value is whatever the last caller set. Fields that were never set keep the Java defaults of
 * null, false or 0. Boolean accessors use a get prefix, so their JavaBean property names keep the
 * "is", for example isFormChanged.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;

import org.apache.struts.action.ActionForm;

/**
 * Act as the form bean for administration module.
 */
public class AdminActionForm extends ActionForm {

// API for field isFormChanged
	private boolean isFormChanged;
	
	/**
	 * Because the getter is getIsFormChanged and not isFormChanged, bean introspection exposes the
	 * property as isFormChanged, and renaming either accessor changes the property name that form
	 * population and pages see.
	 */
	public boolean getIsFormChanged() {
		return isFormChanged;
	}
	
	public void setIsFormChanged(boolean isFormChanged) {
		this.isFormChanged = isFormChanged;
	}

// API for fields advancedEditLabel and simpleEditLabel
	private String advancedEditLabel;
	private String simpleEditLabel;

	/**
	 * Both edit labels are stored exactly as given; nothing here chooses between them or looks at
	 * isSimpleLayout.
	 */
	public String getAdvancedEditLabel() {
		return advancedEditLabel;
	}
	
	public String getSimpleEditLabel() {
		return simpleEditLabel;
	}
	
	public void setAdvancedEditLabel(String advancedEditLabel) {
		this.advancedEditLabel = advancedEditLabel;
	}
	
	public void setSimpleEditLabel(String simpleEditLabel) {
		this.simpleEditLabel = simpleEditLabel;
	}
	

// API for field confirmExitMsg
	private String confirmExitMsg;
	
	public String getConfirmExitMsg() {
		return confirmExitMsg;
	}
	
	public void setConfirmExitMsg(String confirmExitMsg) {
		this.confirmExitMsg = confirmExitMsg;
	}
	
// API for field pageActionItems
	private MenuList pageActionItems;
	
	/**
	 * Returns the stored MenuList reference itself, so a caller that edits the returned list
	 * changes the form's menu. The same holds for contextGuideItems and crumbs.
	 */
	public MenuList getPageActionItems() {
		return pageActionItems;
	}
	
	public void setPageActionItems(MenuList pageActionItems) {
		this.pageActionItems = pageActionItems;
	}
	
	private boolean isInfoPopupsOn;
	private boolean isWarningPopupsOn;
	
	/**
	 * The setters for these two popup flags appear further down, and their parameters isInfoOn and
	 * isWarningOn map one to one onto these fields.
	 */
	public boolean getIsInfoPopupsOn() {
		return isInfoPopupsOn;
	}
	
	public boolean getIsWarningPopupsOn() {
		return isWarningPopupsOn;
	}
	
	private String pageIcon;

	
// API for field pageIcon
	
	public String getPageIcon() {
		return pageIcon;
	}
	
	public void setPageIcon(String pageIcon) {
		this.pageIcon = pageIcon;
	}
	
// API for field pageTitleKey
	private String pageTitleKey;
	
	public String getPageTitleKey() {
		return pageTitleKey;
	}
	
	public void setPageTitleKey(String pageTitleKey) {
		this.pageTitleKey = pageTitleKey;
	}
	
	public void setIsInfoPopupsOn(boolean isInfoOn) {
		this.isInfoPopupsOn = isInfoOn;
	}
	
	public void setIsWarningPopupsOn(boolean isWarningOn) {
		this.isWarningPopupsOn = isWarningOn;
	}
	
// API for field resourceName
	private String resourceName;
	
	public String getResourceName() {
		return resourceName;
	}
	
	/**
	 * The parameter is named title, but it sets resourceName, not pageTitle or pageTitleKey.
	 */
	public void setResourceName(String title) {
		this.resourceName = title;
	}
	
// API for field confirmExit
	private boolean confirmExit;
	
	public boolean getConfirmExit() {
		return confirmExit;
	}
	
	public void setConfirmExit(boolean confirmExit) {
		this.confirmExit = confirmExit;
	}
	
// API for field contextGuideItems
	private MenuList contextGuideItems;
	
	public MenuList getContextGuideItems() {
		return contextGuideItems;
	}
	
	public void setContextGuideItems(MenuList contextGuideItems) {
		this.contextGuideItems = contextGuideItems;
	}

// API for field crumbs
	private MenuList crumbs;
	
	public MenuList getCrumbs() {
		return crumbs;
	}
	
	public void setCrumbs(MenuList crumbs) {
		this.crumbs = crumbs;
	}
	
// API for field isSimpleLayout
	private boolean isSimpleLayout;
	
	public boolean getIsSimpleLayout() {
		return isSimpleLayout;
	}
	
	public void setIsSimpleLayout(boolean isSimpleLayout) {
		this.isSimpleLayout = isSimpleLayout;
	}

// API for field loginName
	private String loginName;
	
	public String getLoginName() {
		return this.loginName;
	}
	
	public void setLoginName(String loginName) {
		this.loginName = loginName;	
	}
	 
// API for field action
	private String action;
	
	public String getAction() {
		return this.action;
	}
	
	public void setAction(String action) {
		this.action = action;	
	}

// API for field anchor
	private String anchor;
	
	public String getAnchor() {
		return this.anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;	
	}

// API for field pageTitle
	private String pageTitle;
	
	public String getPageTitle() {
		return this.pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}
	
// API for field userLanguage
	private String userLanguage;
	
	public String getUserLanguage() {
		return userLanguage;
	}
	
	/**
	 * The locale string is stored unchanged; its format is never checked or normalized.
	 */
	public void setUserLanguage(String locale) {
		userLanguage = locale;
	}

// API for field rowsDisplayed
	private int rowsDisplayed;
	
	public int getRowsDisplayed() {
		return rowsDisplayed;
	}
	
	/**
	 * Any int is accepted here, including zero and negative values; callers decide what those
	 * values mean.
	 */
	public void setRowsDisplayed(int rowsDisplayed) {
		this.rowsDisplayed = rowsDisplayed;
	}

// API for field selectQuestions
	private TableBean selectQuestions;
	
	public TableBean getSelectQuestions() {
		return selectQuestions;
	}
	
	public void setSelectQuestions(TableBean selectQuestions) {
		this.selectQuestions = selectQuestions;
	}
	
// API for field pipingEnabled
	private boolean pipingEnabled;
	
	public boolean getPipingEnabled() {
		return pipingEnabled;
	}
	
	public void setPipingEnabled(boolean pipingEnabled) {
		this.pipingEnabled = pipingEnabled;
	}

// API for field lastValidAdminUrl
	private String lastValidAdminUrl;
	
	public String getLastValidAdminUrl() {
		return lastValidAdminUrl;
	}
	
	public void setLastValidAdminUrl(String url) {
		this.lastValidAdminUrl = url;
	}
	
// API for field lastValidSimpleUrl
	private String lastValidSimpleUrl;
	
	public String getLastValidSimpleUrl() {
		return lastValidSimpleUrl;
	}
	
	public void setLastValidSimpleUrl(String url) {
		this.lastValidSimpleUrl = url;
	}
	
// API for field selectedQuestionNos
	private int[] selectedQuestionNos;
	
	/**
	 * Returns the array itself rather than a copy, so element changes made by a caller show in the
	 * form. The value is null until a setter runs.
	 */
	public int[] getSelectedQuestionNos() {
		return selectedQuestionNos;
	}
	
	public void setSelectedQuestionNos(int[] selectedQuestionNos) {
		this.selectedQuestionNos = selectedQuestionNos;
	}
	
// API for field hasUserAdminRights
	private boolean hasUserAdminRights;
	
	public boolean getHasUserAdminRights() {
		return hasUserAdminRights;
	}
	
	/**
	 * hasUserAdminRights and superUser are independent flags, and setting one never changes the
	 * other.
	 */
	public void setHasUserAdminRights(boolean hasUserAdminRights) {
		this.hasUserAdminRights = hasUserAdminRights;
	}
	
// API for field superUser
	private boolean superUser;
	
	public boolean getSuperUser() {
		return superUser;
	}
	
	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}
}
