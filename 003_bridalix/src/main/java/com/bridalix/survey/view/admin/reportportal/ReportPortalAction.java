/*
 * Runs the admin screens for report portals: the list, create, copy, rename, heading and layout
 * edit, login security, delete, and a detail view of one portal. Every request first goes through
 * the edition and plugin-feature checks in execute, and only then through the superclass's
 * execute. A view method calls populateForm to load data into the ReportPortalForm for a mode,
 * then populateSuperForm to set menus, crumbs and the page title for that screen, then forwards to
 * it. A save method changes the portal through ReportPortalManager, then redirects with a
 * confirmation message key. All but addPortal first check access to the given portal.
 */
package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReportPortalLogin;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionReportPortal;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.admin.surveyutil.PluginSelectBean;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * The mode is what ties a view to its data and its page chrome: populateForm and populateSuperForm
 * turn a mode into data and chrome, so a new screen needs a branch in each, and the view method
 * must pass matching modes to both.
 */
public class ReportPortalAction extends AdminViewDispatchAction {

   /**
    * Action names and forward names share these strings; LIST_PORTALS, for example, is both the
    * action value set by unspecified and, through REPORT_PORTAL_LIST_SCREEN, the forward used for
    * the list screen.
    */
   private static final String RENAME_PORTAL = "renamePortal";

   private static final String COPY_PORTAL = "copyPortal";

   private static final String LIST_PORTALS = "listPortals";

   private static final String ADD_PORTAL = "addPortal";

   /**
    * REPORT_PORTALS picks the action menu for the list and add screens. REPORT_PORTAL picks the
    * single-portal menu and the context guide, and with "_do" appended it also forms the redirect
    * target "reportPortal_do".
    */
   private static final String REPORT_PORTALS = "reportPortals";

   /**
    * Public, so other code can forward to the list screen; its value is the same "listPortals"
    * string that names the listing action.
    */
   public static final String REPORT_PORTAL_LIST_SCREEN = LIST_PORTALS;

   private static final String COPY_PORTAL_SCREEN = COPY_PORTAL;

   private static final String ADD_PORTAL_SCREEN = ADD_PORTAL;

   private static final String REPORT_PORTAL = "reportPortal";

   private static final String EDIT_PORTAL = "editPortal";

   private static final String PORTAL_DETAIL = "portalDetail";

   private static final String PORTAL_SECURITY = "portalSecurity";

   private static final String RENAME_PORTAL_SCREEN = RENAME_PORTAL;

   /**
    * These codes pick branches in the two populate methods. The edit screen passes the literal -3
    * instead of a named constant. MODE_SAVE has a branch only in populateForm, and MODE_LIST has
    * one only in populateSuperForm.
    */
   private static final int MODE_LIST = 1;

   private static final int MODE_SAVE = 2;

   private static final int MODE_COPY = 3;

   private static final int MODE_ADD = 4;

   private static final int MODE_SECURITY = 5;

   private static final int MODE_RENAME = 6;

   private static final int MODE_DETAIL = 7;

   protected static Logger log = Logger
         .getLogger(ReportPortalAction.class.getName());

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // The edition check runs first, so when it fails the user is never looked up and the
      // limited-edition page is returned whatever that user's rights are.
      if (!SystemGlobals.hasEdition(1)) {
         return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);
      }

      // access control
      User2 user = ActionUtil.getUser(request);
      // Both gates must pass before the superclass runs, so every public action below can take it
      // that the user holds plugin feature 66.
      if (!AccessControl.hasPluginFeatureAccess(user, 66)) {
         log.info(getLogStartText(user) + "does not have feature access to " + "report portals");
         return prepareNoAccessPage(mapping, request, response,
               (AdminActionForm) form);
      }

      return super.execute(mapping, form, request, response);
   }

   /**
    * Runs when the request names no action. It sets the action to LIST_PORTALS so the form matches
    * the list screen, then builds that list in this request rather than redirecting.
    */
   protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {
      ReportPortalForm actionForm = (ReportPortalForm) form;
      actionForm.setAction(LIST_PORTALS);
      return listPortals(mapping, actionForm, request, response);
   }

   public ActionForward viewAddPortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);

      ReportPortalForm actionForm = (ReportPortalForm)form;
      // No portal exists yet, so there is no per-portal access check here. MODE_ADD only clears
      // the name field, and the page gets the list-style menu and a title without a portal name.
      populateForm(request, actionForm, user, MODE_ADD);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_ADD);

      actionForm.setAction(ADD_PORTAL);
      
      // log activity
      log.info(getLogStartText(user) + "is viewing create report portal screen");
      return prepareForward(mapping, request, ADD_PORTAL_SCREEN);
   }

   public ActionForward viewCopyPortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;
      
      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      // Copy checks with AccessControl.hasAccess and argument 1, as the detail view does. Edit,
      // rename, security and delete call hasResourceAccess with argument 2 instead.
      if (!AccessControl.hasAccess(user, 13,
            portalId, 1)) {
      	
      	// The name is fetched only on the denied path, where the log line needs it.
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "cannot access report portal '" + resourceName + "' (id " + portalId + "): permission denied.");
         }
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }

      // MODE_COPY prefills the name field with the localized "copy of" text followed by the
      // current name; copyPortal later reads whatever the user submits in that field.
      populateForm(request, actionForm, user, MODE_COPY);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_COPY);

      actionForm.setAction(COPY_PORTAL);
      
      // log activity
      log.info(getLogStartText(user) + "is viewing copy report portal (id " + portalId + ").");
      return prepareForward(mapping, request, COPY_PORTAL_SCREEN);
   }
   
   public ActionForward viewEditPortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;

      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      // Same access test as rename, security and delete; the type 13 and the portal id are also
      // what ResourceNameManager and the recent item use.
      if (!hasResourceAccess(user, 13,
            portalId, 2)) {
      	
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         log.info(getLogStartText(user) + " cannot edit report portal '"
               + resourceName + "'(id " + portalId + ") : permission denied.");
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }

      // The edit screen uses -3 in both populate calls, and each switch has a matching case.
      // Changing the value in one call only would leave the page either without its data or
      // without its menu and title.
      populateForm(request, actionForm, user, -3);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
      
      // log activity
      log.info(getLogStartText(user) + "is viewing edit report portal (id " + actionForm.getPortalId() + ").");
      // Unlike the add, copy and rename views, no setAction call is made before this forward.
      return prepareForward(mapping, request, EDIT_PORTAL);
   }

   public ActionForward viewPortalDetail(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {
      
      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;

      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      // The name is read before the access check because it feeds the denial log, the recent item
      // and the activity log.
      String portalName = ResourceNameManager.getResourceName(13, portalId);
      if (!AccessControl.hasAccess(user, 13,
            portalId, 1)) {
         if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "cannot access report portal '" + portalName + "' (id " + portalId + "): permission denied.");
         }
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }
      
      // The recent item links to the portal's items page (action viewPortalItems), not back to
      // this detail screen. It is tagged with type 13 and the id so that deletePortal can remove
      // it later.
      MenuListItem recentItem = Util.createRecentItem(mapping, request, "images/medium/box_content/report_portal_16_16.gif", 
            portalName, "reportPortalItem_do" , 
            new String[][]{{"action" , "viewPortalItems"},
            {"portalId" ,""+ portalId}});
      recentItem.setResourceType(13);
      recentItem.setResourceId(portalId);
      setRecentItem(request, recentItem);
      
      // MODE_DETAIL loads the authentication type before populateSuperForm runs; the title branch
      // reads that type to decide whether plugin menu items are added.
      populateForm(request, actionForm, user, MODE_DETAIL);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_DETAIL);
      
      // log activity
      log.info(getLogStartText(user) + "is viewing report portal detail " +
      		"for portal '" + portalName + "' (id " + actionForm.getPortalId() + ").");
      return prepareForward(mapping, request, PORTAL_DETAIL);
   }

   public ActionForward viewRenamePortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;
      
      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      if (!hasResourceAccess(user, 13,
            portalId, 2)) {
      	
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         log.info(getLogStartText(user) + " cannot edit report portal '"
               + resourceName + "'(id " + portalId + ") : permission denied.");
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }
      
      populateForm(request, actionForm, user, MODE_RENAME);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_RENAME);
      
      // Set after populating, so the rename form posts back to the renamePortal action.
      actionForm.setAction(RENAME_PORTAL);
      
      // log activity
      log.info(getLogStartText(user) + "is viewing rename report portal for portal " +
            "'" + actionForm.getPortalName() + "' (id " + actionForm.getPortalId() + ").");
      return prepareForward(mapping, request, RENAME_PORTAL_SCREEN);
   }

   public ActionForward viewPortalSecurity(ActionMapping mapping, ActionForm form,
   		HttpServletRequest request, HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		ReportPortalForm actionForm = (ReportPortalForm) form;

		// Ensure that the user has sufficient rights to access this data
		long portalId = actionForm.getPortalId();
		if (!hasResourceAccess(user, 13, portalId, 2)) {
			String resourceName = ResourceNameManager.getResourceName(13, portalId);
			log.info(getLogStartText(user) + " cannot edit report portal '" + resourceName + "'(id " + portalId + ") : permission denied.");
			return prepareNoAccessPage(mapping, request, response, actionForm);
		}

		// MODE_SECURITY may reset the form's authentication type to 0. Because populateSuperForm
		// runs next, a reset portal gets no plugin menu items.
		populateForm(request, actionForm, user, MODE_SECURITY);
		populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SECURITY);

		// log activity
		log.info(getLogStartText(user) + "is viewing report portal security screen " +
				"for portal '" + actionForm.getPortalName() + "' (id " + portalId + ").");
		return prepareForward(mapping, request, PORTAL_SECURITY);
	}

   public ActionForward listPortals(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm) form;
      
      // log activity
      if (log.isInfoEnabled()) {
         log.info(getLogStartText(user) + "is accessing report portal list.");
      }

      // populateForm has no MODE_LIST branch. Its MODE_SAVE branch is the one that counts
      // resources, loads the current table page and builds pagination, so the list passes
      // MODE_SAVE here and MODE_LIST for the page chrome.
      populateForm(request, actionForm, user, MODE_SAVE);
      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_LIST);
      
      return prepareForward(mapping, request, REPORT_PORTAL_LIST_SCREEN);
   }

   public ActionForward deletePortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);

      ReportPortalForm actionForm = (ReportPortalForm) form;
      long portalId = actionForm.getPortalId();

      // Ensure that the user has sufficient rights to access this data
      if (!hasResourceAccess(user, 13,
            portalId, 2)) {
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         log.info(getLogStartText(user) + " cannot delete report portal '"
               + resourceName + "'(id " + portalId + ") : permission denied.");
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }

      // delete the report portal
      ReportPortalManager.getInstance().deleteReportPortal(user, portalId);
      // Drops the entry that viewPortalDetail added under the same type and id, so the recent list
      // stops linking to the deleted portal.
      removeRecentItem(request, 13, portalId);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_LIST);
      
      // log activity
      log.info(getLogStartText(user) + "has deleted report portal with id "
            + portalId + ".");
      // Redirects to the list with the "reportPortal.deleted" message. The deleted id is still
      // passed as portalId; for id 42 the parameters are action=listPortals and portalId=42.
      return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, REPORT_PORTAL + "_do", 
            new String[][]{{"action",LIST_PORTALS},{"portalId",portalId+""}}), "reportPortal.deleted");
   }
   
   public ActionForward copyPortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);

      ReportPortalForm actionForm = (ReportPortalForm)form;
      long portalId = actionForm.getPortalId();

      // Ensure that the user has sufficient rights to access this data
      if (!AccessControl.hasAccess(user, 13,
            portalId, 1)) {
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         if (log.isInfoEnabled()) {
            log.info(getLogStartText(user) + "cannot access report portal '" + resourceName + "' (id " + portalId + "): permission denied.");
         }
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }
      
      // The copy's name is taken as posted. MODE_COPY prefilled that field, but the user may have
      // changed it.
      ReportPortalManager.getInstance().copyReportPortal(user, portalId, actionForm.getPortalName());
      
      // MODE_SAVE has no case in populateSuperForm, so this call only turns on exit confirmation
      // and sets the context guide before the redirect.
      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SAVE);
      
      // log activity
      log.info(getLogStartText(user) + "has copied report portal with id " + portalId +
            ", portal copy name '" + actionForm.getPortalName() + "'");
      return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, REPORT_PORTAL + "_do", 
            new String[][]{{"action",LIST_PORTALS},{"portalId",portalId+""}}), "global.confirm.operationSuccessful");
   }

   public ActionForward addPortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);

      // create a new report portal
      ReportPortalForm actionForm = (ReportPortalForm)form;
      // The new id is known only after creation, so the log line and the redirect read it from the
      // returned portal.
      ReportPortal portal = ReportPortalManager.getInstance().
         createNamedReportPortal(user, actionForm.getPortalName());

      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SAVE);
      
      // log activity
      log.info(getLogStartText(user) + "has created report portal " + actionForm.getPortalName() +
            " (id " + portal.getId() + ").");
      return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, REPORT_PORTAL + "_do", 
            new String[][]{{"action",LIST_PORTALS},{"portalId",portal.getId()+""}}), "global.confirm.operationSuccessful");
   }

   public ActionForward renamePortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;

      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      if (!hasResourceAccess(user, 13,
            portalId, 2)) {
      	
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         log.info(getLogStartText(user) + " cannot rename report portal '"
               + resourceName + "'(id " + portalId + ") : permission denied.");
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }
            
      // rename report portal
      ReportPortalManager portalMan = ReportPortalManager.getInstance();
      // The whole portal is loaded, only its name is replaced, and updateReportPortal writes the
      // object back, so every other field is stored as it was loaded.
      ReportPortal portal = portalMan.getReportPortal(user, portalId);
      portal.setName(actionForm.getPortalName());
      portalMan.updateReportPortal(user, portal);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SAVE);
      
      // log activity
      log.info(getLogStartText(user) + "has renamed report portal with id " + portal.getId() +
            " (new name '" + actionForm.getPortalName() + "').");
      // Unlike delete, copy and add, this list redirect carries no portalId parameter.
      return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, REPORT_PORTAL + "_do", 
            new String[][]{{"action",LIST_PORTALS}}), "global.confirm.operationSuccessful");
   }

   public ActionForward editPortal(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;

      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      if (!hasResourceAccess(user, 13,
            portalId, 2)) {
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         log.info(getLogStartText(user) + " cannot edit report portal '"
               + resourceName + "'(id " + portalId + ") : permission denied.");
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }
            
      // update report portal details
      ReportPortalManager portalMan = ReportPortalManager.getInstance();
      ReportPortal portal = portalMan.getReportPortal(user, portalId);
      // Only the heading and layout change here; the name shown in the log comes from the form,
      // not from the stored portal.
      portal.setHeading(actionForm.getPortalHeading());
      TemplateManager templ = TemplateManager.getInstance();
      // The template is looked up by name in template set 2. That is the set whose templates
      // populateForm offered on the edit screen, so the submitted name is one of the names listed
      // there.
      PortalTemplate layout = templ.getTemplateSet(user, 2).getTemplate(actionForm.getTemplateName());
      portal.setLayout(layout);
      portalMan.updateReportPortal(user, portal);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SAVE);
      
      // log activity
      log.info(getLogStartText(user) + "has edited report portal '" + 
            actionForm.getPortalName() + "' (id " + portal.getId() + ").");
      // After an edit the user is sent to the portal's detail screen, not to the list.
      return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, REPORT_PORTAL + "_do", 
            new String[][]{{"action","viewPortalDetail"},{"portalId",portal.getId()+""}}), "global.confirm.operationSuccessful");
   }

   public ActionForward savePortalSecurity(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) {

      // retrieve the current user from the session
      User2 user = ActionUtil.getUser(request);
      ReportPortalForm actionForm = (ReportPortalForm)form;

      // Ensure that the user has sufficient rights to access this data
      long portalId = actionForm.getPortalId();
      if (!hasResourceAccess(user, 13,
            portalId, 2)) {
      	
      	String resourceName = ResourceNameManager.getResourceName(13, portalId);
         log.info(getLogStartText(user) + " cannot edit report portal '"
               + resourceName + "'(id " + portalId + ") : permission denied.");
         return prepareNoAccessPage(mapping, request, response, actionForm);
      }
            
      ReportPortalManager portalMan = ReportPortalManager.getInstance();
      ReportPortal portal = portalMan.getReportPortal(user, portalId);
      // All three values are taken as posted. The security screen filled them from the portal, so
      // fields the user leaves alone are written back as they were. One exception: if that screen
      // reset the type to 0 because the stored plugin was not installed, saving stores the 0.
      portal.setAuthenticationType(actionForm.getAuthenticationType());
      portal.setAuthenticationPassword(actionForm.getAuthenticationPassword());
      portal.setAuthenticationPlugin(actionForm.getAuthPluginClass());
      portalMan.updateReportPortal(user, portal);

      populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SAVE);
      
      // log activity
      log.info(getLogStartText(user) + "has updated report portal security for " +
            "portal '" + actionForm.getPortalName() + "' (id " + portalId + ").");
      return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, REPORT_PORTAL + "_do", 
            new String[][]{{"action","viewPortalDetail"},{"portalId",portal.getId()+""}}), "global.confirm.operationSuccessful");
   }
   
   @Override
   protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
            HttpServletRequest request, HttpServletResponse response, int mode) {
   	
	ReportPortalForm theForm = (ReportPortalForm) form;
	long portalId = theForm.getPortalId();
      
      // Common setup for every mode, including MODE_SAVE, which has no branch below: exit
      // confirmation is turned on and the context guide is set for reportPortal.
      form.setConfirmExit(true);
      setContextGuide(mapping, form, request, REPORT_PORTAL, null, true);
      String[][] linkParams = {{"portalId" , portalId +""}};
      // The name is html-encoded here because it goes into the page title. The add and list
      // branches look it up but pass null as the title argument.
      String portalName = Util.htmlEncode(
        ResourceNameManager.getResourceName(
              13, theForm.getPortalId()));
      
      switch (mode) {

			// The edit and detail branches differ only in title image and key. Both rely on
			// populateForm having already set the authentication type from the stored portal, and
			// they add plugin menu items only when that type is 3.
			case -3: {

				setActionMenu(mapping, form, request, REPORT_PORTAL, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 9);

				// first check if this portal uses a custom authentication method - if so, load any relevant plugin menu items.
				if (theForm.getAuthenticationType() == 3) {
					addPluginMenuItems(request, response, form, IPageActionReportPortal.class.getName());
				}

				setPageAttributes(form, "images/big/report_portal_edit_48_48.png", "reportPortal.edit.pageTitle", portalName);

				break;
			}

			case MODE_DETAIL: {

				setActionMenu(mapping, form, request, REPORT_PORTAL, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 9);
				
				// first check if this portal uses a custom authentication method - if so, load any relevant plugin menu items.
				if (theForm.getAuthenticationType() == 3) {
					addPluginMenuItems(request, response, form, IPageActionReportPortal.class.getName());
				}
				
				setPageAttributes(form, "images/big/report_portal_48_48.png", "reportPortal.viewDetail.pageTitle", portalName);

				break;
			}

			// Add and list do not concern a single portal, so they use the REPORT_PORTALS menu,
			// pass 0 instead of 9 as the last crumb argument, and show no name in the title.
			case MODE_ADD: {

				setActionMenu(mapping, form, request, REPORT_PORTALS, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 0);
				setPageAttributes(form, "images/big/report_portal_add_48_48.png", "reportPortal.add.pageTitle", null);

				break;
			}
			
			case MODE_COPY: {

				setActionMenu(mapping, form, request, REPORT_PORTAL, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 9);
				setPageAttributes(form, "images/big/report_portal_copy_48_48.png", "reportPortal.copy.pageTitle", portalName);

				break;
			}

			case MODE_RENAME: {

				setActionMenu(mapping, form, request, REPORT_PORTAL, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 9);
				setPageAttributes(form, "images/big/report_portal_edit_48_48.png", "reportPortal.rename.pageTitle", portalName);

				break;
			}

			case MODE_SECURITY: {

				// Runs after populateForm. If that call reset the type to 0 because the stored
				// login plugin was missing, no plugin menu items are added on the security screen.
				setActionMenu(mapping, form, request, REPORT_PORTAL, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 9);

				// first check if this portal uses a custom authentication method - if so, load any relevant plugin menu items.
				if (theForm.getAuthenticationType() == 3) {
					addPluginMenuItems(request, response, form, IPageActionReportPortal.class.getName());
				}
				
				setPageAttributes(form, "images/big/report_portal_security_48_48.png", "reportPortal.security.pageTitle", portalName);

				break;
			}

			case MODE_LIST: {

				setActionMenu(mapping, form, request, REPORT_PORTALS, linkParams);
				setCrumbs(mapping, form, request, portalId, 9, 0);
				setPageAttributes(form,"images/big/report_portal_48_48.png", "reportPortal.list.pageTitle", null);
				break;
			}
		}
   }

   /**
    * Fills the form for one mode and must run before populateSuperForm, whose plugin-menu branches
    * read the authentication type set here. A mode with no case here, such as MODE_LIST, leaves
    * the form unchanged.
    */
   private void populateForm(HttpServletRequest request, ReportPortalForm form, User2 user,
         int mode) {

      long portalId = form.getPortalId();
      
      switch (mode) {
         case -3: {
            ReportPortal portal = ReportPortalManager.
               getInstance().getReportPortal(user, portalId);
            // The authentication type is copied first so populateSuperForm can choose whether to
            // add plugin menu items.
            form.setAuthenticationType(portal.getAuthenticationType());
            form.setPortalHeading(portal.getHeading());
            PortalTemplate layout = portal.getLayout();
            // A portal without a layout gets an empty template name rather than leaving an earlier
            // value on the form.
            if (layout != null) {
               form.setTemplateName(layout.getName());
            } else {
               form.setTemplateName("");
            }
            // The choices come from template set 2, the same set editPortal searches on save,
            // split by partitionIntoGroups with a group size of 3.
            form.setTemplates(ActionUtil.partitionIntoGroups(TemplateManager.
                         getInstance().getTemplateSet(user, 2).getTemplates(user), 3));
            break;
         }
         case MODE_ADD: {
            form.setPortalName("");
            break;
         }
         case MODE_DETAIL: {
            ReportPortal portal = ReportPortalManager.
               getInstance().getReportPortal(user, portalId);
            form.setAuthenticationType(portal.getAuthenticationType());
            // The name is html-encoded before display, as it is in the rename, copy and security
            // branches.
            form.setPortalName(Util.htmlEncode(portal.getName()));
            // The public link is the system URL followed by "/rptp.do?p=" and the portal id; for
            // id 42 it ends in "/rptp.do?p=42".
            form.setPortalUrl(Util.getSystemUrl(request) + "/" + "rptp.do" + 
                  "?p=" + portalId);
            User2 createdByUser = null;
            try {
               // The creator is read with the system user rather than the current user. If the
               // lookup throws PersistenceException or returns null, "-" is shown as the creator.
               createdByUser = UserManager.getUserById(SystemGlobals.getSystemUser(), portal.getCreatedBy());
            }catch (PersistenceException e) {
               // ignore - invoker has been deleted or does not have permissions
            }
            String createdBy = "-";
            if(createdByUser!=null) {
           	 createdBy = createdByUser.getLogin();
            }
            form.setCreatedBy(createdBy);
            // The stored creation time is passed to Date(long), so it is epoch milliseconds. It is
            // formatted with the viewing user's date format, not the creator's.
            Date createdDate = new Date(portal.getCreatedDate());
            form.setCreatedDate(Utilities.getDateFormat(user).format(createdDate));
            PortalTemplate layout = portal.getLayout();
            // Without a layout the thumbnail URL is not set, so the form keeps whatever value it
            // already held.
            if (layout != null) {
               form.setTemplateThumbUrl(layout.getThumbnailUrl());
            }
            break;
         }
         case MODE_RENAME: {
            ReportPortal portal = ReportPortalManager.
               getInstance().getReportPortal(user, portalId);
            form.setPortalName(Util.htmlEncode(portal.getName()));
            break;
         }
         case MODE_SAVE: {
            // The total feeds the pagination menu. loadPortalTable reads the same from and range
            // values, so the rows shown and the page links agree.
            int total = ResourceManager.getInstance().
               getResourceCount(user, 1);
            form.setTotal(total);
            loadPortalTable(form, user);
            form.setPages(ActionUtil.buildPaginationMenu(form.getFrom(), form.getRange(), 
                  form.getTotal(), form.getUserLanguage()));
            break;
         }
         case MODE_COPY: {
            // The source name comes from ResourceNameManager, not from a loaded portal. If
            // "global.copyOf" resolves to "Copy of" and the portal is named "Sales", the field
            // reads "Copy of Sales", encoded.
            String portalName = ResourceNameManager.
               getResourceName(13, portalId);
            String copyOf = Utilities.getMessage("global.copyOf", getLocale(request));
            form.setPortalName(Util.htmlEncode(copyOf+" "+portalName));
            break;
         }
         
         case MODE_SECURITY: {
        	 // The form is filled from the stored portal so that the screen opens on the current
        	 // security settings.
        	 ReportPortal portal = ReportPortalManager.getInstance().getReportPortal(user, portalId);
        	 form.setPortalName(Util.htmlEncode(portal.getName()));

        	 // setup to match current report portal security configuration
        	 form.setAuthenticationType(portal.getAuthenticationType());
        	 // The plugin class is copied even when the type is not 3, so a later switch back to
        	 // type 3 can reuse the stored choice if the user submits it.
        	 form.setAuthPluginClass(portal.getAuthenticationPlugin());
        	 form.setAuthenticationPassword(portal.getAuthenticationPassword());
        	 
        	 // load the set of plugins for the page
        	 form.setReportPortalLoginPluginList( loadLoginPlugins(request, form) );
        	 
        	 // check if any exist, if so set flag 
			updateAuthPluginsExists(form);

        	 // now check that the selected plugin is still installed
        	 if ((portal.getAuthenticationType() == 3) 
        			 && !isLoginPluginClass(portal.getAuthenticationPlugin())) {
        		 // notify admin and un-select option
        		 ActionMessages errors = new ActionMessages();
        		 // The error is saved as a request message so the security screen can show why the
        		 // plugin option was cleared.
        		 addSystemErrorMessage(errors, "reportPortal.error.setPluginNotFound");
        		 saveMessages(request, errors);
        		 // Only the form is changed here, not the stored portal. The portal keeps type 3
        		 // and its missing plugin class until the security form is saved.
        		 form.setAuthenticationType(0);
        	 }
        	 
        	 break;
         }
         
      }

   }
   
	/**
	 * Sets the flag from the list that loadLoginPlugins just stored on the form; a null or empty
	 * list gives false.
	 */
	private void updateAuthPluginsExists(ReportPortalForm form) {
		ArrayList plugins = form.getReportPortalLoginPluginList();
		if (plugins != null && plugins.size() > 0) {
			form.setAuthPluginsExists(true);
		} else {
			form.setAuthPluginsExists(false);
		}
	}
   
   /**
    * Loads the current page of the report portal table.
    */
   private void loadPortalTable(ReportPortalForm form, User2 user) {
      // Loads only the rows for the current page, starting at from and spanning range entries.
      form.setPortalTable(TableListGenerator.getResourceRows(user, form.getFrom(), form.getRange()));
   }

	/**
	 * Load plugins that implement the IReportPortalLogin interface
	 */
	private ArrayList loadLoginPlugins(HttpServletRequest request, ReportPortalForm form) {

		// This is a fresh lookup on each call, so the list reflects the plugins installed at the
		// moment the screen is built.
		ArrayList plugins = PluginManager.getPluginsByInterface(IReportPortalLogin.class.getName());

		ArrayList loadedPlugins = new ArrayList();
		String className;
		String name;
		// Plugins are wrapped one by one in the order the plugin manager returns them.
		for (int i = 0; i < plugins.size(); i++) {
			// create PluginSelectBean to store details
			Plugin plugin = (Plugin) plugins.get(i);
			// The stored value is the plugin's class name from getClassName(), the same value
			// isLoginPluginClass compares against, so a saved authPluginClass is found again on
			// the next visit. The display name is read with getClassName() as well.
			className = plugin.getClassName();
			name = Utilities.getPluginProperty(plugin.getClassName(), "name");
			// Each bean is created with false as its third argument, whatever class is stored on
			// the portal.
			loadedPlugins.add(new PluginSelectBean(className, name, false));

			log.debug("populateSecurityForm(): added plugin " + name);
		}

		// The list is returned rather than stored; the MODE_SECURITY branch puts it on the form
		// and then sets the exists flag from it.
		return loadedPlugins;
	}
	
	/**
	 * Returns true only when an installed login plugin's class name equals the given name
	 * exactly. Null input or a null plugin list returns false.
	 */
	private boolean isLoginPluginClass(String pluginClass) {
		if (pluginClass == null) {
			return false;
		}
		// The installed plugins are fetched again instead of being read from the form, so this
		// check also works when the form's plugin list was never loaded.
		ArrayList plugins = PluginManager.getPluginsByInterface(IReportPortalLogin.class.getName());
		if (plugins == null) {
			return false;
		}
		for (int i = 0; i < plugins.size(); i++) {
			Plugin plugin = (Plugin) plugins.get(i);
			// String.equals makes the match case-sensitive, and the first matching plugin ends the
			// loop.
			if (pluginClass.equals(plugin.getClassName())) {
				return true;
			}
		}

		// Reached when no installed login plugin has the given class name, as when a stored plugin
		// has since been removed.
		return false;
	}

}
