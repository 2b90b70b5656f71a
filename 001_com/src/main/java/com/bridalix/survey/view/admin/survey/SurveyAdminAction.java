/*
 * Serves the admin pages for a single survey: the status summary, the start/stop dates form and
 * the error list, along with lock, unlock, reload, fix-errors and save-dates actions. Most public
 * actions read the current user and the survey id from the SurveyAdminForm, check feature access
 * and per-survey rights, and load the Survey through SurveyManager; they then forward to a page,
 * redirect, or fall back to viewSurveyAdmin. Page chrome is set by populateSuperForm, whose mode
 * value picks breadcrumbs, header and page actions, with survey code 2 selecting the poll
 * variants. viewSurveyAdmin fills the summary through populateSurveyDetails, which combines the
 * translation, settings, lock, schedule, response-limit, piping and error checks into one status
 * image and a confirm-lock text.
 */
package com.bridalix.survey.view.admin.survey;

import errors.SurveyException;

import com.bridalix.survey.business.Notice;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.PipingValidator;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserRegistry;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.PlaceholderResolver;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Uses inherited helpers (rejectIfNotAllowed, getSurveyModifyAccess, canManageObject,
 * forwardTertiary, the message adders and the page loaders). Every denial path ends in
 * forwardTertiary, and most successful state changes return through viewSurveyAdmin so the summary
 * is rebuilt from the current survey state.
 */
public class SurveyAdminAction extends SurveyModifyAction {
    private static final Logger logger = Logger.getLogger(I.I_2.I(244419));
    private static final String SURVEY_ADMIN = "surveyAdmin";
    private static final String POLL_ADMIN = "pollAdmin";
    private static final String START_STOP_DATES = "startStopDates";
    private static final String SURVEY_ERRORS = "surveyErrors";
    private static final String POLL_ERRORS = "pollErrors";
    private static final String SURVEY_BASIC = "surveyBasic";
    private static final String SURVEY_SETUP = "surveySetup";
    private static final String POLL_BASIC = "pollBasic";
    private static final String POLL_START_STOP_DATES = "pollStartStopDates";
    /**
     * Mode values passed to populateSuperForm. The value -1 has no constant and selects the survey
     * summary page; a mode outside -1 to 5 only loads the object navigation.
     */
    private static final int MODE_SURVEY_DATES = 1;
    private static final int MODE_POLL_ADMIN = 2;
    private static final int MODE_POLL_DATES = 3;
    private static final int MODE_POLL_ERRORS = 4;
    private static final int MODE_SURVEY_ERRORS = 5;
    /**
     * Cached result of loadClass, shared by all requests. Modes -1 and MODE_POLL_ADMIN load it on
     * first use and reuse it afterwards, passing only its name to loadPlugins.
     */
    static Class pageActionSurveyClass;

    /**
     * Defaults to the summary page when no specific handler applies.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response)
            throws Exception {
        return viewSurveyAdmin(mapping, form, request, response);
    }

    /**
     * A cancelled submission, such as leaving the dates form, shows the summary page again without
     * saving anything.
     */
    protected ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response)
            throws Exception {
        return viewSurveyAdmin(mapping, form, request, response);
    }

    // Prepare to show the Survey Admin page.

    public ActionForward viewSurveyAdmin(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                         HttpServletResponse response)
            throws Exception {
        // Collects branching warnings, but only the non-poll branch adds to it and forwards it.
        ActionMessages messages = new ActionMessages();

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        // Assumes the mapping pairs this action with a SurveyAdminForm; any other form type fails
        // here with a ClassCastException.
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();

        // Verify that the user has access to the Survey.

        if (! AccessControl.hasFeatureAccess(user, 0)) {
            String msg = buildUserLabel(user) + I.I_2.I(425369);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        if (! canManageObject(user, surveyId, 1)) {
            // The survey is not loaded yet, so its name for the log line comes from the lookup
            // cache.
            String surveyName = LookupCache.lookup(3, surveyId);
            String msg = buildUserLabel(user) + I.I_2.I(425760) + surveyName + I.I_2.I(402707) + surveyId + I.I_2.I(411481);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        Survey surv = SurveyManager.getSurvey(user, surveyId);
        // Set before populateSurveyDetails so the form already carries the flag when the details
        // and status are filled in.
        adminForm.setIsPoll(surv.isDirty());

        // Populate the form with Survey details.

        populateSurveyDetails(mapping, request, adminForm, user, surv);

        // Set up the page based on the content type.

        switch (surv.getCode()) {
            // Code 2 selects the poll summary page with MODE_POLL_ADMIN, and branching warnings
            // are not added. Any other code uses mode -1 and the survey summary page.
            case 2:
                String msg = buildUserLabel(user) + I.I_2.I(425781) + surv.getSessionOwner() +
                        I.I_2.I(402707) + surveyId + I.I_2.I(387539);
                logger.info(msg);
                populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_POLL_ADMIN);
                return forwardTo(mapping, request, I.I_2.I(425816));

            default:
                AdminViewUtils.addBranchingWarnings(messages, surv);
                // msg was declared under case 2 and is only assigned here; the whole switch body
                // is one scope, and default never reads a value from case 2.
                msg = buildUserLabel(user) + I.I_2.I(425826) + surv.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
                logger.info(msg);
                populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);
                // The warnings go in the first messages slot, while saveStartStopDates passes its
                // validation errors in the last slot.
                return forwardWithMessages(mapping, request, I.I_2.I(425863), messages, null);
        }
    }

    // Prepare to set the start and stop dates.

    public ActionForward viewStartStopDates(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                            HttpServletResponse response)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();
        // Looked up before the checks because only the denial log line at the modify-access check
        // needs it.
        String surveyName = LookupCache.lookup(3, surveyId);

        // Verify that the user may set the schedule of this Survey.

        if (! AccessControl.hasFeatureAccess(user, 5)) {
            String msg = buildUserLabel(user) + I.I_2.I(425073);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        if (getSurveyModifyAccess(user, surveyId) == -1) {
            String msg = buildUserLabel(user) + I.I_2.I(425648) + surveyName + I.I_2.I(402707) + surveyId + I.I_2.I(411481);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        Survey survey = SurveyManager.getSurvey(user, surveyId);
        adminForm.setIsPoll(survey.isDirty());

        // A survey that rejectIfNotAllowed refuses is not opened; the user is sent back to the
        // summary page instead.
        if (rejectIfNotAllowed(request, user, survey)) return viewSurveyAdmin(mapping, adminForm, request, response);

        // Open the Survey for modification.

        survey.start();
        adminForm.setSurveyName(survey.getSessionOwner());
        adminForm.setConfirmExit(true);

        // Format the Start and Stop dates using the user's format.

        Date sessionStart = new Date(survey.getSessionTime());
        Date sessionEnd = new Date(survey.getSessionExpiry());
        SimpleDateFormat simpledateformat = Utilities.getUserDateFormat(user);
        adminForm.setDatePattern(simpledateformat.toLocalizedPattern());
        adminForm.setStartDate(simpledateformat.format(sessionStart));
        adminForm.setStopDate(simpledateformat.format(sessionEnd));
        applyLocalDates(adminForm, simpledateformat, sessionStart, sessionEnd);

        // Set up the dates page.

        String msg = buildUserLabel(user) + I.I_2.I(425706) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
        logger.info(msg);
        // Picks MODE_POLL_DATES or MODE_SURVEY_DATES from the survey code before forwarding to the
        // shared dates page.
        populateSuperFormForStatus(request, response, mapping, adminForm, survey);
        return forwardTo(mapping, request, I.I_2.I(425124));
    }

    // Prepare to show the errors in a Survey.

    public ActionForward viewErrors(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                    HttpServletResponse response)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();

        // Verify that the user has access to the Survey.

        if (! AccessControl.hasFeatureAccess(user, 0)) {
            String msg = buildUserLabel(user) + I.I_2.I(425369);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        if (! canManageObject(user, surveyId, 1)) {
            String surveyName = LookupCache.lookup(3, surveyId);
            String msg = buildUserLabel(user) + I.I_2.I(425760) + surveyName + I.I_2.I(402707) + surveyId + I.I_2.I(411481);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        Survey survey = SurveyManager.getSurvey(user, surveyId);
        adminForm.setIsPoll(survey.isDirty());

        // Prepare the list of errors.

        buildErrorMessages(mapping, request, adminForm, new ActionMessages(), survey, user.getUserInfo().getLanguage());

        // Set up the page based on the content type.

        switch (survey.getCode()) {
            // Code 2 selects MODE_POLL_ERRORS and the poll error page; all other codes use
            // MODE_SURVEY_ERRORS and the survey error page.
            case 2:
                String msg = buildUserLabel(user) + I.I_2.I(425564) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
                logger.info(msg);
                populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_POLL_ERRORS);
                return forwardTo(mapping, request, I.I_2.I(425593));

            default:
                msg = buildUserLabel(user) + I.I_2.I(425604) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
                logger.info(msg);
                populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SURVEY_ERRORS);
                return forwardTo(mapping, request, I.I_2.I(425635));
        }
    }

    // Place a lock on the survey.

    public ActionForward lock(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                              HttpServletResponse response)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();
        // Only the feature check gates this action; unlike the view actions, it does not call
        // canManageObject, and the survey is loaded before the check.
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Verify that the user has the right to modify this Survey.

        if (! AccessControl.hasFeatureAccess(user, 0)) {
            String msg = buildUserLabel(user) + I.I_2.I(425369);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        // A refused request goes back to the summary without calling start(), so the lock state is
        // unchanged.
        if (rejectIfNotAllowed(request, user, survey)) return viewSurveyAdmin(mapping, adminForm, request, response);

        // Open the Survey for modification.

        survey.start();

        // Exit to the Admin Panel.

        String msg = buildUserLabel(user) + I.I_2.I(425544) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
        logger.info(msg);
        // Returning through viewSurveyAdmin repeats its access checks and rebuilds the status, so
        // the page reflects the new lock.
        return viewSurveyAdmin(mapping, adminForm, request, response);
    }

    // Remove the lock on this survey.

    public ActionForward unlock(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                HttpServletResponse response)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();

        // Verify that the user has the right to modify this Survey.

        if (! AccessControl.hasFeatureAccess(user, 0)) {
            String msg = buildUserLabel(user) + I.I_2.I(425369);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // Nothing to do if the survey is not locked.

        if (! survey.isLockedForUser()) return viewSurveyAdmin(mapping, adminForm, request, response);

        // A lock with its own message cannot be removed here.

        if (survey.getLockMessage2() != null) return viewSurveyAdmin(mapping, adminForm, request, response);

        // Reject the request with a message if the user may not unlock it.

        if (AdminViewUtils.isAccessDenied(user, survey)) {
            ActionMessages messages = new ActionMessages();
            addPlainMessage(messages, I.I_2.I(425476));
            saveMessages(request, messages);
            return viewSurveyAdmin(mapping, adminForm, request, response);
        }

        // Reached only when the survey is locked, the lock has no message of its own, and access
        // is not denied.
        survey.stop();

        // Exit to the Admin Panel.

        String msg = buildUserLabel(user) + I.I_2.I(425514) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
        logger.info(msg);
        return viewSurveyAdmin(mapping, adminForm, request, response);
    }

    // Reload the Survey and redirect back to it.

    public ActionForward reload(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                HttpServletResponse response)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();

        // Verify that the user has the right to modify this Survey.

        if (! AccessControl.hasFeatureAccess(user, 0)) {
            String msg = buildUserLabel(user) + I.I_2.I(425369);
            logger.info(msg);
            return forwardTertiary(mapping, request, response, adminForm);
        }

        // getEditableSurvey is called instead of getSurvey; the returned survey is used here only
        // for its name in the log line.
        Survey survey = SurveyManager.getEditableSurvey(user, surveyId);

        // Redirect to the survey page.

        String msg = buildUserLabel(user) + I.I_2.I(425414) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
        logger.info(msg);
        // The same two parameter pairs (an action value and the survey id) are used by
        // saveStartStopDates and the recent-menu items, so all of them lead to the same survey
        // page.
        String[][] params = {
                {I.I_2.I(256486), I.I_2.I(405559)},
                {I.I_2.I(-23318), surveyId + ""},
        };
        // Redirects instead of forwarding, so a browser refresh repeats the page view rather than
        // the reload.
        return createRedirectWithTwoParams(mapping, request, Util.createUrl(mapping, I.I_2.I(405544), params), I.I_2.I(425441));
    }

    // Hand the flagged notices of the Survey back to it.

    public ActionForward fixErrors(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                   HttpServletResponse response)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm adminForm = (SurveyAdminForm) form;
        long surveyId = adminForm.getSurveyId();
        Survey survey = SurveyManager.getSurvey(user, surveyId);

        // No feature-access check here; rejectIfNotAllowed is the only gate before the notices are
        // handed to the survey.
        if (rejectIfNotAllowed(request, user, survey)) return viewSurveyAdmin(mapping, adminForm, request, response);

        ArrayList notices = survey.getList();

        // Collect the flagged notices first, then pass them to the Survey.

        ArrayList ghosts = new ArrayList();
        for (int i = 0; i < notices.size(); i++) {
            Notice notice = (Notice) notices.get(i);
            if (notice.isFlag()) ghosts.add(notice);
        }

        for (int i = 0; i < ghosts.size(); i++)
            survey.addSessionListener((Notice) ghosts.get(i));

        // Exit to the Admin Panel.

        String msg = buildUserLabel(user) + I.I_2.I(425322) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(387539);
        logger.info(msg);
        return viewSurveyAdmin(mapping, adminForm, request, response);
    }

    // Save the Start and Stop dates from the form.

    public ActionForward saveStartStopDates(
            ActionMapping actionmapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse httpservletresponse)
            throws Exception {

        // Get the current user and survey.

        User user = AdminViewUtils.getCurrentUser(request);
        SurveyAdminForm surveyadminform = (SurveyAdminForm) actionform;
        long surveyId = surveyadminform.getSurveyId();

        // The same feature 5 and modify-access gates as viewStartStopDates, but a modify-access
        // denial here returns without a log line.
        if (! AccessControl.hasFeatureAccess(user, 5)) {
            String msg = buildUserLabel(user) + I.I_2.I(425073);
            logger.info(msg);
            return forwardTertiary(actionmapping, request, httpservletresponse, surveyadminform);
        }

        if (getSurveyModifyAccess(user, surveyId) == -1)
            return forwardTertiary(actionmapping, request, httpservletresponse, surveyadminform);

        Survey survey = SurveyManager.getSurvey(user, surveyId);
        // When refused, the dates page is shown again with its header and actions chosen by survey
        // code; no validation message is added here.
        if (rejectIfNotAllowed(request, user, survey)) {
            populateSuperFormForStatus(request, httpservletresponse, actionmapping, surveyadminform, survey);
            return forwardTo(actionmapping, request, I.I_2.I(425124));
        }

        // Extract the Start and Stop dates.  The Start date must not be after the Stop
        // date.  Reject either date if it does not parse correctly.

        String startText = surveyadminform.getStartDate();
        String stopText = surveyadminform.getStopDate();
        Date startDate = null;
        Date stopDate = null;
        ActionMessages actionmessages = new ActionMessages();
        SimpleDateFormat simpledateformat = Utilities.getUserDateFormat(user);
        if (Utilities.isNullOrEmpty(startText))
            addReversedMessage(actionmessages, I.I_2.I(425139), I.I_2.I(425170));
        else if (Utilities.isNullOrEmpty(stopText)) {
            addReversedMessage(actionmessages, I.I_2.I(425180), I.I_2.I(425210));
        } else {
            // field names the date being parsed at the time of a failure. It starts as the
            // start-date key and switches to the stop-date key only after the start date parses.
            // If the start text parses but the stop text is unparseable, the message names the
            // stop date.
            String field = I.I_2.I(425170);
            try {
                // DateFormat.parse(String) reads from the beginning of the text and ignores
                // characters after a valid date, so trailing text does not cause an error.
                startDate = simpledateformat.parse(startText);
                field = I.I_2.I(425210);
                stopDate = simpledateformat.parse(stopText);
            } catch (ParseException parseexception) {
                addReversedMessage(actionmessages, I.I_2.I(425219), field);
            }
        }
        // Equal start and stop times pass; only a start strictly after the stop is rejected. This
        // check runs only when both dates parsed.
        if (startDate != null && stopDate != null && startDate.compareTo(stopDate) > 0)
            addReversedMessage(actionmessages, I.I_2.I(425250), I.I_2.I(425210));
        // On any message the dates page is redisplayed with the entered text still in the form,
        // because the form fields were not overwritten.
        if (hasAnyMessages(actionmessages)) {
            populateSuperFormForStatus(request, httpservletresponse, actionmapping, surveyadminform, survey);
            return forwardWithMessages(actionmapping, request, I.I_2.I(425124), null, actionmessages);
        }

        // Set the dates and save the Survey.

        survey.setStartTime(startDate.getTime());
        survey.setDelay(stopDate.getTime());
        // Saved through registerSurveyStrict before redirecting; on success the user is redirected
        // to the survey page rather than forwarded.
        SurveyManager.registerSurveyStrict(user, survey);
        String msg = buildUserLabel(user) + I.I_2.I(425279) + survey.getSessionOwner() + I.I_2.I(402707) + surveyId + I.I_2.I(336143);
        logger.info(msg);
        String[][] params = {
                {I.I_2.I(256486), I.I_2.I(405559)},
                {I.I_2.I(-23318), surveyId + ""},
        };
        return createSuccessRedirect(actionmapping, request, Util.createUrl(actionmapping, I.I_2.I(405544), params));
    }

    // Set up the navigation, header and page actions for the given page.

    protected void populateSuperForm(ActionMapping mapping, AdminActionForm parentForm, HttpServletRequest request,
                                     HttpServletResponse response, int mode)
            throws Exception {
        SurveyAdminForm form = (SurveyAdminForm) parentForm;
        long surveyId = form.getSurveyId();
        // The name is read through the guest user, not the current user, so it is available
        // however the page was reached.
        String surveyName = SurveyManager.getSurvey(SystemGlobals.getGuestUser(), surveyId).getSessionOwner();

        String[][] params = {
                {I.I_2.I(-23318), surveyId + ""},
        };

        // Set the Object Navigation bar.
        loadObjectNavigation(mapping, parentForm, request, surveyId);

        switch (mode) {
            case -1:
                // The summary pages (-1 and MODE_POLL_ADMIN) are the only ones that load plugins
                // and add a recent-menu entry. The dates pages use loadBreadcrumbsWithIndex with
                // the extra value 15.
                loadBreadcrumbs(mapping, parentForm, request, surveyId, 2);
                // Set the header.
                setPageHeader(parentForm, I.I_2.I(424625), I.I_2.I(424653), surveyName);
                // Set the action buttons.
                loadPageActions(mapping, parentForm, request, I.I_2.I(424672), params);
                loadPlugins(request, response, form,
                        (pageActionSurveyClass == null ? (pageActionSurveyClass = loadClass(I.I_2.I(424684))) : pageActionSurveyClass).getName());
                {
                    String[][] params1 = {
                            {I.I_2.I(256486), I.I_2.I(405559)},
                            {I.I_2.I(-23318), "" + surveyId},
                    };
                    MenuListItem item = Util.createRecentItem(mapping, request, I.I_2.I(424749), surveyName, I.I_2.I(405544), params1);
                    // Resource type 3 with the survey id, the same 3 passed to LookupCache.lookup
                    // together with survey ids in this class.
                    item.setResourceType(3);
                    item.setResourceId(surveyId);
                    addMenuHistory(request, item);
                }
                break;

            case MODE_SURVEY_DATES:
                loadBreadcrumbsWithIndex(mapping, parentForm, request, surveyId, 2, 15);
                // Set the header.
                setPageHeader(parentForm, I.I_2.I(424893), I.I_2.I(424931), surveyName);
                // Set the action buttons.
                loadPageActions(mapping, parentForm, request, I.I_2.I(424950), params);
                break;

            // Same steps as mode -1, with the poll header, poll page actions and poll recent-item
            // texts.
            case MODE_POLL_ADMIN:
                loadBreadcrumbs(mapping, parentForm, request, surveyId, 2);
                // Set the header.
                setPageHeader(parentForm, I.I_2.I(424792), I.I_2.I(424818), surveyName);
                // Set the action buttons.
                loadPageActions(mapping, parentForm, request, I.I_2.I(424842), params);
                loadPlugins(request, response, form,
                        (pageActionSurveyClass == null ? (pageActionSurveyClass = loadClass(I.I_2.I(424684))) : pageActionSurveyClass).getName());
                {
                    String[][] params1 = {
                            {I.I_2.I(256486), I.I_2.I(405559)},
                            {I.I_2.I(-23318), "" + surveyId},
                    };
                    MenuListItem item = Util.createRecentItem(mapping, request, I.I_2.I(424852), surveyName, I.I_2.I(405544), params1);
                    item.setResourceType(3);
                    item.setResourceId(surveyId);
                    addMenuHistory(request, item);
                }
                break;

            // Shares its first header argument with MODE_SURVEY_DATES, but has its own second
            // argument and page actions.
            case MODE_POLL_DATES:
                loadBreadcrumbsWithIndex(mapping, parentForm, request, surveyId, 2, 15);
                // Set the header.
                setPageHeader(parentForm, I.I_2.I(424893), I.I_2.I(424962), surveyName);
                // Set the action buttons.
                loadPageActions(mapping, parentForm, request, I.I_2.I(424986), params);
                break;

            // Reuses the page-action argument of MODE_POLL_DATES; MODE_SURVEY_ERRORS below
            // likewise reuses that of MODE_SURVEY_DATES.
            case MODE_POLL_ERRORS:
                loadBreadcrumbs(mapping, parentForm, request, surveyId, 2);
                // Set the header.
                setPageHeader(parentForm, I.I_2.I(425040), I.I_2.I(424818), surveyName);
                // Set the action buttons.
                loadPageActions(mapping, parentForm, request, I.I_2.I(424986), params);
                break;

            case MODE_SURVEY_ERRORS:
                loadBreadcrumbs(mapping, parentForm, request, surveyId, 2);
                // Set the header.
                setPageHeader(parentForm, I.I_2.I(425005), I.I_2.I(424653), surveyName);
                // Set the action buttons.
                loadPageActions(mapping, parentForm, request, I.I_2.I(424950), params);
                break;
        }
    }

    // Store the dates as local milliseconds and the calendar date format on the form.

    private void applyLocalDates(SurveyAdminForm adminform, SimpleDateFormat simpledateformat, Date startDate, Date expiryDate) {
        // getCalendar returns the format's own calendar object. Setting it to a Date and reading
        // getTimeInMillis gives back that Date's millisecond value, and the calendar is left set
        // to the expiry time afterwards.
        Calendar calendar = simpledateformat.getCalendar();
        calendar.setTime(startDate);
        long startSerial = calendar.getTimeInMillis();
        calendar.setTime(expiryDate);
        long expirySerial = calendar.getTimeInMillis();

        adminform.setLocalStartDateMillisec(startSerial);
        adminform.setLocalStopDateMillisec(expirySerial);
        // The raw pattern, not the localized one stored by the caller, is passed through
        // PlaceholderResolver.resolve and stored as the calendar date format.
        String format = simpledateformat.toPattern();
        format = PlaceholderResolver.resolve(format);
        adminform.setCalendarDateFormat(format);
    }

    // Set up the dates page, depending on the content type of the survey.

    private void populateSuperFormForStatus(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping, AdminActionForm form1, Survey survey)
            throws Exception {
        // Code 2 selects the poll dates chrome; every other code, including unknown ones, selects
        // the survey dates chrome.
        switch (survey.getCode()) {
            case 2:
                populateSuperForm(mapping, form1, request, response, MODE_POLL_DATES);
                break;
            default:
                populateSuperForm(mapping, form1, request, response, MODE_SURVEY_DATES);
                break;
        }
    }

    // Fill the form with the details and status of the Survey.

    private void populateSurveyDetails(ActionMapping mapping, HttpServletRequest request, SurveyAdminForm adminForm, User user, Survey survey) throws Exception {
        String language = user.getUserInfo().getLanguage();
        adminForm.setSurveyName(survey.getSessionOwner());
        adminForm.setContentType(survey.getCode());
        adminForm.setResponsesStored(survey.getSessionStart());
        adminForm.setResponsesOngoing(survey.getWidth());
        adminForm.setResponsesComplete(survey.getNumber());
        adminForm.setQuestionCount(survey.getSessionCount());
        // The cluster flag reflects SystemGlobals.hasEnterpriseFeatures rather than anything about
        // this survey.
        adminForm.setIsClusterMember(SystemGlobals.hasEnterpriseFeatures());

        // Survey and system URLs.

        adminForm.setSurveyUrl(Util.getSurveyUrl(request, survey.getSessionId(), survey.getMessage()));
        adminForm.setSystemUrl(Util.getSystemUrl(request));

        // Use the survey's own id text if it has one, otherwise its numeric id.

        String idText = survey.getMessage();
        // If the survey's id text is null or empty, the numeric session id shown as text is used
        // instead.
        if (Utilities.isNullOrEmpty(idText))
            adminForm.setRequestSurveyId("" + survey.getSessionId());
        else
            adminForm.setRequestSurveyId(idText);

        // Comments are available if either setting is on.

        if (survey.isSetAt(0) || survey.isSetAt(1))
            adminForm.setIsCommentsAvailable(true);

        // Count the translations.

        int numberOfTranslations = countTranslations(adminForm, user, survey);

        // The survey dates.

        SimpleDateFormat calendardateformat = Utilities.getDateFormat(user, 0, 0);
        adminForm.setDatePattern(calendardateformat.toLocalizedPattern());
        adminForm.setStartDate(calendardateformat.format(new Date(survey.getSessionTime())));
        adminForm.setStopDate(calendardateformat.format(new Date(survey.getSessionExpiry())));

        populateSettingsMessages(adminForm, survey, language);

        // Check if the Survey is locked.

        boolean isLocked = survey.isLockedForUser();
        // isSuccess starts true and is cleared by a lock, an active schedule, a reached response
        // limit or notices to report. Example: an unlocked survey whose schedule check is true
        // ends with isSuccess false and isLocked false, so it gets the third status image.
        boolean isSuccess = true;

        if (isLocked) {
            applyLockStatus(adminForm, user, survey);
            isSuccess = false;
        } else {
            // Unlocked: locking is offered and unlocking is not. The locked case is handled
            // entirely by applyLockStatus.
            adminForm.setIsStatusLockEnabled(true);
            adminForm.setIsStatusUnlockEnabled(false);
            adminForm.setIsLockedByAnotherUser(false);
        }

        // Check the schedule.

        if (AdminViewUtils.isSurveyActive(survey)) {
            adminForm.setStatusSchedule(Utilities.getText(I.I_2.I(424223), language));
            isSuccess = false;
        }

        // Check the response limit.

        if (survey.isFinished()) {
            adminForm.setStatusMaxResponses(Utilities.getText(I.I_2.I(424243), language));
            isSuccess = false;
        }

        // Set up piping and validation messages.

        ActionMessages messages = new ActionMessages();
        // Piping is validated on every summary view and may save warnings. Error messages are
        // added to the same list, and saved again, only when isComplete() is true.
        validatePiping(request, messages, survey);
        if (survey.isComplete()) {
            buildErrorMessages(mapping, request, adminForm, messages, survey, language);
            adminForm.setStatusHasErrors(Utilities.getText(I.I_2.I(394558), language));
            isSuccess = false;
        }

        // Build the Survey status.

        if (isSuccess) {
            adminForm.setStatusImage(I.I_2.I(424271));
            adminForm.setStatusAvailable(Utilities.getText(I.I_2.I(424296), language));
        } else if (isLocked)
            adminForm.setStatusImage(I.I_2.I(424313));
        else
            adminForm.setStatusImage(I.I_2.I(424345));

        // Receives the final isSuccess, so every check above affects which confirm-lock text is
        // built.
        adminForm.setConfirmLockMessage(buildConfirmLockMessage(survey.getCode(), isSuccess, numberOfTranslations, language));
    }

    // Build the text to confirm before locking the survey, or null if nothing needs confirming.

    private String buildConfirmLockMessage(int surveyCode, boolean isSuccess, int numberOfTranslations, String language) {
        String exit1 = null;
        String exit2 = null;

        // Code 2 takes the poll pair of texts; every other code takes the survey pair.
        switch (surveyCode) {
            case 2:
                exit1 = Utilities.getText(I.I_2.I(424091), language);
                exit2 = Utilities.getText(I.I_2.I(424115), language);
                break;

            default:
                exit1 = Utilities.getText(I.I_2.I(424150), language);
                exit2 = Utilities.getText(I.I_2.I(424169), language);
                break;
        }

        String message = Utilities.getText(I.I_2.I(424199), language);
        String message2 = null;

        boolean hasTranslations = numberOfTranslations > 0;

        // The texts are joined with one separator. With translations and success the result is
        // exit1, exit2, message; with translations only it is exit2, message; with success only it
        // is exit1, message. With neither it stays null, so no confirmation is set.
        if (hasTranslations && isSuccess)
            message2 = exit1 + I.I_2.I(68806) + exit2 + I.I_2.I(68806) + message;
        else if (hasTranslations)
            message2 = exit2 + I.I_2.I(68806) + message;
        else if (isSuccess)
            message2 = exit1 + I.I_2.I(68806) + message;

        return message2;
    }

    // Count the translations other than the survey's own language, and how many
    // of them are not completed.

    private int countTranslations(SurveyAdminForm form, User user, Survey survey)
            throws Exception {
        ArrayList languages = survey.getLanguages();
        int numberOfTranslations = 0;
        int incomplete = 0;

        // A language equal to survey.getSize() is skipped. Each other language loads its
        // translated survey from SurveyManager. Example: three languages with one equal to
        // getSize(), one translation completed and one not, gives 2 translations and 1 incomplete.
        for (int i = 0; i < languages.size(); i++)
            if (!((String) languages.get(i)).equals(survey.getSize())) {
                if (!SurveyManager.getTranslatedSurvey(user, survey.getSessionId(), (String) languages.get(i)).isCompleted())
                    incomplete++;
                numberOfTranslations++;
            }

        form.setTranslationCount(numberOfTranslations);
        form.setTranslationCountNeedsUpdate(incomplete);

        return numberOfTranslations;
    }

    // Determine who holds the lock of the survey, and apply this to the Form.

    private void applyLockStatus(SurveyAdminForm adminForm, User user, Survey survey) {
        // Handles only a locked survey. A null lock message means a user holds the lock; otherwise
        // the message itself is shown.
        String language = user.getUserInfo().getLanguage();
        String lockMessage2 = survey.getLockMessage2();
        if (lockMessage2 == null) {
            // The holder comes from UserRegistry by survey.getName2(); an id unknown to the
            // registry would leave surveyUser null and fail on getLogin.
            User surveyUser = UserRegistry.getInstance().getUser(survey.getName2());
            adminForm.setStatusLockedBy(surveyUser.getLogin());
            adminForm.setStatusLock(Utilities.getText(I.I_2.I(424039), language));
            // Unlock is enabled only when the holder's user id equals the current user's id.
            if (surveyUser.getUserId() == user.getUserId()) {
                adminForm.setIsStatusUnlockEnabled(true);
                adminForm.setIsLockedByAnotherUser(false);
            } else {
                adminForm.setIsStatusUnlockEnabled(false);
                adminForm.setIsLockedByAnotherUser(true);
            }
            // For the guest user, the plain login is replaced by the login followed by extra text.
            if (surveyUser.getUserId() == SystemGlobals.getGuestUser().getUserId()) {
                String language1 = Utilities.getText(I.I_2.I(424060), language);
                String message = surveyUser.getLogin() + I.I_2.I(385075) + language1 + I.I_2.I(336143);
                adminForm.setStatusLockedBy(message);
            }
        } else {
            // Shows the lock message, clears the holder name, and disables unlock even for the
            // current user, matching unlock's refusal of such locks.
            adminForm.setStatusLock(lockMessage2);
            adminForm.setStatusLockedBy("");
            adminForm.setIsStatusUnlockEnabled(false);
            adminForm.setIsLockedByAnotherUser(true);
        }
    }

    // Set the authentication, anonymity, multiple submission and response limit messages.

    private void populateSettingsMessages(SurveyAdminForm surveyadminform, Survey survey, String language) {
        // Status values 0 to 3 each choose an authentication text; any other value leaves the
        // form's message as it was.
        switch (survey.getStatus()) {
            case 1:
                surveyadminform.setAuthenticationMessage(Utilities.getText(I.I_2.I(423584), language));
                break;

            case 2:
                surveyadminform.setAuthenticationMessage(Utilities.getText(I.I_2.I(423622), language));
                break;

            case 3:
                surveyadminform.setAuthenticationMessage(Utilities.getText(I.I_2.I(423663), language));
                break;

            case 0:
                surveyadminform.setAuthenticationMessage(Utilities.getText(I.I_2.I(423694), language));
                break;
        }

        // Only values 0 and 1 set an anonymity text; any other value leaves the message unchanged.
        int anonymity = survey.getHeight();
        if (anonymity == 0)
            surveyadminform.setAnonymityMessage(Utilities.getText(I.I_2.I(423735), language));
        else if (anonymity == 0)
            surveyadminform.setAnonymityMessage(Utilities.getText(I.I_2.I(423764), language));
        else if (anonymity == 1)
            surveyadminform.setAnonymityMessage(Utilities.getText(I.I_2.I(423794), language));

        // A pending session gives a single fixed text. Otherwise bits 1, 2 and 3 of the session
        // bits each append a separator and their text to the details, and bit 0 is not read.
        // Example: bits {1, 3} give the label, then the details with the texts for bit 1 and bit 3
        // appended.
        if (survey.isSessionPending()) {
            surveyadminform.setMultipleSubmissionsMessage(Utilities.getText(I.I_2.I(423826), language));
        } else {
            String label = Utilities.getText(I.I_2.I(423846), language);
            String details = Utilities.getText(I.I_2.I(423865), language);
            BitSet bitset = survey.getSessionBits();
            if (bitset.get(1))
                details = details + I.I_2.I(1594) + Utilities.getText(I.I_2.I(423912), language);
            if (bitset.get(2))
                details = details + I.I_2.I(1594) + Utilities.getText(I.I_2.I(423942), language);
            if (bitset.get(3))
                details = details + I.I_2.I(1594) + Utilities.getText(I.I_2.I(423977), language);
            surveyadminform.setMultipleSubmissionsMessage(label + I.I_2.I(186523) + details);
        }

        int maxResponses = survey.getSessionCounter();
        // 0 selects a fixed text instead of the number; any other value is shown as its decimal
        // digits.
        if (maxResponses == 0)
            surveyadminform.setMaxResponsesMessage(Utilities.getText(I.I_2.I(424015), language));
        else
            surveyadminform.setMaxResponsesMessage("" + maxResponses);
    }

    // Add the survey's notices to the messages, followed by a link when
    // there are any, and save the messages.

    private void buildErrorMessages(ActionMapping mapping, ActionMessages messages, HttpServletRequest request, SurveyAdminForm surveyadminform, Survey survey, String language)
            throws SurveyException {
        buildErrorMessages(mapping, request, surveyadminform, messages, survey, language);
    }

    private void buildErrorMessages(ActionMapping mapping, HttpServletRequest request, SurveyAdminForm surveyadminform, ActionMessages messages, Survey survey, String language)
            throws SurveyException {
        ArrayList notices = survey.getList();
        // The piped text read here, together with getOrder() > 0, decides whether the warning is
        // added.
        String loginSystem = survey.getPipedText(I.I_2.I(96758));

        if (survey.getOrder() > 0 && Utilities.isTrue(loginSystem))
            addWarningMessage(messages, I.I_2.I(423460));

        if (survey.getOrder() > 0 && Utilities.isTrue(loginSystem))
            addWarningMessage(messages, I.I_2.I(423460));

        // Kinds 1 and 5 carry a title; the rest only a text.

        for (int i = 0; i < notices.size(); i++) {
            Notice notice = (Notice) notices.get(i);

            boolean isImportant = false;
            if (notice.getKind() == 1 ||
                    notice.getKind() == 5)
                isImportant = true;

            if (isImportant)
                addKeyedMessage(messages, I.I_2.I(407383), notice.getText(), (Object) notice.getTitle());
            else
                addDebugMessage(messages, notice.getText());
        }

        // Add a link, unless this action is already the one the link points to.

        if (notices.size() > 0 && !I.I_2.I(423477).equals(surveyadminform.getAction())) {
            String linkText = Utilities.getText(I.I_2.I(423488), language);
            // The anchor is built from a fixed prefix, the system URL, a relative URL carrying the
            // survey id and that action, and the closing markup around the localized link text.
            String urlLink1 = I.I_2.I(423514) + Util.getSystemUrl(request) +
                    Util.createUrl(mapping, I.I_2.I(405544),
                            new String[][]{{I.I_2.I(-23318), "" + survey.getSessionId()},
                                    {I.I_2.I(256486), I.I_2.I(423477)},
                            }) +
                    I.I_2.I(423549);
            urlLink1 += linkText + I.I_2.I(246241);
            addKeyedMessage(messages, I.I_2.I(407437), I.I_2.I(423554), (Object) urlLink1);
        }
        // Always save the messages immediately.

        saveMessages(request, messages);
    }

    // Warn about each piping entry of the survey that does not validate.

    private void validatePiping(HttpServletRequest request, ActionMessages messages, Survey survey)
            throws SurveyException {
        PipingDetailsMap pipingDetailsMap = survey.getOptions();
        // A missing or empty piping map adds nothing and saves nothing.
        if (pipingDetailsMap == null || pipingDetailsMap.size() == 0)
            return;

        PipingDetails[] pipingDetails = survey.getOptions().toArray2();

        // Each invalid entry adds another copy of the same warning and saves the list again, so
        // three invalid entries give three warnings.
        for (int i = 0; i < pipingDetails.length; i++) {
            boolean isSuccess = PipingValidator.isPipingValid(survey, pipingDetails[i]);

            if (!isSuccess) {
                addWarningMessage(messages, I.I_2.I(423440));
                saveMessages(request, messages);
            }
        }
    }

    /**
     * Used only to fill pageActionSurveyClass; a missing class is rethrown as a
     * NoClassDefFoundError carrying the original exception as its cause, an unchecked error that
     * callers need not declare.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }
}
