/*
 * Shows a confirmation screen for other admin actions and routes the user's answer to the URL that
 * the calling action chose. The caller puts its settings in request attributes, and append copies
 * them into the ConfirmForm before anything else reads the form. viewConfirm reads a per-user
 * setting named by the form's confirm type, which can skip the screen and go straight to the OK
 * URL, optionally carrying a saved message. Otherwise it resolves the message text, may add an
 * auto-close script and forwards to the simple or full layout. goToOkUrl, goToNoUrl and
 * goToCancelUrl each record which button was pressed in one shared request attribute and then
 * forward to the matching stored URL.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

import text.StringTable;

/**
 * Receives requests for confirmation of destructive operation like delete.
 * Allows other actions to multi-purpose this action, with options for control
 * over how the display and how to return to successive actions.
 * 
 */
public class ConfirmAction extends AdminDispatchAction {
    private static final Logger logger2 = 
        Logger.getLogger(StringTable.getString(244419));

    public static final String CONFIRM_SCREEN = "confirm";
    public static final String CONFIRM_SIMPLE_SCREEN = "confirmSimple";
    /**
     * Delay in milliseconds written into the auto-close onload script, used only when the resolved
     * confirm type equals StringTable entry 409689; every other type gets 0.
     */
    private static final long DELAY_MS = 2000;

    
    public ActionForward viewConfirm(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
                              throws Exception {
        ConfirmForm confirmForm = (ConfirmForm) form;
        User user = AdminViewUtils.getCurrentUser(request);

		// This must run first, because every later step reads fields that append may overwrite
		// from the caller's request attributes.
		append(confirmForm, request);
		
		// The form's confirm type is used as the name of a user attribute, and the user's value
		// for it decides the behaviour. The result is never null, because lookupUserAttribute
		// falls back to entry 409742.
		String confirmType = 
			lookupUserAttribute(user, confirmForm.getConfirmType()); 

		// When the user's setting matches entry 378827 and an OK URL exists, no screen is shown
		// and the OK path is taken at once. If the OK URL is null or empty, the code falls through
		// and shows the screen.
		if (confirmType.equals(StringTable.getString(378827)) && 
			!Utilities.isNullOrEmpty(confirmForm.getConfirmOkUrl())) {
			logger2.debug(StringTable.getString(499471));
			return goToOkUrl(mapping, form, request, response);
		}
		
		// Same shortcut as above, but the message is saved into the request first so the
		// destination page can still display it.
		if (confirmType.equals(StringTable.getString(409689)) && 
			!Utilities.isNullOrEmpty(confirmForm.getConfirmOkUrl())) {
			logger2.debug(StringTable.getString(499511));
			ActionMessages messages = new ActionMessages();
			addMessageWithArg(
				messages, confirmForm.getConfirmMessageKey(), 
				confirmForm.getConfirmMessageKeyParam());
			saveMessages(request, messages);
			return goToOkUrl(mapping, form, request, response);
		} 

		// A literal message from the caller wins; only when none was given is the key resolved in
		// the user's language, with the single argument passed only when one was supplied.
		if (confirmForm.getConfirmMessage() == null) {
			String confirmMsgKey = confirmForm.getConfirmMessageKey();
			String confirmMsgKeyParam = 
				confirmForm.getConfirmMessageKeyParam();
			if (confirmMsgKeyParam == null) {
				confirmForm.setConfirmMessage(
					Utilities.getMessage(
						confirmMsgKey, AdminViewUtils.getUserLanguage(request)));	
			} else {
				confirmForm.setConfirmMessage(
					Utilities.getMessage(confirmMsgKey, confirmMsgKeyParam,
						AdminViewUtils.getUserLanguage(request)));
			}
		}
		
		// This needs the resolved confirmType, not the form's attribute name, because the
		// auto-close decision and its delay depend on the user's setting.
		booleanValue(confirmForm, confirmType);
    	
        // The simple layout is the default. The full layout also fills the page header and
        // navigation through populateSuperForm, with breadcrumb -1.
        String actionModeForward = StringTable.getString(499568);
        if (!confirmForm.getIsSimpleLayout()) {
            actionModeForward = StringTable.getString(499582);
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
        }
        
        logger2.info(buildUserLabel(user) + StringTable.getString(499590));
            
        return forwardTo(mapping, request, actionModeForward);
    }

    
    public ActionForward goToOkUrl(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) 
                            throws Exception {
        ConfirmForm confirmForm = (ConfirmForm) form;

        // Entry 494823 is a shared attribute key. OK, No and Cancel each store a different value
        // under it so the next action can tell which answer was given.
        request.setAttribute(StringTable.getString(494823), StringTable.getString(494837));
        User user = AdminViewUtils.getCurrentUser(request);

        logger2.info(buildUserLabel(user) + StringTable.getString(499455));
            
        // A null OK URL falls back to the mapping's own forward path, as handled in createForward.
        return createForward(mapping, confirmForm.getConfirmOkUrl());
    }


    public ActionForward goToNoUrl(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response) 
                            throws Exception {
        ConfirmForm confirmForm = (ConfirmForm) form;

        request.setAttribute(StringTable.getString(494823), StringTable.getString(499423));
        User user = AdminViewUtils.getCurrentUser(request);

		logger2.info(buildUserLabel(user) + StringTable.getString(499439));

        // A null No URL falls back to the mapping's forward path.
        return createForward(mapping, confirmForm.getConfirmNoUrl());
    }


    public ActionForward goToCancelUrl(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) 
                                throws Exception {
        ConfirmForm confirmForm = (ConfirmForm) form;

        request.setAttribute(StringTable.getString(494823), StringTable.getString(499383));
        User user = AdminViewUtils.getCurrentUser(request);

		logger2.info(buildUserLabel(user) + StringTable.getString(499403));

        // A null Cancel URL also falls back to the mapping's forward path.
        return createForward(mapping, confirmForm.getConfirmCancelUrl());
    }
    
    
    /**
     * A dispatch request that names no method is treated as a request to show the confirmation
     * screen.
     */
    protected ActionForward unspecified(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
                                 throws Exception {
        return viewConfirm(mapping, form, request, response);
    }


    /**
     * The breadcrumb argument is ignored here. The header gets two fixed StringTable entries and a
     * null last argument, and then navigation is loaded onto the same form.
     */
    protected void populateSuperForm(ActionMapping mapping,
                                     AdminActionForm confirmForm,
                                     HttpServletRequest request,
                                     HttpServletResponse response,
                                     int breadcrumb)
                              throws Exception {

        setPageHeader(
                confirmForm,
                StringTable.getString(491485),
                StringTable.getString(499363), 
                null);

        loadNavigation(mapping, request, response, confirmForm);
    }


    /** Lookup user log confirm type and default if none. */
	private String lookupUserAttribute(User user, String type) {
		// A missing user and a missing attribute both give entry 409742, which booleanValue treats
		// as the case where no close script is ever added.
		if (user == null) {
			return StringTable.getString(409742);
		}
			
		String confirmType = user.getUserInfo().getAttribute(type);
		if (confirmType == null) {
			return StringTable.getString(409742);
		}

		return confirmType;
	}
	
    /**
     * Returns the forward for the action.
     * @param   mapping  The ActionMapping used to select this instance.
     * @param   url  Specify destination path instead look up in mapping.
     * @return  The ActionForward instance describing where and how control
     *          should be forwarded.
     */
    private ActionForward createForward(ActionMapping mapping, String url) {
        // Only null triggers the fallback; an empty string is passed to ActionForward unchanged.
        if (url == null) {
            url = AdminViewUtils.getForwardPath(mapping);
        }
        return new ActionForward(url);
    }


    /** Copies attributes for form prior to display. */
    private void append(ConfirmForm confirmForm, HttpServletRequest request) {
        String confirmMessageKey = 
            (String) request.getAttribute(StringTable.getString(482401));
        String confirmMessage = 
            (String) request.getAttribute(StringTable.getString(499335));
    
        // When the caller set neither a message key nor a message, the form keeps whatever Struts
        // filled in from request parameters. This happens, for example, when the screen's own
        // buttons post back.
        if (confirmMessageKey == null && confirmMessage == null) {
            return;
        }
        
        Boolean simpleLayout = 
        	(Boolean) request.getAttribute(StringTable.getString(386316));
        String confirmType =
        	(String) request.getAttribute(StringTable.getString(407617));
        String confirmOnloadJavaScript = 
        	(String) request.getAttribute(StringTable.getString(407674));
        String confirmMessageKeyParam = 
        	(String) request.getAttribute(StringTable.getString(407594));
        String confirmOkUrl = 
        	(String) request.getAttribute(StringTable.getString(407563));
        String confirmCancelUrl = 
        	(String) request.getAttribute(StringTable.getString(494324));
        String confirmNoUrl = 
        	(String) request.getAttribute(StringTable.getString(499350));
        String confirmCloseButtonOn =
			(String) request.getAttribute(StringTable.getString(407653));
		String hiddenField1 = (String) request.getAttribute(StringTable.getString(494374));
		String hiddenField2 = (String) request.getAttribute(StringTable.getString(494394));
		String hiddenField3 = (String) request.getAttribute(StringTable.getString(494414));

		// Only a TRUE attribute is copied, so a FALSE or missing attribute leaves the form's
		// current layout flag as it is.
		if (simpleLayout != null && simpleLayout instanceof Boolean && 
			simpleLayout.equals(Boolean.TRUE)) {
			confirmForm.setIsSimpleLayout(simpleLayout);
		}
		
        // Unlike the layout flag, these fields are overwritten unconditionally, so any attribute
        // the caller did not set clears the matching form field to null.
        confirmForm.setConfirmOnloadJavaScript(confirmOnloadJavaScript);
    	confirmForm.setConfirmType(confirmType);
    	confirmForm.setConfirmOkUrl(confirmOkUrl);
    	confirmForm.setConfirmCancelUrl(confirmCancelUrl);
        confirmForm.setConfirmNoUrl(confirmNoUrl);
		confirmForm.setConfirmMessageKey(confirmMessageKey);
		confirmForm.setConfirmMessageKeyParam(confirmMessageKeyParam);
		confirmForm.setConfirmMessage(confirmMessage);
		confirmForm.setConfirmHiddenField1(hiddenField1);
		confirmForm.setConfirmHiddenField2(hiddenField2);
		confirmForm.setConfirmHiddenField3(hiddenField3);
		confirmForm.setConfirmCloseButtonOn(Utilities.toBoolean(confirmCloseButtonOn));
    }


	/**
	 * Adds an auto-close snippet to the form's onload script. It runs only when the caller turned
	 * the close button on and the user's resolved type is not the default entry 409742.
	 */
	private void booleanValue(ConfirmForm confirmForm, String confirmType) {
		boolean closeButtonOn = 
			confirmForm.getConfirmCloseButtonOn() && 
			!confirmType.equals(StringTable.getString(409742));
		if (!closeButtonOn) {
			return;
		}
		
		long delay = 0;
		// For example, with the type equal to entry 409689 and an empty script, the result is
		// entry 499311 + "2000" + entry 336143. Any other non-default type puts "0" there.
		if (confirmType.equals(StringTable.getString(409689))) {
			delay = DELAY_MS;
		}

		String confirmOnloadJavaScript = 
			confirmForm.getConfirmOnloadJavaScript();
		if (Utilities.isNullOrEmpty(confirmOnloadJavaScript)) {			
			confirmForm.setConfirmOnloadJavaScript(
				StringTable.getString(499311) + 
				delay + StringTable.getString(336143));
		} else {
			// An existing script is kept, and the snippet is appended after the separator entry
			// 499322, so the caller's script runs before the close logic.
			confirmForm.setConfirmOnloadJavaScript(
				confirmOnloadJavaScript + 
				StringTable.getString(499322) + 
				delay + StringTable.getString(336143));				
		}
	}
}
