/*
 * Lets administrators view, add and edit the resource permissions of one or more users. Each
 * public handler first reads the current user from the request and checks a feature flag: 37 for
 * editing and 36 for adding. It then resolves the target users through getUserToShow or
 * getSelectedUsers and checks rights over them. Finally it either fills the PermissionForm and
 * builds crumbs through populateSuperForm before forwarding, or writes the submitted permissions
 * and redirects. Permission checkboxes are request parameters whose names are a shared prefix plus
 * a resource ID, and whose values are integer permissions. The form carries the selected users,
 * resource type, folder and survey IDs and the single-user flag between steps.
 */
package com.bridalix.survey.view.admin.user;

import app.report.ReportManager;

import errors.SurveyException;

import exception.AccessException;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminUtil;
import com.bridalix.survey.view.admin.ResourceTableFactory;
import com.bridalix.survey.view.admin.SubMenuFactory;
import com.bridalix.survey.view.admin.exception.ViewException;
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
 * Struts action to view, add and edit the resource permissions of users.
 */
public class PermissionAction extends AdminDispatchAction {

	/**
	 * A static logger to log errors and debug messages.
	 */
	private static final Logger
			logger
			= Logger.getLogger(StringTable.get(244419));


	/**
	 * Forward names of this action (not referenced in this class).
	 */
	private static final String
			FORWARD_CONTINUE_ADD_PERMISSION
			= "continueAddPermission";


	private static final String
			FORWARD_PERMISSION
			= "permission";


	private static final String
			FORWARD_ADD_PERMISSION
			= "addPermission";


	private static final String
			FORWARD_SURVEY_PERMISSION
			= "surveyPermission";


	/**
	 * By default, the unspecified action shows the edit permission view.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	@Override
	public ActionForward unspecified(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		// A request that selects no method lands on the edit view. That view parses the resource
		// ID and type parameters itself, so a request without them fails with
		// NumberFormatException.
		return viewEditPermission(mapping, form, request, response);
	}


	/**
	 * A cancelled request shows the add permissions view.
	 */
	@Override
	public ActionForward cancelled(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		// The add view rebuilds its user list from the request, so a cancel returns to the same
		// user selection rather than to the edit page.
		return viewAddPermissions(mapping, form, request, response);
	}


	/**
	 * Shows the user the permissions for a specific resource of a specific
	 * type.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward viewEditPermission(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		// The cast assumes the mapping pairs this action with a PermissionForm; any other form
		// type throws ClassCastException here.
		PermissionForm _pf = (PermissionForm) form;

		// Check if the user is allowed to access this form in the first place
		User superUser = AdminUtil.getCurrentUser(request);
		// The feature check runs before any user or resource lookup, so a caller without access
		// causes no database reads beyond the current user.
		boolean access = AccessControl.hasFeatureAccess(superUser, 37);
		if (!access) {
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(410664));
			return forwardNoAccess(mapping, request, response, (AdminActionForm) form);
		}

		// Fetch the user for whom to edit permissions
		User user = getUserToShow(request, _pf, superUser, _pf.getIsSingleUserAction());
		// populateSuperForm reads the shown user's ID and name back from the form for its crumbs
		// and title, so these must be set before it runs.
		_pf.setUserToShowId(user.getUserId());
		_pf.setUserToShowName(user.getLogin());

		// Unlike the user ID, which has a -1 default, these two parameters have no default: a
		// missing or non-numeric value throws NumberFormatException.
		long resourceId = Long.parseLong(request.getParameter(StringTable.get(73439)));
		int resourceType = Integer.parseInt(request.getParameter(StringTable.get(410985)));

		// Now verify if the super user is allowed to edit the permissions for this user over the given resource
		if (!canEditPermissions(superUser, user, resourceId, resourceType))
			return forwardNoAccess(mapping, request, response, _pf);

		// Now show the permissions for this user over this resource
		logger.info(getLogPrefix(superUser)
						+ StringTable.get(410998)
						+ user.getLogin()
						+ StringTable.get(402707)
						+ user.getUserId()
						+ StringTable.get(336143));

		// prepareEditForm fills the tables for this one resource. Crumb -1 is the layout
		// populateSuperForm uses for the edit view.
		prepareEditForm(_pf, superUser, resourceId, resourceType);
		populateSuperForm(mapping, _pf, request, response, -1);
		return forwardTo(mapping, request, StringTable.get(410709));
	}

	/**
	 * Shows the form to add permissions for one or more users.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward viewAddPermissions(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		PermissionForm _pf = (PermissionForm) form;

		// Check if the user is allowed to access this form in the first place
		User superUser = AdminUtil.getCurrentUser(request);
		boolean access = AccessControl.hasFeatureAccess(superUser, 36);
		if (!access) {
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(408082));
			return forwardNoAccess(mapping, request, response, (AdminActionForm) form);
		}

		// getUserToShow returns null when no user ID is found in the request or the form. In that
		// case the handler works on the users selected in the request instead.
		User user = getUserToShow(request, _pf, superUser, _pf.getIsSingleUserAction());
		ArrayList users = null;
		if (user != null) {
			// A single user
			_pf.setIsSingleUserAction(true);
			_pf.setUserToShowId(user.getUserId());
			_pf.setUserToShowName(user.getUserName());
			users = createUserList(user);
		} else
			// The users selected in the request
			users = getSelectedUsers(request);

		// Rights are checked over the whole list with mode 0, so one user the current user may not
		// manage blocks the view for all of them.
		boolean hasRight = hasUserListRight(superUser, users, 0);
		if (!hasRight)
			return forwardNoAccess(mapping, request, response, _pf);

		// Later steps read this list back, e.g. prepareAddForm takes its first entry as the shown
		// user in single-user mode.
		_pf.setUsers(users);

		if (_pf.getIsSingleUserAction())
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(410896)
							+ user.getLogin()
							+ StringTable.get(402707)
							+ user.getUserId()
							+ StringTable.get(336143));
		else
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(410934));

		// The type choices depend on the current user and the form's language. Type 3 is
		// preselected, and prepareAddForm builds the folder tables for it.
		_pf.setAllResourceTypes(AdminUtil.getResourceTypes(superUser, _pf.getUserLanguage()));
		_pf.setResourceType(3);
		// The "from" value is later copied into the crumb and selection URLs, so it survives the
		// following requests.
		_pf.setFrom(Util.getRequestStringValue(request, StringTable.get(407908), StringTable.get(374976)));

		// Crumb -2 is the add-view layout in populateSuperForm.
		populateSuperForm(mapping, _pf, request, response, -2);
		return forwardTo(mapping, request, StringTable.get(410971));
	}


	/**
	 * Handles the step after a resource type was chosen on the add view. It rebuilds the users
	 * from the request, redirects super admins who picked type 0 to the user selection page, and
	 * otherwise fills the resource tables for the chosen type.
	 */
	public ActionForward viewContinueAddPermissions(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		PermissionForm _pf = (PermissionForm) form;

		// Check if the user is allowed to access this form in the first place
		User superUser = AdminUtil.getCurrentUser(request);
		boolean access = AccessControl.hasFeatureAccess(superUser, 36);
		if (!access) {
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(408082));
			return forwardNoAccess(mapping, request, response, (AdminActionForm) form);
		}

		// The type is the one submitted with the form, not one re-read from a request parameter.
		int resourceType = _pf.getResourceType();
		ArrayList users = getSelectedUsers(request);

		boolean hasRight = hasUserListRight(superUser, users, 0);
		if (!hasRight)
			return forwardNoAccess(mapping, request, response, _pf);

		_pf.setUsers(users);
		// Only a super admin with type 0 is redirected. For anyone else type 0 falls through to
		// prepareAddForm, where case 0 builds no table.
		if (resourceType == 0
				&& isSuperAdmin(superUser)) {

			// The list stored on the form is handed to prepareUserSelection before the redirect
			// URL is built.
			AdminUtil.prepareUserSelection(_pf.getUsers(), superUser);

			// Redirect the user to the selection page
			String url = getUserSelectionUrl(mapping, _pf);
			// This is a redirect, not a forward, so the selection page receives a new request
			// carrying only the parameters built by getUserSelectionUrl.
			return redirectTo(mapping, request, url);
		}

		logger.info(getLogPrefix(superUser)
						+ StringTable.get(410819));

		prepareAddForm(_pf, superUser, resourceType);

		// createSubCrumbs builds menus only for these two types: from the folder ID for type 3 and
		// from the survey ID for type 4. Both types also share one view name.
		if ( resourceType == 3 ||
				resourceType == 4) {

			// These resource types also get a sub menu
			MenuList subCrumbs = createSubCrumbs(mapping, _pf, superUser);
			_pf.setSubCrumbs(subCrumbs);
			populateSuperForm(mapping, _pf, request, response, -2);
			return forwardTo(mapping, request, StringTable.get(410857));
		}

		populateSuperForm(mapping, _pf, request, response, -2);
		return forwardTo(mapping, request, StringTable.get(410874));
	}


	/**
	 * Adds new permissions for some resources for one or more users.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward addPermissions(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		PermissionForm _pf = (PermissionForm) form;

		// Check if the user is allowed to access this form in the first place
		User superUser = AdminUtil.getCurrentUser(request);
		boolean singleUser = _pf.getIsSingleUserAction();
		User user = null;
		// The folder ID comes from the submitted form and is passed unchanged to grantPermissions
		// together with the survey ID.
		long folderId = _pf.getFolderId();

		boolean access = AccessControl.hasFeatureAccess(superUser, 36);
		if (!access) {
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(408082));
			return forwardNoAccess(mapping, request, response, (AdminActionForm) form);
		}

		ArrayList users = null;
		// The single-user flag on the submitted form decides whether the targets come from
		// getUserToShow or from the selected users in the request.
		if (singleUser) {
			user = getUserToShow(request, _pf, superUser, _pf.getIsSingleUserAction());
			users = createUserList(user);
		} else
			users = getSelectedUsers(request);

		boolean hasRight = hasUserListRight(superUser, users, 0);
		if (!hasRight)
			return forwardNoAccess(mapping, request, response, _pf);

		// Every checkbox group becomes one ResourcePermissions. The form's resource type is used
		// only for names carrying no type-specific prefix.
		ArrayList selectedIds = getRequestedPermissions(request, _pf.getResourceType());
		// The same permission list is granted to every user in the list.
		AdminUtil.grantPermissions(superUser, users, selectedIds, folderId, _pf.getSurveyId());

		if (singleUser)
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(410754)
							+ user.getLogin()
							+ StringTable.get(402707)
							+ user.getUserId()
							+ StringTable.get(336143));
		else
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(410787));

		// In the multi-user path user stays null, so getReturnUrl builds its fixed first URL; a
		// single user returns to a URL carrying that user's ID.
		return redirectTo(mapping, request, getReturnUrl(mapping, user));
	}


	/**
	 * Process the submit from the edit permission form.
	 */
	public ActionForward editPermission(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		PermissionForm _pf = (PermissionForm) form;

		// Check if the user is allowed to access this form in the first place
		User superUser = AdminUtil.getCurrentUser(request);
		// The edited user is resolved before the feature check, unlike viewEditPermission, which
		// checks the feature first.
		User user = getUserToShow(request, _pf, superUser, _pf.getIsSingleUserAction());
		boolean access = AccessControl.hasFeatureAccess(superUser, 37);
		if (!access) {
			logger.info(getLogPrefix(superUser)
							+ StringTable.get(410664));
			return forwardNoAccess(mapping, request, response, (AdminActionForm) form);
		}

		// The resource type and ID are read from the form, where prepareEditForm stored them when
		// the edit view was built.
		int resourceType = _pf.getResourceType();

		// Now verify if the super user is allowed to edit the permissions for this user over the given resource
		if (!canEditPermissions(superUser, user, _pf.getResourceId(), resourceType)
				|| !requestsOnlyResource(request, _pf.getResourceId()))
			return forwardNoAccess(mapping, request, response, _pf);

		// updatePermissions returns null on success and a non-null message list only when too many
		// checkbox groups are submitted.
		ActionMessages errors = updatePermissions(request, superUser, user, resourceType);

		// On error the view is forwarded rather than redirected, so the error messages stay in
		// this request. The form is rebuilt with the same resource before that.
		if (errors != null) {
			// Error occurred - show the form again with the error shown
			prepareEditForm(_pf, superUser, _pf.getResourceId(), resourceType);
			populateSuperForm(mapping, _pf, request, response, -1);
			return forwardWithMessages(mapping, request, StringTable.get(410709), null, errors);
		}

		logger.info(getLogPrefix(superUser)
						+ StringTable.get(410720)
						+ user.getLogin()
						+ StringTable.get(402707)
						+ user.getUserId()
						+ StringTable.get(336143));

		return redirectTo(mapping, request, getReturnUrl(mapping, user));
	}


	/**
	 * Setup the menus shown to the administrator.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param _af      The optional ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 * @param crumb    The level of hierarchy to manage
	 */
	protected void populateSuperForm(ActionMapping mapping,
									 AdminActionForm _af,
									 HttpServletRequest request,
									 HttpServletResponse response,
									 int crumb)
			throws Exception {

		PermissionForm _pf = (PermissionForm) _af;
		User superUser = AdminUtil.getCurrentUser(request);
		// Both parameter pairs go into every crumb. Concatenating "" turns a null from value into
		// the text "null".
		String[][] urlParameters = new String[][]
				{
						{StringTable.get(73591), _pf.getUserToShowId() + ""},
						{StringTable.get(407908), _pf.getFrom() + ""}
				};

		// -2 builds the add-view crumbs and -1 the edit-view crumbs. Any other value leaves crumbs
		// and title untouched.
		switch (crumb) {

			case -2:
				setBaseCrumb(mapping, _af, request, StringTable.get(410577), urlParameters);
				// In single-user mode the data crumb points at the shown user. Otherwise a scope
				// crumb is followed by a data crumb with ID -1.
				if (_pf.getIsSingleUserAction()) {
					addDataCrumb(mapping, _af, request, _pf.getUserToShowId(), 3, 2);
					addCrumb(mapping, _af, request, StringTable.get(409996), urlParameters);
				} else {
					addCrumb(mapping, _af, request, getUserScope(superUser), urlParameters);
					addDataCrumb(mapping, _af, request, -1L, 3, 1);
				}
				setTitle(_af, StringTable.get(410595), StringTable.get(410631), "");
				break;

			case -1:
				setBaseCrumb(mapping, _af, request, StringTable.get(410524), urlParameters);
				addCrumb(mapping, _af, request, StringTable.get(409996), urlParameters);
				addDataCrumb(mapping, _af, request, _pf.getUserToShowId(), 3, 2);
				// Only the edit title includes the shown user's name, taken from the form.
				setTitle(_af, StringTable.get(410011), StringTable.get(410543), _pf.getUserToShowName());
				break;

			default:
		}
	}


	/**
	 * Gives the label of the multi-user crumb, which depends only on whether the current user is a
	 * super admin.
	 */
	private String getUserScope(User superUser) {
		return (isSuperAdmin(superUser))
				? StringTable.get(408018)
				: StringTable.get(408032);
	}


	// HELPER METHODS

	/**
	 * Sets the permissions of the user based on the parameters in the request.
	 *
	 * @return the error messages, or <code>null</code> on success
	 */
	private ActionMessages updatePermissions(
			HttpServletRequest request,
			User superUser,
			User user,
			int resourceType)
			throws SurveyException, BusinessException {

		// This list is only returned when the group limit is exceeded; success returns null, not
		// an empty list.
		ActionMessages errors = new ActionMessages();
		long pid = -100;
		int i = 0;
		int count = 0;
		ResourcePermissions rp = null;

		// Iterate through all request parameters, and
		// look for permission requests on resources
		Enumeration resources = request.getParameterNames();
		while (resources.hasMoreElements()) {
			String checkBoxName = (String) resources.nextElement();

			// Each parameter with this prefix is one resource's checkbox group, and the rest of
			// its name is the resource ID.
			if (checkBoxName.startsWith(StringTable.get(410347))) {
				// count is tested before it is incremented, so two groups pass and the third
				// returns the error. That return skips updateUserRecord, so changes already made
				// to the user object for earlier groups are not stored here.
				if (count > 1) {
					addError(errors, StringTable.get(410442));
					return errors;
				}

				// We have the right type of permission setting
				pid = Long.parseLong(checkBoxName.substring(StringTable.get(410347).length()));
				// The existing permissions are cleared before the submitted values are applied.
				// Unchecked boxes are absent from the request, so clearing is what removes a
				// permission.
				rp = user.getResourcePermissions(resourceType, pid);
				rp.clearPermissions();

				// Check the permission requests for this particular
				// resource - there can be multiple selections
				String values[] = request.getParameterValues(checkBoxName);
				// Any value above 1 except 10 also sets permission 1. For example, values {"3"}
				// set 1 and 3, {"10"} sets only 10, and {"0"} sets only 0.
				for (i = 0; i < values.length; i++) {
					int perm = Integer.parseInt(values[i]);
					if (perm != 10 && perm > 1)
						rp.setPermission(1);

					rp.setPermission(perm);
				}

				// Count how many permission requests for this resource we have had
				count++;
			}
		}

		// Store the changed permissions of the user
		UserManager.updateUserRecord(superUser, user);

		// rp is non-null only if at least one group was found, and it holds the last group
		// processed, so only that one is logged.
		if (rp != null)
			if (logger.isInfoEnabled())
				logger.info(getLogPrefix(superUser)
								+ StringTable.get(410471)
								+ rp.getResourcePermissionsId()
								+ StringTable.get(410512)
								+ user.getLogin()
								+ StringTable.get(387533)
								+ user.getUserId()
								+ StringTable.get(387539));

		return null;
	}


	/**
	 * Check that all permission parameters in the request refer to the given resource.
	 *
	 * @param request    The servlet request
	 * @param resourceId The ID of the resource
	 * @return true if and only if no permission parameter names another resource
	 */
	private boolean requestsOnlyResource(HttpServletRequest request, long resourceId) {
		// This uses the same prefix as updatePermissions, so exactly the groups it would apply are
		// checked.
		String prefix = StringTable.get(410347);
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// A prefixed name whose remainder is not a number throws NumberFormatException instead
			// of returning false.
			if (name.startsWith(prefix)
					&& Long.parseLong(name.substring(prefix.length())) != resourceId)
				return false;
		}
		return true;
	}


	/**
	 * Verify if the super user may edit the permissions of the given user
	 * over the given resource.
	 *
	 * @param superUser    The user who needs to be allowed access
	 * @param editUser     The user whose permissions are edited
	 * @param resourceId   The ID of the resource
	 * @param resourceType The resource type
	 * @return true if and only if the super user may access both the resource and the user
	 */
	private boolean canEditPermissions(
			User superUser,
			User editUser,
			long resourceId,
			int resourceType)
			throws AccessException {

		boolean resourceOkay;

		// Types 3 and 11 check access on the resource ID directly. Type 2 asks SurveyManager, type
		// 4 opens the report and checks its account ID, and every other type uses
		// hasResourceTypeAccess.
		if (resourceType != 3 && resourceType != 11) {
			if (resourceType == 2)
				resourceOkay = SurveyManager.hasPermission(superUser, resourceId, 0);
			else if (resourceType == 4)
				resourceOkay = hasResourceAccess(superUser,
						ReportManager.openReport(superUser, resourceId, 0).getAccountId(), 0);
			else
				// All other resource types
				resourceOkay = hasResourceTypeAccess(superUser, resourceType, resourceId, 0);
		} else
			resourceOkay = hasResourceAccess(superUser, resourceId, 0);

		// Check whether the super user may access the edited user
		boolean userOkay = hasUserAccess(superUser, editUser.getUserId(), 0);

		if (resourceOkay && userOkay)
			return true;
		return false;
	}


	/**
	 * Get the user to show the permissions for.
	 *
	 * @param request        The servlet request
	 * @param _pf            The permission form
	 * @param superUser      The super user
	 * @param isSingleAction True, if and only if showing permissions for a single user
	 * @return The user to edit permissions for, or <code>null</code> if none is found
	 */
	private User getUserToShow(
			HttpServletRequest request,
			PermissionForm _pf,
			User superUser,
			boolean isSingleAction)
			throws SurveyException, BusinessException {

		// The request parameter wins, defaulting to -1. Only positive IDs count, so 0 or a
		// negative value falls through to the form and then to the selected users.
		long userId = Util.getRequestLongValue(request, StringTable.get(73591), -1L);
		if (userId > 0)
			return UserManager.getUser(superUser, userId);

		// Without the single-user flag, only the request parameter is consulted, and null means
		// "use the selected users".
		if (isSingleAction) {

			// Check if the user ID parameter is contained within the form
			userId = _pf.getUserToShowId();
			if (userId > 0)
				return UserManager.getUser(superUser, userId);

			// Otherwise use the first user selected in the request
			ArrayList userlist = getSelectedUsers(request);
			// When several users are selected, only the first one is shown.
			if (userlist.size() > 0)
				return UserManager.getUser(superUser, ((ListItem) userlist.get(0)).getListItemId());
		}

		return null;
	}

	/**
	 * Simple method that creates a list of users from a single user.
	 *
	 * @param user The single user for which to create a pseudo list.
	 */
	private ArrayList createUserList(User user) {
		// The single user is wrapped in a ListItem of ID and login, the same shape
		// getSelectedUsers returns, so later code handles one user and many alike.
		ArrayList list = new ArrayList();
		long userId = user.getUserId();
		String userName = user.getLogin();
		list.add(new ListItem(userId, userName));

		return list;
	}

	/**
	 * Get the selected users from the request attribute, or else from the
	 * request parameters.
	 *
	 * @param request The servlet request
	 * @return The list of selected users
	 */
	private ArrayList getSelectedUsers(HttpServletRequest request) {
		ArrayList userlist = new ArrayList();

		// A list stored as a request attribute by an earlier step takes precedence over the
		// parameters. It is returned as is.
		Object li = request.getAttribute(StringTable.get(408129));
		if (li == null) {
			Enumeration e = request.getParameterNames();
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();

				// Check if this entry has a user value
				if (name.startsWith(StringTable.get(410432))) {
					String labelValue = request.getParameter(name);
					long listItemId = Long.parseLong(name.substring(StringTable.get(408129).length() + 1));
					userlist.add(new ListItem(listItemId, labelValue));
				}
			}
		} else
			userlist = (ArrayList) li;

		return userlist;
	}


	/**
	 * Returns the URL to redirect to when the selection continues on another page.
	 *
	 * @param mapping The Struts action mapping
	 * @param af      The permission action form
	 * @return The URL to redirect to
	 */
	private String getUserSelectionUrl(ActionMapping mapping, PermissionForm af) {
		// The selection URL carries a fixed pair plus the shown user ID and "from", so the
		// selection page can come back to the same context.
		String[][] p
				= new String[][]
				{
						{StringTable.get(256486), StringTable.get(410399)},
						{StringTable.get(73591), af.getUserToShowId() + ""},
						{StringTable.get(407908), af.getFrom() + ""}
				};

		return Util.createUrl(mapping, StringTable.get(410418), p);
	}


	/**
	 * Get the URL to return to after the permissions have been changed,
	 * depending on whether a single user was given.
	 *
	 * @param mapping The Struts action mapping
	 * @param user    The user, or <code>null</code>
	 * @return The URL to return to
	 */
	private String getReturnUrl(ActionMapping mapping, User user) {
		String url = null;
		String[][] p = null;

		// A null user means the multi-user path; only then is the fixed parameter pair used
		// instead of a user ID.
		if (user == null) {
			p
					= new String[][]
					{
							{StringTable.get(256486), StringTable.get(407977)}
					};
			url = Util.createUrl(mapping, StringTable.get(406777), p);
		} else {
			p
					= new String[][]
					{
							{StringTable.get(73591), user.getUserId() + ""}
					};
			url = Util.createUrl(mapping, StringTable.get(406894), p);
		}

		return url;
	}


	/**
	 * Get the ids and permissions from the current request.
	 *
	 * @param request      The HTTP request
	 * @param resourceType The resource type to use when the parameter names none
	 * @return The resource permissions
	 */
	private ArrayList getRequestedPermissions(
			HttpServletRequest request,
			int resourceType) {

		// Each checkbox group yields one ResourcePermissions. The capacity of 10 only sizes the
		// list.
		ArrayList permissions = new ArrayList(10);

		ResourcePermissions rp = null;
		long resourceId = -1;

		Enumeration resources = request.getParameterNames();
		while (resources.hasMoreElements()) {
			String checkBoxName = (String) resources.nextElement();

			if (checkBoxName.startsWith(StringTable.get(410347))) {
				// We have the right type of permission setting
				rp = new ResourcePermissions();

				// Now get the resource ID from the permission
				if (checkBoxName.startsWith(StringTable.get(410353))) {
					resourceId = Long.parseLong(checkBoxName.substring(StringTable.get(410353).length()));
					rp.setResourceType(2);
				} else if (checkBoxName.startsWith(StringTable.get(410365))) {
					resourceId = Long.parseLong(checkBoxName.substring(StringTable.get(410365).length()));
					rp.setResourceType(3);
				} else if (checkBoxName.startsWith(StringTable.get(410377))) {
					resourceId = Long.parseLong(checkBoxName.substring(StringTable.get(410377).length()));
					rp.setResourceType(4);
				} else if (checkBoxName.startsWith(StringTable.get(410389))) {
					resourceId = Long.parseLong(checkBoxName.substring(StringTable.get(410389).length()));
					rp.setResourceType(11);
				} else {
					resourceId = Long.parseLong(checkBoxName.substring(StringTable.get(410347).length()));
					rp.setResourceType(resourceType);
				}

				// The resource ID parsed above is stored on the permissions, together with the
				// type chosen for this name.
				rp.setResourceId(resourceId);

				// Check the permission requests for this particular
				// resource - there can be multiple selections
				String values[] = request.getParameterValues(checkBoxName);
				// This applies the same rule as updatePermissions. For example, {"2","5"} sets 1,
				// 2 and 5, while {"10"} sets only 10.
				for (int i = 0; i < values.length; i++) {
					int perm = Integer.parseInt(values[i]);
					if (perm != 10 && perm > 1)
						rp.setPermission(1);

					rp.setPermission(perm);
				}

				// A group is added even if its values set nothing beyond the type and ID.
				permissions.add(rp);
			}
		}

		return permissions;
	}


	/**
	 * Get the currently applicable submenu list for the given form.
	 *
	 * @param mapping The Struts action mapping to use
	 * @param _pf     The add permissions form
	 * @param user    The user to get the menu list for
	 * @return The menu list for the current selections, empty if none applies
	 */
	private MenuList createSubCrumbs(
			ActionMapping mapping, PermissionForm _pf, User user)
			throws SurveyException, BusinessException, ViewException {

		// An empty list is returned for types other than 3 and 4, or when the relevant ID is 0.
		MenuList menulist = new MenuList();
		MenuList subMenu = null;

		switch (_pf.getResourceType()) {

			case 3:
				// A folder ID of 0 means no folder has been chosen yet, so no menu is built.
				if (_pf.getFolderId() != 0) {
					subMenu = SubMenuFactory.createSubMenu(mapping, user, _pf.getFolderId(),
							1);

					// The factory's entries are copied into a new list, so the returned MenuList
					// is always a fresh object.
					for (int i = 0; i < subMenu.size(); i++)
						menulist.add(subMenu.get(i));
				}
				break;

			case 4:
				// For type 4 the survey ID plays the role the folder ID plays for type 3, with 0
				// again meaning none chosen.
				if (_pf.getSurveyId() != 0) {
					subMenu = SubMenuFactory.createSubMenu(mapping, user, _pf.getSurveyId(),
							2);

					for (int i = 0; i < subMenu.size(); i++)
						menulist.add(subMenu.get(i));
				}
				break;

			default:
				break;
		}

		return menulist;
	}


	/**
	 * Fill the form with the resources to add permissions for.
	 *
	 * @param _pf          The user permission form
	 * @param user         The user
	 * @param resourceType The resource type to get the list items for
	 */
	private void prepareAddForm(
			PermissionForm _pf,
			User user,
			int resourceType)
			throws SurveyException, BusinessException {

		String userLanguage = _pf.getUserLanguage();
		boolean singleAction = _pf.getIsSingleUserAction();
		ArrayList list = null;
		ArrayList items = null;

		// This needs setUsers to have been called with a non-empty list. The first entry is
		// reloaded so the shown ID and login come from the stored user.
		if (singleAction) {
			User cuser = UserManager.getUser(user, ((ListItem) _pf.getUsers().get(0)).getListItemId());
			_pf.setUserToShowId(cuser.getUserId());
			_pf.setUserToShowName(cuser.getLogin());
		}

		_pf.setIsSingleUserAction(singleAction);
		// The confirm-exit message is localised with the form's language.
		_pf.setConfirmExit(true);
		_pf.setConfirmExitMsg(Utilities.getText(StringTable.get(410207), userLanguage));

		switch (resourceType) {

			// Types 0 and 8 build no table; for type 0 a super admin never reaches here, because
			// of the redirect in viewContinueAddPermissions.
			case 0:
			case 8:
				break;

			// Type 1 is built only for super admins and offers a single access type with ID 10,
			// the value the checkbox rule exempts from also setting permission 1.
			case 1:
				if (isSuperAdmin(user)) {
					list = UserManager.getListItems(user);
					items = new ArrayList(1);
					items.add(new ListItem(10L, Utilities.getText(StringTable.get(387444), userLanguage)));
					setResourceTable(user, _pf, resourceType, list, items);
				}
				break;

			// Type 3 builds three tables for the selected folder instead of one.
			case 3:
				prepareFolderForm(_pf, user, resourceType);
				break;

			case 4:
				// The survey resources come from the form's survey ID, the same ID createSubCrumbs
				// uses for type 4.
				list = AdminUtil.getSurveyResources(user, _pf.getSurveyId());
				setResourceTable(user, _pf, resourceType, list, AdminUtil.getDefaultAccessTypes(userLanguage));
				break;

			case 5:
				list = SurveyResourceService.getInstance().getQuotaList(user, 0);
				setResourceTable(user, _pf, resourceType, list, AdminUtil.getDefaultAccessTypes(userLanguage));
				break;

			case 6:
				list = SurveyResourceService.getInstance().getReportList(user, 1);
				setResourceTable(user, _pf, resourceType, list, AdminUtil.getDefaultAccessTypes(userLanguage));
				break;

			case 7:
				list = SurveyResourceService.getInstance().getResultList(user, 1);
				setResourceTable(user, _pf, resourceType, list, AdminUtil.getDefaultAccessTypes(userLanguage));
				break;

			case 9:
				list = SurveyResourceService.getInstance().getUserList(user, 1);
				setResourceTable(user, _pf, resourceType, list, AdminUtil.getDefaultAccessTypes(userLanguage));
				break;

			case 10:
				list = SurveyResourceService.getInstance().getClassificationValueList(user, 0);
				setResourceTable(user, _pf, resourceType, list, AdminUtil.getDefaultAccessTypes(userLanguage));
				break;

			// An unknown type only logs a warning and leaves the form's tables as they were.
			default:
				logger.warn(StringTable.get(410274)
						+ resourceType);
				break;
		}
	}


	/**
	 * Fill the form with the permissions of the shown user over one resource.
	 */
	private void prepareEditForm(
			PermissionForm _pf,
			User superUser,
			long listItemId,
			int resourceType)
			throws SurveyException,
			BusinessException {

		// Determine the access types of the resource and their explanations
		ArrayList resourceAccessTypes = AdminUtil.getResourceAccessTypes(listItemId, resourceType, _pf.getUserLanguage());
		_pf.setPermissionExplanations(AdminUtil.createPermissionExplanations(resourceAccessTypes, _pf.getUserLanguage()));

		// Get the resource permission selection list which will be shown
		String arrayAccessTypesNames[] = AdminUtil.getAccessTypeNames(resourceAccessTypes);
		String arrayAccessTypesValues[] = AdminUtil.getAccessTypeValues(resourceAccessTypes);

		_pf.setAccessTypesNames(arrayAccessTypesNames);
		_pf.setAccessTypesValues(arrayAccessTypesValues);

		// The table has one row: the resource ID with its name looked up by type and ID.
		ArrayList items = new ArrayList(1);
		items.add(new ListItem(listItemId, LookupCache.lookup(resourceType, listItemId)));

		// Unlike the add tables, which pass null, this table is built for the shown user, reloaded
		// by the ID on the form.
		_pf.setResourceList(
				ResourceTableFactory.createResourceTable(
						superUser,
						UserManager.getUser(superUser, _pf.getUserToShowId()),
						listItemId,
						resourceType,
						items,
						resourceAccessTypes));

		// editPermission reads the type and ID back from the submitted form, so they must be
		// stored here.
		_pf.setResourceType(resourceType);
		_pf.setResourceId(listItemId);

		String userLanguage = _pf.getUserLanguage();
		_pf.setConfirmExit(true);
		_pf.setConfirmExitMsg(Utilities.getText(StringTable.get(410207), userLanguage));
		_pf.setNoSelectedPermMessage(Utilities.getText(StringTable.get(410245), userLanguage));
		// The edit view always handles a single user, whatever the flag was before.
		_pf.setIsSingleUserAction(true);
	}


	/**
	 * Fill the form with the three resource lists (types 2, 3 and 11) of the
	 * selected folder.
	 */
	private void prepareFolderForm(
			PermissionForm _pf,
			User user,
			int resourceType)
			throws BusinessException,
			SurveyException {

		TableBean plist2 = null;
		TableBean plist3 = null;
		ArrayList resourceAccessTypes = null;

		// Each of the three tables has its own access-type names and values, set through the
		// plain, "2" and "3" setters.
		long folderId = _pf.getFolderId();
		String userLanguage = _pf.getUserLanguage();

		// First resource list (type 2)
		resourceAccessTypes = AdminUtil.getTypeAccessTypes(2, userLanguage);
		_pf.setAccessTypesNames(AdminUtil.getAccessTypeNames(resourceAccessTypes));
		_pf.setAccessTypesValues(AdminUtil.getAccessTypeValues(resourceAccessTypes));
		TableBean plist1 =
				ResourceTableFactory.createResourceTable(
						user,
						null,
						folderId,
						2,
						AdminUtil.getSubFolders(user, folderId),
						resourceAccessTypes);
		_pf.setResourceList(plist1);
		// Whether each table has rows decides which explanations are shown at the end.
		boolean surveyFolders = plist1.size() > 0;

		// Second resource list (type 3)
		resourceAccessTypes = AdminUtil.getTypeAccessTypes(3, userLanguage);
		_pf.setAccessTypesNames2(AdminUtil.getAccessTypeNames(resourceAccessTypes));
		_pf.setAccessTypesValues2(AdminUtil.getAccessTypeValues(resourceAccessTypes));
		plist2 =
				ResourceTableFactory.createResourceTable(
						user,
						null,
						folderId,
						3,
						AdminUtil.getFolderResources(user, folderId, 0),
						resourceAccessTypes);
		_pf.setResourceList2(plist2);
		boolean surveys = plist2.size() > 0;

		// Third resource list (type 11)
		resourceAccessTypes = AdminUtil.getTypeAccessTypes(11, userLanguage);
		_pf.setAccessTypesNames3(AdminUtil.getAccessTypeNames(resourceAccessTypes));
		_pf.setAccessTypesValues3(AdminUtil.getAccessTypeValues(resourceAccessTypes));
		plist3 =
				ResourceTableFactory.createResourceTable(
						user,
						null,
						folderId,
						11,
						AdminUtil.getFolderResources(user, folderId, 2),
						resourceAccessTypes);
		_pf.setResourceList3(plist3);
		boolean reports = plist3.size() > 0;

		_pf.setFolderId(folderId);


		// The explanations depend on which of the lists have entries
		_pf.setPermissionExplanations(AdminUtil.createFolderExplanations(surveyFolders, surveys, reports, userLanguage));
	}


	/**
	 * Builds the single resource table for add-form types other than 3, with a null user and
	 * resource ID 0, and sets the names, values and explanations from the same access types.
	 */
	private void setResourceTable(
			User user,
			PermissionForm _pf,
			int resourceType,
			ArrayList objectList,
			ArrayList resourceAccessTypes)
			throws SurveyException {

		// Insert the explanations and selection lists
		_pf.setAccessTypesValues(AdminUtil.getAccessTypeValues(resourceAccessTypes));
		_pf.setAccessTypesNames(AdminUtil.getAccessTypeNames(resourceAccessTypes));

		// Construct the actual resource table
		_pf.setResourceList(ResourceTableFactory.createResourceTable(
				user,
				null,
				0L,
				resourceType,
				objectList,
				resourceAccessTypes));
		_pf.setPermissionExplanations(AdminUtil.createPermissionExplanations(resourceAccessTypes, _pf.getUserLanguage()));
	}
}
