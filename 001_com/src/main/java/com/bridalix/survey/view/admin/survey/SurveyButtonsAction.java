package com.bridalix.survey.view.admin.survey;

import Store.SurveyException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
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

/**
 * This class processes requests sent from the Survey Buttons screen 
 * of the Survey Designer GUI.
 */
public class SurveyButtonsAction extends AdminDispatchAction {

	private static final Logger logger12 =
	    Logger.getLogger(StringTable.Strings.getString(244419));

	/** The screen code for the Survey Look & Feel screen. */
	private static final String SURVEY_LOOK_FEEL_SCREEN = "surveyLookFeel";
	/** The screen code for the Poll Look & Feel screen. */
	private static final String POLL_LOOK_FEEL_SCREEN               = "pollLookFeel";
	public static final String SURVEY_TEXTS_SCREEN               = "surveyButtons";
	
	/** A constant for back button image type. */
	private static final int BACK_BUTTON_IMAGE_TYPE = 1;
	/** A constant for back button label type. */
	private static final int BACK_BUTTON_LABEL_TYPE = 2;

	private static final String START_BUTTON_LABEL_KEY  = "startButtonLabel";
	private static final String NEXT_BUTTON_LABEL_KEY   = "nextButtonLabel";
	private static final String FINISH_BUTTON_LABEL_KEY = "finishButtonLabel";
	private static final String CANCEL_BUTTON_LABEL_KEY = "cancelButtonLabel";
	
	/**
	 * Every request passes these checks before any handler runs. viewSurveyButtons,
	 * saveSurveyButtons and the rest are reached only through super.execute at the end.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		SurveyButtonsForm sbForm = (SurveyButtonsForm) form;
		long surveyId = sbForm.getSurveyId();
		
		// The first failing check ends the request. The feature check and the per-survey check
		// forward to the tertiary target; the edit check on the loaded survey forwards to the
		// primary one.
		User user = AdminViewUtils.getCurrentUser(request);
		//make sure the user may manage surveys
		if (!AccessControl.hasFeatureAccess(user, 3)) {
			String userName = buildUserLabel(user);
			logger12.info(userName +
					StringTable.Strings.getString(417988));
			return forwardTertiary(mapping, request, response, (AdminActionForm)form);
		}
		
		// Either of the two manage rights is enough.
		boolean hasAccess = canManageObject(user, surveyId, 2) ||
			canManageObject(user, surveyId, 12);
		if (!hasAccess) {
			// The name is needed only for the log line. It comes from the lookup cache because the
			// survey has not been loaded yet.
			String surveyName = LookupCache.lookup(3, surveyId);
			// The guard keeps the message from being concatenated when info logging is off.
			if (logger12.isInfoEnabled()) {
				String userName = buildUserLabel(user);
				logger12.info(userName + 
						StringTable.Strings.getString(422118) +
						surveyName + 
						StringTable.Strings.getString(402707) +
						surveyId + StringTable.Strings.getString(411481));
			}
			return forwardTertiary(mapping, request, response, sbForm);
		}

		// The survey is loaded only after both manage checks pass.
		Survey survey = SurveyManager.getSurvey(user, surveyId);
		//check if user has permissions to edit this survey
		if (AdminViewUtils.isAccessDenied(user, survey)) {
			if (logger12.isInfoEnabled()) {
				String userName = buildUserLabel(user);
				logger12.info(userName +
						StringTable.Strings.getString(422118) +
						survey.getSessionOwner() +
						StringTable.Strings.getString(402707) +
						surveyId + StringTable.Strings.getString(418114));
			}
			return forwardPrimary(mapping, request, response, sbForm);
		}
		// start() runs only after all three checks pass, and before the call is dispatched.
		survey.start();
		
		return super.execute(mapping, form, request, response);
	}	
	
	/**
	 * Set the default method in case the request does not identify 
	 * the specific task.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// A request that names no method shows the screen, just as viewSurveyButtons does.
		return viewSurveyButtons(mapping, form, request, response);
	}
	
	/**
	 * This method is used to initialize the form before submission.
	 */
	public ActionForward viewSurveyButtons(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		User user = AdminViewUtils.getCurrentUser(request);
		SurveyButtonsForm sbForm = (SurveyButtonsForm) form;
		long             surveyId = sbForm.getSurveyId();

		if (logger12.isInfoEnabled()) {
			String userName = buildUserLabel(user);
			logger12.info(
					userName +
					StringTable.Strings.getString(422072) +
					sbForm.getSurveyName() +
					StringTable.Strings.getString(402707) +
					surveyId + StringTable.Strings.getString(387539));
		}
		Survey survey = SurveyManager.getSurvey(user, surveyId);		
		// Overwrites whatever button values the form received with the request, replacing them
		// with the stored ones.
		loadSurveyIntoForm(request, sbForm, user, survey);
				
		// 2 is the poll form type, 1 the survey form type
		int formType = survey.isDirty() ? 2 : 1;		

		populateSuperForm(mapping, (AdminActionForm)form, request, response, formType);
		
		return forwardTo(mapping, request, StringTable.Strings.getString(421960));
	}
	
	/**
	 * Shows the same view as viewSurveyButtons but skips loadSurveyIntoForm, so the form keeps the
	 * values it already holds instead of the stored ones.
	 */
	public ActionForward viewSurveyButtonsRefreshed(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		User user = AdminViewUtils.getCurrentUser(request);
		SurveyButtonsForm sbForm = (SurveyButtonsForm) form;
		long             surveyId = sbForm.getSurveyId();

		if (logger12.isInfoEnabled()) {
			String userName = buildUserLabel(user);
			logger12.info(
					userName +
					StringTable.Strings.getString(422014) +
					sbForm.getSurveyName() +
					StringTable.Strings.getString(402707) +
					surveyId + StringTable.Strings.getString(387539));
		}
		Survey survey = SurveyManager.getSurvey(user, surveyId);				

		int formType = survey.isDirty() ? 2 : 1;		

		populateSuperForm(mapping, (AdminActionForm)form, request, response, formType);
		
		return forwardTo(mapping, request, StringTable.Strings.getString(421960));
	}
	
	public ActionForward saveSurveyButtons(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		User user = AdminViewUtils.getCurrentUser(request);
		SurveyButtonsForm sbForm = (SurveyButtonsForm) form;
		long surveyId = sbForm.getSurveyId();
		// Read before the survey is changed and used only in the log line after saving.
		String surveyName = LookupCache.lookup(3, surveyId);

		Survey survey = SurveyManager.getSurvey(user, surveyId);		
		
		int formType = survey.isDirty() ? 2 : 1;		
		// Filled before validation so that the page shown again on errors still has its
		// breadcrumbs, page actions and header.
		populateSuperForm(mapping, (AdminActionForm)form, request, response, formType);
		
		ActionMessages messages = validateForm(sbForm);
		// On any message nothing is written, and the user gets the same view as viewSurveyButtons
		// together with the messages.
		if (hasAnyMessages(messages)) {
			return forwardWithMessages(mapping, request, StringTable.Strings.getString(421960), null, messages);
		}
		 
		// The start button is written for polls and surveys alike. The other buttons are written
		// only when survey.isDirty() is false, which matches validateForm checking them only for
		// non-polls.
		survey.setStartLabel(sbForm.getStartButtonLabel());
		survey.removeValue(sbForm.getStartButtonImage());
		if (!survey.isDirty()) {
			survey.setNextLabel(sbForm.getNextButtonLabel());
			survey.setSubject(sbForm.getNextButtonImage());
			survey.setTitle(sbForm.getBackButtonLabel());
			survey.setStringIfNotLocked2(sbForm.getBackButtonImage());
			survey.setKey(sbForm.getFinishButtonLabel());
			survey.setName(sbForm.getFinishButtonImage());
			survey.getSessionFilter().setCancelLabel(sbForm.getCancelButtonLabel());			
		}
		SurveyManager.registerSurvey(user, survey);

		if (logger12.isInfoEnabled()) {
			String userName = buildUserLabel(user);
			logger12.info((userName +
					StringTable.Strings.getString(421974) + 
					surveyName + 
					StringTable.Strings.getString(402707) + surveyId + 
					StringTable.Strings.getString(387539)));
		}
		
		/* Build the path to redirect to*/
		String url = null;
		// Both branches build the same path and survey id parameter. Only the value of the first
		// parameter depends on survey.isDirty().
		if (survey.isDirty()) {
			final String[][] params = {
					{StringTable.Strings.getString(256486), StringTable.Strings.getString(418279)},
					{StringTable.Strings.getString(-23318), surveyId+""}
			};
    		url = Util.createUrl(mapping, StringTable.Strings.getString(405803), params);
		} else  {
			final String[][] params = {
					{StringTable.Strings.getString(256486), StringTable.Strings.getString(405821)},
					{StringTable.Strings.getString(-23318), surveyId+""}
			};
    		url = Util.createUrl(mapping, StringTable.Strings.getString(405803), params);
		}
		
		return createSuccessRedirect(mapping, request, url);
    }
	
	
	// Internal helper methods --------------------------------------------
	
	/**
	 * This helper method is used to populate the superclass form. This
	 * allows the superform to load the breadcrumbs, object navigation,
	 * page actions and header.
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The superform requiring population
	 * @param request The HTTP Request we are processing
	 * @param response The HTTP Response we are populating
	 * @param type The type of screen we're being used to populate
	 * 
	 * @throws Exception
	 */
	protected void populateSuperForm(
		ActionMapping mapping,
		AdminActionForm form,
		HttpServletRequest request,
		HttpServletResponse response,
		int type)
		throws Exception {
		
		// Load the breadcrumbs and the object navigation
		SurveyButtonsForm sbForm = (SurveyButtonsForm) form;
		long surveyId = sbForm.getSurveyId();

		final int POS = 2;

		this.loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, POS);

		this.loadObjectNavigation(mapping, form, request, surveyId);
		
		// Add the entity ID parameter
		final String[][] params = {
				{StringTable.Strings.getString(-23318), surveyId + ""}
		};
		
		// Set for every type, including values the switch below ignores.
		form.setConfirmExit(true);
		
		// Callers pass 1 or 2 from survey.isDirty(). Any other value still loads breadcrumbs and
		// navigation but leaves page actions and header unset.
		switch (type) {
			case 1:
				// Load the page actions
				this.loadPageActions(mapping, form, request, StringTable.Strings.getString(421866), params);

				this.setPageHeader(form, StringTable.Strings.getString(417761),
						StringTable.Strings.getString(421881), sbForm.getSurveyName());
				
				break;
			case 2:
		        this.loadPageActions(mapping, form, request, StringTable.Strings.getString(421911), params);
				this.setPageHeader(form, StringTable.Strings.getString(417761),
						StringTable.Strings.getString(421924), sbForm.getSurveyName());
				break;
			default:
				break;
		}
	}

	/**
	 * isPoll is taken from survey.isDirty(), the same flag that picks the form type and decides
	 * what saveSurveyButtons writes.
	 */
	private void loadSurveyIntoForm(HttpServletRequest request,
			SurveyButtonsForm form, User user, Survey survey) throws SurveyException {
		form.setSurveyName(survey.getSessionOwner());
		form.setStartButtonLabel(survey.getSessionTimeout());
		form.setStartButtonImage(survey.getStartImage());
		form.setNextButtonLabel(survey.getSessionSource());
		form.setNextButtonImage(survey.getSessionTextValue());
		form.setBackButtonLabel(survey.getDescription());
		form.setBackButtonImage(survey.getTitle());
		form.setFinishButtonLabel(survey.getValueText());
		form.setFinishButtonImage(survey.getNameText());
		form.setIsPoll(survey.isDirty());
		form.setCancelButtonLabel(survey.getSessionFilter().getCancelLabel());
	}

	/**
	 * The start button needs a label or an image; if it is not a poll,
	 * the next and finish buttons also need a label or an image and the
	 * cancel button needs a label.
	 * @param form the form to check
	 * @return the messages describing the missing values, empty if
	 * all required values are present
	 */
	private ActionMessages validateForm(SurveyButtonsForm form) {
		ActionMessages messages = new ActionMessages();
		// A label or an image is enough, and both null and empty count as missing.
		if (Utilities.isNullOrEmpty(form.getStartButtonLabel()) && Utilities.isNullOrEmpty(form.getStartButtonImage())) {
			// The message for a missing start button differs between poll and survey.
			addReversedMessage(messages, form.getIsPoll() ? StringTable.Strings.getString(421666) : StringTable.Strings.getString(421698),
					StringTable.Strings.getString(421731));
		}
		// This uses the submitted form's isPoll, while saveSurveyButtons decides what to write
		// from survey.isDirty(). viewSurveyButtons sets the former from the latter.
		if (!form.getIsPoll()) {
			if (Utilities.isNullOrEmpty(form.getNextButtonLabel()) && Utilities.isNullOrEmpty(form.getNextButtonImage())) {
				addReversedMessage(messages, StringTable.Strings.getString(421748), StringTable.Strings.getString(421780));
			}
			if (Utilities.isNullOrEmpty(form.getFinishButtonLabel()) && Utilities.isNullOrEmpty(form.getFinishButtonImage())) {
				addReversedMessage(messages, StringTable.Strings.getString(421748), StringTable.Strings.getString(421796));
			}
			// The cancel button has no image field, so only its label is checked.
			if (Utilities.isNullOrEmpty(form.getCancelButtonLabel())) {
				addReversedMessage(messages, StringTable.Strings.getString(421814), StringTable.Strings.getString(421848));				
			}
		}
		return messages;
	}
}
