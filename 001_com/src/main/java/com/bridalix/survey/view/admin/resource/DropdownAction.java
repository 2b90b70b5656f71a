/*
 * Handles the admin screens for dropdown resources. execute first requires plugin feature 22, and
 * only then lets the dispatch base class pick a method. The add and edit screens reset or load the
 * form. addDropdown and editDropdown validate it and write through ResourceManager. deleteDropdown
 * removes the resource and its history entry, then returns to the list. Edit and delete resolve
 * the dropdown id from the form or else a request parameter, and check resource permissions on
 * type 5 before anything else. populateSuperForm decorates the page per mode, -2 for add and -3
 * for edit, and skips all decoration when the request asks for the simple layout.
 */
package com.bridalix.survey.view.admin.resource;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action that displays the dropdown resource screens.
 */
public class DropdownAction extends AdminViewDispatchAction {

    public static final String DROPDOWN_ADD_SCREEN = "dropdownAdd";
    public static final String DROPDOWN_ADD_SIMPLE_SCREEN = "dropdownAddSimple";
    public static final String DROPDOWN_EDIT_SCREEN = "dropdownEdit";
    public static final String DROPDOWN_EDIT_SIMPLE_SCREEN = "dropdownEditSimple";
    public static final String RESOURCES_SCREEN = "resources";

    /**
     * These limits are enforced by validateDropdownForm on each item's name and value separately.
     */
    private static final int MAX_NAME_LENGTH = 255;
    private static final int MAX_VALUE_LENGTH = 255;

    //--------------------------------------------------
    // Methods

    /**
     * Defaults to view dropdown resources operation when no action is specified.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Both a missing dispatch parameter and a cancel lead back to the dropdown list.
        return viewDropdownResources(mapping, form, request, response);
    }

    /**
     * Returns to the dropdown resources view when the operation is cancelled.
     */
    public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return viewDropdownResources(mapping, form, request, response);
    }

    /**
     * Overridden to perform a user access check.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        User2 user = ActionUtil.getUser(request);
        DropdownForm dropdownForm = (DropdownForm) form;
        // The feature check runs before dispatch, so no method below is reached without it.
        if (!AccessControl.hasPluginFeatureAccess(user, 22)) {

            log.info(getLogStartText(user)
                    + StringTable
                            .get(462509));
            return prepareNoAccessPage(mapping, request, response, dropdownForm);
        }
        return super.execute(mapping, form, request, response);
    }

    public ActionForward viewDropdownResources(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        log.info(getLogStartText(request)
                + StringTable.get(462471));

        DropdownForm dropdownForm = (DropdownForm) form;

        // The second pair passes the simple-layout flag on as "true" or "false", so the list keeps
        // the layout the user came from.
        String[][] args = {
        { StringTable.get(256486), StringTable.get(395136) },
                { StringTable.get(386316), "" + dropdownForm
                        .getIsSimpleLayout() } };
        return prepareRedirect(mapping, request,
                StringTable.get(404953), args);
    }

    /**
     * Gets the dropdown add screen.
     */
    public ActionForward viewAddDropdown(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        DropdownForm dropdownForm = (DropdownForm) form;
        User2 user = ActionUtil.getUser(request);

        // Id 0 marks a new dropdown, since resolveDropdownId treats 0 as not set. The other values
        // are the defaults a new dropdown starts with: size 1, with sort and multiple selection
        // off.
        dropdownForm.setDropdownId(0L);
        dropdownForm.setName("");
        dropdownForm.setLabel("");
        dropdownForm.setItems("");
        dropdownForm.setDropdownSize(1);
        dropdownForm.setSortOn(false);
        dropdownForm.setMultipleOn(false);

        log.info(getLogStartText(user)
                + StringTable.get(462425));

        dropdownForm.setConfirmExit(true);

        // Mode -2 gives the add screen its guide and crumbs; the call also refreshes the
        // simple-layout flag from the request.
        populateSuperForm(mapping, dropdownForm, request, response,
                -2);

        return prepareLayoutForward(mapping, dropdownForm, request, StringTable.get(462274),
                StringTable.get(462286));
    }

    /**
     * Gets the dropdown edit screen.
     */
    public ActionForward viewEditDropdown(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        DropdownForm dropdownForm = (DropdownForm) form;
        User2 user = ActionUtil.getUser(request);

        long dropdownId = resolveDropdownId(dropdownForm, request);
        // Editing needs permission level 2 on resource type 5.
        if (!hasResourceAccess(user, 5, dropdownId,
                2)) {

            log.info(getLogStartText(user)
                    + StringTable
                            .get(462336));
            return prepareNoAccessPage(mapping, request, response, dropdownForm);
        }
        Dropdown dropdown = ResourceManager.getInstance().getDropdown(
                user, dropdownId);

        dropdownForm.setDropdownId(dropdownId);
        dropdownForm.setName(dropdown.getDropdownName());
        dropdownForm.setLabel(dropdown.getDropdownLabel());
        // The items are joined into one string with the system field separator, the same separator
        // that validateDropdownForm splits on and that the save methods pass back to
        // setDropdownItems.
        dropdownForm.setItems(dropdown
                .getDropdownItems(SystemGlobals.getFieldSeparator()));
        dropdownForm.setDropdownSize(dropdown.getDropdownSize());
        dropdownForm.setSortOn(dropdown.getSortOn());
        dropdownForm.setMultipleOn(dropdown.getMultipleOn());

        // This runs after the form is filled, so the crumbs, history entry and page title use the
        // loaded name and id.
        populateSuperForm(mapping, dropdownForm, request, response,
                -3);

        dropdownForm.setConfirmExit(true);
        log.info(getLogStartText(request)
                + StringTable.get(462389)
                + dropdown.getDropdownName()
                + StringTable.get(402707)
                + dropdownId
                + StringTable.get(336143));

        return prepareLayoutForward(mapping, dropdownForm, request, StringTable.get(462209),
                StringTable.get(462222));
    }

    /**
     * Adds the dropdown derived from the supplied form to the survey resource
     * manager.
     */
    public ActionForward addDropdown(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        DropdownForm dropdownForm = (DropdownForm) form;
        User2 user = ActionUtil.getUser(request);

        ActionMessages errors = validateDropdownForm(dropdownForm);

        // On errors, the add screen is shown again with the entered values and the messages, and
        // nothing is saved.
        if (fieldErrorsExist(errors)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response,
                    -2);
            return prepareLayoutForward(mapping, dropdownForm, request,
                    StringTable.get(462274),
                    StringTable.get(462286), null, errors);
        }
        Dropdown dropdown = new Dropdown();
        dropdown.setDropdownName(dropdownForm.getName());
        dropdown.setDropdownLabel(dropdownForm.getLabel());
        dropdown.setSortOn(dropdownForm.getSortOn());
        dropdown.setMultipleOn(dropdownForm.getMultipleOn());
        dropdown.setDropdownSize(dropdownForm.getDropdownSize());
        dropdown.setInBank(true);
        dropdown.setDropdownItems(dropdownForm.getItems(),
                SystemGlobals.getFieldSeparator());
        // The log below reads the dropdown id from the object after this call.
        ResourceManager.getInstance().createDropdown(user, dropdown);

        log.info(getLogStartText(user)
                + StringTable.get(462304)
                + dropdown.getDropdownName()
                + StringTable.get(402707)
                + dropdown.getDropdownId()
                + StringTable.get(387539));

        // Unlike viewDropdownResources, this carries no simple-layout argument.
        String[][] args = {
        { StringTable.get(256486), StringTable.get(395136) } };

        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(
                mapping, StringTable.get(404953), args));
    }

    /**
     * Updates the dropdown derived from the supplied form, in the survey
     * resource manager.
     */
    public ActionForward editDropdown(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DropdownForm dropdownForm = (DropdownForm) form;
        User2 user = ActionUtil.getUser(request);

        long dropdownId = resolveDropdownId(dropdownForm, request);
        // The permission check comes before validation, so a user without access gets the
        // no-access page even for invalid input.
        if (!hasResourceAccess(user, 5, dropdownId,
                2)) {

            log.info(getLogStartText(user)
                    + StringTable
                            .get(462155));
            return prepareNoAccessPage(mapping, request, response, dropdownForm);
        }
        ActionMessages errors = validateDropdownForm(dropdownForm);
        if (fieldErrorsExist(errors)) {
            populateSuperForm(mapping, (AdminActionForm) form, request, response,
                    -3);
            return prepareLayoutForward(mapping, dropdownForm, request,
                    StringTable.get(462209),
                    StringTable.get(462222), null, errors);
        }
        // The stored dropdown is reloaded and changed field by field, so properties the form does
        // not carry keep their loaded values.
        Dropdown dropdown = ResourceManager.getInstance().getDropdown(
                user, dropdownId);
        // The old name is captured before the update so a rename can be detected below.
        String oldName = dropdown.getDropdownName();

        dropdown.setDropdownName(dropdownForm.getName());
        dropdown.setDropdownLabel(dropdownForm.getLabel());
        dropdown.setSortOn(dropdownForm.getSortOn());
        dropdown.setMultipleOn(dropdownForm.getMultipleOn());
        dropdown.setDropdownSize(dropdownForm.getDropdownSize());
        dropdown.setDropdownItems(dropdownForm.getItems(),
                SystemGlobals.getFieldSeparator());
        ResourceManager.getInstance().updateDropdown(user, dropdown);

        // getName is non-null here because validation rejects an empty name. A rename refreshes
        // the history entry so it shows the new name.
        if (!dropdownForm.getName().equals(oldName)) {
            createRecentItem(mapping, dropdownForm, request);
        }
        log.info(getLogStartText(user)
                + StringTable
                        .get(462241)
                + dropdown.getDropdownName()
                + StringTable.get(402707)
                + dropdown.getDropdownId()
                + StringTable.get(387539));

        String[][] args = {
        { StringTable.get(256486), StringTable.get(395136) } };

        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(
                mapping, StringTable.get(404953), args));
    }

    /**
     * Deletes the dropdown with the supplied resource id.
     */
    public ActionForward deleteDropdown(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        DropdownForm dropdownForm = (DropdownForm) form;
        User2 user = ActionUtil.getUser(request);

        long dropdownId = resolveDropdownId(dropdownForm, request);
        // Deleting checks permission level 0 rather than the level 2 used for editing.
        if (!hasResourceAccess(user, 5, dropdownId,
                0)) {
            log.info(getLogStartText(user)
                    + StringTable
                            .get(462078));
            return prepareNoAccessPage(mapping, request, response, dropdownForm);
        }

        // The name is read before the delete so the log line can still show it.
        String dropdown = ResourceNameManager
                .getResourceName(5, dropdownId);
        ResourceManager.getInstance().deleteDropdown(user, dropdownId);
        // Passes the same type and id that createRecentItem stores, so the history entry for this
        // dropdown is dropped.
        removeRecentItem(request, 5, dropdownId);
        log.info(getLogStartText(user)
                + StringTable
                        .get(462132) + dropdown
                + StringTable
                        .get(387533) + dropdownId
                + StringTable.get(387539));
        // Returns to the list by the same route as the default action.
        return viewDropdownResources(mapping, form, request, response);
    }

    //--------------------------------------------------
    // Helper methods

    /**
     * Validates the dropdown add/edit form.
     */
    private ActionMessages validateDropdownForm(DropdownForm dropdownForm) {
        // Collects all field errors rather than stopping at the first, except that the item scan
        // stops at its first length error. Name and items are each checked for presence, then for
        // HTML characters.
        ActionMessages errors = new ActionMessages();
        String name = dropdownForm.getName();
        String items = dropdownForm.getItems();
        if (Utilities.isNullOrEmpty(name)) {
            addFieldError(errors,
                    StringTable.get(462039),
                    StringTable.get(462067));
        } else {
            if (Util.containsHtmlCharacters(name)) {
                addFieldError(errors,
                        StringTable.get(412552),
                        StringTable.get(462067));
            }
        }
        if ((items == null) || items.trim().equals("")) {
            addFieldError(errors, StringTable.get(412467),
                    StringTable.get(462072));
        } else {
            if (Util.containsHtmlCharacters(items)) {
                addFieldError(errors,
                        StringTable.get(412510),
                        StringTable.get(462072));
            }
            // The items text is split into entries on the string-table delimiter set; blank
            // entries are skipped.
            StringTokenizer tokenizer = new StringTokenizer(items,
                    StringTable.get(68806));
            String delim = SystemGlobals.getFieldSeparator();
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (!token.equals("")) {
                    String tokenName = token;
                    String tokenValue = token;
                    // An entry splits at the first field separator only when the separator is past
                    // position 0. With a separator of "|", "Red|R" gives name "Red" and value "R",
                    // while "|R" keeps "|R" as both. The value is trimmed again, but the name
                    // keeps any space before the separator.
                    int delimIndex = token.indexOf(delim);
                    if (delimIndex > 0) {
                        tokenName = token.substring(0, delimIndex);
                        tokenValue = token.substring(delimIndex
                                + delim.length()).trim();
                    }
                    // A name or value over 255 characters adds one error and ends the scan, so
                    // later entries are not checked.
                    if (tokenName.length() > MAX_NAME_LENGTH) {
                        addFieldError(errors,
                                StringTable.get(412422),
                                "", StringTable
                                        .get(462072));
                        break;
                    }
                    if (tokenValue.length() > MAX_VALUE_LENGTH) {
                        addFieldError(errors,
                                StringTable.get(412422),
                                "", StringTable
                                        .get(462072));
                        break;
                    }
                }
            }
        }
        return errors;
    }

    /**
     * True only for a non-empty parameter equal to the string-table value; a missing or different
     * value selects the full layout.
     */
    private boolean isSimpleLayout(HttpServletRequest request) {
        String simple = request
                .getParameter(StringTable.get(386316));
        if (!Utilities.isNullOrEmpty(simple)
                && simple.equals(StringTable.get(71044))) {
            return true;
        }
        return false;
    }

    /**
     * Uses the dropdown id in the supplied form to resolve the actual dropdown
     * id. The action form's value is checked first and, if the action form
     * doesn't contain the id, it is looked up from the request parameters.
     */
    private long resolveDropdownId(DropdownForm dropdownForm,
            HttpServletRequest request) {
        // 0 means the form has no id. The request parameter is then used, with -1 as the default
        // passed to Util.retrieveLongValue.
        long id = dropdownForm.getDropdownId();
        if (id == 0) {
            return Util.retrieveLongValue(request, StringTable.get(267311), -1L);
        }
        return id;
    }

    /**
     * Creates an entry for the recent history list, with links to the supplied
     * dropdown resource.
     */
    private void createRecentItem(ActionMapping mapping, DropdownForm dropdownForm,
            HttpServletRequest request) {
        long dropdownId = dropdownForm.getDropdownId();
        String dropdownName = dropdownForm.getName();
        // The history link points back at the edit screen for this dropdown id.
        String[][] menuHistoryLinkArgs = {
        { StringTable.get(256486), StringTable.get(405333) },
                { StringTable.get(267311), "" + dropdownId } };
        MenuListItem historyItem = Util.createRecentItem(mapping,
                request, StringTable.get(395158),
                dropdownName, StringTable.get(405321),
                menuHistoryLinkArgs);
        // The type and id let removeRecentItem find this entry when the dropdown is deleted.
        historyItem.setResourceType(5);
        historyItem.setResourceId(dropdownId);
        setRecentItem(request, historyItem);
    }

    /**
     * Populates the super form page. Specialized according to the mode.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int mode) {
        DropdownForm dropdownForm = (DropdownForm) form;
        // The flag is set on every call, so the layout follows the current request rather than an
        // earlier one.
        dropdownForm.setIsSimpleLayout(isSimpleLayout(request));
        // In the simple layout, no action menu, guide, crumbs, history entry or page attributes
        // are set.
        if (!dropdownForm.getIsSimpleLayout()) {
            setActionMenu(mapping, form, request,
                    StringTable.get(461931), (String[][]) null);

            switch (mode) {
            case -3:
                setContextGuide(mapping, form, request,
                        StringTable.get(462004), (String[][]) null);
                // Edit crumbs carry the dropdown id; the add branch passes 0 because nothing has
                // been saved yet.
                setCrumbs(mapping, form, request, dropdownForm
                        .getDropdownId(), 6, 1);
                // A history entry needs a name, so none is made while the name is empty.
                if (!Utilities.isNullOrEmpty(dropdownForm.getName())) {
                    createRecentItem(mapping, dropdownForm, request);
                }
                setPageAttributes(form,
                        StringTable.get(461961),
                        StringTable.get(462025),
                        dropdownForm.getName());
                break;
            case -2:
                setContextGuide(mapping, form, request,
                        StringTable.get(461941), (String[][]) null);
                setCrumbs(mapping, form, request, 0L, 6, 1);
                setPageAttributes(form,
                        StringTable.get(461961),
                        StringTable.get(461991), null);
                break;
            // Any other mode gets the action menu only.
            default:
                break;
            }
        }
    }
}
