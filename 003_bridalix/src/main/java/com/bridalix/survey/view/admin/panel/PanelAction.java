/*
 * Shows the logged-in user's own panel page in the admin view. execute first checks the edition,
 * then the user's plugin feature access, and only then hands on to the superclass. unspecified and
 * viewPanel load the user's panel, copy its values into the PanelForm, and build an absolute
 * portal link. populateSuperForm then fills the page frame: guide, crumbs, the recent item and, in
 * mode -1, the action menu and page attributes.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PanelAction extends AdminViewDispatchAction {

	/**
	 * Reused as forward name, context guide key and action menu key.
	 */
	private static final String panelForwardName = "panel";

	@Override
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);

		// The edition test comes first, so on a limited edition every user gets the
		// limited-edition page whatever their feature access.
		if (!SystemGlobals.hasEdition(2)) {
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);
		}

		// Do the access check
		if (!AccessControl.hasPluginFeatureAccess(user, 68)) {
			log.info(getLogStartText(user) + "does not have feature access to panel management");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
		}

		// Only reached when both checks pass.
		return super.execute(mapping, form, request, response);
	}

	public ActionForward unspecified(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		// A request that names no method gets the panel view.
		return viewPanel(mapping, form, request, response);
	}

	public ActionForward viewPanel(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		PanelForm panelForm = (PanelForm)form;
		User2 user = ActionUtil.getUser(request);
		// The panel comes from the logged-in user, not from any request parameter.
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		long panelId = panel.getPanelId();
		String panelPortalUrl = getPanelPortalUrl(mapping, request, panelId);

		panelForm.setNoOfPanelists(panel.getAttributeCursor());
		panelForm.setPanelPortalUrl(panelPortalUrl);
		panelForm.setIsSignUpSurveyValid(panel.isEnabled());
		panelForm.setResourceName(panel.getName());
		panelForm.setPanelId(panelId);
		panelForm.setProfileSurveyId(panel.getStartDate());
		log.info(getLogStartText(user) + "is accessing his/hers panel (id " + panelId + ")");

		// Must follow setPanelId and setResourceName, because populateSuperForm reads both back
		// from the form.
		populateSuperForm(mapping, panelForm, request, response, -1);
		return prepareForward(mapping, request, panelForwardName);
	}

	@Override
	protected void populateSuperForm(
			ActionMapping mapping,
			AdminActionForm form,
			HttpServletRequest request,
			HttpServletResponse response,
			int mode) {
		PanelForm panelForm = (PanelForm)form;
		long panelId = panelForm.getPanelId();
		setContextGuide(mapping, form, request, panelForwardName, null, true);
		setCrumbs(mapping, form, request, panelId, 10);
		// The recent-item link reopens this page through action=viewPanel.
		String[][] urlParams = { { "action", "viewPanel" } };
		setRecentItem(mapping, request, "images/medium/box_content/panel_16_16.gif",
				Utilities.getMessage("panel.title", panelForm.getUserLanguage()), "panel_do", urlParams);

		// Only mode -1 adds the action menu and page title. Any other mode sets just the guide,
		// crumbs and recent item.
		switch (mode) {
		case -1:
			String[][] params = { { "panelId", panelId + "" } };
			setActionMenu(mapping, form, request, panelForwardName, params);
			setPageAttributes(form, "images/big/panel_48_48.png", "panel.title", panelForm.getResourceName());
		}
	}

	private String getPanelPortalUrl(
			ActionMapping mapping,
			HttpServletRequest request,
			long panelId) {
		String[][] urlParams = null;

		// Joins the system base URL, the panelPortal_do path with no parameters, then panelId. For
		// panelId 7 the link ends in panelId=7.
		StringBuffer buffer = new StringBuffer(Util.getSystemUrl(request));
		buffer.append(Util.createUrl(mapping, "panelPortal_do", urlParams));
		Util.addUrlParameter(buffer, "panelId", panelId + "", true);

		return buffer.toString();
	}
}
