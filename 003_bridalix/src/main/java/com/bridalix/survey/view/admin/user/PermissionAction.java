/*
 * Handles the admin screens for viewing, granting and changing a user's access permissions on
 * folders, surveys, reports, polls and other resources. Each public handler first checks a plugin
 * feature id on the session user: 36 for the add flow and 37 for the edit flow. It then resolves
 * the target user or users and checks access to them and to every resource named in the request.
 * After that it either fills the PermissionForm and forwards to a screen, or saves and redirects
 * with a confirmation. Request parameters starting with "resId" carry the resource id in the name
 * and the chosen access types as values, and are parsed the same way by the access check, the
 * grant path and the edit path.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.Crumbs;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action class used for managing user access to resources such as folders and surveys.
 */
public class PermissionAction extends AdminViewDispatchAction {

    /**
     * Shared by all instances; every entry starts with getLogStartText(sessionUser), so log lines
     * name the acting user.
     */
    protected static Logger        log = Logger.getLogger(PermissionAction.class.getName());

    /**
     * Forward names resolved through prepareForward: "permission" is the edit screen,
     * "addPermission" the first add step, and "surveyPermission" or "continueAddPermission" the
     * second add step for types 3/4 and for all other types.
     */
    private static final String permissionForward = "permission",
                                surveyPermissionForward = "surveyPermission",
                                addPermissionForward = "addPermission",
                                continueAddPermissionForward = "continueAddPermission";

    /**
     * A dispatch with no method name falls back to the edit view, so such requests must still
     * carry the resourceId and resourceType parameters that viewEditPermission parses.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        return viewEditPermission(mapping, form, request, response);
    }

    /**
     * Cancelling goes back to the first add screen, which rebuilds the user list from the request
     * rather than from the form.
     */
    public ActionForward cancelled(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        return viewAddPermissions(mapping, form, request, response);
    }

    /**
     * Shows the edit screen for one user's permission on one resource, taken from the resourceId
     * and resourceType request parameters. The user and resource are checked together in
     * canManagePermission before any form data is loaded.
     */
    public ActionForward viewEditPermission(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        PermissionForm theForm = (PermissionForm)form;
        User2 sessionUser = ActionUtil.getUser(request);

        // The feature gate runs before any user or resource lookup, so a user without feature 37
        // never reaches the request parsing below.
        if (!AccessControl.hasPluginFeatureAccess(sessionUser, 37)) {
            log.info(getLogStartText(sessionUser) + "does not have edit permission feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }

        // Resolve the user to show.

        User2 user = resolveTargetUser(request, theForm, sessionUser, theForm.getIsSingleUserAction());
        // The id and login are stored on the form because populateFormForEdit reloads the user by
        // this id, and populateSuperForm puts it into crumbs and menu parameters.
        theForm.setUserToShowId(user.getUserId());
        theForm.setUserToShowName(user.getLogin());

        // Both parameters are required; a missing or non-numeric value makes parseLong or parseInt
        // throw NumberFormatException.
        long resId = Long.parseLong(request.getParameter("resourceId"));
        int resType = Integer.parseInt(request.getParameter("resourceType"));

        // Check if the session user has access to the resource to grant permission to and to the user.

        if (!canManagePermission(sessionUser, user, resId, resType)) {
            return prepareNoAccessPage(mapping, request, response, theForm);
        }

        log.info(getLogStartText(sessionUser) + "is viewing edit permission for user '" + user.getLogin() + "' (id " + user.getUserId() + ")");

        // Fill the values for edit screen.

        populateFormForEdit(theForm, sessionUser, resId, resType);

        // Set the super formbean values.

        populateSuperForm(mapping, theForm, request, response, -1);

        // Forward to screen.

        return prepareForward(mapping, request, permissionForward);
    }

    /**
     * First step of the grant flow. It works in single-user mode when a target user can be
     * resolved, and otherwise in multi-user mode with the users selected on the previous page. It
     * then offers the resource-type select box for the next step.
     */
    public ActionForward viewAddPermissions(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        PermissionForm theForm = (PermissionForm)form;
        User2 sessionUser = ActionUtil.getUser(request);
        ArrayList users;

        // The same feature 36 gate is repeated in viewContinueAddPermissions and addPermissions,
        // because each step can be requested directly.
        if (!AccessControl.hasPluginFeatureAccess(sessionUser, 36)) {
            log.info(getLogStartText(sessionUser) + "does not have create permission feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }

        // Get the users to add permissions for.
        
        User2 user = resolveTargetUser(request, theForm, sessionUser, theForm.getIsSingleUserAction());
        // A resolved user switches the form to single-user mode even if the submitted flag was
        // false, so the later steps keep working on this one user.
        if (user != null) { // Single user
            theForm.setIsSingleUserAction(true);
            theForm.setUserToShowId(user.getUserId());
            theForm.setUserToShowName(user.getUserName());
            users = buildSingleUserList(user);
        }
        else { // Multiple users
            // Multi-user mode takes the list from the "forUsers" request attribute when another
            // action set it, and otherwise from the forUsers_<id> parameters.
            users = readSelectedUsers(request);
        }

        // Access to the whole list is checked before it is stored on the form; on failure the
        // no-access page is shown and the form keeps its old users.
        if (!hasUserListAccess(sessionUser, users, 0)) {
            return prepareNoAccessPage(mapping, request, response, theForm);
        }

        theForm.setUsers(users);

        if (theForm.getIsSingleUserAction()) {
            log.info(getLogStartText(sessionUser) + "is viewing add permissions for user '" + user.getLogin() + "' (id " + user.getUserId() + ")");
        }
        else {
            log.info(getLogStartText(sessionUser) + "is viewing add permissions for users");
        }

        // Generate select box options for active resource types.

        theForm.setAllResourceTypes(ActionUtil.getResourceTypeOptions(sessionUser, theForm.getUserLanguage()));
        // Resource type 3 is the preselected entry in the type select box built just above.
        theForm.setResourceType(3);
        // "from" defaults to "1" and is carried through the user parameters and the URL built by
        // buildAddPermissionsUrl.
        theForm.setFrom(Util.getRequestStringValue(request, "from", "1"));

        // Set the super formbean values.

        populateSuperForm(mapping, theForm, request, response, -2);

        return prepareForward(mapping, request, addPermissionForward);
    }

    /**
     * Second step of the grant flow. It reads the resource type chosen on the first screen and
     * reads the users again from the request, so the first screen must post the forUsers_
     * parameters. It then fills the matching resource matrix.
     */
    public ActionForward viewContinueAddPermissions(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        PermissionForm theForm = (PermissionForm)form;
        User2 sessionUser = ActionUtil.getUser(request);

        if (!AccessControl.hasPluginFeatureAccess(sessionUser, 36)) {
            log.info(getLogStartText(sessionUser) + "does not have create permission feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }

        // Get the resource type from the form.

        int resType = theForm.getResourceType();

        // Get the users to grant permissions for.

        ArrayList users = readSelectedUsers(request);

        if (!hasUserListAccess(sessionUser, users, 0)) {
            return prepareNoAccessPage(mapping, request, response, theForm);
        }

        theForm.setUsers(users);

        // Continue by giving permission right away?

        if (resType == 0 && isSuperUser(sessionUser)) {
            // For resource type 0 a super user gets default permissions assigned straight away,
            // with no resource screen, and is redirected back to the first add screen for the same
            // user.
            ActionUtil.assignDefaultPermission(theForm.getUsers(), sessionUser);
            return prepareConfirmSavedRedirect(mapping, request, buildAddPermissionsUrl(mapping, theForm));
        }

        log.info(getLogStartText(sessionUser) + "is viewing add permissions (continue)");

        // Fill the values for add permissions screen.

        populatePermissionFormForAdd(theForm, sessionUser, resType);

        // Set the sub crumbs for the folder dialog and the super formbean values.

        if (resType == 3 || resType == 4) {
            // Types 3 and 4 use the folder dialog screen, whose sub crumbs come from the form's
            // folder id or survey id. populateSuperForm must run before the forward in both
            // branches so the page chrome is set.
            theForm.setSubCrumbs(buildSubCrumbs(mapping, theForm, sessionUser));
            populateSuperForm(mapping, theForm, request, response, -2);
            return prepareForward(mapping, request, surveyPermissionForward);
        } else {
            populateSuperForm(mapping, theForm, request, response, -2);
            return prepareForward(mapping, request, continueAddPermissionForward);
        }
    }

    /**
     * Final step of the grant flow. It parses every resId parameter into a ResourcePermissions and
     * grants the list to all target users. The form's folder id and survey id go along to
     * grantPermissions.
     */
    public ActionForward addPermissions(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        PermissionForm theForm = (PermissionForm)form;
        User2 sessionUser = ActionUtil.getUser(request);
        boolean singleUser = theForm.getIsSingleUserAction();
        User2 singleUserToShowOnList = null;
        // The folder id is the one populateFolderPermissionForm wrote back onto the form, posted
        // again as a hidden value.
        long resId = theForm.getFolderId();

        if (!AccessControl.hasPluginFeatureAccess(sessionUser, 36)) {
            log.info(getLogStartText(sessionUser) + "does not have create permission feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }

        // Get users to grant access for.

        ArrayList users;
        // In single-user mode the resolved user also chooses the return URL; in multi-user mode it
        // stays null, so the redirect goes to the user admin page.
        if (singleUser) {
            singleUserToShowOnList = resolveTargetUser(request, theForm, sessionUser, theForm.getIsSingleUserAction());
            users = buildSingleUserList(singleUserToShowOnList);
        }
        else {
            users = readSelectedUsers(request);
        }

        // Both access checks must pass before grantPermissions runs, because the grant acts on
        // every parsed resource at once.
        if (!hasUserListAccess(sessionUser, users, 0)) {
            return prepareNoAccessPage(mapping, request, response, theForm);
        }

        // Check that the session user has access to every resource to grant permission for.

        if (!hasRequestedResourcesAccess(request, sessionUser, theForm.getResourceType())) {
            // hasRequestedResourcesAccess returns false on the first resId parameter the session
            // user can't reach, so one unreachable resource rejects the whole submission and
            // nothing is granted.
            return prepareNoAccessPage(mapping, request, response, theForm);
        }

        // Grant permissions.

        ActionUtil.grantPermissions(sessionUser, users, readResourcePermissions(request, theForm.getResourceType()), resId, theForm.getSurveyId());

        if (singleUser) {
            log.info(getLogStartText(sessionUser) + "has added permissions for user '" + singleUserToShowOnList.getLogin() + "' (id " + singleUserToShowOnList.getUserId() + ")");
        }
        else {
            log.info(getLogStartText(sessionUser) + "has added permissions for users");
        }

        // Redirect to the list page.

        return prepareConfirmSavedRedirect(mapping, request, buildReturnUrl(mapping, singleUserToShowOnList));
    }

    /**
     * Saves the changes from the edit screen. The resource id and type come back from the form,
     * where populateFormForEdit stored them, not from request parameters. The target user is
     * resolved here before the feature gate, unlike in viewEditPermission.
     */
    public ActionForward editPermission(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        PermissionForm theForm = (PermissionForm)form;
        User2 sessionUser = ActionUtil.getUser(request);

        User2 user = resolveTargetUser(request, theForm, sessionUser, theForm.getIsSingleUserAction());

        if (!AccessControl.hasPluginFeatureAccess(sessionUser, 37)) {
            log.info(getLogStartText(sessionUser) + "does not have edit permission feature access");
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);
        }

        // Parameters with the bare "resId" prefix are checked against this type in
        // hasRequestedResourcesAccess.
        int resType = theForm.getResourceType();

        // Check if the session user has access to manage this permission for this user and this resource.

        if (!canManagePermission(sessionUser, user, theForm.getResourceId(), resType)
                || !hasRequestedResourcesAccess(request, sessionUser, resType)) {
            // Both the form's stored resource and every posted resId parameter must be reachable.
            // This keeps an edited request from naming resources other than the one shown.
            return prepareNoAccessPage(mapping, request, response, theForm);
        }

        // Extract the new permission values and change the current permission, if error then forward to edit page again.

        ActionMessages errors = applyResourcePermissions(request, sessionUser, user, resType);
        // On error the edit screen is rebuilt from the form's resource id and forwarded with the
        // messages rather than redirected, so the messages reach the page.
        if (errors != null) {

            // Fill the values for the edit form.

            populateFormForEdit(theForm, sessionUser, theForm.getResourceId(), resType);

            // Set the super formbean values.

            populateSuperForm(mapping, theForm, request, response, -1);

            // Forward to same page again.

            return prepareForward(mapping, request, permissionForward, null, errors);
        }

        log.info(getLogStartText(sessionUser) + "has updated permission for user '" + user.getLogin() + "' (id " + user.getUserId() + ")");

        // A successful save redirects to this user's permission list through buildReturnUrl.
        return prepareConfirmSavedRedirect(mapping, request, buildReturnUrl(mapping, user));
    }


    /**
     * Sets the parameters in the PermissionForm form bean needed by the super formtag.
     * 
     * @param mapping Mapping
     * @param form Formbean for the generated screen
     * @param request Request
     * @param response Response
     * @param pageType The type of the currently shown page: -2 for add, -1 for edit.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int pageType) {

    	// Reads the user id and "from" from the form, so callers must set them before calling this
    	// method.
    	PermissionForm theForm = (PermissionForm)form;
    	User2 sessionUser = ActionUtil.getUser(request);

        // These pairs become URL parameters for the context guide and action menu in both page
        // types; userId is whatever id the form holds.
        String[][] userParams = {       // Only used for user permission functions.
            { "userId", theForm.getUserToShowId() + "" },
            { "from", theForm.getFrom() + "" } };

        // Context guide, action menu, crumbs, icon, heading and selected menu item.

    	switch (pageType) {

    		// Add page: single-user mode puts crumbs under that user and a menu back to the
    		// permission list. Multi-user mode picks the user list menu by role and uses -1 as the
    		// crumb id. Any page type other than -2 or -1 sets nothing.
    		case -2:

                setContextGuide(mapping, form, request, "userPermissionAdd", userParams);

                if (theForm.getIsSingleUserAction()) {
                    setCrumbs(mapping, form, request, theForm.getUserToShowId(), 3, 2);
                    setActionMenu(mapping, form, request, "permissionList", userParams);
                } else {
                    setActionMenu(mapping, form, request, getUserListPage(sessionUser), userParams);
                    setCrumbs(mapping, form, request, -1L, 3, 1);
               }

                setPageAttributes(form, "images/big/permission_add_48_48.png", "resourcePermission.newPermission", "");

    			break;

    		case -1:

                // The edit page always concerns one user, so it has no single/multi split and
                // shows the user's name in the heading.
                setContextGuide(mapping, form, request, "userPermissionEdit", userParams);
                setActionMenu(mapping, form, request, "permissionList", userParams);
                setCrumbs(mapping, form, request, theForm.getUserToShowId(), 3, 2);
                setPageAttributes(form, "images/big/permission_48_48.png", "resourcePermission.editPermission", theForm.getUserToShowName());

    			break;
    	}
    }

    /**
     * Chooses the action menu for multi-user add pages: super users get "userListAdmin", everyone
     * else "userList".
     */
    private String getUserListPage(User2 sessionUser) {
        if (this.isSuperUser(sessionUser)) {
            return "userListAdmin";
        }
        else {
            return "userList";
        }
    }

    /**
     * Extracts the edited permission ids and their possible new values from the request and change the permission.<p>
     * This method assumes that there are at most two permission groups.
     * 
     * @param request Request
     * @param sessionUser User in session
     * @param userToEdit User to edit permission for
     * @param resType Resource type
     * @return ActionMessage containing possible error, or null if no error
     */
    private ActionMessages applyResourcePermissions(HttpServletRequest request,
            User2 sessionUser, User2 userToEdit, int resType) {

        // Created up front but returned only when the group limit is exceeded; the success path
        // returns null.
        ActionMessages errors = new ActionMessages();

        // Groups are handled in whatever order the container lists parameter names, so which group
        // reaches the limit is not fixed.
        Enumeration en = request.getParameterNames();
        int permissionGroups = 0;
        long oldResourcePermissionId = -100;
        ResourcePermissions resourcePermissions = null;
        while (en.hasMoreElements()) {
            String paramName = (String)en.nextElement();
            if (paramName.startsWith("resId")) {

                // At most two permission groups can be edited.

                if (permissionGroups > 1) {
                    // The check runs when a third resId parameter appears. Counts 0 and 1 pass, so
                    // two groups are applied and a third returns the error before updateUser runs.
                    // The groups already handled have still been changed on the in-memory
                    // userToEdit.
                    addSystemErrorMessage(errors, "message.CanNotEditPermission");
                    return errors;
                }

                // Set up a resoucce permission.

                oldResourcePermissionId = Long.parseLong(paramName.substring("resId".length()));
                // Edit parameters must carry a bare numeric suffix such as resId42. A typed name
                // like resIdFolder42 would leave "Folder42" for parseLong, which throws
                // NumberFormatException.
                resourcePermissions = userToEdit.findResource(resType, oldResourcePermissionId);
                // Clearing first makes the posted values replace the group's access types instead
                // of adding to them.
                resourcePermissions.clearPermissions();
                String[] values = request.getParameterValues(paramName);
                for (int i = 0; i < values.length; i++) {
                    // Any value above 1 except 10 also adds type 1. For values {"3","10"} the
                    // group gets 1, 3 and 10; for {"1"} it gets just 1.
                    int iValue = Integer.parseInt(values[i]);

                    // Any access type above 1, except 10, also sets access type 1.

                    if (   iValue != 10
                    	&& iValue > 1) {

                    	resourcePermissions.addPermission(1);
                    }

                    resourcePermissions.addPermission(iValue);
                }
                // Counts handled groups for the limit check at the top of the loop.
                permissionGroups++;
            }
        }

        // Update permissions.

        UserManager.updateUser(sessionUser, userToEdit, true, 0L);

        // Logs only the last group handled, identified by its getTimestamp value; nothing is
        // logged when no resId parameter was posted.
        if (resourcePermissions != null && log.isInfoEnabled()) {
	        log.info(getLogStartText(sessionUser) + "has updated resource permission with id " + resourcePermissions.getTimestamp() 
	                 + " for user '" + userToEdit.getLogin() + "'(id " + userToEdit.getUserId() + ").");
	    }

        // Always null here, so in editPermission the error branch is reached only through the
        // group limit above.
        return null;
    }

    /**
     * Both the resource check and the user check are always evaluated, and the result is true only
     * when both pass. The user check uses the same 0 flag as the list checks elsewhere.
     */
    private boolean canManagePermission(User2 sessionUser, User2 userToEdit, long resId, int resType) {

        // Check if the session user has access to the resource to grant permission for.

        boolean hasResourceAccess = hasPermissionResourceAccess(sessionUser, resId, resType);

        // Check for access to the user listed on screen.
        
        boolean hasUserAccess = hasUserAccess(sessionUser, userToEdit.getUserId(), 0);

        if (hasResourceAccess && hasUserAccess) {

            // Has access to manage permissions.

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Maps each resId parameter to a type by prefix, as readResourcePermissions does. The typed
     * prefixes are tested before the bare fallback because they all also start with "resId". With
     * no resId parameters the result is true.
     */
    private boolean hasRequestedResourcesAccess(HttpServletRequest request, User2 sessionUser, int startingResType) {

        Enumeration en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String paramName = (String)en.nextElement();
            if (paramName.startsWith("resId")) {
                long resId;
                int resType;
                if (paramName.startsWith("resIdFolder")) {
                    // For example, resIdSurvey15 gives id 15 and type 3, while resId7 with
                    // startingResType 4 gives id 7, checked as a report.
                    resId = Long.parseLong(paramName.substring("resIdFolder".length()));
                    resType = 2;
                }
                else if (paramName.startsWith("resIdSurvey")) {
                    resId = Long.parseLong(paramName.substring("resIdSurvey".length()));
                    resType = 3;
                }
                else if (paramName.startsWith("resIdReport")) {
                    resId = Long.parseLong(paramName.substring("resIdReport".length()));
                    resType = 4;
                }
                else if (paramName.startsWith("resIdPoll")) {
                    resId = Long.parseLong(paramName.substring("resIdPoll".length()));
                    resType = 11;
                }
                else {
                    resId = Long.parseLong(paramName.substring("resId".length()));
                    resType = startingResType;
                }
                if (!hasPermissionResourceAccess(sessionUser, resId, resType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Types 3 and 11 share the survey check, 2 uses the folder check, 4 goes through the report's
     * survey, and every other type uses the generic resource check.
     */
    private boolean hasPermissionResourceAccess(User2 sessionUser, long resId, int resType) {

        boolean hasResourceAccess = false;

        switch (resType) {

            case 11:
            case 3:
                hasResourceAccess = hasSurveyAccess(sessionUser, resId, 0);
                break;

            case 2:
                hasResourceAccess = SurveyManager2.hasFolderAccess(sessionUser, resId, 0);
                break;

            case 4:
                // A report counts as reachable when its survey is: the report is loaded first and
                // only its survey id is checked.
                hasResourceAccess = hasSurveyAccess(sessionUser, ReportManager.getReport(sessionUser, resId, 0).getSurveyId(), 0);
                break;

            default:
                hasResourceAccess = hasResourceAccess(sessionUser, resType, resId, 0);
        }

        return hasResourceAccess;
    }

    /**
     * Determines the user to edit by first looking for the userId parameter in the request. If no such parameter and
     * the single user version is used, the user id is read from the form, and if it is not set there the first of the
     * selected users is used.
     * 
     * @param request Request
     * @param theForm Form bean
     * @param sessionUser User in session
     * @param isSingleUserFeature If true then we are using the single user version of the permissions feature, else the
     *           multiple users version.
     * @return User to edit or null if no user is defined
     */
    private User2 resolveTargetUser(HttpServletRequest request, 
    								PermissionForm theForm,
            						User2 sessionUser, 
            						boolean isSingleUserFeature) {
    	
        // A missing parameter reads as -1; only ids above 0 count, so 0 or negative ids fall
        // through to the form and the selected users.
        long userId = Util.getRequestLongValue(request, "userId", -1);

        if (userId > 0) {

            // UserId parameter present to identify user.

            return UserManager.getUserById(sessionUser, userId);
        }
        else if (isSingleUserFeature) {

        	// Parameter does not exist but we have requested single user feature. See if we have the user to edit in the
        	// form bean.
        	
        	userId = theForm.getUserToShowId();
        	// In single-user mode an id kept on the form from an earlier step comes before the
        	// posted user list.
        	if (userId > 0) {

        		// User to edit identified.

        		return UserManager.getUserById(sessionUser, userId);
        	}
        	else {
		        // Get single user from request.
		
		        ArrayList users = readSelectedUsers(request);
		        // Only the first selected user is used; any others in the list are ignored.
		        if (users.size() > 0) {
		            ListItem u = (ListItem)users.get(0);
		            return UserManager.getUserById(sessionUser, u.getListItemId());
		        }
        	}
        }

        // Null when not in single-user mode and no userId parameter was given, or when nothing
        // identified a user.
        return null;
    }

    /**
     * Builds an array list with a single user containing only user id and login.
     * 
     * @param user User to pick
     * @return user list
     */
    private ArrayList buildSingleUserList(User2 user) {

        // Builds the same (id, login) ListItem shape that readSelectedUsers produces, so callers
        // can handle both lists the same way.
        ArrayList userList = new ArrayList();

        // Add user as list item.

        long userId = user.getUserId();
        String userName = user.getLogin();
        ListItem item = new ListItem(userId, userName);
        userList.add(item);

        return userList;
    }

    /**
     * Returns the selected users, taken from the request attribute "forUsers" or else from the "forUsers_" request
     * parameters.
     * 
     * @param request User request
     * @return Selected users
     */
    private ArrayList readSelectedUsers(HttpServletRequest request) {

        ArrayList users = new ArrayList();

        // Get users.

        Object usersInRequest = request.getAttribute("forUsers");
        // A list left in the "forUsers" attribute by another action wins over parameters. The cast
        // returns that same list object, so later changes to it are shared with the attribute.
        if (usersInRequest == null) {

            // Go through request params looking for users.

            Enumeration en = request.getParameterNames();
            while (en.hasMoreElements()) {
                String paramName = (String)en.nextElement();
                if (paramName.startsWith("forUsers_")) {
                    String userName = request.getParameter(paramName);
                    // The length plus one skips the underscore: forUsers_42 with value "login1"
                    // gives ListItem(42, "login1").
                    long userId = Long.parseLong(paramName.substring("forUsers".length() + 1));
                    users.add(new ListItem(userId, userName));
                }
            }
        }
        else {

            // Use the list from the request attribute.

            users = (ArrayList)usersInRequest;

        }
        return users;
    }

    /**
     * Builds an URL to the viewAddPermissions method.
     * 
     * @param mapping Mapping
     * @param theForm Form bean
     * @return URL to add permissions but not give them, i.e. continue
     */
    private String buildAddPermissionsUrl(ActionMapping mapping, PermissionForm theForm) {
        // Reopens the first add screen for the same user and "from" value after default
        // permissions were assigned in viewContinueAddPermissions.
        return Util.createUrl(mapping, "permission_do", new String[][] {
                { "action", "viewAddPermissions" },
                { "userId", theForm.getUserToShowId() + "" },
                { "from", theForm.getFrom() + "" } });
    }

    /**
     * Builds an URL to either the account list page or the user permission page.
     * 
     * @param mapping Mapping
     * @param userToShowOnList User to be displayed on the user permission page or null if user permission page is not
     *            used.
     * @return URL(either to account page or user permission page)
     */
    private String buildReturnUrl(ActionMapping mapping, User2 userToShowOnList) {

        // Prepare return path/parameter

        String backUrl = null;

        if (userToShowOnList == null) {
            // 사용자 관리 화면으로 되돌아간다.
            backUrl = Util.createUrl(mapping, "userAdmin_do", new String[][] {

                { "action", "viewUserAdmin" } });

        }
        else {
            // The user's permission list page is found by user id alone, so the target user's id
            // must be set.
            backUrl = Util.createUrl(mapping, "permissionList_do", new String[][] {

                { "userId", userToShowOnList.getUserId() + "" } });

        }

        return backUrl;
    }

    // returns an ArrayList with all the changed permissions
    private ArrayList readResourcePermissions(HttpServletRequest request, int startingResType) {

    	// Builds one ResourcePermissions per resId parameter, typed by prefix in the same order as
    	// hasRequestedResourcesAccess. The bare "resId" prefix takes startingResType. The capacity
    	// of 10 is only a starting size.
    	ArrayList resourcePermissions = new ArrayList(10);

        Enumeration en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String paramName = (String)en.nextElement();
            if (paramName.startsWith("resId")) {
                ResourcePermissions resourcePermission = new ResourcePermissions();

                long resId;
                if (paramName.startsWith("resIdFolder")) {
                    resId = Long.parseLong(paramName.substring("resIdFolder".length()));
                    resourcePermission.setResourceType(2);
                }
                else if (paramName.startsWith("resIdSurvey")) {
                    resId = Long.parseLong(paramName.substring("resIdSurvey".length()));
                    resourcePermission.setResourceType(3);
                }
                else if (paramName.startsWith("resIdReport")) {
                    resId = Long.parseLong(paramName.substring("resIdReport".length()));
                    resourcePermission.setResourceType(4);
                }
                else if (paramName.startsWith("resIdPoll")) {
                    resId = Long.parseLong(paramName.substring("resIdPoll".length()));
                    resourcePermission.setResourceType(11);
                }
                else {
                    resId = Long.parseLong(paramName.substring("resId".length()));
                    resourcePermission.setResourceType(startingResType);
                }

                resourcePermission.setResourceId(resId);

                String[] values = request.getParameterValues(paramName);
                for (int i = 0; i < values.length; i++) {
                    int iValue = Integer.parseInt(values[i]);

                    // Same expansion as in applyResourcePermissions: a posted "4" on resIdSurvey9
                    // gives survey 9 the types 1 and 4.
                    if (   iValue != 10
                    	&& iValue > 1) {

                    	resourcePermission.addPermission(1);
                    }

                    resourcePermission.addPermission(iValue);
                }

                // Every resId parameter becomes an entry, so the returned list follows the posted
                // parameters rather than any resource list built for the screen.
                resourcePermissions.add(resourcePermission);
            }
        }

        return resourcePermissions;
    }

    /**
     * Creates submenu to show in the survey folder dialog. This is only relevant for resources that requires folders to
     * be accessible, i.e. surveys and reports.
     * 
     * @param mapping Mapping
     * @param theForm Form bean
     * @param sessionUser User in session
     * @return Sub crumbs
     */
    private MenuList buildSubCrumbs(ActionMapping mapping, PermissionForm theForm, User2 sessionUser) {

        // Type 3 takes crumbs for the form's folder id and type 4 for its survey id. A zero id or
        // any other type leaves the list empty.
        MenuList subcrumbs = new MenuList();

        switch (theForm.getResourceType()) {

            case 3:

                if (theForm.getFolderId() != 0) {

                    MenuList addCrumbs = Crumbs.getCrumbs(mapping, sessionUser, theForm.getFolderId(), 1);
                    for (int i = 0; i < addCrumbs.size(); i++) {
                        subcrumbs.add(addCrumbs.get(i));
                    }
                }
                break;

            case 4:

                if (theForm.getSurveyId() != 0) {

                    MenuList addCrumbs = Crumbs.getCrumbs(mapping, sessionUser, theForm.getSurveyId(), 2);
                    for (int i = 0; i < addCrumbs.size(); i++) {
                        subcrumbs.add(addCrumbs.get(i));
                    }
                }
                break;
        }
        return subcrumbs;
    }

    /**
     * Fills in the numerous values required on the grant permissions screen by the permission tablist generator.
     * 
     * @param theForm Formbean that is filled in by this method
     * @param sessionUser User in session
     * @param resType Type of access controlled resource associated with the permission
     */
    private void populatePermissionFormForAdd(PermissionForm theForm, User2 sessionUser, int resType) {

        // In single-user mode this needs the form's user list to be set already, since it reloads
        // its first entry by id; viewContinueAddPermissions sets the list before calling.
        final String lang = theForm.getUserLanguage();

        // Put in user if one has been assigned.

        boolean isSingleUserFeature = theForm.getIsSingleUserAction();
        if (isSingleUserFeature) {
            User2 singleUserToShowOnList = UserManager.getUserById(sessionUser, 
                    ((ListItem)theForm.getUsers().get(0)).getListItemId());

            theForm.setUserToShowId(singleUserToShowOnList.getUserId());
            theForm.setUserToShowName(singleUserToShowOnList.getLogin());
        }

        // Make sure that we are notified of a non-completed form.

        theForm.setIsSingleUserAction(isSingleUserFeature);
        // Turns on the unsaved-changes prompt for the add screen, using the localized message
        // below.
        theForm.setConfirmExit(true);
        theForm.setConfirmExitMsg(Utilities.getMessage("resourcePermission.unsavedPermissions", lang));

        // Call the access control method for getting a list of the resources.

        switch (resType) {

            // Only super users get the user group list, with a single permission item of id 10.
            // For other users nothing is set on the form.
            case 1:

                if (isSuperUser(sessionUser)) {
                    ArrayList groups = UserManager.getUserGroups(sessionUser);

                    // Put together the user group items.

                    ArrayList items = new ArrayList(1);
                    items.add(new ListItem(10L, Utilities.getMessage("resourcePermission.permission.userGroup_admin", lang)));

                    // Populate the view item.

                    populateResourceList(sessionUser, theForm, resType, groups, items);
                }
                break;

            case 3:

                // Folder dialog case: fills three matrices for folders, surveys and polls under
                // the form's folder id.
                populateFolderPermissionForm(theForm, sessionUser, resType);

                break;

            case 4:

                // Set the permission options.

                ArrayList surveys = ActionUtil.getAccessibleReports(sessionUser, theForm.getSurveyId());
                // Reports are listed for the form's survey id with the basic permission items.
                populateResourceList(sessionUser, theForm, resType, surveys, ActionUtil.getBasicPermissionItems(lang));
                break;

            case 5:

                ArrayList templates = ResourceManager.getInstance().getDropdownList(sessionUser, 0);
		// The template list is sorted with mode 0 before the matrix is built.
		Utilities.sortList(templates, 0);
                populateResourceList(sessionUser, theForm, resType, templates, ActionUtil.getBasicPermissionItems(lang));
                break;

            case 6:

                ArrayList questions = ResourceManager.getInstance().getHeaderList(sessionUser, 1);
                populateResourceList(sessionUser, theForm, resType, questions, ActionUtil.getBasicPermissionItems(lang));
                break;

            case 7:

                ArrayList portraitTemplates = ResourceManager.getInstance().getFooterList(sessionUser, 1);
                populateResourceList(sessionUser, theForm, resType, portraitTemplates, ActionUtil.getBasicPermissionItems(lang));
                break;

            case 9:

                ArrayList languages = ResourceManager.getInstance().getInviteeLists(sessionUser, 1);
                populateResourceList(sessionUser, theForm, resType, languages, ActionUtil.getBasicPermissionItems(lang));
                break;

            case 10:

                ArrayList organizations = ResourceManager.getInstance().getAccessibleSurveys(sessionUser, 0);
                populateResourceList(sessionUser, theForm, resType, organizations, ActionUtil.getBasicPermissionItems(lang));
                break;

            // No resource list for types 0 and 8. For super users type 0 is already handled by the
            // default assignment in viewContinueAddPermissions.
            case 0:
            case 8:
                break;
            default:

                // An unknown type leaves the form's resource list unset; only a warning is logged.
                log.warn("PermissionAction.populatePermissionFormForAdd(): Unknown resource type: " + resType);
        }
    }

    /**
     * Sets values needed by the permission matrix, operation permission HTML iterator and form hidden variables, for the
     * change permission screen.
     * 
     * @param theForm Formbean that is filled in by this method
     * @param sessionUser User in session
     * @param resId Resource id that is to be modified for user
     * @param resType Type of access controlled resource associated with the permission
     */
    private void populateFormForEdit(PermissionForm theForm, 
    								 User2 sessionUser,
            						 long resId, 
            						 int resType) {

        // Get permission items for current resource type and user.

        ArrayList permissionList = ActionUtil.getPermissionItemsForType(resId, resType, theForm.getUserLanguage());
        // The permission items depend on both the resource id and the type, so the explanations
        // match the options of this one resource.
        theForm.setPermissionExplanations(ActionUtil.toOptionBeans(permissionList, theForm.getUserLanguage()));

        // Push permission names and ids to theForm.

        String[] names = ActionUtil.getListItemNames(permissionList);
        // Names and ids come from the same list in the same order, so the form's two arrays line
        // up by index.
        String[] ids = ActionUtil.getListItemIds(permissionList);
        theForm.setAccessTypesNames(names);
        theForm.setAccessTypesValues(ids);

        // Set the resource list. In this case this only contains one resource.

        ArrayList resources = new ArrayList(1);
        // One-row resource list; the matrix below shows the current permissions of the user stored
        // in userToShowId on this single resource.
        resources.add(new ListItem(resId, ResourceNameManager.getResourceName(resType, resId)));

        // Set the permission matrix.

        theForm.setResourceList(TableListGenerator.getPermissionMatrix(sessionUser, UserManager.getUserById(sessionUser, theForm.getUserToShowId()), resId, resType, resources, permissionList));

        // Stored so that editPermission can read the type and id back from the posted form.
        theForm.setResourceType(resType);
        theForm.setResourceId(resId);

        // Make sure that we are notified of a non-completed form.

        String lang = theForm.getUserLanguage();
        theForm.setConfirmExit(true);
        theForm.setConfirmExitMsg(Utilities.getMessage("resourcePermission.unsavedPermissions", lang));

        // The message shown when the edit form is submitted with no permission selected.
        theForm.setNoSelectedPermMessage(Utilities.getMessage("resourcePermission.emptyEdit", lang));
        // Edit always concerns one user, so the flag is forced on for the posted form.
        theForm.setIsSingleUserAction(true);
    }

    /**
     * Fills the folder dialog with three permission matrices under the form's folder id: folders
     * as type 2, surveys as type 3 and polls as type 11. Each matrix gets its own names and values
     * arrays, stored in the plain, 2 and 3 slots of the form. The surveys and polls come from
     * getAccessibleSurveys with arguments 0 and 2.
     */
    private void populateFolderPermissionForm(
    	PermissionForm theForm, User2 sessionUser, int resType) {

        long resId = theForm.getFolderId();
        final String lang = theForm.getUserLanguage();

        // Get the permission matrix.

        ArrayList permissionItems = ActionUtil.getPermissionItems(2, lang);
        theForm.setAccessTypesNames(ActionUtil.getListItemNames(permissionItems));
        theForm.setAccessTypesValues(ActionUtil.getListItemIds(permissionItems));

        // Folder list.

        TableBean tb = TableListGenerator.getPermissionMatrix(sessionUser,
        							null,
        							resId,
        							2, 
        							ActionUtil.getAccessibleFolders(sessionUser, resId),
        							permissionItems);
        							
        theForm.setResourceList(tb);
        // Each flag records whether its table has any rows; all three are passed to
        // collectPermissionOptions at the end.
        boolean showAnyFolders = tb.size() > 0;

        // Survey list.

        permissionItems = ActionUtil.getPermissionItems(3, lang);
        theForm.setAccessTypesNames2(ActionUtil.getListItemNames(permissionItems));
        theForm.setAccessTypesValues2(ActionUtil.getListItemIds(permissionItems));

        tb = TableListGenerator.getPermissionMatrix(sessionUser,
        						null,
        						resId,
        						3, 
        						ActionUtil.getAccessibleSurveys(sessionUser, resId, 0),
        						permissionItems);
        theForm.setResourceList2(tb);
        boolean showAnySurveys = tb.size() > 0;

        // Poll list.

        permissionItems = ActionUtil.getPermissionItems(11, lang);
        theForm.setAccessTypesNames3(ActionUtil.getListItemNames(permissionItems));
        theForm.setAccessTypesValues3(ActionUtil.getListItemIds(permissionItems));

        tb = TableListGenerator.getPermissionMatrix(sessionUser,
        							null,
        							resId,
        							11, 
        							ActionUtil.getAccessibleSurveys(sessionUser, resId, 2),
        							permissionItems);
        theForm.setResourceList3(tb);
        boolean showAnyPolls = tb.size() > 0;

        // Set the folder id and permission options so that they can be sent on to the permission page form when posting.

        theForm.setFolderId(resId);
        // The folder id is written back so the posted form carries it to addPermissions, which
        // uses it as resId.
        theForm.setPermissionExplanations(ActionUtil.collectPermissionOptions(
                                                showAnyFolders, showAnySurveys, showAnyPolls, lang));
    }

    /**
     * Single-matrix variant used for every add case except the folder dialog. It passes no user
     * and resource id 0L, so it lists all available resources without any user's current
     * permissions. The permission items supply the column ids, names and explanations.
     */
    private void populateResourceList(
    	User2 sessionUser, 
        PermissionForm theForm,
        int resType,
        ArrayList availableResources,
        ArrayList permissionItems) {

        // Push permission names and ids to theForm.

        theForm.setAccessTypesValues(ActionUtil.getListItemIds(permissionItems));
        theForm.setAccessTypesNames(ActionUtil.getListItemNames(permissionItems));

        // Get the permission matrix.

        theForm.setResourceList(TableListGenerator.getPermissionMatrix(sessionUser, null, 0L, resType, availableResources, permissionItems));

        // Place relevant permission explenations in form.

        theForm.setPermissionExplanations(ActionUtil.toOptionBeans(permissionItems, theForm.getUserLanguage()));
    }
}
