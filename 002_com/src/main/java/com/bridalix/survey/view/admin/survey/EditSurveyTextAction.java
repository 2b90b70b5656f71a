/*
 * Serves the admin and translator screens that edit a survey's wording and its per-language
 * translations, as Struts dispatch handlers. It has three flows: a translator flow run as the
 * system user and gated by a translator key, an admin translate flow gated by permission and
 * survey access level, and an editor for the original survey's question and section texts. The
 * view handlers load the original and the translation, then populateForm builds the attribute HTML
 * and a flat list of iterator beans for the page. populateForm also records the survey's
 * last-update time on the form. The save handlers validate the posted texts first, then compare
 * that time with the stored one before writing, so a view must come before its save.
 */
package com.bridalix.survey.view.admin.survey;

import app.errors.DataAccessException;

import strings.StringTable;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.StaleDataException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyPage;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TranslatorInfo;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.admin.BaseAdminAction;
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
 * Every handler casts the ActionForm to EditSurveyTextForm, so the mapping for this action must
 * use that form class. The handlers share no instance state; everything travels through the form,
 * the request and the loaded Survey objects.
 */
public class EditSurveyTextAction extends BaseAdminAction
{
    private static final String TRANSLATE_AS_USER = "translateAsUser";
    private static final String TRANSLATE = "translate";
    private static final String EDIT_SURVEY_TEXT = "editSurveyText";
    private static final String SURVEY_LOOK_FEEL = "surveyLookFeel";
    private static final String POLL_LOOK_FEEL = "pollLookFeel";
    /**
     * Mode passed to populateSuperForm by the question and section text editor. The translate
     * screens pass -1 instead, and any other value makes populateSuperForm add only the
     * breadcrumb.
     */
    private static final int DEFAULT_MODE = 1;

    /**
     * A request that names no handler method gets the translator view, the same as view below.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        return viewTranslateAsTranslator(mapping, form, request, response);
    }

    public ActionForward view(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) 
            throws Exception
    {
        return viewTranslateAsTranslator(mapping, form, request, response);
    }

    /**
     * Order matters here: the feature check comes first, then the translator key check, and only
     * then is the survey loaded. Viewing also records translator status and saves the translation,
     * so opening the page writes data as well as reading it.
     */
    public ActionForward viewTranslateAsTranslator(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response) 
    throws Exception
    {
        if (!SystemGlobals.isFeatureEnabled(2))
        {
            return notEnabled(mapping, request, response, (AdminActionForm) form);
        }

        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        myForm.setAction(StringTable.get(462345));
        myForm.setIsSimpleLayout(true);
        
        // The translator works as the system user
        User currentUser = SystemGlobals.getSystemUser();
        // The system user carries no form language, so messages and titles use the browser
        // locale's language, unlike the admin handlers, which read it from the form.
        String userLanguage = request.getLocale().getLanguage();

        // The translator is let in only if the key sent, or already on the form, equals the key
        // stored on the translation for this survey and language.
        if (!this.checkTranslatorAccess(request, myForm, currentUser))
        {
            return accessDenied(mapping, request, response, myForm);
        }

        // A missing survey id parameter falls back to 0 here.
        long surveyId = Util.getRequestLongValue(request, StringTable.get(-21723), 0);
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        // The lock state is read before anything below touches the survey, so that saveTranslation
        // receives the state as it was found.
        boolean originalLockState = survey.isLocked();
        String languageCode = request.getParameter(StringTable.get(448880));
        if (AdminRequestHelper.isAccessDenied(currentUser, survey))
        {
            LOG.info(StringTable.get(462868) + languageCode + 
                StringTable.get(462912) + survey.getResourceName() + 
            StringTable.get(269823) + surveyId + StringTable.get(462933));
            return forward(mapping, request, StringTable.get(462946));
        }

        // The translation was already looked up inside checkTranslatorAccess; it is fetched again
        // here for use in the rest of this handler.
        Survey translation = SurveyManager.getSurveyByLanguage(currentUser, surveyId, languageCode);
        if (translation == null || translation.isDeleted())
        {
            throw new ViewException(StringTable.get(448887), 
                StringTable.get(462969) + languageCode + 
                StringTable.get(449297) + surveyId + 
                StringTable.get(450060));
        }
        
        // Only for a translation not yet marked done is the original's language code switched to
        // the target language before the save below. A finished translation leaves the original's
        // code unchanged.
        if (!translation.isTranslationDone())
        {
            survey.setLanguageCode(languageCode);						
        }
        // The key is stored on the form so that later save and cancel requests can pass
        // checkTranslatorAccess even if the key is not posted again as a parameter.
        myForm.setTranslatorKey(translation.getTranslator().getKey());
        this.setTranslationTitle(myForm, survey.getResourceName(), userLanguage, languageCode);
        populateForm(request, myForm, survey, translation, userLanguage);

        // clear is true for the translator flow. The result may be null, either in demo mode or
        // when the translator settings string did not change.
        ActionMessages messages = this.updateTranslatorStatus(currentUser, translation, 
            userLanguage, true);

        // This save persists what updateTranslatorStatus set on the translation's translator info,
        // so viewing the page writes the translator's last-used stamp and settings.
        SurveyManager.saveTranslation(currentUser, survey, translation, 
            languageCode, originalLockState);
        
        LOG.info(StringTable.get(463052) + 
            translation.getTranslator().getName() + StringTable.get(95584) +                 
            translation.getTranslator().getId() +
            StringTable.get(463064) + survey.getResourceName() + 
            StringTable.get(417351) + survey.getSurveyId() + StringTable.get(460756) +  
            translation.getVersion() + StringTable.get(402126));

        ActionForward forward = forwardWithMessages(mapping, request, StringTable.get(462335), messages, null);
        
        return forward;
    }
        
    /**
     * The admin counterpart of the translator view: it checks the current user's permission and
     * survey access level instead of a translator key, and it reads the user language from the
     * form.
     */
    public ActionForward viewTranslate(ActionMapping mapping, ActionForm form, 
        HttpServletRequest request, HttpServletResponse response) 
    throws Exception
    {
        if (!SystemGlobals.isFeatureEnabled(2))
        {
            return notEnabled(mapping, request, response, (AdminActionForm) form);
        }
        
        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        User currentUser = AdminRequestHelper.getCurrentUser(request);
        String userLanguage = myForm.getUserLanguage();

        if (!PermissionChecker.hasPermission(currentUser, 19))
        {
            LOG.info(this.getUserDisplayName(currentUser) + StringTable.get(462224));
            return accessDenied(mapping, request, response, myForm);
        }

        long surveyId = Util.getRequestLongValue(request, StringTable.get(-21723), 0);
        String langCode = request.getParameter(StringTable.get(448880));
        // Passing true lets access level 14 count as well, on top of levels 2 and 12.
        if (!this.canAccessSurvey(currentUser, surveyId, true))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462653) + surveyId +
                StringTable.get(460756) + langCode 
            );
            return accessDenied(mapping, request, response, myForm);
        }
        
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        boolean originalLockState = survey.isLocked();

        // Unlike the translator view, a denial here sends the user back to the admin area rather
        // than to a page key.
        if (AdminRequestHelper.isAccessDenied(currentUser, survey))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462701) + langCode + 
                StringTable.get(462735) + survey.getResourceName() + 
                StringTable.get(345728) + surveyId + StringTable.get(449814)
            );
            return forwardToAdmin(mapping, request, response, myForm);
        }
        
        Survey translation = SurveyManager.getSurveyByLanguage(currentUser, surveyId, langCode);
        if (translation == null || translation.isDeleted())
        {
            throw new ViewException(StringTable.get(448887), 
                StringTable.get(462756) + langCode + 
                StringTable.get(449297) + surveyId + 
                StringTable.get(450060));
        }
        
        if (!translation.isTranslationDone())
        {
            survey.setLanguageCode(langCode);						
        }
        this.setTranslationTitle(myForm, survey.getResourceName(), userLanguage, langCode);
        populateForm(request, myForm, survey, translation, userLanguage);
        
        // clear is false for the admin flow, in contrast to the translator view, which passes
        // true.
        ActionMessages messages = this.updateTranslatorStatus(currentUser, translation, 
            userLanguage, false);
        
        SurveyManager.saveTranslation(currentUser, survey, translation, 
            langCode, originalLockState);
        
        // The poll flag must be set before populateSuperForm, which uses it to choose the tab link
        // label.
        myForm.setIsPoll(survey.isPoll());
        myForm.setConfirmExit(true);
        LOG.info(this.getUserDisplayName(currentUser) + 
            StringTable.get(462827) + survey.getResourceName() + 
            StringTable.get(417351) + survey.getSurveyId() + StringTable.get(460756) +  
            translation.getVersion() + StringTable.get(402126)
        );

        // Mode -1 selects the translate-screen tab, tab link and title in populateSuperForm.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
        ActionForward forward = forwardWithMessages(mapping, request, StringTable.get(462319), messages, null);
        return forward;
    }        

    /**
     * The editor for the original survey's own texts. It makes no feature check and passes the
     * same survey as both original and translation, so the HTML and the up-to-date flags all come
     * from one survey.
     */
    public ActionForward viewEditQuestionAndSectionTexts(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        User currentUser = AdminRequestHelper.getCurrentUser(request);
        String userLanguage = myForm.getUserLanguage();

        if (!PermissionChecker.hasPermission(currentUser, 6))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462421)
            );
            return accessDenied(mapping, request, response, myForm);
        }

        long surveyId = Util.getRequestLongValue(request, StringTable.get(-21723), 0);
        // false means only access levels 2 and 12 count here; level 14 is not enough to edit the
        // original.
        if (!this.canAccessSurvey(currentUser, surveyId, false))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462472) + surveyId
            );
            return accessDenied(mapping, request, response, myForm);
        }
        
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        if (AdminRequestHelper.isAccessDenied(currentUser, survey))
        {
            LOG.info(this.getUserDisplayName(currentUser) +
                StringTable.get(462518) + survey.getResourceName() + 
                StringTable.get(417351) + surveyId + StringTable.get(462561)
            );
            return forwardToAdmin(mapping, request, response, myForm);
        }
        
        // The resource name has to be on the form before populateSuperForm, which uses it in the
        // form title.
        myForm.setResourceName(survey.getResourceName());
        myForm.setIsPoll(survey.isPoll());
        // Whether survey attribute HTML is built depends on the form's incoming action.
        // populateForm skips it only when the action equals the key string that
        // saveQuestionAndSectionTexts sets on its error path.
        this.populateForm(request, myForm, survey, survey, userLanguage);
        myForm.setConfirmExit(true);
        
        LOG.info(this.getUserDisplayName(currentUser) + 
            StringTable.get(462602) + 
            survey.getResourceName() + StringTable.get(417351) + survey.getSurveyId() +
            StringTable.get(402126)
        );

        populateSuperForm(mapping, (AdminActionForm) form, request, response, DEFAULT_MODE);

        return forward(mapping, request, StringTable.get(462191));
    }
    
    /**
     * The posted texts are validated before anything is saved. Validation errors re-render from
     * stored data through refreshTranslation, while save errors re-render the posted texts
     * instead.
     */
    public ActionForward saveTranslateAsTranslator(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) 
        throws Exception
    {
        if (!SystemGlobals.isFeatureEnabled(2))
        {
            return notEnabled(mapping, request, response, (AdminActionForm) form);
        }
        
        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        myForm.setIsSimpleLayout(true);
        User currentUser = SystemGlobals.getSystemUser();
        String userLanguage = request.getLocale().getLanguage();

        if (!this.checkTranslatorAccess(request, myForm, currentUser))
        {
            // No survey has been loaded yet, so the title is formatted with an empty survey name
            // and only the language part is filled in.
            this.setTranslationTitle(myForm, "", userLanguage, myForm.getLanguageCode());
            return accessDenied(mapping, request, response, myForm);
        }

        // Unlike the view handlers, this parses the raw parameter, so a missing or non-numeric
        // survey id ends in NumberFormatException rather than defaulting to 0.
        long surveyId = Long.parseLong(request.getParameter(StringTable.get(-21723)));
        // refreshTranslation reads the survey id from the form, so it must be set before the error
        // path below uses it.
        myForm.setSurveyId(surveyId);
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        boolean originalLockState = survey.isLocked();
        ActionMessages fromQuestionErrors = this.validateQuestionTexts(survey, request, userLanguage);

        if (hasErrors(fromQuestionErrors))
        {
            // Clearing the anchor makes the re-rendered page start at the top instead of jumping
            // to the last edited section.
            myForm.setAnchor("");
            this.setTranslationTitle(myForm, survey.getResourceName(), userLanguage, myForm.getLanguageCode());
            saveErrors(request, fromQuestionErrors);
            // Re-reads the translation and rebuilds the page beans, so the page shows the stored
            // texts together with the validation errors.
            refreshTranslation(request, myForm, currentUser, survey, userLanguage);
            return forward(mapping, request, StringTable.get(462335));
        }

        ActionMessages saveErrors = this.saveTranslationTexts(request, myForm, survey, 
            currentUser, originalLockState);
        if (hasErrors(saveErrors))
        {
            // After a failed save, the posted texts are kept on the form and the unsuccessful-save
            // flag is set. The page is not rebuilt from the database in this case.
            myForm.setSaveTexts(ConnectionFactory2.getSaveTexts(request, userLanguage));
            myForm.setIsUnsuccessfulSave(true);
            this.setTranslationTitle(myForm, survey.getResourceName(), userLanguage, myForm.getLanguageCode());
            return forwardWithMessages(mapping, request, StringTable.get(462335), saveErrors, null);
        }
        
        if (myForm.getSaveAndReturn())
        {
            // The redirect back to the view carries the survey id, language code, translator key
            // and anchor. Without the key pair, the next view would rely on the form still holding
            // the key when checkTranslatorAccess runs.
            String[][] pairs = new String[][] {
                {StringTable.get(263704), StringTable.get(462345)},
                {StringTable.get(-21723), "" + surveyId},
                {StringTable.get(448880), myForm.getLanguageCode()},
                {StringTable.get(449209), myForm.getTranslatorKey()},
                {StringTable.get(428700), myForm.getAnchor()}};
            
            return forwardWithParams(mapping, request, StringTable.get(462371), pairs);
        }
        else
        {
            return forwardPageKey(mapping, request, StringTable.get(462036), StringTable.get(462384));
        }
    }

    /**
     * The form and current user are read before the feature check. Only after both the permission
     * check and the access-level check, with level 14 allowed, is the survey loaded and the posted
     * texts validated.
     */
    public ActionForward saveTranslate(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) 
        throws Exception
    {
        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        User currentUser = AdminRequestHelper.getCurrentUser(request);
        String userLanguage = myForm.getUserLanguage();

        if (!SystemGlobals.isFeatureEnabled(2))
        {
            return notEnabled(mapping, request, response, (AdminActionForm) form);
        }

        if (!PermissionChecker.hasPermission(currentUser, 19))
        {
            LOG.info(this.getUserDisplayName(currentUser) + StringTable.get(462224));
            return accessDenied(mapping, request, response, myForm);
        }
        
        long surveyId = Util.getRequestLongValue(request, StringTable.get(-21723), 0);
        if (!this.canAccessSurvey(currentUser, surveyId, true))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462263) + surveyId
            );
            return accessDenied(mapping, request, response, myForm);
        }
        
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        boolean originalLockState = survey.isLocked();
        ActionMessages fromQuestionErrors = this.validateQuestionTexts(survey, request, userLanguage);
        
        if (hasErrors(fromQuestionErrors))
        {
        	myForm.setAnchor("");
            this.setTranslationTitle(myForm, survey.getResourceName(), userLanguage, myForm.getLanguageCode());
            // This action value differs from the one populateForm tests for, so the re-rendered
            // page still includes the survey attribute HTML.
            myForm.setAction(StringTable.get(462305));
            saveErrors(request, fromQuestionErrors);
            refreshTranslation(request, myForm, currentUser, survey, userLanguage);
            populateSuperForm(mapping, myForm, request, response, -1);
            return forward(mapping, request, StringTable.get(462319));
        }

        ActionMessages saveErrors = this.saveTranslationTexts(request, myForm, survey, 
            currentUser, originalLockState);
        if (hasErrors(saveErrors))
        {
            myForm.setSaveTexts(ConnectionFactory2.getSaveTexts(request, userLanguage));
            myForm.setIsUnsuccessfulSave(true);
            populateSuperForm(mapping, myForm, request, response, -1);
            return forwardWithMessages(mapping, request, StringTable.get(462319), saveErrors, null);
        }
        
        if (myForm.getSaveAndReturn())
        {
            // There is no translator key pair here, because this flow identifies the user through
            // AdminRequestHelper rather than through a key.
            String[][] pairs = new String[][] {
                {StringTable.get(263704), StringTable.get(462305)},
                {StringTable.get(-21723), "" + surveyId},
                {StringTable.get(448880), myForm.getLanguageCode()},
                {StringTable.get(428700), myForm.getAnchor()}};
            
            return forwardWithParams(mapping, request, StringTable.get(462206), pairs);
        }
        else
        {
            String[][] pairs = new String[][] {
                {StringTable.get(263704), StringTable.get(421735)},
                {StringTable.get(-21723), "" + surveyId}};
            
            return forwardUrl(mapping, request, Util.createUrl(mapping, StringTable.get(421719), pairs));
        }
    }

    /**
     * Saves edits to the original survey. The required-parameter errors and the question text
     * errors are merged into one set, and any error stops the save before staleness or access is
     * checked.
     */
    public ActionForward saveQuestionAndSectionTexts(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        long surveyId = Util.getRequestLongValue(request, StringTable.get(-21723), 0);
        User currentUser = AdminRequestHelper.getCurrentUser(request);
        String userLanguage = myForm.getUserLanguage();

        if (!PermissionChecker.hasPermission(currentUser, 6))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462094)
            );
            return accessDenied(mapping, request, response, myForm);
        }
        if (!this.canAccessSurvey(currentUser, surveyId, false))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(462138) + surveyId
            );
            return accessDenied(mapping, request, response, myForm);
        }

        // Every posted parameter outside the super form fields must be non-empty; each empty one
        // adds a field error under its own name.
        ActionMessages errors = this.checkRequiredParameters(request);
        Survey survey = SurveyManager.getSurvey(currentUser, surveyId);
        boolean originalLockState = survey.isLocked();
        ActionMessages fromQuestionErrors = this.validateQuestionTexts(survey, request, userLanguage);
        errors.add(fromQuestionErrors);
        if (hasErrors(errors))
        {
        	myForm.setAnchor("");
            myForm.setResourceName(survey.getResourceName());
            // Setting this action makes populateForm skip the survey attribute HTML, which the
            // question and section editor does not show.
            myForm.setAction(StringTable.get(461115));
            saveErrors(request, errors);
            // The survey is passed as both original and translation, matching
            // viewEditQuestionAndSectionTexts.
            this.populateForm(request, myForm, survey, survey, userLanguage);
            this.populateSuperForm(mapping, myForm, request, response, DEFAULT_MODE);
            return forward(mapping, request, StringTable.get(462191));
        }

        ActionMessages anchorErrors = this.saveSurveyTexts(request, myForm, survey, 
            currentUser, originalLockState);
        // These are the errors from saveSurveyTexts: a stale timestamp, denied access or a
        // StaleDataException during the save.
        if (hasErrors(anchorErrors))
        {
        	myForm.setAnchor("");
            myForm.setSaveTexts(ConnectionFactory2.getSaveTexts(request, userLanguage));
            myForm.setIsUnsuccessfulSave(true);
            this.populateSuperForm(mapping, myForm, request, response, DEFAULT_MODE);
            return forwardWithMessages(mapping, request, StringTable.get(462191), anchorErrors, null);
        }
        
        String url;
        if (myForm.getSaveAndReturn())
        {
            String[][] pairs = new String[][] {
                {StringTable.get(263704), StringTable.get(461115)},
                {StringTable.get(-21723), "" + surveyId},
                {StringTable.get(428700), myForm.getAnchor()}};
            return forwardWithParams(mapping, request, StringTable.get(462206), pairs);
        }
        else
        {
            // Polls and surveys go to the same path key but with different action values in the
            // URL.
            if (survey.isPoll())
            {
                String[][] pairs = new String[][] {
                    {StringTable.get(263704), StringTable.get(433049)},
                    {StringTable.get(-21723), "" + surveyId}};
                url = Util.createUrl(mapping, StringTable.get(420479), pairs);
            }
            else
            {
                String[][] pairs = new String[][] {
                    {StringTable.get(263704), StringTable.get(420497)},
                    {StringTable.get(-21723), "" + surveyId}};
                url = Util.createUrl(mapping, StringTable.get(420479), pairs);
            }
            return forwardUrl(mapping, request, url);
        }
    }
        
    /**
     * Cancelling saves nothing. It still requires a valid translator key before forwarding, and a
     * failed check gets a title with an empty survey name, as in saveTranslateAsTranslator.
     */
    public ActionForward cancelTranslateAsTranslator(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
    	EditSurveyTextForm myForm = (EditSurveyTextForm) form;
    	myForm.setIsSimpleLayout(true);
        // The translator works as the system user
        User currentUser = SystemGlobals.getSystemUser();
        String userLanguage = request.getLocale().getLanguage();

        if (!this.checkTranslatorAccess(request, myForm, currentUser))
        {
            this.setTranslationTitle(myForm, "", userLanguage, myForm.getLanguageCode());
            return accessDenied(mapping, request, response, myForm);
        }

    	
        return forwardPageKey(mapping, request, StringTable.get(462036), StringTable.get(462051)); 
    }
    
    /**
     * The breadcrumb is always added. Mode 1 (DEFAULT_MODE) and mode -1 each add a tab link whose
     * label depends on the poll flag, plus a tab and a form title; any other mode adds nothing
     * more.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, 
            HttpServletRequest request, HttpServletResponse response, int mode) 
        throws Exception
    {
        EditSurveyTextForm myForm = (EditSurveyTextForm) form;
        // The survey id comes from the form, so the handlers must have set it, through
        // populateForm or setSurveyId, before calling this method.
        addBreadcrumb(mapping, form, request, myForm.getSurveyId());
        switch (mode)
        {
            case DEFAULT_MODE:
                String[][] pairs = new String[][] {
                    {StringTable.get(-21723), myForm.getSurveyId() + ""}};
                addTabLink(mapping, form, request, (myForm.getIsPoll() ? StringTable.get(461972) :
                    StringTable.get(461985)), pairs);
                addTabPair(mapping, form, request, myForm.getSurveyId(), 2, 2);
                setFormTitle(form, StringTable.get(432531), StringTable.get(462000), 
                    myForm.getResourceName());
                break;
            case -1:
                pairs = new String[][] {
                    {StringTable.get(-21723), myForm.getSurveyId() + ""}};
                addTabLink(mapping, form, request, (myForm.getIsPoll() ? StringTable.get(449470) :
                    StringTable.get(449487)), pairs);
                addTab(mapping, form, request, myForm.getSurveyId(), 7);
                setFormTitle(form, StringTable.get(449557), StringTable.get(449534), 
                    myForm.getResourceName());
                break;
        }
    }
    
    // Checks the translator key from the request or form against the translation's translator
    private boolean checkTranslatorAccess(HttpServletRequest request, EditSurveyTextForm myForm, 
            User currentUser) throws ViewException
    {
        boolean isGranted = false;
        // The request parameter wins; the form's value is used only when the parameter is absent.
        // A null result from both denies access without throwing.
        String languageCode = Util.getRequestStringValue(request, StringTable.get(448880), 
            myForm.getLanguageCode());
        if (languageCode == null)
        {
            LOG.info(StringTable.get(461387));
            return false;
        }
        // With no survey id parameter, the form's id is used in string form; for example, a form
        // id of 0 gives "0" and a lookup for survey 0.
        long surveyId = Long.parseLong(Util.getRequestStringValue(request, StringTable.get(-21723), 
            myForm.getSurveyId() + ""));
        
        Survey translation = null;
        // Any exception from the lookup is turned into a ViewException, so a lookup failure
        // surfaces as a view error rather than as a plain denial.
        try
        {
            translation = SurveyManager.getSurveyByLanguage(currentUser, surveyId, languageCode);
        }
        catch (Exception se)
        {
            throw new ViewException(StringTable.get(448887), 
                StringTable.get(461497) + surveyId + 
                StringTable.get(461589) + languageCode + StringTable.get(224459)
            );
        }
        String userKey = Util.getRequestStringValue(request, StringTable.get(449209), 
            myForm.getTranslatorKey());
        // A missing key is logged and treated as a denial, not as an error.
        if (userKey == null)
        {
            LOG.info(StringTable.get(461609));
            return false;
        }
        
        // A missing or deleted translation throws a ViewException instead of returning false, so
        // callers never reach accessDenied in that case.
        if (translation != null && !translation.isDeleted())
        {
            TranslatorInfo ti = translation.getTranslator();
            // The key must match exactly, including case, because String.equals is used.
            isGranted = userKey.equals(ti.getKey());
            if (isGranted)
            {
                LOG.info(StringTable.get(461763) + ti.getName() + 
                    StringTable.get(461822) + surveyId + 
                    StringTable.get(460756) + languageCode
                );
            }
            else
            {
                LOG.info(StringTable.get(461858));
                return false;
            }
        }
        else
        {
            throw new ViewException(StringTable.get(448887), 
                StringTable.get(461497) + surveyId + 
                StringTable.get(461589) + languageCode + 
                StringTable.get(461720)
            );
        }
        // Only the matching-key branch reaches this line, so the value returned here is always
        // true.
        return isGranted;
    }
    
    private ActionMessages checkRequiredParameters(HttpServletRequest request)
    {
        ActionMessages errors = new ActionMessages();
        
        // Every request parameter that is not a super form field must have a value
        ArrayList superFormFields = ConnectionFactory2.getSuperFormFields();
        
        Enumeration<?> parms = request.getParameterNames();
        while (parms.hasMoreElements())
        {
            // Appending an empty string turns the enumeration element into a String without a
            // cast.
            String parm = parms.nextElement() + "";
            if (!superFormFields.contains(parm))
            {
                String value = request.getParameter(parm);
                if (Utilities.isNullOrEmpty(value))
                {
                    addFieldError(errors, StringTable.get(461354), parm);
                }
            }
        }
        return errors;
    }
    
    /**
     * Section titles and question ranges come from the original. Only the up-to-date flag comes
     * from the translation. Sections are paired by position, and a section missing from the
     * translation is not up to date.
     */
    private ArrayList buildSections(Survey original, Survey translation)
    {
        // The loop is bounded by the original's section count, not by the translation's list size,
        // so the original's sections decide how many beans are built.
        int sectionCount = original.getSectionCount();
        ArrayList<SectionBean> sections = new ArrayList<SectionBean>();
        
        ArrayList<SurveyPage> origSections = original.getSectionList();
        ArrayList<SurveyPage> transSections = translation.getSectionList();
        // A size mismatch is only logged. Processing continues, and any sections the translation
        // lacks are handled per index below.
        if (origSections.size() != transSections.size())
        {
            LOG.warn(StringTable.get(461275) + original.getSurveyId() + 
                StringTable.get(95584) + origSections.size() +
                StringTable.get(458015) + translation.getSurveyId() + StringTable.get(95584) + 
                transSections.size() + StringTable.get(461349)
            );
        }
        for (int i = 0; i < sectionCount; i++)
        {
            SurveyPage origSection = origSections.get(i);
            // Example: an original with 3 sections and a translation with 2 gives a null for index
            // 2, so the third bean is marked not up to date.
            SurveyPage transSection = (i < transSections.size()) ? transSections.get(i) : null;
            SectionBean bean = new SectionBean();
            bean.setTitle(origSection.getTitle());
            bean.setFromQuestion(origSection.getFromQuestion());
            bean.setToQuestion(origSection.getToQuestion());
            bean.setIsUpToDate(transSection != null && transSection.isUpToDate());
            
            sections.add(bean);
        }
        return sections;
    }
    
    /**
     * Questions are numbered from 1 but the array is 0-based, so flag i belongs to question i+1.
     * For 3 questions, flags 0 to 2 come from the translation's questions 1 to 3.
     */
    private boolean[] buildUpToDateFlags(Survey original, Survey translation)  
        throws DataAccessException
    {
        int questionCount = original.getQuestionCount();
        boolean[] upToDate = new boolean[questionCount];
        for (int i = 0; i < questionCount; i++)
        {
            Question question = translation.getQuestion(i + 1);
            // A question's up-to-date flag is taken from the translated question's isValid result.
            upToDate[i] = question.isValid();        
        }
        return upToDate;
    }
    
    /**
     * Builds one HTML string per question, pairing original and translated questions by the same
     * 1-based number. Entry j holds question j+1, the index scheme buildIteratorBeans relies on.
     */
    private ArrayList buildQuestionHtml(HttpServletRequest request, Survey original, 
        Survey translation, String userLanguage) throws DataAccessException, ViewException
    {
        int questionCount = original.getQuestionCount();
        ArrayList<String> html = new ArrayList<String>(questionCount);
        for (int i = 0; i < questionCount; i++)
        {
            Question origQ = original.getQuestion(i + 1);
            Question translatedQ = translation.getQuestion(i + 1);
            html.add(BinaryOutput.getQuestionHtml(origQ, translatedQ, 
                i + 1, userLanguage, request).toString());
        }
        return html;
    }
    
    /**
     * Flattens the survey into the ordered bean list the page iterates over. Per section it adds:
     * start, title, one bean per section text, an end-text marker if there are texts, two beans
     * per question, then end.
     */
    private ArrayList buildIteratorBeans(HttpServletRequest request, Survey original, 
            Survey translation, String userLanguage) 
        throws ViewException, DataAccessException
    {
        // All five inputs are built up front and indexed by section or question position; the loop
        // below relies on them having matching sizes.
        ArrayList<SectionBean> sections = buildSections(original, translation);
        ArrayList sectionTitleHtml = BinaryOutput.getSectionTitles(original, translation, userLanguage, request);
        ArrayList sectionHtml = BinaryOutput.getSectionTexts(original, translation, userLanguage, request);
        ArrayList questionHtml = this.buildQuestionHtml(request, original, translation, userLanguage);
        boolean[] questionUpToDateFlag = buildUpToDateFlags(original, translation);

        ArrayList<EditSurveyTextIteratorBean> iterBeans = new ArrayList<EditSurveyTextIteratorBean>();
        for (int i = 0; i < sections.size(); i++)
        {
            SectionBean section = sections.get(i);
            // Section texts come as one inner list per section, and section titles as one string
            // per section, both indexed like the sections list.
            ArrayList sectionHtmlArray = (ArrayList) sectionHtml.get(i);
            String sectionTitle = (String) sectionTitleHtml.get(i);

            // Add the start section
            EditSurveyTextIteratorBean iterBean = new EditSurveyTextIteratorBean();
            iterBean.setIsNewSection(true);
            iterBean.setIsUpToDate(section.getIsUpToDate());
            iterBean.setSectionNo(i + 1);
            // A section with no texts and a null or empty title is marked empty on its start bean;
            // its title bean is still added.
            if (sectionHtmlArray.size() <= 0 && Utilities.isNullOrEmpty(sectionTitle))
            {
                iterBean.setIsEmpty(true);
            }
            // The start, end-text and end beans all share this anchor, so the save-and-return
            // anchor can point back to the section.
            String sectionAnchor = AdminRequestHelper.createSectionAnchor(i + 1);
            iterBean.setAnchor(sectionAnchor);
            iterBeans.add(iterBean);
            
            // Add the section title
            iterBean = new EditSurveyTextIteratorBean();
            iterBean.setIsSectionTitleHtml(true);
            iterBean.setHtml(sectionTitle);
            iterBeans.add(iterBean);
            
            // Add any section text
            for (int j = 0; j < sectionHtmlArray.size(); j++)
            {
                iterBean = new EditSurveyTextIteratorBean();
                iterBean.setIsSectionTextHtml(true);
                iterBean.setHtml((String) sectionHtmlArray.get(j));
                iterBeans.add(iterBean);
            }
            // The end-text marker appears only when at least one section text bean came before it.
            if (sectionHtmlArray.size() > 0)
            {
                iterBean = new EditSurveyTextIteratorBean();
                iterBean.setIsEndSectionText(true);
                iterBean.setAnchor(sectionAnchor);
                iterBeans.add(iterBean);
            }
            int fromQuestion = section.getFromQuestion(); 
            int toQuestion = section.getToQuestion(); 
            
            // Add any questions and question text
            for (int j = fromQuestion - 1; j < toQuestion; j++)
            {
                iterBean = new EditSurveyTextIteratorBean();
                iterBean.setIsNewQuestion(true);
                // j is already 0-based here, so it indexes the flags and HTML lists directly,
                // while the question number shown is j+1.
                iterBean.setIsUpToDate(questionUpToDateFlag[j]);
                iterBean.setQuestionNo(j + 1);
                String questionAnchor = AdminRequestHelper.createQuestionAnchor(j + 1);
                iterBean.setAnchor(questionAnchor);
                iterBeans.add(iterBean);
                
                iterBean = new EditSurveyTextIteratorBean();
                iterBean.setIsQuestionHtml(true);
                iterBean.setHtml((String) questionHtml.get(j));
                iterBean.setQuestionNo(j + 1);
                iterBean.setAnchor(questionAnchor);
                iterBeans.add(iterBean);
            }
            // Add the end section
            iterBean = new EditSurveyTextIteratorBean();
            iterBean.setIsEndSection(true);
            iterBean.setAnchor(sectionAnchor);
            iterBeans.add(iterBean);
        }
        
        // Creating dummy entries for survey/poll if there are no questions
        if (original.getQuestionCount() == 0)
        {
            EditSurveyTextIteratorBean iterBean = new EditSurveyTextIteratorBean();
            iterBean.setHtml(Utilities.formatText(((original.isPoll()) ? 
                StringTable.get(461232) : StringTable.get(461256)),
                userLanguage));
            iterBean.setIsSectionTextHtml(true);
            iterBean.setIsNewSection(true);
            iterBean.setIsEndSection(true);
            iterBean.setIsEmpty(true);
            iterBeans.add(iterBean);
        }
        
        return iterBeans;
    }
        
    // Access levels 2 and 12 are enough; level 14 counts only when translating
    private boolean canAccessSurvey(User currentUser, long surveyId, boolean isTranslate) 
            throws AccessDeniedException, DataAccessException
    {        
        // Checks stop at the first level that grants access, so level 12 is checked only if 2
        // fails, and level 14 only if both fail in translate mode.
        boolean isGranted = hasSurveyAccess(currentUser, surveyId, 2);
        if (isGranted == false)
        {
            isGranted = hasSurveyAccess(currentUser, surveyId, 12);
        }
        if (isGranted == false && isTranslate)
        {
            isGranted = hasSurveyAccess(currentUser, surveyId, 14);
        }
        
        return isGranted;  
    }

    private void refreshTranslation(HttpServletRequest request, EditSurveyTextForm myForm, 
            User currentUser, Survey survey, String userLanguage)
    throws DataAccessException, ViewException
    {
        // Reload the translation and fill the form again
        String languageCode = myForm.getLanguageCode();
        // Both the language code and the survey id come from the form, so the caller must have set
        // them; saveTranslateAsTranslator sets the survey id just before this can run.
        long surveyId = myForm.getSurveyId();
        Survey translation = SurveyManager.getSurveyByLanguage(currentUser, surveyId, languageCode);
        // The same missing-or-deleted rule applies as in the view handlers and raises the same
        // kind of ViewException.
        if (translation == null || translation.isDeleted())
        {
            throw new ViewException(StringTable.get(448887), 
                StringTable.get(461147) + languageCode + 
                StringTable.get(449297) + surveyId + StringTable.get(450060));
        }
        this.populateForm(request, myForm, survey, translation, userLanguage);
    }

    private void populateForm(HttpServletRequest request, EditSurveyTextForm myForm, 
        Survey original, Survey translation, String userLanguage) throws DataAccessException, ViewException 
    {
    	// A language code in the request replaces the form's value; otherwise the form keeps its
    	// current one.
    	myForm.setLanguageCode(Util.getRequestStringValue(request, StringTable.get(448880), myForm.getLanguageCode()));
        myForm.setSurveyId(original.getSurveyId());
        StringBuffer html = new StringBuffer();
        // Example: saveQuestionAndSectionTexts sets the action to this key string on its error
        // path, so the attribute HTML and its up-to-date flag are skipped. saveTranslate sets a
        // different key string, so they are built.
        if (!myForm.getAction().equals(StringTable.get(461115)))
        {
            html = BinaryOutput.getSurveyAttributesHtml(original, translation, userLanguage, request);
            myForm.setSurveyAttributesHtml(html.toString());
            myForm.setIsAttributesUpToDate(translation.isAttributesUpToDate());
        }
        ArrayList<EditSurveyTextIteratorBean> beans = this.buildIteratorBeans(request, 
            original, translation, userLanguage);
        myForm.setIteratorBeans(beans);
        // This is the timestamp the save methods later compare, through
        // ConnectionFactory2.isStale, with the survey's stored last-update time; it is always
        // taken from the original, even on the translation screens.
        myForm.setLastUpdateTimestamp(original.getLastUpdated());
    }

    /**
     * Checks in order: the form's timestamp against the original's, then survey access, then the
     * translation's lock for the system user; then refresh, apply the posted texts and save. Each
     * failure returns one error and skips the save.
     */
    private ActionMessages saveTranslationTexts(HttpServletRequest request, EditSurveyTextForm myForm, 
        Survey original, User currentUser, boolean originalLockState)
    throws DataAccessException, AccessDeniedException, SurveyException
    {
        ActionMessages errors = new ActionMessages();
        long surveyId = original.getSurveyId();
        String languageCode = myForm.getLanguageCode();
        
        // The timestamp was recorded from the original by populateForm, so a change to the
        // original since the page was rendered blocks this save.
        if (ConnectionFactory2.isStale(myForm.getLastUpdateTimestamp(), original.getLastUpdated()))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(460714) + 
                surveyId + StringTable.get(460756) + languageCode + 
                StringTable.get(460768)
            );
            addError(errors, StringTable.get(401345), 
                StringTable.get(460795), (Object[]) null);
            return errors;
        }
        if (AdminRequestHelper.isAccessDenied(currentUser, original))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(460714) + 
                surveyId + StringTable.get(460756) +
                languageCode + StringTable.get(460834)
            );
            addError(errors, StringTable.get(401345), 
                StringTable.get(460859), (Object[]) null);
            return errors;
        }
        
        boolean isStale = false;
        try
        {
            Survey translation = SurveyManager.getSurveyByLanguage(currentUser, surveyId, languageCode);
            // When the current user is the system user, as in the translator flow, a locked
            // translation is treated as stale and nothing is saved.
            if ((currentUser.getUserId() == SystemGlobals.getSystemUser().getUserId()) && translation.isLocked())
            {
                isStale = true;
            }
            if (isStale == false)
            {
                // Refreshing before applying the request texts means the posted texts are written
                // onto the latest stored translation.
                translation.refresh();
                // Modify and save the translated survey
                TranslatorInfo ti = translation.getTranslator();
                if (ti == null)
                {
                    ti = new TranslatorInfo();
                }
                // Setting last-used to -1 on save means the next updateTranslatorStatus will not
                // add its last-used warning for this translator.
                ti.setLastUsed(-1L);
                translation.setTranslator(ti);
                ConnectionFactory2.applyRequestTexts(translation, request);
                translation.setLastUpdated(Clock.now());
                // Only the translation's last-update time is changed here; the original's stays as
                // it was, so later staleness checks against the original are not affected by this
                // save.
                SurveyManager.saveTranslation(currentUser, original, translation, languageCode, originalLockState);
            } 
        }
        catch (StaleDataException me)
        {
            isStale = true;
        }
        if (isStale)
        {
            LOG.debug(StringTable.get(460897) + this.getUserDisplayName(currentUser) + 
                StringTable.get(460937) + original.getResourceName() +
                StringTable.get(417351) + original.getSurveyId() + StringTable.get(460756) + 
                languageCode + StringTable.get(460981)
            );
            addError(errors, StringTable.get(401345), 
                StringTable.get(461040), (Object[]) null);
            return errors;
        }

        LOG.info(this.getUserDisplayName(currentUser) + StringTable.get(461080) + 
            original.getResourceName() + StringTable.get(417351) + original.getSurveyId() +
            StringTable.get(460756) + languageCode + StringTable.get(402126)
        );
        return errors;
    }
    
    /**
     * Like saveTranslationTexts, but it writes the posted texts onto the original survey itself
     * and saves it with saveSurvey.
     */
    private ActionMessages saveSurveyTexts(HttpServletRequest request, EditSurveyTextForm myForm, 
        Survey original, User currentUser, boolean originalLockState)
    throws DataAccessException, AccessDeniedException, SurveyException
    {
        ActionMessages errors = new ActionMessages();
        long surveyId = original.getSurveyId();
        if (ConnectionFactory2.isStale(myForm.getLastUpdateTimestamp(), original.getLastUpdated()))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(460292) + 
                original.getResourceName() + StringTable.get(417351) + 
                surveyId + StringTable.get(460335)
            );
            addError(errors, StringTable.get(401345), 
                StringTable.get(460363), (Object[]) null);
            return errors;
        }
        if (AdminRequestHelper.isAccessDenied(currentUser, original))
        {
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(460292) + 
                original.getResourceName() + StringTable.get(417351) + 
                surveyId + StringTable.get(460410)
            );
            addError(errors, StringTable.get(401345), 
                StringTable.get(460436), (Object[]) null);
            return errors;
        }

        boolean isStale = false;
        try
        {
            original.refresh();
            ConnectionFactory2.applyRequestTextsToSurvey(original, request);
            original.setLastUpdated(Clock.now());
            SurveyManager.saveSurvey(currentUser, original);
            // The lock is released only if the survey was unlocked when the handler loaded it, so
            // a lock that existed before the request is left in place.
            if (originalLockState == false)
            {
                original.releaseLock();
            }
            LOG.info(this.getUserDisplayName(currentUser) + 
                StringTable.get(440586) + 
                original.getResourceName() + StringTable.get(417351) + surveyId + 
                StringTable.get(343201)
            );
        }
        catch (StaleDataException me)
        {
            isStale = true;
        }
        if (isStale)
        {
            LOG.debug(StringTable.get(460482) + this.getUserDisplayName(currentUser) + 
                StringTable.get(460534) +
                original.getResourceName() + StringTable.get(417351) + surveyId + 
                StringTable.get(460578)
            );
            addError(errors, StringTable.get(401345), 
                StringTable.get(460631), (Object[]) null);
            return errors;
        }
        LOG.info(this.getUserDisplayName(currentUser) + 
            StringTable.get(460679) + 
            original.getResourceName() + StringTable.get(417351) + surveyId + 
            StringTable.get(343201)
        );
        return errors;
    }
    
    /**
     * The title is a formatted message with two arguments: the original survey's name and the
     * target language's display name in the user's language.
     */
    private void setTranslationTitle(EditSurveyTextForm myForm, String originalSurveyName, 
            String userLanguage, String languageCode)
    {
        String[] args = new String[] {
            originalSurveyName, Util.getLanguageDisplayName(languageCode, userLanguage)};
        myForm.setResourceName(Utilities.formatMessage(StringTable.get(460258), 
                args, userLanguage));
    }

    /**
     * In demo mode it returns null and touches nothing. Otherwise it refreshes the translation,
     * adds a warning if last-used is not -1, stamps last-used with the current time, and rebuilds
     * the settings string.
     */
    private ActionMessages updateTranslatorStatus(User currentUser, Survey translation, String userLanguage, 
    		boolean clear)   
    throws StaleDataException, AccessDeniedException
    {
        ActionMessages messages = null;
        
        if (SystemGlobals.isDemoMode())
        {
           return messages;
        }

        messages = new ActionMessages();        
        translation.refresh();
        TranslatorInfo info = translation.getTranslator();
        // A value other than -1 means the last session ended without a save; saveTranslationTexts
        // resets it to -1.
        if (info.getLastUsed() != -1L)
        {
            String[] args = ConnectionFactory2.getDropdownLabels(currentUser, info, userLanguage);
            addError(messages, StringTable.get(401345), 
                    StringTable.get(460130), args);
        }
        
        info.setLastUsed(Clock.now());
        String status = ConnectionFactory2.buildDropdownSettings(currentUser, info, clear, userLanguage);
        // When the rebuilt settings equal the stored ones, null is returned, which drops any
        // last-used warning added above. setTranslator is then not called.
        if (status.equals(info.getSettings()))
        {
            messages = null;
        }
        else
        {
            info.setSettings(status);
            translation.setTranslator(info);
            LOG.debug(StringTable.get(460168));
        }
        return messages;
    }
    
    /**
     * Collects all text errors without saving anything. ConnectionFactory2.validateTexts adds its
     * errors first; then, for each question, the main text is checked for piping and every
     * dropdown item field for HTML characters and the piping end marker.
     */
    private ActionMessages validateQuestionTexts(Survey survey, HttpServletRequest request,
        String userLanguage) 
    throws Exception
    {
        ActionMessages messages = new ActionMessages();
        String param = null;
        ConnectionFactory2.validateTexts(messages, survey, request, userLanguage);

        for (int questionNo = 1; questionNo <= survey.getQuestionCount(); questionNo++)
        {
            Question q = survey.getQuestion(questionNo);
            
            // Check piping in the question text field
            String textFieldName = BinaryOutput.getFieldName(questionNo);
            param = request.getParameter(textFieldName);
            // A blank or missing question text is skipped, so only a non-blank text is checked for
            // matching piping.
            if (param != null && !param.trim().equals(""))
            {
                if (!q.pipingMatches(param.trim()))
                {
                    addFieldErrorWithArg(messages, StringTable.get(450574), 
                        questionNo + "", textFieldName);
                }
            }
            
            // Now check the cell texts for dropdowns and all texts for piping and HTML
            ArrayList<String> textFieldNames = new ArrayList<String>();
            
            // Add in dropdown values for MatrixQuestion and DropdownQuestion first
            switch (q.getType())
            {
            // Type 4 is cast to MatrixQuestion; only cells of type 2 contribute dropdown item
            // fields. Each item gets a field name built from the question number, the cell's inner
            // and outer indexes and a 1-based item number.
            case 4:
                MatrixQuestion mq = (MatrixQuestion) q;
                QuestionMatrixCell[][] cells = mq.getCells();
                for (int i = 0; i < cells.length; i++)
                {
                    QuestionMatrixCell[] row = cells[i];
                    for (int j = 0; j < row.length; j++)
                    {
                        QuestionMatrixCell cell = cells[i][j];
                        if (cell != null && (cell.getType() == 2))
                        {
                            Dropdown dropdown = cell.getDropdown();
                            for (int k = 0; k < dropdown.getDropdownItems().size(); k++)
                            {
                                textFieldNames.add(BinaryOutput.getCellKey(questionNo, j, i, 0, 
                                        2, k + 1));
                            }
                        }
                    }
                }
                break;
            // Type 5 is cast to DropdownQuestion. Example: a dropdown with 3 items adds three
            // field names, with item numbers 1 to 3.
            case 5:
                DropdownQuestion dq = (DropdownQuestion) q;
                Dropdown dropdown = dq.getDropdown();
                for (int i = 0; i < dropdown.getDropdownItems().size(); i++)
                {
                    textFieldNames.add(BinaryOutput.getCellKey(questionNo, 0, 0, 0, 
                        3, i + 1));
                }
                break;
            default:
                break;
            }
            // Add in all possible tag dropdown fields
            if (q.getFieldsSize() > 0)
            {
                ArrayList<QuestionTagField> fields = q.getFields();
                for (int i = 0; i < q.getFieldsSize(); i++)
                {
                    QuestionTagField field = (QuestionTagField) fields.get(i);
                    if (field.getTagFieldType() == 1)
                    {
                        Dropdown dropdown = field.getDropdown();
                        for (int j = 0; j < dropdown.getDropdownItems().size(); j++)
                        {
                            textFieldNames.add(BinaryOutput.getCellKey(questionNo, 0, 0, i, 
                                1, j + 1));
                        }
                    }
                }
            }
            // Now do the checks on each created textFieldName
            for (int i = 0; i < textFieldNames.size(); i++)
            {
                String fieldName = (String) textFieldNames.get(i);
                param = request.getParameter(fieldName);
                if (Util.containsHtmlCharacters(param))
                {
                    addFieldErrorWithArg(messages, StringTable.get(450607), 
                        "" + questionNo, fieldName);
                }
                if (param.indexOf(SystemGlobals.getPipingEndMarker()) > 0)
                {
                    addFieldErrorWithArg(messages, StringTable.get(450655), 
                        "" + questionNo, fieldName);
                }
            }
        }
        return messages;
    }
    
}
