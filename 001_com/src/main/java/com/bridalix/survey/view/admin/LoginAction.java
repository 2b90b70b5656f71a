/*
 * Handles the admin login screen, checks a submitted login, binds the user to a new session and
 * logs the user out. Requests enter through execute, which hands off to the inherited dispatcher.
 * The unspecified method either shows the screen or, when an ILogin plugin hides its form, logs in
 * directly. The login method calls authenticate (input checks, user lookup, then a password check)
 * and then runs the plugin-redirect, already-logged-in and user-limit checks. Only after all of
 * these does it replace the session and store the user, its id and a recent-items menu. For each
 * plugin interface, the first plugin registered in PluginRegistry is the one used.
 */
package com.bridalix.survey.view.admin;

import app.survey.store.RecentItemStore;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.UserRegistry;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.plugin.interfaces.ILoginRedirect;
import com.bridalix.survey.util.HashUtil;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.FIFOMenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * A Login action.
 */

public final class LoginAction extends AdminDispatchAction {
  /**
   * One logger for every login step; its category name is looked up in the string table.
   */
  private static final Logger loginLogger = Logger.getLogger(StringTable.get(244419));

  /**
   * Threshold for addLicenseLimitMessage: a positive license limit below it, such as 29 with the
   * default of 30, shows a warning, while 30 or more shows none. It is a non-final static, so all
   * instances share it.
   */
  private static int licenseWarningLimit = 30;

  /**
   * Login screen
   * 
   */
  final static public String LOGIN_SCREEN = "login";

  /**
   * Processes the specified HTTP request, and creates the corresponding HTTP
   * response (or forwards to another web component that will create it).
   * Return an <code>ActionForward</code> instance describing where and how
   * control should be forwarded, or <code>null</code> if the response has
   * already been completed.
   * 
   * @param mapping
   *          The ActionMapping used to select this instance
   * @param form
   *          The FormBean for this request
   * @param request
   *          The HTTP request we are processing
   * @param response
   *          The HTTP response we are creating
   * @throws Exception
   *           if business logic throws an exception
   */

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {

    // warn about the content type of the request
    if (Utilities.matches(request
                        .getContentType(), StringTable.get(495475)))
      loginLogger.warn(StringTable.get(
          495485));
    // A matching content type only logs a warning; the request still goes through the inherited
    // dispatch, which picks the action method.
    return super.execute(mapping, form, request, response);

  }

  /**
   * The default method, used for the entry point.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */

  public ActionForward unspecified(ActionMapping mapping, ActionForm form,
          HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // Runs before the plugin lookup, so the locale and any login URL from the request attribute
    // are set on both paths: the shown screen and the direct plugin login.
    prepareLoginForm((LoginForm) form, request);

    // a login plugin without a visible login logs in directly.

    ILogin login = getLoginPlugin(request, response);

    if (login != null) {
      // Only a plugin that reports its login as not visible skips the form; it goes straight to
      // login with the same form and request.
      if(!login.isLoginVisible()) {
        return login(mapping, form, request, response);
      }
    }

    // Without a plugin, or with a visible plugin login, the login screen is shown.
    return viewLogin(mapping, form, request, response);

  }

  /**
   * Forwards to the login screen
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   */

  public ActionForward viewLogin(ActionMapping mapping, ActionForm form,
          HttpServletRequest request, HttpServletResponse response) {
    // read the login parameters, if any
    readLoginParameters(request, (LoginForm) form);

    // readLoginParameters is called for its side effect of filling the form from the request; its
    // returned flag is not used here.
    return forwardTo(mapping, request, StringTable.get(494318));
  }

  /**
   * Checks whether the session is still logged in. If yes, we redirect to the
   * target action. If not, we show the login screen with an explanatory
   * message.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */

  public ActionForward loginPopupBeforeSubmit(ActionMapping mapping,
          ActionForm form, HttpServletRequest request,
          HttpServletResponse response) throws Exception {
    
    LoginForm loginForm = (LoginForm) form;
    HttpSession session = request.getSession();
    
    // The action name goes into the redirect that createLoginRedirect builds on both paths below.
    String actionName = StringTable.get(495143);

    // A session that is already logged in is redirected at once, with no message and no change to
    // the form.
    if (AdminViewUtils.isLoggedIn(session)) {
      loginLogger.info(getUserKey(request) + StringTable.get(495222));
      ActionRedirect redirect = createLoginRedirect(mapping, request, actionName,
          StringTable.get(495286));
      return redirect;
    }

    loginLogger.info(StringTable.get(495322));
    // The same kind of redirect is built here only to derive a URL from it; that URL becomes the
    // form's login URL, so a later successful login goes there.
    ActionRedirect redirect = createLoginRedirect(mapping, request, actionName,
        StringTable.get(495424));

    // The login URL is the redirect's original path, then a separator from the string table, then
    // its parameter string.
    loginForm.setLoginUrl(redirect.getOriginalPath() + StringTable.get(1722)
        + redirect.getParameterString());

    ActionMessages messages = new ActionMessages();
    // The notice is saved on the request so the login view shown next can display it.
    addNoticeMessage(messages, StringTable.get(495453));
    saveMessages(request, messages);

    return viewLogin(mapping, form, request, response);
  }

  /**
   * The action for the login page. Checks if login parameters are OK.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   * @throws Exception
   */

  public ActionForward login(ActionMapping mapping, ActionForm form,
          HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    // The same form object is passed to readLoginParameters, authenticate and resolveLoginUrl, so
    // values copied in from the request feed all three.
    LoginForm loginForm = (LoginForm) form;
    HttpSession session = request.getSession();

    // collects the messages shown after the login.

    ActionMessages messages = new ActionMessages();

    // read the login parameters; true if an encrypted password is given.

    boolean encryptedLogin = readLoginParameters(request, loginForm);

    // the login plugin, if any.

    ILogin login = getLoginPlugin(request, response);

    // look up and check the user.

    User user = authenticate(loginForm, messages, login, encryptedLogin);

    // if user is null, the login went wrong. Report wrong user/password.

    if (user == null) {
      // Every failure inside authenticate ends here with one generic message. The password field
      // is cleared so it is not filled back into the form.
      addInfoMessage(messages, StringTable
          .get(480835));

      loginForm.setLoginPassword("");
      loginLogger.info(StringTable
          .get(494886) + loginForm.getLoginName() + StringTable.get(185736));
      return forwardWithMessages(mapping, request, StringTable.get(494318), messages, null);
    }

    // login is null for the built-in login.

    boolean pluginLogin = login != null;

    // built-in login: check if the user must log in through the plugin first.

    if (!pluginLogin && needsPluginRedirect(session, user)) {
      // Applies to built-in login only. The plugin login receives the user's stored password
      // value, not the typed one.
      loginLogger.info(buildUserLabel(user) + StringTable.get(494925));
      return forwardToPluginLogin(mapping, request, loginForm, user.getPassword());
    }

    // if we already have logged in the user, we just forward to the login URL.

    if (AdminViewUtils.isLoggedIn(session)) {
      // A session that is already logged in skips the user-limit check, the session replacement
      // and the new user record, and goes straight to the resolved URL.
      loginLogger.debug(buildUserLabel(user) + StringTable.get(494981));
      // We use the string to create a normal forward!
      String url = resolveLoginUrl(loginForm.getLoginUrl(), user, mapping);
      loginLogger.debug(StringTable.get(495052) + url);

      return new ActionForward(url);
    }

    // first we check that we haven't been locked out due to too many users.

    if (checkUserLimit(messages)) {
      // checkUserLimit returns true only when the user limit is exceeded and list item names
      // exist; its messages are then shown on the login screen.
      loginLogger.debug(StringTable.get(495083));
      return forwardWithMessages(mapping, request, StringTable.get(494318), messages, null);
    }

    // check if we need to add a message indicating how many licenses we have.

    addLicenseLimitMessage(user, messages);

    // bind the user id to this session.

    session.invalidate();
    // The old session is invalidated before the new one is created, so the user is bound to a
    // session id that did not exist before login. The local variable must be reassigned because
    // the old session object can no longer be used.
    session = request.getSession(true);

    // Stores the new session id as the user's list item name; needsPluginRedirect compares against
    // this value on later logins.
    UserManager.putListItemName(user.getUserId(), session.getId());

    // also create a user record in the user registry now.

    UserManager.createUserRecord(user);

    // store the user in the session.

    initUserSession(request, user);

    // If a redirect plugin returns a URL, it wins over the login URL, and the messages collected
    // so far are not saved.
    ILoginRedirect redirect = getLoginRedirectPlugin();

    if (redirect != null) {
      String url = redirect.getRedirectUrl(user.getLogin());

      if (url != null) {
        return new ActionForward(url);
      }
    }

    if (messages != null && !messages.isEmpty()) {
      // Saving the messages lets warnings such as the license limit or the user-limit note appear
      // on the page after login.
      saveMessages(request, messages);
    }

    // determine where to redirect after login.

    String loginUrl = resolveLoginUrl(loginForm.getLoginUrl(), user,
        mapping);

    // We use the string to create a normal forward!

    loginLogger.debug(StringTable.get(495052) + loginUrl);
    // The target is the form's login URL if it is set, otherwise the path of a named forward; see
    // resolveLoginUrl.
    return new ActionForward(loginUrl);
  }

  /**
   * Forwards to the send password screen.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   */

  public ActionForward sendPassword(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response) {
    // Only forwards to a screen named in the string table; the form is not read.
    return forwardTo(mapping, request, StringTable.get(
        494870));
  }

  /**
   * Action method to log out of the administration application.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return
   */

  public ActionForward logout(ActionMapping mapping, ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) {
    // Reads the user from the session attribute that initUserSession stored.
    User user = getSessionUser(request);
    LoginForm loginForm = (LoginForm) form;

    // With no user in the session there is nothing to undo, so the login screen is shown.
    if (user == null) {
      // nobody is logged in.

      return forwardTo(mapping, request, StringTable.get(494318));
    }

    // log out the user

    UserRegistry.getInstance().removeUser(user);
    // Undoes initUserSession in part: the user leaves the registry and the user attribute is
    // removed. The session itself stays valid.
    request.getSession().removeAttribute(StringTable.get(207475));

    // the user id should not be kept for future logins.

    request.getSession().removeAttribute(StringTable.get(494179));

    // Clearing the form stops the name, password and URL from being filled back into the next
    // login screen.
    loginForm.reset();

    loginLogger.info(StringTable
        .get(76390) + user.getLogin() + StringTable.get(494853));

    // A redirect, not a forward, so the browser ends up on the login action's own URL.
    return createRedirect(mapping, request, StringTable.get(494318), (String[][]) null);
  }

  /**
   * Creates a redirect to the specified action.
   */

  private ActionRedirect createLoginRedirect(ActionMapping mapping,
                                        HttpServletRequest request,
                                        String actionName, String returnUrl) {

    // Five name/value pairs go into the redirect query. Only the action name and the return URL
    // vary per call; the other values are fixed table strings. Three of the names are also used as
    // request attributes in forwardToPluginLogin.
    String[][] params = {
                        {StringTable
                            .get(407653), StringTable.get(483185)},
                        {StringTable.get(
                            407674), actionName},
                        {StringTable
                            .get(482401), returnUrl},
                        {StringTable.get(407617),
                            StringTable
                            .get(407629)}, {StringTable.get(386316),
                                StringTable.get(483185)}};
    // The redirect goes to the same named forward that forwardToPluginLogin uses.
    ActionRedirect redirect = createRedirect(mapping, request, StringTable
        .get(407642), params);
    return redirect;
  }

  /**
   * Read the parameters that are used for the login application, if they are
   * given in the request.
   */

  private boolean readLoginParameters(HttpServletRequest request,
          LoginForm loginForm) {
    // when logging in: we have a plain password
    // When verifying login: we have an encrypted password.

    String verifyLogin = (String) request.getAttribute(StringTable
        .get(494823));

    // Only when this request attribute is set are the name, encrypted password and URL taken from
    // request parameters; otherwise the form stays as submitted and false is returned.
    if (verifyLogin != null) {
      loginForm.setLoginName(request.getParameter(StringTable
          .get(494374)));
      loginForm.setLoginEcryptedPassword(request.getParameter(StringTable
          .get(494394)));
      loginForm.setLoginUrl(request.getParameter(StringTable
          .get(494414)));

      // The result is true only for one exact attribute value. Any other non-null value still
      // copies the fields but reports a plain login.
      if (verifyLogin.equals(StringTable.get(494837)))
      // encrypted value.
        return true;
    }

    // standard behaviour.

    return false;
  }

  /**
   * Loads the login plugin: an ILogin object. If there is more than one, the
   * first is used.
   */

  private ILogin getLoginPlugin(HttpServletRequest request,
                     HttpServletResponse response) {
    // A null or empty plugin list means built-in login, which callers detect by the null return.
    ArrayList list = PluginRegistry.getPluginsFor(ILogin.class
                                                      .getName());
    if (list == null || list.size() == 0)
      return null;

    // Only the first registered plugin is used. The current request and response are attached
    // before unspecified or authenticate call it.
    ILogin login = (ILogin) list.get(0);

    login.setResponse(response);
    login.setRequest(request);

    return login;
  }

  private ILoginRedirect getLoginRedirectPlugin() {
    // Same lookup as getLoginPlugin but for ILoginRedirect, with no request or response attached.
    ArrayList list = PluginRegistry.getPluginsFor(ILoginRedirect.class
                                                      .getName());
    if (list == null || list.size() == 0)
      return null;

    return (ILoginRedirect) list.get(0);
  }

  /**
   * Do the actual login control. With a login plugin, the plugin gives the id
   * of the user and no password is checked here. Without one, the user is
   * looked up by the login name and the password is checked.
   * 
   * @param loginForm
   *          the invoking form.
   * @param messages
   *          list of possible error messages
   * @param loginPlugin
   *          login plugin to use. The value null indicates that we are to do
   *          an internal password check.
   * @param encryptedLogin
   *          true if the form holds an encrypted password
   * @return A Users object identifying the current user, or null if the login
   *         wasn't successfull.
   */

  private User authenticate(LoginForm loginForm, ActionMessages messages,
          ILogin loginPlugin, boolean encryptedLogin) throws Exception {

    Object userId = null;

    // validate user name etc. for non-html (hacking attempt).

    if (!validateLoginInput(loginForm, loginPlugin, encryptedLogin))
      return null;

    // The plugin decides the lookup path here and, further down, whether the digest check is
    // skipped.
    boolean useLoginPlugin = (loginPlugin != null);

    // get the user object, by the id from the plugin or by the login name.

    User user;

    if (useLoginPlugin) {

      loginLogger.info(StringTable
          .get(494460));
      // The plugin maps the typed name and password to a numeric id. getUserById turns an id of 0
      // or less into null, which fails the login.
      long loginId = loginPlugin.getUserId(loginForm.getLoginName(), loginForm
          .getLoginPassword());

      user = getUserById(loginId);
    } else
      user = UserManager.getUserByLogin(loginForm.getLoginName());

    // don't allow null users!! If invalid user, we deny the login.

    if (user == null) {
      // A missing user fails the login the same way a wrong password does, so login shows one
      // message for both.
      loginLogger.debug(StringTable.get(494512) + loginForm.getLoginName()
          + StringTable.get(494519));
      return null;
    }

    // if we have an encrypted password, it is checked against the user's
    // password.

    if (encryptedLogin) {
      // Encrypted path: the value taken from the request is checked against the user's stored
      // password rather than hashed.
      loginLogger.debug(buildUserLabel(user) + StringTable.get(494531));
      if (!Utilities.verifyEncryptedPassword(loginForm.getLoginEcryptedPassword(),
          user.getPassword())) {
        loginLogger.debug(buildUserLabel(user) + StringTable.get(494582));
        return null;
      }

      // On success, the user's earlier list item name is removed here; login later stores the new
      // session id in its place.
      loginLogger.debug(buildUserLabel(user) + StringTable
          .get(494633));

      // remove the "old" list item name first!

      UserManager.removeListItemName(user.getUserId());
    }

    // if we have a login plugin, we don't need to do password checking.

    if (!encryptedLogin && !useLoginPlugin) {
      // The digest check runs only for built-in, non-encrypted logins: the typed password is
      // checked against the stored digest.
      loginLogger.debug(buildUserLabel(user) + StringTable.get(494671));
      if (!HashUtil.verifyDigest(user.getPassword(), loginForm
          .getLoginPassword())) {
        loginLogger.debug(buildUserLabel(user) + StringTable
            .get(494699));
        return null;
      }
    }

    return user;
  }

  /**
   * Get user object using unique id.
   */

  private User getUserById(long loginId) {
    // Ids of zero or less are rejected without a lookup.
    if (loginId <= 0)
      return null;

    // use system level to allow access to this object before the user is
    // logged in.

    User user = null;

    try {
      // The guest user is the acting user, because no user is logged in yet.
      user = UserManager.getUser(SystemGlobals.getGuestUser(),
          loginId);
    } catch (Exception e) {
      // Any lookup exception is logged and swallowed, and null is returned, which authenticate
      // treats as an unknown user.
      Utilities.logError(
          user, e, StringTable.get(494434));
    }

    return user;
  }

  /**
   * Forward to the plugin login, passing the login parameters as request
   * attributes.
   */

  private ActionForward forwardToPluginLogin(ActionMapping mapping, HttpServletRequest request, LoginForm loginForm, String password) {
    // Two callback URLs are built on the same base string, each setting the same parameter to a
    // different value. The ok value is the same string used as the login screen's forward name.
    StringBuffer okAction = new StringBuffer(StringTable
        .get(388985));
    Util.addUrlParameter(okAction, StringTable
        .get(494306), StringTable.get(494318), true);

    // used if error on login.

    StringBuffer errorAction = new StringBuffer(StringTable.get(388985));
    Util.addUrlParameter(errorAction, StringTable
        .get(494306), StringTable
        .get(480939), true);

    // Flags and the return URL are set under the same names that createLoginRedirect uses as query
    // parameters.
    request.setAttribute(StringTable.get(386316), Boolean.TRUE);
    request.setAttribute(StringTable.get(407617),
        StringTable.get(407629));
    request.setAttribute(StringTable
        .get(407563), okAction.toString());
    request.setAttribute(StringTable.get(494324),
        errorAction.toString());
    request.setAttribute(StringTable.get(482401),
        StringTable.get(494341));

    // Name, password and URL go under the keys that readLoginParameters later reads as request
    // parameters.
    request.setAttribute(StringTable.get(494374), loginForm.getLoginName());
    request.setAttribute(StringTable.get(494394), password);
    request.setAttribute(StringTable.get(494414), loginForm.getLoginUrl());

    // A forward, not a redirect, so the request attributes set above reach the target.
    return mapping.findForward(StringTable
        .get(407642));
  }

  /**
   * Returns true if the user logging in needs to be redirected to the plugin
   * login.
   * 
   * @return true if the user has a list item name that is not bound to the
   *         current session. False otherwise.
   */

  private boolean needsPluginRedirect(HttpSession session, User user) {
    // Returns true only when the user has a list item name and that name is not the current
    // session id. For example, a user bound to session A who logs in from session B is redirected.
    long userId = user.getUserId();

    loginLogger.debug(StringTable.get(494187) + user.getLogin());
    // without a list item name there is nothing to redirect to.

    if (!UserManager.hasListItemName(userId)) {
      // With no list item name, the user is not bound to any session, so the built-in login goes
      // on.
      loginLogger.debug(StringTable
          .get(494219));
      return false;
    }

    // already bound to this session.

    if (UserManager.isListItemNamed(userId, session.getId())) {
      // Already bound to this very session, so no redirect is needed.
      loginLogger.debug(StringTable.get(494239));
      return false;
    }

    loginLogger.debug(StringTable
        .get(494266));
    return true;
  }

  /**
   * Returns the given login URL, or the path of the "back" forward if it is
   * empty.
   */

  private String resolveLoginUrl(String parameter, User user, ActionMapping mapping) throws Exception {
    // A non-empty login URL is returned as given; an empty or null one falls back to the path of a
    // named forward.
    if (!Utilities.isNullOrEmpty(parameter))
      return parameter;

    String back = mapping.findForward(StringTable
        .get(386422)).getPath();
    return back;
  }

  /**
   * Sets the default locale, and takes the login URL from the request if one
   * is given.
   */

  private void prepareLoginForm(LoginForm loginForm, HttpServletRequest request) {

    // The default locale is built from SystemGlobals.getFileTypePolicy() before any user is known;
    // initUserSession may later replace it with the user's language.
    setLocale(request, new Locale(SystemGlobals.getFileTypePolicy()));

    String debugUrl = (String) request
        .getAttribute(StringTable.get(
            466114));

    // The login URL is replaced only when the request attribute is present.
    if (debugUrl != null) {
      loginForm.setLoginUrl(debugUrl);
    }
  }

  /**
   * Stores the user in the session, and sets the user's locale and recent
   * items menu.
   */

  private void initUserSession(HttpServletRequest request, User user) {
    loginLogger.info(StringTable
        .get(76390) + user.getLogin() + StringTable.get(481525));

    long userId = user.getUserId();
    // Called after login has replaced the session, so these attributes land in the new session.
    HttpSession session = request.getSession();

    // The user and its id are stored under the keys that getSessionUser and logout read and
    // remove.
    session.setAttribute(StringTable.get(207475),
        user);
    session.setAttribute(StringTable.get(
        494179), new Long(userId));

    // also, set the UI locale, if defined by the user.

    String language = user.getUserInfo().getLanguage();

    // An empty or missing user language keeps the locale set by prepareLoginForm.
    if (!Utilities.isNullOrEmpty(language)) {
      setLocale(request, new Locale(language));
    }

    // Set new FIFO menu, given user's recent updated items!

    FIFOMenuList fifo = createRecentMenu(userId);
    // The recent-items menu is stored for the rest of the session.
    session.setAttribute(StringTable.get(404010),
        fifo);
  }

  /**
   * Get the user object stored in the session.
   */

  private User getSessionUser(HttpServletRequest request) {
    HttpSession session = request.getSession();

    if (session == null)
      return null;

    // Returns null when no user attribute is stored, which logout treats as nobody logged in.
    return (User) session
        .getAttribute(StringTable.get(207475));
  }

  /**
   * Checks that the name and password Login can be accepted, i.e., don't contain
   * invalid characters and is at least not null. Such values are easily detected
   * and can be signs of a hacking attempt.
   */

  private boolean validateLoginInput(LoginForm loginForm, ILogin loginPlugin,
          boolean encryptedLogin) {

    // HTML-character checks on the name, password and URL come first and apply to every login. The
    // emptiness checks after them apply only to built-in login.
    String loginName = loginForm.getLoginName();
    String loginPassword = loginForm.getLoginPassword();
    String loginUrl = loginForm.getLoginUrl();

    // Do hacking checks. These are done both with and without a plugin!
    // Remember to log the attempts!

    if (Util.containsHtmlCharacters(loginName)) {
      loginLogger.info(StringTable
          .get(493916) + loginName + StringTable.get(185736));
      return false;
    }

    if (Util.containsHtmlCharacters(loginPassword)) {
      loginLogger.info(StringTable.get(493962) + loginName + StringTable
          .get(185736));
      return false;
    }

    // URL rejections are logged at debug level, while name and password rejections are logged at
    // info level.
    if (Util.containsHtmlCharacters(loginUrl)) {
      loginLogger.debug(StringTable.get(494027) + loginUrl
          + StringTable.get(185736));
      return false;
    }

    // if we had a plugin, further checking is skipped

    if (loginPlugin != null)
      return true;

    // strings must not be empty.

    if (Utilities.isNullOrEmpty(loginName))
      return false;

    // we need a password for correct verification.

    if (encryptedLogin) {
      String encrypedPassword = loginForm.getLoginEcryptedPassword();

      // Encrypted path: the plain password may be empty. Only the encrypted value is checked for
      // HTML characters, and a null value passes this check.
      if (encrypedPassword != null
          && Util.containsHtmlCharacters(encrypedPassword)) {
        loginLogger.debug(StringTable
            .get(494099) + loginForm.getLoginName()
            + StringTable.get(185736));
        return false;
      }
    } else {
      // Plain built-in login needs a non-empty password for the digest check in authenticate.
      if (Utilities.isNullOrEmpty(loginPassword))
        return false;
    }

    return true;
  }

  /**
   * Adds a license limit message for users with system access, if the license
   * limit is below the warning limit.
   */

  private void addLicenseLimitMessage(User user, ActionMessages messages) {

    // Only users with system access see the license message.
    if (!hasSystemAccess(user))
      return;

    // warn if the license limit is below the warning limit.

    Integer levelLimit = SystemGlobals.getLicenseLimit();
    boolean showLimit = false;

    // Examples: a limit of 12 shows a message with "12"; a limit of 0, a null limit or a limit of
    // 45 shows nothing.
    if (levelLimit != null) {
      int limit = levelLimit.intValue();
      showLimit = (0 < limit && limit < licenseWarningLimit);
    }

    if (showLimit) {
      addKeyedMessage(messages, StringTable
          .get(407411), StringTable
          .get(451376), (Object) Integer.toString(levelLimit.intValue()));
    }
  }

  /**
   * Adds user limit messages if the user limit is exceeded. Returns true if
   * the login must be stopped.
   */

  private boolean checkUserLimit(ActionMessages messages) throws Exception {

    // Over the limit, the first message is always added. If any list item names exist, the login
    // is stopped. Otherwise a second message is added and the login goes on.
    if (UserManager.isOverUserLimit()) {
      addKeyedMessage(messages, StringTable
          .get(407396), StringTable.get(493857), (Object) Integer
          .toString(SystemGlobals.getFeatureLevel()));

      if (UserManager.getListItemNames().size() > 0)
          return true;

      addKeyedMessage(messages, StringTable
          .get(407396), StringTable.get(493886), (Object) Integer
          .toString(SystemGlobals.getFeatureLevel()));
    }
    return false;
  }

  /**
   * Loads the user's recently used items into a menu.
   */

  private FIFOMenuList createRecentMenu(long userId) {
    // The menu holds at most this many items.
    final int count = 10;
    FIFOMenuList fifo = new FIFOMenuList(count);

    // fetch the recent items

    ArrayList elements = null;

    // A failed load is logged; the menu is still created, empty, so login goes on.
    try {
      elements = new RecentItemStore()
          .loadRecentItems(userId);
    } catch (Exception e) {
      Utilities.logError(null, e, StringTable.get(493821)
          + userId);
    }

    if (elements != null) {
      // Items are added from the last element to the first. Each element is a String array of at
      // least five entries: caption, href, tooltip, resource id and resource type.
      for (int i = elements.size() - 1; i >= 0; i--) {
        String[] data = (String[]) elements.get(i);

        String caption = data[0];
        String href = data[1];
        String tooltip = data[2];
        // A non-numeric id or type throws NumberFormatException, which is not caught here and
        // leaves login.
        long resourceId = Long.parseLong(data[3]);
        int resourceType = Integer.parseInt((data[4]));

        MenuListItem item = new MenuListItem(caption, href, tooltip);
        item.setResourceId(resourceId);
        item.setResourceType(resourceType);
        fifo.add(item);
      }
    }

    // the menu belongs to this user.

    fifo.setId(userId);

    return fifo;
  }

/**
 * Empty, so this action loads no navigation.
 */
protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int listId) throws Exception {
}
}
