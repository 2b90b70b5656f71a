/*
 * Serves the admin screens that create, edit and delete reusable headers and footers. execute
 * checks plugin feature access for every request before handing it to the base class. The view
 * methods fill a HeaderFooterForm and forward to a full-layout or simple-layout screen. The add
 * and edit methods validate the form, build or reload an ItemDescriptor, pass it to the
 * ResourceManager singleton, and then redirect to the resource list. Edit and delete first resolve
 * the item id from the form or the request and check per-resource permission. populateSuperForm
 * runs before each screen forward to set the layout flag and, for the full layout, the page
 * context.
 */
package com.bridalix.survey.view.admin.resource;

import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class HeaderFooterAction extends AdminViewDispatchAction {
	/**
	 * Forward names come in pairs: a full-layout name and its Simple variant. Each view method
	 * passes both to prepareLayoutForward together with the form whose isSimpleLayout flag
	 * populateSuperForm has just set.
	 */
	public static final String HEADER_ADD_SCREEN = "headerAdd";
	public static final String HEADER_ADD_SIMPLE_SCREEN = "headerAddSimple";
	public static final String HEADER_EDIT_SCREEN = "headerEdit";
	public static final String HEADER_EDIT_SIMPLE_SCREEN = "headerEditSimple";
	public static final String FOOTER_ADD_SCREEN = "footerAdd";
	public static final String FOOTER_ADD_SIMPLE_SCREEN = "footerAddSimple";
	public static final String FOOTER_EDIT_SCREEN = "footerEdit";
	public static final String FOOTER_EDIT_SIMPLE_SCREEN = "footerEditSimple";
	public static final String RESOURCES_SCREEN = "resources";
	// Mode:
	private static final int ADD_HEADER_MODE = 1;
	/**
	 * Together with ADD_HEADER_MODE, these mode values pick the branch in populateSuperForm. The
	 * edit modes also take the crumb id and recents entry from the form, while the add modes use
	 * id 0 and no recents entry.
	 */
	private static final int EDIT_HEADER_MODE = 2;
	private static final int ADD_FOOTER_MODE = 3;
	private static final int EDIT_FOOTER_MODE = 4;
	// Actions
	public static final String VIEW_ADD_HEADER = "viewAddHeader";
	/**
	 * Together with VIEW_ADD_HEADER, these action names let cancelled tell header screens from
	 * footer screens. The VIEW_EDIT values also go into recents links, so those links reopen the
	 * edit screen.
	 */
	public static final String VIEW_EDIT_HEADER = "viewEditHeader";
	public static final String VIEW_ADD_FOOTER = "viewAddFooter";
	public static final String VIEW_EDIT_FOOTER = "viewEditFooter";

	/**
	 * This method view's the list of available reusable headers and footers.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// With no action named, redirects to the combined resource list. The layout flag is
		// concatenated into the string "true" or "false", so the list opens in the same layout the
		// form had.
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		return prepareRedirect(mapping, request, "resource_do", new String[][]{{"action", "viewResources"}, {"isSimpleLayout", "" + hfForm.getIsSimpleLayout()}});
	}

	/**
	 * Handle cancel button.
	 */
	public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// The action still held in the form decides where a cancel lands: the header list, the
		// footer list, or the combined list for any other or empty action.
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		String action = hfForm.getAction();
		if (isHeaderAction(action)) {
			return viewHeaderResources(mapping, form, request, response);
		}
		else if (isFooterAction(action)) {
			return viewFooterResources(mapping, form, request, response);
		}
		else {
			return unspecified(mapping, form, request, response);
		}
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Every dispatched method passes through here, so this feature check guards all of them.
		// Without access the no-access page is returned and the base class never runs the named
		// method.
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		if (!AccessControl.hasPluginFeatureAccess(user, 23)) {
			log.info(getLogStartText(user) + "does not have feature access to view/edit headers/footers");
			return prepareNoAccessPage(mapping, request, response, hfForm);
		}
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Show resources.
	 */
	public ActionForward viewHeaderResources(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Redirects rather than rendering, so the resource action builds the list. cancelled and
		// deleteHeader also end here, and the layout flag is carried across.
		log.info(getLogStartText(request) + "is viewing list of reusable headers");
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		return prepareRedirect(mapping, request, "resource_do", new String[][]{{"action", "viewHeaderResources"}, {"isSimpleLayout", "" + hfForm.getIsSimpleLayout()}});
	}

	/**
	 * Same as viewHeaderResources for footers. cancelled and deleteFooter also return through this
	 * method.
	 */
	public ActionForward viewFooterResources(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info(getLogStartText(request) + "is viewing list of reusable footers");
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		return prepareRedirect(mapping, request, "resource_do", new String[][]{{"action", "viewFooterResources"}, {"isSimpleLayout", "" + hfForm.getIsSimpleLayout()}});
	}

	public ActionForward viewAddHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "goes to 'create reusable header' screen ");
		// Clears any values left in the form so the add screen starts blank. Id 0 is also the
		// value resolveHeaderFooterId treats as absent.
		hfForm.setHeaderFooterId(0);
		hfForm.setName("");
		hfForm.setText("");
		hfForm.setConfirmExit(true);

		populateSuperForm(mapping, hfForm, request, response, ADD_HEADER_MODE);

		return prepareLayoutForward(mapping, hfForm, request, HEADER_ADD_SCREEN, HEADER_ADD_SIMPLE_SCREEN);
	}

	public ActionForward viewEditHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		// Takes the id from the form, or from the headerFooterId request parameter when the form
		// holds 0. The recents links built by setRecentHeader supply it that way.
		long headerId = resolveHeaderFooterId(hfForm, request);

		// Get the reusable header entry:
		ItemDescriptor header = ResourceManager.getInstance().getHeader(user, headerId);

		// Copies the stored values into the form, so the screen shows them and the edit submission
		// posts the id back through the form.
		hfForm.setHeaderFooterId(header.getId());
		hfForm.setName(header.getName());
		hfForm.setText(header.getText());
		hfForm.setConfirmExit(true);

		log.info(getLogStartText(user) + "goes to edit the reusable header '" + header.getName() + "' (id " + headerId + ")");
		// Must run after the form is filled, because edit mode reads the id and name from the form
		// for the crumbs, the page title and the recents entry.
		populateSuperForm(mapping, hfForm, request, response, EDIT_HEADER_MODE);
		return prepareLayoutForward(mapping, hfForm, request, HEADER_EDIT_SCREEN, HEADER_EDIT_SIMPLE_SCREEN);
	}

	public ActionForward addHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);

		// On field errors, rebuilds the page context and forwards back to the add screen with the
		// messages. The user's input stays in the form and nothing is saved.
		ActionMessages errors = validateForm(hfForm);
		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_HEADER_MODE);
			return prepareLayoutForward(mapping, hfForm, request, HEADER_ADD_SCREEN, HEADER_ADD_SIMPLE_SCREEN, null, errors);
		}

		// Type 1 is the same value editHeader sets and deleteHeader passes as the delete type for
		// headers; footers use 2 throughout.
		ItemDescriptor header = new ItemDescriptor(1);
		header.setName(hfForm.getName());
		header.setText(hfForm.getText());
		header.setUserId(user.getUserId());

		ResourceManager.getInstance().createHeaderFooter(user, header);

		log.info(getLogStartText(user) + "has created reusable header '" + header.getName() + "' (id " + header.getId() + ")");
		// Unlike viewHeaderResources, this redirect to the header list goes through the
		// save-confirmation path and does not carry the layout flag.
		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "resource_do", new String[][]{{"action", "viewHeaderResources"}}));
	}

	/**
	 * Update reusable header.
	 */
	public ActionForward editHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		// The id is resolved once, so the permission check, the reload and the log line all refer
		// to the same item.
		long headerId = resolveHeaderFooterId(hfForm, request);

		// Check permission (user must have "write" permission to update this resource):
		if (!hasResourceAccess(user, 6, headerId, 2)) {
			log.info(getLogStartText(user) + "cannot edit reusable header (id " + headerId + " ): no modify permission.");
			return prepareNoAccessPage(mapping, request, response, hfForm);
		}

		// User is allowed to edit this resource, proceed:
		ActionMessages errors = validateForm(hfForm);
		// Validation runs only after the permission check passes. A user without write access
		// therefore gets the no-access page even when the input is invalid.
		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_HEADER_MODE);
			return prepareLayoutForward(mapping, hfForm, request, HEADER_EDIT_SCREEN, HEADER_EDIT_SIMPLE_SCREEN, null, errors);
		}

		// Reloads the stored item and overwrites only the name, text, type and owner, so any other
		// values in the descriptor go back to updateHeader as they were loaded.
		ItemDescriptor header = ResourceManager.getInstance().getHeader(user, headerId);
		// Saved before the overwrite so a rename can be detected after the update.
		String oldName = header.getName();
		header.setName(hfForm.getName());
		header.setText(hfForm.getText());
		header.setType(1);
		header.setUserId(user.getUserId());

		ResourceManager.getInstance().updateHeader(user, header);

		// ResourceName may have changed, so recalculate the recent items:
		if (!hfForm.getName().equals(oldName)) {
			// The recents entry is labelled with the name, so only a rename rebuilds it, using the
			// form's id and the new name.
			setRecentHeader(mapping, hfForm, request);
		}

		log.info(getLogStartText(user) + "has modified reusable header '" + header.getName() + "' (id " + header.getId() + ")");
		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "resource_do", new String[][]{{"action", "viewHeaderResources"}}));
	}

	/**
	 * Order matters: resolve the id, check admin permission, then read the name while the item
	 * still exists. Only after that are the item and its recents entry deleted, using the type
	 * code 6 that setRecentHeader stamps on header entries.
	 */
	public ActionForward deleteHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		long headerId = resolveHeaderFooterId(hfForm, request);

		// Check permission (user must have "admin" permission to delete this resource):
		if (!hasResourceAccess(user, 6, headerId, 0)) {
			log.info(getLogStartText(user) + "cannot delete reusable header (id " + headerId + " ): no admin permission.");
			return prepareNoAccessPage(mapping, request, response, hfForm);
		}

		// User is allowed to delete this resource, proceed:
		String resourceName = ResourceNameManager.getResourceName(6, headerId);

		// Delete the reusable header:
		ResourceManager.getInstance().deleteHeaderFooter(user, headerId, 1);
		// Remove the recently used entry from the recents list:
		removeRecentItem(request, 6, headerId);

		// Log:
		log.info(getLogStartText(user) + "has deleted reusable header '" + resourceName + "'(id " + headerId + ").");
		// Go back to the resource view screen:
		return viewHeaderResources(mapping, form, request, response);
	}

	// FOOTERS
	public ActionForward viewAddFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Footer counterpart of viewAddHeader. It differs only in the mode and the screen names,
		// and it also clears the form so the screen starts blank.
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		log.info(getLogStartText(user) + "goes to 'create reusable footer' screen ");
		hfForm.setHeaderFooterId(0);
		hfForm.setName("");
		hfForm.setText("");
		hfForm.setConfirmExit(true);

		populateSuperForm(mapping, hfForm, request, response, ADD_FOOTER_MODE);
		return prepareLayoutForward(mapping, hfForm, request, FOOTER_ADD_SCREEN, FOOTER_ADD_SIMPLE_SCREEN);
	}

	public ActionForward viewEditFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		// Same id rule as for headers: a nonzero form id wins, otherwise the request parameter is
		// used.
		long footerId = resolveHeaderFooterId(hfForm, request);

		// Get the reusable footer description entry:
		ItemDescriptor footer = ResourceManager.getInstance().getFooter(user, footerId);

		hfForm.setHeaderFooterId(footer.getId());
		hfForm.setName(footer.getName());
		hfForm.setText(footer.getText());
		hfForm.setConfirmExit(true);

		log.info(getLogStartText(user) + "goes to edit the reusable footer '" + footer.getName() + "' (id " + footerId + ")");
		populateSuperForm(mapping, hfForm, request, response, EDIT_FOOTER_MODE);
		return prepareLayoutForward(mapping, hfForm, request, FOOTER_EDIT_SCREEN, FOOTER_EDIT_SIMPLE_SCREEN);
	}

	public ActionForward addFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);

		ActionMessages errors = validateForm(hfForm);
		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_FOOTER_MODE);
			return prepareLayoutForward(mapping, hfForm, request, FOOTER_ADD_SCREEN, FOOTER_ADD_SIMPLE_SCREEN, null, errors);
		}

		// Type 2 marks a footer, matching the setType(2) in editFooter and the delete type in
		// deleteFooter.
		ItemDescriptor footer = new ItemDescriptor(2);
		footer.setName(hfForm.getName());
		footer.setText(hfForm.getText());
		footer.setUserId(user.getUserId());

		ResourceManager.getInstance().createHeaderFooter(user, footer);

		log.info(getLogStartText(user) + " has created reusable footer '" + footer.getName() + "' (id " + footer.getId() + ")");
		return prepareConfirmSavedRedirect(mapping, request,
				Util.createUrl(mapping, "resource_do", new String[][]{{"action", "viewFooterResources"}}));
	}

	/**
	 * Update reusable footer.
	 */
	public ActionForward editFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		// Resource type 7 is the code setRecentFooter stamps on footer recents entries, while
		// headers use 6. Write level 2 is the same level editHeader checks.
		long footerId = resolveHeaderFooterId(hfForm, request);

		// Check permission (user must have "write" access to change this resource):
		if (!hasResourceAccess(user, 7, footerId, 2)) {
			log.info(getLogStartText(user) + "cannot edit reusable footer (id " + footerId + " ): no modify permission.");
			return prepareNoAccessPage(mapping, request, response, hfForm);
		}

		// User is allowed to edit this resource, proceed:
		ActionMessages errors = validateForm(hfForm);
		if (fieldErrorsExist(errors)) {
			populateSuperForm(mapping, (AdminActionForm) form, request, response, ADD_FOOTER_MODE);
			return prepareLayoutForward(mapping, hfForm, request, FOOTER_EDIT_SCREEN, FOOTER_EDIT_SIMPLE_SCREEN, null, errors);
		}

		// As in editHeader, only the name, text, type and owner are replaced on the reloaded
		// descriptor before it is written back.
		ItemDescriptor footer = ResourceManager.getInstance().getFooter(user, footerId);
		String oldName = footer.getName();
		footer.setName(hfForm.getName());
		footer.setText(hfForm.getText());
		footer.setType(2);
		footer.setUserId(user.getUserId());

		ResourceManager.getInstance().updateFooter(user, footer);

		// Rebuilds the recents entry only on a rename, because the entry shows the name.
		if (!hfForm.getName().equals(oldName)) {
			setRecentFooter(mapping, hfForm, request);
		}

		log.info(getLogStartText(user) + "has modified reusable footer '" + footer.getName() + "' (id " + footer.getId() + ")");

		return prepareConfirmSavedRedirect(mapping, request,
				Util.createUrl(mapping, "resource_do", new String[][]{{"action", "viewFooterResources"}}));
	}

	public ActionForward deleteFooter(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		User2 user = ActionUtil.getUser(request);
		// Same order as deleteHeader: permission, then the name lookup, then the delete, then the
		// recents entry removal, all with footer code 7 and delete type 2.
		long footerId = resolveHeaderFooterId(hfForm, request);

		// Check permission (user must have "admin" right to execute this):
		if (!hasResourceAccess(user, 7, footerId, 0)) {
			log.info(getLogStartText(user) + "cannot delete reusable footer (id " + footerId + " ): no admin permission.");
			return prepareNoAccessPage(mapping, request, response, hfForm);
		}

		// User is allowed to delete this resource, proceed:
		String resourceName = ResourceNameManager.getResourceName(7, footerId);

		// Delete the reusable footer:
		ResourceManager.getInstance().deleteHeaderFooter(user, footerId, 2);
		// Remove the recently used entry from the recents list:
		removeRecentItem(request, 7, footerId);

		// Log:
		log.info(getLogStartText(user) + "has deleted reusable footer '" + resourceName + "'(id " + footerId + ").");
		// Go back to the resource view screen:
		return viewFooterResources(mapping, form, request, response);
	}

	// UTILS

	private ActionMessages validateForm(HeaderFooterForm form) {
		// Checks name and text independently, so an empty name and empty text yield both
		// nameRequired and textRequired in one pass. The HTML-character check runs only when the
		// name is non-empty.
		ActionMessages errors = new ActionMessages();
		String name = form.getName();
		String text = form.getText();
		// Must enter a name:
		if (Utilities.isNullOrEmpty(name)) {
			addFieldError(errors, "headerFooter.error.nameRequired", "name");
		}
		// The name must not contain HTML characters:
		else if (Util.containsHtmlCharacters(name)) {
			addFieldError(errors, "headerFooter.error.nameContainsHTMLCharacters", "name");
		}
		// Must enter text:
		if (Utilities.isNullOrEmpty(text)) {
			addFieldError(errors, "headerFooter.error.textRequired", "text");
		}
		return errors;
	}

	private boolean isSimpleLayoutRequested(HttpServletRequest request) {
		// Show simple screen when isSimpleLayout parameter is provided in request and has value "true"
		String param = request.getParameter("isSimpleLayout");
		// Only the exact lowercase value "true" selects the simple layout. "True", "1" or a
		// missing parameter all give false.
		if (!Utilities.isNullOrEmpty(param) && param.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * A nonzero form id wins. If the form holds 0, the request parameter is read with -1 as the
	 * default. For example, form 0 with headerFooterId=42 in the request gives 42, and form 0 with
	 * no parameter gives -1.
	 */
	private long resolveHeaderFooterId(HeaderFooterForm form, HttpServletRequest request) {
		// Get the ID of the reusable header/footer.
		// First retrieve from the form:
		long id = form.getHeaderFooterId();
		// If not present in form, use request parameter:
		if (id == 0) {
			id = Util.retrieveLongValue(request, "headerFooterId", -1);
		}
		return id;
	}

	/**
	 * Only the two header view actions count. Null or empty gives false, which sends cancelled to
	 * the next check.
	 */
	private boolean isHeaderAction(String action) {
		if (Utilities.isNullOrEmpty(action))
			return false;
		// Is it a header action?
		if (!action.equals(VIEW_ADD_HEADER) && !action.equals(VIEW_EDIT_HEADER)) {
			return false;
		}
		return true;
	}

	/**
	 * Footer counterpart of isHeaderAction. When both return false, cancelled falls back to
	 * unspecified.
	 */
	private boolean isFooterAction(String action) {
		if (Utilities.isNullOrEmpty(action))
			return false;
		// Is it a footer action?
		if (!action.equals(VIEW_ADD_FOOTER) && !action.equals(VIEW_EDIT_FOOTER)) {
			return false;
		}
		return true;
	}

	/**
	 * Add the given header to the recents menu.
	 */
	private void setRecentHeader(ActionMapping mapping, HeaderFooterForm hfForm, HttpServletRequest request) {
		// Builds a recents menu entry that links to the edit screen for this id and is labelled
		// with the form's name. It is tagged with type 6 and the id, the same pair deleteHeader
		// passes to removeRecentItem.
		long id = hfForm.getHeaderFooterId();
		MenuListItem recent = Util.createRecentItem(mapping, request, "images/medium/box_content/header_footer_16_16.gif", hfForm.getName(), "headerFooter_do",
				new String[][]{{"action", VIEW_EDIT_HEADER}, {"headerFooterId", id + ""}});
		recent.setResourceType(6);
		recent.setResourceId(id);
		setRecentItem(request, recent);
	}

	/**
	 * Footer counterpart of setRecentHeader, linking to VIEW_EDIT_FOOTER and tagged with type 7 so
	 * that deleteFooter's removeRecentItem call matches it.
	 */
	private void setRecentFooter(ActionMapping mapping, HeaderFooterForm hfForm, HttpServletRequest request) {
		long id = hfForm.getHeaderFooterId();
		MenuListItem recent = Util.createRecentItem(mapping, request, "images/medium/box_content/header_footer_16_16.gif", hfForm.getName(), "headerFooter_do",
				new String[][]{{"action", VIEW_EDIT_FOOTER}, {"headerFooterId", id + ""}});
		recent.setResourceType(7);
		recent.setResourceId(id);
		setRecentItem(request, recent);
	}

	// //////////////////////////////////////////////////////////////
	// VIEW HELPER METHOD (share code to support different views). //
	// //////////////////////////////////////////////////////////////
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int mode) {
		// Save layout flag
		HeaderFooterForm hfForm = (HeaderFooterForm) form;
		// The flag is read from the request on every call, not kept from an earlier one. Simple
		// layout returns here, so simple screens get no menu, context guide, crumbs, page
		// attributes or recents entry.
		hfForm.setIsSimpleLayout(isSimpleLayoutRequested(request));
		if (hfForm.getIsSimpleLayout()) {
			return;
		}
		// Stays 0 in the add modes, so the crumbs for a new item carry no id; the edit modes
		// replace it with the form's id.
		long headerFooterId = 0;
		// Tell super form what action menu item is active
		setActionMenu(mapping, form, request, RESOURCES_SCREEN, (String[][]) null);
		// Set up context guide, crumbs and page attributes for the mode
		switch (mode) {
		case ADD_HEADER_MODE:
			setContextGuide(mapping, form, request, "resourceHeaderAdd", (String[][]) null);
			setCrumbs(mapping, form, request, headerFooterId, 6, 2);
			setPageAttributes(form, "images/big/header_footer_48_48.png", "headerFooter.newHeader", null);
			break;
		case EDIT_HEADER_MODE:
			setContextGuide(mapping, form, request, "resourceHeaderEdit", (String[][]) null);
			headerFooterId = hfForm.getHeaderFooterId();
			setCrumbs(mapping, form, request, headerFooterId, 6, 2);
			// Adds the recents entry only when the form has a name, so a blank name never becomes
			// a menu label.
			if (!Utilities.isNullOrEmpty(hfForm.getName()))
				setRecentHeader(mapping, hfForm, request);
			// Edit screens pass the item name to the page attributes, while the add screens pass
			// null.
			setPageAttributes(form, "images/big/header_footer_48_48.png", "headerFooter.editHeader", hfForm.getName());
			break;
		case ADD_FOOTER_MODE:
			setContextGuide(mapping, form, request, "resourceFooterAdd", (String[][]) null);
			setCrumbs(mapping, form, request, headerFooterId, 6, 3);
			setPageAttributes(form, "images/big/header_footer_48_48.png", "headerFooter.newFooter", null);
			break;
		case EDIT_FOOTER_MODE:
			setContextGuide(mapping, form, request, "resourceFooterEdit", (String[][]) null);
			headerFooterId = hfForm.getHeaderFooterId();
			setCrumbs(mapping, form, request, headerFooterId, 6, 3);
			if (!Utilities.isNullOrEmpty(hfForm.getName()))
				setRecentFooter(mapping, hfForm, request);
			setPageAttributes(form, "images/big/header_footer_48_48.png", "headerFooter.editFooter", hfForm.getName());
			break;
		}
	}
}
