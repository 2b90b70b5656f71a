/*
 * Holds the per-page state the admin views read: title, icon, menus, breadcrumbs, popup and layout
 * flags, indexing flags, question sorting and response counts. As a Struts ActionForm it is filled
 * from request parameters through its setters. Admin actions also fill it; AdminRequestProcessor
 * calls populateForm on AdminViewDispatchAction before the action runs. Boolean accessors use the
 * get prefix, even for fields already starting with "is", so the bean property names keep that
 * prefix, such as isSimpleLayout. The only setter that transforms its value is setAction, and the
 * only helper is secureUrlValue.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionForm;

public class AdminActionForm extends ActionForm
{

  /**
   * Fixed id for Java serialization. Changing it makes instances serialized under the old id
   * unreadable.
   */
  private static final long serialVersionUID = 6990487279998971108L;

  /**
   * Always holds the HTML-encoded form of what setAction received, never the raw value.
   */
  private String action;

  private String anchor;

  private String loginName;

  private String userLanguage;

  private String helpLanguage;
  
  private boolean superUser;

  private boolean hasUserAdminRights;
  
  private String pageTitle;

  private String pageTitleKey;
  
  private String pageIcon;

  private String resourceName;

  private String lastValidSimpleUrl; 
  
  private String lastValidAdminUrl; 

  // whether each object type is indexed
  private boolean surveyIndexed; 
  private boolean folderIndexed; 
  private boolean userIndexed; 
  
  /**
   * Starts false and changes only through setAanyIndexed is never derived from the three flags
   * above, so whoever sets those must set this to match.
   */
  private boolean anyIndexed = false;

  private String confirmExitMsg;

  /**
   * Menu lists are held by reference. A view sees whatever the caller later adds to the same
   * MenuList.
   */
  private MenuList pageActionItems;

  private MenuList contextGuideItems;

  private MenuList crumbs;

  /**
   * Accessed through getIsSimpleLayout and setIsSimpleLayout, so pages and request parameters name
   * it isSimpleLayout, not simpleLayout.
   */
  private boolean isSimpleLayout;

  private boolean confirmExit;

  /**
   * Like isInfoPopupsOn below, the bean property keeps the "is" prefix because the accessors are
   * getIsWarningPopupsOn and setIsWarningPopupsOn.
   */
  private boolean isWarningPopupsOn;
  
  private boolean isInfoPopupsOn;

  private String advancedEditLabel;

  private String simpleEditLabel;

  /**
   * A request parameter named isFormChanged reaches this field through setIsFormChanged when
   * Struts populates the form.
   */
  private boolean isFormChanged;

  /* [ Question sort form fields ] *******************************************/
  private int rowsDisplayed;

  /**
   * Holds the table data for the question sort form, next to rowsDisplayed and
   * selectedQuestionNos.
   */
  private TableBean selectQuestions;

  /**
   * Stays null until set. The setter keeps the caller's array itself, so later changes to that
   * array show through getSelectedQuestionNos.
   */
  private int[] selectedQuestionNos;

  /* [ Pipe questions form fields ] ******************************************/
  private boolean pipingEnabled;

  
  /* [ Responses fields ] *******************************************/
  private long responsesStored;
  private long responsesOngoing;
  private long responsesComplete;

  private String confirmLockMessage;
  
  public boolean getIsFormChanged()
  {
    return isFormChanged;
  }

  public void setIsFormChanged(boolean isFormChanged)
  {
    this.isFormChanged = isFormChanged;
  }

  public String getAdvancedEditLabel()
  {
    return advancedEditLabel;
  }

  public String getSimpleEditLabel()
  {
    return simpleEditLabel;
  }

  public void setAdvancedEditLabel(String advancedEditLabel)
  {
    this.advancedEditLabel = advancedEditLabel;
  }

  public void setSimpleEditLabel(String simpleEditLabel)
  {
    this.simpleEditLabel = simpleEditLabel;
  }

  public String getConfirmExitMsg()
  {
    return confirmExitMsg;
  }

  public void setConfirmExitMsg(String confirmExitMsg)
  {
    this.confirmExitMsg = confirmExitMsg;
  }

  public MenuList getPageActionItems()
  {
    return pageActionItems;
  }

  /**
   * Page action items I, menu items for the page OK, Save, Cancel, etc, actions we
   * can do on the page
   * 
   * @param pageActionItems
   */
  public void setPageActionItems(MenuList pageActionItems)
  {
    this.pageActionItems = pageActionItems;
  }

  /**
   * Is tool tip info popup flag set
   */
  public boolean getIsInfoPopupsOn()
  {
    return isInfoPopupsOn;
  }

  /**
   * Is warning popups on
   */
  public boolean getIsWarningPopupsOn()
  {
    return isWarningPopupsOn;
  }

  public String getPageIcon()
  {
    return pageIcon;
  }

  public void setPageIcon(String pageIcon)
  {
    this.pageIcon = pageIcon;
  }

  public String getPageTitleKey()
  {
    return pageTitleKey;
  }

  public void setPageTitleKey(String pageTitleKey)
  {
    this.pageTitleKey = pageTitleKey;
  }

  public void setIsInfoPopupsOn(boolean isInfoPopupsOn)
  {
    this.isInfoPopupsOn = isInfoPopupsOn;
  }

  public void setIsWarningPopupsOn(boolean isWarningPopupsOn)
  {
    this.isWarningPopupsOn = isWarningPopupsOn;
  }

  public String getResourceName()
  {
    return resourceName;
  }

  public void setResourceName(String resourceName)
  {
    this.resourceName = resourceName;
  }

  public boolean getConfirmExit()
  {
    return confirmExit;
  }

  public void setConfirmExit(boolean confirmExit)
  {
    this.confirmExit = confirmExit;
  }

  public MenuList getContextGuideItems()
  {
    return contextGuideItems;
  }

  /**
   * Context guide page items, pointers to other, related, functions for the page
   * 
   * @param contextGuideItems
   */
  public void setContextGuideItems(MenuList contextGuideItems)
  {
    this.contextGuideItems = contextGuideItems;
  }

  public MenuList getCrumbs()
  {
    return crumbs;
  }

  public void setCrumbs(MenuList crumbs)
  {
    this.crumbs = crumbs;
  }

  public boolean getIsSimpleLayout()
  {
    return isSimpleLayout;
  }

  public void setIsSimpleLayout(boolean isSimpleLayout)
  {
    this.isSimpleLayout = isSimpleLayout;
  }

  public String getLoginName()
  {
    return loginName;
  }

  public void setLoginName(String loginName)
  {
    this.loginName = loginName;
  }

  public String getAction()
  {
    return action;
  }

  /**
   * Struts calls this while populating the form from the request. A submitted action value is
   * therefore encoded as soon as it arrives, before anything reads it back.
   */
  public void setAction(String action)
  {
    // the action is stored HTML-encoded
    this.action = Util.htmlEncode(action);
  }

  public String getUserLanguage()
  {
    return userLanguage;
  }

  public void setUserLanguage(String userLanguage)
  {
    this.userLanguage = userLanguage;
  }

  public String getAnchor()
  {
    return anchor;
  }

  public void setAnchor(String anchor)
  {
    this.anchor = anchor;
  }

  public String getPageTitle()
  {
    return pageTitle;
  }

  public void setPageTitle(String pageTitle)
  {
    this.pageTitle = pageTitle;
  }

  public int getRowsDisplayed()
  {
    return rowsDisplayed;
  }

  public void setRowsDisplayed(int rowsDisplayed)
  {
    this.rowsDisplayed = rowsDisplayed;
  }

  public TableBean getSelectQuestions()
  {
    return selectQuestions;
  }

  public void setSelectQuestions(TableBean selectQuestions)
  {
    this.selectQuestions = selectQuestions;
  }

  public boolean getPipingEnabled()
  {
    return pipingEnabled;
  }

  public void setPipingEnabled(boolean pipingEnabled)
  {
    this.pipingEnabled = pipingEnabled;
  }

  public String getLastValidAdminUrl()
  {
    return lastValidAdminUrl;
  }

  public void setLastValidAdminUrl(String lastValidAdminUrl)
  {
    this.lastValidAdminUrl = lastValidAdminUrl;
  }

  /**
   * Returns only what setAanyIndexed is never computed from the survey, folder or user flags.
   */
  public boolean getAnyIndexed()
  {
    return anyIndexed;
  }

  public void setAnyIndexed(boolean anyIndexed)
  {
    this.anyIndexed = anyIndexed;
  }

  public String getLastValidSimpleUrl()
  {
    return lastValidSimpleUrl;
  }

  public void setLastValidSimpleUrl(String lastValidSimpleUrl)
  {
    this.lastValidSimpleUrl = lastValidSimpleUrl;
  }

  /**
   * May return null when no selection has been set.
   */
  public int[] getSelectedQuestionNos()
  {
    return selectedQuestionNos;
  }

  public void setSelectedQuestionNos(int[] selectedQuestionNos)
  {
    this.selectedQuestionNos = selectedQuestionNos;
  }

  public boolean getHasUserAdminRights()
  {
    return hasUserAdminRights;
  }

  public void setHasUserAdminRights(boolean hasUserAdminRights)
  {
    this.hasUserAdminRights = hasUserAdminRights;
  }

  public boolean getSuperUser()
  {
    return superUser;
  }

  public void setSuperUser(boolean superUser)
  {
    this.superUser = superUser;
  }

  public void setHelpLanguage(String helpLanguage)
  {
    this.helpLanguage = helpLanguage;
  }

  public String getHelpLanguage()
  {
    return helpLanguage;
  }

  public String getConfirmLockMessage()
  {
    return confirmLockMessage;
  }

  public void setConfirmLockMessage(String confirmLockMessage)
  {
    this.confirmLockMessage = confirmLockMessage;
  }

  public long getResponsesComplete()
  {
    return responsesComplete;
  }

  public long getResponsesOngoing()
  {
    return responsesOngoing;
  }

  public long getResponsesStored()
  {
    return responsesStored;
  }

  public void setResponsesComplete(long responsesComplete)
  {
    this.responsesComplete = responsesComplete;
  }

  public void setResponsesOngoing(long responsesOngoing)
  {
    this.responsesOngoing = responsesOngoing;
  }

  public void setResponsesStored(long responsesStored)
  {
    this.responsesStored = responsesStored;
  }

  public boolean getSurveyIndexed() {
    return surveyIndexed;
  }

  public void setSurveyIndexed(boolean surveyIndexed) {
    this.surveyIndexed = surveyIndexed;
  }
  
  public boolean getFolderIndexed() {
    return folderIndexed;
  }

  public void setFolderIndexed(boolean folderIndexed) {
    this.folderIndexed = folderIndexed;
  }

  public boolean getUserIndexed() {
    return userIndexed;
  }

  public void setUserIndexed(boolean userIndexed) {
    this.userIndexed = userIndexed;
  }

  /**
   * Available to subclasses for putting a value into a URL. It returns the result of
   * Util.urlEncode and changes no field.
   */
  protected String secureUrlValue(String value) {
    return Util.urlEncode(value);
  }
  
}
