package com.bridalix.survey.view.admin;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows a navigation tree from which the user can select an item. Which
 * items can be selected is configured in {@link SelectForm}.
 */
public final class SelectAction extends AdminAction {

	/**
	 * This logger uses the same name key as SendPasswordAction and AdminExceptionHandler, so all
	 * three write to one logger.
	 */
	private static final Logger logger7 = Logger.getLogger(StringTable.getString(244419));

	/**
	 * Selection screen for simple layout admin interface.
	 */
	public static final String SELECT_SCREEN = "selectSimple";
	/**
	 * Selection screen for single nodes.
	 */
	public static final String SELECT_NODE = "selectNode";
	
	public static final String SELECT_ACTION_MENU = "Simple";

	// //-
	// //- ACTION METHODS -------------------------------------------------
	// //-

	/**
	 * Delegates the request to viewSelectContent().
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return viewSelectContent(mapping, form, request, response);
	} // end: unspecified

	/**
	 * Builds the selection tree.
	 */
	public ActionForward viewSelectContent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		// The cast assumes the mapping binds this action to a SelectForm; any other form type
		// throws a ClassCastException here.
		SelectForm selectForm = (SelectForm) form;
		User currentUser = AdminViewUtils.getCurrentUser(request);		
		// A null node id builds the tree with no starting node, while getTreeNode passes the
		// form's nid instead.
		SelectTreeBuilder treeBuilder = 
			new SelectTreeBuilder(currentUser, selectForm.getUserLanguage(), null);
		treeBuilder.setShowOptions(true);
		treeBuilder.setShowGroups(true);
		// The rendered tree is stored on the form so the forwarded page can use it.
		selectForm.setJavaScriptString(treeBuilder.render());
		logger7.info(buildUserLabel(currentUser) + 
				StringTable.getString(493708));

		// Page id -1 is the only case populateSuperForm handles, and it sets the page header
		// before the forward.
		populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
		return forwardTo(mapping, request, StringTable.getString(493731));
	}

	/**
	 * Builds the selection tree around the node given by the form's nid.
	 */
	public ActionForward getTreeNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		SelectForm selectForm = (SelectForm) form;
		User currentUser = AdminViewUtils.getCurrentUser(request);
		String nid = selectForm.getNid();
		SelectTreeBuilder treeBuilder = 
			new SelectTreeBuilder(currentUser, selectForm.getUserLanguage(), nid);
		// The nid serves as both the tree's starting node and its selected value.
		treeBuilder.setValue(selectForm.getNid());
		treeBuilder.setShowOptions(true);
		treeBuilder.setShowGroups(true);
		selectForm.setJavaScriptString(treeBuilder.render());
		// If nid is null, the concatenation logs the text "null" and does not fail.
		logger7.info(buildUserLabel(currentUser) + 
				StringTable.getString(493001) + nid + StringTable.getString(336143));

		populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
		return forwardTo(mapping, request, StringTable.getString(493030));
	}
	
	/**
	 * Returns the id specified in the request.
	 */
	private long getRequestedId(HttpServletRequest request, SelectForm selectForm,
			User currentUser) {
		
		long id = 0;
		if (id == 0) {
			id = Util.retrieveLongValue(request, StringTable.getString(-23318), 0);
		}
		return id;
	}
	
	/**
	 * Returns the folder id from the request, falling back to the user's
	 * default folder, or -1 if the user has none or it cannot be opened.
	 */
	private long getDefaultFolderId(HttpServletRequest request, SelectForm selectForm,
			User currentUser) {

		long id = 0;
		if (id == 0) {
			// A default folder of 0 means the user has none, and it becomes -1.
			long id2 = currentUser.getUserInfo().getDefaultFolder();
			if (id2!=0) {
				try {
					// The folder is opened as the guest user, and any SurveyException turns the
					// fallback into -1.
					SurveyManager.getFolder(SystemGlobals.getGuestUser(), id2);
				}
				catch (SurveyException e) {
					id2 = -1;
				}
			}
			else {
				id2 = -1;
			}
			// The id from the request wins, and id2 is only the fallback value.
			id = Util.retrieveLongValue(request, StringTable.getString(405477), id2);
		}
		return id;
	}

	/**
	 * Sets up the headers and menu.
	 */
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
			HttpServletRequest request, HttpServletResponse response, int pageId) 
			throws Exception {		
		
		String locale = AdminViewUtils.getUserLanguage(request);
		// Any other pageId leaves the page header unchanged.
		switch (pageId) {
			case -1:
				String label = Utilities.getLocalizedString(StringTable.getString(492921), locale);
				String title = StringTable.getString(492952);
				String link = StringTable.getString(492980);
				setPageHeader(form, title, link, label);
				break;
			default:
				break;
		}
	}
	
}
