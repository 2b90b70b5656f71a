/*
 * Serves the admin page where the login texts of one survey are shown and edited. Every request
 * passes execute first. It checks feature access, then survey access, then whether another user
 * has locked the survey, and only then takes the lock and hands over to the parent dispatcher,
 * which picks the action method. viewSurveyLoginTexts copies the survey's SurveyTexts into the
 * form. saveSurveyLoginTexts validates the form, writes all nine texts back, stores the survey and
 * redirects to the look-and-feel screen. Both build the page frame through populateSuperForm with
 * the login texts tab.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Viewing and editing of the survey login texts.
 */

public class SurveyLoginTextsAction extends AdminViewDispatchAction {

	/**
	 * Base action name, used both for the action menu and, with "_do" appended, for the URL the
	 * save redirects to.
	 */
	private static final String LOOK_FEEL_ACTION = "surveyLookFeel";
	
	/**
	 * Forward name of the login texts page, used when viewing and when a save fails validation.
	 */
	public static final String SURVEY_TEXTS_SCREEN = "surveyLoginTexts";

	/**
	 * Tab index passed to populateSuperForm; it is the only case its switch handles.
	 */
	private static final int LOGIN_TEXTS_TAB = 1;

	/** Static logger for this class. */
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.view.admin.survey.SurveyLoginTextsAction");

	/**
	 * This key and the eight below name the form field that a missing-value error is attached to
	 * in validateLoginTexts, one per login text.
	 */
	private static final String LOGIN_BUTTON_KEY = "surveyLoginButton";

	private static final String LOGIN_INVITEE_HELP_KEY = "surveyLoginInviteeHelp";

	private static final String LOGIN_INVITEE_ID_KEY = "surveyLoginInviteeId";
	
	private static final String LOGIN_INVITEE_KEY_KEY = "surveyLoginInviteeIdKey";

	private static final String LOGIN_PASSWORD_KEY = "surveyLoginPassword";

	private static final String LOGIN_PASSWORD_HELP_KEY = "surveyLoginPasswordHelp";

	private static final String LOGIN_RESPONDENT_ID_KEY = "surveyLoginRespondentId";

	private static final String LOGIN_RETURN_HELP_KEY = "surveyLoginReturnHelp";

	private static final String LOGIN_TICKET_KEY = "surveyLoginTicket";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bridalix.survey.view.admin.AdminViewDispatchAction#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		// The form is cast without a check, so the mapping must bind this action to
		// SurveyLoginTextsForm.
		SurveyLoginTextsForm stForm = (SurveyLoginTextsForm) form;
		long surveyId = stForm.getSurveyId();
	
		// Get the logged in user
		User2 loggedInUser = ActionUtil.getUser(request);

		// The feature check comes before any survey lookup, so a user who fails it is turned away
		// before the survey is read.
		if (!AccessControl.hasPluginFeatureAccess(loggedInUser, 3)) {

			log.info(getLogStartText(loggedInUser)
					+ "does not have access to edit survey feature.");
			return prepareNoAccessPage(mapping, request, response,
					(AdminActionForm) form);
		}

		// either of the access levels 2 and 12 allows editing the texts
		boolean hasAccess = (hasSurveyAccess(loggedInUser, surveyId, 2)
				|| hasSurveyAccess(loggedInUser, surveyId, 12));

		if (!hasAccess) {

			// The survey has not been loaded yet, so its name for the denial log comes from
			// ResourceNameManager.
			String surveyName = ResourceNameManager.getResourceName(
					3, surveyId);

			if (log.isInfoEnabled())
				log.info(getLogStartText(loggedInUser)
						+ "cannot access survey login texts for '" + surveyName
						+ "' (id " + surveyId + "): permission denied.");

			return prepareNoAccessPage(mapping, request, response,
					(AdminActionForm) stForm);
		}

		// Make sure this survey is not locked by another user
		SurveyProxy survey = SurveyManager2.getSurvey(loggedInUser, surveyId);

		// A lock held by another user ends the request here with the locked page, and no lock is
		// taken.
		if (ActionUtil.isLockedForUser(loggedInUser, survey)) {
			if (log.isInfoEnabled())
				log
						.info(getLogStartText(loggedInUser)
								+ "cannot access survey login texts for '" + survey.getSurveyName() + "' (id "
								+ surveyId + "): survey is locked by another user.");
			return prepareSurveyLockedPage(mapping, request, response,
					(AdminActionForm) stForm);
		}

		// The lock is taken before dispatch, so the view and save methods both run while the
		// current user holds it.
		survey.acquireLock();

		// The parent dispatcher routes the request on to the chosen action method.
		return super.execute(mapping, form, request, response);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bridalix.survey.view.admin.AdminViewDispatchAction#unspecified(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected ActionForward unspecified(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// A request that names no action method gets the same page as viewSurveyLoginTexts.
		return viewSurveyLoginTexts(mapping, form, request, response);
	}

	/**
	 * Makes preparations for showing the login texts page.
	 * 
	 * @param mapping
	 *            action mapping
	 * @param form
	 *            action form
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @return action forward to the login and return texts page
	 */
	public ActionForward viewSurveyLoginTexts(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		User2 loggedInUser = ActionUtil.getUser(request);

		SurveyLoginTextsForm lForm = (SurveyLoginTextsForm) form;
		long surveyId = lForm.getSurveyId();

		// The name logged here is whatever the form holds before loadLoginTexts fills it in below.
		if (log.isInfoEnabled())
			log
					.info(getLogStartText(loggedInUser)
							+ "is viewing survey login texts screen for survey '"
							+ lForm.getSurveyName() + "' (id " + surveyId + ").");

		SurveyProxy survey = SurveyManager2.getSurvey(loggedInUser,
				surveyId);

		// This must run before populateSuperForm, which reads the survey name from the form for
		// the page title.
		loadLoginTexts(request, lForm, loggedInUser, survey);

		populateSuperForm(mapping, (AdminActionForm) form, request, response,
				LOGIN_TEXTS_TAB);

		return prepareForward(mapping, request, SURVEY_TEXTS_SCREEN);
	}

	/**
	 * Performs actions when saving the survey's login texts.
	 * 
	 * @param mapping
	 *            action mapping
	 * @param form
	 *            action form
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @return redirect to the look and feel screen after saving succeeded,
	 *         or action forward back to the login texts screen when
	 *         validation fails
	 */

	public ActionForward saveSurveyLoginTexts(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// pickup my objects
		User2 loggedInUser = ActionUtil.getUser(request);
		SurveyLoginTextsForm lForm = (SurveyLoginTextsForm) form;
		long surveyId = lForm.getSurveyId();

		// The name is read before the update so the success log can show it.
		String surveyName = ResourceNameManager.getResourceName(
				3, surveyId);
		SurveyProxy survey = SurveyManager2.getSurvey(loggedInUser, surveyId);

		// populate the super form
		populateSuperForm(mapping, (AdminActionForm) form, request, response,
				LOGIN_TEXTS_TAB);

		// Validation runs after the page frame is built, so a failed save can forward straight
		// back to the fully prepared page.
		ActionMessages messages = validateLoginTexts(lForm);

		// On any error nothing is written to the survey, and the page is shown again with the
		// submitted values still in the form.
		if (fieldErrorsExist(messages))
			// we have validation errors, return to the form with the
			// messages
			return prepareForward(mapping, request, SURVEY_TEXTS_SCREEN, null,
					messages);

		// Each form value goes to its matching setter. Note that the form's invitee key maps to
		// the texts' invitee id key.
		SurveyTexts surveyTexts = survey.getSurveyTexts();
		
		surveyTexts.setSurveyLoginButton(lForm.getSurveyLoginButton());
		surveyTexts.setSurveyLoginInviteeHelp(lForm
				.getSurveyLoginInviteeHelp());
		surveyTexts.setSurveyLoginInviteeId(lForm.getSurveyLoginInviteeId());
		surveyTexts.setSurveyLoginInviteeIdKey(lForm.getSurveyLoginInviteeKey());
		surveyTexts.setSurveyLoginPassword(lForm.getSurveyLoginPassword());
		surveyTexts.setSurveyLoginPasswordHelp(lForm.getSurveyLoginPasswordHelp());
		surveyTexts.setSurveyLoginRespondentId(lForm
				.getSurveyLoginRespondentId());
		surveyTexts.setSurveyLoginReturnHelp(lForm.getSurveyLoginReturnHelp());
		surveyTexts.setSurveyLoginTicket(lForm.getSurveyLoginTicket());
		
		// All nine texts are stored together with the survey in this single call.
		SurveyManager2.updateSurvey(loggedInUser, survey);

		if (log.isInfoEnabled())
			log.info(getLogStartText(loggedInUser)
					+ "has updated survey login texts for survey '" + surveyName + "' (id "
					+ surveyId + ").");

		// Refills the form, survey name included, from the survey just stored.
		loadLoginTexts(request, lForm, loggedInUser, survey);
		
		// Example: with surveyId 42, this builds a URL for "surveyLookFeel_do" with the parameters
		// action=viewSurveyLookFeel and surveyId=42, and redirects there after a successful save.
		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(
				mapping, LOOK_FEEL_ACTION+"_do",
				new String[][] { { "action", "viewSurveyLookFeel" },
						{ "surveyId", surveyId + "" } }));
	}

	/**
	 * populates the super form
	 * 
	 * @param mapping
	 *            action mapping
	 * @param form
	 *            action form
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @param tab
	 *            tab index
	 */
	@Override
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int tab) {
	
		// The cast relies on every caller passing a SurveyLoginTextsForm, as both action methods
		// here do.
		SurveyLoginTextsForm lForm = (SurveyLoginTextsForm) form;
		long surveyId = lForm.getSurveyId();

		// Set up the hierarchy
		setCrumbs(mapping, form, request, surveyId, 2, 2);

		setContextGuideSurvey(mapping, form, request, surveyId);

		// Name/value pairs for the menu links; for example, surveyId 42 gives {{"surveyId","42"}}.
		String[][] surveyParams = { { "surveyId", surveyId + "" } };
		// The exit confirmation is switched on each time the frame is built, whatever the tab.
		form.setConfirmExit(true);
		
		// Any tab other than LOGIN_TEXTS_TAB leaves the action menu and page attributes unset.
		switch (tab) {
		
		case LOGIN_TEXTS_TAB:
			setActionMenu(mapping, form, request, LOOK_FEEL_ACTION,
					surveyParams);

			// The title uses the survey name from the form. On view it was loaded just before; on
			// save it is whatever the submitted form holds.
			setPageAttributes(form, "images/big/text_edit_48_48.png",
					"survey.texts.loginButtonsTexts", lForm.getSurveyName());
			break;
		}
	}

	/**
	 * loads the login texts in the form
	 * 
	 * @param request
	 *            servlet request
	 * @param lForm
	 *            action form
	 * @param loggedInUser
	 *            user
	 * @param survey
	 *            the survey
	 */
	private void loadLoginTexts(HttpServletRequest request, SurveyLoginTextsForm lForm,
			User2 loggedInUser, SurveyProxy survey) {
		
		// put survey name in the form
		lForm.setSurveyName(survey.getSurveyName());
		
		// The survey name and all nine texts come from the same SurveyProxy, so the page always
		// shows the texts of the survey named in its title.
		SurveyTexts surveyTexts = survey.getSurveyTexts();
		
		lForm.setSurveyLoginButton(surveyTexts.getSurveyLoginButton());
		lForm.setSurveyLoginInviteeHelp(surveyTexts.getSurveyLoginInviteeHelp());
		lForm.setSurveyLoginInviteeId(surveyTexts.getSurveyLoginInviteeId());
		// The texts' invitee id key fills the form's invitee key field, mirroring the mapping in
		// saveSurveyLoginTexts.
		lForm.setSurveyLoginInviteeKey(surveyTexts.getSurveyLoginInviteeIdKey());
		lForm.setSurveyLoginPassword(surveyTexts.getSurveyLoginPassword());
		lForm.setSurveyLoginPasswordHelp(surveyTexts.getSurveyLoginPasswordHelp());
		lForm.setSurveyLoginRespondentId(surveyTexts.getSurveyLoginRespondentId());
		lForm.setSurveyLoginReturnHelp(surveyTexts.getSurveyLoginReturnHelp());
		lForm.setSurveyLoginTicket(surveyTexts.getSurveyLoginTicket());
	}

	/**
	 * Validates the login texts form. Every field is required.
	 * 
	 * @param lForm
	 *            action form
	 * @return action messages instance with validation messages
	 */
	private ActionMessages validateLoginTexts(SurveyLoginTextsForm lForm) {

		// create an empty messages
		ActionMessages messages = new ActionMessages();

		// The user's language is passed with each error so the field label is resolved with it.
		String inputLanguage = lForm.getUserLanguage();

		// The nine checks run independently, so one submission can collect up to nine errors, one
		// per null or empty field. For example, a blank button text and a blank ticket text give
		// two messages.
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginButton()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginButtonLabel", LOGIN_BUTTON_KEY,
					inputLanguage);

		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginInviteeHelp()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginInviteeHelpLabel",
					LOGIN_INVITEE_HELP_KEY, inputLanguage);
		
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginInviteeId()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginInviteeIdLabel", LOGIN_INVITEE_ID_KEY,
					inputLanguage);
		
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginInviteeKey()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginInviteeKeyLabel", LOGIN_INVITEE_KEY_KEY,
					inputLanguage);

		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginPassword()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginPasswordLabel", LOGIN_PASSWORD_KEY,
					inputLanguage);
		
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginPasswordHelp()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginPasswordHelpLabel", LOGIN_PASSWORD_HELP_KEY,
					inputLanguage);
		
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginRespondentId()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginRespondentIdLabel", LOGIN_RESPONDENT_ID_KEY,
					inputLanguage);
		
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginReturnHelp()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginReturnHelpLabel", LOGIN_RETURN_HELP_KEY,
					inputLanguage);
		
		if (Utilities.isNullOrEmpty(lForm.getSurveyLoginTicket()))
			addFieldErrorKeyParam(messages, "global.error.requiredInput",
					"survey.texts.loginTicketLabel", LOGIN_TICKET_KEY,
					inputLanguage);
		
		
		// The result is empty when every field has a value, and saveSurveyLoginTexts then goes on
		// to store the texts.
		return messages;
	}
}
