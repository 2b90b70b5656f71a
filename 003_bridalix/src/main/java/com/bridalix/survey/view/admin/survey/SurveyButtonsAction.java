package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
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
 * Edit the labels of text buttons in the various survey stages.
 * Note: this action class handles both surveys and polls.
 */
public class SurveyButtonsAction extends AdminViewDispatchAction {
	protected static Logger log = 
		Logger.getLogger("com.bridalix.survey.view.admin.survey.SurveyButtonsAction");

	private final static String SURVEY_LOOK_FEEL = "surveyLookFeel";
	private final static String POLL_LOOK_FEEL = "pollLookFeel";

	public final static String SURVEY_TEXTS_SCREEN = "surveyButtons";
	
	private final static int SURVEY_TYPE = 1;
	private final static int POLL_TYPE = 2;
	
	private final static String START_BUTTON_LABEL = "startButtonLabel";
	private final static String NEXT_BUTTON_LABEL = "nextButtonLabel";	
	private final static String FINISH_BUTTON_LABEL = "finishButtonLabel";
	private final static String CANCEL_BUTTON_LABEL = "cancelButtonLabel";
	
	/**
	 * Runs before every dispatched method. It checks feature access, then survey access, then the
	 * lock, and only then takes the lock and dispatches. Each failed check returns its own page,
	 * so no dispatched method runs.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request,	HttpServletResponse response) {
		
    	// before allowing any entry, check that the current user 
		// has access to the edit survey feature:

		SurveyButtonsForm myForm = (SurveyButtonsForm)form;
		long surveyId = myForm.getSurveyId();
		User2 user = ActionUtil.getUser(request);
    	
		if (! AccessControl.hasPluginFeatureAccess(user, 3)) {
			log.info(getLogStartText(user) + "does not have access " +
				"to edit survey feature.");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm)form);			
		}

    	// Either of the two survey permissions is enough to edit the buttons.
    	boolean hasSurveyAccess = 
			hasSurveyAccess(user, surveyId, 2)
    		|| hasSurveyAccess(user, surveyId, 12);
    	
		if (!hasSurveyAccess) {			
			// The survey is not loaded on this path, so its name is looked up by id for the log
			// message.
			String surveyName = ResourceNameManager.getResourceName(3, surveyId);
			if (log.isInfoEnabled()) log.info(getLogStartText(user) + "cannot access survey " +
				"buttons in '" + surveyName + "' (id " + surveyId +"): permission denied.");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm)myForm);			
		}

		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		
		// Checked before acquireLock, so a survey held by another user is never locked again from
		// here. When the check passes, the lock is taken on every request, views included.
		if (ActionUtil.isLockedForUser(user, survey)) {
    		if (log.isInfoEnabled()) {
    			log.info(getLogStartText(user) + "cannot access survey buttons in " +
    				"'" + survey.getSurveyName() + "' (id " + surveyId + "): survey is " +
    				"locked by another user.");
    		}

    		return prepareSurveyLockedPage(mapping, request, response, (AdminActionForm)myForm);
    	}

		survey.acquireLock();

		// proceed normally with execution:
		return super.execute(mapping, form, request, response);		
	}

	
	/**
	 * Default action: shows the buttons screen.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response) {		
		return viewSurveyButtons(mapping, form, request, response);
	}

	/**
	 * Show the Buttons tab of Survey look and feel.
	 *
	 * @param form  validation and data transfer
	 * @param request  the servlet request we are processing
	 */
	public ActionForward viewSurveyButtons(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		SurveyButtonsForm myForm = (SurveyButtonsForm)form;
		long surveyId = myForm.getSurveyId();
		
		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is viewing survey " +
				"buttons screen for survey '" + myForm.getSurveyName() + "' (id " + surveyId +").");
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// Loads the stored values into the form. This must run before populateSuperForm, which
		// reads the survey name from the form for the page title.
		populateButtonsForm(request, myForm, user, survey);		
		int pageType = survey.isPoll() ? POLL_TYPE : SURVEY_TYPE;
		populateSuperForm(mapping, (AdminActionForm)form, request, response, pageType);

		return prepareForward(mapping, request, SURVEY_TEXTS_SCREEN);			
	}	
	
	
	/**
	 * Show the Buttons tab of Survey/Poll look and feel, using the data already
	 * populated into the current form.
	 *
	 * @param form  validation and data transfer
	 * @param request  the servlet request we are processing
	 */
	public ActionForward viewSurveyButtonsRefreshed(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		SurveyButtonsForm myForm = (SurveyButtonsForm)form;
		long surveyId = myForm.getSurveyId();

		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "is viewing survey " +
				"buttons screen (refreshed) for survey '" + myForm.getSurveyName() + "' (id " + surveyId +").");

		// Unlike viewSurveyButtons, the form is not reloaded from the survey, so values the user
		// already entered are shown again.
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		int pageType = survey.isPoll() ? POLL_TYPE : SURVEY_TYPE;
		populateSuperForm(mapping, (AdminActionForm)form, request, response, pageType);

		return prepareForward(mapping, request, SURVEY_TEXTS_SCREEN);			
	}	 	
	
	/**
	 * Save the button labels and images of the Survey/Poll, then redirect
	 * to its look and feel screen.
	 * 
	 * @param request  the servlet request we are processing
	 */
	public ActionForward saveSurveyButtons(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		SurveyButtonsForm myForm = (SurveyButtonsForm)form;
		long surveyId = myForm.getSurveyId();
		String surveyName = ResourceNameManager.getResourceName(
				3, surveyId);
				
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		int pageType = survey.isPoll() ? POLL_TYPE : SURVEY_TYPE;		
		// Built before validation, so the screen shown again with errors still has its crumbs,
		// menu and title.
		populateSuperForm(mapping, (AdminActionForm)form, request, response, pageType);
		
		// validate the form:		
		ActionMessages errors = validateForm(myForm);

		if (fieldErrorsExist(errors)) {
			// On any field error, nothing is written to the survey.
			return prepareForward(mapping, request, SURVEY_TEXTS_SCREEN, null, errors);
		}
			
		// Image paths go into the start, next and finish image values.
		// populateButtonsForm must read the same values, or images would load into the wrong buttons.
		survey.setStartButtonText(myForm.getStartButtonLabel());
		survey.setStartImage(myForm.getStartButtonImage());
		
		// A poll has only the start button, so its other stored texts are left unchanged.
		if (! survey.isPoll()) {
			survey.setNextButtonText(myForm.getNextButtonLabel());
			survey.setNextImage(myForm.getNextButtonImage());
			survey.setBackButtonText(myForm.getBackButtonLabel());
			survey.setBackButtonImage(myForm.getBackButtonImage());
			survey.setFinishButtonText(myForm.getFinishButtonLabel());
			survey.setFinishImage(myForm.getFinishButtonImage());
			survey.getSurveyTexts().setCancelButton(myForm.getCancelButtonLabel());
		}
			
		SurveyManager2.updateSurvey(user, survey);

		if (log.isInfoEnabled()) log.info(getLogStartText(user) + "has updated survey " +
			"buttons for survey '" + surveyName + "' (id " + surveyId + ").");

		// After saving, a poll returns to the poll look and feel screen and a survey to the survey
		// one, both with the same surveyId.
		String url = null;
		if (survey.isPoll()) {
			url = Util.createUrl(
				mapping, 
				"surveyLookFeel_do", 
				new String[][] {
					{"action",		"viewPollLookFeel"},
					{"surveyId",	surveyId+""}
				});
		} else {
			url = Util.createUrl(
				mapping, 
				"surveyLookFeel_do", 
				new String[][] {
					{"action",		"viewSurveyLookFeel"},
					{"surveyId",	surveyId+""}
				});
		}
		return prepareConfirmSavedRedirect(mapping, request, url);
	}	
	
	@Override
	protected void populateSuperForm(ActionMapping mapping, 
		AdminActionForm form, HttpServletRequest request, HttpServletResponse response, 
		int pageType) {
		
		SurveyButtonsForm myForm = (SurveyButtonsForm)form;		
		long surveyId = myForm.getSurveyId();
		
		setCrumbs(mapping, form, request, surveyId, 2, 2);
		setContextGuideSurvey(mapping, form, request, surveyId);
		
		String[][] hyperlinkParams = {{"surveyId",	surveyId+""}};		
			
		form.setConfirmExit(true);
		
		// A pageType other than SURVEY_TYPE or POLL_TYPE matches no case. That leaves the action
		// menu and page attributes unset, while crumbs and the exit prompt are still set.
		switch (pageType) {
			case SURVEY_TYPE: {
				setActionMenu(
					mapping, 
					form,
					request, 
					SURVEY_LOOK_FEEL, 
					hyperlinkParams);
										
				setPageAttributes(
					form, 
					"images/big/text_edit_48_48.png",			
					"survey.texts.mainButtonsTitle",
					myForm.getSurveyName());					
				
				break;
			}
			
			case POLL_TYPE: {
				setActionMenu(
					mapping, 
					form,
					request, 
					POLL_LOOK_FEEL, 
					hyperlinkParams);
										
				setPageAttributes(
					form, 
					"images/big/text_edit_48_48.png",
					"survey.texts.mainButtonsTitle.polls",
					myForm.getSurveyName());					
				
				break;
			}
		}
	}
	
	/** Fill the given form with the data in the given Survey or Poll. */
	private void populateButtonsForm(HttpServletRequest request, SurveyButtonsForm form, 
		User2 user, SurveyProxy survey) {
	
		form.setSurveyName(survey.getSurveyName());
		form.setStartButtonLabel(survey.getStartButtonText());
		form.setStartButtonImage(survey.getStartImage());
		form.setNextButtonLabel(survey.getNextButtonText());
		form.setNextButtonImage(survey.getNextImage());
		form.setBackButtonLabel(survey.getBackButtonText());
		form.setBackButtonImage(survey.getBackButtonImage());
		form.setFinishButtonLabel(survey.getFinishButtonText());
		form.setFinishButtonImage(survey.getFinishImage());
		form.setIsPoll(survey.isPoll());
		form.setCancelButtonLabel(survey.getSurveyTexts().getCancelButton());
	}	

	/**
	 * Each button needs a label or an image; either alone passes. The cancel button has no image
	 * field, so its label is required. For polls, as decided by the form's isPoll flag, only the
	 * start button is checked.
	 */
	private ActionMessages validateForm(SurveyButtonsForm theForm) {
		ActionMessages errors = new ActionMessages();	
	
		// label or image must not be empty:
		
		// if both the text button and the image button are empty, then report an error.				
		if (Utilities.isNullOrEmpty(theForm.getStartButtonLabel()) &&
			Utilities.isNullOrEmpty(theForm.getStartButtonImage())) {
			
			// A poll's start button is reported as the vote button. The error is attached to the
			// start label field either way.
			addFieldError(errors, theForm.getIsPoll() ? 
				"survey.error.voteButtonRequired" : 
				"survey.error.startButtonRequired", START_BUTTON_LABEL);
		}
		
		if (! theForm.getIsPoll()) {
						
			// if both the text button and the image button are empty, then report an error.				
			if (Utilities.isNullOrEmpty(theForm.getNextButtonLabel()) &&
				Utilities.isNullOrEmpty(theForm.getNextButtonImage())) {
				
				addFieldError(errors, "survey.error.nextButtonRequired", NEXT_BUTTON_LABEL);
			}				
			
			// if both the text button and the image button are empty, then report an error.				
			if (Utilities.isNullOrEmpty(theForm.getFinishButtonLabel()) &&
				Utilities.isNullOrEmpty(theForm.getFinishButtonImage())) {
				
				addFieldError(errors, "survey.error.nextButtonRequired", FINISH_BUTTON_LABEL);
			}
			
			// the cancel button must have a label.				
			if (Utilities.isNullOrEmpty(theForm.getCancelButtonLabel())) {
				
				addFieldError(errors, "survey.error.cancelButtonRequired", CANCEL_BUTTON_LABEL);
			}
				
		}

		return errors;
	}	
}
