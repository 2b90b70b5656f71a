package com.bridalix.survey.view.admin;

import app.strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyWrapper;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import errors.SurveyException;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * FolderAction class handles folder actions.
 * <p>
 * To support more than one action from one page the Dispatch Action approach is used. (A check is
 * made on the command action parameter to determine next action).
 */
public final class FolderAction extends AdminDispatchAction {

  // ------------------------------------------------------------------------------------------------------------ Attributes

  /**
   * Logger.
   */
  private static final Logger logger4 = Logger.getLogger(StringTable.get(244419)); 

  /**
   * Screen forward name.
   */
  public static final String FOLDER_ADD_SCREEN = "folderAdd"; 

  /**
   * Screen forward name.
   */
  public static final String FOLDER_EDIT_SCREEN = "folderEdit"; 

  /**
   * Screen forward name.
   */
  public static final String FOLDER_CONTENT_SCREEN = "folderContent"; 

  /**
   * Lazily loaded plug-in interface class for folder page actions.
   */
  static Class pageActionFolderClass;

  // ----------------------------------------------------------------------------------------------------------------- Actions

  /**
   * Action method to give a default view.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Requests without a dispatch method name show the folder content, with the same id resolution
    // and access check.
    return viewFolderContent(mapping, form, request, response);
  }

  // ---------------------------------------------------------------------------- Handle Folder Content

  /**
   * Action method to view folder content.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward viewFolderContent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;
    User action = AdminViewUtils.getCurrentUser(request);

    // Retrieve the folder id from the request
    long folderId = resolveFolderId(folderForm, request);

    // Fall back to -1 for folder ids below -1, unless the request parameter matches
    if (folderId < -1) {
      // Ids below -1 are kept only when this request parameter equals the expected string.
      // Otherwise the attempt is logged and the id becomes -1, so an id of -5 without the
      // parameter shows folder -1.
      String parameterValue = request.getParameter(StringTable.get(481589)); 
      if (!Utilities.isEqual(parameterValue, StringTable.get(498961))) {
        logger4.info(buildUserLabel(action) + StringTable.get(498970) 
        + folderId + StringTable.get(499007)); 
        folderId = -1;
      }
    }

    // Determine whether current user is allowed to access folder
    if (!canAccessObject(action, folderId, 1)) {
      // The folder name is used only in the log line; the denied user goes to the tertiary forward
      // with no folder data put on the form.
      String folderName = LookupCache.lookup(2, folderId);
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(499024) + folderName + StringTable.get(387533) + folderId + StringTable.get(411481)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Retrieve the folder from the database
    SurveyWrapper folder = SurveyManager.getFolder(action, folderId);

    // Populate form with data
    folderForm.setFolderId(folderId);
    // The folder id set just above must stay on the form, since populateSuperForm reads it from
    // there.
    folderForm.setFolderTitle(folder.getName());
    folderForm.setDescription(Util.displayLineBreaks(folder.getDescription()));
    folderForm.setSubFolders(folder.getItems());
    folderForm.setResourceName(folder.getName());
    folderForm.setSurveys(AdminTableBuilder.buildAvailableListItemsTable(action, folderId, 0));
    folderForm.setPolls(AdminTableBuilder.buildAvailableListItemsTable(action, folderId, 2));

    // Get a list of sub-folders for the current folder
    ArrayList subFolders;
    subFolders = AdminTableBuilder.buildListItemsTable(action, folderId);
    folderForm.setSubFolders(subFolders);

    // Debug logging
    if (logger4.isInfoEnabled()) {
      logger4.info(buildUserLabel(action) + StringTable.get(499045) + folder.getName() + StringTable.get(402707) + folder.getTotal() + StringTable.get(336143)); 
    }

    // Populate Super Form
    populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);

    // Redirect
    return forwardTo(mapping, request, StringTable.get(498260));
  }

  // ---------------------------------------------------------------------------- Handle New Folder

  /**
   * Action method to handle folder add view.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward viewAddFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;

    // Retrieve the parent folder id from the request
    long parentFolderId = resolveFolderId(folderForm, request);

    // Retrieve the current user
    User action = AdminViewUtils.getCurrentUser(request);

    // Check if user is allowed to add folders
    if (!AccessControl.hasFeatureAccess(action, 48)) {
      // Adding needs both feature 48 and object check 9 on the parent. This method only shows the
      // form; addFolder repeats both checks.
      logger4.info(StringTable.get(76390) + action.getUserId() + StringTable.get(498689)); 

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Determine whether user is allowed to add a folder to the current folder
    if (!canAccessObject(action, parentFolderId, 9)) {
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(498880) + folderForm.getFolderTitle() + StringTable.get(402707) + parentFolderId + StringTable.get(411481)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Set up the parent folder ID
    folderForm.setParentFolderId(parentFolderId);

    // Debug logging
    if (logger4.isInfoEnabled()) {
      logger4.info(buildUserLabel(action) + StringTable.get(498914) + folderForm.getFolderTitle() + StringTable.get(402707) + parentFolderId + StringTable.get(387539)); 
    }

    // Enable the confirmation prompt when leaving the page
    folderForm.setConfirmExit(true);

    // Populate Super Form
    populateSuperForm(mapping, (AdminActionForm) form, request, response, -2);

    // Redirect
    return forwardTo(mapping, request, StringTable.get(498339));
  }

  // ------------------------------------------------------------------------------------------------------------- Edit Folder

  /**
   * Action method to view the edit folder screen.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward viewEditFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;

    // Retrieve the folder id from the request
    long folderId = resolveFolderId(folderForm, request);

    User action = AdminViewUtils.getCurrentUser(request);

    // Check if user allowed to edit folders
    if (!AccessControl.hasFeatureAccess(action, 49)) {
      logger4.info(buildUserLabel(action) + StringTable.get(498757)); 

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Determine whether user is allowed to edit the folder
    if (!canAccessObject(action, folderId, 2)) {
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(498825) + folderForm.getFolderTitle() + StringTable.get(387533) + folderId + StringTable.get(418901)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Retrieve the folder from the database
    SurveyWrapper folder = SurveyManager.getFolder(action, folderId);

    // Populate form with data
    folderForm.setFolderTitle(folder.getName());
    // Unlike the content view, the description is not passed through Util.displayLineBreaks here,
    // so the edit field gets the stored text.
    folderForm.setDescription(folder.getDescription());
    // The ids come from the stored folder, not the request. getTotal() becomes the folder id and
    // getVersion() the parent id, which editFolder later compares with the submitted parent to
    // detect a move.
    folderForm.setFolderId(folder.getTotal());
    folderForm.setParentFolderId(folder.getVersion());
    folderForm.setSortBy(folder.getSize());

    // Debug logging
    if (logger4.isInfoEnabled()) {
      logger4.info(buildUserLabel(action) + StringTable.get(498847) + folder.getName() + StringTable.get(402707) + folderId + StringTable.get(387539)); 
    }

    // Enable the confirmation prompt when leaving the page
    folderForm.setConfirmExit(true);

    // Populate Super Form
    populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);

    // Redirect
    return forwardTo(mapping, request, StringTable.get(498392));
  }

  /**
   * Action method to edit folder.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward editFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;

    // Retrieve the current user
    User action = AdminViewUtils.getCurrentUser(request);

    // Check if user is allowed to edit folder
    if (!AccessControl.hasFeatureAccess(action, 49)) {
      logger4.info(buildUserLabel(action) + StringTable.get(498757)); 

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Validate form data
    ActionMessages messages = append(folderForm, action.getUserInfo().getLanguage());

    // If there were problems, return to edit folder screen
    if (hasAnyMessages(messages)) {

      // Set Form Action
      folderForm.setAction(StringTable.get(498788)); 

      // Populate Super Form
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          -3);

      // Validation errors return to the edit screen with screen code -3 before the folder is
      // loaded or any access check runs, so nothing is saved on this path.
      return forwardWithMessages(mapping, request, StringTable.get(498392), null, messages);
    }

    // Retrieve the folder id from the request
    long folderId = resolveFolderId(folderForm, request);

    // Determine whether user is allowed to edit the folder
    if (!canAccessObject(action, folderId, 2)) {
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(498825) + folderForm.getFolderTitle() + StringTable.get(387533) + folderId + StringTable.get(418901)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Retrieve the folder from the database
    SurveyWrapper folder = SurveyManager.getFolder(action, folderId);

    // Determine whether user is allowed to move the folder into the selected parent folder
    long newParentFolderId = folderForm.getParentFolderId();
    // The move check runs only when the submitted parent differs from the stored one. With stored
    // parent 10, a submitted 10 skips it, while a submitted 12 needs check 9 on folder 12.
    if (newParentFolderId != folder.getVersion() && !canAccessObject(action, newParentFolderId, 9)) {
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(498880) + folderForm.getFolderTitle() + StringTable.get(402707) + newParentFolderId + StringTable.get(411481)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Update folder object
    String folderName = folder.getName();
    // The old name was read on the line above before setTitle, so the log line below reports the
    // name the folder had before this edit.
    folder.setTitle(folderForm.getFolderTitle());
    folder.addText(folderForm.getDescription());
    folder.addNumber(folderForm.getSortBy());
    folder.setPosition(folderForm.getParentFolderId());

    // Save the folder
    SurveyManager.updateFolder(action, folder);

    // Debug logging
    if (logger4.isInfoEnabled()) {
      logger4.info(buildUserLabel(action) + StringTable.get(498803) + folderName + StringTable.get(402707) + folder.getTotal() + StringTable.get(387539)); 
    }

    // Build parameters for redirect URl
    String[][] redirectParams = {
      { StringTable.get(480859), StringTable.get(405459) }, { StringTable.get(405477), folderId + ""} };

    // Redirect
    return createRedirect(mapping, request, StringTable.get(386422), redirectParams); 
  }

  // --------------------------------------------------------------------------------------------------------- Add New Folder

  /**
   * Action method to add folder.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward addFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;

    // Retrieve the current user
    User action = AdminViewUtils.getCurrentUser(request);

    // Check if user is allowed to add folders
    if (!AccessControl.hasFeatureAccess(action, 48)) {
      logger4.info(StringTable.get(76390) + action.getUserId() + StringTable.get(498689)); 

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Validate form data
    ActionMessages messages = append(folderForm, action.getUserInfo().getLanguage());

    // If there were problems, return to add folder screen
    if (hasAnyMessages(messages)) {

      // Set Form Action
      folderForm.setAction(StringTable.get(498722)); 

      // Populate Super Form
      populateSuperForm(mapping, (AdminActionForm) form, request, response,
          -2);

      // Validation errors return to the add screen with screen code -2 before the parent is
      // checked, so no folder is created on this path.
      return forwardWithMessages(mapping, request, StringTable.get(498339), null,
          messages);
    }

    // Determine whether user is allowed to add a folder to the parent folder
    if (!canAccessObject(action, folderForm.getParentFolderId(), 9)) {
      // Reached when check 9 fails on the parent id taken from the posted form; viewAddFolder
      // checked the parent shown then, and this check is repeated for the submitted value.
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(498880) + folderForm.getFolderTitle() + StringTable.get(402707) + folderForm.getParentFolderId() + StringTable.get(411481)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Create folder object
    SurveyWrapper folder = SurveyManager.createFolder(action, folderForm
        .getParentFolderId(), folderForm.getFolderTitle(), folderForm
        .getDescription(), folderForm.getSortBy());

    // Retrieve the parent folder
    SurveyWrapper parentFolder = SurveyManager.getFolder(action, folder.getVersion());

    // Add folder to parent folder object
    ListItem folderListItem = new ListItem(folder.getTotal(), folder.getName());
    // The parent is re-read by the new folder's getVersion(), not by the submitted id. The new
    // folder's ListItem, built from getTotal() and its name, is added to that wrapper, and the
    // redirect below goes to that parent's content.
    parentFolder.addItem(folderListItem);

    // Debug logging
    if (logger4.isInfoEnabled()) {
      // The message is built only when info logging is on, so the string work is skipped
      // otherwise.
      StringBuffer logBuffer = new StringBuffer();
      logBuffer.append(buildUserLabel(action));
      logBuffer.append(StringTable.get(498736)).append(folder.getName()); 
      logBuffer.append(
        StringTable.get(402707) + folder.getTotal() + StringTable.get(497854))
        .append(parentFolder.getName()); 
      logBuffer.append( StringTable.get(402707) + folder.getVersion() + StringTable.get(387539));
      logger4.info(logBuffer.toString());
    }

    // Build URL used to redirect to folder.forms screen
    String[][] params = {
      { StringTable.get(480859), StringTable.get(405459) }, { StringTable.get(405477), parentFolder.getTotal() + ""} };

    // Redirect
    return createRedirect(mapping, request, StringTable.get(386422), params); 
  }

  // -------------------------------------------------------------------------------------------------------------- Delete Folder

  /**
   * Action method to delete folder.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward deleteFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;

    // Retrieve the folder id from the request
    long folderId = resolveFolderId(folderForm, request);

    // Retrieve the current user
    User action = AdminViewUtils.getCurrentUser(request);

    // Check if user allows to delete folders
    if (!AccessControl.hasFeatureAccess(action, 50)) {
      logger4.info(buildUserLabel(action) + StringTable.get(498612)); 

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Retrieve the folder from the database
    SurveyWrapper folder = SurveyManager.getFolder(action, folderId);

    // Retrieve the parent folder id
    long parentFolderId = folder.getVersion();

    // Determine whether user is allowed to delete the folder
    if (!canAccessObject(action, folderId, 0)) {
      if (logger4.isInfoEnabled()) {
        logger4.info(buildUserLabel(action) + StringTable.get(498645) + folder.getName() + StringTable.get(402707) + folder.getTotal() + StringTable.get(411481)); 
      }

      return forwardTertiary(mapping, request, response, folderForm);
    }

    // If folder not empty user may not be allowed to delete it
    ActionMessages messages = checkFolderDeletable(folder);

    // Any message from checkFolderDeletable stops the delete. The messages are saved, the form is
    // pointed at the parent, and the content view is rendered in this same request. If
    // getVersion() gives 0, resolveFolderId reads that as no id and falls back to the user's
    // default folder.
    if (!messages.isEmpty()) {

      // Save messages
      saveMessages(request, messages);

      // Set folder to be the one containing folder to be deleted
      folderForm.setFolderId(folder.getVersion());

      return viewFolderContent(mapping, form, request,
          response);
    }

    // Retrieve parent folder
    SurveyWrapper parentFolder = SurveyManager.getFolder(action, parentFolderId);

    // Delete folder
    SurveyManager.deleteFolder(action, folderId);

    // Update parent object
    parentFolder.setSortOrder(folderId);

    // Set new current folder after deleting folder
    folderForm.setFolderId(parentFolderId);

    // Remove references to deleted objects from the menu history
    removeMenuHistory(request, 2, folderId);

    // Debug logging
    if (logger4.isInfoEnabled()) {
      // The folder and its parent were both read before the delete, so the names and ids logged
      // here come from those wrappers.
      logger4.info(buildUserLabel(action) + StringTable.get(498668) + folder.getName() + StringTable.get(402707) + folder.getTotal() + StringTable.get(497854) + parentFolder.getName() + StringTable.get(402707) + parentFolder.getTotal() + StringTable.get(336143));
    }

    // Build URL used to redirect to folder.forms screen
    String[][] redirectParams = {
        { StringTable.get(480859), StringTable.get(405459) }, { StringTable.get(405477), parentFolder.getTotal() + ""} };

    // Redirect
    return createRedirect(mapping, request, StringTable.get(386422), redirectParams); 
  }

  // --------------------------------------------------------------------------------------------------- Delete Survey

  /**
   * Action method to delete a survey from the current folder.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @exception Exception
   *              Exception.
   * @return ActionForward ActionForward for the Action Interface.
   */
  public ActionForward deleteSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Obtain attributes
    FolderForm folderForm = (FolderForm) form;
    // A survey id of 0 goes to getSurvey unchanged; no default is applied here as it is for folder
    // ids.
    long surveyId = folderForm.getSurveyId();

    // Retrieve the current user
    User user = AdminViewUtils.getCurrentUser(request);

    // Retrieve the survey from the database
    Survey survey = SurveyManager.getSurvey(user, surveyId);

    // Determine whether user is allowed to delete the survey, before it is locked for the delete
    if (!canManageObject(user, surveyId, 0)) {
      return forwardTertiary(mapping, request, response, folderForm);
    }

    // Retrieve data and set it on the form
    folderForm.setFolderId(survey.isSessionDone());

    // The folder id was set on the form before the checks, so both refusal paths below can show
    // that folder through viewFolderContent.
    ActionMessages messages = new ActionMessages();

    // Make sure that user has access to object
    if (AdminViewUtils.isAccessDenied(user, survey)) {

      // Each refusal adds one warning, saves it on the request and shows the folder content;
      // nothing is deleted.
      addWarningMessage(messages, StringTable.get(206618)); 
      saveMessages(request, messages);

      return viewFolderContent(mapping, form, request, response);
    }

    // In active editing session
    if (survey.hasPendingChanges()) {
      addWarningMessage(messages, StringTable.get(266393)); 
      saveMessages(request, messages);

      return viewFolderContent(mapping, form, request, response);
    }

    // Remove references to deleted objects from the menu history
    removeMenuHistory(request, 3, surveyId);

    // History entries of type 3 for this survey were removed above, before start() and the delete;
    // if either of these throws, those entries stay removed.
    survey.start();

    // Delete Survey
    SurveyManager.deleteSurvey(user, survey);

    // Debug logging
    if (logger4.isInfoEnabled()) {
      logger4.info(buildUserLabel(user) + StringTable.get(498591) + survey.getSessionOwner() + StringTable.get(387533) + surveyId + StringTable.get(496417) + survey.isSessionDone()); 
    }

    // Build URL used to redirect to folder.forms screen
    String[][] params = {
        { StringTable.get(480859), StringTable.get(405459) }, { StringTable.get(405477), survey.isSessionDone() + ""} };

    // Redirect
    return createRedirect(mapping, request, StringTable.get(496148), params); 
  }

  // ------------------------------------------------------------------------------------------------------------- Utilities

  /**
   * This method checks that folder can be deleted.
   * 
   * @param folder
   *          Current folder.
   * @return List of warnings.
   * @exception Exception
   *              Exception from called methods.
   */
  private ActionMessages checkFolderDeletable(SurveyWrapper folder) throws Exception {

    // An empty result means the folder may be deleted. Checks run in order and the first failing
    // one returns with a single message, so callers never get more than one.
    ActionMessages messages = new ActionMessages();

    // Folder id is -1
    if (folder.getTotal() == -1) {
      // Folder -1 is never deletable through this check; it is reported as an info message, not a
      // warning.
      addInfoMessage(messages, StringTable.get(498486)); 

      return messages;
    }

    // Folder contains items?
    int numOfItems = folder.getAllItems().size();

    if (numOfItems > 0) {
      addWarningMessage(messages, StringTable.get(498516)); 

      return messages;
    }

    // Reached only when getAllItems() is empty; a non-empty getItems() still blocks the delete
    // with its own warning.
    if (folder.getItems().size() > 0) {
      addWarningMessage(messages, StringTable.get(498553)); 

      return messages;
    }

    return messages;
  }

  /**
   * Validate form data.
   * 
   * @param folderForm
   *          Reference to form data.
   * @param language
   *          Language of the current user.
   * @return Error message.
   */
  private ActionMessages append(FolderForm folderForm, String language) {

    // Returns an empty set for a valid title. A null or empty title returns at once with one
    // message, so the HTML check runs only on a non-empty title. Both messages use the same field
    // key.
    ActionMessages messages = new ActionMessages();

    // Validate title
    String folderTitle = folderForm.getFolderTitle();

    if (Utilities.isNullOrEmpty(folderTitle)) {
      addReversedMessage(messages, StringTable.get(498448), StringTable.get(498474)); 

      return messages;
    }

    // Check that title does not contain HTML characters
    if (Util.containsHtmlCharacters(folderTitle)) {
      addReversedMessage(messages, StringTable.get(413537), StringTable.get(498474)); 
    }

    return messages;
  }

  // --------------------------------------------------------------------------------------- Resolve Folder Id

  /**
   * Retrieve the folder id from the request. In case no folder id was specified the user's default
   * folder is used.
   * 
   * @param folderForm
   *          Reference to form object.
   * @param request
   *          Request.
   * @return Object identifier.
   */
  private long resolveFolderId(FolderForm folderForm, HttpServletRequest request) {

    // Check that no id was queried
    long folderId = folderForm.getFolderId();

    // A form id of 0 means no folder was given. Only then are the user's default folder and the
    // request parameter consulted; any nonzero form id, negative ones included, is returned
    // unchanged and unchecked.
    if (folderId == 0) {
      User user = AdminViewUtils.getCurrentUser(request);
      folderId = user.getUserInfo().getDefaultFolder();

      // Root folder check.
      if (folderId != 0) {
        // The default folder is fetched as the guest user only to see that it can be loaded. A
        // SurveyException turns it into -1, as does a default of 0; that value is then handed to
        // Util.retrieveLongValue with the request parameter.
        try {
          SurveyManager.getFolder(SystemGlobals.getGuestUser(), folderId);
        }
        catch (SurveyException e) {
          folderId = -1;
        }
      }
      else {
        folderId = -1;
      }

      // Retrieve the folder id from the request
      folderId = Util.retrieveLongValue(request, StringTable.get(405477), folderId);
    }

    return folderId;
  }

  // ----------------------------------------------------------------------------------------------- Populate Super Form

  /**
   * Populate Super Form.
   * 
   * @param mapping
   *          Maps Action classes to view code.
   * @param form
   *          An ActionForm that this action can use.
   * @param request
   *          The request object.
   * @param response
   *          The response object.
   * @param screen
   *          The type of screen that is being displayed.
   * @exception Exception
   *              Exception from called methods.
   */
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int screen)
      throws Exception {

    // Retrieve the form object
    FolderForm folderForm = (FolderForm) form;

    // Retrieve the folder id
    long folderId = folderForm.getFolderId();

    // Get user profile information
    String language = AdminViewUtils.getUserLanguage(request);
    // The folder id was read from the form, so callers must set the form's folder id before this
    // call; breadcrumbs, page actions, context guide and history all use it.
    User action = AdminViewUtils.getCurrentUser(request);

    // Empty array used as parameter to method
    String[][] empty = {};

    // Load the breadcrumbs
    loadBreadcrumbs(mapping, form, request, folderId, 1);

    // Load page actions
    String[][] params1 = { { StringTable.get(405477), folderId + ""} };
    loadPageActions(mapping, form, request, StringTable.get(498260), params1);

    // Load context guide
    switch (screen) {

      case -1:
        // Check access to the folder
        boolean isWagAllowed = canAccessObject(action, folderId, 0);

        // Load context guide
        String resource = StringTable.get(396051);
        String[][] params2 = { { StringTable.get(405477), folderId + ""} };
        loadContextGuide(mapping, form, request, folderId, resource, params2, isWagAllowed);

        // Set header and generate navigation history
        setPageHeader(form, StringTable.get(492952), StringTable.get(492980), folderForm.getFolderTitle()); 

        // Load plug-ins
        if (pageActionFolderClass == null) {
          // The plug-in class is resolved once and kept in the static field for later requests;
          // only its name is passed to loadPlugins. A missing class surfaces as
          // NoClassDefFoundError.
          String className = StringTable.get(498274); 
          pageActionFolderClass = loadClassByName(className);
        }

        String fullClassPathName = pageActionFolderClass.getName();
        loadPlugins(request, response, form, fullClassPathName);

        // Add folder to menu history
        String historyLabel = folderForm.getFolderTitle();
        String[][] params3 = {
            { StringTable.get(480859), StringTable.get(405459) },
            { StringTable.get(405477), "" + folderId} };
        MenuListItem folderMli = Util.createRecentItem(mapping, request, StringTable.get(493276), historyLabel, 
        StringTable.get(496148), params3);
        // Resource type 2 marks this history entry as a folder. deleteFolder removes entries by
        // the same type and id, so both places must use the same code.
        folderMli.setResourceType(2);
        folderMli.setResourceId(folderId);
        addMenuHistory(request, folderMli);

        break;

      case -2:
        // Load context guide
        resource = StringTable.get(498339);
        // The add and edit screens pass no guide parameters and always false for the access flag,
        // while the content screen passes the result of check 0. resource was declared in case -1
        // but is assigned here before use.
        loadContextGuide(mapping, form, request, folderId, resource, empty, false);

        // Set header and generate navigation history
        setPageHeader(form, StringTable.get(498349), StringTable.get(498381), Utilities.getMessage(StringTable.get(426425), language)); 

        break;

      case -3:
        // Load context guide
        resource = StringTable.get(498392);
        loadContextGuide(mapping, form, request, folderId, resource, empty, false);

        // Set header and generate navigation history
        setPageHeader(form, StringTable.get(498403), StringTable.get(498436), LookupCache.lookup(2, folderId)); 

        break;

      // Any other screen value loads only the breadcrumbs and page actions above.
      default:
        break;
    }
  }

  // ------------------------------------------------------------------------------------------------------------------ Helpers

  private static Class loadClassByName(String className) {
    try {
      // ClassNotFoundException is rethrown as NoClassDefFoundError with the original as its cause;
      // being an Error, it passes through callers that declare only Exception.
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
