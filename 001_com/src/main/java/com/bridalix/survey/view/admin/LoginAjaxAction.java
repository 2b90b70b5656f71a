/*
 * Handles an Ajax login request and writes every outcome as JSON to the response writer instead of
 * keeping messages in the session. login drives the flow: findLoginPlugin picks an optional ILogin
 * plugin, authenticate finds and checks the user, then isAlreadyLoggedIn and getSessionStatus can
 * stop the request with a translated message. Only when every check passes is the session
 * registered with UserManager, a UserLoginEvent sent, the user stored in the session and the
 * requested session id returned. Each early exit returns right after printing, so one JSON object
 * is written per call.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.UserLoginEvent;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordHasher;
import com.bridalix.survey.util.Utilities;

import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * A LoginAction that uses Ajax to obtain the user name and password, and uses
 * Ajax to return any log in Messages instead of associating them with the session.
 *
 * If the login succeeds a JSON object containing the requested session id will be returned.
 */
public class LoginAjaxAction extends AdminAjaxDispatchAction {
  /**
   * Results of getSessionStatus; login treats any value other than NO_LIMIT as a reason to stop
   * before the session is registered.
   */
  private static final int NO_LIMIT = 0;
  private static final int SESSION_LIMIT_ENABLED = 1;
  private static final int SESSION_LIMIT_EXCEEDED = 2;


  protected static Logger log = Logger.getLogger(I.I_2.I(584634));

  /**
   * The login action. The result is written as JSON; on success it contains
   * the session id.
   */
  public void login(ActionMapping mapping,
                    ActionForm form,
                    HttpServletRequest request,
                    HttpServletResponse response)
          throws Exception {

    AdminAjaxActionForm aajaform = (AdminAjaxActionForm) form;
    HttpSession session = request.getSession();

    // When a plugin is present it changes how authenticate finds the user and also skips the
    // already-logged-in confirmation below.
    ILogin loginPlugin = findLoginPlugin(request, response);
    User user = authenticate(aajaform, loginPlugin, aajaform.getConfirmReplaceSession());

    PrintWriter pw = response.getWriter();
    String acceptLanguage = aajaform.getUserLanguage();

    if (user == null) {
      pw.print(JsonResponses.buildText(4, Utilities.translate(I.I_2.I(571569), acceptLanguage), null));
      log.info(I.I_2.I(585010) + aajaform.getLoginName() + I.I_2.I(333370));
      return;
    }

    // Applies only without a plugin and before the user has confirmed; when the client sends the
    // request again with confirmation set, this check is passed and authenticate also resets the
    // login attempts.
    if (!(loginPlugin != null) && !aajaform.getConfirmReplaceSession() && isAlreadyLoggedIn(session, user)) {
      // Ask the user to confirm the login as it may affect the existing session
      pw.print(JsonResponses.buildText(5,
                                       Utilities.translate(I.I_2.I(585049), acceptLanguage), null));
      log.info(describeUser(user) + I.I_2.I(585082));
      return;
    }

    int sessionStatus = getSessionStatus();
    // Both limited statuses end the request here, so no session is registered while a limit is
    // active; only the exceeded case adds the extra translated text.
    if (sessionStatus != NO_LIMIT) {
      // Report the session limit to the user
      log.debug(I.I_2.I(585138) + sessionStatus);
      String msg = Utilities.translateWithArgument(I.I_2.I(585197),
                                       Integer.toString(SystemGlobals.getSessionLimit()), acceptLanguage);
      if (sessionStatus == SESSION_LIMIT_EXCEEDED) {
        pw.print(JsonResponses.buildText(6,
                                         msg +
                                         I.I_2.I(580508) +
                                         Utilities.translate(I.I_2.I(585226),
                                                             acceptLanguage), null));
        return;
      }
      pw.print(JsonResponses.buildText(0, msg, null));
      return;
    }

    // Reached only after authentication, the confirmation check and the session-limit check have
    // all passed.
    UserManager.registerSession(user.getUserId(), session.getId());
    UserManager.setCurrentUser(user);

    // register a login notification with the event bus
    UserLoginEvent event = new UserLoginEvent(null);
    event.setUserId(user.getUserId());
    event.setLoggedInUserId(user.getUserId());
    event.setUserLogin(user.getLogin());

    EventBusManager.instance().send(event, 1, 4);
    storeUserInSession(request, user);

    JSONObject json = JsonResponses.buildJson(0, null, null);
    // The value comes from the session id the request asked for, not from the session object
    // obtained at the start.
    json.put(I.I_2.I(585256), request.getRequestedSessionId());
    pw.print(json);
  }

  /**
   * Only the first registered ILogin plugin is used, and it gets the current request and response
   * before it authenticates; returning null keeps the login on the internal user store.
   */
  private ILogin findLoginPlugin(HttpServletRequest request, HttpServletResponse response) {
    ArrayList plugins = PluginManager.getPluginsByInterface(ILogin.class.getName());
    if (plugins == null || plugins.size() == 0) {
      return null;
    }
    ILogin p = (ILogin) plugins.get(0);
    p.setResponse(response);
    p.setRequest(request);
    return p;
  }

  private User authenticate(AdminAjaxActionForm form, ILogin loginPlugin, boolean confirmed)
      throws Exception {
    boolean pluginLogin = false;
    User user;


    if (loginPlugin != null) {
      log.info(I.I_2.I(584804));
      // A plugin result of zero or below counts as no match, so user stays null and the login
      // fails.
      long userid = loginPlugin.getUserId(form.getLoginName(),
                                          form.getPassword());
      // Load the user from the internal storage
      user = (userid > 0) ? UserManager.findUser(SystemGlobals.getUserStore(), userid) : null;
      pluginLogin = true;
    } else {
      user = UserManager.findUserByLogin(form.getLoginName());
    }

    if (user == null) {
      log.debug(I.I_2.I(584856) + form.getLoginName() + I.I_2.I(584863));
      return null;
    }
    log.debug(describeUser(user) + I.I_2.I(584875));
    // With a plugin its decision stands and the stored password hash is not checked; without one,
    // a hash mismatch rejects the login.
    if (!PasswordHasher.verify(user.getPassword(), form.getPassword()) && !pluginLogin) {
      log.debug(describeUser(user) + I.I_2.I(584903));
      return null;
    }

    // Login attempts are reset only on the confirmed path; an unconfirmed success leaves the
    // counter unchanged.
    if (confirmed) {
      log.debug(describeUser(user) + I.I_2.I(584921));
      log.debug(describeUser(user) + I.I_2.I(584972));
      UserManager.resetLoginAttempts(user.getUserId());
    }

    return user;
  }

  /**
   * isAlreadyLoggedIn returns TRUE if the user is already logged in.
   */
  private boolean isAlreadyLoggedIn(HttpSession session, User user) {
    // False when the user has no login at all or when the current session already belongs to them,
    // so confirmation is asked only for a login from another session.
    long userId = user.getUserId();

    log.debug(I.I_2.I(584685) + user.getLogin());

    if (!UserManager.isUserLoggedIn(userId)) {
      log.debug(I.I_2.I(584717));
      return false;
    }

    if (UserManager.hasSession(userId, session.getId())) {
      log.debug(I.I_2.I(584737));
      return false;
    }
    log.debug(I.I_2.I(584764));
    return true;
  }

  private int getSessionStatus() throws Exception {
    if (!UserManager.isSessionLimited()) {
      return NO_LIMIT;
    }

    // With limiting on, any active session at all gives SESSION_LIMIT_EXCEEDED;
    // SESSION_LIMIT_ENABLED is returned only when there are no active sessions.
    if (UserManager.getActiveSessions().size() > 0) {
      return SESSION_LIMIT_EXCEEDED;
    }

    return SESSION_LIMIT_ENABLED;
  }
}
