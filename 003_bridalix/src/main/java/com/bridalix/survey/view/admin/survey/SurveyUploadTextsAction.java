/*
 * Admin page for editing the text strings that a survey shows around its image-upload questions,
 * built as a Struts dispatch action. execute runs first on every request: it checks feature
 * access, then survey access, then the edit lock, and only after all three pass does it take the
 * lock and hand the request on to the named method. viewSurveyUploadTexts copies the stored
 * SurveyTexts into the form for display. saveSurveyUploadTexts validates the submitted form,
 * copies it back into SurveyTexts, persists the survey and redirects to the look-and-feel page.
 * Both paths use the same hasUploadQuestions split, so the upload-question fields appear, are
 * checked and are saved only when the survey has upload questions.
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

public class SurveyUploadTextsAction extends AdminViewDispatchAction {

	/**
	 * Forward name used twice: as the action menu target in populateSuperForm and, with "_do"
	 * appended, as the redirect target after a successful save.
	 */
	private static final String lookFeelForward = "surveyLookFeel";

	/**
	 * The only page step populateSuperForm handles; both view and save pass it, and any other
	 * value skips the crumbs, menu and page attributes.
	 */
	private static final int pageStepView = 1;
	
	/**
	 * Forward for the upload-texts page itself, used for both the normal view and the re-display
	 * with validation errors.
	 */
	private static final String uploadTextsForward = "surveyUploadTexts";
	protected static Logger log = Logger.getLogger(SurveyUploadTextsAction.class.getName());

	/**
	 * Field identifiers passed as the fourth argument of addFieldErrorKeyParam in validateTexts,
	 * one per upload-question text. They are used exactly as written, and several match the form
	 * property names, e.g. "surveyUploadDenied" for getSurveyUploadDenied.
	 */
	private static final String uploadDeniedKey = "surveyUploadDenied";
	private static final String imageNameKey = "surveyUploadImageName";
	private static final String fileNotFoundKey = "surveyUploadFileNotFound";
    private static final String imagesOnlyKey = "surveyUploadImagesOnly";
    private static final String tooBigKey = "surveyUploadTooBig";
    private static final String selectTitleKey = "surveyUploadSelectTitle";
    private static final String selectHelpKey = "surveyUploadSelectHelp";
    private static final String selectLabelKey = "surveyUploadSelectLabel";
    private static final String buttonSelectKey = "surveyUploadButtonSelect";
    private static final String buttonUploadKey = "surveyUploadButtonUpload";
    private static final String buttonCloseKey = "surveyUploadButtonClose";
    private static final String buttonStartKey = "surveyUploadButtonStart";
    private static final String buttonBackKey = "surveyUploadButtonBack";
    private static final String newTitleKey = "surveyUploadNewTitle";
    private static final String newHelpKey = "surveyUploadNewHelp";
    private static final String newImageKey = "surveyUploadNewImage";
    private static final String newNameKey = "surveyUploadNewName";
	
    /**
     * Identifiers for the texts that validateTexts checks whatever the survey holds. Some are
     * shortened relative to their form properties, e.g. fileProcKey for
     * getSurveyUploadFileProcessing, so a new check should reuse these constants rather than
     * derive a key from the property name.
     */
    private static final String idleKey = "surveyUploadIdle";
    private static final String invalidFieldKey = "surveyUploadInvalidField";
    private static final String fileWaitingForSizeKey = "surveyUploadFileWaitingForSize";
    private static final String fileSizeNotAvailKey = "surveyUploadFileSizeNotAvail";
    private static final String fileLoadingKey = "surveyUploadFileLoading";
    private static final String fileLoadErrorKey = "surveyUploadFileLoadError";
    private static final String fileProcKey = "surveyUploadFileProc";
    private static final String fileProcCompleteKey = "surveyUploadFileProcComplete";
    private static final String fileProcAbortedKey = "surveyUploadFileProcAborted";
    private static final String fileProcErrorKey = "surveyUploadFileProcError";
    private static final String fileProcRevertErrKey = "surveyUploadFileProcRevertErr";
    private static final String fileRemoveErrorKey = "surveyUploadFileRemoveError";
    private static final String tapToCancelKey = "surveyUploadTapToCancel";
    private static final String tapToRetryKey = "surveyUploadTapToRetry";
    private static final String tapToUndoKey = "surveyUploadTapToUndo";
    
	/**
	 * Gatekeeper run before any dispatched method. It returns a no-access page when a check fails
	 * and a locked page when another user holds the lock, and only otherwise takes the lock and
	 * delegates.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)  {
		
		SurveyUploadTextsForm uploadForm = (SurveyUploadTextsForm) form;
		
		//verify access
		final long surveyId = uploadForm.getSurveyId();
		final User2 user = ActionUtil.getUser(request);
		// The feature-level check comes first, so a user without the feature is turned away before
		// the survey id is used for any lookup.
		final boolean hasAccess = AccessControl.hasPluginFeatureAccess(user, 3);
		if (!hasAccess) {
			log.info(getLogStartText(user) +
				"does not have access to edit survey feature.");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
		}

		// Either of the two survey permission codes is enough to open the page; hasSurveyAccess is
		// short-circuited, so the second check runs only when the first fails.
		boolean hasAccessToLookFeelPage = hasSurveyAccess(user, surveyId, 2) || 
				hasSurveyAccess(user, surveyId, 12);
		if (!hasAccessToLookFeelPage) {
			// Looked up only to build the denial log message; the survey itself is not loaded on
			// this path.
			final String subjectName = ResourceNameManager
					.getResourceName(3, surveyId);
			if(log.isInfoEnabled()) 
				log.info(getLogStartText(user) + "cannot access survey " +
					"upload texts page '" + subjectName + "' " + "(id "
					+ surveyId + "): permission denied.");
			return prepareNoAccessPage(mapping, request, response, uploadForm);
		}
		
		//verify if not locked
		final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		if (ActionUtil.isLockedForUser(user, survey)) {
			if(log.isInfoEnabled()) 
				log.info(getLogStartText(user) + "cannot access survey "
					+ "upload texts for '" + survey.getSurveyName() + "' " 
					+  "(id " + surveyId + "): survey is locked by another user.");
			return prepareSurveyLockedPage(mapping, request, response, uploadForm);
		}
		// Taken only after every check has passed. Every dispatched method, view and save alike,
		// therefore runs with the lock acquired by this request's user.
		survey.acquireLock();
		
		// The superclass chooses the handler method from the request. When no method is named,
		// unspecified below is used.
		return super.execute(mapping, form, request, response);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.actions.DispatchAction#unspecified(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// A request that names no dispatch method gets the view page.
		return viewSurveyUploadTexts(mapping, form, request, response);
	}
	
	/*
	 * Show page that allows editing of the upload image Translations.
	 */
	public ActionForward viewSurveyUploadTexts(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)

	{
		
		final User2 user = ActionUtil.getUser(request);
		
		SurveyUploadTextsForm uploadForm = (SurveyUploadTextsForm) form;
		final long surveyId = uploadForm.getSurveyId();
		
		// The survey is loaded again here rather than handed over from execute, so this method
		// depends only on the form's survey id and the request's user.
		final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// Filled before the content-type branch, so the survey name is already on the form for
		// both log messages and for the page title set in populateSuperForm.
		loadTextsIntoForm(request, uploadForm, user, survey);
		// Only content type 0 gets the page frame (context guide, crumbs, action menu, title). Any
		// other type is logged at warn level as a poll, and the same page is still forwarded to,
		// but without that frame.
		if (survey.getContentType() == 0) {
			if(log.isInfoEnabled()) {
				log.info(getLogStartText(user) + "is viewing survey upload texts " +
						"screen for survey '" +
						uploadForm.getSurveyName() + "' (id " + surveyId + ").");
			}
			populateSuperForm(mapping, (AdminActionForm) form, 
					request, response, SurveyUploadTextsAction.pageStepView);
		} else {
			log.warn(getLogStartText(user) + " is accessing survey upload texts screen for poll '"
					+ uploadForm.getSurveyName() + "' (id " + surveyId + ").");
		}
		
		// Both branches end on the same upload-texts forward.
		return prepareForward(mapping, request, uploadTextsForward);
		
	}

	/**
	 * Copies the stored upload texts from the survey into the form for display. The texts under
	 * the hasUploadQuestions test are copied only when the survey has upload questions; in that
	 * case the form keeps whatever values it already held for them. The remaining texts are always
	 * copied. The request and user parameters are not read here.
	 */
	private void loadTextsIntoForm(HttpServletRequest request,
			SurveyUploadTextsForm form, final User2 user,
			final SurveyProxy survey) {
		
		form.setSurveyName(survey.getSurveyName());

		// Tells the page whether to show the upload-question fields; it uses the same test as the
		// copy block below and as validateTexts.
		form.setIsImageUploadEnabled(survey.hasUploadQuestions());
		SurveyTexts texts = survey.getSurveyTexts();
		// This set mirrors the first block in saveSurveyUploadTexts and validateTexts. A text
		// added here also needs adding in both of those, or it will be shown but never saved or
		// checked.
		if (survey.hasUploadQuestions()) {
			
			form.setSurveyUploadButtonBack(texts.getSurveyUploadButtonBack());
			form.setSurveyUploadButtonClose(texts.getSurveyUploadButtonClose());
			form.setSurveyUploadButtonSelect(texts.getSurveyUploadButtonSelect());
			form.setSurveyUploadButtonStart(texts.getSurveyUploadButtonStart());
			form.setSurveyUploadButtonUpload(texts.getSurveyUploadButtonUpload());
			
			form.setSurveyUploadDenied(texts.getSurveyUploadDenied());
			form.setSurveyUploadFileNotFound(texts.getSurveyUploadFileNotFound());
			form.setSurveyUploadImageName(texts.getSurveyUploadImageName());
			form.setSurveyUploadImagesOnly(texts.getSurveyUploadImagesOnly());

			form.setSurveyUploadNewHelp(texts.getSurveyUploadNewHelp());
			form.setSurveyUploadNewImage(texts.getSurveyUploadNewImage());
			form.setSurveyUploadNewName(texts.getSurveyUploadNewName());
			form.setSurveyUploadNewTitle(texts.getSurveyUploadNewTitle());
			
			form.setSurveyUploadSelectHelp(texts.getSurveyUploadSelectHelp());
			form.setSurveyUploadSelectLabel(texts.getSurveyUploadSelectLabel());
			form.setSurveyUploadSelectTitle(texts.getSurveyUploadSelectTitle());
			
			form.setSurveyUploadTooBig(texts.getSurveyUploadTooBig());
		}
		
		// From here on, the texts are copied for every survey, matching the unconditional part of
		// validateTexts.
		form.setSurveyUploadIdle(texts.getSurveyUploadIdle());
		
		form.setSurveyUploadInvalidField(texts.getSurveyUploadInvalidField());
		
		form.setSurveyUploadFileWaitingForSize(texts.getSurveyUploadFileWaitingForSize());
		form.setSurveyUploadFileSizeNotAvailable(texts.getSurveyUploadFileSizeNotAvailable());
		form.setSurveyUploadFileLoading(texts.getSurveyUploadFileLoading());
		form.setSurveyUploadFileLoadError(texts.getSurveyUploadFileLoadError());
		
		form.setSurveyUploadFileProcessing(texts.getSurveyUploadFileProcessing());
		form.setSurveyUploadFileProcessingComplete(texts.getSurveyUploadFileProcessingComplete());
		form.setSurveyUploadFileProcessingAborted(texts.getSurveyUploadFileProcessingAborted());
		form.setSurveyUploadFileProcessingError(texts.getSurveyUploadFileProcessingError());
		form.setSurveyUploadFileProcessingRevertError(texts.getSurveyUploadFileProcessingRevertError());
		form.setSurveyUploadFileRemoveError(texts.getSurveyUploadFileRemoveError());
		
		form.setSurveyUploadTapToCancel(texts.getSurveyUploadTapToCancel());
		form.setSurveyUploadTapToRetry(texts.getSurveyUploadTapToRetry());
		form.setSurveyUploadTapToUndo(texts.getSurveyUploadTapToUndo());
		
		// These three are copied and saved but not checked by validateTexts, so an empty value is
		// stored as submitted.
		form.setSurveyUploadFileTypeNotAllowed(texts.getSurveyUploadFileTypeNotAllowed());
		form.setSurveyUploadMaxFileSizeExceeded(texts.getSurveyUploadMaxFileSizeExceeded());
		form.setSurveyUploadMaxFileSize(texts.getSurveyUploadMaxFileSize());
	}

	 /**
	  * Saves the edited texts. The order matters: frame the page, validate, return early on
	  * errors, copy into SurveyTexts, persist, reload the form, then redirect. On errors the
	  * survey is never updated, and the form still holds what the user typed.
	  */
	 public ActionForward saveSurveyUploadTexts(ActionMapping mapping, ActionForm form,
	            HttpServletRequest request, HttpServletResponse response) {
			
			//load the survey for the submitted form
			final User2 user = ActionUtil.getUser(request);
			SurveyUploadTextsForm uploadForm = (SurveyUploadTextsForm) form;
			final long surveyId = uploadForm.getSurveyId();
			// The resource name is used only in the success log line. It is fetched by id before
			// the survey is loaded.
			String subjectName = ResourceNameManager.getResourceName(3, surveyId);

			final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			// The page frame is filled before validation, so a re-displayed page with errors still
			// has its crumbs and menu. As in the view, this happens only for content type 0.
			if(survey.getContentType() == 0)
				populateSuperForm(mapping, (AdminActionForm) form, 
						request, response, SurveyUploadTextsAction.pageStepView);			
			//validate surveyTexts
			ActionMessages errors = validateTexts(uploadForm, survey);
			//if errors exist, return with the errors
			if(fieldErrorsExist(errors)) 
				return prepareForward(mapping, request, uploadTextsForward,
						null, errors);

			// Field values are written into the SurveyTexts object taken from this survey
			// instance, and that survey is then passed to updateSurvey below.
			SurveyTexts texts = survey.getSurveyTexts();
			// The same split as in loadTextsIntoForm: upload-question texts are written only when
			// the survey has upload questions, so submitted values for them are otherwise left
			// out.
			if (survey.hasUploadQuestions()) {
				
				texts.setSurveyUploadButtonBack(uploadForm.getSurveyUploadButtonBack());
				texts.setSurveyUploadButtonClose(uploadForm.getSurveyUploadButtonClose());
				texts.setSurveyUploadButtonSelect(uploadForm.getSurveyUploadButtonSelect());
				texts.setSurveyUploadButtonStart(uploadForm.getSurveyUploadButtonStart());
				texts.setSurveyUploadButtonUpload(uploadForm.getSurveyUploadButtonUpload());
				
				texts.setSurveyUploadDenied(uploadForm.getSurveyUploadDenied());
				texts.setSurveyUploadFileNotFound(uploadForm.getSurveyUploadFileNotFound());
				texts.setSurveyUploadImageName(uploadForm.getSurveyUploadImageName());
				texts.setSurveyUploadImagesOnly(uploadForm.getSurveyUploadImagesOnly());

				texts.setSurveyUploadNewHelp(uploadForm.getSurveyUploadNewHelp());
				texts.setSurveyUploadNewImage(uploadForm.getSurveyUploadNewImage());
				texts.setSurveyUploadNewName(uploadForm.getSurveyUploadNewName());
				texts.setSurveyUploadNewTitle(uploadForm.getSurveyUploadNewTitle());
				
				texts.setSurveyUploadSelectHelp(uploadForm.getSurveyUploadSelectHelp());
				texts.setSurveyUploadSelectLabel(uploadForm.getSurveyUploadSelectLabel());
				texts.setSurveyUploadSelectTitle(uploadForm.getSurveyUploadSelectTitle());
				
				texts.setSurveyUploadTooBig(uploadForm.getSurveyUploadTooBig());
			}
			
			texts.setSurveyUploadIdle(uploadForm.getSurveyUploadIdle());
			
			texts.setSurveyUploadInvalidField(uploadForm.getSurveyUploadInvalidField());
			
			texts.setSurveyUploadFileWaitingForSize(uploadForm.getSurveyUploadFileWaitingForSize());
			texts.setSurveyUploadFileSizeNotAvailable(uploadForm.getSurveyUploadFileSizeNotAvailable());
			texts.setSurveyUploadFileLoading(uploadForm.getSurveyUploadFileLoading());
			texts.setSurveyUploadFileLoadError(uploadForm.getSurveyUploadFileLoadError());
			    
			texts.setSurveyUploadFileProcessing(uploadForm.getSurveyUploadFileProcessing());
			texts.setSurveyUploadFileProcessingComplete(uploadForm.getSurveyUploadFileProcessingComplete());
			texts.setSurveyUploadFileProcessingAborted(uploadForm.getSurveyUploadFileProcessingAborted());
			texts.setSurveyUploadFileProcessingError(uploadForm.getSurveyUploadFileProcessingError());
			texts.setSurveyUploadFileProcessingRevertError(uploadForm.getSurveyUploadFileProcessingRevertError());
			texts.setSurveyUploadFileRemoveError(uploadForm.getSurveyUploadFileRemoveError());
			    
			texts.setSurveyUploadTapToCancel(uploadForm.getSurveyUploadTapToCancel());
			texts.setSurveyUploadTapToRetry(uploadForm.getSurveyUploadTapToRetry());
			texts.setSurveyUploadTapToUndo(uploadForm.getSurveyUploadTapToUndo());
			
			// These three are always written, even when they are empty.
			texts.setSurveyUploadFileTypeNotAllowed(uploadForm.getSurveyUploadFileTypeNotAllowed());
			texts.setSurveyUploadMaxFileSizeExceeded(uploadForm.getSurveyUploadMaxFileSizeExceeded());
			texts.setSurveyUploadMaxFileSize(uploadForm.getSurveyUploadMaxFileSize());
		    
			// The survey is persisted only after validation has passed and every text has been
			// copied in.
			SurveyManager2.updateSurvey(user, survey);
			log.info(getLogStartText(user) + " has updated survey texts for survey '"
					+ subjectName + "'(id " + surveyId + ").");
			// Refreshes the form from the saved survey. The response is a redirect, so this
			// affects only the form object for the rest of this request.
			loadTextsIntoForm(request, uploadForm, user, survey);

			// Query arguments for the redirect. For surveyId 42 this gives
			// action=viewSurveyLookFeel and surveyId=42, which opens the look-and-feel view of the
			// same survey.
			String[][] forwardArgs = { { "action", "viewSurveyLookFeel" },
					{ "surveyId",  String.valueOf(surveyId) }, };

			// A redirect rather than a forward, built from the "surveyLookFeel_do" mapping entry,
			// so the browser lands on the look-and-feel page after the save is confirmed.
			return prepareConfirmSavedRedirect(mapping, request,
					Util.createUrl(mapping, lookFeelForward + "_do", forwardArgs));
	    	
	        
	    }

	//sets attributes in superForm
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
			HttpServletRequest request, HttpServletResponse response, int pageStep) {

		// Fills the shared admin page frame. The form must be a SurveyUploadTextsForm, because the
		// cast below needs its survey id and name.
		SurveyUploadTextsForm uploadForm = (SurveyUploadTextsForm) form;
		final long surveyId = uploadForm.getSurveyId();

		// The context guide is set for every page step, even one the switch below does not handle.
		setContextGuideSurvey(mapping, form, request, surveyId);

		String[][] actionMenuParams = {{"surveyId", String.valueOf(surveyId)}};

		// Set on every call, including the re-display after validation errors, so leaving the page
		// is confirmed.
		form.setConfirmExit(true);
		
		//set values based on the pageStep
		switch (pageStep) {
		// The only handled step. Crumbs, action menu and title are set only here, so any other
		// pageStep value leaves them unset.
		case SurveyUploadTextsAction.pageStepView: 
			// The crumb position is given by the two numeric arguments, which are passed through
			// unchanged.
			setCrumbs(mapping, form, request, surveyId, 2, 2);
			setActionMenu(mapping, form, request, lookFeelForward, actionMenuParams);
			String pageTitle = uploadForm.getSurveyName();
			// The page title is the survey name, so loadTextsIntoForm must have run before this
			// call; otherwise the title is whatever name the form already held.
			setPageAttributes(form, "images/big/text_edit_48_48.png", "survey.texts.surveyUploadTextsTitle", pageTitle);
			break;
		}
	}

	
	/**
	 * Checks that every required upload text is filled in.
	 * @param form
	 * @param survey
	 * @return the field errors found, empty if none
	 */
	private ActionMessages validateTexts(SurveyUploadTextsForm form, SurveyProxy survey) {
		// Collects one requiredInput field error for each empty or null text. Every failing field
		// is reported, not just the first. An empty result means the save may go ahead.
		ActionMessages errors = new ActionMessages();	
		
		// Passed with each error, presumably so the caller's helper can resolve the field label in
		// the user's own language.
		String userLanguage = form.getUserLanguage();
		
		// Upload-question texts are required only when the survey has upload questions, matching
		// the copy blocks in loadTextsIntoForm and saveSurveyUploadTexts.
		if (survey.hasUploadQuestions()){
			if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonBack())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadButtonBack", buttonBackKey, userLanguage);
				
			if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonClose())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadButtonClose", buttonCloseKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonSelect())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadButtonSelect", buttonSelectKey, userLanguage);
				
			if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonStart())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadButtonStart", buttonStartKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadButtonUpload())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadButtonUpload", buttonUploadKey, userLanguage);
				
			if (Utilities.isNullOrEmpty(form.getSurveyUploadDenied())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadDenied", uploadDeniedKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadFileNotFound())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadFileNotFound", fileNotFoundKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadImageName())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadImageName", imageNameKey, userLanguage);
				
			if (Utilities.isNullOrEmpty(form.getSurveyUploadImagesOnly())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadImagesOnly", imagesOnlyKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadNewHelp())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadNewHelp", newHelpKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadNewImage())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadNewImage", newImageKey, userLanguage);
				
			if (Utilities.isNullOrEmpty(form.getSurveyUploadNewName())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadNewName", newNameKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadNewTitle())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadNewTitle", newTitleKey, userLanguage);
					
			if (Utilities.isNullOrEmpty(form.getSurveyUploadSelectHelp())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadSelectHelp", selectHelpKey, userLanguage);
					
			if (Utilities.isNullOrEmpty(form.getSurveyUploadSelectLabel())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadSelectLabel", selectLabelKey, userLanguage);
	
			if (Utilities.isNullOrEmpty(form.getSurveyUploadSelectTitle())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadSelectTitle", selectTitleKey, userLanguage);
			
			if (Utilities.isNullOrEmpty(form.getSurveyUploadTooBig())) 	
				addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.texts.uploadTooBig", tooBigKey, userLanguage);
			}
		
		// The texts from here on are required for every survey. Their labels use the survey.upload
		// prefix rather than survey.texts.
		if (Utilities.isNullOrEmpty(form.getSurveyUploadIdle())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.idle", idleKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadInvalidField())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.invalidField", invalidFieldKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileWaitingForSize())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileWaitingForSize", fileWaitingForSizeKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileSizeNotAvailable())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileSizeNotAvailable", fileSizeNotAvailKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileLoading())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileLoading", fileLoadingKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileLoadError())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileLoadError", fileLoadErrorKey, userLanguage);
		    
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileProcessing())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileProcessing", fileProcKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileProcessingComplete())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileProcessingComplete", fileProcCompleteKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileProcessingAborted())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileProcessingAborted", fileProcAbortedKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileProcessingError())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileProcessingError", fileProcErrorKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileProcessingRevertError())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileProcessingRevertError", fileProcRevertErrKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadFileRemoveError())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.fileRemoveError", fileRemoveErrorKey, userLanguage);
		    
		if (Utilities.isNullOrEmpty(form.getSurveyUploadTapToCancel())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.tapToCancel", tapToCancelKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadTapToRetry())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.tapToRetry", tapToRetryKey, userLanguage);
		
		if (Utilities.isNullOrEmpty(form.getSurveyUploadTapToUndo())) 	
			addFieldErrorKeyParam(errors, "global.error.requiredInput", "survey.upload.tapToUndo", tapToUndoKey, userLanguage);
		
		// The caller checks the result with fieldErrorsExist; when it holds any error, the survey
		// is not updated.
		return errors;
	}
	
}
