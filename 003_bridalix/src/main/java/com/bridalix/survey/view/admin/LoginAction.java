package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.User3;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.UserLoginEvent;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.plugin.interfaces.ILoginRedirect;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Action handling of Authentication of a user
 */

public final class LoginAction extends AdminViewDispatchAction
{
  private static final String infoConsentCookie="infoConsent";

  protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.LoginAction");

  public static final String LOGIN_SCREEN = "login";


  /**
   * property holding the max number of invalid login attempts before locking
   */
  public static final String PROP_NAME_LOGIN_MAX_ATTEMPTS =
        "bridalix.login.maxAttempts";
  public static final int LOGIN_MAX_ATTEMPTS_DEFAULT = 3;

  private static final String passwordDaysToExpirationProperty =
    "bridalix.login.passwordDaysToExpiration";

  private static int licenseExpiryWarningDays = 30;
  private static final String loginKeyAttribute="key";
  private static final String confirmTokenAttribute="loginConfirmToken";
  private static final String confirmPasswordAttribute="loginConfirmPassword";
  private static final SecureRandom confirmTokenRandom=new SecureRandom();

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    // This only logs. A multipart request still goes on to dispatch, without the previous page's
    // data.
    if(Utilities.startsWith(request.getContentType(),"multipart")){
      log.warn("LoginAction.execute(): \"multipart/form-data\" request is received. Data from previous page cannot be passed further.");
    }
    // Runs before dispatch, so every login sub-action renders with the current consent settings.
    applyInfoConsentSettings((LoginForm) form, request);
    return super.execute(mapping,form,request, response);
  }
  public ActionForward unspecified(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
    initLoginPage((LoginForm)form,request);
    ILogin loginPlugin = Util.getLoginPlugin(request, response);
    // A plugin that hides the login form is asked for the user straight away instead of showing
    // the page.
    if(loginPlugin!=null && !loginPlugin.isLoginVisible())
      return login(mapping,form,request,response);
    return viewLogin(mapping,form,request,response);
  }
  public ActionForward viewLogin(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response){
    restoreConfirmedLogin(request, (LoginForm)form);
    return prepareForward(mapping,request,LOGIN_SCREEN);
  }
  private void applyInfoConsentSettings(LoginForm form,HttpServletRequest request){
    String cookie=Util.getCookieValue(request,infoConsentCookie);
    String version=SystemGlobals.getProperty("bridalix.login.infoConsentVersion");
    // Consent is asked only when a version is configured and the cookie does not hold exactly that
    // version. A missing cookie counts as not accepted.
    boolean needAccept=version!=null && !version.equals(cookie);
    if(needAccept){
      form.setLoginInfo(SystemGlobals.getProperty("bridalix.login.info"));
      form.setLoginInfoConsentRequired("true".equals(SystemGlobals.getProperty("bridalix.login.infoConsentRequired")));
      form.setLoginInfoConsentLabel(SystemGlobals.getProperty("bridalix.login.infoConsentLabel"));
      form.setLoginInfoDisplayOnlyOnConsent("true".equals(SystemGlobals.getProperty("bridalix.login.infoDisplayOnlyOnConsent")));
    }
  }
  public ActionForward loginPopupBeforeSubmit(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response){
    LoginForm loginForm=(LoginForm)form;
    // refreshes the page loading date of the opener window
    String onloadCallback="if(window.opener.pageLoadingDate){window.opener.pageLoadingDate = new Date();}";
    // With a live session nothing needs re-entering. The popup only shows a confirmation that
    // refreshes the opener's load date.
    if(ActionUtil.isSessionValid(request.getSession())){
      log.info(getLogStartText(request)+" does not need a re-login. LoginAction.loginPopupBeforeSubmit()");
      return buildConfirmRedirect(mapping,request,onloadCallback,"login.formSubmitPopupAlreadyLogedIn");
    }
    log.info("LoginAction.loginPopupBeforeSubmit(): user needs a re-login before \"multipart/form-data\" form submit.");
    ActionRedirect redirect=buildConfirmRedirect(mapping,request,onloadCallback,"login.formSubmitPopupLogedIn");
    // Setting the login URL to the confirm redirect makes a successful login land the popup on the
    // confirm page instead of the index.
    loginForm.setLoginUrl(redirect.getOriginalPath()+"?"+redirect.getParameterString());
    ActionMessages errors = new ActionMessages();
    addSystemInfoMessage(errors,"login.formSubmitPopup");
    saveMessages(request,errors);
    return viewLogin(mapping,form,request,response);
  }
    /**
     * <p/>
     * login()
     *
     * @param mapping {@link ActionMapping}
     * @param form   LoginForm
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @return {@link ActionForward}
     */
  public ActionForward login(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    LoginForm loginForm = (LoginForm) form;
    HttpSession session = request.getSession();
    // this errors object is shared for the entire execution of this method
    ActionMessages errors = new ActionMessages();
    
    // A return from the double-login confirm page refills name, encrypted password and URL from
    // the request before authentication.
    boolean fromConfirm = restoreConfirmedLogin(request,loginForm);

    ILogin loginPlugin=Util.getLoginPlugin(request,response);

    // do the authentication part
    ImportState loginState = authenticate(loginForm, errors, loginPlugin, fromConfirm);
    User2 currentUser=loginState.getUser();

    // Does the user need to change the password?
    if (loginState.getStep() == 3) {
      // This must come before the null-user test, because authenticate returns step 3 without
      // setting a user. In the other order, an expired password would be reported as a failed
      // login.
      addUserWarningMessage(errors, "login.passwordHasExpired");
      saveMessages(request, errors);
      return changePassword(mapping, loginForm, request, response);
    }
    // check if authentication failed
    if (currentUser == null) {
      addUserErrorMessage(errors, "login.error.loginFailed");
      //reset password field so user does not see it while correcting login name
      loginForm.setLoginPassword("");
      log.info("Login failed: invalid login for user '" + loginForm.getLoginName() +"'");
      return prepareForward(mapping,request,LOGIN_SCREEN,errors,null);
    }
    // even if the authentication passed, prevent double logins:
    // if logged in at another location then prompt user with confirm form
    if(loginPlugin==null && isDoubleLogin(session, currentUser)){
      // Only checked without a login plugin. The encrypted password is kept in the session for the
      // confirm round trip; only a token goes to the page.
      log.info(getLogStartText(currentUser) + " is logged in at another location, go to confirm screen");
      return forwardToKickOutConfirm(mapping,request, loginForm,currentUser.getPassword());
    }

    // already logged in within the same session
    if (ActionUtil.isSessionValid(session)) {
      // A login on an already valid session skips the seat check, consent cookie, login cache and
      // login event.
      log.debug(getLogStartText(currentUser) + " is already logged in the same session, proceed to the url after login");
      String urlAfterLogin = resolveUrlAfterLogin(loginForm.getLoginUrl(), currentUser, mapping);
      log.debug("login action: urlAfterLogin = " + urlAfterLogin);
      if(!isForwardUrlAllowed(urlAfterLogin))
        return prepareNotFoundPage(mapping, request, response);
      return new ActionForward(urlAfterLogin);
    }

    // if we are exceeding the max users allowed
    // then prepare forward to page and return
    if (checkMaxUsersExceeded(errors)) {
      // Checked before the login is cached, so a refused login never takes a seat.
      log.debug("login action: license restrictions  exist, go to login page");
      return prepareForward(mapping, request, LOGIN_SCREEN, errors, null);
    }
    // remember the accepted info consent version via cookie
    if (loginForm.getLoginInfoAccepted() && loginForm.getLoginInfoConsentRequired()) {
      String infoConsentInCookie = Util.getCookieValue(request, infoConsentCookie);
      String acceptNumProperty = SystemGlobals.getProperty("bridalix.login.infoConsentVersion");
      if (!acceptNumProperty.equals(infoConsentInCookie)) {
        // Written only when the value differs from the configured version. The cookie has no max
        // age, so the browser keeps it only until it closes.
        Cookie cookie = new Cookie(infoConsentCookie, acceptNumProperty);
        response.addCookie(cookie);
      }
    }
    //check license
    addLicenseExpiryWarning(currentUser, errors);
    // A new session for the logged-in user, so a session id set before authentication is not kept.
    // The locale chosen on the login page goes with it.
    Locale locale = (Locale) session.getAttribute(Globals.LOCALE_KEY);
    session.invalidate();
    session = request.getSession(true);
    session.setAttribute(Globals.LOCALE_KEY, locale);
    // Online user list
    UserManager.cacheLogin(currentUser.getUserId(), session.getId());

    // The cache entry above ties this user to the session id. isDoubleLogin compares against it
    // on later logins.
    UserManager.updateLastLogin(currentUser);

    // store current user
    prepareUserSession(request, currentUser);
    UserLoginEvent event = new UserLoginEvent(null);
    event.setUserId(currentUser.getUserId());
    event.setLoggedInUserId(currentUser.getUserId());
    event.setUserLogin(currentUser.getLogin());
    EventBusManager.instance().send(event, 1, 4); 
    
    // Check if we should redirect the user using the ILoginRedirect plugin
    ILoginRedirect plugin = getLoginRedirectPlugin();
    if (plugin != null) {
      // A plugin redirect URL takes precedence over the login URL. Messages gathered so far are
      // not saved on that path.
      String redirectUrl = plugin.getRedirectUrl(currentUser.getLogin());
      if (redirectUrl != null) {
        if(!isForwardUrlAllowed(redirectUrl))
          return prepareNotFoundPage(mapping, request, response);
        return new ActionForward(redirectUrl);
      }
    }

    // save any error or information messages if needed
    if (errors != null && !errors.isEmpty()) {
      saveMessages(request, errors);
    }

    // Determine what to do next based on the url after login
    String urlAfterLogin = resolveUrlAfterLogin(loginForm.getLoginUrl(), currentUser, mapping);
    log.debug("login action: urlAfterLogin = " + urlAfterLogin);
    currentUser.getPreferences().setFullName(null);
    UserManager.deleteUserAttribute(loginKeyAttribute,currentUser.getUserId());
    // The target URL may come from the request, so it is checked before forwarding. A disallowed
    // target gets the not-found page.
    if(!isForwardUrlAllowed(urlAfterLogin))
      return prepareNotFoundPage(mapping, request, response);
    return new ActionForward(urlAfterLogin);
  }

  public ActionForward sendPassword(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
  {
    return prepareForward(mapping,request,"sendPassword_do");
  }

  public ActionForward changePassword(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
  {
    return prepareForward(mapping, request, "changePassword_do");
  }

  public ActionForward logout(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
  {
    User2 currentUser = getCurrentUser(request);
    LoginForm loginForm = (LoginForm) form;

    // Without a session user there are no locks to release, and the login page is shown.
    if (currentUser == null)
      return prepareForward(mapping, request, LOGIN_SCREEN);

    // Release any object locks previously acquired by the user.
    LockManager.getInstance().releaseUserLocks(currentUser);

    // Locks are released and the user attributes removed first, so the user is gone from the
    // session even if invalidate() throws.
    request.getSession().removeAttribute("USER");
    request.getSession().removeAttribute("USER_ID");
    loginForm.reset();

    // Try to destroy the previous session.
    try {
      // invalidate() throws IllegalStateException on a session that is already invalidated. Any
      // exception is ignored so logout still completes.
      request.getSession().invalidate();
    }
    catch (Exception e) {
      // ignored
    }

    log.info("User " + currentUser.getLogin() + " has logged out.");

    return prepareRedirect(mapping,request,LOGIN_SCREEN,(String[][])null);
  }

  //ui only
  private ActionRedirect buildConfirmRedirect(ActionMapping mapping,HttpServletRequest request,String onloadCallback,String messgKey){
    // The confirm page is closable, non-removable and in simple layout, and runs the given
    // JavaScript on load.
    return prepareRedirect(mapping,request,"confirm_do",new String[][]{
        {"confirmCloseButtonOn","true"},
        {"confirmOnloadJavaScript",onloadCallback},
        {"confirmMessageKey",messgKey},
        {"confirmType","nonRemovable"},
        {"isSimpleLayout","true"}
      });
  }
  //ui only
  private boolean restoreConfirmedLogin(HttpServletRequest request,LoginForm loginForm){
    //on confirm page (another location login) possible inputs are ok & cancel
    String confirmResult = (String) request.getAttribute("confirmResult");
    // The confirm page sets confirmResult. Hidden fields 1 to 3 carry the login name, the confirm
    // token and the login URL. Cancel still restores name and URL but returns false.
    if (confirmResult != null) {
      //restore the user's input passed through the confirm page
      loginForm.setLoginName(request.getParameter("confirmHiddenField1"));
      loginForm.setLoginEcryptedPassword(resolveConfirmedPassword(request, request.getParameter("confirmHiddenField2")));
      loginForm.setLoginUrl(request.getParameter("confirmHiddenField3"));
      return confirmResult.equals("confirmResultOk");
    }
    return false;
  }
  //maps the token passed through the confirm page to the password kept in the session
  private String resolveConfirmedPassword(HttpServletRequest request, String token){
    // Uses only an existing session; without one there is no stored token to match.
    HttpSession session = request.getSession(false);
    if (session == null)
      return null;
    Object expectedToken = session.getAttribute(confirmTokenAttribute);
    Object password = session.getAttribute(confirmPasswordAttribute);
    // Both attributes are removed before comparing, so a token works only once. A wrong or
    // replayed token yields null.
    session.removeAttribute(confirmTokenAttribute);
    session.removeAttribute(confirmPasswordAttribute);
    if (token != null && expectedToken instanceof String && password instanceof String && token.equals(expectedToken))
      return (String) password;
    return null;
  }
  //business logic
  private ILoginRedirect getLoginRedirectPlugin() {
    ArrayList plugins = PluginManager.getPluginsByInterface(ILoginRedirect.class.getName());
    if (plugins == null || plugins.size() == 0) {
      return null;
    }

    // even if more than one is found, we only use the first one.
    return (ILoginRedirect) plugins.get(0);
  }
  //business logic + ui
  private ImportState authenticate(LoginForm loginForm, ActionMessages errors, ILogin loginPlugin, boolean fromConfirm)
  {
    User2 currentUser = null;
    boolean validate = false;
    ImportState loginState = new ImportState();

    // step 4: fail auth, invalid characters entered
    // step 3: success auth, password has expired (need to change password)
    // step 2, 5: fail auth, CAN't log in, STOP, no need to check current user
    // step 1: success auth, goto next step (set current user)

    // validation every time before check against a plugin
    if (!validateLoginInput(loginForm, loginPlugin, fromConfirm)) {
      // Runs before any user lookup, so markup in name, password or URL rejects plugin logins too.
      loginState.setStep(4);
      return loginState;
    }

    // first try to see if a valid auth plugin set
    // update the pointer for current user
    if (loginPlugin != null) {
      log.info("LoginPlugin exists, request user id from the plugin");
      // Plugin users skip the stored-password check. They still go through the lock and expiry
      // checks below.
      currentUser = getUserById(loginPlugin.getUserId(loginForm.getLoginName(),loginForm.getLoginPassword()));
      // No need to check the password hereafter
      validate = true;
    }
    else { // plugin does not exist ...
      currentUser = UserManager.getUserByLogin(loginForm.getLoginName());
    }

    if (currentUser == null)
    {
      log.debug("User \"" + loginForm.getLoginName() + "\" not found");
      loginState.setStep(2);
      return loginState;
    }

    // check if user has reached too many logins
    int MAX_LOGINS = Utilities.toInt(
      SystemGlobals.getProperty(PROP_NAME_LOGIN_MAX_ATTEMPTS),
      LOGIN_MAX_ATTEMPTS_DEFAULT);
    // Checked before the password, so a locked account refuses even the right password. With the
    // default of 3, the third wrong attempt locks it.
    if (MAX_LOGINS <= currentUser.getLoginCount()) {
      addUserWarningMessage(errors, "login.accountLocked");
      loginState.setStep(5);
      return loginState;
    }

    // check for password expiration using days set by
    // bridalix.login.passwordDaysToExpiration, only if a mail server is set
    int daysToExpiration = Utilities.toInt(
      SystemGlobals.getProperty(passwordDaysToExpirationProperty),0);
    if ((daysToExpiration > 0) &&
          !Utilities.isNullOrEmpty(SystemGlobals.getMainMailServer())) {
      String lastUpdated = null;
      // Days become milliseconds in long arithmetic. For example, 90 days gives 90 * 86,400,000 =
      // 7,776,000,000 ms, beyond int range.
      long periodOfUsagePermitted =
        daysToExpiration * 86400000L;
      // user attribute "passwordLastUpdated" contains the
      // long timestamp value of the last password change
      long createdDt = 0;
      User3 userPrefs = currentUser.getPreferences();
      lastUpdated = userPrefs.getAttribute("passwordLastUpdated");
      long lastUpdatedTime = Utilities.toLong(
        lastUpdated, 0);
      if (lastUpdatedTime <=0) {
        // hasn't been a password change yet so set the time
        // based on created date if it exists
        createdDt = userPrefs.getCreatedDate();
        if (createdDt <= 0) {
          // Without a change date or creation date, the time is set one minute past the permitted
          // period, so the password counts as expired.
          lastUpdatedTime = TimeUtil.getLongTime() -
            (periodOfUsagePermitted + 1000 * 60);
        }
        else {
          lastUpdatedTime = createdDt;
        }
      }
      if (lastUpdatedTime < (TimeUtil.getLongTime() -
        (daysToExpiration * 86400000L))) {
        // user needs to give a new password if matches old
        boolean passwordCheck = false;
        passwordCheck = PasswordEncrypter.check(currentUser.getPassword(),loginForm.getLoginPassword());
        // Expiry applies only when the entered password matches. A wrong password falls through to
        // the checks below.
        if (passwordCheck) {
          loginState.setStep(3);
          return loginState;
        }
      }
    }

    if (fromConfirm) {
      log.debug(getLogStartText(currentUser) + " came back from confirm. Check encrypted password.");
      // user can only log out from another location with their own password,
      // so perform an extra security check
      boolean passwordCheck = false;
      // The encrypted password from the confirm round trip must equal the stored one. Only a match
      // lets this login end the other session.
      passwordCheck = Utilities.areEqual(
        loginForm.getLoginEcryptedPassword(),currentUser.getPassword());
      if (!passwordCheck) {
        log.debug(getLogStartText(currentUser) + " is not allowed to terminate the previous session.");
        loginState.setStep(2);
        return loginState;
      }
      else {
        // The other session's seat is released here, before login() runs checkMaxUsersExceeded.
        log.debug(getLogStartText(currentUser) + " has terminated the previous session.");
        // release the old seat before assigning a new seat for current session
        UserManager.logoutUser(currentUser.getUserId());
      }
    }
    // Check the password if necessary
    if (!fromConfirm && validate != true) {
      log.debug(getLogStartText(currentUser) + " check the password entered");
      boolean passwordCheck = false;
      passwordCheck =
        PasswordEncrypter.check(currentUser.getPassword(),
        loginForm.getLoginPassword());
      if (!passwordCheck) {
        log.debug(getLogStartText(currentUser) +  " invalid password, increasing login attempts");
        // The raised count is saved before the message is chosen. From the second failure the
        // warning shows the attempts and the limit, for example 2 of 3.
        currentUser.incrementLoginCount();
        UserManager.updateThisUser(currentUser);
        if (MAX_LOGINS <= currentUser.getLoginCount()) {
          addUserWarningMessage(errors, "login.accountLocked");
        }
        else
        if (1 < currentUser.getLoginCount()) {
          // give the number of attempts
          addUserWarningMessage(errors, "login.invalidLogins",
            currentUser.getLoginCount()+"", MAX_LOGINS+"");
        }
        loginState.setStep(2);
        return loginState;
      }
    }
    // if we get here then they were successful
    // reset the login count
    if (0 < currentUser.getLoginCount()) {
      // Written back only when non-zero, so users without failed attempts cause no update.
      currentUser.setLoginCount(0);
      UserManager.updateThisUser(currentUser);
    }
    loginState.setUser(currentUser);
    loginState.setStep(1);
    return loginState;
  }
  //business logic
  private User2 getUserById(long userId)
  {
    // Non-positive ids are treated as no user.
    if (userId <= 0)
      return null;

    User2 user = null;

    try {
      user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
    }
    catch (Exception e) {
      // A lookup failure is logged and treated as an unknown user, so the login fails instead of
      // throwing.
      user = null;
      Utilities.logError(user, e, "LoginAction.getUserById()");
    }

    return user;
  }
  //ui only
  private ActionForward forwardToKickOutConfirm(ActionMapping mapping, HttpServletRequest request, LoginForm loginForm, String userEncryptedPassword )
  {
    StringBuffer okUrl=new StringBuffer("/admin/login.do");
    // Both buttons return to login.do. OK re-runs login; Cancel only shows the login page.
    Util.addUrlParameter(okUrl,"loginAction","login",true);
    StringBuffer cancelUrl=new StringBuffer("/admin/login.do");
    Util.addUrlParameter(cancelUrl,"loginAction","viewLogin",true);
    request.setAttribute("isSimpleLayout",Boolean.TRUE);
    request.setAttribute("confirmType","nonRemovable");
    request.setAttribute("confirmOkUrl",okUrl.toString());
    request.setAttribute("confirmCancelUrl",cancelUrl.toString());
    request.setAttribute("confirmMessageKey","login.confirmLogoutOtherLocation");
    //transfer original user's input
    request.setAttribute("confirmHiddenField1", loginForm.getLoginName());
    // 130 random bits in base 32 give at most 26 characters. Only this token reaches the page,
    // while the encrypted password stays in the session.
    String confirmToken = new BigInteger(130, confirmTokenRandom).toString(32);
    HttpSession session = request.getSession();
    session.setAttribute(confirmTokenAttribute, confirmToken);
    session.setAttribute(confirmPasswordAttribute, userEncryptedPassword);
    request.setAttribute("confirmHiddenField2", confirmToken);
    request.setAttribute("confirmHiddenField3", loginForm.getLoginUrl());
    return mapping.findForward("confirm_do");
  }
  //business logic
  private boolean isDoubleLogin(HttpSession session,User2 currentUser){
    long userId = currentUser.getUserId();
    log.debug("check isDoubleLogin() for user " + currentUser.getLogin());
    // A user online under another session id counts as a double login. The same session does not.
    if(!UserManager.isLoggedIn(userId)){
      log.debug("  - user not online");
      return false;
    }
    if(UserManager.isCachedLogin(userId, session.getId())){
      log.debug(" - user is in same session");
      return false;
    }
    log.debug("  - double login, goto confirm kick out");
    return true;
  }
  //business logic
  private String resolveUrlAfterLogin(String urlAfterLogin, User2 currentUser, ActionMapping mapping)
  {
    // if there is a target url, use it
    // otherwise go to the index page
    if(!Utilities.isNullOrEmpty(urlAfterLogin)){
      return urlAfterLogin;
    }
    // Without a target URL, the path of the index_do forward is used.
    return mapping.findForward("index_do").getPath();
  }
  //business logic
  private void initLoginPage(LoginForm form,HttpServletRequest request){
    // The login page uses the system language rather than the request's locale.
    setLocale(request,new Locale(SystemGlobals.getLanguage()));
    String url=(String)request.getAttribute("urlAfterLogin");
    if(url!=null){
      //the method is invoked when url passed as a request attribute is processed
      form.setLoginUrl(url);
    }
  }
  private User2 getCurrentUser(HttpServletRequest request)
  {
    HttpSession session=request.getSession();
    if(session==null)
      return null;
    return (User2)session.getAttribute("USER");
  }
  //business
  private boolean validateLoginInput(LoginForm loginForm,ILogin loginPlugin,boolean fromConfirm){
    String loginName = loginForm.getLoginName();
    String loginPassword = loginForm.getLoginPassword();
    String urlAfterLogin = loginForm.getLoginUrl();

    // Name, password and target URL are checked for markup before the plugin shortcut, so these
    // rules apply to plugin logins too.
    if (Util.containsHtmlCharacters(loginName)) {
      log.info("Login failed: loginName has html characters '" + loginName + "'");
      return false;
    }

    if (Util.containsHtmlCharacters(loginPassword)) {
      log.info("Login failed: loginPassword has html characters for login name '" + loginName + "'");
      return false;
    }

    // reject the login if urlAfterLogin includes html characters
    if (Util.containsHtmlCharacters(urlAfterLogin)) {
      log.debug("LoginAction: loginUrl included html characters (<,>,\"), and was reset '" + urlAfterLogin + "'");
      return false;
    }

    // With a plugin, an empty name or password is not rejected here; the plugin gets them as
    // entered.
    if (loginPlugin != null) {
      return true;
    }
    if(Utilities.isNullOrEmpty(loginName)){
      return false;
    }
    // From the confirm page no typed password is required. The encrypted one from the session
    // takes its place and may be null.
    if(fromConfirm){
      String  ecryptedPassword=loginForm.getLoginEcryptedPassword();
      if (ecryptedPassword!=null && Util.containsHtmlCharacters(ecryptedPassword)) {
        log.debug("LoginAction: ecryptedPassword included html characters (<,>,\") for login name '" + loginForm.getLoginName() + "'");
        return false;
      }
    }
    else{
      if(Utilities.isNullOrEmpty(loginPassword)){
        return false;
      }
    }
    return true;
  }

  private void addLicenseExpiryWarning(User2 currentUser, ActionMessages errors)
  {
    // Only super users see the license warning.
    if (!isSuperUser(currentUser)) {
      return;
    }
    // The value is treated as days left. A warning shows for 1 to 29 days, and never for 0 or less
    // or when unset.
    Integer daysToCheck = SystemGlobals.getLicenseCount();
    boolean warning;
    if (daysToCheck != null) {
      int days =  daysToCheck.intValue();
      warning = (0 < days && days < licenseExpiryWarningDays);
    }
    else {
      warning = false;
    }
    if (warning) {
      addMessage(errors, "systemMessages", "login.error.licenseExpires",
        Integer.toString(daysToCheck.intValue()));
    }
  }

  private boolean checkMaxUsersExceeded(ActionMessages errors) {
    // if the user limit is reached, warn and block the login while users are online
    if (UserManager.isUserLimitReached()) {
      addMessage(errors,"systemWarnings","login.error.maxUsersExceeded",
                    Integer.toString(SystemGlobals.getMaxUsers()));
      // With the limit reached, the login is blocked only while someone is in the login cache.
      // With nobody online it proceeds with an extra warning.
      if(UserManager.getLoginCache().size()>0){
        return true;
      }
      addMessage(errors, "systemWarnings", "login.error.maxUsersExceeded2",
                          Integer.toString(SystemGlobals.getMaxUsers()));

    }
    return false;
  }

  @Override
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm superForm, HttpServletRequest request, HttpServletResponse response,int docId)
  {
  }

}
