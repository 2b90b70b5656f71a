/*
 * Runs the admin error pages as a Struts dispatch action. initError turns the exception found on
 * the request into a translated message and stack trace on the form and chooses the layout. Each
 * view method then fills menus and the page title through populateSuperForm and forwards to the
 * screen that selectScreen picks from the form's layout flag. Reporting is a two-step flow:
 * viewReportError saves a token, and reportError checks it, sends the report and saves a fresh
 * one. downloadLogFile hands the data file to the download helper, for super users only.
 */
package com.bridalix.survey.view.admin.exception;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionMenuGenerator;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import app.exception.SurveyException;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Front end controller for the Exception module.
 */
public class ExceptionAction extends AdminViewDispatchAction {

	private static final Logger logger = Logger.getLogger(StringTable.getString(244419));

	public static final String EXCEPTION_SCREEN = "exception";
	public static final String EXCEPTION_SIMPLE_SCREEN = "exceptionSimple";

	// For the helper methods.
	private static final int MODE_REPORT  = 1;
	/**
	 * These values and -1 are the display modes that populateSuperForm maps to page titles. -1 is
	 * the default error page and has no named constant; any other value leaves the title as it
	 * was.
	 */
	private static final int MODE_CONFIRM = 2;
	private static final int MODE_DETAILS = 3;


	// TOP LEVEL BACKEND METHODS


	/**
	 * Method called from the web layer when an exception occurs and
	 * caught by a handler. Stores the message and the stack trace of
	 * the exception in the form. Then forwards to the view method.
	 */
	public ActionForward initError(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		ExceptionForm theForm = (ExceptionForm)form;
		User2 user = ActionUtil.getUser(request);

		//For the case when there is no user
		// get the attribute to check if simple layout should be used.
		Boolean simpleBool = (Boolean)request.getAttribute(StringTable.getString(386316));
		// Defaults to the simple layout, so a request without the attribute gets it. Only an
		// explicit false selects the normal layout, and even then only with a valid session.
		boolean simple = true;

		if (simpleBool != null)
			simple = simpleBool.booleanValue();

		// Without a session or a logged in user, always use the simple layout
		HttpSession session = request.getSession();
		if(session == null || !ActionUtil.isSessionValid(session)){
			simple = true;
		}

		// Kept on the form rather than in a local, because selectScreen and backToLastValid read
		// it from there.
		theForm.setIsSimpleLayout(simple);

		// The exception may be absent; fillErrorDetails then sets only the default message and leaves the
		// stack trace as it was.
		Exception e = (Exception)request.getAttribute(StringTable.getString(491393));
		fillErrorDetails(theForm, user, e);

		// Ends in viewError, so the page gets the default title (mode -1).
		return viewError(mapping, form, request, response);
	}


	/**
	 * Redirects back to the last URL stored in the session.
	 */
	public ActionForward backToLastValid(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		logger.info(getLogStartText(request) + StringTable.getString(492011));

		HttpSession session = request.getSession();
		ExceptionForm theForm = (ExceptionForm)form;
		String lastURL = null;

		// The simple and the normal layout keep the URL in different session attributes
		if(theForm.getIsSimpleLayout() == true)
			lastURL = (String)session.getAttribute(StringTable.getString(404141));
		else
			lastURL = (String)session.getAttribute(StringTable.getString(386403));

		// With no URL stored for the current layout, the user stays on the error page with a
		// warning. The messages are saved to the request so that the view can show them.
		if(lastURL == null){

			ActionMessages msg = new ActionMessages();
			addUserWarningMessage(msg, StringTable.getString(492039));
			saveMessages(request, msg);
			return viewError(mapping, theForm, request, response);
		}

		// A client redirect rather than a forward: the browser requests lastURL anew.
		return new ActionRedirect(lastURL);
	}


	/**
	 * Common end point for initError, backToLastValid and unspecified. It builds the menus and the
	 * default title (-1), then forwards to the screen for the form's layout.
	 */
	public ActionForward viewError(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		logger.info(getLogStartText(request) + StringTable.getString(491987));

		ExceptionForm theForm = (ExceptionForm)form;

		populateSuperForm(mapping, theForm, request, response, -1);
		return prepareForward(mapping, request, selectScreen(theForm));
	}


	/**
	 * Opens the report form only when both a main mail server and an error address are configured.
	 * The token saved here is the one that reportError later checks.
	 */
	public ActionForward viewReportError(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		logger.info(getLogStartText(request) + StringTable.getString(491872));

		ExceptionForm theForm = (ExceptionForm)form;

		// If either setting is null or empty, the request is refused: the page shows a warning in
		// the default mode and no token is saved.
		if (Utilities.isNullOrEmpty(SystemGlobals.getMainMailServer()) ||
			Utilities.isNullOrEmpty(SystemGlobals.getEmailForErrors())) {
			ActionMessages msg = new ActionMessages();
			addUserWarningMessage(msg, StringTable.getString(491903));
			theForm.setAction(StringTable.getString(491936));
			populateSuperForm(mapping, theForm, request, response, -1);
			return prepareForward(mapping, request, selectScreen(theForm), msg, null);
		}

		// The prefilled report text is translated into the request's user language and given a
		// fixed suffix. reportError sends whatever this field holds when the form is submitted.
		String loc = ActionUtil.getUserLanguage(request);
		String text = Utilities.translate(StringTable.getString(491946), loc);
		theForm.setReportErrorMessage(text + StringTable.getString(491983));

		populateSuperForm(mapping, theForm, request, response, MODE_REPORT);
		// Avoid multiple submissions of the form.
		saveToken(request);

		return prepareForward(mapping, request, selectScreen(theForm));
	}


	/**
	 * Adds nothing to the form; only the title mode differs from viewError.
	 */
	public ActionForward viewDetails(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		logger.info(getLogStartText(request) + StringTable.getString(491840));
		ExceptionForm theForm = (ExceptionForm)form;

		populateSuperForm(mapping, theForm, request, response, MODE_DETAILS);
		return prepareForward(mapping, request, selectScreen(theForm));
	}


	/**
	 * Also the landing page of reportError, both after sending and when the token check fails, so
	 * its action value is set on every path.
	 */
	public ActionForward viewConfirm(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		logger.info(getLogStartText(request) + StringTable.getString(491790));
		ExceptionForm theForm = (ExceptionForm)form;
		theForm.setAction(StringTable.getString(491828));

		populateSuperForm(mapping, theForm, request, response, MODE_CONFIRM);
		return prepareForward(mapping, request, selectScreen(theForm));
	}


	public ActionForward reportError(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		ExceptionForm theForm = (ExceptionForm)form;
		User2 currentUser = ActionUtil.getUser(request);

		// A missing or stale token, such as one from a second submit of the same form, skips
		// sending and only shows the confirmation page.
		if (!isTokenValid(request)) {
			logger.debug(StringTable.getString(491630));
			return viewConfirm(mapping, theForm, request, response);
		}

		// The separator comes from a system property whose name is taken from the string table.
		String newLine = System.getProperty(StringTable.getString(1565));

		// Body layout: separator, display message, two separators, report text, separator. With a
		// newline separator, message M and text T, the body reads newline, M, newline, newline, T,
		// newline.
		StringBuffer content = new StringBuffer(newLine);
		content.append(theForm.getDisplayMessage()).append(newLine).append(newLine);
		content.append(theForm.getReportErrorMessage()).append(newLine);

		logger.debug(StringTable.getString(491703));

		// The include-log flag from the form decides whether the log goes with the report.
		Utilities.sendErrorReport(currentUser, content.toString(), theForm.getIsIncludeLogSelected());

		logger.info(getLogStartText(currentUser) + StringTable.getString(491768) + theForm.getDisplayMessage() + StringTable.getString(185709));

		// A fresh token replaces the one just checked, so resubmitting the old form fails the
		// check at the top.
		saveToken(request);
		return viewConfirm(mapping, theForm, request, response);
	}


	// TOP LEVEL BACKEND METHODS


	public ActionForward downloadLogFile(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		AdminActionForm theForm = (AdminActionForm)form;
		User2 currentUser = ActionUtil.getUser(request);

		// Filled before the permission check so that the refusal page also has its menus and
		// default title.
		populateSuperForm(mapping, theForm, request, response, -1);

		// Users who are not super users get an info message and the error screen, and no file is
		// offered.
		if (!isSuperUser(currentUser)) {
			ActionMessages msg = new ActionMessages();
			addUserInfoMessage(msg, StringTable.getString(491570));
			return prepareForward(mapping, request, selectScreen(theForm), msg, null);
		}

		// Passes the response, the data file path and a file name from the string table to the
		// download helper.
		Util.setDownloadFile(response, Utilities.getDataFilePath(), StringTable.getString(362799));
		logger.info(getLogStartText(currentUser) + StringTable.getString(491605));
		// Returning null tells Struts the response is already handled, so no page is forwarded.
		return null;
	}


	/**
	 * Struts calls this when the request names no dispatch method; it shows the plain error page.
	 */
	public ActionForward unspecified(
							ActionMapping mapping,
							ActionForm    form,
							HttpServletRequest request,
							HttpServletResponse response) throws Exception {

		return viewError(mapping, form, request, response);
	}


	/**
	 * Maps the layout flag to a forward name: the normal one by default, the simple one when the
	 * flag is set. It accepts any AdminActionForm, so downloadLogFile can use it too.
	 */
	private String selectScreen(AdminActionForm theForm) {

		String s = StringTable.getString(491393);

		if(theForm.getIsSimpleLayout())
			s = StringTable.getString(491554);

		return s;
	}

	// PRIVATE AND HELPER METHODS


	private void fillErrorDetails(ExceptionForm form, User2 user, Exception e) {

		// Fallback message code, used when there is no exception, when the exception is not a
		// SurveyException, or when its code is null or empty.
		String code = StringTable.getString(426519);
		String loc = SystemGlobals.getLanguage();
		// The user's own language preference takes precedence over the system language.
		if (user != null) {
			loc = user.getPreferences().getLanguage();
		}

		if(e == null){
			form.setDisplayMessage(Utilities.translate(code, loc));
			return;
		}

		// Only a SurveyException supplies a code. Other exceptions show the fallback message but
		// still have their stack trace stored.
		if(e instanceof SurveyException)
			code = ((SurveyException)e).getCode();

		if (Utilities.isNullOrEmpty(code))
			code = StringTable.getString(426519);

		form.setDisplayMessage(Utilities.translate(code, loc));
		form.setStackTrace(Utilities.getStackTraceAsString(e));
	}


	/**
	 * Sets menus and page header on the form.
	 */
	protected void populateSuperForm(ActionMapping mapping,
									 AdminActionForm superForm,
									 HttpServletRequest request,
									 HttpServletResponse response,
									 int displayMode) {

		User2 currentUser = ActionUtil.getUser(request);
		String loc = SystemGlobals.getLanguage();
		if (currentUser != null) {
			loc = currentUser.getPreferences().getLanguage();
		}

		// Breadcrumbs start empty on every call, replacing any left from an earlier page.
		superForm.setCrumbs(new MenuList());

		String[][] dummyArr = new String[1][];
		dummyArr[0] = new String[0];

		final String EXCEPTION_ACTION = StringTable.getString(491393);

		// Both menus are built under the same string-table key with one empty row as the array
		// argument; the guide menu also gets false as its last argument.
		superForm.setPageActionItems(ActionMenuGenerator.getMenu(mapping, request, EXCEPTION_ACTION, dummyArr, loc));
		superForm.setContextGuideItems(ActionMenuGenerator.getGuideMenu(mapping, request, EXCEPTION_ACTION, dummyArr, loc, false));

		switch(displayMode)
		{
		// mode-DEFAULT
		case -1:
			setPageAttributes(superForm, StringTable.getString(491403), StringTable.getString(491430), null);
			break;

			// mode-REPORT
		case MODE_REPORT:
			setPageAttributes(superForm, StringTable.getString(491451), StringTable.getString(491430), null);
			break;

			// mode-CONFIRM
		case MODE_CONFIRM:
			setPageAttributes(superForm, StringTable.getString(491485), StringTable.getString(491430), null);
			break;

			//mode-details
		case MODE_DETAILS:
			setPageAttributes(superForm, StringTable.getString(491519), StringTable.getString(491430), null);
		}
	}
}
