/*
 * Struts dispatch action behind the admin screens for reusable invitee lists: creating and
 * renaming a list, adding invitees from typed text or an import, replacing them through an
 * editable text area, exporting them and deleting the list. execute first checks the user's plugin
 * feature access and only then lets the superclass route the request to one of the public methods;
 * unmatched or cancelled requests fall back to the list overview. Each view method loads the list
 * through ResourceManager, fills the shared InviteeListForm and calls populateSuperForm with a
 * form type that picks the page icon, title, guide and crumbs. Each submit method validates,
 * writes through ResourceManager, and on errors redisplays the same page with the same form type,
 * otherwise redirects to the overview.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.InviteeExportOptions;
import com.bridalix.survey.business.invitation.InviteeList;
import com.bridalix.survey.business.invitation.InvitationUtil;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.ValidationMessage;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.ImportUtil;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/** Handles user requests for listing, adding, editing, and deleting 
 *  reusable invitee lists. */
public class InviteeListAction extends AdminViewDispatchAction
{
    /**
     * Page keys double as forward names for prepareForward; the _FORWARD aliases hold the same
     * strings, so the add and rename pages use one forward whether opened fresh or redisplayed
     * after a validation error.
     */
    private static final String ADD_INVITEE_LIST_PAGE = "addInviteeList";
    private static final String RENAME_INVITEE_LIST_PAGE = "renameInviteeList";
    private static final String ADD_INVITEES_PAGE = "addInvitees";
    private static final String ADD_INVITEE_LIST_FORWARD = ADD_INVITEE_LIST_PAGE;
    private static final String RENAME_INVITEE_LIST_FORWARD = RENAME_INVITEE_LIST_PAGE;
    private static final String EDIT_INVITEES_PAGE = "editInvitees";
    /**
     * Used only as the action-menu key in populateSuperForm, so every screen of this action
     * highlights the same menu entry.
     */
    private static final String INVITEE_LISTS_PAGE = "inviteeLists";
    private static final String EXPORT_INVITEES_PAGE = "exportInvitees";

    /**
     * Form types for populateSuperForm; the add-list and rename screens pass the literals -2 and
     * -3 instead, so a new type must differ from all five values, since duplicate case labels in
     * that switch would not compile.
     */
    private static final int ADD_INVITEES_FORM_TYPE = 1;
    private static final int EDIT_INVITEES_FORM_TYPE = 2;
    private static final int EXPORT_INVITEES_FORM_TYPE = 3;

    /** Makes sure that reusable invitee list feature is enabled
     *  for this view. */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        // The cast assumes the mapping binds an InviteeListForm; here the form is only needed to
        // build the no-access page.
        InviteeListForm ilForm = (InviteeListForm) form;
        User2 user = ActionUtil.getUser(request);

        // 24 is the reusable invitee lists feature.
        if (!AccessControl.hasPluginFeatureAccess(user, 24))
        {
            log.info(getLogStartText(user) + "does not have feature access to " +
                    "view/edit reusable invitee lists");
            // The request never reaches the dispatching superclass, so none of the methods below
            // runs for a user without this feature.
            return prepareNoAccessPage(mapping, request, response, ilForm);
        }
        else
            return super.execute(mapping, form, request, response);
    }

    /** Signals that no other method matched the request. I.e. user has not chosen any of
     *  the menu options. Redirects to list of reusable invitee lists. */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                     HttpServletRequest request, HttpServletResponse response)
    {
        return redirectToList(mapping, request, (InviteeListForm) form);
    }

    /** When edit is cancelled returns back to invitee list listing page. */
    public ActionForward cancelled(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) 
    {
        // Same target as unspecified; nothing submitted with the form is stored.
        return redirectToList(mapping, request, (InviteeListForm) form);
    }

    /**
     * Displays page where user can add a new reusable invitee list
     */
    public ActionForward viewAddInviteeList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        log.info(getLogStartText(request) + "goes to 'create reusable invitee list' screen ");
        InviteeListForm ilForm = (InviteeListForm) form;

        // Prompt user before leaving page with unsaved changes.
        ilForm.setConfirmExit(true);

        ilForm.setAction(ADD_INVITEE_LIST_PAGE);
        // -2 selects the add-list branch of populateSuperForm, which shows the create icon and
        // title with an empty resource name.
        populateSuperForm(mapping, ilForm, request, response, -2);
        return prepareForward(mapping, request, ADD_INVITEE_LIST_PAGE);
    }

    /** Displays page where user can rename an existing reusable invitee list. */
    public ActionForward viewRenameInviteeList(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        InviteeListForm ilForm = (InviteeListForm) form;
        User2 user = ActionUtil.getUser(request);
        // The list is read fresh from storage so the rename field starts from the stored name
        // rather than anything submitted earlier.
        InviteeList list = ResourceManager.getInstance().getInviteeList(user, ilForm.getInviteeListId());
        ilForm.setAction(RENAME_INVITEE_LIST_PAGE);

        // Populate the form with list attributes
        ilForm.setInviteeListName(Util.htmlEncode(list.getName()));
        // The editable name field gets the HTML-encoded name while resourceName keeps the stored
        // name as it is.
        ilForm.setResourceName(list.getName());

        // Prompt user before leaving page with unsaved changes.
        ilForm.setConfirmExit(true);

        // -3 selects the rename branch, whose page title is taken from the encoded inviteeListName
        // set above.
        populateSuperForm(mapping, ilForm, request, response, -3);
        log.info(getLogStartText(user) + "goes to 'edit reusable invitee list' screen. Invitee list '" +
                list.getName() + "', id " + ilForm.getInviteeListId());
        return prepareForward(mapping, request, RENAME_INVITEE_LIST_PAGE);
    }

    /** Displays the screen where invitees are added to a reusable invitee list. */
    public ActionForward viewAddInvitees(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        InviteeListForm ilForm = (InviteeListForm) form;
        User2 user = ActionUtil.getUser(request);
        long listId = ilForm.getInviteeListId();
        InviteeList list = ResourceManager.getInstance().getInviteeList(user, ilForm.getInviteeListId());

        // Populate the form. 
        ilForm.setInviteeListName(list.getName());
        ilForm.setResourceName(list.getName());
        // Starts in manual-entry mode: typed text selected, import off and importType 0, which
        // addInvitees treats as the file-upload case when it attaches errors.
        ilForm.setConfirmExit(true);
        ilForm.setIsInviteeManual(true);
        ilForm.setIsInviteeImport(false);
        ilForm.setImportType(0);

        // Initialize the "remove duplicates" option with list's current value.
        ilForm.setRemoveDuplicateAddresses(list.getRemoveDuplicateAddresses());

        // This form type titles the page with the list's name from resourceName, set above.
        populateSuperForm(mapping, ilForm, request, response, ADD_INVITEES_FORM_TYPE);
        log.info(getLogStartText(user) + "is viewing add invitees screen for reusable " +
                "invitee list '" + list.getName() + "' (id " + listId + ")");
        return prepareForward(mapping, request, ADD_INVITEES_PAGE);
    }

    /**
     * Alias entry point: opening a list goes to the edit screen, or to the export screen when the
     * list is too large to edit.
     */
    public ActionForward viewInviteeList(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        return viewEditInvitees(mapping, form, request, response);
    }

    /** Displays the screen where invitees are edited. If there are too many invitees
     *  to edit on the screen, shows a message and the export page instead. */
    public ActionForward viewEditInvitees(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        InviteeListForm ilForm = (InviteeListForm) form;
        long listId = ilForm.getInviteeListId();
        // The count is fetched separately so the size check can decide before any invitee text is
        // built.
        int inviteeCount = ResourceManager.getInstance().getInviteeCount(user, listId);
        InviteeList list = ResourceManager.getInstance().getInviteeList(user, listId);
        int inviteeLimit;
        boolean tooManyInvitees;
        String inviteeLimitStr;

        // Figure out whether editing should be allowed based on number of 
        // invitees and system export limit.
        ilForm.setResourceName(Util.htmlEncode(list.getName()));
        // The system export-thread limit also caps how many invitees can be edited in the text
        // area; a missing or blank property means 500, and 500 is also passed to toInt as its
        // fallback.
        inviteeLimitStr = SystemGlobals.getProperty("bridalix.invitees.export.thread.limit");
        if (Utilities.isNullOrEmpty(inviteeLimitStr))
            inviteeLimit = 500;
        else
            inviteeLimit = Utilities.toInt(inviteeLimitStr, 500);
        // Only strictly more invitees than the limit count as too many: with the default 500, a
        // list of 500 stays editable and a list of 501 goes to export.
        tooManyInvitees = (inviteeLimit < inviteeCount);

        ActionMessages messages = new ActionMessages();
        if (tooManyInvitees)
        {
            // Too many invitees for editing. Instead displays info message and
            // the export page.
            addSystemInfoMessage(messages, "inviteeList.tooBigForEdit");
            saveMessages(request, messages);
            // Delegates with the same form, so the export page is filled as if opened directly,
            // with the info message already saved on the request.
            return viewExportInvitees(mapping, form, request, response);
        }
        else
        {
            // Number of invitees is OK for editing the invitee list directly 
            // on web form. Load them and display the form.
            StringBuffer out = new StringBuffer();
            // Writes every invitee into the buffer as text, which becomes the text-area content;
            // the returned warnings are shown as system warnings and do not stop the page.
            ItemList warnings = ResourceManager.getInstance().exportInviteesToBuffer(user, listId, out);
            ilForm.setInvitees(out.toString());

            // Initialize the "remove duplicates" option with list's current value.
            ilForm.setRemoveDuplicateAddresses(list.getRemoveDuplicateAddresses());

            for (int i = 0; i < warnings.size(); i++)
            {
                ValidationMessage warning = warnings.get(i);
                addMessage(messages, "systemWarnings", warning.getKey(), warning.getArgs());
            }

            log.info(getLogStartText(user) + "is viewing edit invitees screen for reusable " +
                    "invitee list '" + list.getName() + "' (id " + listId + ")");
            populateSuperForm(mapping, ilForm, request, response, EDIT_INVITEES_FORM_TYPE);
            // The messages carry only the export warnings; a fresh view has no field errors.
            return prepareForward(mapping, request, EDIT_INVITEES_PAGE, messages, null);
        }
    }

    /** Displays the screen where invitees of a reusable invitee list can be exported. */
    public ActionForward viewExportInvitees(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        InviteeListForm ilForm = (InviteeListForm) form;
        InviteeList list = ResourceManager.getInstance().getInviteeList(user, ilForm.getInviteeListId());

        ilForm.setResourceName(list.getName());

        // Initialize the form with user's e-mail address.
        ilForm.setEmail(user.getPreferences().getEmail());

        // Initialize delimiter with default.
        ilForm.setDelimiter(",");

        log.info(getLogStartText(user) + "is viewing export invitees screen for reusable invitee list '" +
                list.getName() + "' (id " + list.getInviteeListId() + ")");
        // The export page is titled with the list name placed in resourceName above.
        populateSuperForm(mapping, ilForm, request, response, EXPORT_INVITEES_FORM_TYPE);
        return prepareForward(mapping, request, EXPORT_INVITEES_PAGE);
    }

    /**
     * Creates a new list from the submitted name. Only the name's presence is checked; on failure
     * the add page is redisplayed with form type -2 and nothing is stored. The id in the log line
     * is whatever createInviteeList left on the new object.
     */
    public ActionForward addInviteeList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        InviteeListForm ilForm = (InviteeListForm) form;
        ActionMessages fieldErrors;

        // Validate the made changes.
        fieldErrors = validateListName(ilForm);
        if (fieldErrorsExist(fieldErrors))
        {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -2);
            return prepareForward(mapping, request, ADD_INVITEE_LIST_FORWARD);
        }

        // Add new invitee list.
        InviteeList list = new InviteeList();
        list.setName(ilForm.getInviteeListName());
        // The list starts with only a name; invitees are added later through addInvitees.
        ResourceManager.getInstance().createInviteeList(user, list);

        log.info(getLogStartText(user) + "has created new reusable invitee list. Invitee " +
                "list '" + list.getName() + "', id " + list.getInviteeListId());
        return redirectToList(mapping, request, ilForm);
    }

    /** Renames the invitee list with new name. */
    public ActionForward renameInviteeList(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        InviteeListForm ilForm = (InviteeListForm) form;
        ActionMessages fieldErrors;

        // Validate the made changes.
        fieldErrors = validateListName(ilForm);
        if (fieldErrorsExist(fieldErrors))
        {
            populateSuperForm(mapping, (AdminActionForm) form, request,
                    response, -3);
            return prepareForward(mapping, request, RENAME_INVITEE_LIST_FORWARD);
        }

        // Rename invitee list.
        InviteeList list = ResourceManager.getInstance().getInviteeList(user, ilForm.getInviteeListId());
        // Only the name is changed on the freshly loaded object before it is handed to
        // updateInviteeList.
        list.setName(ilForm.getInviteeListName());
        ResourceManager.getInstance().updateInviteeList(user, list);
        
        log.info(getLogStartText(user) + "has renamed reusable invitee list. Invitee " +
                "list '" + list.getName() + "', id " + ilForm.getInviteeListId());
        return redirectToList(mapping, request, ilForm);
    }

    /** Adds the invitees that user has manually typed or imported from file. */
    public ActionForward addInvitees(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        InviteeListForm ilForm = (InviteeListForm) form;
        User2 user = ActionUtil.getUser(request);
        long inviteeListId = ilForm.getInviteeListId();
        ActionMessages fieldErrors;

        // Validate the made changes.
        fieldErrors = validateInvitees(ilForm);
        if (fieldErrorsExist(fieldErrors))
        {
            populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_INVITEES_FORM_TYPE);
            return prepareForward(mapping, request, ADD_INVITEES_PAGE, null, fieldErrors);
        }

        // Add the invitees.
        File importFile = null;
        // Both input modes end in a temporary file, so one validation call and one import call
        // serve either source.
        if (ilForm.getIsInviteeManual())
        {
            // Invitees come from textarea field.
            importFile = ImportUtil.createTmpFileFromContent(user, ilForm.getInvitees());
        }
        else if (ilForm.getIsInviteeImport())
        {
            // Invitees come from import file or URL. Open the importable file, read the contents,
            // and put it into temporary local file.
            InputStream in = ImportUtil.openImportStream(fieldErrors, user, ilForm.getImportType(), 
                    ilForm.getImportFile(), ilForm.getImportURL());
            importFile = ImportUtil.createTmpFileFromStream(user, in);
        }

        // Validate the imported file for common errors.
        String basicValidationFailedKey = InvitationUtil.validateImportForInviteeList(importFile,
                ilForm.getDelimiter(), ilForm.getUserLanguage(), inviteeListId);
        // A non-null result is a message key; the error is attached to the input the data came
        // from: invitees for typed text, importFile when importType is 0, importURL for any other
        // type.
        if (basicValidationFailedKey != null)
        {
            if (ilForm.getIsInviteeManual())
                addFieldError(fieldErrors, "global.blankWithParameterOnly", 
                        basicValidationFailedKey, "invitees");
            else if (ilForm.getIsInviteeImport())
            {
                if (0 == ilForm.getImportType())
                    addFieldError(fieldErrors, "global.blankWithParameterOnly", 
                            basicValidationFailedKey, "importFile");
                else
                    addFieldError(fieldErrors, "global.blankWithParameterOnly", 
                            basicValidationFailedKey, "importURL");
            }

            // Remove the temporary file when the import data is invalid.
            if (fieldErrorsExist(fieldErrors))
            {
                // The temporary copy is not reused when the user resubmits, so it is deleted
                // before the page is redisplayed.
                if (importFile != null)
                    importFile.delete();

                populateSuperForm(mapping, (AdminActionForm) form, request, response,
                        ADD_INVITEES_FORM_TYPE);
                return prepareForward(mapping, request, ADD_INVITEES_PAGE, null, fieldErrors);
            }
        }

        // The option chosen for this import is also stored on the list, so the next add or edit
        // screen starts with the same setting.
        boolean removeDuplicateAddresses = ilForm.getRemoveDuplicateAddresses();
        ResourceManager.getInstance().importInvitees(inviteeListId, importFile, ilForm.getDelimiter(),
            removeDuplicateAddresses);
        ResourceManager.getInstance().setRemoveDuplicateAddresses(inviteeListId, removeDuplicateAddresses);

        log.info(getLogStartText(user) + "has added invitees to reusable invitee " +
                "list '" + ilForm.getInviteeListName() + "', id " + inviteeListId);
        return redirectToList(mapping, request, ilForm);
    }

    /** Edits the invitees that user has typed in the web form. This is allowed only 
     *  when number of invitees is sufficiently small. */
    public ActionForward editInvitees(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        InviteeListForm ilForm = (InviteeListForm) form;
        long inviteeListId = ilForm.getInviteeListId();
        ActionMessages fieldErrors;

        // Validate the made changes.
        fieldErrors = new ActionMessages();
        // Empty text is rejected before anything is deleted, so this screen cannot clear a list.
        ActionUtil.validateRequired(fieldErrors, InviteeListForm.FIELD_NAME_INVITEES, ilForm.getInvitees(),
                "invitation.invitees", ilForm.getUserLanguage());
        if (fieldErrorsExist(fieldErrors))
        {
            populateSuperForm(mapping, (AdminActionForm) form, request, response,
                    EDIT_INVITEES_FORM_TYPE);
            return prepareForward(mapping, request, EDIT_INVITEES_PAGE, null, fieldErrors);
        }

        // Validate the invitees for possible errors.
        File importFile = ImportUtil.createTmpFileFromContent(user, ilForm.getInvitees());
        // Content validation runs on a temporary copy and must pass before deleteInvitees below;
        // on failure the stored invitees stay as they were.
        String basicValidationFailedKey = InvitationUtil.validateImportForInviteeList(importFile,
                ilForm.getDelimiter(), ilForm.getUserLanguage(), -2L);
        if (basicValidationFailedKey != null)
        {
            if (importFile != null)
                importFile.delete();
            addFieldError(fieldErrors, "global.blankWithParameterOnly", 
                basicValidationFailedKey, InviteeListForm.FIELD_NAME_INVITEES);
            populateSuperForm(mapping, (AdminActionForm) form, request, response,
                    EDIT_INVITEES_FORM_TYPE);
            return prepareForward(mapping, request, EDIT_INVITEES_PAGE, null, fieldErrors);
        }

        // Delete old invitees from list and add new invitees.
        ResourceManager.getInstance().deleteInvitees(user, inviteeListId);

        // The text area held the whole exported list, so after the delete above, reimporting the
        // submitted text makes it the list's entire content rather than an addition to it.
        boolean removeDuplicateAddresses = ilForm.getRemoveDuplicateAddresses();
        ResourceManager.getInstance().importInvitees(inviteeListId, importFile,
            ilForm.getDelimiter(), removeDuplicateAddresses);
        ResourceManager.getInstance().setRemoveDuplicateAddresses(inviteeListId, removeDuplicateAddresses);

        // The name lookup runs only when info logging is on, so it is skipped otherwise.
        if (log.isInfoEnabled())
        {
            // 9 is the invitee list resource type.
            String name = ResourceNameManager.getResourceName(9, inviteeListId);
            log.info(getLogStartText(user) + "has modified invitees in reusable invitee " + "list "
                    + name + ", id " + inviteeListId);
        }

        // The overview URL is built here, with the same parameters as redirectToList, so the
        // redirect can carry a saved confirmation.
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "resource_do",
                new String[][] {
                        { "action", "viewInviteeListResources" },
                        { "isSimpleLayout", "" + ilForm.getIsSimpleLayout() } }));
    }

    /** Exports the invitees. The export is started on a separate thread and the user
     *  is redirected to the list of reusable invitee lists. */
    public ActionForward exportInvitees(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        InviteeListForm ilForm = (InviteeListForm) form;
        long inviteeListId = ilForm.getInviteeListId();
        ActionMessages fieldErrors;

        // Checks that an e-mail is present and well formed and that a delimiter is present; on
        // failure the export page is shown again with the field errors.
        fieldErrors = validateExport(ilForm);
        if (fieldErrorsExist(fieldErrors))
        {
            // E-mail address or delimiter was missing or invalid in user input.
            populateSuperForm(mapping, (AdminActionForm) form, request, response,
                    EXPORT_INVITEES_FORM_TYPE);
            return prepareForward(mapping, request, EXPORT_INVITEES_PAGE, null, fieldErrors);
        }

        InviteeExportOptions exportOpts = new InviteeExportOptions();
        exportOpts.setDelimiter(ilForm.getDelimiter());
        // includeAll is always true here; this form offers no way to pick a subset.
        exportOpts.setIncludeAll(true);
        exportOpts.setEmail(ilForm.getEmail());
        exportOpts.setLanguage(ilForm.getUserLanguage());

        // Returns without waiting for the export to finish; the redirect below shows
        // global.threadStarted so the user knows it is running.
        ResourceManager.getInstance().exportInvitees(user, inviteeListId, exportOpts);

        log.info(getLogStartText(user) + "has exported invitees for reusable invitee list '" +
                ilForm.getInviteeListName() + "', id " + inviteeListId);
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "resource_do",
                new String[][] {
                        { "action", "viewInviteeListResources" },
                        { "isSimpleLayout", "" + ilForm.getIsSimpleLayout() } }), 
                "global.threadStarted");
    }

    /** Deletes the reusable invitee list and removes it from the recent resources
     *  list. */
    public ActionForward deleteInviteeList(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    {
        InviteeListForm ilForm = (InviteeListForm) form;
        User2 user = ActionUtil.getUser(request);
        long listId = ilForm.getInviteeListId();

        // When the form carries 0, the id is read straight from the inviteeListId request
        // parameter, again with 0 as the default.
        if (listId == 0L)
            listId = Util.retrieveLongValue(request, "inviteeListId", 0L);

        // Two counts guard the delete, one for running imports and one for running exports; any
        // positive count keeps the list.
        long importRefCount = ResourceManager.getInstance().getListReferenceCount(listId);
        long exportRefCount = ResourceManager.getInstance().getInviteeReferenceCount(listId);
        String errKey = null;

        // Do not delete a list if import jobs are currently running for it.
        if (importRefCount > 0L)
            errKey = "global.error.importInProgress";

        // Do not delete a list if export jobs are currently running for it.
        if (exportRefCount > 0L)
            errKey = "global.error.exportInProgress";

        // When both kinds of job are running, the export key wins because it is assigned last;
        // either way the overview shows a warning and nothing is deleted.
        if (!Utilities.isNullOrEmpty(errKey))
        {
            ActionRedirect rd = redirectToList(mapping, request, ilForm);
            setRedirectMessage(rd, "userWarnings", errKey);
            return rd;
        }

        // 9 is the invitee list resource type.
        String name = ResourceNameManager.getResourceName(9, listId);

        // The name was read before this call so the log line can still show it; the list is then
        // dropped from the recent items under the same resource type 9.
        ResourceManager.getInstance().deleteInviteeList(user, listId);
        removeRecentItem(request, 9, listId);

        log.info(getLogStartText(user) + "has deleted reusable invitee list '" + name +
                        "' (id " + listId + ").");
        return redirectToList(mapping, request, ilForm);
    }

    /** This method is called always before showing a page. Should be used to initialize the
     *  navigation crumbs, menus, and help guide. */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
        HttpServletRequest request, HttpServletResponse response, int formType)
    {
        InviteeListForm ilForm = (InviteeListForm) form;
        
        // The menu is set for every form type, including values no case below handles.
        setActionMenu(mapping, form, request, INVITEE_LISTS_PAGE, (String[][]) null);
       
        // -2 and -3 are the add-list and rename screens; they alone take their title from
        // something other than resourceName, and rename uses inviteeListName.
        switch (formType)
        {
            case -2:
                setContextGuide(mapping, form, request, "resourceInviteeListAdd", (String[][]) null);
                setCrumbs(mapping, form, request, 
                    ilForm.getInviteeListId(), 6, 5);
                setPageAttributes(form, "images/big/invitee_list_add_48_48.png", 
                    "inviteeList.create", "");
                break;
   
            case -3:
                setContextGuide(mapping, form, request, "resourceInviteeListEdit", (String[][]) null);
                setCrumbs(mapping, form, request, 
                    ilForm.getInviteeListId(), 6, 5);
                setPageAttributes(form, "images/big/invitee_list_48_48.png", 
                    "inviteeList.rename", ilForm.getInviteeListName());
                break;
                
            case ADD_INVITEES_FORM_TYPE:
                setContextGuide(mapping, form, request, "resourceInviteeListEdit", (String[][]) null);
                setCrumbs(mapping, form, request, 
                    ilForm.getInviteeListId(), 6, 5);
                setPageAttributes(form, "images/big/invitee_list_edit_48_48.png", 
                    "inviteeList.add", ilForm.getResourceName());
                break;
            case EDIT_INVITEES_FORM_TYPE:
                setContextGuide(mapping, form, request, "resourceInviteeListEdit", (String[][]) null);
                setCrumbs(mapping, form, request, 
                    ilForm.getInviteeListId(), 6, 5);
                setPageAttributes(form, "images/big/invitee_list_edit_48_48.png", 
                    "inviteeList.edit", ilForm.getResourceName());
                break;
            case EXPORT_INVITEES_FORM_TYPE:
                setContextGuide(mapping, form, request, "resourceInviteeListEdit", (String[][]) null);
                setCrumbs(mapping, form, request, 
                    ilForm.getInviteeListId(), 6, 5);
                setPageAttributes(form, "images/big/invitee_list_export_48_48.png", 
                    "inviteeList.export", ilForm.getResourceName());
                break;
        }
    }
    
    /**
     * Redirects to the reusable-list overview through resource_do and carries isSimpleLayout
     * along, so the overview keeps the layout the user came from. Every path that ends on the
     * overview without a saved confirmation goes through here.
     */
    private ActionRedirect redirectToList(ActionMapping mapping,
        HttpServletRequest request, InviteeListForm ilForm)
    {
        return prepareRedirect(mapping, request, "resource_do",  
            new String[][] { 
                { "action", "viewInviteeListResources" },
                { "isSimpleLayout", "" + ilForm.getIsSimpleLayout() }
            });
    }

    /** Performs basic validation on the invitee list name. Returns any 
     *  validation errors that may be found. */
    private ActionMessages validateListName(InviteeListForm ilForm)
    {
        // A new ActionMessages per call; an empty result means a name was given.
        ActionMessages fieldErrors = new ActionMessages();
        ActionUtil.validateRequired(fieldErrors, InviteeListForm.INVITEE_LIST_NAME,
                ilForm.getInviteeListName(), "inviteeList.name",
                ilForm.getUserLanguage());
        return fieldErrors;
    }

    /** Performs basic validation on the invitees that user has either typed in the 
     *  web form or entered in an import file. Returns any validation errors that 
     *  may be found. */
    private ActionMessages validateInvitees(InviteeListForm ilForm)
    {
        ActionMessages fieldErrors = new ActionMessages();
        // Only the selected input mode is checked, with manual taking precedence; if neither flag
        // is set the result is empty.
        if (ilForm.getIsInviteeManual())
        {
            ActionUtil.validateRequired(fieldErrors, InviteeListForm.FIELD_NAME_INVITEES,
                ilForm.getInvitees(), "invitation.invitees", ilForm.getUserLanguage());
        }
        else if (ilForm.getIsInviteeImport())
        {
            ImportUtil.validateImportInput(fieldErrors, ilForm.getImportType(),
                    ilForm.getImportFile(), ilForm.getImportURL());
        }
        return fieldErrors;
    }

    /** Performs validation on the user input given on the export form. Returns
     *  any validation errors that may be found. */
    private ActionMessages validateExport(InviteeListForm form)
    {
        // The e-mail is checked in two steps, presence first and format only when present, so a
        // blank address gives one required-field error, not two.
        ActionMessages fieldErrors = new ActionMessages();

        // Validate e-mail address (required).
        if (ActionUtil.validateRequired(fieldErrors, InviteeListForm.FIELD_NAME_EMAIL,
            form.getEmail(), "global.email", form.getUserLanguage()))
        {
            // User has supplied an e-mail address. Make sure it is a syntactically valid.
            if (!Utilities.isValidEmail(form.getEmail()))
                addFieldError(fieldErrors, "global.error.invalidEmail", InviteeListForm.FIELD_NAME_EMAIL);
        }

        // Validate delimiter character (required).
        ActionUtil.validateRequired(fieldErrors, InviteeListForm.FIELD_NAME_DELIMITER,
            form.getDelimiter(), "global.delimiter", form.getUserLanguage());
        
        // The delimiter is only required to be present; its length and character are not checked
        // here.
        return fieldErrors;
    }
}
