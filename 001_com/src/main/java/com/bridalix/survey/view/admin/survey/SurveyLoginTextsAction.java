/*
 * Manages the admin screen where the nine login-screen texts of one survey are edited. execute
 * runs three checks in order: feature access, survey rights, and access to the loaded survey. It
 * then calls start on the survey and hands the request to super.execute, which dispatches to the
 * action methods below. Viewing copies the survey's TextBundle into the form. Saving validates the
 * form, writes the values back into that bundle, registers the survey and redirects. Both paths
 * call populateSuperForm, so breadcrumbs, navigation and the page header are built even when
 * validation fails.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import text.Strings;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TextBundle;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class SurveyLoginTextsAction extends AdminDispatchAction {

	private static final String lookFeelField = "surveyLookFeel"; //$NON-NLS-1$

	// Forwards
	public static final String SURVEY_TEXTS_SCREEN = "surveyLoginTexts"; //$NON-NLS-1$

	/**
	 * The only mode the switch in populateSuperForm handles. Any other value still loads
	 * breadcrumbs and navigation but skips the page actions and header.
	 */
	private static final int POPULATE_MODE = 1;

	// Components
	private static final Logger logger = Logger.getLogger(Strings.get(244419));

	// Fields
	private static final String loginButtonField = "surveyLoginButton"; //$NON-NLS-1$
	private static final String inviteeHelpField = "surveyLoginInviteeHelp"; //$NON-NLS-1$
	private static final String inviteeIdField = "surveyLoginInviteeId"; //$NON-NLS-1$
	private static final String inviteeIdKeyField = "surveyLoginInviteeIdKey"; //$NON-NLS-1$
	private static final String passwordField = "surveyLoginPassword"; //$NON-NLS-1$
	private static final String passwordHelpField = "surveyLoginPasswordHelp"; //$NON-NLS-1$
	private static final String respondentIdField = "surveyLoginRespondentId"; //$NON-NLS-1$
	private static final String returnHelpField = "surveyLoginReturnHelp"; //$NON-NLS-1$
	private static final String ticketField = "surveyLoginTicket"; //$NON-NLS-1$

	// Action methods
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Each failed check below ends the request with a forward, so no action method runs. The
		// survey is loaded only after the feature and rights checks pass.
		SurveyLoginTextsForm loginForm = (SurveyLoginTextsForm) form;
		long surveyId = loginForm.getSurveyId();
		User user = AdminViewUtils.getCurrentUser(request);
		if (AccessControl.hasFeatureAccess(user, 3) == false) {
			logger.info(buildUserLabel(user)
					+ Strings.get(417988));
			return forwardTertiary(mapping, request, response, (AdminActionForm) form);
		}
		// the user needs at least one of the two survey rights
		if (canManageObject(user, surveyId, 2) == false
				&& canManageObject(user, surveyId, 12) == false) {
			// The survey is not loaded yet, so its name comes from LookupCache. The name is used
			// only in the log line.
			String surveyName = LookupCache.lookup(3, surveyId);
			if (logger.isInfoEnabled()) {
				logger.info(buildUserLabel(user)
						+ Strings.get(421627) + surveyName + Strings.get(402707) + surveyId
						+ Strings.get(411481));
			}
			return forwardTertiary(mapping, request, response, loginForm);
		}
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		// Unlike the two earlier failures, which go to forwardTertiary, this one goes to
		// forwardPrimary.
		if (AdminViewUtils.isAccessDenied(user, survey)) {
			if (logger.isInfoEnabled()) {
				logger.info(buildUserLabel(user)
						+ Strings.get(421627) + survey.getSessionOwner() +
						Strings.get(402707) + surveyId
						+ Strings.get(418114));
			}
			return forwardPrimary(mapping, request, response, loginForm);
		}
		// start is called before dispatch, but the action methods fetch the survey again through
		// SurveyManager.getSurvey rather than reusing this object.
		survey.start();
		return super.execute(mapping, form, request, response);
	}

	protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// A request that names no dispatch method falls back to the view screen.
		return viewSurveyLoginTexts(mapping, form, request, response);
	}

	public ActionForward viewSurveyLoginTexts(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		SurveyLoginTextsForm loginForm = (SurveyLoginTextsForm) form;
		long surveyId = loginForm.getSurveyId();
		if (logger.isInfoEnabled()) {
			logger.info(buildUserLabel(user)
					+ Strings.get(421577) + loginForm.getSurveyName() + Strings.get(402707) + surveyId
					+ Strings.get(387539));
		}
		// The form is filled from a freshly loaded survey, so any text values submitted with a
		// view request are replaced by the stored ones.
		populateLoginForm(request, loginForm, user, SurveyManager.getSurvey(user,
				surveyId));
		// This must run after populateLoginForm so the page header shows the survey name that was
		// just set on the form.
		populateSuperForm(mapping, (AdminActionForm) form, request, response, POPULATE_MODE);	
		return forwardTo(mapping, request, Strings.get(421516));
	}

	public ActionForward saveSurveyLoginTexts(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		User user = AdminViewUtils.getCurrentUser(request);
		SurveyLoginTextsForm loginForm = (SurveyLoginTextsForm) form;
		long surveyId = loginForm.getSurveyId();
		// The name is looked up before anything is saved, and only for the success log line.
		String surveyName = LookupCache.lookup(3, surveyId);
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		// The page frame is built before validation so the error forward below still shows
		// breadcrumbs, navigation and header. At this point the header uses whatever survey name
		// the form was submitted with.
		populateSuperForm(mapping, (AdminActionForm) form, request, response, POPULATE_MODE);	
		
		// append adds one message for each empty text field. Any message stops the save and shows
		// the page again with the submitted values, leaving the survey's bundle untouched.
		ActionMessages messages = append(loginForm);
		if (hasAnyMessages(messages)) {
			return forwardWithMessages(mapping, request, Strings.get(421516), null, messages);
		}
		// The nine setters change the bundle held by the survey object. The whole survey is then
		// passed to registerSurvey.
		TextBundle bundle = survey.getSessionFilter();
		bundle.setLoginButton(loginForm.getSurveyLoginButton());
		bundle.setInviteeHelp(loginForm.getSurveyLoginInviteeHelp());
		bundle.setInviteeId(loginForm.getSurveyLoginInviteeId());
		bundle.setInviteeKey(loginForm.getSurveyLoginInviteeKey());
		bundle.setPassword(loginForm.getSurveyLoginPassword());
		bundle.setPasswordHelp(loginForm.getSurveyLoginPasswordHelp());
		bundle.setRespondentId(loginForm.getSurveyLoginRespondentId());
		bundle.setReturnHelp(loginForm.getSurveyLoginReturnHelp());
		bundle.setTicket(loginForm.getSurveyLoginTicket());

		SurveyManager.registerSurvey(user, survey);
		if (logger.isInfoEnabled()) {
			logger.info(buildUserLabel(user)
					+ Strings.get(421533) + surveyName + Strings.get(402707) + surveyId
					+ Strings.get(387539));
		}
		// The form is refilled from the saved survey before the redirect is built.
		populateLoginForm(request, loginForm, user, survey);
		
		// The second pair carries the survey id as text; for example, id 42 becomes "42" through
		// surveyId + "".
		String[][] parameters = { { Strings.get(256486), Strings.get(405821) },
				{ Strings.get(-23318), surveyId + "" } }; //$NON-NLS-1$
		return createSuccessRedirect(mapping, request, Util.createUrl(mapping, Strings.get(405803),
				parameters));
	}

	// Utilities
	protected void populateSuperForm(ActionMapping mapping,
			AdminActionForm form, HttpServletRequest request,
			HttpServletResponse response, int populateMode) throws Exception {		
		// The form is cast to SurveyLoginTextsForm and the survey id is taken from it.
		// Breadcrumbs, object navigation and the confirm-exit flag are set for every mode.
		SurveyLoginTextsForm loginForm = (SurveyLoginTextsForm) form;
		long surveyId = loginForm.getSurveyId();
		loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 2);
		loadObjectNavigation(mapping, form, request, surveyId);
		String[][] parameters = { { Strings.get(-23318), surveyId + "" } }; //$NON-NLS-1$
		form.setConfirmExit(true);
		switch (populateMode) {
			case POPULATE_MODE: {
				loadPageActions(mapping, form, request, Strings.get(421470), parameters);
				// The header reads the survey name from the form, so callers must set it first for
				// the stored name to appear.
				setPageHeader(form, Strings.get(417761), Strings.get(421485),
						loginForm.getSurveyName());
				break;
			}
		}  
	}

	/**
	 * Puts the survey's getSessionOwner value into the form as the survey name, then copies each
	 * of the nine texts from the survey's TextBundle into the matching form field. It is the
	 * mirror of the nine setter calls in saveSurveyLoginTexts.
	 */
	private void populateLoginForm(HttpServletRequest request,
			SurveyLoginTextsForm form, User user, Survey survey) throws SurveyException {
		form.setSurveyName(survey.getSessionOwner());
		TextBundle bundle = survey.getSessionFilter();
		form.setSurveyLoginButton(bundle.getLoginButton());
		form.setSurveyLoginInviteeHelp(bundle.getInviteeHelp());
		form.setSurveyLoginInviteeId(bundle.getInviteeId());
		form.setSurveyLoginInviteeKey(bundle.getInviteeKey());
		form.setSurveyLoginPassword(bundle.getPassword());
		form.setSurveyLoginPasswordHelp(bundle.getPasswordHelp());
		form.setSurveyLoginRespondentId(bundle.getRespondentId());
		form.setSurveyLoginReturnHelp(bundle.getReturnHelp());
		form.setSurveyLoginTicket(bundle.getTicket());
	}

	/**
	 * Checks each of the nine texts for null or empty and adds one message per blank field, in the
	 * form's user language. Every message shares the same first key and uses its own pair of field
	 * keys. A blank ticket and password, for example, give two messages, and an empty result lets
	 * the save go ahead.
	 */
	private ActionMessages append(SurveyLoginTextsForm form) {
		ActionMessages messages = new ActionMessages();
		String language = form.getUserLanguage();
		if (Utilities.isNullOrEmpty(form.getSurveyLoginButton())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(420976), Strings.get(421006), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginInviteeHelp())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421024), Strings.get(421059), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginInviteeId())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421082), Strings.get(421115), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginInviteeKey())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421136), Strings.get(421170), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginPassword())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421194), Strings.get(421226), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginPasswordHelp())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421246), Strings.get(421282), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginRespondentId())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421306), Strings.get(421342), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginReturnHelp())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421366), Strings.get(421400), language);
		}
		if (Utilities.isNullOrEmpty(form.getSurveyLoginTicket())) {
			addUtilisedMessage(messages, Strings.get(389472),
					Strings.get(421422), Strings.get(421452), language);
		}
		return messages;
	}

}
