package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * This dispatch action manages the translations of a survey. execute gates every dispatched method
 * on edition and survey access, and each method then checks its own feature access. The type codes
 * -1 list, -2 add and -3 edit are shared by populateSuperForm, saveLanguage, buildTranslator and
 * getTranslation.
 */
public class LanguageListAction extends AdminViewDispatchAction {
    public static final String LANGUAGE_LIST_SCREEN = "languageList";
    
    private static final String EDIT_LANGUAGE_SCREEN = "editLanguage";
    private static final String ADD_LANGUAGE_SCREEN = "addLanguage";
  
    
    public static final String SURVEY_ACTION_MENU = "surveyLanguageList";
    public static final String POLL_ACTION_MENU = "pollLanguageList";

    /**
     * The placeholders stay literally in the translator URL until a key and a language code exist.
     * fillUrlPlaceholders finds them with the _REGEX forms, so each pair must stay in step. The
     * brackets are escaped because an unescaped "[KEY]" is a regex character class that matches a
     * single K, E or Y.
     */
    private final static String LANGCO_PLACEHOLDER = "[LANGCO]";
    private final static String KEY_PLACEHOLDER = "[KEY]";
    private final static String KEY_PLACEHOLDER_REGEX = "\\[KEY\\]";
    private final static String LANGCO_PLACEHOLDER_REGEX = "\\[LANGCO\\]";

    /**
     * If no action is specified, default to viewing language list
     */
    public ActionForward unspecified(
            ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        ((LanguageListForm)form).setAction("viewLanguageList");
        return viewLanguageList(mapping, form, request, response);
    }

    /**
     * If cancel button was clicked, go back to language list
     */
    public ActionForward cancelled(
            ActionMapping mapping,
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        ((LanguageListForm)form).setAction("viewLanguageList");
        return viewLanguageList(mapping, form, request, response);
    }

    /**
     * execute runs before any dispatched method. A limited edition or failed survey access returns
     * a page without reaching the method.
     */
    @Override
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request, 
            HttpServletResponse response) {

        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);
    
        // Translations are not available in limited editions
        if(!SystemGlobals.hasEdition(2)) {
            return prepareLimitedEditionPage(
                    mapping, 
                    request, 
                    response, 
                    (AdminActionForm) form
                    );
        }

        // A surveyId request parameter takes precedence, and the form's value is the fallback.
        long surveyId = Util.getRequestLongValue(request, "surveyId", theForm.getSurveyId());

        // Make sure the user has enough permission
        boolean hasAccess = hasSurveyAccess(user, surveyId, 2);
        // Access is granted if any one of the three survey access checks passes. Later checks run
        // only while access is still false.
        if (!hasAccess) {
            hasAccess = hasSurveyAccess(user, surveyId, 12);     
        }
        if (!hasAccess) {
            hasAccess = hasSurveyAccess(user, surveyId, 14);     
        }
        if (!hasAccess){ // could throw access exception here
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) +
                        "does not have access to translations for survey " + surveyId
                        ); 
            }
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        } else {
            // User has access to this survey
            SurveyProxy s = SurveyManager2.getSurvey(user, surveyId);
            // This must be set before dispatch. populateSuperForm reads getIsPoll to choose the
            // poll or survey action menu and list title.
            theForm.setIsPoll(s.isPoll());
            return super.execute(mapping, form, request, response);
        }
    }
    
    /**
     * Displays a list of all available languages (translations) for a survey
     * 
     * @param mapping  an ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the main page of the translation feature
     */
    public ActionForward viewLanguageList(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);
        // The id is stored back on the form so populateSuperForm and later posts use the same
        // survey.
        long surveyId = Util.getRequestLongValue(request, "surveyId", theForm.getSurveyId());
        theForm.setSurveyId(surveyId);
        
        
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        //check to see if user has access to this feature of the plugin
        if (!AccessControl.hasPluginFeatureAccess(user, 18)){
            // could throw access exception here instead
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) + 
                        "does not have view translation list feature access"
                        );
            }
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        theForm.setLanguages(
                TableListGenerator.getLanguageList(user, survey)
                );
        theForm.setConfirmDeleteLanguageMessage(
                Utilities.getMessage(
                        "translation.confirmDeleteLanguageMsg", 
                        theForm.getUserLanguage()
                        )
                );
            
        // Survey name and language for the header
        theForm.setResourceName(survey.getSurveyName());
        theForm.setSurveyLanguage(Util.getLanguageDisplayName(
                survey.getLanguageCode(),
                theForm.getUserLanguage()
                )
        );
        
        if (log.isInfoEnabled()) {
            log.info(
                    getLogStartText(user) +
                    "is viewing list of languages (translations) for survey " +
                    "'" + survey.getSurveyName() + "' " +
                    "(id " + surveyId + ")"
                    );
        }
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
        return prepareForward(mapping, request, LANGUAGE_LIST_SCREEN);
    }
    
    /**
     * Displays the fields to edit a language's survey translation values.
     * 
     * @param mapping  an ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the edit page of a language survey translation
     */
    public ActionForward viewEditLanguage(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);
        
        // allow access if user can manage translations 
        // otherwise block access 
        if (!AccessControl.hasPluginFeatureAccess(user, 20)){
            // could throw access exception here instead
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) + 
                        "does not have manage translation feature access"
                        );
            }
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        // Unlike viewLanguageList, the id must come from the request. A missing or non-numeric
        // parameter makes Long.parseLong throw NumberFormatException.
        long surveyId = Long.parseLong(request.getParameter("surveyId"));
        theForm.setSurveyId(surveyId);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        //check  that user cannot edit a translated survey when main survey is locked by someone else
        if (ActionUtil.isLockedForUser(user, survey)) {
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) +
                        "is trying to edit a translated survey, " +
                        "but main survey '" + survey.getSurveyName() + "' " +
                        "(id " + surveyId + ") is locked by another user." 
                        );
            }
            return prepareSurveyLockedPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        if (ActionUtil.isLockedForUser(user, survey)) {
            return prepareSurveyLockedPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        // The same parameter is read again inside populateLanguageListForm, so both must see the
        // same request.
        String langCo = request.getParameter("langCo");
        theForm.setResourceName(Util.getLanguageDisplayName(langCo, theForm.getUserLanguage()));
        // This throws ViewException when no usable translation exists for langCo.
        populateLanguageListForm(request, theForm,user, survey);
        theForm.setConfirmExit(true);
        
        if (log.isInfoEnabled()) {
            log.info(
                    getLogStartText(user) +
                    "is viewing translation settings. " +
                    "Main survey '" + survey.getSurveyName() + "' (id " + surveyId + ")," +
                    " language " + langCo
                    );
        }
        // This must run after populateLanguageListForm. The edit crumbs (-3) use
        // translationSurveyId, which that method sets.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
        return prepareForward(mapping, request, EDIT_LANGUAGE_SCREEN);
    }

    /**
     * Displays the fields to add a translation for a language.
     * 
     * @param mapping  an ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the language survey translation page
     */
    public ActionForward viewAddLanguage(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);

        //allow access to add a translation if user can manage translations
        // otherwise block them from accessing it 
        if (!AccessControl.hasPluginFeatureAccess(user, 20)){
            // could throw access exception here instead
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) + 
                        "does not have manage translation access"
                        );
            }
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        long surveyId = Long.parseLong(request.getParameter("surveyId"));
        theForm.setSurveyId(surveyId);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        //check that user cannot translate a survey when main survey is locked by someone else
        if (ActionUtil.isLockedForUser(user, survey)) {
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) +
                        "is trying to add a translated survey, " +
                        "but main survey '" + survey.getSurveyName() + "' " + 
                        "(id " + surveyId +") is locked by another user." 
                        );
            }
            return prepareSurveyLockedPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        // No translation or key exists yet on the add page, so the message carries the URL with
        // [LANGCO] and [KEY] unfilled. saveLanguage fills them after the child survey and its key
        // are created, just before sending.
        theForm.setEmailMessage(
                buildEmailMessage(
                        buildTranslatorUrl(
                                request, 
                                surveyId
                                ), 
                                survey.getSurveyName()
                        )
                );
        theForm.setSubject(
                Utilities.getMessage("translation.translatorEmailSubject",
                        theForm.getUserLanguage()
                        )
                );
        theForm.setConfirmExit(true);
        
        if (log.isInfoEnabled())
            log.info(
                    getLogStartText(user)+ 
                    " is viewing add translation page. " +
                    "Main survey '" + survey.getSurveyName() + "' (id " + surveyId +")."
                    );
        populateSuperForm(mapping, (AdminActionForm) form, request, response,-2);
        return prepareForward(mapping, request, ADD_LANGUAGE_SCREEN);
    }

    /**
     * Saves a new translation for a language.
     * 
     * @param mapping  an ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the language list page (default page for language translation 'plugin')
     */
    public ActionForward addLanguage(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        // -2 makes saveLanguage create a new translation.
        return saveLanguage(
                mapping, 
                form, 
                request, 
                response, 
                -2
                );
    }

    /**
     *  Saves the translations for a language.
     * 
     * @param mapping ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the language list page
     */
    public ActionForward editLanguage(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        // -3 makes saveLanguage update the existing translation found by the form's languageCode.
        return saveLanguage(
                mapping, 
                form, 
                request, 
                response, 
                -3
                );
    }
    
    /**
     * Deletes a translation for a language.
     *
     * @param mapping ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the language list page with a deleted translation of a language
     */
    public ActionForward deleteLanguage(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);

        //block user from accessing delete translation feature if they cant manage translations
        if (!AccessControl.hasPluginFeatureAccess(user, 20)){
            // could throw access exception here instead
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user)+ 
                        "does not have manage translation access"
                        );
            }
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm);
        }
        
        // Here the survey id is taken from the form, not the request.
        long surveyId = theForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        //check to see if user cannot delete a translated survey if main survey is locked by someone else
        if (ActionUtil.isLockedForUser(user, survey)) {
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) +
                        "is trying to delete a translated survey, " +
                        "but main survey '" + survey.getSurveyName() + "' " +
                        "(id " + surveyId+ ") is locked by another user."
                        );
            }
            return prepareSurveyLockedPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        String langCo = request.getParameter("langCo");
        SurveyProxy translation = SurveyManager2.getSurveyForLanguage(
                user,
                surveyId, 
                langCo
                );
        // Only a non-null proxy whose isLoaded() is false is deleted. getTranslation and
        // populateLanguageListForm use the same test.
        if (translation == null || translation.isLoaded()) {
            throw new ViewException(
                    "translation.error.getTranslation", 
                    "TranslationAction.deleteLanguage(): " +
                    "Could  not delete translation(" + langCo + ") for main survey " + 
                    surveyId + ". " +
                    "Child survey was unexpectedly null or main survey"
                    );
        } else {
            SurveyManager2.deleteSurveyRecord(user, translation);
            theForm.setResourceName(survey.getSurveyName());
            
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) +
                        "has deleted translation '" + langCo + "' " +
                        "(" + translation.getSurveyId() + ") from main survey '" + 
                        survey.getSurveyName() + "' (id " + surveyId + ")"
                        );
            }
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
            ((LanguageListForm)form).setAction("viewLanguageList");
            // viewLanguageList re-checks feature 18 and rebuilds the list, so the deleted language
            // is gone from the page.
            return viewLanguageList(mapping, form, request, response);
        }
    }


    /**
     * Sets all languages(child surveys) of a main survey up to date.
     *
     * @param mapping ActionMapping object
     * @param form  an ActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @return forward to the language list page
     */
    public ActionForward setAllUpToDate(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            ) {
        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);
        
        // allows access to this feature if user can manage translations
        // otherwise blocks access 
        if (!AccessControl.hasPluginFeatureAccess(user, 20)){
            // could throw access exception here instead
            if (log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) + 
                        "does not have manage translation feature access"
                        );
            }
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        long surveyId = theForm.getSurveyId();
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        
        //check that the main survey is not locked by another user
        boolean wasLocked = survey.isLocked();
        if (ActionUtil.isLockedForUser(user, survey)) {
            if(log.isInfoEnabled()) {
                log.info(
                        getLogStartText(user) +
                        "is trying to set all translations up to date, " +
                        "but main survey '" + survey.getSurveyName() + "' " +
                        "(id " + surveyId + ") is locked by another user." 
                        );
            }
            return prepareSurveyLockedPage(mapping, request, response, theForm);
        }
        SurveyManager2.validateChildSurveys(survey, user);
        survey.setIsUpToDate(true);
        // isLockedForUser has already passed, so a true wasLocked means this user held the lock
        // before the request. The lock is released here only when it was not held at entry, which
        // keeps a lock the user already had.
        if(!wasLocked) {
            survey.releaseLock();
        }
        SurveyManager2.updateAllLanguages(survey, user, wasLocked);
        theForm.setLanguageCode(survey.getLanguageCode());
        
        if(log.isInfoEnabled()) {
            log.info(
                    getLogStartText(user) +
                    "has set all translations up to date, " +
                    "main survey '" + survey.getSurveyName() + "' " + 
                    "(id " + surveyId + ")."
                    );
        }
        
        // A redirect rather than a forward, so reloading the result page does not repeat the
        // update. Example query: action=viewLanguageList&surveyId=42.
        String[][] parameters = new String[2][2];
        parameters[0][0] = "action";
        parameters[0][1] = "viewLanguageList";
        parameters[1][0] = "surveyId";
        parameters[1][1] = surveyId + "";
        return prepareRedirect(mapping, request, LANGUAGE_LIST_SCREEN + "_do", parameters);
    }
    
    /**
     * Sets the context guide, action menu, crumbs and page attributes of the page.
     * 
     * @param mapping ActionMapping object
     * @param actionForm  an AdminActionForm object
     * @param request  a HttpServletRequest object
     * @param response  a HttpServletResponse object
     * @param type page type: -1 list, -2 add, -3 edit
     */
    @Override
    protected void populateSuperForm(
            ActionMapping mapping,
            AdminActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response,
            int type
            ) {    
    
        // Setting context tools menu params
        LanguageListForm form = (LanguageListForm) actionForm;
        setContextGuideSurvey(
                mapping, 
                actionForm, 
                request, 
                form.getSurveyId()
                ); 

        // The survey id is passed to the action menu so its links stay on this survey.
        String[][] params = {{"surveyId",form.getSurveyId() + ""}};
        setActionMenu(
                mapping, 
                actionForm, 
                request, 
                form.getIsPoll()
                ? POLL_ACTION_MENU 
                : SURVEY_ACTION_MENU, 
                params
                );
    
        // Each type code sets crumbs and page attributes: -1 list, -2 add, -3 edit. Any other
        // value sets neither. Edit crumbs point at the translation survey and pass an extra
        // argument; list and add use the main survey id.
        switch(type) {
        case -1: // list
            setCrumbs(
                    mapping, 
                    actionForm, 
                    request, 
                    form.getSurveyId(), 
                    7
                    );
            setPageAttributes(
                    actionForm, 
                    "images/big/translate_48_48.png", 
                    form.getIsPoll() 
                    ? "translation.list.title.poll" 
                    : "translation.list.title", 
                    form.getResourceName()
                    );
            break;
        case -2: // add
            setCrumbs(
                    mapping, 
                    actionForm, 
                    request, 
                    form.getSurveyId(), 
                    7
                    );
            setPageAttributes(
                    actionForm, 
                    "images/big/language_add_48_48.png", 
                    "translation.add.title", 
                    ""
                    );
            break;

        case -3: // edit
            setCrumbs(
                    mapping, 
                    actionForm, 
                    request, 
                    form.getTranslationSurveyId(), 
                    7, 
                    1
                    );
            setPageAttributes(
                    actionForm, 
                    "images/big/language_edit_48_48.png", 
                    "translation.edit.title", 
                    form.getResourceName()
                    );
            break;
        }
    }
    
    /**
     * Builds the Translator of a translation from the translator form fields.
     * 
     * @param theForm - ActionForm object that stores translator form fields
     * @param survey -  Translation survey object
     * @param type - -2 to create a new translator, -3 to use the existing one
     * @return Invitee object representation of the Translator
     */
    private Invitee buildTranslator(
            LanguageListForm theForm, 
            SurveyProxy survey,
            int type
            ) {
        String translatorName = theForm.getTranslatorName();
        String translatorEmail = theForm.getTranslatorEmail();
    
        Invitee translator = null;
        // Only -2 and -3 are handled. Any other type leaves translator null, and setName then
        // throws NullPointerException. For -3 the invitee normally exists because the edit view
        // creates one if it is missing.
        switch(type) {
        case -2:
            // if we're adding a new translation , create a new invitee
            translator = new Invitee();
            // A new translator gets a fresh key. This key is what replaces [KEY] in the emailed
            // link.
            translator.generateKey();
            break;

        case -3:
            // if we're editing an existing translation, get the invitee for that translation
            translator = survey.getTranslator();
            break;
        }
        translator.setName(translatorName);
        translator.setEmail(translatorEmail);
    
        return translator;
    }
    
    /**
     * Creates (add) or retrieves (edit) the translation child survey for a language.
     * 
     * @param theForm - ActionForm object that stores translator form fields
     * @param survey - Main survey object for the Translation object
     * @param user - User2 object of the translation owner
     * @param type - -2 to create the translation, -3 to retrieve it
     * @return Translation Survey object of the selected language
     */
    private SurveyProxy getTranslation(
            LanguageListForm theForm, 
            SurveyProxy survey ,
            User2 user,
            int type
            ) {
        long surveyId = survey.getSurveyId();
        // selectedLang is the language chosen on the form and is used to create a child. language
        // is the form's original code and is used to look up an existing child. On edit these may
        // differ, and the child is then saved under selectedLang.
        String selectedLang = theForm.getSelectLanguage();
        String language = theForm.getLanguageCode();
    
        SurveyProxy childSurvey = null;
        try {
            switch(type) {
            case -2:
                // create new child survey for main survey by the selected language
                childSurvey = 
                    SurveyManager2.createTranslatedSurvey(
                            user, 
                            surveyId, 
                            selectedLang
                            );
                break;
            case -3:
                // get existing child survey for main survey by the original language
                childSurvey = 
                    SurveyManager2.getSurveyForLanguage(
                            user, 
                            surveyId, 
                            language
                            );
                break;
            }
        } catch(SurveyException e) {
            if(type == -3) {
                e.addMethodCallTrace(
                        "TranslationAction.createNewTranslation(). " +
                        "Could not edit language " + language + 
                        " for main survey " + surveyId
                        );
            } else {
                e.addMethodCallTrace(
                        "TranslationAction.saveTranslation(). " +
                        "Could not create child survey(language " + selectedLang + 
                        ") for main survey " + surveyId
                        );
            }
            throw e;
        }

        // A created or fetched child that is null or loaded is rejected as if it could not be
        // retrieved.
        if (childSurvey == null || childSurvey.isLoaded()){
          throw new ViewException("translation.error.getTranslation",
              "LanguageListAction.getTranslation(): Could not retrieve translation " +
              language + " for main survey " + surveyId
              );
        }
        return childSurvey;
    }
    
    /**
     * Builds the URL string to direct the translator to the Translator page 
     * for editing the appropriate translation fields of a language.
     * 
     * @param request - HttpServletRequest object
     * @param surveyId - Id of main survey object for the Translation object
     * @return URL to translate the language
     */
    private String buildTranslatorUrl(
            HttpServletRequest request, 
            long surveyId
            ) {
        // Example result: the system URL followed by
        // "/admin/translate.do?surveyId=42&langCo=[LANGCO]&tkey=[KEY]".
        StringBuffer url = new StringBuffer(Util.getSystemUrl(request));
        url.append("/admin/translate.do");
        url.append("?").append("surveyId").append("=").append(surveyId);
        url.append("&").append("langCo").append("=").append(LANGCO_PLACEHOLDER);
        url.append("&").append("tkey").append("=").append(KEY_PLACEHOLDER);
        return url.toString();
    }
    
    /**
     * Builds the default email message for the Translator.
     * 
     * @param translatorUrl - URL of the Translator page
     * @param surveyName - Name of the main survey used in the Tranlator email
     * @return Email message for the Translator
     */
    private String buildEmailMessage(
            String translatorUrl,
            String surveyName
            ) {
        // The message text uses the system language, while the subject set by callers uses the
        // user's language. The survey name and the URL are passed as the message arguments, in
        // that order.
        return Utilities.getMessage(
                "translation.translatorEmailMsg", 
                new String[] { 
                    surveyName,
                    translatorUrl
                }, 
                SystemGlobals.getLanguage()
                );
    }

    /**
     * Gets or creates an Invitee (Translator) if not created.
     * 
     * @param user - Owner of the main survey
     * @param parentSurvey - Main survey of the translation
     * @param childSurvey - Translation survey that may have a new Invitee object
     * @param langCo - Symbol representation of the language of a translation
     * @return Invitee objet of the child survey
     */
    private Invitee getOrCreateTranslator(
            User2 user, 
            SurveyProxy parentSurvey, 
            SurveyProxy childSurvey,
            String langCo
            ) {
        // This can write. Even from the edit view, a child with no translator gets a new key and
        // is saved through updateTranslatedSurvey. The parent's current lock state is passed as
        // the lock flag.
        Invitee translator = childSurvey.getTranslator();
        if(translator == null) {
            translator = new Invitee();
            translator.generateKey();
            childSurvey.setTranslator(translator);
            SurveyManager2.updateTranslatedSurvey(
                    user, 
                    parentSurvey, 
                    childSurvey, 
                    langCo, 
                    parentSurvey.isLocked()
                    );
            log.warn("LanguageAction.getTranslator(): Translator object not found. New translator with key is created.");
        }
        return translator;
    }
    
    /**
     * Populates the languageListForm for the edit language page.
     * 
     * @param request - HttpServletRequest object
     * @param theForm - ActionForm object that stores Language List form fields
     * @param user - Owner of the main survey
     * @param survey - Main survey of the translation
     */
    private void populateLanguageListForm(
            HttpServletRequest request, 
            LanguageListForm theForm, 
            User2 user, 
            SurveyProxy survey
            ) {
        long surveyId = survey.getSurveyId();
        theForm.setSurveyId(surveyId);
        String langCo = request.getParameter("langCo");
        theForm.setLanguageCode(langCo);
        theForm.setSelectLanguage(langCo);
        SurveyProxy childSurvey = 
            SurveyManager2.getSurveyForLanguage(user, surveyId, langCo);
        // A missing or loaded child survey stops the edit view with ViewException in the else
        // branch.
        if(childSurvey != null && !childSurvey.isLoaded()) {
            theForm.setTranslationSurveyId(childSurvey.getSurveyId());
            Invitee translator = getOrCreateTranslator(
                    user, 
                    survey,
                    childSurvey, 
                    langCo
                    );
          
            theForm.setTranslatorEmail(translator.getEmail());
            theForm.setTranslatorName(translator.getName());
        
            String url = buildTranslatorUrl(request, surveyId);
            // Here the translator and its key already exist, so the placeholders are filled at
            // once, unlike on the add page.
            url = fillUrlPlaceholders(url, translator.getKey(), langCo);
            theForm.setTranslatorUrl(url);
        
            theForm.setEmailMessage(buildEmailMessage(url, survey.getSurveyName()));
            theForm.setSubject(
                    Utilities.getMessage(
                            "translation.translatorEmailSubject",
                            theForm.getUserLanguage()
                            )
                    ); 
        
            theForm.setTranslationCSS(childSurvey.getTranslationCSS());
        
            StringBuffer previewUrl = new StringBuffer (
                    Util.getSurveyUrl(
                            request,
                            surveyId,
                            survey.getCustomId()
                            )
                    );
            // The preview link is the main survey's public URL with lang set to the translation's
            // code.
            Util.addUrlParameter(previewUrl, "lang", langCo, false);
        
            theForm.setTranslationSurveyUrl(previewUrl.toString());
            theForm.setLanguageCode(langCo);
            theForm.setSelectLanguage(langCo);
            String lastUpdated;
            long lastModified = childSurvey.getLastModified();  
            // A lastModified of zero or less shows "-". Otherwise it is formatted with the user's
            // date format.
            if(lastModified > 0) {
                DateFormat df = Utilities.getUserDateFormat(user, 0,0);
                lastUpdated = df.format(new Date(lastModified));
            } else {
                lastUpdated = "-";
            }
            theForm.setLastUpdated(lastUpdated);
        } else {
            throw new ViewException("translation.error.getTranslation", "LanguageListAction.populateLanguageListForm(): Could not view translate settings. childSurvey could not be retrieved");
        }
    }
    
    
    /**
     * Fills in the appropriate fields in the URL placeholders.
     * 
     * @param url  - URL of the translation
     * @param tkey - Translation key
     * @param langCo - Symbol representation of the language of a translation
     * @return String of the URL with filled in placeholders
     */
    private String fillUrlPlaceholders(
            String url, 
            String tkey, 
            String langCo
            ) {
        String ret = Utilities.replaceRegex(url, KEY_PLACEHOLDER_REGEX, tkey);
        return Utilities.replaceRegex(ret, LANGCO_PLACEHOLDER_REGEX, langCo);
    }

    /**
     * Saves the translation form for a language.
     * 
     * @param mapping - ActionMapping object
     * @param form - ActionForm object that stores the Language List form fields
     * @param request - HttpServletRequest object
     * @param response - HttpServletResponse object
     * @param type - Type of action
     * @return ActionForward showing the saved translation set
     */
    private ActionForward saveLanguage(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response,
            int type
            ) {
        LanguageListForm theForm = (LanguageListForm) form;
        User2 user = ActionUtil.getUser(request);
        
        // allow access to save a translation if user can manage translations
        // otherwise block access 
        if (!AccessControl.hasPluginFeatureAccess(user, 20)){
            // could throw access exception here instead
            log.info("User " + user.getUserId() + " does not have manage translation access");
            return prepareNoAccessPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        
        long surveyId = Long.parseLong(request.getParameter("surveyId"));
        theForm.setSurveyId(surveyId);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // The lock state at entry is captured before any update and passed to
        // updateTranslatedSurvey.
        boolean wasLocked = survey.isLocked();
        
        //check to see if user cannot edit or add a translated survey if main survey is locked by some else
        if (ActionUtil.isLockedForUser(user, survey)) {
            log.debug(
                    "LanguageListAction.viewEditLanguage(): " +
                    getLogStartText(user) + " is trying to edit a translated survey, " +
                    "but main survey is locked by another user. "
                    );
            return prepareSurveyLockedPage(
                    mapping, 
                    request, 
                    response, 
                    theForm
                    );
        }
        else {
            ArrayList languages = survey.getSurveyLanguages();
            ActionMessages errors = validateInput(theForm, user, languages);
          
            // If errors do not exist in the languageListForm, 
            // get or a create a child survey for the selected language
            SurveyProxy childSurvey = null;
            Invitee translator = null;
            switch(type) {
            case -3:
                // On validation errors the same page is shown again, with the action reset so the
                // next submit reaches the right view. Blank subject and message fields are
                // refilled from their hidden defaults.
                if (fieldErrorsExist(errors)) {
                    theForm.setAction("viewEditLanguage");
                    fillDefaultEmailFields(theForm);
                    populateSuperForm(mapping, theForm, request, response, -3);
                    return prepareForward(mapping, request, EDIT_LANGUAGE_SCREEN, null, errors);
                }
                else {
                    childSurvey = getTranslation(
                            theForm,
                            survey, 
                            user,
                            -3
                            );
                    translator = buildTranslator(
                            theForm,
                            childSurvey,
                            -3
                            );
                }
                break;
              
            case -2:
                if (fieldErrorsExist(errors)) {
                    theForm.setAction("viewAddLanguage");
                    fillDefaultEmailFields(theForm);
                    populateSuperForm(mapping, theForm, request, response, -2);
                    return prepareForward(mapping, request, ADD_LANGUAGE_SCREEN, null, errors);
                }
                else {
                    childSurvey = getTranslation(
                            theForm,
                            survey, 
                            user,
                            -2
                            );
                    // Only a newly created translation gets this value. Edits leave it as stored.
                    childSurvey.setTimeoutValue(-1L);
                    translator = buildTranslator(
                            theForm,  
                            childSurvey,
                            -2
                            );
                }
                break;
            }

            //create or set a validation rule (invitee) for the child survey
            childSurvey.setTranslator(translator);
            
            // set child survey translation css
            String cssFile = theForm.getTranslationCSS();
            // An empty value and the values "-1" and "-2" leave the child's current CSS unchanged.
            if(!Utilities.isNullOrEmpty(cssFile) && !cssFile.equals("-1") && !cssFile.equals("-2")) {
                childSurvey.setTranslationCSS(cssFile);
            }
            
            //save changes to the child survey
            SurveyManager2.updateTranslatedSurvey(
                    user, 
                    survey,
                    childSurvey, 
                    theForm.getSelectLanguage(), 
                    wasLocked);
            
            // The email is sent only after the child survey is saved. Its key comes from the
            // validation rules set above, so the link matches the stored translator.
            if (theForm.getEmailMessageOn()) {
                String message = theForm.getEmailMessage();
                // An empty message falls back to the hidden default text, which holds placeholders
                // that are filled on the next line.
                if(Utilities.isNullOrEmpty(message)) {
                    message = theForm.getMessageHidden();
                }
                String key = childSurvey.getTranslator().getKey();
                message = fillUrlPlaceholders(message, key, theForm.getSelectLanguage());
                // A send failure throws ViewException after the translation has already been
                // saved.
                sendTranslatorEmail(
                        user, 
                        surveyId, 
                        theForm.getTranslatorEmail(), 
                        theForm.getSubject(), 
                        message
                        );
            }
            String url = 
                Util.createUrl(
                        mapping,
                        LanguageListAction.LANGUAGE_LIST_SCREEN + "_do",
                        new String[][] {
                            { "action", "viewLanguageList" },
                            { "surveyId", surveyId + "" }
                        }
                        );
            // A redirect after save, for the same reason: a reload must not create or save the
            // translation again.
            return prepareConfirmSavedRedirect(mapping, request, url);
        }
    }
    
    /**
     * Sends an email message to the translator.
     * 
     * @param user - User2 object of the translation owner
     * @param surveyId - Id of the main survey object for the Translation object
     * @param translatorEmail - Email address of the Translator
     * @param subject - Email subject
     * @param message - Email message
     */
    private void sendTranslatorEmail(
            User2 user, 
            long surveyId, 
            String translatorEmail, 
            String subject, 
            String message
            ) {
        // Sender fallbacks: a missing name is derived from the email address, and both end as ""
        // rather than null.
        String fromEmail =
            Utilities.getSenderEmail(
                    surveyId,
                    user.getPreferences().getEmail()
                    );
        String fromName = 
            Utilities.getSenderName(
                    surveyId, 
                    user.getUserName()
                    );
        
        if (Utilities.isNullOrEmpty(fromName)) {
            fromName = Utilities.getNameFromEmail(fromEmail);
        }
        
        if (fromName == null) {
            fromName = "";
        }
        
        if (fromEmail == null) {
            fromEmail = "";
        }

        EmailManager em = new EmailManager(SystemGlobals.getCharacterEncoding());
        try {
            EmailRecipient emailRecipients = new EmailRecipient(translatorEmail);
            Email email = 
                em.createEmail(
                        fromName, 
                        fromEmail, 
                        subject, 
                        message, 
                        "text/html"
                        );
            email.addRecipient(emailRecipients);
            
            em.sendEmail(email);
            log.info("EditSurveyTextsAction.sendEmail(): email was successfully send to " + translatorEmail);
        } catch(Throwable e) {
            throw new ViewException(
                    "global.error.emailNotSent", 
                    "EditSurveyTextsAction.sendEmail()" +
                    ", Send email failed" +
                    " From: User " +  fromName + "(" + fromEmail +")" + 
                    ". To: " + translatorEmail + " :\n\r" + 
                    Utilities.getStackTraceAsString(e)
                    );
        }
    }
    
    /**
     * Fills in the appropriate email subject and content in the Languge List form
     * 
     * @param theForm - LanguageListForm object
     */
    private void fillDefaultEmailFields(LanguageListForm theForm) {
        if (Utilities.isNullOrEmpty(theForm.getEmailMessage())) {
            theForm.setEmailMessage(theForm.getMessageHidden());
        }
    
        if (Utilities.isNullOrEmpty(theForm.getSubject())) {
            theForm.setSubject(theForm.getSubjectHidden());
        }
    }
    
    /**
     * Validates the input from the edit language form for Translator's email address, 
     * and the user's email and name.
     * 
     * @param theForm - LanguageListForm object
     * @param user - User2 object who's making the translation
     * @param languages - ArrayList of languages that exist for a main survey
     * @return ActionMessages object with the validation errors found
     */
    private ActionMessages validateInput(LanguageListForm theForm, User2 user, ArrayList languages) {
        ActionMessages errors = new ActionMessages();
    
        String selectedLang = theForm.getSelectLanguage();
        String language = theForm.getLanguageCode();
    
        // The value "0" means no language was chosen. selectLanguage must not be null here because
        // trim() is called on it.
        if (selectedLang.trim().equals("0")) { // no language is selected
            log.debug("LanguageListAction.validateInput(): no language is selected");
            addFieldError(
                    errors, 
                    "translation.error.noSelectedLang", 
                    "selectLanguage"
                    );
        }
        
        // Choosing a language the survey already has is an error. The exception is when it equals
        // the form's languageCode, which lets an edit keep its own language.
        if (languages.contains(selectedLang) && !selectedLang.equals(language)) { // language already exists
            log.debug("LanguageListAction.validateInput(): language " + selectedLang + " already exists");
            addFieldError(
                    errors, 
                    "translation.error.existingLang", 
                    "selectLanguage"
                    );
        }
    
        String email = theForm.getTranslatorEmail();
        // An empty translator email is an error only when an email will be sent.
        if (theForm.getEmailMessageOn() && Utilities.isNullOrEmpty(email)) {
            addFieldError(
                    errors, 
                    "global.error.invalidEmail", 
                    "translatorEmail"
                    );
        }
        
        // A non-empty address that fails validation is an error even when no email is sent. With
        // the check above, at most one invalid-email error is added.
        if (email != null && !email.trim().equals("") && !Utilities.isValidEmail(email)) {
            log.debug("LanguageListAction.validateInput(): email is not valid"); 
            addFieldError(
                    errors, 
                    "global.error.invalidEmail", 
                    "translatorEmail"
                    );
        }

        // Sending needs a sender name or email, matching the fallbacks in sendTranslatorEmail. The
        // error is global rather than tied to a field.
        if (theForm.getEmailMessageOn()) {
            String name = user.getUserName();
            String uEmail = user.getPreferences().getEmail();
            if (Utilities.isNullOrEmpty(name) && Utilities.isNullOrEmpty(uEmail)) {
                addFieldError(
                        errors, 
                        "translation.error.missingFromEmail", 
                        null
                        );            
            }
        }   
    
        return errors;
    }
    
}
