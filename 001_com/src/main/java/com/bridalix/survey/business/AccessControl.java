package com.bridalix.survey.business;

import com.bridalix.survey.plugin.interfaces.IUserFeatureAccess;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

import strings.StringTable;

/**
 *<P>Business Logic class</P>
 */
public class AccessControl {
	/**
	 * The interface name serves as the key for looking up registered plugins.
	 */
	private static final String FEATURE_ACCESS_CLASS = IUserFeatureAccess.class.getName();
	/**
	 *<P>Checks if a <code>user</code> has a certain <code>permission
	 * type</code> to a <code>resourceId</code> of a <code>resourceType</code>.
	 * </P>
	 */
	public static boolean hasPermission(User user, int resourceType, long resourceId, int permissionType) {

		if (user == null) {
			return false;
		}

		// This must come after the null check, because isAdmin calls a method on user.
		if (isAdmin(user)) {
			return true;
		}

		// the survey folder with id -2 grants read and add-survey access to all
		if (resourceId == -2 && resourceType == ResourcePermissions.RESOURCE_SURVEYFOLDER
				&& (permissionType == ResourcePermissions.ACCESSTYPE_READ || permissionType == ResourcePermissions.ACCESSTYPE_SURVEYGROUP_ADDSURVEY)) {
			return true;
		}

		ResourcePermissions permissions = user.getResourcePermissions(resourceType, resourceId);

		// if permissions is null, access is denied.
		if (permissions == null) {
			return false;
		}

		// if access type is ACCESSTYPE_ADMIN, access is granted.
		if (permissions.getPermission(ResourcePermissions.ACCESSTYPE_ADMIN)) {
			return true;
		}

		// if permissions granted, access is granted
		else if (permissions.getPermission(permissionType)) {
			return true;
		}

		else {
			return false;
		}
	}

	/**
	 *<P>Checks if a <code>user</code> has a certain permission type to a
	 * resourceId of a resourceType.</P>
	 *<P></P>
	 *@throws SurveyException if access is denied.
	 */
	public static void requirePermission(User user, int resourceType, long resourceId, int permissionType)
			throws SurveyException {

		if (!hasPermission(user, resourceType, resourceId, permissionType)) {
			throw new SurveyException();
		}
	}

	/**
	 *<P>Checks if a user has admin privilege.</P>
	 *<P></P>
	 *@throws SurveyException if user does not have admin privilege.
	 */
	public static void requireAdmin(User user) throws SurveyException {

		if (!isAdmin(user)) {
			throw new SurveyException();
		}
	}

	/**
	 *<P>Checks if a user object is admin user.</P>
	 */
	public static boolean isAdmin(User user) {

		// Any entry for RESOURCE_ALL with id 0 makes the user an admin, whatever bits it holds. A
		// null user throws NullPointerException, including when called from requireAdmin.
		if (user.getResourcePermissions(ResourcePermissions.RESOURCE_ALL, 0) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *<P>Checks if current user has yet logged in.</P>
	 *<P></P>
	 *@throws SurveyException if user has not logged in.
	 */
	public static void requireLogin(HttpSession session) throws SurveyException {

		// Only checks that the session attribute is present.
		if ((User) session.getAttribute(StringTable.get(207475)) == null) {
			throw new SurveyException();
		}
	}

	/**
	 *<P>Get user's resource ids.</P>
	 */
	public static ArrayList getResourceIds(User user, int resourceType, int permissionType) {

		// Question library access is decided by survey permissions.
		if (resourceType == ResourcePermissions.RESOURCE_QUESTION_LIBRARY) {
			resourceType = ResourcePermissions.RESOURCE_SURVEY;
		}

		ArrayList resourcePermissions = user.getResourcePermissionsList();
		ArrayList resourceIds = new ArrayList(5);
		// Ids come back as Long, in the order of the user's list. If the user has no matching
		// entries, the list is empty.
		for (int index = 0; index < resourcePermissions.size(); index++) {
			ResourcePermissions permissions = (ResourcePermissions) resourcePermissions.get(index);
			if (permissions.getResourceType() == resourceType) {
				if (permissions.getPermission(ResourcePermissions.ACCESSTYPE_ADMIN)
						|| permissions.getPermission(permissionType)) {
					resourceIds.add(new Long(permissions.getResourceId()));
				}
			}
		}
		return resourceIds;
	}

	public static void removeResourcePermissions(User user, int resourceType, long resourceId) {
		ResourcePermissions r = user.getResourcePermissions(resourceType, resourceId);
		// Does nothing when the user has no entry for this resource.
		if (r != null) {
			user.deleteResourcePermissions(r.getResourcePermissionsId());
		}
	}
	
	public static boolean hasFeatureAccess(User user, int accessToken) {
		ArrayList featureAccessHandlers = com.bridalix.survey.plugin.PluginRegistry.getPluginsFor(FEATURE_ACCESS_CLASS);
		// If no feature access plugin is registered, every feature is granted.
		if (featureAccessHandlers == null || featureAccessHandlers.size() == 0) {
			//means, simply grant access
			return true;
		}
		// Only the first registered handler is asked.
		IUserFeatureAccess access = (IUserFeatureAccess) featureAccessHandlers.get(0);
		if (access == null) { //short circuit
			return true;
		}
		
		return access.hasFeatureAccess(new com.bridalix.survey.plugin.api.User(user), accessToken);
	}
 
}
