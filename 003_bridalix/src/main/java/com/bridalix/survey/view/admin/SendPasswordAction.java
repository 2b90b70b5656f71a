/*
 * Runs the lost-password flow in two requests. viewSendPassword, also reached through unspecified,
 * requires a configured main mail server, saves a Struts transaction token and shows the entry
 * screen. sendPassword returns to login if the request was cancelled or the token is invalid;
 * otherwise it looks up the user by login name and, if found, emails a new password through
 * ActionUtil.sendPasswordEmail. The token is reset only after a send, so a failed lookup keeps it
 * valid for another try from the same screen.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import com.bridalix.survey.util.EmailCreationException;
import com.bridalix.survey.util.EmailException;

/**
 * This action sends a new password to a user. The user enters her login
 * name and the new password is emailed to the user.
 */
public final class SendPasswordAction extends AdminViewDispatchAction {
    
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.SendPasswordAction");

    public static final String SEND_PASSWORD_SCREEN = "sendPassword";
    
    public ActionForward viewSendPassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
        // Check that mail server is set up, redirect to login otherwise
        if (Utilities.isNullOrEmpty(SystemGlobals.getMainMailServer())) {
            // Without a main mail server, the user is redirected to the simple-layout login page
            // with a message, and no token is saved.
            return prepareNonRemovableMessageRedirectSimple(mapping, request, Util.createUrl(mapping, "login_do", new String[][] { { "isSimpleLayout", "true" } }),
                    "global.error.mailServerRequired", null);
        }

        log.info("Go to view send password screen");
        // This saves the token that sendPassword checks; without this step, a submit fails
        // isTokenValid and goes back to login.
        saveToken(request);
        return prepareForward(mapping, request, SEND_PASSWORD_SCREEN);
    }    

    public ActionForward sendPassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws EmailCreationException, EmailException {
        
        // A cancelled or token-less submit sends no mail and leaves the token unchanged.
        if (isCancelled(request) || !isTokenValid(request)) {
            // isTokenValid is called again here only to put its result in the debug log.
            log.debug("Go back to login, token valid: " + isTokenValid(request));
            return prepareForward(mapping, request, "login_do");
        }

        SendPasswordForm sendPasswordForm = (SendPasswordForm) form;
        ActionMessages messages = new ActionMessages();
        User2 user;

        user = findUserForPasswordReset(sendPasswordForm);
        // All three failures from findUserForPasswordReset lead to the same user message.
        if (user == null) {
            log.debug("Can't send new password to user " + sendPasswordForm.getLoginName() + ". " + "User is not found or email address is not set.");
            addUserErrorMessage(messages, "sendPassword.error.invalidInput");
            // The screen is shown again with the error and the token not reset, so the user can
            // correct the login name and submit again.
            return prepareForward(mapping, request, SEND_PASSWORD_SCREEN, null, messages);
        } else {
            ActionUtil.sendPasswordEmail(sendPasswordForm, request, user);
            addUserInfoMessage(messages, "sendPassword.passwordSent");
        }

        // The token is cleared after mailing, so submitting the same form again fails the token
        // check and goes to login instead of sending another email.
        resetToken(request);
        log.info("New password is sent to user " + user.getLogin());
        return prepareForward(mapping, request, "login_do", messages, null);
    }

    /**
     * Returns null for an empty login name, an unknown login or a user without an email address in
     * her preferences; otherwise it returns the user.
     */
    private User2 findUserForPasswordReset(SendPasswordForm sendPasswordForm) {
        String loginName = sendPasswordForm.getLoginName();
        if (Utilities.isNullOrEmpty(loginName)) {
            return null;
        }

        User2 user = UserManager.getUserByLogin(loginName);
        if (user == null) {
            return null;
        }
        if (Utilities.isNullOrEmpty(user.getPreferences().getEmail())) {
            return null;
        }
        return user;
    }    
        
    /**
     * Default dispatch target when no method is named in the request.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        return viewSendPassword(mapping, form, request, response);
    }

    /**
     * Left empty because this action puts no super-form data on its form.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int index) {
    }
}
