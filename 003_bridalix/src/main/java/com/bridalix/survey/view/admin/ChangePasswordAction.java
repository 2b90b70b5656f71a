/*
 * Runs a two-step password reset. viewRequestPassword shows the request form and saves a Struts
 * transaction token. requestPassword checks that token, finds the account, stores a random
 * 8-character key through setFullName, records an expiry and emails a link carrying the login and
 * key. The link's changePasswordAction parameter selects viewChangePassword. changePassword then
 * checks, in order, the key, the expiry, the confirmation match, the password history and the
 * password policy before it saves the new encrypted password and clears the key.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionRules;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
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
import com.bridalix.survey.util.EmailCreationException;
import com.bridalix.survey.util.EmailException;

/**
 * Handles action for changing password
 */
public final class ChangePasswordAction extends AdminViewDispatchAction
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.ChangePasswordAction");
	private static final String KEY_ATTRIBUTE = "key";			// Name of the key attribute for user
	private static final int KEY_LIMIT = 5;
	/**
	 * These forward names are resolved through the action mapping, and requestPassword and
	 * changePassword also pass the same names as literals.
	 */
	public static final String REQUEST_PASSWORD_SCREEN = "requestPassword";
	public static final String CHANGE_PASSWORD_SCREEN = "changePassword";

	/**
	 * Displays screen to request new password
	 */
	public ActionForward viewRequestPassword(ActionMapping mapping, ActionForm form, 
								HttpServletRequest request, HttpServletResponse response)
	{
		if (Utilities.isNullOrEmpty(SystemGlobals.getMainMailServer()))
		{	// no email server configured, cannot send the final step of pwd change request via email
			// Redirects to login_do with isSimpleLayout=true and shows the mail-server message
			// there; no token is saved on this path, so a later requestPassword post fails the
			// token check.
			return prepareNonRemovableMessageRedirectSimple(mapping, request, Util.createUrl(mapping, "login_do", new String[][]{{"isSimpleLayout", "true"}}), "global.error.mailServerRequired", null);
		}
		
		log.info("Go to view the request password screen");
		// Stores a fresh transaction token in the session; requestPassword rejects posts whose
		// token does not match, which blocks direct or repeated submissions of the form.
		saveToken(request);
		return prepareForward(mapping, request, REQUEST_PASSWORD_SCREEN);
	}

	/**
	 * Displays screen to change password
	 */
	public ActionForward viewChangePassword(ActionMapping mapping, ActionForm form, 
								HttpServletRequest request, HttpServletResponse response)
	{
		log.info("Go to view the change password screen");
		// Only shows the form; the login and key carried by the emailed link are checked later by
		// changePassword, not here.
		return prepareForward(mapping, request, CHANGE_PASSWORD_SCREEN);
	}

	/**
	 * Requests new password
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward requestPassword(ActionMapping mapping, ActionForm form, 
								HttpServletRequest request, HttpServletResponse response) throws EmailCreationException, EmailException
	{
		// A cancel, or a token that is missing or already reset by an earlier successful request,
		// sends the user to login without touching any account.
		if (isCancelled(request) || !isTokenValid(request))
		{
			log.debug("ChangePasswordAction.requestPassword(): Go back to login, token valid: " + isTokenValid(request));
			return prepareRedirect(mapping, request, "login_do", (String[][])null); // Go to login
		}		
		
		ChangePasswordForm cpwf = (ChangePasswordForm)form;
		ActionMessages messages = new ActionMessages();
		// An empty login, an unknown login and an account with no email all return null here, so
		// the user sees the same invalidInput message in each case.
		User2 user = findUserForPasswordRequest(cpwf);

		if (user == null)
		{
			log.debug("ChangePasswordAction.requestPassword(): Can't send new password to user " + cpwf.getLoginName() + ". User is not found or email address is not set.");
			// account does not exist or has no email address
			addUserErrorMessage(messages, "changePassword.error.invalidInput");
			return prepareForward(mapping, request, "requestPassword", null, messages);
		}
		
		// all tested. Now do email and screen stages
		String key = RandomCodeGenerator.randomCode(8);		
		// The key is kept in the user's preferences through setFullName and then persisted;
		// changePassword compares the link's key with getFullName.
		user.getPreferences().setFullName(key);
		UserManager.updateThisUser(user);
		// Records the request's expiry through UserManager; changePassword treats a lastActivity
		// value earlier than the current time as expired.
		UserManager.setPasswordChangeRequestExpiryDate(user);
		// The form carries the key into sendChangePasswordEmail, which reads it back with getKey.
		cpwf.setKey(key);
		// Email failures propagate as exceptions after the key is already stored and before the
		// token is reset.
		sendChangePasswordEmail(cpwf, request, user);
		addUserInfoMessage(messages, "changePassword.emailSent");
		// With the token reset, a resubmission of the same page is sent to login instead of
		// generating and mailing another key.
		resetToken(request);
		log.info("ChangePasswordAction.requestPassword(): Confirmation email is sent to user " + user.getLogin());
		return prepareForward(mapping, request, "requestPassword", messages, null);
	}

	/**
	 * Changes password
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward changePassword(ActionMapping mapping, ActionForm form, 
								HttpServletRequest request, HttpServletResponse response)
	{
		ChangePasswordForm cpwf = (ChangePasswordForm)form;
		ActionMessages messages = new ActionMessages();
		String login = cpwf.getUserName();
		String key = cpwf.getKey();

		// Both values come from the emailed link; if either is empty the user goes to login with
		// no account lookup.
		if (Utilities.isNullOrEmpty(login) || Utilities.isNullOrEmpty(key))
		{
			log.debug("ChangePasswordAction.changePassword(): Can't change password for the user. User login or password key is empty.");
			addUserErrorMessage(messages, "changePassword.error.emptyLoginOrKey");
			return prepareForward(mapping, request, "login_do", messages, null);
		}
		User2 user = UserManager.getUserByLogin(login);
		// An unknown login is handled like a key that does not match
		String keyCheck = (user == null) ? null : user.getPreferences().getFullName();
		// The match is exact and case-sensitive, so link key ABCD1234 against stored abcd1234
		// fails; a null stored key never matches.
		boolean authorizedUse = (keyCheck != null && keyCheck.equals(key));
		
		if (authorizedUse)
		{	
			long currentTime = TimeUtil.getLongTime();
			// Example: with a stored value of 1000 and a current time of 1001 the request has
			// expired; equal values still pass.
			if (user.getPreferences().getLastActivity() < currentTime)
			{	// request for password change has expired, log attempts & return to login
				log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Change request has expired.");
				addUserErrorMessage(messages, "changePassword.error.changeRequestExpired");
				return prepareForward(mapping, request, "login_do", messages, null);
			}
			
			// get the new password entered
			String pw = cpwf.getNewPassword();
			String confirmPw = cpwf.getConfirmNewPassword();
			// Both fields must be non-empty and equal after trimming, so "Secret1! " and
			// "Secret1!" match.
			boolean pwCheck = (!Utilities.isNullOrEmpty(pw) && !Utilities.isNullOrEmpty(confirmPw) && pw.trim().equals(confirmPw.trim()));			

			if (pwCheck)
			{
				// reject a password that is already in the password history
				if(user.isPasswordInHistory(pw))
				{
					// A history hit returns at once, before the current-password and policy checks
					// run.
					addUserErrorMessage(messages, "userForm.error.passwordInHistory");
					return prepareForward(mapping, request, "changePassword", null, messages);
				}

				// check against the current password
				if(PasswordEncrypter.encrypt(pw).equals(user.getPassword()))
				{
					// This reuses the history message but does not return, so the policy checks
					// still run and the collected error is returned at the isEmpty check below.
					addUserErrorMessage(messages, "userForm.error.passwordInHistory");
				}

				// Check if the new password fulfills the given password policy
				QuestionRules rules = UserManager.buildPasswordPolicy(pw);

				// Each unmet rule adds its own error with the limit taken from the getter paired
				// with it here, so a password failing two rules shows two messages at once.
				if (!rules.isRequiredSet()) {
					log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Password too short.");

					addUserErrorMessage(messages, "userForm.error.minPasswordLength", rules.getMinRows() + "");
				}
				if (!rules.isUniqueSet()) {
					log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Not enough characters (a-z, A-Z).");
					addUserErrorMessage(messages, "userForm.error.minPasswordLetters", rules.getMaxRows() + "");
				}
				if (!rules.isHiddenSet()) {
					log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Not enough digits (0-9).");
					addUserErrorMessage(messages, "userForm.error.minPasswordDigits", rules.getMinColumns() + "");
				}
				if (!rules.isRandomizedSet()) {
					log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Not enough special chars (non a-z, A-Z, 0-9).");
					addUserErrorMessage(messages, "userForm.error.minPasswordSpecial", rules.getMaxColumns() + "");
				}
				if (!rules.isVisible()) {
					log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Not enough lowercase letters.");
					addUserErrorMessage(messages, "userForm.error.minPasswordLowercase", rules.getMaxLength() + "");
				}
				if (!rules.isLocked()) {
					log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Not enough upppercase letters.");
					addUserErrorMessage(messages, "userForm.error.minPasswordUppercase", rules.getMinLength() + "");
				}

				// Any error gathered since the history check, including the current-password one,
				// stops the change before anything is written.
				if(!messages.isEmpty())
				{
					return prepareForward(mapping, request, "changePassword", null, messages);
				}

				// if you get this far, all checks out ok and the new password can be confirmed.
				user.addPasswordToHistory();
				// Stores the hash of the trimmed password, the same value the confirmation
				// comparison used.
				user.setPassword(PasswordEncrypter.encrypt(pw.trim()));
				// Current time in milliseconds since the epoch, kept as a string preference.
				user.getPreferences().setAttribute("passwordLastUpdated", System.currentTimeMillis()+"");
				user.setLoginCount(0);
				// Persists password, history, timestamp and login count in one update; the key
				// clearing on the next lines comes after this call.
				UserManager.updateThisUser(user);
				user.getPreferences().setFullName(null);
				// Clears the key in memory and deletes the user attribute named by KEY_ATTRIBUTE
				// for this user id.
				UserManager.deleteUserAttribute(KEY_ATTRIBUTE, user.getUserId());
				log.info("ChangePasswordAction.changePassword(): New password is set for the user " + user.getLogin());
				addUserInfoMessage(messages, "changePassword.info.passwordChanged");
				return prepareForward(mapping, request, "login_do", messages, null);
			}
			else
			{
				// password stage fails, no changes are done, but re-display the form so the user can try again
				log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Password and confirm password empty or not match.");
				// No key is cleared here, so the user stays on the change form and can retry with
				// the same link until it expires.
				addUserErrorMessage(messages, "changePassword.error.confirmFailed");
				return prepareForward(mapping, request, "changePassword", null, messages);
			}
		}
		else
		{
			// log this attempted access
			log.debug("ChangePasswordAction.changePassword(): Can't change password for user " + login + ". Password key not match.");
			// An unknown login or a wrong key sends the user to login rather than back to the
			// change form.
			addUserErrorMessage(messages, "changePassword.error.invalidKey");
			return prepareForward(mapping, request, "login_do", messages, null);
		}	
	}
	
	/**
	 * Send email with change password link
	 * @param cpwf
	 * @param request
	 * @param user
	 */
	private void sendChangePasswordEmail(ChangePasswordForm cpwf, HttpServletRequest request, User2 user) throws EmailCreationException, EmailException
	{
		String userName = cpwf.getLoginName();
		String key = cpwf.getKey();
		String email = user.getPreferences().getEmail();
		String language = user.getPreferences().getLanguage();
		// Full date with short time, formatted in the user's language; getLongTime is used as
		// milliseconds here, as java.sql.Date expects.
		String dateString = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, new Locale(language)).format(new Date(TimeUtil.getLongTime()));
		// Example: login user1 and key ABCD1234 give the system URL followed by
		// /admin/changePassword.do?changePasswordAction=viewChangePassword&userName=user1&key=ABCD1234.
		String url = Util.getSystemUrl(request) + "/admin/changePassword.do?changePasswordAction=viewChangePassword&userName=" + userName +
			"&key=" + key;
		String br = "<br>";
		String subject = Utilities.getMessage("changePassword.email.subject", language);
		StringBuffer body = new StringBuffer();
		
		body.append("<i>");
		body.append(Utilities.getMessage("changePassword.email.message.date", language)).append(" ").append(dateString);
		body.append("</i>");
		body.append(br).append(br);
		// The login is HTML-encoded before it goes into the body, which is sent as text/html.
		body.append(Utilities.getMessage("changePassword.email.message", Util.htmlEncode(userName), language));
		body.append(br).append("\t ");
		// The whole URL is HTML-encoded once and used as both the href and the visible link text.
		String htmlUrl = Util.htmlEncode(url);
		body.append("<a href=\"" + htmlUrl + "\">").append(htmlUrl).append("</a>");
		body.append(br).append(br);
		body.append(Utilities.getMessage("changePassword.email.message2", language));

		// Utilities derives the sender address from the recipient's address and then derives the
		// sender name from that sender address.
		String senderAddr = Utilities.getSenderAddress(email);
		String senderName = Utilities.getSenderName(senderAddr);
		EmailManager emailManager = new EmailManager(SystemGlobals.getCharacterEncoding());
		Email notification = emailManager.createEmail(senderName, senderAddr, subject, body.toString(), "text/html");
		// The display name falls back to the login typed on the form when the account has no user
		// name.
		String name = user.getUserName();
		if (name == null)
		{
			name = userName;
		}
		notification.addRecipient(email, name);
		emailManager.sendEmail(notification);
		return;
	}
	
	/**
	 * Finds the user for change password process
	 * @param cpwf
	 * @return
	 */
	private User2 findUserForPasswordRequest(ChangePasswordForm cpwf)
	{
		String userName = cpwf.getLoginName();
		if (Utilities.isNullOrEmpty(userName))
		{
			return null;
		}

		User2 user = UserManager.getUserByLogin(userName);
		if (user == null)
		{
			return null;
		}
		
		// Without an email the reset link cannot be delivered, so such accounts are handled as not
		// found.
		if (Utilities.isNullOrEmpty(user.getPreferences().getEmail()))
		{
			return null;
		}
		
		return user;
	}
	
	protected ActionForward unspecified(ActionMapping mapping,
									 ActionForm form,
									 HttpServletRequest request,
									 HttpServletResponse response)
									 
	{
		// Used when the request names no dispatch method, so the request screen and its
		// mail-server check are the entry point.
		return viewRequestPassword(mapping, form, request, response); // The default screen
	}

	/**
	 * Left empty, so no page attributes or layout data are set for these screens, unlike
	 * ConfirmAction, which fills them.
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping, 
									 AdminActionForm form,
									 HttpServletRequest request,
									 HttpServletResponse response, int currentScreen)
	{
		// We have no super form for this action
	}
}
