package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.User2;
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
 * The purpose of this class is to handle confirmation questions.
 * The message is given either as a message key or as a sentence to display.
 */
public class ConfirmAction extends AdminViewDispatchAction
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.ConfirmAction");
	public static final String CONFIRM_SCREEN = "confirm";
	public static final String CONFIRM_SIMPLE_SCREEN = "confirmSimple";
	private static final long AUTO_CLOSE_DELAY = 2000;

	/**
	 * Form fields are encoded first; request attributes loaded next replace them, then the user's
	 * behavior decides between forwarding and showing the page.
	 */
	public ActionForward viewConfirm(ActionMapping mapping, ActionForm form, 
							HttpServletRequest request, HttpServletResponse response)
	{
		ConfirmForm confirmForm = (ConfirmForm)form;
		User2 loggedInUser = ActionUtil.getUser(request);

		encodeConfirmFields(confirmForm); // Do HTML coding.
		loadConfirmFromAttributes(confirmForm, request);
		// Anonymous users, or users without the attribute named by confirmType, always get
		// "confirmPage".
		String confirmBehavior = getConfirmBehavior(loggedInUser, confirmForm.getConfirmType());
		// "off" skips the page only when there is an OK URL to go to.
		if (confirmBehavior.equals("off"))
		{
			if (!Utilities.isNullOrEmpty(confirmForm.getConfirmOkUrl()))
			{	// If confirmation behavior is set to "No confirmation", and there is a URL specified for the OK action, go to it.
				log.debug("confirmBehavior is CONFIRM_BEHAVIOR_OFF");
				return goToOkUrl(mapping, form, request, response);
			}
			// Without an OK URL the confirm page is still shown.
		}
		
		if (confirmBehavior.equals("confirmBoxEmbedded"))
		{	// Embed notification is shown, but only if there is a target to go to!
			if (!Utilities.isNullOrEmpty(confirmForm.getConfirmOkUrl()))
			{
				log.debug("confirmBehavior is CONFIRM_BEHAVIOR_CONFIRM_BOX_EMBEDDED");
				ActionMessages messages = new ActionMessages();

				// The info message is saved on the request so the OK target displays it in place
				// of this page.
				addUserInfoMessage(messages, confirmForm.getConfirmMessageKey(), confirmForm.getConfirmMessageKeyParam());
				saveMessages(request, messages); // Show message on the next screen
				return goToOkUrl(mapping, form, request, response);
			}
			// If there is no URL to go to, show an acknowledgement page for a while and then close window.
		}

		// A raw message wins over the key; the key parameter is used only when it is non-null.
		if (confirmForm.getConfirmMessage() == null)
		{
			// Fetch the message if the "raw" message is null. If it is specified skip this part.
			String key = confirmForm.getConfirmMessageKey();
			String keyParameter = confirmForm.getConfirmMessageKeyParam();
			if (keyParameter == null)
			{
				confirmForm.setConfirmMessage(Utilities.getMessage(key, ActionUtil.getUserLanguage(request)));		
			}
			else
			{
				confirmForm.setConfirmMessage(Utilities.getMessage(key, Util.htmlEncode(keyParameter), ActionUtil.getUserLanguage(request)));		
			}
		}

		// Runs after the behavior branches, so only the cases that show this page can get an auto
		// close.
		applyAutoClose(confirmForm, confirmBehavior);
		String viewScreen = CONFIRM_SIMPLE_SCREEN; // Default is no layout
		// Simple layout uses the confirmSimple screen and skips populating the super form.
		if (!confirmForm.getIsSimpleLayout())
		{
			viewScreen = CONFIRM_SCREEN;
			populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);// Update layout information from the SuperForm
		}

		log.info(getLogStartText(loggedInUser) + " is viewing confirm screen");
		return prepareForward(mapping, request, viewScreen);
	}
	
	/**
	 * HTML encodes the message key and the message
	 * @param confirmForm
	 */
	private void encodeConfirmFields(ConfirmForm confirmForm)
	{
		confirmForm.setConfirmMessageKey(Util.htmlEncode(confirmForm.getConfirmMessageKey()));
		confirmForm.setConfirmMessage(Util.htmlEncode(confirmForm.getConfirmMessage()));
		confirmForm.setConfirmOnloadJavaScript(Util.htmlEncode(confirmForm.getConfirmOnloadJavaScript()));
		return;
	}

	/**
	 * Go to the OK url
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward goToOkUrl(ActionMapping mapping, ActionForm form, 
							HttpServletRequest request, HttpServletResponse response)
	{
		ConfirmForm confirmForm = (ConfirmForm)form;
		// confirmResult tells the target which button was chosen; goToNoUrl and goToCancelUrl set
		// their own values.
		request.setAttribute("confirmResult", "confirmResultOk");

		User2 loggedInUser = ActionUtil.getUser(request);
		log.info(getLogStartText(loggedInUser) + " goes to OK url " + confirmForm.getConfirmOkUrl());
		
		// A URL rejected by isForwardUrlAllowed gives the not-found page instead of a forward.
		if (!isForwardUrlAllowed(confirmForm.getConfirmOkUrl()))
			return prepareNotFoundPage(mapping, request, response);
		
		return forwardTo(mapping, confirmForm.getConfirmOkUrl());
	}

	/**
	 * Go to the NO url
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward goToNoUrl(ActionMapping mapping, ActionForm form, 
							HttpServletRequest request, HttpServletResponse response)
	{
		ConfirmForm confirmForm = (ConfirmForm)form;
		request.setAttribute("confirmResult", "confirmResultNo");

		User2 loggedInUser = ActionUtil.getUser(request);
		log.info(getLogStartText(loggedInUser) + " goes to NO url " + confirmForm.getConfirmNoUrl());
		
		if (!isForwardUrlAllowed(confirmForm.getConfirmNoUrl()))		
			return prepareNotFoundPage(mapping, request, response);
		
		return forwardTo(mapping, confirmForm.getConfirmNoUrl());
	}

	/**
	 * Go to the CANCEL url
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward goToCancelUrl(ActionMapping mapping, ActionForm form, 
							HttpServletRequest request, HttpServletResponse response)
	{
		ConfirmForm confirmForm = (ConfirmForm)form;
		request.setAttribute("confirmResult", "confirmResultCancel");

		User2 loggedInUser = ActionUtil.getUser(request);
		log.info(getLogStartText(loggedInUser) + " goes to CANCEL url " + confirmForm.getConfirmCancelUrl());
		
		if (!isForwardUrlAllowed(confirmForm.getConfirmCancelUrl()))		
			return prepareNotFoundPage(mapping, request, response);
		
		return forwardTo(mapping, confirmForm.getConfirmCancelUrl());
	}

	protected ActionForward unspecified(ActionMapping mapping,
									 ActionForm form,
									 HttpServletRequest request,
									 HttpServletResponse response)
									 
	{
		return viewConfirm(mapping, form, request, response); // The default screen
	}

	@Override
	protected void populateSuperForm(ActionMapping mapping, 
									 AdminActionForm form,
									 HttpServletRequest request,
									 HttpServletResponse response,
									 int currentScreen)
	{
		// Fills the full-layout page header; only called when the layout is not simple.
		setPageAttributes(form, "images/big/confirmation_48_48.png", "global.confirmation", null);		
		populateSuperFormLastValid(mapping, request, response, form);
	}
	
	// ********************** Private methods *********************************
	
	/**
	 * @param user
	 * @param confirmType
	 * @return
	 */
	private String getConfirmBehavior(User2 user, String confirmType)
	{
		if (user == null)
		{
			return "confirmPage"; // Shows the confirm page for anonymous users
		}
		String behavior = user.getPreferences().getAttribute(confirmType);
		if (behavior == null)
		{
			return "confirmPage"; // Shows the confirm page if behavior is not set or no such key exists
		}
		return behavior;
	}
	

	/**
	 * Go to the given URL (or the index page if URL is null).
	 * @param mapping
	 * @param url
	 * @return
	 */
	private ActionForward forwardTo(ActionMapping mapping, String url)
	{
		// A null target falls back to the index page.
		if (url == null)
		{
			url = ActionUtil.getIndexPath(mapping);
		}
		return new ActionForward(url);
	}
	
	/**
	 * Loads the form from request attributes.
	 * @param form
	 * @param request
	 */
	private void loadConfirmFromAttributes(ConfirmForm form, HttpServletRequest request)
	{
		String messageKey = (String)request.getAttribute("confirmMessageKey");
		String message = (String)request.getAttribute("confirmMessage");
		
		// Attributes load only when a message key or message is present; then every field is
		// overwritten, with null for attributes not set.
		if (messageKey == null && message == null)
		{
			return; // No data to load
		}
		Boolean isSimpleLayout = (Boolean)request.getAttribute("isSimpleLayout");
		String confirmType = (String)request.getAttribute("confirmType");
		String confirmOnloadJavaScript = (String)request.getAttribute("confirmOnloadJavaScript");
		String messageKeyParam = (String)request.getAttribute("confirmMessageKeyParam");
		String okUrl = (String)request.getAttribute("confirmOkUrl");
		String cancelUrl = (String)request.getAttribute("confirmCancelUrl");
		String noUrl = (String)request.getAttribute("confirmNoUrl");
		String closeButton = (String)request.getAttribute("confirmCloseButtonOn");
		String hidden1 = (String)request.getAttribute("confirmHiddenField1");
		String hidden2 = (String)request.getAttribute("confirmHiddenField2");
		String hidden3 = (String)request.getAttribute("confirmHiddenField3");

		// Only a TRUE attribute changes the layout; a false or missing one leaves the form's value
		// as it was.
		if (isSimpleLayout != null && isSimpleLayout.equals(Boolean.TRUE))
		{
			form.setIsSimpleLayout(isSimpleLayout);
		}
		form.setConfirmOnloadJavaScript(Util.htmlEncode(confirmOnloadJavaScript));
		form.setConfirmType(confirmType);
		form.setConfirmOkUrl(okUrl);
		form.setConfirmCancelUrl(cancelUrl);
		form.setConfirmNoUrl(noUrl);
		form.setConfirmMessageKey(Util.htmlEncode(messageKey));
		form.setConfirmMessageKeyParam(messageKeyParam);
		form.setConfirmMessage(message);
		form.setConfirmHiddenField1(hidden1);
		form.setConfirmHiddenField2(hidden2);
		form.setConfirmHiddenField3(hidden3);
		form.setConfirmCloseButtonOn(Utilities.toBoolean(closeButton));
	}

	/**
	 * Apply close and delay before close if close button is enabled.
	 * @param confirmForm
	 * @param confirmBehavior
	 */
	private void applyAutoClose(ConfirmForm confirmForm, String confirmBehavior)
	{
		// Auto close needs the close button on and a behavior other than "confirmPage".
		// "confirmBoxEmbedded" closes after AUTO_CLOSE_DELAY; "off" and any other value close at
		// 0.
		if (!confirmForm.getConfirmCloseButtonOn() || confirmBehavior.equals("confirmPage"))
			return; // no auto close
		long milliseconds = 0;
		if (confirmBehavior.equals("confirmBoxEmbedded"))
		{	// Embedded confirmation closes after a delay
			milliseconds = AUTO_CLOSE_DELAY;
		}
		String jsOMethod = confirmForm.getConfirmOnloadJavaScript();
		if (Utilities.isNullOrEmpty(jsOMethod))
		{
			confirmForm.setConfirmOnloadJavaScript("autoClose(" + milliseconds + ")");
		}
		else
		{
			// An existing script is kept and runs first, e.g. "init(); autoClose(2000)".
			confirmForm.setConfirmOnloadJavaScript(jsOMethod + "; autoClose(" + milliseconds + ")");
		}
	}
}
