/*
 * Serves the admin pages that list, add, rename, reorder and delete the categories (attribute
 * groups) of the signed-in user's panel, plus the request that creates its sign-up survey. execute
 * checks edition and feature access before handing the request to the base dispatcher, and the
 * redirects name the target method in an action parameter. View methods fill a PanelCategoryForm
 * from the panel PanelManager returns for the user, then call populateSuperForm with a mode that
 * picks icon and title, and forward to a page. Changing methods call PanelManager and then
 * redirect to the list view with panelId.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.panelPortal.PanelPortalUtil;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PanelCategoryAction extends AdminViewDispatchAction {
	
	// Actions
	private static final String ACTION_ADD_PANEL_CATEGORY = "addPanelCategory";
	/**
	 * Both values equal the names of handler methods below; the add and rename views store them on
	 * the form with setAction.
	 */
	private static final String ACTION_RENAME_PANEL_CATEGORY = "renamePanelCategory";
	
	// Forwards
	private static final String FORWARD_PANEL_CATEGORIES = "panelCategories";
	private static final String FORWARD_PANEL_CATEGORY_ADD = "panelCategoryAdd";
	private static final String FORWARD_PANEL_CATEGORY_RENAME = "panelCategoryRename";
	
	// Modes
	private static final int MODE_RENAME = 2;
	
	/**
	 * The checks run in this order before any handler: an installation without the required
	 * edition gets the limited-edition page, then a user without panel-management feature access
	 * gets the no-access page.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		
		// Panels are not available in limited editions
		if (!SystemGlobals.hasEdition(2))
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);
		
		// The user is looked up only after the edition check passes, since the limited-edition
		// page does not need it.
		User2 user = ActionUtil.getUser(request);

		// Check feature access for panel management
		if (!AccessControl.hasPluginFeatureAccess(user, 68))  {
			
			log.info(getLogStartText(user) + "does not have feature access to panel management");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
		}
		
		// Handlers reached through this call run after both checks above have passed.
		return super.execute(mapping, form, request, response);
	}
	
    /**
     * Requests that name no handler show the category list.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        return viewEditPanelCategories(mapping, form, request, response);
    }
    
    public ActionForward viewEditPanelCategories(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
		User2 user = ActionUtil.getUser(request);
		// The panel comes from the user, not from a panelId request parameter; the form's panelId
		// is filled from it and used for redirects and logging.
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		long panelId = panel.getPanelId();
		
		// Rows come from TableListGenerator for the page's table; resourceName is the title that
		// populateSuperForm shows in mode -1.
		categoryForm.setCategoryTable(TableListGenerator.getGroupRows(user, panel));
		categoryForm.setResourceName(panel.getName());
		categoryForm.setPanelId(panelId);
		categoryForm.setProfileSurveyId(panel.getStartDate());
		categoryForm.setIsSignUpSurveyValid(panel.isEnabled());
		
		log.info(getLogStartText(user) + "is viewing panel category screen, panel " + categoryForm.getPanelId());
		
		populateSuperForm(mapping, categoryForm, request, response, -1);
		
		return prepareForward(mapping, request, FORWARD_PANEL_CATEGORIES);
    }
    
    public ActionForward viewAddPanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
    	User2 user = ActionUtil.getUser(request);
    	Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		
    	categoryForm.setPanelId(panel.getPanelId());
		categoryForm.setProfileSurveyId(panel.getStartDate());
		// confirmExit and the action value prepare the add page's form; mode -2 below selects the
		// add icon and title.
		categoryForm.setConfirmExit(true);
		categoryForm.setAction(ACTION_ADD_PANEL_CATEGORY);
		
		log.info(getLogStartText(user) + "is viewing add panel category screen, panel " + categoryForm.getPanelId());
		
		populateSuperForm(mapping, categoryForm, request, response, -2);
		
		return prepareForward(mapping, request, FORWARD_PANEL_CATEGORY_ADD);
    }
    
    public ActionForward viewRenamePanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
    	User2 user = ActionUtil.getUser(request);
    	Panel2 panel = PanelManager.getInstance().getUserPanel(user);
    	// 0 is passed as the fallback when the request has no categoryPos, so the group at
    	// position 0 is shown in that case.
    	int categoryPos = Util.getRequestIntValue(request, "categoryPos", 0);
    	PanelAttributeGroup category = panel.getGroup(categoryPos);
		
    	categoryForm.setPanelId(panel.getPanelId());
    	// The stored name prefills the input and is also the page title for MODE_RENAME; names
    	// saved by this action are HTML-encoded, so the encoded text is what is copied here.
    	categoryForm.setCategoryName(category.getName());
		categoryForm.setConfirmExit(true);
		categoryForm.setAction(ACTION_RENAME_PANEL_CATEGORY);
		categoryForm.setResourceName(category.getName());
		categoryForm.setProfileSurveyId(panel.getStartDate());
		
		log.info(getLogStartText(user) + "is viewing rename panel category screen for category '" + category.getName() + "', panel " + categoryForm.getPanelId());
		
		populateSuperForm(mapping, categoryForm, request, response, MODE_RENAME);
		
		return prepareForward(mapping, request, FORWARD_PANEL_CATEGORY_RENAME);
    }
    
    /**
     * Validation runs before the panel is loaded; on failure the add page is rendered again with
     * field errors and nothing is stored.
     */
    public ActionForward addPanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
		User2 user = ActionUtil.getUser(request);
		
		ActionMessages messages = validateCategoryName(categoryForm);
		
		if (fieldErrorsExist(messages)) {
			
			populateSuperForm(mapping, categoryForm, request, response, -2);
			
			// Field errors go in the last argument, whereas deletePanelCategory passes its
			// messages in the argument before it.
			return prepareForward(mapping, request, FORWARD_PANEL_CATEGORY_ADD, null, messages);
		}
		
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		
		PanelAttributeGroup category = new PanelAttributeGroup();
		// The name is HTML-encoded before saving, so the stored and logged name is the encoded
		// text, not the raw input.
		category.setName(Util.htmlEncode(categoryForm.getCategoryName()));
		
		PanelManager.getInstance().addPanelCategory(user, panel, category);
		
		log.info(getLogStartText(user) + "has added panel category '" + category.getName() + "', panel " + categoryForm.getPanelId());
		
		// Redirecting rather than forwarding after the change means that reloading the resulting
		// page repeats the list request, not the add.
		return prepareRedirect(mapping, request, "panelCategory_do",
				new String[][] {{"action", "viewEditPanelCategories"}, {"panelId", categoryForm.getPanelId() + ""}});
	}
    
    public ActionForward movePanelCategoryUp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		int fromCategoryPos = Util.getRequestIntValue(request, "categoryPos", 0);
		// Moving up targets the previous position, e.g. categoryPos 3 moves to 2; no bounds check
		// is made here, so position 0 passes -1 to movePanelCategory.
		int toCategoryPos = fromCategoryPos - 1;
		
		PanelManager.getInstance().movePanelCategory(user, panel, fromCategoryPos, toCategoryPos);
		
		log.info(getLogStartText(user) + "moved panel category at position " + fromCategoryPos + " up, panel " + categoryForm.getPanelId());
		
		return prepareRedirect(mapping, request, "panelCategory_do",
				new String[][] {{"action", "viewEditPanelCategories"}, {"panelId", categoryForm.getPanelId() + ""}});
	}
    
    public ActionForward movePanelCategoryDown(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		int fromCategoryPos = Util.getRequestIntValue(request, "categoryPos", 0);
		// Moving down targets the next position, e.g. categoryPos 3 moves to 4; the last position
		// passes a target one past the end, unchecked here.
		int toCategoryPos = fromCategoryPos + 1;
		
		PanelManager.getInstance().movePanelCategory(user, panel, fromCategoryPos, toCategoryPos);
		
		log.info(getLogStartText(user) + "moved panel category at position " + fromCategoryPos + " down, panel " + categoryForm.getPanelId());
		
		return prepareRedirect(mapping, request, "panelCategory_do",
				new String[][] {{"action", "viewEditPanelCategories"}, {"panelId", categoryForm.getPanelId() + ""}});
	}
    
    public ActionForward createSignUpSurvey(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
    	User2 user = ActionUtil.getUser(request);
    	// Unlike the other handlers, the panel id comes from the submitted form rather than the
    	// user's panel, and it builds the portal URL given to createSignUpSurvey.
    	long panelId = categoryForm.getPanelId();
    	String panelPortalUrl = PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId);
		
    	PanelManager.getInstance().createSignUpSurvey(user, panelPortalUrl);
    	
    	log.info(getLogStartText(user) + "created signup survey, panel " + categoryForm.getPanelId());
		
		return prepareRedirect(mapping, request, "panelCategory_do",
				new String[][] {{"action", "viewEditPanelCategories"}, {"panelId", categoryForm.getPanelId() + ""}});
	}
    
    public ActionForward deletePanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		int categoryPos = Util.getRequestIntValue(request, "categoryPos", 0);
		PanelAttributeGroup category = panel.getGroup(categoryPos);
		
		// A category that still has attributes, or the panel's only category, is refused. When
		// both hold, e.g. a lone category with 2 attributes, both messages are added.
		if (category.getAttributeCount() > 0 || panel.getGroupCount() < 2) {
			
			ActionMessages messages = new ActionMessages();
			
			if (category.getAttributeCount() > 0)
				addUserInfoMessage(messages, "panel.error.unableToDeleteCategory");
			if (panel.getGroupCount() < 2)
				addUserInfoMessage(messages, "panel.error.unableToDeleteLastCategory");
			// This path forwards instead of redirecting, so the table and page attributes are
			// rebuilt here for the list page.
			categoryForm.setCategoryTable(TableListGenerator.getGroupRows(user, panel));
			populateSuperForm(mapping, categoryForm, request, response, -1);
			return prepareForward(mapping, request, FORWARD_PANEL_CATEGORIES, messages, null);
		}
		
		PanelManager.getInstance().deletePanelCategory(user, panel, categoryPos);
		
		log.info(getLogStartText(user) + "has deleted panel category (name " + category.getName() + ", position " + categoryPos + ", panel " + categoryForm.getPanelId() + ")");
		
		return prepareRedirect(mapping, request, "panelCategory_do",
				new String[][] {{"action", "viewEditPanelCategories"}, {"panelId", categoryForm.getPanelId() + ""}});
    }
    
    public ActionForward renamePanelCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
    	User2 user = ActionUtil.getUser(request);
    	
    	ActionMessages messages = validateCategoryName(categoryForm);
		
		if (fieldErrorsExist(messages)) {
			
			populateSuperForm(mapping, categoryForm, request, response, MODE_RENAME);
			
			return prepareForward(mapping, request, FORWARD_PANEL_CATEGORY_RENAME, null, messages);
		}
		
		// The panel and position are read only after validation passes, as in addPanelCategory.
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		int categoryPos = Util.getRequestIntValue(request, "categoryPos", 0);
		
		PanelAttributeGroup category = panel.getGroup(categoryPos);
		// The new encoded name is set on the group taken from the panel before removePanelCategory
		// is called with its position; the log below records the raw form name.
		category.setName(Util.htmlEncode(categoryForm.getCategoryName()));
		PanelManager.getInstance().removePanelCategory(user, panel, categoryPos);
		
		log.info(getLogStartText(user) + "has renamed panel category (new name '" + categoryForm.getCategoryName() + "', position " + categoryPos + ", panel " + categoryForm.getPanelId());
		
		return prepareRedirect(mapping, request, "panelCategory_do",
				new String[][] {{"action", "viewEditPanelCategories"}, {"panelId", categoryForm.getPanelId() + ""}});
    }
    
    /**
     * Context guide, crumbs and action menu are set for every mode; the switch then chooses icon
     * and title, and an unknown mode returns before setPageAttributes.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int mode) {
    	
    	PanelCategoryForm categoryForm = (PanelCategoryForm)form;
    	long panelId = categoryForm.getPanelId();
    	String bigIcon, titleResource, title;
    	
    	// Context guide
		setContextGuide(mapping, form, request, "panel", (String[][]) null, true);
	
		// Set crumbs
		setCrumbs(mapping, form, request, panelId, 10);
		
		// Set actions
		setActionMenu(mapping, form, request, "panelCategories",
				new String[][] {{"panelId", categoryForm.getPanelId() + ""}});
		
    	// MODE_RENAME (2) is renaming, -2 is adding and -1 is the list; e.g. mode 2 yields the
    	// edit icon with panel.renamePanelCategory and the category name as title.
    	switch (mode)
		{
    		case MODE_RENAME:
    			bigIcon = "images/big/panel_category_edit_48_48.png";
    			titleResource = "panel.renamePanelCategory";
    			title = categoryForm.getResourceName();
    			break;
			case -2:
				bigIcon = "images/big/panel_category_add_48_48.png";
				titleResource = "panel.addPanelCategory";
				title = categoryForm.getResourceName();
				break;
			case -1:
				bigIcon = "images/big/panel_category_edit_48_48.png";
				titleResource = "panel.CategoryTitle";
				title = categoryForm.getResourceName();
				break;
			default:
				return;
		}
		
		setPageAttributes(form, bigIcon, titleResource, title);
    }
    
    /**
     * Only a null or empty name is rejected; the error is keyed to FIELD_CATEGORY_NAME so it
     * belongs to the categoryName input, and with a name present the returned messages are empty.
     */
    private ActionMessages validateCategoryName(PanelCategoryForm form) {
    	
    	ActionMessages messages = new ActionMessages();
		
		if (Utilities.isNullOrEmpty(form.getCategoryName()))
			addFieldError(messages, "panel.error.categoryNameRequired", PanelCategoryForm.FIELD_CATEGORY_NAME);
		
		return messages;
    }
}
