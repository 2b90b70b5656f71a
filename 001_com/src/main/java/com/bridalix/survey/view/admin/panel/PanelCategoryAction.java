/*
 * Handles the admin screens for the categories (sections) of the current user's panel: listing,
 * adding, renaming, reordering and deleting them, plus the request that creates the panel's
 * sign-up survey. execute checks a licence level and a feature-access right before passing control
 * to AdminDispatchAction.execute. Apart from createSignUpSurvey, each handler gets the panel from
 * the SignupSurveyManager singleton with loadOrCreate for the current user and, where needed,
 * reads a section position from the request. It then either forwards to a view after
 * populateSuperForm sets header, breadcrumbs and page actions, or makes a change and redirects to
 * a fixed target with the panel id as a parameter. PanelCategoryForm carries the panel id and
 * category name between the views and the submit handlers.
 */
package com.bridalix.survey.view.admin.panel;

import app.notify.Panel;
import app.notify.Section;
import app.notify.SignupSurveyManager;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.panelPortal.PanelPortalUtil;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PanelCategoryAction extends AdminDispatchAction {
    private static final String   ADD_ACTION        = "addPanelCategory";
    private static final String   RENAME_ACTION     = "renamePanelCategory";
    private static final String   CATEGORIES_FORWARD = "panelCategories";
    private static final String   ADD_FORWARD       = "panelCategoryAdd";
    private static final String   RENAME_FORWARD    = "panelCategoryRename";
    /**
     * Page-type code passed to populateSuperForm for the rename view; the add view passes -2 and
     * the list view -1 as literals, and the switch there matches all three.
     */
    private static final int      RENAME_MODE       = 2;

    /**
     * Runs two gates in order. Without licence level 2, the request goes to the alternate forward
     * before the user is even looked up. A user who fails the feature-access check is logged and
     * sent to the tertiary forward. Only a request that passes both reaches super.execute, and
     * none of the handlers below repeats these checks.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        if (!SystemGlobals.hasLicenseLevel(2))
           return forwardAlternate(mapping, request, response, (AdminActionForm) form);

        User user = AdminViewUtils.getCurrentUser(request);

        if (!AccessControl.hasFeatureAccess(user, 68)) {
            logger.info(buildUserLabel(user) + StringTable.getString(484337));
            return forwardTertiary(mapping, request, response, (AdminActionForm) form);
        }

        return super.execute(mapping, form, request, response);
    }

    /**
     * Delegates straight to viewEditPanelCategories, so a request routed here gets the same list
     * page, form fields and log line.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return viewEditPanelCategories(mapping, form, request, response);
    }

    /**
     * Builds the list page. The category table comes from AdminTableBuilder.buildPageRowsTable for
     * the user's panel, and the panel name, parent id and enabled flag are copied onto the form
     * for the view. The form's panel id must be set before populateSuperForm runs, because that
     * helper reads it for breadcrumbs and page-action parameters.
     */
    public ActionForward viewEditPanelCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        long panelId = panel.getUpdatedAt();
        panelCategoryForm.setCategoryTable(AdminTableBuilder.buildPageRowsTable(user, panel));
        panelCategoryForm.setResourceName(panel.getName());
        panelCategoryForm.setPanelId(panelId);
        panelCategoryForm.setProfileSurveyId(panel.getParentId());
        panelCategoryForm.setIsSignUpSurveyValid(panel.isEnabled());
        logger.info(buildUserLabel(user) + StringTable.getString(485682) + panelCategoryForm.getPanelId());
        // -1 selects the list-page header in populateSuperForm's switch.
        populateSuperForm(mapping, panelCategoryForm, request, response, -1);
        return forwardTo(mapping, request, StringTable.getString(485039));
    }

    /**
     * Prepares the add form. It records the panel id and parent id, turns on confirmExit and sets
     * the form's action string, but does not touch categoryName or the panel itself.
     */
    public ActionForward viewAddPanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        panelCategoryForm.setPanelId(panel.getUpdatedAt());
        panelCategoryForm.setProfileSurveyId(panel.getParentId());
        panelCategoryForm.setConfirmExit(true);
        panelCategoryForm.setAction(StringTable.getString(485620));
        logger.info(buildUserLabel(user) + StringTable.getString(485637) + panelCategoryForm.getPanelId());
        // -2 selects the add-page header.
        populateSuperForm(mapping, panelCategoryForm, request, response, -2);
        return forwardTo(mapping, request, StringTable.getString(485501));
    }

    /**
     * Looks up the section at the requested position and pre-fills both categoryName and
     * resourceName with its current title, so the input box starts with the old name and the
     * header shows it as well.
     */
    public ActionForward viewRenamePanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        // The move, delete and rename handlers read the same request parameter key, so the section
        // position has to travel with each link or post.
        Section section = panel.getSection(Util.getRequestIntValue(request, StringTable.getString(485225), 0));
        panelCategoryForm.setPanelId(panel.getUpdatedAt());
        panelCategoryForm.setCategoryName(section.getTitle());
        panelCategoryForm.setConfirmExit(true);
        panelCategoryForm.setAction(StringTable.getString(485545));
        panelCategoryForm.setResourceName(section.getTitle());
        panelCategoryForm.setProfileSurveyId(panel.getParentId());
        logger.info(buildUserLabel(user) + StringTable.getString(485565) + section.getTitle() + StringTable.getString(483708) + panelCategoryForm.getPanelId());
        populateSuperForm(mapping, panelCategoryForm, request, response, RENAME_MODE);
        return forwardTo(mapping, request, StringTable.getString(485205));
    }

    /**
     * Validates first and, on failure, re-renders the add page from the submitted form without
     * touching the panel. Only a non-empty name leads to loadOrCreate and addPages, and the new
     * Section is given nothing but a title before it is handed over.
     */
    public ActionForward addPanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages problems = validateCategoryName(panelCategoryForm);
        if (hasAnyMessages(problems)) {
            // populateSuperForm rebuilds the header, breadcrumbs and page actions here because
            // this path forwards straight to the view without passing through
            // viewAddPanelCategory. The panel id used is whatever the submitted form carried.
            populateSuperForm(mapping, panelCategoryForm, request, response, -2);
            return forwardWithMessages(mapping, request, StringTable.getString(485501), null, problems);
        }
        // All's well, we can add the category to the panel.
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        Section section = new Section();
        section.setTitle(panelCategoryForm.getCategoryName());
        signupSurveyManager.addPages(user, panel, section);
        logger.info(buildUserLabel(user) + StringTable.getString(485518) + section.getTitle() + StringTable.getString(483708) + panelCategoryForm.getPanelId());
        // Redirecting rather than forwarding means a browser refresh repeats the request to the
        // target, not this add. Each inner array is a key/value pair; the second carries the panel
        // id as a string, so 42 becomes "42".
        String[][] params = new String[][] {{StringTable.getString(480859), StringTable.getString(485289)}, {StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        return createRedirect(mapping, request, StringTable.getString(485313), params);
    }

    /**
     * Moves the section at the requested position one slot earlier by passing current - 1 as the
     * destination, so index 3 goes to 2. Index 0 yields -1, which this method passes to movePage
     * without a range check.
     */
    public ActionForward movePanelCategoryUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        int currentPageIndex = Util.getRequestIntValue(request, StringTable.getString(485225), 0);
        signupSurveyManager.movePage(user, panel, currentPageIndex, currentPageIndex - 1);
        logger.info(buildUserLabel(user) + StringTable.getString(485441) + currentPageIndex + StringTable.getString(485489) + panelCategoryForm.getPanelId());
        String[][] params = new String[][] {{StringTable.getString(480859), StringTable.getString(485289)}, {StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        return createRedirect(mapping, request, StringTable.getString(485313), params);
    }

    /**
     * Mirror of movePanelCategoryUp using current + 1, so index 3 goes to 4. For the last section
     * the destination is one past the end, and this method does not check it.
     */
    public ActionForward movePanelCategoryDown(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        int currentPageIndex = Util.getRequestIntValue(request, StringTable.getString(485225), 0);
        signupSurveyManager.movePage(user, panel, currentPageIndex, currentPageIndex + 1);
        logger.info(buildUserLabel(user) + StringTable.getString(485441) + currentPageIndex + StringTable.getString(485475) + panelCategoryForm.getPanelId());
        String[][] params = new String[][] {{StringTable.getString(480859), StringTable.getString(485289)}, {StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        return createRedirect(mapping, request, StringTable.getString(485313), params);
    }

    /**
     * Unlike the other handlers, this one does not load the panel. It takes the panel id from the
     * submitted form, builds the panel portal URL for that id and passes only the user and that
     * URL to createSurvey. If the request sets no panel id, the form's value is used as it stands,
     * which is 0 for a newly created form.
     */
    public ActionForward createSignUpSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        long panelId = panelCategoryForm.getPanelId();
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        String panelPortalUrl = PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId);
        signupSurveyManager.createSurvey(user, panelPortalUrl);
        logger.info(buildUserLabel(user) + StringTable.getString(485411) + panelCategoryForm.getPanelId());
        String[][] params = new String[][] {{StringTable.getString(480859), StringTable.getString(485289)}, {StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        return createRedirect(mapping, request, StringTable.getString(485313), params);
    }

    /**
     * Refuses to delete a section that still holds choices. For a section with 3 choices it
     * rebuilds the category table, sets the list header and forwards back to the list with a plain
     * message, leaving the panel unchanged. Only a choice count of 0 reaches removePage.
     */
    public ActionForward deletePanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        int pageIndex = Util.getRequestIntValue(request, StringTable.getString(485225), 0);
        Section section = panel.getSection(pageIndex);
        if (section.getChoiceCount() > 0) {
            ActionMessages message = new ActionMessages();
            addPlainMessage(message, StringTable.getString(485330));
            // The table must be rebuilt here because this path forwards to the list view directly
            // instead of redirecting through viewEditPanelCategories.
            panelCategoryForm.setCategoryTable(AdminTableBuilder.buildPageRowsTable(user, panel));
            populateSuperForm(mapping, panelCategoryForm, request, response, -1);
            return forwardWithMessages(mapping, request, StringTable.getString(485039), message, null);
        }
        signupSurveyManager.removePage(user, panel, pageIndex);
        // The log uses the section reference taken before removePage, together with the position
        // it was removed from.
        logger.info(buildUserLabel(user) + StringTable.getString(485365) + section.getTitle() + StringTable.getString(485399) + pageIndex + StringTable.getString(221283) + panelCategoryForm.getPanelId() + StringTable.getString(336143));
        String[][] params = new String[][] {{StringTable.getString(480859), StringTable.getString(485289)}, {StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        return createRedirect(mapping, request, StringTable.getString(485313), params);
    }

    /**
     * Validates the new name the same way addPanelCategory does and re-renders the rename page
     * with RENAME_MODE on failure. On success it fetches the section at the requested position,
     * sets the new title on that object, then calls clearPage for the same position.
     */
    public ActionForward renamePanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages problems = validateCategoryName(panelCategoryForm);
        if (hasAnyMessages(problems)) {
            populateSuperForm(mapping, panelCategoryForm, request, response, RENAME_MODE);
            return forwardWithMessages(mapping, request, StringTable.getString(485205), null, problems);
        }
        // All's well, we can rename the section.
        SignupSurveyManager signupSurveyManager = SignupSurveyManager.getInstance();
        Panel panel = signupSurveyManager.loadOrCreate(user);
        int sectionPos = Util.getRequestIntValue(request, StringTable.getString(485225), 0);
        Section section = panel.getSection(sectionPos);
        section.setTitle(panelCategoryForm.getCategoryName());
        signupSurveyManager.clearPage(user, panel, sectionPos);
        logger.info(buildUserLabel(user) + StringTable.getString(485237) + panelCategoryForm.getCategoryName() + StringTable.getString(485276) + sectionPos + StringTable.getString(221283) + panelCategoryForm.getPanelId());
        String[][] params = new String[][] {{StringTable.getString(480859), StringTable.getString(485289)}, {StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        return createRedirect(mapping, request, StringTable.getString(485313), params);
    }

    /*** Helper method for setting up breadcrumbs and page headers for jsp. */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int pageType) throws Exception {
        // Reads panelId from the form, so it must already hold the right value. The view methods
        // set it just before calling; the failure and refused-delete paths rely on the submitted
        // value.
        PanelCategoryForm panelCategoryForm = (PanelCategoryForm) form;
        long panelId = panelCategoryForm.getPanelId();
        // Set page actions.
        String[][] sameTargetParams = null;
        // Loads in a fixed sequence: first the flagged page actions with no parameters, then
        // breadcrumbs for this panel, then a second set of actions keyed by the panel id. The
        // header comes last, so any page type, listed or not, still gets breadcrumbs and actions.
        loadPageActionsWithFlag(mapping, form, request, StringTable.getString(483190), sameTargetParams, true);
        loadBreadcrumbs(mapping, form, request, panelId, 10);
        String[][] initSurveyParams = new String[][] {{StringTable.getString(480900), panelCategoryForm.getPanelId() + ""}};
        loadPageActions(mapping, form, request, StringTable.getString(485039), initSurveyParams);
        // Set pageheader.
        switch (pageType) {
            case -2:
                setPageHeader(form, StringTable.getString(485116), StringTable.getString(485156), panelCategoryForm.getResourceName());
                break;
            case -1:
                setPageHeader(form, StringTable.getString(485055), StringTable.getString(485096), panelCategoryForm.getResourceName());
                break;
            case RENAME_MODE:
                setPageHeader(form, StringTable.getString(485055), StringTable.getString(485179), panelCategoryForm.getResourceName());
                break;
            default:
                break;
        }
    }

    /*** Validates the input from the panel category name inputbox. */
    private ActionMessages validateCategoryName(PanelCategoryForm panelCategoryForm) {
        // Returns an empty ActionMessages when the name has content, and the callers go ahead only
        // when hasAnyMessages reports none. A null or empty name adds exactly one message.
        ActionMessages errors = new ActionMessages();
        if (Utilities.isNullOrEmpty(panelCategoryForm.getCategoryName())) {
            addReversedMessage(errors, StringTable.getString(484993), StringTable.getString(485026));
        }
        return errors;
    }
}
