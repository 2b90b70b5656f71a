/*
 * Shows and saves the look-and-feel settings of a survey or a poll through a Struts dispatch
 * action. Every request first passes the gates in execute: a feature check, a per-object manage
 * check and a survey access check. Only then does super.execute dispatch to the named method, and
 * unspecified falls back to the survey view. The view methods copy Survey fields into
 * SurveyLookFeelForm, fill the template lists with populateTemplates and the page chrome with
 * populateSuperForm. The save methods run validateForm first and re-render the screen with
 * messages on failure, or else write the form back into the Survey, register it and redirect.
 * loadTemplate and validateTemplate read a header/footer template from a file under the base
 * folder, or failing that from an http or https URL.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.PropertyImporter;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateRegistry;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TemplateList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import strings.StringTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * <code>SurveyLookFeelAction</code> is the controller action associated with the
 * Survey Look and feel interface.
 */
public class SurveyLookFeelAction extends AdminDispatchAction {

    private static final String BLACK_COLOR = "black";

    private static final String SURVEY_LOOK_FEEL = "surveyLookFeel";

    private static final String POLL_LOOK_FEEL = "pollLookFeel";

    // Screens
    public static final String SURVEY_LOOK_FEEL_SCREEN = "surveyLookFeel";

    private static final String POLL_LOOK_FEEL_SCREEN = "pollLookFeel";

    /**
     * Screen mode passed to populateSuperForm and populateTemplates; it selects the survey page
     * actions, header and template cache.
     */
    private static final int SURVEY_MODE = 1;

    /**
     * Screen mode for the poll screen; populateTemplates also fills the advanced style list only
     * in this mode.
     */
    private static final int POLL_MODE = 2;

    private static final Logger LOG = Logger.getLogger(StringTable.I(244419));

    private static final String CSS_PROPERTY = "css";

    private static final String COLUMN_COUNT_PROPERTY = "columnCount";

    private static final String FORM_WIDTH_PROPERTY = "formWidth";

    private static final String TEMPLATE_NAME_PROPERTY = "templateName";

    private static final String TEMPLATE_PROPERTY = "template";

    /**
     * Gates every dispatched request before the named method runs. It checks three things in
     * order: feature access, then the right to manage this survey id, then survey-level access on
     * the loaded Survey. Each failure logs and returns early without dispatching, so none of the
     * public actions below repeat these checks.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        // The survey id from the submitted form is the only key used by all three checks and by
        // the loaded Survey.
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        long surveyId = surveyForm.getSurveyId();
        User user = AdminViewUtils.getCurrentUser(request);

        // Ensure the user has access to this feature
        if (!AccessControl.hasFeatureAccess(user, 3)) {
            LOG.info(buildUserLabel(user)
                + StringTable.I(417988));
            // A user without the feature is sent to the tertiary forward, the same one used when
            // the manage check fails below.
            return forwardTertiary(mapping, request, response,
                (AdminActionForm) form);
        } else {
            // Either of the two manage checks is enough; the numeric codes are passed through
            // unchanged to canManageObject.
            boolean isAdministrator = canManageObject(user, surveyId, 2)
                || canManageObject(user, surveyId, 12);

            if (!isAdministrator) {
                // The name comes from LookupCache because the Survey itself has not been loaded
                // yet at this point; it is used only in the log line.
                String surveyName = LookupCache.lookup(3, surveyId);
                // Log essential information
                if (LOG.isInfoEnabled()) {
                    LOG.info(buildUserLabel(user)
                        + StringTable.I(420937) + surveyName + StringTable.I(402707)
                        + surveyId + StringTable.I(411481));
                }
                return forwardTertiary(mapping, request, response, surveyForm);
            }

            // Obtain a survey and test that we have access to it.
            Survey survey = SurveyManager.getSurvey(user, surveyId);

            // Third gate, applied to the loaded Survey; unlike the two earlier denials this one
            // goes to the primary forward.
            if (AdminViewUtils.isAccessDenied(user, survey)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(buildUserLabel(user)
                        + StringTable.I(420937) + survey.getSessionOwner()
                        + StringTable.I(402707) + surveyId + StringTable.I(418114));
                }
                return forwardPrimary(mapping, request, response, surveyForm);
            }

            // start() is reached only when all gates pass, and always before dispatch to the
            // action method.
            survey.start();
        }

        // Dispatches to the method named in the request, or to unspecified when no method is
        // given.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Requests that name no method get the survey screen, so the poll screen is only reached
     * through viewPollLookFeel or selectAdvancedPollStyle.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        return viewSurveyLookFeel(mapping, form, request, response);
    }

    // Public actions
    public ActionForward viewSurveyLookFeel(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        long surveyId = surveyForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // populateFromSurvey must run before populateSuperForm, because setPageHeader reads the
        // survey name that populateFromSurvey copies into the form; it also fills the template
        // list itself.
        populateFromSurvey(user, surveyForm, survey);
        populateSuperForm(mapping, (AdminActionForm) form, request, response,
            SURVEY_MODE);

        // Log access if essential info is logged
        if (LOG.isInfoEnabled()) {
            LOG.info(buildUserLabel(user)
                + StringTable.I(420879) + surveyForm.getSurveyName() + StringTable.I(402707)
                + surveyId + StringTable.I(387539));
        }

        // Same forward name that populateSuperForm uses for the survey page actions.
        return forwardTo(mapping, request, StringTable.I(420588));
    }

    public ActionForward viewPollLookFeel(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        long surveyId = surveyForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Unlike populateFromSurvey, populateFromPoll does not fill the template lists, so
        // populateTemplates is called separately before the page chrome.
        populateFromPoll(surveyForm, user, survey);
        populateTemplates(surveyForm, user, POLL_MODE);
        populateSuperForm(mapping, (AdminActionForm) form, request, response,
            POLL_MODE);

        // Log access if essential info is logged
        if (LOG.isInfoEnabled()) {
            LOG.info(buildUserLabel(user)
                + StringTable.I(420836) + surveyForm.getSurveyName() + StringTable.I(402707)
                + surveyId + StringTable.I(387539));
        }

        return forwardTo(mapping, request, StringTable.I(420664));
    }

    /**
     * Re-renders the poll screen with the style text of the advanced template picked in the form;
     * nothing is saved to the Survey or the user here.
     */
    public ActionForward selectAdvancedPollStyle(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        String style = surveyForm.getSelectedStyleAdvanced();

        // An empty selection falls back to the default style, taken from the user's profile if one
        // is stored, or else rendered from the root entry of template cache 4.
        if (!Utilities.isNullOrEmpty(style)) {
            TemplateList advancedCache = TemplateRegistry.getInstance()
                .getCache(user, 4);
            // findItem may return null for an unknown name; applyPollStyle then falls back to the
            // default style and logs a warning.
            ChartSettings settings = advancedCache.findItem(style);

            applyPollStyle(surveyForm, user, settings);
        } else {
            populateDefaultPollStyle(surveyForm, user);
        }

        // Log access if essential info is logged
        if (LOG.isInfoEnabled()) {
            LOG.info(buildUserLabel(user)
                + StringTable.I(420797) + surveyForm.getSurveyName() + StringTable.I(402707)
                + surveyForm.getSurveyId() + StringTable.I(387539));
        }

        // The lists and page chrome are rebuilt because this request renders the poll screen again
        // and they do not survive from the earlier view.
        populateTemplates(surveyForm, user, POLL_MODE);
        populateSuperForm(mapping, (AdminActionForm) form, request, response,
            POLL_MODE);
        return forwardTo(mapping, request, StringTable.I(420664));
    }

    public ActionForward saveSurveyLookFeel(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        long surveyId = surveyForm.getSurveyId();
        // The name is looked up before any field changes, so the log line shows the name under
        // which the survey was opened.
        String surveyName = LookupCache.lookup(3, surveyId);
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Page chrome is built before validation so that both the error re-render and the success
        // path have it.
        populateSuperForm(mapping, (AdminActionForm) form, request, response,
            SURVEY_MODE);

        ActionMessages messages = validateForm(surveyForm);
        if (hasAnyMessages(messages)) {
            // Re-populate the "View" variables
            String userLanguage = surveyForm.getUserLanguage();
            // The progress bar choices are rebuilt with the same three entries populateFromSurvey
            // creates, because the screen shown again on error needs them.
            ArrayList progressBarOptions = new ArrayList(3);
            progressBarOptions.add(new OptionBean(Utilities.getLocalizedText(
                StringTable.I(419782), userLanguage), StringTable.I(419817)));
            progressBarOptions.add(new OptionBean(Utilities.getLocalizedText(
                StringTable.I(419819), userLanguage), StringTable.I(419858)));
            progressBarOptions.add(new OptionBean(Utilities.getLocalizedText(
                StringTable.I(419860), userLanguage), StringTable.I(419897)));
            surveyForm.setProgressBarOptions(progressBarOptions);
            // The template list uses the survey's owner rather than the current user, matching
            // populateFromSurvey.
            populateTemplates(surveyForm, survey.getUser(), SURVEY_MODE);
            return forwardWithMessages(mapping, request, StringTable.I(420588),
                null, messages);
        }

        // Simple mode stores the template name as the group name and the matching cache item's
        // path as the note. If the name is not found in cache 3, the note keeps its previous
        // value.
        if (surveyForm.getIsSimple()) {
            survey.setGroupName(surveyForm.getTemplateName());

            // Try to find our selected item in the user's template cache
            ChartSettings chartSettings = TemplateRegistry.getInstance()
                .getItem(user, surveyForm.getTemplateName(), 3);
            if (chartSettings != null) {
                survey.setNote(chartSettings.getPath());
            }
        }

        // Advanced mode runs second, so if both flags arrive set, its note (the CSS) and its empty
        // group name win.
        if (surveyForm.getIsAdvanced()) {
            survey.setNote(surveyForm.getCss());
            survey.setGroupName("");
        }

        // The form width is stored through setHeight, and loadTemplate then reads the template
        // chosen in the form.
        survey.setHeight(surveyForm.getFormWidth());
        // By this point validateForm has already required the template, if any, to open and split
        // into exactly two parts.
        loadTemplate(survey, surveyForm);

        survey.setIndex(surveyForm.getColumnCount());
        survey.setLimit(surveyForm.getQuestionNumberingType());
        survey.setEditable(surveyForm.getProgressBar());
        survey.setLevel(surveyForm.getProgressBarText());

        // Clean up survey old settings
        survey.setType("");

        // Settings not edited on this screen are reset to fixed values on every save.
        survey.setValue(StringTable.I(420745));
        survey.setWidth(10);
        survey.setAnnotation(StringTable.I(420745));
        survey.setRemark(StringTable.I(420745));

        survey.setSequence(12);

        survey.setDescription("");
        survey.setHeader("");

        // Persists all the changes made above in one call; only after it succeeds is the save
        // logged and redirected.
        SurveyManager.registerSurveyStrict(user, survey);

        // Log essential information
        LOG.info(buildUserLabel(user)
            + StringTable.I(420751) + surveyName + StringTable.I(402707) + surveyId
            + StringTable.I(387539));

        // The redirect carries the survey id so the target page opens the same survey.
        String[][] params = { { StringTable.I(256486),
            StringTable.I(405559) },
            { StringTable.I(-23318), surveyId + "" } };

        // Redirecting after the save means a browser reload does not post the form again.
        return createSuccessRedirect(mapping, request, Util.createUrl(mapping,
            StringTable.I(405544), params));
    }

    public ActionForward savePollLookFeel(ActionMapping mapping,
        ActionForm form, HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        long surveyId = surveyForm.getSurveyId();

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // validateForm skips the template checks when the form's poll flag is set, so only column
        // count and width are checked here.
        ActionMessages messages = validateForm(surveyForm);
        if (hasAnyMessages(messages)) {
            populateTemplates(surveyForm, user, POLL_MODE);
            populateSuperForm(mapping, surveyForm, request,
                response, POLL_MODE);
            return forwardWithMessages(mapping, request,
                StringTable.I(420664), null, messages);
        }

        survey.setHeight(surveyForm.getFormWidth());
        survey.setIndex(surveyForm.getColumnCount());
        survey.setLimit(surveyForm.getQuestionNumberingType());

        // A custom style is stored in the unit field with no group name. It is also saved as the
        // user's default poll style, which populateDefaultPollStyle reads later as its first
        // choice.
        if (surveyForm.getIsAdvanced()) {
            survey.setUnit(surveyForm.getPollStyleCustom());
            survey.setGroupName(null);

            // Also update the user's default poll style
            user.getUserInfo().setDefaultPollStyle(
                surveyForm.getPollStyleCustom());
            UserManager.updateUser(user);
        } else {

            // A template-based poll clears the custom style and takes its properties from the
            // named template through PropertyImporter.
            survey.setUnit(null);
            survey.setGroupName(surveyForm.getTemplateName());

            PropertyImporter.applyProperties(user, survey,
                surveyForm.getTemplateName());
        }

        // The cache is flushed before the survey is registered, after all fields above are set.
        survey.flushCache();
        SurveyManager.registerSurvey(user, survey);

        // Log essential information
        LOG.info(buildUserLabel(user)
            + StringTable.I(420708) + survey.getSessionOwner() + StringTable.I(402707)
            + surveyId + StringTable.I(387539));

        String[][] params = { { StringTable.I(256486),
            StringTable.I(405559) },
            { StringTable.I(-23318), surveyId + "" } };

        return createSuccessRedirect(mapping, request, Util.createUrl(mapping,
            StringTable.I(405544), params));
    }

    // Private helper methods
    protected void populateSuperForm(ActionMapping mapping,
        AdminActionForm form, HttpServletRequest request,
        HttpServletResponse response, int screenMode) throws Exception {

        // Shared by all view and save paths to set the breadcrumbs, object navigation, exit
        // confirmation and the mode-specific actions and header.
        SurveyLookFeelForm surveyForm = (SurveyLookFeelForm) form;
        long surveyId = surveyForm.getSurveyId();

        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 3);
        loadObjectNavigation(mapping, form, request, surveyId);

        String[][] params = { { StringTable.I(-23318),
            surveyId + "" } };

        // Exit confirmation is switched on for both modes.
        form.setConfirmExit(true);

        // A screenMode other than the two constants leaves page actions and header unset.
        switch (screenMode) {
        case SURVEY_MODE:
            loadPageActions(mapping, form, request, StringTable.I(420588),
                params);
            // Set page header
            setPageHeader(form, StringTable.I(420603), StringTable.I(420638),
                surveyForm.getSurveyName());
            break;
        case POLL_MODE:
            loadPageActions(mapping, form, request, StringTable.I(420664),
                params);
            // Set page header
            setPageHeader(form, StringTable.I(420603), StringTable.I(420677),
                surveyForm.getSurveyName());
            break;
        }
    }

    /**
     * Stores the chosen template on the survey and splits its text into a header, kept as the
     * label, and a footer, kept as the hint. With no template, both are cleared.
     */
    private void loadTemplate(Survey survey, SurveyLookFeelForm surveyForm)
        throws Exception {

        String template = surveyForm.getTemplate();

        // A null template and the two special values both count as no template, so the empty
        // string is stored.
        if (template == null || template.equals(StringTable.I(300062))
            || template.equals(StringTable.I(419899))) {
            template = "";
        }

        survey.setTemplate(template);

        if (!Utilities.isNullOrEmpty(template)) {

            /* Open the style file connection */
            BufferedReader bufferedReader = null;

            InputStream templateInputStream = null;

            // A file under the base folder is tried first. A FileNotFoundException, which is also
            // what resolveTemplateFile throws for a path outside that folder, makes the code try
            // the template as a URL.
            try {
                // Try to open stream to file
                File templateFile = resolveTemplateFile(template);
                FileInputStream fileInputStream = new FileInputStream(
                    templateFile);

                bufferedReader = new BufferedReader(new InputStreamReader(
                    fileInputStream, SystemGlobals.getCharacterEncoding()));
            } catch (FileNotFoundException e) {
                LOG.debug(StringTable.I(420448));

                // Try to open URL connection
                URL url = toTemplateUrl(template);
                // An exception from the URL attempt is not caught here, so it ends the whole save
                // request.
                templateInputStream = url.openStream();
                bufferedReader = new BufferedReader(new InputStreamReader(
                    templateInputStream, SystemGlobals.getCharacterEncoding()));
            }

            /* Temporary variables */
            String line = "";

            String fullHeader = "";

            String fullFooter = "";

            String html = "";

            /* Split by header/footer separators */
            String[] splitText = new String[0];
            String splitBy = StringTable.I(420220);

            /* Read the whole template */
            while ((line = bufferedReader.readLine()) != null) {
                // Each line is kept with a separator appended, so the header and footer keep their
                // line breaks.
                html += line + StringTable.I(68806);
            }

            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    LOG.warn(StringTable.I(420510)
                        + Utilities.getStackTraceAsString(ex));
                }

            }

            // String.split treats the separator as a regular expression and drops trailing empty
            // parts. For example, text in the form top, separator, bottom gives two parts: the
            // header top and the footer bottom. validateTemplate rejected any other part count
            // before this ran.
            splitText = html.split(splitBy);
            fullHeader = splitText[0];
            fullFooter = splitText[1];

            survey.setLabel(fullHeader);
            survey.setHint(fullFooter);
        } else {
            survey.setLabel("");
            survey.setHint("");
        }

    }

    /**
     * Maps a template name to a file under the base folder. It compares canonical paths, so a name
     * such as ../a.html that resolves outside the folder is rejected with FileNotFoundException,
     * which callers handle like a missing file.
     */
    private static File resolveTemplateFile(String template)
        throws IOException {
        String baseName = SystemGlobals.getBasePath() + StringTable.I(340595);
        File templateFile = new File(baseName + template);
        String basePath = new File(baseName).getCanonicalPath();
        // The trailing separator keeps a sibling folder whose name merely starts with the base
        // name, such as tpl2 next to tpl, from passing the prefix test.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!templateFile.getCanonicalPath().startsWith(basePath)) {
            throw new FileNotFoundException(template);
        }
        return templateFile;
    }

    // A template that is no file under the base folder is loaded over http or https
    private static URL toTemplateUrl(String template) throws IOException {
        // A string that is not a URL throws MalformedURLException, an IOException. Any scheme
        // other than http or https is turned into FileNotFoundException.
        URL url = new URL(template);
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new FileNotFoundException(template);
        }
        return url;
    }

    /**
     * Collects every problem into one ActionMessages instead of stopping at the first, so the
     * re-rendered screen shows all of them together.
     */
    private ActionMessages validateForm(SurveyLookFeelForm surveyForm)
        throws Exception {
        ActionMessages messages = new ActionMessages();

        String userLanguage = surveyForm.getUserLanguage();

        // The column count must be at least 1.
        if (surveyForm.getColumnCount() < 1) {
            addUtilisedMessage(messages, StringTable.I(389472),
                StringTable.I(420331), StringTable.I(420359), userLanguage);
        }

        // Template name, CSS and template file are checked only when the form is not a poll.
        if (!surveyForm.getIsPoll()) {
            if (surveyForm.getIsSimple()
                && Utilities.isNullOrEmpty(surveyForm.getTemplateName())) {
                addUtilisedMessage(messages, StringTable.I(389472),
                    StringTable.I(420371), StringTable.I(420396), userLanguage);
            }
            if (surveyForm.getIsAdvanced()
                && Utilities.isNullOrEmpty(surveyForm.getCss())) {
                addUtilisedMessage(messages, StringTable.I(389472),
                    StringTable.I(420409), StringTable.I(420434), userLanguage);
            }

            // Validate the template file
            validateTemplate(surveyForm, messages, userLanguage);
        }

        // The form width must be at least 1, in both modes.
        if (surveyForm.getFormWidth() < 1) {
            addUtilisedMessage(messages, StringTable.I(389472),
                StringTable.I(420150), StringTable.I(420438), userLanguage);
        }
        return messages;
    }

    /**
     * Uses the same sources and special values as loadTemplate, but turns open, read and split
     * problems into messages instead of exceptions. It adds to the given messages and returns that
     * same object.
     */
    private ActionMessages validateTemplate(SurveyLookFeelForm surveyForm,
        ActionMessages messages, String userLanguage) throws Exception {
        String template = surveyForm.getTemplate();

        if (template == null || template.equals(StringTable.I(300062))
            || template.equals(StringTable.I(419899))) {
            // Default path and no template
            template = "";
        }

        if (!Utilities.isNullOrEmpty(template)) {
            /* Open the style file connection */
            BufferedReader bufferedReader = null;

            InputStream templateInputStream = null;
            try {
                // Try to open stream to file
                File templateFile = resolveTemplateFile(template);
                FileInputStream fileInputStream = new FileInputStream(
                    templateFile);

                bufferedReader = new BufferedReader(new InputStreamReader(
                    fileInputStream, SystemGlobals.getCharacterEncoding()));
            } catch (FileNotFoundException e) {
                LOG.debug(StringTable.I(419902));

                try {
                    // Try to open URL connection
                    URL url = toTemplateUrl(template);
                    templateInputStream = url.openStream();

                    bufferedReader = new BufferedReader(new InputStreamReader(
                        templateInputStream, SystemGlobals
                            .getCharacterEncoding()));
                } catch (IOException ioe) {
                    LOG.debug(StringTable.I(419973));
                    // Both the file and the URL failed; bufferedReader stays null, so the read and
                    // split below are skipped.
                    addReversedMessage(messages, StringTable.I(420040),
                        StringTable.I(420073));
                }
            }

            if (bufferedReader != null) {

                /* Temporary variables */
                String line = "";

                String html = "";

                /* Split by header/footer separators */
                String[] splitText = new String[0];

                /* Read the whole template */
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined with nothing between them here, unlike loadTemplate,
                        // which only affects a separator that spans a line break.
                        html += line;
                    }
                } catch (IOException ioe) {
                    LOG.debug(StringTable.I(420082));
                    // After a read error the reader is still closed, and the text read so far is
                    // still split and checked.
                    addUtilisedMessage(messages, StringTable.I(389472),
                        StringTable.I(420150), StringTable.I(420073),
                        userLanguage);
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        LOG.warn(StringTable.I(420176)
                            + Utilities.getStackTraceAsString(ex));
                    }
                }
                splitText = html.split(StringTable.I(420220));

                /* Exactly 2 tokens required - header and footer */
                if (splitText.length != 2) {
                    LOG.debug(StringTable.I(420229));

                    addPropertyMessage(messages, StringTable.I(420299),
                        (Object) Util.htmlEncode(StringTable.I(420220)),
                        StringTable.I(420073));
                }
            }
        }
        return messages;
    }

    /**
     * Fills the survey screen from the stored Survey. A non-empty template name selects simple
     * mode; otherwise advanced mode is selected, so exactly one of the two flags is set.
     */
    private void populateFromSurvey(User user,
        SurveyLookFeelForm surveyForm, Survey survey) {

        surveyForm.setSurveyName(survey.getSessionOwner());
        surveyForm.setIsPoll(false);
        surveyForm.setColumnCount(survey.getColumnCount());
        surveyForm.setQuestionNumberingType(survey.getLimit());
        surveyForm.setCss(survey.getShortName());
        surveyForm.setFormWidth(survey.getFormWidth());

        surveyForm.setTemplate(survey.getHint());

        String userLanguage = surveyForm.getUserLanguage();
        ArrayList progressBarOptions = new ArrayList(3);
        progressBarOptions.add(new OptionBean(Utilities.getLocalizedText(
            StringTable.I(419782), userLanguage), StringTable.I(419817)));
        progressBarOptions.add(new OptionBean(Utilities.getLocalizedText(
            StringTable.I(419819), userLanguage), StringTable.I(419858)));
        progressBarOptions.add(new OptionBean(Utilities.getLocalizedText(
            StringTable.I(419860), userLanguage), StringTable.I(419897)));

        surveyForm.setProgressBarOptions(progressBarOptions);
        // The progress bar flag and its text come from the session-named getters on Survey.
        surveyForm.setProgressBar(survey.isSessionLocked());

        surveyForm.setProgressBarText(survey.getSessionFlags());

        String template = survey.getSessionProperty();
        surveyForm.setTemplateName(template);
        if (!Utilities.isNullOrEmpty(template)) {
            surveyForm.setIsSimple(true);
            surveyForm.setIsAdvanced(false);
        } else {
            surveyForm.setIsSimple(false);
            surveyForm.setIsAdvanced(true);
        }

        // Without feature 65 the form flag that disables survey templates is set; it is never
        // cleared here.
        if (!AccessControl.hasFeatureAccess(user, 65)) {
            surveyForm.setDisableSurveyTempletes(true);
        }

        // Like the error path of saveSurveyLookFeel, the template list is built for the survey's
        // owner.
        populateTemplates(surveyForm, survey.getUser(), SURVEY_MODE);
    }

    /**
     * Fills the poll screen. Advanced (custom) mode is chosen only when the survey has no template
     * name but does have a style. For example, an empty template with an empty style gives simple
     * mode showing the default style.
     */
    private void populateFromPoll(SurveyLookFeelForm surveyForm, User user,
        Survey survey) {

        surveyForm.setSurveyName(survey.getSessionOwner());
        surveyForm.setIsPoll(true);
        surveyForm.setFormWidth(survey.getFormWidth());
        surveyForm.setColumnCount(survey.getColumnCount());

        String template = survey.getSessionProperty();
        String style = survey.getSessionHost();
        surveyForm.setQuestionNumberingType(survey.getLimit());
        surveyForm.setTemplateName(template);
        surveyForm.setPollStyleCustom(style);

        // A custom style is used when no template but a style is set
        boolean isCustom = Utilities.isNullOrEmpty(template)
            && !Utilities.isNullOrEmpty(style);

        surveyForm.setIsAdvanced(isCustom);
        surveyForm.setIsSimple(!isCustom);

        // Cache 4 holds the advanced poll templates; its default entry is used when the survey
        // names no template.
        TemplateList advancedCache = TemplateRegistry.getInstance()
            .getCache(user, 4);

        ChartSettings defaultSettings = advancedCache
            .findItem(StringTable.I(404334));

        // With no stored template, the form shows the default entry's label as the template name,
        // while the Survey itself still has none.
        if (Utilities.isNullOrEmpty(template) && (defaultSettings != null)) {
            surveyForm.setTemplateName(defaultSettings.getLabel());
        }

        if (!AccessControl.hasFeatureAccess(user, 65)) {
            surveyForm.setDisableSurveyTempletes(true);
        }

        // Populate the advanced style, only if a custom style is not used
        if (!isCustom) {
            // The style text is rendered from the named template, or from the default entry, only
            // when the stored custom style is not in use.
            if (!Utilities.isNullOrEmpty(template)) {
                // Load template configuration
                ChartSettings settings = advancedCache.findItem(template);

                applyPollStyle(surveyForm, user, settings);
                surveyForm.setSelectedStyleAdvanced(template);
            } else {
                // Load default poll style
                applyPollStyle(surveyForm, user, defaultSettings);

                surveyForm
                    .setSelectedStyleAdvanced(StringTable.I(404334));
            }
        }
    }

    /**
     * Fills the template choices for the given mode. Poll mode uses cache 4 with permission filter
     * 6 and also offers the full list as advanced styles; survey mode uses cache 3 with filter 5.
     */
    private void populateTemplates(SurveyLookFeelForm surveyForm, User user,
        int screenMode) {

        if (screenMode == POLL_MODE) {

            TemplateList advancedCache = TemplateRegistry.getInstance()
                .getCache(user, 4);
            ArrayList advancedRoot = advancedCache.buildTemplates(user);

            surveyForm.setTemplates(AdminViewUtils.getPermittedItems(
                advancedRoot, 6));

            // Populate the advanced style list
            surveyForm.setSelectStyleAdvancedList(advancedRoot);
        }

        if (screenMode == SURVEY_MODE) {

            TemplateList portfolioCache = TemplateRegistry.getInstance()
                .getCache(user, 3);
            ArrayList portfolioRoot = portfolioCache.buildTemplates(user);

            surveyForm.setTemplates(AdminViewUtils.getPermittedItems(
                portfolioRoot, 5));
        }
    }

    /**
     * Supplies a fallback poll style. A style saved in the user profile comes first, with no
     * advanced template selected because it matches none. Otherwise the rendered root entry of
     * cache 4 is used and its label is selected.
     */
    private void populateDefaultPollStyle(SurveyLookFeelForm surveyForm,
        User user) {

        // Check if there is a saved poll style in the user profile
        String pollStyle = user.getUserInfo().getDefaultPollStyle();

        if (!Utilities.isNullOrEmpty(pollStyle)) {
            surveyForm.setPollStyleCustom(pollStyle);
            surveyForm.setSelectedStyleAdvanced("");
        } else {

            ChartSettings rootSettings = TemplateRegistry.getInstance()
                .getRootEntry(user, 4);

            pollStyle = TemplateRegistry.getInstance().renderTemplate(
                rootSettings);

            surveyForm.setPollStyleCustom(pollStyle);
            surveyForm.setSelectedStyleAdvanced(rootSettings.getLabel());
        }
    }

    /**
     * Puts the rendered text of the given template into the form's custom style. A missing
     * template falls back to the default style and logs a warning; a render result of null falls
     * back silently.
     */
    private void applyPollStyle(SurveyLookFeelForm surveyForm, User user,
        ChartSettings settings) {

        // Update poll style
        if (settings == null) {
            populateDefaultPollStyle(surveyForm, user);
            LOG.warn(buildUserLabel(user) + StringTable.I(419703)
                + surveyForm.getResourceName() + StringTable.I(360740)
                + surveyForm.getSurveyId());
        } else {
            String pollStyle = TemplateRegistry.getInstance().renderTemplate(
                settings);

            if (pollStyle == null) {
                populateDefaultPollStyle(surveyForm, user);
            } else {
                surveyForm.setPollStyleCustom(pollStyle);
            }
        }
    }

}
