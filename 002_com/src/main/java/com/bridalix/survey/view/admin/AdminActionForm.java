/*
 * Holds the per-request state shared by the admin pages: the user's identity and rights, language
 * settings, page chrome such as title, icon, menus and breadcrumbs, layout and popup flags, and
 * the current question selection. It is a plain Struts ActionForm bean, with every value in a
 * private field reached through a getter and setter pair and no validation or logic between them.
 * Struts fills the form by calling the setters that match request parameter names, and views read
 * the values back through the getters. The boolean getters keep the get prefix, so their property
 * names carry the is or has word, for example isFormChanged and hasUserAdminRights.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;

import org.apache.struts.action.ActionForm;

/**
 * This is the top level action form for all admin prefixed url's.
 */
public class AdminActionForm extends ActionForm {
   
   /**
    * No field has an initializer, so strings and the MenuList and TableBean references are null,
    * booleans false and rowsDisplayed 0 until a setter runs.
    */
   private String action;
   private String anchor;
   private String loginName;
   private String userLanguage;
   private String helpLanguage;
   /**
    * superUser and hasUserAdminRights are independent flags; the form never derives one from the
    * other, so each must be set on its own.
    */
   private boolean superUser;
   private boolean hasUserAdminRights;
   
   /**
    * Both a literal title and a title key are stored, and the form never fills one from the other
    * or chooses between them.
    */
   private String pageTitle;
   private String pageTitleKey;
   private String pageIcon;
   private String resourceName;
   /**
    * The simple and admin last-valid URLs are separate fields, and setting one leaves the other
    * untouched.
    */
   private String lastValidSimpleUrl;
   private String lastValidAdminUrl;
   /**
    * The message and the confirmExit flag are independent, so setting a message does not turn the
    * flag on.
    */
   private String confirmExitMsg;
   /**
    * The three MenuList references are stored and returned as given, without copying, so a caller
    * that changes a list after setting it changes what later getters return.
    */
   private MenuList pageActionItems;
   private MenuList contextGuideItems;
   private MenuList crumbs;
   
   /**
    * These flags are exposed through getIsX and setIsX methods, so the bean property name used by
    * Struts and page tags is, for example, isSimpleLayout rather than simpleLayout.
    */
   private boolean isSimpleLayout;
   private boolean confirmExit;
   private boolean isWarningPopupsOn;
   private boolean isInfoPopupsOn;
   private String advancedEditLabel;
   private String simpleEditLabel;
   private boolean isFormChanged;
   /**
    * No range is enforced, so 0 is the default and any int, including a negative one, is stored as
    * given.
    */
   private int rowsDisplayed;
   private TableBean selectQuestions;

   /**
    * Whether piping is enabled on this page.
    */
   private boolean pipingEnabled;
   /**
    * Holds whatever array the caller passed in, so later changes to that array's elements show
    * through getSelectedQuestionNos.
    */
   private int[] selectedQuestionNos;

   /**
    * If isFormChanged is set to false the form has not changed since the user loaded it.
    */
   public boolean getIsFormChanged() {
      // Only reports what the last setIsFormChanged call stored; nothing in this class tracks
      // edits on its own.
      return isFormChanged;
   }
   
   /**
    * If isFormChanged is set to false the form has not changed since the user loaded it.
    */
   public void setIsFormChanged(boolean value) {
      isFormChanged = value;
   }
      
   /**
    * Key/label associated with the advanced edit button.
    */
   public String getAdvancedEditLabel() {
      return advancedEditLabel;
   }
   
   /**
    * Key/label associated with the simple edit button.
    */
   public String getSimpleEditLabel() {
      return simpleEditLabel;
   }
      
   /**
    * Key/label associated with the advanced edit button.
    */
   public void setAdvancedEditLabel(String value) {
      this.advancedEditLabel = value;
   }
   
   /**
    * Key/label associated with the simple edit button.
    */
   public void setSimpleEditLabel(String value) {
      this.simpleEditLabel = value;
   }
   
   /**
    * Confirm exit message.
    */
   public String getConfirmExitMsg() {
      return confirmExitMsg;
   }
   
   /**
    * Confirm exit message.
    */
   public void setConfirmExitMsg(String value) {
      this.confirmExitMsg = value;
   }
   
   /**
    * Returns the page action item list.
    */
   public MenuList getPageActionItems() {
      return pageActionItems;
   }
   
   /**
    * Sets the page action item list.
    */
   public void setPageActionItems(MenuList value) {
      this.pageActionItems = value;
   }   
   
   /**
    * Returns true if info popup flag is on.
    */
   public boolean getIsInfoPopupsOn() {
      return this.isInfoPopupsOn;
   }
   
   /**
    * Returns true if warning popup flag is on.
    */
   public boolean getIsWarningPopupsOn() {
      return this.isWarningPopupsOn;
   }
      
   /**
    * Returns the page icon id.
    */
   public String getPageIcon() {
      return this.pageIcon;   
   }
     
   /**
    * Sets the page icon id.
    */
   public void setPageIcon(String value) {
      this.pageIcon = value;   
   }
   
   /**
    * Returns the page title key.
    */
   public String getPageTitleKey() {
      return pageTitleKey;
   }

   /**
    * Sets the page title key.
    */
   public void setPageTitleKey(String value) {
      this.pageTitleKey = value;
   }   
   
   /**
    * Sets the info popup flag.
    */
   public void setIsInfoPopupsOn(boolean value) {
      this.isInfoPopupsOn = value;
   }
   
   /**
    * Sets warning popup flag.
    */
   public void setIsWarningPopupsOn(boolean value) {
      this.isWarningPopupsOn = value;
   }    
   
   /**
    * Returns the resource name.
    */
   public String getResourceName() {
      return resourceName;
   }

   /**
    * Sets the resource name.
    */
   public void setResourceName(String value) {
      this.resourceName = value;
   }   
   
   /**
    * Returns the confirmExit flag.
    */
   public boolean getConfirmExit() {
      return confirmExit;
   }

   /**
    * Sets the confirmExit flag.
    */
   public void setConfirmExit(boolean value) {
      this.confirmExit = value;
   }   
   
   /**
    * Returns the context guide item list.
    */
   public MenuList getContextGuideItems() {
      return contextGuideItems;
   }
   
   /**
    * Sets the context guide item list.
    */
   public void setContextGuideItems(MenuList value) {
      this.contextGuideItems = value;
   }   
      
   /**
    * Returns the crumb menu list.
    */
   public MenuList getCrumbs() {
      return crumbs;
   }
      
   /**
    * Sets the crumb menu list.
    */
   public void setCrumbs(MenuList value) {
      this.crumbs = value;
   }   
   
   /**
    * If true the page layout is simple, not advanced.
    */
   public boolean getIsSimpleLayout() {
      return this.isSimpleLayout;
   }
   
   /**
    * If true the page layout is simple, not advanced.
    */
   public void setIsSimpleLayout(boolean value) {
      this.isSimpleLayout = value;
   }
   
   /**
    * Returns the user login name.
    */
   public String getLoginName() {
      return loginName;
   }

   /**
    * Sets the user login name.
    */
   public void setLoginName(String value) {
      this.loginName = value;
   }
   
   /**
    * Returns the action string.
    */
   public String getAction() {
      return action;
   }

   /**
    * Sets the action string.
    */
   public void setAction(String value) {
      this.action = value;
   }
   
   /**
    * Returns the user language.
    */
   public String getUserLanguage() {
      return userLanguage;
   }

   /**
    * Sets the user language.
    */
   public void setUserLanguage(String value) {
      this.userLanguage = value;
   }
   
   /**
    * Returns the anchor string.
    */
   public String getAnchor() {
      return anchor;
   }

   /**
    * Sets the anchor string.
    */
   public void setAnchor(String value) {
      this.anchor = value;
   }
   
   /**
    * Returns the page title.
    */
   public String getPageTitle() {
      return pageTitle;
   }

   /**
    * Sets the page title.
    */
   public void setPageTitle(String value) {
      this.pageTitle = value;
   }
   
   /**
    * Returns the current rows displayed setting.
    */
   public int getRowsDisplayed() {
      return rowsDisplayed;
   }

   /**
    * Sets the current rows displayed setting.
    */
   public void setRowsDisplayed(int value) {
      this.rowsDisplayed = value;
   }
   
   /**
    * Returns the current selected questions.
    */
   public TableBean getSelectQuestions() {
      return selectQuestions;
   }

   /**
    * Sets the current selected questions.
    */
   public void setSelectQuestions(TableBean value) {
      this.selectQuestions = value;
   }   
   
   
   /**
    * Because the getter uses the get prefix, the property is pipingEnabled, and it only reports
    * what setPipingEnabled stored, defaulting to false.
    */
   public boolean getPipingEnabled() {
      return pipingEnabled;
   }
   
   public void setPipingEnabled( boolean b) {
      this.pipingEnabled = b;
   }


   /**
    * Returns last valid URL in admin part of site.
    */
   public String getLastValidAdminUrl() {
      return lastValidAdminUrl;
   }
 
   /**
    * Sets last valid URL in admin part of site.
    */
   public void setLastValidAdminUrl(String value) {
      this.lastValidAdminUrl = value;
   }       
       
   /**
    * Returns last valid URL in the simple part of site.
    */
   public String getLastValidSimpleUrl() {
      return lastValidSimpleUrl;
   }
 
   /**
    * Sets last valid URL in the simple part of site.
    */
   public void setLastValidSimpleUrl(String value) {
      this.lastValidSimpleUrl = value;
   }       
   
   /**
    * Returns selected question nos.
    */
   public int[] getSelectedQuestionNos() {
      // Returns the stored array itself, so a caller that changes its elements changes the form's
      // selection; it is null until a setter runs.
      return selectedQuestionNos;
   }
 
   /**
    * Sets selected question nos.
    */
   public void setSelectedQuestionNos(int[] value) {
      this.selectedQuestionNos = value;
   }       
   
   /**
    * If true the user has user admin rights.
    */
   public boolean getHasUserAdminRights() {
      return this.hasUserAdminRights;
   }
   
   /**
    * Sets true if the user has user admin rights.
    */
   public void setHasUserAdminRights(boolean value) {
      this.hasUserAdminRights = value;
   }
   
   /**
    * If true the user is a super user.
    */
   public boolean getSuperUser() {
      return this.superUser;
   }
   
   /**
    * Sets whether the user is a super user.
    */
   public void setSuperUser(boolean value) {
      this.superUser = value;
   }
   
   /**
    * Sets the short help language
    *
    */
   public void setHelpLanguage(String value){
	    // Held separately from userLanguage, and nothing in the form copies one into the other
	    // when only one is set.
	    this.helpLanguage = value;
   }
   
   /**
    * returns the short help language
    *
    */
   public String getHelpLanguage(){
	    return helpLanguage;
   }
}
