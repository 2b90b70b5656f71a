/*
 * Struts dispatch action for the admin screens that list, add, edit, reorder and delete the
 * profile attributes of the current user's panel, and for creating the panel's sign-up survey.
 * execute checks the edition and the user's feature access before any dispatched method runs. View
 * methods load the panel through PanelManager.getUserPanel, fill the PanelAttributeForm, and call
 * populateSuperForm with a page code (-1 list, -2 add, -3 edit). Changing methods read the form
 * and request, validate where needed, build a PanelAttribute, hand it to PanelManager, and
 * redirect back to the list view. Selection items move either as newline text split by the system
 * field separator or as numbered request parameters.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelAttributeSelectionItem;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.panelPortal.PanelPortalUtil;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Panel attribute manager.
 *
 */
public class PanelAttributeAction extends AdminViewDispatchAction {
	// Forwards
	private static final String panelAttributesForward = "panelAttributes";
	/**
	 * Forward names used by prepareForward; the add and edit forwards are also where failed
	 * validation returns, so the user's input is shown again.
	 */
	private static final String panelAttributeAddForward = "panelAttributeAdd";
	private static final String panelAttributeEditForward = "panelAttributeEdit";

	// Input constraints
	private static final int maxNameLength = 4000;
	/**
	 * Length limits checked only in validateAttributeForm, on the name and value of each selection
	 * item in the inline text; the attribute name itself has no length check here.
	 */
	private static final int maxValueLength = 4000;

	/**
	 * Executes this action.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Both gates run before super.execute, which dispatches to the named method, so no public
		// method below repeats these checks.
		if(!SystemGlobals.hasEdition(2)) {
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);
		}
	
		User2 user = ActionUtil.getUser(request);
		// A user without this feature gets the no-access page and the request never reaches the
		// dispatched method; the refusal is logged with the user's log prefix.
		if(!AccessControl.hasPluginFeatureAccess(user, 68)) {
			log.info(getLogStartText(user) + "does not have feature access to panel management");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
		}
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Shows a list of attributes to edit.
	 */
	public ActionForward viewEditPanelAttributes(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Refreshes the table rows and panel details on every call, so the list stays current
		// after each redirect from the add, edit, move and delete methods.
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);

		attrForm.setPanelId(panel.getPanelId());
		attrForm.setAttributesTable(TableListGenerator.getItemRows(user, panel));
		attrForm.setResourceName(panel.getName());
		attrForm.setProfileSurveyId(panel.getStartDate());
		attrForm.setIsSignUpSurveyValid(panel.isEnabled());
	
		// Set if attributes can be editable
		attrForm.setDenyAttributeEdit(false);
	
		log.info(getLogStartText(user) + " is viewing edit panel attributes screen, " + panel.getPanelId());
	
		populateSuperForm(mapping, attrForm, request, response, -1);
		return prepareForward(mapping, request, panelAttributesForward);
	}
	
	/**
	 * Shows the add profile attribute screen.
	 */
	public ActionForward viewAddPanelAttribute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
	
		// An attribute must go into a group, and the category menu values are group indexes, so
		// with no groups the add screen is not shown. The list page is shown again with an info
		// message, and the form fields the list header needs are filled in.
		if(panel.getGroupCount() < 1) {
			ActionMessages messages = new ActionMessages();
			addUserInfoMessage(messages, "panel.error.noCategoriesExist");
			attrForm.setResourceName(panel.getName());
			attrForm.setProfileSurveyId(panel.getStartDate());
			attrForm.setIsSignUpSurveyValid(panel.isEnabled());
			populateSuperForm(mapping, attrForm, request, response, -1);
			return prepareForward(mapping, request, panelAttributesForward, messages, null);
		}
	
		attrForm.setPanelId(panel.getPanelId());
		// Fills the category, type, selection and checkbox menus; the form needs these before the
		// add page can render.
		populateFormOptions(attrForm, user, panel);
		attrForm.setProfileSurveyId(panel.getStartDate());
		attrForm.setConfirmExit(true);
	
		log.info(getLogStartText(user) + " is viewing add panel attribute screen, " + panel.getPanelId());
	
		populateSuperForm(mapping, attrForm, request, response, -2);
		return prepareForward(mapping, request, panelAttributeAddForward);
	}
	
	/**
	 * Shows the edit profile attribute screen.
	 */
	public ActionForward viewEdit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		// The attribute is found by the id posted with the form; every field shown on the edit
		// page is then copied from it.
		PanelAttribute panelAttr = panel.findAttributeById(attrForm.getAttributeId());
		String attrName = panelAttr.getName();

		// Label and name are HTML-encoded before they go into the form, so markup inside them
		// shows as text in the edit fields.
		attrForm.setAttributeLabel(Util.htmlEncode(panelAttr.getLabel()));
		attrForm.setAttributeImageUrl(panelAttr.getImageUrl());
		attrForm.setAttributeName(Util.htmlEncode(attrName));
		attrForm.setAttributeType(panelAttr.getType());
		attrForm.setDatePattern(panelAttr.getDatePattern());
		// The category menu values are group indexes, so the current group index preselects the
		// attribute's category.
		attrForm.setCategoryPos(panel.findGroupIndex(panelAttr.getAttributeId()));
		attrForm.setSelectionMode(panelAttr.getSelectionMode());
		attrForm.setSelectionType(panelAttr.getSelectionType());
		// The same items are given in two forms, as newline text for the list type and as options
		// for the button type, so the page can show either editor when the selection type changes.
		attrForm.setSelectionItems(formatSelectionItems(panelAttr, SystemGlobals.getFieldSeparator()));
		attrForm.setSelectionItemList(getSelectionItemOptions(panelAttr, SystemGlobals.getFieldSeparator()));
		attrForm.setResourceName(attrName);
		attrForm.setDisabledForPanelist(panelAttr.isDisabledForPanelist());
		attrForm.setHiddenForPanelist(panelAttr.isHiddenForPanelist());
		attrForm.setDependsOnAttributeId(panelAttr.getDependsOnAttributeId());
		attrForm.setRequired(panelAttr.isRequired());
	
		populateFormOptions(attrForm, user, panel);
		attrForm.setConfirmExit(true);
	
		log.info(getLogStartText(user) + " is viewing edit panel attribute screen, " + panel.getPanelId() + ", attribute " + attrName);
	
		populateSuperForm(mapping, attrForm, request, response, -3);
		return prepareForward(mapping, request, panelAttributeEditForward);
	}
	
	/**
	 * Adds a panel attribute.
	 */
	public ActionForward addPanelAttribute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
	
		// The numbered item parameters must be read into the form before validation and copying,
		// because copyFormToAttribute takes the button-type items from the form's item list.
		readSelectionItems(request, attrForm);

		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		attrForm.setPanelId(panel.getPanelId());

		// On a field error the menus are rebuilt and the add page is shown again with the user's
		// input; nothing is saved.
		ActionMessages messages = validateAttributeForm(attrForm);
		if(fieldErrorsExist(messages)) {
			populateFormOptions(attrForm, user, panel);
			populateSuperForm(mapping, attrForm, request, response, -2);
			return prepareForward(mapping, request, panelAttributeAddForward, null, messages);
		}
	
		PanelAttribute panelAttr = new PanelAttribute();
		copyFormToAttribute(attrForm, panelAttr);
	
		// categoryPos is a group index taken from the category menu that getCategoryOptions
		// builds.
		PanelAttributeGroup group = panel.getGroup(attrForm.getCategoryPos());
		PanelManager.getInstance().addPanelAttribute(user, panel, group, panelAttr);
	
		log.info(getLogStartText(user) + " has added panel attribute, " + panel.getPanelId());
	
		// A redirect, not a forward, so reloading the list page does not post the add again.
		return prepareRedirect(mapping, request, "panelAttribute_do",
				new String[][] { { "action", "viewEditPanelAttributes" } });
	}
	
	/**
	 * Edits a panel attribute.
	 */
	public ActionForward editPanelAttribute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
	
		readSelectionItems(request, attrForm);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);

		// Same validation as for adding; on error the edit page comes back with its menus rebuilt.
		ActionMessages messages = validateAttributeForm(attrForm);
		if(fieldErrorsExist(messages)) {
			populateFormOptions(attrForm, user, panel);
			populateSuperForm(mapping, attrForm, request, response, -3);
			return prepareForward(mapping, request, panelAttributeEditForward, null, messages);
		}
	
		// A new PanelAttribute is built from the form rather than changing the stored one. The id
		// and position are then copied across so that it replaces the old attribute in place.
		PanelAttribute panelAttr = new PanelAttribute();
		copyFormToAttribute(attrForm, panelAttr);
		panelAttr.setAttributeId(attrForm.getAttributeId());
		panelAttr.setSortOrder(attrForm.getAttributePos());
	
		PanelAttribute oldAttr = panel.findAttributeById(attrForm.getAttributeId());
		// The old group is found from where the stored attribute sits now, and the new group from
		// the menu choice. Both are passed so the manager can move the attribute when the category
		// changed. If both indexes match, both refer to the same group.
		int oldGroupIndex = panel.findGroupIndex(attrForm.getAttributeId());
		int newGroupIndex = attrForm.getCategoryPos();
	
		PanelAttributeGroup oldGroup = panel.getGroup(oldGroupIndex);
		PanelAttributeGroup newGroup = panel.getGroup(newGroupIndex);
	
		PanelManager.getInstance().moveAttributeToCategory(user, panel, oldGroup, newGroup, oldAttr, panelAttr);
	
		log.info(getLogStartText(user) + " has updated panel attribute " + panelAttr.getName() + ", " + panel.getPanelId());
	
		return prepareRedirect(mapping, request, "panelAttribute_do",
				new String[][] { { "action", "viewEditPanelAttributes" } });
	}
	
	/**
	 * Reads in the dynamic form selection items.
	 */
	private void readSelectionItems(HttpServletRequest request, PanelAttributeForm attrForm) {
		// selectionItemCount tells how many numbered rows the page posted. Rows are read as
		// selectionItemText0 and selectionItemImageUrl0 up to count minus one.
		int len = attrForm.getSelectionItemCount();
		ArrayList result = new ArrayList(len);
		for(int i=0;i<len;i++) {
			String name = request.getParameter("selectionItemText" + i);
			String imageUrl = request.getParameter("selectionItemImageUrl" + i);
			// The text "null" in any case, which a page script can post for an empty image, is
			// turned into a real null.
			if(!Utilities.isNullOrEmpty(imageUrl) && imageUrl.equalsIgnoreCase("null")) {
				imageUrl = null;
			}
	
			// A row is kept when it has text or an image. Its option value is the row's own index,
			// so gaps stay: if only rows 0 and 2 are filled, the values are "0" and "2".
			if(!Utilities.isNullOrEmpty(name) || !Utilities.isNullOrEmpty(imageUrl)) {
				OptionBean option = new OptionBean(Util.getEncodedString(name), i + "");
				option.setValue2(Util.getEncodedString(imageUrl));
				result.add(option);
			}
		}
		attrForm.setSelectionItemList(result);
	}
	
	/**
	 * Creates signup survey for a panel.
	 */
	public ActionForward createSignUpSurvey(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		// The panel id comes from the posted form, not from getUserPanel, and is used to build the
		// panel portal URL given to the new survey.
		long panelId = attrForm.getPanelId();
		PanelManager.getInstance().createSignUpSurvey(user, PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId));
	
		log.info(getLogStartText(user) + " created signup survey for panel " + attrForm.getPanelId());
	
		return prepareRedirect(mapping, request, "panelAttribute_do",
				new String[][] { { "action", "viewEditPanelAttributes" } });
	}
	
	/**
	 * Moves an attribute up.
	 */
	public ActionForward movePanelAttributeUp(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		attrForm.setPanelId(panel.getPanelId());
	
		// Both positions come from request parameters, and each defaults to 0 if it is absent or
		// unreadable.
		PanelAttributeGroup group = panel.getGroup(Util.getRequestIntValue(request, "categoryPos", 0));
		int from = Util.getRequestIntValue(request, "attributePos", 0);
		// Moving up means the target index is one less than the source; for example, attributePos
		// 3 moves to 2 within the same group.
		int to = from - 1;
		PanelManager.getInstance().movePanelAttribute(user, group, from, to);
	
		log.info(getLogStartText(user) + "moved panel attribute up, panel " + attrForm.getPanelId());
	
		return prepareRedirect(mapping, request, "panelAttribute_do",
				new String[][] { { "action", "viewEditPanelAttributes" } });
	}
	
	/**
	 * Mirror of movePanelAttributeUp: the target index is one more than the source, so
	 * attributePos 3 moves to 4 within the group chosen by categoryPos.
	 */
	public ActionForward movePanelAttributeDown(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		attrForm.setPanelId(panel.getPanelId());
	
		PanelAttributeGroup group = panel.getGroup(Util.getRequestIntValue(request, "categoryPos", 0));
		int from = Util.getRequestIntValue(request, "attributePos", 0);
		int to = from + 1;
		PanelManager.getInstance().movePanelAttribute(user, group, from, to);
	
		log.info(getLogStartText(user) + "moved panel attribute down, panel " + attrForm.getPanelId());
	
		return prepareRedirect(mapping, request, "panelAttribute_do",
				new String[][] { { "action", "viewEditPanelAttributes" } });
	}
	
	/**
	 * Deletes a panel attribute.
	 */
	public ActionForward deletePanelAttribute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		// The attribute is picked by its group index and its position in that group, not by id, so
		// the values must match the list the page showed.
		PanelAttributeGroup group = panel.getGroup(Util.getRequestIntValue(request, "categoryPos", 0));
		int pos = Util.getRequestIntValue(request, "attributePos", 0);
	
		PanelManager.getInstance().deletePanelAttribute(user, panel, group, pos);
	
		log.info(getLogStartText(user) + "has deleted panel attribute, panel " + panel.getPanelId());
	
		// The redirect also carries the form's panel id, unlike the other redirects in this class.
		return prepareRedirect(mapping,
				request,
				"panelAttribute_do",
				new String[][] {
						{ "action", "viewEditPanelAttributes" },
						{ "panelId", attrForm.getPanelId() + "" } });
	}

	/**
	 * Sets the context guide, breadcrumbs and action menu shared by all three pages, then the page
	 * icon and title key chosen by the page code; the resource name becomes the title argument.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
			HttpServletRequest request, HttpServletResponse response, int currentPage) {
		PanelAttributeForm attrForm = (PanelAttributeForm)form;
		long panelId = attrForm.getPanelId();

		setContextGuide(mapping, form, request, "panel", (String[][])null, true);
		setCrumbs(mapping, form, request, panelId, 10);
		setActionMenu(mapping,
				form,
				request,
				"panelAttributes",
				new String[][] {
							{"panelId", attrForm.getPanelId() + ""}
						}
		);

		// -1: attribute list, -2: add attribute, -3: edit attribute
		switch(currentPage) {
			case -2:
				setPageAttributes(form, "images/big/panel_attribute_add_48_48.png", "panel.addPanelAttribute",
						attrForm.getResourceName());
				break;
			case -3:
				setPageAttributes(form, "images/big/panel_attribute_edit_48_48.png", "panel.editPanelAttribute",
						attrForm.getResourceName());
				break;
			// Any code other than -1, -2 or -3 leaves the page icon and title unset.
			case -1:
				setPageAttributes(form, "images/big/panel_attributes_edit_48_48.png", "panel.AttributeTitle",
						attrForm.getResourceName());
				break;
		}
	}

	/**
	 * Populates form menu options.
	 */
	private void populateFormOptions(PanelAttributeForm form, User2 user, Panel2 panel) {
		// The user's preferred language picks the message text for the translated menus; the
		// category and checkbox menus use stored names, which are not translated.
		String lang = user.getPreferences().getLanguage();

		form.setCategoryList(getCategoryOptions(panel));
		form.setAttributeTypeList(getAttributeTypeOptions(lang));
		form.setSelectionTypeList(getSelectionTypeOptions(lang));
		form.setSelectionModeList(getSelectionModeOptions(lang));
		form.setCheckboxAttributeList(getCheckboxAttributeOptions(panel));
	}

	/**
	 * Gets a list of checkbox type attributes to display.
	 */
	private ArrayList getCheckboxAttributeOptions(Panel2 panel) {
		ArrayList result = new ArrayList();
		// The leading entry has value 0 and is labelled None, so a dependency can be left unset.
		// The other values are attribute ids, not positions.
		result.add(new OptionBean("===== None =====", "0"));

		for(int i=0;i<panel.getGroupCount();i++) {
			PanelAttributeGroup group = panel.getGroup(i);
			for(int j=0;j<group.getAttributeCount();j++) {
				PanelAttribute attr = group.getAttribute(j);
				// type 3 is checkbox
				if(attr.getType() == 3) {
					result.add(new OptionBean(attr.getName(), attr.getAttributeId() + ""));
				}
			}
		}

		return result;
	}

	/**
	 * Gets an arraylist of options to edit the attribute selection mode.
	 */
	private ArrayList getSelectionModeOptions(String lang) {
		ArrayList result = new ArrayList(4);
		// Option values are the selection mode codes stored on the attribute: 0 for single and 1
		// for multiple.
		result.add(new OptionBean(Utilities.getMessage("panel.attributeSelectionMode.single", lang), "0"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeSelectionMode.multiple", lang), "1"));
		return result;
	}
	
	/**
	 * Gets an arraylist of options to edit the attribute selection type.
	 */
	private ArrayList getSelectionTypeOptions(String lang) {
		ArrayList result = new ArrayList(4);
		// Codes 0 (list) and 1 (buttons) decide in copyFormToAttribute where the selection items
		// are read from.
		result.add(new OptionBean(Utilities.getMessage("panel.attributeSelectionType.list", lang), "0"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeSelectionType.buttons", lang), "1"));
		return result;
	}
	
	/**
	 * Gets an arraylist of options to edit the attribute category.
	 */
	private ArrayList getCategoryOptions(Panel2 panel) {
		int len = panel.getGroupCount();
		ArrayList result = new ArrayList(len);
		for(int i=0;i<len;i++) {
			PanelAttributeGroup group = panel.getGroup(i);
			// The option value is the group's index, not an id, which is why categoryPos is passed
			// straight to panel.getGroup.
			result.add(new OptionBean(group.getName(), i + ""));
		}
		return result;
	}
	
	/**
	 * Gets an arraylist of options to edit the attribute type.
	 */
	private ArrayList getAttributeTypeOptions(String lang) {
		ArrayList result = new ArrayList(4);
		// Display order differs from code order: the menu lists codes 0, 3, 4, 5, 6, 2, 1. Code 3
		// is the checkbox type that getCheckboxAttributeOptions filters on, and code 2 is the
		// selection type that validation and copying test for.
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.textShort", lang), "0"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.checkbox", lang), "3"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.date", lang), "4"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.int", lang), "5"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.dec", lang), "6"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.selection", lang), "2"));
		result.add(new OptionBean(Utilities.getMessage("panel.attributeType.textLong", lang), "1"));
		return result;
	}
	
	/**
	 * Adds selection items from in-line text.
	 */
	private void parseSelectionItems(PanelAttribute panelAttr, String itemText, String separator) {
		// One item per line. Lines that are blank after trimming are skipped.
		StringTokenizer tokens = new StringTokenizer(itemText, "\n");
		while(tokens.hasMoreTokens()) {
			String rawText = tokens.nextToken().trim();
			if(!rawText.equals("")) {
				String name = rawText;
				String value = rawText;
				int pos;
				// A split happens only when the separator is past the first character. If the
				// separator were ";", the line "Red;r" gives name "Red" and value "r", but ";r"
				// keeps ";r" as both name and value. Only the value is trimmed again after the
				// split.
				if((pos = rawText.indexOf(separator)) > 0) {
					name = rawText.substring(0, pos);
					value = rawText.substring(pos + separator.length()).trim();
				}
				PanelAttributeSelectionItem item = new PanelAttributeSelectionItem();
				item.setName(name);
				item.setValue(value);
				panelAttr.addSelectionItem(item);
			}
		}
	}
	
	/**
	 * Add selection items from options.
	 */
	private void addSelectionItemsFromOptions(PanelAttribute panelAttr, ArrayList optionItems) {
		// Each item's label becomes both its name and its stored value, and value2 becomes the
		// image URL. The list's option values, the row indexes, are not used.
		for(int i=0;i<optionItems.size();i++) {
			PanelAttributeSelectionItem item = new PanelAttributeSelectionItem();
			OptionBean bean = (OptionBean)optionItems.get(i);
			String name = bean.getLabel();
			String imageUrl = bean.getValue2();
	
			item.setName(name);
			item.setValue(name);
			item.setImageUrl(imageUrl);
			panelAttr.addSelectionItem(item);
		}
	}
	
	/**
	 * Gets the selection items as inline text.
	 */
	private String formatSelectionItems(PanelAttribute panelAttr, String separator) {
		// Produces the text that parseSelectionItems reads back: items joined by newlines, with no
		// newline at the end.
		StringBuffer selectionItems = new StringBuffer();
		for(int i=0;i<panelAttr.getSelectionItemCount();i++) {
			PanelAttributeSelectionItem item = panelAttr.getSelectionItem(i);
	
			if(i > 0) {
				selectionItems.append("\n");
			}
			String name = item.getName();
			String value = item.getValue();
			// Items that Utilities.isNameOnly accepts are written as the bare name; the rest are
			// written as name, separator, value, which parses back to the same pair.
			if(Utilities.isNameOnly(name, value)) {
				selectionItems.append(name);
			}
			else {
				selectionItems.append(name).append(separator).append(value);
			}
		}
		return selectionItems.toString();
	}
	
	/**
	 * Gets the selection items as options.
	 */
	private ArrayList getSelectionItemOptions(PanelAttribute panelAttr, String separator) {
		int len = panelAttr.getSelectionItemCount();
		ArrayList result = new ArrayList(len);
	
		for(int i=0;i<len;i++) {
			PanelAttributeSelectionItem item = panelAttr.getSelectionItem(i);
	
			String name = item.getName();
			String value = item.getValue();
			String imageUrl = item.getImageUrl();
			// Same name or name-separator-value label as formatSelectionItems; the option value is
			// the item's index and value2 holds its image URL.
			if(Utilities.isNameOnly(name, value)) {
				OptionBean bean = new OptionBean(name, i + "");
				bean.setValue2(imageUrl);
				result.add(bean);
			}
			else {
				OptionBean bean = new OptionBean(name + separator + value, i + "");
				bean.setValue2(imageUrl);
				result.add(bean);
			}
		}
		return result;
	}
	
	/**
	 * Returns field errors if this form contains invalid data.
	 */
	private ActionMessages validateAttributeForm(PanelAttributeForm attrForm) {
		ActionMessages messages = new ActionMessages();
		int type = attrForm.getAttributeType();
	
		String name = attrForm.getAttributeName();
		// The name is checked for every type, and its error is kept even when a selection item
		// error is added later.
		if(Utilities.isNullOrEmpty(name)) {
			addFieldError(messages, "panel.error.attributeNameRequired", "attributeName");
		}
	
		// only selection attributes (type 2) have items to check
		if(type != 2) {
			// Types other than selection return here with at most the name error.
			return messages;
		}
	
		String itemText = attrForm.getSelectionItems();
		StringTokenizer itemTokens = new StringTokenizer(itemText, "\n");
		String separator = SystemGlobals.getFieldSeparator();
		// Splits each line the same way as parseSelectionItems, so the limits apply to the same
		// name and value that would be stored.
		while(itemTokens.hasMoreTokens()) {
			String rawText = itemTokens.nextToken().trim();
			if(!rawText.equals("")) {
				String displayName = rawText;
				String savedValue = rawText;
				int pos;
				if((pos = rawText.indexOf(separator)) > 0) {
					displayName = rawText.substring(0, pos);
					savedValue = rawText.substring(pos + separator.length()).trim();
				}
				// Stops at the first item that is too long and reports only that one; the too-long
				// text and the limit are the message arguments. Items made in button mode are not
				// checked.
				if(displayName.length() > maxNameLength) {
					addFieldError(messages, "global.error.textLength", new String[]{displayName, "" + maxNameLength}, "selectionItems");
					return messages;
				}
				if(savedValue.length() > maxValueLength) {
					addFieldError(messages, "global.error.textLength", new String[]{savedValue, "" + maxValueLength}, "selectionItems");
					return messages;
				}
			}
		}
	
		return messages;
	}

	/**
	 * Copies the shared fields first, then the selection fields only when the type is selection
	 * (2); for other types no selection items are added.
	 */
	private void copyFormToAttribute(PanelAttributeForm attrForm, PanelAttribute panelAttr) {
			panelAttr.setName(attrForm.getAttributeName());
			panelAttr.setLabel(attrForm.getAttributeLabel());
			panelAttr.setImageUrl(attrForm.getAttributeImageUrl());
			panelAttr.setDatePattern(attrForm.getDatePattern());
			panelAttr.setDisabledForPanelist(attrForm.getDisabledForPanelist());
			panelAttr.setHiddenForPanelist(attrForm.isHiddenForPanelist());
			panelAttr.setDependsOnAttributeId(attrForm.getDependsOnAttributeId());
			panelAttr.setSortOrder(attrForm.getAttributePos());
			panelAttr.setRequired(attrForm.isRequired());
		
			int attrType = attrForm.getAttributeType();
			panelAttr.setType(attrForm.getAttributeType());
			// type 2 is selection
			if(attrType == 2) {
				int selectionType = attrForm.getSelectionType();
				panelAttr.setSelectionType(selectionType);
				panelAttr.setSelectionMode(attrForm.getSelectionMode());
	
				// selection type 0 is list, with items given as in-line text
				if(selectionType == 0) {
					String itemText = attrForm.getSelectionItems();
					parseSelectionItems(panelAttr, itemText, SystemGlobals.getFieldSeparator());
				}
				else {
					addSelectionItemsFromOptions(panelAttr, attrForm.getSelectionItemList());
				}
			}
	}

	/**
	 * Writes a JSON array of the panel's categories, each with the names of its attributes.
	 */
	public void getAjaxAttributeNames(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		// The output is a JSON array with one object per group in group order, each shaped like
		// {"category": name, "attributes": [names]}. A panel with no groups writes [].
		User2 user = ActionUtil.getUser(request);
		Panel2 panel = PanelManager.getInstance().getUserPanel(user);
		JSONArray items = new JSONArray();
		
		for(int i=0;i<panel.getGroupCount();i++) {
			PanelAttributeGroup group = panel.getGroup(i);
			JSONObject categoryObject = new JSONObject();
			categoryObject.put("category", group.getName());
			
			JSONArray attributeNames = new JSONArray();
			for(int j=0;j<group.getAttributeCount();j++) {
				PanelAttribute attr = group.getAttribute(j);
				attributeNames.add(attr.getName());
			}
			categoryObject.put("attributes", attributeNames);
			items.add(categoryObject);
		}

		response.setContentType("application/json");
		try {
			// A write failure is only logged, and the method returns normally.
			response.getWriter().print(items.toJSONString());
		}
		catch(IOException e) {
			log.error("Error writing response", e);
		}
	}
}
