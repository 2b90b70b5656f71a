/*
 * Handles the admin screens that list, add, edit and delete translated copies of a survey, along
 * with a bulk refresh action. execute gates requests on a license level and on the user managing
 * the survey under one of three object rights. It records a poll flag on the form and then lets
 * the dispatch base class route the request to a named method. The view methods fill the
 * LanguageListForm and forward to a page. addLanguage and editLanguage share saveLanguage, which
 * validates the form, loads or creates the translation, attaches a translator record, links it and
 * optionally mails the translator. populateSuperForm builds navigation, breadcrumbs and headers
 * from an entry-point code of -1, -2 or -3.
 */
package com.bridalix.survey.view.admin.survey;

import app.ApplicationException;
import errors.SurveyException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.CodedRecord;
import com.bridalix.survey.business.RecordException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Dispatch action whose handler method is chosen by the base class from the request. Every handler
 * casts the form to LanguageListForm, so the mapping must supply that form type.
 */
public class LanguageListAction extends AdminDispatchAction {

    public static final String LANGUAGE_LIST_SCREEN = "languageList";

    private static final String EDIT_LANGUAGE_SCREEN = "editLanguage";
    private static final String ADD_LANGUAGE_SCREEN = "addLanguage";

    public static final String SURVEY_ACTION_MENU = "surveyLanguageList";
    public static final String POLL_ACTION_MENU = "pollLanguageList";

    private static final String LANGCO_TAG = "[LANGCO]";
    private static final String KEY_TAG = "[KEY]";

    private static final String KEY_TAG_PATTERN = "\\[KEY\\]";
    private static final String LANGCO_TAG_PATTERN = "\\[LANGCO\\]";

    /**
     * Used when the request names no handler. It sets the form's action to the list value and
     * shows the list, exactly as cancelled does.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;
        langForm.setAction(StringTable.Strings.get(407059));
        return viewLanguageList(mapping, form, request, response);
    }

    /**
     * Called when the user cancels a form. It returns to the language list without saving
     * anything.
     */
    public ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;
        langForm.setAction(StringTable.Strings.get(407059));
        return viewLanguageList(mapping, form, request, response);
    }

    /**
     * Runs before any handler. Without license level 2 the request goes to the alternate forward.
     * Otherwise the survey id is resolved and the user must pass canManageObject with right 2, 12
     * or 14.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        if (!SystemGlobals.hasLicenseLevel(2)) {
            return forwardAlternate(mapping, request, response, (AdminActionForm) form);
        }
        long surveyId = Util.getRequestLongValue(request, StringTable.Strings.get(-23318), langForm.getSurveyId());
        // Each right is tried only if the previous one failed, so a user passing any one of them
        // proceeds.
        boolean acceptable = canManageObject(user, surveyId, 2);
        if (!acceptable) {
            acceptable = canManageObject(user, surveyId, 12);
        }
        if (!acceptable) {
            acceptable = canManageObject(user, surveyId, 14);
        }
        if (!acceptable) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(433385) + surveyId);
            }
            // Users without any of the rights get the tertiary forward, the same target used for
            // the feature-access refusals in the handlers.
            return forwardTertiary(mapping, request, response, langForm);
        }
        // The survey's isDirty value is stored as the poll flag before dispatch because
        // populateSuperForm reads it to choose the navigation and the list header.
        boolean isPoll = SurveyManager.getSurvey(user, surveyId).isDirty();
        langForm.setIsPoll(isPoll);
        // Only after all checks pass does the base class dispatch to the handler named by the
        // request.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Shows the translations of one survey. The resolved survey id is written back to the form,
     * because deleteLanguage and setAllUpToDate read getSurveyId directly instead of the request.
     */
    public ActionForward viewLanguageList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        long surveyId = Util.getRequestLongValue(request, StringTable.Strings.get(-23318), langForm.getSurveyId());
        langForm.setSurveyId(surveyId);
        Survey survey = SurveyManager.getSurvey(user, surveyId);
        // Check access rights
        if (!AccessControl.hasFeatureAccess(user, 18)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(433227));
            }
            return forwardTertiary(mapping, request, response, langForm);
        }
        //Set Value for display
        langForm.setLanguages(AdminTableBuilder.buildLanguageRows(user, survey));
        langForm.setConfirmDeleteLanguageMessage(Utilities.localize(StringTable.Strings.get(433278), langForm.getUserLanguage()));
        // The survey's session owner serves as the resource name, which populateSuperForm shows in
        // the header for entry point -1.
        langForm.setResourceName(survey.getSessionOwner());
        // The survey's getSize value is passed as a language code to get a display name for the
        // base language.
        langForm.setSurveyLanguage(Util.getLanguageDisplayName(survey.getSize(), langForm.getUserLanguage()));
        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.get(433315) + survey.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(336143));
        }
        // Entry point -1 selects the list layout in populateSuperForm: standard breadcrumbs and a
        // poll or survey header.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);

        return forwardTo(mapping, request, StringTable.Strings.get(433372));
    }

    /**
     * Opens the edit screen for the translation named by the language-code parameter. Unlike the
     * list view, the survey id must be in the request: Long.parseLong throws NumberFormatException
     * when it is missing or not numeric.
     */
    public ActionForward viewEditLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        // Check access rights
        if (!AccessControl.hasFeatureAccess(user, 20)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432562));
            }
            return forwardTertiary(mapping, request, response, langForm);
        }
        long surveyId = Long.parseLong(request.getParameter(StringTable.Strings.get(-23318)));
        langForm.setSurveyId(surveyId);
        Survey srv = SurveyManager.getSurvey(user, surveyId);
        // A user with the feature can still be refused for this particular survey. That case goes
        // to the primary forward rather than the tertiary one.
        if (AdminViewUtils.isAccessDenied(user, srv)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(433123) + srv.getSessionOwner() + StringTable.Strings.get(402707)
                        + surveyId + StringTable.Strings.get(432674));
            }
            return forwardPrimary(mapping, request, response, langForm);
        }
        if (AdminViewUtils.isAccessDenied(user, srv)) {
            return forwardPrimary(mapping, request, response, langForm);
        }
        String languageCodeParameter = request.getParameter(StringTable.Strings.get(431740));
        // Here the resource name is the display name of the translation's language rather than the
        // survey owner, so the edit header shows the language.
        langForm.setResourceName(Util.getLanguageDisplayName(languageCodeParameter, langForm.getUserLanguage()));

        // Fills the translator, link, e-mail and timestamp fields. It throws ViewException if the
        // translation is absent or locked by someone else, and may create and link a translator
        // record along the way.
        loadTranslationDetails(request, langForm, user, srv);
        // Sets the form's confirm-exit flag, as the add screen also does.
        langForm.setConfirmExit(true);
        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.get(433180) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(416701) + languageCodeParameter);
        }
        // Entry point -3 makes populateSuperForm build breadcrumbs from the translation's own
        // survey id, which loadTranslationDetails has just stored on the form.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
        return forwardTo(mapping, request, StringTable.Strings.get(431708));
    }

    /**
     * Prepares the add screen. No translation exists yet, so the translator link keeps its
     * language and key placeholders, and the e-mail template is filled with that link and the
     * survey owner. saveLanguage replaces the placeholders once the translation and its key exist.
     */
    public ActionForward viewAddLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        // Check access rights
        if (!AccessControl.hasFeatureAccess(user, 20)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432754));
            }
            return forwardTertiary(mapping, request, response, langForm);
        }
        long surveyId = Long.parseLong(request.getParameter(StringTable.Strings.get(-23318)));
        langForm.setSurveyId(surveyId);
        Survey srv = SurveyManager.getSurvey(user, surveyId);
        if (AdminViewUtils.isAccessDenied(user, srv)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(433019) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(432674));
            }
            return forwardPrimary(mapping, request, response, langForm);
        }
        String url = buildTranslatorUrl(request, surveyId);
        langForm.setEmailMessage(buildEmailMessage(url, srv.getSessionOwner()));
        // The subject is localized into the user's interface language.
        String subject = Utilities.localize(StringTable.Strings.get(431897), langForm.getUserLanguage());
        langForm.setSubject(subject);
        langForm.setConfirmExit(true);

        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.get(433075) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(387539));
        }
        // Entry point -2 gives the add header with an empty resource name.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, -2);
        return forwardTo(mapping, request, StringTable.Strings.get(431679));
    }

    /**
     * Submit of the add form; -2 tells saveLanguage to create a new translation.
     */
    public ActionForward addLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return saveLanguage(mapping, form, request, response, -2);
    }

    /**
     * Submit of the edit form; -3 tells saveLanguage to load the existing translation for the
     * submitted language code.
     */
    public ActionForward editLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        return saveLanguage(mapping, form, request, response, -3);
    }

    /**
     * Deletes the translation for the language-code parameter. The survey id comes from the form,
     * not the request, so the form must already carry it, as the list view sets it.
     */
    public ActionForward deleteLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        // Check access rights
        if (!AccessControl.hasFeatureAccess(user, 20)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432754));
            }
            return forwardTertiary(mapping, request, response, langForm);
        }
        long surveyId = langForm.getSurveyId();
        Survey srv = SurveyManager.getSurvey(user, surveyId);
        if (AdminViewUtils.isAccessDenied(user, srv)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432794) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(432674));
            }
            return forwardPrimary(mapping, request, response, langForm);
        }
        String languagCodeParameter = request.getParameter(StringTable.Strings.get(431740));
        Survey translatedSurvey = SurveyManager.getTranslatedSurvey(user, surveyId, languagCodeParameter);
        // Deletion proceeds only when the translation exists and no other user holds its lock.
        // Otherwise a ViewException naming the language and the survey id is thrown instead of
        // returning to the list.
        if (translatedSurvey != null && !translatedSurvey.isLockedByOther()) {
            SurveyManager.deleteSurvey(user, translatedSurvey);
            langForm.setResourceName(srv.getSessionOwner());
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432972) + languagCodeParameter + StringTable.Strings.get(338575) + translatedSurvey.getSessionId() + StringTable.Strings.get(432998) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(336143));
            }
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
            langForm.setAction(StringTable.Strings.get(407059));

            // Renders the list within this same request, so the rows are built again after
            // deleteSurvey has run.
            return viewLanguageList(mapping, form, request, response);
        } else {
            throw new ViewException(StringTable.Strings.get(431747), StringTable.Strings.get(432853) + languagCodeParameter + StringTable.Strings.get(432157) + surveyId + StringTable.Strings.get(432920));
        }
    }

    /**
     * Runs the translation refresh sequence for a survey in this order: pruneTranslations, reset
     * the batch to 0, call stop only if the survey was not locked, then updateTranslations with
     * the original lock flag.
     */
    public ActionForward setAllUpToDate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        // Check access rights
        if (!AccessControl.hasFeatureAccess(user, 20)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432562));
            }
            return forwardTertiary(mapping, request, response, langForm);
        }
        long surveyId = langForm.getSurveyId();
        Survey srv = SurveyManager.getSurvey(user, surveyId);
        // The lock state is captured before pruning and stopping, so both the stop decision and
        // updateTranslations see the state the user found.
        boolean wasLocked = srv.isLockedForUser();
        if (AdminViewUtils.isAccessDenied(user, srv)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.get(432610) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(432674));
            }
            return forwardPrimary(mapping, request, response, langForm);
        }
        SurveyManager.pruneTranslations(srv, user);
        srv.setBatch(0);
        if (!wasLocked) {
            srv.stop();
        }
        SurveyManager.updateTranslations(srv, user, wasLocked);
        // The form's language code is set to the survey's getSize value, the same value the list
        // view shows as the base language.
        langForm.setLanguageCode(srv.getSize());

        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.get(432703) + srv.getSessionOwner() + StringTable.Strings.get(402707) + surveyId + StringTable.Strings.get(387539));
        }
        // Ends with a redirect carrying the list action and the survey id, so reloading the result
        // page does not run the update again.
        String[][] parms = {
            {StringTable.Strings.get(256486), StringTable.Strings.get(407059)},
            {StringTable.Strings.get(-23318), surveyId + ""},};
        return createRedirect(mapping, request, StringTable.Strings.get(407043), parms);
    }

    /**
     * Builds the shared page elements. Object navigation and page actions depend only on the
     * survey id and the poll flag. entryPoint then picks breadcrumbs and header: -1 for list, -2
     * for add, -3 for edit. Any other value leaves both unset.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int entryPoint)
            throws Exception {
        LanguageListForm llp = (LanguageListForm) form;
        loadObjectNavigation(mapping, form, request, llp.getSurveyId());
        String[][] parms = {
            {StringTable.Strings.get(-23318), llp.getSurveyId() + ""},};
        String nav;
        // The poll flag set in execute picks between two sets of page actions.
        if (llp.getIsPoll()) {
            nav = StringTable.Strings.get(432330);
        } else {
            nav = StringTable.Strings.get(432347);
        }
        loadPageActions(mapping, form, request, nav, parms);
        switch (entryPoint) {
            case -1:
                loadBreadcrumbs(mapping, form, request, llp.getSurveyId(), 7);
                String header;
                if (llp.getIsPoll()) {
                    header = StringTable.Strings.get(432366);
                } else {
                    header = StringTable.Strings.get(432394);
                }
                // The list header shows the resource name, which the list and delete paths set to
                // the survey owner.
                setPageHeader(form, StringTable.Strings.get(432417), header, llp.getResourceName());
                break;
            case -2:
                // add
                loadBreadcrumbs(mapping, form, request, llp.getSurveyId(), 7);
                setPageHeader(form, StringTable.Strings.get(432506), StringTable.Strings.get(432540), "");
                break;
            case -3:
                // edit
                loadBreadcrumbsWithIndex(mapping, form, request, llp.getTranslationSurveyId(), 7, 1);
                setPageHeader(form, StringTable.Strings.get(432448), StringTable.Strings.get(432483), llp.getResourceName());
                break;
        }

    }

    /**
     * Returns a translator record with the form's name and e-mail copied into its description and
     * notes. For -2 a new record with a random label is made. For -3 the record already attached
     * to the passed survey is reused and overwritten. saveLanguage passes the translation here,
     * not the parent survey.
     */
    private CodedRecord createTranslator(LanguageListForm form, Survey srv, int entryPoint) {
        String name = form.getTranslatorName();
        String email = form.getTranslatorEmail();
        CodedRecord matrix = null;

        switch (entryPoint) {
            case -2:
                // addLanguage
                matrix = new CodedRecord();
                // This random label becomes the key that replaceTags later puts into the
                // translator link and e-mail.
                matrix.randomizeLabel();
                break;
            case -3:
                // editLanguage
                matrix = srv.getSessionMatrix();
                break;
        }
        matrix.setDescription(name);
        matrix.setNotes(email);

        return matrix;
    }

    /**
     * For -2 it creates a new translated copy of the survey for the language chosen in the select
     * field. For -3 it fetches the existing translation for the language-code field. A
     * SurveyException gets the language and survey id appended as detail and is rethrown. A null
     * result or one locked by another user becomes a ViewException.
     */
    private Survey loadTranslation(LanguageListForm form, Survey srv, User user, int entryPoint) throws Exception {
        Survey translation = null;
        long oldSessionId = srv.getSessionId();
        String languageLocale = form.getSelectLanguage();
        String languageCodeParameter = form.getLanguageCode();

        switch (entryPoint) {
            case -2:
                // addLanguage
                try {
                    translation = SurveyManager.createTranslatedSurvey(user, oldSessionId, languageLocale);
                } catch (SurveyException e) {
                    e.appendDetail(StringTable.Strings.get(432080) + languageLocale + StringTable.Strings.get(432157) + oldSessionId);
                    throw e;
                }
                break;
            case -3:
                // editLanguage
                try {
                    translation = SurveyManager.getTranslatedSurvey(user, oldSessionId, languageCodeParameter);
                } catch (SurveyException e) {
                    e.appendDetail(StringTable.Strings.get(432176) + languageCodeParameter + StringTable.Strings.get(432243) + oldSessionId);
                    throw e;
                }
                break;
        }

        if (translation == null || translation.isLockedByOther()) {
            throw new ViewException(StringTable.Strings.get(431747), StringTable.Strings.get(432261) + languageCodeParameter + StringTable.Strings.get(432243) + oldSessionId);
        }
        return translation;
    }

    // Builds the translator link for the survey; language and key are left as placeholders
    private String buildTranslatorUrl(HttpServletRequest request, long oldSessionId) {
        // Example: for survey 42 the link holds 42 as the survey-id parameter value, while the
        // language and key parameters carry fixed placeholder strings until replaceTags
        // substitutes them.
        StringBuffer url = new StringBuffer(Util.getSystemUrl(request));
        url.append(StringTable.Strings.get(389094));
        url.append(StringTable.Strings.get(1722)).append(StringTable.Strings.get(-23318)).append(StringTable.Strings.get(1646)).append(oldSessionId);
        url.append(StringTable.Strings.get(74144)).append(StringTable.Strings.get(431740)).append(StringTable.Strings.get(1646)).append(StringTable.Strings.get(432060));
        url.append(StringTable.Strings.get(74144)).append(StringTable.Strings.get(432069)).append(StringTable.Strings.get(1646)).append(StringTable.Strings.get(432074));
        return url.toString();
    }

    /**
     * Fills the template's two slots in order, survey owner first and link second, under the
     * system file-type policy. Any placeholders still inside the link remain, so the whole message
     * can be tag-replaced later.
     */
    private String buildEmailMessage(String url, String srvOwner) {
        String mail = Utilities.formatTemplate(StringTable.Strings.get(432029), 
                    new String[] {
                        srvOwner,
                        url
                    }, SystemGlobals.getFileTypePolicy());
        return mail;
    }

    /**
     * Returns the translation's translator record, creating one with a random label when the
     * translation has none. The new record is then linked using the parent survey's current lock
     * state, and a warning is logged.
     */
    private CodedRecord getOrCreateTranslatorCode(User user, Survey srv, Survey translation, String language) throws RecordException, BusinessException, ApplicationException {
        CodedRecord code = translation.getSessionMatrix();
        if (code == null) {
            code = new CodedRecord();
            code.randomizeLabel();
            // setMatrix comes before linkTranslation so the link call sees the new record on the
            // translation.
            translation.setMatrix(code);
            SurveyManager.linkTranslation(user, srv, translation, language, srv.isLockedForUser());
            logger.warn(StringTable.Strings.get(431932));
        }
        return code;
    }

    /**
     * Fills the edit form from the translation named by the language-code parameter. The language
     * code and select field both get that parameter, which later lets validation accept the
     * unchanged language.
     */
    private void loadTranslationDetails(HttpServletRequest request, LanguageListForm form, User user, Survey srv)
            throws ApplicationException, BusinessException, ViewException, RecordException {
        long oldSessionId = srv.getSessionId();
        form.setSurveyId(oldSessionId);
        String languageCodeParameter = request.getParameter(StringTable.Strings.get(431740));
        form.setLanguageCode(languageCodeParameter);
        form.setSelectLanguage(languageCodeParameter);

        Survey translation = SurveyManager.getTranslatedSurvey(user, oldSessionId, languageCodeParameter);
        if (translation == null || translation.isLockedByOther()) {
            throw new ViewException(StringTable.Strings.get(431747), StringTable.Strings.get(431780));
        }
        form.setTranslationSurveyId(translation.getSessionId());
        CodedRecord code = getOrCreateTranslatorCode(user, srv, translation, languageCodeParameter);
        form.setTranslatorEmail(code.getNotes());
        form.setTranslatorName(code.getDescription());
        String url = buildTranslatorUrl(request, oldSessionId);
        // Unlike the add screen, the key and language are known here, so the shown and mailed link
        // carries real values.
        url = replaceTags(url, code.getLabel(), languageCodeParameter);
        form.setTranslatorUrl(url);
        // The url variable is reused to hold the full e-mail body built around the filled link.
        url = buildEmailMessage(url, srv.getSessionOwner());
        form.setEmailMessage(url);
        String subject = Utilities.localize(StringTable.Strings.get(431897), form.getUserLanguage());
        form.setSubject(subject);

        // The translation's long name fills the CSS field. saveLanguage writes the field back
        // through setCaption.
        form.setTranslationCSS(translation.getLongName());
        StringBuffer surveyUrl = new StringBuffer(Util.getSurveyUrl(request, oldSessionId, srv.getMessage()));
        // The survey URL gets the language code added as an extra parameter.
        Util.addUrlParameter(surveyUrl, StringTable.Strings.get(244626), languageCodeParameter, false);
        form.setTranslationSurveyUrl(surveyUrl.toString());
        form.setLanguageCode(languageCodeParameter);
        form.setSelectLanguage(languageCodeParameter);

        long time = translation.getTimeout();
        String last = "";

        // A timeout of zero or less shows a fixed string. A positive value is treated as epoch
        // milliseconds and formatted with the user's date format; for example, 86400000 becomes a
        // date one day after the epoch.
        if (time > 0) {
            last = Utilities.getDateFormat(user, 0, 0).format(new Date(time));
        } else {
            last = StringTable.Strings.get(311136);
        }
        form.setLastUpdated(last);
    }

    // Fills the key and language placeholders of a message
    private String replaceTags(String message, String label, String locale) {
        // The key placeholder is replaced first, then the language placeholder, each with its own
        // string.
        message = Utilities.replacePlaceholder(message, StringTable.Strings.get(431721), label);
        message = Utilities.replacePlaceholder(message, StringTable.Strings.get(431729), locale);
        return message;
    }

    /**
     * Shared submit path for add (-2) and edit (-3). After the feature and survey checks it
     * validates the form, and on errors redisplays the same screen with the hidden subject and
     * message restored. Otherwise it obtains the translation, sets its translator record and
     * optional CSS, links it to the parent, mails the translator if asked, and redirects to the
     * list.
     */
    private ActionForward saveLanguage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, int entryPoint)
            throws Exception {
        LanguageListForm langForm = (LanguageListForm) form;

        User user = AdminViewUtils.getCurrentUser(request);
        // Check access rights
        if (!AccessControl.hasFeatureAccess(user, 20)) {
            logger.info(StringTable.Strings.get(76390) + user.getUserId() + StringTable.Strings.get(431498));
            return forwardTertiary(mapping, request, response, langForm);
        }
        // The survey id must be in the request; parseLong fails on a missing or non-numeric value.
        long surveyId = Long.parseLong(request.getParameter(StringTable.Strings.get(-23318)));
        langForm.setSurveyId(surveyId);
        Survey srv = SurveyManager.getSurvey(user, surveyId);
        // The lock state is read before linkTranslation runs and is passed to it.
        boolean wasLocked = srv.isLockedForUser();
        if (AdminViewUtils.isAccessDenied(user, srv)) {
            logger.debug(StringTable.Strings.get(431539) + buildUserLabel(user) + StringTable.Strings.get(431579));
            return forwardPrimary(mapping, request, response, langForm);
        }

        // The survey's existing language codes are passed in so that a language already present is
        // rejected unless it equals the code being edited.
        ActionMessages messages = validateLanguageForm(langForm, user, srv.getLanguageCodes());
        //check eMail and language codes before creating anything
        
        Survey translation = null;
        CodedRecord code = null;
        switch (entryPoint) {
            case -2:
                // addLanguage
                if (hasAnyMessages(messages)) {
                    // The form action is set back to the add value and the hidden fields are
                    // restored, so the redisplayed add screen keeps its subject and message.
                    langForm.setAction(StringTable.Strings.get(431663));
                    restoreHiddenFields(langForm);
                    populateSuperForm(mapping, langForm, request, response, -2);
                    return forwardWithMessages(mapping, request, StringTable.Strings.get(431679), null, messages);
                }
                translation = loadTranslation(langForm, srv, user, -2);
                // A newly created translation gets a deadline of -1.
                translation.setDeadline(-1L);
                code = createTranslator(langForm, translation, entryPoint);
                break;
            case -3:
                // editLanguage
                if (hasAnyMessages(messages)) {
                    langForm.setAction(StringTable.Strings.get(431691));
                    restoreHiddenFields(langForm);
                    populateSuperForm(mapping, langForm, request, response, -3);
                    return forwardWithMessages(mapping, request, StringTable.Strings.get(431708), null, messages);
                }

                translation = loadTranslation(langForm, srv, user, -3);
                code = createTranslator(langForm, translation, entryPoint);
                break;
        }

        // For edits this is the record already on the translation, now with updated name and
        // e-mail; for adds it is the newly created record.
        translation.setMatrix(code);
        //Update CSS and save
        String css = langForm.getTranslationCSS();
        // CSS is copied only when it is non-empty and differs from two reserved values. Those
        // values leave the caption unchanged.
        if (!Utilities.isNullOrEmpty(css)
                && !css.equals(StringTable.Strings.get(300062))
                && !css.equals(StringTable.Strings.get(419899))) {
            translation.setCaption(css);
        }

        // Linking uses the selected language. Validation has ensured it is unused or equal to the
        // language being edited.
        SurveyManager.linkTranslation(user, srv, translation, langForm.getSelectLanguage(), wasLocked);

        //Send eMail if the eMail option is selected
        if (langForm.getEmailMessageOn()) {
            // A blank message falls back to the hidden copy, as restoreHiddenFields does on
            // redisplay.
            if (Utilities.isNullOrEmpty(langForm.getEmailMessage()) && langForm.getMessageHidden() != null) {
                langForm.setEmailMessage(langForm.getMessageHidden());
            }

            // The key comes from the record now attached to the translation, so the mailed link
            // carries the same key that was linked.
            String eMail = replaceTags(langForm.getEmailMessage(), translation.getSessionMatrix().getLabel(), langForm.getSelectLanguage());

            sendEmail(user, langForm.getTranslatorEmail(), langForm.getSubject(), eMail);
        }

        String[][] parms = {
            {StringTable.Strings.get(256486), StringTable.Strings.get(407059)},
            {StringTable.Strings.get(-23318), surveyId + ""},};
        // A redirect after a successful save keeps a browser refresh from resubmitting the form.
        return createSuccessRedirect(mapping, request, Util.createUrl(mapping, StringTable.Strings.get(407043), parms));
    }

    /**
     * Sends an e-mail from the user to the given address.
     */
    private void sendEmail(User fromUser, String to, String subject, String body) throws ViewException {

        // The sender name falls back to one derived from the e-mail address. Both name and address
        // become empty strings instead of null before the message is built.
        String fromEmail = Utilities.normalizeEmail(fromUser.getUserInfo().getEmail());
        String fromPerson = fromUser.getUserName();
        if (Utilities.isNullOrEmpty(fromPerson)) {
            fromPerson = Utilities.nameFromEmail(fromEmail);
        }
        if (fromPerson == null) {
            fromPerson = "";
        }
        if (fromEmail == null) {
            fromEmail = "";
        }
        
        MailSender sender = new MailSender(SystemGlobals.getCharacterEncoding());
        
        // Any Throwable, including one from parsing the recipient address, is wrapped in a
        // ViewException whose detail holds the sender, the recipient and the stack trace.
        try {
            RecipientAddress rec = new RecipientAddress(to);
            SurveyMimeMessage msg = sender.createMessage(fromPerson, fromEmail, subject, body, StringTable.Strings.get(375255));
            msg.addRecipient(rec);
            sender.deliver(msg);
            logger.info(StringTable.Strings.get(431327) + to);
        } catch (Throwable ex) {
            throw new ViewException(StringTable.Strings.get(431394), StringTable.Strings.get(431420) + fromPerson + StringTable.Strings.get(336141) + fromEmail + StringTable.Strings.get(431485) + to + StringTable.Strings.get(431493) + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Copies the hidden backups into the message and subject only when the visible fields are
     * empty, so text the user typed into them wins.
     */
    private void restoreHiddenFields(LanguageListForm form) {
        if (Utilities.isNullOrEmpty(form.getEmailMessage())) {
            form.setEmailMessage(form.getMessageHidden());
        }
        if (Utilities.isNullOrEmpty(form.getSubject())) {
            form.setSubject(form.getSubjectHidden());
        }
    }

    /**
     * Collects every error instead of stopping at the first. In turn it checks that the selected
     * language is not a reserved value and is not already used by another translation. It then
     * checks that an e-mail is present when mailing is on, that any entered e-mail is well-formed,
     * and that the sender has a name or an e-mail when mailing is on.
     */
    private ActionMessages validateLanguageForm(LanguageListForm form, User user, ArrayList allLanguages) {
        ActionMessages messages = new ActionMessages();
        String selectLanguage = form.getSelectLanguage();
        String languageCodeParameter = form.getLanguageCode();

        String key;
        if (selectLanguage.trim().equals(StringTable.Strings.get(419817))) {
            logger.debug(StringTable.Strings.get(430994));
            key = StringTable.Strings.get(431054);
            addReversedMessage(messages, key, StringTable.Strings.get(431087));
        }

        // Example: while editing language X, keeping X passes even though X is in the list;
        // choosing Y when Y already exists fails.
        if (allLanguages.contains(selectLanguage) && !selectLanguage.equals(languageCodeParameter)) {
            logger.debug(StringTable.Strings.get(431102) + selectLanguage + StringTable.Strings.get(431148));
            key = StringTable.Strings.get(431164);
            addReversedMessage(messages, key, StringTable.Strings.get(431087));
        }

        String email = form.getTranslatorEmail();

        if (form.getEmailMessageOn() && Utilities.isNullOrEmpty(email)) {
            key = StringTable.Strings.get(431195);
            addReversedMessage(messages, key, StringTable.Strings.get(431221));
        }
        
        // A blank e-mail is skipped here. With mailing on it was already reported above, under the
        // same message key.
        if (email != null && !email.trim().equals("") && !Utilities.isValidEmail(email)) {
            logger.debug(StringTable.Strings.get(431237));
            key = StringTable.Strings.get(431195);
            addReversedMessage(messages, key, StringTable.Strings.get(431221));
        }
        
        if (form.getEmailMessageOn()) {
            String personName = user.getUserName();
            String userEmail = user.getUserInfo().getEmail();
            // Only a user with neither a name nor an e-mail is rejected, which matches the
            // fallbacks in sendEmail.
            if (Utilities.isNullOrEmpty(personName) && Utilities.isNullOrEmpty(userEmail)) {
                key = StringTable.Strings.get(431292);
                addReversedMessage(messages, key, null);
            }
        }
        return messages;
    }
}
