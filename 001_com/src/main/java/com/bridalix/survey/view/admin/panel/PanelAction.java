/*
 * Serves the panel admin page as a Struts dispatch action. execute checks the license level and
 * then feature access, and only after both pass does it hand control to the parent's dispatching.
 * A request that names no method falls through to viewPanel. viewPanel loads or creates the
 * current user's panel, copies its data into the PanelForm, builds the portal URL, and then fills
 * the page framework through populateSuperForm with context -1 before forwarding.
 */
package com.bridalix.survey.view.admin.panel;

import app.notify.Panel;
import app.notify.SignupSurveyManager;
import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PanelAction extends AdminDispatchAction {

    /* Paths */
    private static final String PANEL_PATH = "panel";

    ////////////////////
    // Public methods //
    ////////////////////

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The user is resolved first because the access check and the log line both need it.
        User user = AdminViewUtils.getCurrentUser(request);

        // pre-check for licensing level
        if (!SystemGlobals.hasLicenseLevel(2)) {
            // The license check runs before the feature check, so an unlicensed request goes to
            // the alternate forward without a feature check or a log entry. The cast throws
            // ClassCastException if the form is not an AdminActionForm.
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }

        // access check
        if (!AccessControl.hasFeatureAccess(user, 68)) {
            // A denied request is logged with the user label before it is sent to the tertiary
            // forward.
            logger.info(buildUserLabel(user) + StringTable.get(484337));
            return forwardTertiary(mapping, request, response, (AdminActionForm) form);
        }

        // Reached only when both checks pass; the parent chooses the handler method, such as
        // unspecified or viewPanel.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Unspecified (default) method
     */
    public ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // With no method named in the request, the default view is shown.
        return viewPanel(mapping, form, request, response);
    }

    // Show the panel
    public ActionForward viewPanel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
                throws Exception {

        // The mapping must supply a PanelForm, or this cast throws ClassCastException.
        PanelForm f = (PanelForm)form;

        User user = AdminViewUtils.getCurrentUser(request);

    	// load panel associated with the owner
    	Panel panel = SignupSurveyManager.getInstance().loadOrCreate(user);
    	// The value from getUpdatedAt serves as the panel id in the portal URL, on the form and in
    	// the log line below.
    	long panelId = panel.getUpdatedAt();
    	String panelPortalUrl = buildPanelUrl(mapping, request, panelId);

    	f.setNoOfPanelists(panel.getDepth());
    	f.setPanelPortalUrl(panelPortalUrl);
    	f.setIsSignUpSurveyValid(panel.isEnabled());
    	f.setResourceName(panel.getName());
    	f.setPanelId(panelId);
    	f.setProfileSurveyId(panel.getParentId());

        logger.info(buildUserLabel(user) + StringTable.get(486511) + panelId + StringTable.get(336143));

        // Context -1 selects the branch in populateSuperForm that adds the panel-specific page
        // actions and the header.
        populateSuperForm(mapping, f, request, response, -1);

        return forwardTo(mapping, request, StringTable.get(486463));
    }

    ///////////////////
    // Local methods //
    ///////////////////

    /**
     * Populates the superform.
     */
    protected void populateSuperForm(
            ActionMapping mapping,
            AdminActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            int context)
            throws Exception {

        PanelForm f = (PanelForm)form;

        // Read from the form, so viewPanel must call setPanelId before calling this method.
        long panelId = f.getPanelId(); // panel
        
        loadPageActionsWithFlag(mapping, form, request, StringTable.get(486463), null, true);
        loadBreadcrumbs(mapping, form, request, panelId, 10);

        // Update recently used items - same for all cases
        String[][] actions = {{StringTable.get(480859), StringTable.get(407176)}};
        // The recent-item entry is pushed for every context; its label is localized with the
        // form's user language.
        pushRecentItem(mapping, request, StringTable.get(486469), Utilities.getText(StringTable.get(407155), f.getUserLanguage()), StringTable.get(407167), actions);

        // Only context -1 adds the action that carries the panel id and sets the header with the
        // resource name; any other context keeps just the shared actions, breadcrumbs and recent
        // item.
        switch (context) {
        case -1:
            actions = new String[][] {
                    {StringTable.get(480900), panelId + ""}
            };
            loadPageActions(mapping, form, request, StringTable.get(486463), actions);
            setPageHeader(form,
                    StringTable.get(484399), StringTable.get(407155), 
                    f.getResourceName());
            break;

        default:
            break;
        }
    }

    /**
     * Builds the panel portal url.
     * @return builded url
     */
    private String buildPanelUrl(ActionMapping mapping, HttpServletRequest request, long panelId) {
        String[][] actions = null;
        // The result is an absolute URL: the system base URL, then the path built from the
        // mapping, then the panel id parameter appended by addUrlParameter.
        StringBuffer buffer = new StringBuffer(Util.getSystemUrl(request));
        // No extra actions are passed, so createUrl receives null for them.
        buffer.append(Util.createUrl(mapping, StringTable.get(480885), actions));
        Util.addUrlParameter(buffer, StringTable.get(480900), panelId + "", true);
        return buffer.toString();
    }
}
