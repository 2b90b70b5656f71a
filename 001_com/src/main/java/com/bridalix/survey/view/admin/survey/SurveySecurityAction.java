/*
 * Serves the admin screen where a survey's respondent access is configured: authentication type,
 * fixed password, login plugin class and invitation anonymity. Every request first passes execute,
 * which checks feature access, object access and the per-survey denial test. It then calls start
 * on the survey and only after that hands over to the dispatch base, which picks
 * viewSurveySecurity, saveSurveySecurity or the unspecified fallback. Viewing copies survey values
 * into SurveySecurityForm; saving validates the form, writes it back, registers the survey and
 * redirects. Login plugin choices come from PluginRegistry, keyed by an interface class that is
 * loaded once and cached in the static field surveyLoginClass.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.surveyutil.PluginSelectBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action class for the Survey Security screen in the survey admin pages.
 *
 */

public class SurveySecurityAction extends AdminDispatchAction {

    // --- Static declarations -----------------------------------------------

    private static final Logger logger = Logger.getLogger(StringTable.Strings.I(244419));

    public static final String SURVEY_SECURITY_SCREEN = "surveySecurity";
    public static final String FIELD_NAME_PASSWORD = "password";
    private static final String SURVEY_SETUP_SCREEN = "surveySetup";

    // Cached class of the survey login plugin interface
    static Class surveyLoginClass;


    /**
     * Checks the access rights of the current user to the survey
     * before dispatching the request.
     */
    public ActionForward execute(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        final SurveySecurityForm actionForm = (SurveySecurityForm) form;

        final long surveyId = actionForm.getSurveyId();

        final User user = AdminViewUtils.getCurrentUser(request);

        // Check permissions
        if (!AccessControl.hasFeatureAccess(user, 3)) {
            logger.info(buildUserLabel(user) + StringTable.Strings.I(417988));

            return forwardTertiary(mapping, request, response, (AdminActionForm) form);
        }

        // Check access to the survey object
        boolean globalAccess = hasObjectAccess(user, surveyId, 2);
        // Either of two access codes grants object access; the lookup for code 12 runs only when
        // the check for code 2 fails.
        boolean objectAccess = globalAccess || hasObjectAccess(user, surveyId, 12);

        if (!objectAccess) {
            // The name comes from LookupCache without loading the Survey, and it is used only in
            // the log line below.
            String surveyName = LookupCache.lookup(3, surveyId);

            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.I(418858) + surveyName +
                        StringTable.Strings.I(387533) + surveyId +
                        StringTable.Strings.I(418901));
            }

            return forwardTertiary(mapping, request, response, actionForm);
        }

        // The survey is loaded only after both permission checks pass; this instance is used for
        // the denial test and for start.
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // A denial at this stage forwards through forwardPrimary, while the two earlier failures
        // use forwardTertiary.
        if (AdminViewUtils.isAccessDenied(user, survey)) {
            if (logger.isInfoEnabled()) {
                logger.info(buildUserLabel(user) + StringTable.Strings.I(418924) + survey.getSessionOwner() +
                        StringTable.Strings.I(402707) + surveyId +
                        StringTable.Strings.I(418114));
            }
            return forwardPrimary(mapping, request, response, actionForm);
        }

        // start runs before the dispatch method is chosen, and it is skipped for every request
        // that fails one of the checks above.
        survey.start();

        // The dispatch base chooses the handler method of this class; when the request names no
        // method, unspecified runs.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Use the default dispatch method.
     * Forward to viewSurveySecurity.
     */
    protected ActionForward unspecified(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        // A request without a method name still renders the screen through the read-only view.
        return viewSurveySecurity(mapping, form, request, response);
    }

    /**
     * Populates the action form for the surveySecurity screen and forwards
     * control to the JSP page responsible for displaying the view.
     */
    public ActionForward viewSurveySecurity(
        ActionMapping          mapping,
        ActionForm             form,
        HttpServletRequest     request,
        HttpServletResponse    response)
        throws Exception {

        final User user = AdminViewUtils.getCurrentUser(request);
        final SurveySecurityForm securityForm = (SurveySecurityForm) form;
        final long surveyId = securityForm.getSurveyId();

        // Put The data representing the survey into the form
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Besides filling the form, this rebuilds the plugin list and may reset the displayed
        // authentication type to 0 (see populateFormFromSurvey).
        populateFormFromSurvey(request, securityForm, user, survey);

        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.I(418818) +
                        securityForm.getSurveyName() + StringTable.Strings.I(402707) +
                        surveyId + StringTable.Strings.I(387539));
        }

        // Mode -1 is the only mode that makes populateSuperForm set the page header, and every
        // caller in this class passes it.
        populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);

        return forwardTo(mapping, request, StringTable.Strings.I(418762));
    }

    /**
     * Validate the SurveySecurityForm and then save all the data to the
     * Survey
     */
    public ActionForward saveSurveySecurity(
        ActionMapping       mapping,
        ActionForm          form,
        HttpServletRequest  request,
        HttpServletResponse response)
        throws Exception {

        final User user = AdminViewUtils.getCurrentUser(request);
        final SurveySecurityForm securityForm = (SurveySecurityForm) form;
        final long surveyId = securityForm.getSurveyId();
        // The name is taken from LookupCache and is used only in the log line after registering.
        final String surveyName = LookupCache.lookup(3, surveyId);
        final Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Only one rule is checked: type 1 (fixed password) needs a non-empty password; see
        // validateSecurityForm.
        ActionMessages messages = validateSecurityForm(securityForm);
        if (hasAnyMessages(messages)) {
            // The page is redisplayed from this form, so the plugin list and the exists flag are
            // recomputed from the registry before forwarding; the survey is neither changed nor
            // registered on this path.
            securityForm.setSurveyLoginPluginList(buildSurveyLoginPluginList(request, securityForm, survey));
            updateAuthPluginsExists(securityForm);

            populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);
            return forwardWithMessages(mapping, request, StringTable.Strings.I(418762), null, messages);
        }

        // Update the survey and save it
        survey.setIntIfNotLocked(securityForm.getAuthenticationType());
        // Form values are written exactly as submitted; the password is written even when the
        // chosen type is not 1.
        survey.setFormat(securityForm.getPassword());
        survey.setStringIfNotLocked(securityForm.getAuthPluginClass());
        survey.setSize(securityForm.getInvitationsAnonymity());

        // The survey is registered only when validation produced no message, and only after all
        // four setters have run.
        SurveyManager.registerSurveyStrict(user, survey);

        if (logger.isInfoEnabled()) {
            logger.info(buildUserLabel(user) + StringTable.Strings.I(418777) +
                        surveyName + StringTable.Strings.I(402707) + surveyId +
                        StringTable.Strings.I(387539));
        }

        // Refilling the form repeats the plugin check. A survey with status 3 whose getSurveyName
        // class is not registered is therefore shown with type 0 and a debug message, while the
        // survey itself is left as saved.
        populateFormFromSurvey(request, securityForm, user, survey);
        populateSuperForm(mapping, (AdminActionForm)form, request, response, -1);

        // The second pair carries the survey id as a string; for example, id 42 gives "42".
        String[][] specialParameters = new String[][] {
            {StringTable.Strings.I(256486), StringTable.Strings.I(405559)},
            {StringTable.Strings.I(-23318), surveyId + ""}
        };

        String relativeURL = Util.createUrl(mapping, StringTable.Strings.I(405544), specialParameters);
        return createSuccessRedirect(mapping, request, relativeURL);
    }

    /**
     * Populate the super class with data that is or can be used on all the
     * screens in the survey administration section.
     */
    protected void populateSuperForm(
        ActionMapping       mapping,
        AdminActionForm     form,
        HttpServletRequest  request,
        HttpServletResponse response,
        int                 childScreenMode)
        throws Exception {

        final SurveySecurityForm securityForm = (SurveySecurityForm)form;

        final long surveyId = securityForm.getSurveyId();

        // Breadcrumbs, object navigation and page actions are all keyed by the form's survey id,
        // so surveyId must already be set.
        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 14);
        loadObjectNavigation(mapping, form, request, surveyId);

        String [][] params = new String[][] { {StringTable.Strings.I(-23318), surveyId + ""} };

        loadPageActions(mapping, form, request, StringTable.Strings.I(418687), params);

        form.setConfirmExit(true);

        // Any mode other than -1 leaves the page header as the base class has it.
        if (childScreenMode == -1) {
            setPageHeader(form, StringTable.Strings.I(418699), StringTable.Strings.I(418736), securityForm.getSurveyName());
        }
    }

    /**
     * Populates the given survey security form
     * with the attributes of the given survey.
     * @param form the survey security form
     * @param survey the given survey
     */
    private void populateFormFromSurvey(HttpServletRequest request, SurveySecurityForm form, User user, Survey survey) {

        // Each form field takes one survey getter. The plugin list and its exists flag are built
        // here as well, so the view and the redisplay after a save offer the same options.
        form.setSurveyName(survey.getSessionOwner());
        form.setAuthenticationType(survey.getStatus());
        form.setAuthPluginClass(survey.getSurveyName());
        form.setPassword(survey.getSessionAlias());
        form.setSurveyLoginPluginList(buildSurveyLoginPluginList(request, form, survey));
        updateAuthPluginsExists(form);
        form.setInvitationsAnonymity(survey.getHeight());

        // If an invalid auth plugin has been selected, reset auth type to "no security"
        boolean isSelectedAuthPluginType = (survey.getStatus() == 3);
        // A plugin type with a null or unregistered class is downgraded on the form only. For
        // example, status 3 with getSurveyName "x.Y" and no registered plugin of that class gives
        // authenticationType 0 and a debug message saved to the request.
        if (isSelectedAuthPluginType && !isSurveyLoginPlugin(survey.getSurveyName())) {
            ActionMessages messages = new ActionMessages();
            addDebugMessage(messages, StringTable.Strings.I(418642));
            saveMessages(request, messages);

            form.setAuthenticationType(0);
        }
    }

    /**
     * The flag is true only for a non-null list with at least one entry; a null list and an empty
     * list both give false.
     */
    private void updateAuthPluginsExists(SurveySecurityForm form) {
        ArrayList authPluginList = form.getSurveyLoginPluginList();
        if (authPluginList != null && authPluginList.size() > 0) {
            form.setAuthPluginsExists(true);
        } else {
            form.setAuthPluginsExists(false);
        }
    }

    private ActionMessages validateSecurityForm(SurveySecurityForm form) {
        ActionMessages messages = new ActionMessages();

        String password = form.getPassword();

        // Value 1 matches AUTH_PASSWORD_FIXED in SurveySecurityForm. Types 0, 2 and 3 pass with
        // any password, including null.
        boolean isAuthTypePassword = (form.getAuthenticationType() == 1);
        boolean isPasswordBlank = Utilities.isNullOrEmpty(password);

        if (isAuthTypePassword && isPasswordBlank) {
            addReversedMessage(messages, StringTable.Strings.I(418589), StringTable.Strings.I(418633));
        }

        // An empty ActionMessages means the form is valid; the caller tests it with
        // hasAnyMessages.
        return messages;
    }

    private ArrayList buildSurveyLoginPluginList(HttpServletRequest request, SurveySecurityForm form, Survey survey) {
        // On the first call the interface class is loaded by name and stored in surveyLoginClass,
        // and later calls reuse it. The registry is queried with that class's name.
        final ArrayList plugins = PluginRegistry.getPluginsFor((surveyLoginClass == null ? (surveyLoginClass = SurveySecurityAction.loadClass(StringTable.Strings.I(418496))) : surveyLoginClass).getName());

        final ArrayList pluginBeans = new ArrayList();

        for (int i = 0; i < plugins.size(); i++) {
            Plugin plugin = (Plugin)plugins.get(i);

            // The bean value is the plugin's runtime class name, the same string
            // isSurveyLoginPlugin compares with the survey's stored class. The label is made from
            // plugin.getClassName() through toDisplayName.
            String pluginClass = plugin.getClass().getName();
            String pluginName = Utilities.toDisplayName(plugin.getClassName(), StringTable.Strings.I(404268));

            // Every bean is created with false as its third argument, whatever class the survey
            // currently stores.
            pluginBeans.add(new PluginSelectBean(pluginClass, pluginName, false));

            logger.debug(StringTable.Strings.I(418551) + pluginName);
        }

        return pluginBeans;
    }

    /**
     * Returns true only when a registered login plugin's runtime class name equals the argument
     * exactly. A null argument or a null registry result gives false.
     */
    private boolean isSurveyLoginPlugin(String pluginClass) {
        if (pluginClass == null) return false;

        ArrayList plugins = PluginRegistry.getPluginsFor((surveyLoginClass == null ? (surveyLoginClass = SurveySecurityAction.loadClass(StringTable.Strings.I(418496))) : surveyLoginClass).getName());
        if (plugins == null) return false;

        for (int i = 0; i < plugins.size(); i++) {
            Plugin plugin = (Plugin)plugins.get(i);
            if (pluginClass.equals(plugin.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A ClassNotFoundException is wrapped in a NoClassDefFoundError with the original as its
     * cause. Callers therefore need no checked-exception handling, and a missing interface class
     * surfaces as an Error.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
