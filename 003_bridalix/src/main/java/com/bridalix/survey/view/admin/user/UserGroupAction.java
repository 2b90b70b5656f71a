/*
 * Runs the admin screens for user groups as dispatch-action handlers: the group list, viewing and
 * editing one group, creating and deleting groups, and adding or removing members. Each handler
 * casts the form to UserGroupForm and reads the current user from the request. It checks a plugin
 * feature id, then either group-manage rights or superuser status, and returns the no-access page
 * at the first failed check. View handlers fill the form and call populateSuperForm with a
 * form-type code that picks the title, crumbs and menus, then forward to a named view. Save
 * handlers validate, persist through UserManager and redirect; member changes are read from
 * request parameter names that carry a prefix and a user id.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserGroup;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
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

/**
 * An action handler for handling ui actions for user groups.
 */
public class UserGroupAction extends AdminViewDispatchAction
{
    //~ Static fields/initializers ---------------------------------------------------------------------------

    protected static Logger log = Logger.getLogger(UserGroupAction.class.getName());

    /**
     * Logical view names passed to prepareForward, one for each screen this action renders.
     */
    private static final String FORWARD_USER_GROUP = "userGroup";
    private static final String FORWARD_USER_GROUP_ADMIN = "userGroupAdmin";
    private static final String FORWARD_ADD_MEMBERS  = "addMembers";
    private static final String FORWARD_USER_GROUP_ADD = "userGroupAdd";

    /**
     * Any request parameter whose name starts with this prefix counts as a selected user in
     * addMembers, which parses a user id out of the rest of the name.
     */
    private static final String ADD_PARAM_PREFIX = "add";
    /**
     * Resource type code for user groups, shared by the recent-item entry, the resource name
     * lookup and recent-item removal, so all three refer to the same kind of resource.
     */
    private static final int RESOURCE_TYPE_USER_GROUP = 1;

    //~ Methods ----------------------------------------------------------------------------------------------

    /**
     * Method is invoked if no specified ui handling happens.
     */
    public ActionForward unspecified(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        // The action is recorded before delegating, so the form reflects the list view it falls
        // back to.
        myForm.setAction("viewUserGroupAdmin");

        return viewUserGroupAdmin(mapping, form, request, response);
    }

    /**
     * Method is invoked if "cancelled" property has been set.
     */
    public ActionForward cancelled(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;

        // whether to go back to page where we came from or to default
        if (myForm.getAction().trim().equals("viewAddMembers")) {
            // The userGroupId is still on the form, so viewUserGroup reloads the same group the
            // user was adding members to.
            myForm.setAction("viewUserGroup");

            return viewUserGroup(mapping, myForm, request, response);
        }

        myForm.setAction("viewUserGroupAdmin");

        return viewUserGroupAdmin(mapping, myForm, request, response);
    }
    
    
    /**
     * Goes to "user group" view.
     */
    public ActionForward viewUserGroup(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);

        // The feature check runs before any group lookup, so a user without the feature is refused
        // without the group being touched; the same id gates the list, save and delete handlers.
        if(!AccessControl.hasPluginFeatureAccess(myUser, 58)) {
            log.info(getLogStartText(myUser) + "does not have edit user group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }

        // The id comes from the bound form, so it is whatever the request posted; canManageGroup
        // decides whether this user may act on that group before it is loaded.
        long userGroupId = myForm.getUserGroupId();
        
        if(!UserManager.canManageGroup(myUser, userGroupId)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }
        
        UserGroup userGroup = UserManager.getUserGroup(myUser, userGroupId);
        myForm.setConfirmExit(true);

        //set table values
        copyGroupToForm(myForm, userGroup);

        log.info(getLogStartText(myUser) + "goes to 'edit user group'- screen. User group '" + userGroup.getName() + "' (id " + userGroupId + ").");
        // -3 selects the edit layout in populateSuperForm, which also registers this group as a
        // recent item.
        populateSuperForm(mapping, myForm, request, response, -3);

        return prepareForward(mapping, request, FORWARD_USER_GROUP);
    }


    /**
     * Goes to "add new user group" view.
     */
    public ActionForward viewAddUserGroup(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        // Creation uses its own feature id and also requires a superuser; addUserGroup repeats the
        // same pair of checks on submit.
        if(!AccessControl.hasPluginFeatureAccess(myUser, 57)) {
            log.info(getLogStartText(myUser) + "does not have edit create group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
                
        if(!isSuperUser(myUser)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }
        
        // An id of -1 marks that no group exists yet, and prepareFormForAction relies on it not
        // being positive to skip loading members if validation fails later.
        myForm.setUserGroupId(-1);
        myForm.setName("");
        myForm.setDescription("");
        myForm.setUsers(null);
        myForm.setConfirmExit(true);

        log.info(getLogStartText(myUser) + "goes to 'add user group'- screen.");
        // -2 selects the add-group layout.
        populateSuperForm(mapping, myForm, request, response, -2);
        return prepareForward(mapping, request, FORWARD_USER_GROUP_ADD);
    }
    

    /**
     * Goes to "user group admin" view.
     */
    public ActionForward viewUserGroupAdmin(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        if(!AccessControl.hasPluginFeatureAccess(myUser, 58)) {
            log.info(getLogStartText(myUser) + "does not have edit edit group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
        
        // Users for whom hasUserGroups is false get the no-access page rather than the list.
        if(!UserManager.hasUserGroups(myUser)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }

        //set titles
        TableBean userGroups = TableListGenerator.getSimpleListTable(
            UserManager.getUserGroups(myUser));

        // An empty list is replaced by a one-message table in the user's language, so the page
        // shows a localized notice instead of an empty table.
        if (userGroups.size() < 1) {
            userGroups = TableListGenerator.getMessageTable(
                "userGroup.noGroups", 
                ActionUtil.getUserLanguage(request));
        }
        
        myForm.setUserGroups(userGroups);

        log.info(getLogStartText(myUser) + "goes to 'user groups'- screen.");
        // -1 selects the group-list layout.
        populateSuperForm(mapping, myForm, request, response, -1);

        return prepareForward(mapping, request, FORWARD_USER_GROUP_ADMIN);
    }


    /**
     * Goes to "add members to user group" view..
     */
    public ActionForward viewAddMembers(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        //set possible members
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        if(!AccessControl.hasPluginFeatureAccess(myUser, 59)) {
            log.info(getLogStartText(myUser) + "does not have add members to user group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
        
        // Unlike the other handlers, the id is read from the raw request parameter and not the
        // form; a missing or non-numeric value makes parseLong throw NumberFormatException.
        long userGroupId = Long.parseLong(request.getParameter("userGroupId"));
        
        if(!UserManager.canManageGroup(myUser, userGroupId)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }
        
        UserGroup userGroup = UserManager.getUserGroup(myUser, userGroupId);
        // Candidates are the users listed for this user, minus current members and minus the user
        // themselves.
        ArrayList listitems = findAvailableUsers(myUser, userGroup);
        TableBean possibleMembers = TableListGenerator.getSimpleListTable(listitems);

        //set table values
        myForm.setUserGroupId(userGroupId);
        // The name comes from the request parameter, and populateSuperForm puts it in the page
        // title.
        myForm.setName(request.getParameter("name"));
        myForm.setPossibleMembers(possibleMembers);

        log.info(getLogStartText(myUser) + "goes to 'add members'- screen. User group '" + userGroup.getName() + "' (id " + userGroupId + ").");
        // 1 selects the add-members layout.
        populateSuperForm(mapping, myForm, request, response, 1);

        return prepareForward(mapping, request, FORWARD_ADD_MEMBERS);
    }
    

    /**
     * Saves the edited user group.
     */
    public ActionForward editUserGroup(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        if(!AccessControl.hasPluginFeatureAccess(myUser, 58)) {
            log.info(getLogStartText(myUser) + "does not have edit user group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
        
        long userGroupId = myForm.getUserGroupId();
        
        if(!UserManager.canManageGroup(myUser, userGroupId)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }

        ActionMessages errors = validateForm(myForm);

        // On field errors the edit view is shown again with the member table reloaded and the
        // typed values kept, and the stored group is left unchanged.
        if (fieldErrorsExist(errors)) {
            myForm.setAction("viewUserGroup");
            prepareFormForAction(myForm,myUser,"viewUserGroup");
            populateSuperForm(mapping, myForm, request, response, -3);

            return prepareForward(mapping, request, FORWARD_USER_GROUP, null, errors);
        }

        // Name and description go onto a freshly loaded group, while member removals are written
        // directly through UserManager before updateUserGroup saves the rest.
        UserGroup userGroup = UserManager.getUserGroup(myUser, userGroupId);
        userGroup.setName(myForm.getName());
        userGroup.setDescription(myForm.getDescription());
        removeMembers(request, myForm, myUser);
        UserManager.updateUserGroup(myUser, userGroup);
        log.info(getLogStartText(myUser) + "has edited user group '" + userGroup.getName() + "' (id " + userGroup.getUserGroupId() + ").");

        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "userGroup_do", new String[][]{{"action", "viewUserGroupAdmin"}}));
    }

    
    /**
     * Adds new user group to system.
     */
    public ActionForward addUserGroup(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        if(!AccessControl.hasPluginFeatureAccess(myUser, 57)) {
            log.info(getLogStartText(myUser) + "does not have create user group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
        
        if(!isSuperUser(myUser)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }
        
        ActionMessages errors = validateForm(myForm);

        if (fieldErrorsExist(errors)) {
            // No members are loaded here because a new group's id is not positive, for example the
            // -1 set by viewAddUserGroup.
            prepareFormForAction(myForm, myUser, "viewAddUserGroup");
            populateSuperForm(mapping, myForm, request, response, -2);

            return prepareForward(mapping, request, FORWARD_USER_GROUP_ADD, null, errors);
        }

        UserGroup userGroup = new UserGroup();
        userGroup.setName(myForm.getName());
        userGroup.setDescription(myForm.getDescription());
        UserManager.createUserGroup(myUser, userGroup);
        // The session USER attribute is set again after the create call, as it is after a
        // deletion, so later requests read this user object.
        request.getSession().setAttribute("USER", myUser);
        // The id is read after createUserGroup, so the log shows whatever id the create call left
        // on the object.
        log.info(getLogStartText(myUser) + "has created new user group '" + userGroup.getName() + "' (id " + userGroup.getUserGroupId() + ").");

        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "userGroup_do", new String[][]{{"action", "viewUserGroupAdmin"}}));
    }

    
    /**
     * Deletes user group from the system.
     */
    public ActionForward deleteUserGroup(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        if(!AccessControl.hasPluginFeatureAccess(myUser, 58)) {
            log.info(getLogStartText(myUser) + "does not have delete user group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
        
        // Deletion needs the feature and superuser status, whereas editing only needs
        // canManageGroup.
        if(!isSuperUser(myUser)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }
        
        long userGroupId = myForm.getUserGroupId();

        // An id of zero or below means no group was chosen, so nothing is deleted; the recent-item
        // entry is still removed below.
        if (userGroupId > 0) {
            UserManager.deleteUserGroup(myUser, userGroupId);
            request.getSession().setAttribute("USER", myUser);
            // The name is looked up after deletion and is used only for the log line.
            String name = ResourceNameManager.getResourceName(RESOURCE_TYPE_USER_GROUP, userGroupId);
            log.info(getLogStartText(myUser) + "has deleted user group '" + name + "' (id " + userGroupId + ").");
        }

        // Drops the entry that the edit view added to the recent-items menu under the same type
        // and id.
        removeRecentItem(request, RESOURCE_TYPE_USER_GROUP, userGroupId);

        return prepareRedirect(mapping, request, "userGroup_do", new String[][]{{"action", "viewUserGroupAdmin"}});
    }

    
    /**
     * Adds all users selected in add members list to user group.
     */
    public ActionForward addMembers(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        User2 myUser = ActionUtil.getUser(request);
        
        if(!AccessControl.hasPluginFeatureAccess(myUser, 59)) {
            log.info(getLogStartText(myUser) + "does not have add members to user group feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }
        
        long userGroupId = myForm.getUserGroupId();
        if(!UserManager.canManageGroup(myUser, userGroupId)) {
            return prepareNoAccessPage(mapping, request, response, myForm);
        }
        
        Enumeration parameters = request.getParameterNames();
        long userId;
        String parameter;
        int count = 0;

        // Every parameter starting with the prefix adds one user, parsed from the name from index
        // 4 on; for example "add_42" gives substring(4) = "42". A name that does not parse throws
        // NumberFormatException partway through, after earlier users were already added.
        while (parameters.hasMoreElements()) {
            parameter = (String) parameters.nextElement();

            if (parameter.startsWith(ADD_PARAM_PREFIX)) {
                userId = Long.parseLong(parameter.substring(4));
                UserManager.addGroupMember(myUser, userGroupId, userId);
                count++;
            }
        }

        // The log line is written only when at least one member was added.
        if (count > 0) {
            String name = ResourceNameManager.getResourceName(RESOURCE_TYPE_USER_GROUP, myForm.getUserGroupId());
            log.info(getLogStartText(myUser) + "has added " + count + " new members to user group '" + name + "' (id " + myForm.getUserGroupId() + ").");
        }

        // Returns to the edit view of the same group, passing its id as a parameter of the next
        // request.
        return prepareRedirect(mapping, request, "userGroup_do",
                               new String[][]{
                                   {"action", "viewUserGroup"},
                                   {"userGroupId", myForm.getUserGroupId()+""}
                               });
    }
    

    //~ Protected methods ------------------------------------------------------------------------------------

    /**
     * Populates superbean for the view.
     * Form types: -3 edit user group, -2 add user group, -1 user group admin, 1 add members.
     */
    @Override
    protected void populateSuperForm(
        ActionMapping mapping,
        AdminActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        int formType
    ) {
        UserGroupForm myForm = (UserGroupForm) form;
        String[][] params = new String[0][];
        String title = "";
        String userAdmin = Utilities.getMessage("userAdmin.userGroups",ActionUtil.getUserLanguage(request));
        // Link parameters for the recent-items entry, pointing back to this group's edit view.
        String[][] urlparams = {
            {"action", "viewUserGroup"},
            {"userGroupId", myForm.getUserGroupId()+""}
        };
        // The title is used only by the -3 case.
        title = myForm.getName();

        // Any other form type matches no case and leaves the page attributes unset.
        switch (formType) {
        case -3:
            setContextGuide(mapping, form, request, "userUserGroupEdit", params);
            // The group is registered with its id and resource type, so deleteUserGroup can remove
            // this same entry later.
            MenuListItem menuListItem = Util.createRecentItem(mapping, request, "images/medium/box_content/user_group_16_16.gif", title, "userGroup_do", urlparams);
            menuListItem.setResourceId(myForm.getUserGroupId());
            menuListItem.setResourceType(RESOURCE_TYPE_USER_GROUP);
            setRecentItem(request, menuListItem);
            setCrumbs(mapping, form, request, myForm.getUserGroupId(), 3, 4);
            setPageAttributes(form, "images/big/user_group_edit_48_48.png", "userGroup.editTitle", myForm.getName());
            // Unlike the other cases, the edit menu receives the group's id and name as
            // parameters.
            setActionMenu(mapping,
                          form,
                          request,
                          "userGroup",
                          new String[][]{
                              {"userGroupId", myForm.getUserGroupId()+""},
                              {"name", myForm.getName()+""}
                          });

            break;

        case -1:
            setContextGuide(mapping, form, request, "userUserGroup", params);
            // The list view adds itself to recent items with the localized user-groups label and
            // no link parameters.
            setRecentItem(mapping, request, "images/medium/box_content/user_group_16_16.gif", userAdmin, "userGroup_do", params);
            setCrumbs(mapping, form, request, myForm.getUserGroupId(), 3, 3);
            setPageAttributes(form, "images/big/user_group_48_48.png", "userAdmin.userGroups", "");
            setActionMenu(mapping, form, request, "userListAdmin", params);

            break;

        case -2:
            setContextGuide(mapping, form, request, "userUserGroupAdd", params);
            setCrumbs(mapping, form, request, myForm.getUserGroupId(), 3, 3);
            setPageAttributes(form,  "images/big/user_group_add_48_48.png", "userGroup.newTitle", "");
            setActionMenu(mapping, form, request, "userListAdmin", params);

            break;

        case 1:
            setContextGuide(mapping, form, request, "userUserGroupEdit", params);
            setCrumbs(mapping, form, request, myForm.getUserGroupId(), 3, 4);
            setPageAttributes(form,  "images/big/user_group_edit_48_48.png", "userGroup.addMembers", myForm.getName());
            // The add-members menu gets no parameters, unlike the edit screen's menu.
            setActionMenu(mapping, form, request, "userGroup", params);

            break;
        }
    }
   
    //~ Private methods  ----------------------------------------------------------------------------------------
    
    private ArrayList findAvailableUsers(User2 user, UserGroup userGroup)
    {
        // Membership is tested by looking up each list item's id, boxed as a Long, in the group's
        // item table.
        Hashtable groupUsers = userGroup.getItems();
        ArrayList listItems = UserManager.getUserListItems(user);
        // Matches are collected and removed after the loop, because removing by index inside the
        // loop would shift later items and skip some of them.
        ArrayList removeable = new ArrayList();
        
        for (int i = 0; i < listItems.size(); i++) { 
            ListItem u = (ListItem) listItems.get(i);
            
            if (groupUsers.get(new Long(u.getListItemId())) != null) {
                removeable.add(listItems.get(i));
                continue;
            }
            // Cannot add self to group
            if(u.getListItemId() == user.getUserId()) {
                removeable.add(listItems.get(i));
                continue;                
            }
        }
        
        // removeAll removes by equals, leaving the listed users minus the members and the caller.
        listItems.removeAll(removeable);
        return listItems;
    }

   /**
    * Each parameter named "delete_" followed by a user id removes that user; for example
    * "delete_42" gives substring(7) = "42". Removals are made one call at a time, before
    * editUserGroup calls updateUserGroup.
    */
   private void removeMembers(HttpServletRequest request, UserGroupForm form, User2 myUser)
    {
        Enumeration parameterNames = request.getParameterNames();
        long userId;
        String parameter;
        int count = 0;

        while (parameterNames.hasMoreElements()) {
            parameter = (String) parameterNames.nextElement();

            if (parameter.startsWith("delete_")) {
                userId = Long.parseLong(parameter.substring(7));
                UserManager.removeGroupMember(myUser, form.getUserGroupId(), userId);
                count++;
            }
        }

        // The log line is written even when count is zero.
        log.info(getLogStartText(myUser) + " has deleted" + count + " user's membership in user group '" + form.getName() + "' (id " + form.getUserGroupId() + ").");
    } 
    
    /**
     * Fills the edit form from a stored group, with members put in as a table built from the
     * sorted items.
     */
    private void copyGroupToForm(UserGroupForm myForm, UserGroup userGroup) {
        myForm.setName(userGroup.getName());
        myForm.setDescription(userGroup.getDescription());
        myForm.setUserGroupId(userGroup.getUserGroupId());
        ArrayList userList = userGroup.getSortedItems();
        myForm.setUsers(TableListGenerator.getSimpleListTable(userList));
    }
    
    /**
     * Prepares the form to show a screen again after failed validation: the typed name and
     * description stay, and the member table is reloaded from the stored group only for a positive
     * id, which means an existing group.
     */
    private void prepareFormForAction(UserGroupForm form, User2 myUser, String action) {
        long userGroupId = form.getUserGroupId();
        form.setAction(action);
        form.setUserGroupId(userGroupId);
        form.setName(form.getName());
        form.setDescription(form.getDescription());
        if(userGroupId > 0) {
            ArrayList userList = UserManager.getUserGroup(myUser, userGroupId).getSortedItems();
            form.setUsers(TableListGenerator.getSimpleListTable(userList));
        }
    }    
    
    /**
     * Validates the user group name.
     */
    private ActionMessages validateForm(UserGroupForm form)
    {
        // Only the name is checked: a null or empty name is reported first, and the HTML-character
        // check runs only on a non-empty name, so at most one error is added.
        ActionMessages errors = new ActionMessages();
        String name = form.getName();
        
        if (Utilities.isNullOrEmpty(name)) {
            addFieldError(errors, "userGroup.error.nameRequired", UserGroupForm.FIELD_NAME);
        } else if (Util.containsHtmlCharacters(name)) {
            addFieldError(errors, "userGroup.error.nameContainsHTMLCharacters", UserGroupForm.FIELD_NAME);
        }      
    
        return errors;
    }
}
