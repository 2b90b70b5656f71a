/*
 * Handles a survey's invitation admin screens and form posts: listing, adding, editing, renaming,
 * copying, viewing, activating, deactivating, deleting and queuing reminders. Requests enter
 * through execute, which checks survey access and permission before handing over to the
 * superclass. The handlers then check a feature code and work on the Invitation through
 * InvitationManager. View handlers share one sequence: fillForm copies data into the
 * InvitationForm for a mode, then populateSuperForm sets breadcrumbs, page actions and headers for
 * the same mode. Posting handlers validate with validateInvitation, write the form back through
 * updateInvitationFromForm, save, and redirect to the detail or list screen.
 */
package com.bridalix.survey.view.admin.invitation;

import app.exception.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.StateException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.admin.ActionMenuBuilder;
import com.bridalix.survey.view.admin.PlaceholderResolver;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ActionRedirect;

/**
 * Maintains the invitations of a survey.
 */
public class InvitationAction extends AdminDispatchAction {
    private static final String DETAIL_ACTION = "detail";
    private static final String BASIC_ACTION = "invitationBasic";
    private static final String INVITATION_ACTION = "invitation";
    public static final String INVITATION_LIST_SCREEN = "listInvitations";

    private static final String ADD_ACTION = "addInvitation";

    public static final String INVITATION_DETAIL_SCREEN = "invitationDetail";
    private static final String RENAME_ACTION = "renameInvitation";
    private static final String COPY_ACTION = "copyInvitation";
    private static final String EDIT_ACTION = "editInvitation";

    private static final String SEND_REMINDERS_ACTION = "sendReminders";

    /**
     * Mode codes passed to fillForm, populateSuperForm and validateInvitation to pick a switch
     * branch; each value must stay distinct because they are used as case labels.
     * MODE_INVITATION_PAGE is handled only by the invitation-aware populateSuperForm. fillForm has
     * no branch for it or for MODE_SEND_REMINDERS, so for those modes it only sets the resource
     * name.
     */
    private static final int MODE_LIST = 1;
    private static final int MODE_ADD = 2;
    private static final int MODE_DETAIL = 3;
    private static final int MODE_RENAME = 4;
    private static final int MODE_COPY = 5;
    private static final int MODE_EDIT = 6;
    private static final int MODE_INVITATION_PAGE = 7;
    private static final int MODE_SEND_REMINDERS = 8;

    private static final String FORWARD_INVITATION_NAME = "invitationName";
    private static final String FORWARD_FROM_NAME = "fromName";
    private static final String FORWARD_FROM_EMAIL = "fromEmail";

    private static final String FORWARD_INVITATION_DATE = "invitationDate";
    private static final String FORWARD_REMINDER1_DATE = "reminder1Date";
    private static final String FORWARD_REMINDER2_DATE = "reminder2Date";
    private static final String FORWARD_REMINDER3_DATE = "reminder3Date";
    private static final String FORWARD_REMINDER4_DATE = "reminder4Date";
    private static final String FORWARD_REMINDER5_DATE = "reminder5Date";

    private static final String FORWARD_INVITATION_SUBJECT = "invitationSubject";
    private static final String FORWARD_INVITATION_MESSAGE = "invitationMessage";

    private static final String FORWARD_REMINDER_SUBJECT = "reminderSubject";
    private static final String FORWARD_REMINDER_MESSAGE = "reminderMessage";

    private static final String FORWARD_LAST_REMINDER_SUBJECT = "lastReminderSubject";
    private static final String FORWARD_LAST_REMINDER_MESSAGE = "lastReminderMessage";

    private static final String FORWARD_FROM_EMAIL_ALT = "fromEmail";
    private static final String FORWARD_FROM_NAME_ALT = "fromName";

    private static final Logger LOG = Logger.getLogger(StringTable.I(244419));

    /**
     * Runs before any handler method. It reads the survey and invitation ids from the form,
     * resolves the current user and survey, and applies three gates in order. Access denial goes
     * to the primary forward. A positive survey id without survey permission 5 is logged and goes
     * to the tertiary forward. An empty global logger name causes a redirect. Only when all three
     * pass does control reach super.execute. A survey id of 0 or less skips the permission check.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        InvitationForm invitationForm = (InvitationForm) form;
        long invitationId = invitationForm.getInvitationId();
        long surveyId = invitationForm.getSurveyId();
        User actor = AdminViewUtils.getCurrentUser(request);
        Survey survey = SurveyManager.getSurvey(actor, surveyId);
        if (AdminViewUtils.isAccessDenied(actor, survey)) {
            return forwardPrimary(mapping, request, response, invitationForm);
        }
        if (surveyId > 0L && !SurveyManager.hasSurveyPermission(actor, surveyId, 5)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(491169)).append(invitationId).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(411481)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }
        // When the SystemGlobals logger name is null or empty, every request to this action is
        // redirected to a URL built from a fixed method parameter and the survey id, so no handler
        // runs while that setting is missing.
        if (Utilities.isNullOrEmpty(SystemGlobals.getLoggerName())) {
            String [][] params = new String [][] {
                    {StringTable.I(480859), StringTable.I(405559)},
                    {StringTable.I(-23318), surveyId + ""}
            };
            String url = Util.createUrl(mapping, StringTable.I(405544), params);
            
            return createRedirectNoFlag(mapping, request, url, StringTable.I(488087));
        }
        return super.execute(mapping, form, request, response);
    }

    /**
     * Used when the request names no handler; it delegates to the list view, so the invitation
     * list is the landing screen of this action.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return viewListInvitations(mapping, form, request, response); // default action
    }

    /**
     * Renders the invitation list. In MODE_LIST, fillForm builds the invitation table through
     * AdminTableBuilder. The five-argument populateSuperForm then sets the list actions and a
     * header carrying the survey name. activateInvitation and deactivateInvitation also end here
     * when no detail screen is requested.
     */
    public ActionForward viewListInvitations(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(491070)).append(invitationForm.getSurveyId()).toString());
        }

        // Feature code 30 guards the list. A user without it is logged and sent to the tertiary
        // forward before anything is put into the form.
        if (!AccessControl.hasFeatureAccess(actor, 30)) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(491111)).toString());
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        // fill the form for this screen
        fillForm(request, invitationForm, actor, null, MODE_LIST);

        // load subnavigation
        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_LIST);

        return forwardTo(mapping, request, StringTable.I(491153));
    }

    /**
     * Shows an add form filled with editable defaults instead of blanks. In MODE_ADD, fillForm
     * sets the date format fields, default texts for the invitation and both reminder kinds, a
     * send date one hour ahead, and a default sender. Feature code 28 is the same one
     * addInvitation checks, so the view and the post are guarded alike.
     */
    public ActionForward viewAddInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        if (!AccessControl.hasFeatureAccess(actor, 28)) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490387)).toString());
            return forwardTertiary(mapping, request, response, invitationForm);
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(491025)).append(invitationForm.getSurveyId()).toString());
        }

        // fill the form for this screen
        fillForm(request, invitationForm, actor, null, MODE_ADD);

        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_ADD);

        return forwardTo(mapping, request, StringTable.I(490426));
    }

    /**
     * Shows the edit form for an existing invitation. After feature check 27 it loads the
     * invitation and asks InvitationManager for its status. One particular status value sends the
     * user to the detail screen instead of the edit form. Otherwise MODE_EDIT copies every stored
     * text and date into the form.
     */
    public ActionForward viewEditInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        // The form's invitation id must name an existing invitation here, because the result is
        // dereferenced for logging and by fillForm in edit mode.
        Invitation invitation = loadInvitation(actor, invitationForm);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490953)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        // The status string is compared with one fixed table entry. setStatusFields tests the same
        // entry to choose its image and text, so a change to that status value affects both
        // places.
        String status = invitationManager.getStatus(actor, survey, invitation);
        if (StringTable.I(65902).equals(status)) {
            ActionMessages messages = new ActionMessages();
            addKeyedArrayMessage(messages, StringTable.I(482720), StringTable.I(490995), (Object[]) null);
            return viewInvitationDetail(mapping, form, request, response);
        }

        // fill the form for this screen
        fillForm(request, invitationForm, actor, invitation, MODE_EDIT);

        // The six-argument populateSuperForm is used whenever an invitation is at hand, because
        // its breadcrumbs are built from that invitation's name and id.
        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_EDIT, invitation);

        return forwardTo(mapping, request, StringTable.I(490243));
    }

    /**
     * Shows the rename form. MODE_RENAME only copies the current name into the editable name
     * field, and renameInvitation later reads the edited name back from that same field.
     */
    public ActionForward viewRenameInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Invitation invitation = loadInvitation(actor, invitationForm);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490892)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        // fill the form for this screen
        fillForm(request, invitationForm, actor, invitation, MODE_RENAME);

        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_RENAME, invitation);

        return forwardTo(mapping, request, StringTable.I(490936));
    }

    /**
     * Shows the copy form under feature code 63, the same code copyInvitation checks. MODE_COPY
     * proposes a new name made of a localized word, a fixed separator and the old name. For an
     * invitation named Spring, the field holds that word, the separator, then Spring.
     */
    public ActionForward viewCopyInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 63)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490289)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Invitation invitation = loadInvitation(actor, invitationForm);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490835)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        // fill the form for this screen
        fillForm(request, invitationForm, actor, invitation, MODE_COPY);

        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_COPY, invitation);

        return forwardTo(mapping, request, StringTable.I(490877));
    }

    /**
     * Shows the detail page. In MODE_DETAIL, fillForm formats the send and sent dates, works out
     * the range warnings, invitee counts and status fields. populateSuperForm also loads plugins
     * and records the page in the recent-items history. viewEditInvitation, activateInvitation and
     * deactivateInvitation call this method directly, so its own feature check runs again each
     * time.
     */
    public ActionForward viewInvitationDetail(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Invitation invitation = loadInvitation(actor, invitationForm);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490774)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        // fill the form for this screen
        fillForm(request, invitationForm, actor, invitation, MODE_DETAIL);

        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_DETAIL, invitation);

        return forwardTo(mapping, request, StringTable.I(490818));
    }

    /**
     * Prepares the manual reminder form. Reminder subject and message already present in the form
     * are kept; blank ones get localized defaults built from the survey name and a survey URL. The
     * sender fields are then overwritten from the invitation. In this mode fillForm only sets the
     * resource name.
     */
    public ActionForward viewSendReminders(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Invitation invitation = loadInvitation(actor, invitationForm);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490716)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        // The survey is loaded for its getMessage value, which goes into the survey URL below.
        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());

        // default reminder texts
        String surveyName = LookupCache.lookup(3, invitationForm.getSurveyId());
        String survey_Url = Util.getSurveyUrl(request, invitationForm.getSurveyId(), survey.getMessage());
        // The suffix appended here is the same five-part string that fillDefaultMessages and
        // fillDefaultTexts append. loadInvitationIntoForm warns when a saved text lacks two of
        // those parts, so texts built from these defaults pass that check.
        survey_Url += StringTable.I(279604) + StringTable.I(486690)
                + StringTable.I(279613) + StringTable.I(432074) + StringTable.I(487801);
        String defaultSubject = invitationForm.getReminderSubject();
        String defaultMessage = invitationForm.getReminderMessage();
        // Defaults are applied only to blank fields, so values already in the form, for example
        // from an earlier request, are kept.
        if (Utilities.isNullOrEmpty(invitationForm.getReminderSubject())) {
            defaultSubject = Utilities.I(
                    StringTable.I(375468),
                    surveyName, invitationForm.getUserLanguage());
        }
        if (Utilities.isNullOrEmpty(invitationForm.getReminderMessage())) {
            defaultMessage = Utilities.I(
                    StringTable.I(375504),
                    survey_Url, invitationForm.getUserLanguage());
        }
        invitationForm.setReminderSubject(defaultSubject);
        invitationForm.setReminderMessage(defaultMessage);

        // The invitation's piped name text and subject are what updateInvitationFromForm stores
        // from the form's fromName and fromEmail, so they are read back here as sender name and
        // address.
        invitationForm.setFromName(invitation.getNamePipingText());
        invitationForm.setFromEmail(invitation.getSubject());

        // fill the form for this screen
        fillForm(request, invitationForm, actor, invitation, MODE_SEND_REMINDERS);

        populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_SEND_REMINDERS, invitation);

        return forwardTo(mapping, request, StringTable.I(490760));
    }

    /**
     * Creates an invitation from the posted add form. On validation errors it re-renders the add
     * page with warning texts and the messages; fillForm is not called again, so the posted values
     * stay in the form. On success a new Invitation is filled from the form and saved. Its id is
     * then copied into the form before createDetailRedirect builds the URL; without that copy the
     * redirect would carry the form's old id.
     */
    public ActionForward addInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 28)) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490387)).toString());
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        ActionMessages messages = validateInvitation(invitationForm, actor, MODE_ADD, null);

        if (hasAnyMessages(messages)) {
            setWarningTexts(invitationForm);
            populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_ADD);
            // Forwards to the same page key as viewAddInvitation, so the add page is shown again
            // with the posted values and the collected messages.
            return forwardWithMessages(mapping, request, StringTable.I(490426), null, messages);
        }

        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());
        Invitation invitation = new Invitation();
        // The new Invitation is filled before saving. updateInvitationFromForm only checks
        // completion when the form carries a nonzero invitation id.
        updateInvitationFromForm(invitationForm, invitation, actor);

        InvitationManager.getInstance().saveInvitation(actor, survey, invitation);
        invitationForm.setInvitationId(invitation.getInvitationId());

        // After saving, the stored footer text is checked for two markers. A non-null text lacking
        // either marker logs a warning; otherwise a debug line is written, and that includes a
        // null footer. The check only logs and does not stop the redirect.
        String footerPiping = invitation.getFooterText();
        LOG.debug(new StringBuffer().append(StringTable.I(490440)).append(invitation.getName()).append(StringTable.I(360740)).append(invitation.getInvitationId()).append(StringTable.I(490506)).append(footerPiping).toString());
        if (footerPiping != null && (footerPiping.indexOf(StringTable.I(335092)) < 0 || footerPiping.indexOf(StringTable.I(335095)) < 0)) {
            LOG.warn(new StringBuffer().append(StringTable.I(490520)).append(invitation.getName()).append(StringTable.I(402707)).append(invitation.getInvitationId()).append(StringTable.I(336143)).toString());
        } else {
            LOG.debug(new StringBuffer().append(StringTable.I(490618)).append(invitation.getName()).append(StringTable.I(107158)).append(invitation.getInvitationId()).append(StringTable.I(107164)).toString());
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490687)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        return createDetailRedirect(mapping, request, invitationForm);
    }

    /**
     * Copies an invitation. A fresh Invitation takes its name from the posted name field and the
     * other copied fields from the stored invitation through copyFields. It is saved under the
     * same survey, and the user is sent to the list. The source invitation is not updated.
     */
    public ActionForward copyInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 63)) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490289)).toString());
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation oldInvitation = invitationManager.getInvitation(actor, invitationForm.getInvitationId());
        Invitation newInvitation = new Invitation();

        newInvitation.setName(invitationForm.getInvitationName());
        // The name is set before copyFields, and copyFields does not set a name, so the posted
        // name is the one saved.
        copyFields(oldInvitation, newInvitation);
        invitationManager.saveInvitation(actor, survey, newInvitation);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490326)).append(oldInvitation.getName()).append(StringTable.I(360740)).append(oldInvitation.getInvitationId()).append(StringTable.I(490361)).append(newInvitation.getName()).append(StringTable.I(360740)).append(newInvitation.getInvitationId()).append(StringTable.I(490376)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        return createListRedirect(mapping, request, invitationForm);
    }

    /**
     * Applies a posted edit. A missing invitation sends the user to the list. Validation errors
     * return to the edit page with the user's posted values and the messages. Otherwise the form
     * values are written onto the loaded invitation, saved with updateInvitation passing true, and
     * the user is redirected to the detail page.
     */
    public ActionForward editInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation invitation = invitationManager.getInvitation(actor, invitationForm.getInvitationId());
        if (invitation == null) {
            ActionMessages messages = new ActionMessages();
            addInfoMessage(messages, StringTable.I(490217));
            return createListRedirect(mapping, request, invitationForm);
        }

        // validateDates needs the loaded invitation here: for any date whose enabled flag is off,
        // it uses the stored time instead of the form value.
        ActionMessages messages = validateInvitation(invitationForm, actor, MODE_EDIT, invitation);

        if (hasAnyMessages(messages)) {
            setWarningTexts(invitationForm);
            populateSuperForm(mapping, (AdminActionForm) form, request, response, MODE_EDIT, invitation);
            return forwardWithMessages(mapping, request, StringTable.I(490243), null, messages);
        }

        updateInvitationFromForm(invitationForm, invitation, actor);
        invitationManager.updateInvitation(actor, survey, invitation, true);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490258)).append(invitation.getName()).append(StringTable.I(360740)).append(invitation.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        return createDetailRedirect(mapping, request, invitationForm);
    }

    /**
     * Changes only the name, then saves with updateInvitation passing false, where editInvitation
     * passes true. The user then lands on the list.
     */
    public ActionForward renameInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());
        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation invitation = invitationManager.getInvitation(actor, invitationForm.getInvitationId());

        invitation.setName(invitationForm.getInvitationName());
        invitationManager.updateInvitation(actor, survey, invitation, false);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490186)).append(invitation.getName()).append(StringTable.I(360740)).append(invitation.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        return createListRedirect(mapping, request, invitationForm);
    }

    /**
     * Starts sending for the form's invitation id. It then renders a view directly instead of
     * redirecting: the detail view when the form's next-screen value equals one fixed entry, the
     * list otherwise.
     */
    public ActionForward activateInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        // startSending receives only the id from the form; the invitation object itself is not
        // loaded in this handler.
        InvitationManager.getInstance().startSending(actor, survey, invitationForm.getInvitationId());

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490156)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        // equals is called on the constant, so a null or any other next-screen value falls through
        // to the list view.
        if (StringTable.I(490149).equals(invitationForm.getNextScreen())) {
            return viewInvitationDetail(mapping, form, request, response);
        }
        return viewListInvitations(mapping, form, request, response);
    }

    /**
     * Mirror of activateInvitation with cancelSending. It uses the same feature code and the same
     * choice between the detail and list views.
     */
    public ActionForward deactivateInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());

        if (!AccessControl.hasFeatureAccess(actor, 27)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490080)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        InvitationManager.getInstance().cancelSending(actor, survey, invitationForm.getInvitationId());

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490117)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        if (StringTable.I(490149).equals(invitationForm.getNextScreen())) {
            return viewInvitationDetail(mapping, form, request, response);
        }
        return viewListInvitations(mapping, form, request, response);
    }

    /**
     * Deletes an invitation unless work is still attached to it. Two counts are read first; if
     * either is positive, the user is redirected to the list with a message and nothing is
     * deleted. Otherwise, after feature check 26, the invitation is deleted. Its entry is also
     * removed from the recent-items history, using the resource type 14 and id that
     * viewInvitationDetail records.
     */
    public ActionForward deleteInvitation(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        long invitationId = invitationForm.getInvitationId();

        long pendingImports = InvitationManager.getInstance().getPendingCount(invitationId);
        long pendingCleanups = InvitationManager.getInstance().getCompletedCount(invitationId);
        String importMessage = null;
        if (pendingImports > 0L) {
            importMessage = StringTable.I(453875);
        }
        // When both counts are positive, this second assignment wins. For example, pending 2 and
        // completed 1 shows only the completed-count message.
        if (pendingCleanups > 0L) {
            importMessage = StringTable.I(453905);
        }

        if (!Utilities.isNullOrEmpty(importMessage)) {
            // The forward and parameters match createListRedirect. createRedirect is used here
            // instead, so that addMessageParams can attach the message to the redirect.
            String [][] params = new String [][] {
                    {StringTable.I(480859), StringTable.I(406712)},
                    {StringTable.I(-23318), "" + invitationForm.getSurveyId()}
            };

            ActionRedirect redirect = createRedirect(mapping, request, StringTable.I(406698), params);
            addMessageParams(redirect, StringTable.I(482720), importMessage);
            return redirect;
        }

        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());

        if (!AccessControl.hasFeatureAccess(actor, 26)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490014)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        InvitationManager.getInstance().deleteInvitation(actor, survey, invitationId);
        // Removing the history entry keeps the recent-items menu from linking to the deleted
        // invitation.
        removeMenuHistory(request, 14, invitationId);

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(490052)).append(invitationId).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        return createListRedirect(mapping, request, invitationForm);
    }

    /**
     * Queues a reminder message for the invitation. It passes the subject, body, content type and
     * sender as posted from the form that viewSendReminders prepared, then redirects to the list.
     */
    public ActionForward sendReminders(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        User actor = AdminViewUtils.getCurrentUser(request);
        InvitationForm invitationForm = (InvitationForm) form;
        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());

        if (!AccessControl.hasFeatureAccess(actor, 29)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(489891)).toString());
            }
            return forwardTertiary(mapping, request, response, invitationForm);
        }

        InvitationManager invitationManager = InvitationManager.getInstance();
        Invitation invitation = invitationManager.getInvitation(actor, invitationForm.getInvitationId());

        invitationManager.queueMessage(survey,
                invitation,
                invitationForm.getReminderSubject(),
                invitationForm.getReminderMessage(),
                invitationForm.getContentType(),
                invitationForm.getFromName(),
                invitationForm.getFromEmail());

        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append(buildUserLabel(actor)).append(StringTable.I(489931)).append(invitation.getName()).append(StringTable.I(360740)).append(invitationForm.getInvitationId()).append(StringTable.I(85691)).append(invitationForm.getSurveyId()).append(StringTable.I(336143)).toString());
        }

        ActionMessages messages = new ActionMessages();
        addPlainMessage(messages, StringTable.I(489973));

        return createListRedirect(mapping, request, invitationForm);
    }

    /**
     * Sets page chrome for screens that have no loaded invitation. It asks for exit confirmation,
     * loads the shared flagged page actions, and sets breadcrumbs with indexes 2 and 12.
     * Mode-specific actions and a header are added only for MODE_LIST and MODE_ADD; any other mode
     * gets only the common part. The params array carries the survey and invitation ids under the
     * same keys the redirect helpers use.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int mode) throws Exception {
        InvitationForm invitationForm = (InvitationForm) form;
        final long invitationId = invitationForm.getInvitationId();
        final long surveyId = invitationForm.getSurveyId();
        final String surveyName;

        // set up page url
        form.setConfirmExit(true);
        loadPageActionsWithFlag(mapping, form, request, StringTable.I(489428), (String[][]) null, true);
        String [][] params = new String[][] {
                {StringTable.I(-23318), surveyId + ""},
                {StringTable.I(407298), invitationId + ""}
        };

        loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 12);

        surveyName = LookupCache.lookup(3, surveyId);
        final String language = invitationForm.getUserLanguage();

        switch (mode) {
            case MODE_LIST:
                loadPageActions(mapping, form, request, StringTable.I(489439), params);
                // set up page labels
                setPageHeader(form, StringTable.I(488884), StringTable.I(406680), surveyName);
                break;

            case MODE_ADD:
                loadPageActions(mapping, form, request, StringTable.I(489439), params);
                // set up page labels
                setPageHeader(form, StringTable.I(489455), StringTable.I(489491), Utilities.I(StringTable.I(489512), language));
                break;
            default:
                break;
        }
    }

    /**
     * Sets page chrome when an invitation is available. The common steps match the five-argument
     * version, and the current user and survey are fetched again for the breadcrumb menu. List and
     * add modes use breadcrumb index 13 here instead of 12. The invitation modes replace the
     * breadcrumbs with buildInvitationMenu, passing the invitation id with indexes 11 and 0.
     * Headers use the form's resource name, which the view handlers set through fillForm before
     * calling this.
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
            HttpServletRequest request, HttpServletResponse response, int mode,
            Invitation invitation) throws Exception {
        InvitationForm invitationForm = (InvitationForm) form;
        final long invitationId = invitationForm.getInvitationId();
        final long surveyId = invitationForm.getSurveyId();
        final User actor;
        final Survey survey;
        final String surveyName;
        final String invitationName;

        // set up page url
        form.setConfirmExit(true);
        loadPageActionsWithFlag(mapping, form, request, StringTable.I(489428), (String[][]) null, true);
        String [][] params = new String[][] {
                {StringTable.I(-23318), surveyId + ""},
                {StringTable.I(407298), invitationId + ""}
        };

        actor = AdminViewUtils.getCurrentUser(request);
        survey = SurveyManager.getSurvey(actor, surveyId);

        surveyName = LookupCache.lookup(3, surveyId);
        invitationName = invitationForm.getResourceName();
        final String language = invitationForm.getUserLanguage();

        switch (mode) {
            case MODE_LIST:
                loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 13);
                loadPageActions(mapping, form, request, StringTable.I(489439), params);
                // set up page labels
                setPageHeader(form, StringTable.I(488884), StringTable.I(406680), surveyName);
                break;

            case MODE_ADD:
                loadBreadcrumbsWithIndex(mapping, form, request, surveyId, 2, 13);
                loadPageActions(mapping, form, request, StringTable.I(489439), params);
                // set up page labels
                setPageHeader(form, StringTable.I(489455), StringTable.I(489491), Utilities.I(StringTable.I(489512), language));
                break;

            case MODE_EDIT:
                setBreadcrumbs(form, request, buildInvitationMenu(mapping, actor, survey, invitation),
                        invitationForm.getInvitationId(), 11, 0);
                loadPageActions(mapping, form, request, StringTable.I(489428), params);
                setPageHeader(form, StringTable.I(489538), StringTable.I(489575), invitationName);
                break;

            case MODE_RENAME:
                setBreadcrumbs(form, request, buildInvitationMenu(mapping, actor, survey, invitation),
                        invitationForm.getInvitationId(), 11, 0);
                loadPageActions(mapping, form, request, StringTable.I(489428), params);
                setPageHeader(form, StringTable.I(489538), StringTable.I(489808), invitationName);
                break;

            case MODE_COPY:
                setBreadcrumbs(form, request, buildInvitationMenu(mapping, actor, survey, invitation),
                        invitationForm.getInvitationId(), 11, 0);
                loadPageActions(mapping, form, request, StringTable.I(489439), params);
                setPageHeader(form, StringTable.I(489832), StringTable.I(489869), invitationName);
                break;

            case MODE_DETAIL:
                setBreadcrumbs(form, request, buildInvitationMenu(mapping, actor, survey, invitation),
                        invitationForm.getInvitationId(), 11, 0);
                loadPageActions(mapping, form, request, StringTable.I(489428), params);
                // Only detail mode loads plugins, using the class name resolved by loadClass. It
                // also pushes a recent item of resource type 14 whose parameters match
                // createDetailRedirect, so the history link reopens this page. deleteInvitation
                // removes that entry.
                loadPlugins(request, response, form, loadClass(StringTable.I(489597)).getName());
                setPageHeader(form, StringTable.I(489666), StringTable.I(489705), invitationName);
                String [][] recentParams = new String[][] {
                        {StringTable.I(480859), StringTable.I(407277)},
                        {StringTable.I(-23318), "" + surveyId},
                        {StringTable.I(407298), "" + invitationId}};
                MenuListItem item = Util.createRecentItem(mapping, request,
                        StringTable.I(489729), invitationName, StringTable.I(406698), recentParams);
                item.setResourceType(14);
                item.setResourceId(invitationId);
                addMenuHistory(request, item);
                break;

            case MODE_SEND_REMINDERS:
                setBreadcrumbs(form, request, buildInvitationMenu(mapping, actor, survey, invitation),
                        invitationForm.getInvitationId(), 11, 0);
                loadPageActions(mapping, form, request, StringTable.I(489428), params);
                setPageHeader(form, StringTable.I(489666), StringTable.I(489777), invitationName);
                break;

            // MODE_INVITATION_PAGE has page chrome here, but fillForm only sets the resource name
            // for it.
            case MODE_INVITATION_PAGE:
                setBreadcrumbs(form, request, buildInvitationMenu(mapping, actor, survey, invitation),
                        invitationForm.getInvitationId(), 11, 0);
                loadPageActions(mapping, form, request, StringTable.I(489428), params);
                setPageHeader(form, StringTable.I(487007), StringTable.I(487044), invitationName);
                break;
            default:
                break;
        }
    }

    /**
     * Copies sender, message texts, all six scheduled send times, status, dispatch time and close
     * time from one invitation to another. Name, id and the per-step done times are not copied.
     * Each getter feeds its matching setter, for example getBodyText into setBodyPiping. The same
     * field pairing is used by updateInvitationFromForm and loadEditFields, so a change to one
     * should be matched in the others.
     */
    private void copyFields(Invitation from, Invitation to) {
        to.setLabel(from.getLabel());
        to.setSubject(from.getSubject());
        to.setNamePiping(from.getNamePipingText());

        to.setInitialSendTime(from.getInitialSendTime());
        to.setBodyPiping(from.getBodyText());
        to.setFooterPiping(from.getFooterText());
        to.setReminder1SendTime(from.getReminder1SendTime());
        to.setReminder2SendTime(from.getReminder2SendTime());
        to.setReminder3SendTime(from.getReminder3SendTime());
        to.setReminder4SendTime(from.getReminder4SendTime());
        to.setReminder5SendTime(from.getReminder5SendTime());

        to.setHeaderPiping(from.getHeaderText());
        to.setReplyToPiping(from.getReplyToPipingText());

        to.setBccPiping(from.getBccPipingText());
        to.setCcPiping(from.getCcPipingText());

        to.setStatus(from.getStatus());
        to.setDispatchTime(from.getDispatchTime());
        to.setCloseTime(from.getCloseTime());
    }

    /**
     * Writes the add or edit form onto an invitation. For an existing invitation it asks whether
     * sending is completed and, if so, fetches a task time for resolveDate. Form fields map to
     * invitation fields in a fixed pairing: fromName to name piping, fromEmail to subject, content
     * type to label, invitation subject and message to body and footer, and the reminder and last
     * reminder texts to header, reply-to, bcc and cc. loadEditFields reads them back the same way.
     */
    private void updateInvitationFromForm(InvitationForm form, Invitation invitation,
            User actor) throws SurveyException {
        InvitationManager invitationManager = InvitationManager.getInstance();
        Survey survey = SurveyManager.getSurvey(actor, form.getSurveyId());
        boolean isCompleted = false;

        // A zero form id is a new invitation: it counts as not completed and keeps task time 0.
        if (form.getInvitationId() != 0L) {
            isCompleted = invitationManager.isCompleted(actor, survey, invitation);
        }

        long taskTime = 0L;
        if (isCompleted) {
            taskTime = invitationManager.getTaskTime(invitation);
        }

        invitation.setName(form.getInvitationName());
        invitation.setNamePiping(form.getFromName());
        invitation.setSubject(form.getFromEmail());
        invitation.setLabel(form.getContentType());

        invitation.setBodyPiping(form.getInvitationSubject());
        invitation.setFooterPiping(form.getInvitationMessage());

        // Convert user-entered dates
        long invitationDate = Utilities.I(actor, form.getInvitationDate());
        long reminderDate1 = Utilities.I(actor, form.getReminder1Date());
        long reminderDate2 = Utilities.I(actor, form.getReminder2Date());
        long reminderDate3 = Utilities.I(actor, form.getReminder3Date());
        long reminderDate4 = Utilities.I(actor, form.getReminder4Date());
        long reminderDate5 = Utilities.I(actor, form.getReminder5Date());

        if (form.getInvitationDateEnabled()) {
            // Example: completed, stored initial time 5000 equal to the task time 5000, posted
            // 7000 gives 5000. With a stored time of 4000 instead, 7000 is stored.
            invitation.setInitialSendTime(resolveDate(isCompleted, invitationDate,
                    invitation.getInitialSendTime(), taskTime));
        }

        if (form.getReminder1DateEnabled()) {
            invitation.setReminder1SendTime(resolveDate(isCompleted, reminderDate1,
                    invitation.getReminder1SendTime(), taskTime));
        }

        if (form.getReminder2DateEnabled()) {
            invitation.setReminder2SendTime(resolveDate(isCompleted, reminderDate2,
                    invitation.getReminder2SendTime(), taskTime));
        }

        if (form.getReminder3DateEnabled()) {
            invitation.setReminder3SendTime(resolveDate(isCompleted, reminderDate3,
                    invitation.getReminder3SendTime(), taskTime));
        }

        if (form.getReminder4DateEnabled()) {
            invitation.setReminder4SendTime(resolveDate(isCompleted, reminderDate4,
                    invitation.getReminder4SendTime(), taskTime));
        }

        if (form.getReminder5DateEnabled()) {
            invitation.setReminder5SendTime(resolveDate(isCompleted, reminderDate5,
                    invitation.getReminder5SendTime(), taskTime));
        }

        invitation.setHeaderPiping(form.getReminderSubject());
        invitation.setReplyToPiping(form.getReminderMessage());

        invitation.setBccPiping(form.getLastReminderSubject());
        invitation.setCcPiping(form.getLastReminderMessage());
    }

    /**
     * Fills mode-specific form data before a view renders. The survey is loaded every time because
     * the add, detail and edit branches need it. When an invitation is passed, its name becomes
     * the resource name that populateSuperForm uses for headers. Modes without a case end after
     * that step.
     */
    private void fillForm(HttpServletRequest request, InvitationForm invitationForm,
            User actor, Invitation invitation, int mode) throws Exception {
        Survey survey = SurveyManager.getSurvey(actor, invitationForm.getSurveyId());

        if (null != invitation) {
            invitationForm.setResourceName(invitation.getName());
        }

        switch(mode) {
            case MODE_LIST:
                populateInvitationTable(invitationForm, actor);
                break;

            case MODE_ADD:
                fillDefaultSender(request, invitationForm, actor, survey);
                break;

            case MODE_DETAIL:
                loadInvitationIntoForm(request, invitationForm, actor, survey, invitation);
                break;

            case MODE_RENAME:
                // The rename and copy branches dereference the invitation, so callers pass a
                // loaded invitation for these modes.
                invitationForm.setInvitationName(invitation.getName());
                break;

            case MODE_COPY:
                String copy = Utilities.I(StringTable.I(463850),
                        invitationForm.getUserLanguage());
                invitationForm.setInvitationName(copy + StringTable.I(489426)
                        + invitation.getName());
                break;

            case MODE_EDIT:
                loadEditFields(request, invitationForm, actor, survey, invitation);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the detail page data. The initial send time is formatted with the user's formatter;
     * reminder send times and all done times are formatted only when positive, so other fields
     * keep their previous value. It adds per-date out-of-range notes and collects warnings in a
     * local ActionMessages that is attached to the request at the end. It also sets invitee and
     * pending counts and, last, the status image, text and link.
     */
    private void loadInvitationIntoForm(HttpServletRequest request, InvitationForm invitationForm,
            User actor, Survey survey, Invitation invitation) throws Exception, StateException {
        ActionMessages messages = new ActionMessages();
        fillDateFormFields(invitationForm, actor, survey, invitation);

        final long invitationId = invitationForm.getInvitationId();
        SimpleDateFormat formatter = Utilities.Z(actor);

        invitationForm.setInvitationName(invitation.getName());

        String status = InvitationManager.getInstance().getStatus(actor, survey, invitation);
        invitationForm.setStatus(Util.getTaskStatusMessage(invitationForm.getUserLanguage(), status));

        invitationForm.setInvitationDate(
                formatter.format(new Date(invitation.getInitialSendTime())));
        if (invitation.getReminder1SendTime() > 0L) {
            invitationForm.setReminder1Date(
                    formatter.format(new Date(invitation.getReminder1SendTime())));
        }
        if (invitation.getReminder2SendTime() > 0L) {
            invitationForm.setReminder2Date(
                    formatter.format(new Date(invitation.getReminder2SendTime())));
        }
        if (invitation.getReminder3SendTime() > 0L) {
            invitationForm.setReminder3Date(
                    formatter.format(new Date(invitation.getReminder3SendTime())));
        }
        if (invitation.getReminder4SendTime() > 0L) {
            invitationForm.setReminder4Date(
                    formatter.format(new Date(invitation.getReminder4SendTime())));
        }
        if (invitation.getReminder5SendTime() > 0L) {
            invitationForm.setReminder5Date(
                    formatter.format(new Date(invitation.getReminder5SendTime())));
        }

        // If messages have been sent out, display when they were sent out
        if (invitation.getInitialDoneTime() > 0L) {
            invitationForm.setInvitationSentDate(
                    formatter.format(new Date(invitation.getInitialDoneTime())));
        }
        if (invitation.getReminder1DoneTime() > 0L) {
            invitationForm.setReminder1SentDate(
                    formatter.format(new Date(invitation.getReminder1DoneTime())));
        }
        if (invitation.getReminder2DoneTime() > 0L) {
            invitationForm.setReminder2SentDate(
                    formatter.format(new Date(invitation.getReminder2DoneTime())));
        }
        if (invitation.getReminder3DoneTime() > 0L) {
            invitationForm.setReminder3SentDate(
                    formatter.format(new Date(invitation.getReminder3DoneTime())));
        }
        if (invitation.getReminder4DoneTime() > 0L) {
            invitationForm.setReminder4SentDate(
                    formatter.format(new Date(invitation.getReminder4DoneTime())));
        }
        if (invitation.getReminder5DoneTime() > 0L) {
            invitationForm.setReminder5SentDate(
                    formatter.format(new Date(invitation.getReminder5DoneTime())));
        }

        // Produce warning messages if the selected dates fall outside
        // the survey's active period
        final long invitationDate = invitation.getInitialSendTime();
        final long reminder1Date = invitation.getReminder1SendTime();
        final long reminder2Date = invitation.getReminder2SendTime();
        final long reminder3Date = invitation.getReminder3SendTime();
        final long reminder4Date = invitation.getReminder4SendTime();
        final long reminder5Date = invitation.getReminder5SendTime();
        final long sessionTime = survey.getSessionTime();
        final long sessionExpiry = survey.getSessionExpiry();
        final String locale = invitationForm.getUserLanguage();
        final String warning = StringTable.I(489355);

        // Each positive send time is passed with the survey's session time and expiry to
        // Utilities.I. When the result is false, the localized warning goes into that date's own
        // form field, not into the message list.
        if (invitationDate > 0L && !Utilities.I(invitation.getInitialSendTime(), sessionTime, sessionExpiry)) {
            invitationForm.setInvitationDateInDateRangeMsg(Utilities.I(warning, locale));
        }
        if (reminder1Date > 0L && !Utilities.I(invitation.getReminder1SendTime(), sessionTime, sessionExpiry)) {
            invitationForm.setReminder1DateInDateRangeMsg(Utilities.I(warning, locale));
        }
        if (reminder2Date > 0L && !Utilities.I(invitation.getReminder2SendTime(), sessionTime, sessionExpiry)) {
            invitationForm.setReminder2DateInDateRangeMsg(Utilities.I(warning, locale));
        }
        if (reminder3Date > 0L && !Utilities.I(invitation.getReminder3SendTime(), sessionTime, sessionExpiry)) {
            invitationForm.setReminder3DateInDateRangeMsg(Utilities.I(warning, locale));
        }
        if (reminder4Date > 0L && !Utilities.I(invitation.getReminder4SendTime(), sessionTime, sessionExpiry)) {
            invitationForm.setReminder4DateInDateRangeMsg(Utilities.I(warning, locale));
        }

        if (reminder5Date > 0L && !Utilities.I(invitation.getReminder5SendTime(), sessionTime, sessionExpiry)) {
            invitationForm.setReminder5DateInDateRangeMsg(Utilities.I(warning, locale));
        }

        // Warn if any send time falls within the last hour before the survey ends
        final long oneHourAgo = sessionExpiry - (60L * 60L * 1000L);

        if (Utilities.I(invitationDate, oneHourAgo, sessionExpiry)
                || Utilities.I(reminder1Date, oneHourAgo, sessionExpiry)
                || Utilities.I(reminder2Date, oneHourAgo, sessionExpiry)
                || Utilities.I(reminder3Date, oneHourAgo, sessionExpiry)
                || Utilities.I(reminder4Date, oneHourAgo, sessionExpiry)
                || Utilities.I(reminder5Date, oneHourAgo, sessionExpiry)) {
            addWarningMessage(messages, StringTable.I(489389));
        }

        // The invitation message, reminder message and last reminder message are stored as footer,
        // reply-to and cc texts. Each non-empty one must contain both tokens that the default
        // texts append to the survey URL, or its own warning is added. These keys are the same
        // ones setWarningTexts localizes for the add and edit pages.
        String footerText = invitation.getFooterText();
        if (!Utilities.isNullOrEmpty(footerText)) {
            if (footerText.indexOf(StringTable.I(432074)) == -1
                    || footerText.indexOf(StringTable.I(486690)) == -1) {
                addWarningMessage(messages, StringTable.I(488756));
            }
        }

        String replyToText = invitation.getReplyToPipingText();
        if (!Utilities.isNullOrEmpty(replyToText)) {
            if (replyToText.indexOf(StringTable.I(432074)) == -1
                    || replyToText.indexOf(StringTable.I(486690)) == -1) {
                addWarningMessage(messages, StringTable.I(486695));
            }
        }

        String ccText = invitation.getCcPipingText();
        if (!Utilities.isNullOrEmpty(ccText)) {
            if (ccText.indexOf(StringTable.I(432074)) == -1
                    || ccText.indexOf(StringTable.I(486690)) == -1) {
                addWarningMessage(messages, StringTable.I(488790));
            }
        }

        invitationForm.setInviteesTotal(invitation.countOpenInvitees());
        invitationForm.setInviteesResponded(Invitation.getEarliestSendTime(invitationId));
        invitationForm.setInviteesWithError(invitation.countInviteesInDefaultState());

        // The pending count here is the same one that makes deleteInvitation refuse to delete.
        invitationForm.setImportThreadsActive(
                InvitationManager.getInstance().getPendingCount(invitationId));

        // Messages are attached to the request only here, after all checks, so every warning
        // reaches the page together. The status fields are set afterwards and add no messages.
        addMessages(request, messages);
        setStatusFields(invitationForm, survey, invitation);
    }

    /**
     * Maps the invitation's status to an image, a localized text and an optional link. Defaults
     * are set first, then independent if tests overwrite them, so when a status matches more than
     * one test the last matching one decides. A status that is tested alone and also in the
     * three-way group ends with the group's image, text and link.
     */
    private void setStatusFields(InvitationForm invitationForm, Survey survey,
            Invitation invitation) throws SurveyException {
        // The status is fetched with the survey's own user, not with the request's actor.
        String status = InvitationManager.getInstance().getStatus(survey.getUser(), survey, invitation);

        // defaults
        invitationForm.setStatusImage(StringTable.I(488884));
        invitationForm.setStatusText("");
        invitationForm.setStatusLink("");

        long invitationId = invitation.getInvitationId();

        if (StringTable.I(-1296).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(488917));
        }

        if (StringTable.I(-1302).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(488958));
        }

        if (StringTable.I(246509).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(488884));
        }

        if (StringTable.I(-381).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(488996));
            invitationForm.setStatusText(Utilities.I(StringTable.I(489036),
                    invitationForm.getUserLanguage()));
            // The link is a prefix, the invitation id, a separator and the survey session id. For
            // invitation 42 in session 7, it is the prefix, 42, the separator, then 7.
            invitationForm.setStatusLink(new StringBuffer().append(StringTable.I(489066))
                    .append(invitationId).append(StringTable.I(489140))
                    .append(survey.getSessionId())
                    .toString());
        }

        if (StringTable.I(65902).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(489151));
            invitationForm.setStatusText(Utilities.I(StringTable.I(489191),
                    invitationForm.getUserLanguage()));
            invitationForm.setStatusLink("");
        }

        if (StringTable.I(-1310).equals(status)
                || StringTable.I(246509).equals(status)
                || StringTable.I(-147).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(489215));
            invitationForm.setStatusText(Utilities.I(StringTable.I(489255),
                    invitationForm.getUserLanguage()));
            invitationForm.setStatusLink(new StringBuffer().append(StringTable.I(489283))
                    .append(invitationId).append(StringTable.I(489140))
                    .append(survey.getSessionId())
                    .toString());
        }

        if (StringTable.I(-147).equals(status)) {
            invitationForm.setStatusImage(StringTable.I(489215));
            invitationForm.setStatusText(Utilities.I(StringTable.I(489255),
                    invitationForm.getUserLanguage()));
            invitationForm.setStatusLink(new StringBuffer().append(StringTable.I(489283))
                    .append(invitationId).append(StringTable.I(489140))
                    .append(survey.getSessionId())
                    .toString());
        }
    }

    /**
     * Delegates to AdminTableBuilder, which builds the list for the form's survey id as seen by
     * this user.
     */
    private void populateInvitationTable(InvitationForm invitationForm, User actor) throws SurveyException {
        invitationForm.setInvitationTable(AdminTableBuilder.buildInvitationTable(actor,
                invitationForm.getSurveyId()));
    }

    /**
     * Loads a stored invitation into the edit form. Date format fields and customId are set first,
     * because fillDefaultMessages reads customId to build the survey URL. Stored texts are copied
     * with the same pairing updateInvitationFromForm writes. Then blank reminder texts get
     * defaults, the enabled flags are derived from whether sending is stopped, and the page's
     * warning texts are localized.
     */
    private void loadEditFields(HttpServletRequest request, InvitationForm invitationForm,
            User actor, Survey survey, Invitation invitation) throws SurveyException {
        fillDateFormFields(invitationForm, actor, survey, invitation);

        invitationForm.setInvitationName(invitation.getName());
        // Stored times are turned into form text with the Utilities.I overload taking the actor
        // and a long. updateInvitationFromForm and validateDates convert back with the overload
        // taking the actor and a string.
        invitationForm.setInvitationDate(Utilities.I(actor, invitation.getInitialSendTime()));
        invitationForm.setFromEmail(invitation.getSubject());
        invitationForm.setFromName(invitation.getNamePipingText());
        invitationForm.setContentType(invitation.getLabel());

        invitationForm.setInvitationMessage(invitation.getFooterText());
        invitationForm.setInvitationSubject(invitation.getBodyText());
        invitationForm.setReminderSubject(invitation.getHeaderText());
        invitationForm.setReminderMessage(invitation.getReplyToPipingText());
        invitationForm.setLastReminderSubject(invitation.getBccPipingText());
        invitationForm.setLastReminderMessage(invitation.getCcPipingText());

        invitationForm.setReminder1Date(Utilities.I(actor, invitation.getReminder1SendTime()));
        invitationForm.setReminder2Date(Utilities.I(actor, invitation.getReminder2SendTime()));
        invitationForm.setReminder3Date(Utilities.I(actor, invitation.getReminder3SendTime()));
        invitationForm.setReminder4Date(Utilities.I(actor, invitation.getReminder4SendTime()));
        invitationForm.setReminder5Date(Utilities.I(actor, invitation.getReminder5SendTime()));

        // isStopped decides which date fields stay editable. The flags are posted back with the
        // form and steer both validateDates and updateInvitationFromForm.
        boolean isStopped = InvitationManager.getInstance().isStopped(actor, survey, invitation);
        setReminderEnabledFlags(invitationForm, invitation, isStopped);

        fillDefaultMessages(request, invitationForm);
        setWarningTexts(invitationForm);
        invitationForm.setFromEmail(invitation.getSubject());
        invitationForm.setFromName(invitation.getNamePipingText());
        invitationForm.setCustomId(survey.getMessage());
    }

    /**
     * Starts with every date editable. Once sending is stopped, the initial date is locked, and
     * each reminder is locked only if its done time is nonzero. Example: a stopped invitation with
     * reminder 1 done and reminder 2 not yet done leaves reminders 2 to 5 editable. A locked date
     * keeps its stored value when saved.
     */
    private void setReminderEnabledFlags(InvitationForm invitationForm, Invitation invitation,
            boolean isStopped) {
        invitationForm.setInvitationDateEnabled(true);
        invitationForm.setReminder1DateEnabled(true);
        invitationForm.setReminder2DateEnabled(true);
        invitationForm.setReminder3DateEnabled(true);
        invitationForm.setReminder4DateEnabled(true);
        invitationForm.setReminder5DateEnabled(true);

        if (isStopped) {
            invitationForm.setInvitationDateEnabled(false);

            if (invitation.getReminder1DoneTime() != 0L) {
                invitationForm.setReminder1DateEnabled(false);
            }

            if (invitation.getReminder2DoneTime() != 0L) {
                invitationForm.setReminder2DateEnabled(false);
            }

            if (invitation.getReminder3DoneTime() != 0L) {
                invitationForm.setReminder3DateEnabled(false);
            }

            if (invitation.getReminder4DoneTime() != 0L) {
                invitationForm.setReminder4DateEnabled(false);
            }

            if (invitation.getReminder5DoneTime() != 0L) {
                invitationForm.setReminder5DateEnabled(false);
            }
        }
    }

    /**
     * Gives blank reminder texts localized defaults built from the survey name and a survey URL
     * with the fixed suffix. Texts that already have a value are left as they are. loadEditFields
     * sets the reminder 2 date before calling here, so the test below sees the stored date as
     * loadEditFields wrote it.
     */
    private void fillDefaultMessages(HttpServletRequest request, InvitationForm invitationForm) {
        String surveyName = LookupCache.lookup(3, invitationForm.getSurveyId());
        String surveyUrl = Util.getSurveyUrl(request, invitationForm.getSurveyId(),
                invitationForm.getCustomId());
        surveyUrl += StringTable.I(279604) + StringTable.I(486690)
                + StringTable.I(279613) + StringTable.I(432074)
                + StringTable.I(487801);

        if (Utilities.isNullOrEmpty(invitationForm.getReminderSubject())) {
            invitationForm.setReminderSubject(Utilities.I(StringTable.I(375468),
                    surveyName, invitationForm.getUserLanguage()));
        }

        if (Utilities.isNullOrEmpty(invitationForm.getReminderMessage())) {
            invitationForm.setReminderMessage(Utilities.I(StringTable.I(375504),
                    surveyUrl, invitationForm.getUserLanguage()));
        }

        // last reminder defaults, only when no second reminder date is set
        if (Utilities.isNullOrEmpty(invitationForm.getReminder2Date())) {
            if (Utilities.isNullOrEmpty(invitationForm.getLastReminderSubject())) {
                invitationForm.setLastReminderSubject(Utilities.I(StringTable.I(488676),
                        surveyName, invitationForm.getUserLanguage()));
            }

            if (Utilities.isNullOrEmpty(invitationForm.getLastReminderMessage())) {
                invitationForm.setLastReminderMessage(Utilities.I(StringTable.I(488716),
                        surveyUrl, invitationForm.getUserLanguage()));
            }
        }
    }

    /**
     * Prepares a new invitation form in a set order. Date format fields come first, because they
     * set the customId that fillDefaultTexts puts into the survey URL. Then come all default texts
     * and a proposed send date one hour after SystemClock's current time, for example 1,000,000 ms
     * becomes 4,600,000 ms before formatting. The sender comes last.
     */
    private void fillDefaultSender(HttpServletRequest request, InvitationForm invitationForm,
            User actor, Survey survey) {
        fillDateFormFields(invitationForm, actor, survey, null);
        fillDefaultTexts(request, invitationForm);

        invitationForm.setInvitationDate(
                Utilities.Z(actor).format(new Date(SystemClock.getCurrentTime() + 60L * 60L * 1000L)));
        setWarningTexts(invitationForm);

        String fromEmail = survey.getPipedText(StringTable.I(275125));
        String fromName = survey.getPipedText(StringTable.I(275101));
        // Without a piped sender address on the survey, both address and name come from the
        // current user, replacing any piped name. With a piped address, both come from the survey.
        if (Utilities.isNullOrEmpty(fromEmail)) {
            fromEmail = actor.getUserInfo().getEmail();
            fromName = actor.getUserName();
        }

        invitationForm.setFromEmail(fromEmail);
        invitationForm.setFromName(fromName);
        invitationForm.setCustomId(survey.getMessage());
    }

    /**
     * Gives the page the user's date format: the localized pattern in upper case (dd/MM/yyyy
     * becomes DD/MM/YYYY) and the raw pattern after PlaceholderResolver. It also sets customId
     * from the survey. With an invitation, each positive send time is copied into its local
     * millisecond field. Zero or negative times leave those fields unchanged, and a null
     * invitation, as on the add form, skips them.
     */
    private void fillDateFormFields(InvitationForm invitationForm, User actor,
            Survey survey, Invitation invitation) {
        SimpleDateFormat formatter = Utilities.Z(actor);
        invitationForm.setDatePattern(formatter.toLocalizedPattern().toUpperCase());
        invitationForm.setCalendarDateFormat(
                PlaceholderResolver.resolve(formatter.toPattern()));
        invitationForm.setCustomId(survey.getMessage());

        Calendar cal = formatter.getCalendar();
        if (null != invitation) {
            if  (invitation.getInitialSendTime() > 0L) {
                cal.setTimeInMillis(invitation.getInitialSendTime());
                invitationForm.setLocalInvDateMillisec(cal.getTimeInMillis());
            }

            if (invitation.getReminder1SendTime() > 0L) {
                cal.setTimeInMillis(invitation.getReminder1SendTime());
                invitationForm.setLocalRem1DateMillisec(cal.getTimeInMillis());
            }

            if (invitation.getReminder2SendTime() > 0L) {
                cal.setTimeInMillis(invitation.getReminder2SendTime());
                invitationForm.setLocalRem2DateMillisec(cal.getTimeInMillis());
            }

            if (invitation.getReminder3SendTime() > 0L) {
                cal.setTimeInMillis(invitation.getReminder3SendTime());
                invitationForm.setLocalRem3DateMillisec(cal.getTimeInMillis());
            }

            if (invitation.getReminder4SendTime() > 0L) {
                cal.setTimeInMillis(invitation.getReminder4SendTime());
                invitationForm.setLocalRem4DateMillisec(cal.getTimeInMillis());
            }
            if (invitation.getReminder5SendTime() > 0L) {
                cal.setTimeInMillis(invitation.getReminder5SendTime());
                invitationForm.setLocalRem5DateMillisec(cal.getTimeInMillis());
            }
        }
    }

    /**
     * Localizes the five warning strings used by the add and edit pages. The first three use the
     * same keys that loadInvitationIntoForm adds as warnings when a saved text lacks the survey
     * URL tokens. It is called both on the normal view path and after failed validation, so the
     * page has these strings in either case.
     */
    private void setWarningTexts(InvitationForm invitationForm) {
        invitationForm.setWarningInvitationText(Utilities.I(StringTable.I(488756),
                invitationForm.getUserLanguage()));
        invitationForm.setWarningReminderText(Utilities.I(StringTable.I(486695),
                invitationForm.getUserLanguage()));
        invitationForm.setWarningLastReminderText(Utilities.I(StringTable.I(488790),
                invitationForm.getUserLanguage()));
        invitationForm.setWarningContinue1(Utilities.I(StringTable.I(488826),
                invitationForm.getUserLanguage()));
        invitationForm.setWarningContinue2(Utilities.I(StringTable.I(488855),
                invitationForm.getUserLanguage()));
    }

    /**
     * Overwrites all six subject and message fields with localized defaults. Subjects take the
     * survey name; messages take the survey URL plus the fixed suffix. It does not check for
     * existing values and is called only from fillDefaultSender for a fresh add form.
     */
    private void fillDefaultTexts(HttpServletRequest request, InvitationForm invitationForm) {
        String surveyName = LookupCache.lookup(3, invitationForm.getSurveyId());
        invitationForm.setInvitationSubject(Utilities.I(StringTable.I(375414),
                surveyName, invitationForm.getUserLanguage()));

        String surveyUrl = Util.getSurveyUrl(request, invitationForm.getSurveyId(),
                invitationForm.getCustomId());
        surveyUrl += StringTable.I(279604) + StringTable.I(486690)
                + StringTable.I(279613) + StringTable.I(432074)
                + StringTable.I(487801);
        invitationForm.setInvitationMessage(Utilities.I(StringTable.I(375441),
                surveyUrl, invitationForm.getUserLanguage()));

        invitationForm.setReminderSubject(Utilities.I(StringTable.I(375468),
                surveyName, invitationForm.getUserLanguage()));
        invitationForm.setReminderMessage(Utilities.I(StringTable.I(375504),
                surveyUrl, invitationForm.getUserLanguage()));

        invitationForm.setLastReminderSubject(Utilities.I(StringTable.I(488676),
                surveyName, invitationForm.getUserLanguage()));
        invitationForm.setLastReminderMessage(Utilities.I(StringTable.I(488716),
                surveyUrl, invitationForm.getUserLanguage()));
    }

    /**
     * Returns the problems found in a posted form; an empty ActionMessages means it passed. Add
     * and edit modes share validateDates. The send-reminders branch checks the sender and the
     * reminder texts. Any other mode returns no messages.
     */
    private ActionMessages validateInvitation(InvitationForm invitationForm, User actor,
            int mode, Invitation invitation) throws SurveyException {
        ActionMessages messages = new ActionMessages();

        String userLanguage = invitationForm.getUserLanguage();
        switch(mode) {
            case MODE_ADD:
            case MODE_EDIT:
                validateDates(invitationForm, actor, messages, invitation, userLanguage);
                break;
            case MODE_SEND_REMINDERS:
                if (Utilities.isNullOrEmpty(invitationForm.getFromEmail())) {
                    addReversedMessage(messages, StringTable.I(431195),
                            StringTable.I(488260));
                } else if (Utilities.C(invitationForm.getFromEmail())) {
                    addReversedMessage(messages, StringTable.I(431195),
                            StringTable.I(488260));
                }
                if (Utilities.isNullOrEmpty(invitationForm.getFromName())) {
                    addReversedMessage(messages, StringTable.I(431195),
                            StringTable.I(488230));
                }
                if (Utilities.isNullOrEmpty(invitationForm.getReminderSubject())) {
                    addReversedMessage(messages, StringTable.I(431195),
                            StringTable.I(488512));
                }
                if (Utilities.isNullOrEmpty(invitationForm.getReminderMessage())) {
                    addReversedMessage(messages, StringTable.I(431195),
                            StringTable.I(488556));
                }

                break;
            default:
                break;
        }
        return messages;
    }

    /**
     * Checks the required fields, the six dates and the texts, adding one message per problem.
     * Name, sender name and sender address are required, and a non-empty address is checked with
     * Utilities.C. An enabled date is converted from the form; a disabled one falls back to the
     * stored invitation time, so the invitation must be non-null whenever a flag is off.
     */
    private void validateDates(InvitationForm invitationForm, User actor, ActionMessages messages,
            Invitation invitation, String userLanguage) throws SurveyException {
        if (Utilities.isNullOrEmpty(invitationForm.getInvitationName())) {
            addUtilisedMessage(messages, StringTable.I(389472), StringTable.I(488179),
                    StringTable.I(488195), userLanguage);
        }
        if (Utilities.isNullOrEmpty(invitationForm.getFromName())) {
            addUtilisedMessage(messages, StringTable.I(389472),
                    StringTable.I(488210), StringTable.I(488230), userLanguage);
        }
        if (Utilities.isNullOrEmpty(invitationForm.getFromEmail())) {
            addUtilisedMessage(messages, StringTable.I(389472), StringTable.I(488239),
                    StringTable.I(488260), userLanguage);
        } else if (!Utilities.C(invitationForm.getFromEmail())) {
            addReversedMessage(messages, StringTable.I(431195),
                    StringTable.I(488260));
        }

        long invitationTime = 0L;
        long reminder1Time = 0L;
        long reminder2Time = 0L;
        long reminder3Time = 0L;
        long reminder4Time = 0L;
        long reminder5Time = 0L;

        if (invitationForm.getInvitationDateEnabled()) {
            invitationTime = Utilities.I(actor, invitationForm.getInvitationDate());
        } else {
            invitationTime = invitation.getInitialSendTime();
        }

        if (invitationForm.getReminder1DateEnabled()) {
            reminder1Time = Utilities.I(actor, invitationForm.getReminder1Date());
        } else {
            reminder1Time = invitation.getReminder1SendTime();
        }

        if (invitationForm.getReminder2DateEnabled()) {
            reminder2Time = Utilities.I(actor, invitationForm.getReminder2Date());
        } else {
            reminder2Time = invitation.getReminder2SendTime();
        }

        if (invitationForm.getReminder3DateEnabled()) {
            reminder3Time = Utilities.I(actor, invitationForm.getReminder3Date());
        } else {
            reminder3Time = invitation.getReminder3SendTime();
        }

        if (invitationForm.getReminder4DateEnabled()) {
            reminder4Time = Utilities.I(actor, invitationForm.getReminder4Date());
        } else {
            reminder4Time = invitation.getReminder4SendTime();
        }

        if (invitationForm.getReminder5DateEnabled()) {
            reminder5Time = Utilities.I(actor, invitationForm.getReminder5Date());
        } else {
            reminder5Time = invitation.getReminder5SendTime();
        }

        // A negative converted invitation time and a zero one raise different messages, both only
        // for an enabled field. Reminders are checked only for negative values, so a reminder time
        // of 0 is accepted.
        if (invitationTime < 0L && invitationForm.getInvitationDateEnabled()) {
            addReversedMessage(messages, StringTable.I(425219),
                    StringTable.I(488270));
        }

        if (invitationTime == 0L && invitationForm.getInvitationDateEnabled()) {
            addUtilisedMessage(messages, StringTable.I(389472), StringTable.I(488285),
                    StringTable.I(488270), userLanguage);
        }

        if (reminder1Time < 0L && invitationForm.getReminder1DateEnabled()) {
            addReversedMessage(messages, StringTable.I(425219),
                    StringTable.I(488305));
        }

        if (reminder2Time < 0L && invitationForm.getReminder2DateEnabled()) {
            addReversedMessage(messages, StringTable.I(425219),
                    StringTable.I(488319));
        }

        if (reminder3Time < 0L && invitationForm.getReminder3DateEnabled()) {
            addReversedMessage(messages, StringTable.I(425219),
                    StringTable.I(488333));
        }

        if (reminder4Time < 0L && invitationForm.getReminder4DateEnabled()) {
            addReversedMessage(messages, StringTable.I(425219),
                    StringTable.I(488347));
        }

        if (reminder5Time < 0L && invitationForm.getReminder5DateEnabled()) {
            addReversedMessage(messages, StringTable.I(425219),
                    StringTable.I(488361));
        }

        // Order checks: reminder 1 must not come before the invitation, and each later reminder
        // must not come before the one before it. Zero times skip their own check.
        // allPrevDateAfter stops the chain after the first problem among reminders 2 to 5, while a
        // reminder 1 problem does not stop it. Example: invitation 1000, reminder 1 900, reminder
        // 2 800, reminder 3 700 gives messages for reminders 1 and 2 only.
        boolean allPrevDateAfter = true;

        if (reminder1Time > 0L && reminder1Time < invitationTime) {
            addReversedMessage(messages, StringTable.I(488375),
                    StringTable.I(488305));

        }

        if (reminder2Time > 0L
                && reminder2Time < reminder1Time && allPrevDateAfter) {
            addReversedMessage(messages, StringTable.I(488375),
                    StringTable.I(488319));
            allPrevDateAfter = false;
        }

        if (reminder3Time > 0L
                && reminder3Time < reminder2Time && allPrevDateAfter) {
            addReversedMessage(messages, StringTable.I(488375),
                    StringTable.I(488333));
            allPrevDateAfter = false;
        }

        if (reminder4Time > 0L
                && reminder4Time < reminder3Time && allPrevDateAfter) {
            addReversedMessage(messages, StringTable.I(488375),
                    StringTable.I(488347));
            allPrevDateAfter = false;
        }

        if (reminder5Time > 0L
                && reminder5Time < reminder4Time && allPrevDateAfter) {
            addReversedMessage(messages, StringTable.I(488375),
                    StringTable.I(488361));
        }

        if (Utilities.isNullOrEmpty(invitationForm.getInvitationSubject())) {
            addUtilisedMessage(messages, StringTable.I(389472), StringTable.I(488410),
                    StringTable.I(488429), userLanguage);
        }

        if (Utilities.isNullOrEmpty(invitationForm.getInvitationMessage())) {
            addUtilisedMessage(messages, StringTable.I(389472),
                    StringTable.I(488447), StringTable.I(488466), userLanguage);
        }

        // The reminder subject and message become required only when reminder 1 has a positive
        // time.
        if (0L < reminder1Time) {
            if (Utilities.isNullOrEmpty(invitationForm.getReminderSubject())) {
                addUtilisedMessage(messages, StringTable.I(389472),
                        StringTable.I(488484), StringTable.I(488512), userLanguage);
            }

            if (Utilities.isNullOrEmpty(invitationForm.getReminderMessage())) {
                addUtilisedMessage(messages, StringTable.I(389472),
                        StringTable.I(488528), StringTable.I(488556), userLanguage);
            }
        }

        // The last reminder subject and message go together. Having exactly one of them set
        // produces a message naming the missing one, and having both empty is accepted.
        if (!Utilities.isNullOrEmpty(invitationForm.getLastReminderSubject())
                && Utilities.isNullOrEmpty(invitationForm.getLastReminderMessage())) {
            addUtilisedMessage(messages, StringTable.I(389472),
                    StringTable.I(488572), StringTable.I(488604), userLanguage);
        }

        if (!Utilities.isNullOrEmpty(invitationForm.getLastReminderMessage())
                && Utilities.isNullOrEmpty(invitationForm.getLastReminderSubject())) {
            addUtilisedMessage(messages, StringTable.I(389472),
                    StringTable.I(488624), StringTable.I(488656), userLanguage);
        }
    }

    /**
     * Chooses the time to store for one date. When sending is completed and the stored value
     * equals the task time, the stored value is kept and the posted one dropped; otherwise the
     * posted value wins. Example: completed, stored 5000, task time 5000, posted 8000 returns
     * 5000; not completed returns 8000.
     */
    private long resolveDate(boolean isCompleted, long newValue, long oldValue, long taskTime) {
        if (isCompleted && oldValue == taskTime) {
            ActionMessages messages = new ActionMessages();
            addKeyedArrayMessage(messages, StringTable.I(407396),
                    StringTable.I(488143), (Object[]) null);
            return oldValue;
        } else {
            return newValue;
        }
    }

    /**
     * Looks up the invitation by the form's id for this user. editInvitation treats a null result
     * as an unknown id.
     */
    private Invitation loadInvitation(User actor, InvitationForm invitationForm) throws SurveyException {
        return InvitationManager.getInstance().getInvitation(actor,
                invitationForm.getInvitationId());
    }

    /**
     * Builds the breadcrumb menu for invitation screens. It takes the survey-level menu from
     * ActionMenuBuilder with indexes 2 and 12 and adds one last item labeled with the invitation
     * name. That item's URL is the forward's path with method, invitation id and survey session id
     * parameters; only the first addUrlParameter call passes true.
     */
    private static MenuList buildInvitationMenu(final ActionMapping mapping,
            final User actor, Survey survey, Invitation invitation) throws Exception {
        MenuList menu = ActionMenuBuilder.getMenu(mapping, actor, survey.getSessionId(), 2, 12);
        final String key = StringTable.I(406645);
        final String label = invitation.getName();
        // Struts findForward returns null for an unknown name, and its path is read next, so this
        // forward must be configured for the action.
        final ActionForward target = mapping.findForward(StringTable.I(406698));
        StringBuffer path = new StringBuffer(target.getPath());
        Util.addUrlParameter(path, StringTable.I(480859), StringTable.I(407277), true);
        Util.addUrlParameter(path, StringTable.I(407298), invitation.getInvitationId() + "", false);
        Util.addUrlParameter(path, StringTable.I(-23318), survey.getSessionId() + "", false);
        menu.add(new MenuListItem(key, label, path.toString()));
        return menu;
    }

    /**
     * Redirect used after a successful add or edit. It puts the detail method value plus the
     * survey and invitation ids on the shared forward, the same parameters the recent item and
     * breadcrumb link use. It depends on the form's invitation id, which addInvitation sets after
     * saving.
     */
    private ActionRedirect createDetailRedirect(ActionMapping mapping, HttpServletRequest request,
            InvitationForm form) {
        String [][] params = new String [][] {
                {StringTable.I(480859), StringTable.I(407277)},
                {StringTable.I(-23318), "" + form.getSurveyId()},
                {StringTable.I(407298), form.getInvitationId() + ""}
        };
        String url = Util.createUrl(mapping, StringTable.I(406698), params);

        return createRedirectWithTwoParams(mapping, request, url, StringTable.I(488124));
    }

    /**
     * Redirect to the invitation list for the form's survey. It is used after copy, rename, delete
     * and reminders, and when editInvitation finds no invitation. It uses the same forward as
     * createDetailRedirect, with a different method value and no invitation id.
     */
    private ActionRedirect createListRedirect(ActionMapping mapping, HttpServletRequest request,
            InvitationForm form) {
        String [][] params = new String [][] {
                {StringTable.I(480859), StringTable.I(406712)},
                {StringTable.I(-23318), "" + form.getSurveyId()}
        };
        String url = Util.createUrl(mapping, StringTable.I(406698), params);
        
        return createRedirectWithTwoParams(mapping, request, url, StringTable.I(488124));
    }

    /**
     * Resolves a class by name for the plugin lookup in detail mode. A ClassNotFoundException is
     * rethrown as an unchecked NoClassDefFoundError with the original exception as its cause, so
     * callers need no try block and the cause is kept.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
