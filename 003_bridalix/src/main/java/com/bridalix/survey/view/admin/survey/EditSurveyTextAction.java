/*
 * Serves the admin pages and submits for editing a survey's texts in three ways: a logged-in user
 * translating it into another language, an outside translator who is identified only by a key, and
 * a user editing the survey's own question and section texts. Each view handler first checks
 * edition, feature and survey access. It then loads the main survey and, for translations, the
 * language version, and fills the form through populateTranslationForm, which uses
 * buildIteratorBeans to lay out the page. Each save handler validates the submitted fields, checks
 * the form's timestamp and the survey lock, writes the texts, and then redirects or renders the
 * page again with warnings. Between the view and the save, the form carries the language code,
 * survey id, translator key and last-update timestamp.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * The public methods that take the four Struts arguments are the request handlers. The view*
 * methods render a page, and the save* and cancel* methods process a submit. The private helpers
 * below do the access checks, build the page beans and perform the locked saves.
 */
public class EditSurveyTextAction extends AdminViewDispatchAction {

	/**
	 * This is the mode value that the question-and-section text pages pass to populateSuperForm.
	 * The translation pages pass -1, and any other value leaves the menu, crumbs and page
	 * attributes unset.
	 */
	private final static int QUESTION_AND_SECTION_TEXT_MODE = 1;

	//Forwards (in addition to default )
	private final static String 	TRANSLATE_AS_USER_ACTION 		= "translateAsUser";
    /**
     * These are forward names resolved through the mapping. The translator pages use
     * TRANSLATE_ACTION, the logged-in translation pages use TRANSLATE_AS_USER_ACTION, and the text
     * editor uses EDIT_SURVEY_TEXT_ACTION. The two look-and-feel names only choose the action menu
     * in populateSuperForm.
     */
    private final static String 	TRANSLATE_ACTION 				= "translate";
	private final static String		EDIT_SURVEY_TEXT_ACTION  		= "editSurveyText";
	private final static String 	SURVEY_LOOK_FEEL_ACTION    		= "surveyLookFeel";
	private final static String 	POLL_LOOK_FEEL_ACTION 			= "pollLookFeel";

	/**
	 * A request with no action goes to the translator view, so it must carry langCo and tkey to
	 * pass authenticateTranslator.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {
		return viewTranslateAsTranslator(mapping, form, request, response);
	}

	/**
	 * The explicit view action leads to the same translator page as unspecified.
	 */
	public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {
		return viewTranslateAsTranslator(mapping, form, request,response);
	}

	@SneakyThrows
	public ActionForward viewTranslateAsTranslator(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {

		// Without edition 2 the limited-edition page is returned before the form is touched or any
		// survey is loaded.
		if (!SystemGlobals.hasEdition(2))
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
		// The action name is set before populateTranslationForm because that method adds the
		// survey-attribute HTML only when the action is not viewEditQuestionAndSectionTexts.
		thisForm.setAction("viewTranslateAsTranslator");
        thisForm.setIsSimpleLayout(true);
        // The translator is not a logged-in user, so after authenticateTranslator matches the key,
        // every survey call runs as the system user.
        User2 systemUser = SystemGlobals.getSystemUser();
        String userLanguage = request.getLocale().getLanguage();

        if (!authenticateTranslator(request, thisForm, systemUser))
			return prepareNoAccessPage(mapping, request, response, thisForm);

		// If the surveyId parameter is missing, the value falls back to 0.
		long surveyId = Util.getRequestLongValue(request,"surveyId", 0);
		SurveyProxy mainSurvey = SurveyManager2.getSurvey(systemUser, surveyId);
		// Whether the main survey is already locked is captured before any changes and passed to
		// updateTranslatedSurvey below.
		boolean uploadSurvey = mainSurvey.isLocked();

        String langCode = request.getParameter("langCo");

        // A survey locked for the system user shows the simple locked page, which fits the
        // translator's simple layout, instead of the admin locked page.
        if ( ActionUtil.isLockedForUser(systemUser, mainSurvey) ) {
			log.info("Translator is trying to access translation "+langCode+" , but main survey '"+mainSurvey.getSurveyName()+"' ( "+surveyId+") is locked.");
            return prepareForward(mapping, request,"surveyLockedSimple_def");
        }

		SurveyProxy translationSurvey = SurveyManager2.getSurveyForLanguage(systemUser, surveyId, langCode);
		// A missing translation, or one for which isLoaded() is true, ends the request with a
		// ViewException. A translation that is not up to date makes the main survey delete that
		// language version, and the page is then still built from the translationSurvey loaded
		// above.
		if( translationSurvey == null || translationSurvey.isLoaded() ) {
            throw new ViewException("translation.error.getTranslation", "EditSurveyTextAction.viewTranslateAsTranslator(): Could  not retrieve translation("+langCode+") for main survey "+surveyId+". Child survey was unexpectedly null or main survey");
        }
		else if( !translationSurvey.isUpToDate()) {
			mainSurvey.deleteLanguageVersion(langCode);
		}

        // Storing the key on the form lets the save and cancel submits authenticate again, since
        // authenticateTranslator falls back to the form's key.
        thisForm.setTranslatorKey(translationSurvey.getTranslator().getKey());
        setTranslateBoxTitle(thisForm, mainSurvey.getSurveyName(), userLanguage, langCode);
		populateTranslationForm(request, thisForm, mainSurvey, translationSurvey, userLanguage);
        // true marks this as the translator view when the editor description is built. The
        // returned messages can be null, for example when enterprise features are on or the note
        // is unchanged.
        ActionMessages userMessages = updateTranslationInProgress(systemUser, translationSurvey, userLanguage, true);

        // This persists the translation together with the invitee status that
        // updateTranslationInProgress just changed.
        SurveyManager2.updateTranslatedSurvey(systemUser, mainSurvey, translationSurvey, langCode, uploadSurvey);

		log.info("Translator "+translationSurvey.getTranslator().getName()+" ("+translationSurvey.getTranslator().getEmail()+") is viewing translation page for survey '"+mainSurvey.getSurveyName()+"' (id "+mainSurvey.getSurveyId()+", language "+translationSurvey.getLanguageCode()+").");
		return prepareForward(mapping, request, TRANSLATE_ACTION, userMessages, null);
    }

	/**
	 * This is the translation page for a logged-in user. It has the same flow as the translator
	 * view but uses the session user, survey access rights and the admin layout.
	 */
	@SneakyThrows
	public ActionForward viewTranslate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {

		if (!SystemGlobals.hasEdition(2))
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = thisForm.getUserLanguage();

		// Plugin feature access is checked before the survey id is read, so a user without it
		// never reaches a survey lookup.
		if (!AccessControl.hasPluginFeatureAccess(user, 19))	{
			log.info(getLogStartText(user)+ "does not have translate feature access");
            return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		long surveyId = Util.getRequestLongValue(request,"surveyId", 0);
		String langCode = request.getParameter("langCo");

		// true lets the third access level in hasEditAccess count, which the question-and-section
		// pages do not allow.
		if (!hasEditAccess(user, surveyId, true))	{
			log.info(getLogStartText(user)+ "does not have access to translation for survey "+surveyId+", language "+langCode);
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		SurveyProxy mainSurvey = SurveyManager2.getSurvey(user, surveyId);
		boolean uploadSurvey = mainSurvey.isLocked();

		// A lock held by another user leads to the admin locked page, not the simple one used for
		// translators.
		if ( ActionUtil.isLockedForUser(user, mainSurvey) )	{
			log.info(getLogStartText(user)+"is trying to access translation '"+langCode+"', but main survey '"+mainSurvey.getSurveyName()+"' ("+surveyId+") is locked by another user.");
            return prepareSurveyLockedPage(mapping, request, response, thisForm);
        }

		SurveyProxy translationSurvey = SurveyManager2.getSurveyForLanguage(user, surveyId, langCode);

		if (translationSurvey == null || translationSurvey.isLoaded() ) {
			throw new ViewException("translation.error.getTranslation", "EditSurveyTextAction.viewTranslate(): Could  not retrieve translation("+langCode+") for main survey "+surveyId+". Child survey was unexpectedly null or main survey");
		}
		else if( !translationSurvey.isUpToDate()) {
			mainSurvey.deleteLanguageVersion(langCode);
		}

		setTranslateBoxTitle(thisForm, mainSurvey.getSurveyName(), userLanguage, langCode);
		populateTranslationForm(request, thisForm, mainSurvey, translationSurvey, userLanguage);
        // false marks the admin view when the editor description is written into the invitee note.
        ActionMessages userMessages = updateTranslationInProgress(user, translationSurvey, userLanguage, false);

		SurveyManager2.updateTranslatedSurvey(user, mainSurvey, translationSurvey, langCode, uploadSurvey);

        // The poll flag is set before populateSuperForm so the action menu picks the poll or
        // survey language list.
        thisForm.setIsPoll(mainSurvey.isPoll());
        thisForm.setConfirmExit(true);

		log.info(getLogStartText(user)+"is viewing translation page for survey '"+mainSurvey.getSurveyName()+"' (id "+mainSurvey.getSurveyId()+", language "+translationSurvey.getLanguageCode()+").");
        // -1 selects the translate menu, crumbs and page title in populateSuperForm.
        populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);
		return prepareForward(mapping, request, TRANSLATE_AS_USER_ACTION, userMessages, null);
    }

	 /**
	 * Show the page for editing the question and section texts of this survey.
	 */
	public ActionForward viewEditQuestionAndSectionTexts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {

		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = thisForm.getUserLanguage();

		// Plugin feature 6 gates this editor, which is separate from the translation feature used
		// above.
		if (!AccessControl.hasPluginFeatureAccess(user, 6))	{
			log.info(getLogStartText(user)+ "does not have edit survey text only feature access");
            return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		long surveyId = Util.getRequestLongValue(request,"surveyId", 0);

		// false leaves out the third access level, so only the first two levels in hasEditAccess
		// grant entry here.
		if (!hasEditAccess(user, surveyId, false))	{
			log.info(getLogStartText(user)+ "does not have access to edit text for survey "+surveyId);
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		SurveyProxy mainSurvey = SurveyManager2.getSurvey(user, surveyId);

		if ( ActionUtil.isLockedForUser(user, mainSurvey) ) {
			log.info(getLogStartText(user)+"is trying to edit survey text for survey '"+mainSurvey.getSurveyName()+"' (id "+surveyId+"), but survey is locked by another user.");
            return prepareSurveyLockedPage(mapping, request, response, thisForm);
        }

		thisForm.setResourceName(mainSurvey.getSurveyName());
		thisForm.setIsPoll(mainSurvey.isPoll());
		// The survey is passed as both the main and the translation survey, so the editor shows
		// and compares the survey's own texts. The attribute HTML is added only when the form's
		// action differs from viewEditQuestionAndSectionTexts.
		populateTranslationForm(request, thisForm, mainSurvey, mainSurvey, userLanguage);
        thisForm.setConfirmExit(true);

		log.info(getLogStartText(user)+"is viewing edit survey text only page for survey '"+mainSurvey.getSurveyName()+"' (id "+mainSurvey.getSurveyId()+").");
        // Mode 1 equals QUESTION_AND_SECTION_TEXT_MODE and gives the look-and-feel menu and the
        // text-edit title.
        populateSuperForm(mapping, (AdminActionForm)form, request, response, 1);;
		return prepareForward(mapping, request, EDIT_SURVEY_TEXT_ACTION);
    }

	/**
	 * Handles a translator's submit. It re-authenticates from the request or form values,
	 * validates the texts, saves them under the translation lock, and then either reopens the page
	 * or shows a confirmation that closes the window.
	 */
	public ActionForward saveTranslateAsTranslator(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)  {

		if (!SystemGlobals.hasEdition(2))
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
        thisForm.setIsSimpleLayout(true);
        User2 systemUser = SystemGlobals.getSystemUser();
        String userLanguage = request.getLocale().getLanguage();

        if (!authenticateTranslator(request, thisForm, systemUser))	{

			// The survey is not known yet, so the box title is built with an empty survey name and
			// shows only the language display name.
			setTranslateBoxTitle(thisForm, "", userLanguage, thisForm.getLanguageCode());
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		// Unlike the view handlers, which default to 0, this parses the parameter directly, so a
		// missing or non-numeric surveyId throws NumberFormatException.
		long surveyId = Long.parseLong(request.getParameter("surveyId"));
		thisForm.setSurveyId(surveyId);
		SurveyProxy mainSurvey = SurveyManager2.getSurvey(systemUser, surveyId);
		boolean uploadSurvey = mainSurvey.isLocked();

		// Validation runs against the main survey's questions, because the submitted field names
		// are derived from its question numbers and dropdown items.
		ActionMessages errors = validateTexts(mainSurvey, request, userLanguage);
		if (fieldErrorsExist(errors))	{

			// On field errors the anchor is cleared, and prepareTranslationForward reloads the
			// translation and rebuilds the page beans, so the errors are shown on a complete page.
			thisForm.setAnchor("");
			setTranslateBoxTitle(thisForm, mainSurvey.getSurveyName(), userLanguage, thisForm.getLanguageCode());
			saveErrors(request, errors);
			prepareTranslationForward(request, thisForm, systemUser, mainSurvey, userLanguage);
			return prepareForward(mapping, request, TRANSLATE_ACTION);
		}

		// A non-empty result means the texts were not written: the survey changed since the page
		// loaded, it is locked, or another save holds the translation lock.
		ActionMessages userMessages = saveTranslation(request, thisForm, mainSurvey, systemUser, uploadSurvey);
		if (fieldErrorsExist(userMessages))	{

			// Unlike the validation branch, the page beans are not rebuilt from the survey here.
			// Only the save-text options and the unsuccessful-save flag are set.
			thisForm.setSaveTexts(EditSurveyTextUtils.getSurveyTextOptions(request, userLanguage));
			thisForm.setIsUnsuccessfulSave(true);
			setTranslateBoxTitle(thisForm, mainSurvey.getSurveyName(), userLanguage, thisForm.getLanguageCode());
			return prepareForward(mapping, request, TRANSLATE_ACTION, userMessages, null);
		}

		// The redirect carries tkey along with the language and anchor, so the reopened translator
		// view passes authentication and returns to the same place.
		if (thisForm.getSaveAndReturn())	{
			return prepareRedirect(mapping, request,"translate_do", new String[][] { {"action" ,"viewTranslateAsTranslator" }, {"surveyId" ,surveyId+""}, {"langCo" ,thisForm.getLanguageCode()}, {"tkey", thisForm.getTranslatorKey()}, {"anchor" ,thisForm.getAnchor()}});
		}

		// The confirmation page closes the window and calls reloadParent() in the opener.
		return prepareConfirmSavedWithClose(mapping, request, "reloadParent()", "editSurveyText.tranlatorConfirmation");
    }


	/**
	 * Save a translation.
	 */
	public ActionForward saveTranslate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)  {

		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
		User2 user = ActionUtil.getUser(request);
		String userLanguage = thisForm.getUserLanguage();


		if (!SystemGlobals.hasEdition(2))
			return prepareLimitedEditionPage(mapping, request, response, (AdminActionForm)form);

		if (!AccessControl.hasPluginFeatureAccess(user, 19))	{
			log.info(getLogStartText(user)+ "does not have translate feature access");
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		long surveyId = Util.getRequestLongValue(request,"surveyId", 0);
		if (!hasEditAccess(user, surveyId, true))	{
			log.info(getLogStartText(user)+ "does not have access to translate survey "+surveyId);
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		SurveyProxy mainSurvey = SurveyManager2.getSurvey(user, surveyId);
		boolean uploadSurvey = mainSurvey.isLocked();

		// Field errors rebuild the admin translation page with the action reset to viewTranslate,
		// so populateTranslationForm includes the survey-attribute HTML again.
		ActionMessages errors = validateTexts(mainSurvey, request, userLanguage);
		if (fieldErrorsExist(errors))	{

			thisForm.setAnchor("");
			setTranslateBoxTitle(thisForm, mainSurvey.getSurveyName(), userLanguage, thisForm.getLanguageCode());
			thisForm.setAction("viewTranslate");
			saveErrors(request, errors);
			prepareTranslationForward(request, thisForm, user, mainSurvey, userLanguage);
			populateSuperForm(mapping, thisForm, request, response, -1);
			return prepareForward(mapping, request, TRANSLATE_AS_USER_ACTION);
		}

		ActionMessages userMessages = saveTranslation(request, thisForm, mainSurvey, user, uploadSurvey);
		if (fieldErrorsExist(userMessages))	{

			thisForm.setSaveTexts(EditSurveyTextUtils.getSurveyTextOptions(request, userLanguage));
			thisForm.setIsUnsuccessfulSave(true);
			populateSuperForm(mapping, thisForm, request, response, -1);

			return prepareForward(mapping, request, TRANSLATE_AS_USER_ACTION, userMessages, null);
		}

		// Save-and-return reopens the same translation at the submitted anchor. A plain save
		// confirms and then goes to the language list of the survey.
		if (thisForm.getSaveAndReturn())	{
			return prepareRedirect(mapping, request, "editSurveyText_do",
                new String[][] {
                {"action" , "viewTranslate"},
                {"surveyId" , surveyId+""},
                {"langCo" , thisForm.getLanguageCode()},
                {"anchor" , thisForm.getAnchor()}
            });
		}

		return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "languageList_do",new String[][] { {"action" , "viewLanguageList" }, {"surveyId" , surveyId+""}}));
    }

	public ActionForward saveQuestionAndSectionTexts(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)  {

		// Handles the submit of the question-and-section text editor. It checks for empty fields
		// and validates texts, saves the survey itself under its lock, and then goes to the
		// look-and-feel page or back to the editor.
		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
		long surveyId = Util.getRequestLongValue(request,"surveyId", 0);
		User2 user = ActionUtil.getUser(request);
		String userLanguage = thisForm.getUserLanguage();


		if (!AccessControl.hasPluginFeatureAccess(user, 6))	{
			log.info(getLogStartText(user)+ "does not have edit text only feature access");
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		if (!hasEditAccess(user, surveyId, false))	{
			log.info(getLogStartText(user)+ "does not have access to edit survey text for survey "+surveyId);
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

        // Every request parameter not named in the survey text parameter list must be non-empty.
        // The errors are collected before the survey is loaded and merged with validateTexts
        // below.
        ActionMessages errors = validateNonEmptyParameters(request);
		SurveyProxy mainSurvey = SurveyManager2.getSurvey(user, surveyId);
		boolean uploadSurvey = mainSurvey.isLocked();

		// ActionMessages.add(ActionMessages) appends the validation messages to the empty-field
		// errors, so both kinds are reported together.
		errors.add(validateTexts(mainSurvey, request, userLanguage));
		if (fieldErrorsExist(errors))	{

			thisForm.setAnchor("");
			thisForm.setResourceName(mainSurvey.getSurveyName());
			// The action is set to the editor's name so populateTranslationForm leaves out the
			// attribute HTML when the page is rebuilt.
			thisForm.setAction("viewEditQuestionAndSectionTexts");
			saveErrors(request, errors);

			populateTranslationForm(request, thisForm, mainSurvey, mainSurvey, userLanguage);
			populateSuperForm(mapping, thisForm, request, response, 1);
			return prepareForward(mapping, request, EDIT_SURVEY_TEXT_ACTION);
		}

		// The survey is saved directly, without a translation. uploadSurvey decides whether
		// saveSurveyText releases the lock afterwards.
		ActionMessages userMessages = saveSurveyText(request, thisForm, mainSurvey, user, uploadSurvey);
		if (fieldErrorsExist(userMessages))	{

			thisForm.setAnchor("");
			thisForm.setSaveTexts(EditSurveyTextUtils.getSurveyTextOptions(request, userLanguage));
			thisForm.setIsUnsuccessfulSave(true);
			populateSuperForm(mapping, thisForm, request, response, 1);
			return prepareForward(mapping, request, EDIT_SURVEY_TEXT_ACTION, userMessages, null);
		}

        if (thisForm.getSaveAndReturn())	{
            return prepareRedirect(mapping, request, "editSurveyText_do",
                new String[][] {
                {"action" , "viewEditQuestionAndSectionTexts"},
                {"surveyId" , surveyId+""},
                {"anchor" , thisForm.getAnchor()}
            });

        }

		// After a plain save the user goes to the look-and-feel page, with the poll or survey
		// variant chosen by isPoll.
		String forward = null;
		if (mainSurvey.isPoll())
			forward = Util.createUrl(mapping, "surveyLookFeel_do",  new String[][] { {"action" , "viewPollLookFeel" }, {"surveyId"  , surveyId+""}});
		else
			forward = Util.createUrl(mapping, "surveyLookFeel_do",  new String[][] { {"action" , "viewSurveyLookFeel" }, {"surveyId"  , surveyId+""}});

        return prepareConfirmSavedRedirect(mapping, request, forward);

	}
	
	/**
	 * Cancel saves nothing, but it still authenticates. An unauthenticated request gets the
	 * no-access page instead of the close-window confirmation.
	 */
	public ActionForward cancelTranslateAsTranslator(ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)  {

		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
        thisForm.setIsSimpleLayout(true);
        User2 systemUser = SystemGlobals.getSystemUser();
        String userLanguage = request.getLocale().getLanguage();

        if (!authenticateTranslator(request, thisForm, systemUser))	{

			setTranslateBoxTitle(thisForm, "", userLanguage, thisForm.getLanguageCode());
			return prepareNoAccessPage(mapping, request, response, thisForm);
        }

		return prepareConfirmSavedWithClose(mapping, request, "reloadParent()", "editSurveyText.tranlatorCancelConfirmation");
    }

    /*----------------------------------------------------------------------*/
	/*                               Helper methods                         */
	/*                                                                      */
	/*----------------------------------------------------------------------*/

    /**
     * Populate shared super form attributes, such as action menu and breadcrumbs.
     */
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int questionAndSectionTextMode) {

		// The context guide is set for every mode, including modes the switch ignores.
		EditSurveyTextForm thisForm = (EditSurveyTextForm)form;
		setContextGuideSurvey(mapping, form, request, thisForm.getSurveyId());

		// Mode 1 (QUESTION_AND_SECTION_TEXT_MODE) builds the look-and-feel menu. Mode -1 builds
		// the language-list menu. Any other value sets nothing further.
		switch (questionAndSectionTextMode)	{

		case QUESTION_AND_SECTION_TEXT_MODE:
			String[][] params = { {"surveyId", thisForm.getSurveyId()+ ""}};

			setActionMenu(mapping, form, request, thisForm.getIsPoll() ? POLL_LOOK_FEEL_ACTION : SURVEY_LOOK_FEEL_ACTION, params);
            // The two crumb arguments here differ from the single one in the translate case. Both
            // forms are passed on to setCrumbs exactly as written.
            setCrumbs(mapping, form, request, thisForm.getSurveyId(), 2, 2);
            setPageAttributes(form, "images/big/text_edit_48_48.png", "survey.questionAndSectionText.title", thisForm.getResourceName());
			break;

        case -1:	//Translate
			params = new String[][] { {"surveyId", thisForm.getSurveyId()+ ""}};
			setActionMenu(mapping, form, request, thisForm.getIsPoll() ? "pollLanguageList" : "surveyLanguageList", params);
            setCrumbs(mapping, form, request, thisForm.getSurveyId(), 7);
            setPageAttributes(form, "images/big/translate_48_48.png", "translation.list.title", thisForm.getResourceName());
			break;
		default:
		}

    }


    /**
     * Checks the translator's access. It returns false when the language code or key is missing or
     * the key does not match. It throws ViewException when the translation cannot be loaded, is
     * null, or reports isLoaded(). Each value is read from the request, with the form's value
     * given as the default, so later submits can rely on the values stored on the form.
     */
    @SneakyThrows
    private boolean authenticateTranslator(HttpServletRequest request, EditSurveyTextForm thisForm, User2 systemUser)	{

        String langCode = Util.getRequestStringValue(request,"langCo", thisForm.getLanguageCode());
        if ( langCode == null )	{

            log.info("EditSurveyTextsAction.authenticateTranslator(): Authentication of translator failed. Language code is missing");
            return false;
        }
        // The default is the form's numeric survey id turned into a string, so parsing fails only
        // when the request gives a non-numeric surveyId.
        long surveyId = Long.parseLong(Util.getRequestStringValue(request, "surveyId", thisForm.getSurveyId()+""));

        SurveyProxy translation = null;
        // Any exception from the lookup is replaced by a ViewException with the translation error
        // key, so the caller sees one error type.
        try	{
            translation = SurveyManager2.getSurveyForLanguage(systemUser, surveyId, langCode);
        }	catch( Exception e )	{
            throw new ViewException("translation.error.getTranslation", "EditSurveyTextAction.authenticateTranslator(): Could not retrieve childSurvey. Main survey "+surveyId+" and language code "+langCode+". ");
        }
        // The key is read after the lookup, and it is compared only once the translation is known
        // to exist and not to report isLoaded().
        String translatorKey = Util.getRequestStringValue(request, "tkey", thisForm.getTranslatorKey());
        if( translatorKey == null ) {
            log.info("EditSurveyTextsAction.authenticateTranslator(): Authentication of translator failed. translator key is missing");
            return false;
        }
        if( translation == null || translation.isLoaded() ) {
            throw new ViewException("translation.error.getTranslation", "EditSurveyTextAction.authenticateTranslator(): Could not retrieve childSurvey. Main survey "+surveyId+" and language code "+langCode+". Child survey was null or a main survey. ");
        }
        Invitee translator=translation.getTranslator();
        // The comparison uses String.equals against the key on the translation's invitee, so it is
        // exact and case-sensitive.
        if (!translatorKey.equals(translator.getKey())) {
            log.info("EditSurveyTextsAction.authenticateTranslator(): Authentication of translator failed. translator key did not match");
            return false;
        }

        log.info("EditSurveyTextAction.authenticateTranslator(): Translator "+translator.getName()+" has been authenticated for survey "+surveyId+", language "+langCode);
		return true;
    }


	/**
	 * Returns one field error, keyed by parameter name, for each request parameter that is null or
	 * empty. Names in the survey text parameter list are skipped, so those fields may be left
	 * blank.
	 */
	private ActionMessages validateNonEmptyParameters(HttpServletRequest request)	{

		ActionMessages errors = new ActionMessages();
		ArrayList params = EditSurveyTextUtils.getSurveyTextParameterNames();

		for(Enumeration e = request.getParameterNames(); e.hasMoreElements(); ) {

        	// String concatenation turns the raw Enumeration element into the parameter name.
        	String param = e.nextElement() + "";
						
			if (params.contains(param))
				continue;

			String paramValue = request.getParameter(param);
            if (Utilities.isNullOrEmpty(paramValue))
            	addFieldError(errors, "editSurveyText.error.fieldsEmpty", param);

        }

		return errors;
	}


	/**
	 * Builds one SectionBean per main-survey section. The title and question range are copied from
	 * the main section, and the up-to-date flag comes from the translated section at the same
	 * index.
	 */
	private ArrayList buildSectionBeans(SurveyProxy mainSurvey, SurveyProxy translationSurvey)	{

		int sectionCount = mainSurvey.getSurveySectionCount();
		ArrayList sectionBeans = new ArrayList();
		ArrayList mainSurveySections = mainSurvey.getSurveySections();
		ArrayList translatedSurveySections = translationSurvey.getSurveySections();
		// A size mismatch is only logged. A section missing from the translation is not up to
		// date.
		if ( mainSurveySections.size() != translatedSurveySections.size())
			log.warn("EditSurveyTextsAction.prepareEditTextsPage: size of pages in main survey "+mainSurvey.getSurveyId()+" ("+mainSurveySections.size()+") does not match size of pages in child survey "+translationSurvey.getSurveyId()+" ("+translatedSurveySections.size()+") : ");

		// The loop bound is the main survey's section count, so extra sections in the translation
		// are ignored.
		for (int i=0; i<sectionCount; i++)	{

			SurveySection mainSection = (SurveySection)mainSurveySections.get(i);
			SurveySection translatedSection = i < translatedSurveySections.size() ? (SurveySection)translatedSurveySections.get(i) : null;
			SectionBean sectionData = new SectionBean();

			sectionData.setTitle(mainSection.getTitle());
			sectionData.setFromQuestion(mainSection.getFromQuestion());
			sectionData.setToQuestion(mainSection.getToQuestion());
			sectionData.setIsUpToDate(translatedSection != null && translatedSection.isUpToDate());
			sectionBeans.add(sectionData);
		}

		return sectionBeans;
	}


	/**
	 * Index i holds the flag for question i+1 because getQuestionAt is 1-based. For example, with
	 * 3 questions, flags[0..2] come from questions 1, 2 and 3 of the translation.
	 */
	private boolean[] getQuestionUpToDateFlags(SurveyProxy mainSurvey, SurveyProxy translationSurvey)	{

		int questionCount = mainSurvey.getQuestionCount();
		boolean[] questionUpToDate = new boolean[questionCount];

		for (int i=0; i<questionCount; i++)	{

			Question translatedQuestion = translationSurvey.getQuestionAt(i+1);
			questionUpToDate[i] = translatedQuestion.isUpToDate();
		}

		return questionUpToDate;
	}


	/**
	 * Renders one HTML string per question from the main and translated question. Index i holds
	 * question i+1, which matches the indexing of the up-to-date flags.
	 */
	private ArrayList buildQuestionHtmlList(HttpServletRequest request, SurveyProxy mainSurvey, SurveyProxy translationSurvey, String userLanguage)	{

		int questionCount = mainSurvey.getQuestionCount();
		ArrayList questionHtmlList = new ArrayList(questionCount);
		for (int i=0; i<questionCount; i++)	{

			Question mainQuestion = mainSurvey.getQuestionAt(i+1);
			Question translatedQuestion = translationSurvey.getQuestionAt(i+1);
			StringBuffer questionHtml = EditSurveyTextHTMLUtils.getQuestionHTML(mainQuestion, translatedQuestion, i+1, userLanguage, request);
			questionHtmlList.add(questionHtml.toString());
		}

		return questionHtmlList;
	}


	/**
	 * Flattens the page into the ordered bean list the view iterates over. For each section it
	 * adds a start bean, a title bean, one bean per section text, an end-text bean when texts
	 * exist, a header and an HTML bean for each question in the section's range, and an end bean.
	 * All the lists used are indexed by section or by question number minus one.
	 */
	private ArrayList buildIteratorBeans(HttpServletRequest request, SurveyProxy mainSurvey, SurveyProxy translationSurvey, String userLanguage)	{

		ArrayList sectionBeans = buildSectionBeans(mainSurvey, translationSurvey);
		ArrayList sectionTitlesHtmlList = EditSurveyTextHTMLUtils.getSectionTitlesHTML(mainSurvey, translationSurvey, userLanguage, request);
		ArrayList sectionTextHtmlList = EditSurveyTextHTMLUtils.getSectionTextHTML(mainSurvey, translationSurvey, userLanguage, request);
		ArrayList questionHtmlList = buildQuestionHtmlList(request, mainSurvey, translationSurvey, userLanguage);
		boolean[] questionUpToDate = getQuestionUpToDateFlags(mainSurvey, translationSurvey);

		ArrayList iteratorBeans = new ArrayList();
		for (int i=0; i<sectionBeans.size(); i++)	{

			SectionBean sectionBean = (SectionBean)sectionBeans.get(i);
			ArrayList sectionTextHtml = (ArrayList)sectionTextHtmlList.get(i);
			String sectionTitleHtml = (String)sectionTitlesHtmlList.get(i);
			EditSurveyTextIteratorBean iteratorBean = null;

			iteratorBean = new EditSurveyTextIteratorBean();
			iteratorBean.setIsNewSection(true);
			iteratorBean.setIsUpToDate(sectionBean.getIsUpToDate());
			iteratorBean.setSectionNo(i+1);
			// A section is marked empty only when it has no text entries and its title HTML is
			// null or empty.
			if (sectionTextHtml.size() <= 0 && Utilities.isNullOrEmpty(sectionTitleHtml))	{
				iteratorBean.setIsEmpty(true);
			}
			iteratorBean.setAnchor(ActionUtil.getSectionName(i+1));
			iteratorBeans.add(iteratorBean);

			iteratorBean = new EditSurveyTextIteratorBean();
			iteratorBean.setIsSectionTitleHtml(true);
			iteratorBean.setHtml(sectionTitleHtml);
			iteratorBeans.add(iteratorBean);

			for (int j=0; j<sectionTextHtml.size(); j++)	{

				iteratorBean = new EditSurveyTextIteratorBean();
				iteratorBean.setIsSectionTextHtml(true);
				iteratorBean.setHtml((String)sectionTextHtml.get(j));
				iteratorBeans.add(iteratorBean);
			}

			// The end-of-text marker is added only when at least one text bean was added, so the
			// view never closes a text block it did not open.
			if (sectionTextHtml.size() > 0)	{
				iteratorBean = new EditSurveyTextIteratorBean();
				iteratorBean.setIsEndSectionText(true);
				iteratorBean.setAnchor(ActionUtil.getSectionName(i+1));
				iteratorBeans.add(iteratorBean);
			}

			// The range is 1-based and inclusive. For example, fromQuestion 3 and toQuestion 5
			// give j = 2, 3, 4, which uses list indexes 2 to 4 and question numbers 3 to 5.
			int fromQuestion = sectionBean.getFromQuestion();
			int toQuestion = sectionBean.getToQuestion();
			for (int j=fromQuestion-1; j<toQuestion; j++)	{
				iteratorBean = new EditSurveyTextIteratorBean();
				iteratorBean.setIsNewQuestion(true);
				iteratorBean.setIsUpToDate(questionUpToDate[j]);
				iteratorBean.setQuestionNo(j+1);
				iteratorBean.setAnchor(ActionUtil.getQuestionName(j+1));
				iteratorBeans.add(iteratorBean);

				iteratorBean = new EditSurveyTextIteratorBean();
				iteratorBean.setIsQuestionHtml(true);
				iteratorBean.setHtml((String)questionHtmlList.get(j));
				iteratorBean.setQuestionNo(j+1);
				iteratorBean.setAnchor(ActionUtil.getQuestionName(j+1));
				iteratorBeans.add(iteratorBean);
			}

			iteratorBean = new EditSurveyTextIteratorBean();
			iteratorBean.setIsEndSection(true);
			iteratorBean.setAnchor(ActionUtil.getSectionName(i+1));
			iteratorBeans.add(iteratorBean);
		}

		// With no questions, one combined bean is added that opens and closes a section, marked
		// empty and holding the no-questions message for a poll or survey.
		if (mainSurvey.getQuestionCount() == 0)	{
			EditSurveyTextIteratorBean iteratorBean = new EditSurveyTextIteratorBean();
			iteratorBean.setHtml(Utilities.getMessage((mainSurvey.isPoll() ? "survey.noQuestions.poll" : "survey.noQuestions"), userLanguage));
			iteratorBean.setIsSectionTextHtml(true);
			iteratorBean.setIsNewSection(true);
			iteratorBean.setIsEndSection(true);
			iteratorBean.setIsEmpty(true);
			iteratorBeans.add(iteratorBean);
		}

		return iteratorBeans;
	}


	/**
	 * Tries survey access level 2, then 12, and, only when editTexts is true, 14. The first level
	 * granted is returned.
	 */
	private boolean hasEditAccess(User2 user, long surveyId, boolean editTexts)	{

		boolean hasAccess = hasSurveyAccess(user, surveyId, 2);
		if (!hasAccess)	{
			hasAccess = hasSurveyAccess(user, surveyId, 12);
		}
		if (!hasAccess && editTexts)	{
			hasAccess = hasSurveyAccess(user, surveyId, 14);
		}

		return hasAccess;
	}


	/**
	 * Reloads the translation named by the form's language code and survey id, then rebuilds the
	 * page after failed validation. It throws ViewException under the same conditions as the view
	 * handlers.
	 */
	@SneakyThrows
	private void prepareTranslationForward(HttpServletRequest request, EditSurveyTextForm thisForm, User2 user, SurveyProxy mainSurvey, String userLanguage)	{

		String langCode = thisForm.getLanguageCode();
		long surveyId = thisForm.getSurveyId();

		SurveyProxy translationSurvey = SurveyManager2.getSurveyForLanguage(user, surveyId, langCode);
		if( translationSurvey == null || translationSurvey.isLoaded() )
			throw new ViewException("translation.error.getTranslation", "EditSurveyTextAction.prepareEditTextErrorForward(): Could  not retrieve translation("+langCode+") for main survey "+surveyId+". Child survey was unexpectedly null or main survey");

		populateTranslationForm(request, thisForm, mainSurvey, translationSurvey, userLanguage);
    }


	private void populateTranslationForm(HttpServletRequest request, EditSurveyTextForm thisForm, SurveyProxy mainSurvey, SurveyProxy translationSurvey, String userLanguage)	{

		// The request's langCo wins over the form's language code, with the form's value as the
		// default, so an error re-render keeps the language that was submitted.
		thisForm.setLanguageCode(Util.getRequestStringValue(request, "langCo", thisForm.getLanguageCode()));
		thisForm.setSurveyId(mainSurvey.getSurveyId());

		// getAction() must be non-null here. For the text editor, the attribute HTML and the
		// attribute up-to-date flag are not set.
		if (!thisForm.getAction().equals("viewEditQuestionAndSectionTexts"))
		{
			thisForm.setSurveyAttributesHtml(EditSurveyTextHTMLUtils.getSurveyAttributesHTML(mainSurvey, translationSurvey, userLanguage, request).toString());
			thisForm.setIsAttributesUpToDate(translationSurvey.isAttributesUpToDate());
		}

		thisForm.setIteratorBeans(buildIteratorBeans(request, mainSurvey, translationSurvey, userLanguage));
		// The main survey's last-modified time is stored on the form. The save methods compare it
		// with hasSurveyChanged to refuse saving over a newer survey.
		thisForm.setLastUpdateTimestamp( mainSurvey.getLastModified() );

    }


	/**
	 * Writes the submitted texts into the language version. It returns a warning, without saving,
	 * when the survey changed since the page loaded, is locked for the user, or its translation
	 * lock is already held. It returns an empty message set on success.
	 */
	private ActionMessages saveTranslation(HttpServletRequest request, EditSurveyTextForm thisForm, SurveyProxy mainSurvey, User2 user, boolean uploadSurvey)	{

        // alreadyLocked starts as true but is set to false after the two early checks. From then
        // on it is true only when the system user finds the translation locked or acquireLock
        // throws LockException.
        boolean alreadyLocked = true;

        ActionMessages userMessages = new ActionMessages();
		long surveyId = mainSurvey.getSurveyId();
		String langCode = thisForm.getLanguageCode();

		// This compares the timestamp stored on the form by populateTranslationForm with the
		// survey's current last-modified time.
		if (EditSurveyTextUtils.hasSurveyChanged(thisForm.getLastUpdateTimestamp(), mainSurvey.getLastModified()) )	{
			log.info(getLogStartText(user)+"is trying to save translation for survey "+surveyId+", language "+langCode+", but survey has changed. ");
			addMessage(userMessages, "userWarnings", "editSurveyText.error.mainSurveyChanged", null);
			return userMessages;
		}

        if ( ActionUtil.isLockedForUser(user, mainSurvey) ) {
			log.info(getLogStartText(user)+"is trying to save translation for survey "+surveyId+", language "+langCode+", but survey is locked. ");
            addMessage(userMessages, "userWarnings", "editSurveyText.error.mainSurveyLocked", null);
			return userMessages;
        }

		alreadyLocked = false;
        SurveyProxy translationSurvey = null;
        try	{

			translationSurvey = SurveyManager2.getSurveyForLanguage(user, surveyId, langCode);

            // When the translator path runs as the system user and the translation is already
            // locked, the save is treated as a simultaneous save.
            if( user.getUserId()==SystemGlobals.getSystemUser().getUserId() && translationSurvey.isLocked() )
                alreadyLocked = true;

            if( !alreadyLocked )	{

                translationSurvey.acquireLock();


                Invitee invitee = translationSurvey.getTranslator();
                if( invitee == null )
                    invitee = new Invitee();
				// Record id -1 marks the translation as saved. On the next view,
				// updateTranslationInProgress adds the last-translation warning only when the id
				// is not -1.
				invitee.setRecordId(-1);
				translationSurvey.setTranslator(invitee);

				// Populates the translation from the submitted texts and titles
				EditSurveyTextUtils.populateSurvey(translationSurvey, request);
				// The timeout value is set to the current time before the update is persisted.
				translationSurvey.setTimeoutValue( TimeUtil.getLongTime() );
                SurveyManager2.updateTranslatedSurvey(user, mainSurvey, translationSurvey, langCode, uploadSurvey);

            }
        }  catch( LockException lock ){

            alreadyLocked = true;
        }

        if( alreadyLocked )	{

        	log.debug("EditSurveyTextAction.saveTranslation():"+getLogStartText(user)+" is trying to save translation for survey '"+mainSurvey.getSurveyName()+"' (id "+mainSurvey.getSurveyId()+", language "+langCode+"), but another translator is trying to save simultanously.");
			addMessage(userMessages, "userWarnings", "editSurveyText.error.saveSimultaneously", null);
			return userMessages;
        }

		log.info(getLogStartText(user)+"has saved translation for survey '"+mainSurvey.getSurveyName()+"' (id "+mainSurvey.getSurveyId()+", language "+langCode+").");
		return userMessages;
    }


	/**
	 * Writes the submitted question and section texts into the survey itself, with the same
	 * changed, locked and simultaneous-save warnings as saveTranslation.
	 */
	private ActionMessages saveSurveyText(HttpServletRequest request, EditSurveyTextForm thisForm, SurveyProxy survey, User2 user, boolean uploadSurvey)	{

        // This flag becomes true again only if acquireLock throws LockException.
        boolean alreadyLocked = true;

        ActionMessages userMessages = new ActionMessages();
		long surveyId = survey.getSurveyId();


		// The message keys here end in .message, unlike the translation keys, but they are added
		// under the same userWarnings property.
		if (EditSurveyTextUtils.hasSurveyChanged(thisForm.getLastUpdateTimestamp(), survey.getLastModified()) )	{
			log.info(getLogStartText(user)+"is trying to save survey text for survey '"+survey.getSurveyName()+"' (id "+surveyId+"), but survey has changed. ");
			addMessage(userMessages, "userWarnings", "editSurveyText.error.mainSurveyChanged.message", null);
			return userMessages;
		}

        if (ActionUtil.isLockedForUser(user, survey)) {
			log.info(getLogStartText(user)+"is trying to save survey text for survey '"+survey.getSurveyName()+"' (id "+surveyId+"), but survey is locked. ");
            addMessage(userMessages, "userWarnings", "editSurveyText.error.mainSurveyLocked.message", null);
			return userMessages;
        }

		alreadyLocked = false;
        try	{

            // The lock is taken before the survey children are changed, so a competing save fails
            // at this point with LockException.
            survey.acquireLock();

			// Populates the survey from the submitted texts and titles
			EditSurveyTextUtils.populateSurveyChildren(survey, request);
			survey.setTimeoutValue( TimeUtil.getLongTime() );
            SurveyManager2.updateSurvey(user, survey);

			// The lock is released only when the survey was unlocked at the start of the request,
			// so a lock that existed beforehand stays in place.
			if (!uploadSurvey)
				survey.releaseLock();

			log.info(getLogStartText(user)+"is viewing admin screen for survey '"+survey.getSurveyName()+"' (id "+surveyId+")");

        }  catch( LockException lock ){

            alreadyLocked = true;
        }

        if( alreadyLocked )	{
        	log.debug("EditSurveyTextAction.saveQuestionAndSectionTexts():"+getLogStartText(user)+" is trying to save survey text for survey '"+survey.getSurveyName()+"' (id "+surveyId+"), but another user is trying to save simultanously.");
			addMessage(userMessages, "userWarnings", "editSurveyText.error.saveSimultaneously.message", null);
			return userMessages;
        }

		log.info(getLogStartText(user)+"has saved survey text for survey '"+survey.getSurveyName()+"' (id "+surveyId+")");
		return userMessages;
    }


	 /**
	  *	 Set resource name to the translate box title built from the survey name and language name.
	  */
	private void setTranslateBoxTitle(EditSurveyTextForm thisForm, String surveyName, String userLanguage, String langCode)	{
	  	// The message is filled in order: the survey name, then the language's display name in the
	  	// user's language.
	  	thisForm.setResourceName(Utilities.getMessage("editSurveyText.translate.boxtitle", new String[] {surveyName, Util.getLanguageDisplayName(langCode, userLanguage)}, userLanguage));
	}


	/**
	 * Records on the translation's invitee that this translator
	 * has started working on the translation.
	 * Returns null when enterprise features are on or the status is unchanged.
	 */
	private ActionMessages updateTranslationInProgress(User2 user, SurveyProxy survey, String userLanguage, boolean isTranslatorView)	{

		// With enterprise features on, nothing is recorded and null is returned, before any lock
		// is taken.
		if (SystemGlobals.hasEnterpriseFeatures())
			return null;

		ActionMessages messages = new ActionMessages();
		// The translation's lock is acquired here, before its invitee is read and changed.
		survey.acquireLock();
        Invitee invitee = survey.getTranslator();

        // The record id holds the time of the last view that has not been saved, and
        // saveTranslation resets it to -1. Any other value means someone opened the translation
        // since the last save, so a warning naming them is added.
        long lastModified = invitee.getRecordId();
		if (lastModified != -1)	{//Check if changed by another translator

			addMessage(messages, "userWarnings", "editSurveyText.lastTranslationMessage", EditSurveyTextUtils.getTranslatorAndDate(user, invitee, userLanguage));
		}

		// The current time replaces the record id, so the next viewer before a save gets the
		// warning above.
		invitee.setRecordId(TimeUtil.getLongTime());
		String newNotes =EditSurveyTextUtils.getEditorDescription(user, invitee, isTranslatorView, userLanguage);
		// When the new editor description equals the stored note, null is returned and the invitee
		// is not set again.
		if(newNotes.equals(invitee.getNote())) {
            return null;
        }
		invitee.setNote(newNotes);
		survey.setTranslator(invitee);

        log.debug("EditSurveyTextsAction.updateTransInProg(): has updated the translation in progress status");
		return messages;
    }


	/**
	 * Validate contents of all fields for :
	 *
	 * - lengths
	 * - HTML characters
	 */
	private ActionMessages validateTexts(SurveyProxy survey, HttpServletRequest request, String userLanguage)	{

		// checkSurveyTextLengths adds its length errors first. The loop then checks each
		// question's submitted text and dropdown items.
		ActionMessages messages = new ActionMessages();

		EditSurveyTextUtils.checkSurveyTextLengths(messages, survey, request, userLanguage);

		for (int i=1; i<=survey.getQuestionCount(); i++) {

			Question q = survey.getQuestionAt(i);
			String questionTextName = EditSurveyTextHTMLUtils.questionTextFieldName(i);
			String questionText = request.getParameter(questionTextName);

			// Non-blank question text must pass checkTagFieldEquivalent on the question. Otherwise
			// an essay-fields error is raised for that question number.
			if (questionText != null && !questionText.trim().equals("") && !q.checkTagFieldEquivalent(questionText.trim())) {
				addFieldError(messages, "editSurveyText.error.essayFields", i + "", questionTextName);
            }

			// This collects the request field names of every dropdown item of the question, so all
			// of them can be checked in one pass below.
			ArrayList dropdownFieldNames = new ArrayList();

			switch (q.getQuestionType()) {

			// Each dropdown cell in the matrix adds one name per item, with the column passed
			// before the row and item numbers starting at 1. For example, a cell with 3 items
			// yields items 1, 2 and 3.
			case Question.QUESTION_MATRIX:	// matrix question
                QuestionMatrixCell matrix[][] = ((QuestionMatrix) q).getCells();

                for (int row=0; row<matrix.length; row++) {
                    for (int col=0; col<matrix[row].length; col++) {
                        QuestionMatrixCell cell = matrix[row][col];
                        if (cell != null && cell.getType() == QuestionMatrixCell.DROPDOWN) {

                        	Dropdown dropdown = cell.getDropdown();
	                    	for (int k=0; k<dropdown.getItems().size(); k++) {
		                    	dropdownFieldNames.add(EditSurveyTextHTMLUtils.dropdownFieldName(i, col, row, 0, 2, k+1));
                        	}

                    	}
                    }
                }
				break;

			// A dropdown question adds one name per item, with row, column and tag index 0.
			case Question.QUESTION_DROPDOWN:	// dropdown question

              	Dropdown opt2 = ((QuestionDropdown)q).getDropdown();
               	for (int k=0; k<opt2.getItems().size(); k++) {
	               	dropdownFieldNames.add(EditSurveyTextHTMLUtils.dropdownFieldName(i, 0, 0, 0, 3, k+1));
               	}
				break;
			}

			ArrayList tagArray = null;
			// Each dropdown tag field adds one name per option, with its tag index j in the fourth
			// argument.
			if (q.getTagFieldCount() > 0) {
				tagArray = q.getTagFields();
				for (int j=0; j<q.getTagFieldCount(); j++) {
					QuestionTagField tag = (QuestionTagField)tagArray.get(j);
					if (tag.getTagFieldType() == QuestionTagField.DROPDOWN) {

						Dropdown tagOptions = tag.getDropdownOptions();
						for (int k=0; k<tagOptions.getItems().size(); k++) {
							dropdownFieldNames.add(EditSurveyTextHTMLUtils.dropdownFieldName(i, 0, 0, j, 1, k+1));
						}
					}
				}
			}

			// Each collected value is checked for HTML characters and for the system field
			// separator, and each failure is reported against the question number and field name.
			for (int k=0; k<dropdownFieldNames.size(); k++) {

				String subFieldName = (String)dropdownFieldNames.get(k);
				String subFieldValue = request.getParameter(subFieldName);

				if (Util.containsHtmlCharacters(subFieldValue))
                        addFieldError(messages, "editSurveyText.error.itemsContainHTMLCharacters", ""+i, subFieldName);

				// Any position of the separator in the value, including the first character,
				// counts as a failure.
				if (subFieldValue.indexOf(SystemGlobals.getFieldSeparator()) >= 0)
                    addFieldError(messages, "editSurveyText.error.itemsContainSeparator", ""+i, subFieldName);
            }
		}

		return messages;
    }

}
