package com.bridalix.survey.view.admin;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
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

/**
 * This action allows the user to request a password to be emailed to them.
 */
public final class SendPasswordAction extends AdminAction {

	/**
	 * This logger uses the same name key as SelectAction and AdminExceptionHandler, so all three
	 * write to one logger.
	 */
	private static final Logger logger8 = Logger.getLogger(StringTable.getString(244419));
	
	/**
	 * Screen id constant for sending a password.
	 */
	public static final String SEND_PASSWORD_SCREEN = "sendPassword";
	
	//
	//- ACTION METHODS -------------------------------------------------
	//
	
	/**
	 * View the "send password" page.
	 */
	public ActionForward viewSendPassword(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// No token is saved on this path, so a later sendPassword submit fails isTokenValid and
		// goes to the fallback page.
		if (Utilities.isNullOrEmpty(SystemGlobals.getLoggerName())) {
			// setting not available: redirect with a message
			String[][] parameters = {{StringTable.getString(386316), StringTable.getString(483185)}};
			String target = Util.createUrl(mapping, StringTable.getString(465475), parameters);
			return createRedirectTrueFlag(mapping, request, target, 
					StringTable.getString(492857), 
					null);
		}
		
		logger8.info(StringTable.getString(492889));
	
		// The token saved here is checked in sendPassword, so a form not reached through this
		// view, or submitted a second time, is not processed.
		saveToken(request);
		
		return forwardTo(mapping, request, StringTable.getString(492782));
	} // end: viewSendPassword

	
	/**
	 * Sends the password to the given user.
	 */
	public ActionForward sendPassword(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Cancelled requests and requests without a valid token skip the lookup, and they reach
		// the same page as a success but with no message.
		if (!isCancelled(request) && isTokenValid(request)) {
				
			SendPasswordForm sendPasswordForm = (SendPasswordForm) form;
			
			ActionMessages errorMessages = new ActionMessages(); 

			// try to find the user by login name, and e-mail the password to them
			User targetUser = lookupUserWithEmail(sendPasswordForm);
			
			if (targetUser != null) {
				// send email
				AdminViewUtils.sendPasswordEmail(sendPasswordForm, request, targetUser);
				addPlainMessage(errorMessages, StringTable.getString(481271));
				// The token is reset only after the e-mail is sent; when the user is not found it
				// stays valid, so the form can be submitted again.
				resetToken(request);
				logger8.info(StringTable.getString(492795) +
						targetUser.getLogin());
				return forwardWithMessages(mapping, request, StringTable.getString(465475), errorMessages, null);
			}
			else {
				// user not found
				logger8.debug(StringTable.getString(492668) + 
						sendPasswordForm.getLoginName() + 
						StringTable.getString(492701));
				addInfoMessage(errorMessages, StringTable.getString(492750));
				return forwardWithMessages(mapping, request, StringTable.getString(492782), null, errorMessages);
			}
		}
		else {
			logger8.debug(StringTable.getString(492636) +
					isTokenValid(request));
			return forwardTo(mapping, request, StringTable.getString(465475));
		}
	}
	
	//
	//- PRIVATE UTILITY METHODS ----------------------------------------
	//
	
	/**
	 * Attempts to look up the user with the login name specified in the form.
	 * 
	 * @param sendPasswordForm in which the user's login name is stored
	 * @return the user, or null if not found or without an e-mail address
	 */
	private User lookupUserWithEmail(SendPasswordForm sendPasswordForm) throws Exception {
		User targetUser = null;

		String loginName = sendPasswordForm.getLoginName();
		// An empty or null login name counts as not found, without calling UserManager.
		if (Utilities.isNullOrEmpty(loginName)) {
			return null;
		}
		
		targetUser = UserManager.getUserByLogin(loginName);
		
		// the user must exist and have an e-mail address
		if (targetUser==null) {
			return null;
		}
		// A user without an e-mail address gets the same not-found result as an unknown login.
		if (Utilities.isNullOrEmpty(targetUser.getUserInfo().getEmail())) {
			return null;
		}
		
		return targetUser;
	}

	//
	//- REQUIRED HOOK METHODS ------------------------------------------
	//
	
	/**
	 * Delegates to viewSendPassword().
	 */
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		return viewSendPassword(mapping, form, request, response);
	}

	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
			HttpServletRequest request, HttpServletResponse response, int pageId)
			throws Exception {
		// nothing to set up on this page
	}

}
