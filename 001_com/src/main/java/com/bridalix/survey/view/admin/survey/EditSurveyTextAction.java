/*
 * Serves two Struts flows over a survey's texts: translating a survey into another language, and
 * editing the survey's own question and section texts. The translator handlers run as the default
 * user and admit a request only when it carries the stored translator key. The admin handlers
 * check the logged user's permissions through canEditSurvey. View handlers fill an
 * EditSurveyTextForm through populateForm, which flattens sections and questions into iterator
 * beans for the page. Save handlers run validateTexts, then persist through saveTranslatedTexts or
 * saveSurveyTexts, which refuse the write when the timestamp carried in the form no longer matches
 * the survey. Survey id, language code, translator key, anchor and that timestamp pass from the
 * view request to the save request through the form.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.DefaultSurveyException;
import com.bridalix.survey.business.CodedRecord;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SurveyUpdateException;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Handles logic by which edit survey text action saves survey question text data. 
 */
public class EditSurveyTextAction extends AdminDispatchAction {
    /**
     * Action to translate as user.
     */
    private static final String translateAsUserAction = "translateAsUser" ;

    /**
     * Action to translate.
     */
    private static final String translateAction = "translate" ;

    /**
     * Edit survey text action.
     */
    private static final String editSurveyTextAction = "editSurveyText" ;

    /**
     * Action to edit survey look and feel.
     */
    private static final String surveyLookFeelAction = "surveyLookFeel" ;

    /**
     * Action to edit poll look and feel.
     */
    private static final String pollLookFeelAction = "pollLookFeel" ;

    /** Default processing mode. */
    private static final int defaultMode = 1 ;

    /**
     * Default action for the action class.
     */
    public ActionForward unspecified(ActionMapping oActionMap, ActionForm oActionForm,
                                     HttpServletRequest oRequest, HttpServletResponse oResponse) 
            throws Exception {
    	// A request that names no dispatch method goes through the translator view, so it is held
    	// to the same feature check and translator key check as an explicit translator request.
    	return viewTranslateAsTranslator(oActionMap, oActionForm, oRequest, oResponse);
    }

    /**
     * Default view handler of the action class.
     */
    public ActionForward view(ActionMapping oActionMap, ActionForm oActionForm,
                              HttpServletRequest oRequest, HttpServletResponse oResponse) 
            throws Exception {
        // Same delegation as unspecified, so the plain view entry point also requires a valid
        // translator key rather than a logged user.
        return viewTranslateAsTranslator(oActionMap, oActionForm, oRequest, oResponse);
    }

    /**
     * View when translation is viewed by the translator.
     */
    public ActionForward viewTranslateAsTranslator(ActionMapping oActionMap, ActionForm oActionForm,
                                                   HttpServletRequest oRequest, HttpServletResponse oResponse) 
            throws Exception {
        
        // When this feature check fails, the request goes to the alternate forward before the form
        // is cast or any survey is loaded.
        if (!SystemGlobals.isFeatureEnabled(2)) {
        	return forwardAlternate(oActionMap, oRequest, oResponse, (AdminActionForm) oActionForm);
        }

        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        // The action has to be set before populateForm runs, because populateForm compares the
        // form's action with a fixed value to decide whether survey attribute HTML is built, and
        // it dereferences the action, so the action must not be null.
        oForm.setAction(I.I_2.I(445237)) ;
        oForm.setIsSimpleLayout(true);
        // No logged user exists on this path. The default user performs every read and save, and
        // access depends only on validateTranslator.
        User oViewer = SystemGlobals.getDefaultUser() ;
        // The UI language comes from the request locale here, while the admin handlers read it
        // from the form.
        String sUiLanguage = oRequest.getLocale().getLanguage() ;
        
        // Key and language code validated
        if (!validateTranslator(oRequest, oForm, oViewer)) {
            // A bad or missing key, or a missing language code, ends the request at the tertiary
            // forward without loading the survey.
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }
        
        // 0 is passed as the fallback value for the survey id.
        long lSurveyId = Util.getRequestLongValue(oRequest, I.I_2.I(-23318), 0L) ;
        Survey oSurvey = SurveyManager.getSurvey(oViewer, lSurveyId) ;
        // The lock state is read before any change is made, and the same value is later handed to
        // saveTranslation.
        boolean bSurveyLocked = oSurvey.isLocked() ;
        String sLanguageCode = oRequest.getParameter(I.I_2.I(431740)) ;
        
        // A deleted source survey is logged and answered with a short message forward. A missing
        // translation, by contrast, raises an exception below.
        if (AdminViewUtils.isSurveyDeleted(oViewer, oSurvey)) {
            String sLongMessage = I.I_2.I(445760) + sLanguageCode + I.I_2.I(445804) + oSurvey.getName()
                    + I.I_2.I(262367) + lSurveyId + I.I_2.I(445825) ;
            logger.info(sLongMessage);
            String sShortMessage = I.I_2.I(445838) ;
            return forwardTo(oActionMap, oRequest, sShortMessage) ;
        }

        Survey oTranslatedSurvey = SurveyManager.getTranslation(oViewer, lSurveyId, sLanguageCode) ;
        // A null or deleted translation stops the view with a ViewException that names the
        // language code and survey id.
        if (oTranslatedSurvey == null || oTranslatedSurvey.isDeleted()) {
            throw new ViewException(I.I_2.I(431747), I.I_2.I(445861) +
            		sLanguageCode + I.I_2.I(432157) + lSurveyId + 
            		I.I_2.I(432920));
        }
        
        // A translation object that has not been persisted yet gets a translation created for this
        // language code on the source survey. The saveTranslation call further down then writes
        // it.
        if (!oTranslatedSurvey.isPersisted()) {
            oSurvey.createTranslation(sLanguageCode) ;
        }
        // The key is copied into the form so that it is posted back with the save request and can
        // be placed in the redirect parameters after a save.
        oForm.setTranslatorKey(oTranslatedSurvey.getCodedRecord().getTranslatorKey()) ;

        setTranslationResourceName(oForm, oSurvey.getName(), sUiLanguage, sLanguageCode) ;
        
        // The page is built before updateTranslatorNotification reloads the translated survey and
        // changes its coded record. saveTranslation then runs whether or not that call returned
        // null, so each translator view writes the translation.
        populateForm(oRequest, oForm, oSurvey, oTranslatedSurvey, sUiLanguage) ;
        // true is passed here and false on the admin path. The flag goes to
        // EditSurveyTextHelper.getNotificationText.
        ActionMessages oMessages = updateTranslatorNotification(oViewer, oTranslatedSurvey, sUiLanguage, true);
        
        SurveyManager.saveTranslation(oViewer, oSurvey, oTranslatedSurvey, sLanguageCode, bSurveyLocked) ;

        logger.info (I.I_2.I(445944) + oTranslatedSurvey.getCodedRecord().getTranslatorName() + I.I_2.I(92506)
            + oTranslatedSurvey.getCodedRecord().getTranslatorId() + I.I_2.I(445956) + oSurvey.getName() 
            + I.I_2.I(402707) + oSurvey.getId() + I.I_2.I(443648) + oTranslatedSurvey.getLanguage() 
            + I.I_2.I(387539) );
            
        // oMessages is null when messaging is disabled or the notification text did not change,
        // and null is passed on to forwardWithMessages in that case.
        return forwardWithMessages(oActionMap, oRequest, I.I_2.I(445227),
            oMessages, null) ;
    }

    /**
     * View handler called when clicked on translate button in edit survey text page.
     */
    public ActionForward viewTranslate(ActionMapping oActionMap, ActionForm oActionForm,
                                       HttpServletRequest oRequest, HttpServletResponse oResponse) 
        throws Exception {
        // Same feature check as the translator view. It runs first, so an admin with permission is
        // also turned away when the feature is off.
        if (!SystemGlobals.isFeatureEnabled(2)) {
        	return forwardAlternate(oActionMap, oRequest, oResponse, (AdminActionForm) oActionForm);
        }

        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        User oLoggedUser = AdminViewUtils.getLoggedUser(oRequest);
        // The UI language comes from the form rather than the request locale, unlike the
        // translator handlers.
        String sUiLanguage = oForm.getUserLanguage() ;
        
        // Access validation
        if (!AccessControl.hasPermission(oLoggedUser, 19)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445116));
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }

        long lSurveyId = Util.getRequestLongValue(oRequest, I.I_2.I(-23318), 0L) ;
        String sLanguageCode = oRequest.getParameter(I.I_2.I(431740)) ;
        
        // Authorization validation
        if (!canEditSurvey(oLoggedUser, lSurveyId, true)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445545) + lSurveyId
                    + I.I_2.I(443648) + sLanguageCode);
            return forwardTertiary(oActionMap, oRequest,  oResponse,  oForm);
        }
        
        Survey oSurvey = SurveyManager.getSurvey(oLoggedUser, lSurveyId) ;
        boolean bSurveyLocked = oSurvey.isLocked() ;
        
        // Only if survey still exists, go for further processing.
        Boolean bIsSurveyDeleted = AdminViewUtils.isSurveyDeleted(oLoggedUser, oSurvey);
        if (bIsSurveyDeleted) {
            logger.info (buildUserLabel(oLoggedUser) + I.I_2.I(445593) + sLanguageCode + I.I_2.I(445627)
                    + oSurvey.getName() + I.I_2.I(338575) + lSurveyId + I.I_2.I(432674) );
            // On the admin path a deleted survey ends at the primary forward, not at the short
            // message forward used for translators.
            return forwardPrimary(oActionMap, oRequest, oResponse, oForm);
        }

        Survey oTranslatedSurvey = SurveyManager.getTranslation(oLoggedUser, lSurveyId, sLanguageCode) ;
        if (oTranslatedSurvey == null || oTranslatedSurvey.isDeleted()) {
            throw new ViewException(I.I_2.I(431747), I.I_2.I(445648) +
                    sLanguageCode + I.I_2.I(432157) + lSurveyId + 
                    I.I_2.I(432920));
        }
        
        if (!oTranslatedSurvey.isPersisted()) {
            oSurvey.createTranslation(sLanguageCode) ;
        }

        setTranslationResourceName(oForm, oSurvey.getName(), sUiLanguage, sLanguageCode) ;
        
        populateForm(oRequest, oForm, oSurvey, oTranslatedSurvey, sUiLanguage) ;
        // false is passed here, while the translator view passes true. The returned messages go to
        // the page after the save below.
        ActionMessages oMessages = updateTranslatorNotification(oLoggedUser, oTranslatedSurvey, sUiLanguage, false);
        
        SurveyManager.saveTranslation(oLoggedUser, oSurvey, oTranslatedSurvey, sLanguageCode, bSurveyLocked) ;

        // The poll flag must be set before populateSuperForm, which picks the page actions from
        // getIsPoll.
        oForm.setIsPoll(oSurvey.isPoll()) ;
        oForm.setConfirmExit(true);
        
        logger.info (buildUserLabel(oLoggedUser) + I.I_2.I(445719) + oSurvey.getName() 
                + I.I_2.I(402707) + oSurvey.getId() + I.I_2.I(443648) + oTranslatedSurvey.getLanguage() 
                + I.I_2.I(387539));
        // Mode -1 selects the translation page actions, breadcrumbs and header in
        // populateSuperForm.
        populateSuperForm(oActionMap, (AdminActionForm) oActionForm, oRequest, oResponse, -1);

        return forwardWithMessages(oActionMap,oRequest, I.I_2.I(445211),
                                   oMessages, null);
    }

    /**
     * View handler for the edit question and section texts page.
     */
    public ActionForward viewEditQuestionAndSectionTexts(ActionMapping oActionMap, ActionForm oActionForm,
                                              HttpServletRequest oRequest, HttpServletResponse oResponse) 
    throws Exception {
        // Unlike the translation handlers, this view has no feature check and asks for permission
        // 6 with canEditSurvey in non-translation mode.
        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        User oLoggedUser = AdminViewUtils.getLoggedUser(oRequest);
        String sUiLanguage = oForm.getUserLanguage() ;
        
        // Access validation
        if (!AccessControl.hasPermission(oLoggedUser, 6)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445313));
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }

        long lSurveyId = Util.getRequestLongValue(oRequest, I.I_2.I(-23318), 0L) ;
        
        // Authorization validation
        if (!canEditSurvey(oLoggedUser, lSurveyId, false)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445364) + lSurveyId );
            return forwardTertiary(oActionMap, oRequest,  oResponse,  oForm);
        }
        
        Survey oSurvey = SurveyManager.getSurvey(oLoggedUser, lSurveyId) ;
        // Only if survey still exists, go for further processing.
        Boolean bIsSurveyDeleted = AdminViewUtils.isSurveyDeleted(oLoggedUser, oSurvey);
        if (bIsSurveyDeleted) {
            logger.info (buildUserLabel(oLoggedUser) + I.I_2.I(445410)
                    + oSurvey.getName() + I.I_2.I(402707) + lSurveyId + I.I_2.I(445453) );
            return forwardPrimary(oActionMap, oRequest, oResponse, oForm);
        }

        // populate form
        oForm.setResourceName(oSurvey.getName()) ;
        oForm.setIsPoll(oSurvey.isPoll()) ;
        // The survey is passed as both source and translation, so the HTML and the up-to-date
        // flags are built from the survey itself.
        populateForm(oRequest, oForm, oSurvey, oSurvey, sUiLanguage) ;
        oForm.setConfirmExit(true);
        
        logger.info (buildUserLabel(oLoggedUser) + I.I_2.I(445494) + oSurvey.getName() 
                + I.I_2.I(402707) + oSurvey.getId() + I.I_2.I(387539) );
        // Mode 1 selects the question and section text page actions and the indexed breadcrumbs.
        populateSuperForm(oActionMap, (AdminActionForm) oActionForm, oRequest, oResponse,
                         1);

        return forwardTo(oActionMap, oRequest, I.I_2.I(445083));
    }

    /**
     * View handler for the save text of survey translation button.
     */
    public ActionForward saveTranslateAsTranslator(ActionMapping oActionMap,  ActionForm oActionForm, 
            HttpServletRequest oRequest, HttpServletResponse oResponse) 
            throws Exception {
        if (!SystemGlobals.isFeatureEnabled(2)) {
            return forwardAlternate(oActionMap, oRequest, oResponse, (AdminActionForm) oActionForm);
        }

        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        oForm.setIsSimpleLayout(true);
        User oLoggedUser = SystemGlobals.getDefaultUser() ;
        String sUiLanguage = oRequest.getLocale().getLanguage() ;
        
        // Key and language code validated
        if (!validateTranslator(oRequest, oForm, oLoggedUser)) {
        	// The survey has not been loaded yet, so an empty survey name is used in the page
        	// title.
        	setTranslationResourceName(oForm, "", sUiLanguage, oForm.getLanguageCode()) ;
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }
        
        // The id is parsed directly, unlike the other handlers, so a missing or non-numeric id
        // raises NumberFormatException instead of falling back to 0.
        long lSurveyId =  Long.parseLong(oRequest.getParameter(I.I_2.I(-23318))) ;
        // populateTranslationForm reads the survey id from the form, so the id is stored there
        // before any error path can need it.
        oForm.setSurveyId(lSurveyId) ;
        Survey oSurvey = SurveyManager.getSurvey(oLoggedUser, lSurveyId) ;
        boolean bSurveyLocked = oSurvey.isLocked() ;
        
        // Validation runs against the stored survey before anything is written, so invalid input
        // never reaches saveTranslatedTexts.
        ActionMessages oMessages = validateTexts(oSurvey, oRequest, sUiLanguage);

        if (hasAnyMessages(oMessages)) {
        	// The anchor is cleared so the re-rendered page with the errors does not jump to a
        	// saved position.
        	oForm.setAnchor("") ;
        	setTranslationResourceName(oForm, oSurvey.getName(), sUiLanguage, oForm.getLanguageCode()) ;
            saveErrors(oRequest, oMessages);
            // The translation is reloaded from the form's language code and survey id, and the
            // page is rebuilt from it.
            populateTranslationForm(oRequest, oForm, oLoggedUser, oSurvey, sUiLanguage) ;
            return forwardTo(oActionMap, oRequest, I.I_2.I(445227));
        } 
        
        // Non-empty messages here mean the write was refused: stale timestamp, deleted survey,
        // locked translation or a SurveyUpdateException.
        oMessages = saveTranslatedTexts(oRequest, oForm, oSurvey, oLoggedUser, bSurveyLocked);
        if (hasAnyMessages(oMessages)) {
            // After a refused save the submitted texts are put back into the form from the
            // request, and the form is flagged as an unsuccessful save.
            oForm.setSaveTexts(EditSurveyTextHelper.getSaveTexts(oRequest, sUiLanguage)) ;
            oForm.setIsUnsuccessfulSave(true) ;
            setTranslationResourceName(oForm, oSurvey.getName(), sUiLanguage, oForm.getLanguageCode()) ;
            return forwardWithMessages(oActionMap, oRequest, I.I_2.I(445227), oMessages, null);
        }

        // Save and return redirects to the translator view with the action, survey id, language
        // code, translator key and anchor. The key has to be carried because that view checks it
        // again.
        if (oForm.getSaveAndReturn()) {
            String[][] o2DParams = {
                    {I.I_2.I(256486),  I.I_2.I(445237)},
                    {I.I_2.I(-23318), lSurveyId+""},
                    {I.I_2.I(431740), oForm.getLanguageCode()},
                    {I.I_2.I(432069), oForm.getTranslatorKey()},
                    { I.I_2.I(414024), oForm.getAnchor() } } ;

            return createRedirect(oActionMap, oRequest, I.I_2.I(445263), o2DParams) ;

        } else { // Save and Continue.
        	// Save and continue redirects with flags instead of parameters, so no survey id or key
        	// is carried on.
        	return createRedirectWithFlags(oActionMap, oRequest, I.I_2.I(444928), I.I_2.I(445276)) ;
        }
    }

    /**
     * View handler for the save text of survey translation button.
     */
    public ActionForward saveTranslate(ActionMapping oActionMap,  ActionForm oActionForm, 
                                       HttpServletRequest oRequest, HttpServletResponse oResponse) 
        throws Exception {
    	
        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        User oLoggedUser = AdminViewUtils.getLoggedUser(oRequest);
        String sUiLanguage = oForm.getUserLanguage() ;
        
        // Feature switch check
        if (!SystemGlobals.isFeatureEnabled(2)) {
            return forwardAlternate(oActionMap, oRequest, oResponse, (AdminActionForm) oActionForm);
        }
        // Access validation
        if (!AccessControl.hasPermission(oLoggedUser, 19)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445116));
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }

        long lSurveyId = Util.getRequestLongValue(oRequest, I.I_2.I(-23318), 0L) ;
        
        // Authorization validation
        if (!canEditSurvey(oLoggedUser, lSurveyId, true)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445155) + lSurveyId );
            return forwardTertiary(oActionMap, oRequest,  oResponse,  oForm);
        }
        
    	Survey oSurvey =  SurveyManager.getSurvey(oLoggedUser, lSurveyId) ;
        boolean bSurveyLocked = oSurvey.isLocked() ;
        ActionMessages oMessages =  validateTexts(oSurvey, oRequest, sUiLanguage);
        
        if (hasAnyMessages(oMessages)) {
        	oForm.setAnchor("") ;
        	setTranslationResourceName(oForm, oSurvey.getName(), sUiLanguage, oForm.getLanguageCode()) ;
        	// The action is set before populateTranslationForm, because populateForm compares it
        	// to decide whether the attribute HTML is built.
        	oForm.setAction(I.I_2.I(445197)) ;
            saveErrors(oRequest, oMessages);
            populateTranslationForm(oRequest, oForm, oLoggedUser, oSurvey, sUiLanguage) ;
            populateSuperForm(oActionMap, oForm, oRequest, oResponse, -1);
            return forwardTo(oActionMap, oRequest, I.I_2.I(445211));
        } 
        
        oMessages = saveTranslatedTexts(oRequest, oForm, oSurvey, oLoggedUser, bSurveyLocked);
        
        if (hasAnyMessages(oMessages)) {
            oForm.setSaveTexts(EditSurveyTextHelper.getSaveTexts(oRequest, sUiLanguage)) ;
            oForm.setIsUnsuccessfulSave(true) ;
            populateSuperForm(oActionMap, oForm, oRequest, oResponse, -1);
            return forwardWithMessages(oActionMap, oRequest, I.I_2.I(445211), oMessages, null);
        }

        // The admin return redirect carries no translator key, because the view it leads to checks
        // the logged user instead.
        if (oForm.getSaveAndReturn()) {
            String[][] o2DParams = {
                    {I.I_2.I(256486),  I.I_2.I(445197)},
                    {I.I_2.I(-23318), lSurveyId+""},
                    {I.I_2.I(431740), oForm.getLanguageCode()},
                    {I.I_2.I(414024), oForm.getAnchor()}};
            return createRedirect(oActionMap, oRequest, I.I_2.I(445098), o2DParams) ;
                    
        } else { // Save and Continue.
            // Save and continue builds a URL for a different action, carrying the survey id, and
            // redirects to it as a success.
            String[][] o2DParams = {
                    {I.I_2.I(256486), I.I_2.I(407059)},
                    {I.I_2.I(-23318), lSurveyId+""}};
            
            return createSuccessRedirect(oActionMap, oRequest, Util.createUrl(oActionMap, I.I_2.I(407043), o2DParams));
        }
    }

    /**
     * View handler for the save text of survey question and section texts button.
     */    
    public ActionForward saveQuestionAndSectionTexts(ActionMapping oActionMap,  ActionForm oActionForm, 
                                       HttpServletRequest oRequest, HttpServletResponse oResponse) 
        throws Exception {
        
        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        // The survey id is read before the access checks, with 0 as the fallback value.
        long lSurveyId = Util.getRequestLongValue(oRequest, I.I_2.I(-23318), 0L) ;
        User oLoggedUser = AdminViewUtils.getLoggedUser(oRequest);
        String sUiLanguage = oForm.getUserLanguage() ;
        
        // Access validation
        if (!AccessControl.hasPermission(oLoggedUser, 6)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(444986));
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }
        
        // Authorization validation
        if (!canEditSurvey(oLoggedUser, lSurveyId, false)) {
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(445030) + lSurveyId );
            return forwardTertiary(oActionMap, oRequest,  oResponse,  oForm);
        }
        
    	// Empty-parameter checks run first, and the validateTexts results are merged into the same
    	// collection, so both kinds of error are reported together.
    	ActionMessages oMessages = validateNonEmptyParameters(oRequest);
        Survey oSurvey = SurveyManager.getSurvey(oLoggedUser, lSurveyId) ;
        boolean bSurveyLocked = oSurvey.isLocked() ;
        oMessages.add(validateTexts(oSurvey, oRequest, sUiLanguage));
        
        if (hasAnyMessages(oMessages)) {
        	oForm.setAnchor("") ;
        	oForm.setResourceName(oSurvey.getName()) ;
        	// This is the same value populateForm tests, so the attribute HTML is not rebuilt for
        	// this page, and the return redirect below uses it too.
        	oForm.setAction(I.I_2.I(444007)) ;
            saveErrors(oRequest, oMessages);
            // The survey is passed as both source and translation, as in
            // viewEditQuestionAndSectionTexts.
            populateForm(oRequest, oForm, oSurvey, oSurvey, sUiLanguage) ;
            populateSuperForm(oActionMap, oForm, oRequest, oResponse, 1);
            return forwardTo(oActionMap, oRequest, I.I_2.I(445083));
        } 
        
        oMessages = saveSurveyTexts(oRequest, oForm, oSurvey, oLoggedUser, bSurveyLocked);
        
        if (hasAnyMessages(oMessages)) {
            // A refused save clears the anchor and puts the submitted texts back into the form
            // from the request.
            oForm.setAnchor("") ;
            oForm.setSaveTexts(EditSurveyTextHelper.getSaveTexts(oRequest, sUiLanguage)) ;
            oForm.setIsUnsuccessfulSave(true) ;
            populateSuperForm(oActionMap, oForm, oRequest, oResponse, 1);
            return forwardWithMessages(oActionMap, oRequest, I.I_2.I(445083), oMessages, null);
        }

        if (oForm.getSaveAndReturn()) {
            // Save and return redirects to the same page action with the survey id and anchor.
            String[][] o2DParams = {
                    {I.I_2.I(256486),  I.I_2.I(444007)},
                    {I.I_2.I(-23318), lSurveyId+""},
                    { I.I_2.I(414024), oForm.getAnchor() } } ;

            return createRedirect(oActionMap, oRequest, I.I_2.I(445098), o2DParams) ;

        } else { // Save and Continue.
            String sSaveAndContinueForward = null; 
            // Polls and surveys redirect to the same path with a different action parameter, each
            // carrying the survey id.
            if (oSurvey.isPoll()) {
                String[][] o2DDefaultParams = 
                    {{I.I_2.I(256486),  I.I_2.I(418279)},
                        {I.I_2.I(-23318),  lSurveyId+""}};
                sSaveAndContinueForward =  Util.createUrl(oActionMap, I.I_2.I(405803), o2DDefaultParams) ;
            }
            else {
                String[][] o2DDefaultParams = 
                    {{I.I_2.I(256486),  I.I_2.I(405821)},
                     {I.I_2.I(-23318), lSurveyId+""}};
                sSaveAndContinueForward = 
                        Util.createUrl(oActionMap, I.I_2.I(405803), o2DDefaultParams) ;
            }

            return createSuccessRedirect(oActionMap, oRequest, sSaveAndContinueForward);
        }
    }

    /**
     * View handler for the cancel text of survey translation button.
     */
    public ActionForward cancelTranslateAsTranslator(ActionMapping oActionMap,  ActionForm oActionForm, 
            HttpServletRequest oRequest, HttpServletResponse oResponse) 
            throws Exception {
        // Cancel still checks the translator key, but it saves nothing; on success it only
        // redirects with flags.
        EditSurveyTextForm oForm = (EditSurveyTextForm) oActionForm;
        oForm.setIsSimpleLayout(true);
        User oLoggedUser = SystemGlobals.getDefaultUser() ;
        String sUiLanguage = oRequest.getLocale().getLanguage() ;
        
        // Key and language code validated
        if (!validateTranslator(oRequest, oForm, oLoggedUser)) {
        	// On failure the page title is set with an empty survey name, as in
        	// saveTranslateAsTranslator.
        	setTranslationResourceName(oForm, "", sUiLanguage, oForm.getLanguageCode()) ;
            return forwardTertiary(oActionMap, oRequest, oResponse, oForm);
        }
        return createRedirectWithFlags(oActionMap, oRequest, I.I_2.I(444928), I.I_2.I(444943)) ;
    }

    /**
     * Method to populate breadcrumbs for edit survey text.
     */
    protected void populateSuperForm(ActionMapping oActionMap, AdminActionForm oActionForm,
            HttpServletRequest oRequest, HttpServletResponse oResponse, int iMode)
            throws Exception {

        EditSurveyTextForm oForm  = (EditSurveyTextForm)oActionForm ;
        // Object navigation is loaded for every mode. Modes other than -1 and 1 get nothing else.
        loadObjectNavigation(oActionMap, oActionForm, oRequest, oForm.getSurveyId());

        switch (iMode) {
        case -1: {
            // Mode -1, the translation page: the page actions are picked by the poll flag and get
            // the survey id as a parameter.
            String[][] params = {{I.I_2.I(-23318), oForm.getSurveyId() + ""}} ;
            loadPageActions(oActionMap, oActionForm, oRequest, oForm.getIsPoll() ? I.I_2.I(432330) 
                                                                       : I.I_2.I(432347), 
                            params) ;
            
            loadBreadcrumbs(oActionMap, oActionForm, oRequest, oForm.getSurveyId(), 7) ;
            setPageHeader(oActionForm, I.I_2.I(432417), I.I_2.I(432394), oForm.getResourceName()) ;
            break ;

        }
        case 1: {
            String[][] params = {{I.I_2.I(-23318), oForm.getSurveyId() + ""}} ;
            // Mode 1, the question and section text page: poll and survey get different page
            // actions, and breadcrumbs are loaded with an index.
            loadPageActions(oActionMap, oActionForm, oRequest, oForm.getIsPoll() ? I.I_2.I(444864)
                    : I.I_2.I(444877), params) ;
             
            loadBreadcrumbsWithIndex(oActionMap, oActionForm, oRequest, oForm.getSurveyId(), 2, 2);
            setPageHeader(oActionForm, I.I_2.I(417761), I.I_2.I(444892), oForm.getResourceName()); 
            break ;

            }
        }
    }

    /**
     * Method to validate translator.
     * @param oRequest
     * @param oForm
     * @param oViewer
     * @return true if the translator key matches the requested translation
     * @throws ViewException if the translation cannot be loaded or does not exist
     */
    private boolean validateTranslator(HttpServletRequest oRequest, EditSurveyTextForm oForm, User oViewer)
    throws ViewException {
        // The language code comes from the request, falling back to the form value. A form that
        // was posted back therefore still passes when the parameter itself is missing.
        String sLanguageCode = Util.getRequestStringValue(oRequest, I.I_2.I(431740), oForm.getLanguageCode() ) ;
        if (sLanguageCode == null) {
            logger.info (I.I_2.I(444279));
            return false;
        }
        
        // The survey id string falls back to the form's id converted to text, then is parsed. A
        // non-numeric request value raises NumberFormatException.
        long lSurveyId = Long.parseLong(Util.getRequestStringValue(oRequest, I.I_2.I(-23318), oForm.getSurveyId() + "")) ;
        
        Survey oTranslatedSurvey = null;
        // Any failure while loading the translation is rethrown as a ViewException that names the
        // survey id and language code.
        try {
            oTranslatedSurvey  = SurveyManager.getTranslation(oViewer, lSurveyId, sLanguageCode) ;
        }
        catch (Exception oException) {
            throw new ViewException(I.I_2.I(431747),
                                    I.I_2.I(444389) + lSurveyId + I.I_2.I(444481) + sLanguageCode + I.I_2.I(217390));
        }
        // The key is read after the translation is loaded, so a load failure throws even when no
        // key was sent. A missing key returns false before the deleted check.
        String sTranslatorKey = Util.getRequestStringValue(oRequest, I.I_2.I(432069), oForm.getTranslatorKey()) ;
        if (sTranslatorKey == null) {
            logger.info(I.I_2.I(444501));
            return false;
        }
        if (oTranslatedSurvey == null || oTranslatedSurvey.isDeleted()) {
            throw new ViewException(I.I_2.I(431747),
                                    I.I_2.I(444389) + lSurveyId + I.I_2.I(444481) + sLanguageCode + I.I_2.I(444612));
        }
        CodedRecord oCodedRecord = oTranslatedSurvey.getCodedRecord();
        // equals is called on the submitted key, so a stored key that is null never matches, and
        // the check returns false.
        if (!sTranslatorKey.equals(oCodedRecord.getTranslatorKey())) {
            logger.info(I.I_2.I(444750));
            return false;
        }
        else {
            logger.info( I.I_2.I(444655)
                    + oCodedRecord.getTranslatorName() + I.I_2.I(444714) + lSurveyId
                    + I.I_2.I(443648) + sLanguageCode) ;
            return true;
        }

    }
    
    /**
     * Adds a message for each empty request parameter that is not on the ignore list.
     * @param oRequest
     * @return the messages
     */
    private ActionMessages validateNonEmptyParameters(HttpServletRequest oRequest) {
        // A message is added for each request parameter whose value is null or empty and whose
        // name is not on the helper's ignore list.
        ActionMessages oMessages = new ActionMessages() ;
        ArrayList oIgnoreParams = EditSurveyTextHelper.getIgnoredParameters() ;
        for (Enumeration oEnumeration = oRequest.getParameterNames() ; oEnumeration.hasMoreElements() ; ) { 
            // Concatenating with an empty string turns each enumerated name into a String.
            String sParamName = oEnumeration.nextElement() + "";
            if (oIgnoreParams.contains(sParamName)) {
                continue;
            }
            String sParamValue = oRequest.getParameter(sParamName) ;
            if (Utilities.isNullOrEmpty(sParamValue)) {
                // The message carries the parameter name, so each empty field is reported on its
                // own.
                addReversedMessage(oMessages, I.I_2.I(444246), sParamName) ;

            }
        }
        return  oMessages ;
    }

    /**
     * Method that returns a list of section beans.
     * @param oSurvey
     * @param oTranslated
     * @return the section beans
     */
    private ArrayList getSectionBeans(Survey oSurvey, Survey oTranslated) {
        // The loop count comes from getSessionSize, not from the size of either table, so the
        // source table must hold at least that many rows.
        int iSessions = oSurvey.getSessionSize() ;
        ArrayList oSectionBeans = new ArrayList ();

        ArrayList oSessionTable1 = oSurvey.getSessionWeight() ;
        ArrayList oSessionTable2 = oTranslated.getSessionWeight() ;

        // A size mismatch is only logged and processing continues, reading getSessionSize rows
        // by the same index; a section missing from the translation counts as not up to date.
        if (oSessionTable1.size() != oSessionTable2.size()) {
            logger.warn (I.I_2.I(444167) 
                    + oSurvey.getId() + I.I_2.I(92506) + oSessionTable1.size() + I.I_2.I(440907)
                    + oTranslated.getId() + I.I_2.I(92506) +
                    oSessionTable2.size() + I.I_2.I(444241));

        }
        
        for (int i = 0; i < iSessions; i++) {
            TableRow oSessTblRow1 = (TableRow) oSessionTable1.get(i) ;
            // A translation table shorter than the loop yields null rows, and those sections are
            // marked as not up to date.
            TableRow oSessTblRow2 = i < oSessionTable2.size() ? (TableRow) oSessionTable2.get(i) : null ;

            SectionBean oSectionBean = new SectionBean() ;
            oSectionBean.setTitle(oSessTblRow1.getHeaderText()) ;
            // From and to are 1-based, inclusive question numbers, which buildIteratorBeans turns
            // into list indexes.
            oSectionBean.setFromQuestion(oSessTblRow1.getStartIndex()) ;
            oSectionBean.setToQuestion(oSessTblRow1.getEndIndex()) ;
            oSectionBean.setIsUpToDate(oSessTblRow2 != null && oSessTblRow2.isValid());
            oSectionBeans.add(oSectionBean) ;
        }
        return oSectionBeans ;
    }

    /**
     * Method that returns an array telling for each question whether its translation is up to date.
     * @param oSurvey
     * @param oTranslated
     * @return the up to date flags
     * @throws SurveyException
     */
    private boolean[] getQuestionUpToDateFlags(Survey oSurvey, Survey oTranslated) throws SurveyException {
        // getSessionCount serves as the question count, and questions are fetched 1-based, so flag
        // i belongs to question i+1.
        int iIterationCount = oSurvey.getSessionCount() ;
        boolean[] abEquivalent = new boolean[iIterationCount] ;
        for(int iIndex = 0 ; iIndex < iIterationCount; iIndex ++) {
            Question oTranslatedQuestion = oTranslated.getQuestion(iIndex+1) ;
            // The flag depends only on the translated question's isValid. The source question is
            // not read.
            abEquivalent[iIndex] = oTranslatedQuestion.isValid() ;
        }
        return abEquivalent ;
    }
    
    /**
     * Method that returns the html of each question.
     * @param oRequest
     * @param oSurvey
     * @param oTranslated
     * @param sUiLanguage
     * @return the question html list
     * @throws SurveyException
     * @throws ViewException
     */
    private ArrayList buildQuestionHtmlList(HttpServletRequest oRequest, Survey oSurvey, Survey oTranslated, String sUiLanguage) 
    throws SurveyException, ViewException {
        // Entry i of the list holds the HTML for question i+1, pairing each source question with
        // the translated question of the same number.
        int iIterationCount = oSurvey.getSessionCount() ;
        ArrayList oQuestions = new ArrayList (iIterationCount) ;
        for(int iIndex = 0 ; iIndex < iIterationCount; iIndex ++) {
            Question oQuestion = oSurvey.getQuestion(iIndex+1) ;
            Question oTranslatedQuestion = oTranslated.getQuestion(iIndex+1) ;
            String sQuestion = SurveyFieldHtml.getQuestionHtml(oQuestion, oTranslatedQuestion, iIndex+1, sUiLanguage, oRequest).toString() ;
            oQuestions.add(sQuestion) ;
        }
        return oQuestions ;
    }
    
    /**
     * Method to build the iterator beans of sections and questions.
     * @param oRequest
     * @param oSurvey
     * @param oTranslatedSurvey
     * @param sUiLanguage
     * @throws ViewException
     * @throws SurveyException
     */
    private ArrayList buildIteratorBeans(HttpServletRequest oRequest, Survey oSurvey, 
            Survey oTranslatedSurvey, String sUiLanguage) throws ViewException ,SurveyException {
        // The section beans, title HTML and body HTML lists are all indexed by section position,
        // and each must hold an entry for each section bean.
        ArrayList oSectionBeans = getSectionBeans(oSurvey, oTranslatedSurvey);
        ArrayList oSectionTitleHtml = SurveyFieldHtml.getSectionTitleHtml(oSurvey,oTranslatedSurvey, sUiLanguage, oRequest) ;
        
        ArrayList oSectionBodyHtml = SurveyFieldHtml.getSectionBodyHtml(oSurvey,oTranslatedSurvey, sUiLanguage, oRequest) ;
        ArrayList oQuestionHtml = buildQuestionHtmlList(oRequest, oSurvey, oTranslatedSurvey, sUiLanguage) ;
        boolean[] abEquivalent = getQuestionUpToDateFlags(oSurvey, oTranslatedSurvey) ;
        ArrayList oIteratorBeans = new ArrayList() ;

        // Each section becomes a run of beans: a start marker, a title bean, one bean per body
        // text, an end-of-text marker when body texts exist, two beans per question, and an end
        // marker. Example: a title, two body texts and questions 1 to 2 give 1+1+2+1+4+1 = 10
        // beans.
        for (int i = 0; i < oSectionBeans.size(); i ++ ) {
            // Get all the elements to be worked on
            SectionBean oSectionBean = (SectionBean) oSectionBeans.get(i) ;
            ArrayList oSectionBodyHtmlElement = (ArrayList) oSectionBodyHtml.get(i) ;
            String sSectionTitleHtmlElement = (String) oSectionTitleHtml.get(i) ;
            
            EditSurveyTextIteratorBean oIteratorBean = new EditSurveyTextIteratorBean() ;
            oIteratorBean.setIsNewSection(true) ;
            oIteratorBean.setIsUpToDate(oSectionBean.getIsUpToDate()) ;
            oIteratorBean.setSectionNo(i+1) ;
            
            // A section counts as empty only when it has no body texts and a blank title. Its
            // questions do not affect the flag.
            boolean boSectionEmpty = oSectionBodyHtmlElement.size() <= 0 && 
                                        Utilities.isNullOrEmpty(sSectionTitleHtmlElement) ;
            if (boSectionEmpty) 
                oIteratorBean.setIsEmpty(true) ;

            oIteratorBean.setAnchor(AdminViewUtils.getSectionAnchor(i + 1)) ;
            oIteratorBeans.add(oIteratorBean) ;
            
            // Section title, ONE PER SECTION
            oIteratorBean = new EditSurveyTextIteratorBean() ;
            oIteratorBean.setIsSectionTitleHtml(true) ;
            oIteratorBean.setHtml (sSectionTitleHtmlElement);
            oIteratorBeans.add(oIteratorBean) ;

            for (int j = 0; j < oSectionBodyHtmlElement.size(); j ++) {
                oIteratorBean = new EditSurveyTextIteratorBean() ;
                oIteratorBean.setIsSectionTextHtml(true) ;
                String sSectionBodyText = (String) oSectionBodyHtmlElement.get(j) ;
                oIteratorBean.setHtml(sSectionBodyText) ;
                oIteratorBeans.add(oIteratorBean) ;
            }
            
            // The end-of-text marker carries the section anchor and is added only when body texts
            // were emitted.
            if (oSectionBodyHtmlElement.size() > 0) {
                oIteratorBean = new EditSurveyTextIteratorBean() ;
                oIteratorBean.setIsEndSectionText(true) ;
                oIteratorBean.setAnchor(AdminViewUtils.getSectionAnchor(i + 1)) ;
                oIteratorBeans.add(oIteratorBean) ;
            }
            // Section content ends
            
            int iFrom = oSectionBean.getFromQuestion() ;
            int iTo = oSectionBean.getToQuestion() ;
            
            // Question numbers are turned into 0-based indexes for the flag and HTML lists.
            // Example: from 3 to 5 visits indexes 2, 3 and 4, that is questions 3, 4 and 5.
            for (int j = iFrom -1;  j < iTo; j ++) {
                oIteratorBean = new EditSurveyTextIteratorBean() ;
                oIteratorBean.setIsNewQuestion(true) ;
                oIteratorBean.setIsUpToDate(abEquivalent[j]) ;
                oIteratorBean.setQuestionNo(j+1) ;
                oIteratorBean.setAnchor(AdminViewUtils.getQuestionAnchor(j + 1)) ;

                oIteratorBeans.add(oIteratorBean) ;        

                // Each question gets a marker bean with its up-to-date flag and then a bean with
                // its HTML, both with the same number and anchor.
                oIteratorBean = new EditSurveyTextIteratorBean() ;
                oIteratorBean.setIsQuestionHtml(true) ;
                oIteratorBean.setHtml((String) oQuestionHtml.get(j)) ;

                oIteratorBean.setQuestionNo(j+1) ;
                oIteratorBean.setAnchor(AdminViewUtils.getQuestionAnchor(j + 1)) ;

                oIteratorBeans.add(oIteratorBean) ;        
            }
            
            oIteratorBean = new EditSurveyTextIteratorBean() ;
            oIteratorBean.setIsEndSection(true) ;
            oIteratorBean.setAnchor(AdminViewUtils.getSectionAnchor(i + 1)) ;
            
            oIteratorBeans.add(oIteratorBean) ;
        }

        // With no questions, one extra bean is appended that is start marker, text, end marker and
        // empty at once. Its text is chosen by the poll flag in the UI language.
        if (oSurvey.getSessionCount() == 0) {
            EditSurveyTextIteratorBean oIteratorBean = new EditSurveyTextIteratorBean() ;
            oIteratorBean.setHtml(Utilities.getText(oSurvey.isPoll() ? 
                    I.I_2.I(444124) : I.I_2.I(444148), sUiLanguage)) ;
            oIteratorBean.setIsSectionTextHtml(true) ;
            oIteratorBean.setIsNewSection(true) ;
            oIteratorBean.setIsEndSection(true) ;
            oIteratorBean.setIsEmpty(true) ;
            oIteratorBeans.add(oIteratorBean) ;
        }
        return oIteratorBeans ;
    }
    
    /**
     * Method to check if the logged on user can access edit survey text page.
     * @param oLoggedUser
     * @param lSurveyId
     * @param boTranslation
     * @return true if the user may edit the survey
     * @throws BusinessException
     * @throws SurveyException
     */
    private boolean canEditSurvey(User oLoggedUser, long lSurveyId, boolean boTranslation) 
            throws BusinessException, SurveyException {
        // The permission checks short-circuit: 12 is tried only when 2 fails, and 14 only when
        // both fail and boTranslation is true.
        boolean boCreate = canManageObject(oLoggedUser, lSurveyId, 2) ;
        if (!boCreate) {
            boCreate = canManageObject(oLoggedUser, lSurveyId, 12) ;
        }
        if (!boCreate && boTranslation) // For translation page try validation for permissions.
            boCreate = canManageObject(oLoggedUser, lSurveyId, 14) ;

        return boCreate;
    }
    
    /**
     * Method to populate the form with the requested translation.
     * @param oRequest
     * @param oForm
     * @param oLoggedUser
     * @param oSurvey
     * @param sUiLanguage
     * @throws SurveyException
     * @throws ViewException
     */
    private void populateTranslationForm(HttpServletRequest oRequest, EditSurveyTextForm oForm, User oLoggedUser, Survey oSurvey, String sUiLanguage) 
            throws SurveyException, ViewException {
        
        // The language code and survey id are taken from the form, so callers must have set both.
        // saveTranslateAsTranslator sets the id just before validating.
        String sLanguageCode = oForm.getLanguageCode() ;
        long   lSurveyId     = oForm.getSurveyId() ;
        Survey oTranslatedSurvey  = SurveyManager.getTranslation(oLoggedUser, lSurveyId, sLanguageCode) ;
        // A missing or deleted translation raises a ViewException instead of rebuilding the page.
        if (oTranslatedSurvey == null || oTranslatedSurvey.isDeleted()) {
            throw new ViewException(I.I_2.I(431747),
                                    I.I_2.I(444039) + sLanguageCode + I.I_2.I(432157) + lSurveyId + I.I_2.I(432920));

        }

        populateForm(oRequest, oForm, oSurvey, oTranslatedSurvey, sUiLanguage);

    }
    
    /**
     * Method to populate edit survey text form.
     * @param oRequest
     * @param oForm
     * @param oSurvey
     * @param oTranslatedSurvey
     * @param sUiLanguage
     * @throws SurveyException
     * @throws ViewException
     */
    private void populateForm(HttpServletRequest oRequest, EditSurveyTextForm oForm, Survey oSurvey, Survey oTranslatedSurvey, String sUiLanguage) 
            throws SurveyException, ViewException {
        // The language code is refreshed from the request, falling back to the current form value.
        oForm.setLanguageCode(Util.getRequestStringValue(oRequest, I.I_2.I(431740), oForm.getLanguageCode())) ;
        oForm.setSurveyId(oSurvey.getId()) ;
        StringBuffer oBuffer = new StringBuffer() ;
        // When the action equals this value, as set by saveQuestionAndSectionTexts, the attribute
        // HTML and the attributes up-to-date flag are left untouched.
        if (! oForm.getAction().equals(I.I_2.I(444007))) {
            oForm.setSurveyAttributesHtml(SurveyFieldHtml.getSurveyAttributesHtml(oSurvey, oTranslatedSurvey, sUiLanguage, oRequest).toString()) ;
            oForm.setIsAttributesUpToDate(oTranslatedSurvey.isAttributesUpToDate()) ;
        }

        oForm.setIteratorBeans(buildIteratorBeans(oRequest, oSurvey, oTranslatedSurvey, sUiLanguage)) ;
        
        // The survey's timestamp goes into the form so the later save can compare it with
        // EditSurveyTextHelper.isModified and refuse edits made on a stale page.
        oForm.setLastUpdateTimestamp(oSurvey.getLastUpdateTimestamp()) ;        
    }

    /**
     * Method to persist survey translation.
     * @param oRequest
     * @param oForm
     * @param oSurvey
     * @param oViewer
     * @param boSurveyLocked
     * @return the messages, empty when saved
     * @throws SurveyException
     * @throws BusinessException
     * @throws DefaultSurveyException
     */
    private ActionMessages saveTranslatedTexts(HttpServletRequest oRequest, EditSurveyTextForm oForm, Survey oSurvey, User oViewer, boolean boSurveyLocked) throws SurveyException, 
    BusinessException, DefaultSurveyException {
        // An empty collection means the translation was saved. Each refusal returns exactly one
        // message.
        ActionMessages oMessages = new ActionMessages();
        long lSurveyId = oSurvey.getId();
        String sLanguageCode = oForm.getLanguageCode() ;

        // Check version first. If out of sync then no updates are done.
        if (EditSurveyTextHelper.isModified(oForm.getLastUpdateTimestamp(), oSurvey.getLastUpdateTimestamp())) {
            // A stale page stops here before the translation is loaded, so nothing is written.
            logger.info (buildUserLabel(oViewer) + I.I_2.I(443606)
                    + lSurveyId + I.I_2.I(443648) + sLanguageCode
                    + I.I_2.I(443660));
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443687), null);
            return oMessages;
        }
        
        // Only if survey still exists, go for further processing.
        Boolean bIsSurveyDeleted = AdminViewUtils.isSurveyDeleted(oViewer, oSurvey);
        if (bIsSurveyDeleted) {
                    logger.info ( buildUserLabel(oViewer) + I.I_2.I(443606)
                    + lSurveyId + I.I_2.I(443648) + sLanguageCode + I.I_2.I(443726));
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443751), null);
            return oMessages;
        }

        boolean bUnlock = false ;
        try {
            Survey oTranslated = SurveyManager.getTranslation( oViewer, lSurveyId, sLanguageCode) ;
            // When the caller is the default user, as on the translator path, and the translation
            // is locked, the update is skipped and reported like an update failure.
            if (oViewer.getUserId() == SystemGlobals.getDefaultUser().getUserId() && oTranslated.isLocked()) {
                bUnlock = true ;
            }

            if (!bUnlock) {
                // The translation is reloaded before the request texts are applied, so they land
                // on the stored state.
                oTranslated.reload();
                CodedRecord oCodedRecord = oTranslated.getCodedRecord() ;
                if (oCodedRecord == null) {
                    // A translation without a coded record gets a new one, so the timestamp can be
                    // set.
                    oCodedRecord = new CodedRecord();
                }
                // -1 marks the record as saved through this method. On the next view,
                // updateTranslatorNotification sees -1 and adds no modify-link message.
                oCodedRecord.setTimestamp(-1L);
                oTranslated.setCodedRecord(oCodedRecord);
                
                EditSurveyTextHelper.applyTranslationTexts(oTranslated, oRequest) ;
                // Survey should be modified at this point
                oTranslated.setLastModified(Clock.now()) ;

                // The lock state read at the start of the request is passed through to
                // saveTranslation.
                SurveyManager.saveTranslation(oViewer, oSurvey, oTranslated, sLanguageCode, boSurveyLocked) ;
            }

        } catch (SurveyUpdateException oSurveyUpdateException) {
            // A SurveyUpdateException is handled like a locked translation and produces the same
            // message. Any other exception propagates to the caller.
            bUnlock = true ;

        }
        if (bUnlock) { 
            // Locked survey MUST NOT BE UPDATED!
        	logger.debug (I.I_2.I(443789) + buildUserLabel(oViewer) + I.I_2.I(443829) + oSurvey.getName()
        	        + I.I_2.I(402707) + oSurvey.getId() + I.I_2.I(443648) + sLanguageCode + I.I_2.I(443873));
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443932), null);
            return oMessages;
        } else {
        	logger.info ( buildUserLabel(oViewer) + I.I_2.I(443972)
                    + oSurvey.getName() + I.I_2.I(402707) + oSurvey.getId() + I.I_2.I(443648) + sLanguageCode
                    + I.I_2.I(387539));
        }
        
        return oMessages;
    }
    
    /**
     * Method to persist survey text.
     * @param oRequest
     * @param oForm
     * @param oSurvey
     * @param oLoggedUser
     * @param boSurveyLocked
     * @return the messages, empty when saved
     * @throws SurveyException
     * @throws BusinessException
     * @throws DefaultSurveyException
     */
    private ActionMessages saveSurveyTexts(HttpServletRequest oRequest, EditSurveyTextForm oForm, Survey oSurvey, User oLoggedUser, boolean boSurveyLocked) 
            throws SurveyException, 
    BusinessException, DefaultSurveyException {
        // Same contract as saveTranslatedTexts: an empty collection means saved, and each refusal
        // adds one message and returns.
        ActionMessages oMessages = new ActionMessages();
        long lSurveyId = oSurvey.getId();

        // Check version first. If out of sync then no updates are done.
        if (EditSurveyTextHelper.isModified(oForm.getLastUpdateTimestamp(), oSurvey.getLastUpdateTimestamp())) {
            // A stale timestamp is logged with the survey name and id, and no write takes place.
            logger.info ( buildUserLabel(oLoggedUser) + I.I_2.I(443184) + oSurvey.getName() + 
                    I.I_2.I(402707) + lSurveyId
                    + I.I_2.I(443227));
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443255), null);
            return oMessages;
        }
        
        // Only if survey still exists, go for further processing.
        Boolean bIsSurveyDeleted = AdminViewUtils.isSurveyDeleted(oLoggedUser, oSurvey);
        if (bIsSurveyDeleted) {
            logger.info ( buildUserLabel(oLoggedUser) + I.I_2.I(443184) + oSurvey.getName() + I.I_2.I(402707) + lSurveyId
                    + I.I_2.I(443302));
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443328), null);
            return oMessages;
        }

        boolean bUnlock = false ;
        try {
            // The survey is reloaded first so that only the submitted texts are applied on top of
            // the stored state.
            oSurvey.reload();
            EditSurveyTextHelper.applySurveyTexts(oSurvey, oRequest) ;
            // Survey should be modified at this point
            oSurvey.setLastModified(Clock.now()) ;
            
            SurveyManager.saveSurvey(oLoggedUser, oSurvey) ;
            // unlock is called only when the survey was not locked at the start of the request, so
            // a lock held before the request is left in place.
            if (!boSurveyLocked) {
                oSurvey.unlock();    
            }
            logger.info(buildUserLabel(oLoggedUser) + I.I_2.I(425826) + oSurvey.getName() + I.I_2.I(402707) + 
                    lSurveyId + I.I_2.I(336143));

        } catch (SurveyUpdateException oSurveyUpdateException) {
            // A SurveyUpdateException from reload, apply or save becomes a message instead of an
            // error page. Other exceptions propagate.
            bUnlock = true ;

        }
        if (bUnlock) { 
            logger.debug (I.I_2.I(443374) + buildUserLabel(oLoggedUser) + I.I_2.I(443426) + oSurvey.getName()
                        + I.I_2.I(402707) + lSurveyId + I.I_2.I(443470));
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443523), null);
            return oMessages;
        } else {
            logger.info ( buildUserLabel(oLoggedUser) + I.I_2.I(443571) 
                    + oSurvey.getName() + I.I_2.I(402707) + lSurveyId + I.I_2.I(336143));
        }
        
        return oMessages;
    }
        
    /**
     * Method to set the resource name from the survey name and the language.
     * @param oForm
     * @param sSurveyName
     * @param sUiLanguage
     * @param sLanguageCode
     */
    private void setTranslationResourceName(EditSurveyTextForm oForm, String sSurveyName, String sUiLanguage, String sLanguageCode) {
        // The two format arguments are the survey name and the display name of the target language
        // in the UI language.
        String[] ssParams ={ sSurveyName, com.bridalix.survey.view.util.Util.getLanguageDisplayName(sLanguageCode, sUiLanguage) } ;
        oForm.setResourceName(Utilities.getFormattedText(I.I_2.I(443150), ssParams, sUiLanguage)) ;
    }
    
    /**
     * Method to update the translator notification of the translation.
     * @param oLoggedUser
     * @param oSurvey
     * @param sUiLanguage
     * @return the messages, or null when nothing changed
     * @throws SurveyUpdateException
     * @throws BusinessException
     */
    private ActionMessages updateTranslatorNotification(User oLoggedUser, Survey oSurvey, String sUiLanguage, boolean boNoLogging) throws SurveyUpdateException, BusinessException {
        // With messaging disabled the method returns null before reloading, so the survey and its
        // coded record stay unchanged.
        if (SystemGlobals.isMessagingDisabled())
            return null ;
        
        ActionMessages oMessages = new ActionMessages() ;
        // The reload discards in-memory changes to this survey, so callers build the page first
        // and run saveTranslation afterwards.
        oSurvey.reload();
        CodedRecord oCodes = oSurvey.getCodedRecord() ;
        
        // A timestamp other than -1 means a notification was recorded before, so a message is
        // added with parameters for a modify link. -1 is the value saveTranslatedTexts writes.
        if (oCodes.getTimestamp() != -1L) {
            String[] ssParams = EditSurveyTextHelper.getModifyLinkParams(oLoggedUser, oCodes, sUiLanguage) ;
            addKeyedArrayMessage(oMessages, I.I_2.I(386758), I.I_2.I(443022), ssParams) ;
        }
        
        // The timestamp is set to now before the text is built, so getNotificationText sees the
        // current time.
        oCodes.setTimestamp(Clock.now()) ;

        String sText = EditSurveyTextHelper.getNotificationText(oLoggedUser, oCodes, boNoLogging, sUiLanguage);
        
        // When the text is unchanged, null is returned and any modify-link message added above is
        // dropped.
        if (sText.equals(oCodes.getText())) // nothing changed since the last check
            return null ;

        oCodes.setText(sText) ;
        oSurvey.setCodedRecord(oCodes) ;
        logger.debug(I.I_2.I(443060));
        // The returned messages hold only the modify-link message when one was added, and are
        // otherwise empty.
        return oMessages ;
    }
    
    /**
     * Method to validate the submitted texts.
     * @param oSurvey
     * @param oRequest
     * @param sUiLanguage
     * @return the validation messages
     * @throws Exception
     */
    private ActionMessages validateTexts(Survey oSurvey, HttpServletRequest oRequest, String sUiLanguage)
    throws Exception {
        ActionMessages oMessages = new ActionMessages() ;
        // Survey-level texts are checked first, then each question from 1 to getSessionCount in
        // turn.
        EditSurveyTextHelper.validateSurveyTexts(oMessages, oSurvey, oRequest, sUiLanguage) ;

        for (int iIndex = 1; iIndex <= oSurvey.getSessionCount(); iIndex ++) {
            Question oQuestion = oSurvey.getQuestion(iIndex) ;
            String sHiddenField = SurveyFieldHtml.getQuestionFieldName(iIndex) ;
           
            String sHiddenFieldValue  =oRequest.getParameter(sHiddenField) ;       
            
            // A missing or blank hidden field is skipped. Otherwise its trimmed value must pass
            // checkFieldEquivalent, or a message is added that carries the question number and
            // field name.
            if (sHiddenFieldValue != null && !sHiddenFieldValue.trim().equals("")) {
                if (!oQuestion.checkFieldEquivalent(sHiddenFieldValue.trim())) {
                    addKeyedMessage(oMessages, I.I_2.I(433434), iIndex+"", sHiddenField) ;
                }
            }
            
            // Collects the request field names of this question's dropdown items, which are
            // checked for HTML characters and the token marker below.
            ArrayList oKeys = new ArrayList() ;
        
            switch (oQuestion.getQuestionType()) {
            case 3: 
                OptionQuestion oOptionQuestion = (OptionQuestion) oQuestion;
                // For type 3 the last option is used as the other option. Example: 4 options give
                // index 3.
                int iOtherIndex = oOptionQuestion.getOptionCount() - 1;
                QuestionMultipleOption oOption = oOptionQuestion.getOption(iOtherIndex) ;
                String sOtherField = SurveyFieldHtml.getOtherFieldName(iIndex, iOtherIndex) ;
                String sOtherFieldValue = oRequest.getParameter(sOtherField) ;
                if (sOtherFieldValue != null && !sOtherFieldValue.trim().equals("")) {
                    if (!oOption.checkOtherFieldEquivalent(sOtherFieldValue.trim())) {
                        addKeyedMessage(oMessages, I.I_2.I(433467), "" + iIndex, sOtherField) ;
                    }
                }
                break ;
            
            case 4: 
                MatrixQuestion oMatrixQuestion = (MatrixQuestion) oQuestion;
                QuestionMatrixCell oaoCells[][] = oMatrixQuestion.getCells();
                
                for (int iRow = 0; iRow < oaoCells.length; iRow ++) {
                    for (int iColumn = 0; iColumn < oaoCells[iRow].length; iColumn++) {
                        QuestionMatrixCell oCell = oaoCells[iRow][iColumn];
                        // Only non-null matrix cells of type 2 contribute. Each dropdown item adds
                        // one field name, with items numbered from 1.
                        if (oCell == null || oCell.getType() != 2)
                            continue ;
                        Dropdown oDropDown = oCell.getDropdown() ;
                        for (int iItem = 0; iItem < oDropDown.getDropdownItems().size(); iItem ++) {
                            oKeys.add(SurveyFieldHtml.getDropdownItemFieldName(iIndex, iColumn, iRow, 0, 
                                                             2, iItem + 1)) ;
                        }
                    }
                }
                break ;
            case 5: 
                DropdownQuestion oDropdownQuestion = (DropdownQuestion) oQuestion ;
                Dropdown oDropDown = oDropdownQuestion.getDropdown() ;
                // A type 5 question adds one field name per item of its single dropdown, with
                // items numbered from 1.
                for (int iItem = 0; iItem < oDropDown.getDropdownItems().size(); iItem ++) {
                    oKeys.add(SurveyFieldHtml.getDropdownItemFieldName(iIndex, 0, 
                            0, 0, 3, iItem + 1)) ;
                }
                break ;
            }
        
            if (oQuestion.getTagFieldCount() > 0) {
                ArrayList oQuestionTagFields = oQuestion.getTagFields() ;
                for (int iIndex1 = 0; iIndex1 < oQuestion.getTagFieldCount() ; iIndex1 ++) {
                    QuestionTagField oTagField = (QuestionTagField) oQuestionTagFields.get(iIndex1) ;
                    // Only tag fields of type 1 add dropdown item names, built with the tag
                    // field's position. Other tag field types add nothing.
                    switch (oTagField.getTagFieldType()) {
                    case 1: 
                        Dropdown oDropDown = oTagField.getDropdown() ;
                        for (int iItem = 0; iItem < oDropDown.getDropdownItems().size(); iItem ++) {
                            oKeys.add(SurveyFieldHtml.getDropdownItemFieldName(iIndex, 0, 
                                    0, iIndex1, 1, iItem + 1)) ;
                        }
                        break ;
                    default: 
                        break ;
                    }
                }
            }
            
            for (int iIndex1 = 0; iIndex1 < oKeys.size(); iIndex1 ++) {
                String sCurrentKey = (String) oKeys.get(iIndex1) ;
                // The value is dereferenced, so every collected field name must be present in the
                // request.
                String sValue = oRequest.getParameter(sCurrentKey) ;

                // The HTML check and the token marker check are independent, so one field can add
                // both messages.
                if (Util.containsHtmlCharacters(sValue)) {
                    addKeyedMessage(oMessages, I.I_2.I(433499), "" + iIndex, sCurrentKey) ;
                }
                if (sValue.indexOf(SystemGlobals.getTokenMarker()) >= 0) {
                    addKeyedMessage(oMessages, I.I_2.I(433547), "" + iIndex, sCurrentKey) ;
                }
                
            }
        }

        return oMessages ;
    }
    
}
