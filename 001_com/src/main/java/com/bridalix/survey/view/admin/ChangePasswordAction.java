/*
 * Runs a two-step password reset for admin users, with each public method serving as a Struts
 * dispatch handler. viewRequestPassword shows the request screen and saves a transaction token.
 * requestPassword checks that token, finds the user through findUserForReset, stores a newly
 * generated key on the user record, and e-mails a link that carries the login name and key through
 * sendPasswordEmail. changePassword later takes the user name and key from the form, matches the
 * key against the stored one, validates the new password pair and its length, then saves the
 * hashed password and clears the key. Because the key is cleared, a link can complete only one
 * change.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.ClockThread;
import com.bridalix.survey.util.KeyGenerator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailMessage;
import com.bridalix.survey.util.PasswordHasher;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

import strings.StringLookup;

/**
 * Change password screen.
 */
public final class ChangePasswordAction extends AdminBaseAction {

    protected static Logger log = Logger.getLogger(StringLookup.get(585390));
    
    private static final String KEY_PARAM = "key"; //$NON-NLS-1$
    
    /** Minimum password length */
    private static final int MIN_PASSWORD_LENGTH = 5; 

    public static final String REQUEST_PASSWORD_SCREEN = "requestPassword"; //$NON-NLS-1$
    public static final String CHANGE_PASSWORD_SCREEN = "changePassword"; //$NON-NLS-1$

    /**
     * Shows the request screen. If SystemGlobals.getLoggerName() is null or empty, it instead
     * redirects to a URL built from the mapping with a single parameter pair, and no token is
     * saved.
     */
    public ActionForward viewRequestPassword(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Utilities.isNullOrEmpty(SystemGlobals.getLoggerName())) {
            String[][] params = new String[][] { { StringLookup.get(468510), StringLookup.get(573896) } }; 
            return redirectWithFlagTwo(mapping, request, Util.createUrl(mapping, StringLookup.get(555793), params), 
                    StringLookup.get(586628), null);
        }
        
        log.info(StringLookup.get(586660));
        
        // Stores a fresh Struts token in the session that the rendered form sends back.
        // requestPassword rejects any submission whose token does not match.
        saveToken(request);
        
        // Go to the view page
        return forwardTo(mapping, request, StringLookup.get(586441));
    }    

    /**
     * Only logs and forwards. The user name and key arrive on the form and are checked only when
     * changePassword runs.
     */
    public ActionForward viewChangePassword(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.info(StringLookup.get(586590));
        
        // Go to the view page
        return forwardTo(mapping, request, StringLookup.get(586014));
    }

    public ActionForward requestPassword(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A cancelled or token-less submission redirects without touching any user. isTokenValid
        // is called a second time only to put its result in the debug log.
        if (isCancelled(request) || !isTokenValid(request)) {
            log.debug(StringLookup.get(586213) + isTokenValid(request));
            return buildRedirect(mapping, request, StringLookup.get(555793), (String[][]) null);
        }
        
        ChangePasswordForm z_form = (ChangePasswordForm) form;
        ActionMessages messages = new ActionMessages();
        
        // An empty login, an unknown login and a user without an e-mail address all return null,
        // so all three get the same warning and the same screen.
        User userInfo = findUserForReset(z_form);
        if (userInfo == null) {
            log.debug(StringLookup.get(586285) + z_form.getLoginName() + StringLookup.get(586358)); 
            addWarning(messages, StringLookup.get(586407)); 
            return forwardWithMessages(mapping, request, StringLookup.get(586441), null, messages);
        } 
        
        // Generate new password key and save the user
        String newKey = KeyGenerator.generate(8);
        // The key is saved before the mail is sent. If sendPasswordEmail throws, the new key stays
        // stored, the exception propagates and the token is not reset.
        userInfo.getUserInfo().setPasswordKey(newKey);
        UserManager.saveUser(userInfo);

        // Send password request e-mail 
        z_form.setKey(newKey);
        // sendPasswordEmail reads the login name and the key back from the form, which is why the
        // key is set on the form first.
        sendPasswordEmail(z_form, request, userInfo);
        addMessage(messages, StringLookup.get(586457)); 
        
        // Removing the session token makes a reload or second submit of the same form fail
        // isTokenValid and take the redirect path.
        resetToken(request);
        
        log.info(StringLookup.get(586482) + userInfo.getLogin());
        // On success the messages go in the first message slot with no warnings. The failure
        // branch above passes them the other way round.
        return forwardWithMessages(mapping, request, StringLookup.get(586441), messages, null); 
    }

    /**
     * Completes a reset. Checks run in order: the name and key are present, the key matches, the
     * two passwords match, and the length meets the minimum. Only after all of them pass is the
     * user changed.
     */
    public ActionForward changePassword(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        ChangePasswordForm z_form = (ChangePasswordForm) form;
        ActionMessages messages = new ActionMessages();
        
        // Get login name and access key from request and go to change password page if they are not there
        String userName = z_form.getUserName();
        String key = z_form.getKey();
        // A missing name or key goes back to the same forward that a wrong key and a successful
        // change use, carrying a warning.
        if (Utilities.isNullOrEmpty(userName) || Utilities.isNullOrEmpty(key)) {
            log.debug(StringLookup.get(585649)); 
            addWarning(messages, StringLookup.get(585761)); 
            return forwardWithMessages(mapping, request, StringLookup.get(555793), messages, null);
        }

        // Check the access key; an unknown user is treated as an invalid key
        User user = UserManager.findUser(userName);
        // An unknown user yields a null key and so takes the same rejection as a wrong key.
        String passwordKey = user != null ? user.getUserInfo().getPasswordKey() : null;
        // The comparison is exact and case-sensitive. After a successful change the stored key is
        // null, so any later use of the same link is rejected here.
        if (passwordKey == null || !passwordKey.equals(key)) {
            log.debug(StringLookup.get(585798) + userName + StringLookup.get(585869)); 
            addWarning(messages, StringLookup.get(585895)); 
            return forwardWithMessages(mapping, request, StringLookup.get(555793), messages, null);
        }

        // Check the password
        String newPassword = z_form.getNewPassword();
        String verifyPassword = z_form.getConfirmNewPassword();
        // Both fields are compared after trimming, so "secret " matches "secret". A mismatch
        // returns to the forward that viewChangePassword uses, not to the one used for key
        // failures.
        if (Utilities.isNullOrEmpty(newPassword) || 
            Utilities.isNullOrEmpty(verifyPassword) || 
            !newPassword.trim().equals(verifyPassword.trim())) {
            log.debug(StringLookup.get(585798) + userName + StringLookup.get(585927)); 
            addWarning(messages, StringLookup.get(585979)); 
            return forwardWithMessages(mapping, request, StringLookup.get(586014), null, messages);
        }

        // Check new password length
        // Use a minimum length of MIN_PASSWORD_LENGTH
        int minPasswordLength = Utilities.toInt(SystemGlobals.getSetting(StringLookup.get(488224)), 1);
        minPasswordLength = Math.max(MIN_PASSWORD_LENGTH, minPasswordLength);

        // The language is needed only to format the length warning. A null language falls back to
        // a fixed lookup value.
        String language = user.getUserInfo().getLanguage();
        log.info(StringLookup.get(586029) + language);
        if (language == null) {
            language = StringLookup.get(84128);
        }
        // Length is measured on the trimmed text. For example, "  abcd  " counts as 4 and fails a
        // minimum of 5.
        if (newPassword.trim().length() < minPasswordLength) {
            log.debug(StringLookup.get(585798) + userName + StringLookup.get(586040)); 
            addWarning(messages, 
                    Utilities.formatMessage(StringLookup.get(586062), minPasswordLength + "", language)); 
            return forwardWithMessages(mapping, request, StringLookup.get(586014), null, messages);
        }

        // Store the hashed password
        user.setPassword(PasswordHasher.hash(newPassword.trim()));
        // Records the change time as milliseconds since the epoch, written as a decimal string.
        user.getUserInfo().setAttribute(StringLookup.get(488630), System.currentTimeMillis() + "");
        
        // Clear the password key
        user.getUserInfo().setPasswordKey(null);
        // This one save persists the new hash, the timestamp attribute and the cleared key
        // together.
        UserManager.saveUser(user);
        UserManager.logEvent(StringLookup.get(586100), user.getUserId());
        log.info(StringLookup.get(586104) + user.getLogin());

        addMessage(messages, StringLookup.get(586177)); 
        return forwardWithMessages(mapping, request, StringLookup.get(555793), messages, null);
    }
    
    /**
     * Sends a password change e-mail message to the user. 
     * @param z_form change password form
     * @param request request
     * @param userInfo recipient user
     * @throws Exception on failure to build or send the message
     */
    private void sendPasswordEmail(ChangePasswordForm z_form, HttpServletRequest request, 
            User userInfo) throws Exception {

        // Resolve form values
        String userName = z_form.getLoginName();
        String key = z_form.getKey();
        String emailAddress = userInfo.getUserInfo().getEmail();
        String language = userInfo.getUserInfo().getLanguage();
        if (language == null) {
            language = StringLookup.get(84128);
        }

        // Resolve current date (as a string)
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.FULL, DateFormat.SHORT, new Locale(language));
        // The date is formatted with the FULL date style and SHORT time style in the user's
        // language locale, using ClockThread's time rather than the system clock.
        String timestamp = dateFormat.format(new Date(ClockThread.getTime()));

        // Resolve system URL and build the next page URL
        String systemUrl = Util.getSystemUrl(request);
        // The link is the system URL from the request plus fixed text, the form's login name, more
        // fixed text and the key. changePassword expects the name and key to come back from this
        // link.
        String changeUrl = systemUrl + 
            StringLookup.get(585446) + userName + StringLookup.get(585521) + key; 

        // Line separator used between the blocks of the message body.
        String crlf = StringLookup.get(94164);
        
        // Format the message subject
        String subject = Utilities.formatMessage(StringLookup.get(585527), language); 
        
        // Build the message content
        StringBuffer content = new StringBuffer();
        // The body is a header line with the localized label and the timestamp, then a localized
        // greeting containing the login name, then the link, then a localized closing.
        content.append(StringLookup.get(432878));
        content.append(Utilities.formatMessage(StringLookup.get(585556), language)). 
                append(StringLookup.get(580508)).append(timestamp); 
        content.append(StringLookup.get(432914)).
                append(crlf).append(crlf);
        
        content.append(Utilities.formatMessage(StringLookup.get(585590), userName, language)); 
        content.append(crlf).append(StringLookup.get(433079)); 
        // changeUrl is appended twice, once wrapped between the two lookup fragments and once on
        // its own before the closing fragment.
        content.append(StringLookup.get(433082) +
                changeUrl + StringLookup.get(181237)).
                append(changeUrl).append(StringLookup.get(316566)); 
        content.append(crlf).append(crlf);
        
        content.append(Utilities.formatMessage(StringLookup.get(585619), language)); 

        // Resolve the sender address and name
        String fromAddress = Utilities.resolveSenderAddress(emailAddress);
        // The sender address comes from the recipient's own e-mail address, and the display name
        // is derived from that sender address.
        String fromName = Utilities.deriveSenderName(fromAddress); 

        // Build and send mail message
        SurveyMailer mailer = new SurveyMailer(SystemGlobals.getCharacterEncoding());

        // Build the message
        MailMessage message = mailer.createMessage(
                fromName, fromAddress, subject, content.toString(), StringLookup.get(150409));

        // Use the user name if found, otherwise use the login name
        String recipientName = userInfo.getUserName();
        // Falls back to the login name from the form when the user record has no display name.
        if (recipientName == null) {
        	recipientName = userName;
        }
        
        // Add the recipient
        message.addRecipient(emailAddress, recipientName);
        
        // Send the message
        mailer.deliver(message);
    }
    
    /**
     * Finds and returns an existing user by the login name in the form.<P>
     * The user must have an e-mail address. 
     * @param z_form change password form
     * @return user, or null if none found
     * @throws Exception on data access failure
     */
    private User findUserForReset(ChangePasswordForm z_form) throws Exception {
        String userName = z_form.getLoginName();
        if (Utilities.isNullOrEmpty(userName)) {
            return null;
        }
        User userInfo = UserManager.findUser(userName);
        if (userInfo == null) {
            return null;
        }
        String emailAddress = userInfo.getUserInfo().getEmail(); 
        // A user without an e-mail address cannot be sent the link, so it is treated the same as
        // no user at all.
        if (Utilities.isNullOrEmpty(emailAddress)) {
            return null;
        }
        
        // Found!
        return userInfo;
    }

    /**
     * Called when the request names no dispatch method. It shows the request screen, including the
     * token save and the logger-name redirect check.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        return viewRequestPassword(mapping, form, request, response);
    }

    /**
     * Overrides the base hook with an empty body, so nothing is populated for this action whatever
     * entityId is passed.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
            HttpServletRequest request, HttpServletResponse response, int entityId) throws Exception {
    }
}
