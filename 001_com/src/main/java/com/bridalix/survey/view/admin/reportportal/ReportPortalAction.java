/*
 * Handles the admin screens that list, create, copy, rename, edit, secure and delete portals,
 * which are stored as Menu objects through MenuManager. execute runs a feature check and a system
 * permission check before any handler. Each view handler checks a per-portal permission, fills the
 * ReportPortalForm through loadPortalForm, sets up page actions, breadcrumbs and header through
 * populateSuperForm, and forwards to a page. The two helpers take the same int mode, but the mode
 * they are given can differ. Each change handler loads, changes and saves the Menu, then returns a
 * redirect to a URL built by Util.createUrl.
 */
package com.bridalix.survey.view.admin.reportportal;

import exception.LookupException;

import app.menu.Menu;
import app.menu.MenuManager;

import strings.StringTable;

import errors.SurveyException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ReportPortalAction is used by ADMIN to create and manage portals.
 */
public class ReportPortalAction extends AdminDispatchAction {

   private static final String RENAME_PORTAL_ACTION = "renamePortal";
   private static final String COPY_PORTAL_ACTION = "copyPortal";
   private static final String LIST_PORTALS_ACTION = "listPortals";
   private static final String ADD_PORTAL_ACTION = "addPortal";
   private static final String REPORT_PORTALS_ACTION = "reportPortals";
   private static final String REPORT_PORTAL_ACTION = "reportPortal";
   /**
    * Public alias that carries the same string as LIST_PORTALS_ACTION.
    */
   public static final String REPORT_PORTAL_LIST_SCREEN = LIST_PORTALS_ACTION;

   private static final String COPY_PORTAL_FORWARD = "copyPortal";
   private static final String ADD_PORTAL_FORWARD = "addPortal";
   private static final String EDIT_PORTAL_ACTION = "editPortal";
   private static final String PORTAL_DETAIL_ACTION = "portalDetail";
   private static final String PORTAL_SECURITY_ACTION = "portalSecurity";
   private static final String RENAME_PORTAL_FORWARD = "renamePortal";

   /**
    * Mode numbers shared by loadPortalForm and populateSuperForm; the edit screen passes the
    * literal -3 instead of a named constant.
    */
   private static final int PORTAL_NAME_MODE = 1;
   private static final int RANGE_MODE = 2;
   private static final int SYSTEM_URL_MODE = 3;
   private static final int TEMPLATE_NAME_MODE = 4;
   private static final int TOTAL_MODE = 5;
   private static final int USER_LANGUAGE_MODE = 6;
   private static final int INFO_MODE = 7;

   /**
    * The logger's name comes from the string table rather than from the class.
    */
   private static final Logger LOG = Logger.getLogger(StringTable.get(244419));

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
      HttpServletResponse response) throws Exception {

      // Leave through the alternate forward when the feature is disabled.
		if (!SystemGlobals.isFeatureEnabled(1)) {
		   // The feature check runs first, so no permission lookup or logging happens when the
		   // feature is off.
		   return forwardAlternate(mapping, request, response, (AdminActionForm)form);
		}

      User user = AdminViewUtils.getCurrentUser(request);
		// A user without system permission 66 is logged and sent to the tertiary forward without
		// reaching any handler.
		if (!AccessControl.hasSystemPermission(user, 66)) {
      	LOG.info(buildUserLabel(user) + StringTable.get(463803));
         return forwardTertiary(mapping, request, response, (AdminActionForm)form);
      }
      else {
	      // Only when both checks pass is the request handed to the superclass.
	      return super.execute(mapping, form, request, response);
      }
   }

   /**
    * Handle a request not mapped to a specific method
    */
   protected ActionForward unspecified(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
      ReportPortalForm frm = (ReportPortalForm) form;
      // The action is set to the same string-table key that listPortals uses for its forward, so
      // the form matches the list screen it then renders.
      frm.setAction(StringTable.get(464465));
      return listPortals(mapping, frm, request, response);
   }

   public ActionForward viewAddPortal(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      // TEMPLATE_NAME_MODE clears the portal name, so the add page opens with an empty name field.
      loadPortalForm(request, frm, currentUser, TEMPLATE_NAME_MODE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, TEMPLATE_NAME_MODE);
      frm.setAction(StringTable.get(464975));
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464985));
      return forwardTo(mapping, request, StringTable.get(464975));
   }

   public ActionForward viewCopyPortal(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;

      long portalId = frm.getPortalId();

      // Copy and the detail view use hasPermission with level 1, while edit, rename, security and
      // delete use checkRole with level 2.
      if (!AccessControl.hasPermission(currentUser, 13, portalId, 1)) {
			// The name is looked up only on this denied path, where it is used in the log line.
			String portalName = LookupCache.lookup(13, portalId);
	      if (LOG.isInfoEnabled()) {
	         LOG.info(buildUserLabel(currentUser) + StringTable.get(463753) + 
					portalName + StringTable.get(402707) + portalId + StringTable.get(411481));
	      }
	      return forwardTertiary(mapping, request, response, frm);
      }

      // SYSTEM_URL_MODE prefills the name as a localized prefix, a separator and the source
      // portal's name, so the copy gets a distinct default.
      loadPortalForm(request, frm, currentUser, SYSTEM_URL_MODE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, SYSTEM_URL_MODE);
      frm.setAction(StringTable.get(464929));
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464940) + portalId + StringTable.get(387539));
      return forwardTo(mapping, request, StringTable.get(464929));
   }

   public ActionForward viewEditPortal(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(463299) + 
				portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      // Mode -3 loads the heading, the current template name and the template options;
      // viewEditPortal does not call setAction, unlike the other view handlers.
      loadPortalForm(request, frm, currentUser, -3);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464883) + frm.getPortalId() + StringTable.get(387539));
      return forwardTo(mapping, request, StringTable.get(464918));
   }

   public ActionForward viewPortalDetail(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();
		// The name is looked up before the permission check because it is needed in the denial log
		// and also in the breadcrumb and success log below.
		String portalName = LookupCache.lookup(13, portalId);

      // Did user request a resource that it is not allowed to access?
      if (!AccessControl.hasPermission(currentUser, 13, portalId, 1)) {
	      if (LOG.isInfoEnabled()) {
	         LOG.info(buildUserLabel(currentUser) + StringTable.get(463753) + 
					portalName + StringTable.get(402707) + portalId + StringTable.get(411481));
	      }
         return forwardTertiary(mapping, request, response, frm);
      }

      // Store into the breadcrumb table last visited portal.
      String[][] params = { { StringTable.get(256486), StringTable.get(463491)}, { StringTable.get(407109), "" + portalId } };
      // Records this portal as a recent breadcrumb entry that links back to the detail view for
      // its id.
      MenuListItem item = Util.createRecentItem(mapping, request, StringTable.get(464775), portalName, StringTable.get(463507), params);
      // Tagging the item with resource type 13 and the portal id lets deletePortal find and remove
      // it later through removeMenuHistory.
      item.setResourceType(13);
      item.setResourceId(portalId);
      addMenuHistory(request, item);

      // INFO_MODE fills the name, public URL, creator, creation date and thumbnail shown on the
      // detail page.
      loadPortalForm(request, frm, currentUser, INFO_MODE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, INFO_MODE);

      LOG.info(buildUserLabel(currentUser) + StringTable.get(464825) + portalName + 
			StringTable.get(402707) + frm.getPortalId() + StringTable.get(387539));
      return forwardTo(mapping, request, StringTable.get(464870));
   }

   public ActionForward viewRenamePortal(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(463299) + 
				portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      // USER_LANGUAGE_MODE reads the current name from the menu's template property, which is the
      // same property renamePortal writes.
      loadPortalForm(request, frm, currentUser, USER_LANGUAGE_MODE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, USER_LANGUAGE_MODE);
      frm.setAction(StringTable.get(464717));
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464730) + frm.getPortalName() + StringTable.get(402707) + frm.getPortalId() + StringTable.get(387539));
      return forwardTo(mapping, request, StringTable.get(464717));
   }

   public ActionForward viewPortalSecurity(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(463299) + 
				portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      // TOTAL_MODE copies name, authentication type and password from the menu, the same
      // properties savePortalSecurity writes back.
      loadPortalForm(request, frm, currentUser, TOTAL_MODE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, TOTAL_MODE);
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464648) + frm.getPortalName() + StringTable.get(402707) + portalId + StringTable.get(387539));
      return forwardTo(mapping, request, StringTable.get(464702));
   }

   public ActionForward listPortals(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;

      // The isInfoEnabled guard skips building the message string when info logging is off.
      if (LOG.isInfoEnabled()) {
         LOG.info(buildUserLabel(currentUser) + StringTable.get(464615));
      }

      // Two different modes are passed here: RANGE_MODE builds the paged table in the form, while
      // PORTAL_NAME_MODE selects the list-page actions, breadcrumbs and header.
      loadPortalForm(request, frm, currentUser, RANGE_MODE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, PORTAL_NAME_MODE);
      return forwardTo(mapping, request, StringTable.get(464465));
   }

   public ActionForward deletePortal(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(463299) + portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      // The menu is deleted before the breadcrumb entry is removed, so a failing delete throws and
      // leaves the history as it was.
      MenuManager.getInstance().deleteMenu(currentUser, portalId);

      //Remove portal from breadcrumb.
      removeMenuHistory(request, 13, portalId);

      // Runs with PORTAL_NAME_MODE, although the method ends by returning a redirect.
      populateSuperForm(mapping, (AdminActionForm) form, request, response, PORTAL_NAME_MODE);

      LOG.info(buildUserLabel(currentUser) + StringTable.get(464559) + portalId + StringTable.get(340613));
      // The redirect targets the list screen key and carries the deleted id as its second
      // parameter.
      String[][] params = { { StringTable.get(256486), StringTable.get(464465)}, {StringTable.get(407109), portalId + ""}};
      String targetHandler = Util.createUrl(mapping, StringTable.get(407076), params);
      // The final key passed with the URL differs from the one used by copy, add, rename, edit and
      // save security.
      return createRedirectWithTwoParams(mapping, request, targetHandler, StringTable.get(464594));
   }

   public ActionForward copyPortal(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;

      long id = frm.getPortalId();

      if (!AccessControl.hasPermission(currentUser, 13, id, 1)) {
			String portalName = LookupCache.lookup(13, id);
	      if (LOG.isInfoEnabled()) {
	         LOG.info(buildUserLabel(currentUser) + StringTable.get(463753) + 
					portalName + StringTable.get(402707) + id + StringTable.get(411481));
	      }
	      return forwardTertiary(mapping, request, response, frm);
      }

      // The form's portal name, prefilled by viewCopyPortal and possibly edited by the user,
      // becomes the name of the copy.
      MenuManager.getInstance().copyMenu(currentUser, id, frm.getPortalName());
      populateSuperForm(mapping, (AdminActionForm) form, request, response, RANGE_MODE);

      LOG.info(buildUserLabel(currentUser) + StringTable.get(464504) + id + StringTable.get(464538) + frm.getPortalName() + StringTable.get(185736));
      String[][] params = { { StringTable.get(256486), StringTable.get(464465)}, {StringTable.get(407109), id + ""}};
      String targetHandler = Util.createUrl(mapping, StringTable.get(407076), params);
      return createRedirectWithTwoParams(mapping, request, targetHandler, StringTable.get(425441));
   }
   /**
    * Handle request to add a new portal.
    */
   public ActionForward addPortal(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) 
      throws Exception {

      // Create and initialize portal object.
      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;

      // createMenu returns the new Menu, whose resource id is used in the log and in the redirect
      // parameters.
      Menu menu = MenuManager.getInstance().createMenu(currentUser, frm.getPortalName());

      // RANGE_MODE has no case in populateSuperForm, so only the common setup done before its
      // switch runs.
      populateSuperForm(mapping, (AdminActionForm) form, request, response, RANGE_MODE);
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464477) + frm.getPortalName() + StringTable.get(107158) + menu.getResourceId() + StringTable.get(387539));
      String[][] params = { { StringTable.get(256486), StringTable.get(464465)}, {StringTable.get(407109), menu.getResourceId() + ""}};
      String targetHandler = Util.createUrl(mapping, StringTable.get(407076), params);
      return createRedirectWithTwoParams(mapping, request, targetHandler, StringTable.get(425441));
   }

   public ActionForward renamePortal(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(464382) + portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      MenuManager manager = MenuManager.getInstance();
      // The menu is loaded, changed and saved within the same request, so only the template
      // property changes and the rest of the stored menu is kept.
      Menu menu = manager.loadMenu(currentUser, portalId);
      // The new portal name is stored through setTemplate; loadPortalForm reads it back through
      // getTemplate in several modes.
      menu.setTemplate(frm.getPortalName());
      manager.updateMenu(currentUser, menu);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, RANGE_MODE);
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464413) + menu.getResourceId() + StringTable.get(464448) + frm.getPortalName() + StringTable.get(464461));
      // Unlike the other redirects, this URL carries only the list screen key and no portal id.
      String[][] params = { { StringTable.get(256486), StringTable.get(464465)}};
      String targetHandler = Util.createUrl(mapping, StringTable.get(407076), params);
      return createRedirectWithTwoParams(mapping, request, targetHandler, StringTable.get(425441));
   }

   public ActionForward editPortal(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(463299) + portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      MenuManager manager = MenuManager.getInstance();
      Menu menu = manager.loadMenu(currentUser, portalId);
      // The heading field is saved as the menu description, which mode -3 reads back into the
      // form.
      menu.setDescription(frm.getPortalHeading());

      // Load template by name.
      menu.setResource(TemplateRegistry.getInstance().getCache(currentUser, 2).findTemplate(frm.getTemplateName()));

      manager.updateMenu(currentUser, menu);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, RANGE_MODE);
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464355) + frm.getPortalName() + StringTable.get(402707) + menu.getResourceId() + StringTable.get(387539));
      // Edit and save security both redirect with the same string-table key as the first parameter
      // and the portal id as the second.
      String[][] params = { { StringTable.get(256486), StringTable.get(407092)}, {StringTable.get(407109), menu.getResourceId() + ""}};
      String targetHandler = Util.createUrl(mapping, StringTable.get(407076), params);
      return createRedirectWithTwoParams(mapping, request, targetHandler, StringTable.get(425441));
   }

   public ActionForward savePortalSecurity(ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception {

      User currentUser = AdminViewUtils.getCurrentUser(request);
      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();

      // Did user request a resource that it is not allowed to access?
      if (!checkRole(currentUser, 13, portalId, 2)) {
			String portalName = LookupCache.lookup(13, portalId);
         LOG.info(buildUserLabel(currentUser) + StringTable.get(463299) + portalName + StringTable.get(387533) + portalId + StringTable.get(418901));
         return forwardTertiary(mapping, request, response, frm);
      }

      MenuManager manager = MenuManager.getInstance();
      Menu menu = manager.loadMenu(currentUser, portalId);
      // The authentication type goes into the menu's mode and the password into its name;
      // TOTAL_MODE reads them back the same way.
      menu.setMode(frm.getAuthenticationType());
      menu.setName(frm.getAuthenticationPassword());
      manager.updateMenu(currentUser, menu);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, RANGE_MODE);
      LOG.info(buildUserLabel(currentUser) + StringTable.get(464307) + frm.getPortalName() + StringTable.get(402707) + portalId + StringTable.get(387539));
      String[][] params = { { StringTable.get(256486), StringTable.get(407092)}, {StringTable.get(407109), menu.getResourceId() + ""}};
      String targetHandler = Util.createUrl(mapping, StringTable.get(407076), params);
      return createRedirectWithTwoParams(mapping, request, targetHandler, StringTable.get(425441));
   }

   /**
    * Sets up the page frame for a mode: each call marks the form to confirm on exit, loads the
    * flagged page actions and looks up the portal name, then the switch picks page actions,
    * breadcrumbs and header. Modes with no case, such as RANGE_MODE, get only those common steps.
    */
   protected void populateSuperForm(ActionMapping mapping,
      AdminActionForm form,
      HttpServletRequest request,
      HttpServletResponse response,
      int mode) throws Exception {

      ReportPortalForm frm = (ReportPortalForm) form;
      long portalId = frm.getPortalId();
      form.setConfirmExit(true);
		// These flagged page actions are loaded before the switch, so every mode gets them, and
		// the cases then load their own actions with the portal-id parameter.
		loadPageActionsWithFlag(mapping, form, request, StringTable.get(463875), (String[][]) null, true);
      String[][] params = { {StringTable.get(407109), portalId + ""}};

      // The name is looked up even for modes that pass null as the header name.
      String name = LookupCache.lookup(13, frm.getPortalId());

      switch (mode) {
         // Mode -3 and USER_LANGUAGE_MODE use the same first header key but different second keys.
         case -3 :
            loadPageActions(mapping, form, request, StringTable.get(463875), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
            setPageHeader(form, StringTable.get(464099), StringTable.get(464169), name);
            break;
         // PORTAL_NAME_MODE and TEMPLATE_NAME_MODE load the other action key, use breadcrumb index
         // 0 and pass no portal name to the header; the other named cases use index 9 and pass the
         // name.
         case PORTAL_NAME_MODE :
            loadPageActions(mapping, form, request, StringTable.get(463888), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 0);
            setPageHeader(form, StringTable.get(463902), StringTable.get(463937), null);
            break;
         case SYSTEM_URL_MODE :
            loadPageActions(mapping, form, request, StringTable.get(463875), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
            setPageHeader(form, StringTable.get(463965), StringTable.get(464005), name);
            break;
         case TEMPLATE_NAME_MODE :
            loadPageActions(mapping, form, request, StringTable.get(463888), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 0);
            setPageHeader(form, StringTable.get(464033), StringTable.get(464072), null);
            break;
         case TOTAL_MODE :
            loadPageActions(mapping, form, request, StringTable.get(463875), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
            setPageHeader(form, StringTable.get(464231), StringTable.get(464275), name);
            break;
         case USER_LANGUAGE_MODE :
            loadPageActions(mapping, form, request, StringTable.get(463875), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
            setPageHeader(form, StringTable.get(464099), StringTable.get(464139), name);
            break;

         case INFO_MODE :
            loadPageActions(mapping, form, request, StringTable.get(463875), params);
            loadBreadcrumbsWithIndex(mapping, form, request, portalId, 9, 9);
            setPageHeader(form, StringTable.get(463902), StringTable.get(464197), name);
            break;

         // Unknown modes, including RANGE_MODE, fall through with no page actions, breadcrumbs or
         // header beyond the common setup.
         default :
            break;
      }
   }

   /**
    * Fills the data fields of the form for a mode, loading the Menu for the form's portal id where
    * it is needed. Modes with no case, such as PORTAL_NAME_MODE, leave the form unchanged.
    */
   private void loadPortalForm(HttpServletRequest request, ReportPortalForm form, User currentUser, int mode) throws SurveyException {

      long portalId = form.getPortalId();

      switch (mode) {
         case -3 : {
            Menu menu = MenuManager.getInstance().loadMenu(currentUser, portalId);
            form.setPortalHeading(menu.getDescription());
            ChartSettings settings = menu.getResource();
            // A menu with no template resource gets an empty template name rather than null.
            if (settings != null) {
               form.setTemplateName(settings.getName());
            } else {
               form.setTemplateName("");
            }
            // The option list is built from every template in the cache for the current user, with
            // 3 passed as the list style argument.
            form.setTemplates(AdminViewUtils.toOptionList(TemplateRegistry.getInstance().getCache(currentUser, 2).getTemplates(currentUser), 3));
            break;
         }
         case RANGE_MODE :

            // The total is set first because the pagination call below reads it through getTotal.
            form.setTotal(SurveyResourceService.getInstance().countResourceItems(currentUser, 1));
            append(form, currentUser);
            // Pagination uses the form's from and range as posted, or the defaults 1 and 50.
            form.setPages(AdminViewUtils.buildPagination(form.getFrom(), form.getRange(), form.getTotal(), form.getUserLanguage()));
            break;

         case SYSTEM_URL_MODE : {

            String name = LookupCache.lookup(13, portalId);
            String prefix = Utilities.getMessage(StringTable.get(463850), getLocale(request));
            // The copy's default name joins the localized prefix, a string-table separator and the
            // source name.
            form.setPortalName(prefix + StringTable.get(1594) + name);

            break;
         }
         case TEMPLATE_NAME_MODE :
            // The empty string resets any name left in the form from an earlier request.
            form.setPortalName("");
            break;

         case TOTAL_MODE : {
            Menu menu = MenuManager.getInstance().loadMenu(currentUser, portalId);
            form.setPortalName(menu.getTemplate());
            form.setAuthenticationType(menu.getMode());
            form.setAuthenticationPassword(menu.getName());
            break;
         }

         case USER_LANGUAGE_MODE : 
            // Only the name is loaded; the rename page needs nothing else from the menu.
            form.setPortalName(MenuManager.getInstance().loadMenu(currentUser, portalId).getTemplate());
            break;

         case INFO_MODE : {
            Menu menu_ = MenuManager.getInstance().loadMenu(currentUser, portalId);
            form.setPortalName(menu_.getTemplate());
            // The public URL is the system URL followed by two string-table pieces and the portal
            // id.
            form.setPortalUrl(Util.getSystemUrl(request) + StringTable.get(340595) + StringTable.get(463864) + portalId);

				// Lookup the creator
				User creator = null;
				// The creator id is read from the menu's version property and looked up as the
				// guest user.
				try {
					// A LookupException is swallowed, leaving creator null so the default name
					// below is shown.
					creator = UserManager.getUser(SystemGlobals.getGuestUser(), menu_.getVersion());
				} catch (LookupException e) {
					// Creator could not be loaded
				}
            // The default text stays when the creator cannot be found.
            String username = StringTable.get(311136);
				if (creator != null) {
					username = creator.getLogin();
				}
            form.setCreatedBy(username);
            // The folder id is treated as milliseconds since the epoch and formatted with the
            // current user's date format.
            form.setCreatedDate(Utilities.getDateFormat(currentUser).format(new Date(menu_.getFolderId())));
            ChartSettings settings = menu_.getResource();
            // With no template resource, templateThumbUrl keeps whatever value the form already
            // had.
            if (settings != null) {
               form.setTemplateThumbUrl(settings.getFormat());
            }
            break;
         }

         default :
            break;
      }
   }

   /**
    * Builds the portal table for the page of rows that starts at the form's from and has the
    * form's range.
    */
   private void append(ReportPortalForm form, User currentUser) throws SurveyException {
      form.setPortalTable(AdminTableBuilder.buildResourceTable(currentUser, form.getFrom(), form.getRange()));
   }
}
