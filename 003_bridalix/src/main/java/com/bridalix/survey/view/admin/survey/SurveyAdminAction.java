/*
 * Serves the administration pages of one survey or poll as a Struts dispatch action. Each public
 * action method reads the survey id from SurveyAdminForm, checks feature and survey access, loads
 * the survey through SurveyManager2, and then forwards or redirects to a named view. Every
 * rendered view is finished by populateSuperForm, which uses a screen code to pick the title,
 * icon, breadcrumbs and action menu. populateSurveyForm and the static status helpers fill in
 * counts, dates, lock state and availability. Actions that change the survey first stop when
 * reportLockedByAnotherUser reports a foreign lock, and the dates editor takes the lock before
 * showing its form. Content type 2 takes the poll path everywhere; every other type is handled as
 * a survey.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.PipingValidator;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TypedValue;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.InvitationUtil;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionSurvey;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.CalendarDateConverter;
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
 * This class presents the main administration screen of a survey.
 */
public class SurveyAdminAction extends SurveyModifyAction
{
    /**
     * Shared by all actions; each action writes one info line that starts with
     * getLogStartText(user) and names the survey and its id, so entries can be matched to the user
     * who caused them.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.survey.SurveyAdminAction");

    /**
     * Forward names that prepareForward resolves through the Struts mapping. Surveys and polls
     * have separate names because content type 2 is sent to its own poll views.
     */
    private static final String SURVEY_ADMIN_FORWARD = "surveyAdmin";

    private static final String POLL_ADMIN_FORWARD = "pollAdmin";

    private static final String START_STOP_DATES_FORWARD = "startStopDates";

    private static final String SURVEY_ERRORS_FORWARD = "surveyErrors";

    private static final String POLL_ERRORS_FORWARD = "pollErrors";

    /**
     * Menu names given to setActionMenu in populateSuperForm; each screen code selects one of
     * them, and several screens share a menu.
     */
    private static final String SURVEY_ADMIN_MENU = "surveyAdmin";

    private static final String SURVEY_SETUP_MENU = "surveySetup";

    private static final String POLL_ADMIN_MENU = "pollAdmin";

    private static final String POLL_START_STOP_DATES_MENU = "pollStartStopDates";

    /**
     * Screen codes passed to populateSuperForm to choose page attributes and menu. The main survey
     * screen uses -1, which has no constant of its own, so any new code must avoid that value.
     */
    private static final int SCREEN_SURVEY_DATES = 1;

    private static final int SCREEN_POLL_ADMIN = 2;

    private static final int SCREEN_POLL_DATES = 3;

    private static final int SCREEN_POLL_ERRORS = 4;

    private static final int SCREEN_SURVEY_ERRORS = 5;

    // FORWARDERS ////////////////////////////////////////////////////

    /**
     * Forwards request to view survey admin action.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // Struts calls unspecified when the request names no action method, so a bare request with
        // only a surveyId shows the main admin screen.
        return viewSurveyAdmin(mapping, form, request, response);
    }

    // ACTIONS ////////////////////////////////////////////////////

    /**
     * Handler for when the "Cancel" button is clicked. Returns to the invitation's detail page
     * if an invitation id is given, otherwise to the survey admin screen.
     */
    protected ActionForward cancelled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // Check if the request came from an invitation.
        final String invitationId = Util.getRequestStringValue(request, "invitationId", "");
        // The empty default stands for an absent parameter, so only a non-empty invitation id
        // switches to the redirect. For example, invitationId=7 leads to invitation_do with action
        // viewInvitationDetail and invitationId 7.
        if (!invitationId.equals(""))
        {
            // Redirect back to the invitation's detail page.
            final String parameters[][] = {
                {"action", "viewInvitationDetail"},
                {"surveyId", Util.getRequestStringValue(request, "surveyId", "")},
                {"invitationId", invitationId}
            };
            // A redirect rather than a forward, so the browser ends on the invitation page's own
            // URL. The surveyId is passed on as received and becomes an empty string when it is
            // missing.
            return prepareRedirect(mapping, request, "invitation_do", parameters);
        }

        return viewSurveyAdmin(mapping, form, request, response);
    }

    /**
     * Displays a panel of the main administration pages.
     */
    public ActionForward viewSurveyAdmin(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        // Collects branch and invitation warnings for the survey path only; the poll path forwards
        // without passing it on.
        final ActionMessages error = new ActionMessages();
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 0))
        {
            // Feature access is checked before survey access, so a user without feature 0 is
            // refused before any survey name lookup or survey load happens.
            log.info(getLogStartText(user) + "does not have access to survey view feature.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Check if user has access to view the current survey.
        if (!hasSurveyAccess(user, surveyId, 1))
        {
            // The name is looked up here only for the log line, because the survey itself is not
            // loaded for a user who may not view it.
            final String surveyName = ResourceNameManager.getResourceName(3, surveyId);

            log.info(getLogStartText(user) + "cannot view survey '" + surveyName + "' (id " + surveyId + "): permission denied.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Initialize some parameters from the form.
        actionForm.setIsPoll(survey.isPoll());

        // Put the survey's information in the form.
        populateSurveyForm(mapping, request, actionForm, user, survey);

        // Handle differently for polls and surveys.
        switch (survey.getContentType())
        {
        // Content type 2 gets the poll admin view with screen code SCREEN_POLL_ADMIN. Messages
        // already saved on the request by populateSurveyForm still reach this view, but the error
        // collection above is not passed.
        case 2:
            // Handle polls.

            // Print dispatch info to the log.
            log.info(getLogStartText(user) + "is viewing admin screen for poll '" + survey.getSurveyName() + "' (id " + surveyId + ").");

            // Set up the form fields used by the view (header info, menu etc).
            populateSuperForm(mapping, (AdminActionForm) form, request, response, SCREEN_POLL_ADMIN);

            // Forward to the view.
            return prepareForward(mapping, request, POLL_ADMIN_FORWARD);

        // Every other content type is treated as a survey. Branch warnings and the invitation
        // check fill error, which prepareForward hands to the view together with screen code -1.
        default:

            // Handle surveys.

            // Add branch warnings and check the invitation messages.
            ActionUtil.addBranchWarnings(error, survey);
            // The invitation messages are checked as the system user rather than the current user.
            // A single warning key is added however many messages are invalid.
            if (InvitationUtil.checkInvitationMessages(SystemGlobals.getSystemUser(), survey).hasInvalidMessages()) addUserWarningMessage(error, "invitation.warning.invalidInvitationMessagesExist");

            // Print dispatch info to the log.
            log.info(getLogStartText(user) + "is viewing admin screen for survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

            // Set up the form fields used by the view (header info, menu etc).
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -1);

            // Forward to the view.
            return prepareForward(mapping, request, SURVEY_ADMIN_FORWARD, error, null);
        }
    }

    /**
     * Forwards to screen for changing survey start and stop dates.
     */
    public ActionForward viewStartStopDates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();
        // The name is resolved up front because the permission-denied log line below needs it
        // before the survey is loaded.
        final String surveyName = ResourceNameManager.getResourceName(3, surveyId);

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 5))
        {
            // Feature 5 gates both this screen and saveStartStopDates, so the two checks have to
            // stay in step.
            log.info(getLogStartText(user) + "does not have access to survey open dates feature.");

            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Check if user has access to modify the current survey.
        if (getSurveyModifyAccess(user, surveyId) == -1)
        {
            // Only a result of -1 counts as denial here; any other value returned by
            // getSurveyModifyAccess lets the user open the editor.
            log.info(getLogStartText(user) + "cannot view edit screen for start stop dates for survey '" + surveyName + "' (id " + surveyId + "): permission denied.");

            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Initialize some parameters from the form.
        actionForm.setIsPoll(survey.isPoll());

        // Check if the survey is already locked by another user.
        if (reportLockedByAnotherUser(request, user, survey))
        {
            // When another user holds the lock, the user falls back to the main admin screen and
            // no lock is taken. Checking before acquireLock keeps this user from taking over a
            // lock that someone else already holds.
            return viewSurveyAdmin(mapping, actionForm, request, response);
        }

        // Lock the current survey.
        survey.acquireLock();

        // Survey name in form.
        actionForm.setSurveyName(survey.getSurveyName());

        // Warn user before he leaves without saving the dates.
        actionForm.setConfirmExit(true);

        // Dates and the date pattern.
        final java.util.Date startDate = new java.util.Date(survey.getStartDate());
        // Both dates come from the survey's millisecond values. They are formatted with the user's
        // date-only format, unlike the main screen, which uses a date-time format.
        final java.util.Date stopDate = new java.util.Date(survey.getStopDate());
        // The same format object formats the text fields and then supplies its calendar and
        // pattern to setDateFields, so the text fields and the calendar fields come from one
        // definition.
        final SimpleDateFormat f = Utilities.getUserDateFormat(user);

        // Put both dates and the date pattern in the form.
        actionForm.setDatePattern(f.toLocalizedPattern());
        // The localized pattern is sent with the dates so the page can show the user what to type;
        // saveStartStopDates later parses the input with the same user format.
        actionForm.setStartDate(f.format(startDate));
        actionForm.setStopDate(f.format(stopDate));

        // Set the calendar fields.
        setDateFields(actionForm, f, startDate, stopDate);

        // Print login message to log.
        log.info(getLogStartText(user) + "is viewing edit screen for start/stop dates, survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

        // Forward to JSP.
        forwardToDatesScreen(request, response, mapping, actionForm, survey);
        // forwardToDatesScreen only fills the header and menu for either the poll or the survey
        // dates screen; both content types share the startStopDates view.
        return prepareForward(mapping, request, START_STOP_DATES_FORWARD);
    }

    /**
     * Forwards to error list.
     */
    public ActionForward viewErrors(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Initialize some parameters from the form.
        actionForm.setIsPoll(survey.isPoll());

        final ActionMessages messages = new ActionMessages();
        final String userLanguage = user.getPreferences().getLanguage();
        // addErrorMessages lists the survey issues and saves them on the request itself. Because
        // the form's action is viewErrors here, it leaves out the link to this same list.
        addErrorMessages(mapping, request, actionForm, messages, survey, userLanguage);

        // Handle differently for polls and surveys.
        switch (survey.getContentType())
        {
        // The poll and survey branches differ only in log text, screen code and forward name.
        case 2:
            // Print login message to log.
            log.info(getLogStartText(user) + "is viewing errors for poll '" + survey.getSurveyName() + "' (id " + surveyId + ").");

            // Set up the form fields used by the view (header info, menu etc).
            populateSuperForm(mapping, (AdminActionForm) form, request, response, SCREEN_POLL_ERRORS);

            return prepareForward(mapping, request, POLL_ERRORS_FORWARD);

        default:
            // Print login message to log.
            log.info(getLogStartText(user) + "is viewing errors for survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

            // Set up the form fields used by the view (header info, menu etc).
            populateSuperForm(mapping, (AdminActionForm) form, request, response, SCREEN_SURVEY_ERRORS);

            return prepareForward(mapping, request, SURVEY_ERRORS_FORWARD);
        }
    }

    /**
     * Locks survey.
     */
    public ActionForward lock(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 0))
        {
            // Only feature 0 is required to take a lock; no modify-access check is made in this
            // action.
            log.info(getLogStartText(user) + "does not have access to survey view feature.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Check if the survey is already locked by another user.
        if (reportLockedByAnotherUser(request, user, survey))
        {
            // If another user holds the lock, nothing changes and the admin screen is shown again.
            return viewSurveyAdmin(mapping, actionForm, request, response);
        }

        // Lock the current survey.
        survey.acquireLock();

        // Print login message to log.
        log.info(getLogStartText(user) + "has locked survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

        // The action returns through viewSurveyAdmin, so the access checks run again and the
        // status fields show the new lock.
        return viewSurveyAdmin(mapping, actionForm, request, response);
    }

    /**
     * Unlocks survey, i.e. releases the lock held on the survey.
     */
    public ActionForward unlock(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 0))
        {
            // Same feature check as viewing; ownership of the lock is checked further down.
            log.info(getLogStartText(user) + "does not have access to survey view feature.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Three early exits leave the lock untouched: the survey is not locked, the lock carries
        // its own lock message, or ActionUtil.isLockedForUser says it belongs to someone else.
        // Unlocking a survey that is not locked therefore just redisplays the admin screen.
        if (!survey.isLocked()) return viewSurveyAdmin(mapping, actionForm, request, response);; // not locked

        // A lock with its own lock message cannot be released here.
        if (survey.getLockMessage() != null) return viewSurveyAdmin(mapping, actionForm, request, response);;

        // Let's check if the current user can change the lock, otherwise return
        if (ActionUtil.isLockedForUser(user, survey))
        {
            // Another user cannot remove lock.
            final ActionMessages messages = new ActionMessages();

            // Display message that lock cannot be removed on returning screen.
            addUserInfoMessage(messages, "status.noAccess.releaselocked.message");
            // The messages are saved on the request before viewSurveyAdmin runs, so the admin view
            // it builds can show why the lock was kept.
            saveMessages(request, messages);

            // Go back to the survey admin screen.
            return viewSurveyAdmin(mapping, actionForm, request, response);
        }

        // Unlock the current survey.
        survey.releaseLock();

        // Print login message to log.
        log.info(getLogStartText(user) + "has released lock on survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

        // After releaseLock, viewSurveyAdmin rebuilds the status, so the lock button is enabled
        // again.
        return viewSurveyAdmin(mapping, actionForm, request, response);
    }

    /**
     * Reloads the survey.
     */
    public ActionForward reload(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 0))
        {
            log.info(getLogStartText(user) + "does not have access to survey view feature.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // reloadSurvey is used here instead of getSurvey, which every other action uses. This
        // action makes no lock or modify-access check.
        final SurveyProxy survey = SurveyManager2.reloadSurvey(user, surveyId);
        log.info(getLogStartText(user) + "has reloaded survey/poll '" + survey.getSurveyName() + "' (id " + surveyId + ").");

        // Put together URL.
        final String forwardUrl = Util.createUrl(mapping, "surveyAdmin_do", new String[][]
        {
            { "action", "viewSurveyAdmin" }, { "surveyId", surveyId + "" }
        });
        // Ends with a redirect to viewSurveyAdmin that carries a success confirmation key, so
        // refreshing the resulting page requests only the admin view and does not repeat the
        // reload.
        return prepareConfirmSavedRedirect(mapping, request, forwardUrl, "global.confirm.operationSuccessful");
    }

    /**
     * Fixes errors.
     */
    public ActionForward fixErrors(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 0))
        {
            log.info(getLogStartText(user) + "does not have access to survey view feature.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Check if user has permission to modify the survey.
        if (getSurveyModifyAccess(user, surveyId) == -1) { return prepareNoAccessPage(mapping, request, response, actionForm); }

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Check if the survey is already locked by another user. Cannot change survey if it is locked by another user.
        if (reportLockedByAnotherUser(request, user, survey)) { return viewSurveyAdmin(mapping, actionForm, request, response); }

        // Collect the errors to delete, then remove them from the survey.
        final ArrayList errors = survey.getSurveyIssues();
        // Only issues whose isEnabled() returns true are removed, and disabled ones stay.
        // Collecting them first and removing them in a second loop keeps the removals out of the
        // loop that walks the issue list. Example: issues A (enabled), B (disabled) and C
        // (enabled) leave only B.
        final ArrayList generalErrors = new ArrayList();
        for (int i = 0; i < errors.size(); i++)
        {
            final TypedValue error = (TypedValue) errors.get(i);
            if (error.isEnabled()) generalErrors.add(error);
        }
        for (int i = 0; i < generalErrors.size(); i++)
            survey.removeSurveyIssue((TypedValue) generalErrors.get(i));

        // Issue removal changes only the in-memory survey through removeSurveyIssue; no update
        // call is made in this action.
        log.info(getLogStartText(user) + "has deleted general error messages in survey '" + survey.getSurveyName() + "' (id " + surveyId + ").");

        return viewSurveyAdmin(mapping, actionForm, request, response);
    }

    /**
     * Saves new start and stop dates for the current survey.
     */
    public ActionForward saveStartStopDates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        final User2 user = ActionUtil.getUser(request);
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();

        // Check if user has the needed plugin feature access.
        if (!AccessControl.hasPluginFeatureAccess(user, 5))
        {
            log.info(getLogStartText(user) + "does not have access to survey open dates feature.");
            return prepareNoAccessPage(mapping, request, response, actionForm);
        }

        // Check if user has permission to modify the survey.
        if (getSurveyModifyAccess(user, surveyId) == -1) { return prepareNoAccessPage(mapping, request, response, actionForm); }

        // Load the current survey.
        final SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // Check if the survey is already locked by another user. Cannot change survey if it is locked by another user.
        if (reportLockedByAnotherUser(request, user, survey))
        {
            // When another user holds the lock, the dates screen is shown again with the user's
            // input still in the form, and nothing is saved.
            forwardToDatesScreen(request, response, mapping, actionForm, survey);
            return prepareForward(mapping, request, START_STOP_DATES_FORWARD);
        }

        // Get the current known values set by user in the form.
        final String startDateInput = actionForm.getStartDate();
        final String stopDateInput = actionForm.getStopDate();
        java.util.Date startDate = null;
        java.util.Date stopDate = null;
        final ActionMessages messages = new ActionMessages();
        final SimpleDateFormat f = Utilities.getUserDateFormat(user);

        // Validation order: a missing start date is reported alone, the stop date is checked only
        // when a start date is present, and parsing runs only when both are present.
        if (Utilities.isNullOrEmpty(startDateInput))
        {
            addFieldError(messages, "survey.error.startDateRequired", "startDate");
        } else
        {
            if (Utilities.isNullOrEmpty(stopDateInput))
            {
                addFieldError(messages, "survey.error.stopDateRequired", "stopDate");
            } else
            {
                // fieldName records which parse is running so that a format error is attached to
                // the right field. If the start date parses and the stop date does not, the error
                // goes to stopDate.
                String fieldName = "startDate";

                try
                {
                    // SimpleDateFormat.parse(String) reads from the start of the text and need not
                    // consume all of it, so input with extra characters after a valid date can
                    // still parse.
                    startDate = f.parse(startDateInput);
                    fieldName = "stopDate";
                    stopDate = f.parse(stopDateInput);
                } catch (final ParseException e)
                {
                    addFieldError(messages, "global.error.invalidDateFormat", fieldName);
                }
            }
        }

        if (startDate != null && stopDate != null)
        {
            // Equal dates pass, and only a start later than the stop is rejected. For example, a
            // start on the 10th and a stop on the 9th of the same month fail, while both on the
            // 10th pass.
            if (startDate.compareTo(stopDate) > 0)
            {
                addFieldError(messages, "survey.error.stopBeforeStart", "stopDate");
            }
        }

        // Every path that leaves a date null adds a field error, so reaching the setters below
        // means both dates were parsed. The messages are passed as the second message set when the
        // dates screen is shown again.
        if (fieldErrorsExist(messages))
        {
            forwardToDatesScreen(request, response, mapping, actionForm, survey);
            return prepareForward(mapping, request, START_STOP_DATES_FORWARD, null, messages);
        }

        // Put the dates in the survey object.
        survey.setStartDate(startDate.getTime());
        survey.setStopDate(stopDate.getTime());

        // Both dates are set on the survey before a single update call, so the pair is stored
        // together.
        SurveyManager2.updateSurveyAndChildren(user, survey);

        // Write to log.
        log.info(SurveyAdminAction.this.getLogStartText(user) + "has modified start/stop dates for survey '" + survey.getSurveyName() + "' (id " + surveyId + ")");

        String forwardUrl = Util.createUrl(mapping, "surveyAdmin_do", new String[][]
        {
            { "action", "viewSurveyAdmin" }, { "surveyId", surveyId + "" }
        });

        // As in cancelled, a non-empty invitation id replaces the default target with the
        // invitation's detail page.
        final String invitationId = Util.getRequestStringValue(request, "invitationId", "");
        if (!invitationId.equals(""))
        {
            // Return to the invitation's detail page.
            forwardUrl = Util.createUrl(mapping, "invitation_do", new String[][]
            {
                { "action", "viewInvitationDetail" }, { "surveyId", Util.getRequestStringValue(request, "surveyId", "") + "" }, { "invitationId", invitationId + "" }
            });
        }
        // A redirect after saving, so reloading the resulting page does not submit the dates
        // again.
        return prepareConfirmSavedRedirect(mapping, request, forwardUrl);
    }

    /**
     * Sets up the form with values for the specified admin page. -1 is given for the main survey screen. Otherwise it is different whether it is a
     * survey or poll.
     */
    @Override
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request, HttpServletResponse response, int screen)
    {
        final SurveyAdminForm actionForm = (SurveyAdminForm) form;
        final long surveyId = actionForm.getSurveyId();
        // The survey is loaded with the system user rather than the request user, and only its
        // name is read here.
        final SurveyProxy superAdmin = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);

        // Current survey name.
        final String currentSurveyName = superAdmin.getSurveyName();

        // Parameters passed to each action menu.
        final String surveyParameters[][] = { { "surveyId", surveyId + "" } };

        // The context guide is set for every screen code, before the switch and before any
        // case-specific setup.
        setContextGuideSurvey(mapping, form, request, surveyId);

        // Breadcrumbs use depth argument 2 on the main, admin and error screens; the date screens
        // call the setCrumbs overload with an extra 15. A code that matches no case gets only the
        // context guide.
        switch (screen)
        {
        // The main survey screen also adds plugin menu items for IPageActionSurvey and records a
        // recent item of resource type 3 that points back to viewSurveyAdmin.
        case -1:
            // Main screen.
            setCrumbs(mapping, form, request, surveyId, 2);
            setPageAttributes(form, "images/big/survey_48_48.png", "survey.admin.title", currentSurveyName);
            setActionMenu(mapping, form, request, SURVEY_ADMIN_MENU, surveyParameters);
            addPluginMenuItems(request, response, actionForm, IPageActionSurvey.class.getName());

            // item is declared in this case but is in scope for the whole switch block, so the
            // poll case below assigns it without declaring it again.
            MenuListItem item = Util.createRecentItem(mapping, request,
                "images/medium/box_content/survey_16_16.gif", currentSurveyName, "surveyAdmin_do",
                    new String[][] { { "action", "viewSurveyAdmin" }, { "surveyId", surveyId + "" } });
            item.setResourceType(3);
            item.setResourceId(surveyId);
            setRecentItem(request, item);
            break;
        case SCREEN_POLL_ADMIN:
            // Main screen.
            setCrumbs(mapping, form, request, surveyId, 2);
            setPageAttributes(form, "images/big/poll_48_48.png", "survey.admin.title.poll", currentSurveyName);
            setActionMenu(mapping, form, request, POLL_ADMIN_MENU, surveyParameters);
            addPluginMenuItems(request, response, actionForm, IPageActionSurvey.class.getName());

            item = Util.createRecentItem(mapping, request,
                "images/medium/box_content/poll_16_16.gif", currentSurveyName, "surveyAdmin_do",
                new String[][] { { "action", "viewSurveyAdmin" }, { "surveyId", surveyId + "" } });
            // The poll entry carries the same resource type and id as the survey entry; only the
            // icon differs.
            item.setResourceType(3);
            item.setResourceId(surveyId);
            setRecentItem(request, item);
            break;
        // The date screens get neither plugin menu items nor a recent item.
        case SCREEN_SURVEY_DATES:
            // Edit survey start and stop dates.
            setCrumbs(mapping, form, request, surveyId, 2, 15);
            setPageAttributes(form, "images/big/start_stop_dates_48_48.png", "survey.dates.title", currentSurveyName);
            setActionMenu(mapping, form, request, SURVEY_SETUP_MENU, surveyParameters);
            break;
        case SCREEN_POLL_DATES:
            // Edit poll start and stop dates.
            setCrumbs(mapping, form, request, surveyId, 2, 15);
            setPageAttributes(form, "images/big/start_stop_dates_48_48.png", "survey.dates.title.poll", currentSurveyName);
            setActionMenu(mapping, form, request, POLL_START_STOP_DATES_MENU, surveyParameters);
            break;
        // The poll error list uses the poll admin title key and the poll dates menu.
        case SCREEN_POLL_ERRORS:
            // Error list.
            setCrumbs(mapping, form, request, surveyId, 2);
            setPageAttributes(form, "images/big/poll_errors_48_48.png", "survey.admin.title.poll", currentSurveyName);
            setActionMenu(mapping, form, request, POLL_START_STOP_DATES_MENU, surveyParameters);
            break;
        case SCREEN_SURVEY_ERRORS:
            // Error list.
            setCrumbs(mapping, form, request, surveyId, 2);
            setPageAttributes(form, "images/big/survey_errors_48_48.png", "survey.admin.title", currentSurveyName);
            setActionMenu(mapping, form, request, SURVEY_SETUP_MENU, surveyParameters);
            break;
        } // end of screen switch clause
    }

    // HELPER METHODS /////////////////////////////////////////////////

    /**
     * Sets the milliseconds of the start and stop dates and the calendar date format in the form.
     */
    private void setDateFields(SurveyAdminForm pageForm, SimpleDateFormat f, java.util.Date startDate, java.util.Date stopDate)
    {
        // The calendar belongs to the format f, so setTime changes that format's state.
        // Calendar.setTime followed by getTimeInMillis returns the Date's own millisecond value,
        // so the two fields hold startDate.getTime() and stopDate.getTime().
        final Calendar c = f.getCalendar();

        // Put start date's milliseconds value in the form field.
        c.setTime(startDate);
        final long startDateMillis = c.getTimeInMillis();

        // Same for stop date.
        c.setTime(stopDate);
        final long stopDateMillis = c.getTimeInMillis();

        // Set both fields.
        pageForm.setLocalStartDateMillisec(startDateMillis);
        pageForm.setLocalStopDateMillisec(stopDateMillis);

        // Store the calendar format also.
        pageForm.setCalendarDateFormat(CalendarDateConverter.toCalendarFormat(f.toPattern()));
    }

    /**
     * Sets up the form for the page for changing start and stop dates for the specified survey.
     */
    private void forwardToDatesScreen(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping, AdminActionForm pageForm, SurveyProxy survey)
    {
        // Handle differently for polls and surveys.
        switch (survey.getContentType())
        {
        // Content type 2 selects the poll dates screen code; all other types use the survey dates
        // code.
        case 2:
            // Poll.
            populateSuperForm(mapping, pageForm, request, response, SCREEN_POLL_DATES);
            break;
        default:
            // Survey.
            populateSuperForm(mapping, pageForm, request, response, SCREEN_SURVEY_DATES);
            break;
        }
    }

    /**
     * Sets up the date and general information of the passed survey in the form.
     */
    private void populateSurveyForm(ActionMapping mapping, HttpServletRequest request, SurveyAdminForm form, User2 user, SurveyProxy survey)
    {
        // The user's language is used for every message text this method and its helpers put in
        // the form.
        final String userLanguage = user.getPreferences().getLanguage();

        // Get the survey name and put it in the form.
        form.setSurveyName(survey.getSurveyName());

        // Also put the survey type in the form.
        form.setContentType(survey.getContentType());

        // Also put the number of responses in the form.
        form.setResponsesStored(survey.getStoredRespondentCount());
        // The stored, in-progress and completed counts are read separately from the survey and are
        // not derived from one another.
        form.setResponsesOngoing(survey.getInProgressRespondentCount());
        form.setResponsesComplete(survey.getCompletedRespondentCount());

        // Question count.
        form.setQuestionCount(survey.getQuestionCount());

        // Cluster membership.
        form.setIsClusterMember(SystemGlobals.hasEnterpriseFeatures());

        // For lists of system URLs.
        form.setSurveyUrl(Util.getSurveyUrl(request, survey.getSurveyId(), survey.getCustomId()));
        form.setSystemUrl(Util.getSystemUrl(request));

        // Is custom id set up? If yes use that in the survey URL instead of survey id.
        String customIdInUrl = survey.getCustomId();
        // If a custom id is set, it replaces the numeric id in the survey URL. For example, an
        // empty custom id gives "42" for survey 42, while a custom id of "spring" gives "spring".
        if (Utilities.isNullOrEmpty(customIdInUrl))
        {
            // Default is survey id.
            form.setRequestSurveyId("" + survey.getSurveyId());
        } else
        {
            // Use the defined custom id.
            form.setRequestSurveyId(customIdInUrl);
        }

        // Comments available?
        if (survey.isCommentsAvailable(0) || survey.isCommentsAvailable(1))
        {
            // The flag is set only to true here; when neither comment kind 0 nor 1 is available,
            // the form keeps whatever value it already had.
            form.setIsCommentsAvailable(true);
        }

        // Get the date format for given user.
        final SimpleDateFormat f = Utilities.getUserDateTimeFormat(user, 0, 0);

        // Dates and the date pattern.
        form.setDatePattern(f.toLocalizedPattern());
        // The main screen shows the dates with a date-time format, while the dates editor uses the
        // date-only format.
        form.setStartDate(f.format(new java.util.Date(survey.getStartDate())));
        form.setStopDate(f.format(new java.util.Date(survey.getStopDate())));

        // Messages describing the survey's attributes.
        SurveyAdminAction.setSurveyAttributeMessages(form, survey, userLanguage);

        // Set values for status field.
        boolean surveyAvailable = SurveyAdminAction.setStatusInfo(form, user, survey, userLanguage);

        // Check the piping details and display warnings if piping is invalid.
        final ActionMessages pipingDetailsErrors = new ActionMessages();
        // Piping warnings go into the same ActionMessages that addErrorMessages fills later, so
        // when issues exist, both end up in one saved set.
        this.checkPipingDetails(request, pipingDetailsErrors, survey);

        if (survey.hasSurveyIssues())
        {
            // Add information of the error underneath status text.
            addErrorMessages(mapping, request, form, pipingDetailsErrors, survey, userLanguage);
            // Any survey issue marks the status as erroneous and forces surveyAvailable to false
            // even when setStatusInfo found the survey open. That changes which lock confirmation
            // text is built below.
            form.setStatusHasErrors(Utilities.getMessage("global.error.whileLoading", userLanguage));
            surveyAvailable = false;
        }

        // Translations exist?
        final int translationsExist = SurveyAdminAction.setTranslationCounts(form, user, survey);

        // Confirmation message displayed when lock icon is clicked.
        final String lockMessage = createConfirmLockMessage(survey.getContentType(), surveyAvailable, translationsExist, userLanguage);
        // The message is null when no confirmation is needed, which is the case when the survey is
        // not available and has no translations.
        form.setConfirmLockMessage(lockMessage);
    }

    /**
     * Sets up the status messages in the form and returns if the survey is available
     * or not. The survey is not available if it is locked, outside its date range,
     * closed by maximum responses or closed by quotas.
     */
    public static boolean setStatusInfo(SurveyAdminForm form, User2 user, SurveyProxy survey, String userLanguage)
    {
        // The survey starts as available, and each closing condition turns that off. All
        // conditions are checked, so several status texts can be set at once.
        boolean surveyAvailable = true;

        final boolean surveyLocked = survey.isLocked();

        // First set status for lock.
        if (surveyLocked)
        {
            // Survey is locked
            setLockInfo(form, user, survey);

            // A survey that is locked always counts as not available, whoever holds the lock.
            surveyAvailable = false;
        } else
        {
            // Survey is not locked
            form.setIsStatusLockEnabled(true); // enable lock button
            // When the survey is not locked, only the lock button is offered.
            form.setIsStatusUnlockEnabled(false); // disable unlock button
            form.setIsLockedByAnotherUser(false);
        }

        // Check outside of date range.
        if (ActionUtil.isOutsideRunPeriod(survey))
        {
            // The run-period test is left to ActionUtil.isOutsideRunPeriod; only the
            // closed-by-date text is set here.
            form.setStatusSchedule(Utilities.getMessage("survey.closedByDate", userLanguage));
            surveyAvailable = false;
        }

        // Closed by maximum responses:
        if (survey.isResponseLimitReached())
        {
            form.setStatusMaxResponses(Utilities.getMessage("survey.closedByMaxResponses", userLanguage));
            surveyAvailable = false;
        }

        // Closed by quotas:
        if (survey.isQuotaFull())
        {
            form.setStatusQuotasReached(Utilities.getMessage("survey.closedByQuotas", userLanguage));
            surveyAvailable = false;
        }

        // Set image depending on if it is open and/or not.
        if (surveyAvailable)
        {
            // The image follows a priority: available gives active, locked gives closed_locked
            // even when other conditions also close the survey, and anything else gives closed.
            // Example: locked with quota full shows survey_closed_locked.png together with the
            // quota text.
            form.setStatusImage("images/survey_active.png");
            form.setStatusAvailable(Utilities.getMessage("survey.available", userLanguage));
        } else if (surveyLocked)
        {
            form.setStatusImage("images/survey_closed_locked.png");
        } else
        {
            form.setStatusImage("images/survey_closed.png");
        }
        // The caller uses this result to choose the lock confirmation text and may override it
        // afterwards, as populateSurveyForm does when issues exist.
        return surveyAvailable;
    }

    /**
     * Creates the confirmation message shown when locking the survey, in the given language.
     */
    public String createConfirmLockMessage(int contentType, boolean surveyAvailable, int translationsExist, String userLanguage)
    {
        // Standard lock message for survey or poll:
        String lockMessage = null;

        // Warning that translations exist:
        String lockMessageTranslations = null;

        // Confirmation to continue:
        String lockMessageActionOption = null;

        // Content type 2 selects the poll texts, and every other type uses the survey texts; the
        // continue prompt is shared.
        switch (contentType)
        {
        case 2:
            lockMessage = Utilities.getMessage("survey.lockMessage.poll", userLanguage);
            lockMessageTranslations = Utilities.getMessage("survey.lock.translationsExist.poll", userLanguage);
            break;
        default:
            lockMessage = Utilities.getMessage("survey.lockMessage", userLanguage);
            lockMessageTranslations = Utilities.getMessage("survey.lock.translationsExist", userLanguage);
            break;
        }
        lockMessageActionOption = Utilities.getMessage("global.confirm.continue", userLanguage);

        // Create message; null if no confirmation is needed.
        String confirmLockMessage = null;

        // There are four outcomes, with lines joined by newlines. With translationsExist 2 and
        // available: lock text, translations warning and continue. With 2 and not available:
        // warning and continue. With 0 and available: lock text and continue. With 0 and not
        // available: null.
        if (translationsExist > 0 && surveyAvailable)
        {
            confirmLockMessage = lockMessage + "\n" + lockMessageTranslations + "\n" + lockMessageActionOption;
        } else if (translationsExist > 0)
        {
            confirmLockMessage = lockMessageTranslations + "\n" + lockMessageActionOption;
        } else if (surveyAvailable)
        {
            confirmLockMessage = lockMessage + "\n" + lockMessageActionOption;
        }
        return confirmLockMessage;
    }

    /**
     * Sets the number of translations this survey has.
     */
    public static int setTranslationCounts(SurveyAdminForm form, User2 user, SurveyProxy survey)
    {
        // Number of translations and how many of them need an update.
        int availableTranslations = 0, needUpdate = 0;

        // Let's get all languages of this survey:
        ArrayList lang = survey.getSurveyLanguages();

        // Count all languages other than the survey's own language.
        for (int i = 0; i < lang.size(); i++)
        {
            String targetLang = (String) lang.get(i);

            // The survey's own language is skipped. Each other entry counts as a translation and
            // also counts as needing an update when its language version reports that it is not up
            // to date. Example: en, de and fr with own language en and only de stale give 2 and 1.
            // A duplicated entry is counted twice.
            if (!targetLang.equals(survey.getLanguageCode()))
            {
                // Each other language version is fetched through getSurveyForLanguage as the given
                // user, once per loop step.
                if (!SurveyManager2.getSurveyForLanguage(user, survey.getSurveyId(), targetLang).isUpToDate()) needUpdate++;
                availableTranslations++;
            }
        }
        // Both counts are written even when they are zero, so the form never keeps counts from an
        // earlier survey.
        form.setTranslationCount(availableTranslations);
        form.setTranslationCountNeedsUpdate(needUpdate);

        // Return number of translations.
        return availableTranslations;
    }

    /**
     * Adds a status info to the form about the current lock owner. Assumes that the survey is not null and that the survey is locked.
     */
    private static void setLockInfo(SurveyAdminForm form, User2 user, SurveyProxy survey)
    {
        // The caller guarantees the survey is locked; this method does not check isLocked itself.
        final String userLanguage = user.getPreferences().getLanguage();

        // A lock message takes precedence over the standard lock information.
        final String overridenLockMessage = survey.getLockMessage();
        // A lock message takes precedence: if one is set, the owner lookup below is skipped
        // entirely.
        if (overridenLockMessage == null)
        {
            // A standard lock.

            // Get lock owner:
            User2 lockOwner = LockManager.getInstance().getLock(survey.getLockId());

            // Username to display:
            form.setStatusLockedBy(lockOwner.getLogin());
            // The owner comes from LockManager by the survey's lock id, and the status text uses
            // the user's language.
            form.setStatusLock(Utilities.getMessage("survey.status.locked", userLanguage));

            // Ownership is compared by user id. Only the lock owner gets the unlock button; anyone
            // else sees the survey as locked by another user.
            if (lockOwner.getUserId() == user.getUserId())
            {
                form.setIsStatusUnlockEnabled(true); // enable unlock button
                form.setIsLockedByAnotherUser(false);
            } else
            {
                form.setIsStatusUnlockEnabled(false); // disable unlock button
                form.setIsLockedByAnotherUser(true);
            }

            // if locked by the system user
            if (lockOwner.getUserId() == SystemGlobals.getSystemUser().getUserId())
            {
                // A lock held by the system user gets a temporary note appended with "&nbsp;", so
                // statusLockedBy then holds HTML. The ownership flags set above still apply.
                String temporaryString = Utilities.getMessage("survey.status.locked.temporary", userLanguage);
                form.setStatusLockedBy(lockOwner.getLogin() + "&nbsp;(" + temporaryString + ")");
            }
        } else
        {
            // Show the lock message instead of the lock owner.
            form.setStatusLock(overridenLockMessage);
            // With a lock message the owner is blanked out, and the lock is shown as someone
            // else's with unlock disabled, matching the early exit in unlock.
            form.setStatusLockedBy("");
            form.setIsStatusUnlockEnabled(false); // disable unlock button
            form.setIsLockedByAnotherUser(true);
        }
    }

    /**
     * Adds the managable attributes of the provided survey to the form as messages.
     */
    public static void setSurveyAttributeMessages(SurveyAdminForm form, SurveyProxy survey, String userLanguage)
    {
        // Authentication setup:
        final int auth = survey.getAuthenticationType();
        // Authentication types 0 to 3 each select a message key. Any other value leaves
        // authenticationMessage as it was.
        if (auth == 1)
            form.setAuthenticationMessage(Utilities.getMessage("survey.security.authTypeFixedPassword", userLanguage));
        else if (auth == 2)
            form.setAuthenticationMessage(Utilities.getMessage("survey.security.authTypePasswordAssigned", userLanguage));
        else if (auth == 3)
            form.setAuthenticationMessage(Utilities.getMessage("survey.security.authTypePlugin", userLanguage));
        else if (auth == 0)
            form.setAuthenticationMessage(Utilities.getMessage("survey.security.authTypeNoAuthentication", userLanguage));

        // Anonymity setup:
        final int anonymity = survey.getInvitationsAnonymity();
        // Anonymity values 0, 1 and 2 each select a key. Any other value leaves anonymityMessage
        // unchanged.
        if (anonymity == 0)
            form.setAnonymityMessage(Utilities.getMessage("survey.security.anonymityOff", userLanguage));
        else if (anonymity == 2)
            form.setAnonymityMessage(Utilities.getMessage("survey.security.anonymityFull", userLanguage));
        else if (anonymity == 1)
            form.setAnonymityMessage(Utilities.getMessage("survey.security.anonymityPartly", userLanguage));

        // Handling of multiple submissions:
        if (survey.getMultipleSubmissions())
            form.setMultipleSubmissionsMessage(Utilities.getMessage("survey.behavior.yes", userLanguage));
        else
        {
            // Get prevention methods:
            String message = Utilities.getMessage("survey.behavior.no", userLanguage);
            // Bits 1 to 3 of the prevent set each append a text, and bit 0 is not read. Example:
            // with bits 1 and 3 set, the message is the no-text, ", ", the prevent text, the IP
            // text and the invitation text. With no bits set, it still ends in the prevent text.
            String preventParts = Utilities.getMessage("survey.behavior.preventMultipleSubmissionsText", userLanguage);
            BitSet preventMethods = survey.getPreventMethods();
            if (preventMethods.get(1))
                preventParts += " " + Utilities.getMessage("survey.behavior.preventWithIP", userLanguage);
            if (preventMethods.get(2))
                preventParts += " " + Utilities.getMessage("survey.behavior.preventWithCookies", userLanguage);
            if (preventMethods.get(3))
                preventParts += " " + Utilities.getMessage("survey.behavior.preventWithInvitation", userLanguage);
            message += ", " + preventParts;
            form.setMultipleSubmissionsMessage(message);
        }

        // "Maximum responses"
        final int maxResp = survey.getRespondentLimit();
        // A limit of 0 shows the not-specified text, and any other value is shown as the plain
        // number, for example 500 becomes "500".
        if (maxResp == 0)
            form.setMaxResponsesMessage(Utilities.getMessage("systemInfo.notSpecified", userLanguage));
        else
            form.setMaxResponsesMessage(maxResp + "");
    }

    /**
     * Sets up the survey's error messages.
     */
    private void addErrorMessages(ActionMapping mapping, HttpServletRequest request, SurveyAdminForm form, ActionMessages messages, SurveyProxy survey,
        String userLanguage)
    {
        // The issue list is read once and used both for the message loop and for deciding on the
        // link.
        final ArrayList errors = survey.getSurveyIssues();

        // Warn if the branches are out of date.
        final String branchOutOfDate = survey.getAttribute("branchOutOfDate");
        // The branch warning needs both a non-empty branch list and a branchOutOfDate attribute
        // that Utilities.isTrue accepts.
        if (survey.getBranchList().size() > 0 && Utilities.isTrue(branchOutOfDate)) addUserWarningMessage(messages, "branch.outOfDate");

        // Same warning once more.
        if (survey.getBranchList().size() > 0 && Utilities.isTrue(branchOutOfDate)) addUserWarningMessage(messages, "branch.outOfDate");

        // Information about general errors:

        for (int i = 0; i < errors.size(); i++)
        {
            final TypedValue error = (TypedValue) errors.get(i);

            // Errors of type 1 or 5 are shown with their description, others as a system error.
            final boolean internalRecordedAsUserErrors = (error.getType() == 1 || error.getType() == 5);
            // Issues of type 1 or 5 go under "systemErrors" with their description as the message
            // parameter. Every other type goes through addSystemErrorMessage with its key only.
            if (internalRecordedAsUserErrors)
            {
                // User messages.
                addMessage(messages, "systemErrors", error.getKey(), error.getDescription());
            } else
            {
                // System errors.
                addSystemErrorMessage(messages, error.getKey());
            }
        }

        // Link to the error list view.
        if (errors.size() > 0 && !"viewErrors".equals(form.getAction()))
        {
            // The link is added only when issues exist and the form's action is not viewErrors, so
            // the error list page does not link to itself.
            final String fixLinkLabel = Utilities.getMessage("loadSurvey.error.howToFix", userLanguage);
            final String parameters[][] = { { "surveyId", survey.getSurveyId() + "" }, { "action", "viewErrors" } };
            // The link is raw HTML that calls the page's gotoLocation script with the system URL
            // plus the viewErrors action URL, wrapped in global.blankWithParameterOnly.
            addMessage(messages, "userMessages", "global.blankWithParameterOnly", "<a href=\"javascript:gotoLocation('" + Util.getSystemUrl(request) + Util.createUrl(mapping, "surveyAdmin_do", parameters) + "')\">" + fixLinkLabel + "</a>");
        }

        // Save messages so that the messages will be available.
        saveMessages(request, messages);
    }

    /**
     * Check if any piping details are not valid.
     */
    private void checkPipingDetails(HttpServletRequest request, ActionMessages messages, SurveyProxy survey)
    {
        PipingDetailsMap map = survey.getPipingDetails();
        // A null or empty map means piping is unused, and the method returns before any
        // validation.
        if (map == null || map.size() == 0) return; // piping not used in survey.

        // Iterate over all piping details checking if any is not valid.
        final PipingDetails[] pArray = survey.getPipingDetails().toArray2();
        // Each detail is checked with PipingValidator against the survey. The warning is added and
        // the messages are saved on the request for every invalid detail found.
        for (int i = 0; i < pArray.length; i++)
            if (!PipingValidator.isValid(survey, pArray[i]))
            {
                addUserWarningMessage(messages, "piping.invalidFound");
                saveMessages(request, messages);
            }
    }
}
