package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionRules;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ICreateUserLimit;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionUser;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * System Admin Pages : User Management
 * 
 * <p>
 * This class defines the actions for managing users, including viewing and
 * editing user profiles, creating new users, viewing group memberships, and
 * applying form changes. It handles both regular and administrative views for
 * user management.
 * </p>
 * 
 */
public class UserAction extends AdminViewDispatchAction {

    /** Logger instance for this class. */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.user.UserAction");

    /**
     * Screen names double as forward names, and with a "_do" suffix they form the redirect URLs.
     */
    public static final String USER_SCREEN = "user";

    public static final String ADD_USER_SCREEN = "userAdd";

    public static final String MEMBERSHIP_SCREEN = "membership";

    public static final String USER_PROFILE_SCREEN = "userProfile";

    public static final String USER_ADMIN_SCREEN = "userAdmin";

    private static final int defaultLevel = 1;

    /**
     * Loads and displays a user's profile for viewing or editing.
     * 
     * <p>
     * Retrieves user information from the User Manager and populates the form.
     * Redirects to "No Access" screen if the user lacks permission.
     * </p>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The ActionForm containing user data
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @return An ActionForward instance describing where to go next
     */
    public ActionForward viewEditUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        UserForm userForm = (UserForm) form;
        ActionMessages messages = new ActionMessages();
        User2 currentUser = ActionUtil.getUser(request);
        // A missing or non-positive userId resolves to the current user reloaded by id, so the
        // page then counts as the user's own profile.
        User2 user = resolveTargetUser(request, userForm, currentUser);
        // Compares ids rather than objects, because the resolved user may be a fresh copy of the
        // current user.
        boolean isOwnProject = (user.getUserId() == currentUser.getUserId());

        // other users' profiles need the edit user feature
        if (!isOwnProject && !AccessControl.hasPluginFeatureAccess(currentUser, 52)) {
            log.info(getLogStartText(currentUser) + "does not have edit user feature access");
            return prepareNoAccessPage(mapping, request, response, userForm);
        } else if (hasUserAccess(currentUser, user.getUserId(), 2)) {
            // Even the own profile must pass hasUserAccess; failing it ends on the no-access page
            // without populating the form.
            userForm.setAction("viewEditUser");
            populateForm(userForm, user, currentUser);
            userForm.setConfirmExit(true);
            if (isOwnProject) {
                log.info(getLogStartText(currentUser) + "goes to his/her profile- screen.");
            } else {
                log.info(getLogStartText(currentUser) + "goes to 'user profile'- screen for user '" + user.getLogin()
                        + "' (id " + user.getUserId() + ").");
            }
        } else {
            return prepareNoAccessPage(mapping, request, response, userForm);
        }

        // The edit layout reads userId and login from the form, so it must run after populateForm
        // has filled them.
        populateSuperForm(mapping, userForm, request, response, -1);
        return prepareForward(mapping, request, USER_SCREEN, messages, null);
    }

    /**
     * Displays the page for creating a new user account.
     * 
     * <p>
     * This method handles the following logic:
     * </p>
     * <ul>
     * <li>Verify create user feature access - if no access, goto "No Access" screen</li>
     * <li>Verify max users limit reached - if yes goto "Max users limit
     * reached" screen</li>
     * <li>Verify if the user has an user group - if no goto "No access"
     * screen</li>
     * <li>Display the add user-screen</li>
     * </ul>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The ActionForm containing new user data
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @return An ActionForward instance describing where to go next
     */
    public ActionForward viewAddUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        UserForm userForm = (UserForm) form;
        User2 currentUser = ActionUtil.getUser(request);

        if (!AccessControl.hasPluginFeatureAccess(currentUser, 51)) {
            log.info(getLogStartText(currentUser) + "does not have create user feature access");
            return prepareNoAccessPage(mapping, request, response, userForm);
        }
        // check if you reach max users limit
        int totalUsers = UserManager.getTotalUserCount();
        // Uses >=, so the page is refused once the count equals the limit: with a maximum of 100
        // and 100 existing users, no 101st user can be started.
        if (totalUsers >= SystemGlobals.getMaxUsers()) {
            ActionMessages messages = new ActionMessages();
            addMessage(messages, "userWarnings", "userAdmin.error.maxUsersReached", SystemGlobals.getMaxUsers() + "");
            saveMessages(request, messages);

            return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);
        }

        // ask the plugins if there are user limits
        ArrayList<?> createUserLimitPlugins = PluginManager
                .getPluginsByInterface(ICreateUserLimit.class.getName());
        // The first plugin that reports the limit stops the loop; with no plugins registered only
        // the global limit applies.
        for (int i = 0; i < createUserLimitPlugins.size(); i++) {
            ICreateUserLimit plugin = (ICreateUserLimit) createUserLimitPlugins.get(i);
            if (plugin.isMaxUsersReached(currentUser.getUserId())) {
                log.info(getLogStartText(currentUser) + "does not have create user access");
                return prepareNoAccessPage(mapping, request, response, userForm);
            }
        }

        // A user who belongs to no user group cannot create users, since the new user could not be
        // placed in any group.
        if (!UserManager.hasUserGroups(currentUser)) {
            return prepareNoAccessPage(mapping, request, response, userForm);
        }

        // A form that already carries a group list keeps it and the language already on it, so a
        // redisplay does not reset the language choice.
        if (userForm.getGroupList() == null) {
            userForm.setGroupList(UserManager.getUserGroups(currentUser));
            userForm.setLanguage(SystemGlobals.getLanguage());
        }

        userForm.setSuperUser(isSuperUser(currentUser));
        userForm.setShowCreateLib(true);

        userForm.setConfirmExit(true);
        // A new user's timezone defaults to the creator's own timezone preference.
        userForm.setTimezone(currentUser.getPreferences().getAttribute("timezone"));
        userForm.setTimezones(Util.getTimeZones(currentUser));
        userForm.setConfirmExit(true);

        // The label for the "no group" choice is looked up in the form's user language.
        userForm.setNoGroupChoiceLabel(Utilities.getMessage("userGroup.noGroupChoice", userForm.getUserLanguage()));

        log.info(getLogStartText(currentUser) + "goes to 'create new user'- screen.");

        populateSuperForm(mapping, userForm, request, response, -2);
        return prepareForward(mapping, request, ADD_USER_SCREEN);
    }

    /**
     * Displays the membership page for viewing a user's group memberships.
     * 
     * <p>
     * Shows all groups the specified user belongs to.
     * </p>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The ActionForm containing user data
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @return An ActionForward instance describing where to go next
     */
    public ActionForward viewMembership(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        UserForm userForm = (UserForm) form;
        User2 currentUser = ActionUtil.getUser(request);
        // A userId request parameter takes precedence over the id held on the form.
        long userId = Util.getRequestLongValue(request, "userId", userForm.getUserId());

        if (!AccessControl.hasPluginFeatureAccess(currentUser, 53)) {
            log.info(getLogStartText(currentUser) + "does not have view user feature access");
            return prepareNoAccessPage(mapping, request, response, userForm);
        } else if (hasUserAccess(currentUser, userId, 2)) {
            ArrayList<?> memberships = UserManager.getMemberships(userId);
            ArrayList<Object> memberList = new ArrayList<Object>(memberships.size());
            for (int i = 0; i < memberships.size(); i++) {
                // Each membership entry is cast to Long and resolved to a display name; the list
                // keeps the order returned by getMemberships.
                memberList.add(ResourceNameManager.getResourceName(1, (Long) memberships.get(i)));
            }
            userForm.setGroupList(memberList);
            userForm.setUserId(userId);
            // The login shown comes from the request parameter, not from the stored user, so a
            // missing parameter leaves it null in the title and the log.
            userForm.setUserLogin(request.getParameter("login"));
            userForm.setFrom(Util.getRequestIntValue(request, "from", 0));

            log.info(getLogStartText(currentUser) + "is viewing membership for user '" + userForm.getUserLogin()
                    + "' (id " + userId + ")");
        } else {
            return prepareNoAccessPage(mapping, request, response, userForm);
        }

        populateSuperForm(mapping, userForm, request, response, 1);
        return prepareForward(mapping, request, MEMBERSHIP_SCREEN);
    }

    /**
     * Performs the addUser operation after validating and creating the user.
     * 
     * This method handles the following logic:
     * <ul>
     * <li>Verify create user feature access - if no access, goto "No Access" screen</li>
     * <li>Verify max users limit reached - if yes goto "Max reached" screen</li>
     * <li>Verify if the user can manage the chosen user group - if no goto "No Access" screen</li>
     * <li>Try validating form fields - if failed go back to edit user-screen 
     *     with error messages/highlighted fields that failed validation</li>
     * <li>Check if the user provided any password - if yes validate them - 
     *     if fail go back to edit user-screen with error messages</li>
     * <li>Insert the user in the UserManager and any additional information saved on the form</li>
     * </ul>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance, specific to
     *            the method requested.
     * @param form
     *            The ActionForm representing form data
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @return An ActionForward instance describing where to go next
     */
    public ActionForward addUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        UserForm userForm = (UserForm) form;
        boolean passwordChanged = false;
        User2 currentUser = ActionUtil.getUser(request);

        if (!AccessControl.hasPluginFeatureAccess(currentUser, 51)) {
            log.info(getLogStartText(currentUser) + "does not have create user feature access");
            return prepareNoAccessPage(mapping, request, response, userForm);
        }

        // check if you reach max users limit
        int totalUsers = UserManager.getTotalUserCount();
        // The limit and plugin checks are repeated from viewAddUser because a create request can
        // be posted without passing through that page.
        if (totalUsers >= SystemGlobals.getMaxUsers()) {
            ActionMessages messages = new ActionMessages();
            addMessage(messages, "userWarnings", "userAdmin.error.maxUsersReached", SystemGlobals.getMaxUsers() + "");
            saveMessages(request, messages);

            return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm) form);
        }

        // ask the plugins if there are user limits
        ArrayList<?> createUserLimitPlugins = PluginManager
                .getPluginsByInterface(ICreateUserLimit.class.getName());
        for (int i = 0; i < createUserLimitPlugins.size(); i++) {
            ICreateUserLimit plugin = (ICreateUserLimit) createUserLimitPlugins.get(i);
            if (plugin.isMaxUsersReached(currentUser.getUserId())) {
                log.info(getLogStartText(currentUser) + "does not have create user access");
                return prepareNoAccessPage(mapping, request, response, userForm);
            }
        }

        if (!AccessControl.hasPluginFeatureAccess(currentUser, 51)) {
            log.info(getLogStartText(currentUser) + "does not have create user feature access");
            return prepareNoAccessPage(mapping, request, response, userForm);
        }

        // check if the logged in user can manage the chosen group
        if (!UserManager.canManageGroup(currentUser, userForm.getUserGroup())) {
            return prepareNoAccessPage(mapping, request, response, userForm);
        }

        // validate the main entry form
        ActionMessages messages = validateUserForm(userForm, currentUser);
        if (fieldErrorsExist(messages)) {
            // move all data needed on the add user screen
            restoreForm(userForm, currentUser, 0);
            populateSuperForm(mapping, userForm, request, response, -2);
            return prepareForward(mapping, request, ADD_USER_SCREEN, null, messages);
        }

        // validate the password
        // password is mandatory when created
        if (!Utilities.isNullOrEmpty(userForm.getPassword())) {
            // A null user skips the history and current-password checks, which only make sense for
            // an existing account.
            messages = validatePassword(userForm, null);
            if (fieldErrorsExist(messages)) {
                // move all data needed on the add user screen
                restoreForm(userForm, currentUser, 0);
                populateSuperForm(mapping, userForm, request, response, -2);
                return prepareForward(mapping, request, ADD_USER_SCREEN, null, messages);
            }
            passwordChanged = true;
        }

        // create the new User object and update the passed data
        User2 user = new User2();
        // Login is set only here; applyFormToUser never touches it, so editUser cannot change a
        // login.
        user.setLogin(userForm.getUserLogin());
        applyFormToUser(user, userForm, passwordChanged);

        // grant the default core resource permission
        grantDefaultPermission(user);
        UserManager.createUser(currentUser, user);

        // adding this user to the chosen user group
        long groupId = userForm.getUserGroup();
        if (groupId > 0) {
            UserManager.addGroupMember(currentUser, groupId, user.getUserId());
        }

        log.info(getLogStartText(currentUser) + "has created user '" + user.getLogin() + "' (id " + user.getUserId()
                + ").");
        // Clears the form so the next add starts empty instead of showing this user's values.
        userForm.clear();

        // Redirects after the post so a browser refresh does not create the user a second time.
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping,
                USER_ADMIN_SCREEN + "_do", (String[][]) null));

    }

    /**
     * Performs the editUser operation after validating and saving changes.
     * 
     * <p>
     * This method handles the following logic:
     * </p>
     * <ul>
     * <li>Verify edit user access - if no access, goto "No Access" screen</li>
     * <li>Try validating form fields - if failed go back to edit user-screen
     * with error messages/highlighted fields that failed validation</li>
     * <li>Check if the user provided any password - if yes validate them - if
     * fail go back to edit user-screen with error messages</li>
     * <li>If edit own profile - changes updated</li>
     * <li>If edit other users profile - changes updated</li>
     * </ul>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance, specific to
     *            the method requested.
     * @param form
     *            The ActionForm containing updated user data
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @return An ActionForward instance describing where to go next
     */
    public ActionForward editUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        UserForm userForm = (UserForm) form;
        boolean passwordChanged = false;
        User2 currentUser = ActionUtil.getUser(request);
        // A userId request parameter takes precedence over the id held on the form.
        long userId = Util.getRequestLongValue(request, "userId", userForm.getUserId());
        boolean isOwnProject = (userId == currentUser.getUserId());

        // users without the edit user feature only edit their own profiles
        if (!isOwnProject && !AccessControl.hasPluginFeatureAccess(currentUser, 52)) {
            log.info(getLogStartText(currentUser) + "does not have edit user feature access");
            return prepareNoAccessPage(mapping, request, response, userForm);
        } else if (!hasUserAccess(currentUser, userId, 2)) {
            return prepareNoAccessPage(mapping, request, response, userForm);
        }
        // On edit only the email and password are checked; an invalid email is caught before the
        // target user is loaded.
        if (!Utilities.isNullOrEmpty(userForm.getEmail()) && !Utilities.isValidEmail(userForm.getEmail())) {
            ActionMessages emailMessages = new ActionMessages();
            addFieldError(emailMessages, "global.email.invalid", "email");

            // put back all things
            restoreForm(userForm, currentUser, userId);
            populateSuperForm(mapping, userForm, request, response, -1);
            return prepareForward(mapping, request, USER_SCREEN, null, emailMessages);
        }

        // For the own profile this is the logged-in User2 instance itself, so applyFormToUser
        // below edits that instance in place before updateThisUser is called.
        User2 user = getTargetUser(userForm, currentUser, userId);

        // validate the password
        // passwords in edit mode is not mandatory
        if (!Utilities.isNullOrEmpty(userForm.getPassword())) {
            // Passing the target user enables the history and current-password reuse checks.
            ActionMessages passwordMessages = validatePassword(userForm, user);
            if (fieldErrorsExist(passwordMessages)) {
                // put back all things
                restoreForm(userForm, currentUser, userId);
                populateSuperForm(mapping, userForm, request, response, -1);
                return prepareForward(mapping, request, USER_SCREEN, null, passwordMessages);
            }
            passwordChanged = true;
        }

        // The list offset is kept on the form and sent back on the redirect, so the admin returns
        // to the same position in the user list.
        int from = Util.getRequestIntValue(request, "from", 0);
        userForm.setFrom(from);

        applyFormToUser(user, userForm, passwordChanged);

        // edit your own profile - session and locale are updated
        if (userId == currentUser.getUserId()) {

            UserManager.updateThisUser(user);
            String lang = userForm.getLanguage();
            if (!Utilities.isNullOrEmpty(lang)) {
                // The language code becomes the session locale, for example "de" gives new
                // Locale("de"), so the UI switches language right after saving.
                setLocale(request, new Locale(lang));
            }
            // The session attribute is replaced with the updated object so later requests see the
            // new profile.
            request.getSession().setAttribute("USER", user);
            log.info(getLogStartText(currentUser) + " has updated his/her profile.");

            return prepareRedirect(mapping, request, "confirm_do", buildConfirmParams(mapping));
        } // edit others users profile

        else {

            // Other users are saved through updateUser with the current user as the acting user,
            // unlike the own-profile path.
            UserManager.updateUser(currentUser, user, false, 0);

            userForm.clear();
            log.info(getLogStartText(currentUser) + "has updated user '" + user.getLogin() + "' (id " + user.getUserId()
                    + ").");

            return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, USER_ADMIN_SCREEN
                    + "_do", new String[][] { { "from", from + "" } }));
        }
    }

    /**
     * Default action handler that delegates to viewEditUser.
     * 
     * <p>
     * This method is called when the dispatch parameter is missing, providing
     * a fallback to view the user profile.
     * </p>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The ActionForm containing user data
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @return An ActionForward instance describing where to go next
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        return viewEditUser(mapping, form, request, response);
    }

    /**
     * Populates the super form with context, navigation, and breadcrumb data.
     * 
     * <p>
     * Sets up the contextual guide, crumbs, action menu, and page attributes
     * based on the current screen mode (add, membership, or edit).
     * </p>
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The AdminActionForm being populated
     * @param request
     *            The HTTP request we are processing
     * @param screenNo
     *            The screen mode: -2 for Add User, -1 for Edit User, 1 for
     *            Membership
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
            HttpServletResponse response, int screenNo) {

        UserForm userForm = (UserForm) form;
        User2 currentUser = ActionUtil.getUser(request);
        long currentUserId = currentUser.getUserId();
        long userId = userForm.getUserId();
        // The context guide receives these empty params; the edit branch swaps in userId and from
        // only afterwards, and only the action menu gets them.
        String[][] params = new String[][] {};

        // Any screen number other than -2, -1 or 1 leaves the form untouched.
        switch (screenNo) {
        case -2:
            // ADD USER
            setContextGuide(mapping, form, request, "userAdd", params);
            setCrumbs(mapping, form, request, userId, 3, 1);
            setActionMenu(mapping, form, request, getUserListScreen(currentUser), params);
            setPageAttributes(form, "images/big/user_add_48_48.png", "userForm.createTitle", "");
            break;

        case -1:
            // USER

            setCrumbs(mapping, form, request, userId, 3, 2);
            setPageAttributes(form, "images/big/user_48_48.png", "userForm.title", userForm.getUserLogin());

            // The title starts empty but both branches below replace it before the recent item is
            // built.
            String page = "";
            String baseUrl = "user_do";
            String[][] recentItemParams = new String[][] { { "userId", userId + "" } };
            String recentItemTitle = page;

            // own profile
            if (currentUserId == userId) {
                setContextGuide(mapping, form, request, "userOwn", params);
                // The own-profile menu always starts the list offset at 0.
                params = new String[][] { { "userId", userForm.getUserId() + "" }, { "from", "" + 0 } };
                recentItemTitle = Utilities.getMessage("userForm.mySettingsTitle", userForm.getUserLanguage());

                setActionMenu(mapping, form, request, USER_PROFILE_SCREEN, params);

            }
            // not own profile
            else {
                setContextGuide(mapping, form, request, "userUser", params);
                recentItemTitle = userForm.getUserLogin();
                // Other users' menus keep the offset they were reached from.
                params = new String[][] { { "userId", userForm.getUserId() + "" },
                        { "from", "" + userForm.getFrom() } };

                setActionMenu(mapping, form, request, getUserScreen(currentUser), params);
            }

            // plugIn menu items
            addPluginMenuItems(request, response, userForm, IPageActionUser.class.getName());

            MenuListItem recentItem = Util.createRecentItem(mapping, request,
                    "images/medium/box_content/user_16_16.gif", recentItemTitle, baseUrl, recentItemParams);

            recentItem.setResourceId(userId);
            recentItem.setResourceType(12);
            setRecentItem(request, recentItem);

            break;

        case 1:
            // MEMBERSHIP

            setContextGuide(mapping, form, request, "userMembership", params);
            setCrumbs(mapping, form, request, userId, 3, 2);
            setActionMenu(mapping, form, request, getUserListScreen(currentUser), params);
            setPageAttributes(form, "images/big/user_group_48_48.png", "userForm.membership", userForm.getUserLogin());
            break;
        }
    }

    /**
     * Grants the default core resource permission to a new user.
     * 
     * @param user
     *            The User2 object to grant permissions to
     */
    private void grantDefaultPermission(User2 user) {

        ResourcePermissions permission = new ResourcePermissions();

        permission.setResourceType(2);
        permission.addPermission(1);
        // The default permission sits on resource id -1, while the library permission uses a
        // separate entry with id -2 of the same type.
        permission.setResourceId(-1L);
        user.insertResource(permission);
    }

    /**
     * Builds confirmation message parameters for user edit success.
     * 
     * <p>
     * Creates the parameter array used to display a success confirmation
     * message after updating user information.
     * </p>
     * 
     * @param mapping
     *            The ActionMapping used to construct URLs
     * @return A 2D array containing confirmation message parameters
     */
    private String[][] buildConfirmParams(ActionMapping mapping) {

        String url = Util.createUrl(mapping, USER_SCREEN + "_do", (String[][]) null);
        return new String[][] { { "confirmOkUrl", url }, { "confirmMessageKey", "userForm.confirmSave.message" },
                { "confirmType", "infoChangesSaved" } };
    }

    /**
     * Applies form data to a User2 object.
     * 
     * <p>
     * Transfers user information from the form to the user object, including
     * profile details, preferences, library permissions, and password if
     * changed.
     * </p>
     * 
     * @param user
     *            The User2 object to update
     * @param form
     *            The UserForm containing the data to apply
     * @param passwordChanged
     *            Whether the user's password was changed
     */
    private void applyFormToUser(User2 user, UserForm form, boolean passwordChanged) {

        // These fields are copied on every call, so the form values replace stored ones even when
        // the form field is empty.
        user.setUserName(form.getUserName());
        user.getPreferences().setEmail(form.getEmail());
        user.getPreferences().setLanguage(form.getLanguage());
        user.getPreferences().setMemo(form.getMemo());
        user.getPreferences().setAttribute("timezone", form.getTimezone());

        // super user cant have library permissions
        if (!AccessControl.isSuperUser(user)) {
            updateLibraryPermission(user, form.getCanCreateLibrary());
        }

        if (passwordChanged) {
            // Resetting the login count clears the lock that populateForm reports once loginCount
            // reaches maxAttempts, so setting a new password also unlocks the account.
            user.setLoginCount(0); // reset
            // The history entry is added before setPassword, so the password being replaced is the
            // one recorded.
            user.addPasswordToHistory();
            user.setPassword(PasswordEncrypter.encrypt(form.getPassword()));
            // Stored as milliseconds since the epoch, written as a decimal string.
            user.getPreferences().setAttribute("passwordLastUpdated",
                    System.currentTimeMillis() + "");
        }
    }

    /**
     * Gets the appropriate user screen based on user privileges.
     * 
     * <p>
     * Returns USER_ADMIN_SCREEN for super users or USER_SCREEN for regular
     * users.
     * </p>
     * 
     * @param currentUser
     *            The User2 object currently logged in
     * @return The name of the screen to display
     */
    private String getUserScreen(User2 currentUser) {

        // currently logged in User
        if (isSuperUser(currentUser)) {
            return USER_ADMIN_SCREEN;
        } else {
            return USER_SCREEN;
        }
    }

    /**
     * Gets the appropriate user list screen based on user privileges.
     * 
     * <p>
     * Returns the admin or regular user list screen depending on the current
     * user's privileges.
     * </p>
     * 
     * @param currentUser
     *            The User2 object currently logged in
     * @return The name of the screen to display
     */
    private String getUserListScreen(User2 currentUser) {

        // currently logged in User
        if (isSuperUser(currentUser)) {
            return "userListAdmin";
        } else {
            return "userList";
        }
    }

    /**
     * Retrieves the target user object for editing operations.
     * 
     * <p>
     * Returns the current user if targeting their own profile, retrieves another
     * user by ID if the identifier is valid, or creates a new User2 instance if
     * no ID is provided.
     * </p>
     * 
     * @param form
     *            The UserForm containing the user identifier
     * @param currentUser
     *            The User2 object currently logged in
     * @param userId
     *            The user ID to retrieve, or 0 to create new
     * @return The target User2 object for the operation
     */
    private User2 getTargetUser(UserForm form, User2 currentUser, long userId) {

        User2 user;

        // your own profile
        if (userId == currentUser.getUserId()) {
            user = currentUser;
        } // another user
        else if (userId > 0) {
            user = UserManager.getUserById(currentUser, userId);
        } // create user
        else {
            user = new User2();
        }
        return user;
    }

    /**
     * Resolves the target user to display based on request parameters.
     * 
     * <p>
     * Returns the current user for own profile, retrieves a specified user by
     * ID, or falls back to retrieving the current user from the database.
     * </p>
     * 
     * @param request
     *            The HTTP request containing optional userId parameter
     * @param form
     *            The UserForm containing fallback user information
     * @param currentUser
     *            The User2 object currently logged in
     * @return The resolved User2 object to display
     */
    private User2 resolveTargetUser(HttpServletRequest request, UserForm form, User2 currentUser) {

        long userId = Util.getRequestLongValue(request, "userId", form.getUserId());

        User2 user;
        // your own profile
        if (currentUser.getUserId() == userId) {
            user = currentUser;
        } // another user
        else if (userId > 0) {
            user = UserManager.getUserById(currentUser, userId);
        } // nothing
        else {
            user = UserManager.getUserById(currentUser, currentUser.getUserId());
        }
        return user;
    }

    /**
     * Restores form state after validation errors.
     * 
     * <p>
     * Repopulates form fields with data needed for redisplay, including user
     * information, group lists, and configuration settings.
     * </p>
     * 
     * @param form
     *            The UserForm to restore
     * @param currentUser
     *            The User2 object currently logged in
     * @param userId
     *            The user ID being edited, or 0 for new user
     */
    private void restoreForm(UserForm form, User2 currentUser, long userId) {

        // 1. update the simple stuff
        form.setUserId(userId);
        // Positive ids return to the edit action; 0 and negative ids go back to the add action.
        if (userId > 0) {
            form.setAction("viewEditUser");
        } else {
            form.setAction("viewAddUser");
        }
        // Only an id of exactly 0 reloads the group list for the add screen.
        if (userId == 0) {
            form.setGroupList(UserManager.getUserGroups(currentUser));
        }

        form.setUserLogin(form.getUserLogin());
        form.setEmail(form.getEmail());
        form.setLanguage(form.getLanguage());
        form.setUserName(form.getUserName());
        form.setMemo(form.getMemo());

        // 2. get the complex stuff (i.e. not a direct one liner)
        if (userId > 0) {
            User2 user;

            if (userId == currentUser.getUserId()) {
                user = currentUser;
            } else {
                user = UserManager.getUserById(currentUser, userId);
            }

            // Dates are rebuilt from the stored user so they still show after a failed save.
            populateDates(form, user);

            // CSS Location

            form.setCssFilesLocation(form.getCssFilesLocation());

            // Images Location

            form.setImagesLocation(form.getImagesLocation());
        }
        // The super-user flag reflects the logged-in user, not the user being edited.
        form.setSuperUser(isSuperUser(currentUser));
        form.setCanCreateLibrary(form.getCanCreateLibrary());
        form.setShowCreateLib(form.getShowCreateLib());
        form.setTimezones(Util.getTimeZones(currentUser));
    }

    /**
     * Populates the form with user data for display or editing.
     * 
     * <p>
     * Transfers user information from the User2 object to the form, including
     * profile details, preferences, permissions, and access status.
     * </p>
     * 
     * @param form
     *            The UserForm to populate
     * @param user
     *            The User2 object containing the data
     * @param currentUser
     *            The User2 object currently logged in
     */
    private void populateForm(UserForm form, User2 user, User2 currentUser) {

        form.setUserId(user.getUserId());
        form.setEmail(user.getPreferences().getEmail());
        form.setLanguage(user.getPreferences().getLanguage());
        form.setUserLogin(user.getLogin());
        form.setUserName(user.getUserName());
        form.setMemo(user.getPreferences().getMemo());

        // date of user created & last logged in
        populateDates(form, user);
        loadCanCreateLibrary(form, user);
        // CSS Location
        String cssLocation = "upload/css/" + form.getUserId() + "/";

        // Images Location
        String imageLocation = "upload/images/" + form.getUserId() + "/";
        form.setCssFilesLocation(cssLocation);
        form.setImagesLocation(imageLocation);

        form.setTimezone(user.getPreferences().getAttribute("timezone"));
        form.setTimezones(Util.getTimeZones(user));

        // The flag is only ever raised here, never lowered; it is raised only when an admin views
        // a non-super user.
        if (!isSuperUser(user) && currentUser.getUserId() != user.getUserId()) {
            form.setShowCreateLib(true);
        }

        if (user.getUserId() == currentUser.getUserId()) {
            form.setIsOwnProfile(true);
        } else {
            form.setIsOwnProfile(false);
        }

        // is account locked
        int maxAttempts = Utilities.getIntValue(SystemGlobals.getProperty("bridalix.login.maxAttempts"), 3);
        boolean isAccountLocked = (maxAttempts <= user.getLoginCount()) ? true : false;
        form.setAccountLocked(isAccountLocked);
    }

    /**
     * Updates the library permission for a user.
     * 
     * <p>
     * Adds or removes the library permission on the core resource based on the
     * canCreate flag. Removes the resource entirely if no permissions remain.
     * </p>
     * 
     * @param user
     *            The User2 object to update
     * @param canCreate
     *            Whether the user can create question libraries
     */
    private void updateLibraryPermission(User2 user, boolean canCreate) {

        // The library permission is kept in its own entry with id -2; null means the user never
        // had it.
        ResourcePermissions rp = user.findResource(2, -2L);
        if (canCreate) {
            // A new entry is only inserted when the permission is missing; an entry that already
            // holds it is left as is.
            if (rp == null) {
                rp = new ResourcePermissions();
            }

            // add permission to create library
            if (!rp.hasPermission(13)) {
                rp.setResourceType(2);
                rp.addPermission(13);
                rp.setResourceId(-2L);
                user.insertResource(rp);
            }
        } // do not create libraries
        else {
            if (rp != null && rp.hasPermission(13)) {
                rp.removePermission(13);

                // remove completely as you got nothing
                if (rp.getPermissions().cardinality() == 0) {
                    user.removeResource(rp.getTimestamp());
                }
            }
        }
    }

    /**
     * Loads the library creation permission status into the form.
     * 
     * <p>
     * Checks if the user has the library permission on the core resource and
     * sets the canCreateLibrary flag accordingly. Super users always have this
     * permission.
     * </p>
     * 
     * @param form
     *            The UserForm to update
     * @param user
     *            The User2 object to check
     */
    private void loadCanCreateLibrary(UserForm form, User2 user) {
        // load can create lib flag
        if (!isSuperUser(user)) {
            ResourcePermissions rp = user.findResource(2, -2L);
            if (rp != null && rp.hasPermission(13)) {
                form.setCanCreateLibrary(true);
            } else {
                form.setCanCreateLibrary(false);
            }
        } else {
            // Shown as checked for super users whatever their stored entries hold, matching
            // applyFormToUser, which never changes their library permission.
            form.setCanCreateLibrary(true); // forced
        }
    }

    /**
     * Populates the form with formatted date strings.
     * 
     * <p>
     * Formats and sets the user's last login and account creation dates.
     * </p>
     * 
     * @param form
     *            The UserForm to populate
     * @param user
     *            The User2 object containing the date data
     */
    private void populateDates(UserForm form, User2 user) {

        // date of user created & last logged in
        SimpleDateFormat sdf = Utilities.getDateFormat(user);

        // Dates are formatted with the date format of the user shown, not of the viewer.
        long lastLoggedIn = user.getPreferences().getLastLogin();
        long dateCreated = user.getPreferences().getCreatedDate();

        // last logged in
        if (lastLoggedIn > 0) {
            form.setLastLogin(sdf.format(new Date(lastLoggedIn)));
        }
        // date account was created
        if (dateCreated > 0) {
            form.setCreatedDate(sdf.format(new Date(dateCreated)));
        }
    }

    /**
     * Validates the main user form fields.
     * 
     * <p>
     * Checks that required fields (login, password, user group) are provided,
     * the login is unique, and any optional email is valid.
     * </p>
     * 
     * @param form
     *            The UserForm being validated
     * @param currentUser
     *            The User2 object currently logged in
     * @return ActionMessages containing any validation errors
     */
    private ActionMessages validateUserForm(UserForm form, User2 currentUser) {

        ActionMessages messages = new ActionMessages();

        String login = form.getUserLogin();
        String password = form.getPassword();
        String email = form.getEmail();
        long groupId = form.getUserGroup();

        // required fields
        if (Utilities.isNullOrEmpty(login)) {
            addFieldError(messages, "userForm.error.loginRequired", "userLogin");
        } else if (Util.containsHtmlCharacters(login) || login.indexOf(" ") != -1) {
            addFieldError(messages, "userForm.error.nameContainsHTMLCharacters", "userLogin");
        }

        if (Utilities.isNullOrEmpty(password)) {
            addFieldError(messages, "userForm.error.passwordRequired", "password");
        }

        // unique login
        if (!UserManager.isUniqueLogin(login)) {
            addFieldError(messages, "userForm.error.loginNotUnique", "userLogin");
        }

        // Super users may create a user without a group; everyone else must choose one.
        if (groupId <= 0 && !AccessControl.isSuperUser(currentUser)) {
            addFieldError(messages, "userForm.error.userGroupRequired", "userGroup");
        }

        // is email valid
        if (!Utilities.isNullOrEmpty(email) && !Utilities.isValidEmail(email)) {
            // The invalid address itself is passed as the message argument.
            addFieldError(messages, "global.error.invalidEmailParam", email, "email");
        }

        return messages;
    }

    /**
     * Validates the password fields.
     * 
     * <p>
     * Verifies that passwords match, meet policy requirements, and are not
     * previously used. Checks length, complexity, history, and HTML character
     * safety.
     * </p>
     * 
     * @param form
     *            The UserForm containing password data
     * @param user
     *            The User2 object being updated, or null for new users
     * @return ActionMessages containing any validation errors
     */
    private ActionMessages validatePassword(UserForm form, User2 user) {

        String password = form.getPassword();

        ActionMessages messages = new ActionMessages();

        // the trimmed value is only used for the blank check
        if (password == null || password.trim().equals("")) {
            return messages; // nothing to do as it's not a change
        }

        // is the passwords are different
        if (!password.equals(form.getConfirmPassword())) {
            addFieldError(messages, "userForm.error.confirmPassword", "confirmPassword");
        }

        // password length
        if (password.length() > 50) {
            addFieldError(messages, "userForm.error.passwordLength", "password");
        }

        // password must not be in the password history
        boolean passwordInHistory = false;
        if (user != null) {
            passwordInHistory = user.isPasswordInHistory(password);
        }
        if (passwordInHistory) {
            addFieldError(messages, "userForm.error.passwordInHistory", "password");
        }

        // don't allow the current password
        if (user != null) {
            // The current password is compared in encrypted form against the stored value, reusing
            // the flag for a second error.
            passwordInHistory = PasswordEncrypter.encrypt(password).equals(user.getPassword());
        }
        if (passwordInHistory) {
            addFieldError(messages, "userForm.error.passwordInHistory", "password");
        }

        // check password against the password policy
        QuestionRules rules = UserManager.buildPasswordPolicy(password);
        if (!rules.isRequiredSet()) {
            addFieldError(messages, "userForm.error.minPasswordLength", rules.getMinRows() + "", "password");
        }
        if (!rules.isUniqueSet()) {
            addFieldError(messages, "userForm.error.minPasswordLetters", rules.getMaxRows() + "", "password");
        }
        if (!rules.isHiddenSet()) {
            addFieldError(messages, "userForm.error.minPasswordDigits", rules.getMinColumns() + "", "password");
        }
        if (!rules.isRandomizedSet()) {
            addFieldError(messages, "userForm.error.minPasswordSpecial", rules.getMaxColumns() + "", "password");
        }
        if (!rules.isVisible()) {
            addFieldError(messages, "userForm.error.minPasswordLowercase", rules.getMaxLength() + "", "password");
        }
        if (!rules.isLocked()) {
            addFieldError(messages, "userForm.error.minPasswordUppercase", rules.getMinLength() + "", "password");
        }

        // html characters
        if (Util.containsHtmlCharacters(password) || password.indexOf(" ") != -1) {
            addFieldError(messages, "userForm.error.passwordContainsHTMLCharacters", "password");
        }

        // any errors?
        if (!rules.allFlagsSet() || !messages.isEmpty()) {
            // wipe out password fields
            form.setPassword("");
            form.setConfirmPassword("");
        }
        return messages;
    }
}
