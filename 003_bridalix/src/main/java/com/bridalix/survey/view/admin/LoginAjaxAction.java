package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.UserLoginEvent;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ILogin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.json.JsonUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Answers a login form post with a JSON result code. Code 4 means the login failed, 5 means the
 * user is logged in elsewhere, and 6 means the user limit is hit while logins are cached. Code 0
 * is sent both on success and when the limit is merely reached; only the latter carries a message.
 */
public class LoginAjaxAction extends AdminAjaxDispatchAction {
    
    //license status constants
    private static final int LICENSE_OK = 0;
    /**
     * The user limit is reached and no logins are cached.
     */
    private static final int LICENSE_MAX_USERS_REACHED = 1;
    /**
     * The user limit is reached and at least one login is cached.
     */
    private static final int LICENSE_MAX_USERS_EXCEEDED = 2;
    
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.LoginAjaxAction");

    /**
     * Checks the login form and prints the result as JSON.
     */
    public void login(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {
        AdminAjaxActionForm theForm = (AdminAjaxActionForm) form;
        HttpSession session = request.getSession();
        ILogin loginPlugin = null;
        User2 user;

        //Check if a login plugin exists
        loginPlugin = getLoginPlugin(request, response);
        
        // When confirmReplaceSession is true and the credentials pass, authenticate logs out the
        // user's earlier session. This happens before the double login check below.
        user = authenticate(theForm, loginPlugin, theForm.getConfirmReplaceSession());
        
        PrintWriter out = response.getWriter();
        
        String userLang = theForm.getUserLanguage();
        String msg = null;
        
        // Null covers an unknown login, a wrong password and an account at maxAttempts. All of
        // them get the same code 4 reply.
        if (user == null) { //invalid user or password
            msg = Utilities.getMessage("login.error.loginFailed", userLang);
            out.print(JsonUtil.createResultJsonString(4, msg, null));
            log.info("Login failed: invalid login for user '" + theForm.getLoginName() + "'");
            return;
        } 
                
        // Check for login in another location
        // Note: When a login plugin exists, then we do not check for multiple logins.
        if (loginPlugin == null) {
            // Only reached without a login plugin. Plugin logins never get the confirm screen.
            if (isDoubleLogin(session, user)) {
                msg = Utilities.getMessage("login.confirmLogoutOtherLocation", userLang);
                out.print(JsonUtil.createResultJsonString(5, msg, null));
                log.info(getLogStartText(user) + " is logged in at another location, go to confirm screen");
                return;
            }
        }
        
        // The license check runs before cacheLogin, so a refused user is never added to the login
        // cache.
        int licenseStatus = getLicenseStatus();
        if (licenseStatus !=  LICENSE_OK) {
            log.debug("login action: license restrictions  exist, licenseStatus: " + licenseStatus);
            msg = Utilities.getMessage("login.error.maxUsersExceeded", Integer.toString(SystemGlobals.getMaxUsers()), userLang);
            
            if (licenseStatus == LICENSE_MAX_USERS_EXCEEDED) { //means cacheLogin is not empty
                msg += " " + Utilities.getMessage("login.error.maxUsersExceeded2", userLang);
                out.print(JsonUtil.createResultJsonString(6, msg, null));
            }
            else { //just print the global max users reached message
                out.print(JsonUtil.createResultJsonString(0, msg, null));
            }
            return;
        }
        
        // Store logged in user id in the cache and in the user attributes
        UserManager.cacheLogin(user.getUserId(), session.getId());

        // Set login count 0
        user.setLoginCount(0);
        // Only reached when the count was below maxAttempts, since authenticate refuses earlier
        // once the limit is hit. The reset gives the user a fresh count of attempts.
        UserManager.updateThisUser(user); 
        
        // Update last login info
        UserManager.updateLastLogin(user);	    
        
        // publish user login event
        UserLoginEvent event = new UserLoginEvent(null);
        event.setUserId(user.getUserId());
        event.setLoggedInUserId(user.getUserId());
        event.setUserLogin(user.getLogin());
        EventBusManager.instance().send(event, 1, 4);

        prepareUserSession(request, user);
        JSONObject res = JsonUtil.createResultObject(0, null, null);
        // The id of the current session, not the one the client sent, which can be null or
        // differ from it.
        res.put("jsessionId", request.getSession().getId());
        out.print(res);
    }
    
    /**
     * 
     * @return The first login plugin, prepared with the request and response, or null if none exists
     */
    private ILogin getLoginPlugin(HttpServletRequest request, HttpServletResponse response) {
        // Only the first ILogin plugin is used. A null or empty list means normal password login.
        ArrayList l = PluginManager.getPluginsByInterface(ILogin.class.getName());
        if (l != null && l.size() != 0) {
            ILogin loginPlugin;
            loginPlugin = (ILogin) l.get(0);
            // The request and response are set before returning so the plugin can use this request
            // in getUserId.
            loginPlugin.setResponse(response);
            loginPlugin.setRequest(request);
            return loginPlugin;
        }
        
        return null;
    }    

    /**
     * Private method for user authentication.
     * 
     * @param theForm
     * @return A valid User2 instance if the login and password are ok or null if not
     */
    private User2 authenticate(AdminAjaxActionForm theForm, ILogin loginPlugin, boolean confirmReplaceSession) {
        User2 user = null;
        boolean loginPluginUsed = false;

        if (loginPlugin != null) {
            log.info("LoginPlugin exists, request user id from the plugin");
            // The plugin alone judges the credentials. loginPluginUsed makes the local password
            // check below pass regardless.
            long userId = loginPlugin.getUserId(theForm.getLoginName(), theForm.getPassword());
            user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
            loginPluginUsed = true;
        } else {
            user = UserManager.getUserByLogin(theForm.getLoginName());
        }

        if (user != null) {
            // Check that we are allowed to try the login
            if (Utilities.getIntValue(SystemGlobals.getProperty("bridalix.login.maxAttempts"), 3) <= user.getLoginCount()) {
                return null;    // We are at the limit, do not check anything.
            }

            log.debug(getLogStartText(user) + " check the password entered");
            // Plugin users still pass through the maxAttempts check above.
            if (PasswordEncrypter.check(user.getPassword(), theForm.getPassword()) || loginPluginUsed) {
                //password is correct
                if (confirmReplaceSession) {
                    log.debug(getLogStartText(user) + " came back from confirm. Check encrypted password.");
                    log.debug(getLogStartText(user) + " has terminated the previous session.");
                    // The old session is ended only after the credentials are accepted.
                    UserManager.logoutUser(user.getUserId());
                }
            } else { 
                //password is wrong, and no plugin is used to authenticate
                log.debug(getLogStartText(user) + " invalid password");
                // The failed attempt is stored at once, so the count survives across requests.
                user.incrementLoginCount();
                UserManager.updateThisUser(user);
                user = null;
            }
        } else {
            log.debug("User \"" + theForm.getLoginName() + "\" not found");
        }

        return user;
    }    

    /**
     * Check if user has already login from another location
     */
    private boolean isDoubleLogin(HttpSession session, User2 user) {
        long userId = user.getUserId();
        log.debug("check isDoubleLogin() for user " + user.getLogin());
        if (UserManager.isLoggedIn(userId) == false) { // user not online
            log.debug("  - user not online");
            return false;
        }
        if (UserManager.isCachedLogin(userId, session.getId())) { // user is in same session
            log.debug(" - user is in same session");
            return false;
        }
        log.debug("  - double login, goto confirm kick out");
        return true;
    }    

    /**
     * Returns the license status: OK, max users limit reached, or max users
     * limit exceeded while logins are cached.
     */
    private int getLicenseStatus() {
        // The limit is "exceeded" rather than just "reached" when the login cache is not empty.
        int status = LICENSE_OK;

        if (UserManager.isUserLimitReached()) {	// max users limit reached or exceeded
            if (UserManager.getLoginCache().size() > 0) {	//max users limit exceeded
                status = LICENSE_MAX_USERS_EXCEEDED;
            }
            else {
                status = LICENSE_MAX_USERS_REACHED;
            }
        }

        return status;
    }
}
