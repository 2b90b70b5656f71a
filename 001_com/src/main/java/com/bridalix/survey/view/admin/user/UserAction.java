/*
 * Handles the admin screens for viewing, creating and editing user accounts, and for listing a
 * user's group memberships. Each public handler takes the logged-in user from the request and
 * checks numeric permission codes through AccessControl and per-user access through hasUserAccess.
 * It then either fills the UserForm and calls populateSuperForm with a screen type (-2, -1 or 1)
 * before forwarding, or writes the changes through UserManager and redirects. Failed checks
 * forward through forwardTertiary, and a reached user-count limit forwards through
 * forwardAlternate with a message. The validation helpers return ActionMessages, and a non-empty
 * result makes the handler refill the form with prepareFormForRedisplay and show the same screen
 * again.
 */
package com.bridalix.survey.view.admin.user;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ICreateUserLimit;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionUser;
import com.bridalix.survey.util.MailSendException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.HashUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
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

public class UserAction extends AdminDispatchAction
{

  private static final Logger log = Logger.getLogger(StringTable.get(244419));

  public static final String USER_SCREEN = "user";

  public static final String ADD_USER_SCREEN = "userAdd";

  public static final String MEMBERSHIP_SCREEN = "membership";

  public static final String USER_PROFILE_SCREEN = "userProfile";

  public static final String USER_ADMIN_SCREEN = "userAdmin";

  private static final int add = 1;
  
  /**
   * Shows the edit screen for the user named by the request id, falling back to the form's id and
   * then to the logged-in user. The target record is copied into the form by clear before the page
   * furniture is loaded for screen type -1.
   */
  public ActionForward viewEditUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    UserForm userForm = (UserForm) form;

    ActionMessages errors = new ActionMessages();

    User loggedInUser = AdminViewUtils.getLoggedInUser(request);

    User currentRecord = resolveTargetUser(request, userForm, loggedInUser);

    // Compares ids rather than objects, because resolveTargetUser can return a freshly loaded copy
    // of the logged-in user.
    boolean selfEditing = currentRecord.getUserId() == loggedInUser.getUserId();

    // Editing someone else needs permission 52, while a user may always open their own profile at
    // this step.
    if (!selfEditing && !AccessControl.hasPermission(loggedInUser, 52))
    {
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409119));
      return forwardTertiary(mapping, request, response, userForm);
    }

    // The per-user access check at level 2 runs even when the user is editing their own record.
    if (!hasUserAccess(loggedInUser, currentRecord.getUserId(), 2))
      return forwardTertiary(mapping, request, response, userForm);

    userForm.setAction(StringTable.get(408782));

    // first clear the superform

    clear(userForm, currentRecord, loggedInUser);

    userForm.setConfirmExit(true);

    if (selfEditing)
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409501));
    else
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409534) + currentRecord.getLogin() + StringTable.get(402707) + currentRecord.getUserId() + StringTable.get(387539));

    // Screen type -1 selects the edit branch of populateSuperForm; the errors passed on here are
    // always empty.
    populateSuperForm(mapping, userForm, request, response, -1);
    return forwardWithMessages(mapping, request, StringTable.get(408817), errors, null);
  }

  /**
   * Shows the blank add-user form. The checks run in a fixed order: permission 51, the global user
   * count, each limit plugin, and finally whether the user has group list items to choose from.
   */
  public ActionForward viewAddUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    UserForm userForm = (UserForm) form;

    User loggedInUser = AdminViewUtils.getLoggedInUser(request);

    // check permission
    if (!AccessControl.hasPermission(loggedInUser, 51))
    {
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409207));
      return forwardTertiary(mapping, request, response, userForm);
    }

    // Blocks once the count reaches the feature level; for example, a level of 50 with 50 existing
    // users is already refused. The message carries the level as text.
    long count = UserManager.countUsers();
    if (count >= SystemGlobals.getFeatureLevel())
    {

      ActionMessages errors = new ActionMessages();
      addPropertyMessage(errors, StringTable.get(386758), StringTable.get(408239), new StringBuffer().append(SystemGlobals.getFeatureLevel()).append("").toString());
      saveMessages(request, errors);

      return forwardAlternate(mapping, request, response, (AdminActionForm) form);
    }

    // Any registered ICreateUserLimit plugin can veto the request, and the first one reporting its
    // maximum stops the loop.
    ArrayList limitPlugins = PluginRegistry.getPluginsFor(ICreateUserLimit.class.getName());

    // check if additional users are allowed for the account
    for (int i = 0; i < limitPlugins.size(); i++)
    {
      ICreateUserLimit limit = (ICreateUserLimit) limitPlugins.get(i);
      if (limit.isMaxUsersReached(loggedInUser.getUserId()))
      {
        log.info(buildUserLabel(loggedInUser) + StringTable.get(409307));
        return forwardTertiary(mapping, request, response, userForm);
      }
    }

    // Without group list items for this user, the add screen is not shown at all.
    if (!UserManager.hasListItems(loggedInUser))
      return forwardTertiary(mapping, request, response, userForm);

    // The group list and default language are loaded only when the list is null, so a form that
    // already holds a list keeps it unchanged.
    if (userForm.getGroupList() == null)
    {
      userForm.setGroupList(UserManager.getListItems(loggedInUser));
      userForm.setLanguage(SystemGlobals.getFileTypePolicy());
    }

    userForm.setIsSuperUser(hasSystemAccess(loggedInUser));
    userForm.setShowCreateLib(true);
    userForm.setConfirmExit(true);
    // The new user's default timezone is copied from the logged-in user's own timezone attribute.
    userForm.setTimezone(loggedInUser.getUserInfo().getAttribute(StringTable.get(76396)));
    userForm.setTimezones(Util.getTimeZones(loggedInUser));
    userForm.setConfirmExit(true);

    // Localised with the form's user language, so the label follows the language the form carries
    // rather than the server default.
    String no_group = Utilities.getText(StringTable.get(409442), userForm.getUserLanguage());
    userForm.setNoGroupChoiceLabel(no_group);

    log.info(buildUserLabel(loggedInUser) + StringTable.get(409466));

    populateSuperForm(mapping, userForm, request, response, -2);
    return forwardTo(mapping, request, StringTable.get(409025));
  }

  /**
   * Lists the groups of the user whose id comes from the request or the form, after checking
   * permission 53 and access level 2.
   */
  public ActionForward viewMembership(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    UserForm userForm = (UserForm) form;

    User loggedInUser = AdminViewUtils.getLoggedInUser(request);

    long editUserId = Util.getRequestLongValue(request, StringTable.get(73591), userForm.getUserId());

    if (!AccessControl.hasPermission(loggedInUser, 53))
    {
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409359));
      return forwardTertiary(mapping, request, response, userForm);
    }

    if (!hasUserAccess(loggedInUser, editUserId, 2))
      return forwardTertiary(mapping, request, response, userForm);

    // Each stored group id is swapped for its cached lookup entry of type 1, and the result
    // replaces whatever group list the form held.
    ArrayList userGroupList = UserManager.loadListItemIds(editUserId);

    ArrayList itemList = new ArrayList(userGroupList.size());

    for (int i = 0; i < userGroupList.size(); i++)
      itemList.add(LookupCache.lookupBoxed(1, (Long) userGroupList.get(i)));

    userForm.setGroupList(itemList);
    userForm.setUserId(editUserId);
    // The login shown comes straight from the request parameter, not from the stored record.
    userForm.setUserLogin(request.getParameter(StringTable.get(245761)));

    // The "from" value defaults to 0 when the parameter is absent and is kept on the form for the
    // screen.
    int from = Util.getRequestIntValue(request, StringTable.get(407908), 0);
    userForm.setFrom(from);

    log.info(buildUserLabel(loggedInUser) + StringTable.get(409398) + userForm.getUserLogin() + StringTable.get(402707) + editUserId + StringTable.get(336143));

    populateSuperForm(mapping, userForm, request, response, 1);
    return forwardTo(mapping, request, StringTable.get(409431));
  }

  /**
   * Creates a user from the submitted form. It repeats the view-time limit checks, then checks the
   * chosen group, validates the fields and builds the new record before saving it.
   */
  public ActionForward addUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    UserForm userForm = (UserForm) form;

    boolean permission = false;

    User loggedInUser = AdminViewUtils.getLoggedInUser(request);

    if (!AccessControl.hasPermission(loggedInUser, 51))
    {
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409207));
      return forwardTertiary(mapping, request, response, userForm);
    }

    long count = UserManager.countUsers();
    if (count >= SystemGlobals.getFeatureLevel())
    {
      ActionMessages errors = new ActionMessages();
      addPropertyMessage(errors, StringTable.get(386758), StringTable.get(408239), new StringBuffer().append(SystemGlobals.getFeatureLevel()).append("").toString());
      saveMessages(request, errors);

      return forwardAlternate(mapping, request, response, (AdminActionForm) form);

    }

    ArrayList limitPlugins = PluginRegistry.getPluginsFor(ICreateUserLimit.class.getName());

    // check if additional users are allowed for the account
    for (int i = 0; i < limitPlugins.size(); i++)
    {
      ICreateUserLimit limit = (ICreateUserLimit) limitPlugins.get(i);
      if (limit.isMaxUsersReached(loggedInUser.getUserId()))
      {
        log.info(buildUserLabel(loggedInUser) + StringTable.get(409307));
        return forwardTertiary(mapping, request, response, userForm);
      }
    }

    if (!AccessControl.hasPermission(loggedInUser, 51))
    {
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409207));
      return forwardTertiary(mapping, request, response, userForm);
    }

    // The group chosen on the form must pass UserManager.canAccess for the logged-in user before
    // anything is validated or saved.
    long groupId = userForm.getUserGroup();
    if (!UserManager.canAccess(loggedInUser, groupId))
      return forwardTertiary(mapping, request, response, userForm);

    // Validates login, password, group and email, collecting every error at once rather than
    // stopping at the first.
    ActionMessages errors = deletePermission(userForm, loggedInUser);

    if (hasAnyMessages(errors))
    {
      // Passing 0 as the id makes the refill set the add action and reload the group list before
      // the add screen (-2) is shown again.
      prepareFormForRedisplay(userForm, loggedInUser, 0L);
      populateSuperForm(mapping, userForm, request, response, -2);
      return forwardWithMessages(mapping, request, StringTable.get(408817), null, errors);
    }

    String password = userForm.getPassword();

    // A non-empty password is also checked against its confirmation; only after that passes does
    // the flag tell addResourcePermissions to store a hash of it.
    if (!Utilities.isNullOrEmpty(password))
    {
      ActionMessages error = deleteResourcePermissions(userForm);
      if (hasAnyMessages(error))
      {
        prepareFormForRedisplay(userForm, loggedInUser, 0L);
        populateSuperForm(mapping, userForm, request, response, -2);
        return forwardWithMessages(mapping, request, StringTable.get(408817), null, error);
      }

      permission = true;
    }

    // The record starts empty apart from the login; the profile fields, the library permission and
    // the default view permission are all added before it is saved.
    User user = new User();
    user.setLogin(userForm.getUserLogin());
    addResourcePermissions(user, userForm, permission);

    addDefaultPermission(user);

    // The id that is logged and used for the group membership below is read only after createUser
    // has run.
    UserManager.createUser(loggedInUser, user);

    // A group id of 0 or less leaves the new user outside any group; validation allows this only
    // for admins.
    if (groupId > 0)
      UserManager.addUserToGroup(loggedInUser, groupId, user.getUserId());

    log.info(buildUserLabel(loggedInUser) + StringTable.get(409340) + user.getLogin() + StringTable.get(402707) + user.getUserId() + StringTable.get(387539));

    // Clearing the form means the next add screen starts blank instead of showing this user's
    // values.
    userForm.clear();

    return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.get(406777), null));
  }

  /**
   * Saves the edit form. The password is checked first, then the target user is resolved, updated
   * with the form fields, and saved along one of two paths depending on whether the user is
   * editing their own record.
   */
  public ActionForward editUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    UserForm userForm = (UserForm) form;

    boolean permission = false;

    User loggedInUser = AdminViewUtils.getLoggedInUser(request);

    long editUserId = Util.getRequestLongValue(request, StringTable.get(73591), userForm.getUserId());

    boolean selfEditing = editUserId == loggedInUser.getUserId();

    if (!selfEditing && !AccessControl.hasPermission(loggedInUser, 52))
    {
      log.info(buildUserLabel(loggedInUser) + StringTable.get(409119));
      return forwardTertiary(mapping, request, response, userForm);
    }

    if (!hasUserAccess(loggedInUser, editUserId, 2))
      return forwardTertiary(mapping, request, response, userForm);

    String password = userForm.getPassword();

    // A blank password skips the password checks and leaves the stored hash as it is, because the
    // flag stays false.
    if (!Utilities.isNullOrEmpty(password))
    {
      ActionMessages error = deleteResourcePermissions(userForm);
      if (hasAnyMessages(error))
      {
        // The refill uses the real target id, so the form keeps its edit action and dates before
        // screen type -1 is shown again.
        prepareFormForRedisplay(userForm, loggedInUser, editUserId);
        populateSuperForm(mapping, userForm, request, response, -1);
        return forwardWithMessages(mapping, request, StringTable.get(408817), null, error);
      }
      permission = true;
    }

    // For self-editing this is the logged-in user object itself, so the changes below are applied
    // to that object directly; for an id of 0 or less it is a new empty User.
    User user = resolveUser(userForm, loggedInUser, editUserId);

    int from = Util.getRequestIntValue(request, StringTable.get(407908), 0);
    userForm.setFrom(from);

    addResourcePermissions(user, userForm, permission);

    // Own profile: the update goes through updateUser, the request locale is switched when a
    // language was chosen, and the session attribute is replaced with the updated object.
    if (editUserId == loggedInUser.getUserId())
    {
      UserManager.updateUser(user);

      String language = userForm.getLanguage();
      if (!Utilities.isNullOrEmpty(language))
        setLocale(request, new Locale(language));

      // update session info
      request.getSession().setAttribute(StringTable.get(207475), user);

      log.info(buildUserLabel(loggedInUser) + StringTable.get(409158));

      // The redirect carries the three key/value pairs built by add(mapping).
      return createRedirect(mapping, request, StringTable.get(407642), add(mapping));
    }
    else
    {
      // Another user's record is saved through updateUserRecord, which is given the acting user.
      UserManager.updateUserRecord(loggedInUser, user);
      userForm.clear();

      log.info(buildUserLabel(loggedInUser) + StringTable.get(409188) + user.getLogin() + StringTable.get(402707) + user.getUserId() + StringTable.get(387539));

      return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.get(406777), null));
    }
  }

  /**
   * With no dispatch method named, the request falls back to the edit screen.
   */
  public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    return viewEditUser(mapping, form, request, response);
  }

  // //////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////
  // //////////////////////////// PRIVATE METHODS ////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////
  // //////////////////////////////////////////////////////////////////////////////

  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, final HttpServletRequest request, HttpServletResponse response, int screenType) throws Exception
  {
    // Sets up breadcrumbs, page actions, the header and menu history according to screenType; any
    // value other than -2, -1 or 1 does nothing.
    UserForm userForm = (UserForm) form;

    User loggedInUser = AdminViewUtils.getLoggedInUser(request);

    long loggedInUserId = loggedInUser.getUserId();
    long editUserId = userForm.getUserId();

    // An empty parameter array, so page actions loaded with it get no extra query parameters.
    String[][] params = new String[0][];

    switch (screenType)
    {

    case -2:

      loadPageActionsForAll(mapping, form, request, StringTable.get(409025), params);
      loadBreadcrumbsWithIndex(mapping, form, request, editUserId, 3, 1);

      String bc;

      // The page-action key depends on whether the logged-in user has system access.
      bc = cardinality(loggedInUser);
      loadPageActions(mapping, form, request, bc, params);

      // page title stuff
      setPageHeader(form, StringTable.get(409033), StringTable.get(409063), "");

      break;

    case -1:

      String resource = "";

      loadBreadcrumbsWithIndex(mapping, form, request, editUserId, 3, 2);

      // page title stuff
      setPageHeader(form, StringTable.get(408851), StringTable.get(408877), userForm.getUserLogin());

      String history;

      // Carries the edited user id so the recent-history item links back to this user.
      String[][] historyParams = { { StringTable.get(73591), new StringBuffer().append("").append(editUserId).toString() } };

      // Own profile: the page-action set includes a "from" parameter alongside the user id, and
      // the history label is the localised text rather than a login.
      if (loggedInUserId == editUserId)
      {
        loadPageActionsForAll(mapping, form, request, StringTable.get(408892), params);

        String[][] params1 = { { StringTable.get(73591), new StringBuffer().append(userForm.getUserId()).append("").toString() }, { StringTable.get(407908), StringTable.get(358459) } };

        history = Utilities.getText(StringTable.get(406912), userForm.getUserLanguage());
        loadPageActions(mapping, form, request, StringTable.get(408900), params1);
      }
      else
      {
        loadPageActionsForAll(mapping, form, request, StringTable.get(408912), params);

        history = userForm.getUserLogin();
        // Editing someone else uses a key from append, which also depends on the viewer's system
        // access.
        bc = append(loggedInUser);

        String[][] parms = { { StringTable.get(73591), new StringBuffer().append(userForm.getUserId()).append("").toString() } };
        loadPageActions(mapping, form, request, bc, parms);
      }

      // Lets IPageActionUser plugins add their own actions to the edit screen.
      loadPlugins(request, response, userForm, IPageActionUser.class.getName());

      String pluginHistoryClass = StringTable.get(408984);

      MenuListItem item = Util.createRecentItem(mapping, request, pluginHistoryClass, history, StringTable.get(406818), historyParams);

      // The history entry is tied to the edited user as resource type 12, so it can be matched to
      // that user's id.
      item.setResourceId(editUserId);
      item.setResourceType(12);

      addMenuHistory(request, item);

      break;

    case 1:

      loadPageActionsForAll(mapping, form, request, StringTable.get(409084), params);
      loadBreadcrumbsWithIndex(mapping, form, request, editUserId, 3, 2);
      bc = cardinality(loggedInUser);
      loadPageActions(mapping, form, request, bc, params);

      // page title stuff
      setPageHeader(form, StringTable.get(402835), StringTable.get(409099), userForm.getUserLogin());

      break;

    default:

      break;

    } // end of switch
  }

  /**
   * Every new user gets permission bit 1 on resource type 2, with resource id -1.
   */
  private void addDefaultPermission(User user)
  {
    // always add the view permission
    ResourcePermissions permissions = new ResourcePermissions();
    permissions.setResourceType(2);
    permissions.setPermission(1); // view permission

    permissions.setResourceId(-1L);

    user.addResourcePermissions(permissions);
  }

  /**
   * Builds three key/value pairs for the self-edit redirect; the first holds a URL built from the
   * mapping.
   */
  private String[][] add(ActionMapping mapping)
  {
    String path = Util.createUrl(mapping, StringTable.get(406818), null);

    return new String[][] { { StringTable.get(407563), path }, { StringTable.get(407576), StringTable.get(408822) }, { StringTable.get(407617), StringTable.get(407698) } };
  }

  /**
   * Copies the editable profile fields from the form into the user.
   */
  private void addResourcePermissions(User user, UserForm form, boolean permissionsAdded) throws MailSendException
  {

    //// ACTUAL MODIFIABLE FIELDS /////

    user.setUserName(form.getUserName());
    user.getUserInfo().setEmail(form.getEmail());
    user.getUserInfo().setLanguage(form.getLanguage());
    user.getUserInfo().setMemo(form.getMemo());
    user.getUserInfo().setAttribute(StringTable.get(76396), form.getTimezone());

    // Admin users are skipped, so their library permission is never changed from this form.
    if (!AccessControl.isAdmin(user))
      containsHtmlCharacters(user, form.getCanCreateLibrary());

    // The form password is stored only as a HashUtil digest, and only when the caller set the flag
    // after validating it.
    if (permissionsAdded)
      user.setPassword(HashUtil.computeDigest(form.getPassword()));
  }

  /**
   * Returns one of two page-action keys depending on the viewer's system access.
   */
  private String append(User loggedInUser)
  {
    String bc;
    if (hasSystemAccess(loggedInUser))
      bc = StringTable.get(408807);
    else
      bc = StringTable.get(408817);
    return bc;
  }

  /**
   * Same choice as append, but between a different pair of keys; it is used by the add and
   * membership screens.
   */
  private String cardinality(User loggedInUser)
  {
    String bc;
    if (hasSystemAccess(loggedInUser))
      bc = StringTable.get(408018);
    else
      bc = StringTable.get(408032);
    return bc;
  }

  /**
   * Returns the logged-in user itself when editing one's own record, loads the record for a
   * positive id, and otherwise returns a new empty User.
   */
  private User resolveUser(UserForm userForm, User loggedInUser, long editUserId) throws Exception
  {
    User user = loggedInUser;

    if (editUserId == loggedInUser.getUserId())
      return user;

    if (editUserId > 0)
      user = UserManager.getUser(loggedInUser, editUserId);
    else
    {
      user = new User();
    }

    return user;
  }

  /**
   * An id of 0 or less that is not the viewer's own loads the viewer's record again through
   * UserManager. For example, a request with id 0 opens the viewer's own profile, taken from that
   * fresh copy rather than the session object.
   */
  private User resolveTargetUser(HttpServletRequest request, UserForm userForm, User loggedInUser) throws Exception
  {
    long editUserId = Util.getRequestLongValue(request, StringTable.get(73591), userForm.getUserId());

    if (loggedInUser.getUserId() == editUserId)
      return loggedInUser;
    else if (editUserId > 0)
      return UserManager.getUser(loggedInUser, editUserId);

    return UserManager.getUser(loggedInUser, loggedInUser.getUserId());
  }

  // refill the form before it is shown again with validation errors
  private void prepareFormForRedisplay(UserForm form, User loggedInUser, long editUserId) throws Exception
  {
    // The id decides the mode: a positive id selects the edit action, and anything else selects
    // the add action.
    form.setUserId(editUserId);

    if (editUserId > 0)
      form.setAction(StringTable.get(408782));
    else
      form.setAction(StringTable.get(408795));

    // The group list is reloaded only in add mode (id 0), because the add screen shows it as a
    // choice.
    if (editUserId == 0)
      form.setGroupList(UserManager.getListItems(loggedInUser));

    form.setUserLogin(form.getUserLogin());
    form.setEmail(form.getEmail());
    form.setLanguage(form.getLanguage());
    form.setUserName(form.getUserName());
    form.setMemo(form.getMemo());

    // In edit mode the target record is loaded only to refill its formatted last-login and created
    // dates.
    if (editUserId > 0)
    {

      User user = loggedInUser;
      if (editUserId == loggedInUser.getUserId())
        user = loggedInUser;
      else
        user = UserManager.getUser(loggedInUser, editUserId);

      createUrl(form, user);

      form.setCssFilesLocation(form.getCssFilesLocation());
      form.setImagesLocation(form.getImagesLocation());

    }
    // The timezone list is rebuilt for the viewer on every redisplay, as is the system-access
    // flag.
    form.setIsSuperUser(hasSystemAccess(loggedInUser));
    form.setCanCreateLibrary(form.getCanCreateLibrary());
    form.setShowCreateLib(form.getShowCreateLib());
    form.setTimezones(Util.getTimeZones(loggedInUser));
  }

  /**
   * Fills the edit form from the stored record: the profile fields, formatted dates, the library
   * flag, per-user style and image paths, timezone choices and the own-profile flag.
   */
  private void clear(UserForm form, User currentRecord, User loggedInUser)
  {

    form.setUserId(currentRecord.getUserId());
    form.setEmail(currentRecord.getUserInfo().getEmail());
    form.setLanguage(currentRecord.getUserInfo().getLanguage());

    form.setUserLogin(currentRecord.getLogin());
    form.setUserName(currentRecord.getUserName());

    form.setMemo(currentRecord.getUserInfo().getMemo());

    createUrl(form, currentRecord);

    createRecentItem(form, currentRecord);

    // Each path is built as a prefix from the string table, then the user id, then a suffix.
    String cssDir = new StringBuffer().append(StringTable.get(408755)).append(form.getUserId()).append(StringTable.get(340595)).toString();
    String imagesDir = new StringBuffer().append(StringTable.get(408767)).append(form.getUserId()).append(StringTable.get(340595)).toString();

    form.setCssFilesLocation(cssDir);
    form.setImagesLocation(imagesDir);

    form.setTimezone(currentRecord.getUserInfo().getAttribute(StringTable.get(76396)));
    form.setTimezones(Util.getTimeZones(currentRecord));

    // showCreateLib is only ever set to true here, for users without system access other than the
    // viewer; otherwise it keeps its previous value.
    if (!hasSystemAccess(currentRecord) && currentRecord.getUserId() != loggedInUser.getUserId())
      form.setShowCreateLib(true);

    if (loggedInUser.getUserId() == currentRecord.getUserId())
      form.setIsOwnProfile(true);
    else
      form.setIsOwnProfile(false);
  }

  /**
   * Keeps the user's permission bit 13 on the module entry (resource type 2, id -2) in line with
   * the checkbox.
   */
  private void containsHtmlCharacters(User user, boolean canCreateLibrary)
  {
    ResourcePermissions modulePermissions = user.getResourcePermissions(2, -2);

    // When checked, the entry is created if it is absent and gets bit 13; it is added to the user
    // only when the bit was not already set.
    if (canCreateLibrary)
    {

      if (modulePermissions == null)
        modulePermissions = new ResourcePermissions();
      if (!modulePermissions.getPermission(13))
      {
        modulePermissions.setResourceType(2);
        modulePermissions.setPermission(13);
        modulePermissions.setResourceId(-2);
        user.addResourcePermissions(modulePermissions);
      }
    }
    else
    {
      // delete the module permissions
      if (modulePermissions == null || !modulePermissions.getPermission(13))
        return;

      // When unchecked, bit 13 is cleared. For example, an entry holding only bit 13 ends with a
      // cardinality of 0 and is removed from the user entirely.
      modulePermissions.deletePermission(13);

      // remove the resource permissions once no permission is left
      if (modulePermissions.getPermissions().cardinality() == 0)
        user.deleteResourcePermissions(modulePermissions.getResourcePermissionsId());

    }
  }

  /**
   * Derives the checkbox from the stored permissions: users with system access always show true,
   * and others show true only if the module entry has bit 13.
   */
  private void createRecentItem(UserForm form, User currentRecord)
  {
    if (!hasSystemAccess(currentRecord))
    {
      // check module permission
      ResourcePermissions permissions = currentRecord.getResourcePermissions(2, -2);
      if (permissions != null && permissions.getPermission(13))
        form.setCanCreateLibrary(true);
      else
        form.setCanCreateLibrary(false);
    }
    else
      form.setCanCreateLibrary(true);
  }

  /**
   * Formats the dates with the user's own date format; a stored value of 0 or less leaves the
   * matching form field unchanged.
   */
  private void createUrl(UserForm form, User user)
  {
    SimpleDateFormat sdf = Utilities.getDateFormat(user);

    long lastLoginMillis = user.getUserInfo().getLastLogin();
    long createdDateMillis = user.getUserInfo().getCreatedDate();

    if (lastLoginMillis > 0)
      form.setLastLogin(sdf.format(new Date(lastLoginMillis)));

    if (createdDateMillis > 0)
      form.setCreatedDate(sdf.format(new Date(createdDateMillis)));

  }

  /**
   * Validates the add form and returns every problem found. A login must be non-empty and free of
   * HTML characters and of one string from the table, and a password is required. A group above 0
   * is needed unless the acting user is an admin. An email is optional but must be valid when it
   * is given.
   */
  private ActionMessages deletePermission(UserForm form, User loggedInUser) throws SurveyException
  {
    ActionMessages errors = new ActionMessages();

    String login = form.getUserLogin();
    String password = form.getPassword();
    String email = form.getEmail();

    long groupId = form.getUserGroup();

    if (Utilities.isNullOrEmpty(login))
      addReversedMessage(errors, StringTable.get(408532), StringTable.get(408561));
    else if (Util.containsHtmlCharacters(login) || login.indexOf(StringTable.get(1594)) != -1)
      addReversedMessage(errors, StringTable.get(408571), StringTable.get(408561));

    if (Utilities.isNullOrEmpty(password))
      addReversedMessage(errors, StringTable.get(408613), StringTable.get(408477));

    // Adds a login error when UserManager.isLoginTaken returns false for the submitted login.
    if (!UserManager.isLoginTaken(login))
      addReversedMessage(errors, StringTable.get(408645), StringTable.get(408561));

    if (groupId <= 0 && !AccessControl.isAdmin(loggedInUser))
      addReversedMessage(errors, StringTable.get(408675), StringTable.get(408708));

    if (!Utilities.isNullOrEmpty(email) && !Utilities.isValidEmail(email))
      addValueMessage(errors, StringTable.get(408718), (Object) email, StringTable.get(408749));

    return errors;
  }

  /**
   * Checks a new password. A null or whitespace-only value returns no errors, because the password
   * is then left unchanged.
   */
  private ActionMessages deleteResourcePermissions(UserForm form)
  {

    String password = form.getPassword();

    ActionMessages errors = new ActionMessages();

    if (password == null || password.trim().equals(""))
      return errors;

    // On a mismatch both form fields are blanked so they are not shown again, but the local copy
    // is still checked below.
    if (!password.equals(form.getConfirmPassword()))
    {
      addReversedMessage(errors, StringTable.get(408400), StringTable.get(408431));
      form.setPassword("");
      form.setConfirmPassword("");
    }

    // Rejects anything longer than 10 characters; for example, an 11-character password fails here
    // and also clears both fields.
    if (password.length() > 10)
    {
      addReversedMessage(errors, StringTable.get(408447), StringTable.get(408477));
      form.setPassword("");
      form.setConfirmPassword("");
    }

    // Unlike the two checks above, an HTML or forbidden character adds an error without clearing
    // the fields.
    if (Util.containsHtmlCharacters(password) || password.indexOf(StringTable.get(1594)) != -1)
      addReversedMessage(errors, StringTable.get(408486), StringTable.get(408477));

    return errors;
  }

}
