package com.bridalix.survey.view.admin.user;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ListItemGroup;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class UserGroupAction extends AdminDispatchAction {
   private static final Logger LOG = Logger.getLogger(StringTable.getString(244419));
   
   private static final String USER_GROUP = "userGroup";
   private static final String USER_GROUP_ADMIN = "userGroupAdmin";
   private static final String ADD_MEMBERS = "addMembers";
   private static final String USER_GROUP_ADD = "userGroupAdd";
   private static final String ADD = "add";

   private static final int USER_GROUP_TYPE = 1;
   
   /** This is executed when the default "method" parameter is missing. */
   public ActionForward unspecified(ActionMapping mapping, ActionForm form, 
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      ((UserGroupForm) form).setAction(StringTable.getString(403230));
      return viewUserGroupAdmin(mapping, form, request, response);
   }
   
   
   /**
    * This action will be executed whenever the 'Cancel' button on the page is clicked. It will 
    * invoke the view* action tied to the button.
    *
    * @param mapping the ActionMapping used to select this instance
    * @param form The optional ActionForm bean for this request (if any)
    * @param request The HTTP request we are processing
    * @param response The HTTP response we are creating
    * @return the ActionForward instance describing where and how control should be forwarded
    */
   public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;
      // getAction() is trimmed before the comparison, so it must not be null here. A matching
      // action returns to the single group page; any other value returns to the group list.
      if (userGroupForm.getAction().trim().equals(StringTable.getString(403718))) {
         userGroupForm.setAction(StringTable.getString(402735));
         return viewUserGroup(mapping, userGroupForm, request, response);
      } else {
         userGroupForm.setAction(StringTable.getString(403230));
         return viewUserGroupAdmin(mapping, userGroupForm, request, response);
      }
   }
   
   
   public ActionForward viewUserGroup(ActionMapping mapping, ActionForm form, 
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 58)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403355));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }
      
      // Cancel processing if the current user does not have access to the user group in question.
      long userGroupId = userGroupForm.getUserGroupId();
      if (!UserManager.canAccess(user, userGroupId)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }

      ListItemGroup userGroup = UserManager.getUserItem(user, userGroupId);
      userGroupForm.setConfirmExit(true);
      populateForm(userGroupForm, userGroup);
      LOG.info(buildUserLabel(user) + StringTable.getString(403670) + userGroup.getName() + StringTable.getString(402707) + userGroupId + StringTable.getString(387539));
      // -3 selects the single group layout, which also adds this group to the menu history.
      populateSuperForm(mapping, userGroupForm, request, response, -3);
      return forwardTo(mapping, request, StringTable.getString(403028));
   }

   
   public ActionForward viewAddUserGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 57)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403589));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }

      // Cancel processing if the current user lacks system access
      if (!hasSystemAccess(user)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }

      // -1 marks a group that is not stored yet. reloadForm and deleteUserGroup treat ids of zero
      // or less as having no stored group.
      userGroupForm.setUserGroupId(-1L);
      userGroupForm.setName("");
      userGroupForm.setDescription("");
      userGroupForm.setUsers(null);
      userGroupForm.setConfirmExit(true);
      LOG.info(buildUserLabel(user) + StringTable.getString(403636));
      // -2 selects the new group layout, which adds nothing to the menu history.
      populateSuperForm(mapping, userGroupForm, request, response, -2);
      return forwardTo(mapping, request, StringTable.getString(403313));
   }

   
   public ActionForward viewUserGroupAdmin(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 58)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403479));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }
      
      // When hasListItems is false, no table is built and the tertiary forward is returned.
      if (!UserManager.hasListItems(user)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }
      TableBean userGroups = AdminTableBuilder.buildListItemRows(UserManager.getListItems(user));
      
      // An empty result is replaced by a message table in the user's language, so the page shows a
      // message instead of an empty table.
      if (userGroups.size() < 1) {
         userGroups = AdminTableBuilder.buildMessageTable(StringTable.getString(403524), AdminViewUtils.getUserLanguage(request));         
      }
      userGroupForm.setUserGroups(userGroups);
      LOG.info(buildUserLabel(user) + StringTable.getString(403543));
      populateSuperForm(mapping, userGroupForm, request, response, -1);
      return forwardTo(mapping, request, StringTable.getString(403574));
   }

   
   public ActionForward viewAddMembers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 59)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403059));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }

      // Cancel processing if the user does not have access to the requested user group
      long userGroupId = Long.parseLong(request.getParameter(StringTable.getString(402749)));
      if (!UserManager.canAccess(user, userGroupId)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }
      
      ListItemGroup userGroup = UserManager.getUserItem(user, userGroupId);
      
      // Get a list of users that are not currently members of the user group
      ArrayList members = getNonMembers(user, userGroup);
      TableBean possibleMembers = AdminTableBuilder.buildListItemRows(members);
      
      userGroupForm.setUserGroupId(userGroupId);
      userGroupForm.setName(request.getParameter(StringTable.getString(391011)));
      userGroupForm.setPossibleMembers(possibleMembers);

      LOG.info(buildUserLabel(user) + StringTable.getString(403424) + userGroup.getName() + StringTable.getString(402707) + userGroupId + StringTable.getString(387539));
      // 1 selects the add members layout, which uses the name read from the request for its
      // header.
      populateSuperForm(mapping, userGroupForm, request, response, 1);
      return forwardTo(mapping, request, StringTable.getString(403468));
   }

   
   public ActionForward editUserGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 58)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403355));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }
      
      // Cancel if the current user does not have access to the object being edited
      long userGroupId = userGroupForm.getUserGroupId();
      if (!UserManager.canAccess(user, userGroupId)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }
      
      // Validate the form's fields
      ActionMessages errors = validateName(userGroupForm);
      if (hasAnyMessages(errors)) {
         // reloadForm sets the same action again. The edit page is shown with the entered name and
         // description, the stored member list, and the validation errors.
         userGroupForm.setAction(StringTable.getString(402735));
         reloadForm(userGroupForm, user, StringTable.getString(402735));
         populateSuperForm(mapping, userGroupForm, request, response, -3);
         return forwardWithMessages(mapping, request, StringTable.getString(403028), null, errors);         
      }

      ListItemGroup userGroup = UserManager.getUserItem(user, userGroupId);
      userGroup.setName(userGroupForm.getName());
      userGroup.setDescription(userGroupForm.getDescription());
      // Members are removed through their own UserManager calls before the name and description
      // are saved below. These removals therefore take effect separately from updateUserEntry.
      removeSelectedMembers(request, userGroupForm, user);

      // Update the user group entry in the database
      UserManager.updateUserEntry(user, userGroup);
      LOG.info(buildUserLabel(user) + StringTable.getString(403400) + userGroup.getName() + StringTable.getString(402707) + userGroup.getListId() + StringTable.getString(387539));
      
      String[][] keyValues = { { StringTable.getString(256486), StringTable.getString(403230) } };
      // A successful save ends with createSuccessRedirect to the group list. deleteUserGroup and
      // addMembers use forwardTo instead.
      return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.getString(402822), keyValues));
   }

   
   public ActionForward addUserGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 57)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403249));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }
      
      // Cancel processing if the current user lacks system access
      if (!hasSystemAccess(user)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }

      // Validate the form's fields
      ActionMessages errors = validateName(userGroupForm);
      if (hasAnyMessages(errors)) {
         // The add page is shown again with the errors. Because the id here is not positive, no
         // members are loaded.
         reloadForm(userGroupForm, user, StringTable.getString(403296));
         populateSuperForm(mapping, userGroupForm, request, response, -2);
         return forwardWithMessages(mapping, request, StringTable.getString(403313), null, errors);         
      }

      // Build the new user group
      ListItemGroup newUserGroup = new ListItemGroup();
      newUserGroup.setName(userGroupForm.getName());
      newUserGroup.setDescription(userGroupForm.getDescription());

      // Create the user group entry in the database
      UserManager.createUserEntry(user, newUserGroup);
      // Store the user in the session again
      request.getSession().setAttribute(StringTable.getString(207475), user);
      LOG.info(buildUserLabel(user) + StringTable.getString(403326) + newUserGroup.getName() + StringTable.getString(402707) + newUserGroup.getListId() + StringTable.getString(387539));

      String[][] keyValues = { { StringTable.getString(256486), StringTable.getString(403230) } };
      return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.getString(402822), keyValues));
   }

   
   public ActionForward deleteUserGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 58)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403158));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }
      
      // Cancel processing if the current user lacks system access
      if (!hasSystemAccess(user)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }
      
      long userGroupId = userGroupForm.getUserGroupId();
      // Ids of zero or less, such as the -1 set for a group that is not yet saved, are never
      // passed to deleteUserEntry.
      if (userGroupId > 0) {
         UserManager.deleteUserEntry(user, userGroupId);
         // Store the user in the session again
         request.getSession().setAttribute(StringTable.getString(207475), user);
         String userGroupName = LookupCache.lookup(1, userGroupId);
         LOG.info(buildUserLabel(user) + StringTable.getString(403205) + userGroupName + StringTable.getString(402707) + userGroupId + StringTable.getString(387539));
      }

      // Remove the user group from the menu history
      removeMenuHistory(request, USER_GROUP_TYPE, userGroupId);

      String[][] keyValues = { { StringTable.getString(256486), StringTable.getString(403230) } };
      return forwardTo(mapping, request, StringTable.getString(402822), keyValues);
   }


   public ActionForward addMembers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
      UserGroupForm userGroupForm = (UserGroupForm) form;

      // Check whether the current user is allowed to use this feature of the system.
      User user = AdminViewUtils.getCurrentUser(request);
      if (!AccessControl.hasFeatureAccess(user, 59)) {
         LOG.info(buildUserLabel(user) + StringTable.getString(403059));
         return forwardTertiary(mapping, request, response, (AdminActionForm) form);
      }
      
      // Cancel if the current user does not have access to the object being edited
      long userGroupId = userGroupForm.getUserGroupId();
      if (!UserManager.canAccess(user, userGroupId)) {
         return forwardTertiary(mapping, request, response, userGroupForm);
      }
      
      Enumeration paramNames = request.getParameterNames();
      String param;
      long memberId;
      int count = 0;
      while(paramNames.hasMoreElements()) {
         param = (String) paramNames.nextElement();
         if (param.startsWith(StringTable.getString(403114))) {
            // The member id is everything after the first four characters of the parameter name,
            // so the prefix tested above must stay four characters long. For example, that prefix
            // followed by "42" adds user 42. A non-numeric tail makes Long.parseLong throw
            // NumberFormatException, and any members added before it stay added.
            memberId = Long.parseLong(param.substring(4));
            UserManager.addUserToGroup(user, userGroupId, memberId);
            ++count;
         }
      }
      
      // Write out a summary of the operation to the log file
      if (count > 0) {
         String userGroupName = LookupCache.lookup(1, userGroupForm.getUserGroupId());
         LOG.info(buildUserLabel(user) + StringTable.getString(403118) + count + StringTable.getString(403129) + userGroupName + StringTable.getString(402707) + userGroupForm.getUserGroupId() + StringTable.getString(387539));
      }

      // The request returns to this group's page by passing its id, unlike the other flows, which
      // return to the list.
      String[][] keyValues = { { StringTable.getString(256486), StringTable.getString(402735) }, { StringTable.getString(402749), userGroupForm.getUserGroupId() + "" } };
      return forwardTo(mapping, request, StringTable.getString(402822), keyValues);
   }


   // ************************************************************************************************
   // ******************************* Page action construction methods *******************************
   // ************************************************************************************************

   
   protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int page) throws Exception {
      // Fills in headers, page actions and breadcrumbs for one of four pages: -1 is the group
      // list, -2 a new group, -3 a single group and 1 add members. Any other value leaves the form
      // unchanged.
      UserGroupForm userGroupForm = (UserGroupForm) form;
      String[][] keyValues = new String[0][];

      String languageCode = AdminViewUtils.getUserLanguage(request);
      String historyName = Utilities.translate(StringTable.getString(402714), languageCode);
      String[][] historyKeyValues = new String[][] { { StringTable.getString(256486), StringTable.getString(402735) }, { StringTable.getString(402749), userGroupForm.getUserGroupId() + "" } };
      String currentItemName = userGroupForm.getName();
      
      // Load page headers, page actions and breadcrumbs
      switch (page) {
      case -1:
         loadPageActionsForAll(mapping, form, request, StringTable.getString(402761), keyValues);
         // The list page is pushed as a recent item with no parameters. Group pages are instead
         // recorded with their id in case -3.
         pushRecentItem(mapping, request, StringTable.getString(402775), historyName, StringTable.getString(402822), keyValues);
         loadBreadcrumbsWithIndex(mapping, form, request, userGroupForm.getUserGroupId(), 3, 3);
         setPageHeader(form, StringTable.getString(402835), StringTable.getString(402714), "");
         loadPageActions(mapping, form, request, StringTable.getString(402867), keyValues);
         break;
      case -2:
         loadPageActionsForAll(mapping, form, request, StringTable.getString(402881), keyValues);
         loadBreadcrumbsWithIndex(mapping, form, request, userGroupForm.getUserGroupId(), 3, 3);
         setPageHeader(form, StringTable.getString(402898), StringTable.getString(402934), "");
         loadPageActions(mapping, form, request, StringTable.getString(402867), keyValues);
         break;
      case -3:
         loadPageActionsForAll(mapping, form, request, StringTable.getString(402953), keyValues);
         // Only the single group page records the group in the menu history, tagged with its id
         // and USER_GROUP_TYPE. deleteUserGroup removes the entry by that same type and id, so the
         // two must stay in step.
         MenuListItem item = Util.createRecentItem(mapping, request, StringTable.getString(402775), currentItemName, StringTable.getString(402822), historyKeyValues);
         item.setResourceId(userGroupForm.getUserGroupId());
         item.setResourceType(USER_GROUP_TYPE);
         addMenuHistory(request, item);
         loadBreadcrumbsWithIndex(mapping, form, request, userGroupForm.getUserGroupId(), 3, 4);
         setPageHeader(form, StringTable.getString(402971), StringTable.getString(403008), userGroupForm.getName());
         
         // Only the single group page passes the group id and name to its page actions; the other
         // pages pass an empty set.
         String[][] keyValues1 = { { StringTable.getString(402749), userGroupForm.getUserGroupId() + "" }, { StringTable.getString(391011), userGroupForm.getName() + "" } };
         loadPageActions(mapping, form, request, StringTable.getString(403028), keyValues1);
         break;
      case 1:
         // Add members to group
         loadPageActionsForAll(mapping, form, request, StringTable.getString(402953), keyValues);
         loadBreadcrumbsWithIndex(mapping, form, request, userGroupForm.getUserGroupId(), 3, 4);
         setPageHeader(form, StringTable.getString(402971), StringTable.getString(403038), userGroupForm.getName());
         loadPageActions(mapping, form, request, StringTable.getString(403028), keyValues);
         break;
      }
   }

   
   // ************************************************************************************************
   // ********************************** Supporting private methods **********************************
   // ************************************************************************************************

   
   private ArrayList getNonMembers(User user, ListItemGroup userGroup) throws SurveyException {
      // Current members of the user group
      Hashtable members = userGroup.getItems();
      
      // Get the list items available to the current user
      ArrayList availableUsers = UserManager.getListItemsForUser(user);
      
      // Iterate through the list of users and remove those that are current members of the user group
      ArrayList itemsToRemove = new ArrayList();
      ListItem existingMember;
      for (int i = 0; i < availableUsers.size(); ++i) {
         existingMember = (ListItem) availableUsers.get(i);
         // Check whether the user is already a member of this user group
         if (members.get(new Long(existingMember.getListItemId())) != null) {
            itemsToRemove.add(availableUsers.get(i));
         } else if (existingMember.getListItemId() == user.getUserId()) {
            // Don't include the current logged in user in the non-members list either
            itemsToRemove.add(availableUsers.get(i));
         }
      }
      // Matches are collected first and removed in one call afterwards, so the list is not changed
      // while it is walked by index.
      availableUsers.removeAll(itemsToRemove);
      
      return availableUsers;
   }
   
   
   private void removeSelectedMembers(HttpServletRequest request, UserGroupForm userGroupForm, User user) throws SurveyException, BusinessException {
      // Process any request to remove a member from the user group
      Enumeration paramNames = request.getParameterNames();
      String param;
      long memberId;
      int count = 0;
      // Extract any remove member parameters
      while(paramNames.hasMoreElements()) {
         param = (String) paramNames.nextElement();
         if (param.startsWith(StringTable.getString(402651))) {
            // Remove the member from the user group
            memberId = Long.parseLong(param.substring(7));
            UserManager.removeUserFromGroup(user, userGroupForm.getUserGroupId(), memberId);
            ++count;
         }
      }
      LOG.info(buildUserLabel(user) + StringTable.getString(402659) + count + StringTable.getString(402672) + userGroupForm.getName() + StringTable.getString(402707) + userGroupForm.getUserGroupId() + StringTable.getString(387539));
   }
   
   
   private void populateForm(UserGroupForm userGroupForm, ListItemGroup userGroup) {
      userGroupForm.setName(userGroup.getName());
      userGroupForm.setDescription(userGroup.getDescription());
      userGroupForm.setUserGroupId(userGroup.getListId());
      userGroupForm.setUsers(AdminTableBuilder.buildListItemRows(userGroup.getSortedItems()));      
   }

   
   private void reloadForm(UserGroupForm userGroupForm, User user, String action) throws Exception {
      long userGroupId = userGroupForm.getUserGroupId();
      userGroupForm.setAction(action);
      userGroupForm.setUserGroupId(userGroupId);
      // The name and description are kept as submitted, so a failed save shows the rejected input
      // again. Apart from the action, only the member list is rebuilt.
      userGroupForm.setName(userGroupForm.getName());
      userGroupForm.setDescription(userGroupForm.getDescription());
      // Only a stored group has members to reload. On the add page the id is -1, and the users
      // list is left as it was.
      if (userGroupId > 0) {
         userGroupForm.setUsers(AdminTableBuilder.buildListItemRows(UserManager.getUserItem(user, userGroupId).getSortedItems()));
      }
   }


   // ************************************************************************************************
   // ********************************** Form validation methods *************************************
   // ************************************************************************************************

   
   private ActionMessages validateName(UserGroupForm userGroupForm) {
      // At most one message is added, because the HTML check runs only for a name that is not
      // blank.
      ActionMessages errors = new ActionMessages();
      String name = userGroupForm.getName();
      
      // Ensure that the user group name is not blank
      if (Utilities.isNullOrEmpty(name)) {
         addReversedMessage(errors, StringTable.getString(390982), StringTable.getString(391011));
      }
      
      // And not malformed
      else if (Util.containsHtmlCharacters(name))  {
         addReversedMessage(errors, StringTable.getString(391016), StringTable.getString(391011));
      }
      
      return errors;
   }
}
