/*
 * Handles the Struts admin actions for survey folders: showing a folder's content, the add and
 * edit screens, saving and creating folders, deleting folders and surveys, and storing a user's
 * default folder. Each public action casts the form to FolderForm and gets the user from the
 * request. It then checks access with AccessControl and hasFolderAccess, and calls SurveyManager2
 * to read or change data. Display actions fill the form and call populateSuperForm with a mode (-1
 * content, -2 add, -3 edit) before forwarding to a screen. Actions that change data redirect to
 * viewFolderContent, so reloading the page does not resubmit the change. resolveFolderId is shared
 * by most actions and falls back from the form value to the stored default folder, then to the
 * root folder -1.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionFolder;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Survey Action for folder management
 * 
 */
public final class FolderAction extends AdminViewDispatchAction {

    /**
     * Logger for this class
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin" + ".FolderAction");

    /** Screen to add a folder */
    public static final String FOLDER_ADD_SCREEN = "folderAdd";
    
    /** Screen to edit a folder */
    public static final String FOLDER_EDIT_SCREEN = "folderEdit";
    
    /** Screen to display content of a folder */
    public static final String FOLDER_CONTENT_SCREEN = "folderContent";

    /** Action to display content of a folder */
    public static final String VIEW_FOLDER_CONTENT_SCREEN = "viewFolderContent";

    /**
     * Requests that name no dispatch method are served as a folder content view.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        return viewFolderContent(mapping, form, request, response);
    }

    /**
     * Handles Folder selection
     */
    public ActionForward viewFolderContent(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response)
    {
        // The cast assumes the mapping binds this action to a FolderForm; any other form type
        // throws a ClassCastException here.
        FolderForm form = (FolderForm)actionForm;

        User2 user = ActionUtil.getUser(request);
        SurveyFolder folder = null;
        // Resolves the folder from the form, the stored default or the request; ids below -1 are
        // then treated as reserved folders and are shown only when the "key" parameter equals the
        // expected literal.
        long id = resolveFolderId(form, request);
        
        // Prevent reserved folders from display if requested from a URL without a secret value
        // in request parameter key.
        if (id < -1 && !Utilities.isEqual(request.getParameter("key"), "RESERVED_FOLDER_KEY")) {
            log.info(getLogStartText(user) + " ties to access the reserved folder " + id + ". Access denied.");
            // Falls back to the root folder instead of refusing, so a request for folder -5
            // without the key shows folder -1.
            id = -1;
        }

        // Check permission for a user
        if (!hasFolderAccess(user, id, 1)) {
            // The name is looked up with ResourceNameManager rather than by loading the folder, so
            // it can be logged before any folder object is fetched.
            String folderName = ResourceNameManager.getResourceName(2, id);
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot view folder '" + folderName + "'(id " + id
                        + "): permission denied.");
            }
            // The folder is not loaded on the denied path, so no folder data reaches the form.
            return prepareNoAccessPage(mapping, request, response, form);
        }

        // Loaded only after the access check, with the user's own context.
        folder = SurveyManager2.getSurveyFolder(user, id);

        form.setFolderId(id);
        form.setFolderTitle(folder.getFolderName());
        // The description is converted for display here, while viewEditFolder puts the raw
        // description into the form.
        form.setDescription(Util.displayLineBreaks(folder.getFolder().getDescription()));
        form.setSubFolders(folder.getSubFolders());
        // The resource name is HTML-encoded, but the folder title set above is passed as it
        // stands.
        form.setResourceName(Util.htmlEncode(folder.getFolderName()));
        // The same generator gives surveys with type 0 and polls with type 2 for the same folder
        // id.
        form.setSurveys(TableListGenerator.getSurveyList(user, id, 0));
        form.setPolls(TableListGenerator.getSurveyList(user, id, 2));
        // This call sets the sub-folder list the form ends up holding, since it replaces the one
        // set from folder.getSubFolders() above.
        form.setSubFolders(TableListGenerator.getSubFolders(user, id));
        form.setFolderMoveAccess(hasMoveFolderAccess(user));
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing content of folder '" + folder.getFolderName() + "' (id "
                    + folder.getFolderId() + ")");
        }
        // Mode -1 adds the action menu, context guide, plugin menu items and a recent-item entry
        // for this folder.
        populateSuperForm(mapping, (AdminActionForm) actionForm, request, response, -1);
        return prepareForward(mapping, request, FOLDER_CONTENT_SCREEN);
    }

    /**
     * Action to prepare a screen to add a folder
     */
    public ActionForward viewAddFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm frm = (FolderForm) form;
        // The resolved id is the folder the new sub-folder will be placed in, and it is stored as
        // the parent id below.
        long folderId = resolveFolderId(frm, request);

        User2 user = ActionUtil.getUser(request);
        
        // Check if user has access to create folder
        if (!(AccessControl.hasPluginFeatureAccess(user, 48))) {
            log.info("User " + user.getUserId() + "do not have create folder access");
            // The feature check comes before the folder check, so users without feature 48 are
            // refused whatever folder they ask for.
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Check permission for a user
        if (!hasFolderAccess(user, folderId, 9)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot add sub-folder in folder '" + frm.getFolderTitle() + "' (id "
                        + folderId + "): permission denied.");
            }
            // Access level 9 on the parent folder is required to show the add screen; addFolder
            // repeats this check on submit.
            return prepareNoAccessPage(mapping, request, response, frm);
        }
        // Set attributes for new folder object
        frm.setParentFolderId(folderId);
         
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "is viewing 'New sub-folder' screen in folder '" + frm.getFolderTitle()
                    + "' (id " + folderId + ").");
        }
        // Marks the screen so leaving it with unsaved input can be confirmed.
        frm.setConfirmExit(true);
        // Mode -2 builds the add-folder menu and page title.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -2);
        return prepareForward(mapping, request, FOLDER_ADD_SCREEN);
    }

    /**
     * Action to prepare an edit screen for a folder
     */
    public ActionForward viewEditFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm frm = (FolderForm) form;
        // The folder being edited comes from the form, the stored default or the request
        // parameter.
        long folderId = resolveFolderId(frm, request);

        User2 user = ActionUtil.getUser(request);

        // Check if user has access to edit a folder
        if (!(AccessControl.hasPluginFeatureAccess(user, 49))) {
            log.info(getLogStartText(user) + "do not have edit folder access");
            // Feature 49 guards both this screen and editFolder, which checks it again on submit.
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Check permission for a user
        if (!hasFolderAccess(user, folderId, 2)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + " cannot edit folder '" + frm.getFolderTitle() + "'(id " + folderId
                        + ") : permission denied.");
            }
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Get Survey Folder object from the persistence and populate the form object
        SurveyFolder folder = SurveyManager2.getSurveyFolder(user, folderId);
        // Copies the stored values into the form; the parent id and sort order are carried along
        // so editFolder can write them back unchanged unless the form alters them.
        frm.setFolderTitle(folder.getFolderName());
        frm.setDescription(folder.getFolder().getDescription());
        frm.setFolderId(folder.getFolderId());
        frm.setParentFolderId(folder.getParentFolderId());
        frm.setSortBy(folder.getFolder().getSortBy());
         
        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "goes to edit screen for folder '" + folder.getFolderName() + "' (id "
                    + folderId + ").");
        }
        frm.setConfirmExit(true);
        // Mode -3 takes the page title from ResourceNameManager, not from the form title.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
        return prepareForward(mapping, request, FOLDER_EDIT_SCREEN);
    }

    /**
     * Action to save changes to a folder
     */
    public ActionForward editFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm frm = (FolderForm) form;
        User2 user = ActionUtil.getUser(request);

        // Check if user has access to edit a folder
        if (!(AccessControl.hasPluginFeatureAccess(user, 49))) {
            log.info(getLogStartText(user) + "do not have edit folder access");
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Validation runs before the folder id is resolved and before the folder permission check,
        // so a failing form is sent back to the edit screen without loading the folder.
        ActionMessages actionMessages = validateFolderForm(frm, user.getPreferences().getLanguage());
        if (fieldErrorsExist(actionMessages)) {
            // Resets the dispatch action so the redisplayed form submits as an edit flow again.
            frm.setAction("viewEditFolder");
            populateSuperForm(mapping, frm, request, response, -3);
            return prepareForward(mapping, request, FOLDER_EDIT_SCREEN, null, actionMessages);
        }

        // Must run after validation and before loading, since the same id decides both the
        // permission check and which record is overwritten.
        long folderId = resolveFolderId(frm, request);

        // Check permission for a user
        if (!hasFolderAccess(user, folderId, 2)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + " cannot edit folder '" + frm.getFolderTitle() + "'(id " + folderId
                        + ") : permission denied.");
            }
            return prepareNoAccessPage(mapping, request, response, frm);
        }
        // Get the folder corresponding to the id
        SurveyFolder folder = SurveyManager2.getSurveyFolder(user, folderId);
        // Kept before the form values overwrite it, so the log shows the name the folder had
        // before the change.
        String previousFolderName = folder.getFolderName();
        // Copy the form values to the folder
        folder.getFolder().setFolderName(frm.getFolderTitle());
        folder.getFolder().setDescription(frm.getDescription());
        folder.getFolder().setSortBy(frm.getSortBy());
        // The parent id is taken from the form, so the form value decides where the folder sits
        // after the update.
        folder.getFolder().setParentFolderId(frm.getParentFolderId());
        // Update folder data in the database using the Survey Manager
        SurveyManager2.updateSurveyFolder(user, folder);

        if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "has modified folder '" + previousFolderName + "' (id "
                    + folder.getFolderId() + ").");
        }

        // Redirects to the updated folder's content view; the id is turned into a string for the
        // query parameter.
        return prepareRedirect(mapping, request, "index_do", new String[][]
                 {{"action", "viewFolderContent"},
                  {"folderId", folderId + ""} });
    }

    /**
     * Action to create a folder
     */
    public ActionForward addFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm frm = (FolderForm) form;
        User2 user = ActionUtil.getUser(request);

        // Check if user has access to create folder
        if (!(AccessControl.hasPluginFeatureAccess(user, 48))) {
            log.info("User " + user.getUserId() + "do not have create folder access");
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // As in editFolder, the form is validated before the parent-folder permission check.
        ActionMessages actionMessages = validateFolderForm(frm, user.getPreferences().getLanguage());
        if (fieldErrorsExist(actionMessages)) {
            frm.setAction("viewAddFolder");
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -2);
            return prepareForward(mapping, request, FOLDER_ADD_SCREEN, null, actionMessages);
        }

        // Check permission for a user
        if (!hasFolderAccess(user, frm.getParentFolderId(), 9)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot add sub-folder in folder (id "
                        + frm.getParentFolderId() + "): permission denied.");
            }
            // Permission is checked on the parent id from the form, which viewAddFolder filled in
            // earlier.
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Create the folder in the database using the Survey Manager
        SurveyFolder folder = SurveyManager2.createSurveyFolder(user, frm.getParentFolderId(), frm.getFolderTitle(), frm
                .getDescription(), frm.getSortBy());

        // Loads the parent by the id stored on the created folder and adds a list entry for the
        // new folder, so the parent object's folder list includes it.
        SurveyFolder parentFolder = SurveyManager2.getSurveyFolder(user, folder.getParentFolderId());
        parentFolder.addFolder(new ListItem(folder.getFolderId(), folder.getFolderName()));

        if (log.isInfoEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append(getLogStartText(user));
            buf.append("has created folder '").append(folder.getFolderName());
            buf.append("' (id " + folder.getFolderId() + ") in folder '").append(parentFolder.getFolderName());
            buf.append("' (id " + folder.getParentFolderId() + ").");
            log.info(buf.toString());
        }

        // After creating the folder, the user is sent to the parent folder, not the new one.
        return prepareRedirect(mapping, request, "index_do", new String[][]
                 {{"action", "viewFolderContent"},
                  {"folderId", parentFolder.getFolderId() + ""} });
    }

    /**
     * Action to delete a folder
     */
    public ActionForward deleteFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm frm = (FolderForm) form;
        // Resolved the same way as for viewing, so a missing id in the form can end up deleting
        // from the stored default folder's context.
        long folderId = resolveFolderId(frm, request);
        User2 user = ActionUtil.getUser(request);

        // Check if user has access to deletefolder
        if (!(AccessControl.hasPluginFeatureAccess(user, 50))) {
            log.info(getLogStartText(user) + "do not have delete folder access");
            // Feature 50 is checked before the folder is loaded.
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Fetch the folder that is to be deleted and its parent folder id
        SurveyFolder folder = SurveyManager2.getSurveyFolder(user, folderId);
        // The parent id is read here because the folder record is deleted further down.
        long parentFolderId = folder.getParentFolderId();
        // Check permission for a user
        if (!hasFolderAccess(user, folderId, 0)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot delete folder '" + folder.getFolderName() + "' (id "
                        + folder.getFolderId() + "): permission denied.");
            }
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Returns an empty collection when the folder may be deleted, otherwise exactly one
        // message giving the first reason it may not.
        ActionMessages actionMessages = checkFolderDeletable(folder);
        if (!actionMessages.isEmpty()) {
            // The messages are saved on the request so the content page rendered next shows them.
            this.saveMessages(request, actionMessages);

            // Set the form folderId so the page is redrawn for the parent folder
            frm.setFolderId(folder.getParentFolderId());

            // Renders the parent folder directly instead of redirecting, so the saved messages
            // stay on this request.
            return viewFolderContent(mapping, form, request, response);
        }

        // Get the parent folder
        SurveyFolder parentFolder = SurveyManager2.getSurveyFolder(user, parentFolderId);

        // Delete FolderList Item
        SurveyManager2.deleteSurveyFolder(user, folderId);
        // Removes the deleted folder's entry from the parent object's list after the database
        // delete succeeds.
        parentFolder.removeFolder(folderId);

        // Set the form folderId
        frm.setFolderId(parentFolderId);

        // Type 2 matches the resource type populateSuperForm gives folder recent items, so the
        // deleted folder's entry is dropped from that list.
        removeRecentItem(request, 2, folderId);

        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "has deleted folder '" + folder.getFolderName() + "' (id "
                    + folder.getFolderId() + ") in folder '" + parentFolder.getFolderName() + "' (id "
                    + parentFolder.getFolderId() + ")");

        // Redirects to the parent folder, whose id was captured before the delete.
        return prepareRedirect(mapping, request, "index_do", new String[][]
                 {{"action", "viewFolderContent"},
                  {"folderId", parentFolder.getFolderId() + ""} });
    }

    /**
     * Deletes a survey from a folder after checking permission, locks and respondents, then shows
     * the survey's folder. Only a main survey is checked with hasSurveyAccess at level 0; other
     * surveys skip that check. Refusals for a lock or for existing respondents add a warning and
     * render the folder content on the same request.
     */
    public ActionForward deleteSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm frm = (FolderForm) form;
        long surveyId = frm.getSurveyId();
        User2 user = ActionUtil.getUser(request);
        // The survey is loaded by the id posted in the form, before any permission check.
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Check permission for a user on a main survey, as the delete does, before the survey is locked for it
        if (survey.isMainSurvey() && !hasSurveyAccess(user, surveyId, 0)) {
            if (log.isInfoEnabled()) {
                log.info(getLogStartText(user) + "cannot delete survey '" + survey.getSurveyName() + "' (id " + surveyId
                        + "): permission denied.");
            }
            // Set before the checks below, so each early return to viewFolderContent shows the
            // folder that holds the survey.
            return prepareNoAccessPage(mapping, request, response, frm);
        }

        // Show the user a message if the survey could not be deleted.
        frm.setFolderId(survey.getSurveyGroupId());
        
        ActionMessages actionMessages = new ActionMessages();
        // A survey locked for this user is not deleted; the warning is saved and the folder view
        // is rendered directly.
        if (ActionUtil.isLockedForUser(user, survey)) {
            addUserWarningMessage(actionMessages, "exception.LockException");
            this.saveMessages(request, actionMessages);
            return viewFolderContent(mapping, form, request, response);
        }
        // Surveys that already have respondents are kept, and the folder is shown again with a
        // warning.
        if (survey.hasRespondents()) {
            addUserWarningMessage(actionMessages, "exception.RespondentsExistException");
            this.saveMessages(request, actionMessages);
            return viewFolderContent(mapping, form, request, response);
        }

        // Type 3 removes this survey from the recent-items list, as type 2 does for folders.
        removeRecentItem(request, 3, surveyId);

        // Delete Survey
        survey.acquireLock();
        // The lock is taken just before the record is deleted, after all checks have passed.
        SurveyManager2.deleteSurveyRecord(user, survey);
        if (log.isInfoEnabled())
            log.info(getLogStartText(user) + "has deleted survey '" + survey.getSurveyName() + "'(id " + surveyId
                    + ") in folder with id " + survey.getSurveyGroupId());

        // This redirect goes to "folder_do", while the folder actions redirect to "index_do".
        return prepareRedirect(mapping, request, "folder_do", new String[][]
                 {{"action", "viewFolderContent"},
                  {"folderId", survey.getSurveyGroupId() + ""} });
    }

    /**
     * Stores the form's folder id as the user's default folder and redirects to that folder with a
     * confirmation message. The id is written through the preferences' setModifiedDate, the same
     * field resolveFolderId reads through getModifiedDate. No access check is made before the user
     * record is updated.
     */
    public ActionForward setDefaultFolder(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        FolderForm folderForm = (FolderForm) form;
        User2 user = ActionUtil.getUser(request);

        // Set the default folder in user object
        user.getPreferences().setModifiedDate(folderForm.getFolderId());
        // Saves the changed preferences, so the default remains for later requests.
        UserManager.updateThisUser(user);

        if (log.isInfoEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append(getLogStartText(user));
            buf.append("has set folder as default: '").append(folderForm.getFolderId());
            log.info(buf.toString());
        }
        ActionRedirect redirect = prepareRedirect(mapping, request, "index_do", new String[][]
                 {{"action", "viewFolderContent"},
                  {"folderId", folderForm.getFolderId() + ""} });
        // The message key is attached to the redirect, so it shows on the page reached after the
        // redirect.
        setRedirectMessage(redirect, "userMessages", "folder.setDefaultDone");
        return redirect;
    }

    
    
    /**
     * Tests the delete rules in order: the root folder -1, then surveys, then sub-folders. Only
     * the first rule that fails adds a message; the root gets an error and the others get
     * warnings. An empty result means the folder may be deleted.
     */
    private ActionMessages checkFolderDeletable(SurveyFolder folderToBeDeleted) {
        ActionMessages actionMessages = new ActionMessages();

        // The root folder is refused before its contents are read, so folder -1 is never deleted
        // even when it is empty.
        if (folderToBeDeleted.getFolderId() == -1) {
            addUserErrorMessage(actionMessages, "message.CanNotDeleteMainGroup");
            return actionMessages;
        }

        // Check if the folder to be deleted has surveys.
        if (folderToBeDeleted.getSurveys().size() > 0) {
            addUserWarningMessage(actionMessages, "message.CanNotDeleteGroupWithSurveys");
            return actionMessages;
        }
        // Check if the folder to be deleted has children.
        if (folderToBeDeleted.getSubFolders().size() > 0) {
            addUserWarningMessage(actionMessages, "message.CanNotDeleteGroupWithChildren");
            return actionMessages;
        }
        // Reached with an empty collection when no rule fails.
        return actionMessages;
    }

    /**
     * Returns field errors for the folder title only; an empty collection means the form is valid.
     */
    private ActionMessages validateFolderForm(FolderForm folderForm, String language) {
        ActionMessages actionMessages = new ActionMessages();
        
        String folderTitle = folderForm.getFolderTitle();
        if (Utilities.isNullOrEmpty(folderTitle)) {
            addFieldError(actionMessages, "folder.error.nameRequired", FolderForm.FIELD_FOLDER_TITLE);
            // Returning here leaves the HTML check out, so an empty title produces exactly one
            // error.
            return actionMessages;
        }

        // A non-empty title containing HTML characters gets its own field error.
        if (Util.containsHtmlCharacters(folderTitle))
            addFieldError(actionMessages, "global.error.HTMLCharactersNotAllowed",FolderForm.FIELD_FOLDER_TITLE);

        return actionMessages;
    }

    /**
     * Picks the folder id for an action. A non-zero form id is used as it stands. For 0, the
     * stored default folder is tried and checked for existence with the system user. If that
     * lookup throws PersistenceException, or no default is stored, -1 is used. The result is
     * passed as the default to Util.retrieveLongValue with the "folderId" request parameter.
     */
    private long resolveFolderId(FolderForm form, HttpServletRequest request) {
        long folderId = form.getFolderId();
        // Zero marks a form without a folder id, so only then are the preferences and request
        // consulted.
        if (folderId == 0) {
            // The default folder is kept in the preference's modifiedDate field, which
            // setDefaultFolder writes.
            long defaultFolder = ActionUtil.getUser(request).getPreferences().getModifiedDate();
            if (defaultFolder != 0) {
                // The lookup result is thrown away; only the exception matters, as a sign that a
                // default folder, say 17, no longer exists, so -1 is used instead.
                try {
                    // just check if folder exist, if not we will get exception
                    SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), defaultFolder);
                }
                catch (PersistenceException e) {
                    // set root as default folder (-1)
                    defaultFolder = -1;
                }
            }
            else
                defaultFolder = -1;

            // With a form id of 0, no stored default and no usable parameter, this passes -1 as
            // the default, so the root folder is shown.
            folderId = Util.retrieveLongValue(request, "folderId", defaultFolder);
        }
        return folderId;
    }

    /* (non-Javadoc)
     * @see com.bridalix.survey.view.admin.AdminViewDispatchAction#populateSuperForm(org.apache.struts.action.ActionMapping, com.bridalix.survey.view.admin.AdminActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int mode)
    {
        // Reads the folder id already set on the form, so callers set it before calling here.
        FolderForm frm = (FolderForm) form;
        long folderId = frm.getFolderId();
        String language = ActionUtil.getUserLanguage(request);
        User2 user = ActionUtil.getUser(request);
        // Set the crumbs, tab, navigation bar and big icon
        String[][] rp0 = new String[][] {};
        // Crumbs are set for every mode, including ones the switch does not handle.
        setCrumbs(mapping, form, request, folderId, 1);
        // The single folderId parameter is passed to the action menus; the add and edit modes give
        // their context guides the empty rp0 instead.
        String[][] rp = new String[][] { { "folderId", folderId + "" } };

        
        // The modes are negative constants chosen by the callers: -1 for content, -2 for add, -3
        // for edit; any other value adds only the crumbs.
        switch (mode) {
        case -1:
            setActionMenu(mapping, form, request, VIEW_FOLDER_CONTENT_SCREEN, rp);
            // Access level 0 on the shown folder decides the flag passed to the context guide; the
            // add and edit modes always pass false.
            boolean hasAccess = hasFolderAccess(user, folderId, 0);
            setContextGuide(mapping, form, request, folderId, "folder", new String[][] {{"folderId", folderId + ""}}, hasAccess);
            setPageAttributes(form, "images/big/folder_48_48.png", "folder.content.title", frm.getFolderTitle());
            // Menu items from plugins registered for IPageActionFolder are added only on the
            // content view.
            addPluginMenuItems(request, response, form, IPageActionFolder.class.getName());

            String[][] prop = new String[][] { { "action", VIEW_FOLDER_CONTENT_SCREEN }, { "folderId", "" + folderId } };
            MenuListItem recentItem = Util.createRecentItem(mapping, request, "images/medium/box_content/folder_16_16.gif",
                    frm.getFolderTitle(), "folder_do", prop);
            // Tagging the item with type 2 and the folder id lets deleteFolder remove it again
            // with removeRecentItem(request, 2, folderId).
            recentItem.setResourceType(2);
            recentItem.setResourceId(folderId);
            setRecentItem(request, recentItem);
            break;
        case -2:
            setActionMenu(mapping, form, request, FOLDER_CONTENT_SCREEN, rp);
            // The add screen uses the content screen's action menu with the current folder id,
            // which is the parent of the folder being created.
            setContextGuide(mapping, form, request, folderId, "folderAdd", rp0, false);
            setPageAttributes(form, "images/big/new_folder_48_48.png", "folder.new", Utilities.getMessage(
                    "folder.new.title", language));
            break;
        case -3:
            setActionMenu(mapping, form, request, FOLDER_CONTENT_SCREEN, rp);
            setContextGuide(mapping, form, request, folderId, "folderEdit", rp0, false);
            // The edit title comes from ResourceNameManager by folder id, not from the form title,
            // which may hold unsaved input.
            String resourceName = ResourceNameManager.getResourceName(2, folderId);
            setPageAttributes(form, "images/big/edit_folder_48_48.png", "folder.edit", resourceName);
            break;
        default:
            break;
        }

    }

}//End of Class FolderAction
